package com.nornelin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not
 * fit. Each child's LayoutParams give the gaps it leaves: to the next child in its row, and below
 * its row. CenteredFlowLayout centres each row instead.
 */
public class FlowLayout extends ViewGroup {

    private final boolean centred;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    FlowLayout(Context context, AttributeSet attrs, boolean centred) {
        super(context, attrs);
        this.centred = centred;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        int[] size = flow(maxWidth, false);
        int width = Math.max(size[0] + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        int height = Math.max(size[1] + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the children row by row within maxWidth, placing them when place is set. Returns the
     * widest row's width and the rows' total height, gaps included, padding excluded.
     */
    private int[] flow(int maxWidth, boolean place) {
        int rowStart = 0, cursor = 0, rowWidth = 0, rowHeight = 0, widest = 0, top = 0;
        int count = getChildCount();
        for (int i = 0; i <= count; i++) {
            View child = i < count ? getChildAt(i) : null;
            if (child != null && child.getVisibility() == GONE) {
                continue;
            }
            if (child == null || (cursor > 0 && cursor + child.getMeasuredWidth() > maxWidth)) {
                if (place) {
                    placeRow(rowStart, i, getPaddingTop() + top, centred ? (maxWidth - rowWidth) / 2 : 0);
                }
                widest = Math.max(widest, rowWidth);
                top += rowHeight;
                rowStart = i;
                cursor = 0;
                rowWidth = 0;
                rowHeight = 0;
                if (child == null) {
                    break;
                }
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            rowWidth = cursor + child.getMeasuredWidth();
            cursor = rowWidth + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
        return new int[]{widest, top};
    }

    private void placeRow(int from, int to, int top, int shift) {
        int left = getPaddingLeft() + Math.max(shift, 0);
        for (int i = from; i < to; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth() + ((LayoutParams) child.getLayoutParams()).horizontalSpacing;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(0, 0);
    }

    /**
     * A child is measured to wrap its content; the two values are the gaps in px it leaves to its
     * right and below its row.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        final int horizontalSpacing;
        final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }
}
