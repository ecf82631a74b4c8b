/*
 * Shows six song-chart panels and opens a category screen when one is tapped. onCreate binds the
 * panels and their name labels, shows a loading mask and starts a background thread. That thread
 * posts once to the "charts_list" URL and parses six JSON arrays into lists of maps keyed by
 * "name". It then messages the handler, which runs on the main thread, stops the mask, and either
 * fills the first three names of each panel or shows a network toast. Tapping a panel starts
 * OnlineOrderContentActivity with a title and an index string.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.adapter.adapt;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.PostAccess;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线点歌
 */
public class OnlineOrderActivity extends Activity {
	private ListView listView;
	/**
	 * The six lists are written by accThread in getOrderList and read by the handler only after a
	 * message arrives. Each stays null until a successful response assigns it.
	 */
	private ArrayList<HashMap<String, Object>> mOrderListOne;
	private ArrayList<HashMap<String, Object>> mOrderListTwo;
	private ArrayList<HashMap<String, Object>> mOrderListThree;
	private ArrayList<HashMap<String, Object>> mOrderListFour;
	private ArrayList<HashMap<String, Object>> mOrderListFive;
	private ArrayList<HashMap<String, Object>> mOrderListSix;
	private adapt mAdapter;
	private ServerAccess serverAccess;
	private LoadMask mLoadMask;

	private Thread accThread;
	private RelativeLayout lay01;
	private RelativeLayout lay02;
	private RelativeLayout lay03;
	private RelativeLayout lay04;
	private RelativeLayout lay05;
	private RelativeLayout lay06;
	private TextView oneNameLay1;
	private TextView twoNameLay1;
	private TextView threeNameLay1;
	private TextView oneNameLay2;
	private TextView twoNameLay2;
	private TextView threeNameLay2;
	private TextView oneNameLay3;
	private TextView twoNameLay3;
	private TextView threeNameLay3;
	private TextView oneNameLay4;
	private TextView twoNameLay4;
	private TextView threeNameLay4;
	private TextView oneNameLay5;
	private TextView twoNameLay5;
	private TextView threeNameLay5;
	private TextView oneNameLay6;
	private TextView twoNameLay6;
	private TextView threeNameLay6;
	
	/**
	 * The handler switches on msg.what, so these codes must stay distinct. UPDATE_ONE refreshes
	 * all six panels at once, not only the first.
	 */
	private final int UPDATE_ONE = 0;
	private final int UPDATE_TWO = 1;
	private final int UPDATE_THREE = 2;
	private final int UPDATE_FOUR = 3;
	private final int UPDATE_FIVE = 4;
	private final int UPDATE_SIX = 6;
	private final int LOAD_FAIL = 5;

