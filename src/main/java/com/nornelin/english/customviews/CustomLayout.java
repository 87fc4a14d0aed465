/*
 * A LinearLayout whose height always follows its width: it reports the width it is offered and two
 * thirds of it, and lays its children out inside that fixed box whatever height the parent
 * allowed.
 */
package com.nornelin.english.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLayout extends LinearLayout {

    public CustomLayout(Context context) {
        super(context);
    }

    public CustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores heightMeasureSpec. Integer division applies, so width 300 gives 200 and
        // width 100 gives 66. The children are measured within that box.
        int height = Math.round(width * 2 / 3);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Overrides the size stored by super.onMeasure, so the reported size stays width by two
        // thirds of width even when the children asked for something else.
        setMeasuredDimension(width, height);
    }
}
