/*
 * Wraps a remote music service behind blocking calls that post form fields through one PostAccess
 * instance and turn each JSON reply into plain Java data, mostly lists of string maps. Nearly
 * every list method takes the same path. It builds parallel column and value arrays and posts them
 * either to a URL looked up by key through GlobalValue.getUrl or to a fixed address. It then reads
 * one named JSONArray from the reply and copies only the caller's chosen keys from each element
 * into a HashMap. Some methods rewrite the album key by blanking it, wrapping it in 《》 or
 * stripping that wrapping again, so album lists and album-track lookups depend on each other.
 * Static fields hold session values (uid, loginType, nickname) that the collection and feedback
 * calls read, and two methods instead send asynchronous GET requests whose results arrive through
 * a caller-supplied handler.
 */
package com.syterio.snowmusic.player.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are cheap and stateless apart from their PostAccess, but every public static field is
 * shared across all instances and threads.
 */
public class ServerAccess {
	

	public static boolean AddOneMusicToMenu = false;
	public static HashMap<String, Object> musicMap = new HashMap<>();
	/**
	 * The string constants below play two roles: some are keys handed to GlobalValue.getUrl to
	 * pick an endpoint, others are POST field names or JSON member names read from replies, and a
	 * value such as ALBUM or MUSIC serves as both a request key and an array name.
	 */
	public final static String APP_LIST = "app_list";
	public final static String PRO = "pro";
	public final static String PRO_MAX= "pro_max";
	public final static String GETSINGERID = "getSingerId";
	public final static String GETALBUMID = "getAlbumId";

	public final static String ADV_LIST = "adv_list";
	public final static String FILE_URL = "file_url";
	public final static String LAN = "lan";
	public final static String ICON_URL = "icon_url";
	public final static String ADV_MUSIC_LIST = "adv_music_list";

	
	public final static String ID = "id";
	public final static String ARTIST_ID = "artist_id";

	public final static String MUSIC_FILE = "music_file";

	public final static String LOGIN = "login";
	public final static String CODE = "code";

	public final static String GROUP = "group";

	public final static String MUSIC = "music";
	
	public final static String ALBUM = "album";

	public final static String NEW = "new";

	public final static String INDEX = "index";
	public final static String SINGER = "singer";
	public final static String FILE = "file";
	public final static String MUSIC_NAME = "name";
	public final static String URL = "url";
	public final static String UPDATE = "update";

	/**
	 * Posted as the "uid" field by the add and remove collection calls and by addIdea; the login
	 * method does not set it, so callers must store it themselves.
	 */
	public static long uid = 0;

	/**
	 * Sent as the "type" field on collection add and remove; getConllect also reads it to choose
	 * its endpoint, switching only when it equals 1.
	 */
	public static int loginType = 0;
	public static String code = "";
	public static String number = "";
	/**
	 * Sent as the "name" field of addIdea, so it must be filled before feedback is posted or an
	 * empty name goes out.
	 */
	public static String nickname = "";
	public final static String FACEDRAWABLE = "facedrawble";
	public static String activityName = "";
	public final static String PUSH = "push";
	public final static String FACE = "face";
	
	public final static String FLOW = "flow";

	public final static String SET_TIME = "set_time";
	public final static String SET_STOP_TIME = "set_stop_time";
	public final static String SET_WIFI = "set_wifi";

	public final static String MAIN = "main";
	public final static String PLAYINGANDDOWNLODE = "playinganddowlode";

	public final static String CONTENT = "content";

	public final static String MID = "mid";
	public final static String STATE = "state";
	public final static String PAGE = "page";

	public final static String SEARCH = "search";

	public  static int netListCount = 0;
	public final static String LISTENER = "listener";
	public final static String NUMBER = "number";
	public final static String NICKNAME = "nickname";
	public final static String PASSWORD = "password";
	public final static String UID = "uid";
	
