/*
 * Checks SettingActivity's per-course download buttons, with the A1 and A2 course data seeded in
 * Globals as the rest of the app would leave them. Each row shows a percentage of downloaded
 * sections, refuses to start while offline, and polls while a download runs until it shows the
 * done text.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** SettingActivity's whole-course downloads. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends ServerTestBase {

    @Test
    public void courseRowDownloadsEverySectionAndEndsDone() throws Exception {
        Token token = signUp(newName());
        Globals.token = token;
        Globals.profile = new NorneLinProfile("An", 1);
        Globals.profile.setUserId(token.getUserId());
        // Fills Globals with course 1's two sections from the server.
        String reply = new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=1&type=&token=", null, 1);
        Globals.setSectionsA1(GSON.fromJson(reply, new TypeToken<ArrayList<Section>>() {}.getType()));
        ArrayList<DataUpdateTime> times = new ArrayList<>();
        // Section 11 marked as downloaded, so A1 starts at one of two sections, 50%.
        times.add(new DataUpdateTime(11, 1, 1000));
        Globals.setDataUpdateTimesA1(times);
        // A2 starts with no known sections and no records, which shows 0%.
        Globals.setSectionsA2(new ArrayList<Section>());
        Globals.setDataUpdateTimesA2(new ArrayList<DataUpdateTime>());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("50%", text(setting, R.id.a1_percent));
        assertEquals("0%", text(setting, R.id.a2_percent));

        ConnectivityManager network = (ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the connection after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        setting.findViewById(R.id.a2_download_btn).performClick();
        assertTrue(ShadowToast.showedCustomToast("Kiểm tra kết nối mạng!", R.id.toast_mes_text));
        // An offline press leaves the course's pressed flag unset.
        assertFalse(Globals.isPressDownloadA2());
        shadowOf(network).setActiveNetworkInfo(online);

        setting.findViewById(R.id.a1_download_btn).performClick();
        assertTrue(Globals.isPressDownloadA1());
        // The poll (every 2 s) names the section being downloaded.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A1 - Unit 1: Greetings", text(setting, R.id.a1_downloading_text));
        waitUntil(() -> "Đã tải xong".equals(text(setting, R.id.a1_downloading_text)));
        // Both A1 sections are now recorded, giving 100%, and the progress bar is hidden.
        assertEquals("100%", text(setting, R.id.a1_percent));
        assertEquals(View.GONE, setting.findViewById(R.id.a1_download_progress).getVisibility());
        assertFalse(Globals.isPressDownloadA1());
        // Section 12 is recorded in the zip info file once the whole course is done.
        assertTrue(MyJSON.getData(setting, "english_zip_info1.json").contains("\"mLessonId\":12"));

        // On the same screen, a course whose sections are not known yet: fetched first, then
        // downloaded, and polled again.
        setting.findViewById(R.id.a2_download_btn).performClick();
        // The same done text and 100% show for A2 once its fetched sections are all downloaded.
        waitUntil(() -> "Đã tải xong".equals(text(setting, R.id.a2_downloading_text)));
        assertEquals("100%", text(setting, R.id.a2_percent));
        // The fetch stored course 3's sections in Globals; the first has id 31.
        assertEquals(31, Globals.getSectionsA2().get(0).getSectionId());
    }

    /**
     * Reads a text view's current text from the settings screen.
     */
    private static String text(SettingActivity setting, int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }
}
