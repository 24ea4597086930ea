/*
 * Callback that receives one Bundle each time one arrives.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Bundle;

public interface BundleCallback {
    public void onBundleReceived(Bundle bundle);
}
