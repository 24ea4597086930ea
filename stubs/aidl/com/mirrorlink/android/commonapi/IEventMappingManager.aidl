// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IEventMappingManager {
    Bundle getEventConfiguration();
    List<Bundle> getEventMappings();
    void unregister();
}
