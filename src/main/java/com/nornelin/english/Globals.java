/*
 * Loads the session at start from saved JSON files, falling back to a guest token and profile, and
 * keeps it in static fields alongside the user's server records. Helpers that touch files, intents
 * or resources go through instance, so they need onCreate to have run first. getProfile fills the
 * user, usercourses, course and wallets from a reply; getProgressOfLesson and findBookmarkList
 * then read the usercourses records. Per-course state lives in four-slot arrays reached through
 * slotOf. downloadZip chains CheckUpdateTask, DownloadTask and decompress for one section at a
 * time, then calls itself for the next.
 */
package com.nornelin.english;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.CheckUpdateTask;
import com.nornelin.english.async_tasks.DownloadTask;
import com.nornelin.english.interfaces.AsyncResponse;
import com.nornelin.english.my_objects.NorneLinNotify;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The application: holds the session (token and profile, guests have user id -99), the last
 * usercourses reply, the sections of the four courses (ids 1, 3, 7, 9 for A1..A4) and the state of
 * the offline downloads.
 */
public class Globals extends Application {

    private static final String TAG = "Globals";
    /**
     * The token code and profile name of a guest session, used both at start and by resetUser.
     */
    private static final String GUEST_CODE = "guest";
    private static final String GUEST_NAME = "Khách";
    /**
     * Builds both the market link and the web fallback in openAppRating.
     */
    private static final String APP_PACKAGE = "com.nornelin.english";

    /**
     * Set in onCreate; the static helpers that open files, intents or resources read it, so they
     * need onCreate to have run first.
     */
    public static Globals instance;
    public static Token token;
    /**
     * Never null once onCreate has run, since a missing or unreadable file gives way to a guest
     * profile; resetUser replaces it the same way.
     */
    public static NorneLinProfile profile;
    public static String CDN;
    public static Bitmap globalBitmap;
    public static final ActivityLifeCycleCallback activityLifeCycleCallback = new ActivityLifeCycleCallback();

    /**
     * Null until a setter runs, and setters store a copy. While a field is null its getter hands
     * out a fresh empty list, so anything added to that list is not kept.
     */
    public static ArrayList<Section> sectionsA1, sectionsA2, sectionsA3, sectionsA4;

    private static final Gson gson = new Gson();
    /**
     * The course in use, read from the profile at start; setCourseId changes only this field, not
     * the profile.
     */
    private static int courseId;
    private static JSONObject userInfo;
    private static boolean isSubByGooglePlay;
    private static User globalUser = new User();
    /**
     * Records from the last reply passed to getProfile; progress and bookmarks are derived from
     * them.
     */
    private static ArrayList<UserCourse> globalUserCourses = new ArrayList<>();
    private static Course globalCourse;
    private static ArrayList<Wallet> globalWallets = new ArrayList<>();
    /**
     * The current course's sections, which findItem searches for bookmarks.
     */
    private static ArrayList<Section> sections = new ArrayList<>();
    private static Section globalSection, currentSectionLearning;
    private static Lecture globalLecture;
    private static ArrayList<Item> bookmarks = new ArrayList<>();

    // Offline state of the courses A1..A4 (ids 1, 3, 7, 9), one slot each.
    private static final int[] COURSE_IDS = {1, 3, 7, 9};
    /**
     * Java cannot create an array of a generic type, so a raw array is made and its unchecked
     * assignment silenced; the four lists start empty so the download code can add to them before
     * any setter runs.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<DataUpdateTime>[] dataUpdateTimes = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    /**
     * Indexed by slot like COURSE_IDS: whether a download run is active, which section index it is
     * on, and which section it is fetching.
     */
    private static boolean[] isPressDownload = new boolean[4];
    private static int[] currentIndexDownload = new int[4];
    private static Section[] currentSectionDownload = new Section[4];

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(activityLifeCycleCallback);

