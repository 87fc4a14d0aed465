/*
 * Drives SectionActivity's download icon against the stub server and checks the files, Globals
 * records and toasts it leaves behind. course1 fetches course 1's sections and stores them in
 * Globals with a chosen list of update times; open then builds the screen for one section. Both
 * tests share static Globals state, so course1 runs before open, as the home screen's data would.
 * iconOf turns the icon's drawable back into the resource id it came from, so the states can be
 * compared with R.drawable ids.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** A section's offline download from SectionActivity's download action. */
@RunWith(RobolectricTestRunner.class)
public class SectionDownloadTest extends ServerTestBase {

    @Test
    public void downloadActionFetchesUnpacksAndRecordsTheSectionThenFindsItsMediaLocally() {
        // An empty list of update times means no section is downloaded yet, so the first tap is a
        // fresh download rather than an update.
        SectionActivity activity = open(course1(new ArrayList<DataUpdateTime>()).get(0));
        final ImageView icon = activity.findViewById(R.id.action_download);
        // Taken now so the later wait can be held past the menu's own check one second after
        // opening.
        final long opened = SystemClock.uptimeMillis();
        icon.performClick();
        // The icon changes on the click itself, before any reply arrives.
        assertEquals(R.drawable.ic_refresh, iconOf(icon));
        assertTrue(Globals.getSectionsA1().get(0).isDownloading());
        // waitUntil keeps the looper's clock running with real time, because the download itself
        // runs on real threads.
        waitUntil(() -> iconOf(icon) == R.drawable.ic_updated);
        assertTrue(toasted("Đang tải dữ liệu bài học!") && toasted("Đã tải xuống\n\"A1 - Unit 1: Greetings\""));
        File files = activity.getFilesDir();
        File zip = new File(files, "zipped/section.11.zip");
        assertTrue(zip.exists());
        // The download is recorded twice: in the saved zip info file and in the A1 update-time
        // list.
        assertTrue(MyJSON.getData(activity, "english_zip_info1.json").contains("\"mLessonId\":11"));
        assertEquals(11, Globals.getDataUpdateTimesA1().get(0).getmLessonId());
        assertFalse(Globals.getSectionsA1().get(0).isDownloading());

        // The media are then found under files/unzipped, by their path or their full address;
        // one of another section stays remote.
        String local = new File(files, "unzipped/data/a1/hello.mp3").getPath();
        assertTrue(new File(local).exists());
        assertEquals(local, Util.checkFileIsLocal("/data/a1/hello.mp3"));
        assertEquals(local, Util.checkFileIsLocal(Util.rootURL + "/data/a1/hello.mp3"));
        // one.mp3 is another section's media, so its full address comes back unchanged.
        assertEquals(Util.rootURL + "/data/a1/one.mp3", Util.checkFileIsLocal(Util.rootURL + "/data/a1/one.mp3"));
        // An address on another host is never mapped to a local file.
        assertEquals("https://video.example/clip.mp4", Util.checkFileIsLocal("https://video.example/clip.mp4"));

        // Nothing new on the server (the check the menu runs by itself after 1 s included): a
        // second tap downloads nothing.
        waitUntil(() -> SystemClock.uptimeMillis() > opened + 1000 && iconOf(icon) == R.drawable.ic_updated);
        // With the zip gone, any second download would make it reappear, which the assertion after
        // the tap checks.
        zip.delete();
        icon.performClick();
        assertEquals(R.drawable.ic_refresh, iconOf(icon));
        waitUntil(() -> iconOf(icon) == R.drawable.ic_updated);
        assertFalse(zip.exists());
        // Still one record for section 11, so the second tap added no duplicate.
        assertEquals(1, Globals.getDataUpdateTimesA1().size());
    }

    @Test
    public void anOlderCopyIsUpdatedWhileAnUnknownSectionOrNoNetworkDownloadsNothing() {
        ArrayList<DataUpdateTime> times = new ArrayList<>();
        // Section 12 is recorded with modified time 1000, older than the server's copy, so the tap
        // updates rather than downloads.
        times.add(new DataUpdateTime(12, 1, 1000));
        ArrayList<Section> sections = course1(times);
        // The second section is the one recorded above.
        SectionActivity activity = open(sections.get(1));
        final ImageView icon = activity.findViewById(R.id.action_download);
        icon.performClick();
        waitUntil(() -> iconOf(icon) == R.drawable.ic_updated);
        assertTrue(toasted("Đang cập nhật dữ liệu bài học!"));
        assertTrue(new File(activity.getFilesDir(), "unzipped/data/a1/one.mp3").exists());
        assertEquals(1, Globals.getDataUpdateTimesA1().size());
        // The single record is replaced with the server's newer time rather than a second entry
        // being added.
        assertTrue(Globals.getDataUpdateTimesA1().get(0).getmModifiedTime() > 1000);

        // The server has no offline data for it (Status 0).
        Section none = GSON.fromJson("{SectionId: 99, CourseId: 1, Name: 'Unit 9: None', Children: []}", Section.class);
        // This section is never put in Globals, and the server reports no offline data for it.
        final ImageView noneIcon = open(none).findViewById(R.id.action_download);
        noneIcon.performClick();
        // With no data the icon falls back to the plain download icon and no zip is written.
        waitUntil(() -> iconOf(noneIcon) == R.drawable.ic_download_black_24dp);
        assertFalse(new File(activity.getFilesDir(), "zipped/section.99.zip").exists());

        // A null active network makes the app see the device as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImageView offlineIcon = open(sections.get(0)).findViewById(R.id.action_download);
        offlineIcon.performClick();
        assertTrue(toasted("Kiểm tra kết nối mạng!"));
        // 600 ms lets the delayed reset of the icon run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(R.drawable.ic_download_black_24dp, iconOf(offlineIcon));
        assertFalse(Globals.getSectionsA1().get(0).isDownloading());
        assertFalse(new File(activity.getFilesDir(), "zipped/section.11.zip").exists());
    }

    /** Course 1's sections from the server, known to Globals as MainActivity leaves them. */
    private static ArrayList<Section> course1(ArrayList<DataUpdateTime> times) {
        // A synchronous call from the test thread with an empty type and token; it returns the raw
        // JSON reply.
        String reply = new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=1&type=&token=", null, 1);
        ArrayList<Section> sections = GSON.fromJson(reply, new TypeToken<ArrayList<Section>>() {}.getType());
        Globals.setSectionsA1(sections);
        Globals.setDataUpdateTimesA1(times);
        return sections;
    }

    /** The Intent MainActivity.gotoSection builds. */
    private static SectionActivity open(Section section) {
        // setup takes the activity through create, start and resume, so its menu and views exist
        // on return.
        return Robolectric.buildActivity(SectionActivity.class, new Intent().putExtra("Section", section)).setup().get();
    }

    private static int iconOf(ImageView icon) {
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static boolean toasted(String text) {
        // Matches only custom toasts whose text view toast_mes_text shows exactly this text.
        return ShadowToast.showedCustomToast(text, R.id.toast_mes_text);
    }
}
