/*
 * Detail record of one song, read once from a JSON object in the constructor; every field is a
 * string, so picture and lyric addresses are used as given and absent keys yield empty strings
 * rather than null.
 */
package com.example.music_play.entity;

import org.json.JSONObject;

/**
 * 一首歌的详细信息：图片地址、专辑、歌手和歌词地址；没有的图片为空字符串
 */
public class SongInfo {
	private String pic_small;
	private String artist_480_800;
	private String artist_640_1136;
	private String artist_500_500;
	private String album_500_500;
	private String album_title;
	private String author;
	private String lrclink;

	/**
	 * The object must be non-null; unknown keys are ignored and no key is required, so an empty
	 * object yields all-empty fields.
	 */
	public SongInfo(JSONObject json) {
		pic_small = json.optString("pic_small");
		artist_480_800 = json.optString("artist_480_800");
		artist_640_1136 = json.optString("artist_640_1136");
		artist_500_500 = json.optString("artist_500_500");
		album_500_500 = json.optString("album_500_500");
		album_title = json.optString("album_title");
		author = json.optString("author");
		lrclink = json.optString("lrclink");
	}

	public String getPic_small() {
		return pic_small;
	}

	public String getArtist_480_800() {
		return artist_480_800;
	}

	public String getArtist_640_1136() {
		return artist_640_1136;
	}

	public String getArtist_500_500() {
		return artist_500_500;
	}

	public String getAlbum_500_500() {
		return album_500_500;
	}

	public String getAlbum_title() {
		return album_title;
	}

	public String getAuthor() {
		return author;
	}

	public String getLrclink() {
		return lrclink;
	}
}
