/*
 * Holds the name, artist and checkbox views of one list row for reuse.
 */
package com.syterio.snowmusic.player.utils;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {
	public TextView musicnameView = null;
	public CheckBox checkBox = null;

	public TextView playernameView = null;
}
