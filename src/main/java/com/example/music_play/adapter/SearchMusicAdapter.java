/*
 * Binds Music entries to search-result rows that show only title and author, with no picture
 * loading. Each inflated row stores a holder in its view tag, so recycled rows reuse the looked-up
 * text views.
 */
package com.example.music_play.adapter;

import android.content.Context;
import com.example.music_player.main.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.music_play.entity.Music;

import java.util.List;

public class SearchMusicAdapter extends BaseAdapter {

    private List<Music> musics;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Leaves the list and inflater unset; only the two-argument constructor prepares them.
     */
    public SearchMusicAdapter() {
    }
    public SearchMusicAdapter(List<Music> musics, Context context) {
        this.musics = musics;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return musics.size();
    }

    @Override
    public Object getItem(int position) {
        return musics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it is not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is built only when a row is inflated; a recycled convertView already has one.
        if (convertView==null){
            ViewHodle hodle = new ViewHodle();
            convertView = inflater.inflate(R.layout.item_searchresult,null);
            hodle.tvName = convertView.findViewById(R.id.tv_name);
            hodle.tvSinger = convertView.findViewById(R.id.tv_singer);
            convertView.setTag(hodle);
        }
        ViewHodle hodle = (ViewHodle) convertView.getTag();
        // getItem returns Object, so the cast relies on the list holding only Music entries.
        Music m = (Music) getItem(position);
        hodle.tvName.setText(m.getTitle());
        hodle.tvSinger.setText(m.getAuthor());
        return convertView;
    }


    class ViewHodle{
        private TextView tvName,tvSinger;
    }
}
