import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Builds archives the way the data files are built, and joins a PacketStream pair over loopback.
 */
final class TestSupport {

    /** bzip2 with block size 100k and the 4-byte header stripped, as Bzip2Decompressor reads it. */
    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
            bz.write(data);
        }
        byte[] packed = out.toByteArray();
        return Arrays.copyOfRange(packed, 4, packed.length);
    }

    /** An archive of name, data pairs; each entry bzip2-packed when pack is set, else stored. */
    static byte[] archive(boolean pack, Object... entries) throws IOException {
        ByteBuffer index = ByteBuffer.allocate(2 + entries.length / 2 * 10);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        index.putShort((short) (entries.length / 2));
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = (byte[]) entries[i + 1];
            byte[] packed = pack ? bzip2(data) : data;
            int hash = 0;
            for (char c : ((String) entries[i]).toUpperCase().toCharArray()) {
                hash = hash * 61 + c - 32;
            }
            index.putInt(hash).put(size3(data.length)).put(size3(packed.length));
            body.write(packed);
        }
        byte[] result = Arrays.copyOf(index.array(), index.capacity() + body.size());
        System.arraycopy(body.toByteArray(), 0, result, index.capacity(), body.size());
        return result;
    }

    /** A resource file: the 6-byte size header and the data compressed as a whole. */
    static byte[] wholeFile(byte[] data) throws IOException {
        byte[] packed = bzip2(data);
        ByteBuffer file = ByteBuffer.allocate(6 + packed.length);
        file.put(size3(data.length)).put(size3(packed.length)).put(packed);
        return file.array();
    }

    private static byte[] size3(int n) {
        return new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** Two PacketStreams joined over loopback, with the same key streams on both. read decodes
     * the opcode only once a stream's key streams are on. */
    static final class Peer {
        final PacketStream client;
        final PacketStream server;

        Peer() throws IOException {
            try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                client = new PacketStream(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), null);
                server = new PacketStream(listener.accept(), null);
            }
            int[] seeds = {11, 22, 33, 44};
            client.initModels(seeds);
            server.initModels(seeds);
        }

        /** The server sends one packet: opcode, then the payload bytes. */
        void send(int opcode, int... payload) throws IOException {
            server.startPacket(opcode);
            for (int b : payload) {
                server.writeByte(b);
            }
            server.endAndFlush();
        }

        /** Flushes what the client wrote and returns the next packet as opcode then payload. */
        byte[] receive() throws IOException, InterruptedException {
            client.flush(0);
            return read(server, 5000);
        }

        /** Every packet the client sends within the time, each as opcode then payload. */
        List<byte[]> receiveAll(long millis) throws IOException, InterruptedException {
            List<byte[]> packets = new ArrayList<byte[]>();
            for (byte[] p = read(server, millis); p != null; p = read(server, millis)) {
                packets.add(p);
            }
            return packets;
        }

        static byte[] read(PacketStream stream, long millis) throws IOException, InterruptedException {
            byte[] buffer = new byte[5000];
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                int n = stream.readPacket(buffer);
                if (n > 0) {
                    byte[] packet = Arrays.copyOf(buffer, n);
                    if (stream.primaryModel != null) {
                        packet[0] = (byte) stream.decodeOpcode(buffer[0] & 0xff);
                    }
                    return packet;
                }
                Thread.sleep(5);
            }
            return null;
        }
    }

    /** A session that records what it would show, drawing into an image. */
    static class RecordingSession extends ClientSession {
        final List<String> shown = new ArrayList<String>();
        int loggedIn;
        int loginScreens;
        final BufferedImage image = new BufferedImage(512, 344, BufferedImage.TYPE_INT_RGB);

        protected void showMessage(String line1, String line2) {
            shown.add(line1 + "|" + line2);
        }

        protected void onLoggedIn() {
            loggedIn++;
        }

        protected void showLoginScreen() {
            loginScreens++;
        }

        protected void onGameMessage(String message) {
            shown.add(message);
        }

        public Graphics getGraphics() {
            return image.getGraphics();
        }

        /** Reads packets until the peer's bytes are used up. */
        void pump() throws InterruptedException {
            Thread.sleep(50);
            for (int i = 0; i < 20; i++) {
                readPackets();
            }
        }
    }
}
