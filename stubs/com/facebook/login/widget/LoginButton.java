// Stand-in for the Facebook SDK's LoginButton (the SDK is not served): only the members the app
// calls. A tap reports that Facebook sign-in can't be done here, as a toast and through the
// registered callback's onError.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private static final String UNAVAILABLE = "Facebook sign-in is not available in this build.";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), UNAVAILABLE, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.onError(new FacebookException(UNAVAILABLE));
                }
            }
        });
    }

    /**
     * The CallbackManager is ignored, whereas the SDK's button registers the callback with it to
     * receive the login activity's result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
