/*
 * Sizes a SurfaceView so a video keeps its aspect ratio inside the available area, then fixes the
 * surface buffer to the video's pixel size and makes the view visible. The caller passes the area
 * and the video dimensions to adjustSize, but orientation is read from the display metrics, and
 * the landscape branches size against the full display rather than the passed area.
 */
package com.nornelin.english;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class ResizeSurfaceView extends SurfaceView {
	/**
	 * Converted to pixels by screen density inside adjustSize; at zero the landscape branches fill
	 * the whole display height.
	 */
	private static final int MARGIN_DP = 0;

	public ResizeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeSurfaceView(Context context) {
		super(context);
	}

	public void adjustSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight)
	{
		// Zero or negative video dimensions leave the view untouched, which also keeps the ratio
		// division below from dividing by zero.
		if (videoWidth > 0 && videoHeight > 0)
		{
			ViewGroup.LayoutParams params = getLayoutParams();
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			float scale = getContext().getResources().getDisplayMetrics().density;
			int margin = (int)(MARGIN_DP*scale); 
			float videoRatio;

			// The ratio flips with orientation: portrait uses width over height and landscape uses
			// height over width, so 1920x1080 video gives about 1.78 in portrait and 0.5625 in
			// landscape.
			if (width < height)
				videoRatio = (float)videoWidth / videoHeight;
			else
				videoRatio = (float)videoHeight / videoWidth;

			//portrait 
			if (width < height)
			{
				if (videoWidth > videoHeight)
				{
					// Example: ratio 1.78 with a 1080x1920 area gives 1080/1.78 = 607, which is
					// under 1920, so the else branch makes the view 1080 wide and 607 tall.
					if((screenWidth/videoRatio)>screenHeight)
					{
						params.height = screenHeight;
						params.width = (int)(screenHeight*videoRatio);
					}else
					{
						params.height = (int)(screenWidth/videoRatio);
						params.width = screenWidth;
					}
				}
				else if (videoWidth <= videoHeight)
				{
					if((screenHeight*videoRatio)>screenWidth)
					{

						params.height = (int)(screenWidth/videoRatio);
						params.width = screenWidth;
					}else
					{
						params.height = screenHeight;
						params.width = (int)(screenHeight*videoRatio);
					}
				}//landscape
			} else if (width > height)
			{
				if (videoWidth > videoHeight)
				{
					if ((width*videoRatio) > height)
					{
						params.height = height - margin;
						params.width = (int)((height-margin)/videoRatio);
					}else
					{
						params.height = (int)(width*videoRatio);
						params.width = width;
					}
				}else if (videoWidth < videoHeight)
				{
					params.width = (int)((height-margin)/videoRatio);
					params.height = height-margin;
				}else
				{
					params.height = height-margin;
					params.width = params.height;
				}
			}
			// On a square display neither orientation branch runs, so the existing params are
			// reapplied unchanged.
			setLayoutParams(params);
			getHolder().setFixedSize(videoWidth, videoHeight);
			setVisibility(View.VISIBLE);
		}
	}
}
