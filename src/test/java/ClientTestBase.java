/*
 * Gives each client test a mudclient set up through onLoad and onLoggedIn, with its connection
 * replaced by the client end of a loopback Peer. Tests push server packets with send, drive the
 * client with tick and read its chat lines with messages.
 */
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;

/**
 * A mudclient loaded as onLoad loads it, logged in over a peer connection.
 */
public abstract class ClientTestBase {

    protected mudclient client;
    protected TestSupport.Peer peer;

    @Before
    public void logIn() throws Exception {
        client = new mudclient();
        client.onLoad();
        peer = new TestSupport.Peer();
        client.connection = peer.client;
        client.onLoggedIn();
        // A lastPing this large keeps the packet 14 that LoginTest gets by zeroing lastPing out of
        // what tick collects.
        client.lastPing = Long.MAX_VALUE;
    }

    @After
    public void stop() {
        client.stopAutomation();
    }

    /** Sends a packet whose payload is built from shorts (s), bytes and strings. */
    protected void send(int opcode, Object... fields) throws Exception {
        List<Integer> payload = new ArrayList<Integer>();
        for (Object field : fields) {
            // A string starting with s is a short sent high byte first, so "s300" gives 1, 44. Any
            // other string drops its first character and sends each remaining char as one byte; an
            // Integer is one byte. Text that begins with s can't be sent this way.
            if (field instanceof String && ((String) field).startsWith("s")) {
                int value = Integer.parseInt(((String) field).substring(1));
                payload.add(value >> 8);
                payload.add(value & 0xff);
            } else if (field instanceof String) {
                for (char c : ((String) field).substring(1).toCharArray()) {
                    payload.add((int) c);
                }
            } else {
                payload.add((Integer) field);
            }
        }
        peer.send(opcode, payload.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Runs the client's ticks for a while and returns the packets it sent. */
    protected List<byte[]> tick(long millis) throws Exception {
        List<byte[]> sent = new ArrayList<byte[]>();
        long end = System.currentTimeMillis() + millis;
        // The do-while runs at least one tick even for 0 ms. Each pass flushes, then drains every
        // packet the peer end holds, waiting 1 ms per read.
        do {
            client.onTick();
            client.connection.flush(0);
            for (byte[] p = TestSupport.Peer.read(peer.server, 1); p != null; p = TestSupport.Peer.read(peer.server, 1)) {
                sent.add(p);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return sent;
    }

    protected List<String> messages() {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < client.gamePanel.itemCount[client.messageList]; i++) {
            lines.add(client.gamePanel.items[client.messageList][i]);
        }
        return lines;
    }
}
