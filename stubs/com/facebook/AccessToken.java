// Stand-in for the Facebook SDK's access token (com.facebook). The stand-in LoginManager makes one
// for the test's account on login; it also carries that account's profile, which the "me" request
// answers with. Nothing here is a real token.
package com.facebook;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final String userName;
    private final String userEmail;

    /** Made by the stand-in LoginManager; userEmail may be null (the "me" answer then has none). */
    public AccessToken(String token, String userId, String userName, String userEmail) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Used by the stand-in LoginManager on login (a token) and logOut (null). */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }

    String getUserEmail() {
        return userEmail;
    }
}
