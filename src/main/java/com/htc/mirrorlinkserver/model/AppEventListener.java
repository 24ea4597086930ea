/*
 * Callback for app events. It receives either a whole list of app bundles or one app's active
 * state, identified by name and numeric id, with an optional status, extras, or width and height.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Bundle;

import java.util.List;

public interface AppEventListener {
    public void notifyAppList(List<Bundle> bundles);

    public void notifyAppState(String appName, int appId, boolean active);

    public void notifyAppUpdate(String appName, int appId, int status, boolean active);

    public void notifyAppUpdateExtras(String appName, int appId, int status, boolean active, Bundle extras);

    public void notifyAppUpdateSize(String appName, int appId, int status, boolean active, int width, int height);
}