	/**
	 * Each panel id maps to a fixed title and an index from "0" to "5", passed as strings; lay03,
	 * for example, sends "藏族弹唱" and "2".
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lay01://流行歌曲
				Intent intent01 = new Intent(OnlineOrderActivity.this,OnlineOrderContentActivity.class);
				intent01.putExtra("titleName", "流行歌曲");
				intent01.putExtra("index", "0");
				startActivity(intent01);
				break;
			case R.id.lay02://经典歌曲
				Intent intent02 = new Intent(OnlineOrderActivity.this,OnlineOrderContentActivity.class);
				intent02.putExtra("titleName", "经典歌曲");
				intent02.putExtra("index", "1");
				startActivity(intent02);
				break;
			case R.id.lay03://藏族弹唱 
				Intent intent03 = new Intent(OnlineOrderActivity.this,OnlineOrderContentActivity.class);
				intent03.putExtra("titleName", "藏族弹唱");
				intent03.putExtra("index", "2");
				startActivity(intent03);
				break;
			case R.id.lay04://藏族舞曲
				Intent intent04 = new Intent(OnlineOrderActivity.this,OnlineOrderContentActivity.class);
				intent04.putExtra("titleName", "藏族舞曲");
				intent04.putExtra("index", "3");
				startActivity(intent04);
				break;
			case R.id.lay05://随便听听
				Intent intent05 = new Intent(OnlineOrderActivity.this,OnlineOrderContentActivity.class);
				intent05.putExtra("titleName", "随便听听");
				intent05.putExtra("index", "4");
				startActivity(intent05);
				break;
			case R.id.lay06://百度热歌
				Intent intent06 = new Intent(OnlineOrderActivity.this,OnlineOrderContentActivity.class);
				intent06.putExtra("titleName", "百度热歌");
				intent06.putExtra("index", "5");
				startActivity(intent06);
				break;
			}
			// This runs after the switch, so the transition is set for every click, including an
			// id that matches no case.
			TabHostAnim.set(R.anim.right_in, R.anim.no_move);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_order_lay);

		init();// 加载布局
		initGlobalValue();

		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		
		accThread = new Thread(runnable);
		accThread.start();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		serverAccess = new ServerAccess(this);
		lay01 = (RelativeLayout) findViewById(R.id.lay01);
		lay02 = (RelativeLayout) findViewById(R.id.lay02);
		lay03 = (RelativeLayout) findViewById(R.id.lay03);
		lay04 = (RelativeLayout) findViewById(R.id.lay04);
		lay05 = (RelativeLayout) findViewById(R.id.lay05);
		lay06 = (RelativeLayout) findViewById(R.id.lay06);
		
		lay01.setOnClickListener(onClickListener);
		lay02.setOnClickListener(onClickListener);
		lay03.setOnClickListener(onClickListener);
		lay04.setOnClickListener(onClickListener);
		lay05.setOnClickListener(onClickListener);
		lay06.setOnClickListener(onClickListener);
		
		oneNameLay1 = (TextView) findViewById(R.id.oneNameLay1);
		twoNameLay1 = (TextView) findViewById(R.id.twoNameLay1);
		// This label's id, threeName3Lay1, does not follow the pattern of the other seventeen, so
		// it must match the layout exactly as written.
		threeNameLay1 = (TextView) findViewById(R.id.threeName3Lay1);
		oneNameLay2 = (TextView) findViewById(R.id.oneNameLay2);
		twoNameLay2 = (TextView) findViewById(R.id.twoNameLay2);
		threeNameLay2 = (TextView) findViewById(R.id.threeNameLay2);
		oneNameLay3 = (TextView) findViewById(R.id.oneNameLay3);
		twoNameLay3 = (TextView) findViewById(R.id.twoNameLay3);
		threeNameLay3 = (TextView) findViewById(R.id.threeNameLay3);
		oneNameLay4 = (TextView) findViewById(R.id.oneNameLay4);
		twoNameLay4 = (TextView) findViewById(R.id.twoNameLay4);
		threeNameLay4 = (TextView) findViewById(R.id.threeNameLay4);
		oneNameLay5 = (TextView) findViewById(R.id.oneNameLay5);
		twoNameLay5 = (TextView) findViewById(R.id.twoNameLay5);
		threeNameLay5 = (TextView) findViewById(R.id.threeNameLay5);
		oneNameLay6 = (TextView) findViewById(R.id.oneNameLay6);
		twoNameLay6 = (TextView) findViewById(R.id.twoNameLay6);
		threeNameLay6 = (TextView) findViewById(R.id.threeNameLay6);
	}

	protected Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Only the "name" field of each chart entry is copied. Adding keys here makes
				// getOrderList store them too, and getString fails if any entry lacks one.
				String[] keys = new String[] { "name" };
				getOrderList(keys);
				// This is sent only if getOrderList returns normally. On any exception LOAD_FAIL
				// is sent instead.
				sendMessage(UPDATE_ONE);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	/**
	 * Created in a field initializer, this handler binds to the looper of the thread that builds
	 * the activity (the main thread). That is why setText and Toast are reached from the worker
	 * only through sendMessage.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_ONE:
				mLoadMask.stopLoad();
				// Each block reads positions 0, 1 and 2. With a two-entry list, labels one and two
				// are set, then get(2) throws IndexOutOfBoundsException, the empty catch swallows
				// it, and the third label keeps its layout text. If all lists are null because the
				// response was null, every block is skipped and the mask closes with no toast.
				if (mOrderListOne != null) {
					try {
						// The new map is replaced on the next line; only the list entries are
						// actually read.
						HashMap<String, Object> mapOne = new HashMap<String, Object>();
						mapOne = mOrderListOne.get(0);
						if(mapOne != null){
							// A missing "name" makes get return null, and toString then throws
							// NullPointerException, which ends this panel's block early.
							oneNameLay1.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListOne.get(1);
						if(mapOne != null){
							twoNameLay1.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListOne.get(2);
						if(mapOne != null){
							threeNameLay1.setText(mapOne.get("name")
									.toString());
						}
					} catch (Exception e) {

					}
				}
				// Each panel has its own try, so a short or malformed list in one panel does not
				// stop the panels after it.
				if (mOrderListTwo != null) {
					try {
						HashMap<String, Object> mapOne = new HashMap<String, Object>();
						mapOne = mOrderListTwo.get(0);
						if(mapOne != null){
							oneNameLay2.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListTwo.get(1);
						if(mapOne != null){
							twoNameLay2.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListTwo.get(2);
						if(mapOne != null){
							threeNameLay2.setText(mapOne.get("name")
									.toString());
						}
					} catch (Exception e) {

					}
				}
				if (mOrderListThree!= null) {
					try {
						HashMap<String, Object> mapOne = new HashMap<String, Object>();
						mapOne = mOrderListThree.get(0);
						if(mapOne!=null){
							oneNameLay3.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListThree.get(1);
						if(mapOne != null){
							twoNameLay3.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListThree.get(2);
						if(mapOne != null){
							threeNameLay3.setText(mapOne.get("name")
									.toString());
						}
					} catch (Exception e) {

					}
				}
				if (mOrderListFour != null) {
					try {
						HashMap<String, Object> mapOne = new HashMap<String, Object>();
						mapOne = mOrderListFour.get(0);
						if(mapOne != null){
							oneNameLay4.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListFour.get(1);
						if(mapOne!=null){
							twoNameLay4.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListFour.get(2);
						if(mapOne != null){
							threeNameLay4.setText(mapOne.get("name")
									.toString());
						}
					} catch (Exception e) {

					}
				}
				if (mOrderListFive != null) {
					try {
						HashMap<String, Object> mapOne = new HashMap<String, Object>();
						mapOne = mOrderListFive.get(0);
						if(mapOne!=null){
							oneNameLay5.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListFive.get(1);
						if(mapOne!=null){
							twoNameLay5.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListFive.get(2);
						if(mapOne!=null){
							threeNameLay5.setText(mapOne.get("name")
									.toString());
						}
					} catch (Exception e) {

					}
				}
				if (mOrderListSix!= null) {
					try {
						HashMap<String, Object> mapOne = new HashMap<String, Object>();
						mapOne = mOrderListSix.get(0);
						if(mapOne!=null){
							oneNameLay6.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListSix.get(1);
						if(mapOne!=null){
							twoNameLay6.setText(mapOne.get("name")
									.toString());
						}
						mapOne = mOrderListSix.get(2);
						if(mapOne!=null){
							threeNameLay6.setText(mapOne.get("name")
									.toString());
						}
					} catch (Exception e) {

					}
				}
				break;
			// LOAD_FAIL covers any exception from the worker, including JSON parse errors, not
			// only network failures.
			case LOAD_FAIL:
				mLoadMask.stopLoad();
				Toast.makeText(OnlineOrderActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * 发送消息
	 * 
	 * @param i
	 */
	private void sendMessage(int i) {
		// Only what is set, so the message carries no data. The handler reads the shared list
		// fields directly, and calling this from the worker thread is how it hands work to the
		// main thread.
		Message msg = new Message();
		msg.what = i;
		handler.sendMessage(msg);
	}
	
