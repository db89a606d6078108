/*
 * Main screen that hosts two song-list fragments in a swipeable pager, a slide-in search panel and
 * a slide-in full player panel. It binds to PlayMusicService and hands the binder to both
 * fragments, so every play command goes through that one binder. UI updates come back as
 * broadcasts handled by MusicInfoReceiver. The MusicApplication singleton holds the shared song
 * list and position, which search taps, next and previce rewrite before asking the service to
 * play. onCreate must find the views before the adapter, listeners and binding use them.
 */
package com.example.music_play.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import com.example.music_player.main.R;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.example.music_play.adapter.SearchMusicAdapter;
import com.example.music_play.application.MusicApplication;
import com.example.music_play.entity.Music;
import com.example.music_play.entity.SongInfo;
import com.example.music_play.entity.SongUrl;
import com.example.music_play.fragment.HotMusicListFragment;
import com.example.music_play.fragment.NewMusicListFragment;
import com.example.music_play.model.LrcCallback;
import com.example.music_play.model.MusicCallback;
import com.example.music_play.model.MusicInfoCallback;
import com.example.music_play.model.MusicModel;
import com.example.music_play.service.DownloadService;
import com.example.music_play.service.PlayMusicService;
import com.example.music_play.util.BitmapCallback;
import com.example.music_play.util.BitmapUtils;
import com.example.music_play.util.Consts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 应用的主界面activity
 */
