/*
 * List-row callbacks for collecting an item with a checked state, and downloading by position.
 */
package com.syterio.snowmusic.player.interfaces;

public interface MoreInterface {
	public void OnClickConllect(int position,Boolean checked);
	public void OnClickDownload(int position);
}
