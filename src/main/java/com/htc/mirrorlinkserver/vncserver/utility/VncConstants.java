package com.htc.mirrorlinkserver.vncserver.utility;

/**
 * This class contains constants which are used during the vnc operations.
 * 
 * 
 */

public final class VncConstants {

	/** Number of knobs. */
	public static final int NUMBER_OF_KNOBS = 4;

	/** Represents the disabled state for the key event. */
	public static final byte DISABALED = 2;
	/** Represents the enabled state for the key event. */
	public static final byte ENABLED = 3;
	/** reserved code. */
	public static final byte RESERVED = 1;

	/**
	 * Ids only need to be distinct within one message space; 0 is shared by FRAME_BUFFER_UPDATE,
	 * SET_PIXEL_FORMAT, BYE_BYE and UNKNOWN_IGNORE, so one switch cannot use more than one of them
	 * as case labels.
	 */
	public static final byte FRAME_BUFFER_UPDATE = 0;
	/** Represents the landscape orientation of the device. */
	public static final byte LANDSCAPE = 2;
	/** Represents the portrait orientation of the device. */
	public static final byte PORTRAIT = 3;
	/** Constant value to pad in frame buffer update message. */
	public static final byte FRAME_BUFFER_UPDATE_PADDING = 0;
	/**
	 * Maximum number of rectangles that can be sent to client in a non
	 * incremental non requested frame buffer update.
	 */
	public static final short NUM_OF_RECTANGLES_NON_INCREMENTAL = 1;
	/**
	 * Maximum number of rectangles that can be sent to client in a incremental
	 * frame buffer update.
	 */
	public static final short NUM_OF_RECTANGLES_INCREMENTAL = 1;
	/** Represents the x position in a non incremental update. */
	public static final short X_POS_NON_INCREMENTAL = 0;
	/** Represents the y position in a non incremental update. */
	public static final short Y_POS_NON_INCREMENTAL = 0;
	/** Represents an unknown message type and hence will be ignored. */
	public static final byte UNKNOWN_IGNORE = 0;

	/** MirrorLink message id for the server event configuration. */
	public static final byte SERVER_EVENT_CONFIGURATION = 3;
	/** MirrorLink message id for the event mapping response. */
	public static final byte EVENT_MAPPING_RESPONSE = 5;

	/** Represents the type of message. */
	public static final int MIRRORLINK_MSG_TYPE = 128;

	/** MirrorLink message id for the server display configuration. */
	public static final byte SERVER_DISPLAY_CONFIGURATION = 1;

	/**
	 * MirrorLink ids under message type 128 are server display 1, client display 2, server event
	 * 3, client event 4 and event mapping response 5; they overlap RFB ids such as BELL and
	 * POINTER_EVENT.
	 */
	public static final int CLIENT_DISPLAY_CONFIGURATION = 2;

	public static final int CLIENT_EVENT_CONFIGURATION = 4;
	public static final int DEVICE_STATUS_RESPONSE = 11;
	public static final int DEVICE_STATUS_REQUEST = 12;
	public static final int DEVICE_STATUS_PAYLOAD_LENGTH = 4;
	public static final int AUDIO_BLOCKING_NOTIFICATION = 18;
	public static final int FRAME_BUFFER_BLOCKING_NOTIFICATION = 16;
	/**
	 * Above 127, so it cannot be a byte constant; written with writeByte it goes out as 0xC8.
	 */
	public static final int SESSION_TERMINATION = 200;
	/**
	 * The RFB version handshake string has a fixed length of 12 bytes.
	 */
	public static final int PROTOCOL_VERSION_MESSAGE_LENGTH = 12;
	public static final String SCENARIO = "SCENARIO";
	/** Boolean to signify whether to handle success scenario of TP or not. */
	public static final boolean SUCCESS_SCENARIO = true;
	/** Boolean to signify whether to handle error scenario of TP or not. */
	public static final boolean ERROR_SCENARIO = false;
	public static final String PROFILE_ID = "PROFILE_ID";

