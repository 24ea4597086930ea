// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IDisplayListener {
    oneway void onDisplayConfigurationChanged(in Bundle displayConfiguration);
    oneway void onPixelFormatChanged(in Bundle pixelFormat);
}