        // Gson yields null when the file is missing, so a first run takes the guest branch below.
        token = fromFile(Util.TOKEN_STRING_DATA_FILE + Util.JSON_EXT, Token.class);
        profile = fromFile(Util.PROFILE_FILE + Util.JSON_EXT, NorneLinProfile.class);
        // A missing or unreadable token or profile makes the whole session a guest. If only the
        // token is missing, the saved profile's course is kept; otherwise the course is 1.
        if (token == null || profile == null) {
            token = new Token(GUEST_CODE);
            profile = new NorneLinProfile(GUEST_NAME, profile == null ? 1 : profile.getCourseId());
        }
        courseId = profile.getCourseId();
        String info = MyJSON.getData(this, Util.USER_INFO_FILE + Util.JSON_EXT);
        // A user-info file that is not valid JSON is treated as absent.
        try {
            userInfo = info == null ? null : new JSONObject(info);
        } catch (JSONException e) {
            userInfo = null;
        }
    }

    public static Globals getInstance() {
        return instance;
    }

    /**
     * Tracks the activity in front, for the push messages that show over it.
     */
    public static class ActivityLifeCycleCallback implements ActivityLifecycleCallbacks {
        /**
         * Null whenever no activity is resumed, so callers must check it.
         */
        private Activity currentActivity;

        public Activity getCurrentActivity() {
            return currentActivity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only when the paused activity is still the recorded one, so a newer activity
            // that has already resumed stays recorded.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static boolean checkInternet() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission not granted; with no permissions passed it returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void report(Exception e) {
        Log.e(TAG, "report", e);
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
    }

    public static void openAppRating() {
        // Tries the store app's scheme first. When no app handles market links, startActivity
        // throws ActivityNotFoundException and the web page opens instead.
        try {
            openUrl("market://details?id=" + APP_PACKAGE);
        } catch (ActivityNotFoundException e) {
            openUrl("https://play.google.com/store/apps/details?id=" + APP_PACKAGE);
        }
    }

    public static void saveNotifyToLocal(NorneLinNotify notify) {
        String file = Util.NOTIFY_FILE + Util.JSON_EXT;
        // Read, append, write: a missing or unreadable file starts a fresh list, so the new
        // notification is then the only one saved.
        ArrayList<NorneLinNotify> notifies = listFromFile(file, new TypeToken<List<NorneLinNotify>>() {}.getType());
        notifies.add(notify);
        MyJSON.saveData(instance, gson.toJson(notifies), file);
    }

    public static boolean tokenIsExpired() {
        if (token == null) {
            return true;
        }
        // The guest token has no expiry.
        String expiredOn = token.getExpiredOn();
        // Expired only when a non-empty expiry date is at or before the current time; a null or
        // empty value means the token never expires.
        return expiredOn != null && !expiredOn.isEmpty() && Util.dateStringToLong(expiredOn) <= System.currentTimeMillis();
    }

    /**
     * Signs the user out locally: the user's files and records go, a guest session on the same
     * course takes their place.
     */
    public static void resetUser() {
        // Clears the usercourses file of each of the four courses, whichever one is active.
        for (int id : COURSE_IDS) {
            MyJSON.clearData(instance, Util.USER_COURSES_FILE + id + Util.JSON_EXT);
        }
        MyJSON.clearData(instance, Util.USER_ACHIEVEMENT_FILE + Util.JSON_EXT);
        MyJSON.clearData(instance, Util.TOKEN_STRING_DATA_FILE + Util.JSON_EXT);
        // setUserInfo(null) also deletes the user-info file.
        setUserInfo(null);
        setBookmarks(new ArrayList<Item>());
        setIsSubByGooglePlay(false);
        globalUser = new User();
        globalUserCourses = new ArrayList<>();
        globalCourse = null;
        globalWallets = new ArrayList<>();
        token = new Token(GUEST_CODE);
        // The profile file is rewritten with the guest profile rather than deleted, so the course
        // chosen before stays on disk.
        profile = new NorneLinProfile(GUEST_NAME, profile == null ? courseId : profile.getCourseId());
        SaveProfileToLocal();
    }

    public static void SaveProfileToLocal() {
        MyJSON.saveData(instance, gson.toJson(profile), Util.PROFILE_FILE + Util.JSON_EXT);
    }

    public static void SaveTokenToLocal() {
        MyJSON.saveData(instance, gson.toJson(token), Util.TOKEN_STRING_DATA_FILE + Util.JSON_EXT);
    }

    public static JSONObject getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(JSONObject info) {
        userInfo = info;
        if (info == null) {
            MyJSON.clearData(instance, Util.USER_INFO_FILE + Util.JSON_EXT);
        } else {
            MyJSON.saveData(instance, info.toString(), Util.USER_INFO_FILE + Util.JSON_EXT);
        }
    }

    public static String getLoginType() {
        // The second argument makes a missing LoginType yield null instead of an empty string.
        return userInfo == null ? null : userInfo.optString("LoginType", null);
    }

    public static int getCourseId() {
        return courseId;
    }

    public static void setCourseId(int id) {
        courseId = id;
    }

    public static String getCourseName(int id) {
        int[] names = {R.string.english_a1, R.string.english_a2, R.string.english_a3, R.string.english_a4};
        // For example, id 7 is slot 2 and gives english_a3; an id outside 1, 3, 7, 9 gives slot -1
        // and an empty name.
        int slot = slotOf(id);
        return slot < 0 ? "" : instance.getString(names[slot]);
    }

    public static boolean isSubByGooglePlay() {
        return isSubByGooglePlay;
    }

    public static void setIsSubByGooglePlay(boolean subscribed) {
        isSubByGooglePlay = subscribed;
    }

    public static void getProfile(String json) {
        JSONObject reply;
        try {
            // Text that is not a JSON object is handled as an empty object, so every field below
            // falls back to its default.
            reply = new JSONObject(json);
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        try {
            // With the default "null", a missing key makes Gson return null, which the lines below
            // turn into an empty user or list.
            User user = gson.fromJson(reply.optString("User", "null"), User.class);
            ArrayList<UserCourse> userCourses = gson.fromJson(reply.optString("UserCourses", "null"), new TypeToken<ArrayList<UserCourse>>() {}.getType());
            ArrayList<Wallet> wallets = gson.fromJson(reply.optString("Wallets", "null"), new TypeToken<ArrayList<Wallet>>() {}.getType());
            // The user, usercourses and wallets parses run before any field is assigned, but the
            // Course parse comes afterwards. So if Course fails, the user and usercourses are
            // already replaced while the wallets are not.
            globalUser = user == null ? new User() : user;
            globalUserCourses = userCourses == null ? new ArrayList<UserCourse>() : userCourses;
            // Unlike the others, a missing Course leaves globalCourse null.
            globalCourse = gson.fromJson(reply.optString("Course", "null"), Course.class);
            globalWallets = wallets == null ? new ArrayList<Wallet>() : wallets;
        } catch (JsonParseException e) {
            report(e);
        }
    }

    public static User getGlobalUser() {
        return globalUser;
    }

    public static ArrayList<UserCourse> getGlobalUserCourses() {
        return globalUserCourses;
    }

    public static Course getGlobalCourse() {
        return globalCourse;
    }

    public static ArrayList<Wallet> getGlobalWallets() {
        return globalWallets;
    }

    public static void setCDN(String cdn) {
        CDN = cdn;
    }

    public static String getCDN() {
        return CDN;
    }

    public static void setSections(ArrayList<Section> list) {
        // Stores a copy, so later changes to the caller's list do not reach it; getSections
        // returns the stored list itself.
        sections = new ArrayList<>(list);
    }

    public static ArrayList<Section> getSections() {
        return sections;
    }

    public static void setSectionsA1(ArrayList<Section> list) {
        sectionsA1 = new ArrayList<>(list);
    }

    public static void setSectionsA2(ArrayList<Section> list) {
        sectionsA2 = new ArrayList<>(list);
    }

    public static void setSectionsA3(ArrayList<Section> list) {
        sectionsA3 = new ArrayList<>(list);
    }

    public static void setSectionsA4(ArrayList<Section> list) {
        sectionsA4 = new ArrayList<>(list);
    }

    public static ArrayList<Section> getSectionsA1() {
        return sectionsA1 == null ? new ArrayList<Section>() : sectionsA1;
    }

    public static ArrayList<Section> getSectionsA2() {
        return sectionsA2 == null ? new ArrayList<Section>() : sectionsA2;
    }

    public static ArrayList<Section> getSectionsA3() {
        return sectionsA3 == null ? new ArrayList<Section>() : sectionsA3;
    }

    public static ArrayList<Section> getSectionsA4() {
        return sectionsA4 == null ? new ArrayList<Section>() : sectionsA4;
    }

    public static ArrayList<Section> getSectionDataFromFile(int id) {
        // Reads the section file for one course id; for example, id 3 reads SECTION_DATA_FILE +
        // "3" + JSON_EXT, and a missing file gives an empty list.
        return listFromFile(Util.SECTION_DATA_FILE + id + Util.JSON_EXT, new TypeToken<List<Section>>() {}.getType());
    }

    // True when a lecture of the section is marked "IsSubscription" in its MetaData.
    public static boolean checkSectionIsSubscription(ArrayList<Lecture> lectures) {
        if (lectures != null) {
            for (Lecture lecture : lectures) {
                try {
                    // The null check skips lectures without MetaData. MetaData that is not JSON is
                    // logged, and the search goes on with the next lecture.
                    if (lecture.getMetaData() != null && new JSONObject(lecture.getMetaData()).optBoolean("IsSubscription")) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "MetaData of lecture " + lecture.getSectionId() + " is not JSON");
                }
            }
        }
        return false;
    }

    public static void setGlobalSection(Section section) {
        globalSection = section;
    }

    public static Section getGlobalSection() {
        return globalSection;
    }

    public static void setCurrentSectionLearning(Section section) {
        currentSectionLearning = section;
    }

    public static Section getCurrentSectionLearning() {
        return currentSectionLearning;
    }

    public static void setGlobalLecture(Lecture lecture) {
        globalLecture = lecture;
    }

    public static Lecture getGlobalLecture() {
        return globalLecture;
    }

    // The number of finished lectures of a section: its "Progress" record.
    public static int getProgressOfLesson(int sectionId) {
        for (UserCourse userCourse : globalUserCourses) {
            // The first Progress record keyed to the section wins; with none the result is 0.
            if ("Progress".equals(userCourse.getType()) && userCourse.getKeyValue() == sectionId) {
                return userCourse.getDataValue();
            }
        }
        return 0;
    }

    // The items of the current course's sections whose "Favourite" record is 1.
    public static void findBookmarkList() {
        ArrayList<Item> found = new ArrayList<>();
        for (UserCourse userCourse : globalUserCourses) {
            // A record with any value other than 1 is not a bookmark; if two Favourite records
            // name the same item, it is added twice.
            if ("Favourite".equals(userCourse.getType()) && userCourse.getDataValue() == 1) {
                // Only items present in sections are kept; records naming any other item are
                // dropped.
                Item item = findItem(userCourse.getKeyValue());
                if (item != null) {
                    found.add(item);
                }
            }
        }
        bookmarks = found;
    }

    private static Item findItem(int itemId) {
        for (Section section : sections) {
            // Sections and lectures without children are skipped; the match is on the item's
            // section id, and the first match is returned.
            if (section.getChildren() == null) {
                continue;
            }
            for (Lecture lecture : section.getChildren()) {
                if (lecture.getChildren() == null) {
                    continue;
                }
                for (Item item : lecture.getChildren()) {
                    if (item.getSectionId() == itemId) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public static ArrayList<Item> getBookmarks() {
        return bookmarks;
    }

    public static void setBookmarks(ArrayList<Item> items) {
        bookmarks = items;
    }

    public static ArrayList<DataUpdateTime> getDataUpdateTimeFromFile(int id) {
        // The recorded update times of one course, or an empty list when none were saved.
        return listFromFile(Util.UPDATE_TIME_FILE + id + Util.JSON_EXT, new TypeToken<List<DataUpdateTime>>() {}.getType());
    }

    public static void setDataUpdateTimesA1(ArrayList<DataUpdateTime> list) {
        // Replaces the slot's list; downloadZip appends to and saves whichever list the slot holds
        // at that time.
        dataUpdateTimes[0] = list;
    }

    public static void setDataUpdateTimesA2(ArrayList<DataUpdateTime> list) {
        dataUpdateTimes[1] = list;
    }

    public static void setDataUpdateTimesA3(ArrayList<DataUpdateTime> list) {
        dataUpdateTimes[2] = list;
    }

    public static void setDataUpdateTimesA4(ArrayList<DataUpdateTime> list) {
        dataUpdateTimes[3] = list;
    }

    public static ArrayList<DataUpdateTime> getDataUpdateTimesA1() {
        return dataUpdateTimes[0];
    }

    public static ArrayList<DataUpdateTime> getDataUpdateTimesA2() {
        return dataUpdateTimes[1];
    }

    public static ArrayList<DataUpdateTime> getDataUpdateTimesA3() {
        return dataUpdateTimes[2];
    }

    public static ArrayList<DataUpdateTime> getDataUpdateTimesA4() {
        return dataUpdateTimes[3];
    }

    public static void setSectionDownloadStatus(int id, int sectionIndex, boolean downloading) {
        // An id outside the four courses gives slot -1, and a course whose sections were never set
        // gives null; both do nothing. sectionIndex must lie within the list.
        ArrayList<Section> list = sectionsOf(slotOf(id));
        if (list != null) {
            list.get(sectionIndex).setDownloading(downloading);
        }
    }

    /**
     * Unpacks files/zipped/zipFileName into files/unzipped, each entry under its own path, so that
     * "data/a.mp3" is then found for the url "/data/a.mp3".
     */
    public static void decompress(String zipFileName) {
        File target = new File(instance.getFilesDir(), "unzipped");
        // Reads the archive as a stream, entry by entry; each inner read loop stops at the end of
        // the current entry.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(instance.getFilesDir(), "zipped/" + zipFileName)))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    // A directory entry only creates its folder. For a file, the parent folders
                    // are made first, since an archive may hold files without separate entries for
                    // their directories.
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // An error stops the unpacking, and entries written before it stay on disk.
            report(e);
        }
    }

    public static boolean isPressDownloadA1() {
        return isPressDownload[0];
    }

    public static boolean isPressDownloadA2() {
        return isPressDownload[1];
    }

    public static boolean isPressDownloadA3() {
        return isPressDownload[2];
    }

    public static boolean isPressDownloadA4() {
        return isPressDownload[3];
    }

    public static void setIsPressDownloadA1(boolean pressed) {
        isPressDownload[0] = pressed;
    }

    public static void setIsPressDownloadA2(boolean pressed) {
        isPressDownload[1] = pressed;
    }

    public static void setIsPressDownloadA3(boolean pressed) {
        isPressDownload[2] = pressed;
    }

    public static void setIsPressDownloadA4(boolean pressed) {
        isPressDownload[3] = pressed;
    }

    public static int getCurrentIndexDownloadA1() {
        return currentIndexDownload[0];
    }

    public static int getCurrentIndexDownloadA2() {
        return currentIndexDownload[1];
    }

    public static int getCurrentIndexDownloadA3() {
        return currentIndexDownload[2];
    }

    public static int getCurrentIndexDownloadA4() {
        return currentIndexDownload[3];
    }

    public static Section getCurrentSectionDownloadA1() {
        return currentSectionDownload[0];
    }

    public static Section getCurrentSectionDownloadA2() {
        return currentSectionDownload[1];
    }

    public static Section getCurrentSectionDownloadA3() {
        return currentSectionDownload[2];
    }

    public static Section getCurrentSectionDownloadA4() {
        return currentSectionDownload[3];
    }

    public static void downloadZipA1(Activity activity, int sectionId) {
        // Slot 0 is course 1; A2 to A4 map to slots 1 to 3 the same way.
        downloadZip(0, activity);
    }

    public static void downloadZipA2(Activity activity, int sectionId) {
        downloadZip(1, activity);
    }

    public static void downloadZipA3(Activity activity, int sectionId) {
        downloadZip(2, activity);
    }

    public static void downloadZipA4(Activity activity, int sectionId) {
        downloadZip(3, activity);
    }

    /**
     * Downloads the sections of a course one after another, from the current index (the section
     * SettingActivity names): the update time, then the zip, unpacked and recorded in
     * english_zip_info<courseId>.json. It goes on after the screen is gone; at the end the
     * course is no longer "pressed" and the index starts again at 0.
     */
    private static void downloadZip(final int slot, final Activity activity) {
        final ArrayList<Section> list = sectionsOf(slot);
        // Both ends of a run land here: a course with no sections set, or an index past the last
        // section, resets the index to 0 and clears the pressed flag.
        if (list == null || currentIndexDownload[slot] >= list.size()) {
            currentIndexDownload[slot] = 0;
            isPressDownload[slot] = false;
            return;
        }
        final Section section = list.get(currentIndexDownload[slot]);
        currentSectionDownload[slot] = section;
        // The section is marked before its info request; it is unmarked on success or through
        // stopDownloadZip.
        section.setDownloading(true);
        // For example, course 1 and section 12 give courseId=1&sectionId=12; the same query goes
        // to the info request and to the zip request.
        final String params = "courseId=" + section.getCourseId() + "&sectionId=" + section.getSectionId();
        new CheckUpdateTask(activity, new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                // output[1] holds the info reply; a null reply or any status other than 1 ends the
                // run on this section.
                OfflineMediaInfo info = output[1] == null ? null : gson.fromJson(output[1], OfflineMediaInfo.class);
                if (info == null || info.getStatus() != 1) {
                    stopDownloadZip(slot, section);
                    return;
                }
                // Needs at least 19 characters: the 13 characters from index 6 are parsed as a
                // long and stored as the section's update time, and a shorter or non-numeric value
                // throws.
                final long serverTime = Long.valueOf(info.getLastUpdateTime().substring(6, 19));
                File zipped = new File(instance.getFilesDir(), "zipped");
                zipped.mkdirs();
                // For example, section 12 is saved as files/zipped/section.12.zip.
                final String zipName = "section." + section.getSectionId() + ".zip";
                new DownloadTask(new AsyncResponse() {
                    @Override
                    public void processFinish(String[] output) {
                        // Any first output other than "done", in any letter case, ends the run on
                        // this section.
                        if (!output[0].equalsIgnoreCase("done")) {
                            stopDownloadZip(slot, section);
                            return;
                        }
                        decompress(zipName);
                        ArrayList<DataUpdateTime> times = dataUpdateTimes[slot];
                        // Runs backwards so that removing a record does not skip the next one;
                        // every older record for the section goes before the new one is added.
                        for (int i = times.size() - 1; i >= 0; i--) {
                            if (times.get(i).getmLessonId() == section.getSectionId()) {
                                times.remove(i);
                            }
                        }
                        times.add(new DataUpdateTime(section.getSectionId(), COURSE_IDS[slot], serverTime));
                        // Writes the course's whole list under its course id; for example, slot 0
                        // writes UPDATE_TIME_FILE + "1" + JSON_EXT.
                        MyJSON.saveData(instance, gson.toJson(times), Util.UPDATE_TIME_FILE + COURSE_IDS[slot] + Util.JSON_EXT);
                        section.setDownloading(false);
                        // The index advances only here, after a success, and the call then starts
                        // the next section from within the task's callback.
                        currentIndexDownload[slot]++;
                        downloadZip(slot, activity);
                    }

                    @Override
                    public void processFinish(ArrayList<Section> sections) {
                    }
                }, new File(zipped, zipName), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Util.GET_OFFLINE_MEDIA_API, params);
            }

            @Override
            public void processFinish(ArrayList<Section> sections) {
            }
        }, checkInternet()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Util.GET_OFFLINE_MEDIA_INFO_API, params);
    }

    // A failed section ends the run; the index stays on it, so the next start resumes there.
    private static void stopDownloadZip(int slot, Section section) {
        section.setDownloading(false);
        isPressDownload[slot] = false;
    }

    private static int slotOf(int id) {
        // A linear search over the four ids; for example, 9 gives 3, and any other id gives -1.
        for (int slot = 0; slot < COURSE_IDS.length; slot++) {
            if (COURSE_IDS[slot] == id) {
                return slot;
            }
        }
        return -1;
    }

    private static ArrayList<Section> sectionsOf(int slot) {
        // Any slot outside 0 to 3, including -1 from slotOf, gives null.
        if (slot == 0) {
            return sectionsA1;
        } else if (slot == 1) {
            return sectionsA2;
        } else if (slot == 2) {
            return sectionsA3;
        } else if (slot == 3) {
            return sectionsA4;
        } else {
            return null;
        }
    }

    private static <T> T fromFile(String file, Class<T> type) {
        try {
            // Gson returns null for a null string, so a missing file gives null just as a parse
            // failure does.
            return gson.fromJson(MyJSON.getData(instance, file), type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    // An empty list when the file is missing or does not hold a list.
    private static <T> ArrayList<T> listFromFile(String file, java.lang.reflect.Type type) {
        try {
            String data = MyJSON.getData(instance, file);
            List<T> list = data == null ? null : gson.<List<T>>fromJson(data, type);
            // Copied into a new ArrayList so the caller gets a list it can add to, whatever list
            // type Gson built.
            return list == null ? new ArrayList<T>() : new ArrayList<>(list);
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }
}
