/*
 * Receiver for lyrics that MusicModel.downLoadLrc has downloaded and parsed.
 */
package com.example.music_play.model;

import java.util.HashMap;

public interface LrcCallback {
	/**
	 * 歌词加载完成（主线程）：键为mm:ss格式的时间，值为该秒的歌词
	 */
	public void onLrcLoaded(HashMap<String, String> lrc);
}
