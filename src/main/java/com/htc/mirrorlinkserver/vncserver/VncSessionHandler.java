/*
 * Runs one VNC (RFB) session on its own thread. It waits for a client on the given listener, does
 * the version and security handshake, and negotiates pixel format, encodings and the client
 * display configuration. It then starts a FrameBufferUpdateThread and reads client messages until
 * a bye arrives or the stream fails. The reader and the updater share updateSemaphore: each
 * accepted framebuffer update request releases it once so the updater can send a frame, and the
 * updater calls back through sessionCallback to write to the socket and report orientation or
 * resolution changes. Public methods, called from other threads, push device status, app regions
 * and blocking rectangles or read negotiated client settings. terminateSession stops the updater,
 * closes the socket and drops held objects, after which most queries return 0, false or null.
 */
package com.htc.mirrorlinkserver.vncserver;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.htc.mirrorlinkserver.hsml.HsmlServer;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.MlsSocket;
import com.htc.mirrorlinkserver.net.TcpServerSocket;
import com.htc.mirrorlinkserver.vncserver.utility.AudioBlockingNotification;
import com.htc.mirrorlinkserver.vncserver.utility.ClientDisplayConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.ClientEventConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.DeviceStatus;
import com.htc.mirrorlinkserver.vncserver.utility.EncodingTypes;
import com.htc.mirrorlinkserver.vncserver.utility.FBRequest;
import com.htc.mirrorlinkserver.vncserver.utility.FrameBufferBlockingNotification;
import com.htc.mirrorlinkserver.vncserver.utility.MlsSemaphore;
import com.htc.mirrorlinkserver.vncserver.utility.ServerEventConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A handler serves at most one completed session. It listens again only after an IOException on an
 * accepted socket; a normal end or a protocol error finishes the thread.
 */
public class VncSessionHandler extends Thread {

    private static final String TAG = "[MirrorLinkServer]VncSessionHandler";

    /**
     * listens for incoming VNC client connections
     */
    private TcpServerSocket connectionListener;

    private Context context;

    /**
     * Codec for the accepted socket that reads and writes every message and holds the negotiated
     * configurations. releaseResources sets it to null, which is why the public getters check it
     * first.
     */
    private MirrorLinkVncServer extension;

    /**
     * These start as the constructor arguments. terminateSession overwrites them with the version
     * the codec reports, and that version decides whether a bye is sent.
     */
    private int serverMinorVersion;
    private int serverMajorVersion;

    private Display display;

    /**
     * Ratio of real display width to framebuffer width, 1.0 until the first update request. It is
     * volatile because updateServerResolution can run on the updater's callback thread or a
     * caller's thread while the message loop reads it for pointer and touch events.
     */
    private volatile float scaleFactor = 1.0f;

    private FrameBufferUpdateThread frameBufferUpdater;
    /**
     * byeReceived ends the processMessages loop. terminating is set once by terminateSession;
     * after that, failures are logged instead of reported as an abnormal session end.
     */
    private boolean byeReceived, terminating;
    private boolean firstFbRequestReceived;
    /**
     * fbRequestIgnored and fbRequestPending are armed together by handlePixelFormat. They make the
     * message loop drop exactly one later update request; the trace is in processMessages.
     */
    private boolean fbRequestIgnored;
    private boolean vncInitialized;
    /**
     * Set after a framebuffer blocking notification is handled. Cleared by unblockFrameBuffer once
     * two update requests have followed it.
     */
    private boolean fbBlocked;
    private boolean fbRequestPending;

    /**
     * Update requests counted since the last blocking notification. handleFrameBufferBlocking
     * resets it to 0, and unblockFrameBuffer resets it when it reaches 2.
     */
    private int unblockCount;

    private KeyguardManager keyguardManager;

    /**
     * Released once per accepted update request and once on stop, to wake the updater thread that
     * was built with it. resetSession replaces it together with the updater.
     */
    private MlsSemaphore updateSemaphore;

    /**
     * Both uses are inside processMessages, around the blocking and unblocking of fbBlocked and
     * unblockCount. releaseResources sets it to null, so each use checks for null first.
     */
    private Object lock;

    private AppCallback callback;

    private DisplayManager displayManager;

    /**
     * Obtained from the codec in run once initialization succeeds. The handlers below read it
     * after the matching extension message has been received.
     */
    private FrameBufferBlockingNotification frameBufferNotification;

    private AudioBlockingNotification audioBlockingNotification;

    private DeviceStatus deviceStatus;

    private int sessionId;
    private HsmlServer settings = null;

    /**
     * Kept so that the updater rebuilt in resetSession starts with the latest regions passed to
     * updateRectangles.
     */
    private List<AppRegion> updateRegions = null;
    
    /**
     * Looks up the default display and the window, display and keyguard services from context,
     * then builds the codec with the given versions. It also creates the semaphore and the
     * updater, which run starts only after the handshake. An MlsException from this setup
     * propagates to the caller.
     */
    public VncSessionHandler(int sessionId, TcpServerSocket listener, AppCallback callback, Context context, int serverMajorVersion, int serverMinorVersion, List<AppRegion> rectList) throws MlsException {
        this.sessionId = sessionId;
        connectionListener = listener;
        this.callback = callback;
        this.context = context;
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        this.serverMajorVersion = serverMajorVersion;
        this.serverMinorVersion = serverMinorVersion;
        this.extension = new MirrorLinkVncServer(display, keyguardManager, this.serverMajorVersion, this.serverMinorVersion);
        settings = HsmlServer.getInstance();
        
        updateSemaphore = new MlsSemaphore(0, 1);
        frameBufferUpdater = new FrameBufferUpdateThread(sessionCallback, updateSemaphore, settings);
        updateRegions = rectList;
        // The constructor and resetSession pass true here, while updateRectangles passes false for
        // later region changes.
        frameBufferUpdater.updateContextInfo(updateRegions, true);
        initialize();

    }

