// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

import com.mirrorlink.android.commonapi.ICertificationListener;
import com.mirrorlink.android.commonapi.ICertificationManager;
import com.mirrorlink.android.commonapi.IConnectionListener;
import com.mirrorlink.android.commonapi.IConnectionManager;
import com.mirrorlink.android.commonapi.IContextListener;
import com.mirrorlink.android.commonapi.IContextManager;
import com.mirrorlink.android.commonapi.IDataServicesListener;
import com.mirrorlink.android.commonapi.IDataServicesManager;
import com.mirrorlink.android.commonapi.IDeviceInfoListener;
import com.mirrorlink.android.commonapi.IDeviceInfoManager;
import com.mirrorlink.android.commonapi.IDeviceStatusListener;
import com.mirrorlink.android.commonapi.IDeviceStatusManager;
import com.mirrorlink.android.commonapi.IDisplayListener;
import com.mirrorlink.android.commonapi.IDisplayManager;
import com.mirrorlink.android.commonapi.IEventMappingListener;
import com.mirrorlink.android.commonapi.IEventMappingManager;
import com.mirrorlink.android.commonapi.INotificationListener;
import com.mirrorlink.android.commonapi.INotificationManager;

interface ICommonAPIService {
    int getCommonAPIServiceApiLevel();
    void applicationStarted(String pkgName, int apiLevel);
    void applicationStopping(String packageName);
    ICertificationManager getCertificationManager(String packageName, ICertificationListener listener);
    IConnectionManager getConnectionManager(String packageName, IConnectionListener listener);
    IContextManager getContextManager(String packageName, IContextListener listener);
    IDataServicesManager getDataServicesManager(String packageName, IDataServicesListener listener);
    IDeviceInfoManager getDeviceInfoManager(String packageName, IDeviceInfoListener listener);
    IDeviceStatusManager getDeviceStatusManager(String packageName, IDeviceStatusListener listener);
    IDisplayManager getDisplayManager(String packageName, IDisplayListener listener);
    IEventMappingManager getEventMappingManager(String packageName, IEventMappingListener listener);
    INotificationManager getNotificationManager(String packageName, INotificationListener listener);
}
