// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface INotificationListener {
    oneway void onNotificationEnabledChanged(boolean notificationEnabled);
    oneway void onNotificationConfigurationChanged(in Bundle notificationConfiguration);
    oneway void onNotificationActionReceived(int actionId, int value);
}
