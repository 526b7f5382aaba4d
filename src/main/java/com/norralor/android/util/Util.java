/*
 * Static Android helpers for the soft keyboard, URL and file names, storage-permission probing,
 * video thumbnails, input validation, asset reading, a spinner animation, opening files, domain
 * comparison, comma lists and the device ID. They keep no shared state; openFile calls
 * getExtension, isSameDomain calls getRootDomainUrl, and the read-permission check calls
 * isUriRequiresPermissions.
 */
package com.norralor.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Util {
    /**
     * With no focused view the NullPointerException is caught and logged, and nothing happens.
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

    public static void showSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not made explicitly by the user, and it targets
            // whichever view has focus.
            inputMethodManager.showSoftInput(
                    activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    public static String getExtension(String original_url) {
        if (original_url.contains("?"))
            original_url = original_url.substring(0, original_url.indexOf("?"));
        int lastIndex = original_url.lastIndexOf(".");
        if (lastIndex == -1) return "";
        String ext = original_url.substring(lastIndex + 1);
        if (ext.contains("%")) ext = ext.substring(0, ext.indexOf("%"));
        if (ext.contains("/")) ext = ext.substring(0, ext.indexOf("/"));
        return ext;

    }

    /**
     * Returns the last "/"-separated segment, so a query string stays attached to the name.
     */
    public static String getBaseNameFromUrl(String url) {
        File file = new File(url);
        return file.getName();

    }

    /**
     * Returns true if url is for a local file that requires READ_EXTERNAL_STORAGE permission
     */
    public static boolean isReadExternalStoragePermissionsRequired(@NonNull Context context, @NonNull Uri uri) {
        // The checks short-circuit in order, so the stream probe runs only on API 23 and above
        // while READ_EXTERNAL_STORAGE is not granted.
        return
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && isUriRequiresPermissions(context, uri);
    }


    /**
     * Probes access by opening and closing a stream; any exception, including a missing file or a
     * null stream failing on close, is read as permission needed.
     */
    public static boolean isUriRequiresPermissions(@NonNull Context context, @NonNull Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            stream.close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the Uri of "pickImageResult.jpeg" in the external cache dir, or null if that dir is unavailable.
     */
    public static Uri getCaptureImageOutputUri(@NonNull Context context) {
        Uri outputFileUri = null;
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            outputFileUri = Uri.fromFile(new File(cacheDir.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }

    public static String generatePreview(Context context, Uri videoUri) {
        Bitmap bmThumbnail;
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        mMMR.setDataSource(context, videoUri);

        try {
            bmThumbnail = mMMR.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on both the success and the
                // failure path.
                mMMR.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // No frame could be grabbed.
        if (bmThumbnail == null) return null;

        new File(context.getFilesDir() + "temp").mkdirs();
        String path = context.getFilesDir() + "temp/preview.jpg";

        File imageFile = new File(path);
        // The old preview is deleted first, so each call reuses one fixed file and the newest
        // thumbnail replaces the last.
        if (imageFile.exists()) imageFile.delete();
        try (OutputStream fOut = new FileOutputStream(imageFile)) {
            // compress reports a failed write by returning false.
            if (!bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) return null;
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // null comes back when no frame is grabbed or the JPEG can't be written.
        return imageFile.getAbsolutePath();
    }


    public static boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidUsername(String uname) {
        // The first character must be a lowercase letter or underscore, followed by at least one
        // lowercase letter, digit or underscore, so "a" and "Bob" fail while "_1" passes.
        return uname.matches("[a-z_][a-z0-9_]+");
    }

    public static String readFromAssets(Context context, String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName)));

        // read until end of file
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            // readLine strips line endings and none are added back, so a multi-line asset comes
            // back joined into one line.
            sb.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    public static void startCircleAnimationOn(ImageView ringView) {
        RotateAnimation rotateAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        // The linear interpolator keeps the speed constant; with infinite repeats, one turn about
        // the view's centre takes 1500 ms.
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setDuration(1500);

        ringView.startAnimation(rotateAnim);

    }

    public static void openFile(Context context, File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the name's extension and is null when the extension has no
        // known mapping.
        String mimeType = myMime.getMimeTypeFromExtension(Util.getExtension(file.getName()));
        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        // NEW_TASK lets this start an activity from a Context that is not an Activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application to open this type of file.", Toast.LENGTH_LONG).show();
        }

    }

    public static boolean isValidNumeric(String num) {
        // The * allows zero digits, so an empty string passes, while signs, spaces and decimal
        // points fail.
        final String PATTERN = "^[0-9]*$";
        Pattern pattern = Pattern.compile(PATTERN);
        return pattern.matcher(num).matches();
    }

    public static boolean isSameDomain(String link1, String link2) {
        link1 = link1.toLowerCase();
        link2 = link2.toLowerCase();

        String domain1 = getRootDomainUrl(link1);
        String domain2 = getRootDomainUrl(link2);
        return domain1.equals(domain2);
    }

    private static String getRootDomainUrl(String url) {
        String[] parts = url.split("/");
        String[] hostParts = parts[2].split("\\.");

        int length = hostParts.length;

        String first = hostParts[0];
        int subAdd = first.equals("www") ? 1 : 0;
        if (length - subAdd == 2) return hostParts[length - 2] + "." + hostParts[length - 1];
        if (hostParts[length - 1].length() == 2) //ex: co.uk
            return hostParts[length - 3] + "." + hostParts[length - 2] + "." + hostParts[length - 1];
        return hostParts[length - 2] + "." + hostParts[length - 1];
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " a, ,b," gives [a, b].
     */
    public static ArrayList<String> convertStringToArrayList(String str) {
        ArrayList<String> items = new ArrayList<>();
        String[] parts = str.split(",");
        for (String s : parts) {
            s = s.trim();
            if (!s.isEmpty()) items.add(s);
        }

        return items;
    }


    /**
     * Lint's permission check is suppressed here, so READ_PHONE_STATE must already be granted; a
     * missing TelephonyManager yields null.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getIMEI(Activity activity) {
        TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager != null ? telephonyManager.getDeviceId() : null;
    }
}
