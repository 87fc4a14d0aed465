/*
 * A RoundedImageView that lets the library measure first, then replaces the result with the
 * offered width and two thirds of it, whatever the image's own proportions.
 */
package com.nornelin.english.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

public class ImageView_32 extends RoundedImageView {

    public ImageView_32(Context context) {
        super(context);
    }

    public ImageView_32(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView_32(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division runs before Math.round, so width 90 gives 60 and width 100 gives 66.
        int height = Math.round(width * 2 / 3);
        setMeasuredDimension(width, height);
    }
}
