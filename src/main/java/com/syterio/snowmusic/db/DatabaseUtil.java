/*
 * Wraps one SQLite database, opened through DatabaseHelper, holding download thread progress
 * (info), a user record (User), the local song library (MusicList), named song lists (SongMenu),
 * collected ids (Conllect) and download jobs (Download). Methods open the writable database
 * through the shared helper, run parameterized statements, copy cursor rows into maps or lists,
 * and mostly close cursor and database before returning. Download and MusicList are linked: a
 * download stored or updated as finished also adds a MusicList row whose url is the download's
 * file_url, so library queries group by musicName to collapse repeats. Map keys differ between
 * query methods, so callers must use the keys of the method they call.
 */
package com.syterio.snowmusic.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syterio.snowmusic.entity.ItemRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据库操作
 *
 */
public class DatabaseUtil {
	public static final String lock = "访问";
	/**
	 * Created once per instance and used by every method to open the database.
	 */
	private DatabaseHelper helper;

	public DatabaseUtil(Context context) {
		// Every instance opens the same file, downloadFile.db, at version 1, so separate instances
		// share one store.
		helper = new DatabaseHelper(context, "downloadFile.db", null, 1);
	}

	/**
	 * 插入下载信息
	 */
	public void insert(String path, int threadid, int downloadlength) {
		// Adds a row without first looking for an existing one for the same path and thread; use
		// update to change a stored length.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(
				"INSERT INTO info(path,threadid,downloadlength) VALUES (?,?,?)",
				new Object[] { path, threadid, downloadlength });
		db.close();
	}

	/**
	 * 删除下载信息
	 */
	public void delete(String path, int threadid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes only the row for this one thread; rows for other threads of the same path stay.
		db.execSQL("DELETE FROM info WHERE path = ? AND threadid = ?",
				new Object[] { path, threadid });
		db.close();
	}

	/**
	 * 更新下载信息
	 */
	public void update(String path, int threadid, int downloadlength) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Changes downloadlength for the matching path and thread; if no row matches, nothing is
		// written and no row is created.
		db.execSQL(
				"UPDATE info SET downloadlength = ? WHERE path = ? AND threadid = ?",
				new Object[] { downloadlength, path, threadid });
		db.close();
	}

	/**
	 * 查询下载记录
	 */
	public ItemRecord query(String path, int threadid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// rawQuery binds only strings, so the thread id is passed as its decimal text, for example
		// 3 becomes "3".
		Cursor c = db
				.rawQuery(
						"SELECT path,threadid,downloadlength FROM info WHERE path = ? AND threadid = ?",
						new String[] { path, Integer.toString(threadid) });
		// Stays null when no row matches; otherwise it takes the first row's path, thread id and
		// length.
		ItemRecord item = null;
		if (c.moveToNext()) {
			item = new ItemRecord(c.getString(0), c.getInt(1), c.getInt(2));
		}
		c.close();
		db.close();
		return item;
	}

	public List<String> query(String path) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The WHERE clause fixes path and DISTINCT removes repeats, so the list holds either
		// nothing or exactly one entry equal to the argument, which makes it an existence test.
		Cursor c = db.rawQuery("SELECT DISTINCT path FROM info WHERE path = ?",
				new String[] { path });

		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}

		c.close();
		db.close();
		return list;
	}

	public void insertUser(String code, String number, String oos,
			String nickname, String uid) {
		// Appends a user row; getUser reads only when the table has exactly one row, so clearUser
		// must run first to replace the stored user.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(
				"INSERT INTO User(code, number, oos, nickname, uid) VALUES (?,?,?,?,?)",
				new Object[] { code, number, oos, nickname, uid });
		db.close();
	}

	public void clearUser() {
		// Removes every stored user, so a following insertUser leaves exactly one row for getUser
		// to read.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM User", new Object[] {});
		db.close();
	}

	public HashMap<String, Object> getUser() {
		SQLiteDatabase db = helper.getWritableDatabase();

		Cursor c = db.rawQuery("SELECT *  FROM User", new String[] {});
		HashMap<String, Object> user = new HashMap<String, Object>();
		int iCount = c.getCount();
		c.moveToFirst();

		// Any count other than one, whether zero or several rows, leaves the map empty, so callers
		// should test isEmpty rather than null.
		if (iCount == 1) {
			user.put("code", c.getString(c.getColumnIndex("code")));
			user.put("number", c.getString(c.getColumnIndex("number")));
			user.put("oos", c.getString(c.getColumnIndex("oos")));
			user.put("nickname", c.getString(c.getColumnIndex("nickname")));
			user.put("uid", c.getString(c.getColumnIndex("uid")));
		}
		c.close();
		db.close();
		return user;
	}

	public void insertMusic(String sTitle, String sArtist, long sDuration,
			long sSize, String sPath, String sAlbum) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Title goes to musicName, artist to playerName and path to url; queryAllMusic returns
		// these under musicName, playerName and url, while queryMusicByPlayer returns them as
		// title, Artist and url.
		db.execSQL(
				"INSERT INTO MusicList(musicName,playerName,duration,size,url,album) VALUES (?,?,?,?,?,?)",
				new Object[] { sTitle, sArtist, sDuration, sSize, sPath, sAlbum });
		System.out.println("--------" + sTitle);
		System.out.println("--------" + sArtist);
		System.out.println("--------" + sAlbum);
		db.close();
	}

	public void clearMusicList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Empties only the library table; SongMenu and Download rows stay, so song lists can still
		// name songs no longer in MusicList.
		db.execSQL("DELETE FROM MusicList", new Object[] {});
		db.close();
	}

	public void insertMenu(String name, String musicName, String playerName,
			long duration, long size, String url, String album) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Each song in a list is one SongMenu row carrying the list name plus a copy of the song's
		// fields. A row with an empty musicName still makes the name appear in queryMusicMenu
		// while queryMusicMenuList skips it, so such a row marks a list with no songs.
		db.execSQL(
				"INSERT INTO SongMenu(name,musicName,playerName,duration,size,url,album) VALUES (?,?,?,?,?,?,?)",
				new Object[] { name, musicName, playerName, duration, size, url, album });
		db.close();
	}

	public List<HashMap<String, Object>> queryMusicMenu() {
		SQLiteDatabase db = helper.getWritableDatabase();

		// GROUP BY name yields one row per list name, leaving out the fixed name passed as the
		// argument and empty names; musicName and playerName come from one arbitrary row of each
		// group, as SQLite does for bare columns.
		Cursor c = db
				.rawQuery(
						"SELECT *  FROM SongMenu where name != ? and name != '' group by name ",
						new String[] { "我喜欢的歌曲" });
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		// Walks exactly getCount rows from the first, advancing after each copy; with zero rows
		// the loop body never runs, so no read follows a failed moveToFirst.
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", c.getString(c.getColumnIndex("name")));
			item.put("musicName", c.getString(c.getColumnIndex("musicName")));
			item.put("playerName", c.getString(c.getColumnIndex("playerName")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;

	}

	public List<HashMap<String, String>> queryPlayerName() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = helper.getWritableDatabase();

		// One row per distinct playerName, so each artist appears once however many songs it has.
		Cursor c = db
				.rawQuery(
						"SELECT playerName  FROM MusicList group by playerName ",
						new String[] {});

		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("playerName", c.getString(c.getColumnIndex("playerName")));
			list.add(map);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public List<HashMap<String, Object>> queryMusicByPlayer(String playerName) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// Grouping by musicName keeps one row per title, collapsing the repeated MusicList rows
		// that finished downloads can add; different songs sharing a title also collapse to one.
		String selectString = "SELECT *  FROM MusicList where playerName = ? group by musicName";
		Cursor c = db.rawQuery(selectString, new String[] { playerName });
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// Keys here are title and Artist, not the musicName and playerName keys that
			// queryAllMusic uses.
			item.put("title", c.getString(c.getColumnIndex("musicName")));
			item.put("Artist", c.getString(c.getColumnIndex("playerName")));
			item.put("url", c.getString(c.getColumnIndex("url")));
			item.put("duration", c.getLong(c.getColumnIndex("duration")));
			item.put("size", c.getLong(c.getColumnIndex("size")));
			item.put("album", c.getString(c.getColumnIndex("album")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public List<HashMap<String, String>> queryAlbumName() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = helper.getWritableDatabase();

		// One row per non-empty album, with playerName from an arbitrary row of that album; the
		// album goes under the key spceialName, whose value is what queryMusicBySpecial filters
		// on.
		Cursor c = db.rawQuery(
				"SELECT album ,playerName FROM MusicList where album!=''  group by album ",
				new String[] {});

		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("spceialName", c.getString(c.getColumnIndex("album")));
			map.put("playerName", c.getString(c.getColumnIndex("playerName")));
			list.add(map);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public List<HashMap<String, Object>> queryMusicBySpecial(String specialName) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// Same grouping and keys as queryMusicByPlayer, filtered on album instead of artist.
		String selectString = "SELECT *  FROM MusicList where album = ? group by musicName";
		Cursor c = db.rawQuery(selectString, new String[] { specialName });
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", c.getString(c.getColumnIndex("musicName")));
			item.put("Artist", c.getString(c.getColumnIndex("playerName")));
			item.put("url", c.getString(c.getColumnIndex("url")));
			item.put("duration", c.getLong(c.getColumnIndex("duration")));
			item.put("size", c.getLong(c.getColumnIndex("size")));
			item.put("album", c.getString(c.getColumnIndex("album")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public void deleteMusic(String url) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every library row with this url, repeats included; SongMenu rows for the song
		// are untouched, which deleteMusicMenuByMusicName handles.
		db.execSQL("DELETE FROM MusicList WHERE url = ? ",
				new String[] { url });
	}

	public List<HashMap<String, Object>> queryAllMusic() {
		SQLiteDatabase db = helper.getWritableDatabase();

		// One row per title across the whole library, returned under keys musicName and
		// playerName.
		String selectString = "SELECT *  FROM MusicList group by musicName";
		Cursor c = db.rawQuery(selectString, new String[] {});
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("musicName", c.getString(c.getColumnIndex("musicName")));
			item.put("playerName", c.getString(c.getColumnIndex("playerName")));
			item.put("url", c.getString(c.getColumnIndex("url")));
			item.put("duration", c.getLong(c.getColumnIndex("duration")));
			item.put("size", c.getLong(c.getColumnIndex("size")));
			item.put("album", c.getString(c.getColumnIndex("album")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public List<HashMap<String, Object>> queryMusicMenuList(String name) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// Rows with an empty musicName are skipped, and grouping keeps one row per title within
		// the list.
		String selectString = "SELECT *  FROM SongMenu where name = ? and musicName!= '' group by musicName";
		Cursor c = db.rawQuery(selectString, new String[] { name });
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", c.getString(c.getColumnIndex("name")));
			item.put("musicName", c.getString(c.getColumnIndex("musicName")));
			item.put("playerName", c.getString(c.getColumnIndex("playerName")));
			item.put("url", c.getString(c.getColumnIndex("url")));
			item.put("duration", c.getLong(c.getColumnIndex("duration")));
			item.put("size", c.getLong(c.getColumnIndex("size")));
			// index carries the row id, which deleteMusicMenu(int) takes to remove this exact
			// entry.
			item.put("index", c.getLong(c.getColumnIndex("id")));
			item.put("album", c.getString(c.getColumnIndex("album")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

    public int getDownloadSize() {
    	SQLiteDatabase db = helper.getWritableDatabase();

		// count(*) without grouping yields one row, so the loop reads that single value; over is
		// compared with "1" so only finished downloads are counted.
		String selectString = "SELECT count(*) as count  FROM Download where over = ?";
		Cursor c = db.rawQuery(selectString, new String[] {"1"});
		int iCount = c.getCount();
		c.moveToFirst();
		int size=0;
		for (int i = 0; i < iCount; i++) {
			size=c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		db.close();
		return size;
	}
	/*
	 * 删除歌单
	 */
	public void deleteMusicMenu(String name) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes every row of the list, its songs and any empty marker row, so the name
		// disappears from queryMusicMenu.
		db.execSQL("DELETE FROM SongMenu WHERE name = ? ", new String[] { name });
	}
	/*
	 * 按id删除歌单记录
	 */
	public void deleteMusicMenu(int id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM SongMenu WHERE id = ? ", new Object[] { id });
		db.close();
	}
	/*
	 * 从所有歌单中删除该歌曲
	 */
	public void deleteMusicMenuByMusicName(String musicName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Matches on title alone, so it removes that title from every list at once, including
		// different songs that share the title.
		db.execSQL("DELETE FROM SongMenu WHERE musicName = ? ", new Object[] { musicName });
		db.close();
	}
	/*
	 * 删除歌单里的歌曲
	 */
	public void deleteMusicInMenu(String name, String musicName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Bind order follows the SQL, musicName first and then name, the reverse of the parameter
		// order.
		db.execSQL("DELETE FROM SongMenu WHERE musicName = ? and name = ?",new Object[]{musicName, name});
		db.close();
	}


	/*
	 * 修改歌单的名称
	 */
	public void updateMusicMenu(String newName, String lastName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Renames by rewriting name on every row of the old list; if newName already names a list,
		// the two lists become one.
		db.execSQL("UPDATE SongMenu SET name = ? WHERE name = ? ", new Object[]{newName, lastName});
		db.close();
	}

	public void insertConllect(int key, long uid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Stores key as idx next to uid; haveConllect and deleteConllect look up only by idx.
		db.execSQL("INSERT INTO Conllect(idx, uid) Values(?,?) ",new Object[]{key, uid});
		db.close();
	}

	public void deleteConllect(int key) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes all rows with this idx, whatever their uid.
		db.execSQL("DELETE FROM Conllect Where idx = ? ",new Object[]{key});
		db.close();
	}

	public void clearConllect() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM Conllect", new Object[] {});
		db.close();
	}

	public Boolean haveConllect(int key) {
		Boolean bRet=false;
		SQLiteDatabase db = helper.getWritableDatabase();

		String selectString = "SELECT *  FROM Conllect where idx = ?";
		// The key is bound as its decimal text; the result is true when at least one row has this
		// idx.
		Cursor c = db.rawQuery(selectString, new String[] {key + ""});
		
		c.moveToFirst();
		
		if(c.getCount()>0){
			bRet=true;
		}
		c.close();
		db.close();
		return bRet;
	}

	public int getConllectSize() {
		int size=0;
		// Any exception is swallowed and leaves the result at 0; count(*) yields a single row,
		// read by the loop.
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			String selectString = "SELECT count(*) as count  FROM Conllect";
			Cursor c = db.rawQuery(selectString, new String[] {});
			int iCount = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < iCount; i++) {
				size=c.getInt(c.getColumnIndex("count"));
			}
			c.close();
			db.close();
		} catch (Exception e) {
		}
		return size;
	}

	public void insertDownload(int uid, String name, String artist, String album, String icon_url, String file_url, String url) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// A new download starts with lenght, clenght and over all 0, so getDownload(page, 0)
			// lists it among unfinished jobs and getDownloadSize does not count it.
			db.execSQL("INSERT INTO Download(uid, name, singer, icon_url, file_url, url,album, lenght, clenght, over) values(?, ?, ?,?, ?, ?,?, 0, 0, 0)",new Object[]{uid, name, artist, icon_url, file_url, url,album});
			db.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	public void insertDownloadOver(int uid, String name, String artist, String album, String icon_url, String file_url, String url) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// The Download row is stored already finished, with over 1, and the song goes straight
			// into MusicList with duration and size 0 and url set to file_url. The two inserts are
			// separate statements; an exception in the second leaves the first in place and is
			// swallowed.
			db.execSQL("INSERT INTO Download(uid, name, singer, icon_url, file_url, url, lenght, clenght, over,album) values(?, ?, ?,?, ?, ?, 0, 0, 1,?)",new Object[]{uid, name, artist, icon_url, file_url, url,album});
			db.execSQL("INSERT INTO MusicList(musicName,playerName,duration,size,url,album) VALUES (?,?,?,?,?,?)",new Object[]{name, artist,0,0,file_url,album});
			db.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Sets file_url, lenght, clenght, over and album on the row with this uid. It copies the row
	 * into MusicList only when over is 1, because item is filled only by that read-back.
	 * Any exception is swallowed, so callers get no sign of failure.
	 */
	public void updateDownload(int key, String progress, String length, String url, String album, int over) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// progress is written to lenght and length to clenght, which the read-back methods
			// return as pro and pro_max.
			db.execSQL("UPDATE Download SET file_url = ? ,lenght = ? , clenght = ?, over = ?, album = ? Where uid = ?",new Object[]{url, progress, length, over,album, key});
			HashMap<String, Object> item = null;
			
			String selectString = "SELECT * FROM Download WHERE uid = ? and over = ?";
			Cursor c = db.rawQuery(selectString, new String[] {Integer.toString(key),"1"});
			
			c.moveToFirst();
			if(c.getCount()>0){
				item = new HashMap<String, Object>();
				item.put("uid", c.getInt(c.getColumnIndex("uid")));
				item.put("name", c.getString(c.getColumnIndex("name")));
				item.put("singer", c.getString(c.getColumnIndex("singer")));
				item.put("icon_url", c.getString(c.getColumnIndex("icon_url")));
				item.put("file_url", c.getString(c.getColumnIndex("file_url")));
				item.put("url", c.getString(c.getColumnIndex("url")));
				item.put("pro", c.getString(c.getColumnIndex("lenght")));
				item.put("pro_max", c.getString(c.getColumnIndex("clenght")));
				item.put("album", c.getString(c.getColumnIndex("album")));
			}
			// Each call with over 1 adds another MusicList row, with duration and size 0
			// and url taken from file_url.
			if(item != null)
				db.execSQL("INSERT INTO MusicList(musicName,playerName,duration,size,url,album) VALUES (?,?,?,?,?,?)",new Object[]{item.get("name").toString(), item.get("singer").toString(),0,0,item.get("file_url").toString(),item.get("album").toString()});
			c.close();
			db.close();
		} catch (Exception e) {
			
		}
	}

	public void deleteDown(String key) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Matches by name, so every download row with that name goes, whatever its uid.
		db.execSQL("DELETE FROM Download Where name = ? ", new Object[] { key });
		db.close();
	}
	public void deleteDownByUrl(String url) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Matches the url column, not file_url.
		db.execSQL("DELETE FROM Download Where url = ? ", new Object[] { url });
		db.close();
	}

	public void deleteDown(int key) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Matches by uid, the key the insert methods store.
		db.execSQL("DELETE FROM Download Where uid = ? ", new Object[] {key});
		db.close();
	}

	public ArrayList<HashMap<String, Object>> getDownload(int page, int type) {
		String[] selectArgs;
		// Offset for pages of 20 rows: page 0 starts at row 0 and page 2 at row 40, so it returns
		// rows 41 to 60 in cursor order.
		int s = page * 20;
		SQLiteDatabase db = helper.getWritableDatabase();
		String selectString = "SELECT * FROM Download WHERE over = ? ";
		// Page -1 skips LIMIT and returns every row with the given over value; the offset is bound
		// after type because its placeholder comes later in the SQL.
		if (page != -1) {
			selectString = selectString + " LIMIT ?, 20";
			selectArgs = new String[] { type + "", s + "" };
		} else {
			selectArgs = new String[] { type + "" };
		}
		Cursor c = db.rawQuery(selectString, selectArgs);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("uid", c.getInt(c.getColumnIndex("uid")));
			item.put("name", c.getString(c.getColumnIndex("name")));
			item.put("singer", c.getString(c.getColumnIndex("singer")));
			item.put("icon_url", c.getString(c.getColumnIndex("icon_url")));
			item.put("file_url", c.getString(c.getColumnIndex("file_url")));
			item.put("url", c.getString(c.getColumnIndex("url")));
			item.put("pro", c.getString(c.getColumnIndex("lenght")));
			item.put("pro_max", c.getString(c.getColumnIndex("clenght")));
			item.put("album", c.getString(c.getColumnIndex("album")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public Boolean haveDownload(int key) {
		Boolean bRet = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		// True for any row with this uid, finished or not; haveDownloadOver narrows the check to
		// finished ones.
		String selectString = "SELECT *  FROM Download where uid = ?";
		Cursor c = db.rawQuery(selectString, new String[] { key + "" });
		c.moveToFirst();
		if (c.getCount() > 0) {
			bRet = true;
		}
		c.close();
		db.close();
		return bRet;
	}

	public Boolean haveDownloadOver(int key) {
		Boolean bRet = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		// SQLite column names are not case sensitive, so Over names the same column as over in the
		// other queries.
		String selectString = "SELECT *  FROM Download where uid = ? and Over = 1";
		Cursor c = db.rawQuery(selectString, new String[] { key + "" });
		c.moveToFirst();
		if (c.getCount() > 0) {
			bRet = true;
		}
		c.close();
		db.close();
		return bRet;
	}

	public HashMap<String, Object> getPlayDownOverMusic(String id) {
		// Stays null when no finished row has this uid or when any exception occurs; the id is
		// bound as given, as text.
		HashMap<String, Object> item = null;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			String selectString = "SELECT * FROM Download WHERE uid = ? and over = ?";
			Cursor c = db.rawQuery(selectString,new String[] {id,"1"});
			c.moveToFirst();
			if (c.getCount() > 0) {
				item = new HashMap<String, Object>();
				item.put("uid", c.getInt(c.getColumnIndex("uid")));
				item.put("name", c.getString(c.getColumnIndex("name")));
				item.put("singer", c.getString(c.getColumnIndex("singer")));
				item.put("icon_url", c.getString(c.getColumnIndex("icon_url")));
				item.put("file_url", c.getString(c.getColumnIndex("file_url")));
				item.put("url", c.getString(c.getColumnIndex("url")));
				item.put("pro", c.getString(c.getColumnIndex("lenght")));
				item.put("pro_max", c.getString(c.getColumnIndex("clenght")));
				item.put("album", c.getString(c.getColumnIndex("album")));
			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.getMessage();
		}
		return item;
	}

	public List<HashMap<String, Object>> queryDownLoadList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		String selectString = "SELECT *  FROM Download where over = ?";
		// Unlike getDownload this has no paging and lists only finished jobs.
		Cursor c = db.rawQuery(selectString, new String[] {"1"});
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int iCount = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < iCount; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("uid", c.getInt(c.getColumnIndex("uid")));
			item.put("name", c.getString(c.getColumnIndex("name")));
			item.put("singer", c.getString(c.getColumnIndex("singer")));
			item.put("icon_url", c.getString(c.getColumnIndex("icon_url")));
			item.put("file_url", c.getString(c.getColumnIndex("file_url")));
			item.put("url", c.getString(c.getColumnIndex("url")));
			item.put("pro", c.getString(c.getColumnIndex("lenght")));
			item.put("pro_max", c.getString(c.getColumnIndex("clenght")));
			item.put("album", c.getString(c.getColumnIndex("album")));
			list.add(item);
			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public String getImgUrlBySingerName(String singerName) {
		String url = "";
		SQLiteDatabase db = helper.getWritableDatabase();
		String selectString = "select icon_url FROM Download WHERE singer = ? and over = ?";
		
		Cursor c = db.rawQuery(selectString, new String[] {singerName, "1"});
		
		int iCount = c.getCount();
		c.moveToFirst();
		
		// Returns the first non-empty icon_url among this singer's finished downloads, in cursor
		// order; with no rows or only empty values the result is the empty string.
		for (int i = 0; i < iCount; i++) {
			url = c.getString(c.getColumnIndex("icon_url"));
			if (!url.equals("")) {
				break;
			}
			c.moveToNext();
		}
		c.close();
		db.close();
		return url;
	}

	public String getImgUrlByAlbum(String album) {
		String url = "";
		SQLiteDatabase db = helper.getWritableDatabase();
		String selectString = "select icon_url FROM Download WHERE album = ? and over = ?";
		
		Cursor c = db.rawQuery(selectString, new String[] {album, "1"});
		
		int iCount = c.getCount();
		c.moveToFirst();
		
		// Same search as getImgUrlBySingerName, keyed on album instead of singer.
		for (int i = 0; i < iCount; i++) {
			url = c.getString(c.getColumnIndex("icon_url"));
			if (!url.equals("")) {
				break;
			}
			c.moveToNext();
		}
		c.close();
		db.close();
		return url;
	}

	public void delectAllConllect() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every Conllect row, the same effect as clearConllect.
		db.execSQL("delete from Conllect", new String[] {});
		db.close();
	}
}
