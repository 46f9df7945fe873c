package com.altefen.translator.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone does: the activity that the manifest names for an intent.
 */
final class Launch {
    private Launch() {
    }

    static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the activity the manifest declares for launching. The result is null when none
        // is declared.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The app's entry for text shared into it. */
    static Intent shared(String text) {
        // Naming the package keeps the share resolving to this app's own entry.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The manifest decides which activity starts. resolveActivity gives null when nothing
        // matches, and this line then throws.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        Class<T> activity = (Class<T>) Class.forName(name);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main thread until the app's background threads have ended and their posts ran. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Quiet: no thread was alive and then nothing was queued, so none can post any more.
        for (boolean quiet = false; !quiet && System.currentTimeMillis() < end; ) {
            // Workers are recognised only by these thread names. A background thread with any
            // other name is not waited for.
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.isAlive()
                    && (thread.getName().equals("translation") || thread.getName().equals("on-device-translation")
                    || thread.getName().equals("text-recognition")));
            quiet = !working && shadowOf(Looper.getMainLooper()).isIdle();
            // Posts run even on a busy pass, so a worker that waits on the main thread can finish.
            // The 30 s limit stops a hang.
            shadowOf(Looper.getMainLooper()).idle();
            if (working) Thread.sleep(10);
        }
    }
}
