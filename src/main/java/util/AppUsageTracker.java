package util;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Records each launch of the app as a count in its preferences.
 */
public class AppUsageTracker {
    public static final String LAUNCH_COUNT = "launch_count";

    public AppUsageTracker(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The count starts from 0, so the first launch stores 1.
        prefs.edit().putInt(LAUNCH_COUNT, prefs.getInt(LAUNCH_COUNT, 0) + 1).apply();
    }
}
