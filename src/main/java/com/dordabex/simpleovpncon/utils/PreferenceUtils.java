/*
 * Stores a first-run flag under isfirstrun in a private preferences file named private_sp. The
 * flag reads as true until setFirstRun writes a value, and apply saves the write asynchronously.
 */
package com.dordabex.simpleovpncon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class PreferenceUtils {

    public static boolean isFirstRun(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("private_sp",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isfirstrun", true);
    }

    public static void setFirstRun(@NonNull Context context, boolean isFirst) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("private_sp",
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isfirstrun", isFirst).apply();
    }

    private PreferenceUtils() {
    }
}
