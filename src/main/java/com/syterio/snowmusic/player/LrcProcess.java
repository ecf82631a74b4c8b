package com.syterio.snowmusic.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词解析: turns LRC text into lines sorted by time. A line may carry several [mm:ss.xx] tags;
 * it is then listed once per tag. Lines without a time tag, such as [ti:...], are skipped.
 */
public class LrcProcess {

	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	private final List<LrcContent> lrcList = new ArrayList<LrcContent>();

	public void readLRC(String lrcText) {
		for (String line : lrcText.split("\r\n|\r|\n")) {
			Matcher m = TIME.matcher(line);
			List<Integer> times = new ArrayList<Integer>();
			int end = 0;
			while (m.find(end) && m.start() == end) {
				int millis = 0;
				if (m.group(3) != null) {
					millis = Integer.parseInt((m.group(3) + "00").substring(0, 3));
				}
				times.add((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000 + millis);
				end = m.end();
			}
			String text = line.substring(end).trim();
			for (int time : times) {
				lrcList.add(new LrcContent(text, time));
			}
		}
		Collections.sort(lrcList, new Comparator<LrcContent>() {
			@Override
			public int compare(LrcContent a, LrcContent b) {
				return a.lrcTime - b.lrcTime;
			}
		});
	}

	public List<LrcContent> getLrcContent() {
		return lrcList;
	}

	/**
	 * 一句歌词和它的开始时间(毫秒)
	 */
	public static class LrcContent {
		private final String lrcStr;
		private final int lrcTime;

		public LrcContent(String lrcStr, int lrcTime) {
			this.lrcStr = lrcStr;
			this.lrcTime = lrcTime;
		}

		public String getLrcStr() {
			return lrcStr;
		}

		public int getLrc_time() {
			return lrcTime;
		}
	}
}
