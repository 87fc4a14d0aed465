/*
 * Activates a course code the user types, then refreshes the user's course data. The activate
 * button rejects an empty field and otherwise calls verifyCode, which sends the code and session
 * token as a GET. A non-empty answer reports the activation, takes its Message if present and
 * chains into GetUserCourses. That request caches the body per course or falls back to the cached
 * copy, updates the CDN and profile, then shows the result and the back button. Both requests
 * share one Volley queue, and isActiving blocks Up between the two steps.
 */
package com.nornelin.english;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveActivity extends AppCompatActivity {

    /**
     * Lets the anonymous listeners reach the activity as a Context and for its resources.
     */
    private ActiveActivity activity;

    private static final String TAG = ActiveActivity.class.getSimpleName();

    private RelativeLayout rootView;
    private RequestQueue queue;
    private LinearLayout active_progress, active_form;

    private EditText active_code;
    private Button active_btn;
    private Button back_btn;
    private TextView result_text;
    private StatusMessage statusMessage;

    private static final int CODE = 99;
    /**
     * True from a successful verify response until GetUserCourses answers. While true the Up
     * button does nothing. Only the listeners of GetUserCourses clear it.
     */
    private boolean isActiving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);

        activity = this;

        // Used by verifyCode and GetUserCourses.
        queue = Volley.newRequestQueue(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Kích hoạt mã khóa học");

        try{
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        rootView = findViewById(R.id.activity_active);
        // Tapping empty space around the form dismisses the keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
            }
        });

        active_progress = findViewById(R.id.active_progress);
        active_form = findViewById(R.id.active_form);

        active_code = findViewById(R.id.active_code);
        active_btn = findViewById(R.id.active_btn);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setText("Quay lại bài học");

        // Focus goes to the code field and the keyboard opens so typing can start at once.
        active_code.requestFocus();
        showSoftKeyboard();

        result_text = findViewById(R.id.result_text);
        result_text.setText("");

        active_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                result_text.setText("");
                result_text.setTextColor(activity.getResources().getColor(R.color.text_black_54));
                // Concatenation turns the Editable into a String. Only a zero length is rejected;
                // a whitespace-only code such as two spaces passes and is trimmed to empty in
                // verifyCode.
                String code = ("" + active_code.getText());
                if(code.length() == 0) {
                    active_code.setError("Bạn chưa nhập mã kích hoạt");
                }else {
                    // The spinner is hidden later by an error listener or by the GetUserCourses
                    // response.
                    active_progress.setVisibility(View.VISIBLE);
                    verifyCode();
                }
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackMain();
            }
        });
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW.
     */
    public void openWebURL(String inURL) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
        startActivity(browse);
    }

    /**
     * Sends the trimmed code, the session token and appId as query parameters built by
     * Util.encodeUrl; the same map is also passed to GZipRequest.
     */
    public void verifyCode() {

        HashMap<String, String> params = new HashMap<>();
        params.put("code", ("" + active_code.getText()).trim());
        params.put("token", Globals.token.getTokenId());
        params.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.VERIFYCODE_API, params);

        // Request a string response from the provided URL.
        GZipRequest stringRequest = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        // Any non-empty response counts as success. An empty one changes nothing
                        // and leaves the progress bar showing. A body that is not JSON keeps the
                        // default success text.
                        if(response != null && !response.isEmpty()) {
                            Globals.report(new Exception("active vip member thanh cong id: " + Globals.token.getUserId() + "; name: " + Globals.profile.getName()));
                            try {
                                JSONObject start = new JSONObject(response);
                                String message = "Kích hoạt thành công.";
                                if (start.has("Message"))
                                    message = start.getString("Message");
                                GetUserCourses(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                GetUserCourses("Kích hoạt thành công.");
                            }
                            // Set after GetUserCourses is queued; Volley delivers listener calls
                            // on the main thread, so that response cannot arrive and clear the
                            // flag before this line runs.
                            isActiving = true;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed verify shows the Volley error text in red and restores the form;
                // isActiving stays false, so back and Up still work.
                result_text.setText(Util.getVolleyMessage(error));
                result_text.setTextColor(activity.getResources().getColor(R.color.red));
                active_progress.setVisibility(View.GONE);
                active_form.setVisibility(View.VISIBLE);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // With Volley's cache off, every tap reaches the server instead of reusing a stored answer
        // for the same URL.
        stringRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Hides the keyboard before finishing so it does not stay over the previous screen.
     */
    public void goBackMain() {
        hideSoftKeyboard();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // While activation is in progress the Up press is consumed without finishing.
            if(isActiving == false)
                goBackMain();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideSoftKeyboard() {
        // Skipped once the activity is destroyed; without a focused view there is no window token
        // to hide the keyboard from.
        if(isDestroyed() == false) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
        }
    }
    public void showSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard; SHOW_FORCED keeps it open until it is hidden explicitly.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // When not activating, goBackMain finishes first; super.onBackPressed runs in both cases.
        if(isActiving == false)
            goBackMain();
        super.onBackPressed();
    }

    public class StatusMessage {
        String Message;
        String Error;
        int Status;
    }

    /**
     * Fetches the user's course data for the profile's course to refresh the CDN and profile; mess
     * is the text shown once the answer arrives.
     */
    public void GetUserCourses(final String mess) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", String.valueOf(Globals.profile.getCourseId()));
        params.put("type", "");
        params.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSES_API, params);

        // Request a string response from the provided URL.
        GZipRequest stringRequest = new GZipRequest(Request.Method.GET, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        // A fresh body is saved to a per-course file, for courseId 7
                        // english_user_courses7.json; an empty one is replaced by that saved copy,
                        // so an earlier answer still refreshes the profile.
                        if(response != null && !response.isEmpty())
                            MyJSON.saveData(activity, response, ("english_user_courses" + Globals.profile.getCourseId() + ".json"));
                        else
                            response = MyJSON.getData(activity, ("english_user_courses" + Globals.profile.getCourseId() + ".json"));
                        if (response != null && !response.equals("")) {
                            try {
                                // The "User" member is parsed by Gson into User; its CDN is
                                // applied every time, but the full body goes to Globals.getProfile
                                // only for an authenticated user. A JSONException is only printed,
                                // and the screen update below still runs.
                                JSONObject user_courses = new JSONObject(response);
                                Gson gsonData = new Gson();
                                User courseUser = gsonData.fromJson(user_courses.getString("User"), User.class);
                                Globals.setCDN(courseUser.getCDN());
                                if(courseUser.isAuthenticated())
                                    Globals.getProfile(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With neither a fresh nor a cached body, the failure is reported and
                            // the profile is built from the string "null".
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                        }
                        // The result message and the back button are shown whichever branch ran
                        // above. A request error shows a toast and only hides the progress bar
                        // and clears isActiving.
                        result_text.setText(mess);
                        result_text.setTextColor(activity.getResources().getColor(R.color.web_color));
                        active_progress.setVisibility(View.GONE);
                        back_btn.setVisibility(View.VISIBLE);
                        Globals.findBookmarkList();
                        isActiving = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // result_text and the back button keep their earlier state on this path.
                Util.toastVolleyMessage(error, activity);
                active_progress.setVisibility(View.GONE);
                isActiving = false;
            }
        });

        stringRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    public void getUserCourses(String s) {
    }

    public void verifyOrderItem() {
    }
}
