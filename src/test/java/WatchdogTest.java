/*
 * Drives the client's automation through packets. Five of the tests call feed to set a fixed
 * scene, hit points, fatigue and inventory, always before startAutomation, then run 800 ticks and
 * check the byte arrays tick returns, the messages, or the stop state kept on mudclient. sentUse
 * scans those arrays for a use of one inventory slot. The last test works the settings panel
 * through clicks and typed text instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class WatchdogTest extends ClientTestBase {

    /** The player stands idle beside two NPCs of type 45, holding the given items. */
    private void feed(int hits, int fatigue, int... items) throws Exception {
        send(191, "s2410", "s2410", 0, 0);
        send(192, 2, "s8", "s45", "s2420", "s2420", "s7", "s45", "s2411", "s2410");
        // Inventory values are a count followed by three values per item. For items 100 and 373
        // the array is 2, s100, s0, s1, s373, s0, s1, so items take slots in the order they are
        // passed.
        Object[] inventory = new Object[1 + items.length * 3];
        inventory[0] = items.length;
        for (int i = 0; i < items.length; i++) {
            inventory[1 + i * 3] = "s" + items[i];
            inventory[2 + i * 3] = "s0";
            inventory[3 + i * 3] = "s1";
        }
        send(193, inventory);
        send(194, 4, 1, 1, 1, 1, 1, 1, hits, 40);
        send(195, "s" + fatigue);
        tick(100);
        client.gamePanel.selected[client.delayList] = 0;
    }

    private boolean sentUse(List<byte[]> sent, int slot) {
        for (byte[] packet : sent) {
            // The first byte is masked so 189 is read unsigned, but packet[1] stays a signed byte,
            // so a slot of 128 or more could never match.
            if ((packet[0] & 0xff) == 189 && packet[1] == slot) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void attacksTheNearestTarget() throws Exception {
        feed(40, 0);
        client.targetId = 45;
        client.startAutomation();
        List<byte[]> sent = tick(800);
        // Of feed's two entries with 45, entry 7 carries 2411, 2410, next to the 2410, 2410 sent
        // for the player in packet 191, while entry 8 carries 2420, 2420, so the expected packet
        // ends with the nearer 7.
        assertArrayEquals(new byte[] {(byte) 190, 0, 7}, sent.get(0));
    }

    @Test
    public void eatsFoodWhenHitsAreLow() throws Exception {
        // Item 100 takes slot 0 and 373 takes slot 1, so a use of slot 1 shows that 373 is the
        // item eaten at 20 hits.
        feed(20, 0, 100, 373);
        client.startAutomation();
        assertTrue(sentUse(tick(800), 1));
        assertTrue(messages().contains("#3737"));
    }

    @Test
    public void stopsWithoutFoodWhenHitsAreUnderFive() throws Exception {
        // Only item 100 is held, which the test above leaves uneaten, and 3 hits is under five.
        feed(3, 0, 100);
        client.startAutomation();
        tick(800);
        assertFalse(mudclient.running);
        assertEquals("#1970", mudclient.stopReason);
        assertTrue(messages().contains("#3760"));
        assertEquals("#1970", client.gamePanel.getText(client.reasonLabel));
    }

    @Test
    public void restsAtTheFatigueLimit() throws Exception {
        // 1263 is passed third, so it sits in slot 2. Hits are 40, the same value the attack test
        // uses.
        feed(40, 95, 100, 373, 1263);
        client.startAutomation();
        assertTrue(sentUse(tick(800), 2));
    }

    @Test
    public void stopsAtTheFatigueLimitWithoutABed() throws Exception {
        feed(40, 95, 100);
        client.startAutomation();
        tick(800);
        assertFalse(mudclient.running);
        assertEquals("#1970", mudclient.stopReason);
        assertTrue(messages().contains("#3671"));
    }

    @Test
    public void panelKeepsTheOldValueWhenTheInputIsNoNumber() throws Exception {
        client.typedText = "45";
        client.onMouseClick(1, 436, 10);
        tick(30);
        client.onMouseClick(1, 400, 130);
        tick(30);
        assertEquals(45, client.targetId);
        // "many" does not parse as a number, so the fatigue limit and its label keep the earlier
        // 95.
        client.typedText = "many";
        client.onMouseClick(1, 400, 155);
        tick(30);
        assertEquals(95, mudclient.getFatigueLimit(client));
        assertEquals("Fatigue limit: 95", client.gamePanel.getText(client.fatigueLabel));
    }
}
