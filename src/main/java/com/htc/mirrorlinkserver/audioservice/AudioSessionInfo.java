package com.htc.mirrorlinkserver.audioservice;

/* This Class has information regarding the Mirrorlink Audio RTP Connection */

public class AudioSessionInfo {

	/**
	 * All fields are public and written directly; the constructor sets the same defaults as their
	 * declarations.
	 */
	public AudioSessionInfo() {
		sessionState = 0;
		sessionType = 0;
		sessionName = null;
	}

	/* Holds the type of the RTP session */
	public int sessionType = 0;

	/* Holds the RTP session name */
	public String sessionName = null;

	/*
	 * A state variable to keep track of session's current state from its
	 * creation to destruction.
	 */
	public int sessionState = 0;
}
