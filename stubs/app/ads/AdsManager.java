package app.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad, and takes the activity's
 * lifecycle and user-action calls without doing anything.
 */
public class AdsManager {

    public AdsManager(Activity activity, FrameLayout container) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onThemeChanged() {
    }

    public void onUserAction() {
    }
}