	/**
	 * Every blocking request in this class goes through this one sender; none of the methods here
	 * catch its failures except getAlbum.
	 */
	private PostAccess mPostAccess;
	public final static String USER_ID = "UserID";

	
	/**
	 * Fixed endpoints used directly instead of being resolved through GlobalValue.getUrl, so
	 * changing the server host means editing these as well as the lookup table.
	 */
	private final String ONLINE_ADD_CONLLECT = "http://www.tunebox.example/mobile_api/add_conllect.php";
	private final String ONLINE_DEL_CONLLECT = "http://www.tunebox.example/mobile_api/del_conllect.php";
	private final String ONLINE_CONLLECT_LIST = "http://www.tunebox.example/mobile_api/conllect_list.php";
	private final String ONLINE_APP_MSG = "http://www.tunebox.example/mobile_manager/index.php/Public/android_version";
	private final String ONLINE_ADVICES = "http://www.tunebox.example/mobile_api/advices.php";
	private final String ONLINE_LRC = "http://www.tunebox.example/mobile_api/music_lrc.php";

	public final static String VIEWS = "views";
	
	public static final String MUSIC_ALBUM = "music_album";
	
	public static final String HOT_MUSIC_LIST = "hot_music_list";
	
	public static final String ALBUM_MUSIC_LIST = "album_music_list";
	public static final String MORE_SINGER = "hot_singer";
	
	public static final String MORE_MUSIC = "more_music";

	public static final String MORE_SPECIAL = "more_special";
	
	public static final String MORE_NEW_MUSIC = "more_new_music";

	public static final String MORE_NEW_MUSIC_MENU = "more_new_music_menu";
	public static final String SINGER_MUSIC_LIST = "singer_music_list";
	public static final String CHARTS_LIST = "charts_list";

	public static final String CHARTS_MUSIC_LIST = "charts_music_list";
	

	public static final String GET_NEWS_INDEX = "Get_News_Index";
	public static final String GET_NEWS_CONTENT = "Get_News_Content";
	public static final String NEWS_TABLE_NAME = "EJa_News";

