/*
 * Builds an online music home screen from one server reply and a separate advert list. onCreate
 * registers named URLs, binds every section's views and click listeners, and then starts a worker
 * thread. That worker posts to the "main" URL and parses five JSON arrays into the singer, song,
 * album, new-song and group lists. The worker then sends UPDATE_DATA to the main-thread handler,
 * which fills the tiles and the singer strip; it then fetches adverts and sends UPDATE_FIVE so the
 * gallery and its dots get built. Clicks read the same lists to open detail screens, or set static
 * player fields and open the player.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.adapter.GalleryAdapter;
import com.syterio.snowmusic.adapter.LoaderAdapter;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.PostAccess;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.HorizontalListView;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.MusicPlayer;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields written by the worker thread are read on the main thread only after the matching handler
 * message has been queued, so the message order in runnable decides what the handler and clicks
 * can see.
 */
public class OnLineMusicActivity extends Activity implements SensorEventListener {

	/**
	 * Shared icon loader. Every DisplayImage call passes the entry's icon_url, the target view,
	 * false and a default drawable for its section: album tiles use icon_album_default and all
	 * other sections use icon_music_default.
	 */
	private ImageLoader mImageLoader;
	/**
	 * The single worker thread, started once per onCreate to run runnable.
	 */
	private Thread accThread;
	/**
	 * Progress mask shown from onCreate until the handler gets UPDATE_DATA or LOAD_FAIL. An advert
	 * failure after UPDATE_DATA also leads to LOAD_FAIL, so stopLoad can be reached a second time.
	 */
	private LoadMask mLoadMask;
	/**
	 * Created in init and used by the worker only for the advert request.
	 */
	private ServerAccess serverAccess;
	/**
	 * Message codes sent through sendMessage. The handler acts only on UPDATE_DATA (page content),
	 * UPDATE_FIVE (advert gallery) and LOAD_FAIL (a failed request).
	 */
	private final int UPDATE_DATA = 0;
	private final int UPDATE_ONE = 1;
	private final int UPDATE_TWO = 2;
	private final int UPDATE_THREE = 3;
	private final int UPDATE_FOUR = 4;
	private final int UPDATE_FIVE = 5;
	private final int LOAD_FAIL = 6;
	/**
	 * Used only by getListAtFirstPage, on the worker thread.
	 */
	private PostAccess mPostAccess;
	/**
	 * Scratch reference reused by the handler as it walks each list; it is set to null for rows
	 * past a list's end. The click and item listeners use their own local map instead.
	 */
	private HashMap<String, Object> map;
	/**
	 * Adapter for mListView, built over mPlayerList in initDate and refreshed by updateArrayList.
	 */
	private LoaderAdapter mAdapter;
	/**
	 * Six tiles of the group section; tile N opens mHotList entry N-1 in the hot-menu content
	 * screen.
	 */
	private RelativeLayout onlineFirstHotLay1, onlineFirstHotLay2,
			onlineFirstHotLay3, onlineFirstHotLay4, onlineFirstHotLay5,
			onlineFirstHotLay6;
	/**
	 * Six album tiles; tile N opens mAlbumList entry N-1 in the special content screen.
	 */
	private RelativeLayout lay1Layout1, lay1Layout2, lay1Layout3, lay1Layout4,
			lay1Layout5, lay1Layout6;
	/**
	 * linearLayout holds the wrapper of the most recently created dot, and linearLayout1 is the
	 * row that holds all dots. The online_music_lay and online_new_music_lay rows are the five
	 * clickable song rows and five new-song rows, looked up on the activity root.
	 */
	private LinearLayout linearLayout, linearLayout1, online_music_lay1,
			online_music_lay2, online_music_lay3, online_music_lay4,
			online_music_lay5, online_new_music_lay1, online_new_music_lay2,
			online_new_music_lay3, online_new_music_lay4, online_new_music_lay5;

	/**
	 * Advert gallery, looked up and bound only in prepare.
	 */
	private Gallery mGallery;

	private ViewPager mViewPager;
	/**
	 * Section roots looked up in init; each section's child views are searched under its own root.
	 * imageView is the container of the gallery and the dot row.
	 */
	private View hotLay, albumLay, musicLay, newLay, imageView;
	@SuppressWarnings("unused")
	private TextView special_name1, special_name2, special_name3,
			special_name4, special_name5, playerName1, playerName2,
			playerName3, playerName4, playerName5, countTxt1, countTxt2,
			countTxt3, countTxt4, countTxt5;// 歌曲排行榜

	/**
	 * Badge views, one per song row and one per new-song row. The handler sets a fixed character
	 * when the entry's lan equals "3366" and clears the text otherwise.
	 */
	private TextView isRed1,
			isRed2,
			isRed3,
			isRed4,
			isRed5,
			isRed1lay3,
			isRed2lay3,
			isRed3lay3,
			isRed4lay3,
			isRed5lay3;
	@SuppressWarnings("unused")
	private TextView lay1playerName1, lay1playerName2, lay1playerName3,
			lay1playerName4, lay1playerName5, lay1playerName6, lay1countTxt1,
			lay1countTxt2, lay1countTxt3, lay1countTxt4, lay1countTxt5,
			lay1countTxt6, album1, album2, album3, album4, album5, album6;// 专辑排行榜
	private TextView lay3special_name1, lay3special_name2, lay3special_name3,
			lay3special_name4, lay3special_name5, lay3playerName1,
			lay3playerName2, lay3playerName3, lay3playerName4, lay3playerName5,
			lay3countTxt1, lay3countTxt2, lay3countTxt3, lay3countTxt4,
			lay3countTxt5;
	@SuppressWarnings("unused")
	private TextView lay4MusicName1, lay4MusicName2, lay4MusicName3,
			lay4MusicName4, lay4MusicName5, lay4MusicName6, lay4countTxt1,
			lay4countTxt2, lay4countTxt3, lay4countTxt4, lay4countTxt5,
			lay4countTxt6;
	/**
	 * imagN and lay3ImgN show song icons, lay1ImgN album covers and lay4ImgN group icons.
	 * lay2ImageN and lay3ImageN receive the online_music_bt_bg background when their row is
	 * clicked.
	 */
	private ImageView imag1, imag2, imag3, imag4, imag5, lay1Img1, lay1Img2,
			lay1Img3, lay1Img4, lay1Img5, lay1Img6, lay2Image1, lay2Image2,
			lay2Image3, lay2Image4, lay2Image5, lay3Img1, lay3Img2, lay3Img3,
			lay3Img4, lay3Img5, lay4Img1, lay4Img2, lay4Img3, lay4Img4,
			lay4Img5, lay4Img6, lay3Image1, lay3Image2, lay3Image3, lay3Image4,
			lay3Image5;
	private ImageView mPage0, mPage1, mPage2; // 点

