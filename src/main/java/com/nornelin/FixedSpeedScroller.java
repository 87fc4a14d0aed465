package com.nornelin;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the same time, whatever duration the caller asks for.
 * SectionActivity puts one into its ViewPager so the lecture cards move at a fixed speed.
 */
public class FixedSpeedScroller extends Scroller {

    private final int duration;

    public FixedSpeedScroller(Context context, int duration) {
        super(context);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
