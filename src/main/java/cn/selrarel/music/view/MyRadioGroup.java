/*
 * Makes RadioButtons placed one level deep inside LinearLayouts act as one group. addView gives
 * each such button a touch listener that checks it on release, unchecks all other buttons among
 * direct children and child LinearLayouts, then notifies the listener stored by
 * setOnCheckedChangeListener. That listener is never passed to RadioGroup itself, so it fires only
 * from these touches.
 */
package cn.selrarel.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 解决RadioGroup嵌套线性布局时各个RadioButton之间没有联动关系的问题
 */
public class MyRadioGroup extends RadioGroup{

	private OnCheckedChangeListener checkedListener;
	
	public MyRadioGroup(Context context) {
		super(context);
	}
	
	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedListener = listener;
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) child;
			int childCount = ll.getChildCount();
			// Only buttons already inside the layout when it is added, and only one level deep,
			// get the listener; buttons added later or nested deeper are not grouped.
			for (int i = 0; i < childCount; i++) {
				View v = ll.getChildAt(i);
				if(v instanceof RadioButton){
					final RadioButton radioButton = (RadioButton) v;
					radioButton.setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Every touch event is consumed, so the button's own click handling
							// never runs and checking happens only here.
							if (event.getAction() != MotionEvent.ACTION_UP) {
								return true; // 抬起时才算选中
							}
							radioButton.setChecked(true);
							uncheckOthers(radioButton);
							if (checkedListener != null) {
								checkedListener.onCheckedChanged(MyRadioGroup.this, radioButton.getId());
							}
							return true;
						}
					});
				}
			}
		}
		super.addView(child, index, params);
	}

	/**
	 * 把除被选中的RadioButton以外的所有RadioButton全部取消选中
	 */
	private void uncheckOthers(RadioButton radioButton) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if(v instanceof RadioButton){
				if(v != radioButton){
					((RadioButton) v).setChecked(false);
				}
			}else if(v instanceof LinearLayout){
				LinearLayout ll = (LinearLayout) v;
				int llChildCount = ll.getChildCount();
				for (int j = 0; j < llChildCount; j++) {
					View vv = ll.getChildAt(j);
					if(vv instanceof RadioButton){
						RadioButton rb = (RadioButton)vv;
						if(rb != radioButton){
							rb.setChecked(false);
						}
					}
				}
			}
		}
	}

}
