package B2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import standin.WordList;

/**
 * Stand-in for the on-device translator (an outside library that can't be had here): it
 * translates word by word with the same word list as the translation server stand-in.
 */
public class e_2 {
    private final g_2 options;

    private e_2(g_2 options) {
        this.options = options;
    }

    /** The translator for the options' languages. */
    public static e_2 a(g_2 options) {
        return new e_2(options);
    }

    /** Translates the text in the background. */
    public Task<String> n(String text) {
        TaskCompletionSource<String> translation = new TaskCompletionSource<>();
        new Thread(() -> translation.setResult(WordList.translate(text, options.source, options.target)),
                "on-device-translation").start();
        return translation.getTask();
    }
}
