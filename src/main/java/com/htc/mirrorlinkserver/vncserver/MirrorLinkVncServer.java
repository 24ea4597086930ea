package com.htc.mirrorlinkserver.vncserver;

import android.app.KeyguardManager;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.vncserver.utility.AudioBlockingNotification;
import com.htc.mirrorlinkserver.vncserver.utility.ClientDisplayConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.ClientEventConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.DeviceKey;
import com.htc.mirrorlinkserver.vncserver.utility.DeviceStatus;
import com.htc.mirrorlinkserver.vncserver.utility.EncodingTypes;
import com.htc.mirrorlinkserver.vncserver.utility.FrameBufferBlockingNotification;
import com.htc.mirrorlinkserver.vncserver.utility.FunctionKey;
import com.htc.mirrorlinkserver.vncserver.utility.ITUKey;
import com.htc.mirrorlinkserver.vncserver.utility.KnobKey;
import com.htc.mirrorlinkserver.vncserver.utility.KnobKeyEvent;
import com.htc.mirrorlinkserver.vncserver.utility.MlsKeyEvent;
import com.htc.mirrorlinkserver.vncserver.utility.MlsPointerEvent;
import com.htc.mirrorlinkserver.vncserver.utility.MultimediaKey;
import com.htc.mirrorlinkserver.vncserver.utility.ServerDisplayConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.ServerEventConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.VncConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The MirrorLink side of the RFB protocol for one session: it negotiates the MirrorLink version,
 * display and event configuration, keeps the device status, reads the MirrorLink extension
 * messages (message type 128, an extension type and a 16-bit payload length) and injects the
 * client's key, pointer and touch events into the phone.
 */
public class MirrorLinkVncServer extends RfbProtocol {

    private static final String TAG = "[MirrorLinkServer] MirrorLinkVncServer";

    /** InputManager.INJECT_INPUT_EVENT_MODE_ASYNC: the session thread does not wait for the app. */
    private static final int INJECT_INPUT_EVENT_MODE_ASYNC = 0;

    private int majorVersion;
    private int minorVersion;

    private ServerDisplayConfiguration serverDisplayConfig;
    private ClientDisplayConfiguration clientDisplayConfig;
    private ServerEventConfiguration serverEventConfig;
    private ClientEventConfiguration clientEventConfig;
    private DeviceStatus deviceStatus;
    private FrameBufferBlockingNotification frameBufferNotification;
    private AudioBlockingNotification audioNotification;

    private MlsKeyEvent keyEvent = new MlsKeyEvent();
    private MlsPointerEvent pointerEvent = new MlsPointerEvent();

    /** Client event value to the server event it was mapped to by an event mapping request. */
    private HashMap<Integer, Integer> eventMapping = new HashMap<Integer, Integer>();

    private boolean driverDistractionChanged;
    private boolean micInputChanged;
    private boolean voiceInputChanged;
    private boolean nightmodeChanged;

    private boolean clientEventConfigReceived;

    /**
     * KnobKeyEvent ordinal per knob event: shift right, left (X), up (Y), up-right, up-left (XY),
     * down (Y), down-right, down-left (XY), push, pull, rotate x, X, y, Y, z, Z.
     */
    private static final int[] KNOB_EVENTS = {0, 0, 1, 2, 2, 1, 2, 2, 3, 4, 5, 5, 6, 6, 7, 7};

    private long keyDownTime;
    private long touchDownTime;
    private boolean touchDown;

