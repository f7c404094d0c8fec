/*
 * Binds the search activity's flow layouts and clear button. Construction assigns keywordFl and
 * historyFl from the source view and routes clear_iv clicks to the activity's onClick. unbind
 * nulls those fields and removes the listener, and a second unbind throws IllegalStateException.
 */
package cn.selrarel.music.search;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.selrarel.music.R;

public class search_ViewBinding implements Unbinder {
  private search target;

  private View clearView;

  @UiThread
  public search_ViewBinding(final search target, View source) {
    this.target = target;

    View view;
    target.keywordFl = Utils.findRequiredViewAsType(source, R.id.keyword_fl, "field 'keywordFl'", ZFlowLayout.class);
    target.historyFl = Utils.findRequiredViewAsType(source, R.id.history_fl, "field 'historyFl'", ZFlowLayout.class);
    view = Utils.findRequiredView(source, R.id.clear_iv, "method 'onClick'");
    clearView = view;
    // Debouncing drops a click that follows too closely on an earlier one, so rapid taps clear
    // history once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    search target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.keywordFl = null;
    target.historyFl = null;

    clearView.setOnClickListener(null);
    clearView = null;
  }
}
