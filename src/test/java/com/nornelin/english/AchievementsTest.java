/*
 * Drives the achievement screens end to end with Robolectric. Each test signs a fresh user in,
 * seeds points and certificates through the usercourse API, then builds the activity and checks
 * the views it fills from the server replies. signIn fills Globals with the token and profile and
 * saves both, and the screens read them, so it runs before any activity is built; save posts
 * records with the token it returns. fromDrawer opens MainActivity and picks a navigation item to
 * get the intent a screen starts with, and text reads a TextView from a view tree or from an
 * activity window.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My achievements, the score board, the achievement summary, the activation code and the shop. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest extends ServerTestBase {

    /** A new user signed in as LoginActivity leaves one: token and profile in Globals and saved. */
    private static Token signIn(String name, int courseId) {
        // The account comes from signUp with a newly generated name. The name argument is sent
        // only as the profile's Name to the profile API, whose reply is parsed into the profile.
        Token token = signUp(newName());
        Globals.token = token;
        Globals.profile = GSON.fromJson(new WebApiRequest().makeServiceCall(Util.PROFILE_API
                + "?tokenId=" + token.getTokenId() + "&Name=" + name, null, 1), NorneLinProfile.class);
        // The course id is set locally after the profile reply, so screens that read
        // Globals.profile see the requested course.
        Globals.profile.setCourseId(courseId);
        // Saving happens after the course id is set, so the stored profile already carries that
        // course.
        Globals.SaveTokenToLocal();
        Globals.SaveProfileToLocal();
        return token;
    }

    /** Saves a record through the server's usercourse API, as VocabularyActivity does. */
    private static void save(Token token, String type, int courseId, int key, int value) {
        // The record is posted as form data with the token, course, key, value and type; a null
        // reply fails the test here, so later screen checks never run against data that was not
        // saved.
        assertNotNull(new WebApiRequest().makeServiceCall(Util.USERCOURSE_API, "token=" + token.getTokenId()
                + "&courseId=" + courseId + "&key=" + key + "&value=" + value + "&type=" + type, 2));
    }

    /**
     * Builds MainActivity for course 1 and fires the drawer item. It then returns the first
     * started intent that does not target MainActivity itself, skipping any restart of the main
     * screen, and fails if no other activity was started.
     */
    private static Intent fromDrawer(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("courseIdFromSplash", 1)).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(item, 0);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("nothing started");
    }

    /**
     * Searches the given tree by id and casts the match, so the id must belong to a TextView in
     * that tree; with several matches findViewById returns the first, which is how the list checks
     * below read the first row.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the window's decor view, so a view anywhere in the activity's layout is found.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void myAchievementsShowSubscriptionsPointsAndCertificatesOnlineAndOffline() {
        Token token = signIn("Lan", 1);
        // The two point records on course 1 sum to 5 + 3 = 8, the value the point row shows below;
        // the certificate value 1117 becomes the sectionId of the certificate link.
        save(token, "Point", 1, 111, 5);
        save(token, "Point", 1, 112, 3);
        save(token, "Certificate", 1, 111, 1117);

        Intent intent = fromDrawer(R.id.nav_achievement);
        assertEquals(MyAchievementActivity.class.getName(), intent.getComponent().getClassName());
        MyAchievementActivity screen = Robolectric.buildActivity(MyAchievementActivity.class, intent).setup().get();
        // The checks below read the views only after the scroll view is visible, because the lists
        // are filled from the server reply.
        waitUntil(() -> screen.findViewById(R.id.mScrollView).getVisibility() == View.VISIBLE);
        assertEquals("Lan", text(screen, R.id.mName));
        // The new user holds no subscriptions, so the subscription list shows its empty text and
        // the count reads 0.
        assertEquals("Bạn chưa đăng ký khóa học nào.", text(screen.findViewById(R.id.subList), R.id.empty_text));
        assertEquals("0", text(screen, R.id.subscriptionNumber));
        ViewGroup points = screen.findViewById(R.id.pointList);
        // Both point records are on one course, so they form a single row.
        assertEquals(1, points.getChildCount());
        assertEquals("Tiếng Anh A1", text(points, R.id.pointName));
        assertEquals("Đạt được 8 điểm", text(points, R.id.pointValue));
        assertEquals("1", text(screen, R.id.certificateNumber));
        ViewGroup certificates = screen.findViewById(R.id.cerList);
        assertTrue(text(certificates, R.id.cerName).startsWith("Chứng chỉ: "));

        // Clicking the first certificate row must start an ACTION_VIEW intent whose URL is built
        // from the user id and the saved section id 1117.
        certificates.getChildAt(0).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Util.CERTIFICATE_URL + "?userId=" + token.getUserId() + "&sectionId=1117", page.getDataString());

        // Offline the screen shows what the last visit cached.
        ConnectivityManager cm = (ConnectivityManager) Globals.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next screen takes its offline path. The 4 points saved
        // afterwards would make 12 if read from the server, so the unchanged 8 shows the cached
        // data is used.
        shadowOf(cm).setActiveNetworkInfo(null);
        save(token, "Point", 1, 121, 4);
        MyAchievementActivity offline = Robolectric.buildActivity(MyAchievementActivity.class, intent).setup().get();
        // Offline, the content must be visible at once, with no wait.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.mScrollView).getVisibility());
        assertEquals("Bạn chưa đăng ký khóa học nào.", text(offline.findViewById(R.id.subList), R.id.empty_text));
        assertEquals("Đạt được 8 điểm", text(offline, R.id.pointValue));
        assertEquals("1", text(offline, R.id.certificateNumber));
    }

    @Test
    public void scoreBoardRanksTheCoursesPointWalletsAndMarksTheUsersRow() {
        // Minh's 900 points outrank Lan's 7 on course 1, so on a descending board Minh's row comes
        // before Lan's.
        Token rival = signIn("Minh", 1);
        save(rival, "Point", 1, 111, 900);
        Token token = signIn("Lan", 1);
        save(token, "Point", 1, 111, 7);

        Intent intent = fromDrawer(R.id.nav_score_board);
        assertEquals(WalletActivity.class.getName(), intent.getComponent().getClassName());
        WalletActivity board = Robolectric.buildActivity(WalletActivity.class, intent).setup().get();
        // The title joins the score-board string with " - A1" for course 1.
        assertEquals(board.getString(R.string.nav_score_board_string) + " - A1", board.getTitle().toString());
        ListView list = board.findViewById(R.id.score_board_list);
        waitUntil(() -> list.getAdapter() != null);
        // mine and theirs stay -1 until their rows are found; last starts at Integer.MAX_VALUE, so
        // the first row always passes the descending check.
        int mine = -1, theirs = -1, last = Integer.MAX_VALUE;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The balance is parsed from the row text after the points suffix is removed, so the
            // order check uses what the user sees.
            int balance = Integer.parseInt(text(row, R.id.score_board_item_point).replace(" điểm", ""));
            assertTrue(balance <= last);
            last = balance;
            int color = ((ColorDrawable) row.getBackground()).getColor();
            // A row counts as marked when its background is popupNoteColor, and only rows whose
            // wallet belongs to the signed-in user may be marked.
            boolean marked = color == board.getResources().getColor(R.color.popupNoteColor);
            Wallet wallet = (Wallet) list.getAdapter().getItem(i);
            assertEquals(wallet.getUserId() == token.getUserId(), marked);
            if (marked) {
                mine = i;
                assertEquals("Lan", text(row, R.id.score_board_item_name));
                assertEquals("7 điểm", text(row, R.id.score_board_item_point));
            } else if (wallet.getUserId() == rival.getUserId()) {
                theirs = i;
                assertEquals("Minh", text(row, R.id.score_board_item_name));
                // A ranked row shows its 1-based position as its order.
                assertEquals(String.valueOf(i + 1), text(row, R.id.score_board_item_order));
            }
        }
        // The rival must be found and must come before the user; if the user's row were missing,
        // mine would stay -1 and this check would fail.
        assertTrue(theirs >= 0 && theirs < mine);
    }

    @Test
    public void scoreBoardAppendsTheUsersMissingWallet() {
        // Course 5 has no wallets on the server: only the user's own, from the usercourses reply, is shown.
        Token token = signIn("Lan", 5);
        // Globals.getProfile is given a usercourses-style reply that holds only the user's own
        // wallet of 4 points on course 5.
        Globals.getProfile("{\"Wallets\": [{\"UserId\": " + token.getUserId() + ", \"CourseId\": 5, \"Type\": \"Point\", \"Balance\": 4, \"Name\": \"Lan\"}]}");
        // This board is built without an intent, so it takes its course from the saved profile.
        WalletActivity board = Robolectric.buildActivity(WalletActivity.class).setup().get();
        ListView list = board.findViewById(R.id.score_board_list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The appended row shows "..." in place of a rank number.
        assertEquals("...", text(list.getAdapter().getView(0, null, list), R.id.score_board_item_order));
    }

    @Test
    public void achievementSummaryTotalsTheWalletsAndOpensACertificate() {
        // Another user's 50 points on the same course must not enter this user's total of 5 + 3 =
        // 8.
        save(signIn("Minh", 1), "Point", 1, 111, 50);
        Token token = signIn("Lan", 1);
        save(token, "Point", 1, 111, 5);
        save(token, "Point", 1, 112, 3);
        save(token, "Certificate", 1, 111, 1117);

        AchievementActivity screen = Robolectric.buildActivity(AchievementActivity.class).setup().get();
        TextView score = screen.findViewById(R.id.score);
        // The score text reaches 8 only once the wallets are totalled, so it also serves as the
        // sign that loading is done.
        waitUntil(() -> "8".equals(score.getText().toString()));
        // No egg records were saved, so both egg counts read 0.
        assertEquals("0", text(screen, R.id.gold_egg));
        assertEquals("0", text(screen, R.id.silver_egg));
        assertEquals(View.GONE, screen.findViewById(R.id.achieve_progress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.no_certificate_mes).getVisibility());
        ViewGroup certificates = screen.findViewById(R.id.userCertificate);
        // The certificate list holds two children, and the click below goes to the second, which
        // must carry the saved certificate.
        assertEquals(2, certificates.getChildCount());
        assertEquals("Tiếng Anh A1", text(certificates, R.id.certificate_name));

        certificates.getChildAt(1).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Util.CERTIFICATE_URL + "?userId=" + token.getUserId() + "&sectionId=1117", page.getDataString());
    }

    @Test
    public void activationNeedsACodeAndTheServerRefusesEveryCode() {
        signIn("Lan", 1);
        ActiveActivity screen = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        EditText code = screen.findViewById(R.id.active_code);
        // With an empty code the button only sets an error on the field, and the progress view
        // stays hidden.
        screen.findViewById(R.id.active_btn).performClick();
        assertEquals("Bạn chưa nhập mã kích hoạt", code.getError().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.active_progress).getVisibility());

        // The code is entered with surrounding spaces; the server refuses it, and the result text
        // is shown in red with the progress hidden again.
        code.setText(" VIP-2024 ");
        screen.findViewById(R.id.active_btn).performClick();
        TextView result = screen.findViewById(R.id.result_text);
        waitUntil(() -> result.getText().length() > 0);
        assertEquals("Mã kích hoạt không hợp lệ.", result.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.red), result.getCurrentTextColor());
        assertEquals(View.GONE, screen.findViewById(R.id.active_progress).getVisibility());
        // The refusal must leave the global course without a subscription, and the activity must
        // not report RESULT_OK.
        assertFalse(Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription());
        assertFalse(Activity.RESULT_OK == shadowOf(screen).getResultCode());
    }

    @Test
    public void buyDialogOpensTheShopWhoseProductsAnswerUnpaid() {
        signIn("Lan", 1);
        // A plain Activity hosts the dialog, so the intent it starts can be read from its shadow.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        new CustomDialogClass(owner).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The buy button must close the dialog and start ShopActivity.
        dialog.findViewById(R.id.dialog_buy_btn).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(owner).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        ListView list = shop.findViewById(R.id.shop_list);
        waitUntil(() -> list.getAdapter() != null);
        // Two products are listed, and the first row's text1 is the course name with a one-month
        // period.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tiếng Anh A1 - 1 tháng", text(list.getAdapter().getView(0, null, list), android.R.id.text1));

        // Choosing the first product leads to an unpaid reply: the message is shown in red, and
        // the app must not count as subscribed through Google Play.
        shadowOf(list).performItemClick(0);
        TextView message = shop.findViewById(R.id.shop_message);
        waitUntil(() -> message.getText().length() > 0);
        assertEquals("Giao dịch chưa được thanh toán.", message.getText().toString());
        assertEquals(shop.getResources().getColor(R.color.red), message.getCurrentTextColor());
        assertFalse(Globals.isSubByGooglePlay());
    }
}
