package com.htc.mirrorlinkserver.vncserver.utility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MlsPointerEvent {
    private int mButtonMask = 0;                   /**< Button Mask Value */
    private int mXPos = 0;                         /**< X position */
    private int mYPos = 0;                         /**< Y position */
    private int mEventID = 0;                      /**< Event ID */
    
    /**
     * Method to get Button Mask Value
     * @return Button Mask Value
     */
    public int getButtonMask() {
        return mButtonMask;
    }

    /**
     * Method to get Event ID
     * @return EventID
     */
    public int getEventID() {
        return mEventID;
    }

    /**
     * Method to get X position
     * @return X position
     */
    public int getXPosition() {
        return mXPos;
    }

    /**
     * Method to get Y position
     * @return Y position
     */
    public int getYPosition() {
        return mYPos;
    }

    /**
     * Method to parse Message
     * @param messageType Message Type
     * @param message Message
     * @throws IOException
     */
    public void parse(int messageType, byte[] message) throws IOException{
        
        // Read data from the Client.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(message);

        DataInputStream dis = new DataInputStream(byteIn);

        // Type 5 is a 1-byte button mask, then big-endian unsigned x and y, 5 bytes. The event ID
        // is left at its previous value.
        if(5 == messageType){
            mButtonMask = dis.readUnsignedByte();
            mXPos = dis.readUnsignedShort();
            mYPos = dis.readUnsignedShort();
        }
        else if(20 == messageType){
            mXPos = dis.readUnsignedShort();
            mYPos = dis.readUnsignedShort();
            mEventID = dis.readUnsignedByte();
            mButtonMask = dis.readUnsignedByte();
        }

    }
}
