/*
 * Wraps AlertDialog.Builder so callers chain a title, a message, up to three buttons and a cancel
 * action, then show the dialog. Each setter returns the same instance. Each button listener
 * ignores the dialog and button-index arguments and just runs the given Runnable.
 */
package util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A small builder over an AlertDialog whose buttons and cancel run plain Runnables.
 */
public final class AppDialog {
    private final AlertDialog.Builder builder;

    private AppDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static AppDialog create(Context context) {
        return new AppDialog(context);
    }

    public AppDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AppDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public AppDialog setPositiveButton(String label, Runnable action) {
        // As with any AlertDialog button, a click also dismisses the dialog, so the Runnable does
        // not need to.
        builder.setPositiveButton(label, (dialog, which) -> action.run());
        return this;
    }

    public AppDialog setNeutralButton(String label, Runnable action) {
        builder.setNeutralButton(label, (dialog, which) -> action.run());
        return this;
    }

    public AppDialog setNegativeButton(String label, Runnable action) {
        builder.setNegativeButton(label, (dialog, which) -> action.run());
        return this;
    }

    /** Runs when the dialog is cancelled: back, or a touch outside it. */
    public AppDialog setOnCancel(Runnable action) {
        // A button press dismisses the dialog without cancelling it, so this Runnable runs for
        // back or an outside touch but not after a button's own action.
        builder.setOnCancelListener(dialog -> action.run());
        return this;
    }

    public AlertDialog show() {
        // Builder.show() creates the dialog, shows it and returns it, so each call yields a new
        // dialog.
        return builder.show();
    }
}
