/*
 * Single entry point for opening network streams, shared by MusicModel, BitmapUtils and
 * ImageLoader, so all of them fail in the same way.
 */
package com.example.music_play.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpUtils {
	/**
	 * 打开url的输入流；地址无效、服务器无法连接或回答错误时抛出IOException
	 */
	public static InputStream getInputStream(String url) throws IOException {
		return new URL(url).openStream();
	}
}
