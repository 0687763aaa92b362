/*
 * Reads archive bytes from local files, or from a URL when baseUrl is set, and decodes big-endian
 * integers, bit fields and base-37 name hashes from byte arrays. An archive begins with a two-byte
 * entry count and then one 10-byte index record per entry, with the entry bodies stored back to
 * back after the index. findEntryOffset, findEntryLength and readEntry each hash the requested
 * name and walk that index, summing packed sizes to find where each body starts.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ArchiveReader
{

    public static final InputStream open(String name) throws IOException
    {
        InputStream data;
        // With no base URL set, the name is a local file path. Otherwise it is resolved relative
        // to baseUrl.
        if(baseUrl == null)
            data = new BufferedInputStream(new FileInputStream(name));
        else
            data = new URL(baseUrl, name).openStream();
        return data;
    }

    public static final void readFully(String name, byte data[], int length) throws IOException
    {
        InputStream is = open(name);
        DataInputStream dis = new DataInputStream(is);
        // A file shorter than length ends with an EOFException that is swallowed, so the bytes
        // past the end of the file keep their old values in the buffer.
        try
        {
            dis.readFully(data, 0, length);
        }
        catch(EOFException e) { }
        finally
        {
            dis.close();
        }
    }

    static public final int unsigned(byte b)
    {
        return b & 0xff;
    }

    static public final int readUnsignedShort(byte data[], int off)
    {
        return 256 * (data[off] & 0xFF) + (data[off + 1] & 0xFF);
    }

    static public final int readInt(byte data[], int off)
    {
        return 0x1000000 * (data[off] & 0xFF) + 0x10000 * (data[off + 1] & 0xFF)
               + 256 * (data[off + 2] & 0xFF) + (data[off + 3] & 0xFF);
    }

    static public final long readLong(byte data[], int off)
    {
        // The masks stop the low int's sign from spreading into the high word. For example, a low
        // half of 0xFFFFFFFF adds 4294967295 instead of -1.
        return ((readInt(data, off) & 0xffffffffL) << 32) + (readInt(data, off + 4) & 0xffffffffL);
    }

    static public final int readShort(byte data[], int off)
    {
        int i = 256 * unsigned(data[off]) + unsigned(data[off + 1]);
        // Turns the unsigned 16-bit value into a signed one. For example, bytes FF FE give 65534 -
        // 65536 = -2.
        if(i > 32767)
            i -= 0x10000;
        return i;
    }

    static public final int readSmartInt(byte data[], int off)
    {
        // A first byte below 128 is a one-byte value from 0 to 127. Otherwise four bytes are read
        // with the top bit of the first one cleared, so 80 00 01 00 gives 256.
        if((data[off] & 0xff) < 128)
            return data[off];
        else
            return 0x1000000 * ((data[off] & 0xff) - 128) + 0x10000 * (data[off + 1] & 0xFF) + 256 * (data[off + 2] & 0xFF) + (data[off + 3] & 0xFF);
    }

    /**
     * Index n holds a mask with the low n bits set, from 0 for n = 0 up to -1 (all 32 bits) for n
     * = 32.
     */
    static private int BIT_MASKS[] = {
        0, 1, 3, 7, 15, 31, 63, 127, 255, 511,
        1023, 2047, 4095, 8191, 16383, 32767, 65535, 0x1ffff, 0x3ffff, 0x7ffff,
        0xfffff, 0x1fffff, 0x3fffff, 0x7fffff, 0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff, 0x1fffffff,
        0x3fffffff, 0x7fffffff, -1
    };

    public static final int readBits(byte data[], int start, int count)
    {
        int i = 0;
        // start counts bits from the most significant bit of data[0]. remaining is how many bits
        // are left in the current byte.
        int off = start >> 3;
        int remaining = 8 - (start & 7);
        // Each pass takes the rest of the current byte and shifts it above the bits still to come.
        // For start 3 and count 7, the low 5 bits of byte 0 are shifted left by 2, and the top 2
        // bits of byte 1 follow.
        for(; count > remaining; remaining = 8)
        {
            i += (data[off++] & BIT_MASKS[remaining]) << (count - remaining);
            count -= remaining;
        }

        if(count == remaining)
            i += data[off] & BIT_MASKS[remaining];
        else
            i += data[off] >> (remaining - count) & BIT_MASKS[count];
        return i;
    }

    public static final String formatName(String s, int length)
    {
        String out = "";
        // The output always has exactly length characters. Letters and digits are kept, other
        // characters become '_', and positions past the end of s take StringTable entry 3213.
        for(int i = 0; i < length; i++)
            if(i >= s.length())
                out += StringTable.instance.get(3213);
            else
            {
                char c = s.charAt(i);
                if(c >= 'a' && c <= 'z')
                    out += c;
                else
                if(c >= 'A' && c <= 'Z')
                    out += c;
                else
                if(c >= '0' && c <= '9')
                    out += c;
                else
                    out += '_';
            }

        return out;
    }

    public static final long hashName(String name)
    {
        String cleaned = "";
        for(int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if(c >= 'a' && c <= 'z')
                cleaned += c;
            else
            if(c >= 'A' && c <= 'Z')
                cleaned += (char)(c - 'A' + 'a');
            else
            if(c >= '0' && c <= '9')
                cleaned += c;
            else
                cleaned += ' ';
        }

        // Non-alphanumeric characters became spaces, so trimming drops them only at the ends.
        // Inside the name they hash as digit 0. Keeping at most 12 characters lets 37^12 fit in a
        // long.
        cleaned = cleaned.trim();
        if(cleaned.length() > 12)
            cleaned = cleaned.substring(0, 12);
        long hash = 0L;
        for(int i = 0; i < cleaned.length(); i++)
        {
            char c = cleaned.charAt(i);
            hash *= 37L;
            // Letters count as 1 to 26 and digits as 27 to 36 in base 37, so "ab" hashes to 1*37 +
            // 2 = 39.
            if(c >= 'a' && c <= 'z')
                hash += c - 'a' + 1;
            else
            if(c >= '0' && c <= '9')
                hash += c - '0' + 27;
        }

        return hash;
    }

    public static final String decodeName(long hash)
    {
        if(hash < 0L)
            return StringTable.instance.get(4683);
        String out = "";
        while(hash != 0L) 
        {
            int b = (int)(hash % 37L);
            hash /= 37L;
            // A zero digit, such as one from an inner space, becomes StringTable entry 3213.
            if(b == 0)
                out = StringTable.instance.get(3213) + out;
            else
            if(b < 27)
            {
                // A letter is uppercased when the digit before it is zero, or when it is the first
                // character.
                if(hash % 37L == 0L)
                    out = (char)('A' + b - 1) + out;
                else
                    out = (char)('a' + b - 1) + out;
            } else
            {
                out = (char)('0' + b - 27) + out;
            }
        }
        return out;
    }

    // Each 10-byte index entry holds the name hash, the unpacked length and the packed length.
    public static final int findEntryOffset(String filename, byte data[])
    {
        int count = readUnsignedShort(data, 0);
        int hash = 0;
        // Hash of the uppercased name: h*61 + c - 32, wrapping on overflow. For example, "AB"
        // gives 33*61 + 34 = 2047.
        filename = filename.toUpperCase();
        for(int i = 0; i < filename.length(); i++)
            hash = hash * 61 + filename.charAt(i) - 32;

        // Entry bodies start right after the header and index. A body can never start at 0, so 0
        // means not found.
        int offset = 2 + count * 10;
        for(int entry = 0; entry < count; entry++)
        {
            int cmp = (data[entry * 10 + 2] & 0xFF) * 0x1000000 + (data[entry * 10 + 3] & 0xFF) * 0x10000 + (data[entry * 10 + 4] & 0xFF) * 256 + (data[entry * 10 + 5] & 0xFF);
            int entrySize = (data[entry * 10 + 9] & 0xFF) * 0x10000 + (data[entry * 10 + 10] & 0xFF) * 256 + (data[entry * 10 + 11] & 0xFF);
            if(cmp == hash)
                return offset;
            offset += entrySize;
        }
        return 0;
    }

    public static final int findEntryLength(String filename, byte data[])
    {
        int count = readUnsignedShort(data, 0);
        int hash = 0;
        filename = filename.toUpperCase();
        for(int i = 0; i < filename.length(); i++)
            hash = hash * 61 + filename.charAt(i) - 32;

        int offset = 2 + count * 10;
        for(int entry = 0; entry < count; entry++)
        {
            int entryHash = (data[entry * 10 + 2] & 0xFF) * 0x1000000 + (data[entry * 10 + 3] & 0xFF) * 0x10000 + (data[entry * 10 + 4] & 0xFF) * 256 + (data[entry * 10 + 5] & 0xFF);
            int entryLength = (data[entry * 10 + 6] & 0xFF) * 0x10000 + (data[entry * 10 + 7] & 0xFF) * 256 + (data[entry * 10 + 8] & 0xFF);
            int entrySize = (data[entry * 10 + 9] & 0xFF) * 0x10000 + (data[entry * 10 + 10] & 0xFF) * 256 + (data[entry * 10 + 11] & 0xFF);
            if(entryHash == hash)
                return entryLength;
            offset += entrySize;
        }
        return 0;
    }

    public static final byte[] readEntry(String filename, int unpackedSize, byte packed[])
    {
        return readEntry(filename, unpackedSize, packed, null);
    }

    public static final byte[] readEntry(String filename, int unpackedSize, byte packed[], byte unpacked[])
    {
        int count = 256 * (packed[0] & 0xFF) + (packed[1] & 0xFF);
        int hash = 0;
        filename = filename.toUpperCase();
        for(int i = 0; i < filename.length(); i++)
            hash = hash * 61 + filename.charAt(i) - 32;

        int offset = 2 + count * 10;
        for(int entry = 0; entry < count; entry++)
        {
            int entryHash = (packed[entry * 10 + 2] & 0xFF) * 0x1000000 + (packed[entry * 10 + 3] & 0xFF) * 0x10000 + (packed[entry * 10 + 4] & 0xFF) * 256 + (packed[entry * 10 + 5] & 0xFF);
            int unpackedLength = (packed[entry * 10 + 6] & 0xFF) * 0x10000 + (packed[entry * 10 + 7] & 0xFF) * 256 + (packed[entry * 10 + 8] & 0xFF);
            int packedLength = (packed[entry * 10 + 9] & 0xFF) * 0x10000 + (packed[entry * 10 + 10] & 0xFF) * 256 + (packed[entry * 10 + 11] & 0xFF);
            if(entryHash == hash)
            {
                // Without a caller buffer, unpackedSize extra bytes are added after the entry's
                // own length.
                if(unpacked == null)
                    unpacked = new byte[unpackedLength + unpackedSize];
                // Equal lengths mean the entry is stored uncompressed and is copied as is.
                // Otherwise the packed bytes from offset are passed to
                // Bzip2Decompressor.decompress.
                if(unpackedLength != packedLength)
                    Bzip2Decompressor.decompress(unpacked, unpackedLength, packed, packedLength, offset);
                else
                {
                    for(int i = 0; i < unpackedLength; i++)
                        unpacked[i] = packed[offset + i];

                }
                return unpacked;
            }
            offset += packedLength;
        }
        // Null means no entry's hash matched the name.
        return null;
    }

    /**
     * When non-null, open reads every name through this URL instead of the local file system.
     */
    public static URL baseUrl = null;

}
