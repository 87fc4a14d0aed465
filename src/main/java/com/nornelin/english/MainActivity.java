/*
 * Runs the main course screen: a navigation drawer that switches between four course ids (1, 3, 7
 * and 9, titled A1 to A4), a grid of the selected course's sections, a profile header and an ad
 * banner. Loading runs as a chain: StartLoadData checks for a signed-in user, callGetUserCourses
 * fetches the user record and CDN base, getSectionCache shows the section file cached on disk, and
 * processFinishCache then calls GetSectionOnline, whose response parseData saves back to that same
 * file and shows. The isDataLoading flag is set while a load runs and blocks a new
 * pull-to-refresh, a new cache read and opening a section; stopLoading, processFinish and a
 * non-empty cache result clear it. Choosing another course in the drawer reruns the chain with the
 * new id, and signing out goes through resetUser back to FirstActivity.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.CacheSectionTask;
import com.nornelin.english.interfaces.AsyncResponse;
import com.nornelin.english.interfaces.CacheResponse;
import com.nornelin.english.interfaces.OnlineResponse;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WAKE_LOCK;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Besides being the screen, the activity is the callback target of its loaders: the listener
 * interfaces it implements deliver results to processFinish, processFinishCache and
 * processFinishOnline, and Google client connection failures arrive in onConnectionFailed.
 */
public class MainActivity extends AppCompatActivity implements AsyncResponse, GoogleApiClient.OnConnectionFailedListener, CacheResponse, OnlineResponse {


    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * The same list object is handed to SectionAdapter and to Globals.setSections, so every loader
     * clears and refills it in place instead of assigning a new list.
     */
    private ArrayList<Section> sectionList = new ArrayList<>();
    /**
     * Video sections of the current course, filled from the video cache file or the server; the
     * whole list goes to VideoLibraryActivity as an extra.
     */
    private ArrayList<Section> videos = new ArrayList<>();
    private RequestQueue queue;
    private DrawerLayout drawer;
    private GridView sectionGridView;
    private SectionAdapter sectionAdapter;
    /**
     * Set to the newest instance in onCreate so code outside the activity can reach it.
     */
    public static MainActivity shared;
    /**
     * Same object as this; used inside anonymous listeners, where this would mean the listener.
     */
    private MainActivity main;
    private Gson gson = new Gson();
    private TopToast mTopToast;
    /**
     * True while a section load is in flight; read by the refresh listener, getSectionCache and
     * gotoSection.
     */
    private boolean isDataLoading = false;
    private GoogleApiClient mGoogleApiClient;
    private TextView profileName;
    private ImageView profileIcon;
    private ImageView vipGroup;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Course id 1, 3, 7 or 9; it is part of each cache file name and each request for sections or
     * videos.
     */
    private int courseSelected = 1;
    /**
     * Drawer item of the course on screen; the course cases in the drawer listener compare against
     * it so choosing the current course does not reload it. Logout sets it to 0.
     */
    private int currentNavMenuSelected = R.id.nav_english_a1;
    private Resources resources;
    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Grid position of the section last opened, or -1 when none; onActivityResult uses it to
     * update that section's progress.
     */
    private int currentLessonSelected = -1;
    private NavigationView navigationView;
    private TextView profile_warning;
    private AdView mAdView;

