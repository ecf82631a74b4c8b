/*
 * Player-screen callbacks that collect or download the track at a position.
 */
package com.syterio.snowmusic.player.interfaces;

public interface MusicPlayMoreInterface {
	public void OnClickConllect(int position);
	public void OnClickDownload(int position);
}
