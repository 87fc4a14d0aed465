/*
 * Lets the user download four course packs (A1 to A4) for offline use and shows each pack's
 * progress. onCreate loads each pack's section list from Globals, shows the progress widgets again
 * for packs whose download flag is still set there, and starts a repeating Timer. Each tick,
 * MyTimerTask posts autoUpdateProgress to the UI thread; it recomputes every active pack's
 * percentage from Globals' update-time lists and cancels the timer once no flag remains set. A tap
 * on a pack either starts its download directly or first fetches its section list with
 * GetSections, whose response stores the sections and then starts the download.
 */
package com.nornelin.english;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Download flags, current indexes and completed-section lists are all read from Globals, so a
 * download started on an earlier instance of this screen is picked up again by onCreate.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = SettingActivity.class.getSimpleName();

    private LinearLayout a1_download_btn;
    private LinearLayout a2_download_btn;
    private LinearLayout a3_download_btn;
    private LinearLayout a4_download_btn;

    private ProgressBar a1_download_progress;
    private ProgressBar a2_download_progress;
    private ProgressBar a3_download_progress;
    private ProgressBar a4_download_progress;

    private TextView a1_percent;
    private TextView a2_percent;
    private TextView a3_percent;
    private TextView a4_percent;

    private TextView a1_downloading_text;
    private TextView a2_downloading_text;
    private TextView a3_downloading_text;
    private TextView a4_downloading_text;

    private ImageView icon_a1;
    private ImageView icon_a2;
    private ImageView icon_a3;
    private ImageView icon_a4;

    private Gson gson;
    private ArrayList<Section> sections_a1 = new ArrayList<Section>();
    private ArrayList<Section> sections_a2 = new ArrayList<Section>();
    private ArrayList<Section> sections_a3 = new ArrayList<Section>();
    private ArrayList<Section> sections_a4 = new ArrayList<Section>();
    private ArrayList<DataUpdateTime> dataUpdateTimesA1 = new ArrayList<DataUpdateTime>();
    private ArrayList<DataUpdateTime> dataUpdateTimesA2 = new ArrayList<DataUpdateTime>();
    private ArrayList<DataUpdateTime> dataUpdateTimesA3 = new ArrayList<DataUpdateTime>();
    private ArrayList<DataUpdateTime> dataUpdateTimesA4 = new ArrayList<DataUpdateTime>();

    /**
     * Static, so it holds the visibility of whichever instance of this screen was last started or
     * stopped.
     */
    static boolean active = false;
    private Activity activity;
    private RequestQueue queue;
    private int currentIndexA1 = 0;
    private int currentIndexA2 = 0;
    private int currentIndexA3 = 0;
    private int currentIndexA4 = 0;
    /**
     * Last computed percentage per pack, from 0 to 100. onClick ignores a tap on a pack that
     * already reads 100.
     */
    private int percentDownloadedA1 = 0;
    private int percentDownloadedA2 = 0;
    private int percentDownloadedA3 = 0;
    private int percentDownloadedA4 = 0;
    private boolean isDownloading = false;
    private boolean firstTime = true;
    private boolean openShop = false;
    private int count = 0;

    /**
     * Null whenever no polling runs; each download starter checks this before creating a timer, so
     * two timers never poll at once.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        gson = new Gson();
        // A TimerTask can be scheduled only once, so this instance is replaced whenever the timer
        // is dropped.
        mTimerTask = new MyTimerTask();
        activity = this;
        queue = Volley.newRequestQueue(this); // instantiate the request queue
        // Each pack's section list comes from Globals. Its size decides in onClick whether
        // GetSections must fetch it first, and it is the denominator of the percentages in
        // setProgressA1 to setProgressA4.
        sections_a1 = Globals.getSectionsA1();
        sections_a2 = Globals.getSectionsA2();
        sections_a3 = Globals.getSectionsA3();
        sections_a4 = Globals.getSectionsA4();

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.offline);

        // Failures while enabling the Up button are only logged; the Up press itself is handled in
        // onOptionsItemSelected.
        try {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
            Log.e("Exception", ex.toString());
        }

        a1_download_btn = (LinearLayout) findViewById(R.id.a1_download_btn);
        a2_download_btn = (LinearLayout) findViewById(R.id.a2_download_btn);
        a3_download_btn = (LinearLayout) findViewById(R.id.a3_download_btn);
        a4_download_btn = (LinearLayout) findViewById(R.id.a4_download_btn);

        a1_percent = (TextView) findViewById(R.id.a1_percent);
        a1_downloading_text = (TextView) findViewById(R.id.a1_downloading_text);
        a1_download_progress = (ProgressBar) findViewById(R.id.a1_download_progress);

        a2_percent = (TextView) findViewById(R.id.a2_percent);
        a2_downloading_text = (TextView) findViewById(R.id.a2_downloading_text);
        a2_download_progress = (ProgressBar) findViewById(R.id.a2_download_progress);

        a3_percent = (TextView) findViewById(R.id.a3_percent);
        a3_downloading_text = (TextView) findViewById(R.id.a3_downloading_text);
        a3_download_progress = (ProgressBar) findViewById(R.id.a3_download_progress);

        a4_percent = (TextView) findViewById(R.id.a4_percent);
        a4_downloading_text = (TextView) findViewById(R.id.a4_downloading_text);
        a4_download_progress = (ProgressBar) findViewById(R.id.a4_download_progress);

        icon_a1 = (ImageView) findViewById(R.id.icon_a1);
        icon_a2 = (ImageView) findViewById(R.id.icon_a2);
        icon_a3 = (ImageView) findViewById(R.id.icon_a3);
        icon_a4 = (ImageView) findViewById(R.id.icon_a4);

        // A set flag means a download for that pack is still running, for example one started
        // before the screen was left and reopened. Its widgets are shown again, and isDownloading
        // records that polling is needed.
        if (Globals.isPressDownloadA1()) {
            a1_percent.setVisibility(View.VISIBLE);
            a1_downloading_text.setVisibility(View.VISIBLE);
            a1_download_progress.setVisibility(View.VISIBLE);
            isDownloading = true;
        }
        if (Globals.isPressDownloadA2()) {
            a2_percent.setVisibility(View.VISIBLE);
            a2_downloading_text.setVisibility(View.VISIBLE);
            a2_download_progress.setVisibility(View.VISIBLE);
            isDownloading = true;
        }
        if (Globals.isPressDownloadA3()) {
            a3_percent.setVisibility(View.VISIBLE);
            a3_downloading_text.setVisibility(View.VISIBLE);
            a3_download_progress.setVisibility(View.VISIBLE);
            isDownloading = true;
        }
        if (Globals.isPressDownloadA4()) {
            a4_percent.setVisibility(View.VISIBLE);
            a4_downloading_text.setVisibility(View.VISIBLE);
            a4_download_progress.setVisibility(View.VISIBLE);
            isDownloading = true;
        }
        firstTime = false;

        a1_download_btn.setOnClickListener(this);
        a2_download_btn.setOnClickListener(this);
        a3_download_btn.setOnClickListener(this);
        a4_download_btn.setOnClickListener(this);

        // Every pack is drawn once whether or not it is downloading, so a finished pack shows its
        // completed state right away.
        setProgressA1();
        setProgressA2();
        setProgressA3();
        setProgressA4();

        // Polling starts only if some pack was found downloading: first tick after 2000 ms, then
        // every 2 s. The null check keeps an existing timer from being replaced.
        if (isDownloading == true && mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2 * 1000);
        }
    }

    /**
     * Runs on the UI thread at each timer tick. When no pack's flag is set, it does a final
     * refresh of all four packs, hides their progress bars and stops polling. Otherwise it shows
     * the name of the section being downloaded for each active pack and refreshes that pack's
     * percentage.
     */
    public void autoUpdateProgress() {
        if (!Globals.isPressDownloadA1() && !Globals.isPressDownloadA2() && !Globals.isPressDownloadA3() && !Globals.isPressDownloadA4()) {
            setProgressA1();
            setProgressA2();
            setProgressA3();
            setProgressA4();

            a1_download_progress.setVisibility(View.GONE);
            a2_download_progress.setVisibility(View.GONE);
            a3_download_progress.setVisibility(View.GONE);
            a4_download_progress.setVisibility(View.GONE);

            // The timer is dropped with its task (a TimerTask is scheduled once only), so the next
            // download started on this screen is polled by a new pair. A poll already queued on
            // the UI thread may come after that.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                mTimerTask = new MyTimerTask();
            }
        } else {
            if (Globals.isPressDownloadA1()) {
                String name = Globals.getCurrentSectionDownloadA1().getName();
                a1_downloading_text.setText(name);
                setProgressA1();
            }
            if (Globals.isPressDownloadA2()) {
                String name = Globals.getCurrentSectionDownloadA2().getName();
                a2_downloading_text.setText(name);
                setProgressA2();
            }
            if (Globals.isPressDownloadA3()) {
                String name = Globals.getCurrentSectionDownloadA3().getName();
                a3_downloading_text.setText(name);
                setProgressA3();
            }
            if (Globals.isPressDownloadA4()) {
                String name = Globals.getCurrentSectionDownloadA4().getName();
                a4_downloading_text.setText(name);
                setProgressA4();
            }
            // Logs how many sections of each pack are recorded as completed, once per tick.
            Log.e(TAG, Globals.getDataUpdateTimesA1().size() + " & " + Globals.getDataUpdateTimesA2().size() + " & " + Globals.getDataUpdateTimesA3().size() + " & "+ Globals.getDataUpdateTimesA4().size());
        }
    }

    /**
     * Percentage = completed entries in Globals.getDataUpdateTimesA1 × 100 / number of sections,
     * using integer division and capped at 100. Example: 7 of 20 gives 700 / 20 = 35; 3 of 7 gives
     * 300 / 7 = 42; 21 of 20 gives 105, shown as 100. An empty section list gives 0 and avoids
     * dividing by zero.
     */
    public void setProgressA1() {
        if (sections_a1.size() > 0) {
            int total = sections_a1.size();
            int partialValue = Globals.getDataUpdateTimesA1().size();
            percentDownloadedA1 = partialValue * 100 / total;
            percentDownloadedA1 = percentDownloadedA1 > 100 ? 100 : percentDownloadedA1;
        } else {
            percentDownloadedA1 = 0;
        }
        a1_percent.setText(String.valueOf(percentDownloadedA1+"%"));

        Log.e(TAG, "percentDownloadedA1 "+percentDownloadedA1);

        // Only exactly 100 switches the pack to its completed look: done icon, accent tint,
        // completion text and a hidden progress bar. Unlike the other packs, no icon is set below
        // 100, so A1 keeps its current icon.
        if (percentDownloadedA1 == 100) {
            icon_a1.setImageResource(R.drawable.ic_updated);
            icon_a1.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            a1_downloading_text.setVisibility(View.VISIBLE);
            a1_downloading_text.setText("Đã tải xong");
            a1_download_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Same computation as setProgressA1, using sections_a2 and Globals.getDataUpdateTimesA2.
     */
    public void setProgressA2() {
        if (sections_a2.size() > 0) {
            int total = sections_a2.size();
            int partialValue = Globals.getDataUpdateTimesA2().size();
            percentDownloadedA2 = partialValue * 100 / total;
            percentDownloadedA2 = percentDownloadedA2 > 100 ? 100 : percentDownloadedA2;
        } else {
            percentDownloadedA2 = 0;
        }
        a2_percent.setText(String.valueOf(percentDownloadedA2 + "%"));

        Log.e(TAG, "percentDownloadedA2 "+percentDownloadedA2);

        if (percentDownloadedA2 == 100) {
            icon_a2.setImageResource(R.drawable.ic_updated);
            icon_a2.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            a2_downloading_text.setVisibility(View.VISIBLE);
            a2_downloading_text.setText("Đã tải xong");
            a2_download_progress.setVisibility(View.GONE);
        } else {
            // Below 100 the download icon is set again on every refresh.
            icon_a2.setImageResource(R.drawable.ic_download_black_24dp);
        }
    }

    /**
     * Same computation as setProgressA1, using sections_a3 and Globals.getDataUpdateTimesA3.
     */
    public void setProgressA3() {
        if (sections_a3.size() > 0) {
            int total = sections_a3.size();
            int partialValue = Globals.getDataUpdateTimesA3().size();
            percentDownloadedA3 = partialValue * 100 / total;
            percentDownloadedA3 = percentDownloadedA3 > 100 ? 100 : percentDownloadedA3;
        } else {
            percentDownloadedA3 = 0;
        }
        a3_percent.setText(String.valueOf(percentDownloadedA3 + "%"));

        Log.e(TAG, "percentDownloadedA3 "+percentDownloadedA3);

        if (percentDownloadedA3 == 100) {
            icon_a3.setImageResource(R.drawable.ic_updated);
            icon_a3.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            a3_downloading_text.setVisibility(View.VISIBLE);
            a3_downloading_text.setText("Đã tải xong");
            a3_download_progress.setVisibility(View.GONE);
        } else {
            icon_a3.setImageResource(R.drawable.ic_download_black_24dp);
        }
    }

    /**
     * Same computation as setProgressA1, using sections_a4 and Globals.getDataUpdateTimesA4.
     */
    public void setProgressA4() {
        if (sections_a4.size() > 0) {
            int total = sections_a4.size();
            int partialValue = Globals.getDataUpdateTimesA4().size();
            percentDownloadedA4 = partialValue * 100 / total;
            percentDownloadedA4 = percentDownloadedA4 > 100 ? 100 : percentDownloadedA4;
        } else {
            percentDownloadedA4 = 0;
        }
        a4_percent.setText(String.valueOf(percentDownloadedA4 + "%"));

        Log.e(TAG, "percentDownloadedA4 "+percentDownloadedA4);

        if (percentDownloadedA4 == 100) {
            icon_a4.setImageResource(R.drawable.ic_updated);
            icon_a4.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            a4_downloading_text.setVisibility(View.VISIBLE);
            a4_downloading_text.setText("Đã tải xong");
            a4_download_progress.setVisibility(View.GONE);
        } else {
            icon_a4.setImageResource(R.drawable.ic_download_black_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen. The resulting onDestroy stops the polling timer; the download
        // flags in Globals are not touched here.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // A pack reacts only when its own button was tapped, its download flag is not yet set, and
        // its last percentage is below 100, so repeated taps during a download do nothing. Packs
        // A1 to A4 map to course ids 1, 3, 7 and 9, which must match the branches in GetSections'
        // response handler.
        if (v == a1_download_btn && !Globals.isPressDownloadA1() && percentDownloadedA1 < 100) {
            if (Globals.checkInternet()) {
                a1_downloading_text.setVisibility(View.VISIBLE);
                a1_download_progress.setVisibility(View.VISIBLE);
                // With no sections known yet, GetSections fetches them, and its response starts
                // downloadCourseA1. Otherwise the download starts at once.
                if (sections_a1.size() <= 0) {
                    GetSections(1);
                } else {
                    downloadCourseA1();
                }
            } else {
                // When offline, only a toast is shown and no request is made.
                TopToast toast = new TopToast(activity, Toast.LENGTH_LONG);
                toast.show("Kiểm tra kết nối mạng!");
            }
        }
        if (v == a2_download_btn && !Globals.isPressDownloadA2() && percentDownloadedA2 < 100) {
            if (Globals.checkInternet()) {
                a2_downloading_text.setVisibility(View.VISIBLE);
                a2_download_progress.setVisibility(View.VISIBLE);
                if (sections_a2.size() <= 0) {
                    GetSections(3);
                } else {
                    downloadCourseA2();
                }
            } else {
                TopToast toast = new TopToast(activity, Toast.LENGTH_LONG);
                toast.show("Kiểm tra kết nối mạng!");
            }
        }
        if (v == a3_download_btn && !Globals.isPressDownloadA3() && percentDownloadedA3 < 100) {
            if (Globals.checkInternet()) {
                a3_downloading_text.setVisibility(View.VISIBLE);
                a3_download_progress.setVisibility(View.VISIBLE);
                if (sections_a3.size() <= 0) {
                    GetSections(7);
                } else {
                    downloadCourseA3();
                }
            } else {
                TopToast toast = new TopToast(activity, Toast.LENGTH_LONG);
                toast.show("Kiểm tra kết nối mạng!");
            }
        }
        if (v == a4_download_btn && !Globals.isPressDownloadA4() && percentDownloadedA4 < 100) {
            if (Globals.checkInternet()) {
                a4_downloading_text.setVisibility(View.VISIBLE);
                a4_download_progress.setVisibility(View.VISIBLE);
                if (sections_a4.size() <= 0) {
                    GetSections(9);
                } else {
                    downloadCourseA4();
                }
            } else {
                TopToast toast = new TopToast(activity, Toast.LENGTH_LONG);
                toast.show("Kiểm tra kết nối mạng!");
            }
        }
    }

    /**
     * Requires a non-empty section list and a Globals index within its range, because get throws
     * otherwise; with index 0 the first section's id is passed to Globals.downloadZipA1. The flag
     * is set first, so the next tick and any further tap see this pack as downloading.
     */
    public void downloadCourseA1() {
        Globals.setIsPressDownloadA1(true);
        Globals.downloadZipA1(activity, sections_a1.get(Globals.getCurrentIndexDownloadA1()).getSectionId());
        // A TimerTask scheduled a second time throws IllegalStateException, so the timer is
        // started only when none runs; autoUpdateProgress drops it once every download has ended.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2 * 1000);
        }
    }
    /**
     * Same as downloadCourseA1 for pack A2, including the timer guard.
     */
    public void downloadCourseA2() {
        Globals.setIsPressDownloadA2(true);
        Globals.downloadZipA2(activity, sections_a2.get(Globals.getCurrentIndexDownloadA2()).getSectionId());
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2 * 1000);
        }
    }
    /**
     * Same as downloadCourseA1 for pack A3, including the timer guard.
     */
    public void downloadCourseA3() {
        Globals.setIsPressDownloadA3(true);
        Globals.downloadZipA3(activity, sections_a3.get(Globals.getCurrentIndexDownloadA3()).getSectionId());
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2 * 1000);
        }
    }
    /**
     * Same as downloadCourseA1 for pack A4, including the timer guard.
     */
    public void downloadCourseA4() {
        Globals.setIsPressDownloadA4(true);
        Globals.downloadZipA4(activity, sections_a4.get(Globals.getCurrentIndexDownloadA4()).getSectionId());
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2 * 1000);
        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "RESUME");
        openShop = false;
        super.onResume();
    }

    /**
     * Counts from initialValue to finalValue over 1000 ms and writes each intermediate value with
     * a percent sign. For example, 20 to 50 shows rising values such as 23%, 31% and 50%. The
     * animated value is read back through its string form.
     */
    public static void animateTextView(int initialValue, int finalValue, final TextView textview) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);

        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int percent = Integer.valueOf(animation.getAnimatedValue().toString());
                textview.setText(percent + "%");
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks after this screen is destroyed, although a tick already posted to
        // the UI thread can still run. mTimer is not cleared here.
        if (mTimer != null)
            mTimer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set while the screen is visible and cleared in onStop.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Timer runs this on its own background thread, so the work is posted to the UI thread, where
     * autoUpdateProgress can touch the views.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    autoUpdateProgress();
                }
            });
        }
    }

    /**
     * Fetches the user's data for one course and writes a non-empty response to
     * english_user_courses followed by the course id and .json; an empty reply is ignored. Errors
     * are shown as a toast. The request is queued only when Globals reports a connection.
     */
    public void GetUserCourses(final int courseSelected) {
        // Request a string response from the provided URL.
        // Formulate the request and handle the response.
        Map<String, String> params = new HashMap<String, String>();

        // Globals.token must already be set, since its id is read here. The same four parameters
        // are used by GetSections.
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", ""+courseSelected);
        params.put("type", "");
        params.put("appId", "com.nornelin.english");

        String url = Util.encodeUrl(Util.USERCOURSES_API, params);

        GZipRequest myRequest
                = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !response.isEmpty()) {
                            MyJSON.saveData(activity, response, "english_user_courses"+courseSelected+".json");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, activity);
            }
        });

        // Volley is told not to cache the response, so each call goes to the network.
        myRequest.setShouldCache(false);
        if (Globals.checkInternet()) {
            queue.add(myRequest);
        }
    }

    /**
     * Fetches the section list for one course, saves the raw reply to my_section_data followed by
     * the course id and .json, parses it into Section objects, appends them to that pack's list,
     * stores the list in Globals, and then starts the pack's download.
     */
    public void GetSections(final int courseSelected) {
        // Request a string response from the provided URL.
        // Formulate the request and handle the response.
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", Globals.token.getTokenId());
        params.put("courseId", ""+courseSelected);
        params.put("type", "");
        params.put("appId", "com.nornelin.english");

        String url = Util.encodeUrl(Util.SECTIONS_API, params);

        GZipRequest myRequest
                = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Logs the raw reply before it is checked for emptiness.
                        Log.e(TAG, response);
                        if (response != null && !response.isEmpty()) {
                            MyJSON.saveData(activity, response, "my_section_data"+courseSelected+".json");
                            try {
                                ArrayList<Section> sections = gson.fromJson(response, new TypeToken<List<Section>>() {
                                }.getType());
                                // The course id picks the pack; any id other than 1, 3, 7 or 9
                                // saves the file but updates no list and starts no download.
                                if (courseSelected == 1) {
                                    // onClick calls this only when the list is empty, so after
                                    // appending, the list holds just the fetched sections, and
                                    // downloadCourseA1 can then index it.
                                    sections_a1.addAll(sections);
                                    Globals.setSectionsA1(sections_a1);
                                    downloadCourseA1();
                                } else if (courseSelected == 3) {
                                    sections_a2.addAll(sections);
                                    Globals.setSectionsA2(sections_a2);
                                    downloadCourseA2();
                                } else if (courseSelected == 7) {
                                    sections_a3.addAll(sections);
                                    Globals.setSectionsA3(sections_a3);
                                    downloadCourseA3();
                                } else if (courseSelected == 9) {
                                    sections_a4.addAll(sections);
                                    Globals.setSectionsA4(sections_a4);
                                    downloadCourseA4();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // An empty reply is reported through Globals.report instead of being
                            // shown to the user.
                            Globals.report(new Exception("GetSections - Offline return: "+response));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, activity);
            }
        });

        myRequest.setShouldCache(false);
        // When online, the sections request is queued and the user-courses request for the same
        // course is sent right after, so the two replies may arrive in either order. When offline,
        // only a toast is shown.
        if (Globals.checkInternet()) {
            queue.add(myRequest);
            GetUserCourses(courseSelected);
        } else {
            TopToast toast = new TopToast(activity, Toast.LENGTH_LONG);
            toast.show("Kiểm tra kết nối mạng!");
        }
    }
}
