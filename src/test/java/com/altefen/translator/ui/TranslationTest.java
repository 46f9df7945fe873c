package com.altefen.translator.ui;

import static com.altefen.translator.ui.Launch.settle;
import static com.altefen.translator.ui.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import core.R;
import standin.StandInServer;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    /**
     * The Robolectric application, used here for the clipboard, the shared preferences and Prefs,
     * which the activity updates as well.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // StandInServer.start sets translator.server on every call, even when the server is
        // already running, so this also undoes the unreachable address set in the on-device test.
        StandInServer.start();
    }

    /**
     * Launches a fresh activity and fills the input without translating, so each caller chooses
     * how translation is triggered.
     */
    private MainActivity type(String typed) throws Exception {
        MainActivity activity = Launch.<MainActivity>start(Launch.launcher()).get();
        ((EditText) activity.findViewById(R.id.input)).setText(typed);
        return activity;
    }

    /**
     * Sends only a key-down Enter to the input, then settles so the result can be read.
     */
    private static void enter(MainActivity activity) throws Exception {
        activity.findViewById(R.id.input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    @Test
    public void enterTranslatesInChunksAndShowsTheResultButtons() throws Exception {
        // Adds " мир" until the text is at least 2100 characters: 6 + 4 × 524 = 2102, since 523
        // repeats reach only 2098. However the text is cut, the pieces must rejoin with no space
        // lost or doubled.
        StringBuilder typed = new StringBuilder("Привет");
        while (typed.length() < 2100) typed.append(" мир");
        MainActivity activity = type(typed.toString());
        enter(activity);
        String result = text(activity, R.id.result);
        assertEquals(typed.toString().replace("Привет", "สวัสดี").replace("мир", "โลก"), result);
        for (int id : new int[]{R.id.share_result, R.id.copy_result, R.id.sound1, R.id.sound2}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Russian input in the Russian-to-Thai direction leaves the warning hidden, and the
        // spinner ends INVISIBLE, not GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_sim).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theButtonTranslatesAndEmptyInputDoesNothing() throws Exception {
        // "stop" is not in the word list, so it passes through unchanged.
        MainActivity activity = type("Друг stop");
        activity.findViewById(R.id.favorite).performClick();
        settle();
        assertEquals("เพื่อน stop", text(activity, R.id.result));
        // This is a new activity with empty input: neither Enter nor the button fills the result
        // or leaves the spinner showing.
        activity = type("");
        enter(activity);
        activity.findViewById(R.id.favorite).performClick();
        settle();
        assertEquals("", text(activity, R.id.result));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void textInTheOtherLanguageWarnsAndTheWarningSwaps() throws Exception {
        // Thai typed in the Russian-to-Thai direction shows the warning, whose text ends with the
        // other language's name.
        MainActivity activity = type("สวัสดี โลก");
        enter(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_sim).getVisibility());
        assertTrue(text(activity, R.id.sim_warn).endsWith(" Русский"));
        // Tapping the warning flips the direction to 1, swaps the labels, retranslates the same
        // input Thai to Russian and hides the warning.
        activity.findViewById(R.id.txt_sim).performClick();
        settle();
        assertEquals(1, Prefs.getLangId(context));
        assertEquals("ไทย", text(activity, R.id.lang1));
        assertEquals("Русский", text(activity, R.id.lang2));
        assertEquals("Привет мир", text(activity, R.id.result));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_sim).getVisibility());
    }

    @Test
    public void swapButtonAndLanguageRowFlipTheDirectionAndTranslateAgain() throws Exception {
        // In the Thai-to-Russian direction the Russian word comes back unchanged; tapping the
        // language row flips back to 0 and yields โลก.
        MainActivity activity = type("мир");
        activity.findViewById(R.id.lang_swap).performClick();
        settle();
        assertEquals(1, Prefs.getLangId(context));
        assertEquals("ไทย", text(activity, R.id.lang1));
        assertEquals("мир", text(activity, R.id.result));
        activity.findViewById(R.id.lang_layout).performClick();
        settle();
        assertEquals(0, Prefs.getLangId(context));
        assertEquals("Русский", text(activity, R.id.lang1));
        assertEquals("โลก", text(activity, R.id.result));
    }

    @Test
    public void clearPastesAndTranslatesOnEmptyInputElseClears() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "кошка"));
        MainActivity activity = type("");
        // With the input empty, the clear button pastes the clipboard text and translates it.
        activity.findViewById(R.id.clear_button).performClick();
        settle();
        assertEquals("кошка", text(activity, R.id.input));
        assertEquals("แมว", text(activity, R.id.result));
        // With text present, the same button clears input and result at once, with no settle, and
        // hides the copy button.
        activity.findViewById(R.id.clear_button).performClick();
        assertEquals("", text(activity, R.id.input));
        assertEquals("", text(activity, R.id.result));
        assertEquals(View.GONE, activity.findViewById(R.id.copy_result).getVisibility());
    }

    @Test
    public void copyAndShare() throws Exception {
        MainActivity activity = type("дом");
        enter(activity);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.copy_result).performClick();
        assertEquals("บ้าน", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // copy_input overwrites the copied result with the input.
        activity.findViewById(R.id.copy_input).performClick();
        assertEquals("дом", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.share_result).performClick();
        // Share starts a chooser whose wrapped EXTRA_INTENT carries the result as text/plain.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("บ้าน", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedAndSelectedTextIsTranslatedOnLaunch() throws Exception {
        MainActivity activity = Launch.<MainActivity>start(Launch.shared("Спасибо")).get();
        settle();
        assertEquals("ขอบคุณ", text(activity, R.id.result));
        // A text-selection intent, limited to this app's package, fills the input and translates
        // it on launch.
        Intent selected = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "рыба").setPackage(context.getPackageName());
        activity = Launch.<MainActivity>start(selected).get();
        settle();
        assertEquals("рыба", text(activity, R.id.input));
        assertEquals("ปลา", text(activity, R.id.result));
    }

    @Test
    public void historyListsTranslationsAcrossLaunchesAndTheDrawerClearsIt() throws Exception {
        enter(type("чай"));
        MainActivity activity = type("море");
        enter(activity);
        // The third launch lists both earlier translations newest first, each as input, newline,
        // arrow and result, with a blank line between entries.
        activity = Launch.<MainActivity>start(Launch.launcher()).get();
        assertEquals("море\n→ ทะเล\n\nчай\n→ ชา", text(activity, R.id.history_panel));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_clear_history, 0);
        assertEquals("", text(activity, R.id.history_panel));
        // The next launch is still empty, so the drawer's clearing is stored, not only hidden.
        activity = Launch.<MainActivity>start(Launch.launcher()).get();
        assertEquals("", text(activity, R.id.history_panel));
    }

    @Test
    public void rotationKeepsInputResultDirectionLabelsAndButtons() throws Exception {
        // The controller is kept so the same activity can be recreated as on rotation; the
        // direction is swapped to Thai-to-Russian before Thai is entered.
        ActivityController<MainActivity> controller = Launch.start(Launch.launcher());
        controller.get().findViewById(R.id.lang_swap).performClick();
        ((EditText) controller.get().findViewById(R.id.input)).setText("ขอบคุณ");
        enter(controller.get());
        MainActivity activity = controller.recreate().get();
        assertEquals("ขอบคุณ", text(activity, R.id.input));
        assertEquals("Спасибо", text(activity, R.id.result));
        assertEquals("ไทย", text(activity, R.id.lang1));
        assertEquals("Русский", text(activity, R.id.lang2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.copy_result).getVisibility());
        activity.findViewById(R.id.favorite).performClick();
        settle();
        assertEquals("Спасибо", text(activity, R.id.result));
    }

    @Test
    public void theOnDeviceTranslatorAnswersWhenTheServerGivesNothing() throws Exception {
        System.setProperty("translator.server", "http://127.0.0.1:9");
        MainActivity activity = type("хлеб");
        enter(activity);
        assertEquals("", text(activity, R.id.result));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_translate", true).apply();
        enter(activity);
        assertEquals("ขนมปัง", text(activity, R.id.result));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_result).getVisibility());
    }
}
