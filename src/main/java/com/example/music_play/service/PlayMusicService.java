/*
 * Plays audio from a URL on one MediaPlayer owned by the service, controlled through the
 * MusicBinder returned by onBind, and reports state through broadcasts using the actions in
 * Consts. playMusic prepares asynchronously, and the prepared listener then starts playback. A
 * background thread polls once a second and broadcasts progress. isLoop and the player are shared
 * with that thread, and onDestroy changes them under the same service lock that the thread holds.
 */
package com.example.music_play.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.example.music_play.util.Consts;

import java.io.IOException;

public class PlayMusicService extends Service {
	
	private MediaPlayer player = new MediaPlayer();
	

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver reacts only to ACTION_STOP_SERVICE.
		MusicInfoReceiver receiver = new MusicInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.ACTION_STOP_SERVICE);
		registerReceiver(receiver, filter);
		
		// prepareAsync in playMusic returns at once, so playback actually starts here and the
		// start is announced with ACTION_CONTSTA_MUSIC.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				player.start();
				Intent intent = new Intent(Consts.ACTION_CONTSTA_MUSIC);
				sendBroadcast(intent);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent(Consts.ACTION_UPDATE_MUSIC_NEXT);
				sendBroadcast(intent);
			}
			
		});
		// Started once per onCreate; it loops until onDestroy sets isLoop to false.
		new UpdateProgressThread().start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but all of them drive the same player.
		return new MusicBinder();
	}
	/**
	 * 使用内部类
	 */
	
	private boolean isLoop = true;
	 /**
	  * Polls every second; the sleep happens outside the lock so onDestroy is not held up.
	  */
	 class UpdateProgressThread extends Thread{
		@Override
		public void run() {
			while(isLoop){
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Progress is broadcast only while playing, so pausing stops the updates. The
				// service's lock keeps onDestroy from releasing the player during these calls.
				synchronized (PlayMusicService.this) {
					if(isLoop && player.isPlaying()){
						// 1.获取播放音乐的进度
						int total = player.getDuration();
						Log.i("tedu", total+"");
						int current = player.getCurrentPosition();
						// When the position has reached the duration, it restarts the player and
						// broadcasts ACTION_UPDATE_MUSIC_NEXT instead of progress.
						if(current == total){
							Intent intent = new Intent(Consts.ACTION_UPDATE_MUSIC_NEXT);
							player.start();
							sendBroadcast(intent);
						}else{
							Intent intent = new Intent(Consts.ACTION_UPDATE_MUSIC_PROGRESS);
							// Both values are milliseconds from MediaPlayer.
							intent.putExtra("total", total);
							intent.putExtra("current", current);
							sendBroadcast(intent);
						}
					}
				}
			}
		}
	}
	 class MusicInfoReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals(Consts.ACTION_STOP_SERVICE)){
					// Calls onDestroy directly, which stops polling and releases the player.
					onDestroy();
				}
			}
			 
		 }

	@Override
	public synchronized void onDestroy() {
		// Cleared under the lock before release, so the polling thread sees false and stops
		// touching the player.
		isLoop=false;
		player.release();
		super.onDestroy();
	}
	public class MusicBinder extends Binder{
		
		/**
		 * 
		 * @描述： 被外部调用的播放音乐的方法
		 * @方法名：playMusic()
		 * @参数： @param url
		 * @返回值：void
		 */
		public void playMusic(String url){
			try {
				// reset returns the player to the idle state, which setDataSource requires.
				player.reset();
				player.setDataSource(url);
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 /**
		  * 
		  * @描述：当用户点击播放或者暂停按钮的时候调用 
		  * @方法名：startOrPause()
		  * @返回值：void
		  */
		public void startOrPause(){
			if(player.isPlaying()){
				player.pause();
				// Pausing broadcasts ACTION_MUSIC_PLAY, and resuming broadcasts
				// ACTION_MUSIC_PAUSE.
				Intent intent = new Intent(Consts.ACTION_MUSIC_PLAY);
				sendBroadcast(intent);
			}else{
				player.start();
				Intent intent = new Intent(Consts.ACTION_MUSIC_PAUSE);
				sendBroadcast(intent);
			}
		}
		 /**
		  * 
		  * @描述：快进滑动条 
		  * @方法名：seekTo()
		  * @参数： @param position
		  * @返回值：void
		  */
		public void seekTo(int position) {
			// Position is in milliseconds.
			player.seekTo(position);
		} 
	}
}
