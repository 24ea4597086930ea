package com.htc.mirrorlinkserver.vncserver.utility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the fields of one key event message.
 */
public class MlsKeyEvent {
    private boolean mDownFlag = false;      /**< Key Press or Release Flag*/
    private int mKeyValue = 0;              /**< Key Value */
    
    /**
     * Method to get Key value
     * @return Key Value
     */
    public int getKeyValue() {
        return mKeyValue;
    }

    /**
     * Method to check if Key Pressed or not
     * @return Press Status
     */
    public boolean isPressed() {
        return mDownFlag;
    }
    
    /**
     * Method to parse the message
     * @param Message
     * @throws IOException
     */
    public void parse(byte[] Message) throws IOException{
        // Read data from the Client.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(Message);

        DataInputStream dis = new DataInputStream(byteIn);

        // The message layout is a 1-byte down flag (nonzero means pressed), 2 padding bytes and a
        // 4-byte big-endian key value, 7 bytes in all. A shorter array throws EOFException.
        mDownFlag = dis.readBoolean(); /* Read Press or Release of Key*/
        dis.readUnsignedShort(); /* Consume Padding */
        mKeyValue = dis.readInt(); /* Read Key Value */
        
        dis.close();
    }

    /**
     * Method to set Key Value
     * @param keyValue
     */
    public void setKeyValue(int keyValue) {
        this.mKeyValue = keyValue;
    }
}
