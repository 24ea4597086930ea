/*
 * Answers CDB requests on an MlsSocket for a side that offers no services of its own. Each handler
 * first reads the request's remaining fields off the channel so the stream stays aligned, then
 * writes a fixed 8-byte big-endian reply. Every reply starts with a 2-byte type and a 2-byte
 * length of the bytes that follow. Because getServices returns null, rejectService and
 * sendServicesSupported always reach their reply branch.
 */
package com.htc.mirrorlinkserver.cdbserver;

import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.MlsSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CdbMessageHandler {
    private static final String logTag = "[MirrorLinkServer]" + CdbMessageHandler.class.getSimpleName();
    private MlsSocket channel = null;
  
    public CdbMessageHandler(MlsSocket channel) {
    	super();
    	this.channel = channel;
    }

    /**
     * Consumes six request bytes (payload size, id, access control, major version), then replies
     * 517 for the id it read.
     */
    public void rejectService() throws MlsException, IOException {
        //Ignore payloadSize
        channel.readShort();
        short id = channel.readShort();
        //Ignore accessControl and majorVersion
        channel.readByte();
        channel.readByte();
        if (getServices() == null) {
            sendServiceResponse(id, (short) 517);
        } 
    }

    public void sendServicesSupported() throws MlsException, IOException {
        //Ignore payloadSize
        byte[] payloadLenBuf = new byte[4]; 
        channel.readFully(payloadLenBuf);        
        if (getServices() == null) {
            // Same layout processServicesSupported parses: type, length 4, major 1, minor 1, then
            // a service count of zero.
            ByteBuffer servicesPayLoad = ByteBuffer.allocate(8);
            servicesPayLoad.putShort((short) 0xB102);
            servicesPayLoad.putShort((short)4);
            servicesPayLoad.put((byte)1);
            servicesPayLoad.put((byte)1);
            servicesPayLoad.putShort((short) 0);
            channel.write(servicesPayLoad.array(), 0, servicesPayLoad.capacity());
        }
    }

    private List<ServiceDescription> getServices() {
        return null;
    }
    
    /**
     * Eight bytes: type, length 4 (the two shorts that follow), service id, response value.
     */
    private void sendServiceResponse(short serviceId, short responseValue) throws MlsException, IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putShort((short) 0xB107);
        byteBuffer.putShort((short) 4);
        byteBuffer.putShort(serviceId);
        byteBuffer.putShort(responseValue);
        channel.write(byteBuffer.array(), 0, byteBuffer.capacity());
    }

    /**
     * Reads only the size and id (four bytes), then rejects with 517.
     */
    public void rejectServiceRequest() throws MlsException, IOException {
        //Ignore PayLoad size
        this.channel.readShort();
        short serviceId = this.channel.readShort();
        sendServiceResponse(serviceId, (short) 517);
    }

    /**
     * The caller has already read the id and size. This reads the access-control byte and
     * payloadSize body bytes so the next message starts at the right offset, then replies 517. A
     * size of zero skips the body read.
     */
    public void discardServicePayload(short serviceId, int payloadSize) throws MlsException, IOException {
        //Ignore access control;
        this.channel.readByte();
        //Ignore payload
        if (payloadSize != 0) {
            byte[] payload = new byte [payloadSize];
            channel.readFully(payload);
        }
        sendServiceResponse(serviceId, (short) 517);
    }

    public void processServiceResponse(short serviceId, short error) {
        // Responses are not handled here.
    }
}
