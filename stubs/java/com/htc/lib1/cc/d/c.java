// Stand-in for HTC's common controls: applies the common controls' theme to an activity.
package com.htc.lib1.cc.d;

import android.app.Activity;

/**
 * Sets up an activity's look for the common controls, so that the dialogs it shows later take
 * the theme given here.
 */
public class c {
    /**
     * Applies the theme resource to the activity; 0 selects the device default theme.
     */
    public static void a(Activity activity, int theme) {
        activity.setTheme(theme != 0 ? theme : android.R.style.Theme_DeviceDefault);
    }
}
