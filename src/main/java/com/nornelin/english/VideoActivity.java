/*
 * Plays one course video on a resizable surface, with its poster and HTML description, and for a
 * lecture records it as watched on the server. onCreate reads the video from intent extras and
 * takes VideoUrl and PosterUrl from its metadata JSON. It then builds the player and controller,
 * and either downloads a remote file with DownFile or plays a local one. Surface, prepare and
 * completion callbacks share mMediaPlayer, currentPos and isPause: the player is released with the
 * surface, rebuilt when the surface returns, and onPrepared resumes at currentPos. A finished
 * lecture starts a chain of Volley requests, each sent from the previous non-empty reply.
 */
package com.nornelin.english;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.DownloadingTask;
import com.nornelin.english.interfaces.AsyncResponse;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own surface, prepare, size, completion and controller listener. All those
 * callbacks and the lifecycle methods therefore share one set of fields: mMediaPlayer, currentPos,
 * isPause and mIsComplete.
 */
@SuppressWarnings("ALL")
public class VideoActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {
    private static String TAG = VideoActivity.class.getSimpleName();
    private VideoActivity activity;
    /**
     * currentPos is the playback position in milliseconds that the next prepare seeks to. onPause
     * stores it and playVideo sets it.
     */
    private int point, currentPos = 0;
    /**
     * video is the Section whose name, description and metadata drive the screen. It comes from
     * the "video" extra or is copied from the "Lecture" extra.
     */
    private Section video;
    /**
     * Filled only when the screen is opened with a Lecture extra; saveYourAchivement sends it to
     * the server.
     */
    private Item currentItem;
    private Section currentSection;
    private TextView videoName;
    private Button videoNextBtn;
    private static String TEST_VIDEO = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";
    /**
     * videoUrl is the address actually given to the player and is rewritten after a download.
     * videoFileName is its last path segment and names the downloaded file.
     */
    private String videoUrl, videoFileName, posterUrl;
    private ImageView videoPoster;
    private TextView videoWarningText;
    private WebView videoDesc;
    ResizeSurfaceView mVideoSurface;
    MediaPlayer mMediaPlayer;
    VideoControllerView controller;
    private View mContentView;
    private View mLoadingView;
    private int mVideoWidth;
    private int mVideoHeight;
    private FrameLayout videoInfo;
    private LinearLayout videoWarning;
    /**
     * isPause keeps onPrepared from starting playback after a re-prepare. isFinish lets the
     * watched lecture be saved only once. isLecture is set when a SectionName extra is present and
     * gates saving and the Next button.
     */
    private boolean mIsComplete, isPause = false, isFinish = false, isLecture = false;
    /**
     * parentProgress counts watched lectures of the current section and lectureCount counts the
     * matched ones. GetUserCourses fills both, and SaveParentProgress sends parentProgress.
     */
    private int parentProgress = 0, lectureCount = 0;
    /**
     * Section ids of the current section's children, used to pick out which user-course entries
     * belong to this section.
     */
    private ArrayList<Integer> lectureIds;
    public TopToast topToast;
    private Lecture lecture;
    /**
     * True from the start of a download until a successful one is about to play. DeleteFile only
     * removes the target file while it is true.
     */
    private boolean videoLoading = false;
    /**
     * The download target, removed by DeleteFile when the user leaves during a download or after a
     * failed one.
     */
    private File needDeleteFile = null;
    private RequestQueue queue;
    /**
     * Keeps the metadata VideoUrl unchanged. DownFile builds the local folder from it, and the
     * download callback maps it to the local path again.
     */
    private String mVideoUrl;

