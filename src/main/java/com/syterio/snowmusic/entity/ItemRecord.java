/*
 * Immutable: all three fields are final and set once, matching the path, threadid and
 * downloadlength columns of the info table.
 */
package com.syterio.snowmusic.entity;

/**
 * 一个下载线程的记录: 文件路径, 线程号和已下载长度.
 */
public class ItemRecord {
	public final String path;
	public final int threadid;
	public final int downloadlength;

	public ItemRecord(String path, int threadid, int downloadlength) {
		this.path = path;
		this.threadid = threadid;
		this.downloadlength = downloadlength;
	}
}
