/*
 * Checks how the client handles packet 191, packet 196 and sound packet 197. It sends each packet
 * through ClientTestBase, then reads client fields and the byte arrays that tick returns. A click
 * beside a wall must give a fixed walk packet. A 196 entry ending in 1 stops walkTo from sending
 * anything, and one ending in 0 restores the same walk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest extends ClientTestBase {

    private static final byte[] AROUND_THE_WALL = {(byte) 187, 3, 9, 106, 9, 111, 9, 115, 9, 120, 9, 120, 9, 120};

    @Test
    public void playerPacketLoadsTheRegionAndClicksWalkRoundWalls() throws Exception {
        send(191, "s2410", "s2410", 0, 0);
        tick(30);
        assertEquals(2352, client.regionX);
        assertNotNull(Renderer.sprites[client.tileMap.viewRange - 1]);
        assertEquals(4, client.tileMap.getCellType(72, 72, 0));
        client.onMouseClick(1, 72 * 3 + 1, 72 * 3 + 1);
        assertArrayEquals(AROUND_THE_WALL, tick(30).get(0));
        send(196, "s2420", "s2424", 0, 1, "s0", 1);
        tick(30);
        client.walkTo(72, 72);
        assertTrue(tick(60).isEmpty());
        send(196, "s2420", "s2424", 0, 1, "s0", 0);
        tick(30);
        client.walkTo(72, 72);
        assertArrayEquals(AROUND_THE_WALL, tick(30).get(0));
    }

    @Test
    public void soundPacketPutsTheEntryIntoTheStream() throws Exception {
        send(197, "\"silence");
        tick(30);
        byte[] entry = ArchiveReader.readEntry("silence", 0, client.soundData);
        assertEquals(800, entry.length);
        assertArrayEquals(entry, client.audio.buffer);
        assertEquals(800, client.audio.limit);
        // Waits up to 100 × 20 ms, two seconds, for the audio thread to reach the end of the 800
        // bytes.
        for (int i = 0; i < 100 && client.audio.position < 800; i++) {
            Thread.sleep(20);
        }
        assertEquals("the player pulls the entry", 800, client.audio.position);
        send(197, "\"no such sound");
        tick(30);
        // An unknown name leaves the previous sound in the buffer.
        assertArrayEquals(entry, client.audio.buffer);
        client.soundData = null;
        send(197, "\"silence");
        tick(30);
        // With soundData null, the packet changes nothing either.
        assertArrayEquals("no sounds archive loaded", entry, client.audio.buffer);
    }
}
