/*
 * Builds and shows an alert with a fixed title, the given message and one or two buttons. Click
 * handlers record the pressed button in the static dialogResult and open a ConditionVariable. The
 * overloads all funnel into the array form: no buttons gives a single OK button, and two labels
 * give a positive and a negative button.
 */
package service.connector.galtatra.ru.connectorservice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ru.galtatra.util.Utils;

public class Dialogs {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Static and shared by every call: -1 before any click, 0 for the positive button, 1 for the
     * negative.
     */
    static int dialogResult;

    public static int downloadDialog(Context context, String messageDial) {
        return downloadDialog(context, messageDial, null);
    }

    public static int downloadDialog(Context context, String messageDial, String positiveButton, String negativeButton) {
        return downloadDialog(context, messageDial, new String[]{positiveButton, negativeButton});
    }

    public static int downloadDialog(Context context, String messageDial, String[] buttons) {

        ConditionVariable cv = new ConditionVariable();
        // Reset for each dialog, so a result from an earlier dialog is not carried over.
        dialogResult = -1;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getString(R.string.string_downloadDialogTitle));
        alertBuilder.setMessage(messageDial);
        alertBuilder.setCancelable(true);
        // Single-button dialogs also have their message written to the log.
        if(buttons == null || buttons.length == 1) {
            Log.i(LOG_TAG, messageDial);
        }

        // The label falls back to the platform OK string when the array is null or its first entry
        // is empty; for example {null, "No"} shows OK and No.
        alertBuilder.setPositiveButton(buttons == null || Utils.isNullOrEmpty(buttons[0]) ? context.getString(android.R.string.ok) : buttons[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialogResult = 0;
                        cv.open();
                    }
                });

        // The negative button appears only with at least two entries; an empty second entry falls
        // back to the platform Cancel string.
        if (buttons != null && buttons.length > 1) {
            alertBuilder.setNegativeButton(Utils.isNullOrEmpty(buttons[1]) ? context.getString(android.R.string.cancel) : buttons[1],
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialogResult = 1;
                            cv.open();
                        }
                    });
        }

        alertBuilder.show();
        return dialogResult;
    }

}
