/*
 * Holds one song's metadata in private fields behind plain accessors; only equals and hashCode
 * carry logic, and both look at the url alone.
 */
package com.syterio.snowmusic.entity;

import android.text.TextUtils;

/**
 * 歌曲信息. Two entries for the same file (same url) are equal, so a download record and the
 * media scanner's row for that file count as one song.
 */
public class Mp3Info {
	private long id;
	private String title;
	private String artist;
	private String album;
	private long duration;
	private long size;
	private String url;
	private String imageUrl = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals counts two null urls as equal, so all entries without a url equal each
		// other. The id, title and other fields play no part.
		return o instanceof Mp3Info && TextUtils.equals(url, ((Mp3Info) o).url);
	}

	@Override
	public int hashCode() {
		// Hashes only the url, consistent with equals, and null gives 0. Changing the url of an
		// object already used as a HashMap key or HashSet member makes it unfindable there.
		return url == null ? 0 : url.hashCode();
	}
}