	/**
	 * Singer entries parsed by the worker; updateArrayList copies them into mPlayerList for the
	 * strip.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	/**
	 * Entries from the reply's "group" array, keyed by keyGroup, shown in the six group tiles.
	 */
	private ArrayList<HashMap<String, Object>> mHotList;
	/**
	 * Entries from the "music" array, keyed by keyMusic; also handed to the player as its list
	 * when a song row is clicked.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList;
	/**
	 * Entries from the "album" array, keyed by keyAlbum.
	 */
	private ArrayList<HashMap<String, Object>> mAlbumList;
	/**
	 * Entries from the "new" array, keyed by keyNew; handed to the player when a new-song row is
	 * clicked.
	 */
	private ArrayList<HashMap<String, Object>> mNewList;
	/**
	 * Advert entries returned by serverAccess.getListAdv. The dot rows, the gallery adapter and
	 * the advert click all read it, and its size sets the number of dots.
	 */
	private ArrayList<HashMap<String, Object>> mAdList;

	private Button singerMoreBtn, musicMoreBtn, specialMoreBtn, newMusicMoreBtn,
			hotMenuMoreBtn;
	private GalleryAdapter mGalleryAdapter;
	private HorizontalListView mListView;

	/**
	 * Backing list of the singer strip. It starts empty in initDate and only grows, by appending
	 * mList in updateArrayList.
	 */
	private ArrayList<HashMap<String, Object>> mPlayerList;

	/**
	 * Fields copied from each "singer" element. All five must be present, or getString throws and
	 * the whole load fails.
	 */
	String[] keyPlayer = new String[] { "listener", "singer", "icon_url",
			"index", "code" };
	/**
	 * Fields copied from each "music" element. The handler shows name, listener, singer, icon_url
	 * and lan; the other fields stay in the map that goes to the player with the list.
	 */
	String[] keyMusic = new String[] { "name", "singer", "index", "listener",
			"icon_url", "code", "music_file", "artist_id", "lan" };
	/**
	 * Fields copied from each "album" element. The album text is stored plain and only wrapped
	 * when shown or sent.
	 */
	String[] keyAlbum = new String[] { "album", "singer", "listener",
			"icon_url", "index", "code" };
	/**
	 * Fields copied from each "new" element: the same nine names as keyMusic in another order,
	 * which makes no difference to a HashMap.
	 */
	String[] keyNew = new String[] { "name", "singer", "icon_url", "listener",
			"index", "code", "music_file", "artist_id", "lan" };
	/**
	 * Fields copied from each "group" element. music is the tile title and is also sent as an
	 * extra on click.
	 */
	String[] keyGroup = new String[] { "music", "code", "listener", "icon_url",
			"index" };

