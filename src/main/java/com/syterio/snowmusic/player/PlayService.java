/*
 * Plays music in a background service, for both a local list and an online list, driven by command
 * codes that onStart reads from the shared MusicPlayer state. Local tracks go through play(),
 * which prepares the file synchronously. Online tracks go through playNet(), which plays a
 * downloaded copy when the database has one; otherwise musicPrepare() streams the URL
 * asynchronously. The static mediaPlayer is shared with other classes and replaced by
 * musicPrepare, so listeners and handlers refer to the field rather than a saved instance. A
 * completion listener picks the next track by play order and a sleep timer, two handler loops run
 * every second for progress and lyrics, and a phone listener pauses playback during calls.
 */
package com.syterio.snowmusic.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.MusicPlayerImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.LrcProcess.LrcContent;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.PlayerInterface;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音乐播放服务
 */
@SuppressLint("NewApi")
public class PlayService extends Service implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener {

    /**
     * Static, so other classes and the static stop() reach the same player. musicPrepare swaps in
     * a new instance, and onDestroy sets the field to null, which ends the progress broadcast
     * loop.
     */
    public static MediaPlayer mediaPlayer; // 媒体播放器对象
    private String path; // 音乐文件路径
    /**
     * Index into mp3Infos for local playback. onStart copies it from MusicPlayer.position, and the
     * completion listener advances it and writes the result back to MusicPlayer.position.
     */
    private int current = 0; // 记录当前正在播放的音乐
    /**
     * Set only by pause() and cleared only by resume(), so resume() does nothing unless pause()
     * actually paused a playing track.
     */
    private boolean isPause; // 暂停状态
    public static Notification notification;//通知栏
    private NotificationManager manager;    //通知管理器
    /**
     * True when the last online track was streamed, false when it came from a downloaded file.
     */
    private boolean lastIsOnline = false;
    /**
     * Static copy of the title last passed to addNotificaction.
     */
    public  static String mNotificationManagerMusicName;
    private int currentTime;//当前播放进度
    private int duration;//播放长度
    /**
     * When true, the next completion callback is consumed without choosing another track. play()
     * sets it after a failed prepare.
     */
    private boolean bPlayStop = false;
    /**
     * True while a stream is buffering. musicPrepare and the info listener set it; preparation
     * finishing or buffering ending clears it.
     */
    public static boolean isBuffering = false;
    /**
     * Optional receiver of status codes and of the current list position. Every call site checks
     * it for null first.
     */
    public static PlayerInterface mInterface = null;

    public static final String UPDATE_ACTION = "com.example.action.UPDATE_ACTION"; // 更新动作
    public static final String CTL_ACTION = "com.example.action.CTL_ACTION"; // 控制动作
    public static final String MUSIC_CURRENT = "com.example.action.MUSIC_CURRENT"; // 音乐当前时间改变动作
    public static final String MUSIC_DURATION = "com.example.action.MUSIC_DURATION";//音乐播放长度改变动作

