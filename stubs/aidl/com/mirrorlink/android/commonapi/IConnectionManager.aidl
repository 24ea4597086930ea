// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IConnectionManager {
    Bundle getAudioConnections();
    int getRemoteDisplayConnections();
    boolean isMirrorLinkSessionEstablished();
    void unregister();
}
