/*
 * Shows a paged list of hot songs and starts playback of a tapped song. onCreateView installs the
 * scroll and click listeners, then requests the first page; its callback builds a MusicAdapter2
 * over the returned list. When scrolling stops at the bottom, the next page is appended to that
 * same list. A tap loads URLs and song info by the song's id, stores them on the Music, and
 * publishes the list and position to MusicApplication. It then sends the first URL's link to the
 * service binder, which setMusicBinder must supply beforehand. onDestroy stops the adapter's
 * worker thread.
 */
package com.example.music_play.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import com.example.music_player.main.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.music_play.adapter.MusicAdapter2;
import com.example.music_play.application.MusicApplication;
import com.example.music_play.entity.Music;
import com.example.music_play.entity.SongInfo;
import com.example.music_play.entity.SongUrl;
import com.example.music_play.model.MusicCallback;
import com.example.music_play.model.MusicInfoCallback;
import com.example.music_play.model.MusicModel;
import com.example.music_play.service.PlayMusicService;

import java.util.List;

public class HotMusicListFragment extends Fragment {
    private ListView listView;
    /**
     * One list object is shared with the adapter and, after a tap, with MusicApplication. Pages
     * are appended in place, so all three see the new songs.
     */
    private List<Music> musics;
    private MusicAdapter2 adapter;
    private MusicModel model=new MusicModel();
    private PlayMusicService.MusicBinder musicBinder;
    /**
     * Set before each page request and cleared only when a non-empty page arrives. After an empty
     * or null page it stays set, so scrolling starts no further requests.
     */
    private boolean musicListloading=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, null);
        setView(view);
        setListener();
        // First page, offset 0 and 20 items; the adapter is created only when this callback
        // arrives, and not at all once the fragment has left its activity.
        model.HotloadMusiclist(0, 20, new MusicCallback() {
            @Override
            public void onMusicListLoaded(List<Music> musics) {

                if(getActivity()!=null){
                    setAdapter(musics);
                }
            }
        });
        return view;
    }

    private void setListener() {
        //滑动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Refreshed on every onScroll, so it reflects the position at the moment scrolling
            // stops.
            private boolean isBotton;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if(isBotton&&!musicListloading&&musics!=null){//底部发起加载操作
                            musicListloading = true;
                            // The offset is the number of songs already loaded. After the first
                            // page it is 20, after the next it is 40.
                            model.HotloadMusiclist(musics.size(), 20, new MusicCallback() {
                                @Override
                                public void onMusicListLoaded(List<Music> newMusiclist) {
                                    if(newMusiclist!=null&&!newMusiclist.isEmpty()) {
                                        musics.addAll(newMusiclist);
                                        // The list was changed in place, so the adapter must be
                                        // told to redraw its rows.
                                        adapter.notifyDataSetChanged();
                                        musicListloading = false;
                                    }else {
                                        Toast.makeText(getActivity(), "没有数据了", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last item is visible when the first visible index plus the visible count
                // reaches the total. With 12 + 8 and 20 items this is true; with 10 + 8 and 20
                // items it is false.
                if(firstVisibleItem+visibleItemCount==totalItemCount){
                    isBotton=true;
                }else{
                    isBotton=false;
                }
            }
        });
        //Item点击监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Kept for the async callback; position becomes the app's current position.
                Music music = musics.get(position);
                String song_id = music.getSong_id();
                Log.i("tagg", song_id);
                //使用songId加载音乐信息
                model.loadMusicInfoBySongId(song_id, new MusicInfoCallback() {

                    @Override
                    public void onSongInfoLoaded(List<SongUrl> urls, SongInfo songInfo) {
                        Log.i("tag", urls + "");
                        music.setUrls(urls);
                        music.setSongInfo(songInfo);
                        //把数据放到全局应用里面
                        MusicApplication app = MusicApplication.getApp();
                        app.setMusicList(musics);
                        app.setPosition(position);
                        //通知音乐服务播放
                        String show_link = urls.get(0).getShow_link();
                        musicBinder.playMusic(show_link);
                    }
                });
            }
        });
    }

    private void setView(View view) {
        listView = view.findViewById(R.id.listView);
    }

    /**
     * Each call builds a new adapter with its own worker thread; onDestroy stops only the latest
     * one.
     */
    public void setAdapter(List<Music> musics){
        this.musics = musics;
        adapter = new MusicAdapter2(musics, getActivity(), listView);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // The adapter is null if the first page never arrived.
        if(adapter!=null){
            adapter.stopThread();
        }
        super.onDestroy();
    }

    public void setMusicBinder(PlayMusicService.MusicBinder musicBinder) {
        this.musicBinder =musicBinder;
    }
}
