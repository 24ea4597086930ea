// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.net.Uri;
import android.os.Bundle;

interface INotificationManager {
    boolean cancelNotification(int vncID);
    Bundle getNotificationConfiguration();
    boolean getNotificationEnabled();
    int sendClientNotification(String tickerText, String titleText, in Uri uri, in List<Bundle> packageNames);
    int sendVncNotification();
    void setNotificationSupported(boolean enabled);
    void unregister();
}
