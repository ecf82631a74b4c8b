package com.syterio.snowmusic.player.interfaces;

/**
 * Callbacks for download progress and completion, keyed by download ids.
 */
public interface DownloadInterface {
	public void downloadding(int downloadid, int length,int lenth,boolean isUse);
	public void downloadOver(int downid, int downloadid, String mFilePaths);
}