	/** The VNC frame buffer encoding for HSML. */
	public static final int HSMLENCODING = -527;
	/** The VNC frame buffer encoding for MLP. */
	public static final int MLPSEUDOENCODING = -523;
	/** The VNC frame buffer encoding for context information encoding. */
	public static final int CONTEXINFOENCODING = -524;
	/**
	 * The VNC frame buffer encoding for Empty frame buffer and resize frame
	 * buffer.
	 */
	public static final int DESKTOPPSEUDOENCODING = -223;

	// constant size of the types/messages

	/** Size of the hsml pseudo encoding protocol. */
	public static final int HSML_PSEUDO_ENCODING_LENGTH = 30;

	/**
	 * The RFB lengths below leave out the leading message-type byte: frame buffer request 1+9=10,
	 * set pixel format 1+19=20, pointer event 1+5=6, key event 1+7=8.
	 */
	public static final int CONTEXT_INFORMATION_LENGTH = 32;
	/** Size of the frame buffer request message. */
	public static final int FRAME_BUFFER_REQUEST_MESSAGE_LENGTH = 9;
	/** Size of the set pixel format message. */
	public static final int SET_PIXEL_FORMAT_MESSAGE_LENGTH = 19;
	/** Size of the event mapping message. */
	public static final int EVENT_MAPPING_MESSAGE_LENGTH = 8;
	/** Time out for an event. */
	public static final long EVENT_TIMER = 5000L;
	/** Message to represent pointer event. */
	public static final int POINTER_EVENT = 5;
	/** Length of pointer event. */
	public static final int POINTER_EVENT_LENGTH = 5;
	/** Radius around a pointer event. */
	public static final int POINTER_EVENT_RADIUS = 5;
	/** The message id to signify key events. */
	public static final int KEY_EVENT = 4;
	/** The size of the key event. */
	public static final int KEY_EVENT_LENGTH = 7;
	/** The message id for multi-touch events. */
	public static final int TOUCH_EVENT = 20;
	/** The length of the touch event. */
	public static final int TOUCH_EVENT_LENGTH = 6;

	/** The VNC message id for Client cut text. */
	public static final int CLIENT_CUT_TEXT = 6;
	/** The VNC message id for the bell ring. */
	public static final int BELL = 2;
	/** The VNC bye message id. */
	public static final int BYE_BYE = 0;
	/** The VNC set pixel format message id. */
	public static final int SET_PIXEL_FORMAT = 0;

	/** The VNC access mode for the connected client. */
	public static final int EXCLUSIVE_ACCESS = 0;

	/** The VNC security success message code. */
	public static final int SECURITY_RESULT_SUCCESS = 0;
	/** The VNC security failure message code. */
	public static final int SECURITY_RESULT_FAILURE = 1;

	/** The VNC server orientation for portrait. */
	public static final int PORTRAIT_ORIENTATION = 0;
	/** The VNC server orientation for landscape. */
	public static final int LANDSCAPE_ORIENTATION = 1;

	/** The VNC server orientation for reverse portrait. */
	public static final int REVERSE_PORTRAIT_ORIENTATION = 2;

	/**
	 * This orientation set (0-3) does not match LANDSCAPE 2 and PORTRAIT 3 above, so values from
	 * one set must not be compared with the other.
	 */
	public static final int REVERSE_LANDSCAPE_ORIENTATION = 3;
	/** The VNC server rotation angles. */
	public static final byte ROTATION_0 = 4;
	/**
	 * RFB client-to-server type; it has the same value as BELL, which goes server-to-client.
	 */
	public static final int SET_ENCODING = 2;

	/** The VNC server rotation angles. */
	public static final byte ROTATION_90 = 5;
	/** Rotation angle 180. */
	public static final byte ROTATION_180 = 6;
	/** Rotation angle 270 */
	public static final byte ROTATION_270 = 7;
	/** The VNC message id for the frame buffer update request. */
	public static final int FRAME_BUFFER_REQUEST = 3;

	/**
	 * Holds only constants, so it cannot be instantiated.
	 */
	private VncConstants() {
	}
}
