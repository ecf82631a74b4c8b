/*
 * Receives the broadcasts sent by the buttons in the music notification and passes them to a new
 * MusicPlayer. On play/pause it also rebuilds the notification with a layout chosen from the
 * playing state, the current song name, and fresh PendingIntents for all three buttons. Next and
 * previous only change the track and leave the notification as it is. All fields are set again on
 * every broadcast, so nothing carries over between calls.
 */
package com.syterio.snowmusic.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.syterio.snowmusic.player.utils.MusicPlayer;

public class ServiceReceiver extends BroadcastReceiver {

	/**
	 * These action strings must match the broadcast PendingIntents built in create, because
	 * onReceive tells the buttons apart only by action.
	 */
	public final static String NOTIFICATION_ITEM_BUTTON_PLAY = "com.example.notification.ServiceReceiver.play";
	public final static String NOTIFICATION_ITEM_BUTTON_NEXT = "com.example.notification.ServiceReceiver.next";
	public final static String NOTIFICATION_ITEM_BUTTON_LAST = "com.example.notification.ServiceReceiver.last";
	
	private Context mContext;
	private NotificationManager manager;
	private RemoteViews remoteViews;
	private Bitmap icon;
	private MusicPlayer musicPlayer;
		
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String action = intent.getAction();
		manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
		musicPlayer = new MusicPlayer(context);
		if (action.equals(NOTIFICATION_ITEM_BUTTON_PLAY)) {
			//判断播放状态
			if (MusicPlayer.isPlaying) {
				// The layout is chosen from isPlaying as it was before play() is called below.
				remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.music_notification_stop);
			} else {
				remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.music_notification);
			}
			musicPlayer.play();
			// The song name is read from a static field on PlayService.
			create(PlayService.mNotificationManagerMusicName);
		} else if (action.equals(NOTIFICATION_ITEM_BUTTON_NEXT)) {
			//播放下一首
			musicPlayer.next_music();
		} else if (action.equals(NOTIFICATION_ITEM_BUTTON_LAST)) {
			//播放上一首
			musicPlayer.previous_music();
		}
	}
	
	private void create(String name) {
		
		//自定义布局中歌曲名称显示 
		remoteViews.setTextViewText(R.id.title_music_name, name);
		
		//自定义布局中点击音乐名称打开播放器界面
		Intent intent = new Intent(mContext, MyTabHost.class);
		// FLAG_ONE_SHOT makes this PendingIntent usable only once, until the notification is
		// rebuilt.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(),0, intent, PendingIntent.FLAG_ONE_SHOT);
		//点击后打开播放器界面
		remoteViews.setOnClickPendingIntent(R.id.music_notifi_lay, pendingIntent);
		
		//自定义布局中按钮缓存事件
		Intent lastPlayIntent = new Intent(NOTIFICATION_ITEM_BUTTON_LAST);
		// All three broadcasts use request code 0, but their actions differ, so each button gets
		// its own PendingIntent.
		PendingIntent lastButtonPlayIntent = PendingIntent.getBroadcast( mContext, 0, lastPlayIntent, 0 );
		//上一首播放事件
		remoteViews.setOnClickPendingIntent(R.id.last_music, lastButtonPlayIntent);
				
		//自定义布局中按钮缓存事件
		Intent buttonPlayIntent = new Intent(NOTIFICATION_ITEM_BUTTON_PLAY);
		PendingIntent pendButtonPlayIntent = PendingIntent.getBroadcast( mContext, 0, buttonPlayIntent, 0 );
		//自定义布局中音乐播放事件
		remoteViews.setOnClickPendingIntent(R.id.paly_pause_music, pendButtonPlayIntent);
		
		//自定义布局中按钮缓存事件
		Intent buttonPlayIntent2 = new Intent(NOTIFICATION_ITEM_BUTTON_NEXT);
		PendingIntent pendButtonPlayIntent2 = PendingIntent.getBroadcast( mContext, 0, buttonPlayIntent2, 0 );
		//下一首播放事件
		remoteViews.setOnClickPendingIntent(R.id.next_music, pendButtonPlayIntent2);
		
	    //自定义长通知栏
	   	NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
	   	builder.setContent(remoteViews)
	   			.setSmallIcon(R.drawable.ic_launcher)
	   			.setLargeIcon(icon)
	   			.setOngoing(true)
	   			.setTicker("藏族音乐");
        // Id 1 replaces this app's earlier notification that has the same id.
        manager.notify(1,builder.getNotification());
	}
}
