package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nornelin.Util;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the tests that run a lecture as the user does (startLecture), move on to item k
 * (showItem, tapNext) and read what it saved on the server (record).
 */
public abstract class LectureTestBase extends ServerTestBase {

    /** Globals outlive a test: each starts as a guest with no records, bookmarks or course. */
    @After
    public void signOut() {
        Globals.resetUser();
    }

    /**
     * Opens section sectionId of the course as MainActivity.gotoSection does and taps the lecture
     * card at lecturePosition; the lecture waits for text-to-speech (see startSpeech).
     */
    protected static VocabularyActivity openLecture(int courseId, int sectionId, int lecturePosition) {
        // Robolectric's MediaPlayer plays any sound it is given for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String reply = new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=" + courseId
                + "&type=&token=" + Globals.token.getTokenId(), null, 1);
        Section section = null;
        for (Section s : GSON.<ArrayList<Section>>fromJson(reply, new TypeToken<ArrayList<Section>>() {}.getType())) {
            section = s.getSectionId() == sectionId ? s : section;
        }
        Globals.setGlobalSection(section);
        Globals.setCurrentSectionLearning(section);
        SectionActivity sectionActivity = Robolectric.buildActivity(SectionActivity.class,
                new Intent().putExtra("Section", section)).create().get();
        sectionActivity.gotoLecture(section.getChildren().get(lecturePosition), lecturePosition);
        Intent intent = shadowOf(sectionActivity).getNextStartedActivityForResult().intent;
        assertEquals(VocabularyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VocabularyActivity.class, intent).setup().get();
    }

    /** Starts lecture lecturePosition of section 11 cut down to its item itemPosition (so it ends there), given this metadata unless null. */
    protected static VocabularyActivity lectureOfItem(int lecturePosition, int itemPosition, String metaData) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String reply = new WebApiRequest().makeServiceCall(Util.SECTIONS_API + "?courseId=1&type=&token="
                + Globals.token.getTokenId(), null, 1);
        Section section = GSON.<ArrayList<Section>>fromJson(reply, new TypeToken<ArrayList<Section>>() {}.getType()).get(0);
        Globals.setGlobalSection(section);
        Globals.setCurrentSectionLearning(section);
        Lecture lecture = section.getChildren().get(lecturePosition);
        Item item = lecture.getChildren().get(itemPosition);
        if (metaData != null) {
            item.setMetaData(metaData);
        }
        lecture.getChildren().retainAll(Arrays.asList(item));
        SectionActivity sectionActivity = Robolectric.buildActivity(SectionActivity.class,
                new Intent().putExtra("Section", section)).create().get();
        sectionActivity.gotoLecture(lecture, lecturePosition);
        VocabularyActivity activity = Robolectric.buildActivity(VocabularyActivity.class,
                shadowOf(sectionActivity).getNextStartedActivityForResult().intent).setup().get();
        startSpeech(activity);
        return activity;
    }

    /** The text-to-speech engine reports that it is ready; item 0 then shows. */
    protected static void startSpeech(VocabularyActivity lecture) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitUntil(() -> shownItem(lecture) != null);
    }

    protected static VocabularyActivity startLecture(int courseId, int sectionId, int lecturePosition) {
        VocabularyActivity lecture = openLecture(courseId, sectionId, lecturePosition);
        startSpeech(lecture);
        return lecture;
    }

    /** The item fragment on screen. */
    protected static Fragment shownItem(VocabularyActivity lecture) {
        return lecture.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Shows item k as the Next button of item k-1 does (without item k-1's points). */
    protected static Fragment showItem(VocabularyActivity lecture, int k) {
        lecture.goNextFragment(k - 1);
        return shownItem(lecture);
    }

    /** Taps the shown item's button once it is enabled and waits for the next item or the end. */
    protected static void tapNext(VocabularyActivity lecture, int buttonId) {
        Fragment item = shownItem(lecture);
        View button = item.getView().findViewById(buttonId);
        waitUntil(button::isEnabled);
        button.performClick();
        waitUntil(() -> shownItem(lecture) != item || lecture.isFinishing());
    }

    /** The signed-in user's saved value of this type and key on the server, or null. */
    protected static Integer record(int courseId, String type, int key) {
        String reply = new WebApiRequest().makeServiceCall(Util.USERCOURSES_API + "?courseId=" + courseId
                + "&type=&token=" + Globals.token.getTokenId(), null, 1);
        for (JsonElement e : GSON.fromJson(reply, JsonObject.class).getAsJsonArray("UserCourses")) {
            JsonObject r = e.getAsJsonObject();
            if (type.equals(r.get("Type").getAsString()) && r.get("KeyValue").getAsInt() == key) {
                return r.get("DataValue").getAsInt();
            }
        }
        return null;
    }

    /** Runs the looper for ms of real time, for replies checked by their absence. */
    protected static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
