package service;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The finished translations, newest first, shown in a TextView and kept in the app's preferences
 * across launches.
 */
public class HistoryPanel {
    private static final String KEY = "history";

    private final SharedPreferences prefs;
    private final TextView view;
    private final List<String> entries = new ArrayList<>();

    public HistoryPanel(Activity activity, TextView view) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.view = view;
        try {
            // The entries are stored as a JSON array of strings. Unreadable stored data starts the
            // list empty instead of failing the screen.
            JSONArray stored = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) entries.add(stored.getString(i));
        } catch (JSONException e) {
            entries.clear();
        }
        show();
    }

    /** Puts a finished translation on top; one with no result is left out. */
    public void add(String input, String result) {
        if (result.isEmpty()) return;
        // Index 0 keeps the newest first. An entry shows the input and the result on two lines.
        entries.add(0, input + "\n→ " + result);
        save();
    }

    public void clear() {
        entries.clear();
        save();
    }

    private void save() {
        // apply() writes in the background. The view is refreshed from the list in memory.
        prefs.edit().putString(KEY, new JSONArray(entries).toString()).apply();
        show();
    }

    private void show() {
        view.setText(TextUtils.join("\n\n", entries));
    }
}
