/*
 * Collects an account, a name and a password, checks that none is blank, and posts them as one
 * sign-up request through a Volley queue owned by the activity. While the request runs, the
 * progress bar shows and the button is disabled. A reply with a non-empty token id ends the
 * screen. Any other reply, or a network error, reports or toasts the problem and gives the button
 * back. The optional "Type" extra read in onCreate is kept in a field and added to the request
 * body when present.
 */
package com.nornelin.english.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nornelin.Util;
import com.nornelin.english.Globals;
import com.nornelin.english.R;
import com.nornelin.english.TopToast;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Account creation, started by LoginActivity under code 113: with no extras (register button) or
 * with "Account" (a verified phone "0..." or e-mail) and "Type" ("sms"/"email"). On success the
 * new session's token is stored and saved, and RESULT_OK lets LoginActivity fetch the profile.
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();

    private Activity activity;
    private RequestQueue queue;
    private Gson gson;
    private TextInputLayout inputLayoutAccount, inputLayoutName, inputLayoutPass;
    private EditText regAccount, regName, regPass;
    private Button signUpBtn;
    private ProgressBar mProgressBar;
    // "sms" or "email" when the account came from the verification screens, else null.
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Đăng ký tài khoản");

        activity = this;
        gson = new Gson();
        // One queue per activity instance; SignUp adds its request to it.
        queue = Volley.newRequestQueue(this);

        inputLayoutAccount = (TextInputLayout) findViewById(R.id.sign_up_input_layout_account);
        inputLayoutName = (TextInputLayout) findViewById(R.id.sign_up_input_layout_name);
        inputLayoutPass = (TextInputLayout) findViewById(R.id.sign_up_input_layout_pass);
        regAccount = (EditText) findViewById(R.id.sign_up_account);
        regName = (EditText) findViewById(R.id.sign_up_name);
        regPass = (EditText) findViewById(R.id.sign_up_password);
        signUpBtn = (Button) findViewById(R.id.sign_up_button);
        mProgressBar = (ProgressBar) findViewById(R.id.sign_up_progress);

        // Null when the screen is opened from the register button, so the request then carries no
        // "Type" field.
        type = getIntent().getStringExtra("Type");
        // The verified account only pre-fills the field; the user can still edit it before
        // submitting.
        if (getIntent().hasExtra("Account")) {
            regAccount.setText(getIntent().getStringExtra("Account"));
        }

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    private void submitForm() {
        // Every field is checked so that each empty one shows its error.
        boolean valid = validate(regAccount, inputLayoutAccount, "Bạn chưa nhập email hoặc số điện thoại");
        // validate sits to the left of && so it runs even after an earlier field has failed;
        // written the other way round, short-circuiting would skip the later checks and hide their
        // errors.
        valid = validate(regName, inputLayoutName, "Bạn chưa nhập họ tên") && valid;
        valid = validate(regPass, inputLayoutPass, "Bạn chưa nhập mật khẩu") && valid;
        if (!valid) {
            return;
        }
        // Disabling the button here keeps a second tap from queuing another sign-up while this one
        // is in flight.
        showProgress(true);
        // The values are trimmed the same way validate checks them, so a field holding only spaces
        // never reaches the server.
        SignUp(regAccount.getText().toString().trim(), regName.getText().toString().trim(),
                regPass.getText().toString().trim());
    }

    private boolean validate(EditText editText, TextInputLayout inputLayout, String error) {
        // Blank after trimming counts as missing.
        if (editText.getText().toString().trim().isEmpty()) {
            inputLayout.setError(error);
            return false;
        }
        // Clears an error left from an earlier attempt, so a corrected field stops showing it.
        inputLayout.setErrorEnabled(false);
        return true;
    }

    // Same request form as LoginActivity.Login: appId in the URL, the fields in the POST body, a
    // Token in the reply.
    public void SignUp(final String account, final String name, final String pass) {
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", "com.nornelin.english");
        String url = Util.encodeUrl(Util.SIGNUP_API, args);

        GZipRequest request = new GZipRequest(Request.Method.POST, url, args, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Null or empty bodies become a null token and take the failure branch below.
                Token token = response == null || response.isEmpty() ? null : gson.fromJson(response, Token.class);
                // Success requires a token id that is present and non-empty; any other parsed
                // reply counts as a failure.
                if (token != null && token.getTokenId() != null && !token.getTokenId().isEmpty()) {
                    Globals.token = token;
                    // Persists the new session so it is still there on the next start.
                    Globals.SaveTokenToLocal();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The report carries the account and the raw reply. The button is then
                    // re-enabled so the user can retry.
                    Globals.report(new Exception(account + " sign up response : " + response));
                    new TopToast(activity).show("Xảy ra lỗi, vui lòng thử lại.");
                    showProgress(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "SignUp error " + error);
                // Toasts a message built from the Volley error; showProgress(false) then lets the
                // user submit again.
                Util.toastVolleyMessage(error, activity);
                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley reads the POST body, from the trimmed values captured by
                // SignUp.
                Map<String, String> params = new HashMap<>();
                params.put("UserName", account);
                params.put("Name", name);
                params.put("Password", pass);
                if (type != null) {
                    params.put("Type", type);
                }
                return params;
            }
        };
        // Keeps Volley from storing or replaying this reply.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Also called on both failure paths; on success the activity finishes instead, so the button
     * stays disabled.
     */
    private void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        signUpBtn.setEnabled(!show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result, so the caller receives
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
