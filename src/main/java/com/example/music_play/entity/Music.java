/*
 * Holds one song as the server lists it: id, title, singer and small picture are set at
 * construction, while the play URLs, detail record and time-keyed lyrics stay null until their
 * setters run after later loads.
 */
package com.example.music_play.entity;

import java.util.HashMap;
import java.util.List;

/**
 * 列表中的一首音乐；urls、songInfo和歌词在播放时加载
 */
public class Music {
	private String song_id;
	private String title;
	private String author;
	private String pic_small;
	private List<SongUrl> urls;
	private SongInfo songInfo;
	private HashMap<String, String> lrc;

	public Music(String song_id, String title, String author, String pic_small) {
		this.song_id = song_id;
		this.title = title;
		this.author = author;
		this.pic_small = pic_small;
	}

	public String getSong_id() {
		return song_id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPic_small() {
		return pic_small;
	}

	public void setPic_small(String pic_small) {
		this.pic_small = pic_small;
	}

	public List<SongUrl> getUrls() {
		return urls;
	}

	public void setUrls(List<SongUrl> urls) {
		this.urls = urls;
	}

	public SongInfo getSongInfo() {
		return songInfo;
	}

	public void setSongInfo(SongInfo songInfo) {
		this.songInfo = songInfo;
	}

	/**
	 * Keys are mm:ss times as produced by MusicModel.parseLrc, and each value is the line shown
	 * from that second.
	 */
	public HashMap<String, String> getLrc() {
		return lrc;
	}

	public void setLrc(HashMap<String, String> lrc) {
		this.lrc = lrc;
	}
}
