// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

interface IDeviceStatusManager {
    boolean isInDriveMode();
    boolean isInNightMode();
    boolean isMicrophoneOn();
    boolean setMicrophoneOpen(boolean txEnable, boolean txMode);
    void unregister();
}
