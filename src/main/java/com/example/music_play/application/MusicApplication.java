/*
 * Process-wide holder for the song list being played and the index into it; getApp returns the
 * instance recorded when the application is created.
 */
package com.example.music_play.application;

import android.app.Application;

import com.example.music_play.entity.Music;

import java.util.List;

/**
 * 全局应用：保存当前播放的音乐列表和位置
 */
public class MusicApplication extends Application {
	private static MusicApplication app;
	private List<Music> musicList;
	private int position;

	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this has run.
		app = this;
	}

	public static MusicApplication getApp() {
		return app;
	}

	public List<Music> getMusicList() {
		return musicList;
	}

	public void setMusicList(List<Music> musicList) {
		this.musicList = musicList;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * 当前播放的音乐；尚未选择歌曲时列表为null，抛出异常
	 */
	public Music getCurrentMusic() {
		// An index outside the list throws IndexOutOfBoundsException.
		return musicList.get(position);
	}
}
