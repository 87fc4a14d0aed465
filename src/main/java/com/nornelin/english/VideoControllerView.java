package com.nornelin.english;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornelin.english.interfaces.VideoGestureListener;

import java.util.Locale;

/**
 * Media controller overlay laid over a video's surface container: a top bar (exit, title) and a
 * bottom bar (play/pause, current time, seek bar, total time, full-screen toggle). It drives the
 * player only through its MediaPlayerControlListener. With any gesture option on, a vertical swipe
 * on the left half changes the window brightness, on the right half the music volume, and a
 * horizontal swipe seeks by steps; a tap shows or hides the bars.
 */
public class VideoControllerView extends FrameLayout implements VideoGestureListener {
    private static final int PROGRESS_MAX = 1000;
    private static final int REFRESH_MS = 1000;
    private static final int HIDE_TIMEOUT_MS = 3000;
    private static final int SEEK_STEP_MS = 5000;

    /** Values of the action passed to onVerticalScroll. */
    public static final int ACTION_BRIGHTNESS = 1;
    public static final int ACTION_VOLUME = 2;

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

    private final Activity mActivity;
    private final MediaPlayerControlListener mPlayer;
    private final boolean mCanControlBrightness;
    private final boolean mCanControlVolume;
    private final boolean mCanSeekVideo;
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
    private final GestureDetector mGestureDetector;
    private final AudioManager mAudioManager;

    private boolean mShowing = true;
    private boolean mDragging = false;

    // Per swipe: which way it goes (0 none yet, 1 vertical, 2 horizontal), the side it began on,
    // the horizontal distance not yet turned into a seek step, and the volume being set.
    private int mScrollMode;
    private int mVerticalAction;
    private float mHorizontalRest;
    private float mVolumeLevel;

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
        mActivity = builder.activity;
        mPlayer = builder.listener;
        mCanControlBrightness = builder.canControlBrightness;
        mCanControlVolume = builder.canControlVolume;
        mCanSeekVideo = builder.canSeekVideo;
        mPauseIcon = builder.pauseIcon;
        mPlayIcon = builder.playIcon;
        mShrinkIcon = builder.shrinkIcon;
        mStretchIcon = builder.stretchIcon;
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        LayoutInflater.from(mActivity).inflate(R.layout.media_controller, this, true);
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

        mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            private float mDownX;

            @Override
            public boolean onDown(MotionEvent e) {
                mDownX = e.getX();
                mScrollMode = 0;
                mHorizontalRest = 0;
                mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getWidth() == 0 || getHeight() == 0) {
                    return false;
                }
                if (mScrollMode == 0) {
                    mScrollMode = Math.abs(distanceY) > Math.abs(distanceX) ? 1 : 2;
                    mVerticalAction = mDownX < getWidth() / 2f ? ACTION_BRIGHTNESS : ACTION_VOLUME;
                }
                if (mScrollMode == 1) {
                    // distanceY is positive when the finger moves up.
                    onVerticalScroll(distanceY / getHeight(), mVerticalAction);
                } else {
                    // One seek step for every twentieth of the width swiped.
                    mHorizontalRest -= distanceX;
                    float step = getWidth() / 20f;
                    while (Math.abs(mHorizontalRest) >= step) {
                        onHorizontalScroll(mHorizontalRest > 0);
                        mHorizontalRest -= mHorizontalRest > 0 ? step : -step;
                    }
                }
                return true;
            }
        });
    }

    /**
     * With no gesture option the overlay lets touches through to the surface below, whose own
     * touch listener toggles the bars.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCanControlBrightness && !mCanControlVolume && !mCanSeekVideo) {
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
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

    /* VideoGestureListener */

    /**
     * @param distance fraction of the overlay's height swiped, positive upwards
     * @param action   ACTION_BRIGHTNESS or ACTION_VOLUME
     */
    @Override
    public void onVerticalScroll(float distance, int action) {
        if (action == ACTION_BRIGHTNESS && mCanControlBrightness) {
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // A negative value means the system default; the swipe starts from the middle then.
            float brightness = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
            lp.screenBrightness = Math.min(1f, Math.max(0.01f, brightness + distance));
            window.setAttributes(lp);
        } else if (action == ACTION_VOLUME && mCanControlVolume) {
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mVolumeLevel = Math.min(max, Math.max(0f, mVolumeLevel + distance * max));
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(mVolumeLevel), 0);
        }
    }

    /** @param direction true seeks forward one step, false back one step */
    @Override
    public void onHorizontalScroll(boolean direction) {
        int duration = mPlayer.getDuration();
        if (!mCanSeekVideo || duration <= 0) {
            return;
        }
        int position = mPlayer.getCurrentPosition() + (direction ? SEEK_STEP_MS : -SEEK_STEP_MS);
        mPlayer.seekTo(Math.min(duration, Math.max(0, position)));
        show();
    }

    @Override
    public void onSingleTap() {
        toggleControllerView();
    }

    /** Collects the options and builds the controller into an anchor frame. */
    public static class Builder {
        private final Activity activity;
        private final MediaPlayerControlListener listener;
        private String title = "";
        private boolean canControlBrightness;
        private boolean canControlVolume;
        private boolean canSeekVideo;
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

        // The overlay covers the anchor that holds this surface and needs nothing from it.
        public Builder withVideoSurfaceView(SurfaceView surfaceView) {
            return this;
        }

        public Builder canControlBrightness(boolean canControlBrightness) {
            this.canControlBrightness = canControlBrightness;
            return this;
        }

        public Builder canControlVolume(boolean canControlVolume) {
            this.canControlVolume = canControlVolume;
            return this;
        }

        public Builder canSeekVideo(boolean canSeekVideo) {
            this.canSeekVideo = canSeekVideo;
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
