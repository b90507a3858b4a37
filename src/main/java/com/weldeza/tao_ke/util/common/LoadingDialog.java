/*
 * A singleton that tracks at most one dialog. Each create method builds a dialog, dismisses the
 * tracked one, and tracks the new one; showing it is left to the caller. dismiss closes the
 * tracked dialog and forgets it. updateMessage reaches the tracked dialog only when it is the
 * AlertDialog built by createProgressDialog.
 */
package com.weldeza.tao_ke.util.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows one dialog at a time: creating a dialog closes the one before it.
 */
public class LoadingDialog {

    private static final LoadingDialog INSTANCE = new LoadingDialog();

    /**
     * The dialog most recently created here, or null after dismiss.
     */
    private Dialog dialog;

    public static LoadingDialog getInstance() {
        return INSTANCE;
    }

    public Dialog createProgressDialog(Context context, String title, String message) {
        return replace(new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .create());
    }

    /**
     * Changes the message of the progress dialog, if it is the one showing.
     */
    public void updateMessage(String message) {
        // A plain Dialog from createDialog is skipped without notice, and so is the case where
        // nothing is tracked.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(message);
        }
    }

    public Dialog createDialog(Context context, View view, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must run before setContentView, or Android throws because content
        // was already added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        return replace(dialog);
    }

    /**
     * A full-width sheet along the bottom of the screen.
     */
    public Dialog createBottomDialog(Context context, View view) {
        // The sheet is always cancelable, and replace has already made it the tracked dialog.
        Dialog dialog = createDialog(context, view, true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so updateMessage and dismiss then have
        // nothing to act on.
        dialog = null;
    }

    private Dialog replace(Dialog next) {
        // The old dialog is dismissed before the field changes, so the new one is never the one
        // closed.
        dismiss();
        dialog = next;
        return next;
    }
}
