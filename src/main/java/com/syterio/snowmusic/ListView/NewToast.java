/*
 * Builds a toast from the inflated newtoast layout, with the message placed in its text0 view. A
 * single static Toast is reused across calls: an existing one is cancelled before it is
 * reconfigured, so a new message replaces any pending one. The toast is returned unshown, so
 * callers must call show() on it.
 */
package com.syterio.snowmusic.ListView;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.player.R;
import com.syterio.snowmusic.player.utils.SharedPreferencesUtil;

/**
 * 自定义提示框
 */
public class NewToast extends Toast {

	private static Toast toast;
	private static SharedPreferencesUtil share;
	private static int screen_width, screen_height;

	public NewToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {

		share = new SharedPreferencesUtil(context);
		screen_width = share.getPhoneWidth();
		screen_height = share.getPhoneHeight();
		if (toast != null) {
			toast.cancel();
		} else {
			toast = new Toast(context);
		}
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflate.inflate(R.layout.newtoast, null);
		TextView textView = (TextView) v.findViewById(R.id.text0);
		textView.setText(text);
		toast.setView(v);
		// The toast is centred vertically and shifted down by a fifth of the stored screen height;
		// for a height of 1920 the offset is (int)(1920 * 0.2f) = 384 pixels.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0,
				(int) (screen_height * 0.2f));
		toast.setDuration(duration);
		return toast;

	}

}
