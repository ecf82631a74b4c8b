// Stand-in for the device's media store (authority "media"), which no host here provides:
// it lists the audio files under one folder as MediaStore.Audio.Media rows. A file
// "Artist - Title.wav" in folder "Album" gives artist, title and album; a WAV header gives the
// duration. delete() with "_data=?" drops that file's row, as the media store does; a file removed
// by other means keeps its row, as on a device until the next scan.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AudioFolderProvider extends ContentProvider {
	public static File folder;
	private final Set<String> removed = new HashSet<String>();
	/** Rows by path, as first scanned: like the device's store, a row stays when its file goes, until delete(). */
	private final Map<String, Object[]> seen = new TreeMap<String, Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC });
		List<File> files = new ArrayList<File>();
		collect(folder != null ? folder : new File(Environment.getExternalStorageDirectory(), "Music"), files);
		for (File file : files) {
			if (seen.containsKey(file.getPath()))
				continue;
			String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
			int dash = name.indexOf(" - ");
			String artist = dash < 0 ? "<unknown>" : name.substring(0, dash);
			String title = dash < 0 ? name : name.substring(dash + 3);
			seen.put(file.getPath(), new Object[] { (long) seen.size() + 1, title, artist, file.getParentFile().getName(),
					durationOf(file), file.length(), file.getPath(), 1 });
		}
		for (Object[] row : seen.values())
			if (!removed.contains(row[6]))
				cursor.addRow(row);
		return cursor;
	}

	private static void collect(File dir, List<File> files) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File file : list) {
			if (file.isDirectory())
				collect(file, files);
			else if (file.getName().matches(".*\\.(mp3|wav|ogg|m4a)"))
				files.add(file);
		}
	}

	/** Milliseconds of a PCM WAV file, from its byte rate; 0 for other files. */
	public static long durationOf(File file) {
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				in.seek(28);
				int rate = Integer.reverseBytes(in.readInt());
				return rate > 0 ? (file.length() - 44) * 1000 / rate : 0;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0 || !removed.add(selectionArgs[0]))
			return 0;
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
