/*
 * Runs the sign-in screen: a user name and password form, Facebook and Google buttons, and Account
 * Kit phone or email registration, each meant to end with a server token and a profile fetch.
 * Password login goes through Login, and social logins go through OauthLogin once the provider
 * callbacks report an id; both store the returned token in Globals and call GetProfile. GetProfile
 * saves the profile and either finishes with RESULT_OK through goMainActivity or opens
 * ProfileActivity. Results from Google, Facebook, Account Kit, SignUpActivity and ProfileActivity
 * all come back through onActivityResult and are routed by request code. The isReady flag and
 * showProgress together mark a request in flight, and many failure paths reset both.
 */
package com.nornelin.english;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.activities.SignUpActivity;
import com.nornelin.english.async_tasks.LoginAsyncTask;
import com.nornelin.english.interfaces.AccessTokenResponse;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.new_async_tasks.GZipRequest;
import com.nornelin.english.new_async_tasks.RetrieveTokenTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen activity. It implements OnConnectionFailedListener because it passes itself as the
 * failure listener to enableAutoManage when it builds the Google client in onCreate.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    // Log tag used by every Log.e call in this class.
    private String TAG = LoginActivity.class.getSimpleName();
    private AccessTokenTracker accessTokenTracker;
    private RequestQueue queue;
    private TextInputLayout inputLayoutName, inputLayoutPass;
    private EditText regName, regPass;
    private Gson gson;
    private LinearLayout wrapper;
    private GoogleApiClient mGoogleApiClient;
    private ProgressBar mProgressBar;
    private Button regBtn, signBtn, forgotBtn, skipBtn;
    private RelativeLayout socialLogin;
    private ProfileTracker profileTracker;
    private LoginAsyncTask loginAsyncTask;
    private Button emailBtn, phoneBtn, facebookBtn, googleBtn;
    private LoginButton facebook_login_button;
    private CallbackManager callbackManager;
    // True while no login is in progress. Button handlers set it to false when they start a login,
    // and the back and Up handlers read it.
    private boolean isReady = true;
    private LoginActivity loginActivity;
    Calendar cal;
    SimpleDateFormat simpleDateFormat;

    // Request codes for Account Kit email and phone login, passed to startActivityForResult and
    // matched in onActivityResult.
    public static int APP_EMAIL_REQUEST_CODE = 98;
    public static int APP_PHONE_REQUEST_CODE = 99;

    // Login method passed on to GetProfile. phoneRegister and emailRegister set it to "sms" or
    // "email", and GetProfile overwrites it with its own argument, so a return from
    // ProfileActivity repeats the fetch with the same value.
    String type = "";

    // onActivityResult forwards results with this request code to callbackManager, which is how
    // the Facebook LoginButton callback below gets its result.
    private static int F_SIGN_IN = 64206;
    // Request code the Google button uses to start the sign-in intent; onActivityResult hands
    // matching results to handleSignInResult.
    private static int G_SIGN_IN = 12321;

    // Field initializer, so it is read when the activity object is built, before onCreate runs.
    AccessToken accessToken = AccountKit.getCurrentAccessToken();

    private boolean isShowSocial = true;

    private LinearLayout socialGroup;

    // Set only when RetrieveTokenTask returns a non-empty string. Until then it is null, and
    // OauthLogin receives whatever value it holds.
    private String googleAccessToken = null;

    // Profile values gathered from the providers and written into the user JSON by goMainActivity.
    // goFrom starts as "" and onCreate sets it from the launching intent.
    private String userName, userIcon, userEmail, userSocialId, userBirthday, userMobile, goFrom = "";

    // Stays 0 unless assigned elsewhere; it is written as "Gender" in goMainActivity.
    private int userGender;

    // Defaults to 1. When the screen is opened from "Main", it holds the course id read in
    // onCreate, and goMainActivity writes it back onto the newly fetched profile.
    private int mainCurrentCourseId = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();

        // One Volley queue, shared by Login, OauthLogin and GetProfile.
        queue = Volley.newRequestQueue(this);
        cal = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        setContentView(R.layout.activity_login);

        setupActionBar();

        Intent intent = getIntent();
        // A missing "GoFrom" extra becomes "", so the equalsIgnoreCase check below runs on a
        // string.
        goFrom = intent.hasExtra("GoFrom") ? intent.getStringExtra("GoFrom") : "";
        Log.e(TAG, "goFrom: " + goFrom + " Face:" + FacebookSdk.getSdkVersion());

        // Opened from "Main": the current session is kept and only the course id is remembered,
        // which requires Globals.profile to be set. Any other caller goes through resetUser, which
        // signs out and wipes the cached token, profile and course files before a new login.
        if (goFrom.equalsIgnoreCase("Main")) {
            mainCurrentCourseId = Globals.profile.getCourseId();
        } else {
            resetUser();
        }

        loginActivity = LoginActivity.this;

        // For each signing signature of the package, logs the Base64 form of its SHA digest. A
        // lookup or digest failure is only printed, and onCreate carries on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.nornelin.english",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        inputLayoutName = (TextInputLayout) findViewById(R.id.login_input_layout_name);
        inputLayoutPass = (TextInputLayout) findViewById(R.id.login_input_layout_pass);

        socialGroup = (LinearLayout) findViewById(R.id.social_group);
        wrapper = (LinearLayout) findViewById(R.id.social_group_parent);

        regBtn = (Button) findViewById(R.id.register_button);
        regName = (EditText) findViewById(R.id.reg_phone_or_email);
        regPass = (EditText) findViewById(R.id.reg_password);
        signBtn = (Button) findViewById(R.id.signin_button);
        forgotBtn = (Button) findViewById(R.id.forgot_button);
        // Hides the keyboard and drops focus from both fields before submitForm, so the keyboard
        // is gone when validation errors or the progress bar appear.
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (regName.hasFocus() || regPass.hasFocus()) {
                    Log.e(TAG, regName.hasFocus() + " ::: " + regPass.hasFocus());
                    hideSoftKeyboard();

                    regName.clearFocus();
                    regPass.clearFocus();
                }

                submitForm();

            }

        });

        // Leaves any login state alone and opens the recovery page through Globals.openUrl.
        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (regName.hasFocus() || regPass.hasFocus()) {
                    hideSoftKeyboard();

                    regName.clearFocus();
                    regPass.clearFocus();
                }

                Globals.openUrl(Util.RECOVERY_URL);

            }

        });


        // Opens SignUpActivity with request code 113. When it returns RESULT_OK, onActivityResult
        // calls GetProfile("").
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (regName.hasFocus() || regPass.hasFocus()) {
                    hideSoftKeyboard();

                    regName.clearFocus();
                    regPass.clearFocus();
                }

                Intent intent = new Intent(loginActivity, SignUpActivity.class);
                startActivityForResult(intent, 113);
            }

        });

        socialLogin = (RelativeLayout) findViewById(R.id.social_login);
        // A tap anywhere on the social panel closes the keyboard and clears focus from the two
        // text fields.
        socialLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();

                if (regName.hasFocus()) {
                    regName.clearFocus();
                }

                if (regPass.hasFocus()) {
                    regPass.clearFocus();
                }
            }
        });

        // Gives these three fields non-null values before any provider fills them, so
        // goMainActivity writes strings for them.
        userName = "";
        userIcon = "";
        userEmail = "";

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestScopes(new Scope("profile"))
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mProgressBar = (ProgressBar) findViewById(R.id.login_progress);
        mProgressBar.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));

        callbackManager = CallbackManager.Factory.create();

        // Only logs when a new Facebook token appears; onStop stops the tracking.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(com.facebook.AccessToken oldAccessToken, com.facebook.AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    Log.e(TAG, "onCurrentAccessTokenChanged");
                }
            }
        };
        accessTokenTracker.startTracking();

        facebook_login_button = (LoginButton) findViewById(R.id.facebook_login_button);

        // On success, asks the Graph "me" endpoint for id, name and email, stores id and email,
        // then calls OauthLogin with the current Facebook token. If no Profile is loaded yet, a
        // ProfileTracker waits for the first profile change before sending the request; otherwise
        // the request goes out at once.
        final FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                if (Profile.getCurrentProfile() == null) {
                    // The tracker fires once per profile change. It stops itself first so that a
                    // later change does not send a second Graph request.
                    profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            profileTracker.stopTracking();
                            Profile.setCurrentProfile(currentProfile);

                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(final JSONObject object, GraphResponse response) {
                                            Log.e(TAG, response.toString());
                                            if (object != null) {
                                                try {
                                                    String name = "";
                                                    if (object.has("name")) {
                                                        name = object.getString("name");
                                                    }

                                                    // "id" is read without a has() check, so a missing
                                                    // id throws JSONException and lands in the catch
                                                    // below, which only reports and prints.
                                                    String id = object.getString("id");
                                                    String email = "";
                                                    if (object.has("email")) {
                                                        email = object.getString("email");
                                                    }

                                                    userSocialId = id;
                                                    userEmail = email;

                                                    Log.e(TAG, id + "=" + name);

                                                    // Sends the SDK's current access token rather than
                                                    // loginResult's token, along with the Graph id as
                                                    // the social id.
                                                    OauthLogin(com.facebook.AccessToken.getCurrentAccessToken().getToken(), "Facebook", id);

                                                } catch (JSONException e) {
                                                    Globals.report(new Exception("Facebook GraphRequest JSONException -> " + e.getLocalizedMessage() + " => " + e.getMessage()));
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Globals.report(new Exception("Facebook GraphRequest-> " + response.toString()));

                                                new TopToast(loginActivity).show("Không thể kết nối với Facebook\nVui lòng thử lại.");

                                                showProgress(false);
                                                isReady = true;
                                            }
                                        }

                                    });

                            Bundle parameters = new Bundle();
                            // Limits the Graph response to these three fields. Email is present
                            // only when the user granted the "email" permission requested below.
                            parameters.putString("fields", "id,name,email");
                            request.setParameters(parameters);
                            request.executeAsync();

                        }
                    };
                } else {
                    Profile profile = Profile.getCurrentProfile();

                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object, GraphResponse response) {
                                    Log.e(TAG, response.toString());
                                    if (object != null) {
                                        try {
                                            String name = "";
                                            if (object.has("name")) {
                                                name = object.getString("name");
                                            }

                                            String id = object.getString("id");
                                            String email = "";
                                            if (object.has("email")) {
                                                email = object.getString("email");
                                            }

                                            userSocialId = id;
                                            userEmail = email;

                                            Log.e(TAG, "userEmail = " + email);
                                            OauthLogin(com.facebook.AccessToken.getCurrentAccessToken().getToken(), "Facebook", id);

                                        } catch (JSONException e) {
                                            Globals.report(new Exception("Facebook GraphRequest JSONException -> " + e.getLocalizedMessage() + " => " + e.getMessage()));
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Globals.report(new Exception("Facebook GraphRequest -> " + response.toString()));

                                        new TopToast(loginActivity).show("Không thể kết nối với Facebook\nVui lòng thử lại.");

                                        showProgress(false);
                                        isReady = true;
                                    }
                                }

                            });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

            }

            // The user closed the Facebook dialog, so hide progress and mark the screen ready for
            // another attempt.
            @Override
            public void onCancel() {
                Log.e(TAG, "onCancel Face");
                showProgress(false);
                isReady = true;
            }

            // The error is logged and reported, and the screen returns to its idle state.
            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "onError FacebookException :" + error.getLocalizedMessage() + " => " + error.getMessage());
                Globals.report(new Exception("Facebook onError FacebookException -> " + error.getLocalizedMessage() + " => " + error.getMessage()));

                showProgress(false);
                isReady = true;
            }

        };


        // Set the Facebook login button read permissions
        LoginManager.getInstance().logOut();
        // Without this permission the Graph response carries no "email", and userEmail is stored
        // as "".
        facebook_login_button.setPermissions("email");

        facebook_login_button.registerCallback(callbackManager, facebookCallback);

        facebookBtn = (Button) findViewById(R.id.face_button);
        // The visible button shows progress and, after 1000 ms, clicks the hidden LoginButton. The
        // click happens only when no Profile is loaded; otherwise progress stays on and isReady
        // stays false.
        facebookBtn.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {

                                               showProgress(true);
                                               isReady = false;

                                               new Handler().postDelayed(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       if (Profile.getCurrentProfile() == null) {
                                                           facebook_login_button.performClick();
                                                       }
                                                   }
                                               }, 1000L);

                                           }

                                       }
        );

        googleBtn = (Button) findViewById(R.id.google_button);
        // Shows progress and, after 1000 ms, starts the Google sign-in intent with G_SIGN_IN; the
        // result comes back through onActivityResult to handleSignInResult.
        googleBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {

                                             showProgress(true);
                                             isReady = false;

                                             new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                                                     startActivityForResult(signInIntent, G_SIGN_IN);
                                                 }
                                             }, 1000L);

                                         }

                                     }
        );
    }

    // Turns on the Up arrow that onOptionsItemSelected handles as android.R.id.home.
    @TargetApi(11)
    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Both branches finish the activity. When a login is in progress, loginAsyncTask is cancelled
    // first if one exists, with interruption allowed.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            if (!isReady) {
                if (loginAsyncTask != null) {
                    loginAsyncTask.cancel(true);
                }

                finish();
                return true;

            } else {
                finish();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress UI and hides the social login panel.
     */
    private void showProgress(final boolean show) {
        // Progress bar and social panel are shown as opposites. Visibility is set immediately and
        // again when the fade ends, so the final state matches show even if an earlier animation
        // was still running. Example: show=true sets the bar VISIBLE with alpha 1 and the panel
        // GONE with alpha 0.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        socialLogin.setVisibility(show ? View.GONE : View.VISIBLE);
        socialLogin.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                socialLogin.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Stops both Facebook trackers. profileTracker exists only after a Facebook success that found
    // no loaded Profile, which is why it is null-checked.
    @Override
    protected void onStop() {
        super.onStop();

        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }

        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }


    // Routes results by request code with independent if blocks. The codes in use (G_SIGN_IN,
    // F_SIGN_IN, 112, 99, 98, 113) are distinct, so one block matches.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, requestCode + " requestCode = " + resultCode);

        if (requestCode == G_SIGN_IN) {
            // The Google result is parsed whatever resultCode is; handleSignInResult uses the code
            // only to decide whether to report a failure.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result, resultCode);
            Log.e(TAG, "Google responseCode = " + resultCode);
        }

        if (requestCode == F_SIGN_IN) {
            Log.e(TAG, "Facebook responseCode = " + resultCode);
            // Hands the result to the Facebook SDK, which then calls facebookCallback's onSuccess,
            // onCancel or onError.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Return from ProfileActivity, started by goProfileActivity. The profile is fetched again
        // with the saved type whatever the result code, so the screen keeps going back to
        // ProfileActivity until GetProfile finds a name and a valid birthday.
        if (requestCode == 112) {
            Log.e(TAG, "Profile responseCode = " + resultCode);
            GetProfile(type);
        }

        //Start Account Kit
        if (requestCode == APP_PHONE_REQUEST_CODE) {
            // Account Kit result under the "account_kit_log_in_result" extra, with three outcomes:
            // an error shows a toast, a cancel is only logged, and a success logs either the
            // account id or the first ten characters of the authorization code and then looks up
            // the account.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                new TopToast(this).show("Xảy ra lỗi, hãy thử lại.");
                Log.e(TAG, toastMessage);
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
                Log.e(TAG, toastMessage);
            } else {
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                    Log.e(TAG, toastMessage);
                } else {
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0, 10));
                    Log.e(TAG, toastMessage);
                }

                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        String id = account.getId();
                        // String.replace swaps every occurrence of "+84" for "0", so a number that
                        // starts with "+84" comes out starting with "0" followed by the same
                        // digits. The result goes to SignUpActivity as an "sms" account.
                        String number = account.getPhoneNumber().toString().replace("+84", "0");
                        Log.e(TAG, id + " ::: " + number);
                        goSignUpActivity(number, "sms");
                    }

                    // The lookup error is ignored. No progress state was set on this path before
                    // the lookup, so there is nothing to reset.
                    @Override
                    public void onError(final AccountKitError error) {
                    }
                });

            }
        }


        // Same flow as the phone branch, except the account's email goes to SignUpActivity with
        // type "email".
        if (requestCode == APP_EMAIL_REQUEST_CODE) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                Log.e(TAG, toastMessage);
                new TopToast(this).show("Xảy ra lỗi, hãy thử lại.");
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
                Log.e(TAG, toastMessage);
            } else {
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                    Log.e(TAG, toastMessage);
                } else {
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0, 10));
                    Log.e(TAG, toastMessage);
                }

                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        String id = account.getId();
                        String email = account.getEmail();
                        Log.e(TAG, id + " ::: " + email);

                        goSignUpActivity(email, "email");
                    }

                    @Override
                    public void onError(final AccountKitError error) {
                    }
                });

            }
        }

        // Sign-up finished successfully, and the token is assumed to be in Globals already,
        // because GetProfile reads it directly.
        if (requestCode == 113 && resultCode == RESULT_OK) {
            Log.e(TAG, resultCode + " ::: " + RESULT_OK);
            GetProfile("");
        }
    }

    // Does nothing if either argument is null. Otherwise it shows progress, marks a login in
    // progress and opens SignUpActivity with "Account" and "Type" extras under request code 113,
    // so a RESULT_OK return leads to GetProfile("").
    public void goSignUpActivity(String name, String type) {
        if (name != null && type != null) {

            showProgress(true);
            isReady = false;

            Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
            intent.putExtra("Account", name);
            intent.putExtra("Type", type);
            startActivityForResult(intent, 113);
        }
    }

    // Builds the user record from the fields gathered during login, with "CourseId" fixed at 0,
    // and stores it through Globals.setUserInfo. A JSONException only prints and the method still
    // returns RESULT_OK with "userType" set to type.
    public void goMainActivity(String type) {

        JSONObject userObj = new JSONObject();

        try {
            userObj.put("Icon", userIcon);
            userObj.put("Name", userName);
            userObj.put("LoginType", type);
            userObj.put("Email", userEmail);
            userObj.put("Id", userSocialId);
            userObj.put("CourseId", 0);
            userObj.put("Birthday", userBirthday);
            userObj.put("Mobile", userMobile);
            userObj.put("Gender", userGender);

            Globals.setUserInfo(userObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only when opened from Main, the value read in onCreate is written back to the saved
        // profile, so the next start opens the same course.
        if (goFrom.equalsIgnoreCase("Main")) {
            Globals.profile.setCourseId(mainCurrentCourseId);
            Globals.SaveProfileToLocal();
        }

        Intent intent = new Intent();
        intent.putExtra("userType", type);
        Log.e(TAG, "userType " + userBirthday);
        setResult(RESULT_OK, intent);
        finish();

    }

    // Same rule as the Up button: finish in both cases, and cancel loginAsyncTask first while a
    // login is in progress.
    @Override
    public void onBackPressed() {
        if (isReady) {
            finish();
        } else {
            if (loginAsyncTask != null) {
                loginAsyncTask.cancel(true);
            }

            finish();
        }
    }

    // Called by the auto-managed Google client when it cannot connect; reports the result and
    // returns the screen to idle.
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Globals.report(new Exception("Google onConnectionFailed -> " + connectionResult.toString()));

        showProgress(false);
        isReady = true;
    }

    // On success with an account, starts RetrieveTokenTask on the thread pool and stores the
    // account's email and id right after starting it. The task's processFinish then calls
    // OauthLogin with provider "Google".
    private void handleSignInResult(GoogleSignInResult result, int responseCode) {
        Log.e(TAG, "handleSignInResult - result.isSuccess() =  " + result.isSuccess());

        if (result.isSuccess()) {
            // Signed in successfully
            final GoogleSignInAccount acct = result.getSignInAccount();

            if (acct != null) {
                new RetrieveTokenTask(loginActivity, new AccessTokenResponse() {
                    @Override
                    public void processFinish(String output) {
                        // Only a non-empty token replaces googleAccessToken, so null or "" keeps
                        // the earlier value, which is null on a first attempt.
                        if (output != null) {
                            if (!output.isEmpty()) {
                                googleAccessToken = output;
                            }
                        }

                        // Checks connectivity before sending; without a network it shows a toast
                        // and returns the screen to idle instead.
                        if (Globals.checkInternet()) {
                            Log.e(TAG, " googleAccessToken received " + (googleAccessToken != null));
                            OauthLogin(googleAccessToken, "Google", acct.getId());
                        } else {
                            new TopToast(loginActivity).show("Vui lòng mở kết nối mạng để đăng nhập.");

                            showProgress(false);
                            isReady = true;
                        }
                    }
                }, acct).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                Log.e(TAG, " nhan dc google id " + acct.getId() + " ::: " + new Gson().toJson(acct));

                userEmail = acct.getEmail();
                userSocialId = acct.getId();

            }

        } else {
            // Sign in failed
            if (responseCode == 0) {
                Globals.report(new Exception("Google result.isSuccess = " + result.isSuccess() + " -> " + result.getStatus().getStatusMessage()));
                new TopToast(loginActivity).show("Không thể kết nối với Google\nVui lòng thử lại.");
            }

            showProgress(false);
            isReady = true;
        }
    }

    // POSTs to OAUTH_LOGIN_API with appId and userId "0" as URL arguments, and AccessToken and
    // ProviderName from getParams. A reply parsed by Gson into a Token with a non-empty tokenId is
    // stored in Globals, persisted, and followed by GetProfile(social), so the provider name
    // becomes the login type given to goMainActivity.
    public void OauthLogin(final String accessToken, final String social, final String socialId) {
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", "com.nornelin.english");
        args.put("userId", "0");
        String url = Util.encodeUrl(Util.OAUTH_LOGIN_API, args);

        // An empty or null reply, or a token with an empty id, is reported and shows an error
        // toast, and the screen returns to idle.
        GZipRequest request = new GZipRequest(Request.Method.POST, url, args, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "OauthLogin response received");

                if (response != null && !response.isEmpty()) {
                    Token token = gson.fromJson(response, Token.class);

                    if (token != null && !token.getTokenId().isEmpty()) {

                        Globals.token = token;
                        Globals.SaveTokenToLocal();

                        GetProfile(social);

                    } else {
                        Globals.report(new Exception(social + " : " + socialId + " token : " + response));
                        showProgress(false);
                        isReady = true;
                        new TopToast(loginActivity).show("Xảy ra lỗi, hãy thử lại.");
                    }

                } else {
                    Globals.report(new Exception(social + " : " + socialId + " : " + response));
                    showProgress(false);
                    isReady = true;
                    new TopToast(loginActivity).show("Xảy ra lỗi, hãy thử lại.");
                }

            }
        }, new Response.ErrorListener() {

            // Network or HTTP failure: the Volley error is reported and shown through
            // Util.toastVolleyMessage, and the progress bar is hidden.
            @Override
            public void onErrorResponse(VolleyError error) {
                Globals.report(new Exception("OauthLogin Volley error " + gson.toJson(error)));

                Util.toastVolleyMessage(error, loginActivity);

                showProgress(false);
            }
        }) {
            // Supplies the provider token and provider name as the request's parameter map, built
            // fresh on each call from the final arguments.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("AccessToken", accessToken);
                params.put("ProviderName", social);

                Log.e(TAG, "ProviderName=" + social);

                return params;

            }

        };

        queue.add(request);

    }

    // Opens ProfileActivity marked as coming from "Login", with request code 112, so
    // onActivityResult fetches the profile again when it returns.
    public void goProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("goFrom", "Login");
        startActivityForResult(intent, 112);
    }

    // Signs out of Facebook, and out of Google when the stored login type is "Google", then
    // deletes the cached course, achievement, user, profile and token files and clears the
    // matching Globals. When onCreate calls it, mGoogleApiClient has not been built yet, so
    // revokeAccess takes its logging-only branch.
    public void resetUser() {
        // Sign out from Facebook
        LoginManager.getInstance().logOut();

        // Sign out from Google
        if (Objects.equals(Globals.getLoginType(), "Google")) {

            revokeAccess();
        }

        MyJSON.clearData(this, "english_user_courses1.json");
        MyJSON.clearData(this, "english_user_courses3.json");
        MyJSON.clearData(this, "english_user_courses7.json");
        MyJSON.clearData(this, "english_user_courses9.json");
        MyJSON.clearData(this, "english_achieve.json");
        MyJSON.clearData(this, "english_user_info.json");
        MyJSON.clearData(this, "english_profile.json");
        MyJSON.clearData(this, "my_english_token.json");

        // Clear variable
        Globals.token = null;
        Globals.profile = null;
        Globals.setUserInfo(null);
        Globals.setBookmarks(new ArrayList<>());
        Globals.setIsSubByGooglePlay(false);
    }

    // Works only on a connected client: it signs out, logging the status, then clears the default
    // account and disconnects once that call reports back.
    private void revokeAccess() {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.e(TAG, "REVOKEACCESS " + status);
                        }
                    });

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

    // Starts Account Kit phone login with token responses, prefilled from the name field with the
    // "+84" code and "VNM" region, under APP_PHONE_REQUEST_CODE. type is set after launch, and
    // that order is enough because the result only arrives later through onActivityResult.
    public void phoneRegister(View view) {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        String phone = regName.getText().toString();

        configurationBuilder.setInitialPhoneNumber(new PhoneNumber("+84", phone, "VNM"));

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_PHONE_REQUEST_CODE);

        type = "sms";
    }

    // Email counterpart of phoneRegister: it prefills the name field's text as the email, uses
    // APP_EMAIL_REQUEST_CODE and sets type to "email".
    public void emailRegister(View view) {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.EMAIL,
                AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setInitialEmail(regName.getText().toString());
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, APP_EMAIL_REQUEST_CODE);

        type = "email";
    }

    /**
     * Validating form
     */
    private void submitForm() {

        if (!validateName()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        //Send
        String name = regName.getText().toString().trim();
        String pass = regPass.getText().toString().trim();

        Login(name, pass);

        showProgress(true);
        isReady = false;

    }

    // Input is trimmed first, so "   " counts as empty and sets the error text. A non-empty value
    // clears any earlier error. An exception from setError is only logged, and false is still
    // returned.
    private boolean validateName() {

        String name = regName.getText().toString().trim();
        if (name.isEmpty()) {
            try {
                inputLayoutName.setError("Bạn chưa nhập email hoặc số điện thoại");
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return false;
        } else {
            inputLayoutName.setErrorEnabled(false);
        }

        return true;
    }

    // Same rule as validateName: trimmed empty input sets the error text and returns false, and
    // any other input clears the error.
    private boolean validatePassword() {
        if (regPass.getText().toString().trim().isEmpty()) {
            try {
                inputLayoutPass.setError("Bạn chưa nhập mật khẩu");
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return false;
        } else {
            inputLayoutPass.setErrorEnabled(false);
        }

        return true;
    }

    // False for null or empty input; otherwise the whole string must match Android's EMAIL_ADDRESS
    // pattern.
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Forces the soft keyboard to stay visible only when the view actually took focus.
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // Asks for the keyboard with SHOW_IMPLICIT and skips the call when no InputMethodManager is
    // available.
    public void showSoftKeyboard(EditText editText) {

        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    // POSTs the trimmed user name and password as UserName and Password to LOGIN_API, with appId
    // as the URL argument. The reply is handled like OauthLogin's, except GetProfile receives ""
    // as the login type.
    public void Login(final String name, final String pass) {
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", "com.nornelin.english");
        String url = Util.encodeUrl(Util.LOGIN_API, args);

        GZipRequest request = new GZipRequest(Request.Method.POST, url, args, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "Login response received");
                if (response != null && !response.isEmpty()) {

                    Token token = gson.fromJson(response, Token.class);

                    if (token != null && !token.getTokenId().isEmpty()) {

                        Globals.token = token;
                        Globals.SaveTokenToLocal();

                        //Get User
                        GetProfile("");

                    } else {
                        Globals.report(new Exception(name + " token : " + response));
                        showProgress(false);
                        isReady = true;
                        new TopToast(loginActivity).show("Xảy ra lỗi, hãy thử lại.");
                    }

                } else {
                    Globals.report(new Exception(name + " response : " + response));
                    showProgress(false);
                    isReady = true;
                    new TopToast(loginActivity).show("Xảy ra lỗi, hãy thử lại.");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Globals.report(new Exception("Login Volley error " + gson.toJson(error)));

                Util.toastVolleyMessage(error, loginActivity);

                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("UserName", name);
                params.put("Password", pass);

                return params;

            }

        };

        queue.add(request);

    }

    // Needs Globals.token to be set, since its id is read without a null check. GETs PROFILE_API
    // with tokenId and appId, and stores and persists the parsed profile. If the name is not ""
    // and the birthday passes Util.checkBirthdayValid it goes to goMainActivity; otherwise it
    // opens ProfileActivity.
    public void GetProfile(final String mType) {

        HashMap<String, String> args = new HashMap<>();
        args.put("tokenId", Globals.token.getTokenId());
        args.put("appId", "com.nornelin.english");
        String url = Util.encodeUrl(Util.PROFILE_API, args);

        GZipRequest request = new GZipRequest(Request.Method.GET, url, args, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {

                    NorneLinProfile profile = gson.fromJson(response, NorneLinProfile.class);

                    if (profile != null) {

                        Globals.profile = profile;

                        // A relative avatar path gets Globals.CDN prepended: "img/a.png" becomes
                        // CDN + "img/a.png". A null avatar becomes "" here, which also lacks
                        // "http", so the stored URL becomes CDN alone.
                        String avatar = "";
                        if (Globals.profile.getAvatarUrl() != null) {
                            avatar = Globals.profile.getAvatarUrl();
                        }

                        if (avatar != null && !avatar.contains("http")) {
                            Globals.profile.setAvatarUrl(Globals.CDN + avatar);
                        }

                        Globals.SaveProfileToLocal();

                        // Saves the login type so a return from ProfileActivity (code 112) can
                        // call GetProfile again with the same value.
                        type = mType;

                        // A null name makes "".equals false, so it passes this check and the
                        // outcome rests on the birthday alone.
                        if (!"".equals(profile.getName()) && Util.checkBirthdayValid(profile.getBirthday())) {
                            goMainActivity(type);
                        } else {
                            goProfileActivity();
                        }

                    } else {
                        // An empty reply or an unparsed profile is only reported. The progress bar
                        // stays as it was, but isReady below is set in every reply case.
                        Globals.report(new Exception("GetProfile profile : " + profile));
                    }

                } else {
                    Globals.report(new Exception("GetProfile response : " + response));
                }

                isReady = true;

            }
        }, new Response.ErrorListener() {

            // Request failure: the Volley error is reported and shown, and the screen returns to
            // idle.
            @Override
            public void onErrorResponse(VolleyError error) {
                Globals.report(new Exception("GetProfile Volley error " + gson.toJson(error)));

                Util.toastVolleyMessage(error, loginActivity);

                showProgress(false);
                isReady = true;
            }
        });

        queue.add(request);

    }


    // Skipped once the activity is destroyed. Otherwise the keyboard is hidden from the focused
    // view's window, and nothing happens when no view has focus.
    public void hideSoftKeyboard() {
        if (!isDestroyed()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();

            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
