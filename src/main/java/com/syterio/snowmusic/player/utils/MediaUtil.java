/*
 * Builds the app's Mp3Info track lists from the downloads table and the device's MediaStore audio,
 * and turns them into display maps. getMp3Infos first adds completed downloads through
 * getDownloadMusic, then adds MediaStore rows flagged as music in TITLE_KEY order. getMusicMaps
 * turns a list into string maps, and formatTime turns milliseconds into an "MM:SS" label.
 */
package com.syterio.snowmusic.player.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 读取本地mp3文件信息
 */
public class MediaUtil {
	/**
	 * On any exception the tracks gathered so far are returned, so a failure partway gives a
	 * partial list instead of an error.
	 */
	public List<Mp3Info> getMp3Infos(Context context) {
		List<Mp3Info> mp3Infos = new ArrayList<Mp3Info>();
		try {
			getDownloadMusic(context, mp3Infos);
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
					null, MediaStore.Audio.AudioColumns.TITLE_KEY);
			// Moves the cursor by count, so every row is visited once. Rows with IS_MUSIC equal to
			// 0 are skipped.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToNext();
				Mp3Info mp3Info = new Mp3Info();
				long id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				String title = cursor.getString((cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				String artist = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				long duration = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION));
				long size = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media.SIZE));
				String url = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				int isMusic = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
				String album = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				if (isMusic != 0) {
					mp3Info.setId(id);
					mp3Info.setTitle(title);
					// The artist value "<unknown>" is shown as "未知". MusicPlayer.getMp3Infos keeps
					// the raw value.
					if (artist.equals("<unknown>")) {
						mp3Info.setArtist("未知");
					} else {
						mp3Info.setArtist(artist);
					}
					mp3Info.setDuration(duration);
					mp3Info.setSize(size);
					mp3Info.setUrl(url);
					mp3Info.setAlbum(album);
					mp3Info.setImageUrl("");
					mp3Infos.add(mp3Info);
				}
			}
		} catch (Exception e) {
			return mp3Infos;
		}
		return mp3Infos;
	}

	/**
	 * 读取下载并完成的数据
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getDownloadMusic(Context context,
			List<Mp3Info> mp3Infos) {
		DatabaseUtil databaseUtil = new DatabaseUtil(context);
		// Each row must contain uid, name, singer, file_url, album and icon_url. A missing key, or
		// a uid that is not a number, throws, and getMp3Infos then returns what it had so far.
		ArrayList<HashMap<String, Object>> downloads = databaseUtil.getDownload(-1,
				1);
		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, Object> map = downloads.get(i);
			Mp3Info mp3Info = new Mp3Info();
			mp3Info.setId(Integer.parseInt(map.get("uid").toString()));
			mp3Info.setTitle(map.get("name").toString());
			mp3Info.setArtist(map.get("singer").toString());
			// Duration and size are set to 0 for downloaded entries, so formatTime later shows
			// them as "00:00".
			mp3Info.setDuration(0);
			mp3Info.setSize(0);
			mp3Info.setUrl(map.get("file_url").toString());
			mp3Info.setAlbum(map.get("album").toString());
			mp3Info.setImageUrl(map.get("icon_url").toString());
			mp3Infos.add(mp3Info);
		}
		return downloads;
	}

	public static List<HashMap<String, String>> getMusicMaps(
			List<Mp3Info> mp3Infos) {
		List<HashMap<String, String>> mp3list = new ArrayList<HashMap<String, String>>();
		// The artist key is "Artist" with a capital A, and code reading these maps must use that
		// exact key.
		for (Iterator iterator = mp3Infos.iterator(); iterator.hasNext();) {
			Mp3Info mp3Info = (Mp3Info) iterator.next();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", mp3Info.getTitle());
			map.put("Artist", mp3Info.getArtist());
			map.put("duration", formatTime(mp3Info.getDuration()));
			map.put("size", String.valueOf(mp3Info.getSize()));
			map.put("url", mp3Info.getUrl());
			map.put("album", mp3Info.getAlbum());
			mp3list.add(map);
		}
		return mp3list;
	}

	/*
	 * 将时间转换为00:00格式
	 */
	public static String formatTime(long time) {
		// Pads the leftover milliseconds to five digits and keeps the first two as seconds. For
		// example, 125000 ms gives 2 min, shown as "02", and 5000 ms left over, padded to "05000",
		// shown as "05", so the result is "02:05". 600000 ms gives "10:00", and 100 minutes or
		// more keeps every digit.
		String strMin = "0";
		String strSec = "00";
		strMin = time / 60000 + "";
		strSec = time % 60000 + "";

		if (strMin.length() < 2) {
			strMin = "0" + time / 60000;

		} else {
			strMin = time / 60000 + "";
		}
		if (strSec.length() == 4) {
			strSec = "0" + (time % 60000);
		} else if (strSec.length() == 3) {
			strSec = "00" + time % 60000;
		} else if (strSec.length() == 2) {
			strSec = "000" + time % 60000;
		} else if (strSec.length() == 1) {
			strSec = "0000" + time % 60000;
		}
		return strMin + ":" + strSec.trim().substring(0, 2);
	}
}
