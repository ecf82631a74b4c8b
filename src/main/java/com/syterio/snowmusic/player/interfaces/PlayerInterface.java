/*
 * Playback callbacks: play one item by position, or play onward from an index.
 */
package com.syterio.snowmusic.player.interfaces;

public interface PlayerInterface {
    /**获取基本播放*/
    void playStatic(int position);
    /**获取全部播放*/
    void playNext(int index);
}