    @SuppressLint({"RestrictedApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // One Volley queue per activity carries the whole SaveCourse request chain.
        queue = Volley.newRequestQueue(this);
        activity = VideoActivity.this;

        Intent intent = getIntent();
        String SectionName = intent.getStringExtra("SectionName");
        // Only the presence of SectionName matters here. A lecture launch enables progress saving
        // and the Next button once the video ends.
        if(SectionName != null){
            isLecture = true;
        }
        videoName = (TextView) findViewById(R.id.activity_video_name);
        videoNextBtn = (Button) findViewById(R.id.video_activity_next_btn);
        videoWarningText = (TextView) findViewById(R.id.video_warnning_text);
        // Next returns RESULT_OK with finishLecture=true to the caller and closes the player.
        videoNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFinishActivity();
            }
        });

        video = (Section) intent.getSerializableExtra("video");

        // Without a "video" extra, a Section and an Item are both filled field by field from the
        // Lecture extra, so the screen and the progress calls see the same data. With neither
        // extra, video stays null and all player setup below is skipped.
        if(video == null){
            lecture = (Lecture) intent.getSerializableExtra("Lecture");
            if(lecture != null) {
                video = new Section();
                video.setCourseId(lecture.getCourseId());
                video.setSectionId(lecture.getSectionId());
                video.setParentId(lecture.getParentId());
                video.setDescription(lecture.getDescription());
                video.setImageUrl(lecture.getImageUrl());
                video.setName(lecture.getName());
                video.setMetaData(lecture.getMetaData());
                video.setSectionMetas(lecture.getSectionMetas());
                video.setType(lecture.getType());

                currentItem = new Item();
                currentItem.setCourseId(lecture.getCourseId());
                currentItem.setSectionId(lecture.getSectionId());
                currentItem.setParentId(lecture.getParentId());
                currentItem.setDescription(lecture.getDescription());
                currentItem.setImageUrl(lecture.getImageUrl());
                currentItem.setName(lecture.getName());
                currentItem.setMetaData(lecture.getMetaData());
                currentItem.setSectionMetas(lecture.getSectionMetas());
                currentItem.setType(lecture.getType());
            }
        }
        // The current learning section is preferred and the global one is the fallback. With
        // neither, lectureIds stays empty.
        currentSection = Globals.getCurrentSectionLearning();
        if(currentSection == null) {
            currentSection = Globals.getGlobalSection();
        }
        ArrayList<Lecture> lectures = currentSection != null ? currentSection.getChildren() : new ArrayList<Lecture>();
        lectureIds = new ArrayList<>();
        for(Lecture lecture : lectures){
            lectureIds.add(lecture.getSectionId());
        }
        // The support action bar may be absent, so failures here are only logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        }catch (Exception e){
            Log.e("Exception", e.toString());
        }

        if (video != null) {
            setTitle(video.getName());
            videoName.setText(video.getName());
            topToast = new TopToast(VideoActivity.this);
            topToast.setBackColor(R.color.red);

            try {
                // A missing VideoUrl leaves videoUrl null, which leads to the error toast below. A
                // missing PosterUrl falls back to the section image. Unparsable JSON leaves both
                // unset.
                JSONObject jsonObject = new JSONObject(video.getMetaData());
                videoUrl = jsonObject.has("VideoUrl") ? jsonObject.getString("VideoUrl") : null;
                posterUrl = jsonObject.has("PosterUrl") ? jsonObject.getString("PosterUrl") : video.ImageUrl;
                mVideoUrl = videoUrl;
            }catch (Exception e){
                Log.e("Exception", e.toString());
            }

            videoInfo = (FrameLayout) findViewById(R.id.activity_video_info);
            videoWarning = (LinearLayout) findViewById(R.id.activity_video_warning);
            videoPoster = (ImageView) findViewById(R.id.activity_video_poster);

            // The poster stays visible until playVideo hides it, covering the time spent
            // downloading.
            if(posterUrl != null && !posterUrl.isEmpty()) {
                videoPoster.setVisibility(View.VISIBLE);
                Util.loadImageFree(this, videoPoster, posterUrl, R.drawable.video_thumb_default);
            }

            videoDesc = (WebView) findViewById(R.id.activity_video_desc);
            mVideoUrl = videoUrl;

            String desc = video.getDescription();
            // The description is HTML. It is rewritten by Util.changedHeaderHtml and loaded with
            // the asset folder as base URL, so relative references resolve to bundled files.
            if (desc != null && desc.length() > 0) {
                videoDesc.getSettings().setJavaScriptEnabled(true);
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
                desc = Util.changedHeaderHtml(desc, "article");
                videoDesc.loadDataWithBaseURL("file:///android_asset/", desc, "text/html", "UTF-8", null);
            }

            mVideoSurface = (ResizeSurfaceView) findViewById(R.id.activity_video_surface);
            mContentView = findViewById(R.id.activity_video_container);
            mLoadingView = findViewById(R.id.activity_video_loading);
            // The loading view stays until onPrepared hides it.
            mLoadingView.setVisibility(View.VISIBLE);

            // The value returned by Util.checkFileIsLocal decides the path: one containing "http"
            // is downloaded first, and anything else goes straight to playVideo. setUpVideoPlayer
            // must run before either, since playVideo needs mMediaPlayer.
            videoUrl = Util.checkFileIsLocal(videoUrl);
            setUpVideoPlayer();
            Log.e(TAG, "videoUrl " + videoUrl);
            if (videoUrl != null && videoUrl.length() > 0) {
                // The file name is the text after the last slash, so "media/unit1/intro.mp4" gives
                // "intro.mp4"; with no slash the whole string is used.
                videoFileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
                if (videoUrl.contains("http")) {
                    Log.e(TAG, "tai video " + videoUrl);
                    DownFile(videoUrl, videoFileName);
                } else {
                    Log.e(TAG, "co video ne " + videoUrl);
                    playVideo(currentPos);
                }
            } else {
                // The one-second delay lets the window appear before the top toast is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        topToast.show("Lỗi khi tải video.\nVui lòng thoát ra và thử lại");
                    }
                }, 1000);
            }
        }

        // Tapping the warning hides it and retries the same download. The warning appears when the
        // path check fails or the download reports failure.
        videoWarningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "W CLICK");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoWarning.setVisibility(View.GONE);
                    }
                });
                DownFile(videoUrl, videoFileName);
            }
        });


        // With no profile in memory, it is restored from the stored JSON files. A missing or
        // expired stored token clears the user and goes to FirstActivity, which also finishes this
        // screen.
        Gson gson = new Gson();
        if(Globals.profile == null) {
            NorneLinProfile profile = gson.fromJson(MyJSON.getData(this, "english_profile.json"), NorneLinProfile.class);
            if (profile != null) {
                Globals.profile = profile;
                Globals.token = gson.fromJson(MyJSON.getData(this, "my_english_token.json"), Token.class);
                if (Globals.token == null || Globals.tokenIsExpired()) {
                    Globals.resetUser();
                    goFirstActivity();
                }
            }
        }
    }

    /**
     * Registers this activity for surface callbacks so surfaceCreated can attach the display, and
     * builds the controller around the surface container with title, icons and gesture options.
     * mVideoSurface and video must already be set.
     */
    public void setUpVideoPlayer(){
        Log.e(TAG, "setUpVideoPlayer");
        mVideoSurface.getHolder().addCallback(VideoActivity.this);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnVideoSizeChangedListener(VideoActivity.this);
        controller = new VideoControllerView.Builder(this, this)
                .withVideoTitle(video.getName())
                .withVideoSurfaceView(mVideoSurface)
                .canControlBrightness(true)
                .canControlVolume(true)
                .canSeekVideo(true)
                .exitIcon(R.drawable.ic_arrow_back_white_48dp)
                .pauseIcon(R.drawable.ic_pause_white_24dp)
                .playIcon(R.drawable.ic_play_white_24dp)
                .shrinkIcon(R.drawable.ic_fullscreen_exit_white_48dp)
                .stretchIcon(R.drawable.ic_fullscreen_white_48dp)
                .build((FrameLayout)findViewById(R.id.activity_surface_container));

        // Stream type and listeners are set on the fresh player. Errors are only printed, which
        // leaves the player without them.
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Every touch on the surface shows or hides the controller. Returning false lets the touch
        // go on to other handlers.
        mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                controller.toggleControllerView();
                return false;
            }
        });
    }

    /**
     * Sets the source and prepares asynchronously; nothing happens if the surface has already
     * released the player. The poster is hidden first so the surface shows once prepared. Errors
     * are reported through Globals.report together with the url.
     */
    public void playVideo(int pos) {
        if (mMediaPlayer != null) {
            try {
                videoPoster.setVisibility(View.GONE);
                mMediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                mMediaPlayer.prepareAsync();
                // onPrepared seeks here and starts.
                currentPos = pos;
            } catch (IOException | IllegalStateException e) {
                // A player the surface made again meanwhile has its source already and plays it.
                e.printStackTrace();
                Globals.report(new Exception("VideoAct : " + e.getLocalizedMessage() + " :: " + videoUrl));
            }
        }
    }

    public void DownFile(String src, String filename) {
        // The target folder is the files folder "unzipped" plus the folder part of mVideoUrl. For
        // mVideoUrl "/c1/s2/v.mp4" and files folder F, the folder is F/unzipped/c1/s2/ and the
        // file is F/unzipped/c1/s2/v.mp4.
        String filePath = getFilesDir().toString() + "/unzipped"+ this.mVideoUrl.substring(0, this.mVideoUrl.lastIndexOf("/") + 1);
        File direct = new File(filePath);
        Log.e(TAG, "file=" + direct.getAbsolutePath());

        File file = new File(direct, filename);
        // Both checks must pass: the folder must be the base or lie under it, and the file must be
        // strictly inside the folder. A path whose ".." segments lead out fails, and any
        // canonicalization error also counts as outside.
        File baseDir = new File(getFilesDir(), "unzipped");
        boolean withinBase;
        try {
            withinBase = isWithin(baseDir, direct, true) && isWithin(direct, file, false);
        } catch (IOException e) {
            e.printStackTrace();
            withinBase = false;
        }
        if (!withinBase) {
            Log.e(TAG, "invalid output path " + file.getAbsolutePath());
            videoWarning.setVisibility(View.VISIBLE);
            return;
        }

        if (!direct.exists()) {direct.mkdirs();}

        Log.e(TAG, "output file =" + file.getAbsolutePath());
        // Recorded before the download starts so that leaving during the download can remove the
        // partial file.
        needDeleteFile = file;

        DownloadingTask mDownloadingTask = new DownloadingTask(src, filename, direct, new AsyncResponse() {
            @Override
            public void processFinish(ArrayList<Section> output) {
            }

            @Override
            public void processFinish(String[] output) {
                Log.e(TAG, "output " + output[0]);
                // The task signals failure with the text "null" in output[0]. On success,
                // mVideoUrl is re-resolved through Util.checkFileIsLocal to get the local path,
                // and playback starts from currentPos after 250 ms. On failure, the retry warning
                // appears after 2 s.
                if (!output[0].equalsIgnoreCase("null")) {
                    videoUrl = Util.checkFileIsLocal(mVideoUrl);
                    Log.e(TAG, "Xong: "+ mVideoUrl + " -#- " + videoUrl);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoLoading = false;
                            playVideo(currentPos);
                        }
                    }, 250);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoWarning.setVisibility(View.VISIBLE);
                        }
                    }, 2 * 1000);
                }
            }
        });
        // Set before the task runs on the thread pool, so DeleteFile sees a download in progress
        // even before any callback arrives.
        videoLoading = true;
        mDownloadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base before the prefix test: with base "/d/unzipped",
     * "/d/unzipped/a" is inside but "/d/unzippedX" is not. allowSame also accepts the base itself.
     */
    private static boolean isWithin(File base, File target, boolean allowSame) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (allowSame && targetPath.equals(basePath)) {
            return true;
        }
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button removes an unfinished download and closes the player, the same as Back
        // outside full screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                DeleteFile(needDeleteFile);
                exit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // In full screen, Back only returns to portrait. The controller is toggled too so both
        // stay in step.
        if(isFullScreen()){
            toggleFullScreen();
            controller.toggleFullScreen();
        }else {
            DeleteFile(needDeleteFile);
            exit();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Uses the player's own video size and fits it into the current container size. Zero
        // sizes, reported before the size is known, are ignored.
        mVideoHeight = mp.getVideoHeight();
        mVideoWidth = mp.getVideoWidth();
        if (mVideoHeight > 0 && mVideoWidth > 0 && mMediaPlayer != null) {
            mVideoSurface.adjustSize(mContentView.getWidth(), mContentView.getHeight(), mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation the surface is fitted to the whole display, using its current size as the
        // content size. This is skipped until a video size is known.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            mVideoSurface.adjustSize(getDeviceWidth(this), getDeviceHeight(this), mVideoSurface.getWidth(), mVideoSurface.getHeight());
        }
    }

    /**
     * Releasing frees the decoder. Setting the field to null lets surfaceCreated build a new
     * player and makes the controller queries return their defaults.
     */
    private void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Pixel width of the default display from its current metrics, so the value follows the
     * orientation.
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Pixel height of the default display from its current metrics, so the value follows the
     * orientation.
     */
    public static int getDeviceHeight(Context context) {
        WindowManager systemService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        systemService.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /* Override SurfaceView Methods */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged " + currentPos);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If surfaceDestroyed released the player, a new one is built with the same listeners and
        // the current videoUrl. In either case the display is attached and prepare starts, and
        // onPrepared then resumes at currentPos. Any exception here is only logged.
        Log.e(TAG, currentPos + " surfaceCreated " + videoUrl);
        Log.e(TAG, " surfaceCreated " + mMediaPlayer);
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
            }
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepareAsync();
        }catch (Exception ex){
            Log.e(TAG, "surfaceCreated ex" + ex.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface goes away when the activity leaves the screen, so the player is released
        // here and rebuilt on the next surfaceCreated.
        resetPlayer();
    }

    /* Override VideoControllerView Methods */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after each prepare, whether started by playVideo or surfaceCreated. It reveals the
        // controller and surface, hides the loading view, seeks to currentPos and starts unless
        // the user had paused, so a paused video comes back paused at the same point.
        Log.e(TAG, "onPrepared " + currentPos);
        controller.setVisibility(View.VISIBLE);
        controller.updateDurationAfterLoaded();
        mLoadingView.setVisibility(View.GONE);
        mVideoSurface.setVisibility(View.VISIBLE);
        mMediaPlayer.seekTo(currentPos);
        if(!isPause) {
            mMediaPlayer.start();
        }
        mIsComplete = false;
    }

    @Override
    public int getCurrentPosition() {
        // While no player exists, for example between surfaceDestroyed and the next
        // surfaceCreated, the controller queries return 0 or false.
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is not tracked; the controller always gets 0.
        return 0;
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            Log.e(TAG, "pause " + mMediaPlayer.getCurrentPosition());
            mMediaPlayer.pause();
            // isPause makes a later re-prepare in onPrepared keep the video paused.
            isPause = true;
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            // Clearing both flags lets onPrepared start after a re-prepare and stops the
            // controller showing the finished state.
            mIsComplete = false;
            isPause = false;
        }
    }

    @Override
    public boolean isFullScreen() {
        // Full screen is defined only by the requested orientation being landscape, so the
        // orientation change in toggleFullScreen is itself the state.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * true restores the window and action bar; false hides the action bar and makes the window
     * full screen. Errors, such as a missing action bar, are logged.
     */
    public void toggleActionBar(boolean isFull) {
        try {
            if(isFull) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }catch (Exception ex){
            Log.e(TAG, "Exception : " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void toggleFullScreen() {
        // Leaving full screen brings back portrait, the bars and the info panel, and shows Next
        // only if a lecture has already finished. Entering full screen hides the info panel and
        // Next.
        if (isFullScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            toggleActionBar(true);
            videoInfo.setVisibility(View.VISIBLE);
            if(isFinish && isLecture) {
                videoNextBtn.setVisibility(View.VISIBLE);
            }

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            toggleActionBar(false);
            videoInfo.setVisibility(View.GONE);
            videoNextBtn.setVisibility(View.GONE);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void exit() {
        // The player is released before finishing so playback does not continue after the screen
        // closes.
        resetPlayer();
        finish();
    }

    /* Override VideoControllerView Touch */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the surface are not consumed by the activity.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Leaves full screen so the info panel and Next are visible at the end. For a lecture, the
        // first completion with a positive position marks it finished, starts the progress-saving
        // chain and shows Next.
        mIsComplete = true;
        if(isFullScreen()){
            toggleFullScreen();
            controller.toggleFullScreen();
        }
        Log.e(TAG, "onCompletion ac "+ mp);
        if(!isFinish && isLecture && mMediaPlayer.getCurrentPosition() > 0 && mMediaPlayer.getCurrentPosition() == mMediaPlayer.getCurrentPosition()){
            isFinish = true;
            saveYourAchivement(currentItem);
            videoNextBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position before the surface is destroyed and the player released, so the
        // rebuilt player resumes at this point.
        currentPos = getCurrentPosition();
        Log.e(TAG, "onPause " + currentPos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume " + currentPos);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, currentPos + " onRestart " + videoUrl);
    }

    /**
     * Sends only with a token. An expired token clears the user and returns to FirstActivity, and
     * with no token nothing is sent.
     */
    public void saveYourAchivement(Item lecture){
        if((Globals.token != null)) {
            if(!Globals.tokenIsExpired()){
                SaveCourse(lecture);
            }else {
                Globals.resetUser();
                goFirstActivity();
            }
        }
    }

    /**
     * Finishes this screen so Back does not return to the player.
     */
    public void goFirstActivity(){
        startActivity(new Intent(this, FirstActivity.class));
        finish();
    }

    public void handleFinishActivity(){
        Intent intent = new Intent();
        intent.putExtra("finishLecture", true);
        setResult(Activity.RESULT_OK, intent);
        exit();
    }

    public void saveCourse(Item lecture) {

    }

    /**
     * Posts a Point of 1 under this lecture's section id, and a non-empty reply goes on to
     * GetUserCourses. The same params are passed to Util.encodeUrl and to the request constructor,
     * while getParams below returns an empty map.
     */
    public void SaveCourse(final Item  lecture) {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("key", String.valueOf(lecture.getSectionId()));
        params.put("value", "1");
        params.put("type", "Point");
        params.put("token", Globals.token.getTokenId());
        params.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSE_API, params);
        GZipRequest jsonObjReq = new GZipRequest(Request.Method.POST, url, params,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String result) {
                    Log.e(TAG, result);
                    if(result != null && !result.isEmpty()) {
                        GetUserCourses(lecture);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Util.toastVolleyMessage(error, activity);
                }
            }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                return params;
            }
        };
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    public void getUserCourses(Item lecture) {

    }

    /**
     * Fetches the user's course records using the course id of the Lecture extra. A non-empty
     * reply is cached in a per-course JSON file; an empty one is replaced by the cached file. It
     * then updates CDN and profile, counts progress and calls SaveParentProgress.
     */
    public void GetUserCourses(final Item lecture) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", String.valueOf(this.lecture.getCourseId()));
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSES_API, params);
        GZipRequest jsonObjReq = new GZipRequest(Request.Method.GET, url, params,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String result) {
                    Log.e(TAG, result);
                    if (result != null && !result.isEmpty()) {
                        MyJSON.saveData(activity, result, "english_user_courses" + Globals.profile.getCourseId() + ".json");
                    } else {
                        result = MyJSON.getData(activity, "english_user_courses" + Globals.profile.getCourseId() + ".json");
                    }
                    // The User object inside the reply sets the CDN, and only an authenticated
                    // user's reply updates the profile. With neither a reply nor a cache, the
                    // failure is reported and the profile is built from "null".
                    if (result != null && !result.equals("")) {
                        try {
                            JSONObject tmpObj = new JSONObject(result);
                            User user = new Gson().fromJson(tmpObj.getString("User"), User.class);
                            Globals.setCDN(user.getCDN());
                            if (user.isAuthenticated()) {
                                Globals.getProfile(result);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                        Globals.getProfile("null");
                    }

                    // Each entry whose key is in lectureIds adds one to lectureCount, and also to
                    // parentProgress when its value is above 0. With ids [5, 6, 7] and entries
                    // 5→1, 6→0, 7→2, parentProgress becomes 2 and lectureCount 3, and the loop
                    // stops at that match. With no ids, 0 equals 0 and the loop stops after the
                    // first entry.
                    ArrayList<UserCourse> globalUserCourses = Globals.getGlobalUserCourses();
                    for(int i = 0; i < globalUserCourses.size(); i++){
                        if(VideoActivity.this.lectureIds.contains(globalUserCourses.get(i).getKeyValue())){
                            if(globalUserCourses.get(i).getDataValue() > 0) {
                                parentProgress += 1;
                            }
                            lectureCount += 1;
                        }
                        if(lectureCount == lectureIds.size()){
                            break;
                        }
                    }
                    // Runs after the count whether or not the reply could be parsed.
                    SaveParentProgress(lecture);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Util.toastVolleyMessage(error, activity);
                }
            });
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    public void saveParentProgress(Item lecture) {

    }

    /**
     * Posts parentProgress as the Progress value under the parent id of the Lecture extra, then
     * refreshes the user courses once the reply is non-empty.
     */
    public void SaveParentProgress(final Item lecture) {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("key", String.valueOf(this.lecture.getParentId()));
        params.put("value", String.valueOf(parentProgress));
        params.put("type", "Progress");
        params.put("token", Globals.token.getTokenId());
        params.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSE_API, params);
        GZipRequest jsonObjReq = new GZipRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String result) {
                        Log.e(TAG, result);
                        if(result != null && !result.isEmpty()) {
                            GetUserCoursesAfterAll();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.toastVolleyMessage(error, activity);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                return params;
            }
        };
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    public void getUserCoursesAfterAll() {

    }


    /**
     * Last step of the chain: refreshes and caches the user courses the same way GetUserCourses
     * does, without counting or posting anything further.
     */
    public void GetUserCoursesAfterAll() {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("token", Globals.token.getTokenId());
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSES_API, params);
        GZipRequest jsonObjReq = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String result) {
                        Log.e(TAG, result);
                        if (result != null && !result.isEmpty()) {
                            MyJSON.saveData(activity, result, "english_user_courses" + Globals.profile.getCourseId() + ".json");
                        } else {
                            result = MyJSON.getData(activity, "english_user_courses" + Globals.profile.getCourseId() + ".json");
                        }
                        if (result != null && !result.equals("")) {
                            try {
                                JSONObject tmpObj = new JSONObject(result);
                                User user = new Gson().fromJson(tmpObj.getString("User"), User.class);
                                Globals.setCDN(user.getCDN());
                                if (user.isAuthenticated()) {
                                    Globals.getProfile(result);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.toastVolleyMessage(error, activity);
                    }
                });
        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    /**
     * Acts only while videoLoading is true, meaning a download began and was not yet handed to the
     * player, so a completed file is kept. It tries File.delete, then the canonical file, then
     * Context.deleteFile with the bare name. That last call only reaches a file of that name
     * placed directly in the app files folder.
     */
    public void DeleteFile(File needDeleteFile){
        if(videoLoading) {
            if (needDeleteFile != null) {
                needDeleteFile.delete();
                if (needDeleteFile.exists()) {
                    try {
                        needDeleteFile.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (needDeleteFile.exists()) {
                        getApplicationContext().deleteFile(needDeleteFile.getName());
                    }
                }
            }
        }
    }
}
