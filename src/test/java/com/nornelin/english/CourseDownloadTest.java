package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The whole-course download that SettingActivity starts (Globals.downloadZipA1). */
@RunWith(RobolectricTestRunner.class)
public class CourseDownloadTest extends ServerTestBase {

    @Test
    public void downloadsEverySectionOfTheCourseAndRecordsIt() {
        String reply = new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=1&type=&token=", null, 1);
        ArrayList<Section> sections = GSON.fromJson(reply, new TypeToken<ArrayList<Section>>() {}.getType());
        assertEquals(2, sections.size());
        Globals.setSectionsA1(sections);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Globals.setIsPressDownloadA1(true);
        Globals.downloadZipA1(activity, sections.get(Globals.getCurrentIndexDownloadA1()).getSectionId());
        waitUntil(() -> !Globals.isPressDownloadA1());

        assertEquals(2, Globals.getDataUpdateTimesA1().size());
        assertEquals(2, Globals.getDataUpdateTimeFromFile(1).size());
        assertEquals(0, Globals.getCurrentIndexDownloadA1());
        assertFalse(Globals.getSectionsA1().get(1).isDownloading());
        assertTrue(MyJSON.getData(activity, "english_zip_info1.json").contains("\"mLessonId\":12"));
        String image = sections.get(1).getImageUrl();
        assertTrue(new File(activity.getFilesDir(), "unzipped" + image).exists());
        assertTrue(Util.checkFileIsLocal(image).startsWith(activity.getFilesDir().toString()));
    }
}
