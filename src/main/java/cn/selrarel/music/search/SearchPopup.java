/*
 * Wraps a PopupWindow whose content is inflated from a layout chosen through the nested Builder,
 * and shows it as a drop-down below an anchor view. While the popup shows, the host activity's
 * window alpha is lowered to the dim amount, and the dismiss listener sets it back to 1. The
 * activity is kept in a static field that the Builder constructor writes. A Builder must therefore
 * exist before a popup is built, and every popup uses the activity of the most recently created
 * Builder.
 */
package cn.selrarel.music.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class SearchPopup implements PopupWindow.OnDismissListener {

    private static Activity activity;
    private View contentView;
    private PopupWindow popupWindow;
    private float dimAmount;

    public SearchPopup(Builder builder) {
        dimAmount = builder.dimAmount;
        // Inflating with a null parent ignores the layout root's own layout_* attributes, so the
        // Builder's width and height alone set the popup size.
        contentView = LayoutInflater.from(activity).inflate(builder.layoutResId, null);
        popupWindow = new PopupWindow(contentView, builder.width, builder.height);

        // Lets the popup receive keyboard input and asks the window to resize when the soft
        // keyboard opens.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (builder.animStyle != 0) {
            popupWindow.setAnimationStyle(builder.animStyle);
        }

        popupWindow.setOnDismissListener(this);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Dimming is applied after the popup appears and is undone only in onDismiss, whether the
     * popup closes through dismiss() or through PopupWindow itself.
     */
    public SearchPopup show(View anchorView, int xOff, int yOff) {
        popupWindow.showAsDropDown(anchorView, xOff, yOff);
        setBackgroundAlpha(dimAmount);
        return this;
    }

    /**
     * Returns null only when no PopupWindow exists; otherwise it searches the inflated content
     * view.
     */
    public View findView(int id) {
        if (popupWindow != null) {
            return contentView.findViewById(id);
        }
        return null;
    }

    public static class Builder {
        private int layoutResId;
        private int width;
        private int height;
        /**
         * Alpha applied to the whole activity window while the popup shows; 0.5 makes it half
         * transparent.
         */
        private float dimAmount = 0.5f;
        private int animStyle;

        public Builder(Activity activity) {
            SearchPopup.activity = activity;
        }

        public Builder setLayoutResId(int resId) {
            this.layoutResId = resId;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public SearchPopup build() {
            return new SearchPopup(this);
        }
    }

    /**
     * Changes the alpha of the activity window behind the popup, not of the popup itself.
     */
    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void onDismiss() {
        setBackgroundAlpha(1f);
    }
}
