/*
 * Callback for a tapped lyric row, given its list index and the row itself.
 */
package cn.selrarel.music.view;

import cn.selrarel.music.view.impl.LrcRow;

public interface OnRowClickListener {

	void onRowClick(int index, LrcRow row);

}
