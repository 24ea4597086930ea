/*
 * Declares callbacks for connecting to or disconnecting from applications, reading a status
 * string, and resetting.
 */
package com.htc.mirrorlinkserver.certhandler;

import com.htc.mirrorlinkserver.model.Application;

public interface CertificateCallback {

    void connect();

    void connectWith(Application app);

    void disconnect();

    void disconnectFrom(Application app);

    String getStatus();

    void reset();
}
