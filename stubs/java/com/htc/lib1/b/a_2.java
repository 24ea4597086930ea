// Stand-in for HTC's common controls: the data-connection consent check and consent view.
package com.htc.lib1.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.htc.lib1.strings.TextInfo;
import com.htc.lib1.strings.ValueListener;

/**
 * Asks the user to consent to the data connection. The consent is recorded by the app as the
 * preference connected_ml_client_once; while it is not set, the consent is still to be asked.
 */
public class a_2 {
    /** Value passed to the listener when the user allows the data connection. */
    private static final int ALLOW = 1;
    /** Value passed to the listener when the user refuses or cancels the consent view. */
    private static final int DENY = 0;

    private static final String MESSAGE = "MirrorLink uses the data connection to check the"
            + " certificates of MirrorLink apps with the certification server. Data charges may"
            + " apply. Allow the data connection?";

    /** Returns whether the data-connection consent is still to be asked. */
    public static boolean a(Context context) {
        return !context.getSharedPreferences("com.htc.mirrorlinkserver", Context.MODE_PRIVATE)
                .getBoolean("connected_ml_client_once", false);
    }

    /**
     * Shows the consent view over the activity, titled with the label of info. The listener gets
     * 1 when the user allows, 0 when the user refuses or cancels.
     */
    public static void a(Activity activity, final ValueListener listener, TextInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle(info.label)
                .setMessage(MESSAGE)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onValue(ALLOW);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onValue(DENY);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onValue(DENY);
                    }
                })
                .show();
    }
}
