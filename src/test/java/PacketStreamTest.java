/*
 * Sends a 3-byte and a 400-byte payload from client to server and then back, with key streams on
 * both ends. It checks that each packet's opcode and payload arrive intact and in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class PacketStreamTest {

    @Test
    public void framesShortAndLongPacketsBothWaysWithKeyStreams() throws Exception {
        TestSupport.Peer peer = new TestSupport.Peer();
        byte[] shortPayload = {1, 2, 3};
        byte[] longPayload = new byte[400];
        for (int i = 0; i < longPayload.length; i++) {
            longPayload[i] = (byte) (i * 31);
        }
        for (PacketStream[] pair : new PacketStream[][] {{peer.client, peer.server}, {peer.server, peer.client}}) {
            pair[0].startPacket(77);
            pair[0].writeBytes(shortPayload, 0, 3);
            // endPacket only queues the first packet; endAndFlush after it sends both, so the
            // reader must split two packets sent together.
            pair[0].endPacket();
            pair[0].startPacket(200);
            pair[0].writeBytes(longPayload, 0, longPayload.length);
            pair[0].endAndFlush();
            byte[] first = TestSupport.Peer.read(pair[1], 5000);
            byte[] second = TestSupport.Peer.read(pair[1], 5000);
            // Masking with 0xff is needed for 200, which is negative as a byte.
            assertEquals(77, first[0] & 0xff);
            assertArrayEquals(shortPayload, Arrays.copyOfRange(first, 1, first.length));
            assertEquals(200, second[0] & 0xff);
            assertArrayEquals(longPayload, Arrays.copyOfRange(second, 1, second.length));
        }
    }
}
