/*
 * Shows lyric rows as a single-choice list whose checked item marks the current line. setLrc fills
 * an adapter with the row texts and clears the check. seekTo checks the last row at or before a
 * time. The click listener maps a tapped position back to its row.
 */
package cn.selrarel.music.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import cn.selrarel.music.view.LrcView;
import cn.selrarel.music.view.OnRowClickListener;

public class LrcViewImpl extends ListView implements LrcView {

	private List<LrcRow> rows = new ArrayList<LrcRow>();

	public LrcViewImpl(Context context) {
		this(context, null);
	}

	public LrcViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_SINGLE);
	}

	@Override
	public void setLrc(List<LrcRow> rows) {
		this.rows = rows != null ? rows : new ArrayList<LrcRow>();
		List<String> texts = new ArrayList<String>();
		for (LrcRow row : this.rows) {
			texts.add(row.text);
		}
		clearChoices();
		// activated 样式的条目会把选中行高亮出来
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_activated_1, texts));
	}

	@Override
	public void seekTo(long time) {
		// 标记最后一句时间不晚于 time 的歌词，第一句之前不标记
		int index = -1;
		// Assumes rows are sorted by time, as the parser returns them, since the loop stops at the
		// first later row; e.g. times 1000, 2500 and 4000 with time 3000 give index 1.
		for (int i = 0; i < rows.size() && rows.get(i).time <= time; i++) {
			index = i;
		}
		int checked = getCheckedItemPosition();
		if (index == checked)
			return;
		if (index < 0) {
			// Before the first row's time, the current check is only cleared.
			setItemChecked(checked, false);
		} else {
			setItemChecked(index, true);
			setSelection(index);
		}
	}

	@Override
	public void setListener(final OnRowClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null)
					listener.onRowClick(position, rows.get(position));
			}
		});
	}

}
