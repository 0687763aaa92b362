/*
 * Runs real logins against a loopback ServerSocket. serve plays the server on a single-thread
 * executor while the test thread calls login on a RecordingSession. serve answers the first packet
 * with an 8-byte seed, decrypts the login block and checks the echoed seed. It then records the
 * credentials and reconnect flag in logins, replies with one code byte and turns on key streams
 * from the client's four seeds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoginTest {

    private ServerSocket listener;
    private TestSupport.RecordingSession session;
    private final ExecutorService peer = Executors.newSingleThreadExecutor();
    private final List<String> logins = new ArrayList<String>();

    @Before
    public void listen() throws Exception {
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        session = new TestSupport.RecordingSession();
        session.host = "127.0.0.1";
        session.port = listener.getLocalPort();
    }

    @After
    public void close() throws Exception {
        peer.shutdownNow();
        listener.close();
    }

    /** Serves one login on the next connection, as the server would, with the given seed and reply. */
    private PacketStream serve(long seed, int reply) throws Exception {
        PacketStream stream = new PacketStream(listener.accept(), null);
        byte[] packet = TestSupport.Peer.read(stream, 5000);
        assertEquals(32, packet[0]);
        byte[] seedBytes = BigInteger.valueOf(seed).toByteArray();
        byte[] answer = new byte[8];
        // The seed is right-aligned into 8 big-endian bytes: 0x123456789 takes 5 bytes, placed at
        // indexes 3 to 7.
        System.arraycopy(seedBytes, 0, answer, 8 - seedBytes.length, seedBytes.length);
        stream.send(answer, 0, 8);
        // A zero seed gets no login block, so the stream is returned at once.
        if (seed == 0L) {
            return stream;
        }
        packet = TestSupport.Peer.read(stream, 5000);
        // Byte 7 of the login packet holds the encrypted block's length, and the block starts at
        // byte 8; byte 1 is the reconnect flag recorded below.
        byte[] encrypted = Arrays.copyOfRange(packet, 8, 8 + (packet[7] & 0xff));
        BigInteger modulus = new BigInteger(StringTable.instance.get(2052));
        PacketBuffer block = new PacketBuffer(new BigInteger(encrypted).modPow(StubServer.PRIVATE_EXPONENT, modulus).toByteArray());
        assertEquals(10, block.getUnsignedByte());
        int[] seeds = {block.getInt(), block.getInt(), block.getInt(), block.getInt()};
        // The last two seeds must equal the high and low halves of the seed sent.
        assertEquals((int) (seed >> 32), seeds[2]);
        assertEquals((int) seed, seeds[3]);
        block.getInt();
        // The 42 bytes are two 20-character fields, each ended by a newline, which become
        // name/password/ once trimmed.
        logins.add(new String(block.data, block.position, 42).replace('\n', '/').trim() + " reconnect=" + packet[1]);
        stream.send(new byte[] {(byte) reply}, 0, 1);
        // Keying the server stream with the same four seeds lets later opcodes from the client
        // decode.
        stream.initModels(seeds);
        return stream;
    }

    private Future<PacketStream> serveLater(long seed, int reply) {
        return peer.submit((Callable<PacketStream>) () -> serve(seed, reply));
    }

    @Test
    public void successLogsInAndKeepsAlive() throws Exception {
        Future<PacketStream> server = serveLater(0x123456789L, 25);
        session.login("alice", "secret", false);
        assertEquals(1, session.loggedIn);
        assertEquals(1, session.memberStatus);
        assertEquals("alice               /secret              / reconnect=0", logins.get(0));
        // Zeroing lastPing makes the next readPackets queue packet 14, which the flush sends.
        session.lastPing = 0L;
        session.readPackets();
        session.connection.flush(0);
        assertEquals(14, TestSupport.Peer.read(server.get(), 5000)[0]);
    }

    @Test
    public void inItsOwnWindowTheClientConnectsToItsHost() throws Exception {
        serveLater(5L, 0);
        session.startLoader(512, 344, "test", false);
        try {
            session.login("alice", "secret", false);
            assertEquals(1, session.loggedIn);
        } finally {
            // startLoader sets the static LoaderApplet.frame; disposing and nulling it keeps the
            // window out of later tests.
            LoaderApplet.frame.dispose();
            LoaderApplet.frame = null;
        }
    }

    @Test
    public void errorCodeShowsItsLines() throws Exception {
        serveLater(77L, 3);
        session.login("alice", "wrong", false);
        assertEquals(0, session.loggedIn);
        assertEquals("#9646|#9676", session.shown.get(session.shown.size() - 1));
    }

    @Test
    public void emptyNameIsRefusedWithoutConnecting() throws Exception {
        session.login("", "secret", false);
        assertEquals(Arrays.asList("#9384|#9415"), session.shown);
        // With no connection within 300 ms, the empty name was refused before any socket was
        // opened.
        listener.setSoTimeout(300);
        try {
            listener.accept();
            throw new AssertionError("connected");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void zeroSeedEndsTheAttempt() throws Exception {
        serveLater(0L, 0);
        session.login("alice", "secret", false);
        assertEquals(0, session.loggedIn);
        assertEquals("#9508|#9530", session.shown.get(session.shown.size() - 1));
    }

    @Test
    public void reconnectsAfterADropAndStaysLoggedIn() throws Exception {
        Future<PacketStream> first = serveLater(5L, 0);
        session.login("alice", "secret", false);
        first.get().close();
        // The first connection after the drop is accepted and closed at once, so the client has to
        // try again before the seed-6 login succeeds.
        Future<PacketStream> again = peer.submit((Callable<PacketStream>) () -> {
            listener.accept().close();
            return serve(6L, 0);
        });
        long end = System.currentTimeMillis() + 30000L;
        while (session.loggedIn < 2 && System.currentTimeMillis() < end) {
            session.lastPing = 0L;
            session.readPackets();
            Thread.sleep(10);
        }
        again.get();
        // The reconnect counts as a second login without a login screen, and it keeps the
        // username.
        assertEquals(2, session.loggedIn);
        assertEquals(0, session.loginScreens);
        assertEquals("alice", session.username);
        assertTrue(logins.get(1).endsWith("reconnect=1"));
    }
}
