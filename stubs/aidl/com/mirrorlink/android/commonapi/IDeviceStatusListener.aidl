// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

interface IDeviceStatusListener {
    oneway void onDriveModeChange(boolean driveMode);
    oneway void onNightModeChanged(boolean nightMode);
    oneway void onMicrophoneStatusChanged(boolean micInput);
}
