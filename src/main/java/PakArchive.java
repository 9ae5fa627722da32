import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PakArchive {

    public final InputStream openStream(String pakEntryName) {
        InputStream inputStream = null;
        try {
            byte[] data = loadBytes(pakEntryName);
            inputStream = new ByteArrayInputStream(data);
        } catch(Exception ex) {
        }
        return inputStream;
    }

    public PakArchive(String packName, boolean showData) {
        byte[] bytes;

        try {
            System.out.println("packName = " + packName);
            // readFully, as one read may return fewer bytes than asked for.
            DataInputStream inputStream = new DataInputStream("o".getClass().getResourceAsStream(packName));

            byte[] bufer;
            bufer = new byte[4];
            inputStream.readFully(bufer);
            totalSize = readInt(bufer);

            bufer = new byte[4];
            inputStream.readFully(bufer);
            indexSize = readInt(bufer);

            bufer = new byte[4];
            inputStream.readFully(bufer);
            entryCount = readInt(bufer);

            bytes = new byte[indexSize];
            if(GameScreen.debugMode) {
                for(int i = 0; i < indexSize; i++) {
                    bytes[i] = (byte) inputStream.read();
                }
            } else {
                inputStream.readFully(bytes);
            }
            entries = new byte[entryCount][];
            entryOffsets = new int[entryCount];
            entrySizes = new short[entryCount];
            new String(bytes);
            int skip = 0;
            int totalOffset = 0;
            int currentEntry = 0;
            for(int i = 0; i < bytes.length; i++) {
                if(bytes[i] == 13 || i == bytes.length - 1) {
                    if(i - skip - 4 > 0) {
                        entrySizes[currentEntry] = (short) ((bytes[skip] << 24) | (bytes[skip + 1] << 16) | (bytes[skip + 2] << 8) | (bytes[skip + 3] & 0xFF));
                        entryOffsets[currentEntry] = totalOffset;
                        totalOffset += entrySizes[currentEntry];
                        entries[currentEntry] = new byte[i - skip - 4];

                        for(int j = 0; j < entries[currentEntry].length; j++) {
                            entries[currentEntry][j] = bytes[skip + 4 + j];
                        }
                        skip = i + 1;
                        currentEntry++;
                    }
                }
            }
            if(showData) {
                data = new byte[totalSize - indexSize - 3 * 4];
                if (GameScreen.debugMode) {
                    for (int i = 0; i < totalSize - indexSize - 3 * 4; i++) {
                        data[i] = (byte) inputStream.read();
                    }
                } else {
                    inputStream.readFully(data);
                }
            }
            inputStream.close();
            System.gc();

        } catch(IOException ex) {
            GameScreen.logException(ex);
        }
    }

    private static int readInt(byte[] bufer) {
        return ((bufer[0] & 255) << 24) | ((bufer[1] & 255) << 16) | ((bufer[2] & 255) << 8) | (bufer[3] & 255);
    }

    public final Image getImage(String pakEntryName) {
        Image image = null;
        int entryNum = indexOf(pakEntryName);
        if(entryNum == -1) {
            return null;
        }
        try {
            image = javax.microedition.lcdui.Image.createImage(data, entryOffsets[entryNum], entrySizes[entryNum]);
        } catch(Exception ex) {
        }
        return  image;
    }

    public final String getString(String pakEntryName) {
        int entryNum = indexOf(pakEntryName);
        int startPos = entryOffsets[entryNum];
        short length = entrySizes[entryNum];
        return decodeString(data, startPos, length);
    }

    private static String decodeString(byte[] data, int startPos, int length) {
        int pos = 0;
        char[] output = new char[length * 2];
        int offset = 0;

        while (pos < length) {
            try {
                int c;
                if ((data[pos + startPos] & 128) != 0) {
                    if ((data[pos + startPos] & 32) != 0) {
                        c = ((char) ((data[pos + startPos] & 15) << '\f')) + ((char) ((char) (data[pos + 1 + startPos] & 63) << '\u0006')) + ((char) (data[pos + 2 + startPos] & 63));
                        pos += 3;
                    } else {
                        c = ((char) ((data[pos + startPos] & 31) << '\u0006')) + ((char) (data[pos + 1 + startPos] & 63));
                        pos += 2;
                    }
                } else if ((char) data[pos + startPos] == '\\' && (char) (data[pos + 1 + startPos]) == 'n') {
                    c = 10;
                    pos += 2;
                } else {
                    c = (char) data[pos + startPos];
                    pos++;
                }
                output[offset++] = (char) c;
            } catch (Exception ex) {
                // The data ends inside a character or after a backslash; nothing more can be read.
                break;
            }
        }
        String s;
        s = new String(output, 1, offset - 1);
        return s;
    }

    public final byte[] loadBytes(String pakEntryName) {
        int entryNum = indexOf(pakEntryName);
        if(entryNum == -1) {
            return null;
        }
        byte[] buffer = new byte[entrySizes[entryNum]];
        System.arraycopy(data, entryOffsets[entryNum], buffer, 0, buffer.length);
        byte decompressType = 0;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] bufer = new byte[4];
            inputStream.read(bufer, 0, bufer.length);
            for(int i = 2; i >= 0; i--) {
                if (bufer[i] != PLAIN_SIG[i]) {
                    decompressType = 1;
                }
            }
            if(decompressType == 0) {
                if (bufer[3] != PLAIN_SIG[3]) {
                    if (bufer[3] == PACKED_SIG[3]) {
                        decompressType = 2;
                    } else {
                        decompressType = 1;
                    }
                }
            }
            switch(decompressType) {
                case 0: {
                    decompress(inputStream, outputStream, 0);
                    buffer = outputStream.toByteArray();
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    break;
                }
            }
        } catch(Exception ex) {
        }
        return buffer;
    }

    public final int indexOf(String name) {
        if(name == null) {
            return -1;
        }
        byte[] orig = name.getBytes();
        for(int i = 0; i < entryOffsets.length; i++) {
            if (matchesEntry(i, orig)) {
                return i;
            }
        }
        return -1;
    }

    // Stored entry names lack the first character of the looked-up name.
    private boolean matchesEntry(int index, byte[] orig) {
        if(entries[index].length != orig.length - 1) {
            return false;
        }
        for(int j = 1; j < orig.length; j++) {
            if(entries[index][j - 1] != orig[j]) {
                return false;
            }
        }
        return true;
    }

    private static final int N = 4096;
    private static final int F = 18;

    // LZSS decoder: 4 KB ring buffer, 12-bit back-reference offsets, 4-bit lengths.
    private static int decompress(ByteArrayInputStream src, ByteArrayOutputStream dst, int maxSize) {
        byte[] ring = new byte[N + F - 1];
        int state = 0;
        int offset = 0;
        int value = 0, high = 0;
        int flagByte = 0;
        int ringPos = N - F;
        int copyIndex = 0;
        int copyLength = 0;
        int flags = 0;
        int numBytes = 0;
        while (true) {
            if (state != 2 || copyIndex > copyLength) {
                flags >>>= 1;
                if ((flags & 256) == 0) {
                    flagByte = src.read();
                    if (flagByte != -1) {
                        flags = flagByte | 0xFF00;
                    } else {
                        break;
                    }
                }
                if ((flags & 1) == 1) {
                    value = src.read();
                    if (value != -1) {
                        state = 1;
                    } else {
                        break;
                    }
                } else {
                    offset = src.read();
                    if (offset != -1) {
                        high = src.read();
                        if (high != -1) {
                            offset |= (high & 240) << 4;
                            copyLength = (high & 15) + 2;
                            copyIndex = 0;
                            state = 2;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                value = ring[(offset + copyIndex) & 0xFFF];
                ring[ringPos++] = (byte) value;
                dst.write((byte) value);
                ringPos = ringPos & (N - 1);
                copyIndex++;
                ++numBytes;
            }
            if (state == 1) {
                ring[ringPos++] = (byte) value;
                dst.write((byte) value);
                ++numBytes;
                ringPos = ringPos & (N - 1);
                state = 0;
            }
        }
        if(numBytes == 0)  {
            return -1;
        }
        return numBytes;
    }

    public static final byte[] PLAIN_SIG = { 0x0a, 0x0b, 0x0c, 0x21 };
    public static final byte[] PACKED_SIG = { 0x0a, 0x0b, 0x0c, 0x2e };
    private byte[][] entries;
    private short[] entrySizes;
    public int[] entryOffsets;
    private byte[] data;
    private int indexSize, entryCount, totalSize;
}