	public final static String SINGER_LIST = "singer_list";
	public final static String GROUP_LIST = "group_list";
	public final static String GROUP_MUSIC_LIST = "group_music_list";
	/**
	 * Looks only at the Wi-Fi interface, so it returns false on a device that is online through
	 * mobile data alone.
	 */
	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * The context is not kept; each instance only creates its own PostAccess.
	 */
	public ServerAccess(Context context) {
		mPostAccess = new PostAccess();
	}
	
	
	/**
	 * Posts the page number to the hot-music endpoint and reads the "music" array, forcing the
	 * album key to an empty string. For example keys {"name","album"} with element
	 * {"name":"X","album":"Y"} give the map {name=X, album=""}.
	 */
	public ArrayList<HashMap<String, Object>> getHotMusicListOfIndex(String[] keys,int page) throws JSONException{
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "page"};
		String[] value = new String[] {Integer.toString(page)};
		String content = mPostAccess.sendPostData(col, value,GlobalValue.getUrl(HOT_MUSIC_LIST));
		// An empty reply skips parsing, and both branches return the same list, so callers always
		// get a non-null, possibly empty list; a non-empty reply that is missing the array or any
		// requested key throws JSONException from getJSONArray or getString instead.
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				// opt returns the raw element, and the cast assumes every array entry is a JSON
				// object.
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						map.put(keys[j],"");
					}else {
						map.put(keys[j],object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Same request shape as the hot list but against the album endpoint and "album" array; the
	 * album value is wrapped in 《》, so "Blue" becomes "《Blue》".
	 */
	public ArrayList<HashMap<String, Object>> getSpecialListOfIndex(String[] keys,int page) throws JSONException{
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "page"};
		String[] value = new String[] {Integer.toString(page)};
		String content = mPostAccess.sendPostData(col, value,GlobalValue.getUrl(MUSIC_ALBUM));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(ALBUM);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						// This wrapping is what getAlbumMusicList later strips, so the two must
						// keep using the same single-character brackets.
						String albumName = "《" + object.getString(keys[j]) +"》";
						map.put(keys[j], albumName);
					}else {
					map.put(keys[j], object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Fetches one page of tracks for the album identified by index; the album value in each map
	 * comes from the caller's album argument, not from the reply.
	 */
	public ArrayList<HashMap<String, Object>> getAlbumMusicList(String[] keys,
			String index, String singer, int page,String album) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "page", "index" };
		String[] value = new String[] { Integer.toString(page), index };
		String content = mPostAccess.sendPostData(col, value, GlobalValue.getUrl(ALBUM_MUSIC_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						// album is passed with its surrounding 《》 brackets
						map.put(keys[j], album.substring(1,album.length()-1));
					}else {
						map.put(keys[j], object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}
	
	/**
	 * Posts page and index to the singer-list endpoint and copies the requested keys from the
	 * "singer" array unchanged.
	 */
	public ArrayList<HashMap<String, Object>> getSingerListByState(
			String[] keys, String index,int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "page", "index" };
		String[] value = new String[] { Integer.toString(page), index };
		String content = mPostAccess.sendPostData(col, value, GlobalValue.getUrl(SINGER_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(SINGER);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}
	/**
	 * Fetches a page of one singer's tracks by index; the singer key in every map is replaced with
	 * the caller's singer argument and the album key is blanked.
	 */
	public ArrayList<HashMap<String, Object>> getMusicListBySinger(String[] keys, String index,int page,String singer)
			throws JSONException {
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		
		String[] col = { "page", "index" };
		String[] value = new String[] { Integer.toString(page), index };
		String content = mPostAccess.sendPostData(col, value, GlobalValue.getUrl(SINGER_MUSIC_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					
					// The singer check comes first, so if a key equals SINGER it never reaches the
					// album branch; only keys that match neither are read from the reply.
					if (keys[j].equals(SINGER)) {
						map.put(keys[j], singer);
					}else if (keys[j].equals(ALBUM)) {
						map.put(keys[j],"");
					}else {
						map.put(keys[j],object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Posts index "0" to the main endpoint and reads its "music" array with the album blanked; the
	 * following four first-page methods send this same request and each read a different array, so
	 * building a full home screen costs five identical round trips.
	 */
	public ArrayList<HashMap<String, Object>> getMusicListAtFirstPage(
			String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "index" };
		String[] value = new String[] { "0" };
		String content = mPostAccess.sendPostData(col, value,
				GlobalValue.getUrl(MAIN));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						map.put(keys[j],"");
					}else {
						map.put(keys[j],object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads the "album" array from the main reply as-is, so these album names are not wrapped in
	 * 《》 like the ones from getSpecialListOfIndex.
	 */
	public ArrayList<HashMap<String, Object>> getAlbumListAtFirstPage(String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "index" };
		String[] value = new String[] { "0" };
		String content = mPostAccess.sendPostData(col, value,
				GlobalValue.getUrl(MAIN));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(ALBUM);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads the "new" array from the main reply, blanking the album key as the music list does.
	 */
	public ArrayList<HashMap<String, Object>> getNewListAtFirstPage(String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "index" };
		String[] value = new String[] { "0" };
		String content = mPostAccess.sendPostData(col, value,GlobalValue.getUrl(MAIN));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(NEW);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						map.put(keys[j], "");
					}else {
						map.put(keys[j], object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads the "singer" array from the main reply, copying keys unchanged.
	 */
	public ArrayList<HashMap<String, Object>> getPlayerListAtFirstPage(String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "index" };
		String[] value = new String[] { "0" };
		String content = mPostAccess.sendPostData(col, value,GlobalValue.getUrl(MAIN));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(SINGER);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads the "group" array from the main reply, copying keys unchanged.
	 */
	public ArrayList<HashMap<String, Object>> getHotListAtFirstPage(String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "index" };
		String[] value = new String[] { "0" };
		String content = mPostAccess.sendPostData(col, value,GlobalValue.getUrl(MAIN));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(GROUP);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Posts the search text and page to the search endpoint and reads the "album" array, wrapping
	 * each album name in 《》 the same way getSpecialListOfIndex does.
	 */
	public ArrayList<HashMap<String, Object>> getAlbumListAtSearch(
			String[] keys, String content, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "search", "page" };
		String[] value = new String[] { content, Integer.toString(page) };
		String jsonstring = mPostAccess.sendPostData(col, value,
				GlobalValue.getUrl(SEARCH));
		if (!jsonstring.equals("")) {
			JSONArray array = new JSONObject(jsonstring).getJSONArray(ALBUM);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						String albumName = "《" + object.getString(keys[j]) +"》";
						map.put(keys[j], albumName);
					}else {
					map.put(keys[j], object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Same search request as the album search but reads the "music" array with the album key
	 * blanked; each search type is a separate request even for the same text and page.
	 */
	public ArrayList<HashMap<String, Object>> getMusicListAtSearch(
			String[] keys, String content, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "search", "page" };
		String[] value = new String[] { content, Integer.toString(page) };
		String jsonstring = mPostAccess.sendPostData(col, value,
				GlobalValue.getUrl(SEARCH));
		if (!jsonstring.equals("")) {
			JSONArray array = new JSONObject(jsonstring).getJSONArray(MUSIC);

			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						map.put(keys[j],"");
					}else {
						map.put(keys[j],object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Singer search goes to its own fixed address rather than the SEARCH key, with the same
	 * "search" and "page" fields, and reads the "singer" array.
	 */
	public ArrayList<HashMap<String, Object>> getSingerListAtSearch(
			String[] keys, String content, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { "search", "page" };
		String[] value = new String[] { content, Integer.toString(page) };
		String jsonstring = mPostAccess.sendPostData(col, value,
				"http://www.tunebox.example/mobile_api/search_singer.php");
		if (!jsonstring.equals("")) {
			JSONArray array = new JSONObject(jsonstring).getJSONArray(SINGER);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
					
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Requests a verification code for the number and returns the reply's code field; there is no
	 * empty-reply check, so an empty body makes the JSONObject constructor throw JSONException.
	 */
	public String getChecking(String number) throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { "number" },
				new String[] { number }, "http://www.tunebox.example/mobile_api/vcode.php");
		return new JSONObject(content).getString(CODE);
	}

	/**
	 * The returned map always holds "code"; "nickname" and "UserID" are added only when code is
	 * "1". A reply with code "1" but without nickname or userid throws JSONException rather than
	 * returning a partial map.
	 */
	public HashMap<String, Object> login(String number, String password)
			throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { "number",
				"password" }, new String[] { number, password },
				GlobalValue.getUrl(LOGIN));
		HashMap<String, Object> map = new HashMap<>();
		JSONObject object = new JSONObject(content);
		String code = object.getString(CODE);
		// Only this exact string counts as success; any other value, including "0", returns a map
		// with just the code.
		if (code.equals("1")) {
			String nickname = object.getString("nickname");
			String userid = object.getString("userid");
			map.put("nickname", nickname);
			map.put("UserID", userid);
		}
		map.put("code", code);
		return map;
	}

	/**
	 * Posts number, password and code to the registration address and returns the reply's code
	 * field unparsed beyond that; an empty reply throws JSONException.
	 */
	public String register(String number, String password, String authCode) throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { "number",
				"password", "code" }, new String[] { number, password, authCode },
				"http://www.tunebox.example/mobile_api/regist.php");
		return new JSONObject(content).getString(CODE);
	}

	/**
	 * Same fields and return value as register, posted to the password-reset address.
	 */
	public String revampPassword(String number, String password, String authCode)
			throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { "number",
				"password", "code" }, new String[] { number, password, authCode },
				"http://www.tunebox.example/mobile_api/forget.php");
		return new JSONObject(content).getString(CODE);
	}

	/**
	 * Posts index "0" to the charts endpoint and reads one fixed chart array from the reply; the
	 * three methods that follow send the identical request and differ only in the array name they
	 * read.
	 */
	public ArrayList<HashMap<String, Object>> getOrderListTwo(String[] keys)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX },
				new String[] { "0" }, GlobalValue.getUrl(CHARTS_LIST));
		// As with the list methods, an empty reply yields an empty list, while a reply that lacks
		// this particular array name throws JSONException.
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("charts_34");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Identical to getOrderListTwo except for the chart array it reads.
	 */
	public ArrayList<HashMap<String, Object>> getOrderListThree(String[] keys)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX },
				new String[] { "0" }, GlobalValue.getUrl(CHARTS_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("charts_35");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Identical to getOrderListTwo except for the chart array it reads.
	 */
	public ArrayList<HashMap<String, Object>> getOrderListFour(String[] keys)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX },
				new String[] { "0" }, GlobalValue.getUrl(CHARTS_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("charts_19");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Identical to getOrderListTwo except for the chart array it reads.
	 */
	public ArrayList<HashMap<String, Object>> getOrderListOne(String[] keys)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX },
				new String[] { "0" }, GlobalValue.getUrl(CHARTS_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("charts_20");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Fetches one page of tracks for the chart identified by index, reading the "music" array and
	 * blanking the album key.
	 */
	public ArrayList<HashMap<String, Object>> getOrderListMusic(String[] keys,
			int page, String index) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX, PAGE },
				new String[] { index, Integer.toString(page) },
				GlobalValue.getUrl(CHARTS_MUSIC_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					if (keys[j].equals(ALBUM)) {
						map.put(keys[j], "");
					}else {
						map.put(keys[j], object.getString(keys[j]));
					}
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Posts a fixed index "0" plus the page to the more-singers endpoint and copies keys from the
	 * "singer" array unchanged.
	 */
	public ArrayList<HashMap<String, Object>> getListSingerMore(String[] keys,
			int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX, PAGE },
				new String[] { "0", Integer.toString(page) },
				GlobalValue.getUrl(MORE_SINGER));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(SINGER);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Same request shape against the more-music endpoint; unlike the first-page music list, the
	 * album key here keeps the server's value.
	 */
	public ArrayList<HashMap<String, Object>> getListMusicMore(String[] keys,
			int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX, PAGE },
				new String[] { "0", Integer.toString(page) },
				GlobalValue.getUrl(MORE_MUSIC));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads the "album" array as-is, so album values here arrive without the 《》 wrapping that
	 * getSpecialListOfIndex adds.
	 */
	public ArrayList<HashMap<String, Object>> getListSpecialMore(
			String[] keys, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX, PAGE },
				new String[] { "0", Integer.toString(page) },
				GlobalValue.getUrl(MORE_SPECIAL));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(ALBUM);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads the "new" array from the more-new-music endpoint without blanking the album key.
	 */
	public ArrayList<HashMap<String, Object>> getListNewMusicMore(
			String[] keys, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX, PAGE },
				new String[] { "0", Integer.toString(page) },
				GlobalValue.getUrl(MORE_NEW_MUSIC));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(NEW);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Posts only the page to the group-list endpoint and reads the "group" array; no index field
	 * is sent here, unlike the other more-list calls.
	 */
	public ArrayList<HashMap<String, Object>> getListMusicMenuMore(
			String[] keys, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { PAGE },
				new String[] { Integer.toString(page) },
				GlobalValue.getUrl(GROUP_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(GROUP);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Passes an empty key array, so each element of the reply becomes an empty map; a reply with
	 * three entries yields a list of three empty maps, useful only for its size.
	 */
	public ArrayList<HashMap<String, Object>> addToConllect(int index, long uid) throws JSONException {
		return addToConllect(index, uid, new String[0]);
	}

	/**
	 * Sets the shared collect flag before sending, so it is true even when the request then fails
	 * or the reply cannot be parsed.
	 */
	public ArrayList<HashMap<String, Object>> addToConllect(int index,
			long uid, String[] keys) throws JSONException {
		GlobalValue.bCollect = true;
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		// Numbers are turned into strings by concatenation; index 5, uid 42 and loginType 1 post
		// "5", "42" and "1".
		String content = mPostAccess.sendPostData(new String[] { INDEX, UID,
				"type" }, new String[] { index + "", uid + "", loginType + "" },
				ONLINE_ADD_CONLLECT);
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("conllect");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Same as the add overload: an empty key array, so only the list size carries information.
	 */
	public ArrayList<HashMap<String, Object>> delToConllect(int index, long uid) throws JSONException {
		return delToConllect(index, uid, new String[0]);
	}

	/**
	 * Mirrors addToConllect on the removal address with the same three fields and "conllect"
	 * array, but does not touch GlobalValue.bCollect.
	 */
	public ArrayList<HashMap<String, Object>> delToConllect(int index,
			long uid, String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { INDEX, UID,
				"type" }, new String[] { index + "", uid + "", loginType + "" },
				ONLINE_DEL_CONLLECT);
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("conllect");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	
	/**
	 * The first argument is posted as the "index" field; the endpoint starts as the favorites
	 * address and is replaced only when loginType is 1.
	 */
	public ArrayList<HashMap<String, Object>> getConllect(long index,
			int page, String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		
		String url = "http://www.tunebox.example/mobile_api/favorite_list.php";
		if (loginType == 1) {
			url = ONLINE_CONLLECT_LIST;
		}
		String content = mPostAccess.sendPostData(new String[] { INDEX, PAGE },
				new String[] { index + "", page + "" }, url);

		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				// Written after the key loop, so any album value copied from the reply is
				// overwritten with an empty string.
				map.put(ALBUM, "");
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	
	/**
	 * Looks up the endpoint by the same literal that APP_LIST holds and always posts type "1",
	 * reading the "app" array.
	 */
	public ArrayList<HashMap<String, Object>> getAppList(String keys[])
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { "type" },
				new String[] { "1" }, GlobalValue.getUrl("app_list"));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray("app");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}
	
	/**
	 * Posts the caller's type to the ad-list endpoint and reads the "adv" array; getListAdv sends
	 * the same request with its arguments in the other order.
	 */
	public ArrayList<HashMap<String, Object>> getAdvList(String keys[],String type)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { "type" },
				new String[] { type }, GlobalValue.getUrl(ADV_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content)
					.getJSONArray("adv");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}
	
	/**
	 * Posts page and index to the ad-music endpoint and copies keys from the "music" array
	 * unchanged.
	 */
	public ArrayList<HashMap<String, Object>> getAdvContentList(String keys[],
			int page,String index)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String[] col = { PAGE, INDEX };
		String[] value = new String[] { Integer.toString(page), index };
		String jsonstring = mPostAccess.sendPostData(col, value,
				GlobalValue.getUrl(ADV_MUSIC_LIST));
		if (!jsonstring.equals("")) {
			JSONArray array = new JSONObject(jsonstring)
					.getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}
	
	
	
	
	/**
	 * Looks up an album by name and returns the reply's index as a string when code is "1",
	 * otherwise an empty string; an empty reply throws JSONException.
	 */
	public String getAlbumAtMusicPlay(String album) throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { ALBUM },
				new String[] { album }, GlobalValue.getUrl(GETALBUMID));
		JSONObject object = new JSONObject(content);
		String result = "";
		String code = object.getString(CODE);
		if (code.equals("1")) {
			result = object.getString(INDEX);
		}
		return result;
	}
	
	/**
	 * Singer counterpart of getAlbumAtMusicPlay, posting the singer name and returning the index
	 * on code "1" or "" otherwise.
	 */
	public String getPlayerAtMusicPlay(String singer) throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { SINGER },
				new String[] { singer }, GlobalValue.getUrl(GETSINGERID));
		JSONObject object = new JSONObject(content);
		String result = "";
		String code = object.getString(CODE);
		if (code.equals("1")) {
			result = object.getString(INDEX);
		}
		return result;
	}
	
	/**
	 * Posts no fields to the version address and reads the "version" array; there is no
	 * empty-reply guard here, so an empty body throws JSONException instead of returning an empty
	 * list.
	 */
	public ArrayList<HashMap<String, Object>> getAppMsg(String[] keys)
			throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] {},
				new String[] {}, ONLINE_APP_MSG);
		JSONArray array  = new JSONObject(content)
				.getJSONArray("version");
		for (int i = 0; i < array.length(); i++) {
			HashMap<String, Object> map = new HashMap<>();
			JSONObject object = (JSONObject) array.opt(i);
			for (int j = 0; j < keys.length; j++) {
				map.put(keys[j], object.getString(keys[j]));
			}
			list.add(map);
		}
		return list;

	}
	
	/**
	 * The reply is discarded; the name and uid fields come from the shared static session fields,
	 * not from arguments.
	 */
	public void addIdea(String content, String mail) throws JSONException {
		mPostAccess.sendPostData(new String[] { "content",
				"mail", "name", "uid" }, new String[] { content, mail,
				nickname, uid + "" }, ONLINE_ADVICES);
	}
	
	/**
	 * Same request and parsing as getAdvList with the type argument first.
	 */
	public ArrayList<HashMap<String, Object>> getListAdv(String type,
			String[] keys) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(new String[] { "type" },
				new String[] { type }, GlobalValue.getUrl(ADV_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray("adv");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Sends an asynchronous GET whose single "msg" parameter is a JSON object built by string
	 * concatenation; phone "123" gives {"msisdn":"123"}. The method returns "" at once and the
	 * outcome reaches only the handler.
	 */
	public String searchFlow(String phone,AsyncHttpResponseHandler response) throws JSONException{
		AsyncHttpClient client = new AsyncHttpClient();
		// When http.proxyHost is set, http.proxyPort must be set too and hold an integer, or
		// Integer.parseInt throws NumberFormatException before any request is sent.
		if (System.getProperty("http.proxyHost") != null) client.setProxy(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")));
		
		String url = "http://203.0.113.10:8090/ctc-xnxx-dg/http/queryOrderBusiness"; 
		RequestParams requestParams = new RequestParams();
		String msg = "{\"msisdn\":\"";
		msg += phone;
		msg += "\"}";
		requestParams.put("msg", msg);
		client.get(url, requestParams, response);
		return "";
	}
	
	/**
	 * Like searchFlow but the msg object carries five fields in this order, each copied in
	 * verbatim between quotes, and it is also written to standard output before returning "".
	 */
	public String buyFlow(String phone, String deviceType, String reqType,  String phoneId, String channelId,
			AsyncHttpResponseHandler response) throws JSONException{
		AsyncHttpClient client = new AsyncHttpClient();
		if (System.getProperty("http.proxyHost") != null) client.setProxy(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")));
		
		String url = "http://203.0.113.10:8090/ctc-xnxx-dg/http/orderBusiness"; 
		RequestParams requestParams = new RequestParams();
		String msg = "{\"msisdn\":\"" ;
		msg += phone;
		msg += "\",\"deviceType\":\"";
		msg += deviceType;
		msg += "\", \"reqType\":\"";
		msg += reqType;
		msg += "\", \"phoneId\":\"";
		msg += phoneId;
		msg += "\", \"channelId\":\"";
		msg += channelId;
		msg += "\"}";
		requestParams.put("msg", msg);
		client.get(url, requestParams, response);
		System.out.println(msg);
		return "";
	}  
	/**
	 * Returns the raw reply body without parsing it, so callers handle both the empty case and the
	 * JSON format.
	 */
	public String getVcodeKT(String phone) throws JSONException{
		String content = mPostAccess.sendPostData(new String[] { "number" },
				new String[] {phone}, "http://www.tunebox.example/mobile_api/flow_vcode_kt.php");
		return content;
	}
	/**
	 * Same as getVcodeKT against its own address, returning the raw body.
	 */
	public String getVcodeTD(String phone) throws JSONException{
		String content = mPostAccess.sendPostData(new String[] { "number" },
				new String[] {phone}, "http://www.tunebox.example/mobile_api/flow_vcode_td.php");
		return content;
	}
	
	
	
	/**
	 * Posts index and page to the group-music endpoint and copies keys from the "music" array,
	 * keeping the server's album value.
	 */
	public ArrayList<HashMap<String, Object>> getHotListContent(String index,
			String[] keys, int page) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		String content = mPostAccess.sendPostData(
				new String[] { INDEX, PAGE }, new String[] { index,
						Integer.toString(page) },
				GlobalValue.getUrl(GROUP_MUSIC_LIST));
		if (!content.equals("")) {
			JSONArray array = new JSONObject(content).getJSONArray(MUSIC);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> map = new HashMap<>();
				JSONObject object = (JSONObject) array.opt(i);
				for (int j = 0; j < keys.length; j++) {
					map.put(keys[j], object.getString(keys[j]));
				}
				list.add(map);
			}
			return list;
		} else {
			return list;
		}
	}
	/**
	 * Reads the "lrc" array and keeps overwriting the result, so it returns the value from the
	 * last entry; entries "a" then "b" give "b", and an empty array gives "".
	 */
	public String getLrcUrl(int index) throws JSONException {
		String content = mPostAccess.sendPostData(new String[] { INDEX },
				new String[] { index + "" }, ONLINE_LRC);
		String lrc = "";
		JSONArray array = new JSONObject(content).getJSONArray("lrc");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = (JSONObject) array.opt(i);
			lrc = object.getString("lrc");
		}
		return lrc;
	}
	/**
	 * Posts no fields to the given address and returns the raw body, which is expected to be the
	 * lyric text located by getLrcUrl.
	 */
	public String getLrc(String url) throws JSONException {
		return mPostAccess.sendPostData(new String[] {}, new String[] {}, url);
	}

	/**
	 * Any failure, from the network call, JSON parsing or a missing key, is caught and turned into
	 * an empty string, so callers cannot tell an error from an album without a name.
	 */
	public String getAlbum(int mid){
		try {
			String content = mPostAccess.sendPostData(new String[]{"index"},new String[]{mid+""},"http://www.tunebox.example/mobile_api/get_album.php");
			JSONArray array = new JSONObject(content).getJSONArray("album");
			String temp = "";
			// Only the first element is read; further entries in the array are ignored.
			if(array.length()>0){
				JSONObject object = (JSONObject) array.opt(0);
				temp =  object.getString("album");
			}
			return temp;
		} catch (Exception e) {
		}
		return "";
		
	}
}