    /**
     * majorVersion and minorVersion are the server's MirrorLink version. A minor version of 1 or
     * more runs RFB 3.8 and 0 runs RFB 3.7 (see RfbProtocol). The device status starts from the
     * keyguard, the display state and the display's shape.
     */
    public MirrorLinkVncServer(Display display, KeyguardManager keyguardManager, int majorVersion, int minorVersion) {
        super(display, majorVersion, minorVersion);
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;

        serverDisplayConfig = new ServerDisplayConfiguration();
        serverDisplayConfig.setMirrorLinkMajorVersion(majorVersion);
        serverDisplayConfig.setMirrorLinkMinorVersion(minorVersion);
        // The phone switches between landscape and portrait and reports it in the device status,
        // and its screen is scaled down to the client display.
        serverDisplayConfig.setOrientationSupport(true);
        serverDisplayConfig.setDownScalingSupport(true);
        serverDisplayConfig.setRelativePixWidth((short) 1);
        serverDisplayConfig.setRelativePixHeight((short) 1);
        serverDisplayConfig.setARGB888Support(true);
        serverDisplayConfig.setRGB565Support(true);

        Locale locale = Locale.getDefault();
        serverEventConfig = new ServerEventConfiguration();
        serverEventConfig.setKeyboardLanguageCode(toCode(locale.getLanguage()));
        serverEventConfig.setKeyboardCountryCode(toCode(locale.getCountry()));
        serverEventConfig.setUiLangCode(toCode(locale.getLanguage()));
        serverEventConfig.setUiLangCountryCode(toCode(locale.getCountry()));
        serverEventConfig.setITUKeySupport(true);
        serverEventConfig.setEventMappingSupport(true);
        serverEventConfig.setFunctionKeys((byte) FunctionKey.values().length);
        serverEventConfig.setPointerEventSupport(true);
        serverEventConfig.setTouchEventSupport(true);
        serverEventConfig.setPointerEventButtonMask((byte) 1);
        // Touches are taken one at a time, which this field gives as 0 (no further touch), and
        // their pressure only as pressed or released.
        serverEventConfig.setSimultaneousTouchEvent((byte) 0);
        serverEventConfig.setTouchEventPressureMask((byte) 1);

        clientDisplayConfig = new ClientDisplayConfiguration(display);
        clientEventConfig = new ClientEventConfiguration();
        frameBufferNotification = new FrameBufferBlockingNotification();
        audioNotification = new AudioBlockingNotification();

        deviceStatus = new DeviceStatus();
        boolean locked = keyguardManager.isKeyguardLocked() || (display.getState() == Display.STATE_OFF);
        deviceStatus.setDeviceLock((byte) (locked ? 3 : 2));
        Point size = new Point();
        display.getRealSize(size);
        deviceStatus.setOrientation(size.x > size.y ? VncConstants.LANDSCAPE : VncConstants.PORTRAIT);
    }

