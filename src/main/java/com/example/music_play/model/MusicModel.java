/*
 * Builds request URLs against the server named by a system property and hands each to request,
 * which reads the whole body on a new thread and posts it to the main thread through one shared
 * handler. There an Answer subclass parses the text; read failures and JSON errors both go to
 * onFailed, which list loads turn into an empty list and the info and lyric loads leave without a
 * callback. parseLrc turns lyric text into a map from formatted time to line.
 */
package com.example.music_play.model;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.music_play.entity.Music;
import com.example.music_play.entity.SongInfo;
import com.example.music_play.entity.SongUrl;
import com.example.music_play.util.Consts;
import com.example.music_play.util.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 访问音乐服务器：请求在工作线程中执行，回调在主线程中执行。
 * 服务器地址是系统属性music.server，默认为本机的8080端口。
 */
public class MusicModel {
	/**
	 * Matches one tag: minutes, seconds and an optional fraction that is ignored, so "[01:05.30]"
	 * gives 65 seconds.
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(\\.\\d+)?\\]");
	/**
	 * Shared by every instance and bound to the main looper, so callbacks run on the main thread
	 * in the order their posts arrive.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	private static String getServer() {
		// Read on every call, so changing the property affects the next request and not one
		// already running.
		return System.getProperty("music.server", "http://localhost:8080");
	}

	/**
	 * 新歌榜中从offset开始的size首歌
	 */
	public void loadMusiclist(int offset, int size, MusicCallback callback) {
		loadList(getServer() + "/v1/list?type=new&offset=" + offset + "&size=" + size, callback);
	}

	/**
	 * 热歌榜中从offset开始的size首歌
	 */
	public void HotloadMusiclist(int offset, int size, MusicCallback callback) {
		loadList(getServer() + "/v1/list?type=hot&offset=" + offset + "&size=" + size, callback);
	}

	/**
	 * 标题或歌手含有关键字的歌
	 */
	public void searchMusic(String keyword, MusicCallback callback) {
		// Percent-encodes the keyword so spaces and non-ASCII characters survive in the query
		// string.
		loadList(getServer() + "/v1/search?query=" + Uri.encode(keyword), callback);
	}

	/**
	 * 请求失败时回调空列表
	 */
	private void loadList(String url, final MusicCallback callback) {
		request(url, new Answer() {
			void onAnswer(String text) throws JSONException {
				// A body that is not JSON or lacks song_list throws JSONException, which request
				// turns into onFailed and so into an empty list.
				JSONArray array = new JSONObject(text).getJSONArray("song_list");
				List<Music> musics = new ArrayList<Music>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// song_id is required and getString throws without it, failing the whole page;
					// the other fields fall back to empty strings.
					musics.add(new Music(o.getString("song_id"), o.optString("title"), o.optString("author"), o.optString("pic_small")));
				}
				callback.onMusicListLoaded(musics);
			}

			void onFailed() {
				callback.onMusicListLoaded(new ArrayList<Music>());
			}
		});
	}

	/**
	 * 歌曲信息和各种大小的下载地址；请求失败时不回调
	 */
	public void loadMusicInfoBySongId(String songId, final MusicInfoCallback callback) {
		request(getServer() + "/v1/song?songid=" + songId, new Answer() {
			void onAnswer(String text) throws JSONException {
				JSONObject json = new JSONObject(text);
				JSONArray array = json.getJSONArray("songurl");
				List<SongUrl> urls = new ArrayList<SongUrl>();
				for (int i = 0; i < array.length(); i++) {
					urls.add(new SongUrl(array.getJSONObject(i)));
				}
				// A missing songinfo object throws JSONException, and since this Answer keeps the
				// empty onFailed the caller hears nothing.
				callback.onSongInfoLoaded(urls, new SongInfo(json.getJSONObject("songinfo")));
			}
		});
	}

	/**
	 * 下载LRC歌词；请求失败时不回调
	 */
	public void downLoadLrc(String lrclink, final LrcCallback callback) {
		// lrclink is used as a complete URL, without the server prefix.
		request(lrclink, new Answer() {
			void onAnswer(String text) {
				callback.onLrcLoaded(parseLrc(text));
			}
		});
	}

	/**
	 * 把LRC文本转为以Consts.Format格式的时间为键、歌词为值的map。
	 * 一行可以有多个时间标签，如"[00:10.00][01:10.00]歌词"；没有时间标签的行被跳过
	 */
	static HashMap<String, String> parseLrc(String text) {
		HashMap<String, String> lrc = new HashMap<String, String>();
		// request ended every line with '\n'; split drops the trailing empty string this leaves.
		for (String line : text.split("\r?\n")) {
			Matcher m = TIME_TAG.matcher(line);
			List<String> times = new ArrayList<String>();
			int end = 0;
			// Only tags packed together from the start of the line count: "[00:10.00][01:10.00]x"
			// matches at 0 and then at 10, leaving end at 20; a line starting with text, or a tag
			// like "[ti:x]" without digits, collects no times and is skipped.
			while (m.find(end) && m.start() == end) {
				long seconds = Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2));
				// Minutes times 60 plus seconds, as milliseconds from the epoch, formatted by
				// Consts.Format into the key.
				times.add(Consts.Format.format(new Date(seconds * 1000)));
				end = m.end();
			}
			for (String time : times) {
				// Each time of the line maps to the same text; a later line with an equal time
				// replaces the earlier one.
				lrc.put(time, line.substring(end).trim());
			}
		}
		return lrc;
	}

	/**
	 * 服务器回答的处理，在主线程中执行
	 */
	private abstract static class Answer {
		abstract void onAnswer(String text) throws JSONException;

		/**
		 * 请求失败或回答无法解析
		 */
		void onFailed() {
		}
	}

	/**
	 * One new thread per call with no limit; the answer is always delivered on the main thread,
	 * whether success or failure.
	 */
	private void request(final String url, final Answer answer) {
		new Thread() {
			public void run() {
				String text = null;
				try {
					// The body is decoded as UTF-8 whatever the server declares.
					BufferedReader reader = new BufferedReader(new InputStreamReader(HttpUtils.getInputStream(url), "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are rejoined with '\n', so any '\r' in the body is gone before
						// parsing.
						sb.append(line).append('\n');
					}
					reader.close();
					text = sb.toString();
				} catch (IOException e) {
					// Any read failure, an HTTP error status included, leaves text null.
					Log.w("MusicModel", url, e);
				}
				final String answerText = text;
				handler.post(new Runnable() {
					public void run() {
						// A null text means the read failed, so only onFailed runs and parsing is
						// never tried.
						if (answerText == null) {
							answer.onFailed();
							return;
						}
						try {
							answer.onAnswer(answerText);
						} catch (JSONException e) {
							Log.w("MusicModel", url, e);
							answer.onFailed();
						}
					}
				});
			}
		}.start();
	}
}
