/*
 * Holds a private log tag joining a bracketed prefix with the simple class name.
 */
package com.htc.mirrorlinkserver.audioservice;

public class AudioLogTagHolder {
    private final String logTag = "[MirrorLinkServer]" + AudioLogTagHolder.class.getSimpleName();
}
