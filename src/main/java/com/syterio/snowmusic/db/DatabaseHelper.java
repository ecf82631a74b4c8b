package com.syterio.snowmusic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables DatabaseUtil works on. Numbers arrive bound as strings, so the columns
 * compared or read as numbers are INTEGER, which turns such strings back into integers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE info(path TEXT, threadid INTEGER, downloadlength INTEGER)");
		db.execSQL("CREATE TABLE User(code TEXT, number TEXT, oos TEXT, nickname TEXT, uid TEXT)");
		db.execSQL("CREATE TABLE MusicList(musicName TEXT, playerName TEXT, duration INTEGER, size INTEGER, url TEXT, album TEXT)");
		db.execSQL("CREATE TABLE SongMenu(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, musicName TEXT, playerName TEXT, duration INTEGER, size INTEGER, url TEXT, album TEXT)");
		db.execSQL("CREATE TABLE Conllect(idx INTEGER, uid INTEGER)");
		db.execSQL("CREATE TABLE Download(uid INTEGER, name TEXT, singer TEXT, icon_url TEXT, file_url TEXT, url TEXT, album TEXT, lenght INTEGER, clenght INTEGER, over INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
