// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface ICertificationManager {
    Bundle getApplicationCertificationInformation(String key);
    Bundle getApplicationCertificationStatus();
    String getApplicationCertifyingEntities();
    void unregister();
}
