/*
 * Writes and reads big-endian values at a moving position in a byte array supplied by the caller,
 * and can replace the written bytes with an RSA-encrypted copy. Each put and get moves position
 * past the bytes it touched, and going past the array's end throws ArrayIndexOutOfBoundsException.
 */
import java.math.BigInteger;
import java.util.zip.CRC32;

public class PacketBuffer {

    public byte[] data;
    public int position;
    static CRC32 crc = new CRC32();
    private static final int[] BIT_MASKS =
        {
            0, 1, 3, 7, 15, 31, 63, 127, 255, 511,
            1023, 2047, 4095, 8191, 16383, 32767, 65535, 0x1ffff, 0x3ffff, 0x7ffff,
            0xfffff, 0x1fffff, 0x3fffff, 0x7fffff, 0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff, 0x1fffffff,
            0x3fffffff, Integer.MAX_VALUE, -1
        };

    private PacketBuffer() {
    }


    public PacketBuffer(byte[] bytes) {
        this.data = bytes;
        this.position = 0;
    }

    public final void putByte(int i) {
        data[position++] = (byte) i;
    }

    public final void putInt(int i) {
        data[position++] = (byte) (i >> 24);
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) (i >> 8);
        data[position++] = (byte) i;
    }

    /**
     * The deprecated getBytes keeps only the low 8 bits of each char; a 10 byte ends the string,
     * so "abc" takes 4 bytes.
     */
    public final void putString(String s) {
        s.getBytes(0, s.length(), data, position);
        position += s.length();
        data[position++] = 10;
    }

    public final void putBytes(byte[] src, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            data[position++] = src[i];
        }
    }

    public final int getUnsignedByte() {
        return data[position++] & 0xff;
    }

    /**
     * Position is advanced first and the two bytes are read back big-endian: bytes 0x01 0x02 give
     * 258.
     */
    public final int getUnsignedShort() {
        position += 2;
        return ((data[position - 2] & 0xff) << 8) + (data[position - 1] & 0xff);
    }

    public final int getInt() {
        position += 4;
        return ((data[position - 4] & 0xff) << 24) + ((data[position - 3] & 0xff) << 16) + ((data[position - 2] & 0xff) << 8) + (data[position - 1] & 0xff);
    }

    public final void readBytes(byte[] out, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            out[i] = data[position++];
        }
    }

    /**
     * Reads bytes 0 to position-1 as a signed big-endian BigInteger, so a first byte of 0x80 or
     * more makes it negative. It computes modPow and rewrites the buffer from 0 as a one-byte
     * length followed by the result. Afterwards position equals that length plus one.
     */
    public final void encryptRsa(BigInteger exponent, BigInteger modulus) {
        int length = position;
        position = 0;
        byte[] buf = new byte[length];
        readBytes(buf, 0, length);

        byte[] encrypted = new BigInteger(buf).modPow(exponent, modulus).toByteArray();
        position = 0;
        putByte(encrypted.length);
        putBytes(encrypted, 0, encrypted.length);
    }
}
