package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nornelin.MyJSON;
import com.nornelin.english.my_objects.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    private static final String SECTIONS = "[{\"SectionId\":5,\"Name\":\"Unit 1 - Colors\",\"Count\":2,\"Children\":["
            + "{\"SectionId\":50,\"ParentId\":5,\"MetaData\":\"{\\\"IsSubscription\\\":false}\",\"Children\":["
            + "{\"SectionId\":500,\"ParentId\":50,\"Type\":\"FlashCard\",\"Name\":\"red\"},"
            + "{\"SectionId\":501,\"ParentId\":50,\"Type\":\"FlashCard\",\"Name\":\"blue\"}]}]}]";

    private static final String USER_COURSES = "{\"User\":{\"UserId\":7,\"CDN\":\"http://cdn\",\"IsAuthenticated\":true},"
            + "\"UserCourses\":[{\"Type\":\"Progress\",\"KeyValue\":5,\"DataValue\":2},"
            + "{\"Type\":\"Favourite\",\"KeyValue\":501,\"DataValue\":1},{\"Type\":\"Favourite\",\"KeyValue\":500,\"DataValue\":0}],"
            + "\"Course\":{\"CourseId\":1,\"IsSubscription\":true},"
            + "\"Wallets\":[{\"Type\":\"Point\",\"CourseId\":1,\"UserId\":7,\"Balance\":30}]}";

    @Test
    public void startsAsGuestWhenNothingIsSaved() {
        assertEquals(-99, Globals.token.getUserId());
        assertEquals(-99, Globals.profile.getUserId());
        assertFalse(Globals.tokenIsExpired());
        assertTrue(Globals.getInstance().getApplicationContext() instanceof Globals);
    }

    @Test
    public void readsTheUserCoursesReplyAndItsRecords() {
        Globals.getProfile(USER_COURSES);
        assertEquals(7, Globals.getGlobalUser().getUserId());
        assertEquals(3, Globals.getGlobalUserCourses().size());
        assertTrue(Globals.getGlobalCourse().isSubscription());
        assertEquals(1, Globals.getGlobalWallets().size());
        assertEquals(2, Globals.getProgressOfLesson(5));
        assertEquals(0, Globals.getProgressOfLesson(6));

        Globals.setSections(Globals.getSectionDataFromFile(1));
        assertTrue(Globals.getSections().isEmpty());
        MyJSON.saveData(Globals.instance, SECTIONS, "my_section_data1.json");
        Globals.setSections(Globals.getSectionDataFromFile(1));
        Globals.findBookmarkList();
        assertEquals(1, Globals.getBookmarks().size());
        assertEquals("blue", Globals.getBookmarks().get(0).getName());

        Globals.getProfile("null");
        assertTrue(Globals.getGlobalUserCourses().isEmpty());
        assertTrue(Globals.getGlobalWallets().isEmpty());
        assertNull(Globals.getGlobalCourse());
    }

    @Test
    public void setSectionsKeepsACopy() {
        MyJSON.saveData(Globals.instance, SECTIONS, "my_section_data3.json");
        ArrayList<Section> shown = Globals.getSectionDataFromFile(3);
        Globals.setSectionsA2(shown);
        shown.clear();
        assertEquals(1, Globals.getSectionsA2().size());
        Globals.setSectionDownloadStatus(3, 0, true);
        assertTrue(Globals.sectionsA2.get(0).isDownloading());
        Globals.setSectionDownloadStatus(3, 4, true);
    }

    @Test
    public void subscriptionComesFromTheLecturesMetaData() {
        MyJSON.saveData(Globals.instance, SECTIONS, "my_section_data7.json");
        Section section = Globals.getSectionDataFromFile(7).get(0);
        assertFalse(Globals.checkSectionIsSubscription(section.getChildren()));
        assertFalse(Globals.checkSectionIsSubscription(null));
        MyJSON.saveData(Globals.instance, SECTIONS.replace("false", "true"), "my_section_data7.json");
        assertTrue(Globals.checkSectionIsSubscription(Globals.getSectionDataFromFile(7).get(0).getChildren()));
    }

    @Test
    public void tokenExpiresAtItsDate() {
        Globals.token = new Token("t", "app", 7, "c", "/Date(" + (System.currentTimeMillis() - 1000) + ")/", null, null);
        assertTrue(Globals.tokenIsExpired());
        Globals.token.setExpiredOn("/Date(" + (System.currentTimeMillis() + 60000) + ")/");
        assertFalse(Globals.tokenIsExpired());
        Globals.token = null;
        assertTrue(Globals.tokenIsExpired());
    }

    @Test
    public void resetUserLeavesAGuestOnTheSameCourse() throws Exception {
        Globals.token = new Token("t", "app", 7, "c", null, null, null);
        Globals.SaveTokenToLocal();
        Globals.profile.setUserId(7);
        Globals.profile.setCourseId(9);
        Globals.setUserInfo(new org.json.JSONObject("{\"LoginType\":\"Google\"}"));
        assertEquals("Google", Globals.getLoginType());
        MyJSON.saveData(Globals.instance, USER_COURSES, "english_user_courses9.json");
        Globals.getProfile(USER_COURSES);

        Globals.resetUser();

        assertEquals(-99, Globals.token.getUserId());
        assertEquals(-99, Globals.profile.getUserId());
        assertEquals(9, Globals.profile.getCourseId());
        assertNull(Globals.getLoginType());
        assertTrue(Globals.getGlobalUserCourses().isEmpty());
        assertNull(MyJSON.getData(Globals.instance, "english_user_courses9.json"));
        assertNull(MyJSON.getData(Globals.instance, "my_english_token.json"));
    }

    @Test
    public void downloadTimesAreReadFromTheirFile() {
        assertTrue(Globals.getDataUpdateTimeFromFile(1).isEmpty());
        MyJSON.saveData(Globals.instance, "[{\"mLessonId\":5,\"mCourseId\":1,\"mModifiedTime\":1500}]", "english_zip_info1.json");
        assertEquals(1500, Globals.getDataUpdateTimeFromFile(1).get(0).getmModifiedTime());
        MyJSON.saveData(Globals.instance, "{not a list", "english_zip_info1.json");
        assertTrue(Globals.getDataUpdateTimeFromFile(1).isEmpty());
    }

    @Test
    public void decompressKeepsEntryPathsUnderUnzipped() throws Exception {
        File zipped = new File(Globals.instance.getFilesDir(), "zipped");
        zipped.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(zipped, "section.5.zip")))) {
            zip.putNextEntry(new ZipEntry("data/a1/red.mp3"));
            zip.write("sound".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("no".getBytes(StandardCharsets.UTF_8));
        }
        Globals.decompress("section.5.zip");
        File red = new File(Globals.instance.getFilesDir(), "unzipped/data/a1/red.mp3");
        assertEquals("sound", new String(Files.readAllBytes(red.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(Globals.instance.getFilesDir(), "outside.txt").exists());
        assertTrue(com.nornelin.Util.checkFileIsLocal("/data/a1/red.mp3").startsWith(Globals.instance.getFilesDir().toString()));
    }
}
