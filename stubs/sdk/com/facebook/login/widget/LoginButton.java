// Stand-in for the Facebook SDK's LoginButton: a click opens the stand-in login screen for request code 64206, whose result the CallbackManager hands to the registered callback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookLoginActivity;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private String[] permissions = new String[0];

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In this stub a click always starts a login, unlike the SDK's LoginButton, which offers
        // to log out when a user is already logged in.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = findActivity(getContext());
                Intent intent = new Intent(activity, FacebookLoginActivity.class)
                        .putExtra(FacebookLoginActivity.EXTRA_PERMISSIONS, permissions);
                activity.startActivityForResult(intent, FacebookLoginActivity.REQUEST_CODE);
            }
        });
    }

    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
