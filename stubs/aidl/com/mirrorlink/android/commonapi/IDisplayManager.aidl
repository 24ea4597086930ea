// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IDisplayManager {
    Bundle getClientPixelFormat();
    Bundle getDisplayConfiguration();
    void unregister();
}
