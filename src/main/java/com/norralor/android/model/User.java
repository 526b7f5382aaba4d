/*
 * Models a signed-in user and persists the current one as separate string entries through
 * Preference. saveCurrentUser writes them, getCurrentUser rebuilds a User from them, and
 * removeCurrentUser wipes storage. getCurrentUser treats a missing client secret or any missing
 * core field as logged out and clears storage before returning null.
 */
package com.norralor.android.model;

import android.content.Context;

import com.norralor.android.EndPoint;
import com.norralor.android.util.Preference;

public class User {

    String name;
    String email;
    String username;
    /**
     * phone and dob start as empty strings, but the constructor overwrites them with whatever it
     * is given, null included.
     */
    String phone = "";
    String dob = "";

    public User(String name, String email, String username, String phone, String dob) {
        this.name = name;
        this.email = email;
        this.username = username;
        this.phone = phone;
        this.dob = dob;
    }

    public static void saveCurrentUser(Context context, User user) {
        Preference.saveString(context, "uname", user.username);
        Preference.saveString(context, "email", user.email);
        Preference.saveString(context, "name", user.name);
        Preference.saveString(context, "dob", user.dob);
        Preference.saveString(context, "phone", user.phone);

    }

    public static User getCurrentUser(Context context) {
        String username = Preference.getString(context, "uname", null);
        String email = Preference.getString(context, "email", null);
        String name = Preference.getString(context, "name", null);
        String dob = Preference.getString(context, "dob", null);
        String phone = Preference.getString(context, "phone", null);

        // A stored profile only counts while the client secret exists; without it the leftover
        // fields are wiped and null is returned.
        if (Preference.getString(context, EndPoint.CLIENT_SECRET_PREF_KEY, null) == null) {
            removeCurrentUser(context);
            return null;
        }
        // Only username, email and name are required, so the returned User may still carry a null
        // phone or dob.
        if (username == null || email == null || name == null) {
            removeCurrentUser(context);
            return null;
        }

        return new User(name, email, username, phone, dob);
    }

    public static void removeCurrentUser(Context context) {
        Preference.remove(context, "uname");
        Preference.remove(context, "email");
        Preference.remove(context, "name");
        Preference.remove(context, "dob");
        Preference.remove(context, EndPoint.CLIENT_SECRET_PREF_KEY);
        // clear() empties the whole preference file, so every key stored through Preference is
        // removed, not just the user's.
        Preference.removeAll(context);
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }
}
