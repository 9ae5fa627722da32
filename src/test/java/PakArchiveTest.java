/*
 * Writes a three-entry pak with Game.writePak and reads it back through PakArchive. It checks name
 * lookup, an entry returned as stored, an LZSS-packed entry unpacked, and a text entry decoded to
 * a string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PakArchiveTest {
    static final byte[] RAW = {1, 2, 3, 13, 0, 10, 11, 12};
    // LZSS: literals a, b, c (flag bits 1), then a back reference (flag bit 0) to ring position
    // 4078, where the first literal went, copying (0 + 3) bytes.
    static final byte[] PACKED = {0x0a, 0x0b, 0x0c, 0x21, 0x07, 'a', 'b', 'c', (byte) 0xee, (byte) 0xf0};
    static PakArchive pak;

    @BeforeClass
    public static void build() throws Exception {
        // The text begins with the byte-order mark U+FEFF and holds a backslash and an n as two
        // characters. getString must drop the mark and turn that pair into a newline.
        byte[] text = "\ufeff\u8d75\u4e91\\nok".getBytes("UTF-8");
        Game.writePak("/test.pak", new String[] {"/raw.bin", "/packed.bin", "/text.s"}, new byte[][] {RAW, PACKED, text});
        pak = new PakArchive("/test.pak", true);
    }

    @Test
    public void entriesAreFoundByTheirNameLessItsFirstCharacter() {
        assertEquals(0, pak.indexOf("/raw.bin"));
        assertEquals(2, pak.indexOf("/text.s"));
        // Only the characters after the first are compared, so "xtext.s" finds "/text.s", while
        // "raw.bin" is read as "aw.bin" and misses.
        assertEquals(2, pak.indexOf("xtext.s"));
        assertEquals(-1, pak.indexOf("raw.bin"));
        assertEquals(-1, pak.indexOf("/missing"));
        assertNull(pak.loadBytes("/missing"));
    }

    @Test
    public void rawEntriesComeBackAsStored() {
        assertArrayEquals(RAW, pak.loadBytes("/raw.bin"));
    }

    @Test
    public void signedEntriesAreUnpacked() {
        // Three literals plus a three-byte copy of them give six bytes.
        assertArrayEquals("abcabc".getBytes(), pak.loadBytes("/packed.bin"));
    }

    @Test
    public void textDropsItsMarkAndReadsEscapedNewlines() {
        assertEquals("\u8d75\u4e91\nok", pak.getString("/text.s"));
    }
}
