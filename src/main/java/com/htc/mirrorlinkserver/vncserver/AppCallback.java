package com.htc.mirrorlinkserver.vncserver;

/**
 * Events of a VNC session that the service hosting it passes on to the app. VncSessionHandler
 * calls these and VncServerService implements them.
 */
public interface AppCallback {

    /** A VNC client connected to the session's listener. */
    void onClientConnected();

    /** The session ended: normally after a ByeBye when scenario is true, by an error otherwise. */
    void onSessionEnded(int sessionId, boolean scenario);

    /** The client's shared flag was 0, so it asks for exclusive access. */
    void onExclusiveAccessRequested(int sessionId);

    /** The first FramebufferUpdateRequest arrived; status 1 reports the remote display as up. */
    void onFirstFrameBufferRequest(int status);

    void onClientEventConfigReceived();

    void onPixelFormatChanged();

    void onDriveModeChanged(boolean driveMode);

    void onNightModeChanged(boolean nightMode);

    void onMicInputChanged(boolean micInput);

    void onVoiceInputActivated();

    /** Both values use the device status encoding: 3 on, 2 off. */
    void onInputStatusChanged(byte voiceInput, byte micInput);

    void onEventMappingChanged(int remoteEvent, int localEvent);

    void onFrameBufferUnblocked(int appId);

    void notifyAudioBlocked(int appId, int blockingReason, boolean audioBlocked);

    void notifyFrameBufferBlocked(int appId, int blockingReason, int x, int y, int width, int height);

    /** Whether the app with this id handles framebuffer blocking itself. */
    boolean isFbBlockingHandledInApp(int appId);

    /** Whether the block of this app is taken care of without a blocking rectangle. */
    boolean isAppHandlingBlock(int appId);

    /** The framebuffer resolution or the client display changed. */
    void onResolutionChanged();
}
