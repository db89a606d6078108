/*
 * Receiver for a song's download variants and detail record, delivered together after one request.
 */
package com.example.music_play.model;

import com.example.music_play.entity.SongInfo;
import com.example.music_play.entity.SongUrl;

import java.util.List;

public interface MusicInfoCallback {
	/**
	 * 歌曲信息和下载地址加载完成（主线程）
	 */
	public void onSongInfoLoaded(List<SongUrl> urls, SongInfo info);
}
