package com.syterio.snowmusic.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syterio.snowmusic.player.push.PushDemoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import mediastore.AudioFolderProvider;
import server.CatalogueServer;

/**
 * The host's part of a start, as a device would do it: the phone's storage and media store,
 * the HTTP proxy setting that points at the replacement server, the media decoder, and the
 * launching of each activity the app starts.
 */
public class AppHost {
	private static HttpServer portal;

	/** Starts the replacement server and points the device's HTTP proxy at it. */
	public static int startServer() throws IOException {
		if (portal != null)
			portal.stop(0);
		portal = null;
		int port = CatalogueServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/**
	 * Points the device's HTTP proxy at a server that answers every request with a page that
	 * isn't the API's JSON, as a network login page does; startServer() points it back.
	 */
	public static void breakServer() throws IOException {
		portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<html>offline</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
	}

	/** Mounts the storage, writes the sample songs and registers the media store stand-in. */
	public static void prepareDevice() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		String[][] songs = { { "晨光", "林小雨", "清晨" }, { "晨光", "林小雨", "远方" }, { "夜色", "陈北", "夜色" } };
		for (String[] song : songs) {
			File file = new File(music, song[0] + "/" + song[1] + " - " + song[2] + ".wav");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(CatalogueServer.wav());
			out.close();
		}
		AudioFolderProvider.folder = music;
		Robolectric.setupContentProvider(AudioFolderProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(file.exists() ? (int) AudioFolderProvider.durationOf(file) : 2000, 0);
		});
	}

	/** Starts the launcher activity and follows it to the screen it opens by itself. */
	public static Activity startApp() {
		Robolectric.buildActivity(PushDemoActivity.class).setup();
		return follow();
	}

	/** Waits for the app to start an activity, then starts it as the system would. */
	public static Activity follow() {
		Intent intent = null;
		for (int i = 0; i < 500 && intent == null; i++) {
			idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null)
				sleep(10);
		}
		if (intent == null)
			throw new IllegalStateException("no activity was started");
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what background threads posted back, until the main looper stays empty a while. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			idle();
			sleep(20);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The text a TextView of the activity shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