    /**
     * Clears every per-session flag and creates lock, which then stays non-null until
     * releaseResources.
     */
    private void initialize() {
        byeReceived = false;
        terminating = false;
        firstFbRequestReceived = false;
        fbRequestIgnored = false;
        vncInitialized = false;
        fbBlocked = false;
        fbRequestPending = false;
        unblockCount = 0;
        lock = new Object();

    }

    /**
     * Prepares for another connection after an I/O failure. It clears per-connection flags, stops
     * and joins the old updater, then builds a new semaphore and updater for run to start.
     */
    private void resetSession() {
        firstFbRequestReceived = false;
        fbRequestIgnored = false;
        vncInitialized = false;
        fbRequestPending = false;
        byeReceived = false;

        if (frameBufferUpdater != null) {
            frameBufferUpdater.requestStop();
        }
        // Released after requestStop so that an updater waiting on the semaphore wakes, sees the
        // stop and can be joined below.
        updateSemaphore.release();
        try {
            if (frameBufferUpdater != null) {
                Log.d(TAG, "FB Update Thread joining");
                frameBufferUpdater.join();
                Log.d(TAG, "FB Update Thread joined");
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        if (frameBufferUpdater != null) {
            frameBufferUpdater.releaseResources();
            frameBufferUpdater = null;
        }
        updateSemaphore = null;
        try {
            updateSemaphore = new MlsSemaphore(0, 1);
        } catch (MlsException mlsEx) {
            mlsEx.printStackTrace();
        }
        // A Thread can be started only once, so the next connection needs a new updater. run
        // starts it after the next handshake.
        frameBufferUpdater = new FrameBufferUpdateThread(sessionCallback, updateSemaphore, settings);
        frameBufferUpdater.updateContextInfo(updateRegions, true);
    }

    @Override
    public void run() {
        boolean reListenFlag = true;

        while (reListenFlag) {
            MlsSocket socket = null;
            try {
                // The flag is checked again after accept because termination can begin while
                // waiting for a connection. In that case run returns without a handshake.
                if (false == terminating) {
                    socket = connectionListener.accept();
                    Log.d(TAG, "Connection accepted");
                    callback.onClientConnected();
                    if (terminating == false) {
                        extension.setStream(socket);
                        performHandshake();
                        Log.d(TAG, "VNC Handshake phase completed successfully");

                        // The updater is configured from the negotiated display configuration and
                        // pixel format before start, so its first frame uses them.
                        initializeVnc();
                        vncInitialized = true;

                        Log.d(TAG, "VNC Initialization phase completed successfully");
                        frameBufferUpdater.setDisplayConfiguration(extension.getClientDisplayConfig());
                        frameBufferUpdater.setPixelFormat(extension.getPixelFormat());
                        frameBufferUpdater.start();

                        frameBufferNotification = extension.getFrameBufferNotification();
                        audioBlockingNotification = extension.getAudioNotification();
                        deviceStatus = extension.getDeviceStatus();
                        // This blocks until a bye ends the loop or an exception is thrown. A
                        // normal return is reported as a clean end (true).
                        processMessages();
                        callback.onSessionEnded(sessionId, true);
                    } else {
                        return;
                    }
                    reListenFlag = false;
                } else {
                    // Also reached when an IOException during termination leaves reListenFlag set:
                    // the loop comes round with terminating true and returns here.
                    return;
                }
            }
            catch (MlsException mlsEx) {
                mlsEx.printStackTrace();
                if (!terminating) {
                    callback.onSessionEnded(sessionId, false);
                }
                reListenFlag = false;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                try {
                    if (socket == null) {
                        if (!terminating) {
                            callback.onSessionEnded(sessionId, false);
                        }
                        reListenFlag = false;
                    }
                    else {
                        if ((socket.isClosed() == false)) {
                            socket.close();
                        }
                    }
                    if (reListenFlag && !terminating) {
                        Log.d(TAG, "Relistening again");
                        resetSession();
                    }
                }
                catch (MlsException mlsEx) {
                    mlsEx.printStackTrace();
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the RFB order: protocol version exchange, security types, then a SecurityResult of
     * 0, which RFB defines as success.
     */
    private void performHandshake() throws MlsException, IOException {

        extension.sendProtocolVersion();
        extension.readProtocolVersion();

        // VNC Security-Handshaking phase
        extension.sendSecurityTypes();
        extension.readSecurityType();

        extension.sendSecurityResult(0);

    }

    /**
     * Runs the RFB initialization phase and the display configuration exchange. Each step reads
     * exactly the bytes of the expected message, and any other message type throws MlsException,
     * which ends the session in run.
     */
    private void initializeVnc() throws MlsException, IOException {
        MlsSocket stream = extension.getStream();

        // In RFB ClientInit, a shared flag of 0 asks for exclusive access; the callback decides
        // what to do about it.
        if (0 == extension.readSharedFlag()) {
            Log.d(TAG, "Client Requesting EXCLUSIVE ACCESS");
            callback.onExclusiveAccessRequested(sessionId);
        }

        extension.sendServerInit();
		
        // Encoding flags live on enum constants, so they are cleared before the client's
        // SetEncodings to stop a previous connection's choices from carrying over.
        EncodingTypes[] encodingTypes = EncodingTypes.values();
        for (EncodingTypes encodingType : encodingTypes) {
            encodingType.setClientSideEnable(false);
        }

        // 0 = SetPixelFormat, 2 = SetEncodings
        int messageType = stream.readUnsignedByte();
        if (0 == messageType) {
            extension.readPixelFormat();
            handlePixelFormat();
        } else if (2 == messageType) {
            extension.negotiateEncodings();
        } else {
            throw new MlsException("Unexpected message from VNC Client: " + messageType);
        }

        extension.sendServerDisplayConfig();

        // Whichever of SetPixelFormat or SetEncodings came first, the other may follow here. If
        // the byte is neither, it is taken as the type of the extension message checked below; for
        // example, 0 then 2 then 128/2 negotiates pixel format, encodings and then display config.
        int type = stream.readUnsignedByte();
        if (2 == type) {
            extension.negotiateEncodings();
            type = stream.readUnsignedByte();
        } else if (0 == type) {
            extension.readPixelFormat();
            handlePixelFormat();
            type = stream.readUnsignedByte();
        }

        // a MirrorLink message (128) carrying the client display configuration (2) is expected
        int reservedShort = stream.readUnsignedByte();
        if ((128 == type)
                && (2 == reservedShort)) {
            extension.negotiateVersion();
            // Passes true once the client display configuration is known. stopFrameBufferUpdates
            // passes false when the client sends a new one during the session.
            frameBufferUpdater.notifyDisplayConfig(true);
            extension.sendServerEventConfig();
        } else {
            Log.d(TAG, "Message Type : " + type + "  Extension Type : " + reservedShort);
            throw new MlsException("Expecting Client Display Configuration message");
        }
    }

    /**
     * Reads one client message per iteration and dispatches on its type byte. Each handler
     * consumes the rest of that message so the next read starts on a type byte. Unknown extension
     * subtypes are skipped, an unknown core type throws, and the loop ends after a bye.
     */
    private void processMessages() throws MlsException, IOException {
        MlsSocket stream = extension.getStream();

        int type;
        FBRequest frameBufferRequest = frameBufferUpdater.getRequest();

        Log.i(TAG, "Starting processing of VNC and ML Messages");
        while ((false == byeReceived) && (null != stream)) {
            type = stream.readUnsignedByte();
            switch (type) {
                case 0: // SetPixelFormat
                    extension.readPixelFormat();
                    handlePixelFormat();
                    break;
                case 2: // SetEncodings
                    extension.negotiateEncodings();
                    frameBufferUpdater.onEncodingChanged();
                    break;
                case 3: // FramebufferUpdateRequest
                    // Fills the request object taken from the updater before the loop, so the
                    // updater works from the latest request when woken.
                    extension.readFramebufferUpdateRequest(frameBufferRequest);

                    // The client display configuration is known by now, so the first request fixes
                    // scaleFactor. The first-frame callback is skipped when HsmlServer matches
                    // version 1.2.
                    if (!firstFbRequestReceived) {
                        Log.i(TAG, "The first FB request is received after the VNC client connection is accepted.");
                        firstFbRequestReceived = true;
                        updateServerResolution();
                        if (!HsmlServer.getInstance().matchesVersion(1, 2)) {
                            callback.onFirstFrameBufferRequest(1);
                        }
                    } else if (fbRequestPending && !fbRequestIgnored) {
                        Log.d(TAG, "FB Update Request Ignored");
                        fbRequestPending = false;
                        break;
                    }
                    fbRequestIgnored = false;
                    // One release per accepted request lets the updater send one update.
                    updateSemaphore.release();
                    if (null != lock) {
                        synchronized (lock) {
                            unblockFrameBuffer();
                        }
                    }
                    break;
                case 4: // KeyEvent
                    extension.handleKeyEvent();
                    break;
                case 5: // PointerEvent
                    // The message type and scaleFactor, the display-to-framebuffer width ratio,
                    // are passed to the codec with the event.
                    extension.handlePointerEvent(5, scaleFactor);
                    break;
                case 6: // ClientCutText
                    extension.readClientCutText();
                    break;
                case 128: // MirrorLink extension message
                    type = stream.readUnsignedByte();
                    switch (type) {
                        // The codec reads the acknowledgement; byeReceived then ends the loop once
                        // this message finishes, and run reports a clean end.
                        case 0:
                            Log.d(TAG, "Bye Bye Received");
                            extension.receiveAck();
                            byeReceived = true;
                            break;

                        // The client sent a new display configuration mid-session. The updater is
                        // told the configuration changed and the scale factor is recomputed
                        // through sessionCallback.
                        case 2:
                            extension.negotiateVersion();
                            stopFrameBufferUpdates();
                            break;

                        case 4:
                            extension.receiveClientEventConfig();
                            notifyApp();
                            break;

                        case 6:
                            extension.handleEventMapping(callback);
                            break;

                        // Applies the client's device status, fires the matching callbacks, and
                        // replies with the server's current status.
                        case 12:
                            extension.receiveDeviceStatusRequest();
                            handleExtensionEvents();
                            extension.sendDeviceStatus();
                            break;

                        // fbBlocked is set only after handling, which has reset unblockCount to 0,
                        // so counting starts fresh from the next update request.
                        case 16:
                            FrameBufferBlockingNotification notification = extension.receiveFrameBufferNotification();
                            if (lock != null) {
                                synchronized (lock) {
                                    handleFrameBufferBlocking(notification);
                                    fbBlocked = true;
                                }
                            }
                            break;

                        case 18:
                            extension.receiveAudioNotification();
                            notifyAudioBlocking();
                            break;

                        case 20:
                            extension.handleTouchEvents(scaleFactor);
                            break;

                        default:
                            Log.d(TAG, "Reading unknown Extension Messages");
                            extension.skipClientMessage();
                            break;
                    }
                    break;

                default:
                    // Unlike extension messages, a core message of unknown type is not skipped.
                    // The exception ends the session in run.
                    throw new MlsException("Unknown RFB Message");
            }
        }
        Log.d(TAG, "Processing of Vnc Messages ended");
    }

    /**
     * Before the first update request only the updater and app are told. After it, the two flags
     * are armed so one later update request is dropped, as traced in processMessages.
     */
    private void handlePixelFormat() {
        frameBufferUpdater.onPixelConfigChanged();
        callback.onPixelFormatChanged();
        if (firstFbRequestReceived) {
            fbRequestPending = true;
            fbRequestIgnored = true;
            Log.d(TAG, "Pixe Format Received again");
        }
    }

    /**
     * Passes false to the updater and recomputes the resolution through sessionCallback, which
     * also tells the app.
     */
    private void stopFrameBufferUpdates() {
        frameBufferUpdater.notifyDisplayConfig(false);
        sessionCallback.onResolutionChanged();
    }

    private void notifyApp() {
        callback.onClientEventConfigReceived();
    }

    /**
     * For each field the client changed, fires its callback, treating 3 as active and any other
     * value as inactive. Voice input fires only on activation. A mic or voice change also reports
     * both values, and the change flags are then cleared so the next request reports only new
     * changes.
     */
    private void handleExtensionEvents() {

        if (extension.isDriverDistractionChanged()) {
            Log.i(TAG, "Drive mode Changed : " + deviceStatus.getDriverDistraction());
            if (3 == deviceStatus.getDriverDistraction()) {
                callback.onDriveModeChanged(true);
            } else {
                callback.onDriveModeChanged(false);
            }
        }

        if(extension.isMicInputChanged()) {
            if (3 == deviceStatus.getMicInput()) {
                callback.onMicInputChanged(true);
            } else {
                callback.onMicInputChanged(false);
            }
        }

        if (extension.isVoiceInputChanged()) {
            if ((3 == deviceStatus.getVoiceInput())) {
                callback.onVoiceInputActivated();
            }
        }
        if (extension.isMicInputChanged() || extension.isVoiceInputChanged()) {
            callback.onInputStatusChanged(deviceStatus.getVoiceInput(), deviceStatus.getMicInput());
        }

        if (extension.isNightmodeChanged()) {
            Log.i(TAG, "Night Mode Changed : " + deviceStatus.getNightmode());
            if (3 == deviceStatus.getNightmode()) {
                callback.onNightModeChanged(true);
            } else {
                callback.onNightModeChanged(false);
            }
        }
        extension.resetChangeFlags();
    }

    /**
     * Called under lock for each accepted update request. Example: a blocking notification sets
     * fbBlocked and unblockCount 0; the first request makes it 1, and the second makes it 2. If a
     * category or remote-display reason was blocked, the app is told of the unblock, and both
     * values are reset.
     */
    private void unblockFrameBuffer() {
        if (fbBlocked) {
            unblockCount++;
            if (unblockCount == 2) {
                if ((frameBufferNotification.isContentCategoryBlocked()) || (frameBufferNotification.isAppCategoryBlocked())
                        || (frameBufferNotification.isFocusRemoteDisplayBlocked() || (frameBufferNotification.isVisibleRemoteDisplayBlocked()))) {

                    Log.i(TAG, "Frame Buffer Unblock notified to Application");
                    callback.onFrameBufferUnblocked(frameBufferNotification.getAppID());
                }
                unblockCount = 0;
                fbBlocked = false;
            }
        }
    }

    /**
     * Audio counts as blocked when the app category is blocked, global audio is muted or the
     * stream is muted. The app is always notified with the app ID, the reason and that result.
     */
    private void notifyAudioBlocking() {
        boolean audioBlocked = false;
        if ((audioBlockingNotification.isAppCategoryBlocked()) || (audioBlockingNotification.isGlobalAudioMuted())
                || (audioBlockingNotification.isAudioStreamMuted())) {
            audioBlocked = true;
        } else if (!audioBlockingNotification.isAppTrustLevelBlocked() && audioBlockingNotification.isAppIDBlocked()) {
            // does not change the reported blocking state
        }
        callback.notifyAudioBlocked(audioBlockingNotification.getAppID(), audioBlockingNotification.getBlockingReason(),
                audioBlocked);
    }

    /**
     * Called only from terminateSession, where the terminating flag keeps it from running twice.
     * It releases the codec, listener and updater, then nulls shared objects so the public getters
     * fall back to defaults.
     */
    private void releaseResources() {
        extension.releaseResources();
        extension = null;
        if (connectionListener != null) {
            connectionListener.close();
        }
        connectionListener = null;

        if (frameBufferUpdater != null) {
            frameBufferUpdater.releaseResources();
            frameBufferUpdater = null;
        }

        lock = null;
        callback = null;
        updateSemaphore = null;
        frameBufferNotification = null;
        audioBlockingNotification = null;
        deviceStatus = null;
        display = null;
    }

    /**
     * Synchronized, and a second call only logs. It stops and wakes the updater, then sends a bye
     * if allowed, closes the stream, joins the updater and releases everything. Failures in these
     * steps are logged and the remaining steps still run.
     */
    public synchronized void terminateSession(boolean sendByeBye) {
        Log.d(TAG, "initiateSessionTermination() ++");
        if (true == terminating) {
            Log.d(TAG, "Session already terminated");
        }else{
            Log.d(TAG, "Session Termination Started");
            terminating = true;

            if (frameBufferUpdater != null) {
                frameBufferUpdater.requestStop();
            }
            updateSemaphore.release();
            serverMajorVersion = extension.getMajorVersion();
            serverMinorVersion = extension.getMinorVersion();
            Log.d(TAG, "MirrorLink Version : "+serverMajorVersion+"."+serverMinorVersion);
            // A bye is sent only when asked, for version 1.x with minor version at most 2, and
            // after initialization succeeded. For example, 1.1 sends it and 1.3 does not.
            if ((true == sendByeBye) && (serverMajorVersion == 1) && (serverMinorVersion <= 2)) {
                try {
                    if (vncInitialized) {
                        // The send runs on its own thread, but join makes this method wait until
                        // it finishes.
                        ByeByeSender byeSender = new ByeByeSender();
                        byeSender.start();
                        byeSender.join();
                        Log.d(TAG, "sendByeBye()---end--");
                    }
                }
                catch (Exception e1) {
                    Log.d(TAG, "Exception handled");
                    e1.printStackTrace();
                }
            }
            try {
                // After the stream is closed, run sees terminating set and does not listen again.
                MlsSocket socket = extension.getStream();
                if (socket != null) {
                    socket.close();
                }

                if (frameBufferUpdater != null) {
                    Log.d(TAG, "FB Update Thread joining");
                    frameBufferUpdater.join();
                    Log.d(TAG, "FB Update Thread joined");
                }
            }
            catch (InterruptedException ie) {
                Log.d(TAG, "Exception Handled");
                ie.printStackTrace();
            }
            catch (IOException ioe) {
                Log.d(TAG, "Exception Handled");
                ioe.printStackTrace();
            }
            releaseResources();
            Log.d(TAG, "initiateSessionTermination() --");
        }
    }

    /**
     * Sends whatever the codec's sendKeepAlive writes. Errors are only logged, so terminateSession
     * carries on after join.
     */
    private class ByeByeSender extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                extension.sendKeepAlive();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (MlsException mlsEx) {
                mlsEx.printStackTrace();
            }
        }
    }

    /**
     * A failed send is reported as an abnormal session end, unless termination has already begun.
     */
    private void sendDeviceStatus() {
        if (null == extension) {
            Log.e(TAG, "MirrorLink Extension is null");
        } else {
            try {
                extension.sendDeviceStatus();
            } catch (IOException ioe) {
                Log.d(TAG, "IO Exception Handled");
                ioe.printStackTrace();
                if (!terminating) {
                    callback.onSessionEnded(sessionId, false);
                } else {
                    Log.d(TAG, "Termination has already started, hence ignored");
                }
            } catch (MlsException mlsEx) {
                Log.d(TAG, "MirrorLink Exception Handled");
                mlsEx.printStackTrace();
                if (!terminating) {
                    callback.onSessionEnded(sessionId, false);
                } else {
                    Log.d(TAG, "Termination has already started, hence ignored");
                }
            }
        }
    }

    /**
     * Derives scaleFactor from the real display size and the client's pixel size, leaving it
     * unchanged when there is no codec or client configuration. It holds the configuration
     * object's monitor while reading its width and height.
     */
    private void updateServerResolution() {

        Point displaySize = new Point();
        display.getRealSize(displaySize);
        short serverWidth = (short) displaySize.x;
        short serverHeight = (short) displaySize.y;
        
        if ((null == extension) || (null == extension.getClientDisplayConfig())) {
            return;
        }
        synchronized (extension.getClientDisplayConfig()) {
            int clientWidth = extension.getClientDisplayConfig().getWidthInPixel();
            int clientHeight = extension.getClientDisplayConfig().getHeightInPixel();

            Log.i(TAG, "clientWidth--" + clientWidth + "--clientHeight==" + clientHeight);
            Log.i(TAG, "serverWidth--" + serverWidth + "--serverHeight==" + serverHeight);

            int vncFbWidth = 0;

            if ((clientWidth > 0) && (clientHeight > 0)) {
                double clientAspectRatio = (double) clientWidth / (double) clientHeight;
                double serverAspectRatio = (double) serverWidth / (double) serverHeight;

                // When the server is at least as wide in ratio, the width is bound. Example:
                // server 1920x1080 (1.78) on client 800x480 (1.67) gives vncFbWidth = min(1920,
                // 800) = 800 and scaleFactor = 1920 / 800 = 2.4.
                if (serverAspectRatio >= clientAspectRatio) {
                    vncFbWidth = (serverWidth > clientWidth) ? clientWidth : serverWidth;

                } else if (serverAspectRatio < clientAspectRatio) {
                    // When the server is relatively narrower, the height is bound and the width
                    // follows from the server ratio. Example: server 1080x1920 on a client 800x480
                    // gives 0.5625 < 1.67, so vncFbWidth = (int)(480 * 0.5625) = 270 and
                    // scaleFactor = 1080 / 270 = 4.0. A server no taller than the client is not
                    // scaled up, as FrameBufferUpdateThread keeps its size.
                    vncFbWidth = (serverHeight > clientHeight) ? (int) ((double) clientHeight * serverAspectRatio) : serverWidth;
                }
            }
            else {
                // If either client dimension is 0 or less, the framebuffer keeps the server width,
                // so scaleFactor is 1.0.
                vncFbWidth = serverWidth;
            }
            scaleFactor = (float) serverWidth / (float) vncFbWidth;
        }
    }

    /**
     * Chooses per blocking reason whether to tell the app, send a blocking rectangle, or both.
     * Category blocks may do both; trust, ID, content-rule and layout blocks only send a rectangle
     * when the app does not handle the block itself; remote-display blocks only tell the app.
     * Reasons and app ID come from the frameBufferNotification field, and the rectangle comes from
     * the argument.
     */
    private void handleFrameBufferBlocking(FrameBufferBlockingNotification notification) {
        boolean callbackForUs = false;
        boolean isFBBlockingHandledInApp = callback.isFbBlockingHandledInApp(frameBufferNotification.getAppID());

        Log.d(TAG, "onFrameBufferBlocking, reason = " + frameBufferNotification.getBlockingReason()
                + ", isFBBlockingHandleInApp = " + isFBBlockingHandledInApp);
        if ((frameBufferNotification.isAppCategoryBlocked() || frameBufferNotification.isContentCategoryBlocked())) {
            if (isFBBlockingHandledInApp) {
                callbackForUs = true;
            }
            if (!callback.isAppHandlingBlock(frameBufferNotification.getAppID())) {
                sendBlockingRectangle(notification);
            }
        } else if (frameBufferNotification.isAppTrustLevelBlocked() || frameBufferNotification.isAppIDBlocked()||
                frameBufferNotification.isContentTrustLevelBlocked()||frameBufferNotification.isContentRuleBlocked()
                ||frameBufferNotification.isLayoutSupportBlocked()) {
            if (!callback.isAppHandlingBlock(frameBufferNotification.getAppID())) {
                sendBlockingRectangle(notification);
            } else {
                callbackForUs = false;
            }
        } else if (frameBufferNotification.isFocusRemoteDisplayBlocked() || frameBufferNotification.isVisibleRemoteDisplayBlocked()) {
            callbackForUs = true;
        } else {
            callbackForUs = false;
        }

        if (callbackForUs) {
            callback.notifyFrameBufferBlocked(frameBufferNotification.getAppID(), frameBufferNotification.getBlockingReason(),
                    frameBufferNotification.getXPos(), frameBufferNotification.getYPos(), frameBufferNotification.getWidth(),
                    frameBufferNotification.getHeight());
        }

        // Restarts the count of update requests that unblockFrameBuffer uses.
        unblockCount = 0;
    }

    /**
     * Wraps the blocked rectangle in a single AppRegion, carrying the notification's app ID and an
     * ID combined from two fixed constants. That region replaces the updater's blocking context.
     */
    private void sendBlockingRectangle(FrameBufferBlockingNotification notification) {
        int appID = (int)Application.combine(61440, 65535);
        AppRegion region = new AppRegion(notification.getAppID(), appID, 0, 0, 0);
        region.setRect(notification.getXPos(), notification.getYPos(), notification.getWidth(), notification.getHeight());
        List<AppRegion> regions = new ArrayList<AppRegion>();
        regions.add(region);
        updateFrameBufferRects(regions);
    }

    /**
     * getRealSize reports the full display size including system decorations. Returns 0 after
     * termination has released the display.
     */
    public int getDisplayWidth() {
        if (display == null) {
            return 0;
        }
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        return displaySize.x;
    }
    public int getDisplayHeight() {
        if (display == null) {
            return 0;
        }
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        return displaySize.y;
    }

    /**
     * Divides densityDpi by 25.4 mm per inch, giving dots per millimetre; for example, 480 gives
     * about 18.9. Returns 0 without a display.
     */
    public float getDpi() {
        if (display == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.densityDpi/25.4f;
    }

    public boolean isMicInputActive() {
        return ((null != deviceStatus) && (3 == deviceStatus.getMicInput()));
    }

    /**
     * The device counts as locked when the keyguard is locked or the display is off. Status 3
     * means locked and 2 unlocked. A value is sent only on change: going from 2 to locked sets 3
     * and sends, and a repeat call with the same state sends nothing.
     */
    public void updateDeviceLock() {
        if (null == deviceStatus) {
            Log.d(TAG, "Device Status is null");
        }
        else {
            boolean statusUpdated = false;
            boolean deviceLock = (keyguardManager.isKeyguardLocked() || (display.getState() == Display.STATE_OFF)) ;

            if ((deviceLock) && (3 != deviceStatus.getDeviceLock())) {
                deviceStatus.setDeviceLock((byte) 3);
                statusUpdated = true;
            }
            else if ((!deviceLock) && (2 != deviceStatus.getDeviceLock())) {
                deviceStatus.setDeviceLock((byte) 2);
                statusUpdated = true;
            }

            if (statusUpdated) {
                sendDeviceStatus();
            }
        }
    }

    /**
     * Sends status and recomputes the scale factor only when the orientation differs from the
     * stored one.
     */
    public void updateOrientation(byte orientation) {
        if (null == deviceStatus) {
            Log.d(TAG, "onOrientationChanged(): Device Status is null");
        }
        else {
            boolean statusUpdated = false;
            byte currentOrientation = orientation;
            if (deviceStatus.getOrientation() != currentOrientation) {
                deviceStatus.setOrientation(currentOrientation);
                statusUpdated = true;
            }

            if (statusUpdated) {
                sendDeviceStatus();
                updateServerResolution();
            }
        }
    }

    public void onSettingsChanged() {
        Log.d(TAG, "in Settings change the server resolution"); 
        updateServerResolution();
    }

    /**
     * Sets mic and voice input to 2 and always sends. It needs a started session, since
     * deviceStatus and extension are used without the null checks other methods make.
     */
    public void resetInputStatus() {
        deviceStatus.setMicInput((byte) 2);
        deviceStatus.setVoiceInput((byte) 2);

        try{
            extension.sendDeviceStatus();
        }catch (IOException ioe) {
            Log.d(TAG, "IO Exception Handled");
            ioe.printStackTrace();
            if (!terminating) {
                callback.onSessionEnded(sessionId, false);
            } else {
                Log.d(TAG, "Termination has already started, hence ignored");
            }
        } catch (MlsException mlsEx) {
            Log.d(TAG, "MirrorLink Exception Handled");
            mlsEx.printStackTrace();
            if (!terminating) {
                callback.onSessionEnded(sessionId, false);
            } else {
                Log.d(TAG, "Termination has already started, hence ignored");
            }
        }
    }

    /**
     * The list is stored only when an updater exists, and a null list changes nothing.
     */
    public void updateRectangles(List<AppRegion> rectList) {
        if (frameBufferUpdater != null && rectList != null) {
            updateRegions = rectList;
            frameBufferUpdater.updateContextInfo(updateRegions,false);
        } else {
            Log.i(TAG, "FB Update Thread is NULL");
        }
    }

    /**
     * Maps each flag to 3 when true or 2 when false, and sends only if a stored value changed.
     * Example: voice true with stored 2 sets 3 and sends. onInputStatusChanged fires whenever the
     * codec exists, while onMicInputChanged fires only after a successful send.
     */
    public void updateAudioInput(boolean isMicInput, boolean isVoiceInput) {
        if (deviceStatus == null) {
            Log.d(TAG, "Device Status NULL");
            return;
        }
        Log.d(TAG, "Common API Mic : " + isMicInput +" Voice : "+isVoiceInput);
        boolean sendDeviceStatus = false;
        if (isVoiceInput && (deviceStatus.getVoiceInput()) != 0x3) {
            deviceStatus.setVoiceInput((byte)0x3);
            sendDeviceStatus = true;
        }
        else if ( !isVoiceInput && (deviceStatus.getVoiceInput() != 0x2)) {
            deviceStatus.setVoiceInput((byte)0x2);
            sendDeviceStatus = true;
        }
        if ((isMicInput) && (deviceStatus.getMicInput() != 0x3)) {
            deviceStatus.setMicInput((byte)0x3);
            sendDeviceStatus = true;
        }
        else if ((!isMicInput) && (deviceStatus.getMicInput() != 0x2)) {
            deviceStatus.setMicInput((byte)0x2);
            sendDeviceStatus = true;
        }
        if (extension == null) {
            Log.d(TAG, "MirrorLink Extension NULL");
        }
        else {
            Log.d(TAG, "Sending device status from MirrorLink Server(Server initiated)");

            callback.onInputStatusChanged(deviceStatus.getVoiceInput(), deviceStatus.getMicInput());

            if (sendDeviceStatus) {
                try {
                    extension.sendDeviceStatus();
                    callback.onMicInputChanged(isMicInput);
                }
                catch (IOException ioe) {
                    Log.d(TAG, "IO Exception Handled");
                    ioe.printStackTrace();
                    if (!terminating) {
                        callback.onSessionEnded(sessionId, false);
                    } else {
                        Log.d(TAG, "Termination has already started, hence ignored");
                    }
                }
                catch (MlsException mlsEx) {
                    Log.d(TAG, "MirrorLink Exception Handled");
                    mlsEx.printStackTrace();
                    if (!terminating) {
                        callback.onSessionEnded(sessionId, false);
                    } else {
                        Log.d(TAG, "Termination has already started, hence ignored");
                    }
                }
            }
        }
    }

    public void updateFrameBufferRects(List<AppRegion> rectList) {
        if (frameBufferUpdater == null) {
            Log.i(TAG, "FB Update Thread is NULL");
        }
        else {
            frameBufferUpdater.setBlockingContext(rectList);
        }
    }

    /**
     * Returns the updater's getWidth value, or 0 without an updater.
     */
    public int getUpdateCount() {
        if (frameBufferUpdater == null) {
            return 0;
        }
        return frameBufferUpdater.getWidth();
    }

    /**
     * Returns the updater's getHeight value, or 0 without an updater.
     */
    public int getSkippedUpdateCount() {
        if (frameBufferUpdater == null) {
            return 0;
        }
        return frameBufferUpdater.getHeight();
    }

    public int getReservedOne() {
        return 0;
    }

    public int getReservedTwo() {
        return 0;
    }

    /**
     * Client display getters return 0 when the codec is gone or no configuration has been
     * received.
     */
    public int getClientWidthInPixel() {
        int clientWidth = 0;
        if (extension != null) {
            ClientDisplayConfiguration deviceInfo = extension.getClientDisplayConfig();
            if (deviceInfo != null) {
                clientWidth = deviceInfo.getWidthInPixel();
            }
        }
        return clientWidth;
    }

    public int getClientHeightInPixel() {
        int clientHeight = 0;
        if (extension != null) {
            ClientDisplayConfiguration deviceInfo = extension.getClientDisplayConfig();
            if (deviceInfo != null) {
                clientHeight = deviceInfo.getHeightInPixel();
            }
        }
        return clientHeight;
    }

    public int getClientWidthInMM() {
        int clientWidthInMM = 0;
        if (extension != null) {
            ClientDisplayConfiguration deviceInfo = extension.getClientDisplayConfig();
            if (deviceInfo != null) {
                clientWidthInMM = deviceInfo.getWidthInMM();
            }
        }
        return clientWidthInMM;
    }

    public int getClientHeightInMM() {
        int clientHeightInMM = 0;
        if (extension != null) {
            ClientDisplayConfiguration deviceInfo = extension.getClientDisplayConfig();
            if (deviceInfo != null) {
                clientHeightInMM = deviceInfo.getHeightInMM();
            }
        }
        return clientHeightInMM;
    }

    public int getClientDistanceMM() {
        int distanceToEye = 0;
        if (extension != null) {
            ClientDisplayConfiguration deviceInfo = extension.getClientDisplayConfig();
            if (deviceInfo != null) {
                distanceToEye = deviceInfo.getDistanceMM();
            }
        }
        return distanceToEye;
    }

    /**
     * Pixel format getters check only the codec for null and return 0 once it is released.
     */
    public int getBitsPerPixel() {
        if (extension == null) {
            return 0;
        }
        return extension.getPixelFormat().getBitsPerPixel();
    }

    public int getPixelDepth() {
        if (extension == null) {
            return 0;
        }
        return extension.getPixelFormat().getDepth(); 
    }

    public int getRedMax() {
        if (extension == null) {
            return 0;
        }
        return extension.getPixelFormat().getRedMax();
    }

    public int getGreenMax() {
        if (extension == null) {
            return 0;
        }
        return extension.getPixelFormat().getGreenMax();
    }

    public int getBlueMax() {
        if (extension == null) {
            return 0;
        }
        return extension.getPixelFormat().getBlueMax();
    }

    /**
     * Uses the smaller of the client and server limits; for example, client 5 and server 10 gives
     * 5. Both configurations must exist once the codec does.
     */
    public int getSimultaneousTouchEvents() {
        int simultaneousEvents = 0;
        if (extension == null) {
            return simultaneousEvents;
        }
        ClientEventConfiguration clientEventConfig = extension.getClientEventConfig();
        ServerEventConfiguration serverEventConfig = extension.getServerEventConfig();
        simultaneousEvents = Math.min(clientEventConfig.getSimultaneousTouchEvent(), serverEventConfig
                .getSimultaneousTouchEvent());
        return simultaneousEvents;
    }

    public int getDeviceKeySet() {
        if (extension == null) {
            return 0;
        }
        return extension.getClientEventConfig().getDeviceKeySet();
    }

    public int getKnobKeySet() {
        if (extension == null) {
            return 0;
        }
        return  extension.getClientEventConfig().getKnobKeySet();
    }

    public int getMultimediaKeySet() {
        if (extension == null) {
            return 0;
        }
        return extension.getClientEventConfig().getMultimediaKeySet();
    }

    public boolean isItuKeySupported() {
        if (extension == null) {
            return false;
        }
        return extension.getClientEventConfig().isITUKeySupport();
    }

    public int getFunctionKeys() {
        if (extension == null) {
            return 0;
        }
        return (int) extension.getClientEventConfig().getFunctionKeys();
    }

    /**
     * Returns null rather than an empty map after the codec is released.
     */
    public HashMap<Integer, Integer> getSettingsMap() {
        if (extension == null) {
            return null;
        }
        return extension.getEventMapping();
    }

    /**
     * Field initializers run before the constructor body, so this is non-null when the constructor
     * hands it to the updater. The updater uses it to write frames and report disconnects,
     * orientation and resolution changes.
     */
    private ClientSession sessionCallback = new ClientSession() {
        @Override
        public void onDisconnected() {
            // An updater-side disconnect counts as abnormal unless termination, which closes the
            // socket itself, is under way.
            if (!terminating) {
                callback.onSessionEnded(sessionId, false);
            } else {
                Log.d(TAG, "Ignoring the exception since it is a plug out scenario");
            }
        }

        @Override
        public void onOrientationChanged(byte orientation) {
            updateOrientation(orientation);
        }

        @Override
        public void writeTo(ByteArrayOutputStream frameBufferStream) throws IOException {
            // Hands the encoded frame bytes to the session's socket; IOException propagates to the
            // updater.
            extension.getStream().writeTo(frameBufferStream);
        }

        @Override
        public Display getDisplay() {
            return display;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onResolutionChanged() {
            updateServerResolution();
            // callback is nulled by releaseResources, so a late resolution change after
            // termination is not forwarded.
            if (callback != null) {
                callback.onResolutionChanged();
            }
        }
    };

    /**
     * Status value 3 means distracted, and any other value, or no status, gives false.
     */
    public boolean isDriverDistracted() {
        return ((null != deviceStatus) && (3 == deviceStatus.getDriverDistraction()));
    }

    /**
     * Night mode is on only for status value 3, and false without a status.
     */
    public boolean isNightModeOn() {
        return ((null != deviceStatus) && (3 == deviceStatus.getNightmode()));
    }

}
