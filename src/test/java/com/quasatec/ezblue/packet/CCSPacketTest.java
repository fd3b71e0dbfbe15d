/*
 * Checks CCSPacket framing: building from a command and payload, escaping for sending, reading
 * back from a stream, parsing an unescaped frame, and building from parts or as a copy.
 * buildPacket draws its sequence number from the shared ApplicationController.seqValue, so a test
 * that builds packets sets it first and expects it to rise by one per packet. The streams given to
 * retrievePacket start at the sequence byte and end with 0x7d.
 */
package com.quasatec.ezblue.packet;

import static com.quasatec.ezblue.misc.UtilsTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quasatec.ezblue.ApplicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CCSPacketTest {

    /** Reads a frame back as a receiver does: after its opening 0x7e. */
    private static CCSPacket receive(byte[] frame) throws IOException {
        assertEquals(0x7e, frame[0]);
        // Copying from index 1 drops the 0x7e, which retrievePacket does not expect in its stream.
        return new CCSPacket().retrievePacket(new ByteArrayInputStream(Arrays.copyOfRange(frame, 1, frame.length)));
    }

    @Test
    public void builtPacketsTakeTheNextSequenceAndAreFramedWithEscapes() throws IOException {
        // The sequence is set to 0x7e, a framing byte, so the sequence byte itself has to be
        // escaped.
        ApplicationController.seqValue = 0x7e;
        CCSPacket packet = new CCSPacket().buildPacket((byte) 3, bytes(0x05, 0x7c, 0x7d));
        assertEquals(0x7f, ApplicationController.seqValue);
        // checksum 7e ^ 03 ^ 05 ^ 7c ^ 7d = 79
        byte[] frame = packet.convertToSend();
        // Each of 7e, 7c and 7d inside the frame becomes 0x7c followed by the byte XOR 0x20: 7e
        // becomes 7c 5e, 7c becomes 7c 5c, and 7d becomes 7c 5d. The frame then ends with the
        // checksum 79 and the closing 7d.
        assertArrayEquals(bytes(0x7e, 0x7c, 0x5e, 0x03, 0x05, 0x7c, 0x5c, 0x7c, 0x5d, 0x79, 0x7d), frame);
        CCSPacket received = receive(frame);
        assertEquals(0x7e, received.getSeq());
        assertArrayEquals(bytes(0x05, 0x7c, 0x7d), received.getPayload());
        assertTrue(received.compareCS());

        byte[] payload = new byte[200];
        for (int i = 0; i < payload.length; ++i)
            payload[i] = (byte) i;
        // A 200-byte payload includes 0x7c to 0x7e, so the escapes must round-trip at length. This
        // second packet takes sequence 0x7f.
        received = receive(new CCSPacket().buildPacket((byte) 4, payload).convertToSend());
        assertEquals(0x7f, received.getSeq());
        assertArrayEquals(payload, received.getPayload());
        // The length counts the payload plus the sequence, command and checksum bytes: 200 + 3 =
        // 203.
        assertEquals(203, received.getLen());
        assertTrue(received.compareCS());
    }

    @Test
    public void retrievedPacketsAreCheckedAndIndexed() throws IOException {
        // seq 10, cmd 01, index 0x1234, checksum 10 ^ 01 ^ 34 ^ 12 = 37
        CCSPacket packet = new CCSPacket().retrievePacket(new ByteArrayInputStream(bytes(0x10, 0x01, 0x34, 0x12, 0x37, 0x7d)));
        assertTrue(packet.compareCS());
        // For command 01 the index is the first two payload bytes, little-endian.
        assertEquals(0x1234, packet.getFIndex());
        assertEquals(5, packet.getLen());

        // A checksum one off from 0x37 fails.
        assertFalse(new CCSPacket().retrievePacket(new ByteArrayInputStream(bytes(0x10, 0x01, 0x34, 0x12, 0x38, 0x7d))).compareCS());
        // Here the checksum 0x34 matches (10 ^ 02 ^ 34 ^ 12 = 34), so the -1 comes from command 02
        // and not from a bad frame.
        assertEquals(-1, new CCSPacket().retrievePacket(new ByteArrayInputStream(bytes(0x10, 0x02, 0x34, 0x12, 0x34, 0x7d))).getFIndex());
        // A frame with no payload and no checksum byte fails the check.
        assertFalse(new CCSPacket().retrievePacket(new ByteArrayInputStream(bytes(0x10, 0x01, 0x7d))).compareCS());
        // A stream that ends before the closing 0x7d throws EOFException.
        assertThrows(EOFException.class,
                () -> new CCSPacket().retrievePacket(new ByteArrayInputStream(bytes(0x10, 0x01, 0x34))));
    }

    @Test
    public void unescapedFramesAreParsedAndShortOnesNeverMatch() {
        // This constructor takes a whole unescaped frame, with its 0x7e and 0x7d, and splits it
        // into sequence, command, payload and checksum.
        CCSPacket packet = new CCSPacket(bytes(0x7e, 0x01, 0x03, 0x34, 0x12, 0x00, 0x7d));
        assertEquals(1, packet.getSeq());
        assertEquals(3, packet.getCmd());
        assertArrayEquals(bytes(0x34, 0x12), packet.getPayload());
        assertEquals(5, packet.getLen());
        assertEquals(0x1234, packet.getFIndex());
        assertTrue(packet.compareCS());

        // A frame with no payload never passes compareCS.
        assertFalse(new CCSPacket(bytes(0x7e, 0x01, 0x03, 0x7d)).compareCS());
    }

    @Test
    public void copiesAndPacketsFromPartsKeepTheirChecksum() {
        // The checksum 7 equals 1 ^ 3 ^ 5, so the packet passes; 8 on the next line fails.
        CCSPacket parts = new CCSPacket((byte) 1, (byte) 3, bytes(0x05), (byte) 7);
        assertTrue(parts.compareCS());
        assertEquals(4, parts.getLen());
        assertFalse(new CCSPacket((byte) 1, (byte) 3, bytes(0x05), (byte) 8).compareCS());

        // The copy gives the same frame bytes and checksum, but its payload is a separate array.
        CCSPacket copy = new CCSPacket(parts);
        assertArrayEquals(parts.convertToSend(), copy.convertToSend());
        assertEquals(parts.getCS(), copy.getCS());
        assertNotSame(parts.getPayload(), copy.getPayload());
    }
}
