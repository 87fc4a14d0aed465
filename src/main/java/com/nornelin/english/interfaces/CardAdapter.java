/*
 * Contract for supplying card views by position, with a count, a base elevation and two elevation
 * factor constants.
 */
package com.nornelin.english.interfaces;

import android.support.v7.widget.CardView;

public interface CardAdapter {

    static final int MAX_ELEVATION_FACTOR = 7;
    static final int MAX_ELEVATION_FACTOR_X2 = 9;

    int getCount();
    float getBaseElevation();
    CardView getCardViewAt(int position);
}
