/*
 * Binds a list of Music entries to ListView rows that show title, author and a small picture. Each
 * inflated row keeps a holder in its view tag, so a recycled row skips the view lookups. Pictures
 * are handed to an ImageLoader built with the same ListView, and stopThread passes the stop
 * request on to that loader.
 */
package com.example.music_play.adapter;

import android.content.Context;
import com.example.music_player.main.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.music_play.entity.Music;
import com.example.music_play.util.ImageLoader;

import java.util.List;

public class MusicAapter extends BaseAdapter {

    private List<Music> musics;
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    /**
     * The list is held by reference, so changes the caller makes to it show up after
     * notifyDataSetChanged.
     */
    public MusicAapter(List<Music> musics, Context context, ListView listView) {
        this.musics = musics;
        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context, listView);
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
        // The id is the position, so it changes whenever items are inserted or removed ahead of
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a newly inflated row gets a holder; a recycled convertView already carries one in
        // its tag.
        if (convertView==null){
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_music,null);
            holder.ivPic = convertView.findViewById(R.id.iv_pic);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvSinger = convertView.findViewById(R.id.tv_singer);
            convertView.setTag(holder);

        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Music music = (Music) getItem(position);
        holder.tvName.setText(music.getTitle());
        holder.tvSinger.setText(music.getAuthor());
        // The picture is requested on every bind, including recycled rows, so a reused row is
        // always pointed at its current song's small picture.
        this.imageLoader.displayImage(music.getPic_small(), holder.ivPic);
        return convertView;
    }

    public void stopThread(){
        imageLoader.stopThread();
    }

    class ViewHolder{
        private ImageView ivPic;
        private TextView tvName,tvSinger;
    }
}
