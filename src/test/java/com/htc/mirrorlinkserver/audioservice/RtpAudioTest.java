/*
 * Tests the phone's RTP audio in both directions under Robolectric. Each test starts a session,
 * reads the application list, then launches the RTP server or RTP client entry and talks to the
 * returned URI through RtpClient over UDP. Outgoing audio comes from a ShadowAudioRecord source.
 * Incoming packets are checked in the client's queue through reflection, and errors by scanning
 * ShadowLog for the RtpManager's notify messages. The audio service's LocalBinder drives blocking,
 * the channel map and the microphone state directly, and phone.stop() ends the session after each
 * test.
 */
package com.htc.mirrorlinkserver.audioservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkStart;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** RTP audio both ways, from the start, with the head unit's UDP side. */
@RunWith(RobolectricTestRunner.class)
public class RtpAudioTest {
    /**
     * The RTP server's id as text for SOAP calls and, in RTP_SERVER_ID, as the int it appears as
     * in the header extension words.
     */
    private static final String RTP_SERVER = "0x80000002";
    private static final String RTP_CLIENT = "0x80000003";
    private static final int RTP_SERVER_ID = 0x80000002;
    /**
     * The two extension words on every valid packet sent to the phone's RTP client; a three-word
     * extension is one of the bad packets.
     */
    private static final int[] VOICE_COMMAND = {0, 0xF0000010};

    private final MirrorLinkStart phone = new MirrorLinkStart();
    private HeadUnit headUnit;

    @Before
    public void connect() throws Exception {
        headUnit = new HeadUnit(phone.startSession());
        // The head unit reads the app list first, which connects the session.
        headUnit.soap("TmApplicationServer", "GetApplicationList", "AppListingFilter", "*", "ProfileID", "0");
    }

    @After
    public void linkDown() {
        phone.stop();
    }

    private String launch(String appId) throws Exception {
        return HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", appId, "ProfileID", "0"), "AppURI");
    }

    private static int port(String uri) {
        return URI.create(uri.toLowerCase()).getPort();
    }

    private RtpAudioService.LocalBinder audioService() {
        // Binds with a null intent so the tests call the running service through its LocalBinder
        // directly.
        return (RtpAudioService.LocalBinder) phone.services.get(RtpAudioService.class.getName()).get().onBind(null);
    }

    /** The packets the RTP client has queued for playback (playback itself needs the device). */
    private Queue<SequencedBuffer> queued() {
        Object manager = ReflectionHelpers.getField(phone.services.get(RtpAudioService.class.getName()).get(), "sessionManager");
        Map<Integer, Object> clients = ReflectionHelpers.getField(manager, "rtpClients");
        // Walks sessionManager, then rtpClients entry 0, then mDataBuffer; the object returned is
        // the one in the field, so later size checks see packets as they arrive.
        return ReflectionHelpers.getField(clients.get(0), "mDataBuffer");
    }

