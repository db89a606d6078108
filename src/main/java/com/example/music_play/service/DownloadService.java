/*
 * Downloads a song from a URL carried by an intent into the public Music directory, in a subfolder
 * named after its bitrate, and reports progress in a notification. IntentService runs
 * onHandleIntent on a worker thread, one intent at a time. onCreate must run first so manager is
 * set before sendNotification or clearNotification use it. Every notification uses one id, so each
 * post replaces the previous one.
 */
package com.example.music_play.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import com.example.music_player.main.R;
import android.util.Log;

import com.example.music_play.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadService extends IntentService {

	
	public DownloadService() {
		super("download");
	}

	public DownloadService(String name) {
		super(name);
		
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		//获取用户点击时携带的信息
		String url = intent.getStringExtra("url");
		// bit and title go into the file path unchanged, so the containment check below decides
		// whether they are accepted.
		String bit = intent.getStringExtra("bit");
		String title = intent.getStringExtra("title");
		//通过类型转换获取文件的长度
		int total = Integer.parseInt(intent.getStringExtra("total"));
		//根据歌曲的比率和歌曲的标题来创建歌曲文件夹目录及对应文件
		File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// For example, bit "128" and title "Song" give Music/_128/Song.mp3.
		File targetfile = new File(musicDir,"_"+bit+"/"+title+".mp3");
		
		//文件必须位于音乐目录之内
		if(!isInsideDirectory(musicDir, targetfile)){
			Log.i("tedu", "文件路径无效");
			return;
		}
		//首先判断该文件是否存在
		if(targetfile.exists()){
			// An existing file is not downloaded again.
			Log.i("tedu", "文件已存在");
		}else{
			//先判断上级目录是否是存在
			if(!targetfile.getParentFile().exists()){
				//创建文件夹
				targetfile.getParentFile().mkdirs();
			}
			//定义一个文件输出流
			try (FileOutputStream fos = new FileOutputStream(targetfile);
					InputStream is = HttpUtils.getInputStream(url)) {
				//发送一条通知提醒
				sendNotification("开始下载"+title, "下载音乐", "音乐开始下载");
				//当文件不存在时创建一个字节数组
				byte [] buffer =  new byte[300*1024];
				//字节长度
				int len;
				// Bytes written so far, compared with total to get the percentage.
				int current =0;
				//循环去写字节
				while((len=is.read(buffer))!=-1){
					//写歌曲字节在创建的目录中
					fos.write(buffer, 0, len);
					fos.flush();
					//当前文件长度
					current += len;
					//当前进度（向下取整的百分比）
					String percent = Math.floor(100.0*current/total)+"";
					sendNotification("音乐下载"+title, "音乐下载", "下载进度："+percent+"%");
				}
				// Cancels the progress notification first, then posts the completion notice under
				// the same id.
				clearNotification();
				sendNotification(title+"下载完成", "音乐下载", "音乐下载完成");
			} catch (Exception e) {
				e.printStackTrace();
				// A partly written file would count as already downloaded next time.
				targetfile.delete();
			}
		}
	}
	/**
	 * Appending the separator stops a sibling such as Music2 from matching the prefix Music, and
	 * the base directory itself does not count as inside. If either path cannot be resolved, the
	 * target is treated as invalid.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private static final int NOTIFICATION_ID = 1111;
	private NotificationManager manager;
	
	@Override
	public void onCreate() {
		// Set before any intent is handled, because both notification methods dereference manager.
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
	}
	/**
	 * 通知的发送和更新
	 */
	 @SuppressLint("NewApi")
	public void sendNotification(String tickerText, String contentTitle, String contentText){
		 Notification.Builder builder = new Notification.Builder(this);
		 builder.setTicker(tickerText)
		 	 	.setContentText(contentText)
		 	 	.setContentTitle(contentTitle)
		 	 	//为通知设置图标
		 	 	.setSmallIcon(R.drawable.btn_load);
		 	 	 	
		 //用builder构造一条通知
		 Notification n = builder.build();
		 //使用刚刚创建的通知对象来发送通知
		 manager.notify(NOTIFICATION_ID, n);
	 }
	 
	 /**
	  * 通知的清除
	  */
	 public void clearNotification(){
		 manager.cancel(NOTIFICATION_ID);
	 }

}
