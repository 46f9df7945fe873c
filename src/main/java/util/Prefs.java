package util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import core.R;

/**
 * The app's stored state and settings, one key each, in the default SharedPreferences. The
 * settings keys are the ones that res/xml/preferences.xml edits on the settings screen.
 */
public final class Prefs {
    private static final String LANG_ID = "lang_id";
    private static final String RATING_DONE = "rating_done";
    private static final String RATING_PROMPT_SHOWN = "rating_prompt_shown";
    private static final String RATING_POSTPONE_UNTIL = "rating_postpone_until";
    private static final String TEXT_SIZE = "text_size";
    private static final String FOCUS_INPUT = "focus_input";
    private static final String AUTO_TRANSLATE = "auto_translate";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Puts the settings screen's defaults in place where nothing is stored yet. */
    public static void initPrefs(Context context) {
        // With false, the XML defaults are applied only on the first call. Stored values are never
        // overwritten either way.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    /** 0 translates Russian to Thai, 1 Thai to Russian. */
    public static int getLangId(Context context) {
        // When nothing is stored this is 0, Russian to Thai.
        return prefs(context).getInt(LANG_ID, 0);
    }

    public static void setLangId(Context context, int langId) {
        prefs(context).edit().putInt(LANG_ID, langId).apply();
    }

    public static int getOtherLang(int langId) {
        // Every value but 0 maps to 0, so only 0 and 1 round-trip.
        return langId == 0 ? 1 : 0;
    }

    /** Both languages of the app, Russian (0) and Thai (1), are spoken. */
    public static boolean isSpeechSupported(int langId) {
        return langId == 0 || langId == 1;
    }

    /** Set once the rating dialog was answered with "never" or "rate now". */
    public static boolean isRatingDone(Context context) {
        return prefs(context).getBoolean(RATING_DONE, false);
    }

    public static void setRatingDone(Context context, boolean done) {
        prefs(context).edit().putBoolean(RATING_DONE, done).apply();
    }

    /** Set once the promo prompt was followed or cancelled. */
    public static boolean isRatingPromptShown(Context context) {
        return prefs(context).getBoolean(RATING_PROMPT_SHOWN, false);
    }

    public static void setRatingPromptShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(RATING_PROMPT_SHOWN, shown).apply();
    }

    /** Seconds since the epoch before which the rating dialog stays away. */
    public static long getRatingPostponeUntil(Context context) {
        // With 0 stored, or nothing, the moment has passed, so the dialog is not held back.
        return prefs(context).getLong(RATING_POSTPONE_UNTIL, 0);
    }

    public static void setRatingPostponeUntil(Context context, long seconds) {
        prefs(context).edit().putLong(RATING_POSTPONE_UNTIL, seconds).apply();
    }

    /** Text size of the input and the result, in sp. */
    public static int getTextSize(Context context) {
        // The fallbacks in these getters matter only before initPrefs() has stored the XML
        // defaults. The value must be stored as an int, or getInt throws ClassCastException.
        return prefs(context).getInt(TEXT_SIZE, 18);
    }

    public static boolean shouldFocusInput(Context context) {
        return prefs(context).getBoolean(FOCUS_INPUT, true);
    }

    /** Whether the on-device translator answers when the online service gives nothing back. */
    public static boolean isAutoTranslateEnabled(Context context) {
        // This is off unless the settings screen or its XML default turns it on.
        return prefs(context).getBoolean(AUTO_TRANSLATE, false);
    }
}
