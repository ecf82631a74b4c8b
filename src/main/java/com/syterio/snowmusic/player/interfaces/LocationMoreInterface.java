/*
 * Row callbacks for local-list items: adding with a checked state, and deleting by position.
 */
package com.syterio.snowmusic.player.interfaces;

public interface LocationMoreInterface {
	public void OnClickAdd(int position, Boolean checked);
	public void OnClickDel(int position);
}
