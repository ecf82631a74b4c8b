/*
 * List-row callbacks for collecting with a checked state, sharing, and downloading by position.
 */
package com.syterio.snowmusic.player.interfaces;

public interface OrderMoreInterface {
	public void OnClickConllect(int position,boolean checked);
	public void OnClickShare(int position);
	public void OnClickDownload(int position);
}
