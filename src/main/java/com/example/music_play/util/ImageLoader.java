/*
 * Queues list-row image downloads on one worker thread, so they run one after another in request
 * order; each result is decoded near 50 by 50 pixels and handed to the main thread, which applies
 * it only to a view still tagged with that URL.
 */
package com.example.music_play.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表图片加载器：在一个工作线程中依次下载图片，完成后设置到仍以该url为tag的ImageView上
 */
public class ImageLoader {
	private ListView listView;
	private ExecutorService worker = Executors.newSingleThreadExecutor();
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, ListView listView) {
		this.listView = listView;
	}

	public void displayImage(final String url, ImageView imageView) {
		// A recycled row gets a new tag before the download starts, so an older download for it
		// finds no matching view and is dropped.
		imageView.setTag(url);
		worker.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapUtils.loadBitmap(HttpUtils.getInputStream(url), 50, 50);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						// The view is looked up again on the main thread because the row may have
						// been reused or removed while the download ran.
						ImageView v = listView.findViewWithTag(url);
						if (v != null && result != null) {
							v.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 结束工作线程，未执行的下载被丢弃
	 */
	public void stopThread() {
		// The running download is interrupted, and any later displayImage call is rejected by the
		// executor.
		worker.shutdownNow();
	}
}
