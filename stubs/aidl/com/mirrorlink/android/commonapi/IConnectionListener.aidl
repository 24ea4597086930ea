// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IConnectionListener {
    oneway void onRemoteDisplayConnectionChanged(int state);
    oneway void onAudioConnectionsChanged(in Bundle audioConnections);
    oneway void onMirrorLinkSessionChanged(boolean established);
}
