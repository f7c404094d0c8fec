/*
 * One timed lyric line holding a tag, a time in milliseconds and its text, ordered by time, plus a
 * parser that expands a line with several time tags into one row per tag.
 */
package cn.selrarel.music.view.impl;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LrcRow implements Comparable {

	// tag [00:46.52]
	public String tag;
	// 毫秒作单位
	public long time;
	// 歌词
	public String text;

	@Override
	public int compareTo(Object obj) {
		return this.timeDiff((LrcRow) obj);
	}

	public LrcRow() {
	}

	public LrcRow(String tag, long time, String text) {
		this.tag = tag;
		this.time = time;
		this.text = text;
	}

	@Override
	public String toString() {
		return "[" + tag + " ]" + text;
	}

	public static List<LrcRow> parseRows(String line) {
		try {
			// 一句歌词,可能有多个时间戳 [00:07.89] [00:13.19] [01:32.19]深深陷在角落不动窝
			if (!line.startsWith("["))
				return null;
			String text = "";
			// Text is whatever follows the last ']'. For "[00:07.89][00:13.19]hi" the text is
			// "hi", and turning the brackets into '-' before splitting yields the tags "00:07.89"
			// and "00:13.19". A line with '[' but no ']' gives an empty list.
			int start = line.lastIndexOf("]");
			if (start != -1)
				text = line.substring(start + 1, line.length());
			line = line.substring(0, start + 1);
			line = line.replace("[", "-");
			line = line.replace("]", "-");
			String[] strs = line.split("-");
			List<LrcRow> rows = new ArrayList<LrcRow>();
			for (String s : strs) {
				if (s.trim().length() == 0)
					continue;
				LrcRow row = new LrcRow(s, parseTime(s), text);
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			Log.e("LrcRow", "createRows exception:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Minutes, then seconds, then the fraction padded with zeros and cut to three digits as
	 * milliseconds: "00:46.52" becomes 0 + 46000 + 520 = 46520. A malformed tag throws, and
	 * parseRows turns that into null for the whole line.
	 */
	private static long parseTime(String timeString) {
		timeString = timeString.replace('.', ':');
		String[] times = timeString.split(":");
		return Integer.valueOf(times[0]) * 60 * 1000
				+ Integer.valueOf(times[1]) * 1000 + Integer.valueOf((times[2] + "00").substring(0, 3));
	}

	public int timeDiff(LrcRow row) {
		return (int) (time - row.time);
	}

}
