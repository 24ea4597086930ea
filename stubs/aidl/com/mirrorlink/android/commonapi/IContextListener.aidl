// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IContextListener {
    oneway void onFramebufferBlocked(int reason, in Bundle rect);
    oneway void onFramebufferUnblocked();
    oneway void onAudioBlocked(int reason);
    oneway void onAudioUnblocked();
}
