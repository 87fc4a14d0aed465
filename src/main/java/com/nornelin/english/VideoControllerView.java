package com.nornelin.english;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Media controller overlay laid over a video's surface container: a top bar (exit, title) and a
 * bottom bar (play/pause, current time, seek bar, total time, full-screen toggle). It drives the
 * player only through its MediaPlayerControlListener; touches go through to the host's surface,
 * whose tap shows or hides the bars.
 */
public class VideoControllerView extends FrameLayout {
    private static final int PROGRESS_MAX = 1000;
    private static final int REFRESH_MS = 1000;
    private static final int HIDE_TIMEOUT_MS = 3000;

    /**
     * The player as the controller sees it. The hosts return 0 or false once their player is
     * released, so every call is safe at any time.
     */
    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        boolean isComplete();

        int getBufferPercentage();

        boolean isFullScreen();

        void toggleFullScreen();

        void exit();
    }

    private final MediaPlayerControlListener mPlayer;
    private final int mPauseIcon;
    private final int mPlayIcon;
    private final int mShrinkIcon;
    private final int mStretchIcon;

    private final LinearLayout mTopBar;
    private final LinearLayout mBottomBar;
    private final ImageButton mPlayPauseButton;
    private final ImageButton mFullScreenButton;
    private final TextView mCurrentTime;
    private final TextView mTotalTime;
    private final SeekBar mSeekBar;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mShowing = true;
    private boolean mDragging = false;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDragging) {
                updateProgress();
            }
            updatePausePlay();
            // Polling stops when playback stops; show() and the buttons start it again.
            if (mShowing && mPlayer.isPlaying()) {
                mHandler.postDelayed(this, REFRESH_MS);
            }
        }
    };

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The bars stay while paused or while the seek bar is held.
            if (mPlayer.isPlaying() && !mDragging) {
                hide();
            }
        }
    };

    private VideoControllerView(Builder builder) {
        super(builder.activity);
        mPlayer = builder.listener;
        mPauseIcon = builder.pauseIcon;
        mPlayIcon = builder.playIcon;
        mShrinkIcon = builder.shrinkIcon;
        mStretchIcon = builder.stretchIcon;

        LayoutInflater.from(builder.activity).inflate(R.layout.media_controller, this, true);
        mTopBar = (LinearLayout) findViewById(R.id.vc_top_bar);
        mBottomBar = (LinearLayout) findViewById(R.id.vc_bottom_bar);
        mPlayPauseButton = (ImageButton) findViewById(R.id.vc_play_pause);
        mFullScreenButton = (ImageButton) findViewById(R.id.vc_full_screen);
        mCurrentTime = (TextView) findViewById(R.id.vc_current_time);
        mTotalTime = (TextView) findViewById(R.id.vc_total_time);
        mSeekBar = (SeekBar) findViewById(R.id.vc_seek_bar);
        ImageButton exitButton = (ImageButton) findViewById(R.id.vc_exit);
        TextView title = (TextView) findViewById(R.id.vc_title);

        title.setText(builder.title);
        exitButton.setImageResource(builder.exitIcon);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.exit();
            }
        });
        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                show();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.toggleFullScreen();
                toggleFullScreen();
                show();
            }
        });
        mSeekBar.setMax(PROGRESS_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                int position = (int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX);
                mPlayer.seekTo(position);
                mCurrentTime.setText(formatTime(position));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                mHandler.removeCallbacks(mHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show();
            }
        });
    }

    /** Shows the bars if hidden, else hides them. */
    public void toggleControllerView() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Refreshes the full-screen icon from the listener. The hosts call it after they have already
     * switched, so it does not switch again.
     */
    public void toggleFullScreen() {
        mFullScreenButton.setImageResource(mPlayer.isFullScreen() ? mShrinkIcon : mStretchIcon);
    }

    /** Called once the player is prepared: shows the duration and the bars. */
    public void updateDurationAfterLoaded() {
        mTotalTime.setText(formatTime(mPlayer.getDuration()));
        show();
    }

    public void show() {
        mShowing = true;
        mTopBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        updateProgress();
        updatePausePlay();
        toggleFullScreen();
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.postDelayed(mProgressRunnable, REFRESH_MS);
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, HIDE_TIMEOUT_MS);
    }

    public void hide() {
        mShowing = false;
        mTopBar.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.GONE);
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.removeCallbacks(mHideRunnable);
    }

    private void updatePausePlay() {
        mPlayPauseButton.setImageResource(mPlayer.isPlaying() ? mPauseIcon : mPlayIcon);
    }

    private void updateProgress() {
        int duration = mPlayer.getDuration();
        int position = mPlayer.isComplete() ? duration : mPlayer.getCurrentPosition();
        if (duration > 0) {
            mSeekBar.setProgress((int) ((long) PROGRESS_MAX * position / duration));
            mTotalTime.setText(formatTime(duration));
        }
        mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * PROGRESS_MAX / 100);
        mCurrentTime.setText(formatTime(position));
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    private static String formatTime(int timeMs) {
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.removeCallbacks(mHideRunnable);
    }

    /** Collects the options and builds the controller into an anchor frame. */
    public static class Builder {
        private final Activity activity;
        private final MediaPlayerControlListener listener;
        private String title = "";
        private int exitIcon;
        private int pauseIcon;
        private int playIcon;
        private int shrinkIcon;
        private int stretchIcon;

        public Builder(Activity activity, MediaPlayerControlListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder withVideoTitle(String title) {
            this.title = title;
            return this;
        }

        // The surface and the gesture options are accepted from the hosts; the overlay covers
        // the anchor that holds the surface and takes no gestures.
        public Builder withVideoSurfaceView(SurfaceView surfaceView) {
            return this;
        }

        public Builder canControlBrightness(boolean canControlBrightness) {
            return this;
        }

        public Builder canControlVolume(boolean canControlVolume) {
            return this;
        }

        public Builder canSeekVideo(boolean canSeekVideo) {
            return this;
        }

        public Builder exitIcon(int exitIcon) {
            this.exitIcon = exitIcon;
            return this;
        }

        public Builder pauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public Builder playIcon(int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        public Builder shrinkIcon(int shrinkIcon) {
            this.shrinkIcon = shrinkIcon;
            return this;
        }

        public Builder stretchIcon(int stretchIcon) {
            this.stretchIcon = stretchIcon;
            return this;
        }

        /**
         * Adds the controller over the anchor's content, hidden until the host shows it once the
         * player is prepared.
         */
        public VideoControllerView build(FrameLayout anchor) {
            VideoControllerView controller = new VideoControllerView(this);
            controller.setVisibility(View.GONE);
            anchor.addView(controller, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return controller;
        }
    }
}
