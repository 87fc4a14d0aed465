/*
 * Checks under Robolectric that two inflated item layouts give their picture a height of two
 * thirds of its width, and pins how Util builds query URLs, reads two date formats and rewrites
 * image sources in HTML. The layout test inflates both layouts from a started CourseActivity and
 * measures them by hand at a fixed width. The HTML tests first create a file under the app's files
 * directory, because they expect a source whose file exists under unzipped to point at that file
 * and any other source to point at Util.rootURL. Both HTML tests create the same file, so neither
 * depends on run order.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.nornelin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The 3:2 views the layouts use, and Util's URL, date and HTML helpers. */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndHelpersTest {

    @Test
    public void sectionPicturesAndLectureCardPicturesAreTwoThirdsAsHighAsWide() {
        // setup() takes the activity through create, start and resume, and its inflater gives the
        // layouts an activity context.
        Activity activity = Robolectric.buildActivity(CourseActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // Passing the parent with attach set to false applies the root's layout params from the
        // XML without adding the view to the parent.
        View section = activity.getLayoutInflater().inflate(R.layout.section_gridview_item, parent, false);
        View card = activity.getLayoutInflater().inflate(R.layout.lecture_card_item, parent, false);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // At 300 px wide each picture should be 300 * 2 / 3 = 200 high. The section gets no height
        // limit and the card an exact 600, so the card's box must keep 3:2 even when it is offered
        // more height.
        section.measure(exactly300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        card.measure(exactly300, MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));

        View sectionImage = section.findViewById(R.id.sectionImage);
        assertEquals(sectionImage.getMeasuredWidth() * 2 / 3, sectionImage.getMeasuredHeight());
        View cardImage = card.findViewById(R.id.lecture_card_image);
        // On the card the 3:2 rule is kept by the picture's parent, and the picture itself must
        // fill that box exactly.
        View box = (View) cardImage.getParent();
        assertEquals(box.getMeasuredWidth() * 2 / 3, box.getMeasuredHeight());
        assertEquals(box.getMeasuredHeight(), cardImage.getMeasuredHeight());
        assertEquals(box.getMeasuredWidth(), cardImage.getMeasuredWidth());
    }

    @Test
    public void urlDateAndHtmlHelpers() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", "a b");
        params.put("skip", null);
        params.put("courseId", "3");
        // The null-valued skip entry should be dropped, the space encoded as +, and the
        // LinkedHashMap's insertion order kept.
        assertEquals("http://h/x?token=a+b&courseId=3", Util.encodeUrl("http://h/x", params));

        assertEquals(1500000000000L, Util.dateStringToLong("/Date(1500000000000)/"));
        // A date with no zone is read in the JVM's default zone, which the SimpleDateFormat
        // reference also uses, so the check holds in any zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2000-01-02T03:04:05").getTime(),
                Util.dateStringToLong("2000-01-02T03:04:05"));

        // Only local.png gets a file under unzipped, so the two images below are expected to take
        // different paths.
        File local = new File(Globals.instance.getFilesDir(), "unzipped/data/a/local.png");
        local.getParentFile().mkdirs();
        local.createNewFile();
        // The second argument becomes the class of the wrapping div.
        String html = Util.changedHeaderHtml("<img src=\"/data/a/local.png\"><img src=\"/data/a/remote.png\">", "article");
        assertTrue(html.contains("<div class=\"article\">") && html.contains("scripts/english.js"));
        assertTrue(html.contains("src=\"" + local.getPath() + "\""));
        assertTrue(html.contains("src=\"" + Util.rootURL + "/data/a/remote.png\""));
    }

    @Test
    public void aLessonsRepeatedImageAndItsContentHostImageGetOneWorkingPathEach() throws Exception {
        File local = new File(Globals.instance.getFilesDir(), "unzipped/data/a/local.png");
        local.getParentFile().mkdirs();
        local.createNewFile();
        // Every one of the five tags should be rewritten, repeats included: local.png twice to its
        // file path, b.png twice to Util.rootURL plus its path, and the absolute URL on another
        // host to Util.rootURL plus its path.
        String html = Util.readImageUrl("<img src=\"/data/a/local.png\"><img src=\"/data/a/local.png\">"
                + "<img src=\"/data/a/b.png\"><img src=\"/data/a/b.png\"><img src=\"http://wa.learnsite.example/data/a/c.png\">");
        assertEquals("<img src=\"" + local.getPath() + "\"><img src=\"" + local.getPath() + "\">"
                + "<img src=\"" + Util.rootURL + "/data/a/b.png\"><img src=\"" + Util.rootURL + "/data/a/b.png\">"
                + "<img src=\"" + Util.rootURL + "/data/a/c.png\">", html);
    }
}
