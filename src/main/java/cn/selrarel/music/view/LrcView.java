/*
 * Display contract: takes rows, follows playback through seekTo, and reports row clicks.
 */
package cn.selrarel.music.view;

import java.util.List;

import cn.selrarel.music.view.impl.LrcRow;

public interface LrcView {

	void seekTo(long time);

	void setLrc(List<LrcRow> rows);

	void setListener(OnRowClickListener listener);

}
