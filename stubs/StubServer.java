/*
 * Runs a loopback server for one client at a time. main hands each accepted socket to serve, which
 * checks that the first packet's opcode is 32 and sends an 8-byte nonzero random seed. It then
 * decrypts the login block with RSA to get the four key seeds and sends the one-byte reply code.
 * Only for codes 0 and 25 does it switch on the key streams and print every later packet.
 * readCommands runs on a daemon thread and writes each stdin line as a packet to whichever session
 * is live, skipping lines while there is none.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

/**
 * Stand-in for the game server, which is not part of this source. It listens on loopback, logs
 * one client in at a time with the private half of the login key, prints the packets it gets,
 * and sends each line of its standard input as one packet:
 * {@code <opcode> <token>...}, a token being a byte (7), u16 (s300), u32 (i5), u64 (l9), a name
 * hash (@alice) or text to the line's end ("hello there).
 */
public class StubServer {

    static final BigInteger PRIVATE_EXPONENT = new BigInteger("57706488707087116710433081910309615077447437148797515524585224331325031098493401224676117833967707711408922461073374498484078310307468929843511604085205117191884079131489381582977502932049625094676381647366479065116850843856642044500346371751837123535634450437906659362526323753633999147158233052036020246529");

    private static volatile PacketStream session;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 43594;
        int reply = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Thread input = new Thread(StubServer::readCommands);
        input.setDaemon(true);
        input.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(new PacketStream(socket, null), reply);
                } catch (IOException e) {
                    System.out.println("client gone: " + e.getMessage());
                }
                session = null;
            }
        }
    }

    private static void serve(PacketStream stream, int reply) throws IOException {
        byte[] packet = readPacket(stream);
        if (packet[0] != 32) {
            return;
        }
        long seed = 0L;
        while (seed == 0L) {
            seed = new SecureRandom().nextLong();
        }
        byte[] seedBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            seedBytes[i] = (byte) (seed >> (56 - i * 8));
        }
        stream.send(seedBytes, 0, 8);
        packet = readPacket(stream);
        int reconnect = packet[1];
        byte[] encrypted = new byte[packet[7] & 0xff];
        System.arraycopy(packet, 8, encrypted, 0, encrypted.length);
        BigInteger modulus = new BigInteger(StringTable.instance.get(2052));
        PacketBuffer block = new PacketBuffer(new BigInteger(encrypted).modPow(PRIVATE_EXPONENT, modulus).toByteArray());
        block.getUnsignedByte();
        int[] seeds = {block.getInt(), block.getInt(), block.getInt(), block.getInt()};
        block.getInt();
        System.out.println("login " + readLine(block) + " " + readLine(block) + " reconnect=" + reconnect);
        stream.send(new byte[] {(byte) reply}, 0, 1);
        if (reply != 0 && reply != 25) {
            return;
        }
        stream.initModels(seeds);
        session = stream;
        while (true) {
            packet = readPacket(stream);
            StringBuilder line = new StringBuilder("recv " + stream.decodeOpcode(packet[0] & 0xff) + " ");
            for (int i = 1; i < packet.length; i++) {
                line.append(String.format("%02x", packet[i] & 0xff));
            }
            System.out.println(line);
        }
    }

    private static String readLine(PacketBuffer block) {
        StringBuilder text = new StringBuilder();
        for (int c = block.getUnsignedByte(); c != 10; c = block.getUnsignedByte()) {
            text.append((char) c);
        }
        return text.toString().trim();
    }

    /**
     * Blocks for one packet framed as PacketStream2 frames it; throws when the client goes.
     */
    private static byte[] readPacket(PacketStream stream) throws IOException {
        int length = stream.readByte();
        if (length >= 160) {
            length = (length - 160) * 256 + stream.readByte();
        }
        byte[] packet = new byte[length];
        if (length >= 160) {
            stream.readChunk(length, 0, packet);
        } else {
            packet[length - 1] = (byte) stream.readByte();
            stream.readChunk(length - 1, 0, packet);
        }
        return packet;
    }

    private static void readCommands() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                PacketStream stream = session;
                if (stream == null || line.trim().isEmpty()) {
                    continue;
                }
                String[] tokens = line.trim().split(" ");
                stream.startPacket(Integer.parseInt(tokens[0]));
                for (int i = 1; i < tokens.length; i++) {
                    String token = tokens[i];
                    if (token.startsWith("\"")) {
                        stream.writeString(line.substring(line.indexOf('"') + 1));
                        break;
                    } else if (token.startsWith("s")) {
                        stream.writeShort(Integer.parseInt(token.substring(1)));
                    } else if (token.startsWith("i")) {
                        stream.writeInt((int) Long.parseLong(token.substring(1)));
                    } else if (token.startsWith("l")) {
                        stream.writeLong(Long.parseLong(token.substring(1)));
                    } else if (token.startsWith("@")) {
                        stream.writeLong(ArchiveReader.hashName(token.substring(1)));
                    } else {
                        stream.writeByte(Integer.parseInt(token));
                    }
                }
                stream.endAndFlush();
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("input: " + e);
        }
    }
}