    /**
     * Local playlist. Each onStart points it at MusicPlayer.musicInfos, and current indexes it.
     */
    static List<Mp3Info> mp3Infos;
    private Bitmap icon;
    private String videoUrl;
    private LrcProcess mLrcProcess; // 歌词处理
    /**
     * CurrentTime and CountTime are in milliseconds. They keep their last values while playback is
     * paused, so LrcIndex still searches with the last known position.
     */
    private int CurrentTime = 0; // 当前时间
    private int CountTime = 0; // 歌曲总时间
    /**
     * Last matched lyric line. It persists between calls and between songs, and LrcIndex returns
     * it unchanged when no line matches.
     */
    private int index = 0; // 歌词检索值
    /**
     * Replaced as a whole when getLrcUrl delivers parsed lyrics. Until then the search runs over
     * the previous song's list, or over an empty one.
     */
    private List<LrcContent> lrcList = new ArrayList<LrcContent>(); // 存放歌词列表对象
    private static boolean bFirst = true;
    /**
     * 每秒广播一次当前播放进度
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            try
            {
                // Message 1 starts a loop: each run broadcasts the position in milliseconds and
                // posts itself again after 1000 ms. Because the re-post sits inside the try, the
                // loop ends once mediaPlayer is null or a call throws.
                if (msg.what == 1 && mediaPlayer != null) {
                    currentTime = mediaPlayer.getCurrentPosition(); // 获取当前音乐播放的位置
                    Intent intent = new Intent();
                    intent.setAction(MUSIC_CURRENT);
                    intent.putExtra("currentTime", currentTime);
                    sendBroadcast(intent); // 给PlayerActivity发送广播
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
            }
            catch(Exception e){

            }

        }

    };

    private  LoadMask mLoadMask;

    /**
     * 自动设置播放下一首歌曲
     */
    private OnCompletionListener onCom = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // play() sets bPlayStop after a failed prepare, so the stop that follows does not
            // start another track.
            if (bPlayStop)
            {
                bPlayStop = false;
            }
            else
            {
                // Sleep timer. set_time holds the moment the timer was set, in this pattern, and
                // set_stop_time holds a number of minutes. "0" in either one means no timer.
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long min = 0;
                long nd = 1000*24*60*60;//一天的毫秒数
                long nh = 1000*60*60;//一小时的毫秒数
                long nm = 1000*60;//一分钟的毫秒数
                String nowTime = sd.format(new Date());
                SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(PlayService.this);
                String setTime = spf.getString("set_time", "0");
                String setStopTime = spf.getString("set_stop_time", "0");
                try
                {
                    if (!setStopTime.equals("0"))
                    {
                        //计算时间差
                        long nd1 = sd.parse(nowTime).getTime() - sd.parse(setTime).getTime();
                        // Only the remainder within one day is kept, then turned into whole
                        // minutes. Example: a timer set at 22:00 and checked at 22:30 the same day
                        // gives 1,800,000 ms, so min is 30; with set_stop_time "20", 20 - 30 = -10
                        // and the timer has expired.
                        long diff = nd1 % nd;
                        min = diff / nm;
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    // If a time fails to parse, the stop time becomes 1 while min is still 0.
                    // Since 1 - 0 = 1 is above zero, the timer cannot fire on this completion, and
                    // play continues by play order.
                    setStopTime = "1";
                }
                // When set_time is set and set_stop_time is not a number, parseLong throws. The
                // catch below swallows it, so no next track starts.
                try {
                    //是否重新设置停止播放时间
                    if (!setTime.equals("0") && ((Long.parseLong(setStopTime) - min) <= 0) && !setStopTime.equals("0"))
                    {
                        //清空停止播放时间
                        Editor edit = spf.edit();
                        edit.putString("set_stop_time", "0");
                        edit.putString("set_time", "0");
                        edit.commit();
                    }
                    else if (MusicPlayer.PLAY_ORDER == 3)// 单曲循环
                    {
                        // Calling start on the finished player replays the same track from its
                        // beginning without preparing again.
                        mediaPlayer.start();
                    }
                    else if (MusicPlayer.PLAY_ORDER == 4) {// 全部循环
                        // Online mode wraps MusicPlayer.position and local mode wraps current.
                        // Example: with 5 tracks at position 4, 4 + 1 = 5 is not below 5, so play
                        // returns to 0.
                        if (MusicPlayerActivity.isOnline) {
                            MusicPlayer.position += 1;
                            if (MusicPlayer.position >= MusicPlayerActivity.mOlineMusicList.size()) // 如果是最后一曲，则转到第一曲
                            {
                                MusicPlayer.position = 0;
                            }
                            playNet(MusicPlayer.position);
                        } else
                        // 本地播放模式
                        {
                            current ++;
                            if(current > mp3Infos.size() -1){
                                current = 0;
                            }
                            MusicPlayer.position = current;
                            path = mp3Infos.get(current).getUrl();
                            play(0);
                        }
                    }
                    else if (MusicPlayer.PLAY_ORDER == 0)//顺序播放
                    {
                        if (MusicPlayerActivity.isOnline) {
                            // At the last online track nothing is started, so sequential play
                            // stops there.
                            if (MusicPlayer.position + 1 < MusicPlayerActivity.mOlineMusicList.size()) {
                                MusicPlayer.position += 1;
                                playNet(MusicPlayer.position);
                            }
                        } else
                        // 本地播放模式
                        {
                            // Same rule for local tracks: current advances only while a next index
                            // exists.
                            if (current + 1 <= mp3Infos.size()-1) {
                                current++;
                                MusicPlayer.position = current;
                                path = mp3Infos.get(current).getUrl();
                                play(0);
                            }
                        }
                    }
                    else if (MusicPlayer.PLAY_ORDER == 1)//随机播放
                    {
                        if (MusicPlayerActivity.isOnline) {
                            // Passes the last index. With 5 online tracks that is
                            // getRandomIndex(4), which yields any of 0 to 4, possibly the track
                            // that just ended.
                            MusicPlayer.position = getRandomIndex(MusicPlayerActivity.mOlineMusicList.size()-1);
                            playNet(MusicPlayer.position);
                        } else {
                            // The range comes from MusicPlayer.musicInfos while the track comes
                            // from mp3Infos; onStart points both at the same list.
                            current = getRandomIndex(MusicPlayer.musicInfos.size()-1);
                            MusicPlayer.position = current;
                            path = mp3Infos.get(current).getUrl();
                            play(0);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * 获取随机播放歌曲ID
     */
    protected int getRandomIndex(int end) {
        // Callers pass the last index, so the result runs from 0 to end inclusive.
        return (int) (Math.random() * (end + 1));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so the service can only be started, and commands arrive through
        // onStart.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("service", "service created");
        // Created once here; musicPrepare may replace it with a fresh instance later.
        mediaPlayer = new MediaPlayer();
        //初始化通知管理器
        manager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Decoded once and reused as the large icon of every notification.
        icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // Each onStart registers another TeleListener for call state changes.
        mTelephonyManager.listen(new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);
        mp3Infos = MusicPlayer.musicInfos;
        current = MusicPlayer.position;

        mLoadMask = new LoadMask(GlobalValue.mParentContext);
        // This sets the listener on the current instance only; musicPrepare sets it again on its
        // replacement after preparation.
        mediaPlayer.setOnCompletionListener(onCom); // 设置监听歌曲播放完毕的事件
        // Any exception from a command is swallowed, so super.onStart still runs.
        try {
            // MUSCI_MSG codes as handled here: 1 plays, 2 pauses, 3 stops, 4 resumes, 5 goes back
            // and 6 goes forward. Online code 1 goes to playNet, which reads the track from
            // MusicPlayer.position.
            if (MusicPlayerActivity.isOnline && MusicPlayer.MUSCI_MSG == 1) {
                playNet(0);
            } else {
                if (!MusicPlayerActivity.isOnline) {
                    // Local mode refreshes path and current from MusicPlayer.position before any
                    // command, so play(0), previous() and next() act on that track.
                    path = MusicPlayer.musicInfos.get(MusicPlayer.position).getUrl();
                    current = MusicPlayer.position;
                }
                if (MusicPlayer.MUSCI_MSG == 1 && !MusicPlayerActivity.isOnline) {
                    play(0);
                } else if (MusicPlayer.MUSCI_MSG == 2) {
                    pause();
                } else if (MusicPlayer.MUSCI_MSG == 3) {
                    stop();
                } else if (MusicPlayer.MUSCI_MSG == 4) {
                    resume();
                } else if (MusicPlayer.MUSCI_MSG == 5) {
                    previous();
                } else if (MusicPlayer.MUSCI_MSG == 6) {
                    next();
                }
            }
        } catch (Exception e) {
        }

        super.onStart(intent, startId);
    }


    /**
     * 添加通知显示
     */
    private  void addNotificaction(String name){
        mNotificationManagerMusicName = name;
        // The layout shows the title and gets four click targets: the body and three buttons.
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.music_notification);
        mRemoteViews.setTextViewText(R.id.title_music_name, name);
        Intent intent = new Intent(this, MyTabHost.class);
        // FLAG_ONE_SHOT lets this PendingIntent open MyTabHost only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        mRemoteViews.setOnClickPendingIntent(R.id.music_notifi_lay, pendingIntent);
        //绑定上一首事件
        Intent lastPlayIntent = new Intent("com.example.notification.ServiceReceiver.last");
        // All three button intents use request code 0 but different actions, so the system keeps
        // them as three distinct PendingIntents.
        PendingIntent lastButtonPlayIntent = PendingIntent.getBroadcast(this, 0, lastPlayIntent, 0);
        mRemoteViews.setOnClickPendingIntent(R.id.last_music, lastButtonPlayIntent);
        //绑定播放事件
        Intent buttonPlayIntent = new Intent("com.example.notification.ServiceReceiver.play");
        PendingIntent pendButtonPlayIntent = PendingIntent.getBroadcast(this, 0,
                buttonPlayIntent, 0);
        mRemoteViews.setOnClickPendingIntent(R.id.paly_pause_music, pendButtonPlayIntent);
        // 绑定下一首事件
        Intent buttonPlayIntent2 = new Intent("com.example.notification.ServiceReceiver.next");
        PendingIntent pendButtonPlayIntent2 = PendingIntent.getBroadcast(this, 0,
                buttonPlayIntent2, 0);
        mRemoteViews.setOnClickPendingIntent(R.id.next_music, pendButtonPlayIntent2);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContent(mRemoteViews)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setOngoing(true)
                .setTicker("藏族音乐");
        // Every call uses ID 1, so a new song replaces the earlier notification instead of adding
        // one. setOngoing keeps it from being swiped away.
        manager.notify(1, builder.getNotification());
    }

    /**
     * play music
     */
    private void play(int currentTime) {
        try {
            // Any background download started by online play is stopped first; failures there are
            // ignored.
            isBuffering = false;
            try
            {
                GlobalValue.g_PlayDownload.stop();
            }
            catch(Exception e){

            }
            // reset returns the player to the idle state, the only state in which setDataSource
            // accepts a new source.
            mediaPlayer.reset();

            try
            {
                if (mInterface != null)
                {
                    mInterface.playStatic(MediaPlayer.MEDIA_INFO_BUFFERING_END);
                }
                // prepare blocks until the file at path is ready, or throws.
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            }
            catch (Exception e)
            {
                // On failure the player stops, and bPlayStop makes the next completion callback a
                // no-op. The interface then gets status 1900 and the current position.
                mediaPlayer.stop();
                bPlayStop = true;
                MusicPlayer.isPlaying = false;
                if (mInterface != null)
                {
                    mInterface.playStatic(1900);
                    mInterface.playNext(MusicPlayer.position);
                }
                return;
            }
            // The listener carries the start offset: 0 plays from the start, and a positive value
            // seeks there after start. The listener also broadcasts the duration.
            mediaPlayer.setOnPreparedListener(new PreparedListener(currentTime));
            handler.sendEmptyMessage(1); // 发送消息

            //获取歌词地址
            getLrcUrl((int) MusicPlayer.musicInfos.get(current).getId());

            addNotificaction(mp3Infos.get(current).getTitle());
            try {
                // Exceptions from the activity's static views are swallowed, so the rest of the
                // setup still runs.
                MusicPlayerActivity.lay3_musicName.setText(mp3Infos.get(current)
                        .getTitle());
                MusicPlayerActivity.lay3_playerName.setText(mp3Infos.get(current).getArtist());
                MusicPlayerImageLoader mImageLoader = new MusicPlayerImageLoader(this);
                // Cover art comes from the entry at MusicPlayer.position. With an empty URL, all
                // three views get the bundled bitmap and their backgrounds are cleared.
                if (!MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl().equals("")) {
                    MusicPlayerActivity.image1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_play_scro));
                    MusicPlayerActivity.image2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_play_scro));
                    MusicPlayerActivity.image3.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_play_scro));
                    mImageLoader.DisplayImage(MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl(),
                            MusicPlayerActivity.image1, false, R.drawable.trans);
                    mImageLoader.DisplayImage(MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl(),
                            MusicPlayerActivity.image2, false, R.drawable.trans);
                    mImageLoader.DisplayImage(MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl(),
                            MusicPlayerActivity.image3, false, R.drawable.trans);
                } else {
                    Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_play_scro);
                    MusicPlayerActivity.image1.setBackgroundDrawable(null);
                    MusicPlayerActivity.image2.setBackgroundDrawable(null);
                    MusicPlayerActivity.image3.setBackgroundDrawable(null);
                    MusicPlayerActivity.image1.setImageBitmap(bmp);
                    MusicPlayerActivity.image2.setImageBitmap(bmp);
                    MusicPlayerActivity.image3.setImageBitmap(bmp);
                }
            }
            catch (Exception e) {

            }
            if (mInterface != null)
            {
                mInterface.playNext(MusicPlayer.position);
            }
            // Starts the lyric loop. Each post begins another self-repeating chain, and onDestroy
            // removes them all.
            mHandler.post(mRunnable);
        }
        catch (Exception e) {
            // Any other failure in the setup is printed and the player is stopped.
            e.printStackTrace();
            mediaPlayer.stop();
        }
    }


    /**
     * pause music
     */
    private void pause() {
        // Only a player that is actually playing is paused, and only then is isPause set.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPause = true;
        }
    }

    /**
     * resume music
     */
    private void resume() {
        try {
            if (isPause) {
                // Resumes only after pause() set isPause; a stopped or never-started player is
                // left alone.
                mediaPlayer.start();
                isPause = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * previous music
     */
    private void previous() {
        // Neither branch changes a position. Online mode plays the entry MusicPlayer.position
        // names, and local mode replays current, which onStart has just set from
        // MusicPlayer.position.
        if (MusicPlayerActivity.isOnline) {
            playNet(0);
        } else
        // 本地播放模式
        {
            // Tells the activity which local index is playing before the track starts.
            Intent sendIntent = new Intent(UPDATE_ACTION);
            sendIntent.putExtra("current", current);
            // 发送广播，将被Activity组件中的BroadcastReceiver接收到
            sendBroadcast(sendIntent);
            play(0);
        }

    }

    /**
     * 下一首
     */
    private void next() {
        // Same as previous(): the track is whatever MusicPlayer.position named when onStart ran.
        if (MusicPlayerActivity.isOnline) {
            playNet(0);
        } else
        // 本地播放模式
        {
            Intent sendIntent = new Intent(UPDATE_ACTION);
            sendIntent.putExtra("current", current);
            // 发送广播，将被Activity组件中的BroadcastReceiver接收到
            sendBroadcast(sendIntent);
            play(0);
        }
    }


    /**
     * stop music
     */
    public static void stop() {
        // Static, so it can be called without the service instance. prepare after stop puts the
        // player back in the prepared state, so a later start can play again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare(); // 在调到StopMusic中 mediaPlayer.prepare()一次，保证一开始就按播放键时也能播放
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }



    @Override
    public void onDestroy() {
        // removeCallbacks clears every pending post of mRunnable, ending all lyric loops. Setting
        // mediaPlayer to null below makes the progress handler stop at its next message.
        mHandler.removeCallbacks(mRunnable);
        try
        {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch(Exception e){

        }

    }

    /**
     * 歌词处理
     */

    Handler mHandler = new Handler();

    /**
     * Each run moves the lyric highlight and then re-posts itself after one second.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // LrcIndex also updates the activity's progress bar and time labels.
                int i = LrcIndex();
                // 传送歌词链表到LrcView中进行歌词绘制
                if (i > 0) {
                    MusicPlayerActivity.lrc_view.SetIndex(i);
                    MusicPlayerActivity.lrc_view.invalidate();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Re-posts itself every second whatever happened above, until onDestroy removes it.
            mHandler.postDelayed(mRunnable, 1000);
        }
    };


    /**
     * 歌词跟进
     */
    public int LrcIndex() throws ParseException {
        // Times are refreshed only while playing; when paused, the search below uses the stored
        // values.
        if (mediaPlayer.isPlaying()) {
            // 获得当前播放的位置
            CurrentTime = mediaPlayer.getCurrentPosition();
            CountTime = mediaPlayer.getDuration();
            MusicPlayerActivity.progressBar.setProgress(CurrentTime);
            MusicPlayerActivity.progressBar.setMax(CountTime);
            // The millisecond counts are formatted as dates in the "mm:ss" pattern, so 83,000 ms
            // shows as 01:23.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
            MusicPlayerActivity.whenTxt.setText(simpleDateFormat.format(CurrentTime) + "");
            MusicPlayerActivity.countTimeTxt.setText(simpleDateFormat.format(CountTime).toString() + "");
        }
        if (CurrentTime < CountTime) {
            for (int i = 0; i < lrcList.size(); i++) {
                if (i < lrcList.size() - 1) {
                    if (CurrentTime < lrcList.get(i).getLrc_time() && i == 0) {
                        index = i;
                    }
                    if (CurrentTime > lrcList.get(i).getLrc_time() && CurrentTime < lrcList.get(i + 1).getLrc_time()) {
                        index = i;

                    }
                }
                // Past the last line's time, the last line is chosen; for example, 9500 against a
                // last time of 9000 gives index 2.
                if (i == lrcList.size() - 1 && CurrentTime > lrcList.get(i).getLrc_time()) {
                    index = i;
                }
            }
        }
        return index;
    }


    /**
     * 播放网络音乐
     */
    private  void playNet(int playPosition){
        // When checkTab reports no usable network, only a toast appears; the current player and
        // download are left running.
        if(checkTab()){
            Toast.makeText(PlayService.this, "请检查网络!", Toast.LENGTH_LONG).show();
        }
        else {
            currentTime = 0;
            // Stops any running background download before the new track starts.
            GlobalValue.g_PlayDownload.stop();
            DatabaseUtil databaseUtil = new DatabaseUtil(PlayService.this);
            HashMap<String, Object> music = new HashMap<String, Object>();
            // The lookup always uses the "index" key of the entry at MusicPlayer.position, not
            // playPosition.
            Map<String, Object> map = databaseUtil.getPlayDownOverMusic(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("index").toString());

            if (map != null) {
                try {
                    // A database row without file_url is streamed like a track that has no row at
                    // all.
                    if (map.get("file_url") == null) {
                        musicPrepare(playPosition);
                    } else {
                        lastIsOnline = false;
                        // A downloaded copy is played synchronously from its file path, the same
                        // way play() plays local files.
                        mediaPlayer.reset();
                        // 根据文件地址来播放音乐
                        mediaPlayer.setDataSource(map.get("file_url").toString());
                        mediaPlayer.prepare(); // 准备

                        mediaPlayer.setOnPreparedListener(new PreparedListener(currentTime));
                        handler.sendEmptyMessage(1); // 发送消息

                        // Lyrics for online tracks are keyed by the entry's "index" value parsed
                        // as an int.
                        getLrcUrl(Integer.parseInt(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("index").toString()));
                        try {
                            // The notification takes its title from the online list, while the
                            // labels take name and singer from the database row.
                            addNotificaction(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("name").toString());
                            MusicPlayerActivity.lay3_musicName.setText(map.get("name").toString());
                            MusicPlayerActivity.lay3_playerName.setText(map.get("singer").toString());
                            MusicPlayerActivity.setMusicImg();
                        } catch (Exception e) {

                        }

                        if (mInterface != null)
                            mInterface.playNext(MusicPlayer.position);
                        mHandler.post(mRunnable);
                    }
                } catch (Exception e) {
                    // Any failure while playing the downloaded file falls back to streaming.
                    lastIsOnline = true;
                    musicPrepare(playPosition);
                }
            } else {
                lastIsOnline = true;
                musicPrepare(playPosition);
            }
        }

    }

    /**
     * 准备音乐参数
     */
    private  void musicPrepare(int position){
        // Any exception during setup is swallowed, leaving the new player in whatever state it had
        // reached.
        try {


            // The old player is released and a new one created; because mediaPlayer is static,
            // every other user of it sees the new instance from here on. The new player has no
            // completion listener until it has been prepared.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
            // Forwards the start and end of buffering to the interface.
            mediaPlayer.setOnInfoListener(onInfoListener);
            // Runs when the asynchronous prepare finishes. It starts playback, attaches the
            // remaining listeners, updates the UI, fetches lyrics and may start a download.
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    //media准备完成时触发
                    isBuffering = false;
                    mediaPlayer.start(); // 播放
                    if (mInterface != null)
                    {
                        mInterface.playStatic(MediaPlayer.MEDIA_INFO_BUFFERING_END);
                    }
                    // Later prepares of this instance go to MyPreparedListener, which uses
                    // position as a seek offset in milliseconds.
                    mediaPlayer.setOnPreparedListener(new MyPreparedListener(position));
                    // Until this point the new player has no completion listener, so an error or
                    // stop before preparation does not advance to another track.
                    mediaPlayer.setOnCompletionListener(onCom);
                    mediaPlayer.setOnBufferingUpdateListener(onBuff);
                    mHandler.post(mRunnable);

                    try {
                        addNotificaction(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("name").toString());
                        MusicPlayerActivity.lay3_musicName.setText(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("name").toString());
                        MusicPlayerActivity.lay3_playerName.setText(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("singer").toString());
                        MusicPlayerActivity.setMusicImg();
                    } catch (Exception e) {

                    }



                    HashMap<String, Object> map = MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position);
                    //获取歌词地址
                    getLrcUrl(Integer.parseInt(map.get("index").toString()));
                    if (mInterface != null)
                    {
                        mInterface.playNext(MusicPlayer.position);
                    }

                    // Only when bPlayDown is set is the current entry also downloaded in the
                    // background.
                    if (GlobalValue.bPlayDown)
                    {
                        GlobalValue.g_PlayDownload.download(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position));
                    }
                }
            });

            // The stream URL is the "music_file" value of the entry at MusicPlayer.position.
            String url = MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("music_file").toString();
            // The notification is shown before the stream is ready.
            addNotificaction(MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("name").toString());
            mediaPlayer.setDataSource(url);
            // prepareAsync returns immediately; the check below runs while preparation is still in
            // progress.
            mediaPlayer.prepareAsync(); //prepare之后自动播放
            // Example: ".../song.mp3?id=7" passes the check, while a URL with none of the listed
            // extensions sends status 1010 and has its preparation abandoned by stop and reset.
            if (!isMusicUrl(url)){
                if (mInterface != null)
                {
                    mInterface.playStatic(1010);
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            else
            {
                if (mInterface != null)
                {
                    // isBuffering is set here only when a listener is attached.
                    isBuffering = true;
                    mInterface.playStatic(MediaPlayer.MEDIA_INFO_BUFFERING_START);
                }
            }
            // The error listener is attached only after prepareAsync has started.
            mediaPlayer.setOnErrorListener(errorListener);
        } catch (Exception e1) {

        }
    }


    /**
     * 检查链接是否是音乐
     */
    private  boolean isMusicUrl(String s)
    {
        // Case-sensitive substring search anywhere in the string, tried in order: .mp3, .wmv,
        // .aac, .wma. "song.MP3" matches none of them.
        int nRet  =  s.indexOf(".mp3");
        if (nRet < 0)
        {
            nRet  =  s.indexOf(".wmv");
            if (nRet < 0)
            {
                nRet  =  s.indexOf(".aac");
                if (nRet < 0)
                {
                    nRet  =  s.indexOf(".wma");
                }
            }
        }
        if (nRet >= 0)
            return true;
        return false;
    }


    /**
     * 缓冲状态监听
     */
    private OnInfoListener onInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Only buffering start and end are handled; other info codes are ignored.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                {
                    isBuffering = true;
                    if (mInterface != null)
                    {
                        mInterface.playStatic(what);
                    }
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                {
                    isBuffering = false;
                    if (mInterface != null)
                    {
                        mInterface.playStatic(what);
                    }
                    break;
                }
            }

            // Returning false leaves every info event unhandled, to the player's default
            // behaviour.
            return false;
        }
    };

    private  OnErrorListener errorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returns false for every error code. For MediaPlayer this means the completion
            // listener is called next, so onCom treats the error like the end of the track once it
            // is attached.
            switch (what) {
                default:
                    return false;
            }
        }
    };

    /**
     * 接口 OnBufferingUpdateListener
     *  public abstract void onBufferingUpdate (MediaPlayer mp, int percent)
     *  Called to update status in buffering a media stream received through progressive HTTP download.
     *  The received buffering percentage indicates how much of the content has been buffered or played.
     *  For example a buffering update of 80 percent when half the content has already been played indicates
     *  thatthe next 30 percent of the content to play has been buffered.
     *
     */
    private OnBufferingUpdateListener onBuff = new OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // The switch has no cases, so buffering updates have no effect.
            switch (percent) {

            }

        }
    };

    /**
     * 获取歌词地址
     */
    private void getLrcUrl(final int index) {
        // The server calls run on a background thread, and the result reaches the UI thread
        // through publishProgress.
        new AsyncTask<Integer, String, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {

                try {
                    ServerAccess serverAccess = new ServerAccess(null);
                    String lrc = serverAccess.getLrcUrl(index);
                    // An empty lyric URL is published as the empty string, which onProgressUpdate
                    // ignores.
                    if (lrc.equals("")) {
                    } else {
                        lrc = serverAccess.getLrc(lrc);
                    }
                    // If a server call throws, nothing is published and the old lyrics stay.
                    publishProgress(lrc);
                } catch (Exception e) {
                }
                return null;
            }

            protected void onProgressUpdate(String... values) {
                // Runs on the UI thread. Non-empty text is parsed, lrcList is replaced so LrcIndex
                // searches the new lines, and the lyric view gets the list and a fade animation.
                if (values[0].equals("")) {
                } else {
                    // 切分歌词
                    mLrcProcess = new LrcProcess();
                    mLrcProcess.readLRC(values[0]);
                    // 传回处理后的歌词文件
                    lrcList = mLrcProcess.getLrcContent();
                    MusicPlayerActivity.lrc_view.setmLrcList(lrcList);
                    MusicPlayerActivity.lrc_view.setAnimation(AnimationUtils.loadAnimation(PlayService.this, R.anim.alpha_z));
                }
                super.onProgressUpdate(values);
            }
        }.execute(0);
    }

    /**
     * One-shot prepare callback for play() and the downloaded-file branch of playNet. It holds the
     * offset to seek to.
     */
    private final class PreparedListener implements OnPreparedListener {
        private int currentTime;

        public PreparedListener(int currentTime) {
            this.currentTime = currentTime;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts before the seek, so a non-zero offset jumps after start.
            mediaPlayer.start(); // 播放
            if (currentTime > 0) { // 如果音乐不是从头播放
                mediaPlayer.seekTo(currentTime);
            }
            Intent intent = new Intent();
            intent.setAction(MUSIC_DURATION);
            // The duration is broadcast in milliseconds, and the duration field is updated as
            // well.
            duration = mediaPlayer.getDuration();//获取歌曲总时长
            intent.putExtra("duration", duration);
            sendBroadcast(intent); // 给PlayerActivity发送广播
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The service's own listener methods only log, apart from starting playback here.
        mp.start(); // 开始播放
        Log.e("mediaPlayer", "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("mediaPlayer", "onCompletion");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("mediaPlayer", "onBufferingUpdate");
    }

    /**
     * Pauses playback while the phone rings or a call is active, and restarts it when the line is
     * idle.
     */
    class TeleListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Restarts only if MusicPlayer.isPlaying is true; isPause is not cleared, so a
                    // later resume() call would call start again.
                    if (MusicPlayer.isPlaying) {
                        mediaPlayer.start();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook and ringing both pause; pause() does nothing if the player is not
                    // playing.
                    pause();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 有电话时暂停
                    pause();
                    break;
            }
        }
    }


    /**
     * 检查网络
     */
    private boolean checkTab() {
        // Returning true means online playback must not start.
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("set_wifi", "no");
        boolean setWifi = ServerAccess.checkNetworkConnection(PlayService.this);
        // Example: set_wifi "yes" with checkNetworkConnection false gives true; with no active
        // network it is true whatever the setting.
        if ((!setWifi && value.equals("yes")) || !isOpenNetwork()) { //检查网络
            return true;
        }
        return  false;
    }


    public boolean isOpenNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means no connection, so the result is false.
        if (connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable();
        }

        return false;
    }

    /**
     * Prepare callback for reuses of the streaming player. Unlike PreparedListener, it sends no
     * duration broadcast.
     */
    private final class MyPreparedListener implements OnPreparedListener {
        private int playPosition;

        public MyPreparedListener(int playPosition) {
            this.playPosition = playPosition;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start(); // 开始播放

            // A position of 0 plays from the start; any positive value seeks that many
            // milliseconds in.
            if (playPosition > 0) { // 如果音乐不是从头播放
                mediaPlayer.seekTo(playPosition);
            }
        }

    }
}
