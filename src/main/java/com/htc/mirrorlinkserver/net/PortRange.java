package com.htc.mirrorlinkserver.net;

/**
 * Enum of the port ranges within which the sockets are bound.
 */

public enum PortRange {

	/**
	 * Bounds are inclusive. Each constant's mutable nextPort is shared by every socket bound in
	 * that range.
	 */
	VNC(4001, 4200),

	RTPS(4201, 4400),
	
	RTPC(4301, 4600),
	
	DAP(4401, 4600),
	
	CDB(4601, 4800)
	;

	//the start of the portrange
	public int startPort;
	//the end of the portrange
	public int endPort;
	//the current choice of the port within the range
	public int nextPort;
	
	private PortRange(int start, int end) {
		this.startPort = start;
		this.endPort = end;
		// The first port search begins at the start of the range.
		this.nextPort = start;
	}
}