    /** The error codes the RTP side reported through its status callback, in order. */
    private static List<Integer> reported() {
        List<Integer> codes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[MirrorLinkServer]RtpManager")) {
            if (item.msg.startsWith("Notify error called client")) {
                // The text after the prefix must be only the integer, or parseInt throws.
                codes.add(Integer.parseInt(item.msg.substring("Notify error called client".length())));
            }
        }
        return codes;
    }

    private String status(String appId) {
        try {
            // AppStatus is itself parsed for its statusType value.
            return HeadUnit.value(HeadUnit.value(headUnit.soap("TmApplicationServer", "GetApplicationStatus",
                    "AppID", appId), "AppStatus"), "statusType");
        } catch (IOException e) {
            // Wrapped unchecked so status can run inside the runUntil condition.
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePhonesAudioReachesTheHeadUnitWithTheAppsContext() throws Exception {
        // A 300 ms tone is the recorded source, and each sample it yields is checked below.
        ShadowAudioRecord.setSource(new PlayingTone(300));
        String uri = launch(RTP_SERVER);
        assertTrue(uri, uri.startsWith("RTP://127.0.0.1:") && port(uri) >= 4201 && port(uri) <= 4400);
        // The session lists only its own components until a certified app is installed: the
        // context call comes under the RTP server entry's name.
        phone.commonApi().getContextManager(RtpAudioStreamer.class.getName(), null)
                .setAudioContextInformation(true, new int[] {0x2, 0x4}, false);

        try (RtpClient client = new RtpClient(uri)) {
            client.hello();
            phone.run(1000);
            long frame = 0;
            RtpClient.Packet packet;
            int sequence = 0;
            // Reads until a timeout yields null or a marker packet ends the stream.
            while ((packet = client.receive(2000)) != null && !packet.marker) {
                assertEquals(2, packet.version);
                assertEquals(99, packet.payloadType);
                assertEquals(sequence++, packet.sequence);
                assertEquals(0x388C, packet.extensionProfile);
                // The extension holds one app id and context pair per context set above, here {id,
                // 0x2, id, 0x4}.
                assertArrayEquals(new int[] {RTP_SERVER_ID, 0x2, RTP_SERVER_ID, 0x4}, packet.extension);
                short[] samples = packet.samples();
                // Samples are interleaved stereo with the same tone value on both channels, so
                // frame advances once per pair.
                for (int i = 0; i < samples.length; i += 2, frame++) {
                    assertEquals(PlayingTone.sample(frame), samples[i]);
                    assertEquals(PlayingTone.sample(frame), samples[i + 1]);
                }
                // The timestamp equals the frames sent up to and including this packet.
                assertEquals(frame, packet.timestamp);
            }
            // 300 ms of 48 kHz stereo in 1400-byte payloads, then the empty end-of-stream packet.
            assertEquals(41, sequence);
            assertNotNull(packet);
            // The end packet carries the sequence number after the last data packet.
            assertEquals(sequence, packet.sequence);
            assertEquals(0, packet.payload.length);
        }
    }

    @Test
    public void theHeadUnitsPacketsAreQueuedLittleEndianUntilTheMicGoesOff() throws Exception {
        String uri = launch(RTP_CLIENT);
        // Client ports come from 4301 to 4600, unlike the server's 4201 to 4400.
        assertTrue(uri, uri.startsWith("RTP://127.0.0.1:") && port(uri) >= 4301 && port(uri) <= 4600);
        try (RtpClient client = new RtpClient(uri)) {
            // Sequence 7 is sent before 6; the queue keeps arrival order, as first holding 7
            // shows.
            client.send(RtpClient.packet(2, 99, false, 7, 1, VOICE_COMMAND, new byte[] {0x12, 0x34, 0x56, 0x78}));
            client.send(RtpClient.packet(2, 99, false, 6, 0, VOICE_COMMAND, new byte[] {0x01, 0x02}));
            Queue<SequencedBuffer> queue = queued();
            assertTrue(phone.runUntil(() -> queue.size() == 2, 5000));
            Iterator<SequencedBuffer> packets = queue.iterator();
            SequencedBuffer first = packets.next();
            assertEquals(7, first.compareOrder(null));
            // Each 16-bit sample has its bytes swapped: 0x12, 0x34 becomes 0x34, 0x12.
            assertArrayEquals(new byte[] {0x34, 0x12, 0x78, 0x56}, first.getData());
            SequencedBuffer second = packets.next();
            assertEquals(6, second.compareOrder(null));
            assertArrayEquals(new byte[] {0x02, 0x01}, second.getData());
            assertTrue(reported().isEmpty());

            // The head unit's device status says its microphone is off: what was queued is dropped.
            audioService().setByteValues((byte) 0, (byte) 2);
            // Checked at once, without running the phone, so the drop happens inside the
            // setByteValues call.
            assertTrue(queue.isEmpty());
        }
    }

    @Test
    public void badPacketsAreReportedAndEndTheClient() throws Exception {
        byte[][] bad = {
                RtpClient.packet(1, 99, false, 0, 0, VOICE_COMMAND, new byte[4]),
                RtpClient.packet(2, 98, false, 0, 0, VOICE_COMMAND, new byte[4]),
                RtpClient.packet(2, 99, false, 0, 0, new int[] {0, 0xF0000010, 0}, new byte[4]),
        };
        for (int i = 0; i < bad.length; i++) {
            // Each bad packet gets a fresh launch and socket, since the previous client was
            // stopped.
            try (RtpClient client = new RtpClient(launch(RTP_CLIENT))) {
                assertEquals("Foreground", status(RTP_CLIENT));
                client.send(bad[i]);
                // Copied to an effectively final local for the lambda.
                int count = i + 1;
                // The session marks the client's entry not running.
                assertTrue(phone.runUntil(() -> reported().size() == count && "Notrunning".equals(status(RTP_CLIENT)), 5000));
                // The audio service stops the client, so the next launch starts a new one.
                phone.run(300);
            }
        }
        // The version and extension-length errors share one code, and the payload type gets
        // another.
        assertEquals(List.of(AudioErrorCodes.statusCode820, AudioErrorCodes.statusCode821,
                AudioErrorCodes.statusCode820), reported());
    }

    @Test
    public void blockingAndTerminationActOnTheLiveStream() throws Exception {
        RtpAudioService.LocalBinder audio = audioService();
        String uri = launch(RTP_SERVER);
        // Launch sets serverState 2; the termination below sets it back to 0.
        assertEquals(2, audio.getSessionInfo().serverState);
        audio.setChannelMap(true, RTP_SERVER_ID, new int[] {0x2});
        try (RtpClient client = new RtpClient(uri)) {
            client.hello();
            assertNotNull(client.receive(2000));

            // The head unit blocks the app's audio: the stream stops until it is unblocked.
            audio.releaseSession(RTP_SERVER_ID, 1);
            // Drains packets already in flight; failing at 100 catches a stream that never stops.
            int drained = 0;
            while (client.receive(300) != null) {
                assertTrue(++drained < 100);
            }
            audio.releaseSession(RTP_SERVER_ID, 0);
            assertNotNull(client.receive(2000));

            headUnit.soap("TmApplicationServer", "TerminateApplication", "AppID", RTP_SERVER, "ProfileID", "0");
            assertEquals(0, audio.getSessionInfo().serverState);
            drained = 0;
            while (client.receive(300) != null) {
                assertTrue(++drained < 100);
            }
            // A final 500 ms wait confirms nothing more arrives after termination.
            assertNull(client.receive(500));
        }
    }
}