    /**
     * The order of steps matters: navigationView must be found before changeNavigationMenu and
     * updateAppTitle, the header views before UpdateProfile, and mAdView before StartLoadData,
     * since the load chain reaches LoadAds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static handle published before any loader starts, so code reached from the loaders can
        // already use it.
        shared = this;
        main = this;
        // One Volley queue for every request of this activity: logout, user courses, sections and
        // videos.
        queue = Volley.newRequestQueue(this);
        // These permissions are requested together with request code 1 when any is missing; the
        // screen goes on loading without waiting for the answer.
        String[] PERMISSIONS = {RECORD_AUDIO, READ_EXTERNAL_STORAGE, WAKE_LOCK, WRITE_EXTERNAL_STORAGE};
        if (!Globals.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
        Log.e(TAG, gson.toJson(Globals.profile));
        if (AccessToken.getCurrentAccessToken() != null) {
            Log.e(TAG, "AccessToken available");
        }
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After a login the activity restarts itself with this extra (see onActivityResult), so
        // the course chosen before login survives; otherwise the profile's stored course is used.
        courseSelected = getIntent().getIntExtra("courseIdFromSplash", Globals.profile.getCourseId());
        Log.e(TAG, "CREATE" + courseSelected);
        resources = getResources();
        // A fresh list before any adapter holds a reference to it.
        sectionList = new ArrayList<>();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        // enableAutoManage ties the sign-in client to this activity's lifecycle; revokeAccess
        // needs it connected to sign out.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
        mTopToast = new TopToast(this);
        Toolbar toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout_main);

        // One object serves both as the drawer toggle and as the menu listener, because the
        // deferred menu action relies on its onDrawerClosed callback.
        LazyNavigationItemSelectedListener navListener = new LazyNavigationItemSelectedListener(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(navListener);
        // Syncs the toolbar's drawer indicator with the drawer's current open or closed state.
        navListener.syncState();
        navigationView = findViewById(R.id.nav_view_main);
        navigationView.setNavigationItemSelectedListener(navListener);
        // A null tint list keeps each menu icon's own colours instead of tinting them all alike.
        navigationView.setItemIconTintList(null);
        // Sets menu titles and visibility from the login state before the first render.
        changeNavigationMenu();
        updateAppTitle();
        RelativeLayout headerView = (RelativeLayout) navigationView.getHeaderView(0);
        profileIcon = headerView.findViewById(R.id.profileIcon);
        profileName = headerView.findViewById(R.id.profileName);
        profile_warning = headerView.findViewById(R.id.profile_warning);
        vipGroup = headerView.findViewById(R.id.vipGroup);
        if (Globals.token.getUserId() != -99) {
            Globals.profile.getUserId();
        }
        // Needs the header views found just above, since it writes the name, avatar and badge into
        // them.
        UpdateProfile();
        sectionGridView = findViewById(R.id.sectionGridView);
        sectionGridView.setFastScrollEnabled(false);
        sectionGridView.setSmoothScrollbarEnabled(true);

        mSwipeRefreshLayout = findViewById(R.id.activity_main_swipe);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, android.R.color.holo_red_light, R.color.speakerColor);


        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        // Pull-to-refresh fetches only from the server and skips the cache step.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running load is ignored, and the spinner from that load
                // stays.
                if (!isDataLoading) {
                    mTopToast.hide();
                    // Only the four course pages have a section list to refresh; any other
                    // selected item makes the gesture do nothing.
                    if (currentNavMenuSelected == R.id.nav_english_a4 ||
                            currentNavMenuSelected == R.id.nav_english_a3 ||
                            currentNavMenuSelected == R.id.nav_english_a1 ||
                            currentNavMenuSelected == R.id.nav_english_a2) {
                        // Dims the grid while loading; stopLoading and the result handlers restore
                        // full opacity.
                        sectionGridView.setAlpha(0.7f);
                        isDataLoading = true;
                        mSwipeRefreshLayout.setRefreshing(true);
                        Handler handler = new Handler();
                        // The request is sent 500 ms after the gesture instead of at once.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetSectionOnline();
                            }
                        }, 500);
                    }
                }
            }
        });
        // Loads the saved sections of all four courses into Globals, passing each course id (1, 3,
        // 7, 9) to the file reader.
        Globals.setSectionsA1(Globals.getSectionDataFromFile(1));
        Globals.setSectionsA2(Globals.getSectionDataFromFile(3));
        Globals.setSectionsA3(Globals.getSectionDataFromFile(7));
        Globals.setSectionsA4(Globals.getSectionDataFromFile(9));

        // Same per-course pattern for the saved data update times.
        Globals.setDataUpdateTimesA1(Globals.getDataUpdateTimeFromFile(1));
        Globals.setDataUpdateTimesA2(Globals.getDataUpdateTimeFromFile(3));
        Globals.setDataUpdateTimesA3(Globals.getDataUpdateTimeFromFile(7));
        Globals.setDataUpdateTimesA4(Globals.getDataUpdateTimeFromFile(9));

        // Must be assigned before StartLoadData, because getSectionCache calls LoadAds, which
        // reads this view's layout params.
        mAdView = findViewById(R.id.adView);

        // Starts the load chain; it picks the signed-in or the anonymous path.
        StartLoadData();
    }


    /**
     * Subscribers get no banner, while everyone else gets an ad request. Called from
     * getSectionCache on each pass, including passes the loading guard skips.
     */
    public void LoadAds() {
        // A subscription counts when either the current course is flagged as one or Globals
        // reports a Google Play purchase.
        if ((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
            ViewGroup.LayoutParams params = mAdView.getLayoutParams();
            // A height of 0 collapses the banner so the grid can use its space; the view itself
            // stays in the layout.
            params.height = 0;
            mAdView.setLayoutParams(params);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Raises the banner above sibling views that overlap it in the layout.
            mAdView.bringToFront();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.e("mAdView", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Collapse the banner when no ad could be loaded
                    Log.e("mAdView", "onAdFailedToLoad AdRequest.ERROR_CODE_NO_FILL = " + (AdRequest.ERROR_CODE_NO_FILL == errorCode));
                    ViewGroup.LayoutParams params = mAdView.getLayoutParams();
                    params.height = 0;
                    mAdView.setLayoutParams(params);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
    }


    /**
     * Hidden when the server has no videos for the course or the video request fails.
     */
    public void hideLibraryMenuItem() {
        navigationView.getMenu().findItem(R.id.nav_video).setVisible(false);
    }

    /**
     * Shown once a non-empty video list is known from the cache or the server.
     */
    public void showLibraryMenuItem() {
        navigationView.getMenu().findItem(R.id.nav_video).setVisible(true);
    }

    /**
     * Tries the course's saved video file first and asks the server only when that gives nothing.
     */
    public void getLocalVideos() {
        CacheSectionTask cacheTask = new CacheSectionTask(main, new CacheResponse() {
            @Override
            public void processFinishCache(ArrayList<Section> output) {
                // A null or empty cache result both count as no videos and fall through to the
                // network.
                if (output != null && output.size() > 0) {
                    videos.clear();
                    videos.addAll(output);
                    Log.e(TAG, "Video cache " + courseSelected + " , " + videos.size());
                    showLibraryMenuItem();
                } else {
                    GetRemoteVideos();
                }
            }
        }, Globals.checkInternet());
        // The file name carries the course id, so each course keeps its own video cache, written
        // by GetRemoteVideos.
        cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "my_videos_data" + courseSelected + ".json");
    }

    /**
     * Opens the installed app for the package when the system has a launch intent for it, else a
     * store details page for that package.
     */
    public void startFlashCardApp(String packageName) {
        Intent intent = null;
        PackageManager packageManager = main.getPackageManager();
        intent = packageManager.getLaunchIntentForPackage(packageName);
        // The package manager gives a null launch intent when the app is not installed.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // Starts the target in a task of its own instead of this activity's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Maps course id to title and drawer item: 1 to A1, 3 to A2, 7 to A3, 9 to A4.
     */
    public void updateAppTitle() {
        if (courseSelected == 1) {
            setTitle(R.string.english_a1);
            currentNavMenuSelected = R.id.nav_english_a1;
        } else if (courseSelected == 3) {
            setTitle(R.string.english_a2);
            currentNavMenuSelected = R.id.nav_english_a2;
        } else if (courseSelected == 7) {
            setTitle(R.string.english_a3);
            currentNavMenuSelected = R.id.nav_english_a3;
        } else if (courseSelected == 9) {
            setTitle(R.string.english_a4);
            currentNavMenuSelected = R.id.nav_english_a4;
        } else {
            // An unknown id shows the app name and leaves currentNavMenuSelected as it was, so the
            // previous item stays checked.
            setTitle(R.string.app_name);
        }
        // Runs for every id, so the drawer checks whatever item currentNavMenuSelected holds after
        // the branch.
        navigationView.setCheckedItem(currentNavMenuSelected);
    }

    /**
     * Fills the drawer header only when both the token and the profile carry a real user id; -99
     * marks no user, and then the header is left untouched.
     */
    public void UpdateProfile() {
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            String username = Globals.profile.getName();
            String avatarUrl = Globals.profile.getAvatarUrl() != null ? Globals.profile.getAvatarUrl() : "";
            // A relative avatar path is resolved against the CDN base that GetUserCourses stores
            // in Globals; with none the default icon shows.
            if (!avatarUrl.isEmpty() && !avatarUrl.startsWith("http")) {
                avatarUrl = Globals.getCDN() + avatarUrl;
            }
            profileName.setText(username);
            Log.e(TAG, username + " = " + avatarUrl);
            // The literal text null also counts as no avatar, since the profile may hold that
            // string instead of a real null.
            if (avatarUrl == null || Objects.equals(avatarUrl, "") || Objects.equals(avatarUrl, "null")) {
                profileIcon.setImageResource(R.drawable.ic_user);
            } else {
                // Glide will not start a load for a destroyed activity, and this method can run
                // from network callbacks after the screen is gone.
                if (!isDestroyed()) {
                    Glide.with(this)
                            .load(avatarUrl)
                            .placeholder(R.drawable.ic_user)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .crossFade()
                            .into(profileIcon);
                }
            }
            // Same subscription test as LoadAds, so the VIP badge shows exactly when the banner is
            // hidden.
            if ((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
                vipGroup.setVisibility(View.VISIBLE);
            } else {
                vipGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing name or birthday (empty or the text null) or a gender of -1 each count as
     * incomplete, and any one of them shows the header warning.
     */
    public void checkWarning() {
        boolean isWarning = false;
        if (Objects.equals(Globals.profile.getName(), "null") || Objects.equals(Globals.profile.getName(), "")) {
            isWarning = true;
        }
        if (Objects.equals(Globals.profile.getBirthday(), "null") || Objects.equals(Globals.profile.getBirthday(), "")) {
            isWarning = true;
        }
        if (Globals.profile.getGender() == -1) {
            isWarning = true;
        }
        if (isWarning) {
            profile_warning.setVisibility(View.VISIBLE);
        } else {
            profile_warning.setVisibility(View.GONE);
        }
    }


    /**
     * Handles a section list from an online loader the same way parseData does, and also clears
     * the loading state.
     */
    @Override
    public void processFinishOnline(ArrayList<Section> output) {
        Log.e(TAG, "processFinishOnline " + courseSelected);
        if (output != null && output.size() > 0) {
            // Fades the grid in only when it was empty, so a refresh over existing sections does
            // not flash.
            if (sectionList.size() == 0) {
                sectionGridView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            }
            sectionList.clear();
            sectionList.addAll(output);
            sectionGridView.setVisibility(View.VISIBLE);
            // Each section's subscription flag is recomputed from its children, so stale flags
            // from the server or file are replaced.
            for (Section section : sectionList) {
                section.setSubscription(Globals.checkSectionIsSubscription(section.getChildren()));
            }
            // Stores the list both as the current sections and in the slot for its course id, so
            // later course switches can read it from Globals.
            Globals.setSections(sectionList);
            if (courseSelected == 1) {
                Globals.setSectionsA1(sectionList);
            }
            if (courseSelected == 3) {
                Globals.setSectionsA2(sectionList);
            }
            if (courseSelected == 7) {
                Globals.setSectionsA3(sectionList);
            }
            if (courseSelected == 9) {
                Globals.setSectionsA4(sectionList);
            }
        } else {
            // With sections already shown, an empty result keeps them and shows no message.
            if (sectionList.size() == 0) {
                mTopToast.show("Mở kết nối mạng để tải\nkhóa học này!");
            }
        }
        // The adapter is created on first use and afterwards only given the refilled list.
        if (sectionAdapter == null) {
            sectionAdapter = new SectionAdapter(this, sectionList, resources, Globals.token != null);
            sectionGridView.setAdapter(sectionAdapter);
        } else {
            sectionAdapter.changeModelList(sectionList);
        }
        Globals.findBookmarkList();
        sectionGridView.setAlpha(1);
        mSwipeRefreshLayout.setRefreshing(false);
        // Cleared last, after the grid and spinner are reset, so gotoSection works again.
        isDataLoading = false;
    }

    /**
     * Step of the chain that reads the section file saved by parseData for the current course.
     */
    private void getSectionCache() {
        // Skipped while a load runs; then no new task starts and only the ads are refreshed.
        if (!isDataLoading) {
            mTopToast.hide();
            Log.e(TAG, "getSectionCache " + courseSelected);
            sectionGridView.setAlpha(0.7f);
            mSwipeRefreshLayout.setRefreshing(true);
            // The task gets the current connectivity state as its third argument and reports to
            // processFinishCache.
            CacheSectionTask cacheTask = new CacheSectionTask(this, this, Globals.checkInternet());
            cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "my_section_data" + courseSelected + ".json");
            // Set after the task is queued; the task runs off the main thread, and its callback is
            // what clears the flag.
            isDataLoading = true;
        }
        // Runs whether or not the cache read started, so each pass through this method re-checks
        // ads.
        LoadAds();
    }

    /**
     * Shows whatever the cache held, refreshes title and profile, then always continues to
     * GetSectionOnline.
     */
    @Override
    public void processFinishCache(ArrayList<Section> output) {
        Log.e(TAG, "processFinishCache " + courseSelected);
        // Cleared before the check, so an empty cache also empties the grid of the previous
        // course.
        sectionList.clear();
        if (output != null && output.size() > 0) {
            sectionList.addAll(output);
            for (Section section : sectionList) {
                section.setSubscription(Globals.checkSectionIsSubscription(section.getChildren()));
            }
            if (sectionAdapter == null) {
                sectionAdapter = new SectionAdapter(this, sectionList, resources, Globals.token != null);
                sectionGridView.setAdapter(sectionAdapter);
            } else {
                sectionAdapter.changeModelList(sectionList);
            }
            // Unlike the online path, the cache path fades in on every non-empty result.
            sectionGridView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            isDataLoading = false;
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // With no cached sections the spinner keeps running and the flag stays set until the
            // online request ends in stopLoading.
            mSwipeRefreshLayout.setRefreshing(true);
            isDataLoading = true;
        }
        updateAppTitle();
        UpdateProfile();
        Globals.findBookmarkList();
        Globals.setSections(sectionList);
        sectionGridView.setAlpha(1);
        sectionGridView.setVisibility(View.VISIBLE);
        // Called on both branches, so cached data is always followed by a server fetch.
        GetSectionOnline();
    }

    /**
     * Signed-in path of the load chain. Videos load in parallel with the user record.
     */
    public void callGetUserCourses() {
        Log.e(TAG, "callGetUserCourses");
        getLocalVideos();
        mSwipeRefreshLayout.setRefreshing(true);
        // An expired token skips the server and signs the user out through resetUser.
        if (!Globals.tokenIsExpired()) {
            GetUserCourses();
        } else {
            resetUser();
        }
    }

    /**
     * Drawer toggle and menu listener in one; a tapped item runs only after the drawer has
     * finished closing.
     */
    private class LazyNavigationItemSelectedListener extends ActionBarDrawerToggle implements NavigationView.OnNavigationItemSelectedListener {
        DrawerLayout drawer;
        /**
         * Item waiting for the drawer to close; -1 or 0 means none.
         */
        private int selectedMenuItemID;

        private LazyNavigationItemSelectedListener(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
            drawer = drawerLayout;
        }

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // While the close animation runs the drawer still reports open, so the check below
            // fails and the item is only stored.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
            selectedMenuItemID = item.getItemId();
            // The switch runs when the drawer is already closed, which is the case when
            // onDrawerClosed replays the stored item.
            if (!drawer.isDrawerOpen(GravityCompat.START)) {
                switch (selectedMenuItemID) {
                    case R.id.nav_login_logout:
                        // Signed in: log out. Otherwise: open the login screen.
                        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
                            // 0 matches no course item, so after logout any course choice reloads.
                            currentNavMenuSelected = 0;
                            if (Globals.token != null) {
                                mSwipeRefreshLayout.setRefreshing(true);
                                Log.e(TAG, "nav_login_logout");
                                Handler handler = new Handler();
                                // Logout starts 250 ms later, after the spinner has been shown.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        logOutAccount();
                                    }
                                }, 250);
                            }
                        } else {
                            // Request code 13579 makes onActivityResult restart this screen after
                            // a successful login.
                            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                            loginIntent.putExtra("GoFrom", "Main");
                            startActivityForResult(loginIntent, 13579);
                        }
                        break;
                    // Switching course: the new id is written to Globals, the profile, the local
                    // profile file and the user info JSON, then the chain reloads with it.
                    case R.id.nav_english_a1:
                        if (currentNavMenuSelected != R.id.nav_english_a1) {
                            currentNavMenuSelected = R.id.nav_english_a1;
                            courseSelected = 1;
                            Globals.setCourseId(courseSelected);
                            Globals.profile.setCourseId(courseSelected);
                            // Saving here makes the chosen course the default on the next start,
                            // as onCreate reads it from the profile.
                            Globals.SaveProfileToLocal();
                            JSONObject jsUserInfo = Globals.getUserInfo();
                            try {
                                if (jsUserInfo != null) {
                                    // A missing user info object is passed on unchanged.
                                    jsUserInfo.put("CourseId", courseSelected);
                                }
                                Globals.setUserInfo(jsUserInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mSwipeRefreshLayout.setRefreshing(true);
                            // Reruns the full chain, including the user request, with the new
                            // course id.
                            StartLoadData();
                        }
                        break;
                    // Same steps as the A1 case with course id 3.
                    case R.id.nav_english_a2:
                        if (currentNavMenuSelected != R.id.nav_english_a2) {
                            currentNavMenuSelected = R.id.nav_english_a2;
                            courseSelected = 3;
                            Globals.profile.setCourseId(courseSelected);
                            Globals.SaveProfileToLocal();
                            JSONObject jsUserInfo = Globals.getUserInfo();
                            try {
                                if (jsUserInfo != null) {
                                    jsUserInfo.put("CourseId", courseSelected);
                                }
                                Globals.setUserInfo(jsUserInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Globals.setCourseId(courseSelected);
                            mSwipeRefreshLayout.setRefreshing(true);
                            StartLoadData();
                        }
                        break;
                    // Same steps as the A1 case with course id 7.
                    case R.id.nav_english_a3:
                        if (currentNavMenuSelected != R.id.nav_english_a3) {
                            currentNavMenuSelected = R.id.nav_english_a3;
                            courseSelected = 7;
                            Globals.profile.setCourseId(courseSelected);
                            Globals.SaveProfileToLocal();
                            JSONObject jsUserInfo = Globals.getUserInfo();
                            try {
                                if (jsUserInfo != null) {
                                    jsUserInfo.put("CourseId", courseSelected);
                                }
                                Globals.setUserInfo(jsUserInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Globals.setCourseId(courseSelected);
                            mSwipeRefreshLayout.setRefreshing(true);
                            StartLoadData();
                        }
                        break;
                    // Same steps as the A1 case with course id 9.
                    case R.id.nav_english_a4:
                        if (currentNavMenuSelected != R.id.nav_english_a4) {
                            currentNavMenuSelected = R.id.nav_english_a4;
                            courseSelected = 9;
                            Globals.profile.setCourseId(courseSelected);
                            Globals.SaveProfileToLocal();
                            JSONObject jsUserInfo = Globals.getUserInfo();
                            try {
                                if (jsUserInfo != null) {
                                    jsUserInfo.put("CourseId", courseSelected);
                                }
                                Globals.setUserInfo(jsUserInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Globals.setCourseId(courseSelected);
                            mSwipeRefreshLayout.setRefreshing(true);
                            StartLoadData();
                        }
                        break;
                    // Sends a plain text share through the system chooser.
                    case R.id.nav_share:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Ứng dụng học tiếng Anh hay :\n\nhttps://play.google.com/store/apps/details?id=com.nornelin.english");
                        startActivity(Intent.createChooser(sendIntent, "Chia sẻ ứng dụng"));
                        break;
                    case R.id.nav_achievement:
                        currentNavMenuSelected = R.id.nav_achievement;
                        gotoAchievementActivity();
                        break;
                    case R.id.nav_score_board:
                        currentNavMenuSelected = R.id.nav_score_board;
                        gotoScoreBoardActivity();
                        break;
                    case R.id.nav_bookmark:
                        gotoBookmarkActivity();
                        break;
                    // Opens the separate flashcard app, or its store page when it is not
                    // installed.
                    case R.id.nav_flashcard:
                        startFlashCardApp("com.nornelin.flashcard");
                        break;
                    case R.id.nav_video:
                        gotoVideoLibraryActivity();
                        break;
                    case R.id.nav_shop:
                        goShopActivity();
                        break;
                    case R.id.nav_active:
                        gotoActiveActivity();
                        break;
                    case R.id.nav_setting:
                        goSettingActivity();
                        break;
                    // Rating is handled by Globals.
                    case R.id.nav_rate:
                        Globals.openAppRating();
                        break;
                    // Opens the support page in the browser.
                    case R.id.nav_support:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.learnhub.example/hotro"));
                        startActivity(browserIntent);
                        break;
                }
            }
            // Returning true marks the item as handled and lets the view show it as selected.
            return true;
        }

        /**
         * Replays the item stored by onNavigationItemSelected once the drawer is fully closed.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            if (selectedMenuItemID > 0 && drawerView instanceof NavigationView) {
                ((NavigationView) drawerView).getMenu().performIdentifierAction(selectedMenuItemID, 0);
                // Reset after the replay, since the replayed call stores the id again; without it
                // the next close would repeat the action.
                selectedMenuItemID = -1;
            }
        }


    }

    /**
     * Ends the LoginManager session and, for Google logins, the Google session, then tells the
     * server and clears the user locally.
     */
    public void logOutAccount() {
        LoginManager.getInstance().logOut();
        if (Objects.equals(Globals.getLoginType(), "Google")) {
            revokeAccess();
        }
        // The server gets the user id and app package as POST parameters.
        HashMap<String, String> data = new HashMap<>();
        data.put("userId", Globals.token.getUserId() + "");
        data.put("appId", "com.nornelin.english");
        String encoded = Util.encodeUrl(Util.LOGOUT_API, data);
        GZipRequest mRequest = new GZipRequest(Request.Method.POST, encoded, data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "Logout response : " + response);
                        // Both the reply and the error path end in Logout, so the local sign-out
                        // happens even when the server request fails.
                        Logout();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Logout error : " + new Gson().toJson(error));
                        Log.e(TAG, "Logout error : " + Util.getVolleyMessage(error));
                        Logout();
                    }
                });
        mRequest.setShouldCache(false);
        queue.add(mRequest);
    }

    /**
     * The active and shop items are hidden in every state; a signed-out user also loses settings,
     * score board, achievements and bookmarks.
     */
    public void changeNavigationMenu() {
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_about).setTitle("Phiên bản: 1.0.42");
        nav_Menu.findItem(R.id.nav_active).setVisible(false);
        nav_Menu.findItem(R.id.nav_shop).setVisible(false);
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            nav_Menu.findItem(R.id.nav_login_logout).setTitle(R.string.logout_string);
        } else {
            nav_Menu.findItem(R.id.nav_login_logout).setTitle(R.string.login_string);
            nav_Menu.findItem(R.id.nav_setting).setVisible(false);
            nav_Menu.findItem(R.id.nav_score_board).setVisible(false);
            nav_Menu.findItem(R.id.nav_achievement).setVisible(false);
            nav_Menu.findItem(R.id.nav_bookmark).setVisible(false);
        }
    }


    /**
     * Signs out of Google and clears the default account, then disconnects once the clear reports
     * back; with no connected client it only logs.
     */
    private void revokeAccess() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.e(TAG, "REVOKEACCESS " + status);
                }
            });
            // Clearing the default account means the next Google sign-in asks which account to
            // use.
            mGoogleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    mGoogleApiClient.disconnect();
                }
            });
        } else {
            Log.e(TAG, "REVOKEACCESS");
        }
    }

    /**
     * An open drawer is closed first; otherwise a second back press within 2000 ms leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // double tap to exit
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            // The flag marks the first press; the runnable posted below resets it.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Nhấn lần nữa để thoát.", Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * The settings action opens the login screen only when Globals.token is null, and reports the
     * item as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            if (Globals.token == null) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                gotoLoginActivity();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same request code as the drawer login, so a successful login restarts this screen.
     */
    public void gotoLoginActivity() {
        startActivityForResult(new Intent(this, LoginActivity.class), 13579);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Bookmarks, achievements and the score board get the current course id as the courseId extra.
     */
    public void gotoBookmarkActivity() {
        Intent iBookmark = new Intent(this, BookmarkActivity.class);
        iBookmark.putExtra("courseId", courseSelected);
        startActivity(iBookmark);
        customTransition();
    }

    /**
     * Request code 19991 lets onActivityResult reload the user courses after a code is activated.
     */
    public void gotoActiveActivity() {
        startActivityForResult(new Intent(this, ActiveActivity.class), 19991);
        customTransition();
    }

    /**
     * Passes the whole video list; with none loaded the library menu item is normally hidden.
     */
    public void gotoVideoLibraryActivity() {
        Intent iVideo = new Intent(this, VideoLibraryActivity.class);
        iVideo.putExtra("videos", videos);
        startActivity(iVideo);
        customTransition();
    }

    public void gotoAchievementActivity() {
        Intent iAchievement = new Intent(this, MyAchievementActivity.class);
        iAchievement.putExtra("courseId", courseSelected);
        startActivity(iAchievement);
        customTransition();
    }

    /**
     * The score board item opens WalletActivity.
     */
    public void gotoScoreBoardActivity() {
        Intent iWallet = new Intent(this, WalletActivity.class);
        iWallet.putExtra("courseId", courseSelected);
        startActivity(iWallet);
        customTransition();
    }

    @Override
    public void processFinish(String[] output) {
    }

    /**
     * A null list hides the grid; a list, even an empty one, replaces the sections. Either way the
     * spinner and loading flag are cleared.
     */
    @Override
    public void processFinish(ArrayList<Section> output) {
        if (output != null) {
            sectionList.clear();
            sectionList.addAll(output);
            if (sectionAdapter == null) {
                sectionAdapter = new SectionAdapter(this, sectionList, resources, Globals.token != null);
                sectionGridView.setAdapter(sectionAdapter);
            } else {
                sectionAdapter.changeModelList(sectionList);
            }
            sectionGridView.setVisibility(View.VISIBLE);
            Globals.setSections(sectionList);
        } else {

            sectionGridView.setVisibility(View.INVISIBLE);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        isDataLoading = false;
    }

    /**
     * Ends the LoginManager and Google sessions, clears the user in Globals and returns to
     * FirstActivity.
     */
    public void resetUser() {
        LoginManager.getInstance().logOut();
        revokeAccess();
        Globals.resetUser();
        goBackFirstActivity();
    }

    /**
     * finish removes this screen, so back from FirstActivity does not return here.
     */
    public void goBackFirstActivity() {
        startActivity(new Intent(this, FirstActivity.class));
        finish();
        customTransition();
    }

    public void goShopActivity() {
        startActivity(new Intent(this, ShopActivity.class));
        customTransition();
    }

    public void goSettingActivity() {
        startActivity(new Intent(this, SettingActivity.class));
        customTransition();
    }

    public void customTransition() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only successful results carrying a data intent are handled; a cancelled result changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                // Back from a section: refreshes the progress of the position stored by
                // gotoSection.
                case 111:
                    if (currentLessonSelected > -1) {
                        sectionAdapter.updateProgress(currentLessonSelected);
                    }
                    break;
                // After login this screen finishes and starts again with its own intent, adding
                // the current course as courseIdFromSplash so onCreate keeps it.
                case 13579:
                    Log.e(TAG, "LOGIN THANH CONG");
                    // login thanh cong
                    finish();
                    startActivity(getIntent().putExtra("courseIdFromSplash", courseSelected));
                    break;
                // The activation screen reports through the isCodeActived extra; only true
                // triggers a reload of user courses.
                case 19991:
                    boolean isActived = data.getBooleanExtra("isCodeActived", false);
                    if (isActived) {
                        callGetUserCourses();
                    }
                    break;
                // Back from a profile change: shows the bitmap Globals holds, when there is one,
                // and the current name.
                case 112:
                    if (Globals.globalBitmap != null) {
                        profileIcon.setImageBitmap(Globals.globalBitmap);
                    }
                    profileName.setText(Globals.profile.getName());
                    break;
            }
        }
    }

    /**
     * Opens a grid position when no load runs and the position exists in the list; any other tap
     * is ignored.
     */
    public void gotoSection(int position) {
        if (!isDataLoading && position < sectionList.size()) {
            // Stored so the result with code 111 can update this position's progress.
            currentLessonSelected = position;
            Section section = sectionList.get(position);
            Globals.setGlobalSection(section);
            Intent goSectionDetail = new Intent(main, SectionActivity.class);
            goSectionDetail.putExtra("Section", section);
            Globals.setCurrentSectionLearning(section);
            // Request code 111 is what onActivityResult checks to refresh progress.
            startActivityForResult(goSectionDetail, 111);
            customTransition();
        }
    }

    /**
     * Fetches the current course's sections; an empty type asks for ordinary sections, while
     * GetRemoteVideos asks for type Video on the same endpoint.
     */
    public void GetSectionOnline() {
        // lấy dữ liệu section mới
        HashMap<String, String> data = new HashMap<>();
        data.put("token", Globals.token.getTokenId());
        data.put("courseId", courseSelected + "");
        data.put("type", "");
        data.put("appId", "com.nornelin.english");
        String encoded = Util.encodeUrl(Util.SECTIONS_API, data);
        GZipRequest mRequest = new GZipRequest(Request.Method.GET, encoded, data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {
                        Log.e(TAG, res);
                        Handler handler = new Handler();
                        // The reply is parsed 500 ms later on the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                parseData(res);
                            }
                        }, 500);
                        // Runs at once, so the spinner stops and isDataLoading clears while
                        // parseData is still pending.
                        stopLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.toastVolleyMessage(error, main);
                        stopLoading();
                    }
                });
        mRequest.setShouldCache(false);
        // Offline, no request is sent: the grid is rebound to the sections already held, and the
        // load ends.
        if (Globals.checkInternet()) {
            queue.add(mRequest);
        } else {
            if (sectionAdapter == null) {
                sectionAdapter = new SectionAdapter(this, sectionList, resources, Globals.token != null);
                sectionGridView.setAdapter(sectionAdapter);
            } else {
                sectionAdapter.changeModelList(sectionList);
            }
            // The network message shows only when the course has nothing to show.
            if (sectionList.size() == 0) {
                mTopToast.show("Mở kết nối mạng để tải\nkhóa học này!");
            }
            stopLoading();
        }
    }

    /**
     * Saves a server reply for the current course, shows its sections and stores them in Globals.
     */
    public void parseData(String res) {
        if (res != null && !res.isEmpty()) {
            // hiển thị danh sách section
            MyJSON.saveData(main, res, "my_section_data" + courseSelected + ".json");
            // The reply is parsed as a JSON array of sections.
            ArrayList<Section> result = gson.fromJson(res, new TypeToken<List<Section>>() {
            }.getType());
            // Fades in only on the first fill, as in processFinishOnline.
            if (sectionList.size() == 0) {
                sectionGridView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            }
            sectionList.clear();
            sectionList.addAll(result);
            for (Section section : sectionList) {
                section.setSubscription(Globals.checkSectionIsSubscription(section.getChildren()));
            }
            Globals.setSections(sectionList);
            if (courseSelected == 1) {
                Globals.setSectionsA1(sectionList);
            }
            if (courseSelected == 3) {
                Globals.setSectionsA2(sectionList);
            }
            if (courseSelected == 7) {
                Globals.setSectionsA3(sectionList);
            }
            if (courseSelected == 9) {
                Globals.setSectionsA4(sectionList);
            }
        } else {
            if (sectionList.size() == 0) {
                mTopToast.show("Mở kết nối mạng để tải\nkhóa học này!");
            }
        }
        if (sectionAdapter == null) {
            sectionAdapter = new SectionAdapter(this, sectionList, resources, Globals.token != null);
            sectionGridView.setAdapter(sectionAdapter);
        } else {
            sectionAdapter.changeModelList(sectionList);
        }
        // Recomputed after every section change, whether the reply was used or not.
        Globals.findBookmarkList();
    }

    /**
     * Ends a load: full opacity, no spinner, and loading allowed again.
     */
    public void stopLoading() {
        sectionGridView.setAlpha(1);
        mSwipeRefreshLayout.setRefreshing(false);
        isDataLoading = false;
    }

    /**
     * Gets the user record for the course, stores its CDN base and profile, then continues to
     * getSectionCache; offline it uses the record saved by the last reply.
     */
    public void GetUserCourses() {
        // lấy thông tin người dùng - lấy CDN - lấy Section
        HashMap<String, String> data = new HashMap<>();
        data.put("token", Globals.token.getTokenId());
        data.put("courseId", courseSelected + "");
        data.put("type", "");
        data.put("appId", "com.nornelin.english");
        String encoded = Util.encodeUrl(Util.USERCOURSES_API, data);
        GZipRequest mRequest = new GZipRequest(Request.Method.GET, encoded, data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        String jsonStr = null;
                        // A non-empty reply is saved; an empty one falls back to the saved copy.
                        if (response != null && !response.isEmpty()) {
                            jsonStr = response;
                            // The file is named after the profile's course id, which the drawer's
                            // course cases keep equal to courseSelected.
                            MyJSON.saveData(main, jsonStr, "english_user_courses" + Globals.profile.getCourseId() + ".json");
                        } else {
                            jsonStr = MyJSON.getData(main, "english_user_courses" + Globals.profile.getCourseId() + ".json");
                        }
                        if (jsonStr != null && !jsonStr.equals("")) {
                            try {
                                JSONObject jobjReg = new JSONObject(jsonStr);
                                //tách object User
                                String json = jobjReg.getString("User");
                                User user = new Gson().fromJson(json, User.class);
                                // Saved before the authentication check, so UpdateProfile can
                                // build avatar URLs from it.
                                Globals.setCDN(user.getCDN());
                                // A user the server reports as not authenticated is signed out
                                // instead of loading sections.
                                if (!user.isAuthenticated()) {
                                    resetUser();
                                } else {
                                    Globals.getProfile(jsonStr);
                                    getSectionCache();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply without a readable User still lets the sections load.
                                getSectionCache();
                            }
                        } else {
                            // With neither a reply nor a saved copy, the failure is reported, the
                            // profile is reset from the text null, and the user is signed out.
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                            resetUser();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.toastVolleyMessage(error, main);
                        // The sections still load, from the cache and then the server.
                        getSectionCache();
                    }
                });
        mRequest.setShouldCache(false);
        // Offline branch: the saved record, when there is one, supplies the CDN base and profile.
        if (Globals.checkInternet()) {
            queue.add(mRequest);
        } else {
            String jsonStr = MyJSON.getData(main, "english_user_courses" + Globals.profile.getCourseId() + ".json");
            Log.e(TAG, "jsonStr = " + jsonStr);
            // The literal text null is treated like an empty record.
            if (jsonStr != null && !jsonStr.equals("") && !jsonStr.equalsIgnoreCase("null")) {
                try {
                    JSONObject jobjReg = new JSONObject(jsonStr);
                    //tách object User
                    String json = jobjReg.getString("User");
                    User user = new Gson().fromJson(json, User.class);
                    Globals.setCDN(user.getCDN());
                    Globals.getProfile(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Called whatever the saved record held, so sections load offline too.
            getSectionCache();
        }
    }

    /**
     * Fetches the course's videos, saves them to the video cache file and shows or hides the
     * library menu item.
     */
    public void GetRemoteVideos() {
        // lấy dữ liệu video của khóa học
        HashMap<String, String> data = new HashMap<>();
        data.put("token", Globals.token.getTokenId());
        data.put("courseId", courseSelected + "");
        data.put("type", "Video");
        data.put("appId", "com.nornelin.english");
        String encoded = Util.encodeUrl(Util.SECTIONS_API, data);
        GZipRequest mRequest = new GZipRequest(Request.Method.GET, encoded, data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {
                        Log.e(TAG, res);
                        if (res != null && !res.isEmpty()) {
                            // Saved before parsing, so the next getLocalVideos finds it.
                            MyJSON.saveData(main, res, "my_videos_data" + courseSelected + ".json");
                            ArrayList<Section> result = new ArrayList<>();
                            try {
                                // Elements are parsed one by one; a JSONException keeps the
                                // sections read before it.
                                JSONArray array = new JSONArray(res);
                                for (int i = 0; i < array.length(); i++) {
                                    Section section = gson.fromJson(array.get(i).toString(), Section.class);
                                    result.add(section);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An empty or unparseable list hides the library item and leaves the
                            // old video list as it was.
                            if (result.size() > 0) {
                                videos.clear();
                                videos.addAll(result);
                                Log.e(TAG, "Video online (" + courseSelected + ") , " + videos.size());
                                showLibraryMenuItem();
                            } else {
                                Log.e(TAG, "Video online 0");
                                hideLibraryMenuItem();
                            }
                        } else {
                            hideLibraryMenuItem();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLibraryMenuItem();
                    }
                });
        mRequest.setShouldCache(false);
        queue.add(mRequest);
    }

    /**
     * Called from both outcomes of the server logout request.
     */
    public void Logout() {
        resetUser();
    }

    /**
     * Signed-in users (token and profile ids not -99) go through the user request first; anyone
     * else goes straight to the section cache.
     */
    public void StartLoadData() {
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            callGetUserCourses();
        } else {
            getSectionCache();
        }
    }
}
