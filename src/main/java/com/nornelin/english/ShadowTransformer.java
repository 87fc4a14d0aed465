package com.nornelin.english;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.nornelin.english.interfaces.CardAdapter;

/**
 * Lifts the card at the centre of a card carousel: while the pager scrolls, the card leaving the
 * centre and the card coming in share the extra elevation (up to CardAdapter.MAX_ELEVATION_FACTOR
 * times the base) and, with scaling enabled, the extra size. Every other card lies flat.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private static final float EXTRA_SCALE = 0.1f;

    private final CardAdapter adapter;
    private boolean scalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.adapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        scalingEnabled = enable;
    }

    /**
     * position is the card at the left of the centre and offset how far the pager has moved on
     * towards the next one, from 0 to 1.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float baseElevation = adapter.getBaseElevation();
        for (int i = 0; i < adapter.getCount(); i++) {
            CardView cardView = adapter.getCardViewAt(i);
            if (cardView == null) {
                continue;
            }
            float weight = i == position ? 1 - positionOffset : i == position + 1 ? positionOffset : 0;
            cardView.setCardElevation(baseElevation + baseElevation * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * weight);
            float scale = scalingEnabled ? 1 + EXTRA_SCALE * weight : 1;
            cardView.setScaleX(scale);
            cardView.setScaleY(scale);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The cards are set in onPageScrolled, where their positions in the adapter are known.
     */
    @Override
    public void transformPage(View page, float position) {
    }
}
