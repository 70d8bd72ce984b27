/*
 * Builds and shows an AlertDialog with one or two buttons through a lazily made shared instance.
 * forward wraps each button's DialogInterface callback: it looks up the pressed Button on the
 * dialog and hands that view to the caller's ClickListener.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Modal message dialogs whose buttons call back with the button's view.
 */
public class DialogHelper {
    private static DialogHelper instance;

    public interface ClickListener {
        void onClick(View v);
    }

    /**
     * Synchronized so that two threads cannot each create an instance on first use.
     */
    public static synchronized DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    public AlertDialog showConfirmDialog(Activity activity, String message, String confirmText, ClickListener confirm) {
        return showDialog(activity, message, confirmText, confirm, null, null);
    }

    /**
     * A dialog that only its buttons close; a null cancelText gives a single button.
     */
    public AlertDialog showDialog(Activity activity, String message, String confirmText, ClickListener confirm,
                                  String cancelText, ClickListener cancel) {
        // Not cancelable, so the back key and touches outside the dialog leave it open.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(confirmText, forward(confirm));
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, forward(cancel));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // Returned so the caller can dismiss the dialog itself.
        return dialog;
    }

    private static DialogInterface.OnClickListener forward(final ClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener still lets the button close the dialog, since AlertDialog
                // buttons dismiss it by default.
                if (listener != null) {
                    // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, the ids that getButton expects.
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
    }
}
