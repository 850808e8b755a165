package com.vv.nepalisong.util;

import android.content.Context;

public class Util {
    private static final String PREFERENCES = "nepalisong";
    private static final String USER_ID = "userid";

    /**
     * The user id the server gave this device, or "" while none is stored.
     */
    public static String getUserId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(USER_ID, "");
    }

    public static void setUserId(Context context, String userId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(USER_ID, userId).apply();
    }
}