	/**
	 * The key "charts_list" must match the one getOrderList passes to GlobalValue.getUrl.
	 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("charts_list", "http://charts.example/mobile_api/charts_list.php");
	}

	/**
	 * 获取排行榜列表
	 * 
	 * @param keys
	 * @throws JSONException 
	 */
	public void getOrderList(String[] keys) throws JSONException {
		// Posts a single parameter, index=0, and gets back one JSON object holding all six charts.
		PostAccess mPostAccess = new PostAccess();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String resultJson = mPostAccess.sendPostData(
				new String[] { "index" }, new String[] { "0"},
				 GlobalValue.getUrl("charts_list"));
		// A null result skips all parsing and returns normally. The runnable then still sends
		// UPDATE_ONE, with every list left as it was.
		if (resultJson != null) {
			// Each section parses resultJson afresh. getJSONArray throws JSONException when its
			// key is missing or not an array, which aborts the remaining sections. Lists filled
			// before that point keep their new data, later ones keep their old value, and the
			// runnable sends LOAD_FAIL, so nothing is shown.
			JSONObject sonObject = new JSONObject(resultJson);
			JSONArray array = sonObject.getJSONArray("charts_34");
			// The list is replaced before it is filled, so the handler never sees entries from an
			// earlier load mixed in.
			mOrderListOne = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// An element that is not a JSON object makes this cast throw ClassCastException.
				// The runnable's catch turns that into LOAD_FAIL as well.
				JSONObject sonObj = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					// getString returns the value in string form, so a numeric name is stored as
					// text.
					map.put(keys[j], sonObj.getString(keys[j]));
				}
				mOrderListOne.add(map);
			}
			// The remaining sections follow the same pattern: charts_35 fills list two (panel
			// lay02), charts_19 list three, charts_20 list four, charts_00 list five and charts_37
			// list six.
			JSONObject sonObject1 = new JSONObject(resultJson);
			JSONArray array1 = sonObject1.getJSONArray("charts_35");
			mOrderListTwo = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array1.length(); i++) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				JSONObject sonObj1 = (JSONObject) array1.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map1.put(keys[j], sonObj1.getString(keys[j]));
				}
				mOrderListTwo.add(map1);
			}
			JSONObject sonObject2 = new JSONObject(resultJson);
			JSONArray array2 = sonObject2.getJSONArray("charts_19");
			mOrderListThree = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array2.length(); i++) {
				HashMap<String, Object> map2 = new HashMap<String, Object>();
				JSONObject sonObj2 = (JSONObject) array2.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map2.put(keys[j], sonObj2.getString(keys[j]));
				}
				mOrderListThree.add(map2);
			}
			JSONObject sonObject3 = new JSONObject(resultJson);
			JSONArray array3 = sonObject3.getJSONArray("charts_20");
			mOrderListFour = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array3.length(); i++) {
				HashMap<String, Object> map3 = new HashMap<String, Object>();
				JSONObject sonObj3 = (JSONObject) array3.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map3.put(keys[j], sonObj3.getString(keys[j]));
				}
				mOrderListFour.add(map3);
			}
			JSONObject sonObject4 = new JSONObject(resultJson);
			JSONArray array4 = sonObject4.getJSONArray("charts_00");
			mOrderListFive = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array4.length(); i++) {
				HashMap<String, Object> map4 = new HashMap<String, Object>();
				JSONObject sonObj4 = (JSONObject) array4.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map4.put(keys[j], sonObj4.getString(keys[j]));
				}
				mOrderListFive.add(map4);
			}
			JSONObject sonObject5 = new JSONObject(resultJson);
			// This is the last array read, so it fills only if all five earlier keys parsed
			// without error.
			JSONArray array5 = sonObject5.getJSONArray("charts_37");
			mOrderListSix = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array5.length(); i++) {
				HashMap<String, Object> map5 = new HashMap<String, Object>();
				JSONObject sonObj5 = (JSONObject) array5.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map5.put(keys[j], sonObj5.getString(keys[j]));
				}
				mOrderListSix.add(map5);
			}
		}
	}
}
