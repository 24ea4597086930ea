// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IEventMappingListener {
    oneway void onEventConfigurationChanged(in Bundle eventConfiguration);
    oneway void onEventMappingChanged(in Bundle eventMapping);
}
