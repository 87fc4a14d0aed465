/*
 * Shows one course section as a swipeable deck of lecture cards, and keeps an offline zip of that
 * section's media in step with the server. The section comes from the launching Intent or from
 * Globals; its course id (1, 3, 7 or 9) selects which global section list and which saved
 * update-time list to use. After the menu is built, checkStatus runs checkUpdateAndDownload, which
 * asks the server for the section's last update time and downloads the zip when it is newer than
 * the stored one. A timer polls the global download flag when the screen reopens during a
 * download, and the menu's action-view icon reflects the state throughout.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nornelin.FixedSpeedScroller;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.CheckUpdateTask;
import com.nornelin.english.async_tasks.DownloadTask;
import com.nornelin.english.interfaces.AsyncResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SectionActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SectionActivity";
    /**
     * Menu icon states passed to toggleOverFlowMenu: CAN_UPDATE shows a spinning refresh icon,
     * READY the updated icon, NOT_DOWNLOAD the plain download icon.
     */
    private static final int CAN_UPDATE = 0, READY = 1, NOT_DOWNLOAD = -1;

    /**
     * Index of the lecture last opened or scrolled to; onActivityResult uses it to update progress
     * and advance the pager.
     */
    private int currentLecture;
    /**
     * mIsDownloading guards checkUpdateAndDownload against starting a second check or download
     * while one is in progress.
     */
    private boolean mIsSubscription, mIsDownloading;

    private Timer mTimer;
    private Activity activity;
    private Gson gson;

    private Animation mItemAnim;
    private AdView mAdView;

    private MenuItem menuItem;
    private ImageView menuButton;
    private Section section;
    private ArrayList<Lecture> lectures;
    private ArrayList<DataUpdateTime> globalDataUpdateTimes;
    /**
     * Stored update record for this section; a modified time of 0 means the zip was never
     * downloaded, and it is compared against the server time.
     */
    private DataUpdateTime dataUpdateTime;

    private ViewPager lecturePagers;
    private LectureFragmentPagerAdapter lectureFragmentPagerAdapter;
    /**
     * Position of this section in the course's global section list, set as a side effect of
     * checkSectionIsDownloading and used for Globals.setSectionDownloadStatus.
     */
    private int sectionIndex;
    /**
     * Server timestamp of the download in progress, kept until a successful download writes it
     * into the stored record.
     */
    private long newTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        activity = this;

        setActionBar();

        gson = new Gson();
        final MyTimerTask task = new MyTimerTask();
        String tilte = "";

        Intent i = getIntent();
        section = (Section) i.getSerializableExtra("Section");
        if (section != null) {
            lectures = section.getChildren();
        } else {
            // With no section in the Intent, falls back to the globally held section, which must
            // then be non-null.
            section = Globals.getGlobalSection();
            lectures = section.getChildren();
        }
        // Title keeps the text after the first separator: "Unit 1 - Greetings" gives "Greetings",
        // "Lesson 2: Food" gives "Food", and a name with neither is used whole. A dash is checked
        // before a colon.
        if (section.getName().contains("-"))
            tilte = section.getName().split("-")[1].trim();
        else if (!section.getName().contains(":"))
            tilte = section.getName();
        else
            tilte = section.getName().split(":")[1].trim();
        setTitle(tilte);
        currentLecture = i.getIntExtra("CurrentLecture", 0);

        mIsSubscription = Globals.checkSectionIsSubscription(lectures);
        // Also sets sectionIndex, so it must run before any call that reports download status.
        mIsDownloading = checkSectionIsDownloading();

        TextView tvDesc = (TextView) findViewById(R.id.sectionDesc);
        ImageView imgSectionBackground = (ImageView) findViewById(R.id.sectionBigImage);
        lecturePagers = (ViewPager) findViewById(R.id.lecturePagers);
        lectureFragmentPagerAdapter = new LectureFragmentPagerAdapter(getSupportFragmentManager(), dpToPixels(2, this), lectures, this);
        ShadowTransformer fragmentCardShadowTransformer = new ShadowTransformer(lecturePagers, lectureFragmentPagerAdapter);
        fragmentCardShadowTransformer.enableScaling(true);
        lecturePagers.setAdapter(lectureFragmentPagerAdapter);
        lecturePagers.setPageTransformer(true, fragmentCardShadowTransformer);
        // Keeps three cards on each side of the current one alive, so neighbouring lecture
        // fragments are not recreated while swiping.
        lecturePagers.setOffscreenPageLimit(3);

        mItemAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_menu_item);
        tvDesc.setText(section.getDescription());
        Util.loadImageCircle(activity, imgSectionBackground, section.getImageUrl());
        imgSectionBackground.setColorFilter(null);
        // Swaps ViewPager's private mScroller for a FixedSpeedScroller through reflection. If the
        // field is missing or inaccessible, the exception is only printed and the default scroller
        // stays.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(lecturePagers.getContext(), 500);
            mScroller.set(lecturePagers, scroller);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Course ids 1, 3, 7 and 9 map to the A1 to A4 update-time lists; any other id leaves the
        // list null, and it is then replaced below by an empty one.
        switch (section.getCourseId()) {
            case 1:
                globalDataUpdateTimes = Globals.getDataUpdateTimesA1();
                break;
            case 3:
                globalDataUpdateTimes = Globals.getDataUpdateTimesA2();
                break;
            case 7:
                globalDataUpdateTimes = Globals.getDataUpdateTimesA3();
                break;
            case 9:
                globalDataUpdateTimes = Globals.getDataUpdateTimesA4();
                break;
        }
        if (globalDataUpdateTimes == null) {
            globalDataUpdateTimes = new ArrayList<>();
        }
        Log.e(TAG, mIsSubscription + " G.D.U.Time " + globalDataUpdateTimes.size());
        // Takes the record whose lesson id equals this section id; if several match, the last one
        // wins.
        for (int j = 0; j < globalDataUpdateTimes.size(); j++) {
            DataUpdateTime updateTime = globalDataUpdateTimes.get(j);
            if (updateTime.getmLessonId() == section.getSectionId()) {
                dataUpdateTime = updateTime;
                Log.e(TAG, updateTime.getmLessonId() + " c.last " + updateTime.getmModifiedTime());
            }
        }
        if (dataUpdateTime == null) {
            // No stored record means nothing was downloaded yet, so the modified time starts at 0
            // and any server time will trigger a download.
            dataUpdateTime = new DataUpdateTime(section.getSectionId(), section.getCourseId(), 0);
        }
        // Reopened while a download is still running elsewhere: every 2 seconds the timer task
        // runs destroyTimer, which stops polling once the global flag clears.
        if (mIsDownloading && mTimer == null) {
            Log.e(TAG, "quay lai khi dang tai");
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(task, 2000L, 2000L);
        }
        mAdView = (AdView) findViewById(R.id.adView);
        // Subscribed users get the ad view collapsed to zero height instead of loading an ad. The
        // && binds tighter than ||, so Google Play subscription alone is enough.
        if (Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription() || Globals.isSubByGooglePlay()) {
            ViewGroup.LayoutParams params = mAdView.getLayoutParams();
            params.height = 0;
            mAdView.setLayoutParams(params);
        } else {
            // Loading is posted 10 ms later rather than run inline in onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadAds();
                }
            }, 10);
        }
    }

    /**
     * Loads a banner into mAdView and collapses the view to zero height if the request fails, so
     * an empty slot takes no space.
     */
    public void LoadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.bringToFront();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("mAdView", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("mAdView", "onAdFailedToLoad AdRequest.ERROR_CODE_NO_FILL = " + (AdRequest.ERROR_CODE_NO_FILL == errorCode));
                ViewGroup.LayoutParams params = mAdView.getLayoutParams();
                params.height = 0;
                mAdView.setLayoutParams(params);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * Entry point for both the automatic check and taps on the menu icon. It marks the download as
     * busy, asks the server for the section's last update time, and starts downloadCourseResources
     * only when the server time is newer than the stored one. Every other outcome resets the busy
     * flags and shows READY, or NOT_DOWNLOAD when the stored time is 0.
     */
    public void checkUpdateAndDownload() {
        //khi chưa tải lần nào, dataUpdateTime.last=0;
        if (!mIsDownloading) {
            Log.e(TAG, "" + mIsDownloading);
            // Set before any network work, so a second tap during the request falls through to the
            // final else branch and only spins the icon.
            setIsDownloading(true);
            if (Globals.checkInternet()) {
                // Publishes the busy state into the global section list, so other screens and a
                // reopened SectionActivity see the download.
                Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, true);
                toggleOverFlowMenu(CAN_UPDATE);
                HashMap<String, String> params = new HashMap<>();
                // The course id sent here comes from the user profile, while
                // downloadCourseResources sends the section's own course id.
                params.put("courseId", String.valueOf(Globals.profile.getCourseId()));
                params.put("sectionId", "" + section.getSectionId());
                final CheckUpdateTask updateTask = new CheckUpdateTask(SectionActivity.this, new AsyncResponse() {
                    @Override
                    public void processFinish(String[] output) {
                        // output[1] carries the JSON body; null is treated like "nothing to
                        // update".
                        if (output[1] != null) {
                            Log.e(TAG, output[1]);
                            OfflineMediaInfo info = gson.fromJson(output[1], OfflineMediaInfo.class);
                            // Status 1 means the server has a media package for this section.
                            if (info != null && info.getStatus() == 1) {
                                // Parses the 13 characters at indices 6 to 18 as a millisecond
                                // count; for a value shaped like /Date(1234567890123)/ this gives
                                // 1234567890123.
                                long serverTime = Long.valueOf(info.getLastUpdateTime().substring(6, 19));
                                Log.e(TAG, "có file / s: ");
                                Log.e(TAG, "sv: " + serverTime + " cl: " + dataUpdateTime.getmModifiedTime());
                                // Example: server 1234567890123 against stored 0 shows the
                                // first-download toast; against a positive older value it shows
                                // the update toast; an equal or newer stored time skips the
                                // download.
                                if (serverTime > dataUpdateTime.getmModifiedTime()) {//(cập nhật yếu)
                                    if (dataUpdateTime.getmModifiedTime() == 0) {
                                        TopToast topToast = new TopToast(activity, Toast.LENGTH_SHORT);
                                        topToast.setBackColor(R.color.web_color);
                                        topToast.show("Đang tải dữ liệu bài học!");
                                    } else if (dataUpdateTime.getmModifiedTime() > 0) {
                                        TopToast topToast = new TopToast(activity, Toast.LENGTH_SHORT);
                                        topToast.setBackColor(R.color.web_color);
                                        topToast.show("Đang cập nhật dữ liệu bài học!");
                                    }
                                    // Kept so changeDataUpdateTimes can store it after the zip
                                    // arrives; it is not persisted if the download fails.
                                    newTime = serverTime;
                                    downloadCourseResources(activity, section.getSectionId());
                                } else {
                                    setIsDownloading(false);
                                    Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, false);
                                    toggleOverFlowMenu(dataUpdateTime.getmModifiedTime() == 0 ? NOT_DOWNLOAD : READY);
                                }
                            } else {
                                setIsDownloading(false);
                                Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, false);
                                toggleOverFlowMenu(dataUpdateTime.getmModifiedTime() == 0 ? NOT_DOWNLOAD : READY);
                            }
                        } else {
                            setIsDownloading(false);
                            Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, false);
                            toggleOverFlowMenu(dataUpdateTime.getmModifiedTime() == 0 ? NOT_DOWNLOAD : READY);
                        }
                    }

                    @Override
                    public void processFinish(ArrayList<Section> section) {

                    }
                }, Globals.checkInternet());
                try {
                    updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Util.GET_OFFLINE_MEDIA_INFO_API, Util.getPostDataString(params));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Offline: the toast is shown only when nothing was ever downloaded, since an
                // existing download can still be used.
                if (dataUpdateTime.getmModifiedTime() <= 0) {
                    // hiện thông báo hãy kiểm tra kết nối mạng
                    TopToast topToast = new TopToast(activity, Toast.LENGTH_SHORT);
                    topToast.show("Kiểm tra kết nối mạng!");
                }
                Log.e(TAG, "no network");
                toggleOverFlowMenu(CAN_UPDATE);
                Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, false);
                // Spins the icon briefly, then after 500 ms clears the busy flag and settles the
                // icon. The global status is cleared at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setIsDownloading(false);
                        toggleOverFlowMenu(dataUpdateTime.getmModifiedTime() <= 0 ? NOT_DOWNLOAD : READY);
                    }
                }, 500);
            }
        } else {
            Log.e(TAG, "downloading");
            toggleOverFlowMenu(CAN_UPDATE);
        }
    }


    /**
     * Converts density-independent pixels to pixels, e.g. 2 dp on a 3.0 density screen gives 6.0.
     */
    public static float dpToPixels(int dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens a lecture: type "Video" goes to VideoActivity and anything else to VocabularyActivity.
     * Request code 11411 lets onActivityResult recognise the return; positions at or beyond the
     * lecture count are ignored.
     */
    public void gotoLecture(Lecture lecture, int position) {
        if (position < lectures.size()) {
            Intent intent = new Intent(activity, (Objects.equals(lecture.getType(), "Video")) ? VideoActivity.class : VocabularyActivity.class);

            intent.putExtra("SectionName", section.getName());
            intent.putExtra("Lecture", lecture);
            Globals.setGlobalLecture(lecture);
            intent.putExtra("SectionImage", section.getImageUrl());
            // Remembered so the result handler knows which card's progress to update.
            currentLecture = position;
            startActivityForResult(intent, 11411);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_section_menu, menu);
        // The download item uses an ImageView action view, so taps reach onClick on this activity
        // rather than onOptionsItemSelected.
        menuItem = menu.findItem(R.id.action_download);
        menuButton = (ImageView) menuItem.getActionView();
        if (menuButton != null) {
            menuButton.setImageResource(dataUpdateTime == null ? R.drawable.ic_download_black_24dp : R.drawable.ic_refresh);
            menuButton.setRotation(0);
            menuButton.setScaleX(0.7f);
            menuButton.setScaleY(0.7f);
            menuButton.setOnClickListener(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dataUpdateTime != null) {
                        menuButton.startAnimation(mItemAnim);
                    }
                }
            }, 250);
        }
        // One second after the menu exists, checkStatus starts the automatic update check. It
        // needs menuButton to be set, because toggleOverFlowMenu does nothing while it is null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkStatus();
            }
        },1000);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes sure a stored record exists, with time 0 meaning not downloaded, before running the
     * update check, which reads its modified time.
     */
    public void checkStatus () {
        //kiểm tra đang tải khi thoát ra hay kiểm tra lần đầu tiên, có thể cập nhật hay chưa. ko có file thì gán LAST_MODIFIED_TIME  = 0;
        if (dataUpdateTime == null) {
            Log.e(TAG, "(free) chua tai");
            dataUpdateTime = new DataUpdateTime();
            dataUpdateTime.setmCourseId(section.getCourseId());
            dataUpdateTime.setmLessonId(section.getSectionId());
            dataUpdateTime.setmModifiedTime(0L);
        }
        checkUpdateAndDownload();
    }

    /**
     * Does nothing until the menu has created menuButton.
     */
    public void toggleOverFlowMenu(int type) {
        //0 Đang đăng tải, 1 đã tải đủ, -1 chưa tải
        if (menuButton != null) {
            menuButton.setImageResource(type == READY
                    ? R.drawable.ic_updated
                    : (type == CAN_UPDATE ? R.drawable.ic_refresh : R.drawable.ic_download_black_24dp));
            // Starts the spin only when no animation is attached, so repeated CAN_UPDATE calls do
            // not restart it. READY and NOT_DOWNLOAD stop it.
            if (type == CAN_UPDATE && menuButton.getAnimation() == null) {
                menuButton.clearAnimation();
                menuButton.startAnimation(mItemAnim);
            } else if (type == NOT_DOWNLOAD) {
                menuButton.clearAnimation();
            } else if (type == READY) {
               menuButton.clearAnimation();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return with data carrying finishLecture=true counts as a finished
        // lecture.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 11411) {
                Log.e(TAG, "" + currentLecture);
                if (data.getBooleanExtra("finishLecture", false)) {
                    lectureFragmentPagerAdapter.updateLectureProgress(currentLecture);
                    // Advances only when a next card exists: with 5 lectures, finishing index 3
                    // moves to 4 after 750 ms, while finishing index 4 stays put.
                    if (currentLecture < lectures.size() - 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentLecture = currentLecture + 1;
                                moveToNextPager();
                            }
                        }, 750);

                    }
                }
            }
        }
    }

    /**
     * Scrolls the pager, animated, to currentLecture.
     */
    public void moveToNextPager() {
        lecturePagers.setCurrentItem(currentLecture, true);
    }

    /**
     * Damped oscillation easing: f(t) = 1 - e^(-t/amplitude) * cos(frequency * t). It starts at 0
     * for t = 0 and swings around 1 with shrinking overshoot.
     */
    class MyBounceInterpolator implements Interpolator {
        double mAmplitude = 1;
        double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Consumed here without action, because the download click is handled by the action
            // view's listener in onClick.
            case R.id.action_download:
                return true;
            case android.R.id.home:
                goBackMainActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores newTime as this section's update time after a successful download. It replaces the
     * old record in the course list, writes the whole list as JSON to
     * english_zip_info<courseId>.json (course 7 gives english_zip_info7.json), and puts the list
     * back into Globals.
     */
    public void changeDataUpdateTimes() {
        toggleOverFlowMenu(READY);
        if (globalDataUpdateTimes.size() > 0)
            globalDataUpdateTimes.remove(dataUpdateTime);
        dataUpdateTime = new DataUpdateTime(section.getSectionId(), section.getCourseId(), newTime);
        globalDataUpdateTimes.add(dataUpdateTime);
        String strUpdateTimes = gson.toJson(globalDataUpdateTimes);
        MyJSON.saveData(Globals.instance, strUpdateTimes, "english_zip_info" + section.getCourseId() + ".json");
        if (section.getCourseId() == 1) {
            Globals.setDataUpdateTimesA1(globalDataUpdateTimes);
        } else if (section.getCourseId() == 3) {
            Globals.setDataUpdateTimesA2(globalDataUpdateTimes);
        } else if (section.getCourseId() == 7) {
            Globals.setDataUpdateTimesA3(globalDataUpdateTimes);
        } else if (section.getCourseId() == 9) {
            Globals.setDataUpdateTimesA4(globalDataUpdateTimes);
        }
    }

    /**
     * Downloads the section's zip into <filesDir>/zipped/section.<id>.zip (section 42 gives
     * section.42.zip) with a cancelable progress dialog. On success it records the new time and
     * unpacks the zip; on failure it restores the icon from the stored time. Both paths clear the
     * busy flags.
     */
    public void downloadCourseResources(final Activity activity, int sectionId) {
        final String dirPath = activity.getFilesDir().toString() + "/zipped/";
        final String downloadedZip = "section." + sectionId + ".zip";
        File zippedDir = new File(dirPath);
        // The zipped directory is created on first use so DownloadTask has somewhere to write the
        // file.
        if (!zippedDir.exists()) {
            zippedDir.mkdirs();
        }
        File zipFile = new File(zippedDir, downloadedZip);
        DownloadTask downloadTask = new DownloadTask(activity, new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                if (output != null && output[0].equalsIgnoreCase("done")) {
                    TopToast topToast = new TopToast(activity, Toast.LENGTH_SHORT);
                    topToast.setBackColor(R.color.web_color);
                    topToast.show("Đã tải xuống\n" + "\"" + section.getName() + "\"");
                    // Recorded before decompressing, and changeDataUpdateTimes also switches the
                    // icon to READY.
                    changeDataUpdateTimes();
                    Globals.decompress(downloadedZip);
                    setIsDownloading(false);
                    Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, false);
                } else {
                    toggleOverFlowMenu(dataUpdateTime.getmModifiedTime() == 0 ? NOT_DOWNLOAD : READY);
                    setIsDownloading(false);
                    Globals.setSectionDownloadStatus(section.getCourseId(), sectionIndex, false);
                }
            }

            @Override
            public void processFinish(ArrayList<Section> section) {

            }
        }, zipFile, "Đang tải dữ liệu", true);
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", "" + section.getCourseId());
        params.put("sectionId", sectionId + "");

        downloadTask.setCancelable(true);
        try {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Util.GET_OFFLINE_MEDIA_API, Util.getPostDataString(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back and the home arrow both go through goBackMainActivity, so the caller always receives
     * goBackMain=true.
     */
    @Override
    public void onBackPressed() {
        goBackMainActivity();
    }



    public void goShopActivity () {
        Intent intent = new Intent(SectionActivity.this, ShopActivity.class);
        startActivity(intent);
    }


    public void goBackMainActivity () {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("goBackMain", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        checkUpdateAndDownload();
    }


    /**
     * Runs on the Timer thread and hops to the UI thread, because destroyTimer touches views.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    destroyTimer();
                }
            });
        }
    }


    /**
     * Scans the global section list for this course to find this section. It records its position
     * in sectionIndex and reports its downloading flag. If nothing matches, or the course id is
     * not 1, 3, 7 or 9, it returns false and sectionIndex keeps its previous value.
     */
    public boolean checkSectionIsDownloading() {
        boolean isDownloading = false;
        switch (section.getCourseId()) {
            case 1:
                if (Globals.sectionsA1 != null) {
                    for (int i = 0; i < Globals.sectionsA1.size(); i++) {
                        if (Globals.sectionsA1.get(i) != null) {
                            if (Globals.sectionsA1.get(i).getSectionId() == section.getSectionId()) {
                                sectionIndex = i;
                                if (Globals.sectionsA1.get(i).isDownloading())
                                    isDownloading = true;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (Globals.sectionsA2 != null) {
                    for (int i = 0; i < Globals.sectionsA2.size(); i++) {
                        if (Globals.sectionsA2.get(i) != null) {
                            if (Globals.sectionsA2.get(i).getSectionId() == section.getSectionId()) {
                                sectionIndex = i;
                                if (Globals.sectionsA2.get(i).isDownloading())
                                    isDownloading = true;
                            }
                        }
                    }
                }
                break;
            case 7:
                if (Globals.sectionsA3 != null) {
                    for (int i = 0; i < Globals.sectionsA3.size(); i++) {
                        if (Globals.sectionsA3.get(i) != null) {
                            if (Globals.sectionsA3.get(i).getSectionId() == section.getSectionId()) {
                                sectionIndex = i;
                                if (Globals.sectionsA3.get(i).isDownloading())
                                    isDownloading = true;
                            }
                        }
                    }
                }
                break;
            case 9:
                if (Globals.sectionsA4 != null) {
                    for (int i = 0; i < Globals.sectionsA4.size(); i++) {
                        if (Globals.sectionsA4.get(i) != null) {
                            if (Globals.sectionsA4.get(i).getSectionId() == section.getSectionId()) {
                                sectionIndex = i;
                                if (Globals.sectionsA4.get(i).isDownloading())
                                    isDownloading = true;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        Log.e(TAG, "checkIsDownloading " + isDownloading);
        return isDownloading;
    }

    /**
     * Cancelling the timer stops the 2-second polling from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null)
            mTimer.cancel();
    }

    public void setIsDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }

    /**
     * Called on each timer tick and does nothing while the section is still downloading. Once it
     * finishes, it marks READY, stops the timer, and reloads the stored record from Globals so the
     * new update time is picked up.
     */
    public void destroyTimer () {
        if (!checkSectionIsDownloading()) {
            setIsDownloading(false);
            toggleOverFlowMenu(READY);
            mTimer.cancel();
            switch (section.getCourseId()) {
                case 1:
                    globalDataUpdateTimes = Globals.getDataUpdateTimesA1();
                    break;
                case 3:
                    globalDataUpdateTimes = Globals.getDataUpdateTimesA2();
                    break;
                case 7:
                    globalDataUpdateTimes = Globals.getDataUpdateTimesA3();
                    break;
                case 9:
                    globalDataUpdateTimes = Globals.getDataUpdateTimesA4();
                    break;
            }
            if (globalDataUpdateTimes == null) {
                globalDataUpdateTimes = new ArrayList<>();
            }
            for (int j = 0; j < globalDataUpdateTimes.size(); j++) {
                DataUpdateTime updateTime = globalDataUpdateTimes.get(j);
                if (updateTime != null)
                    if (updateTime.getmLessonId() == section.getSectionId()) {
                        dataUpdateTime = updateTime;
                    }
            }
        }
    }

    /**
     * Enables the up arrow and flat action bar; any exception, such as a missing action bar, is
     * logged and ignored.
     */
    public void setActionBar () {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

}
