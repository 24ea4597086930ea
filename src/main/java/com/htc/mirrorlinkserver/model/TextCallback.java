/*
 * Callback that receives one text string each time one arrives.
 */
package com.htc.mirrorlinkserver.model;

public interface TextCallback {
    public void onTextReceived(String text);
}
