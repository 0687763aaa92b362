/*
 * Drives the logged-in client through its screen: a server message reaching the chat list, a typed
 * command and chat line turning into packets, clicks that send a name and settings, and the click
 * that logs out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class GameScreenTest extends ClientTestBase {

    @Test
    public void messagesChatCommandsAndControlsGoThroughTheScreen() throws Exception {
        send(53, "\"welcome");
        send(50, 0, 1, 0, 0);
        tick(100);
        assertEquals("welcome", messages().get(0));
        client.submittedBuffer = "::help";
        assertArrayEquals(new byte[] {(byte) 171, 'h', 'e', 'l', 'p'}, tick(60).get(0));
        client.typedBuffer = "hi all";
        client.submittedBuffer = "hi all";
        assertArrayEquals("\u008ehi all".getBytes("ISO-8859-1"), tick(60).get(0));
        assertEquals("", client.typedBuffer);
        client.typedText = "ann";
        client.onMouseClick(1, 345, 220);
        // 42 is the opcode addFriend writes, and the typed name is cleared afterwards.
        assertEquals(42, tick(60).get(0)[0]);
        assertEquals("", client.typedText);
        client.onMouseClick(1, 378, 10);
        tick(30);
        int row = client.renderer.getFontHeight(1);
        // The y follows font 1's height; with a 12-pixel row it is 24 + 10 + 4 - 3 = 35.
        client.onMouseClick(1, 300, 24 + row * 5 / 6 + (80 - 80 / row * row) / 2 - 3);
        client.onFrame();
        assertArrayEquals(new byte[] {(byte) 145, 1, 1, 0, 0}, tick(60).get(0));
        client.onMouseClick(1, 486, 10);
        List<byte[]> sent = tick(60);
        assertEquals(177, sent.get(sent.size() - 1)[0] & 0xff);
        assertTrue(!client.loggedIn);
    }
}
