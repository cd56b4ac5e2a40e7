import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int frameCount; private static int selectedIndex;
    private static long startTime2; private static long animationTime;
    private static boolean gameOver; private static boolean animating;
    private static int currentLevel2; private static int cursorIndex;
    private static String[] descriptions;
    private static String currentTitle;
    private static byte[][] cellData; private static boolean[] hasOption;
    private static byte[] labelCodes; private static byte[] animFrames;
    private static short[] glyphSpan;
    private static byte[] compoundChar;
    private static byte[] compoundDx; private static byte[] compoundDy;
    private static int[] cachedWidth = new int[16];
    private static char[] textBuffer;
    private static int cursorX; private static int cursorY;
    private static int lineHeight;
    private static long elapsedUnits;
    private static int counter;
    private static short animFrame;
    private static short animSpeed;
    private static boolean animating2;
    private static byte[][] builtCache;
    private static short[] cacheKeys;
    private static byte[][] dialogText2;
    private static byte packId;
    private static short[] flagTable = new short[99];
    private static short[][] frameIndexes = new short[10][];
    private static boolean canRestore; private static boolean hasRetry = false;
    private static byte musicState = (byte)0;
    private static boolean loopAllowed = true;
    private static boolean restartAllowed = true;
    private static boolean musicDisabled = false;
    private static int currentTrack2 = -1;
    private static Player musicPlayer;
    private static boolean looping = false;
    private static int hudX;
    private static byte[][] spriteData;
    private static byte[][][] animationData;
    private static byte alphaKey = -1;
    private static byte[] imageOut;
    private static byte[] pixelBuffer;
    private static int chunkStart;
    private static int chunkCrcStart;
    private static int[] crcTable;
    private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    private static byte[] pngFooterTemplate = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static Image[] images;
    private static GameCanvas instance;

    /**
     * flagTable is three 33-slot tables. [entry] is the pack last loaded, [entry + 33] the first
     * text index and [entry + 66] the line count.
     */
    private static void loadPackEntry(int entry) {
        if (flagTable[entry] == packId) return;
        try {
            DataInputStream stream;
            (stream = openResource("PACK" + packId)).skip(entry << 1);
            stream.skip(stream.readShort());
            short count = 0; short first = 0;
            // A short read leaves first and count at 0, so no lines load.
            try { first = stream.readShort(); count = stream.readShort(); } catch (IOException e) {} catch (Exception e) {}
            flagTable[entry + 33] = first;
            flagTable[entry + 66] = count;
            for (int row = 0; row < (int)count; row++) {
                String line = readUtfOrNull(stream); dialogText2[first] = encodeText(line); first++;
            }
            stream.close(); System.gc();
            // Set only after all lines were read, so a failure leaves the entry to be retried.
            flagTable[entry] = packId;
            if (!canRestore) canRestore = true;
        } catch (Exception e) {}
    }

    private static void selectPack(int pack) {
        packId = (byte)pack;
        // Entries at -1 are skipped, and the rest load again from the new pack.
        for (int i = 0; i < 33; i++) {
            if (flagTable[i] != -1) loadPackEntry(i);
        }
        // Layouts and caches came from the old pack's text. Key -1 marks an empty cache slot.
        for (int i = 0; i < 10; i++) frameIndexes[i] = null;
        builtCache = new byte[10][];
        cacheKeys = new short[5];
        for (int i = 0; i < 5; i++) cacheKeys[i] = (short)-1;
    }

    private static void drawText(Graphics graphics, int index, int x, int y, int flags) {
        int last = dialogText2[index].length - 1;
        int flagBits = flags; int posY = y; int posX = x; int lastIndex = last; int unused = 0; int textIndex = index; Graphics target = graphics;
        byte[] text = dialogText2[textIndex]; int align = flagBits;
        // Alignment is done here by measuring. The centre (1) or right (8) bit is then cleared and
        // TOP (16) added.
        if ((flagBits & 1) != 0) {
            posX -= measureRange(text, 0, lastIndex) >> 1;
            align &= -2;
        } else if ((flagBits & 8) != 0) {
            posX -= measureRange(text, 0, lastIndex);
            align &= -9;
        }
        drawAlignedRange(target, text, posX, posY, 0, lastIndex, align | 16);
    }

    /**
     * Draws from line count onward and returns false when the box fills with lines left. Calling
     * again with count at the first undrawn line continues. start shifts x by half (flag 1) or
     * fully (flag 8), and width bounds the height.
     */
    private static boolean drawWrapped(Graphics graphics, int index, int x, int y, int start, int width, int count, int flags) {
        byte[] text = expandText(index);
        // Layout is 4 header shorts, then an (end index, line width) pair per line.
        short[] layout; int lineCount = ((layout = getLineLayout(index, start)).length - 4) / 2;
        if (count >= lineCount) return true;
        // With y 100, width 60 and lineHeight 20, the step is 16 and the limit 144, so lines at
        // 100, 116 and 132 fit.
        int lineStep = lineHeight - 4, startCol = 0, limitY = width + (y - lineStep);
        int flagX = 0; int flagY = 0;
        if ((flags & 1) != 0) { x += start >> 1; flagX = 1; }
        else if ((flags & 8) != 0) { x += start; flagY = 1; }
        // Resuming starts one past the previous line's end.
        if (count != 0) startCol = layout[2 * (count - 1) + 4] + 1;
        for (int line = count; line < lineCount; line++) {
            int offset = 0; int entry = (line << 1) + 4;
            if (flagX != 0) offset = layout[entry + 1] / 2;
            if (flagY != 0) offset = layout[entry + 1];
            drawEncodedRange(graphics, text, x - offset, y, startCol, layout[entry]);
            if ((y += lineStep) > limitY && line < lineCount - 1) return false;
            startCol = layout[entry] + 1;
        }
        return true;
    }

    private static int getFrameCount(int index, int start) {
        return (getLineLayout(index, start).length - 4) / 2;
    }

    private static String getText(int index) {
        byte[] text = dialogText2[index]; StringBuffer buffer = new StringBuffer();
        if (text == null) return "";
        int length = text.length; int i = 0;
        for (; i < length; i++) {
            // 254 is a line break, and 255 escapes the next byte as a label code. Any other byte
            // indexes textBuffer.
            if ((text[i] & 255) == 254) buffer.append('\n');
            else if ((text[i] & 255) == 255) { i++; buffer.append(getLabel(text[i])); }
            else buffer.append(textBuffer[text[i] & 255]);
        }
        return buffer.toString();
    }

    private static int getTextWidth2(int index) {
        return measureText(dialogText2[index]);
    }

    private static void startAnimation(int value) {
        elapsedUnits = 0L; animFrame = 0; counter = value; animSpeed = (short)40; animating2 = true;
    }

    /**
     * Reveals one character per animSpeed units and keeps the remainder. With speed 40, elapsed
     * 100 advances 2 and keeps 20. Returns true once finished.
     */
    private static boolean advanceState(long elapsed) {
        int length = expandText(counter).length;
        if (animating2) {
            elapsedUnits += elapsed;
            while (elapsedUnits > (long)animSpeed) {
                elapsedUnits -= (long)animSpeed;
                if (++animFrame == length - 1) { animating2 = false; return true; }
            }
        }
        if (animFrame == length) return true;
        return false;
    }

    private static void finishAnimation() {
        animFrame = (short)(dialogText2[counter].length - 1);
        animating2 = false;
    }

    private static RecordStore openStore(String name) {
        RecordStore store = null; String[] names = null;
        try { names = RecordStore.listRecordStores(); } catch (Exception e) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) { store = RecordStore.openRecordStore(name, false); break; }
                }
                if (i == names.length) store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        if (store == null) try { store = RecordStore.openRecordStore(name, true); } catch (Exception e) {}
        try {
            // A new store is filled with 11 empty records
            if (((RecordStore)store).getNextRecordID() == 1) {
                // writeRecord uses setRecord, which needs an existing ID, so IDs 1 to 11 back
                // slots 0 to 10.
                RecordStore emptyStore = store;
                try { for (int i = 0; i < 11; i++) emptyStore.addRecord(new byte[0], 0, 0); } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return store;
    }

    private static ByteArrayInputStream readRecord(int recordId) {
        // Record IDs start at 1, so slot 0 is ID 1.
        recordId++; ByteArrayInputStream stream = null;
        // After any failed save, reads and writes stay off. Nothing here clears hasRetry.
        if (hasRetry) return null;
        RecordStore store = openStore("PB");
        try {
            byte[] record;
            // getRecord gives null for a record with no data, so an empty slot returns null.
            if ((record = store.getRecord(recordId)) != null) stream = new ByteArrayInputStream(record);
            store.closeRecordStore();
        } catch (Exception e) {}
        return stream;
    }

    private static boolean writeRecord(int recordId, ByteArrayOutputStream stream) {
        if (hasRetry) return false;
        RecordStore record = null; boolean saved = false;
        recordId++; Object unusedFirst = null; Object unusedSecond = null;
        try {
            byte[] bytes = stream.toByteArray();
            (record = openStore("PB")).setRecord(recordId, bytes, 0, bytes.length);
            record.closeRecordStore(); saved = true;
        } catch (Exception e) {}
        hasRetry |= !saved; musicState = saved ? (byte)0 : (byte)1; return saved;
    }

    private static void destroyPlayer() {
        currentTrack2 = -1; hudX = 0; closePlayer(); looping = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) { musicPlayer.close(); musicPlayer = null; }
        } catch (Exception e) {}
    }

    private static void startPlayer() {
        try {
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(70);
            musicPlayer.start();
        } catch (Exception e) {}
    }

    private static void createPlayer() {
        try {
            (musicPlayer = Manager.createPlayer(openResource("a" + (currentTrack2 & 511)), "audio/midi")).prefetch();
        } catch (Exception e) {}
    }

    private static void stopPlayer() {
        try { musicPlayer.stop(); } catch (Exception e) {}
        hudX = 0;
    }

    private static int selectTrack(int track) {
        if (musicDisabled) return -1;
        if (currentTrack2 == track) return 0;
        if (currentTrack2 > 0) destroyPlayer();
        currentTrack2 = track; createPlayer(); return 0;
    }

    /**
     * Bits 13-14 set drop the request, and bit 15 marks a looping sound. Only the low 9 bits name
     * the resource, so 0x8005 loops "a5".
     */
    private static void playSound(int flags, int volume) {
        if (musicDisabled) return;
        if (((flags >> 13) & 3) >= 1) return;
        if (musicPlayer != null) { musicPlayer.getState(); }
        boolean hasLoop;
        if (((hasLoop = (flags & 32768) != 0) && !loopAllowed) || (!hasLoop && !restartAllowed)) return;
        if (musicPlayer != null) {
            if (hasLoop) {
                destroyPlayer();
            } else if (musicPlayer.getState() == 400) {
                if (currentTrack2 == flags) {
                    try { musicPlayer.setMediaTime(0L); } catch (Exception e) {}
                    return;
                }
                destroyPlayer();
            }
        }
        looping = hasLoop;
        // destroyPlayer resets currentTrack2 to -1, so a new player follows it. An idle player for
        // the same track is reused.
        if (currentTrack2 != flags) selectTrack(flags);
        hudX = volume; musicPlayer.addPlayerListener(instance); startPlayer();
    }

    private static void stopPlayback(boolean force) {
        if (musicDisabled) return;
        // A looping sound survives unless force is set.
        if ((!looping || force) && musicPlayer != null) destroyPlayer();
        if (force) looping = false;
    }

    private static void checkPlayerState() {
        if (currentTrack2 >= 0) {
            if (musicPlayer != null && musicPlayer.getState() == 400) stopPlayer();
            else hudX = 0;
        }
    }

    /**
     * The variant is the nibble of value at bit slot * 4. Slot 2 and value 0x300 pick variant 3.
     * Nibble 15 means no variant.
     */
    private static byte[] buildImageData(byte slot, long value) {
        long seed = value; byte slot2 = slot; int unused = 0;
        byte packed = (byte)(((byte)(slot << 4)) | ((byte)(int)((seed >> (slot2 << 2)) & 15L)));
        alphaKey = -1;
        // This is the shared spriteData array itself, so callers must not modify it. alphaKey
        // stays -1.
        if ((packed & 15) == 15) return spriteData[slot];
        byte key; alphaKey = key = (byte)(packed & 15); byte[] changes = animationData[slot][key]; int headLen;
        // Byte 0 is the pair-list length, read as unsigned. The pair list sits at the end, after
        // the palette CRC at tailStart - 4.
        if ((headLen = spriteData[slot][0]) < 0) headLen = 256 + spriteData[slot][0];
        // Each change is 5 bytes: palette index, three colour bytes, alpha.
        int tailStart = spriteData[slot].length - headLen; int pairs = changes.length / 5;
        byte[] pairData;
        if (headLen == 0) { headLen = 2; (pairData = new byte[2 + (pairs << 1)])[0] = 0; pairData[1] = 0; }
        else { System.arraycopy(pairData = new byte[headLen + (pairs << 1)], 0, spriteData[slot], tailStart, headLen); }
        for (int p = 0; p < pairs; p++) {
            pairData[headLen++] = changes[p * 5];
            pairData[headLen++] = changes[p * 5 + 4];
        }
        int total; byte[] result = new byte[total = headLen + tailStart];
        System.arraycopy(spriteData[slot], 0, result, 0, tailStart);
        System.arraycopy(pairData, 0, result, total - headLen, headLen);
        // Stored as one byte, so the pair list must stay under 256 bytes.
        result[0] = (byte)headLen;
        for (int pos = 0; pos < changes.length; pos += 5) {
            int dst;
            // The index is unsigned, and the +1 skips the length byte. Index 200 lands at 601.
            if ((dst = (changes[pos] * 3 + 1)) < 0) dst = (256 + changes[pos]) * 3 + 1;
            System.arraycopy(changes, pos + 1, result, dst, 3);
        }
        // The palette changed, so its CRC over bytes 1 to tailStart - 5 is recomputed and stored
        // big-endian.
        long crc = computeCrc32(result, 1, tailStart - 5);
        result[tailStart - 4] = (byte)(int)((crc >>> 24) & 255L); result[tailStart - 3] = (byte)(int)((crc >>> 16) & 255L);
        result[tailStart - 2] = (byte)(int)((crc >>> 8) & 255L); result[tailStart - 1] = (byte)(int)(crc & 255L);
        return result;
    }

    private static void writeInt2(long value) {
        imageOut[chunkStart++] = (byte)(int)((value >>> 24) & 255L); imageOut[chunkStart++] = (byte)(int)((value >>> 16) & 255L);
        imageOut[chunkStart++] = (byte)(int)((value >>> 8) & 255L); imageOut[chunkStart++] = (byte)(int)(value & 255L);
    }

    // CRC-32 as used by PNG chunks
    private static long computeCrc32(byte[] data, int offset, int count) {
        int crc = -1;
        while (--count >= 0) crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        return ~crc & 4294967295L;
    }

    // Builds a PNG (header, PLTE, tRNS, stored IDAT, IEND) in imageOut and decodes it
    private static Image encodeImage(long seed, byte mode) {
        int width = pixelBuffer[0] & 255; int height = pixelBuffer[1] & 255;
        byte depth;
        if ((depth = pixelBuffer[2]) == -1) depth = 0;
        // Modes with bit 2 or bit 4 set (4, 5, 6, 16, 17, 18) turn the image a quarter turn, so
        // the output width and height swap.
        if ((mode & 20) != 0) { int temp = width; width = height; height = temp; }
        System.arraycopy(pngHeader, 0, imageOut, 0, pngHeader.length);
        // Only the low byte of each dimension is set, so widths and heights are 0 to 255.
        imageOut[19] = (byte)width; imageOut[23] = (byte)height;
        // The CRC covers the 4-byte type and 13 data bytes of the header chunk, offsets 12 through
        // 28.
        chunkStart = 29; writeInt2(computeCrc32(imageOut, 12, 17)); byte[] idat; int dataLen = (idat = buildImageData(depth, seed)).length - 5;
        int payloadLen;
        if (idat[0] >= 0) payloadLen = dataLen - idat[0];
        else payloadLen = dataLen - (256 + idat[0]);
        writeInt2(payloadLen); chunkCrcStart = chunkStart; writeInt2(1347179589L);
        // The palette and its stored CRC are copied, but chunkStart moves only past the palette,
        // so the next write replaces that CRC with a computed one.
        System.arraycopy(idat, 1, imageOut, chunkStart, payloadLen + 4);
        chunkStart += payloadLen; writeInt2(computeCrc32(imageOut, chunkCrcStart, chunkStart - chunkCrcStart));
        byte[] palette = idat; int paletteStart = payloadLen + 5; int paletteSize;
        if ((paletteSize = idat[0]) < 0) paletteSize = 256 + idat[0];
        // With no pairs a single (0, 0) pair stands in, as buildImageData does for an empty list.
        if (paletteSize == 0) { (palette = new byte[2])[0] = 0; palette[1] = 0; paletteStart = 0; paletteSize = 2; }
        int entryCount; writeInt2(entryCount = (payloadLen / 3));
        chunkCrcStart = chunkStart; writeInt2(1951551059L);
        // Every entry defaults to opaque, the (index, alpha) pairs then override theirs, and entry
        // 0 is always fully transparent.
        for (int k = 0; k < entryCount; k++) imageOut[chunkStart + k] = -1;
        for (int k = paletteStart; k < paletteStart + paletteSize; k += 2) {
            int slot;
            if ((slot = palette[k]) < 0) slot += 256;
            imageOut[chunkStart + slot] = palette[k + 1];
        }
        imageOut[chunkStart] = 0; chunkStart += entryCount;
        writeInt2(computeCrc32(imageOut, chunkCrcStart, chunkStart - chunkCrcStart));
        // Chunk length is the raw scanline bytes plus 11: 2 zlib header bytes, 1 block header, 2
        // LEN, 2 NLEN and 4 Adler-32. Each scanline is a filter byte 0 plus the pixels, so 10x4
        // gives 44 raw bytes and a length of 55.
        int rawSize; writeInt2((rawSize = (width + 1) * height) + 11);
        chunkCrcStart = chunkStart; writeInt2(1229209940L);
        // One final stored deflate block. LEN is written low byte first and cannot exceed 65535,
        // so (width + 1) * height must stay within that.
        imageOut[chunkStart++] = 120; imageOut[chunkStart++] = -38; imageOut[chunkStart++] = 1;
        imageOut[chunkStart++] = (byte)rawSize; imageOut[chunkStart++] = (byte)(rawSize >>> 8);
        // NLEN is the ones' complement of each LEN byte, taken from two positions back.
        imageOut[chunkStart] = (byte)(~imageOut[chunkStart - 2]); chunkStart++;
        imageOut[chunkStart] = (byte)(~imageOut[chunkStart - 2]); chunkStart++;
        if (mode == 0) {
            int src = 4;
            for (int row = 0; row < height; row++) {
                imageOut[chunkStart++] = 0;
                System.arraycopy(pixelBuffer, src, imageOut, chunkStart, width);
                chunkStart += width; src += width;
            }
            // Untransformed data already ends with its 8 check bytes (Adler-32, then chunk CRC),
            // copied as is. Transformed rows need both recomputed below.
            System.arraycopy(pixelBuffer, src, imageOut, chunkStart, 8); chunkStart += 8;
        } else {
            int rows = height; int cols = width; byte kind = mode; int rawStart = chunkStart;
            // Write the scanlines in the order given by the transform mode
            if (kind == 2) {
                // out[r][c] = src[r][cols-1-c], each row mirrored.
                for (int r = 0; r < rows; r++) {
                    int from = ((r + 1) * cols - 1) + 4;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) imageOut[chunkStart++] = pixelBuffer[from--];
                }
            } else if (kind == 1) {
                // Rows in reverse order, a vertical flip.
                for (int r = 0; r < rows; r++) {
                    int from = (rows - r - 1) * cols + 4;
                    imageOut[chunkStart++] = 0;
                    System.arraycopy(pixelBuffer, from, imageOut, chunkStart, cols);
                    chunkStart += cols;
                }
            } else if (kind == 4) {
                // The source width is rows because the dimensions were swapped. out[r][c] =
                // src[cols-1-c][r], a clockwise quarter turn.
                int from = ((cols - 1) * rows + 4);
                for (int r = 0; r < rows; r++) {
                    int index = from + r;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) {
                        imageOut[chunkStart++] = pixelBuffer[index];
                        index -= rows;
                    }
                }
            } else if (kind == 8 || kind == 3) {
                // out[r][c] = src[rows-1-r][cols-1-c], a half turn.
                for (int r = 0; r < rows; r++) {
                    int from = ((rows - r) * cols - 1 + 4);
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) imageOut[chunkStart++] = pixelBuffer[from--];
                }
            } else if (kind == 16) {
                // out[r][c] = src[c][rows-1-r], a counter-clockwise quarter turn.
                int from = ((rows + 4) - 1);
                for (int r = 0; r < rows; r++) {
                    int index = from - r;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) { imageOut[chunkStart++] = pixelBuffer[index]; index += rows; }
                }
            } else if (kind == 6 || kind == 17) {
                // out[r][c] = src[cols-1-c][rows-1-r], a mirror across the anti-diagonal.
                int from = ((rows * cols + 4) - 1);
                for (int r = 0; r < rows; r++) {
                    int index = from - r;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) { imageOut[chunkStart++] = pixelBuffer[index]; index -= rows; }
                }
            } else if (kind == 5 || kind == 18) {
                // out[r][c] = src[c][r], a transpose.
                for (int r = 0; r < rows; r++) {
                    int index = r + 4;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) { imageOut[chunkStart++] = pixelBuffer[index]; index += rows; }
                }
            }
            // Adler-32 of the raw scanlines
            int adler1 = 1; int adler2 = 0; int total = (cols + 1) * rows;
            for (int i = 0; i < total; i++) {
                int sum = adler1 + (imageOut[rawStart + i] & 255);
                int combined = sum + adler2;
                // Reducing modulo 65521 at every byte keeps both sums inside int range.
                adler1 = sum % 65521; adler2 = combined % 65521;
            }
            writeInt2(adler2 << 16 | adler1);
            writeInt2(computeCrc32(imageOut, chunkCrcStart, chunkStart - chunkCrcStart));
        }
        System.arraycopy(pngFooterTemplate, 0, imageOut, chunkStart, pngFooterTemplate.length);
        chunkStart += pngFooterTemplate.length;
        return Image.createImage(imageOut, 0, chunkStart);
    }
}
