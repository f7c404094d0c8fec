/*
 * Turns LRC text into timed rows: splits on LF or CRLF, trims each line, lets LrcRow.parseRows
 * expand the timestamps, then sorts everything. Null or empty input gives an empty list.
 */
package cn.selrarel.music.view.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.selrarel.music.view.LrcParser;

public class LrcParserImpl implements LrcParser {

	@Override
	public List<LrcRow> parse(String lrc) {
		List<LrcRow> rows = new ArrayList<LrcRow>();
		if (lrc == null || lrc.length() == 0)
			return rows;
		for (String line : lrc.split("\r?\n")) {
			// 一行可能有多个时间戳，没有时间戳的行返回 null
			List<LrcRow> lineRows = LrcRow.parseRows(line.trim());
			if (lineRows != null)
				rows.addAll(lineRows);
		}
		Collections.sort(rows);
		return rows;
	}

}
