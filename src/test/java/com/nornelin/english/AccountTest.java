/*
 * These Robolectric tests drive the account screens against a live server through the
 * ServerTestBase helpers. Each test creates its own server accounts, under fresh names from
 * newName. The screens are chained by hand: an activity's started-for-result intent is built into
 * the next activity, and that activity's result is handed back with receiveResult. Asynchronous
 * requests are awaited with waitUntil. Results are checked through Globals, the JSON files saved
 * on the device, and fresh server calls.
 */
package com.nornelin.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.FacebookLoginActivity;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.activities.ForgotActivity;
import com.nornelin.english.activities.SignUpActivity;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.my_objects.Token;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Login, sign up, social login, profile completion, logout and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    @Before
    public void installed() {
        // Runs before each test, so every test starts from the same installed-app state.
        installedApp();
    }

    @After
    public void defaultSocialAccounts() {
        // Clears any social account a test set, so it cannot leak into the next test.
        System.clearProperty(GoogleSignInActivity.ACCOUNT_PROPERTY);
        System.clearProperty(FacebookLoginActivity.ACCOUNT_PROPERTY);
    }

    /** A server account "Lan" with password "pw" and the birthday. */
    private static Token account(String user, String birthday) {
        // signUp creates the server account and returns its token; the profile call then adds the
        // name and birthday.
        Token t = signUp(user);
        serverProfile(t, "Name=Lan&Birthday=" + birthday);
        return t;
    }

    private static NorneLinProfile serverProfile(Token t, String body) {
        // Posts the body to the profile endpoint for this token and parses the reply. Tests pass
        // an empty body to read the stored profile back.
        return GSON.fromJson(new WebApiRequest().makeServiceCall(Util.PROFILE_API + "?tokenId=" + t.getTokenId(), body, 2),
                NorneLinProfile.class);
    }

    private static MainActivity home(int course) {
        // Sets the course both in Globals.profile and in the launch extra, so MainActivity sees
        // the same value from either source.
        Globals.profile.setCourseId(course);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("courseIdFromSplash", course)).setup().get();
    }

    private static Menu drawer(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu();
    }

    /** The guest's drawer item opens LoginActivity ("GoFrom" Main, request 13579). */
    private static IntentForResult openLogin(MainActivity main) {
        // For a guest this drawer item starts LoginActivity for a result. For a signed-in user,
        // the same item logs out.
        drawer(main).performIdentifierAction(R.id.nav_login_logout, 0);
        IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(13579, toLogin.requestCode);
        return toLogin;
    }

    private static LoginActivity guestLogin() {
        // Every guest login starts from course 1.
        return Robolectric.buildActivity(LoginActivity.class, openLogin(home(1)).intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void signIn(LoginActivity login, String user, String password) {
        type(login, R.id.reg_phone_or_email, user);
        type(login, R.id.reg_password, password);
        login.findViewById(R.id.signin_button).performClick();
    }

    private static CharSequence error(Activity a, int layout) {
        // Returns null when the layout shows no error.
        return ((TextInputLayout) a.findViewById(layout)).getError();
    }

    /** Runs the screen the activity started for a result and hands the result back to it. */
    private static void answer(Activity from, Class<? extends Activity> screen, int requestCode) {
        // getNextStartedActivityForResult removes the entry it returns, so each started screen is
        // answered once.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        Activity to = Robolectric.buildActivity(screen, started.intent).setup().get();
        // receiveResult calls the caller's onActivityResult with the screen's result code and
        // intent.
        shadowOf(from).receiveResult(started.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Taps the button showing the text (the verification buttons have no id). */
    private static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively on contained text. The first match is
        // tapped; with no match, get(0) throws.
        found.get(0).performClick();
    }

    /** Waits for LoginActivity to open ProfileActivity ("goFrom" Login, request 112). */
    private static IntentForResult profileScreen(LoginActivity login) {
        // A one-element array, because the lambda can only assign to an effectively final
        // variable.
        final IntentForResult[] next = new IntentForResult[1];
        // Polls because LoginActivity opens the profile screen only after its asynchronous profile
        // fetch.
        waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        assertEquals(ProfileActivity.class.getName(), next[0].intent.getComponent().getClassName());
        assertEquals("Login", next[0].intent.getStringExtra("goFrom"));
        assertEquals(112, next[0].requestCode);
        return next[0];
    }

    @Test
    public void passwordLoginFromTheGuestDrawerRestartsHomeSignedIn() {
        String user = newName();
        Token server = account(user, "1990-05-01T00:00:00");
        // A guest on A3 switches to A2 in the drawer, then signs in from it.
        MainActivity main = home(7);
        drawer(main).performIdentifierAction(R.id.nav_english_a2, 0);
        assertEquals(main.getString(R.string.login_string), drawer(main).findItem(R.id.nav_login_logout).getTitle().toString());
        IntentForResult toLogin = openLogin(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        signIn(login, user, "pw");
        // Login finishes only after the sign-in request and the profile fetch both complete.
        waitUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The saved token file must hold the id of the new session.
        assertTrue(MyJSON.getData(login, "my_english_token.json").contains(Globals.token.getTokenId()));
        // The signed-in user keeps their id and the guest's course.
        assertEquals(server.getUserId(), Globals.profile.getUserId());
        // Switching to A2 in the drawer set course 3; signing in must keep it rather than take the
        // server's course.
        assertEquals(3, Globals.profile.getCourseId());
        assertTrue(MyJSON.getData(login, "english_profile.json").contains("\"CourseId\":3"));
        shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // Receiving RESULT_OK from login makes MainActivity finish and start itself again.
        assertTrue(main.isFinishing());

        // Builds the restarted home from the intent the finished MainActivity started.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(again.getString(R.string.english_a2), again.getSupportActionBar().getTitle().toString());
        Menu menu = drawer(again);
        assertEquals(again.getString(R.string.logout_string), menu.findItem(R.id.nav_login_logout).getTitle().toString());
        assertTrue(menu.findItem(R.id.nav_bookmark).isVisible() && menu.findItem(R.id.nav_setting).isVisible());
        assertEquals("Lan", ((TextView) ((NavigationView) again.findViewById(R.id.nav_view_main))
                .getHeaderView(0).findViewById(R.id.profileName)).getText().toString());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordKeepTheLoginScreen() {
        String user = newName();
        account(user, "1990-05-01T00:00:00");
        LoginActivity login = guestLogin();
        signIn(login, "", "");
        // With both fields empty, only the account error is checked.
        assertEquals("Bạn chưa nhập email hoặc số điện thoại", error(login, R.id.login_input_layout_name));
        signIn(login, user, "");
        // Filling the account clears its error, and the password error then appears instead.
        assertNull(error(login, R.id.login_input_layout_name));
        assertEquals("Bạn chưa nhập mật khẩu", error(login, R.id.login_input_layout_pass));

        signIn(login, user, "wrong");
        View progress = login.findViewById(R.id.login_progress);
        // The progress bar is visible while the request is in flight.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);
        // The failure is shown in the custom toast's text view, and the login screen stays open.
        assertEquals("Tên đăng nhập hoặc mật khẩu không đúng.", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_mes_text)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerButtonCreatesTheAccountAndAsksForTheMissingBirthday() {
        String user = newName();
        LoginActivity login = guestLogin();
        login.findViewById(R.id.register_button).performClick();
        IntentForResult toSignUp = shadowOf(login).getNextStartedActivityForResult();
        // The register button opens sign-up under request code 113, with no prefilled account.
        assertEquals(113, toSignUp.requestCode);
        assertFalse(toSignUp.intent.hasExtra("Account"));
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp.intent).setup().get();
        type(signUp, R.id.sign_up_account, user);
        type(signUp, R.id.sign_up_name, "Minh");
        type(signUp, R.id.sign_up_password, "pw");
        signUp.findViewById(R.id.sign_up_button).performClick();
        waitUntil(signUp::isFinishing);
        // Hands the sign-up result back, so LoginActivity goes on to fetch the new profile.
        shadowOf(login).receiveResult(toSignUp.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());

        // Signed in on the new account, whose profile has a name but no birthday yet.
        profileScreen(login);
        assertEquals("Minh", Globals.profile.getName());
        assertEquals(user, Globals.profile.getUserName());
    }

    @Test
    public void verifiedPhoneOrEmailOpensSignUpWithTheAccount() {
        LoginActivity login = guestLogin();
        type(login, R.id.reg_phone_or_email, "912345678");
        tap(login, "Số điện thoại");
        answer(login, AccountKitActivity.class, LoginActivity.APP_PHONE_REQUEST_CODE);
        Intent toSignUp = shadowOf(login).getNextStartedActivityForResult().intent;
        // The nine digits typed come back prefixed with 0, along with the "sms" type.
        assertEquals("0912345678", toSignUp.getStringExtra("Account"));
        assertEquals("sms", toSignUp.getStringExtra("Type"));

        String email = newName() + "@example.test";
        login = guestLogin();
        type(login, R.id.reg_phone_or_email, email);
        tap(login, "Email");
        answer(login, AccountKitActivity.class, LoginActivity.APP_EMAIL_REQUEST_CODE);
        toSignUp = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("email", toSignUp.getStringExtra("Type"));

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        // The verified e-mail is already in the account field, so only the name and password are
        // typed.
        assertEquals(email, ((EditText) signUp.findViewById(R.id.sign_up_account)).getText().toString());
        type(signUp, R.id.sign_up_name, "Hoa");
        type(signUp, R.id.sign_up_password, "pw");
        signUp.findViewById(R.id.sign_up_button).performClick();
        waitUntil(signUp::isFinishing);
        // Reads back the profile of the session that sign-up just stored.
        NorneLinProfile saved = serverProfile(Globals.token, "");
        assertEquals(email, saved.getUserName());
        assertEquals("Hoa", saved.getName());
    }

    @Test
    public void facebookAndGoogleSignInThroughTheServersOauthLogin() {
        System.setProperty(FacebookLoginActivity.ACCOUNT_PROPERTY, newName() + "@example.test");
        LoginActivity login = guestLogin();
        login.findViewById(R.id.face_button).performClick();
        // The click reaches the Facebook screen asynchronously; peek leaves the entry in place so
        // answer can still take it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        answer(login, FacebookLoginActivity.class, FacebookLoginActivity.REQUEST_CODE);
        // A new social account has no name yet.
        profileScreen(login);
        int facebookUser = Globals.token.getUserId();
        assertTrue(Globals.profile.getUserName().startsWith("facebook_"));

        System.setProperty(GoogleSignInActivity.ACCOUNT_PROPERTY, newName() + "@example.test");
        // Returns to a guest, so the Google login starts from the same state as the Facebook one.
        Globals.resetUser();
        LoginActivity google = guestLogin();
        google.findViewById(R.id.google_button).performClick();
        waitUntil(() -> shadowOf(google).peekNextStartedActivityForResult() != null);
        answer(google, GoogleSignInActivity.class, 12321);
        profileScreen(google);
        assertTrue(Globals.profile.getUserName().startsWith("google_"));
        // The two providers must create separate server users.
        assertTrue(Globals.token.getUserId() != facebookUser);
    }

    @Test
    public void aFutureBirthdayIsCompletedInTheProfileScreenThenLoginFinishes() {
        String user = newName();
        // A birthday in the future counts as incomplete, so login again routes to the profile
        // screen.
        Token server = account(user, "2999-01-01T00:00:00");
        LoginActivity login = guestLogin();
        signIn(login, user, "pw");
        IntentForResult toProfile = profileScreen(login);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile.intent).setup().get();
        assertEquals("Lan", ((EditText) profile.findViewById(R.id.profile_name)).getText().toString());
        type(profile, R.id.profile_birthday, "01/02/2999");
        profile.findViewById(R.id.profile_save_button).performClick();
        // A future date is rejected with an error on the birthday field and nothing is saved.
        assertTrue(error(profile, R.id.profile_input_layout_birthday).length() > 0);
        type(profile, R.id.profile_birthday, "01/02/2001");
        // A new account has no gender yet, so none is ticked.
        profile.findViewById(R.id.profile_save_button).performClick();
        assertTrue(ShadowToast.showedCustomToast("Bạn chưa chọn giới tính", R.id.toast_mes_text));
        ((RadioGroup) profile.findViewById(R.id.profile_gender)).check(R.id.profile_gender_female);
        profile.findViewById(R.id.profile_save_button).performClick();
        waitUntil(profile::isFinishing);
        NorneLinProfile saved = serverProfile(server, "");
        // The day comes first in the typed form: 01/02/2001 is saved as 1 February 2001.
        assertEquals("2001-02-01T00:00:00", saved.getBirthday());
        // Ticking female saves gender 1.
        assertEquals(1, saved.getGender());

        shadowOf(login).receiveResult(toProfile.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        waitUntil(login::isFinishing);
        // Once the profile screen returns, login finishes with RESULT_OK and Globals holds the new
        // birthday.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("2001-02-01T00:00:00", Globals.profile.getBirthday());
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndLeavesAGuest() {
        Token server = account(newName(), "1990-05-01T00:00:00");
        Globals.token = server;
        Globals.profile = serverProfile(server, "CourseId=7");
        Globals.SaveTokenToLocal();
        // Sets up a signed-in device on course 7, both in memory and in the saved files.
        Globals.SaveProfileToLocal();
        MainActivity main = home(7);
        drawer(main).performIdentifierAction(R.id.nav_login_logout, 0);
        waitUntil(main::isFinishing);

        assertEquals(FirstActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A user id of -99 marks the guest token that logout leaves in Globals.
        assertEquals(-99, Globals.token.getUserId());
        // What the next start reads: no token, a guest profile on the same course.
        assertNull(MyJSON.getData(main, "my_english_token.json"));
        NorneLinProfile saved = GSON.fromJson(MyJSON.getData(main, "english_profile.json"), NorneLinProfile.class);
        assertEquals(-99, saved.getUserId());
        // The saved guest profile keeps the course the signed-in user was on.
        assertEquals(7, saved.getCourseId());
        // The server session is over.
        assertNull(new WebApiRequest().makeServiceCall(Util.PROFILE_API + "?tokenId=" + server.getTokenId(), null, 1));
    }

    @Test
    public void aStaleSessionAtStartGoesBackToTheFirstScreenAsAGuest() {
        // Expired on the device, or no longer known to the server (signed out elsewhere).
        Token expired = account(newName(), "1990-05-01T00:00:00");
        // Sets the expiry to one second in the past, in the "/Date(ms)/" form the token uses.
        expired.setExpiredOn("/Date(" + (System.currentTimeMillis() - 1000) + ")/");
        Token ended = account(newName(), "1990-05-01T00:00:00");
        NorneLinProfile[] profiles = {serverProfile(expired, ""), serverProfile(ended, "")};
        // Ends the second session on the server only, leaving the device's copy unchanged.
        new WebApiRequest().makeServiceCall(Util.LOGOUT_API, "token=" + ended.getTokenId(), 2);
        Token[] tokens = {expired, ended};
        for (int i = 0; i < tokens.length; i++) {
            Globals.token = tokens[i];
            Globals.profile = profiles[i];
            MainActivity main = home(1);
            // For either kind of stale token, the home screen finishes on its own.
            waitUntil(main::isFinishing);
            assertEquals(FirstActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(-99, Globals.token.getUserId());
        }
    }

    @Test
    public void forgotOpensTheRecoveryPageAndForgotActivityNeedsAnAccount() {
        guestLogin().findViewById(R.id.forgot_button).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Forgot on the login screen opens the recovery page in a browser instead of a screen of
        // the app.
        assertEquals(Util.RECOVERY_URL, page.getDataString());

        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        forgot.findViewById(R.id.forgot_activity_button).performClick();
        assertEquals("Bạn chưa nhập gì cả", error(forgot, R.id.input_layout_account));
        // With the account empty, only the field error appears and the loading view stays hidden.
        assertEquals(View.GONE, forgot.findViewById(R.id.forgot_activity_loading).getVisibility());
    }
}
