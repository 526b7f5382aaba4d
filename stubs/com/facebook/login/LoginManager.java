// Stand-in for the Facebook SDK's login manager (com.facebook.login). There is no account unless a
// test calls setAccount: login then reports onError. With an account, login sets the current
// AccessToken ("fb-token-" + id) and reports onSuccess. Every answer is posted to the main thread;
// a null registered callback is simply not called.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private static String accountId;
    private static String accountName;
    private static String accountEmail;
    private static Set<String> accountDeniedPermissions = Collections.emptySet();

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test-only: sets the Facebook account on this device (email may be null; a null id clears the
     * account). Any current access token is cleared too, so logging in starts afresh.
     */
    public static void setAccount(String id, String name, String email, Collection<String> deniedPermissions) {
        synchronized (LoginManager.class) {
            accountId = id;
            accountName = id == null ? null : name;
            accountEmail = id == null ? null : email;
            accountDeniedPermissions = id == null || deniedPermissions == null
                    ? Collections.<String>emptySet()
                    : new LinkedHashSet<>(deniedPermissions);
        }
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String id;
        final String name;
        final String email;
        final Set<String> denied;
        synchronized (LoginManager.class) {
            id = accountId;
            name = accountName;
            email = accountEmail;
            denied = new LinkedHashSet<>(accountDeniedPermissions);
        }
        final FacebookCallback<LoginResult> target = callback;
        Handler main = new Handler(Looper.getMainLooper());
        if (id == null) {
            main.post(() -> {
                if (target != null) {
                    target.onError(new FacebookException("Facebook login failed: there is no account on this device"));
                }
            });
            return;
        }
        final Set<String> granted = new LinkedHashSet<>();
        if (permissions != null) {
            granted.addAll(permissions);
        }
        granted.removeAll(denied);
        main.post(() -> {
            AccessToken token = new AccessToken("fb-token-" + id, id, name, email);
            AccessToken.setCurrentAccessToken(token);
            if (target != null) {
                target.onSuccess(new LoginResult(token, granted, denied));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
