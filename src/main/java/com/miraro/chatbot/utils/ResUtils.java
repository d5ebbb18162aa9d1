/*
 * Resources helpers that switch a context's locale and find a resource id by type and name at run
 * time.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class ResUtils {

    public static void setLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // A resource's id by its name; type "" is "id".
    public static int getId(Context context, String type, String name) {
        // getIdentifier gives 0 when no resource matches; ChatTest.view, for example, passes type
        // "" and so searches ids.
        return context.getResources().getIdentifier(name, type.isEmpty() ? "id" : type, context.getPackageName());
    }
}
