package service.connector.galtatra.ru.connectorservice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ru.galtatra.util.Utils;

public class Dialogs {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    static int dialogResult;

    public static int downloadDialog(Context context, String messageDial) {
        return downloadDialog(context, messageDial, null);
    }

    public static int downloadDialog(Context context, String messageDial, String positiveButton, String negativeButton) {
        return downloadDialog(context, messageDial, new String[]{positiveButton, negativeButton});
    }

    public static int downloadDialog(Context context, String messageDial, String[] buttons) {

        ConditionVariable cv = new ConditionVariable();
        dialogResult = -1;
        AlertDialog.Builder alter_bild = new AlertDialog.Builder(context);
        alter_bild.setTitle(context.getString(R.string.string_downloadDialogTitle));
        alter_bild.setMessage(messageDial);
        alter_bild.setCancelable(true);
        if(buttons == null || buttons.length == 1) {
            Log.i(LOG_TAG, messageDial);
        }

        alter_bild.setPositiveButton(buttons == null || Utils.isNullOrEmpty(buttons[0]) ? context.getString(android.R.string.ok) : buttons[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialogResult = 0;
                        cv.open();
                    }
                });

        if (buttons != null && buttons.length > 1) {
            alter_bild.setNegativeButton(Utils.isNullOrEmpty(buttons[1]) ? context.getString(android.R.string.cancel) : buttons[1],
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialogResult = 1;
                            cv.open();
                        }
                    });
        }

        alter_bild.show();
        return dialogResult;
    }

}
