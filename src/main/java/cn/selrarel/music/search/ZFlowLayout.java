/*
 * Lays out children from left to right and starts a new row whenever the next child, including its
 * horizontal margins, would pass the container width. onMeasure sizes the container to the widest
 * row and the sum of the row heights, unless a spec is EXACTLY. onLayout repeats the same wrapping
 * with the measured sizes, stores each row and its height, and stacks the rows from the top-left
 * corner. The casts in both passes rely on every child carrying MarginLayoutParams.
 */
package cn.selrarel.music.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ZFlowLayout extends ViewGroup {

    /**
     * Rebuilt on every onLayout pass: each inner list is one row of children in child order, and
     * rowHeights holds the matching row height including vertical margins.
     */
    private List<List<View>> rows = new ArrayList<>();
    private List<Integer> rowHeights = new ArrayList<>();

    public ZFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ZFlowLayout(Context context) {
        this(context, null);
    }

    public ZFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取容器的宽高以及宽高模式
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int iWidth = 0;//已占容器中的宽
        int iHeight = 0;//已占容器中的高

        int lineWidth = 0;//行容器中被占用的宽
        int lineHeight = 0;//容器中最大高度的元素

        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {//遍历所有的子元素
            View childView = getChildAt(i);

            //测量子元素的宽高
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);

            //测量完子元素后，记录子元素占用容器的宽高
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams)
                            childView.getLayoutParams();
            //子元素占用该一行的总宽度和高度
            int childWidth = childView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            int lWidth = lineWidth + childWidth;//预计的值,用于检测预测后该子元素是否会超过容器

            // With a width of 300 and children 120, 120 and 100 wide, the third sum of 340 exceeds
            // 300. The finished 240-wide row updates iWidth and its height is added before the
            // third child starts a new row. A first child wider than the container closes an empty
            // row of height 0 in the same way.
            if (lWidth > width) {
                //换行时，对容器的宽高进行相应的设置
                iWidth = Math.max(iWidth, lineWidth);
                iHeight += lineHeight;
                //换行时，下一行的宽度为该子元素的宽度
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                //未换行时，行宽等于数目相加后的宽度
                lineWidth = lWidth;
                //行宽改变后，相应的行高也需要改变
                lineHeight = Math.max(lineHeight, childHeight);
            }

            // The last row is never closed by a wrap, so it is added here; in the example iWidth
            // ends at 240 and iHeight is the sum of both row heights. With no children the loop
            // never runs and both stay 0.
            if (i == cCount - 1) {
                iWidth = Math.max(iWidth, lineWidth);
                iHeight += lineHeight;
            }
        }

        // Under EXACTLY the spec size wins; in every other mode the content size is used without
        // clamping to the spec.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ?
                width : iWidth, heightMode == MeasureSpec.EXACTLY ? height : iHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //清空rows和rowHeights
        rows.clear();
        rowHeights.clear();
        int width = getWidth();
        int lineWidth = 0;
        int lineHeight = 0;
        List<View> lineViews = new ArrayList<>();
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams)
                            childView.getLayoutParams();
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            //换行时，对记录的行宽、行高、元素集合进行还原，便于下行的重新记录
            if (childWidth + lineWidth + lp.leftMargin + lp.rightMargin > width) {
                // A wrap saves the finished row and its height, then starts a fresh list whose
                // height is seeded from the wrapping child.
                rowHeights.add(lineHeight);
                rows.add(lineViews);
                lineWidth = 0;
                //如果换行后该子元素高度发生变化，则用当前元素所占高度
                lineHeight = lp.topMargin + childHeight + lp.bottomMargin;
                lineViews = new ArrayList<>();
            }

            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            //计算当前子元素加入该行后,容器高度
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
            //将子元素记录入当行集合中
            lineViews.add(childView);
        }
        //最后一行的高度没有在呼应代码：(lineHeight = Math.max(lineHeight,childHeight + lp.topMargin + lp.bottomMargin);)
        //中加入，应该要在处理完最后一行数据时加入对应的高度，最后加入
        rowHeights.add(lineHeight);
        // Stores the last row after the loop; with no children this adds one empty row of height
        // 0, which the placement loop passes over.
        rows.add(lineViews);

        int left = 0;
        int top = 0;
        int rowCount = rows.size();

        for (int i = 0; i < rowCount; i++) {
            lineViews = rows.get(i);
            lineHeight = rowHeights.get(i);
            int cl = 0;
            int ct = 0;
            int cr = 0;
            int cb = 0;
            for (int j = 0; j < lineViews.size(); j++) {
                View childView = lineViews.get(j);
                int childWidth = childView.getMeasuredWidth();
                int childHeight = childView.getMeasuredHeight();
                // GONE children are not positioned here and add no width to the running x.
                if (childView.getVisibility() == View.GONE) {
                    continue;
                }
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams)
                                childView.getLayoutParams();

                //计算子元素的左右上下位置
                cl = left + lp.leftMargin;
                // The child sits inside its slot offset by its left margin from the running x and
                // by its top margin from the row top.
                ct = top + lp.topMargin;
                cr = cl + childWidth;
                cb = ct + childHeight;

                childView.layout(cl, ct, cr, cb);

                // Advances x by the child plus both horizontal margins, the same width the wrap
                // check used.
                left += childWidth + lp.leftMargin + lp.rightMargin;
            }
            // Each row starts back at x 0 and moves down by the stored row height, which already
            // includes vertical margins.
            left = 0;
            top += lineHeight;
        }
    }

    /**
     * Every child gets MarginLayoutParams, from XML or from code, which the casts in onMeasure and
     * onLayout depend on.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added in code without params get WRAP_CONTENT with zero margins.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Returning false for plain LayoutParams makes ViewGroup convert them through
     * generateLayoutParams(LayoutParams) when a child is added.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
