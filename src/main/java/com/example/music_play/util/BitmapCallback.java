package com.example.music_play.util;

import android.graphics.Bitmap;

/**
 * Implementers receive the resulting Bitmap through onBitmapLoaded.
 */
public interface BitmapCallback {
	/**
	 * 
	 * @描述：获取图片
	 * @方法名：onBitmapLoaded()
	 * @参数： @param bitmap
	 * @返回值：void
	 */
	public void onBitmapLoaded(Bitmap bitmap);

}