	/**
	 * Order matters here. The URLs are registered before the worker starts because it looks up
	 * "main". init must precede initDate, which sets the adapter on mListView. mPostAccess is
	 * created before the thread starts because the runnable uses it. The load mask started here is
	 * stopped only when UPDATE_DATA or LOAD_FAIL arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run before init, because init finds every view with findViewById.
		setContentView(R.layout.online_music);
		initGlobalValue();
		init();
		initDate();
		mPostAccess = new PostAccess();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
	}

	/**
	 * Looks up each section's views under its root and attaches the shared onClickListener. No
	 * list data is needed here; the listeners read the lists only when clicked.
	 */
	private void init() {
		// Both helpers are created before the worker starts, which needs serverAccess, and before
		// any handler message, which needs mImageLoader.
		serverAccess = new ServerAccess(this);
		mImageLoader = new ImageLoader(this);
		// Song section: five rows, each with a name, a listener count, a singer, an icon, a badge
		// and a click-marker image.
		musicLay = findViewById(R.id.onlinelay2);
		special_name1 = (TextView) musicLay.findViewById(R.id.special_name1);
		countTxt1 = (TextView) musicLay.findViewById(R.id.countTxt1);
		playerName1 = (TextView) musicLay.findViewById(R.id.playerName1);

		special_name2 = (TextView) musicLay.findViewById(R.id.special_name2);
		countTxt2 = (TextView) musicLay.findViewById(R.id.countTxt2);
		playerName2 = (TextView) musicLay.findViewById(R.id.playerName2);

		special_name3 = (TextView) musicLay.findViewById(R.id.special_name3);
		countTxt3 = (TextView) musicLay.findViewById(R.id.countTxt3);
		playerName3 = (TextView) musicLay.findViewById(R.id.playerName3);

		special_name4 = (TextView) musicLay.findViewById(R.id.special_name4);
		countTxt4 = (TextView) musicLay.findViewById(R.id.countTxt4);
		playerName4 = (TextView) musicLay.findViewById(R.id.playerName4);

		special_name5 = (TextView) musicLay.findViewById(R.id.special_name5);
		countTxt5 = (TextView) musicLay.findViewById(R.id.countTxt5);
		playerName5 = (TextView) musicLay.findViewById(R.id.playerName5);

		imag1 = (ImageView) musicLay.findViewById(R.id.imag1);
		imag2 = (ImageView) musicLay.findViewById(R.id.imag2);
		imag3 = (ImageView) musicLay.findViewById(R.id.imag3);
		imag4 = (ImageView) musicLay.findViewById(R.id.imag4);
		imag5 = (ImageView) musicLay.findViewById(R.id.imag5);

		isRed1 = (TextView) musicLay.findViewById(R.id.isRed1);
		isRed2 = (TextView) musicLay.findViewById(R.id.isRed2);
		isRed3 = (TextView) musicLay.findViewById(R.id.isRed3);
		isRed4 = (TextView) musicLay.findViewById(R.id.isRed4);
		isRed5 = (TextView) musicLay.findViewById(R.id.isRed5);

		lay2Image1 = (ImageView) musicLay.findViewById(R.id.lay2Image1);
		lay2Image2 = (ImageView) musicLay.findViewById(R.id.lay2Image2);
		lay2Image3 = (ImageView) musicLay.findViewById(R.id.lay2Image3);
		lay2Image4 = (ImageView) musicLay.findViewById(R.id.lay2Image4);
		lay2Image5 = (ImageView) musicLay.findViewById(R.id.lay2Image5);

		// These rows are looked up on the activity root, not under musicLay. Row N starts playback
		// at entry N-1 of mMusicList.
		online_music_lay1 = (LinearLayout) findViewById(R.id.online_music_lay1);
		online_music_lay2 = (LinearLayout) findViewById(R.id.online_music_lay2);
		online_music_lay3 = (LinearLayout) findViewById(R.id.online_music_lay3);
		online_music_lay4 = (LinearLayout) findViewById(R.id.online_music_lay4);
		online_music_lay5 = (LinearLayout) findViewById(R.id.online_music_lay5);
		online_music_lay1.setOnClickListener(onClickListener);
		online_music_lay2.setOnClickListener(onClickListener);
		online_music_lay3.setOnClickListener(onClickListener);
		online_music_lay4.setOnClickListener(onClickListener);
		online_music_lay5.setOnClickListener(onClickListener);

		// Album section: six tiles, each with a singer, a listener count, an album title and a
		// cover.
		albumLay = findViewById(R.id.onlinelay1);
		lay1playerName1 = (TextView) albumLay
				.findViewById(R.id.lay1playerName1);
		lay1countTxt1 = (TextView) albumLay.findViewById(R.id.lay1countTxt1);
		album1 = (TextView) albumLay.findViewById(R.id.album1);

		lay1playerName2 = (TextView) albumLay
				.findViewById(R.id.lay1playerName2);
		lay1countTxt2 = (TextView) albumLay.findViewById(R.id.lay1countTxt2);
		album2 = (TextView) albumLay.findViewById(R.id.album2);

		lay1playerName3 = (TextView) albumLay
				.findViewById(R.id.lay1playerName3);
		lay1countTxt3 = (TextView) albumLay.findViewById(R.id.lay1countTxt3);
		album3 = (TextView) albumLay.findViewById(R.id.album3);

		lay1playerName4 = (TextView) albumLay
				.findViewById(R.id.lay1playerName4);
		lay1countTxt4 = (TextView) albumLay.findViewById(R.id.lay1countTxt4);
		album4 = (TextView) albumLay.findViewById(R.id.album4);

		lay1playerName5 = (TextView) albumLay
				.findViewById(R.id.lay1playerName5);
		lay1countTxt5 = (TextView) albumLay.findViewById(R.id.lay1countTxt5);
		album5 = (TextView) albumLay.findViewById(R.id.album5);

		lay1playerName6 = (TextView) albumLay
				.findViewById(R.id.lay1playerName6);
		lay1countTxt6 = (TextView) albumLay.findViewById(R.id.lay1countTxt6);
		album6 = (TextView) albumLay.findViewById(R.id.album6);

		lay1Img1 = (ImageView) albumLay.findViewById(R.id.lay1Img1);
		lay1Img2 = (ImageView) albumLay.findViewById(R.id.lay1Img2);
		lay1Img3 = (ImageView) albumLay.findViewById(R.id.lay1Img3);
		lay1Img4 = (ImageView) albumLay.findViewById(R.id.lay1Img4);
		lay1Img5 = (ImageView) albumLay.findViewById(R.id.lay1Img5);
		lay1Img6 = (ImageView) albumLay.findViewById(R.id.lay1Img6);

		lay1Layout1 = (RelativeLayout) albumLay.findViewById(R.id.lay1Layout1);
		lay1Layout2 = (RelativeLayout) albumLay.findViewById(R.id.lay1Layout2);
		lay1Layout3 = (RelativeLayout) albumLay.findViewById(R.id.lay1Layout3);
		lay1Layout4 = (RelativeLayout) albumLay.findViewById(R.id.lay1Layout4);
		lay1Layout5 = (RelativeLayout) albumLay.findViewById(R.id.lay1Layout5);
		lay1Layout6 = (RelativeLayout) albumLay.findViewById(R.id.lay1Layout6);
		lay1Layout1.setOnClickListener(onClickListener);
		lay1Layout2.setOnClickListener(onClickListener);
		lay1Layout3.setOnClickListener(onClickListener);
		lay1Layout4.setOnClickListener(onClickListener);
		lay1Layout5.setOnClickListener(onClickListener);
		lay1Layout6.setOnClickListener(onClickListener);

		// New-song section, built like the song section but using the lay3 ids.
		newLay = findViewById(R.id.onlinelay3);
		lay3special_name1 = (TextView) newLay
				.findViewById(R.id.lay3special_name1);
		lay3countTxt1 = (TextView) newLay.findViewById(R.id.lay3countTxt1);
		lay3playerName1 = (TextView) newLay.findViewById(R.id.lay3playerName1);

		lay3special_name2 = (TextView) newLay
				.findViewById(R.id.lay3special_name2);
		lay3countTxt2 = (TextView) newLay.findViewById(R.id.lay3countTxt2);
		lay3playerName2 = (TextView) newLay.findViewById(R.id.lay3playerName2);

		lay3special_name3 = (TextView) newLay
				.findViewById(R.id.lay3special_name3);
		lay3countTxt3 = (TextView) newLay.findViewById(R.id.lay3countTxt3);
		lay3playerName3 = (TextView) newLay.findViewById(R.id.lay3playerName3);

		lay3special_name4 = (TextView) newLay
				.findViewById(R.id.lay3special_name4);
		lay3countTxt4 = (TextView) newLay.findViewById(R.id.lay3countTxt4);
		lay3playerName4 = (TextView) newLay.findViewById(R.id.lay3playerName4);

		lay3special_name5 = (TextView) newLay
				.findViewById(R.id.lay3special_name5);
		lay3countTxt5 = (TextView) newLay.findViewById(R.id.lay3countTxt5);
		lay3playerName5 = (TextView) newLay.findViewById(R.id.lay3playerName5);

		lay3Img1 = (ImageView) newLay.findViewById(R.id.lay3Img1);
		lay3Img2 = (ImageView) newLay.findViewById(R.id.lay3Img2);
		lay3Img3 = (ImageView) newLay.findViewById(R.id.lay3Img3);
		lay3Img4 = (ImageView) newLay.findViewById(R.id.lay3Img4);
		lay3Img5 = (ImageView) newLay.findViewById(R.id.lay3Img5);

		lay3Image5 = (ImageView) newLay.findViewById(R.id.lay3Image5);
		lay3Image4 = (ImageView) newLay.findViewById(R.id.lay3Image4);
		lay3Image3 = (ImageView) newLay.findViewById(R.id.lay3Image3);
		lay3Image2 = (ImageView) newLay.findViewById(R.id.lay3Image2);
		lay3Image1 = (ImageView) newLay.findViewById(R.id.lay3Image1);

		isRed1lay3 = (TextView) newLay.findViewById(R.id.isRed1lay3);
		isRed2lay3 = (TextView) newLay.findViewById(R.id.isRed2lay3);
		isRed3lay3 = (TextView) newLay.findViewById(R.id.isRed3lay3);
		isRed4lay3 = (TextView) newLay.findViewById(R.id.isRed4lay3);
		isRed5lay3 = (TextView) newLay.findViewById(R.id.isRed5lay3);

		online_new_music_lay1 = (LinearLayout) findViewById(R.id.online_new_music_lay1);
		online_new_music_lay2 = (LinearLayout) findViewById(R.id.online_new_music_lay2);
		online_new_music_lay3 = (LinearLayout) findViewById(R.id.online_new_music_lay3);
		online_new_music_lay4 = (LinearLayout) findViewById(R.id.online_new_music_lay4);
		online_new_music_lay5 = (LinearLayout) findViewById(R.id.online_new_music_lay5);
		online_new_music_lay1.setOnClickListener(onClickListener);
		online_new_music_lay2.setOnClickListener(onClickListener);
		online_new_music_lay3.setOnClickListener(onClickListener);
		online_new_music_lay4.setOnClickListener(onClickListener);
		online_new_music_lay5.setOnClickListener(onClickListener);

		// Group section: six tiles, each with a title, a listener count and an icon.
		hotLay = findViewById(R.id.onlinelay4);
		lay4MusicName1 = (TextView) hotLay.findViewById(R.id.lay4MusicName1);
		lay4countTxt1 = (TextView) hotLay.findViewById(R.id.lay4countTxt1);

		lay4MusicName2 = (TextView) hotLay.findViewById(R.id.lay4MusicName2);
		lay4countTxt2 = (TextView) hotLay.findViewById(R.id.lay4countTxt2);

		lay4MusicName3 = (TextView) hotLay.findViewById(R.id.lay4MusicName3);
		lay4countTxt3 = (TextView) hotLay.findViewById(R.id.lay4countTxt3);

		lay4MusicName4 = (TextView) hotLay.findViewById(R.id.lay4MusicName4);
		lay4countTxt4 = (TextView) hotLay.findViewById(R.id.lay4countTxt4);

		lay4MusicName5 = (TextView) hotLay.findViewById(R.id.lay4MusicName5);
		lay4countTxt5 = (TextView) hotLay.findViewById(R.id.lay4countTxt5);

		lay4MusicName6 = (TextView) hotLay.findViewById(R.id.lay4MusicName6);
		lay4countTxt6 = (TextView) hotLay.findViewById(R.id.lay4countTxt6);

		lay4Img1 = (ImageView) hotLay.findViewById(R.id.lay4Img1);
		lay4Img2 = (ImageView) hotLay.findViewById(R.id.lay4Img2);
		lay4Img3 = (ImageView) hotLay.findViewById(R.id.lay4Img3);
		lay4Img4 = (ImageView) hotLay.findViewById(R.id.lay4Img4);
		lay4Img5 = (ImageView) hotLay.findViewById(R.id.lay4Img5);
		lay4Img6 = (ImageView) hotLay.findViewById(R.id.lay4Img6);

		onlineFirstHotLay1 = (RelativeLayout) hotLay
				.findViewById(R.id.onlineFirstHotLay1);
		onlineFirstHotLay2 = (RelativeLayout) hotLay
				.findViewById(R.id.onlineFirstHotLay2);
		onlineFirstHotLay3 = (RelativeLayout) hotLay
				.findViewById(R.id.onlineFirstHotLay3);
		onlineFirstHotLay4 = (RelativeLayout) hotLay
				.findViewById(R.id.onlineFirstHotLay4);
		onlineFirstHotLay5 = (RelativeLayout) hotLay
				.findViewById(R.id.onlineFirstHotLay5);
		onlineFirstHotLay6 = (RelativeLayout) hotLay
				.findViewById(R.id.onlineFirstHotLay6);
		onlineFirstHotLay1.setOnClickListener(onClickListener);
		onlineFirstHotLay2.setOnClickListener(onClickListener);
		onlineFirstHotLay3.setOnClickListener(onClickListener);
		onlineFirstHotLay4.setOnClickListener(onClickListener);
		onlineFirstHotLay5.setOnClickListener(onClickListener);
		onlineFirstHotLay6.setOnClickListener(onClickListener);

		// Each More button opens its section's list screen with no extras.
		singerMoreBtn = (Button) findViewById(R.id.online_singer_more_btn);
		singerMoreBtn.setOnClickListener(onClickListener);

		specialMoreBtn = (Button) findViewById(R.id.online_special_music_more_btn);
		specialMoreBtn.setOnClickListener(onClickListener);

		musicMoreBtn = (Button) findViewById(R.id.online_music_more_btn);
		musicMoreBtn.setOnClickListener(onClickListener);

		newMusicMoreBtn = (Button) findViewById(R.id.online_new_music_more_btn);
		newMusicMoreBtn.setOnClickListener(onClickListener);

		hotMenuMoreBtn = (Button) findViewById(R.id.online_hot_music_more_btn);
		hotMenuMoreBtn.setOnClickListener(onClickListener);
		// imageView is the container that creatImg and prepare search for the dot row and the
		// gallery.
		imageView = findViewById(R.id.image_view);
		mListView = (HorizontalListView) findViewById(R.id.listview);
		// Opens the tapped singer's content list, passing the entry's singer and index as strings.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The null check skips a null entry only.
				if (mPlayerList.get(position) != null) {
					map = mPlayerList.get(position);
					Intent intent = new Intent(OnLineMusicActivity.this,
							OnlinePlayerContentListActivity.class);
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("index", map.get("index").toString());

					startActivity(intent);
					// Set right after startActivity; right_in with no_move is the transition used
					// by every detail screen here.
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
			}
		});
	}

	/**
	 * One listener serves all tiles and buttons, dispatched on view id. Tile number N always opens
	 * entry N-1 of its section's list. The size check skips the click while that list has no entry
	 * N-1, for example before the first page has loaded.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The cases come in three kinds: More buttons open list screens, album and group tiles
			// open detail screens with extras, and song and new-song rows start the player.
			switch (v.getId()) {
			case R.id.online_singer_more_btn:
				Intent intent = new Intent(OnLineMusicActivity.this,
						OnlineSingerMoreActivity.class);
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				break;
			case R.id.online_music_more_btn:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineMusicMoreActivity.class);
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				break;
			case R.id.online_special_music_more_btn:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineSpecialMoreActivity.class);
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				break;
			case R.id.online_new_music_more_btn:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineNewMusicMoreActivity.class);
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				break;
			case R.id.online_hot_music_more_btn:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineNewMusicMenuMoreActivity.class);
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				break;
			case R.id.lay1Layout1:
				// Each album case needs more than N-1 entries. For example, lay1Layout3 needs size
				// > 2, reads entry 2, and sends that entry's index, singer and album.
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (mAlbumList.size() != 0) {
					map = mAlbumList.get(0);
					intent = new Intent(OnLineMusicActivity.this,
							OnlineSpecialContentActivity.class);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("singer", map.get("singer").toString());
					// The album title goes out wrapped in 《 and 》, so album "Snow" is sent as
					// "《Snow》", while its tile shows "<<Snow>>".
					intent.putExtra("album",
							"《" + map.get("album").toString() + "》");
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.lay1Layout2:
				map = new HashMap<String, Object>();
				if (mAlbumList.size() > 1) {
					map = mAlbumList.get(1);
					intent = new Intent(OnLineMusicActivity.this,
							OnlineSpecialContentActivity.class);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("album",
							"《" + map.get("album").toString() + "》");
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.lay1Layout3:
				map = new HashMap<String, Object>();
				if (mAlbumList.size() > 2) {
					map = mAlbumList.get(2);
					intent = new Intent(OnLineMusicActivity.this,
							OnlineSpecialContentActivity.class);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("album",
							"《" + map.get("album").toString() + "》");
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.lay1Layout4:
				map = new HashMap<String, Object>();
				if (mAlbumList.size() > 3) {
					map = mAlbumList.get(3);
					intent = new Intent(OnLineMusicActivity.this,
							OnlineSpecialContentActivity.class);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("album",
							"《" + map.get("album").toString() + "》");
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.lay1Layout5:
				map = new HashMap<String, Object>();
				if (mAlbumList.size() > 4) {
					map = mAlbumList.get(4);
					intent = new Intent(OnLineMusicActivity.this,
							OnlineSpecialContentActivity.class);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("album",
							"《" + map.get("album").toString() + "》");
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.lay1Layout6:
				map = new HashMap<String, Object>();
				if (mAlbumList.size() > 5) {
					map = mAlbumList.get(5);
					intent = new Intent(OnLineMusicActivity.this,
							OnlineSpecialContentActivity.class);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("album",
							"《" + map.get("album").toString() + "》");
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			// Song rows pass no extras. The whole list and the start index go through static
			// fields that are set before startActivity, together with MUSCI_MSG = 1 and isOnline =
			// true.
			case R.id.online_music_lay1:
				// The row's marker image changes even when the size check below then skips the
				// launch.
				lay2Image1.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				// In rows 1 and 2 the shared list is assigned before the size check; rows 3 to 5
				// assign it only inside the check.
				MusicPlayerActivity.mOlineMusicList = mMusicList;
				if (mMusicList.size() != 0) {
					MusicPlayer.position = 0;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_music_lay2:
				lay2Image2.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				MusicPlayerActivity.mOlineMusicList = mMusicList;
				if (mMusicList.size() > 1) {
					MusicPlayer.position = 1;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_music_lay3:
				lay2Image3.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mMusicList.size() > 2) {
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = 2;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_music_lay4:
				lay2Image4.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mMusicList.size() > 3) {
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = 3;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_music_lay5:
				lay2Image5.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mMusicList.size() > 4) {
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = 4;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			// New-song rows follow the same steps with mNewList, so the player's list becomes the
			// new-song list.
			case R.id.online_new_music_lay1:
				lay3Image1.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mNewList.size() != 0) {
					MusicPlayerActivity.mOlineMusicList = mNewList;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayer.position = 0;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_new_music_lay2:
				lay3Image2.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mNewList.size() > 1) {
					MusicPlayerActivity.mOlineMusicList = mNewList;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayer.position = 1;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_new_music_lay3:
				lay3Image3.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mNewList.size() > 2) {
					MusicPlayerActivity.mOlineMusicList = mNewList;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayer.position = 2;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_new_music_lay4:
				lay3Image4.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mNewList.size() > 3) {
					MusicPlayerActivity.mOlineMusicList = mNewList;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayer.position = 3;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			case R.id.online_new_music_lay5:
				lay3Image5.setBackgroundResource(R.drawable.online_music_bt_bg);
				intent = new Intent(OnLineMusicActivity.this,
						MusicPlayerActivity.class);
				if (mNewList.size() > 4) {
					MusicPlayerActivity.mOlineMusicList = mNewList;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayer.position = 4;
					MusicPlayerActivity.isOnline = true;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				}
				break;
			// Group tiles send index and music. The intent is built before the size check but
			// started only inside it.
			case R.id.onlineFirstHotLay1:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineHotMenuContentActivity.class);
				map = new HashMap<String, Object>();
				if (mHotList.size() != 0) {
					map = mHotList.get(0);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("music", map.get("music").toString());
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.onlineFirstHotLay2:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineHotMenuContentActivity.class);
				map = new HashMap<String, Object>();
				if (mHotList.size() > 1) {
					map = mHotList.get(1);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("music", map.get("music").toString());
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.onlineFirstHotLay3:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineHotMenuContentActivity.class);
				map = new HashMap<String, Object>();
				if (mHotList.size() > 2) {
					map = mHotList.get(2);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("music", map.get("music").toString());
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.onlineFirstHotLay4:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineHotMenuContentActivity.class);
				map = new HashMap<String, Object>();
				if (mHotList.size() > 3) {
					map = mHotList.get(3);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("music", map.get("music").toString());
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.onlineFirstHotLay5:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineHotMenuContentActivity.class);
				map = new HashMap<String, Object>();
				if (mHotList.size() > 4) {
					map = mHotList.get(4);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("music", map.get("music").toString());
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			case R.id.onlineFirstHotLay6:
				intent = new Intent(OnLineMusicActivity.this,
						OnlineHotMenuContentActivity.class);
				map = new HashMap<String, Object>();
				if (mHotList.size() > 5) {
					map = mHotList.get(5);
					intent.putExtra("index", map.get("index").toString());
					intent.putExtra("music", map.get("music").toString());
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
				break;
			}
		}
	};

	/**
	 * Called from UPDATE_FIVE once mAdList is set, and adds the dots to the row found in
	 * imageView. For three adverts it adds three padded wrappers: the first holds the no drawable
	 * and the other two hold on.
	 */
	private void creatImg() {
		linearLayout1 = (LinearLayout) imageView
				.findViewById(R.id.linearLayout1);
		// one indicator dot per advert, the first one highlighted
		for (int i = 0; i < mAdList.size(); i++) {
			// linearLayout ends up holding the last wrapper, which onItemSelected clears before
			// clearing the whole row.
			linearLayout = new LinearLayout(this);
			ImageView image = new ImageView(this);
			linearLayout.setPadding(5, 5, 5, 5);
			if (i == 0)
				image.setBackgroundResource(R.drawable.no);
			else
				image.setBackgroundResource(R.drawable.on);

			linearLayout.addView(image);

			linearLayout1.addView(linearLayout);
		}
	}

	/**
	 * Binds the advert list to the gallery. UPDATE_FIVE calls it after creatImg, once mAdList is
	 * set.
	 */
	public void prepare() {
		mGallery = (Gallery) imageView.findViewById(R.id.home_gallery);
		mGalleryAdapter = new GalleryAdapter(this, mAdList);
		mGallery.setAdapter(mGalleryAdapter);
		// Tapping an advert opens its content screen, passing the entry's id as a string.
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(OnLineMusicActivity.this,
						OnlineAdvContentActivity.class);
				// position is used as an index into mAdList, so gallery positions and list indexes
				// must match.
				intent.putExtra("id",
						mAdList.get(position).get("id").toString());
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
			}
		});
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection discards all dots and rebuilds them instead of toggling two, so
				// the dot count always follows mAdList.size().
				linearLayout.removeAllViews();
				linearLayout1.removeAllViews();
				// rebuild the indicator dots, highlighting the selected advert
				for (int i = 0; i < mAdList.size(); i++) {
					linearLayout = new LinearLayout(OnLineMusicActivity.this);
					ImageView image = new ImageView(OnLineMusicActivity.this);
					linearLayout.setPadding(5, 5, 5, 5);

					// Example: selecting position 1 of three adverts gives the drawables on, no,
					// on, from left to right.
					if (i == position)
						image.setBackgroundResource(R.drawable.no);
					else
						image.setBackgroundResource(R.drawable.on);

					linearLayout.addView(image);

					linearLayout1.addView(linearLayout);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void initDate() {
		mPlayerList = new ArrayList<HashMap<String, Object>>();
		String[] keys = new String[] { "listener", "singer" };// 显示的Map key
		// The display arguments pair up by position: listener with R.id.count, singer with
		// R.id.playerName and icon_url with R.id.face. icon_singer_default and horizontall_list
		// are the last two arguments.
		mAdapter = new LoaderAdapter(this, mPlayerList, // map数据源
				new int[] { R.id.count, R.id.playerName }, keys,
				new String[] { "icon_url" }, // 从map关联的图片地址或者为空
				new int[] { R.id.face },
				R.drawable.icon_singer_default, R.layout.horizontall_list);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	/**
	 * Registers names that getListAtFirstPage later looks up with GlobalValue.getUrl. initSDAddr
	 * runs before any URL is added.
	 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("main", "http://www.songsite.example/mobile_api/main.php");
		GlobalValue.addUrl("adv_list", "http://www.songsite.example/mobile_api/adv_list.php");
	}

	/**
	 * Wraps a code in a fresh Message. handler.sendMessage queues it for the handler's thread, so
	 * the worker never touches views itself.
	 */
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so with the
	 * no-argument constructor it handles messages on that thread's looper.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			// Stops the mask first, then fills the song rows, album tiles, new-song rows, singer
			// strip and group tiles, in that order.
			case UPDATE_DATA:
				mLoadMask.stopLoad();
				map = new HashMap<String, Object>();
				// Example: with three songs, rows 1 to 3 are filled from entries 0 to 2, and rows
				// 4 and 5 stay as laid out.
				map = mMusicList.size() > 0 ? mMusicList.get(0) : null;
				// Each row is bound inside its own try with an empty catch. A row whose map lacks
				// a field stops at that field, and the next row is still bound. A row past the end
				// of a short list gets a null map and keeps its layout text.
				try {
					special_name1.setText(map.get("name").toString());
					countTxt1.setText(map.get("listener").toString());
					playerName1.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							imag1, false, R.drawable.icon_music_default);
					// lan was stored by getString, so it is compared as a String. Any value other
					// than "3366" clears the badge.
					if (map.get("lan").equals("3366"))
						isRed1.setText("藏");
					else
						isRed1.setText("");
				} catch (Exception e) {
				}
				map = mMusicList.size() > 1 ? mMusicList.get(1) : null;
				try {
					special_name2.setText(map.get("name").toString());
					countTxt2.setText(map.get("listener").toString());
					playerName2.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							imag2, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed2.setText("藏");
					else
						isRed2.setText("");
				} catch (Exception e) {
				}
				map = mMusicList.size() > 2 ? mMusicList.get(2) : null;
				try {
					special_name3.setText(map.get("name").toString());
					countTxt3.setText(map.get("listener").toString());
					playerName3.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							imag3, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed3.setText("藏");
					else
						isRed3.setText("");
				} catch (Exception e) {
				}
				map = mMusicList.size() > 3 ? mMusicList.get(3) : null;
				try {
					special_name4.setText(map.get("name").toString());
					countTxt4.setText(map.get("listener").toString());
					playerName4.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							imag4, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed4.setText("藏");
					else
						isRed4.setText("");
				} catch (Exception e) {
				}
				map = mMusicList.size() > 4 ? mMusicList.get(4) : null;
				try {
					special_name5.setText(map.get("name").toString());
					countTxt5.setText(map.get("listener").toString());
					playerName5.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							imag5, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed5.setText("藏");
					else
						isRed5.setText("");
				} catch (Exception e) {
				}

				// Album tiles have no badge, and the title is shown wrapped in << and >>.
				map = new HashMap<String, Object>();
				map = mAlbumList.size() > 0 ? mAlbumList.get(0) : null;
				try {
					lay1playerName1.setText(map.get("singer").toString());
					lay1countTxt1.setText(map.get("listener").toString());
					album1.setText("<<" + map.get("album").toString() + ">>");
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay1Img1, false, R.drawable.icon_album_default);
				} catch (Exception e) {
				}
				map = mAlbumList.size() > 1 ? mAlbumList.get(1) : null;
				try {
					lay1playerName2.setText(map.get("singer").toString());
					lay1countTxt2.setText(map.get("listener").toString());
					album2.setText("<<" + map.get("album").toString() + ">>");
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay1Img2, false, R.drawable.icon_album_default);
				} catch (Exception e) {
				}
				map = mAlbumList.size() > 2 ? mAlbumList.get(2) : null;
				try {
					lay1playerName3.setText(map.get("singer").toString());
					lay1countTxt3.setText(map.get("listener").toString());
					album3.setText("<<" + map.get("album").toString() + ">>");
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay1Img3, false, R.drawable.icon_album_default);
				} catch (Exception e) {
				}
				map = mAlbumList.size() > 3 ? mAlbumList.get(3) : null;
				try {
					lay1playerName4.setText(map.get("singer").toString());
					lay1countTxt4.setText(map.get("listener").toString());
					album4.setText("<<" + map.get("album").toString() + ">>");
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay1Img4, false, R.drawable.icon_album_default);
				} catch (Exception e) {
				}
				map = mAlbumList.size() > 4 ? mAlbumList.get(4) : null;
				try {
					lay1playerName5.setText(map.get("singer").toString());
					lay1countTxt5.setText(map.get("listener").toString());
					album5.setText("<<" + map.get("album").toString() + ">>");
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay1Img5, false, R.drawable.icon_album_default);
				} catch (Exception e) {
				}
				map = mAlbumList.size() > 5 ? mAlbumList.get(5) : null;
				try {
					lay1playerName6.setText(map.get("singer").toString());
					lay1countTxt6.setText(map.get("listener").toString());
					album6.setText("<<" + map.get("album").toString() + ">>");
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay1Img6, false, R.drawable.icon_album_default);
				} catch (Exception e) {
				}

				// New-song rows repeat the song-row steps with the lay3 views and mNewList.
				map = new HashMap<String, Object>();
				map = mNewList.size() > 0 ? mNewList.get(0) : null;
				try {
					lay3special_name1.setText(map.get("name").toString());
					lay3countTxt1.setText(map.get("listener").toString());
					lay3playerName1.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay3Img1, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed1lay3.setText("藏");
					else
						isRed1lay3.setText("");
				} catch (Exception e) {
				}
				map = mNewList.size() > 1 ? mNewList.get(1) : null;
				try {
					lay3special_name2.setText(map.get("name").toString());
					lay3countTxt2.setText(map.get("listener").toString());
					lay3playerName2.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay3Img2, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed2lay3.setText("藏");
					else
						isRed2lay3.setText("");
				} catch (Exception e) {
				}
				map = mNewList.size() > 2 ? mNewList.get(2) : null;
				try {
					lay3special_name3.setText(map.get("name").toString());
					lay3countTxt3.setText(map.get("listener").toString());
					lay3playerName3.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay3Img3, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed3lay3.setText("藏");
					else
						isRed3lay3.setText("");
				} catch (Exception e) {
				}
				map = mNewList.size() > 3 ? mNewList.get(3) : null;
				try {
					lay3special_name4.setText(map.get("name").toString());
					lay3countTxt4.setText(map.get("listener").toString());
					lay3playerName4.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay3Img4, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed4lay3.setText("藏");
					else
						isRed4lay3.setText("");
				} catch (Exception e) {
				}
				map = mNewList.size() > 4 ? mNewList.get(4) : null;
				try {
					lay3special_name5.setText(map.get("name").toString());
					lay3countTxt5.setText(map.get("listener").toString());
					lay3playerName5.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay3Img5, false, R.drawable.icon_music_default);
					if (map.get("lan").equals("3366"))
						isRed5lay3.setText("藏");
					else
						isRed5lay3.setText("");
				} catch (Exception e) {
				}
				// The singer strip is refreshed between the new-song rows and the group tiles.
				// Unlike the row bindings, this call is not inside a try.
				updateArrayList();

				map = new HashMap<String, Object>();
				try {
					// The first group tile calls get(0) without a size check; on an empty list the
					// IndexOutOfBoundsException is caught by the same empty catch.
					map = mHotList.get(0);
					lay4MusicName1.setText(map.get("music").toString());
					lay4countTxt1.setText(map.get("listener").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay4Img1, false, R.drawable.icon_music_default);
				} catch (Exception e) {
				}
				// From here on each group tile uses the same size-guarded pattern as the earlier
				// sections.
				map = mHotList.size() > 1 ? mHotList.get(1) : null;
				try {
					lay4MusicName2.setText(map.get("music").toString());
					lay4countTxt2.setText(map.get("listener").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay4Img2, false, R.drawable.icon_music_default);
				} catch (Exception e) {
				}

				map = mHotList.size() > 2 ? mHotList.get(2) : null;
				try {
					lay4MusicName3.setText(map.get("music").toString());
					lay4countTxt3.setText(map.get("listener").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay4Img3, false, R.drawable.icon_music_default);
				} catch (Exception e) {
				}
				map = mHotList.size() > 3 ? mHotList.get(3) : null;
				try {
					lay4MusicName4.setText(map.get("music").toString());
					lay4countTxt4.setText(map.get("listener").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay4Img4, false, R.drawable.icon_music_default);
				} catch (Exception e) {
				}
				map = mHotList.size() > 4 ? mHotList.get(4) : null;
				try {
					lay4MusicName5.setText(map.get("music").toString());
					lay4countTxt5.setText(map.get("listener").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay4Img5, false, R.drawable.icon_music_default);
				} catch (Exception e) {
				}
				map = mHotList.size() > 5 ? mHotList.get(5) : null;
				try {
					lay4MusicName6.setText(map.get("music").toString());
					lay4countTxt6.setText(map.get("listener").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),
							lay4Img6, false, R.drawable.icon_music_default);
				} catch (Exception e) {
				}

				break;
			// creatImg adds the dots before prepare binds the gallery; the gallery's selection
			// listener then rebuilds the dots on each selection.
			case UPDATE_FIVE:
				creatImg();
				prepare();
				break;
			// Also reached when the advert request fails after UPDATE_DATA, so the toast can
			// appear over a page that is already filled.
			case LOAD_FAIL:
				mLoadMask.stopLoad();
				Toast.makeText(OnLineMusicActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			// The base Handler.handleMessage does nothing, so this call adds no behaviour.
			super.handleMessage(msg);
		}
	};

	/**
	 * Appends every singer entry to the strip's list and tells the adapter the data changed. It
	 * adds and never clears, so each call grows mPlayerList by mList.size(). For example, eight
	 * singers give eight strip items after one UPDATE_DATA.
	 */
	private void updateArrayList() {
		if (mPlayerList != null) {
			int count = mList.size();
			for (int i = 0; i < count; i++) {
				mPlayerList.add(mList.get(i));
			}
		}
		// Runs even when mPlayerList is null, because it is outside the check.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The worker keeps the network calls off the main thread. The lists are created fresh here
	 * before parsing. The page message is sent before the advert request, so the main content
	 * shows without waiting for adverts. Any exception is printed and ends the run with LOAD_FAIL,
	 * so the messages after it are never sent.
	 */
	protected Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Each list is replaced by a new empty one. A reply that parses only in part
				// leaves the earlier lists filled and the later ones empty or partial, with no
				// UPDATE_DATA sent.
				mList = new ArrayList<HashMap<String, Object>>();
				mMusicList = new ArrayList<HashMap<String, Object>>();
				mAlbumList = new ArrayList<HashMap<String, Object>>();
				mNewList = new ArrayList<HashMap<String, Object>>();
				mHotList = new ArrayList<HashMap<String, Object>>();
				// Blocks this thread for the POST and the parsing. A JSONException here skips both
				// UPDATE_DATA and the advert request.
				getListAtFirstPage();
				sendMessage(UPDATE_DATA);

				String[] key = new String[] { "id", "mid", "state", "icon_url",
						"code" };
				mAdList = new ArrayList<HashMap<String, Object>>();
				// getListAdv's result replaces the empty list. It must be assigned before
				// UPDATE_FIVE is sent, because creatImg and prepare read mAdList.
				mAdList = serverAccess.getListAdv("1", key);
				sendMessage(UPDATE_FIVE);
			} catch (Exception e) {
				// The exception is only printed; LOAD_FAIL then stops the mask and shows a toast.
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	/**
	 * Posts index=0 to the "main" URL and parses the reply. An empty reply leaves all five lists
	 * empty without error. Otherwise the reply must be a JSON object holding the arrays singer,
	 * music, album, new and group. A missing array or key throws JSONException, which ends the
	 * worker run with LOAD_FAIL.
	 */
	public void getListAtFirstPage() throws JSONException {
		// key and key1 are parallel arrays that give the single form field index=0.
		String[] key = new String[] { "index" };
		String[] key1 = new String[] { "0" };
		String res = "";

		res = mPostAccess.sendPostData(key, key1, GlobalValue.getUrl("main"));
		// A non-empty reply that is not a JSON object throws JSONException from the JSONObject
		// constructor.
		if (!res.equals("")) {
			// The reply is parsed once per array. All five arrays are fetched before any list is
			// filled, so a missing array leaves every list empty.
			JSONArray jsonArray1 = new JSONObject(res).getJSONArray("singer");
			JSONArray jsonArray2 = new JSONObject(res).getJSONArray("music");
			JSONArray jsonArray3 = new JSONObject(res).getJSONArray("album");
			JSONArray jsonArray4 = new JSONObject(res).getJSONArray("new");
			JSONArray jsonArray5 = new JSONObject(res).getJSONArray("group");

			// Each element becomes one HashMap of string values, kept in array order, so tile N
			// matches element N-1 of its array.
			for (int i = 0; i < jsonArray1.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// opt returns the raw element. A non-object element makes the cast throw
				// ClassCastException, which the catch in run also handles.
				JSONObject temp = (JSONObject) jsonArray1.opt(i);

				for (int j = 0; j < keyPlayer.length; j++) {
					// getString throws JSONException for a missing key and turns non-string values
					// into text, so a numeric listener of 1200 is stored as "1200".
					map.put(keyPlayer[j], temp.getString(keyPlayer[j]));

				}
				mList.add(map);
			}
			// Every song element must carry all nine keyMusic fields for the load to succeed.
			for (int i = 0; i < jsonArray2.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject temp = (JSONObject) jsonArray2.opt(i);

				for (int j = 0; j < keyMusic.length; j++) {
					if (keyMusic[j].equals("album"))
						map.put(keyMusic[j], "");
					else
						map.put(keyMusic[j], temp.getString(keyMusic[j]));

				}
				mMusicList.add(map);
			}

			// Every album element must carry all six keyAlbum fields; the album value is stored
			// without decoration.
			for (int i = 0; i < jsonArray3.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject temp = (JSONObject) jsonArray3.opt(i);

				for (int j = 0; j < keyAlbum.length; j++) {
					map.put(keyAlbum[j], temp.getString(keyAlbum[j]));
				}
				mAlbumList.add(map);
			}
			// Every new-song element must carry all nine keyNew fields.
			for (int i = 0; i < jsonArray4.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject temp = (JSONObject) jsonArray4.opt(i);

				for (int j = 0; j < keyNew.length; j++) {
					if (keyNew[j].equals("album"))
						map.put(keyNew[j], "");
					else
						map.put(keyNew[j], temp.getString(keyNew[j]));
				}
				mNewList.add(map);
			}

			// Group elements fill mHotList, the source of the group tiles and their clicks.
			for (int i = 0; i < jsonArray5.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject temp = (JSONObject) jsonArray5.opt(i);

				for (int j = 0; j < keyGroup.length; j++) {
					map.put(keyGroup[j], temp.getString(keyGroup[j]));
				}
				mHotList.add(map);
			}
		}

	}

	// 当换页的时候改变小圆点的background
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Position 0, 1 or 2 gives that page's dot the on drawable and the other two the no
		 * drawable; any other position changes nothing.
		 */
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.on));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				break;
			case 1:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.on));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				break;
			case 2:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.on));
				break;

			}

		}
	}

}
