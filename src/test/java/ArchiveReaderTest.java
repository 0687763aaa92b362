/*
 * Checks ArchiveReader against archives built by TestSupport: looking up stored and bzip2 entries
 * by name, entry length and offset, expanding a whole compressed file through
 * LoaderApplet.loadResource, and the name hash, its decoding and padding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class ArchiveReaderTest {

    @Test
    public void findsStoredAndBzip2Entries() throws Exception {
        byte[] text = "a stored entry".getBytes();
        // Every seventh byte varies and the rest are 'x', so the bzip2 round trip has mixed data
        // to restore.
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i % 7 == 0 ? i : 'x');
        }
        byte[] archive = TestSupport.archive(false, "plain.txt", text);
        // Lookup ignores case because the archive hashes names upper-cased, so PLAIN.txt finds
        // plain.txt.
        assertArrayEquals(text, ArchiveReader.readEntry("PLAIN.txt", 0, archive));
        assertEquals(text.length, ArchiveReader.findEntryLength("plain.txt", archive));
        archive = TestSupport.archive(true, "first", text, "second.dat", big);
        assertArrayEquals(big, ArchiveReader.readEntry("second.dat", 0, archive));
        // The second body starts after the 2-byte count, two 10-byte index records and the packed
        // first entry.
        assertEquals(2 + 20 + TestSupport.bzip2(text).length, ArchiveReader.findEntryOffset("second.dat", archive));
        assertNull(ArchiveReader.readEntry("missing", 0, archive));
        assertEquals(0, ArchiveReader.findEntryOffset("missing", archive));
    }

    @Test
    public void loadResourceExpandsAWholeCompressedFile() throws Exception {
        byte[] data = TestSupport.archive(false, "entry", "inside the file".getBytes());
        File file = File.createTempFile("resource", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), TestSupport.wholeFile(data));
        assertArrayEquals(data, new LoaderApplet().loadResource(file.getPath(), "test", 0));
        // Stored as read (both sizes 100), but only 50 of the 100 bytes are there.
        Files.write(file.toPath(), Arrays.copyOf(new byte[] {0, 0, 100, 0, 0, 100}, 56));
        assertNull("a file cut short gives no data", new LoaderApplet().loadResource(file.getPath(), "test", 0));
    }

    @Test
    public void namesHashDecodeAndPad() {
        assertEquals(39L, ArchiveReader.hashName("ab"));
        // Underscores decode as spaces and each word starts upper-case.
        assertEquals("Alice Smith9", ArchiveReader.decodeName(ArchiveReader.hashName("alice_smith9")));
        // Only the first 12 characters count, and case does not.
        assertEquals(ArchiveReader.hashName("abcdefghijkl"), ArchiveReader.hashName("ABCDEFGHIJKLmno"));
        // '-' becomes '_', short names are padded with spaces to the width, and longer ones are
        // cut.
        assertEquals("ab_c  ", ArchiveReader.formatName("ab-c", 6));
        assertEquals("abcd", ArchiveReader.formatName("abcdef", 4));
    }
}
