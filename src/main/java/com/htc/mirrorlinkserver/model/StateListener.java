/*
 * Callback for a state change with a code and an extra value, for one named boolean flag, or for
 * new extras.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Bundle;

public interface StateListener {
    public void onExtrasChanged(Bundle extras);

    public void onFlagChanged(String key, boolean value);

    public void onStateChanged(int state, int code, int extra);
}
