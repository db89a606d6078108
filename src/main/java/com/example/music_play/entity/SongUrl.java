/*
 * One downloadable variant of a song copied from a JSON object; size and bit rate stay strings for
 * callers to parse or format, and a missing key yields an empty string.
 */
package com.example.music_play.entity;

import org.json.JSONObject;

/**
 * 一首歌的一种大小：地址、字节数和比特率
 */
public class SongUrl {
	private String file_link;
	private String show_link;
	private String file_size;
	private String file_bitrate;

	public SongUrl(JSONObject json) {
		file_link = json.optString("file_link");
		show_link = json.optString("show_link");
		file_size = json.optString("file_size");
		file_bitrate = json.optString("file_bitrate");
	}

	public String getFile_link() {
		return file_link;
	}

	public String getShow_link() {
		return show_link;
	}

	public String getFile_size() {
		return file_size;
	}

	public String getFile_bitrate() {
		return file_bitrate;
	}
}
