/*
 * Holds the backend base address, the API key and the preference key under which the client secret
 * is stored.
 */
package com.norralor.android;

public class EndPoint {

    public static String API_ENDPOINT = "https://backend.example/api/";

    public static String API_KEY = "YOUR_API_KEY";

    public static String CLIENT_SECRET_PREF_KEY = "API_CLIENT_SECRET";
}
