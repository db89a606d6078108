/*
 * Receiver for the song lists MusicModel builds from list and search answers.
 */
package com.example.music_play.model;

import com.example.music_play.entity.Music;

import java.util.List;

public interface MusicCallback {
	/**
	 * 音乐列表加载完成（主线程）；失败或没有数据时为空列表
	 */
	public void onMusicListLoaded(List<Music> musics);
}
