/*
 * Keeps at most one progress dialog in two static fields: the dialog and the context it was shown
 * in. show keeps a dialog that is already showing for the same context and replaces one owned by
 * any other; dismiss closes the dialog and forgets both fields.
 */
package com.pelritix.ride.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.pelritix.ride.R;

/**
 * One modal progress dialog shown while a server call runs. Repeated shows keep the one dialog;
 * dismiss is safe when nothing is shown.
 */
public class RequestDialog {

    private static Dialog dialog;
    private static Context owner;

    public static void show(Context context) {
        // A finishing activity can no longer show a window, so nothing is shown.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing() && owner == context) {
            return;
        }
        // Closes any dialog left over from another context, or one no longer showing, before
        // building the new one.
        dismiss(owner);
        try {
            dialog = new Dialog(context, R.style.myDialog);
            dialog.setContentView(R.layout.request_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            owner = context;
        } catch (RuntimeException e) {
            dialog = null;
            owner = null;
        }
    }

    public static void dismiss(Context context) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException ignored) {
        }
        // Cleared even when dismiss threw, so a later show never reuses a broken dialog.
        dialog = null;
        owner = null;
    }
}
