/*
 * Action strings shared by the services and their broadcast receivers, plus one time formatter.
 */
package com.example.music_play.util;

import java.text.SimpleDateFormat;

public class Consts {
	//更新进度
	public static String ACTION_UPDATE_MUSIC_PROGRESS = "ACTION_UPDATE_MUSIC_PROGRESS";
	
	public static String ACTION_MUSIC_PAUSE = "ACTION_MUSIC_PAUSE";
	
	public static String ACTION_MUSIC_PLAY = "ACTION_MUSIC_PLAY";
	
	public static String ACTION_UPDATE_MUSIC_NEXT = "ACTION_UPDATE_MUSIC_NEXT";
	
	/**
	 * Its value is lowercase, unlike the others, and receivers must match it exactly.
	 */
	public static String ACTION_STOP_SERVICE="action_stop_service";
	
	public static final String ACTION_CONTSTA_MUSIC = "ACTION_CONTSTA_MUSIC";
	
	/**
	 * Formats time as two-digit minutes and seconds, such as 02:05; all callers share this single
	 * instance.
	 */
	public static final SimpleDateFormat Format = new SimpleDateFormat("mm:ss");

}
