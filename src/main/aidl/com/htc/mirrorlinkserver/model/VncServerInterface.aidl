package com.htc.mirrorlinkserver.model;

import android.os.Bundle;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.VncCommonApiCallback;
import com.htc.mirrorlinkserver.model.VncServerCallback;

/** The VNC server's binder (VncServerService.VncServerBinder), used by MirrorLinkServer2 and CommonApiServer. */
interface VncServerInterface {
    void registerCallbacks(VncServerCallback cb, VncCommonApiCallback commonApi);
    void setMode(int type);
    List<Application> getDisplayInfos();
    boolean setOption(int profileId, boolean success);
    String sendCommand(int profileId, String uri, int extension, int flags);
    Bundle getStatus();
    Bundle getInfo();
    List<String> getStringList(String reserved);
    boolean configure(boolean micInput, boolean externalInput);
    void updateRegions(in List<AppRegion> list, boolean flag);
    void setEnabled(boolean available);
    void reset();
    boolean isRunning();
    boolean isConnected();
    boolean isAvailable();
    Bundle getConfig();
    int getPort();
    Bundle getSettings();
    List<Bundle> getSessions();
}
