package com.nornelin;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A FlowLayout whose rows are each centred horizontally. Its LayoutParams are FlowLayout's: the
 * two values are the gaps a child leaves to its right and below its row.
 */
public class CenteredFlowLayout extends FlowLayout {

    public CenteredFlowLayout(Context context) {
        this(context, null);
    }

    public CenteredFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}
