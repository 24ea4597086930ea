// Stand-in for HTC's common controls: the alert dialog builder, built on android.app.AlertDialog.
package com.htc.lib1.cc.widget.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds an alert dialog with a title, a message and up to two buttons: a(int, listener) sets the
 * positive button, b(int, listener) the negative one, and a() creates the dialog.
 */
public class a_2 {
    private final AlertDialog.Builder builder;

    public a_2(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Sets the title. */
    public a_2 a(String title) {
        builder.setTitle(title);
        return this;
    }

    /** Sets the message. */
    public a_2 b(String message) {
        builder.setMessage(message);
        return this;
    }

    /** Sets the positive button's text resource and click listener. */
    public a_2 a(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    /** Sets the negative button's text resource and click listener. */
    public a_2 b(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /** Creates the dialog; the caller shows it. */
    public Dialog a() {
        return builder.create();
    }
}
