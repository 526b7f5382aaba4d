/*
 * Loads two asset typefaces lazily and caches each in a static field, so after the first load the
 * cached face is reused. Every loadFont and loadBoldFont call is routed to loadSecondaryFont, so
 * TextViews get the secondary face; the default face is only handed out by loadDefaultFont.
 */
package com.norralor.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class Font {

    private static Typeface defaultTypeface;
    private static Typeface secondaryTypeface;

    public static Typeface loadDefaultFont(Context context) {
        if (defaultTypeface == null) {
            defaultTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Freight Sans Medium.otf");
        }

        return defaultTypeface;
    }

    public static void loadFont(TextView textView, boolean isBold) {
        loadSecondaryFont(textView, isBold);
    }


    public static void loadSecondaryFont(TextView textView, boolean isBold) {
        if (secondaryTypeface == null) {
            secondaryTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/Apercu.ttf");
        }

        if (isBold) {
            // Passing Typeface.BOLD asks Android for a bold style of the cached face, which it
            // synthesises when the face has no bold variant.
            textView.setTypeface(secondaryTypeface, Typeface.BOLD); // 0 : Typeface.NORMAL, 1: Typeface.BOLD, 2: Typeface.ITALIC
        } else {
            textView.setTypeface(secondaryTypeface);
        }
    }


    public static void loadSecondaryFont(TextView textView) {
        loadSecondaryFont(textView, false);
    }

    public static void loadFont(TextView textView) {
        loadFont(textView, false);
    }

    public static void loadBoldFont(TextView textView) {
        loadFont(textView, true);
    }
}
