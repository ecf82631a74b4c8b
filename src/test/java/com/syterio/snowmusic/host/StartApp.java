package com.syterio.snowmusic.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the replacement server, then the app from its launcher as a device runs it, and a
 * PNG of the screen it reaches. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.RealParent.class, RealTabs.NoSandboxActivities.class })
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice();
		Activity main = AppHost.startApp();
		AppHost.settle();
		File png = AppHost.screenshot(main, new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile());
		System.out.println("Screen saved: " + png.getPath());
	}
}