public class MainActivity extends FragmentActivity implements
		DialogInterface.OnClickListener{
	private ViewPager viewPager;
	private RadioGroup radioGroup;
	private RadioButton rbNew;
	private RadioButton rbHot;
	private ImageView ivCMPic;
	private TextView tvCMTitle;
	/**
	 * Full player panel, shown and hidden with translate animations; onBackPressed checks its
	 * visibility before anything else.
	 */
	private RelativeLayout relativeLayoutPlayMusic;
	private TextView tvPMTitle;
	private TextView tvPMCurrentTime;
	private TextView tvPMSinger;
	private TextView tvPMTotalTime;
	/**
	 * Shows the lyric line whose time key matches the formatted current playback time from the
	 * progress broadcast.
	 */
	private TextView tvPMLrc;
	/**
	 * Max and progress are set in milliseconds from each progress broadcast; user drags seek the
	 * service to the same unit.
	 */
	private SeekBar seekbar;
	private ImageView ivPMAlbum;
	private ImageView ivPMBackground;
	private ImageView ivPMPre;
	private ImageView ivPMPlay;
	private ImageView ivPMNext;
	/**
	 * The three ivMainPM controls on the main page mirror the ivPM controls inside the player
	 * panel, and doClick maps both sets to the same actions.
	 */
	private ImageView ivMainPMPre;
	private ImageView ivMainPMPlay;
	private ImageView ivMainPMNext;
	private MainPagerAdapter adapter;
	/**
	 * Index 0 must be NewMusicListFragment and index 1 HotMusicListFragment, because
	 * onServiceConnected casts by index and the pager maps tabs by index.
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * 搜索显示的button
	 */
	private Button btnToSearch;
	/**
	 * 搜索的布局中的搜索button
	 */
	private Button btnSearch;
	
	private Button btnCancel;
	/**
	 * 搜索的edittext
	 */
	private EditText etKeyword;

	/**
	 * 搜索歌曲的布局
	 */
	private RelativeLayout relativeLayoutSearchMusic;

	/**
	 * 搜索歌曲listview
	 */
	private ListView lvSearchResult;

	/**
	 * Replaced by each search result; a tapped row's position indexes into it, and the list
	 * becomes the app's current list once a row is played.
	 */
	private List<Music> searchMusicList;

	private SearchMusicAdapter searchAdapter;

	/**
	 * Supplies search results, song info and lyrics, each delivered later through a callback.
	 */
	private MusicModel model = new MusicModel();

	private ImageButton btnDownLoad;
	
	/**
	 * Kept so onDestroy can unbind the same connection that bindMusicService opened.
	 */
	private ServiceConnection conn;
	
	private MusicInfoReceiver receiver;
	
	/**
	 * Null until onServiceConnected runs; controls that call it assume the service is already
	 * connected.
	 */
	protected PlayMusicService.MusicBinder musicBinder;

	/**
	 * Shared singleton captured when the activity is constructed; next and previce read and write
	 * its position.
	 */
	MusicApplication app = MusicApplication.getApp();
	
	/**
	 * Built once in onCreate and shown by onBackPressed when neither panel is visible.
	 */
	private AlertDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Views are found first because the adapter setup, listeners and later the service
		// callback all dereference them.
		setViews();
		setViewPagerAdapter();
		setListeners();
		// 绑定服务
		bindMusicService();
		
		//注册广播
		registMusicReceivers();
		
		setAlertDialog();
	}

	/**
	 * The activity is the listener for all three buttons, and setCancelable(false) means the
	 * dialog can only be closed by one of them.
	 */
	private void setAlertDialog() {
		dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("退出播放器？").setCancelable(false).setPositiveButton("确定", this).setNegativeButton("取消", this).setNeutralButton("后台播放", this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Confirm sends the stop-service broadcast, then finishes; onDestroy then unbinds and
			// unregisters.
			Intent intent = new Intent(Consts.ACTION_STOP_SERVICE);
			sendBroadcast(intent);
			finish();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			//启动一个intent，回到主页面
			Intent intent2 = new Intent();
			intent2.setAction(Intent.ACTION_MAIN);
			intent2.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent2);
            break;
		default:
			break;
		}
	}
	/**
	 * 注册activity接收到的广播
	 */
	private void registMusicReceivers() {
		receiver = new MusicInfoReceiver();
		// One receiver handles all five service actions and dispatches on the action string in
		// onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.ACTION_CONTSTA_MUSIC);
		filter.addAction(Consts.ACTION_UPDATE_MUSIC_PROGRESS);
		filter.addAction(Consts.ACTION_MUSIC_PLAY);
		filter.addAction(Consts.ACTION_MUSIC_PAUSE);
		filter.addAction(Consts.ACTION_UPDATE_MUSIC_NEXT);
		// Registered at runtime, so updates arrive only between onCreate and onDestroy.
		registerReceiver(receiver, filter);
	}

	/**
	 * 绑定服务
	 */
	private void bindMusicService() {
		Intent intent = new Intent(this, PlayMusicService.class);
		conn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Both fragments receive the same binder instance, so taps in their lists and this
				// activity's controls drive one player.
				musicBinder = (PlayMusicService.MusicBinder)service;
				NewMusicListFragment f1 = (NewMusicListFragment) fragments.get(0);
				HotMusicListFragment f2 = (HotMusicListFragment) fragments.get(1);
				f1.setMusicBinder(musicBinder);
				f2.setMusicBinder(musicBinder);
			}
		};
		// BIND_AUTO_CREATE starts the service if needed; the connection arrives asynchronously,
		// which is why musicBinder may still be null for a short time.
		bindService(intent,conn, BIND_AUTO_CREATE);
	}

	/**
	 * 监听设置
	 */
	private void setListeners() {
		// 设置搜索listview的点击事件
		lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 查询音乐到的url
				final Music music = searchMusicList.get(position);
				String songId = music.getSong_id();
				// Song urls and info are fetched by id, and playback starts only inside the
				// callback.
				model.loadMusicInfoBySongId(songId,
						new MusicInfoCallback() {
							@Override
							public void onSongInfoLoaded(List<SongUrl> urls,
									SongInfo info) {
								music.setUrls(urls);
								music.setSongInfo(info);
								music.setPic_small(info.getPic_small());
								// The first url's file link is what gets played; the size choices
								// are offered only by download.
								String url = urls.get(0).getFile_link();
								// 保存当前音乐列表和位置
								MusicApplication app = MusicApplication.getApp();
								// Saving the search list and tapped position lets next and previce
								// continue through the search results.
								app.setMusicList(searchMusicList);
								app.setPosition(position);
								// 调用服务中的播放方法
								Log.d("player", "播放搜索listview中音乐");
								musicBinder.playMusic(url);

								//隐藏搜索布局
								relativeLayoutSearchMusic
								.setVisibility(View.INVISIBLE);
						
								// 设置动画
								TranslateAnimation anim = new TranslateAnimation(
										0, 0, 0,
										-relativeLayoutSearchMusic.getHeight());
								// The search panel is hidden first and then slides up by its own
								// height in 500 ms, while the player panel slides down from above
								// in 1000 ms.
								anim.setDuration(500);
								relativeLayoutSearchMusic.startAnimation(anim);
								// 显示播放布局
								relativeLayoutPlayMusic.setVisibility(View.VISIBLE);
								// 设置动画：
								TranslateAnimation anim1 = new TranslateAnimation(
										0, 0, -relativeLayoutPlayMusic.getHeight(),
										0);
								anim1.setDuration(1000);
								relativeLayoutPlayMusic.startAnimation(anim1);
							}
						});

			}
		});
		// 搜索button的点击事件
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 搜索歌曲到的集合数据
				searchMusic();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the search panel with the same upward slide, but over 1000 ms.
				relativeLayoutSearchMusic.setVisibility(View.INVISIBLE);
				TranslateAnimation anim = new TranslateAnimation(
						0, 0, 0,
						-relativeLayoutSearchMusic.getHeight());
				anim.setDuration(1000);
				relativeLayoutSearchMusic.startAnimation(anim);
			}
		});

		// 搜索显示的button
		btnToSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 可视化
				relativeLayoutSearchMusic.setVisibility(View.VISIBLE);
				// 设置动画：
				TranslateAnimation anim = new TranslateAnimation(0, 0,
						-relativeLayoutSearchMusic.getHeight(), 0);
				// The panel starts one height above its place and slides down to 0.
				anim.setDuration(1000);
				relativeLayoutSearchMusic.startAnimation(anim);
			}
		});
		
		//seekbar进度改变时听事件
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// setProgress from the progress broadcast also triggers this callback, so only
				// user drags seek; otherwise each update would seek back to the reported position.
				if(fromUser){
					musicBinder.seekTo(progress);
				}
			}
		});

		// 给viewPage添加滑动监听事件
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swiping checks the matching radio button; its checked listener then sets the
				// page that is already current, so nothing else moves.
				switch (position) {
				case 0:
					Log.d("viewpage","音乐");
					rbNew.setChecked(true);
					break;
				case 1:
					rbHot.setChecked(true);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// 给radiogroup添加事件
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tapping a tab moves the pager, which in turn re-checks the same button through
				// onPageSelected.
				switch (checkedId) {
				case R.id.radioNew:
					Log.d("player", "播放搜索listview中音乐");
					viewPager.setCurrentItem(0);
					break;
				case R.id.radioHot:
					viewPager.setCurrentItem(1);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 分享功能
	 */
	public void share(View v){
		// Builds share content from fixed strings and app resources, then opens the share UI over
		// this activity.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://sharesdk.cn");
		// text是分享文本
		oks.setText("我是分享文本");
		// url是分享链接
		oks.setUrl("http://sharesdk.cn");
		// comment是我对这条分享的评论
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");

		// 启动分享GUI
		oks.show(this);

	}

	/**
	 * 下载按钮的点击事件
	 */
	public void download(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		MusicApplication app = MusicApplication.getApp();
		Music music;
		// getCurrentMusic throwing, for example before any song is chosen, is treated as the song
		// not supporting download.
		try {
			music = app.getCurrentMusic();
		} catch (Exception e) {
			Toast.makeText(this, "不支持下载", Toast.LENGTH_SHORT).show();
			return;
		}
		final List<SongUrl> urls = music.getUrls();
		final String title = music.getTitle();
		// Urls are filled only after a song's info has been loaded, so a song that never played
		// has none to offer.
		if (urls != null) {
			// 获取歌曲列表
			String[] items = new String[urls.size()];
			for (int i = 0; i < urls.size(); i++) {
				SongUrl url = urls.get(i);
				int size = Integer.parseInt(url.getFile_size());
				// Bytes become megabytes cut to two decimals: 3500000 gives 100*3500000/1048576 =
				// 333.78, floor 333, so "3.33M"; 5242880 gives "5.0M".
				String bit = (Math.floor(100.0 * size / 1024.0 / 1024.0) / 100.0) + "M";
				items[i] = bit;
			}
			builder.setTitle("选择音乐大小").setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// which is the tapped row, and rows were built in url order, so it
							// selects the same SongUrl.
							SongUrl url = urls.get(which);
							final String musicpath = url.getFile_link();
							//开启一个服务用于下载
							Intent intent = new Intent(MainActivity.this,DownloadService.class);
							intent.putExtra("url",musicpath);
							//音乐比特率
							intent.putExtra("bit",url.getFile_bitrate());
							//下载中显示的歌名
							intent.putExtra("title", title);
							intent.putExtra("url", musicpath);
							intent.putExtra("total",url.getFile_size());
							startService(intent);
						}
					});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			Toast.makeText(this, "不支持下载", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 搜索music的方法
	 */
	protected void searchMusic() {
		String keyword = etKeyword.getText().toString();
		// An empty keyword sends no request and leaves the previous results on screen.
		if (!"".equals(keyword)) {
			model.searchMusic(
					keyword,
					new MusicCallback() {
						@Override
						public void onMusicListLoaded(
								List<Music> musics) {
							// Each result replaces both the list and the adapter, so row positions
							// always refer to the latest search.
							MainActivity.this.searchMusicList = musics;
							searchAdapter = new SearchMusicAdapter(
									musics, MainActivity.this);
							lvSearchResult
									.setAdapter(searchAdapter);
						}
					});
		}
	}

	private void setViewPagerAdapter() {
		// Insertion order fixes the tab mapping used by the radio listener and by
		// onServiceConnected.
		fragments = new ArrayList<Fragment>();
		fragments.add(new NewMusicListFragment());
		fragments.add(new HotMusicListFragment());

		adapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
	}

	private void setViews() {
		// The layout must contain each of these ids, since later code uses the views without null
		// checks.
		viewPager = findViewById(R.id.viewPaper);
		radioGroup = findViewById(R.id.radioGroup);
		rbNew = findViewById(R.id.radioNew);
		rbHot = findViewById(R.id.radioHot);

		ivCMPic = findViewById(R.id.iv_cm_music);
		tvCMTitle = findViewById(R.id.tv_title);

		relativeLayoutPlayMusic = findViewById(R.id.rl_play_music);
		tvPMTitle = findViewById(R.id.tv_pm_title);

		tvPMCurrentTime = findViewById(R.id.tv_CurrentTime);
		tvPMSinger = findViewById(R.id.tv_pm_singer);
		tvPMTotalTime = findViewById(R.id.tv_totalTime);
		tvPMLrc = findViewById(R.id.tv_lrc);
		seekbar = findViewById(R.id.seekBar);

		ivPMAlbum = findViewById(R.id.iv_pm_bg);
		ivPMBackground = findViewById(R.id.iv_bg);
		ivPMPre = findViewById(R.id.iv_parper_pre);
		ivPMPlay = findViewById(R.id.iv_parper_play);
		ivPMNext = findViewById(R.id.iv_parper_next);

		ivMainPMPre = findViewById(R.id.iv_main_pre);
		ivMainPMPlay = findViewById(R.id.iv_main_player);
		ivMainPMNext = findViewById(R.id.iv_main_next);

		btnToSearch = findViewById(R.id.btn_search);
		btnSearch = findViewById(R.id.btn_search_music);
		btnCancel = findViewById(R.id.btn_cancel);
		btnDownLoad = findViewById(R.id.btn_downLoad);
		etKeyword = findViewById(R.id.et_search_music);

		relativeLayoutSearchMusic = findViewById(R.id.rl_search_music);
		lvSearchResult = findViewById(R.id.lv_search_music);
	}
	/**
	 * 统一处理播放相关的点击事件
	 */
	public void doClick(View view) {
		switch (view.getId()) {
		// Tapping the mini cover slides the player panel up from one panel height below.
		case R.id.iv_cm_music:
			//播放页面可视化
			relativeLayoutPlayMusic.setVisibility(View.VISIBLE);
			//设置动画:
			TranslateAnimation anim = new TranslateAnimation(0,0,relativeLayoutPlayMusic.getHeight(),0);
			anim.setDuration(500);
			relativeLayoutPlayMusic.startAnimation(anim);
			break;
		case R.id.iv_main_pre:
			previce();
			break;
		case R.id.iv_main_player:
			// startOrPause only toggles playback; the icons change when the service answers with a
			// play or pause broadcast.
			musicBinder.startOrPause();
			break;
		case R.id.iv_main_next:
			next();
			break;
		case R.id.iv_parper_pre:
			previce();
			break;
		case R.id.iv_parper_play:
			musicBinder.startOrPause();
			break;
		case R.id.iv_parper_next:
			next();
			break;
		default:
			break;
		}
	}
	/**
	 * 点击下一首音乐的播放
	 */
	private void next() {
		// 更改app的position其他类也会变化
		try {
			// Wraps from the end to the start: with 5 tracks, position 4 becomes 0 and position 2
			// becomes 3. A null list throws, which is caught below.
			app.setPosition(app.getPosition() == app.getMusicList().size() - 1 ? 0 : app.getPosition() + 1);
			final Music m2 = app.getCurrentMusic();
			// Songs whose info was loaded before play at once from the show link; others fetch
			// their info first and play inside the callback.
			if (m2.getUrls() != null) {
				String url = m2.getUrls().get(0).getShow_link();
				// 执行Service中的播放方法
				musicBinder.playMusic(url);
			} else {
				model.loadMusicInfoBySongId(m2.getSong_id(),
						new MusicInfoCallback() {
							@Override
							public void onSongInfoLoaded(List<SongUrl> urls, SongInfo info) {
								// Storing urls and info on the Music object means a later visit to
								// this song skips the fetch.
								m2.setUrls(urls);
								m2.setSongInfo(info);
								String url = m2.getUrls().get(0)
										.getShow_link();
								// 执行Service中的播放方法
								musicBinder.playMusic(url);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here, including a missing list or current music, is reported as no song
			// chosen.
			Toast.makeText(this, "您尚未选择歌曲", Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * 点击上一首音乐的播放
	 */
	private void previce() {
		try {
			// Position 0 stays at 0 rather than wrapping to the end as next() does; with 5 tracks,
			// position 0 stays 0 and position 3 becomes 2. As in next(), a missing list or current
			// music is caught and the user is told that no song is chosen.
			app.setPosition(app.getPosition() == 0 ? 0 : app.getPosition() - 1);
			final Music m = app.getCurrentMusic();
			if (m.getUrls() != null) {
				String url = m.getUrls().get(0).getShow_link();
				// 执行Service中的播放方法
				musicBinder.playMusic(url);
			} else {
				model.loadMusicInfoBySongId(m.getSong_id(),
						new MusicInfoCallback() {
							@Override
							public void onSongInfoLoaded(List<SongUrl> urls,
									SongInfo info) {
								m.setUrls(urls);
								m.setSongInfo(info);
								String url = m.getUrls().get(0).getShow_link();
								// 执行Service中的播放方法
								musicBinder.playMusic(url);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "您尚未选择歌曲", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Back closes the player panel first, then the search panel, and only then asks whether to
	 * exit; super is not called, so back never finishes the activity directly.
	 */
	public void onBackPressed() {
		if(relativeLayoutPlayMusic.getVisibility() == View.VISIBLE){
			relativeLayoutPlayMusic.setVisibility(View.INVISIBLE);
			// 设置动画：
			TranslateAnimation anim = new TranslateAnimation(0,0,0,relativeLayoutPlayMusic.getHeight());
			anim.setDuration(500);
			relativeLayoutPlayMusic.startAnimation(anim);
		}else if(relativeLayoutSearchMusic.getVisibility() == View.VISIBLE){
			relativeLayoutSearchMusic.setVisibility(View.INVISIBLE);
			// 设置动画：
			TranslateAnimation anim = new TranslateAnimation(0,0,0,relativeLayoutSearchMusic.getHeight());
			anim.setDuration(500);
			relativeLayoutSearchMusic.startAnimation(anim);
		}else{
			dialog.show();
		}
		
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		// Undoes the binding and receiver from onCreate before the activity is torn down.
		unbindService(conn);
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Serves the fixed fragments list; the pager calls getItem only for positions below getCount,
	 * which is 2.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/**
	 * 
	 * MusicInfoReceiver:从播放服务中发送过来的广播接收器，用于更新UI界面
	 */
	class MusicInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent
					.getAction();
			if (action
					.equals(Consts.ACTION_UPDATE_MUSIC_PROGRESS)) {
				// Both values are milliseconds and default to 0 when the extra is missing.
				int total = intent.getIntExtra("total", 0);
				int current = intent.getIntExtra("current", 0);
				
				seekbar.setMax(total);
				seekbar.setProgress(current);
				
				// The same formatted string is used as the display text and as the lyric map key,
				// so a lyric shows only when a tick formats exactly to one of its keys.
				String totalStr = Consts.Format.format(new Date(total));
				String currentStr = Consts.Format.format(new Date(current));
				
				tvPMCurrentTime.setText(currentStr);
				tvPMTotalTime.setText(totalStr);

				HashMap<String, String> lrc = MusicApplication
						.getApp().getCurrentMusic().getLrc();
				// When no key matches, the previous lyric line stays on screen.
				if (lrc != null) {
					String lrccurrent = lrc.get(currentStr);
					if (lrccurrent != null) {
						tvPMLrc.setText(lrccurrent);
					}
				}
			} else if (action.equals(Consts.ACTION_CONTSTA_MUSIC)) {
				// A new track has started: both play buttons switch to their pause images, then
				// covers, titles and lyrics are loaded for the current music.
				ivPMPlay.setImageResource(R.drawable.player_btn_pause_pressed);
				ivMainPMPlay.setImageResource(R.drawable.player_btn_pause_normal);
				
				final Music music = MusicApplication
						.getApp().getCurrentMusic();
				//加载音乐图片
				String picPath = music.getPic_small();
				BitmapUtils.loadBitmap(picPath, new BitmapCallback() {
					public void onBitmapLoaded(Bitmap bitmap) {
						if(bitmap != null){
							ivCMPic.setImageBitmap(bitmap);
							// 创建动画图片
							RotateAnimation anim = new RotateAnimation(0,360,ivCMPic.getWidth() / 2,ivCMPic.getHeight() / 2);
							anim.setDuration(10000);
							anim.setInterpolator(new LinearInterpolator());
							anim.setRepeatCount(Animation.INFINITE);
							//开启音乐旋转动画
							ivCMPic.startAnimation(anim);
						}
					}
				});
				String title = music.getTitle();
				tvCMTitle.setText(title);
				
				// Background candidates are tried from largest to small; each empty string falls
				// through to the next.
				String bgPath = music.getSongInfo().getArtist_480_800();
				if ("".equals(bgPath)) {
					bgPath = music.getSongInfo().getArtist_640_1136();
				}
				if ("".equals(bgPath)) {
					bgPath = music.getSongInfo().getArtist_500_500();
				}
				if ("".equals(bgPath)) {
					bgPath = music.getPic_small();
				}
				// The loaded image is blurred in a second async step; if loading fails, a default
				// drawable is shown instead.
				BitmapUtils.loadBitmap(bgPath, 10,
						new BitmapCallback() {
							public void onBitmapLoaded(Bitmap bitmap) {
								if(bitmap != null){
									BitmapUtils
											.loadBlurBitmap(
													bitmap,
													new BitmapCallback() {
														public void onBitmapLoaded(
																Bitmap bitmap) {
															ivPMBackground
																	.setImageBitmap(bitmap);
														}
													});
								}else{
									ivPMBackground
									.setImageResource(R.drawable.player_btn_bg);
								}
							}
						});
				// 加载专辑图片
				String albumPath = music.getSongInfo().getAlbum_500_500();
				// The album image spins at one turn per 15 s, or a default picture is shown when
				// loading fails.
				BitmapUtils.loadBitmap(albumPath,
						new BitmapCallback() {
							public void onBitmapLoaded(Bitmap bitmap) {
								if(bitmap != null){
									ivPMAlbum.setImageBitmap(bitmap);
									// 创建动画图片
									RotateAnimation anim = new RotateAnimation(0,360,ivPMAlbum.getWidth() / 2,ivPMAlbum.getHeight() / 2);
									anim.setDuration(15000);
									anim.setInterpolator(new LinearInterpolator());
									anim.setRepeatCount(Animation.INFINITE);
									//开启音乐旋转动画
									ivPMAlbum.startAnimation(anim);
								}else{
									ivPMAlbum
									.setImageResource(R.drawable.default_music_pic);
								}
							}
						});

				tvPMTitle.setText(music.getSongInfo()
						.getAlbum_title());
				tvPMSinger.setText(music.getSongInfo().getAuthor());

				// 下载歌词
				model.downLoadLrc(music.getSongInfo()
						.getLrclink(), new LrcCallback() {
					@Override
					public void onLrcLoaded(HashMap<String, String> lrc) {
						music.setLrc(lrc);
					}
				});
				
			} else if (action.equals(Consts.ACTION_MUSIC_PLAY)) {
				// Playing sets both buttons to their play images and paused sets both to pause
				// images, the reverse of what the new-track branch shows.
				ivPMPlay.setImageResource(R.drawable.player_btn_play_normal);
				ivMainPMPlay.setImageResource(R.drawable.main_btn_play);
				Log.d("点击开始","tubiao");
			} else if (action.equals(Consts.ACTION_MUSIC_PAUSE)) {
				Log.d("点击暂停","tubiao");
				ivPMPlay.setImageResource(R.drawable.player_btn_pause_normal);
				Log.d("点击暂停2","tubiao");
				ivMainPMPlay.setImageResource(R.drawable.player_btn_pause_normal);
			} else if (action.equals(Consts.ACTION_UPDATE_MUSIC_NEXT)){
				// The service's next action advances with the same wrap-around and info loading as
				// the next button.
				next();//播放下一首
			}
		}
		
	}

}
