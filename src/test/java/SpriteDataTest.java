/*
 * Builds a sprite data file by hand and checks what SpriteData reads from it. layout writes an
 * eight-byte header of four two-byte values, the last three being the lengths of the frame,
 * sequence and part sections, followed by those sections in that order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SpriteDataTest {

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Two frames, the first with two parts of one group, and two sequences. */
    static byte[] layout() throws Exception {
        // The leading 2, 10 and 20 give count, baseY and baseX. Frame 0's first bytes, 1 and 44,
        // make srcX 1 * 256 + 44 = 300, and frame 1's fourth byte gives srcY 40. Each frame ends
        // in its flag byte: 1 for frame 0 and 2 for frame 1.
        byte[] frames = bytes(2, 10, 20, 12, 6,
                1, 44, 0, 2, 20, 30, 1, 2, 10, 12, 3, 4, 5, 6, 7, 8, 1,
                0, 0, 0, 40, 16, 16, 0, 0, 16, 16, 0, 0, 0, 0, 16, 16, 2);
        // A count of 2, then each sequence's length and entries, giving frameParts {1, 2} and {2}.
        byte[] sequences = bytes(2, 2, 1, 2, 1, 2);
        byte[] parts = bytes(1, 2, 0, 1, 2, 3, 1, -1, 0, 0, 50, 0, 60, 8, 9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes(0, 0, 0, frames.length, 0, sequences.length, 0, parts.length));
        out.write(frames);
        out.write(sequences);
        out.write(parts);
        return out.toByteArray();
    }

    @Test
    public void readsFramesSequencesPartsAndGroups() throws Exception {
        SpriteData data = new SpriteData(layout());
        assertEquals(2, data.count);
        assertEquals(10, data.baseY);
        assertEquals(20, data.baseX);
        assertEquals(300, data.srcX[0]);
        assertEquals(40, data.srcY[1]);
        assertEquals(20, data.spanX[0]);
        // Only a flag of exactly 1 marks a frame.
        assertTrue(data.flipped[0]);
        assertFalse(data.flipped[1]);
        // Drawn at the hit box corner less the frame offset, and mirrored from the other side.
        assertEquals(7, data.startX[0]);
        assertEquals(16, data.startY[0]);
        assertEquals(5, data.endX[0]);
        assertEquals(2, data.frameCount);
        assertArrayEquals(bytes(1, 2), data.frameParts[0]);
        assertArrayEquals(bytes(2), data.frameParts[1]);
        assertArrayEquals(bytes(2, 0), data.partCount);
        assertArrayEquals(bytes(9, 6), data.partDstX[0]);
        assertArrayEquals(bytes(19, 16), data.partDstY[0]);
        assertArrayEquals(bytes(15, 18), data.partOffset[0]);
        assertEquals(50, data.groupX[0]);
        assertEquals(9, data.groupH[0]);
    }
}
