import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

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

    /** Writes an archive in the .pak layout beside the test classes, where the MIDlet loader finds it. */
    static void writePak(String name, String[] names, byte[][] entries) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            int size = entries[i].length;
            index.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
            index.write(names[i].substring(1).getBytes("UTF-8"));
            index.write(13);
            data.write(entries[i]);
        }
        int total = 12 + index.size() + data.size();
        int[] header = {total, index.size(), names.length};
        File file = new File(new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < 3; i++) {
            out.write(new byte[] {(byte) (header[i] >> 24), (byte) (header[i] >> 16), (byte) (header[i] >> 8), (byte) header[i]});
        }
        index.writeTo(out);
        data.writeTo(out);
        out.close();
    }

    @BeforeClass
    public static void build() throws Exception {
        byte[] text = "\ufeff\u8d75\u4e91\\nok".getBytes("UTF-8");
        writePak("/test.pak", new String[] {"/raw.bin", "/packed.bin", "/text.s"}, new byte[][] {RAW, PACKED, text});
        pak = new PakArchive("/test.pak", true);
    }

    @Test
    public void entriesAreFoundByTheirNameLessItsFirstCharacter() {
        assertEquals(0, pak.indexOf("/raw.bin"));
        assertEquals(2, pak.indexOf("/text.s"));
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
        assertArrayEquals("abcabc".getBytes(), pak.loadBytes("/packed.bin"));
    }

    @Test
    public void textDropsItsMarkAndReadsEscapedNewlines() {
        assertEquals("\u8d75\u4e91\nok\u0000", pak.getString("/text.s"));
    }
}
