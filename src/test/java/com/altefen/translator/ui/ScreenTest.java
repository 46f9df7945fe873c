/*
 * Checks the main screen's start-up and navigation under Robolectric: the stored direction and
 * settings applied at launch, the launch count, the rating and promo dialogs across launches, the
 * drawer's entries and back handling. Preferences persist within a test, so each launch sees what
 * earlier launches and dialog answers stored. Dialogs are detected by comparing ShadowDialog's
 * list of shown dialogs before and after a launch.
 */
package com.altefen.translator.ui;

import static com.altefen.translator.ui.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import core.R;
import util.AppUsageTracker;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The application context; its default preferences are the ones the activities read and write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static MainActivity launch() throws Exception {
        return Launch.<MainActivity>start(Launch.launcher()).get();
    }

    /** The dialog this launch showed, or null. */
    private static AlertDialog launchForDialog() throws Exception {
        // Idle first, so a dialog posted by an earlier launch is already counted in before and not
        // taken for this launch's.
        shadowOf(Looper.getMainLooper()).idle();
        int before = ShadowDialog.getShownDialogs().size();
        launch();
        // An unchanged count means this launch showed no dialog.
        return ShadowDialog.getShownDialogs().size() == before ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsTheStoredDirectionAndAppliesTheSettings() throws Exception {
        MainActivity activity = launch();
        // Direction 0 is the default, so Russian is the source on the left and Thai the target.
        assertEquals("Русский", text(activity, R.id.lang1));
        assertEquals("ไทย", text(activity, R.id.lang2));
        // The clock moves 300 ms before focus is checked, so a focus request posted with a delay
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.findViewById(R.id.input).hasFocus());
        // The first launch in a fresh test leaves the counter at 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt(AppUsageTracker.LAUNCH_COUNT, 0));

        // Storing direction 1 before the next launch must swap the two labels.
        Prefs.setLangId(context, 1);
        activity = launch();
        assertEquals("ไทย", text(activity, R.id.lang1));
        assertEquals("Русский", text(activity, R.id.lang2));
    }

    @Test
    public void aTextSizeSetOnTheSettingsScreenAppliesOnTheNextStart() throws Exception {
        SettingsActivity settings = Launch.<SettingsActivity>start(new Intent(context, SettingsActivity.class)).get();
        SettingsActivity.SettingsFragment screen = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SeekBarPreference) screen.findPreference("text_size")).setValue(26);
        // Setting the preference stored 26 under text_size, and this launch reads it.
        EditText input = launch().findViewById(R.id.input);
        // getTextSize returns pixels, so 26 sp is converted with the display metrics before
        // comparing.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26,
                context.getResources().getDisplayMetrics()), input.getTextSize(), 0.01);
    }

    @Test
    public void laterKeepsTheRatingDialogAwayOnTheNextLaunch() throws Exception {
        // The first launch of a test shows the rating dialog. The neutral button postpones it, so
        // the next launch shows none.
        AlertDialog rating = launchForDialog();
        assertTrue(rating.isShowing());
        rating.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(launchForDialog());
    }

    @Test
    public void neverBringsThePromoWhichCancelEnds() throws Exception {
        // The negative button marks the rating done. The next launch then shows the promo, and
        // cancelling it marks the prompt shown, so a third launch shows no dialog.
        launchForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Dialog promo = launchForDialog();
        promo.cancel();
        assertNull(launchForDialog());
    }

    @Test
    public void rateNowOpensTheStoreThenThePromoButtonOpensTheListing() throws Exception {
        // The positive button opens the app's own store listing after the looper idles, and counts
        // as done, so the next launch brings the promo.
        launchForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.altefen.translator", store.getDataString());
        AlertDialog promo = launchForDialog();
        // The promo's positive button opens the listing of the other app. After that, no further
        // launch shows a dialog.
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getDataString().endsWith("?id=com.altefen.alles"));
        assertNull(launchForDialog());
    }

    @Test
    public void drawerEntriesStartTheirIntents() throws Exception {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs each entry's handler as a tap would. Each entry starts one
        // activity, which getNextStartedActivity takes off the recorded list in order.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("market://details?id=com.altefen.translator", shadowOf(activity).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_other_app, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("?id=com.altefen.alles"));
        nav.getMenu().performIdentifierAction(R.id.nav_link, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.link_url), link.getDataString());
    }

    @Test
    public void backClosesAnOpenDrawerElseFinishes() throws Exception {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening and closing without animation changes the drawer state at once. Back must close
        // an open drawer and only finish the activity once the drawer is closed.
        drawer.openDrawer(GravityCompat.START, false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
