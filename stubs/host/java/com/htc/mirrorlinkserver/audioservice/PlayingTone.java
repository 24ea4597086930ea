// Stand-in for the phone's audio as AudioRecord captures it from REMOTE_SUBMIX: a tone, for the start and the tests.
package com.htc.mirrorlinkserver.audioservice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * What the phone plays, as REMOTE_SUBMIX hands it to AudioRecord: a 440 Hz tone in 16-bit
 * little-endian stereo PCM at 48 kHz, delivered at the pace of real time, for the given time after
 * the first read; then nothing plays and reads return 0. Install with
 * {@code ShadowAudioRecord.setSource(new PlayingTone(ms))}.
 */
public class PlayingTone implements ShadowAudioRecord.AudioRecordSource {
    /** Bytes per millisecond: 48000 frames of 4 bytes a second. */
    private static final int BYTES_PER_MS = 192;

    private final long playMillis;
    private long startNanos = -1;
    private long frames = 0;

    public PlayingTone(long playMillis) {
        this.playMillis = playMillis;
    }

    /** The tone's sample at the frame (both channels carry it). */
    public static short sample(long frame) {
        return (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * frame / 48000.0));
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        long now = System.nanoTime();
        if (startNanos < 0) {
            startNanos = now;
        }
        long elapsedMillis = (now - startNanos) / 1000000;
        long due = Math.min(elapsedMillis, playMillis) * BYTES_PER_MS / 4 - frames;
        int count = (int) Math.min(due, sizeInBytes / 4);
        if (count <= 0) {
            // A blocking read waits for the next samples; after the tone, for nothing.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        ByteBuffer out = ByteBuffer.wrap(audioData, offsetInBytes, count * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++, frames++) {
            out.putShort(sample(frames));
            out.putShort(sample(frames));
        }
        return count * 4;
    }
}
