import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int centerKey, leftKey, rightKey;

    public static int screenWidth = 128, screenHeight = 128;

    private static byte state;
    private static byte previousState;
    private static boolean active;
    private static long frameTime, startTime, animationTime;
    private static int selectedIndex;
    private static byte selectedField0;
    private static Image[] images;
    private static Image backgroundImage;
    private static boolean dialogOpen2;
    private static int baseHealth;
    private static String[] labels;
    private static String[] descriptions;
    private static String dialogTitle;
    private static byte labelCount, columnCount, rowCount, optionCount;
    private static byte frameCount, altFrameCount;
    private static byte[][] cellData;
    private static boolean[] hasOption;
    private static byte[] labelCodes;
    private static byte[][] altCellData = null;
    private static String[] dialogText;
    private static byte[] animFrames, animDelays;
    private static boolean[] animLoop;
    private static byte[] altFrameX, altFrameY;
    private static boolean[] altFrameFlip;
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphSrcX, glyphSrcY, glyphOffsetY;
    private static short[] glyphSpan;
    private static byte[] spanImage;
    private static byte[] spanX, spanY;
    private static Image backgroundImage2;
    private static int ascent;
    private static int letterSpacing;
    private static boolean extendedFormat;
    private static int glyphCount;
    private static int extraGlyphCount;
    private static byte defaultWidth;
    private static int lineHeight;
    private static char[] textBuffer;
    private static int charCount;
    private static byte[][] encodedCache = new byte[16][];
    private static int[] cachedWidth = new int[16];
    private static String[] cachedText = new String[16];
    private static int loadedLevel = -1;
    private static short[] cacheKeys;
    private static int cacheNext = 0;
    private static byte[][] dialogText2;
    private static byte[][] builtCache;
    private static short[][] frameIndexes = new short[10][];
    private static byte cacheSlot = 0;

    /**
     * Reads the "gmg2" resource. Any exception stops reading and leaves later tables unset or
     * partly filled. encodeText needs the font loaded first, otherwise every non-empty cell is
     * null.
     */
    private static void readHeader() {
        try {
            DataInputStream ois = openResource("gmg2");
            ois.readByte();
            ois.readUTF();
            ois.readByte();
            ois.readBoolean();
            ois.readShort();
            ois.readShort();
            ois.readInt();
            columnCount = ois.readByte();
            labelCount = ois.readByte();
            rowCount = ois.readByte();
            labels = new String[labelCount];
            descriptions = new String[rowCount];
            cellData = new byte[columnCount * rowCount][];
            int i;
            for (int i2 = 0; i2 < rowCount; ++i2) {
                labels[i2] = ois.readUTF();
                descriptions[i2] = ois.readUTF();
                // Cells are row-major: row r, column c sits at r * columnCount + c.
                for (i = i2 * columnCount; i < (i2 + 1) * columnCount; ++i) {
                    cellData[i] = encodeText(ois.readUTF());
                }
            }
            optionCount = ois.readByte();
            // Option labels follow the row labels in the same array, so labelCount must be at
            // least rowCount + optionCount.
            for (i = rowCount; i < rowCount + optionCount; ++i) {
                labels[i] = ois.readUTF();
            }
            altCellData = new byte[3 * columnCount][];
            hasOption = new boolean[3];
            labelCodes = new byte[3];
            dialogText = new String[3];
            for (int i2 = 0; i2 < 3; ++i2) {
                hasOption[i2] = ois.readBoolean();
                if (hasOption[i2]) {
                    dialogText[i2] = ois.readUTF();
                    // An option with empty text carries a label code instead, which selectOption
                    // uses.
                    if (dialogText[i2].compareTo("") == 0) {
                        labelCodes[i2] = ois.readByte();
                    }
                    for (i = i2 * columnCount; i < (i2 + 1) * columnCount; ++i) {
                        altCellData[i] = encodeText(ois.readUTF());
                    }
                    continue;
                }
                // The first absent option ends the list: later flags are cleared and i2 = 4 leaves
                // the loop.
                for (i = i2 + 1; i < 3; ++i) {
                    hasOption[i] = false;
                }
                i2 = 4;
            }
            animFrames = new byte[frameCount = ois.readByte()];
            animDelays = new byte[frameCount];
            animLoop = new boolean[frameCount];
            for (int i2 = 0; i2 < frameCount; ++i2) {
                animFrames[i2] = ois.readByte();
                animDelays[i2] = ois.readByte();
                animLoop[i2] = ois.readBoolean();
            }
            altFrameX = new byte[altFrameCount = ois.readByte()];
            altFrameY = new byte[altFrameCount];
            altFrameFlip = new boolean[altFrameCount];
            for (int i2 = 0; i2 < altFrameCount; ++i2) {
                altFrameX[i2] = ois.readByte();
                altFrameY[i2] = ois.readByte();
                altFrameFlip[i2] = ois.readBoolean();
            }
            ois.close();
        } catch (Exception ignored) {
        }
    }

    private static void paintState(Graphics graphics) {
        switch (state) {
            case 1:
                drawFrame(graphics, animFrames[selectedIndex], animDelays[selectedIndex]);
                drawFrameBorder(graphics, animFrames[selectedIndex], animDelays[selectedIndex]);
                drawFrameIcon(graphics, animFrames[selectedIndex]);
                break;
            case 2:
                // The footer bar is two text lines high but at most 18 px; for lineHeight 12 it is
                // 18.
                int n = 2 * lineHeight;
                n = Math.min(n, 18);
                drawFrame(graphics, selectedField0, (byte) 1);
                drawFrameIcon(graphics, selectedField0);
                int n3 = screenHeight - n;
                dialogOpen2 = true;
                graphics.setClip(0, n3, screenWidth, n);
                graphics.setColor(0x77150E);
                graphics.fillRect(0, n3, screenWidth, n);
                drawLabel(graphics, rightKey, screenWidth - 8, n3 + 4, 8);
                break;
            case 3:
                drawFrame(graphics, altFrameX[selectedIndex], altFrameY[selectedIndex]);
                drawFrameBorder(graphics, altFrameX[selectedIndex], altFrameY[selectedIndex]);
                drawFrameIcon(graphics, altFrameX[selectedIndex]);
                break;
            case 4:
                int oy = 2 * lineHeight;
                oy = Math.min(oy, 18);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x5F6166);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int n2 = oy / 2;
                graphics.setColor(0xD7E7EA);
                // On a 128 x 128 screen with an 18 px footer the box is at (16, 13), 96 wide and
                // 87 high.
                graphics.fillRect(screenWidth / 8, (screenHeight - oy) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - n2);
                graphics.setColor(0x0D1019);
                graphics.drawRect(screenWidth / 8, (screenHeight - oy) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - n2 - 1);
                drawWrapped(graphics, centerKey, screenWidth / 8, (screenHeight - oy) / 8 + lineHeight, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - n2, 0, 1);
                int n4 = screenHeight - oy;
                graphics.setClip(0, n4, screenWidth, oy);
                graphics.setColor(0x77150E);
                graphics.fillRect(0, n4, screenWidth, oy);
                drawLabel(graphics, rightKey, screenWidth - 8, n4 + 4, 8);
                drawLabel(graphics, leftKey, 8, n4 + 4, 16);
                break;
        }
    }

    private static void initSoftKeys() {
        centerKey = 23;
        leftKey = 24;
    }

    private static void selectOption(int selection) {
        // Empty text selects the option's label code and switches to state 2; otherwise the text
        // is shown in state 4. Both branches keep the current state in previousState.
        if (dialogText[selection].compareTo("") == 0) {
            previousState = state;
            selectedField0 = labelCodes[selection];
            prepareItem();
            applyItem(selectedField0);
            animationTime = -1500L;
            state = 2;
        } else {
            previousState = state;
            showMessage(dialogText[selection]);
            state = 4;
        }
    }

    private static void drawGlyph(Graphics graphics, int codepointIdx, int x, int y) {
        // glyphSpan is -1 for a plain glyph; otherwise it is the index of the first of two
        // consecutive part entries in spanImage, spanX and spanY. Parts are drawn through this
        // method, so a part may itself be composed.
        if (glyphSpan[codepointIdx] != -1) {
            // composed glyph: drawn from two other glyphs
            int codepointIdx2 = glyphSpan[codepointIdx];
            int n;
            int srcX;
            // A negative x offset on the second part draws the first part that far right and the
            // second part at x; the first part's own x offset is then ignored. Example: offsets
            // {3, -2} draw the first part at x+2 and the second at x.
            if (spanX[codepointIdx2 + 1] < 0) {
                n = -spanX[codepointIdx2 + 1];
                srcX = 0;
            } else {
                n = spanX[codepointIdx2];
                srcX = spanX[codepointIdx2 + 1];
            }
            drawGlyph(graphics, spanImage[codepointIdx2], x + n, y + spanY[codepointIdx2]);
            ++codepointIdx2;
            drawGlyph(graphics, spanImage[codepointIdx2], x + srcX, y + spanY[codepointIdx2]);
            return;
        }
        int programId = x;
        int bitsPerPixel = y - glyphOffsetY[codepointIdx];
        int width = glyphWidth[codepointIdx];
        int height = glyphHeight[codepointIdx];
        int srcX = glyphSrcX[codepointIdx] & 0xFF;
        int n2 = glyphSrcY[codepointIdx] & 0xFF;
        // Glyphs wholly off screen or with zero height draw nothing.
        if (programId > screenWidth || bitsPerPixel > screenHeight || programId + width < 0 ||
            bitsPerPixel + height < 0 || height == 0) {
            return;
        }
        graphics.setClip(programId, bitsPerPixel, width, height);
        // The whole atlas is drawn shifted so the glyph's source rectangle lands inside the clip;
        // 20 is TOP | LEFT. Source coordinates are unsigned bytes, 0 to 255.
        graphics.drawImage(backgroundImage2, programId - srcX, bitsPerPixel - n2, 20);
    }

    private static void allocGlyphTables() {
        backgroundImage2 = null;
        glyphWidth = new byte[glyphCount + extraGlyphCount];
        glyphHeight = new byte[glyphCount + extraGlyphCount];
        glyphSrcX = new byte[glyphCount + extraGlyphCount];
        glyphSrcY = new byte[glyphCount + extraGlyphCount];
        glyphOffsetY = new byte[glyphCount + extraGlyphCount];
        glyphSpan = new short[glyphCount + extraGlyphCount];
        if (extendedFormat) {
            spanImage = new byte[extraGlyphCount << 1];
            spanX = new byte[extraGlyphCount << 1];
            spanY = new byte[extraGlyphCount << 1];
        }
    }

    private static int getTextWidth(int labelIndex) {
        refreshCache(labelIndex);
        return cachedWidth[labelIndex];
    }

    private static byte[] getTextBytes(int labelIndex) {
        refreshCache(labelIndex);
        return encodedCache[labelIndex];
    }

    /**
     * Re-encodes when the label's text changed or its cached width is 0, so a zero-width label is
     * re-encoded on every call. Returns true when the text was unchanged. labelIndex must be 0 to
     * 15.
     */
    private static boolean refreshCache(int labelIndex) {
        String label = getLabel(labelIndex);
        boolean bl = label.equals(cachedText[labelIndex]);
        if (!bl || cachedWidth[labelIndex] == 0) {
            byte[] encoded = encodeText(label);
            cachedText[labelIndex] = label;
            cachedWidth[labelIndex] = measureText(encoded);
            encodedCache[labelIndex] = encoded;
        }
        return bl;
    }

    private static int indexOfChar(char c) {
        for (int i = 0; i < charCount; ++i) {
            if (textBuffer[i] == c) {
                return i;
            }
        }
        // An unknown character is appended, so the index returned is also the glyph's slot in
        // every glyph table.
        textBuffer[charCount] = c;
        return ++charCount - 1;
    }

    private static void resetFontTables() {
        int n = 0;
        if (glyphCount != 0) {
            glyphWidth = new byte[glyphCount + extraGlyphCount];
            glyphHeight = new byte[glyphCount + extraGlyphCount];
            glyphSrcX = new byte[glyphCount];
            glyphSrcY = new byte[glyphCount];
            glyphOffsetY = new byte[glyphCount + extraGlyphCount];
            backgroundImage2 = null;
            glyphSpan = new short[glyphCount + extraGlyphCount];
            if (extendedFormat) {
                spanImage = new byte[extraGlyphCount << 1];
                spanX = new byte[extraGlyphCount << 1];
                spanY = new byte[extraGlyphCount << 1];
            }
            textBuffer = null;
            textBuffer = new char[glyphCount + extraGlyphCount];
            // The digits 0 to 9 and '-' take glyph indexes 0 to 10, ahead of the file's glyphs.
            if (glyphCount + extraGlyphCount >= 10) {
                while (n < 10) {
                    textBuffer[n] = (char) (48 + n);
                    ++n;
                }
                textBuffer[10] = 45;
                charCount = 11;
            }
            // Resetting loadedLevel makes every cached line layout stale, since layouts record the
            // font id.
            loadedLevel = -1;
            allocGlyphTables();
        }
    }

    private static boolean loadFont(int fontId) {
        String fontFile = new StringBuffer().append("").append("fn").append(fontId).append(".bin").toString();
        String pngFile = new StringBuffer().append("").append("fn").append(fontId).append(".png").toString();
        String font = fontFile;
        try {
            DataInputStream dataInputStream;
            byte b = (dataInputStream = openResource(font)).readByte();
            byte b2 = dataInputStream.readByte();
            defaultWidth = dataInputStream.readByte();
            // When the first three bytes match the marker, the next three bytes hold line height,
            // ascent and default width; otherwise the first three bytes are those values.
            if (b == 70 && b2 == 65 && defaultWidth == 67) {
                extendedFormat = true;
                b = dataInputStream.readByte();
                b2 = dataInputStream.readByte();
                defaultWidth = dataInputStream.readByte();
            }
            ascent = b2;
            lineHeight = b;
            String string3 = pngFile;
            short n3 = 0;
            try {
                // Two extra slots are reserved for the space and no-break space added after
                // loading; the loop starts at 2 and so reads exactly the count stored in the file.
                glyphCount = dataInputStream.readShort() + 2;
                if (extendedFormat) {
                    extraGlyphCount = dataInputStream.readShort();
                } else {
                    extraGlyphCount = 0;
                }
                resetFontTables();
                for (int n4 = 2; n4 < glyphCount; ++n4) {
                    char c = dataInputStream.readChar();
                    int n5 = indexOfChar(c);
                    glyphWidth[n5] = dataInputStream.readByte();
                    glyphHeight[n5] = dataInputStream.readByte();
                    glyphSrcX[n5] = dataInputStream.readByte();
                    glyphSrcY[n5] = dataInputStream.readByte();
                    glyphOffsetY[n5] = dataInputStream.readByte();
                    glyphSpan[n5] = -1;
                }
                for (int n4 = 0; n4 < extraGlyphCount; ++n4) {
                    char c = dataInputStream.readChar();
                    int n6 = indexOfChar(c);
                    glyphWidth[n6] = dataInputStream.readByte();
                    glyphHeight[n6] = dataInputStream.readByte();
                    glyphOffsetY[n6] = dataInputStream.readByte();
                    glyphSpan[n6] = n3;
                    for (int part = 0; part < 2; ++part) {
                        // A part is stored as a character and resolved to its glyph index here, so
                        // it must come earlier in the file; otherwise encodeText returns null and
                        // the exception ends glyph loading.
                        spanImage[n3] = encodeText(new StringBuffer().append("").append(dataInputStream.readChar()).toString())[0];
                        spanX[n3] = dataInputStream.readByte();
                        spanY[n3] = dataInputStream.readByte();
                        ++n3;
                    }
                }
            } catch (IOException iOException) {
            } catch (Exception exception) {
            }
            try {
                backgroundImage2 = Image.createImage(new StringBuffer().append("/").append(string3).toString());
            } catch (IOException ignored) {
            } catch (Exception ignored) {
            }
            // Space and no-break space always become plain glyphs of defaultWidth, even when the
            // file lacks them.
            char c = ' ';
            int n = indexOfChar(c);
            glyphWidth[n] = defaultWidth;
            glyphSpan[n] = -1;
            int n2 = indexOfChar('\u00a0');
            glyphWidth[n2] = defaultWidth;
            glyphSpan[n2] = -1;
            dataInputStream.close();
            System.gc();
        } catch (Exception exception) {
        }
        // loadedLevel is set only when no font was recorded; loadFont returns true even when
        // reading fails.
        if (loadedLevel == -1) {
            loadedLevel = fontId;
        }
        return true;
    }

    private static boolean loadDefaultFont(int n, int n2) {
        letterSpacing = 1;
        // Font 1 is loaded only once; the parameters are not used.
        if (1 == loadedLevel) {
            return true;
        }
        loadFont(1);
        loadedLevel = 1;
        return true;
    }

    private static void reloadFont() {
        // Forces a fresh load of font 1 when another font is active.
        if (loadedLevel != 1) {
            allocGlyphTables();
            textBuffer = null;
            resetFontTables();
            loadedLevel = -1;
            loadDefaultFont(1, 1);
        }
    }

    private static void drawEncodedRange(Graphics graphics, byte[] encodedText, int x, int y, int start, int end) {
        // Glyph offsets are measured from the baseline, which lies ascent below y.
        int glyphY = y + ascent;
        for (int n2 = start; n2 <= end; ++n2) {
            int n4;
            if ((n4 = encodedText[n2] & 0xFF) != 255) {
                if (n4 != 254) {
                    drawGlyph(graphics, n4, x, glyphY);
                    if ((n4 & 0xFF) == 254) {
                        x += defaultWidth;
                    } else {
                        x += glyphWidth[n4 & 0xFF] + letterSpacing;
                    }
                } else {
                    // A 0xFE byte draws nothing here and only advances by defaultWidth; line
                    // breaking is done by getLineLayout.
                    x += defaultWidth;
                }
            } else {
                // The byte after 0xFF is a label index; the label is drawn in place and x advances
                // by its width.
                ++n2;
                byte b = encodedText[n2];
                drawEncodedText(graphics, getTextBytes(b), x, y);
                x += getTextWidth(b);
            }
        }
    }

    private static void drawAlignedRange(Graphics graphics, byte[] encodedText, int x, int y, int start, int end, int n5) {
        // Only the first matching vertical flag applies: 0x40 lifts by ascent, 0x20 by lineHeight,
        // 2 by half lineHeight. Horizontally, 1 centres and 8 right-aligns on the measured width.
        if ((n5 & 0x40) != 0) {
            y -= ascent;
        } else if ((n5 & 0x20) != 0) {
            y -= lineHeight;
        } else if ((n5 & 2) != 0) {
            y -= lineHeight >> 1;
        }
        if ((n5 & 1) != 0) {
            x -= measureRange(encodedText, 0, end) >> 1;
        } else if ((n5 & 8) != 0) {
            x -= measureRange(encodedText, 0, end);
        }
        drawEncodedRange(graphics, encodedText, x, y, 0, end);
    }

    private static void drawText(Graphics graphics, String stringToDraw, int x, int y, int transform) {
        drawAlignedText(graphics, encodeText(stringToDraw), x, y, transform);
    }

    private static void drawAlignedText(Graphics graphics, byte[] encodedText, int x, int y, int transform) {
        drawAlignedRange(graphics, encodedText, x, y, 0, encodedText.length - 1, transform);
    }

    private static void drawEncodedText(Graphics graphics, byte[] encodedText, int x, int y) {
        drawEncodedRange(graphics, encodedText, x, y, 0, encodedText.length - 1);
    }

    private static int measureText(byte[] encodedText) {
        if (encodedText == null) {
            return 0;
        }
        return measureRange(encodedText, 0, encodedText.length - 1);
    }

    /**
     * end is inclusive. Each glyph counts its width plus letterSpacing, 0xFE counts defaultWidth
     * and a 0xFF pair counts the label's width. Example: widths 5 and 3 with spacing 1 give 10.
     */
    private static int measureRange(byte[] encodedText, int start, int end) {
        if (encodedText == null) {
            return 0;
        }
        int n;
        int n3 = 0;
        for (int n2 = start; n2 <= end; ++n2) {
            if ((encodedText[n2] & 0xFF) == 255) {
                ++n2;
                n = getTextWidth(encodedText[n2]);
            } else if ((encodedText[n2] & 0xFF) == 254) {
                n = defaultWidth;
            } else {
                n = glyphWidth[encodedText[n2] & 0xFF] + letterSpacing;
            }
            n3 += n;
        }
        return n3;
    }

    // Encodes text as glyph indexes: 0xFE is a line break, 0xFF is followed by a label index.
    private static byte[] encodeText(String string) {
        char[] arrc;
        int n = (arrc = string.toCharArray()).length;
        byte[] arrby = new byte[n];
        for (int i = 0; i < n; ++i) {
            char c;
            if ((c = arrc[i]) == '\n') {
                arrby[i] = -2;
            } else if (c != '\uffff') {
                int n2;
                for (n2 = 0; n2 < charCount; ++n2) {
                    if (c == textBuffer[n2]) {
                        arrby[i] = (byte) n2;
                        break;
                    }
                }
                if (n2 == charCount) {
                    // Any character without a glyph makes the whole result null; measureText and
                    // measureRange count null as width 0.
                    return null;
                }
            } else {
                arrby[i] = -1;
                // The character after the U+FFFF marker is stored as a label index, keeping only
                // its low 8 bits.
                arrby[++i] = (byte) arrc[i];
            }
        }
        return arrby;
    }

    /**
     * Replaces each 0xFF, label-index pair with that label's encoded bytes. The result is kept in
     * builtCache under the same slot as the line layout.
     */
    private static byte[] expandText(int textIndex) {
        byte[] textBytes = dialogText2[textIndex];
        if (registerTextKey(textIndex)) {
            int cacheIdx = findCacheSlot(textIndex);
            byte[] raw = textBytes;
            int totalLength = raw.length;
            for (int i = 0; i < raw.length; ++i) {
                if ((raw[i] & 0xFF) == 255) {
                    // Each two-byte pair becomes one byte per label character. Example: 10 bytes
                    // holding one reference to a 4-character label give 12.
                    totalLength -= 2;
                    ++i;
                    totalLength += getLabel(raw[i]).length();
                }
            }
            int pos = 0;
            byte[] result = new byte[totalLength];
            for (int i = 0; i < raw.length; ++i) {
                if ((raw[i] & 0xFF) == 255) {
                    ++i;
                    byte[] labelBytes = getTextBytes(raw[i]);
                    for (int j = 0; j < labelBytes.length; ++j) {
                        result[pos] = labelBytes[j];
                        ++pos;
                    }
                } else {
                    result[pos] = raw[i];
                    ++pos;
                }
            }
            textBytes = result;
            // When a copy is cached and either no layout exists or the bytes are unchanged,
            // nothing is replaced.
            if (builtCache[cacheIdx] != null) {
                if (frameIndexes[cacheIdx] == null) {
                    return textBytes;
                }
                byte[] cached = builtCache[cacheIdx];
                byte[] test = result;
                boolean same = false;
                boolean matches;
                if (null == cached) {
                    matches = false;
                } else {
                    int last = test.length;
                    if (last == cached.length) {
                        same = true;
                        for (int i = last - 1; i >= 0; --i) {
                            if (test[i] != cached[i]) {
                                same = false;
                                i = -1;
                            }
                        }
                    }
                    matches = same;
                }
                if (matches) {
                    return textBytes;
                }
            }
            builtCache[cacheIdx] = result;
            // A new expansion replaces the layout with a two-entry stub whose width -1 forces
            // getLineLayout to rebuild.
            frameIndexes[cacheIdx] = new short[2];
            frameIndexes[cacheIdx][0] = (short) textIndex;
            frameIndexes[cacheIdx][1] = -1;
        }
        return textBytes;
    }

    /**
     * Remembers up to five text indexes in a ring: the low 15 bits hold the index and the top bit
     * is set when the text contains a 0xFF label reference. Returns whether such a reference
     * exists; the text is scanned only the first time.
     */
    private static boolean registerTextKey(int textIndex) {
        for (int i = 0; i < cacheKeys.length; ++i) {
            if ((cacheKeys[i] & 0x7FFF) == textIndex) {
                if ((cacheKeys[i] & 0x8000) == 32768) {
                    return true;
                }
                return false;
            }
        }
        byte[] utf = dialogText2[textIndex];
        boolean bl = false;
        for (int i = 0; i < utf.length; ++i) {
            if ((utf[i] & 0xFF) == 255) {
                bl = true;
                break;
            }
        }
        boolean bl2 = bl;
        cacheKeys[cacheNext] = (short) textIndex;
        if (bl2) {
            cacheKeys[cacheNext] |= 0x8000;
        }
        // cacheNext wraps at 5, so only the first five key slots are written and the oldest is
        // overwritten.
        cacheNext = ++cacheNext % 5;
        return bl2;
    }

    private static String readUtfOrNull(DataInputStream dataInputStream) {
        String string2 = null;
        try {
            string2 = dataInputStream.readUTF();
        } catch (IOException iOException) {
        } catch (Exception exception) {
        }
        return string2;
    }

    /**
     * Builds or reuses the line layout for a text at a given pixel width. The layout holds
     * textIndex, lineWidth, font id and letterSpacing, then one pair per line: the index of the
     * line's last byte (inclusive) and the line's pixel width. Example with every glyph, space
     * included, 5 px wide and width 20: "abc de" gives pairs (3,15) and (5,10).
     */
    private static short[] getLineLayout(int textIndex, int lineWidth) {
        int cacheIdx = findCacheSlot(textIndex);
        // The two-entry stub has -1 in [1], so for any lineWidth other than -1 the width test
        // fails first and [2] and [3] are only read from a full layout. Texts with label
        // references are always rebuilt because their labels can change.
        if (frameIndexes[cacheIdx] == null || frameIndexes[cacheIdx][1] != lineWidth ||
            frameIndexes[cacheIdx][2] != loadedLevel || frameIndexes[cacheIdx][3] != letterSpacing ||
            registerTextKey(textIndex)) {
            // loadFont registers a space glyph, so this encoding is one byte long.
            byte[] spaceBytes = encodeText(" ");
            byte spaceCode = spaceBytes[0];
            frameIndexes[cacheIdx] = new short[2];
            frameIndexes[cacheIdx][0] = (short) textIndex;
            frameIndexes[cacheIdx][1] = -1;
            byte[] text = expandText(textIndex);
            // There is at most one pair per byte, plus the four header entries.
            int[] buf = new int[(text.length << 1) + 4];
            buf[0] = textIndex;
            buf[1] = lineWidth;
            buf[2] = loadedLevel;
            buf[3] = letterSpacing;
            int pos = 4;
            int start = 0;
            int width = 0;
            int bestLen = 0;
            int bestWidth = 0;
            for (short j = 0; j < text.length; ++j) {
                // An explicit line break ends the line at the break byte itself.
                if ((text[j] & 0xFF) == 254) {
                    buf[pos] = j;
                    ++pos;
                    buf[pos] = width;
                    ++pos;
                    width = 0;
                    start = j + 1;
                    bestLen = j;
                    bestWidth = 0;
                } else {
                    if (text[j] == spaceCode) {
                        bestLen = j;
                        bestWidth = width;
                    }
                    width += (text[j] & 0xFF) == 254 ? defaultWidth : glyphWidth[text[j] & 0xFF] + letterSpacing;
                    // One letterSpacing of slack keeps the spacing counted after the last glyph
                    // from forcing a break by itself.
                    if (width > lineWidth + letterSpacing) {
                        // With no break point since the line started, or when the remembered point
                        // already ended the previous line, the line breaks hard before the current
                        // byte.
                        if (bestLen == 0 || pos > 4 && bestLen == buf[pos - 2]) {
                            bestLen = j - 1;
                            bestWidth = measureRange(text, start, j - 1);
                        }
                        // For a space break the line ends on the space's index, while bestWidth is
                        // the width before that space.
                        buf[pos] = bestLen;
                        ++pos;
                        buf[pos] = bestWidth;
                        ++pos;
                        start = bestLen + 1;
                        // The next line starts after the break, so the bytes already passed are
                        // measured again.
                        width = measureRange(text, start, j);
                    }
                }
            }
            // Bytes after the last break form the final line; empty text yields no line pairs.
            if (text.length > 0 && start != text.length) {
                buf[pos] = text.length - 1;
                ++pos;
                buf[pos] = width;
                ++pos;
            }
            frameIndexes[cacheIdx] = new short[pos];
            for (int i = 0; i < pos; ++i) {
                // Indexes and widths are stored as short, so values above 32767 wrap.
                frameIndexes[cacheIdx][i] = (short) buf[i];
            }
        }
        return frameIndexes[cacheIdx];
    }

    /**
     * Finds the slot, among 10, whose layout starts with textIndex. On a miss it clears the next
     * slot round-robin and returns it, and the caller must fill frameIndexes for it.
     */
    private static final int findCacheSlot(int textIndex) {
        for (int i = 0; i < 10; ++i) {
            if (frameIndexes[i] == null || frameIndexes[i][0] != textIndex) continue;
            return i;
        }
        frameIndexes[cacheSlot] = null;
        byte oldSlot = cacheSlot;
        cacheSlot = (byte) (++cacheSlot % 10);
        return oldSlot;
    }
}
