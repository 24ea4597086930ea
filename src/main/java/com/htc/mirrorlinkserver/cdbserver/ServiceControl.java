/*
 * Start, stop and payload-send operations by service id; CdbServiceManager returns true from each
 * only when its message was written.
 */
package com.htc.mirrorlinkserver.cdbserver;

import java.nio.ByteBuffer;

public interface ServiceControl {
    boolean startService (short serviceId, byte accessControl, byte majorVersion, boolean selfReceive, String serviceName);

    boolean stopService (short serviceId);
        
    boolean sendServicePayload(short serviceId, byte commandId, ByteBuffer buffer);
}
