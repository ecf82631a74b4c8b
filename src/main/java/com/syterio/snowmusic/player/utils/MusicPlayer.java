/*
 * Controls playback by setting shared static state and then starting PlayService. Each control
 * method writes a code into MUSCI_MSG, and sometimes into isPlaying or position, and then calls
 * startService with an Intent that has no extras, so these static fields are the only thing that
 * tells the calls apart. The track list is the static musicInfos, filled by setMp3Info, or
 * MusicPlayerActivity.mOlineMusicList when MusicPlayerActivity.isOnline is true, and position
 * indexes whichever one is active. Because this state is static, every instance shares it.
 * repeat_music and shuffle_music change only PLAY_ORDER.
 */
package com.syterio.snowmusic.player.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.LrcProcess;
import com.syterio.snowmusic.player.MusicMenuContentActivity;
import com.syterio.snowmusic.player.MusicPlayerActivity;
import com.syterio.snowmusic.player.NativeMusicManageActivity;
import com.syterio.snowmusic.player.PlayService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicPlayer {
	// 播放消息提示INT
	public static int MUSCI_MSG = 0;
	/**
	 * Takes the values 0, 1, 3 and 4 through shuffle_music and repeat_music.
	 */
	public static int PLAY_ORDER = 0;
	public static List<Mp3Info> musicInfos;
	public static boolean isPlaying = false;
	/**
	 * Index into the active list. previous_music and next_music wrap it around the ends.
	 */
	public static int position = 0;
	public Context context;
	public static List<LrcProcess.LrcContent> LrcContent = null;
	private boolean isPause = false;

	public MusicPlayer(Context context) {
		this.context = context;
	}

	/**
	 * The old list is cleared before the copy, so the argument must not be the current musicInfos
	 * list, or the copy starts from an empty list. Any other holder of the old list also sees it
	 * emptied.
	 */
	public static void setMp3Info(List<Mp3Info> mp3Infos) {
		if (musicInfos != null) {
			musicInfos.clear();
		}
		musicInfos = new ArrayList<Mp3Info>();
		for (int i = 0; i < mp3Infos.size(); i++) {
			musicInfos.add(mp3Infos.get(i));
		}
	}

	public List<Mp3Info> getMp3Infos(Context context) {
		List<Mp3Info> mp3Infos = new ArrayList<Mp3Info>();
		// The source depends on the formActivity string. The database playlist named by
		// NativeMusicManageActivity.musicName is used only when formActivity equals
		// "MusicMenuContentActivity", and MediaStore is used otherwise.
		if (MusicMenuContentActivity.formActivity
				.equals("MusicMenuContentActivity")) {
			DatabaseUtil databaseUtil = new DatabaseUtil(context);
			List<HashMap<String, Object>> list = databaseUtil
					.queryMusicMenuList((NativeMusicManageActivity.musicName));
			for (int i = 0; i < list.size(); i++) {
				Mp3Info mp3Info = new Mp3Info();
				HashMap<String, Object> mp = list.get(i);
				String title = mp.get("musicName").toString();
				String Artist = mp.get("playerName").toString();
				// Playlist rows store duration and size as text. A value that is not a number
				// throws, because this method has no try block.
				long duration = Long.parseLong(mp.get("duration").toString());
				long size = Long.parseLong(mp.get("size").toString());
				String url = mp.get("url").toString();
				// No id is set on playlist entries, unlike the MediaStore branch below.
				mp3Info.setTitle(title);
				mp3Info.setArtist(Artist);
				mp3Info.setDuration(duration);
				mp3Info.setSize(size);
				mp3Info.setUrl(url);
				mp3Infos.add(mp3Info);
			}
		} else {
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
					null, MediaStore.Audio.AudioColumns.TITLE_KEY);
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
				// Unlike MediaUtil, this branch keeps the raw artist text and sets no album.
				if (isMusic != 0) {
					mp3Info.setId(id);
					mp3Info.setTitle(title);
					mp3Info.setArtist(artist);
					mp3Info.setDuration(duration);
					mp3Info.setSize(size);
					mp3Info.setUrl(url);
					mp3Infos.add(mp3Info);
				}
			}
		}
		return mp3Infos;
	}

	/**
	 * When a track is already playing, MUSCI_MSG becomes 1 and the service is started again. When
	 * nothing plays and the last code was 2, set by play(), nothing is sent, so startPlay does not
	 * override that state.
	 */
	public void startPlay() {
		try {
			if (isPlaying) {
				MUSCI_MSG = 1;
			}
			if (MUSCI_MSG != 2) {
				Intent intent = new Intent(this.context, PlayService.class);
				MUSCI_MSG = 1;
				isPlaying = true;
				this.context.startService(intent);
			}
		} catch (Exception e) {
		}
	}

	/*
	 * 播放/暂停切换
	 */
	public void play() {
		try {
			Intent intent = new Intent(this.context, PlayService.class);
			// Toggles between playing and not playing: code 2 when switching away from playing,
			// and code 4 when switching back.
			if (isPlaying) {
				isPlaying = false;
				isPause = true;
				MUSCI_MSG = 2;
				this.context.startService(intent);
			} else {
				MUSCI_MSG = 4;
				isPause = false;
				isPlaying = true;
				this.context.startService(intent);
			}
		} catch (Exception e) {

		}
	}

	/*
	 * 上一首
	 */
	public void previous_music() {
		// Before the first track, position wraps to the last, as next_music wraps past the last.
		position = position - 1;
		// With an empty active list the wrap gives -1, and the checks below then send no message.
		if (position < 0)
			position = (MusicPlayerActivity.isOnline ? MusicPlayerActivity.mOlineMusicList.size() : musicInfos.size()) - 1;
		// Both branches send code 5 only for a non-negative position.
		if (MusicPlayerActivity.isOnline
				&& position <= MusicPlayerActivity.mOlineMusicList.size() - 1) {
			if (position >= 0) {
				Intent intent = new Intent(this.context, PlayService.class);
				MUSCI_MSG = 5;
				this.context.startService(intent);
			}
		} else if (position >= 0) {
			Intent intent = new Intent(this.context, PlayService.class);
			MUSCI_MSG = 5;
			this.context.startService(intent);
		}
	}

	/*
	 * 下一首
	 */
	public void next_music() {
		position = position + 1;
		// After the last track position wraps to 0 and code 6 is still sent. For example, with 3
		// tracks, position 2 becomes 3, then 0. With an empty list, position is 0 and the message
		// is sent anyway.
		if (MusicPlayerActivity.isOnline) {
			if (position <= MusicPlayerActivity.mOlineMusicList.size() - 1) {
				MUSCI_MSG = 6;
				Intent intent = new Intent(this.context, PlayService.class);
				this.context.startService(intent);
			} else {
				position = 0;
				MUSCI_MSG = 6;
				Intent intent = new Intent(this.context, PlayService.class);
				this.context.startService(intent);
			}
		} else {
			if (position <= musicInfos.size() - 1) {
				MUSCI_MSG = 6;
				Intent intent = new Intent(this.context, PlayService.class);
				this.context.startService(intent);
			} else {
				position = 0;
				MUSCI_MSG = 6;
				Intent intent = new Intent(this.context, PlayService.class);
				this.context.startService(intent);
			}
		}
	}

	/*
	 * 重复播放
	 */
	public void repeat_music() {
		// Alternates between 3 and 4. From any value other than 3, including the shuffle states 0
		// and 1, it goes to 3.
		if (PLAY_ORDER != 3) {
			PLAY_ORDER = 3;
		} else {
			if (PLAY_ORDER == 3) {
				PLAY_ORDER = 4;
			}
		}
	}

	/*
	 * 随机播放
	 */
	public void shuffle_music() {
		// Cycles 0 to 1 to 3 and back to 0. When the value is 4, set by repeat_music, it does not
		// change.
		if (PLAY_ORDER == 0) {
			PLAY_ORDER = 1;
		} else if (PLAY_ORDER == 1) {
			PLAY_ORDER = 3;
		} else if (PLAY_ORDER == 3) {
			PLAY_ORDER = 0;
		}
	}

	/*
	 * 将时间转换为00:00格式
	 */
	public static String formatTime(long time) {
		// Same conversion as MediaUtil.formatTime: 65000 ms is 1 min, shown as "01", with 5000 ms
		// left over, padded to "05000", shown as "05", so the result is "01:05".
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
