package com.syterio.snowmusic.player.utils;

/**
 * The transition MyTabHost applies when it is paused by an activity started from one of its tabs.
 * A tab activity cannot override the transition itself, so it stores it here after startActivity.
 */
public class TabHostAnim {
	public static int in = 0;
	public static int out = 0;

	public static void set(int enterAnim, int exitAnim) {
		in = enterAnim;
		out = exitAnim;
	}

	public static void clear() {
		in = 0;
		out = 0;
	}
}
