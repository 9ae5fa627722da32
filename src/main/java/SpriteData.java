/*
 * Parses one sprite description from a byte array into parallel arrays. An 8-byte header gives, in
 * bytes 2 to 7, the lengths of three sections that are read in turn: parts with their source
 * position, size and offsets; animation frames as lists of part indices; and sub-pieces for each
 * part that refer to a table of group rectangles at the section's end. Derived positions are
 * computed from the base values, and a parse failure is logged, leaving later arrays unset.
 */
import java.io.ByteArrayInputStream;

public final class SpriteData {

    public SpriteData() {
    }

    public SpriteData(byte[] bufer) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bufer);
            byte[] tempBufer;
            tempBufer = new byte[8];
            inputStream.read(tempBufer, 0, tempBufer.length);
            // Header bytes 0 and 1 are skipped; each length is unsigned big-endian 16-bit, so
            // bytes 0x01 0x2C give 300.
            int spriteBaseBufferLength = (tempBufer[2] & 255) << 8 | tempBufer[3] & 255;
            int animBufferLength = (tempBufer[4] & 255) << 8 | tempBufer[5] & 255;
            int pathBufferLength = (tempBufer[6] & 255) << 8 | tempBufer[7] & 255;
            byte[] spriteBaseTempBufer = new byte[spriteBaseBufferLength];
            byte[] animTempBufer = new byte[animBufferLength];
            byte[] pathTempBufer = new byte[pathBufferLength];
            inputStream.read(spriteBaseTempBufer, 0, spriteBaseTempBufer.length);
            inputStream.read(animTempBufer, 0, animTempBufer.length);
            inputStream.read(pathTempBufer, 0, pathTempBufer.length);
            inputStream.close();

            // The base section starts with five single bytes; count is signed, so a value above
            // 127 gives negative array sizes and the failure is logged by the catch.
            count = spriteBaseTempBufer[0];
            baseY = spriteBaseTempBufer[1];
            baseX = spriteBaseTempBufer[2];
            offsetX = spriteBaseTempBufer[3];
            flags = spriteBaseTempBufer[4];
            srcX = new int[count];
            srcY = new int[count];
            spanX = new byte[count];
            spanY = new byte[count];
            startX = new byte[count];
            startY = new byte[count];
            endX = new byte[count];
            byte[] offsetAdX = new byte[count];
            byte[] offsetAdY = new byte[count];
            advanceX = new byte[count];
            advanceY = new byte[count];
            clipX = new byte[count];
            clipY = new byte[count];
            clipEndX = new byte[count];
            byte[] offsetDX = new byte[count];
            byte[] offsetDY = new byte[count];
            byte[] collisionAdX = new byte[count];
            byte[] collisionAdY = new byte[count];
            stepX = new byte[count];
            stepY = new byte[count];
            boxX = new byte[count];
            boxY = new byte[count];
            boxEndX = new byte[count];
            flipped = new boolean[count];
            // Each part record is 17 bytes starting at offset 5: two 16-bit source coordinates,
            // twelve signed bytes and a flip flag, so part i starts at 5 + 17*i.
            int pos = 5;
            for(int i = 0; i < count; i++) {
                srcX[i] = (spriteBaseTempBufer[pos++] & 255) << 8 | spriteBaseTempBufer[pos++] & 255;
                srcY[i] = (spriteBaseTempBufer[pos++] & 255) << 8 | spriteBaseTempBufer[pos++] & 255;
                spanX[i] = spriteBaseTempBufer[pos++];
                spanY[i] = spriteBaseTempBufer[pos++];
                offsetAdX[i] = spriteBaseTempBufer[pos++];
                offsetAdY[i] = spriteBaseTempBufer[pos++];
                advanceX[i] = spriteBaseTempBufer[pos++];
                advanceY[i] = spriteBaseTempBufer[pos++];
                offsetDX[i] = spriteBaseTempBufer[pos++];
                offsetDY[i] = spriteBaseTempBufer[pos++];
                collisionAdX[i] = spriteBaseTempBufer[pos++];
                collisionAdY[i] = spriteBaseTempBufer[pos++];
                stepX[i] = spriteBaseTempBufer[pos++];
                stepY[i] = spriteBaseTempBufer[pos++];
                // Only the value 1 marks a part as flipped.
                if(spriteBaseTempBufer[pos] == 1) {
                    flipped[i] = true;
                } else {
                    flipped[i] = false;
                }
                pos++;
                // startX subtracts offsetDX from baseY, and startY subtracts offsetDY from baseX;
                // the byte casts wrap any result outside -128..127.
                startX[i] = (byte) (baseY - offsetDX[i]);
                startY[i] = (byte) (baseX - offsetDY[i]);
                // endX is the part's left edge mirrored about baseY and shifted by offsetX, that
                // is 2*baseY - (startX + spanX) + offsetX: with baseY 20, offsetDX 4, spanX 10 and
                // offsetX 0, startX is 16 and endX is 14. clipEndX, boxEndX and partOffset mirror
                // their boxes the same way.
                endX[i] = (byte) (baseY - spanX[i] + offsetDX[i] + offsetX);
                // clipX and clipY inset the start by offsetAd, and boxX and boxY by collisionAd;
                // advanceX and stepX act as their widths in the mirrored ends.
                clipX[i] = (byte) (startX[i] + offsetAdX[i]);
                clipY[i] = (byte) (startY[i] + offsetAdY[i]);
                clipEndX[i] = (byte) (baseY - offsetAdX[i] - advanceX[i] + offsetDX[i] + offsetX);
                boxX[i] = (byte) (startX[i] + collisionAdX[i]);
                boxY[i] = (byte) (startY[i] + collisionAdY[i]);
                boxEndX[i] = (byte) (baseY - collisionAdX[i] - stepX[i] + offsetDX[i] + offsetX);
            }
            // The anim section holds a frame count, then for each frame a length byte followed by
            // that many part indices.
            frameCount = animTempBufer[0];
            pos = 1;
            frameParts = new byte[frameCount][];
            frameLengths = new byte[frameCount];
            for(int i = 0; i < frameCount; i++) {
                int partCount = frameLengths[i] = animTempBufer[pos++];
                frameParts[i] = new byte[partCount];
                for(int j = 0; j < partCount; j++) {
                    frameParts[i][j] = animTempBufer[pos++];
                }
            }
            partCount = new byte[count];
            byte[][] partDX = new byte[count][];
            byte[][] partDY = new byte[count][];
            partSrcX = new byte[count][];
            partDstX = new byte[count][];
            partDstY = new byte[count][];
            partOffset = new byte[count][];
            pos = 0;
            // The path section opens with the group count, then one sub-piece count for each part,
            // in part order.
            groupCount = pathTempBufer[pos++];
            groupX = new int[groupCount];
            groupY = new int[groupCount];
            groupW = new byte[groupCount];
            groupH = new byte[groupCount];
            for(int i = 0; i < count; i++) {
                partCount[i] = pathTempBufer[pos++];
            }
            for(int i = 0; i < count; i++) {
                if(partCount[i] != 0) {
                    partSrcX[i] = new byte[partCount[i]];
                    partDstX[i] = new byte[partCount[i]];
                    partDstY[i] = new byte[partCount[i]];
                    partOffset[i] = new byte[partCount[i]];
                    partDX[i] = new byte[partCount[i]];
                    partDY[i] = new byte[partCount[i]];

                    // Each sub-piece is three bytes: a group number and its x and y offsets from
                    // the part's start.
                    for(int j = 0; j < partCount[i]; j++) {
                        partSrcX[i][j] = pathTempBufer[pos++];
                        partDX[i][j] = pathTempBufer[pos++];
                        partDY[i][j] = pathTempBufer[pos++];
                    }
                }
            }
            // Group rectangles follow all sub-pieces: 16-bit x and y, then width and height bytes.
            for(int i = 0; i < groupCount; i++) {
                groupX[i] = (pathTempBufer[pos++] & 255) << 8 | pathTempBufer[pos++] & 255;
                groupY[i] = (pathTempBufer[pos++] & 255) << 8 | pathTempBufer[pos++] & 255;
                groupW[i] = pathTempBufer[pos++];
                groupH[i] = pathTempBufer[pos++];
            }
            // This pass runs only after the groups are read because partOffset needs groupW; group
            // numbers are 1-based, so 1 selects groupW[0].
            for(int i = 0; i < count; i++) {
                if(partCount[i] != 0) {
                    for(int j = 0; j < partCount[i]; j++) {
                        partDstX[i][j] = (byte) (startX[i] + partDX[i][j]);
                        partDstY[i][j] = (byte) (startY[i] + partDY[i][j]);
                        partOffset[i][j] = (byte) (baseY - partDX[i][j] - groupW[partSrcX[i][j] - 1] + offsetDX[i] + offsetX);
                    }
                }
            }
        } catch (Exception ex) {
            GameScreen.logException(ex);
        }
    }

    byte count, baseY, baseX, offsetX, flags;
    int[] srcX, srcY;
    byte[] spanX, spanY, startX, startY, endX, advanceX, advanceY, clipX, clipY, clipEndX, stepX, stepY, boxX, boxY, boxEndX;
    boolean[] flipped;
    byte frameCount;
    byte[][] frameParts;
    byte[] frameLengths;
    byte[] partCount;
    byte[][] partSrcX;
    byte[][] partDstX;
    byte[][] partDstY;
    byte[][] partOffset;
    byte groupCount;
    int[] groupX, groupY;
    byte[] groupW, groupH;
}