    /**
     * Language and country codes go out as two ASCII bytes, zero-padded when shorter.
     */
    private static byte[] toCode(String value) {
        byte[] code = new byte[2];
        byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, code, 0, Math.min(code.length, ascii.length));
        return code;
    }

    /**
     * Reads the 16-bit payload length that follows the extension type, then the payload.
     */
    private byte[] readPayload() throws MlsException, IOException {
        byte[] payload = new byte[getStream().readUnsignedShort()];
        getStream().readFullyRange(payload, 0, payload.length);
        return payload;
    }

    private void send(byte[] message) throws MlsException, IOException {
        getStream().write(message, 0, message.length);
    }

    /**
     * SetEncodings after its type byte: one padding byte, a 16-bit count and that many signed
     * 32-bit encodings. Each listed encoding the server knows is enabled for the client.
     */
    public void negotiateEncodings() throws MlsException, IOException {
        getStream().readByte();
        int count = getStream().readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int encoding = getStream().readInt();
            for (EncodingTypes type : EncodingTypes.values()) {
                if (type.getTypeId() == encoding) {
                    type.setClientSideEnable(true);
                }
            }
        }
        if (!EncodingTypes.MLPSEUDOENCODING.isClientSideEnabled()) {
            Log.w(TAG, "Client did not list the MirrorLink pseudo encoding");
        }
    }

    public void sendServerDisplayConfig() throws MlsException, IOException {
        send(serverDisplayConfig.toByteArray());
    }

    /**
     * Reads a Client Display Configuration. The session runs the lower of the server's and the
     * client's MirrorLink version: a 1.1 server with a 1.0 client runs 1.0.
     */
    public void negotiateVersion() throws MlsException, IOException {
        clientDisplayConfig.parseByteArray(readPayload());
        int clientMajor = clientDisplayConfig.getClientMirrorLinkMajorVersion();
        int clientMinor = clientDisplayConfig.getClientMirrorLinkMinorVersion();
        if ((clientMajor < majorVersion) || ((clientMajor == majorVersion) && (clientMinor < minorVersion))) {
            majorVersion = clientMajor;
            minorVersion = clientMinor;
        }
        Log.d(TAG, "MirrorLink Version : " + majorVersion + "." + minorVersion);
    }

    public void sendServerEventConfig() throws MlsException, IOException {
        send(serverEventConfig.toByteArray());
    }

    public void receiveClientEventConfig() throws MlsException, IOException {
        clientEventConfig.parseByteArray(readPayload());
        clientEventConfigReceived = true;
    }

    public void sendDeviceStatus() throws MlsException, IOException {
        send(deviceStatus.toByteArray());
    }

    /**
     * Applies a Device Status Request. A field of 0 asks for no change, 2 turns the feature off and
     * 3 on. The client sets driver distraction, night mode, microphone and voice input; the other
     * fields are the phone's own and are kept.
     */
    public void receiveDeviceStatusRequest() throws MlsException, IOException {
        DeviceStatus request = new DeviceStatus();
        request.parse(readPayload());

        if ((request.getDriverDistraction() >= 2) && (request.getDriverDistraction() != deviceStatus.getDriverDistraction())) {
            deviceStatus.setDriverDistraction(request.getDriverDistraction());
            driverDistractionChanged = true;
        }
        if ((request.getNightmode() >= 2) && (request.getNightmode() != deviceStatus.getNightmode())) {
            deviceStatus.setNightmode(request.getNightmode());
            nightmodeChanged = true;
        }
        if ((request.getMicInput() >= 2) && (request.getMicInput() != deviceStatus.getMicInput())) {
            deviceStatus.setMicInput(request.getMicInput());
            micInputChanged = true;
        }
        if ((request.getVoiceInput() >= 2) && (request.getVoiceInput() != deviceStatus.getVoiceInput())) {
            deviceStatus.setVoiceInput(request.getVoiceInput());
            voiceInputChanged = true;
        }
    }

    public boolean isDriverDistractionChanged() {
        return driverDistractionChanged;
    }

    public boolean isMicInputChanged() {
        return micInputChanged;
    }

    public boolean isVoiceInputChanged() {
        return voiceInputChanged;
    }

    public boolean isNightmodeChanged() {
        return nightmodeChanged;
    }

    public void resetChangeFlags() {
        driverDistractionChanged = false;
        micInputChanged = false;
        voiceInputChanged = false;
        nightmodeChanged = false;
    }

    public FrameBufferBlockingNotification receiveFrameBufferNotification() throws MlsException, IOException {
        frameBufferNotification.parse(readPayload());
        return frameBufferNotification;
    }

    public void receiveAudioNotification() throws MlsException, IOException {
        audioNotification.parse(readPayload());
    }

    /**
     * Reads the rest of the client's ByeBye, which has no payload.
     */
    public void receiveAck() throws MlsException, IOException {
        readPayload();
    }

    /**
     * Sends the server's ByeBye: type 128, extension 0 and an empty payload.
     */
    public void sendKeepAlive() throws MlsException, IOException {
        send(new byte[] {(byte) VncConstants.MIRRORLINK_MSG_TYPE, VncConstants.BYE_BYE, 0, 0});
    }

    public void skipClientMessage() throws MlsException, IOException {
        Log.d(TAG, "Skipped " + readPayload().length + " payload bytes");
    }

    /**
     * Reads an Event Mapping Request (client event, server event) and answers with an Event
     * Mapping message holding the server event now used for that client event. A server event the
     * phone cannot produce leaves the mapping as it was; 0 or the client event itself removes it.
     */
    public void handleEventMapping(AppCallback callback) throws MlsException, IOException {
        DataInputStream request = new DataInputStream(new ByteArrayInputStream(readPayload()));
        int clientEvent = request.readInt();
        int serverEvent = request.readInt();
        int oldEvent = mappedEvent(clientEvent);

        if ((serverEvent == 0) || (serverEvent == clientEvent)) {
            eventMapping.remove(clientEvent);
        } else if (toAndroidKey(serverEvent) != 0) {
            eventMapping.put(clientEvent, serverEvent);
        } else {
            Log.i(TAG, String.format("Event mapping to 0x%08X not supported", serverEvent));
        }

        int newEvent = mappedEvent(clientEvent);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream message = new DataOutputStream(bytes);
        message.writeByte(VncConstants.MIRRORLINK_MSG_TYPE);
        message.writeByte(VncConstants.EVENT_MAPPING_RESPONSE);
        message.writeShort(VncConstants.EVENT_MAPPING_MESSAGE_LENGTH);
        message.writeInt(clientEvent);
        message.writeInt(newEvent);
        send(bytes.toByteArray());

        if (newEvent != oldEvent) {
            callback.onEventMappingChanged(clientEvent, newEvent);
        }
    }

    /**
     * The server event a client event produces: its mapping, else itself when the phone has a key
     * for it, else 0.
     */
    private int mappedEvent(int clientEvent) {
        Integer mapped = eventMapping.get(clientEvent);
        if (mapped != null) {
            return mapped;
        }
        return (toAndroidKey(clientEvent) != 0) ? clientEvent : 0;
    }

    public HashMap<Integer, Integer> getEventMapping() {
        return eventMapping;
    }

    /**
     * Android key code for a MirrorLink key symbol (ITU, function, device, knob and multimedia
     * keys) or an X11 editing key, 0 when there is none.
     */
    private static int toAndroidKey(int keyValue) {
        ITUKey ituKey = ITUKey.doesExist(keyValue);
        if (ituKey != null) {
            return ituKey.getAndroidKeyValue();
        }
        FunctionKey functionKey = FunctionKey.doesExist(keyValue);
        if (functionKey != null) {
            return functionKey.getAndroidKeyValue();
        }
        DeviceKey deviceKey = DeviceKey.doesExist(keyValue);
        if (deviceKey != null) {
            return deviceKey.getAndroidKeyValue();
        }
        KnobKey knobKey = KnobKey.doesExist(keyValue);
        if (knobKey != null) {
            return knobKey.getAndroidKeyValue();
        }
        MultimediaKey multimediaKey = MultimediaKey.doesExist(keyValue);
        if (multimediaKey != null) {
            return multimediaKey.getAndroidKeyValue();
        }
        switch (keyValue) {
            case 0xFF08: // BackSpace
                return KeyEvent.KEYCODE_DEL;
            case 0xFF09: // Tab
                return KeyEvent.KEYCODE_TAB;
            case 0xFF0D: // Return
                return KeyEvent.KEYCODE_ENTER;
            case 0xFF1B: // Escape
                return KeyEvent.KEYCODE_ESCAPE;
            case 0xFFFF: // Delete
                return KeyEvent.KEYCODE_FORWARD_DEL;
            default:
                return 0;
        }
    }

    /**
     * Whether the client's event configuration lists a device, knob or multimedia key; other keys
     * need no listing. The configuration was parsed on this session thread, whose id keys the
     * lookups. A knob key 0x300000KE is knob K with event E, which KNOB_EVENTS turns into its
     * KnobKeyEvent.
     */
    private boolean isListedByClient(int keyValue) {
        long client = Thread.currentThread().getId();
        DeviceKey deviceKey = DeviceKey.doesExist(keyValue);
        MultimediaKey multimediaKey = MultimediaKey.doesExist(keyValue);
        if ((deviceKey == null) && (multimediaKey == null) && (KnobKey.doesExist(keyValue) == null)) {
            return true;
        } else if (!clientEventConfigReceived) {
            return false;
        } else if (deviceKey != null) {
            return deviceKey.isClientKeyEnabled(client);
        } else if (multimediaKey != null) {
            return multimediaKey.isClientKeyEnabled(client);
        }
        return KnobKeyEvent.values()[KNOB_EVENTS[keyValue & 0xF]].getClientSideEnabledList(client)[(keyValue >> 4) & 0x3];
    }

    /**
     * Reads a KeyEvent after its type byte and injects it, after the event mapping; a device, knob
     * or multimedia key the client did not list is dropped. Latin-1 key symbols are typed as their
     * character when pressed.
     */
    public void handleKeyEvent() throws MlsException, IOException {
        byte[] data = new byte[VncConstants.KEY_EVENT_LENGTH];
        getStream().readFullyRange(data, 0, data.length);
        keyEvent.parse(data);
        if (!isListedByClient(keyEvent.getKeyValue())) {
            Log.d(TAG, String.format("Key 0x%08X not in the client's event configuration", keyEvent.getKeyValue()));
            return;
        }

        Integer mapped = eventMapping.get(keyEvent.getKeyValue());
        int keyValue = (mapped != null) ? mapped : keyEvent.getKeyValue();
        int keyCode = toAndroidKey(keyValue);
        long now = SystemClock.uptimeMillis();

        if (keyCode != 0) {
            if (keyEvent.isPressed()) {
                keyDownTime = now;
            }
            int action = keyEvent.isPressed() ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            KeyEvent event = new KeyEvent(keyDownTime, now, action, keyCode, 0);
            event.setSource(InputDevice.SOURCE_KEYBOARD);
            injectEvent(event);
        } else if ((keyValue >= 0x20) && (keyValue <= 0xFF)) {
            if (keyEvent.isPressed()) {
                KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
                KeyEvent[] strokes = keys.getEvents(new char[] {(char) keyValue});
                if (strokes != null) {
                    for (KeyEvent stroke : strokes) {
                        injectEvent(stroke);
                    }
                }
            }
        } else {
            Log.d(TAG, String.format("Key 0x%08X not supported", keyValue));
        }
    }

    /**
     * Reads a PointerEvent after its type byte; button 1 down is a touch on the screen at the
     * position multiplied by scaleFactor.
     */
    public void handlePointerEvent(int messageType, float scaleFactor) throws MlsException, IOException {
        byte[] data = new byte[VncConstants.POINTER_EVENT_LENGTH];
        getStream().readFullyRange(data, 0, data.length);
        pointerEvent.parse(messageType, data);
        boolean pressed = (pointerEvent.getButtonMask() & 0x01) != 0;
        injectTouch(pointerEvent.getXPosition(), pointerEvent.getYPosition(), pressed, scaleFactor);
    }

    /**
     * Reads a Touch Event: a count byte, then per event x, y, id and pressure, where a pressure of
     * 0 releases the touch.
     */
    public void handleTouchEvents(float scaleFactor) throws MlsException, IOException {
        byte[] payload = readPayload();
        int length = VncConstants.TOUCH_EVENT_LENGTH;
        int count = (payload.length > 0) ? Math.min(payload[0] & 0xFF, (payload.length - 1) / length) : 0;
        for (int i = 0; i < count; i++) {
            int start = 1 + i * length;
            pointerEvent.parse(VncConstants.TOUCH_EVENT, Arrays.copyOfRange(payload, start, start + length));
            boolean pressed = pointerEvent.getButtonMask() != 0;
            injectTouch(pointerEvent.getXPosition(), pointerEvent.getYPosition(), pressed, scaleFactor);
        }
    }

    /**
     * A press starts or moves the touch and a release ends it; a release with no touch down, as
     * when the pointer moves with no button, is not passed on.
     */
    private void injectTouch(int x, int y, boolean pressed, float scaleFactor) {
        int action;
        if (pressed) {
            action = touchDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN;
        } else if (touchDown) {
            action = MotionEvent.ACTION_UP;
        } else {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownTime = now;
        }
        touchDown = pressed;
        MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, x * scaleFactor, y * scaleFactor, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        injectEvent(event);
        event.recycle();
    }

    /**
     * Injects into whatever window has focus through the hidden InputManager API, which needs the
     * INJECT_EVENTS permission of a system app.
     */
    private void injectEvent(InputEvent event) {
        try {
            Object inputManager = InputManager.class.getMethod("getInstance").invoke(null);
            InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class)
                    .invoke(inputManager, event, INJECT_INPUT_EVENT_MODE_ASYNC);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Input event not injected : " + event);
            e.printStackTrace();
        }
    }

    public ClientDisplayConfiguration getClientDisplayConfig() {
        return clientDisplayConfig;
    }

    public ClientEventConfiguration getClientEventConfig() {
        return clientEventConfig;
    }

    public ServerEventConfiguration getServerEventConfig() {
        return serverEventConfig;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public FrameBufferBlockingNotification getFrameBufferNotification() {
        return frameBufferNotification;
    }

    public AudioBlockingNotification getAudioNotification() {
        return audioNotification;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Drops the stream, pixel format and event mappings; the session is not used afterwards.
     */
    public void releaseResources() {
        release();
        eventMapping.clear();
    }
}
