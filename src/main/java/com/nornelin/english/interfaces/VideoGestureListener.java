/*
 * Listener for a vertical scroll distance with an action code, a horizontal scroll direction flag
 * and single taps.
 */
package com.nornelin.english.interfaces;

public interface VideoGestureListener {
    void onVerticalScroll(float distance, int action);
    void onHorizontalScroll(boolean direction);
    void onSingleTap();
}
