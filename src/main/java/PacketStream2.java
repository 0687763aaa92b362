import java.io.IOException;

/**
 * Buffered packet stream: frames outgoing packets with a length header and
 * reads length-prefixed incoming packets. Subclasses supply the actual
 * reading and sending.
 */
public class PacketStream2 {

    /**
     * Masks with the lowest n bits set, indexed by n.
     */
    private static int[] BIT_MASKS = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535,
            131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727,
            268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1};

    // separator characters
    final int EQUALS = 61;
    final int SEMICOLON = 59;
    final int ASTERISK = 42;
    final int PLUS = 43;
    final int COMMA = 44;
    final int MINUS = 45;
    final int DOT = 46;
    final int SLASH = 47;
    final int BACKSLASH = 92;
    final int SPACE = 32;
    final int PIPE = 124;
    final int QUOTE = 34;

    /**
     * Key stream subtracted from incoming packet ids.
     */
    public FrequencyModel primaryModel;

    /**
     * Key stream added to outgoing packet ids; when null, ids are sent as they are.
     */
    public FrequencyModel secondaryModel;

    /**
     * Number of read attempts allowed for one packet before the stream fails;
     * 0 disables the check.
     */
    public int maxMessages;

    /**
     * Set when an error occurred; the next flush throws it.
     */
    protected boolean failed;

    /**
     * The outgoing packet buffer.
     */
    public byte[] buffer;

    /**
     * Length of the incoming packet being read, or 0 if none is pending.
     */
    protected int packetLength;

    /**
     * Offset in the buffer where the packet currently being written starts.
     */
    public int packetStart;

    protected int flushCounter;

    /**
     * Read attempts since the last complete incoming packet.
     */
    public int messageCount;

    /**
     * Message of the error that set {@link #failed}.
     */
    protected String errorMessage;

    /**
     * Size of the outgoing packet buffer.
     */
    protected int maxBufferSize;

    private int writePos;

    private int packetMode;

    /**
     * Number of packets sent, per packet id.
     */
    public static int[] usageCount = new int[256];

    /**
     * Number of bytes sent, per packet id.
     */
    public static int[] usageTotal = new int[256];

    static char[] charTable;

    static {
        charTable = new char[256];
        for (int i = 0; i < 256; i++) {
            charTable[i] = (char) i;
        }
        charTable[61] = '=';
        charTable[59] = ';';
        charTable[42] = '*';
        charTable[43] = '+';
        charTable[44] = ',';
        charTable[45] = '-';
        charTable[46] = '.';
        charTable[47] = '/';
        charTable[92] = '\\';
        charTable[124] = '|';
        charTable[33] = '!';
        charTable[34] = '"';
    }

    {
        this.writePos = 3;
        this.packetMode = 8;
        this.failed = false;
        this.maxBufferSize = 5000;
        this.errorMessage = "";
    }

    /**
     * Creates the key streams for incoming and outgoing packet ids from the
     * same seed.
     */
    public final void initModels(int[] seeds) {
        primaryModel = new FrequencyModel(seeds);
        secondaryModel = new FrequencyModel(seeds);
    }

    public void reset() {

    }

    public final int readUnsignedByte() throws IOException {
        return readByte();
    }

    /**
     * Reads a 64 bit value as four 16 bit values, most significant first.
     */
    public final long readLong() throws IOException {
        return ((long) readUnsignedShort() << 48)
                + ((long) readUnsignedShort() << 32)
                + ((long) readUnsignedShort() << 16) + readUnsignedShort();
    }

    /**
     * Reads bytes into the given array.
     *
     * @param count  number of bytes
     * @param offset where in the array to start
     * @param dst    the array to fill
     */
    public void readChunk(int count, int offset, byte[] dst) throws IOException {

    }

    /**
     * Returns the number of bytes that can be read without blocking.
     */
    public int available() throws IOException {
        return 0;
    }

    /**
     * Reads one complete packet into the buffer if enough data is available.
     *
     * @return the packet length, or 0 if no complete packet was read
     */
    public final int readPacket(byte[] buffer) {
        try {
            messageCount++;
            if (maxMessages > 0 && messageCount > maxMessages) {
                failed = true;
                errorMessage = StringTable.instance.get(11215);
                maxMessages += maxMessages;
                return 0;
            }
            if (packetLength == 0 && available() >= 2) {
                packetLength = readByte();
                if (packetLength >= 160) {
                    packetLength = (packetLength - 160) * 256 + readByte();
                }
            }
            if (packetLength <= 0 || available() < packetLength) {
                return 0;
            } else {
                if (packetLength >= 160) {
                    readFully(packetLength, buffer);
                } else {
                    // short packets carry their last byte in the header
                    buffer[packetLength - 1] = (byte) readByte();
                    if (packetLength > 1) {
                        readFully(packetLength - 1, buffer);
                    }
                }
                int n = packetLength;
                packetLength = 0;
                messageCount = 0;
                return n;
            }
        } catch (IOException e) {
            failed = true;
            errorMessage = e.getMessage();
            return 0;
        }
    }

    /**
     * Write a 16 bit value into the current packet buffer. The high byte is
     * written first, followed by the low byte.
     */
    public final void writeShort(int j) {
        buffer[writePos++] = (byte) (j >> 8);
        buffer[writePos++] = (byte) j;
    }

    /**
     * Write a raw byte of data into the current packet.
     */
    public final void writeByte(int i) {
        buffer[writePos++] = (byte) i;
    }

    /**
     * Write a 32-bit value onto the server packet as four bytes in MSB->LSB
     * order.
     */
    public final void writeInt(int j) {
        buffer[writePos++] = (byte) (j >> 24);
        buffer[writePos++] = (byte) (j >> 16);
        buffer[writePos++] = (byte) (j >> 8);
        buffer[writePos++] = (byte) j;
    }

    /**
     * Write an array of bytes into the current packet buffer.
     *
     * @param src    An array of bytes to add to the packet.
     * @param srcOff Where in the bytes array to start.
     * @param num    The number of bytes to write.
     */
    public final void writeBytes(byte[] src, int srcOff, int num) {
        for (int k = 0; k < num; k++) {
            buffer[writePos++] = src[srcOff + k];
        }
    }

    /**
     * Removes the next key of the incoming key stream from a packet id.
     *
     * @return the id in the range [0..255]
     */
    public final int decodeOpcode(int opcode) {
        int key = primaryModel.nextKey();
        opcode -= key;
        return opcode & 255;
    }

    /**
     * Returns whether written packets are waiting to be sent.
     */
    public final boolean hasPendingPacket() {
        return packetStart > 0;
    }

    /**
     * Finishes the packet being written: encodes its id and writes its
     * length header.
     */
    public final void endPacket() {
        if (secondaryModel != null) {
            int opcode = buffer[packetStart + 2] & 255;
            buffer[packetStart + 2] = (byte) (opcode + secondaryModel.nextKey());
        }
        if (packetMode != 8) {
            writePos++;
        }
        int length = writePos - packetStart - 2;
        if (length >= 160) {
            buffer[packetStart] = (byte) (160 + length / 256);
            buffer[packetStart + 1] = (byte) (length & 0xff);
        } else {
            // short packets move their last byte into the header
            buffer[packetStart] = (byte) length;
            writePos--;
            buffer[packetStart + 1] = buffer[writePos];
        }
        if (maxBufferSize <= 10000) {
            int opcode = buffer[packetStart + 2] & 255;
            usageCount[opcode]++;
            usageTotal[opcode] += writePos - packetStart;
        }
        packetStart = writePos;
    }

    /**
     * Write a long 64-bit integer value onto the packet as eight bytes in
     * MSB->LSB order.
     */
    public final void writeLong(long l) {
        writeInt((int) (l >> 32));
        writeInt((int) l);
    }

    /**
     * @return an unsigned 16 bit integer, high byte first.
     */
    public final int readUnsignedShort() throws IOException {
        return readUnsignedByte() * 256 + readUnsignedByte();
    }

    public final void readFully(int num, byte[] buf) throws IOException {
        readChunk(num, 0, buf);
    }

    /**
     * Starts a new packet with the given id, flushing first if the buffer is
     * mostly full.
     */
    public final void startPacket(int opcode) {
        if (packetStart > maxBufferSize * 4 / 5) {
            try {
                flush(0);
            } catch (IOException e) {
                failed = true;
                errorMessage = e.getMessage();
            }
        }
        if (buffer == null) {
            buffer = new byte[maxBufferSize];
        }
        buffer[packetStart + 2] = (byte) opcode;
        buffer[packetStart + 3] = 0;
        writePos = packetStart + 3;
        packetMode = 8;
    }

    /**
     * Write a string into the buffer byte-by-byte.
     */
    public final void writeString(String v) {
        v.getBytes(0, v.length(), buffer, writePos);
        writePos += v.length();
    }

    /**
     * Sends the buffered packets once this has been called at least
     * {@code threshold} times; throws a stored error first.
     */
    public final void flush(int threshold) throws IOException {
        if (failed) {
            packetStart = 0;
            writePos = 3;
            failed = false;
            throw new IOException(errorMessage);
        }
        flushCounter++;
        if (flushCounter < threshold) {
            return;
        }
        if (packetStart > 0) {
            flushCounter = 0;
            send(buffer, 0, packetStart);
        }
        packetStart = 0;
        writePos = 3;
    }

    public void send(byte[] data, int offset, int length) throws IOException {

    }

    public int readByte() throws IOException {
        return 0;
    }

    public final void endAndFlush() throws IOException {
        endPacket();
        flush(0);
    }

    public PacketStream2() {
    }
}
