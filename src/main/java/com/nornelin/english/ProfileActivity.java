/*
 * Shows the stored profile for editing, checks the form and sends it to the server. onCreate fills
 * the fields from Globals.profile, and the save button calls submitForm, which validates, converts
 * the birthday to server form and hands off to SaveProfile. Globals.profile and the local copy
 * change only inside the success callback, so a failed request leaves them as they were. The two
 * date formats are shared by the prefill, the conversion and the save.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nornelin.Util;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Completes the signed-in user's profile: name, birthday and gender, the fields MainActivity's
 * checkWarning and LoginActivity's GetProfile look at. Started by LoginActivity with
 * "goFrom"="Login" under code 112; saves to the server, then to Globals.profile and
 * english_profile.json, and returns RESULT_OK with an Intent.
 */
public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = ProfileActivity.class.getSimpleName();

    // Gender values of NorneLinProfile; -1 means not set (MainActivity.checkWarning).
    private static final int MALE = 0, FEMALE = 1;

    /**
     * Kept for callbacks, where this refers to the anonymous listener rather than the activity.
     */
    private Activity activity;
    private RequestQueue queue;
    private TextInputLayout inputLayoutName, inputLayoutBirthday;
    private EditText profileName, profileBirthday;
    private RadioGroup profileGender;
    private Button saveBtn;
    private ProgressBar mProgressBar;
    // What the user types, and what the server and Util.checkBirthdayValid read.
    private final SimpleDateFormat shownFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Both formats use the default time zone and the US locale, so a day parsed with one prints as
     * the same day with the other.
     */
    private final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Thông tin cá nhân");

        activity = this;
        queue = Volley.newRequestQueue(this);

        inputLayoutName = (TextInputLayout) findViewById(R.id.profile_input_layout_name);
        inputLayoutBirthday = (TextInputLayout) findViewById(R.id.profile_input_layout_birthday);
        profileName = (EditText) findViewById(R.id.profile_name);
        profileBirthday = (EditText) findViewById(R.id.profile_birthday);
        profileGender = (RadioGroup) findViewById(R.id.profile_gender);
        saveBtn = (Button) findViewById(R.id.profile_save_button);
        mProgressBar = (ProgressBar) findViewById(R.id.profile_progress);
        // Strict parsing makes impossible dates such as 31/02/2000 throw ParseException instead of
        // rolling over to 02/03/2000; it is set here, before any save can parse.
        shownFormat.setLenient(false);

        // The fields the profile already has are shown for editing.
        String name = Globals.profile.getName();
        // The text "null" is treated as no value, as are a real null and, for the birthday, an
        // empty string.
        if (name != null && !Objects.equals(name, "null")) {
            profileName.setText(name);
        }
        String birthday = Globals.profile.getBirthday();
        if (birthday != null && !birthday.isEmpty() && !Objects.equals(birthday, "null")) {
            // Shown in dd/MM/yyyy, the same form toServerDate parses back on save.
            profileBirthday.setText(shownFormat.format(Util.dateStringToLong(birthday)));
        }
        // A gender other than 0 or 1, such as -1, leaves both buttons unchecked, so the user must
        // choose one before saving.
        if (Globals.profile.getGender() == MALE) {
            profileGender.check(R.id.profile_gender_male);
        } else if (Globals.profile.getGender() == FEMALE) {
            profileGender.check(R.id.profile_gender_female);
        }

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    private void submitForm() {
        String name = profileName.getText().toString().trim();
        // Converted before validation; null here means the text did not parse as dd/MM/yyyy.
        String birthday = toServerDate(profileBirthday.getText().toString().trim());
        boolean valid = true;
        if (name.isEmpty()) {
            inputLayoutName.setError("Bạn chưa nhập họ tên");
            valid = false;
        } else {
            inputLayoutName.setErrorEnabled(false);
        }
        if (birthday == null || !Util.checkBirthdayValid(birthday)) {
            inputLayoutBirthday.setError("Ngày sinh không hợp lệ (dd/MM/yyyy)");
            valid = false;
        } else {
            inputLayoutBirthday.setErrorEnabled(false);
        }
        // Checked only once name and birthday pass, so the toast never appears together with field
        // errors.
        if (valid && profileGender.getCheckedRadioButtonId() == -1) {
            new TopToast(this).show("Bạn chưa chọn giới tính");
            valid = false;
        }
        if (!valid) {
            return;
        }
        // Any checked button other than male counts as female.
        int gender = profileGender.getCheckedRadioButtonId() == R.id.profile_gender_male ? MALE : FEMALE;
        // Disabling the button here stops a second request; only the error callback enables it
        // again, since success closes the screen.
        showProgress(true);
        SaveProfile(name, birthday, gender);
    }

    // "dd/MM/yyyy" to "yyyy-MM-dd'T'00:00:00", or null when the text is no date.
    private String toServerDate(String text) {
        try {
            // For example "05/03/1990" becomes "1990-03-05T00:00:00".
            return serverFormat.format(shownFormat.parse(text));
        } catch (ParseException e) {
            return null;
        }
    }

    // The profile endpoint LoginActivity.GetProfile reads, with the changed fields in a POST body.
    public void SaveProfile(final String name, final String birthday, final int gender) {
        HashMap<String, String> args = new HashMap<>();
        // The same token and app id go into the query string; the profile fields go through the
        // getParams override below.
        args.put("tokenId", Globals.token.getTokenId());
        args.put("appId", "com.nornelin.english");
        String url = Util.encodeUrl(Util.PROFILE_API, args);

        GZipRequest request = new GZipRequest(Request.Method.POST, url, args, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "SaveProfile response received");
                // The local profile is updated only after the server accepted the save, then
                // written to disk by Globals.SaveProfileToLocal.
                Globals.profile.setName(name);
                Globals.profile.setBirthday(birthday);
                Globals.profile.setGender(gender);
                Globals.SaveProfileToLocal();
                // The result Intent carries no extras; the caller only learns that the save
                // succeeded.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "SaveProfile error " + error);
                Util.toastVolleyMessage(error, activity);
                // On failure the form keeps what the user typed, so saving can be retried.
                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Name", name);
                params.put("Birthday", birthday);
                params.put("Gender", String.valueOf(gender));
                return params;
            }
        };
        // Caching is off so every save reaches the server.
        request.setShouldCache(false);
        queue.add(request);
    }

    private void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        saveBtn.setEnabled(!show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by the up button sets no result, so the caller sees RESULT_CANCELED and
            // nothing is saved.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
