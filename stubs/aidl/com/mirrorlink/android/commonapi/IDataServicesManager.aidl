// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IDataServicesManager {
    List<Bundle> getAvailableServices();
    void getObject(int id, int obj);
    void registerToService(int id, int seq, int object);
    void setObject(int id, int seq, in Bundle update);
    void subscribeObject(int id, int obj);
    void unregister();
    void unregisterFromService(int id);
    void unsubscribeObject(int id, int obj);
}
