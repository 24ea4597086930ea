// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IContextManager {
    void setAudioContextInformation(boolean structure, in int[] channels, boolean blocked);
    void setFramebufferContextInformation(in List<Bundle> details, boolean blockingSupport);
    void unregister();
}
