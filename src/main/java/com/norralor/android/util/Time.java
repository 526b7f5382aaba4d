/*
 * Static helpers that turn epoch seconds into display strings, convert unit names and second
 * counts back and forth, and parse date text into epoch seconds. Timestamps are seconds: the
 * current time is Date().getTime() divided by 1000, and stored values are multiplied by 1000
 * before building a Date. SimpleDateFormat uses the device's default locale and time zone, so
 * output varies by device.
 */
package com.norralor.android.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Time {


    /**
     * Cuts the response down to the span from the first "{" to the last "}", dropping text around
     * the JSON object; for example x{"a":1}y becomes {"a":1}.
     */
    public static String jsonPrepare(String response) throws IOException {
        if (response == null) throw new IOException("Invalid JSON String");
        int firstBrac = response.indexOf("{");
        int lastBrac = response.lastIndexOf("}");
        return response.substring(firstBrac, lastBrac + 1);

    }

    /**
     * getCurrentFocus() is null when no view has focus; the resulting NullPointerException is
     * caught and logged, and the call then does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each branch tests the elapsed seconds against an inclusive upper bound, in rising order, so
     * the first bound that fits wins. Integer division truncates: 7199 seconds gives 7199/3600 = 1
     * and "1hr", and exactly 3600 seconds still falls in the minutes branch as "60min".
     */
    public static String getRelativeTime(long msgTime) {
        long timestamp = new Date().getTime() / 1000;
        String timeUnit = "";

        long timeDiff = timestamp - msgTime;

        if (timeDiff < 0) {
            timeUnit = "in Future";
        } else if (timeDiff <= 60) {
            timeUnit = "now";
        } else if (timeDiff <= 60 * 60) { //less than an hour
            timeUnit = (timeDiff) / 60 + "min";
        } else if (timeDiff <= 60 * 60 * 24) {//less than a day
            long hr = timeDiff / 3600;
            timeUnit = hr + ((hr == 1) ? "hr" : "hrs");
        } else if (timeDiff <= 60 * 60 * 24 * 2) { //less than 2 days
            timeUnit = "Yesterday";
        } else if (timeDiff <= 60 * 60 * 24 * 6) {
            long day = timeDiff / (3600 * 24);
            timeUnit = day + ((day == 1) ? "day" : "days");
        } else if (timeDiff <= 60 * 60 * 24 * 7) { //less than a week
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("E dd");
            timeUnit = format.format(date);
        } else if (timeDiff <= 60 * 60 * 24 * 365) { //less than a year
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
            timeUnit = format.format(date);
        } else {
            // More than a year
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            timeUnit = format.format(date);
        }

        return timeUnit;
    }

    /**
     * Same thresholds as getRelativeTime with "ago" wording, but with no weekday branch, so day
     * counts run up to 7 days; 90 seconds gives 90/60 = 1 and "1 mins ago".
     */
    public static String getRelativeTimeAgo(long msgTime) {
        long timestamp = new Date().getTime() / 1000;
        String timeUnit = "";

        long timeDiff = timestamp - msgTime;

        if (timeDiff < 0) {
            timeUnit = "in Future";
        } else if (timeDiff <= 60) {
            timeUnit = "now";
        } else if (timeDiff <= 60 * 60) { //less than an hour
            timeUnit = (timeDiff) / 60 + " mins ago";
        } else if (timeDiff <= 60 * 60 * 24) {//less than a day
            long hr = timeDiff / 3600;
            timeUnit = hr + ((hr == 1) ? " hour ago" : " hours ago");
        } else if (timeDiff <= 60 * 60 * 24 * 2) { //less than 2 days
            timeUnit = "Yesterday";
        } else if (timeDiff <= 60 * 60 * 24 * 7) { //less than a week
            long day = timeDiff / (3600 * 24);
            timeUnit = day + ((day == 1) ? " day ago" : " days ago");
        } else if (timeDiff <= 60 * 60 * 24 * 365) { //less than a year
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
            timeUnit = format.format(date);
        } else {
            // More than a year
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            timeUnit = format.format(date);
        }

        return timeUnit;
    }


    /**
     * Formats a length of time in seconds, not a timestamp. 5400 gives 5400/3600 = 1 and "1 hrs",
     * 200000 gives 2 and "2 days", and a negative value lands in the first branch, so -5 gives
     * "-5secs".
     */
    public static String getDiff(long timeDiff) {

        String timeUnit;


        if (timeDiff <= 60) {
            timeUnit = timeDiff + "secs";
        } else if (timeDiff <= 60 * 60) { //less than an hour
            timeUnit = (timeDiff) / 60 + " mins";
        } else if (timeDiff <= 60 * 60 * 24) {//less than a day
            long hr = timeDiff / 3600;
            timeUnit = hr + " hrs";
        } else {
            long day = timeDiff / (3600 * 24);
            timeUnit = day + " days";
        }

        return timeUnit;
    }


    /**
     * Shows the date only, adding the year once the time is 350 days or more in the past; future
     * times give a negative difference and get no year.
     */
    public static String getAbsoluteDay(long msgTime) {
        String timeUnit = "";

        long timeDiff = new Date().getTime() / 1000 - msgTime;

        if (timeDiff < 60 * 60 * 24 * 350) { //less than a year
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
            timeUnit = format.format(date);

        } else {
            // More than a year
            Date date = new Date(msgTime * 1000);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            timeUnit = format.format(date);
        }

        return timeUnit;
    }

    public static String getAbsoluteTime(long msgTime) {
        String timeUnit = "";

        Date date = new Date(msgTime * 1000);
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, HH:mm");
        timeUnit = format.format(date);

        return timeUnit;
    }

    /**
     * Maps a unit name to its length in seconds, ignoring case; a name not in the switch leaves
     * unit at 1 and counts as one second, and a null name throws at toLowerCase.
     */
    public static long getUnitInSeconds(String rem_time_unit) {
        int unit = 1; // 1:sec, 2:min, 3:hour, 4:day, 5:week, 6:month

        String rem_time_unit_lower = rem_time_unit.toLowerCase();
        switch (rem_time_unit_lower) {
            case "sec":
            case "secs":
                unit = 1;
                break;
            case "min":
            case "mins":
                unit = 2;
                break;
            case "hour":
            case "hours":
                unit = 3;
                break;
            case "day":
            case "days":
                unit = 4;
                break;
            case "week":
            case "weeks":
                unit = 5;
                break;
            case "month":
            case "months":
                unit = 6;
                break;
        }

        // The factors build on each other: a day is 60*60*24 = 86400, a week is 86400*7 = 604800,
        // and a month is a fixed 30 days, 2592000.
        long time_in_seconds = 1;
        if (unit > 1) time_in_seconds *= 60; //min
        if (unit > 2) time_in_seconds *= 60; //hour
        if (unit > 3) time_in_seconds *= 24; //day
        if (unit == 5) time_in_seconds *= 7; //week
        if (unit == 6) time_in_seconds *= 30; //month

        return time_in_seconds;
    }

    /**
     * Picks the largest unit that divides the seconds exactly: months of 30 days, then weeks, else
     * whole days with any remainder truncated. 1209600 is no multiple of 2592000 but is 2*604800,
     * so it gives "2 weeks"; 0 divides by anything and gives "0 months".
     */
    public static String getTimeFromUnit(long total_seconds) {
        String time_str = "";

        if (total_seconds % (60 * 60 * 24 * 30) == 0) {
            long months = total_seconds / (60 * 60 * 24 * 30);
            time_str = (months == 1) ? months + " month" : months + " months";
        } else if (total_seconds % (60 * 60 * 24 * 7) == 0) {
            long weeks = total_seconds / (60 * 60 * 24 * 7);
            time_str = (weeks == 1) ? weeks + " week" : weeks + " weeks";
        } else {
            long days = total_seconds / (60 * 60 * 24);
            time_str = (days == 1) ? "1 day" : days + " days";
        }

        return time_str;
    }

    /**
     * Uses the same unit choice as getTimeFromUnit, split into the count as a string followed by a
     * capitalised plural label, so 604800 gives ["1", "Weeks"].
     */
    public static ArrayList<String> getTimeArrayFromUnit(long total_seconds) {
        ArrayList<String> time_array = new ArrayList<>();

        if (total_seconds % (60 * 60 * 24 * 30) == 0) {
            time_array.add(String.valueOf(total_seconds / (60 * 60 * 24 * 30)));
            time_array.add("Months");
        } else if (total_seconds % (60 * 60 * 24 * 7) == 0) {
            time_array.add(String.valueOf(total_seconds / (60 * 60 * 24 * 7)));
            time_array.add("Weeks");
        } else {
            long days = total_seconds / (60 * 60 * 24);
            if (days == 1) time_array.add(String.valueOf(1));
            else time_array.add(String.valueOf(days));
            time_array.add("Days");
        }

        return time_array;
    }

    public static long getCurrentTimeStamp() {
        return new Date().getTime() / 1000;
    }

    public static long convertMySQLTimeToTimestamp(String mysql_date) {
        return convertToTimestamp(mysql_date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Parses in the default time zone and returns epoch seconds, or -1 when the text doesn't match
     * the pattern.
     */
    public static long convertToTimestamp(String date, String dateFormat) {
        SimpleDateFormat date_format = new SimpleDateFormat(dateFormat);
        try {
            Date date_obj = date_format.parse(date);
            return date_obj.getTime() / 1000;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 3725 gives "1:02:05", 3605 gives "1:00:05", 65 gives "01:05" and 5 gives "00:05"; hours are
     * not zero-padded.
     */
    public static String secondsToDuration(long seconds) {

        String duration = "";
        // 3599 is the largest value with no hour part, so 3600 and up get an "H:" prefix and keep
        // only the remainder below an hour.
        if (seconds > 3599) {
            long hours = seconds / (3600);
            duration = hours + ":";
            seconds = seconds % (3600);
        }
        // With hours shown, the minutes part is always shown, even when it is 0.
        if (seconds > 59 || !duration.isEmpty()) {
            long minutes = seconds / 60;
            String w = (minutes >= 10) ? String.valueOf(minutes) : "0" + minutes;
            duration += w + ":";
            seconds = seconds % (60);
        }

        String w = (seconds >= 10) ? String.valueOf(seconds) : "0" + seconds;
        if (duration.isEmpty()) duration = "00:";
        duration += w;
        return duration;
    }



}
