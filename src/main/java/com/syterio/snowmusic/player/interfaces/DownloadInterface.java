/*
 * Callbacks that report download progress for an indexed item, and its completion with a file
 * path.
 */
package com.syterio.snowmusic.player.interfaces;

public interface DownloadInterface {
	public void downloadding(int index, int progress,int length,boolean stopped);
	public void downloadOver(int index, int length, String path);
}
