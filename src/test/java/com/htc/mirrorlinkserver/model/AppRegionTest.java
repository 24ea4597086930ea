/*
 * Checks the byte layout that AppRegion.serialize produces, reading it back field by field in
 * ByteBuffer's default big-endian order.
 */
package com.htc.mirrorlinkserver.model;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The ContextInformation rectangle as a VNC client reads it. */
public class AppRegionTest {
    @Test
    public void serializeGivesTheContextInformationRectangle() {
        AppRegion region = new AppRegion(0x12345678, 0x00010001, 0x00020000, 0x80, 0x40);
        region.setRect(10, 20, 800, 480);

        ByteBuffer rect = ByteBuffer.wrap(region.serialize());

        // Four shorts, two ints, two shorts and three ints: 8 + 8 + 4 + 12 = 32 bytes.
        assertEquals(32, rect.remaining());
        assertEquals(10, rect.getShort());
        assertEquals(20, rect.getShort());
        assertEquals(800, rect.getShort());
        assertEquals(480, rect.getShort());
        assertEquals(-524, rect.getInt());
        assertEquals(0x12345678, rect.getInt());
        // The fourth and fifth constructor arguments are written before the second and third, so
        // the bytes do not follow argument order.
        assertEquals(0x80, rect.getShort());
        assertEquals(0x40, rect.getShort());
        assertEquals(0x00010001, rect.getInt());
        assertEquals(0x00020000, rect.getInt());
        assertEquals(0, rect.getInt());
    }
}
