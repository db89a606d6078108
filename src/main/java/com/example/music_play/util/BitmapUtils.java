/*
 * loadBitmap from a stream buffers all bytes, reads the image bounds, then decodes once more with
 * a sample size fitted to the target. The asynchronous loaders start one thread per call and
 * report through answer, which posts to a shared main-thread handler. loadBlurBitmap copies the
 * pixels into an array and runs boxBlur twice, first along rows and then along columns, by passing
 * different strides into the same routine.
 */
package com.example.music_play.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具：解码、保存、异步下载和模糊处理。异步方法在工作线程中执行，在主线程中回调，失败时回调null
 */
public class BitmapUtils {
	/**
	 * A radius of 5 averages a window of at most 11 pixels.
	 */
	private static final int BLUR_RADIUS = 5;
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 从输入流解码图片，按比例取样，使图片缩小到约为width*height
	 */
	public static Bitmap loadBitmap(InputStream is, int width, int height) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stream is copied to memory because it can be read only once, while decoding needs
		// two passes over the bytes.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		// The caller's stream is closed here, on success only.
		is.close();
		byte[] bytes = bos.toByteArray();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, allocating no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		// For a 500x400 source and a 50x50 target this gives min(10, 8) = 8; a source smaller than
		// the target gives 0 and so 1; undecodable bytes leave outWidth at -1, giving 1, and the
		// second decode returns null. width and height must be nonzero.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / width, opts.outHeight / height));
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}

	/**
	 * 把图片以PNG格式保存到文件，需要时创建文件夹
	 */
	public static void save(Bitmap bitmap, File file) throws IOException {
		// The file needs a parent path; existing folders are left as they are.
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}

	/**
	 * 从文件读取图片，scale为取样比例；文件不存在时返回null
	 */
	public static Bitmap loadBitmap(File file, int scale) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A scale of 1 or less decodes at full size; 4 gives a quarter of the width and height.
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	public static void loadBitmap(String path, BitmapCallback callback) {
		loadBitmap(path, 1, callback);
	}

	/**
	 * 在工作线程中下载图片，按scale取样
	 */
	public static void loadBitmap(final String path, final int scale, final BitmapCallback callback) {
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = scale;
					InputStream is = HttpUtils.getInputStream(path);
					// Bytes that are not an image give null without an exception, so the callback
					// receives null.
					bitmap = BitmapFactory.decodeStream(is, null, opts);
					is.close();
				} catch (IOException e) {
					// On failure bitmap stays null and the callback still runs.
					e.printStackTrace();
				}
				answer(callback, bitmap);
			}
		}.start();
	}

	/**
	 * 在工作线程中生成图片的模糊副本：横向和纵向各做一次平均
	 */
	public static void loadBlurBitmap(final Bitmap bitmap, final BitmapCallback callback) {
		new Thread() {
			public void run() {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int[] pixels = new int[w * h];
				bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
				// Row pass: h lines starting w apart, each w pixels long and one apart.
				pixels = boxBlur(pixels, h, w, w, 1);
				// Column pass: w lines starting one apart, each h pixels long and w apart.
				pixels = boxBlur(pixels, w, 1, h, w);
				// The result is a new bitmap; the source is only read, but it must stay readable
				// until this thread has copied its pixels.
				answer(callback, Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
			}
		}.start();
	}

	/**
	 * 对lines条线（起点相隔lineStep）中的每个像素（相隔step，每条线length个）取半径BLUR_RADIUS内的平均值
	 */
	private static int[] boxBlur(int[] in, int lines, int lineStep, int length, int step) {
		// A separate output array keeps each average computed from the pass's unblurred inputs.
		int[] out = new int[in.length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges: at i = 0 it covers j = 0..5 and n becomes 6,
				// while in the middle n is 11.
				for (int j = Math.max(0, i - BLUR_RADIUS); j <= Math.min(length - 1, i + BLUR_RADIUS); j++, n++) {
					int c = in[l * lineStep + j * step];
					// An unsigned shift keeps alpha between 0 and 255 instead of going negative.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				// Integer division truncates, so each channel stays within 0..255 and fits back
				// into its byte.
				out[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
		return out;
	}

	private static void answer(final BitmapCallback callback, final Bitmap bitmap) {
		handler.post(new Runnable() {
			public void run() {
				callback.onBitmapLoaded(bitmap);
			}
		});
	}
}
