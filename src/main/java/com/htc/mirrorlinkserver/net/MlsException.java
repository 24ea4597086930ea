/*
 * Checked exception carrying a message about invalid arguments or socket state.
 */
package com.htc.mirrorlinkserver.net;

public class MlsException extends Exception {

    public MlsException(String string) {
        super(string);
    }

}
