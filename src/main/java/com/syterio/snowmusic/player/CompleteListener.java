/*
 * Single-method callback interface that passes one int value to its implementer.
 */
package com.syterio.snowmusic.player;

public interface CompleteListener {
	public void isComplete(int mSMAdress);
}
