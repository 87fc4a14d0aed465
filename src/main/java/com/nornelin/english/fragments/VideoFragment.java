/*
 * Plays one lesson video inside a paged lesson activity. It reads the item's points, video
 * address, poster and duration from the item's JSON metadata. A remote video is first downloaded
 * into app storage; a local path is played straight away. The MediaPlayer is driven through
 * SurfaceHolder callbacks and a VideoControllerView, which calls back into this fragment for play,
 * pause, seek and fullscreen. currentPos carries the playback position across pause, surface
 * recreation and download completion, and onPrepared seeks to it. When playback completes, a next
 * button appears that awards the item's points to the host and advances to the next page.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.Globals;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.ResizeSurfaceView;
import com.nornelin.english.Section;
import com.nornelin.english.TopToast;
import com.nornelin.english.VideoControllerView;
import com.nornelin.english.VocabularyActivity;
import com.nornelin.english.async_tasks.DownloadingTask;
import com.nornelin.english.interfaces.AsyncResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {
    private static final String ARG_INDEX = "Index";
    private static final String ARG_ITEM = "Item";
    private static String TAG = "VideoFragment";
    private static final String CSS = "video";

    /**
     * Page index of this fragment in the host, passed back to the host when the next button is
     * used.
     */
    private int index;
    /**
     * Playback position in milliseconds. onPause and playVideo set it, and onPrepared seeks to it,
     * so a restarted player resumes where the old one stopped.
     */
    private int currentPos = 0;

    private Item item;
    private OnFragmentInteractionListener mListener;
    private boolean isPause = false;
    private boolean isFinish = false;
    /**
     * True from the start of a download until it succeeds. DeleteFile acts only while this is
     * true, so an unfinished download is removed on detach and a finished one is kept.
     */
    private boolean videoLoading = false;

    private View mContentView, mLoadingView;
    public TopToast topToast;

    private ImageView videoPoster;
    private FrameLayout videoInfo;
    private WebView videoDesc;
    private TextView videoTitle;
    private String videoDuration;
    private Button vNextButton;

    private Button videoSkipBtn;
    private LinearLayout videoWarning;
    private TextView videoWarningText;
    /**
     * Download target recorded by DownFile, removed on detach if the download never finished.
     */
    private File needDeleteFile = null;

    /**
     * Points awarded by the next button, 0 when the metadata has no "Point" key.
     */
    private int point;
    /**
     * videoUrl is the address actually played; after checkFileIsLocal it may be a local path.
     * videoFileName is its last path segment.
     */
    private String videoUrl,videoFileName;
    private Activity activity;
    private String description;
    private String posterUrl;
    /**
     * Keeps the address as it was before local resolution; DownFile builds its folder from it and
     * re-resolves it once a download finishes.
     */
    private String mVideoUrl;

    ResizeSurfaceView mVideoSurface;
    private SurfaceHolder videoHolder;
    VideoControllerView controller;
    MediaPlayer mMediaPlayer;

    /**
     * Video size stays 0 until onVideoSizeChanged reports real dimensions, and
     * onConfigurationChanged resizes only after that.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Set by onCompletion and cleared by onPrepared and start; the controller reads it through
     * isComplete.
     */
    private boolean mIsComplete;

    /**
     * The item goes into the arguments bundle, so a fragment the framework recreates gets the same
     * item and index back in onCreate.
     */
    public static VideoFragment newInstance(Item item, int index) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, required so the framework can re-instantiate the fragment.
     */
    public VideoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();

            JSONObject mJSONObject;
            try {
                Log.e(TAG, "onCreate ==== phân tách dữ liệu");
                String metaData = item.getMetaData();
                // Metadata beginning with "null" counts as absent. All metadata fields then keep
                // their defaults: point 0 and null addresses.
                if (metaData.startsWith("null"))metaData = null;
                if (metaData != null) {
                    mJSONObject = new JSONObject(metaData);
                    point = mJSONObject.has("Point") ? mJSONObject.getInt("Point") : 0;
                    videoUrl = mJSONObject.has("VideoUrl") ? mJSONObject.getString("VideoUrl") : null;
                    // With no "PosterUrl" key, the item's own image address is used as the poster.
                    posterUrl = mJSONObject.has("PosterUrl") ? mJSONObject.getString("PosterUrl") : item.getImageUrl();
                    mVideoUrl = videoUrl;

                    videoDuration = mJSONObject.has("Duration") ? mJSONObject.getString("Duration") : null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Copies the current videoUrl into mVideoUrl before the checkFileIsLocal call below may
        // replace videoUrl.
        mVideoUrl = videoUrl;
        topToast = new TopToast(activity);
        topToast.setBackColor(R.color.red);

        vNextButton = (Button) view.findViewById(R.id.video_next_btn);
        // The listener holds the page index so the delayed step can tell the host which page to
        // leave.
        vNextButton.setOnClickListener(new myOnClickListener(index));

        videoPoster = (ImageView) view.findViewById(R.id.fragment_video_poster);
        // Without a poster address the image is hidden but keeps its layout space.
        if (posterUrl !=null){
            videoPoster.setVisibility(View.VISIBLE);
            Util.loadImageFree(activity,videoPoster,posterUrl,R.drawable.video_thumb_default);
        } else {
            videoPoster.setVisibility(View.INVISIBLE);
        }

        videoInfo = (FrameLayout) view.findViewById(R.id.fragment_video_info);
        videoDesc = (WebView) view.findViewById(R.id.video_desc);
        videoTitle = (TextView) view.findViewById(R.id.video_name);
        videoTitle.setText(item.getName());

        videoWarning = (LinearLayout) view.findViewById(R.id.fragment_video_warning);
        videoWarningText = (TextView) view.findViewById(R.id.fragment_video_warning_text);
        videoSkipBtn = (Button) view.findViewById(R.id.fragment_video_skip_btn);

        description = item.getDescription();
        // A non-empty description is shown as HTML. The asset base URL lets relative references in
        // the markup load from the app's assets.
        if (description != null && description.length() > 0) {
            videoDesc.setVisibility(View.VISIBLE);
            videoDesc.getSettings().setSupportZoom(false);
            videoDesc.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            videoDesc.getSettings().setDefaultTextEncodingName("utf-8");
            videoDesc.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            videoDesc.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            videoDesc.getSettings().setAppCacheEnabled(true);
            videoDesc.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            videoDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            videoDesc.getSettings().setSupportZoom(false);
            videoDesc.getSettings().setUseWideViewPort(true);
            videoDesc.getSettings().setLoadWithOverviewMode(true);
            String data = Util.changedHeaderHtml(description, "article");
            videoDesc.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        } else {
            videoDesc.setVisibility(View.INVISIBLE);
        }

        mVideoSurface = (ResizeSurfaceView) view.findViewById(R.id.videoSurface);
        mContentView = view.findViewById(R.id.fragment_video_container);
        mLoadingView = view.findViewById(R.id.loading);
        // Stays visible until onPrepared hides it; if no video address resolves, it is never
        // hidden.
        mLoadingView.setVisibility(View.VISIBLE);

        // An address containing "http" is downloaded first; anything else is handed to the player
        // as it is. setUpVideoPlayer runs first in both cases so the player and controller exist
        // before playback starts.
        videoUrl = Util.checkFileIsLocal(videoUrl);
        if (videoUrl != null && videoUrl.length() > 0) {
            videoFileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
            setUpVideoPlayer(view);
            if (videoUrl.contains("http")) {
                DownFile(videoUrl, videoFileName, view);
            } else {
                Log.e(TAG, "video ne " + videoUrl);
                playVideo(currentPos);
            }
        } else {
            // An empty or null address only shows a red toast; no player is set up.
            TopToast topToast = new TopToast(activity);
            topToast.setBackColor(R.color.red);
            topToast.show("Lỗi khi tải video.\n");
        }

        // Tapping the warning text hides the warning and retries the download with the same
        // address and file name.
        videoWarningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoWarning.setVisibility(View.GONE);
                        }
                    });
                    DownFile(videoUrl, videoFileName, v);
                }
            }
        });

        // Skipping hides the warning and shows the next button, so the user can move on without
        // watching.
        videoSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoWarning.setVisibility(View.GONE);
                            vNextButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        return view;
    }

    /**
     * Registers this fragment for surface callbacks, creates the player with all three listeners
     * and builds the controller into the surface container. surfaceCreated later attaches the
     * display to this player.
     */
    public void setUpVideoPlayer(View view) {

        videoHolder = mVideoSurface.getHolder();
        videoHolder.addCallback(this);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnVideoSizeChangedListener(this);

        controller = new VideoControllerView.Builder(activity, this)
                .withVideoTitle(item.getName())
                .withVideoSurfaceView(mVideoSurface)
                .canControlBrightness(true)
                .canControlVolume(true)
                .canSeekVideo(true)
                .exitIcon(R.drawable.ic_arrow_back_white_48dp)
                .pauseIcon(R.drawable.ic_pause_white_24dp)
                .playIcon(R.drawable.ic_play_white_24dp)
                .shrinkIcon(R.drawable.ic_fullscreen_exit_white_48dp)
                .stretchIcon(R.drawable.ic_fullscreen_white_48dp)
                .build((FrameLayout) view.findViewById(R.id.videoSurfaceContainer));

        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }

        // Each touch shows or hides the controller; returning false lets the touch continue to
        // other handlers.
        mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                controller.toggleControllerView();
                return false;
            }
        });
    }

    /**
     * Gives videoUrl to the current player and starts asynchronous preparation. It does nothing
     * when the player has already been released.
     */
    public void playVideo(int time) {
        if (mMediaPlayer != null) {
            try {
                videoPoster.setVisibility(View.INVISIBLE);
                mMediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
                mMediaPlayer.prepareAsync();
                // onPrepared seeks to the time and starts once the player is prepared.
                currentPos = time;
            } catch (IOException | IllegalStateException e) {
                // A player the surface made again meanwhile has its source already and plays it.
                Globals.report(new Exception("VideoFrag : " + e.getLocalizedMessage() + " :: " + videoUrl));
                e.printStackTrace();
            }
        }
    }

    /**
     * The folder is the files directory plus "/unzipped" plus the directory part of mVideoUrl. For
     * example, "/media/v1.mp4" gives "<files>/unzipped/media/". An address without a slash gives
     * an empty part, so the folder is "<files>/unzipped".
     */
    public void DownFile(String downUrl, String fileName, View v) {
        String path = activity.
                getFilesDir().
                toString() + "/unzipped" + mVideoUrl.substring(0, mVideoUrl.lastIndexOf("/") + 1);
        File folder = new File(path);
        Log.e(TAG, "file=" + folder.getAbsolutePath());
        if (!folder.exists()) folder.mkdirs();
        File output = new File(folder, fileName);
        Log.e(TAG, "output=" + output.getAbsolutePath());
        // Recorded before the task starts so that detaching mid-download can remove the partial
        // file.
        needDeleteFile = output;

        DownloadingTask downTask = new DownloadingTask(downUrl, fileName, folder, new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                Log.e(TAG, "output " + output[0]);
                // The task reports failure as the string "null" in the first slot, in any letter
                // case. On success the address is resolved again to the local copy and playback
                // starts at currentPos. On failure the retry/skip warning appears after 2000 ms.
                if (!output[0].equalsIgnoreCase("null")) {
                    videoUrl = Util.checkFileIsLocal(mVideoUrl);
                    Log.e(TAG, "mVideoUrl " + mVideoUrl + " -#- " + videoUrl);
                    videoLoading = false;
                    playVideo(currentPos);
                } else {
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            videoWarning.setVisibility(View.VISIBLE);
                        }
                    };
                    handler.postDelayed(r, 2000);
                }
            }

            @Override
            public void processFinish(ArrayList<Section> output) {
            }
        });
        // Set before the task runs so a detach during the download deletes the partial file. The
        // thread-pool executor runs the download alongside other AsyncTasks rather than queueing
        // it behind them.
        videoLoading = true;
        downTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Forwards to the host listener only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener interface fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Deletes the download target only if its download is still in progress, see DeleteFile.
        DeleteFile(needDeleteFile);
    }

    /**
     * Switches both the fragment layout and the controller's own fullscreen state, keeping them in
     * step, and only when currently in landscape.
     */
    public void exitFullScreen() {
        if (isFullScreen()) {
            toggleFullScreen();
            controller.toggleFullScreen();
        }
    }



    /**
     * Resizes the surface to fit the content view only once both video dimensions are positive; a
     * zero size would leave the aspect ratio undefined.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoHeight = mp.getVideoHeight();
        mVideoWidth = mp.getVideoWidth();
        if (mVideoHeight > 0 && mVideoWidth > 0)
            mVideoSurface.adjustSize(mContentView.getWidth(), mContentView.getHeight(), mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
    }

    /**
     * After a rotation, fits the surface to the full device size, passing the surface's current
     * width and height as the size to scale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mVideoWidth > 0 && mVideoHeight > 0)
            mVideoSurface.adjustSize(getDeviceWidth(getContext()), getDeviceHeight(getContext()), mVideoSurface.getWidth(), mVideoSurface.getHeight());
    }



    /**
     * Resets, releases and clears the player. The getters then return 0 or false, and
     * surfaceCreated builds a fresh player.
     */
    private void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }
    /**
     * Width in pixels of the default display in its current orientation, so it swaps with the
     * height on rotation.
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }



    /**
     * If the player was released with an earlier surface, a new one is built with the same
     * listeners and videoUrl before the display is attached. Any exception is only logged,
     * including one from calling prepareAsync in a state that does not allow it; playVideo can
     * still prepare the player later.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        Log.e(TAG, currentPos+" surfaceCreated "+videoUrl);
        Log.e(TAG, " surfaceCreated "+mMediaPlayer);
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
            }
            mMediaPlayer.setDisplay(surfaceHolder);
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            Log.e(TAG, "surfaceCreated Exception "+e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Releasing here means surfaceCreated must rebuild the player. The position saved by onPause
     * lets onPrepared resume it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        resetPlayer();
    }

    /**
     * Shows the controller, hides the loading view and seeks to currentPos. Playback starts only
     * if the user had not paused, so a rebuilt player stays paused after a pause.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(TAG, "onPrepared isPause=" + isPause);
        controller.setVisibility(View.VISIBLE);
        controller.updateDurationAfterLoaded();
        mLoadingView.setVisibility(View.GONE);
        mVideoSurface.setVisibility(View.VISIBLE);
        seekTo(currentPos);
        if (!isPause) {
            mMediaPlayer.start();
        }
        mIsComplete = false;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null) return mMediaPlayer.getCurrentPosition();
        else return 0;
    }

    @Override
    public int getDuration() {
        if (mMediaPlayer != null) return mMediaPlayer.getDuration();
        else return 0;
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) return mMediaPlayer.isPlaying();
        else return false;
    }

    /**
     * Always reports 0 buffered.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }


    /**
     * isPause is set only when a player exists, and it keeps onPrepared from auto-starting a
     * rebuilt player.
     */
    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    @Override
    public void seekTo(int time) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo(time);
    }

    /**
     * Clears the pause and completion flags so the controller sees a playing, unfinished video.
     */
    @Override
    public void start() {
        if (mMediaPlayer != null){
            isPause = false;
            mMediaPlayer.start();
            mIsComplete = false;
        }
    }

    /**
     * Fullscreen means the activity has requested exactly SCREEN_ORIENTATION_LANDSCAPE; any other
     * orientation value counts as not fullscreen.
     */
    @Override
    public boolean isFullScreen() {
        return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Hides the info panel when entering fullscreen and shows it again when leaving. The host must
     * be a VocabularyActivity, since it is cast directly.
     */
    @Override
    public void toggleFullScreen() {
        if (isFullScreen()) {
            videoInfo.setVisibility(View.VISIBLE);
            ((VocabularyActivity) activity).exitFull();
        } else {
            videoInfo.setVisibility(View.GONE);
            ((VocabularyActivity) activity).goFull();
        }
    }

    /**
     * Exiting from the controller releases the player, as surfaceDestroyed does.
     */
    @Override
    public void exit() {
        resetPlayer();
    }


    /**
     * Leaves fullscreen first, so the next button is shown in the normal portrait layout.
     */
    @Override
    public void onCompletion(MediaPlayer play) {
        mIsComplete = true;
        if (isFullScreen()) {
            toggleFullScreen();
            controller.toggleFullScreen();
        }
        Log.e(TAG, mMediaPlayer.getCurrentPosition() + " == " + mMediaPlayer.getCurrentPosition());
        // isFinish makes the next button appear only once per fragment instance.
        if (!isFinish && mMediaPlayer.getCurrentPosition() > 0 && mMediaPlayer.getCurrentPosition() == mMediaPlayer.getCurrentPosition()) {
            isFinish = true;
            vNextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the next button. It runs once per click, after a delay, and only while the fragment
     * is still attached.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Disabling the button at once stops repeated taps from queueing several point awards
            // and page moves.
            v.setEnabled(false);
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    ((VocabularyActivity) getActivity()).addTotalPoint(point);
                    ((VocabularyActivity) getActivity()).addPoint(point);
                    ((VocabularyActivity) getActivity()).isLastFragment(index);
                    ((VocabularyActivity) getActivity()).goNextFragment(index);
                }
            };
            // After the delay the host adds this item's points to the total and the page score,
            // checks whether this is the last page, then moves past this index.
            handler.postDelayed(r, Util.DELAY_TO_NEXT_FRAG);
        }
    }

    /**
     * Saves the position for the next onPrepared. It is 0 if the player has already been released.
     */
    @Override
    public void onPause() {
        super.onPause();
        currentPos = getCurrentPosition();
        Log.e(TAG, "onPause " + currentPos);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume " + currentPos);
    }

    /**
     * Acts only while a download is in progress. It tries a plain delete, then the canonical path,
     * then Context.deleteFile with the bare name, which reaches only files directly inside the
     * app's files directory.
     */
    public void DeleteFile(File file) {
        if (videoLoading && file != null) {

            file.delete();

            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    Globals.getInstance().getApplicationContext().deleteFile(file.getName());
                }
            }
        }
    }

    /**
     * Host callback that every attaching context must implement; onButtonPressed forwards to it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
