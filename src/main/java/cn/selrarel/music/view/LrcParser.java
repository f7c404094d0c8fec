/*
 * Turns one lyrics string into a list of LrcRow entries.
 */
package cn.selrarel.music.view;

import java.util.List;

import cn.selrarel.music.view.impl.LrcRow;

public interface LrcParser {

	List<LrcRow> parse(String lrc);

}
