package com.htc.mirrorlinkserver.cdbserver;

/**
 * One service the MirrorLink client announces in its ServicesSupported message: id, name,
 * version and the two flag bytes, as CdbServiceManager reads them from the payload.
 */
public class ServiceDescription {

	public short serviceId = 0;
	public String serviceName = null;
	public byte versionMajor = 0;
	public byte versionMinor = 0;
	/* Service configuration; bit 1 marks the service as secure */
	public byte securityFlags = 0;
	/* Access control byte that every payload for this service must carry */
	public byte accessFlags = 0;
}
