// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import android.os.Bundle;

interface IDataServicesListener {
    oneway void onAvailableServicesChanged(in List<Bundle> services);
    oneway void onRegisterForService(int serviceId, boolean success);
    oneway void onSubscribeResponse(int serviceId, int objectId, boolean success, int size, int interval);
    oneway void onSetDataObjectResponse(int serviceId, int objectId, boolean success);
    oneway void onGetDataObjectResponse(int serviceId, int objectId, boolean success, in Bundle update);
}
