/*
 * Feeds server packets to a RecordingSession over a loopback Peer and checks the friend list,
 * ignore list, settings and private-message handling, then the bytes each send method writes. hash
 * gives a name's 8 big-endian hashName bytes followed by any extra bytes, and concat joins the
 * parts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class SessionPacketsTest {

    private TestSupport.Peer peer;
    private TestSupport.RecordingSession session;

    @Before
    public void connect() throws Exception {
        peer = new TestSupport.Peer();
        session = new TestSupport.RecordingSession();
        session.connection = peer.client;
        // lastPing at its maximum keeps keep-alive packets out of what the peer receives.
        session.lastPing = Long.MAX_VALUE;
    }

    private static int[] hash(String name, int... after) {
        long hash = ArchiveReader.hashName(name);
        int[] bytes = Arrays.copyOf(new int[8], 8 + after.length);
        for (int i = 0; i < 8; i++) {
            bytes[i] = (int) (hash >> (56 - i * 8)) & 0xff;
        }
        System.arraycopy(after, 0, bytes, 8, after.length);
        return bytes;
    }

    private static int[] concat(int[]... parts) {
        int[] all = new int[0];
        for (int[] part : parts) {
            int start = all.length;
            all = Arrays.copyOf(all, start + part.length);
            System.arraycopy(part, 0, all, start, part.length);
        }
        return all;
    }

    @Test
    public void friendListIsClampedAndSortedByWorld() throws Exception {
        session.friendNames = new long[2];
        session.friendWorlds = new int[2];
        peer.send(30, concat(new int[] {3}, hash("ann", 0), hash("bea", 4), hash("cid", 2)));
        session.pump();
        // With only two slots the third entry is dropped before sorting, even though its world 2
        // would rank above the first entry's 0.
        assertEquals(2, session.friendCount);
        // Sorting puts the higher world first: 4 ahead of 0.
        assertEquals("Bea", ArchiveReader.decodeName(session.friendNames[0]));
        assertEquals(4, session.friendWorlds[0]);
        assertEquals("Ann", ArchiveReader.decodeName(session.friendNames[1]));
    }

    @Test
    public void statusChangesPostTheirLines() throws Exception {
        peer.send(30, concat(new int[] {2}, hash("ann", 0), hash("bea", 3)));
        peer.send(108, hash("ann", 5));
        // Repeating the same world 0 posts no line; an unknown name is added and posts one.
        peer.send(108, hash("bea", 0));
        peer.send(108, hash("bea", 0));
        peer.send(108, hash("cid", 1));
        session.pump();
        assertEquals(Arrays.asList("#3653Ann#10869", "#3653Bea#10884", "#3653Cid#10900"), session.shown);
        // After the updates the first name's world 5 is highest, so it sorts to the front.
        assertEquals("Ann", ArchiveReader.decodeName(session.friendNames[0]));
        assertEquals(3, session.friendCount);
    }

    @Test
    public void ignoreListAndSettingsAreStored() throws Exception {
        peer.send(84, concat(new int[] {2}, hash("ann"), hash("bea")));
        peer.send(50, 1, 0, 200, 1);
        session.pump();
        assertEquals(2, session.ignoreCount);
        assertEquals(ArchiveReader.hashName("bea"), session.ignoreNames[1]);
        assertEquals(1, session.brightness);
        // The settings byte 200 reads back signed: 200 - 256 = -56.
        assertEquals(-56, session.soundVolume);
        assertEquals(1, session.chatEffects);
    }

    @Test
    public void privateMessageRingDropsRecentIds() throws Exception {
        // 0xc3 0xa9 is the UTF-8 encoding of é.
        int[] hi = {'h', 'i', 0xc3, 0xa9};
        peer.send(29, concat(hash("ann", 0, 0, 0, 7), hi));
        peer.send(29, concat(hash("ann", 0, 0, 0, 7), hi));
        session.pump();
        assertEquals(Arrays.asList("#3653Ann#10937hi\u00e9"), session.shown);
        for (int id = 100; id < 200; id++) {
            peer.send(29, concat(hash("bea", 0, 0, 0, id), hi));
        }
        peer.send(29, concat(hash("ann", 0, 0, 0, 7), hi));
        // Ten pumps give 200 readPackets calls for the 101 queued packets.
        for (int i = 0; i < 10; i++) {
            session.pump();
        }
        // The 102 lines are the first message, the 100 from the second sender and id 7 again,
        // since 100 newer ids push 7 out of the recent ids.
        assertEquals(102, session.shown.size());
    }

    @Test
    public void eachSendPutsItsBytesOnTheWire() throws Exception {
        session.addFriend("ann");
        session.removeFriend(ArchiveReader.hashName("ann"));
        session.addIgnore("bea");
        session.removeIgnore(ArchiveReader.hashName("bea"));
        // The last argument is the byte count, so the packets carry yo and hey in full.
        session.sendPrivateMessage(ArchiveReader.hashName("ann"), "yo".getBytes(), 2);
        session.sendChatMessage("hey".getBytes(), 3);
        session.sendCommand("help");
        session.sendSettings(1, 0, 1, 0);
        session.connection.flush(0);
        List<byte[]> packets = peer.receiveAll(300);
        int[][] expected = {
            concat(new int[] {42}, hash("ann")), concat(new int[] {7}, hash("ann")),
            concat(new int[] {121}, hash("bea")), concat(new int[] {202}, hash("bea")),
            concat(new int[] {103}, hash("ann", 'y', 'o')), {142, 'h', 'e', 'y'}, {171, 'h', 'e', 'l', 'p'},
            {145, 1, 0, 1, 0}
        };
        assertEquals(expected.length, packets.size());
        for (int i = 0; i < expected.length; i++) {
            byte[] bytes = new byte[expected[i].length];
            for (int k = 0; k < bytes.length; k++) {
                bytes[k] = (byte) expected[i][k];
            }
            assertArrayEquals(bytes, packets.get(i));
        }
        // Each add is undone by its remove, so both counts end at zero.
        assertEquals(0, session.friendCount);
        assertEquals(0, session.ignoreCount);
    }
}
