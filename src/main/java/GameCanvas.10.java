import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int frameCount;
    private static int selectedIndex;
    private static boolean running;
    private static long lastTickTime;
    private static int pressedKey;
    private static int heldKey;
    private static byte columnCount;
    private static byte subState;
    private static byte layoutMode;
    private static byte[][] textData;
    private static boolean[] flags;
    private static byte[][] variantTexts = null;
    private static byte[] historyBuffer;
    private static byte[] buffer;
    private static int screenType;
    private static int fontHeight;
    private static byte[][] texts;
    private static byte[][] menuLabels;
    private static int[] variantIndices;
    private static int viewX;
    private static int viewY;
    private static int viewStep;
    private static int animationTick = 0;
    private static int blinkTick = 0;
    private static GameCanvas instance;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private static GameMidlet display;
    private static int gameState;
    private static int firstIndex;
    private static int activeIndex;
    /**
     * Indexed by gameState, so gameState must stay within 0 to 19. The value picks the layout case
     * in drawScreen and enterScreen.
     */
    private static short[] screenLayouts = {0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2};

    /**
     * This runs parallel to screenLayouts. A value of -1 means no title, and 36 marks track
     * screens.
     */
    private static short[] screenTitles = {39, 36, 242, 231, 36, 36, 39, 39, 232, 247, 233, 233, 233, 33, 36, 237, 242, 229,
            232, 244};

    private static int menuState;
    private static boolean checkpointSaved = false;
    private static int lastModeHint = -1;
    private static boolean active = false;
    private static boolean reverseList;
    private static int frameSpeed;
    private static int animIndex;
    private static int itemCount;
    private static int contentHeight;
    private static int labelWidth;
    private static int footerHeight;
    private static boolean isTrackMode;
    private static boolean battleMode = false;

    private static int[] keyMasks = {1048640, 262160, 4194308, 16777472, 16384, 69664};

    private static Image logoImage;
    private static int cursorPos;
    private static int maxCursor;
    private static int rowPixelHeight;
    private static int labelWidth2;
    private static boolean needsScroll;
    private static int[] itemWidths;
    private static int totalWidth;
    private static int itemGap = 1;
    private static int[] actionIds;
    private static int fadeOffset;
    private static byte cycleLength = 0;
    private static byte currentCell = 0;
    private static byte hoverCell = 0;
    private static byte pendingSlot = -1;
    private static int markerMode = 0;
    private static byte markerStyle = 1;
    private static byte animFrame3 = 0;
    private static byte altCell = -1;
    private static byte lastEnabled = -1;
    private static int animPhase = 0;
    private static Image[] cellImages = null;
    private static Image[] buttonImages = null;
    private static Image[] arrowImages2 = null;
    private static Image[] buttonImages2 = null;

    private static int[][] gridTable = {
            {16, 144, 0, -1, 146, 18},
            {64, 128, -1, 66}
    };

    private static int actionArg1 = -1;
    private static int actionArg2 = -1;

    /**
     * Draws the current screen in the layout chosen by screenLayouts[gameState].
     */
    private static void drawScreen(Graphics graphics) {
        switch (screenLayouts[gameState]) {
            case 0: {
                Graphics gfx = graphics;
                drawSplash(graphics);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                // >> binds after the subtraction, so the whole free height is halved. With height
                // 128, logo 20, buttons 10 and content 60, top is 20 + 19 = 39.
                int top = logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight() - contentHeight >> 1);
                if (reverseList) {
                    drawTitle(gfx, 5 + ((screenWidth >> 1) - (4 * screenWidth / 5 >> 1)) + 5 + (4 * screenWidth / 5 - 5 - 5 >> 1), top);
                }
                int labelY = top;
                Graphics labelGfx = gfx;
                if (reverseList) {
                    // Step back from the active entry to the first visible one, wrapping around
                    int listStartIndex = activeIndex;
                    for (int i = 0; i < animIndex; i++) {
                        if (--listStartIndex < 0) {
                            listStartIndex = menuLabels.length - 1;
                        }
                    }
                    for (int i = 0; i < itemCount; i++) {
                        // frameSpeed holds the row height here, and rows are spaced 2 px further
                        // apart.
                        frameSpeed = fontHeight + 1 + 1;
                        // List rows are kept out of the bottom fontHeight pixels.
                        labelGfx.setClip(0, 0, screenWidth, screenHeight - fontHeight);
                        drawListItem(labelGfx, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, labelY + 2, 4 * screenWidth / 5 - 5 - 5, frameSpeed, listStartIndex);
                        listStartIndex++;
                        // menuLabels must not be empty, or the modulo divides by zero.
                        listStartIndex %= menuLabels.length;
                        labelY += frameSpeed + 2;
                    }
                } else {
                    for (int i = 0; i < menuLabels.length; i++) {
                        frameSpeed = fontHeight + 1 + 1;
                        labelGfx.setClip(0, 0, screenWidth, screenHeight - fontHeight);
                        drawListItem(labelGfx, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, labelY + 2, 4 * screenWidth / 5 - 5 - 5, frameSpeed, i);
                        labelY += frameSpeed + 2;
                    }
                }
                if (reverseList) {
                    drawSubtitle(gfx, 5 + ((screenWidth >> 1) - (4 * screenWidth / 5 >> 1)) + 5 + (4 * screenWidth / 5 - 5 - 5 >> 1), labelY);
                }
                drawControls(gfx);
                break;
            }
            case 1: {
                frameSpeed = fontHeight - 4 + 1 + 1;
                drawSplash(graphics);
                // The height between the logo and the button strip is split into fifths. 128 - 20
                // - 10 = 98 gives 19 px each.
                drawLabel(graphics, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, logoImage.getHeight() + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 - footerHeight >> 1), 4 * screenWidth / 5 - 5 - 5, (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5);
                int itemHeight = logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 - contentHeight >> 1) - 4;
                Graphics itemGfx = graphics;
                int itemWidth = 4 * screenWidth / 5 - 5 - 5;
                int itemIndex;
                if (reverseList) {
                    itemIndex = activeIndex;
                    for (int i = 0; i < animIndex; i++) {
                        itemIndex = prevWrappedIndex(itemIndex);
                    }
                } else {
                    itemIndex = firstIndex;
                }
                for (int i = 0; i < itemCount; i++) {
                    // The row height is the wrapped line count times the line pitch fontHeight -
                    // 4, plus 2.
                    frameSpeed = getFrameCount(textSequence[itemIndex], itemWidth - 5 - 5) * (fontHeight - 4) + 1 + 1;
                    itemGfx.setClip(0, 0, screenWidth, screenHeight - fontHeight);
                    drawItem(itemGfx, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, itemHeight + 2, 4 * screenWidth / 5 - 5 - 5, frameSpeed, itemIndex);
                    itemHeight += frameSpeed + 2;
                    // In reverse mode the index wraps, so the window can cycle past the end.
                    itemIndex = reverseList ? nextWrappedIndex(itemIndex) : nextIndex(itemIndex);
                }
                if (reverseList) {
                    int centerX = screenWidth >> 1;
                    drawTitle(graphics, centerX, logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1));
                    drawSubtitle(graphics, centerX, logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1));
                }
                drawControls(graphics);
                break;
            }
            case 2: {
                Graphics listGfx = graphics;
                drawSplash(graphics);
                if (!battleMode) {
                    drawLabel(listGfx, 2, logoImage.getHeight() + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 - footerHeight >> 1), screenWidth - 2 - 2, (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5);
                }
                int listContentTop = logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1);
                Graphics listDrawGfx = listGfx;
                listGfx.setClip(0, 0, screenWidth, screenHeight);
                // Scrolling is needed when the text area, four fifths of rowPixelHeight, would
                // reach the bottom fontHeight strip.
                if (listContentTop + 4 * rowPixelHeight / 5 > screenHeight - fontHeight) {
                    needsScroll = true;
                } else {
                    needsScroll = false;
                }
                listDrawGfx.setClip(0, 0, screenWidth, screenHeight);
                listDrawGfx.setColor(4872561);
                if (maxCursor == 0) {
                    // Computed once, with 0 meaning not yet known; enterScreen resets it to 0. It
                    // is the total lines minus the visible lines. With rowPixelHeight 75 and
                    // fontHeight 12, 60 / 8 gives 7 visible lines, so 20 total lines give 13.
                    // fontHeight must exceed 4.
                    maxCursor = totalWidth - 4 * rowPixelHeight / 5 / (fontHeight - 4);
                }
                int labelWidthForList = labelWidth2;
                int drawY = listContentTop + (rowPixelHeight - 4 * rowPixelHeight / 5 >> 1);
                int labelBottom = drawY + 4 * rowPixelHeight / 5;
                // A single item that fits is centred. Anything else scrolls line by line from
                // cursorPos.
                if (itemWidths.length != 1 || maxCursor > 0) {
                    int consumed = 0;
                    for (int i = 0; i < itemWidths.length; i++) {
                        int itemLen = getFrameCount(itemWidths[i], labelWidth2);
                        int nextConsumed = consumed + itemLen;
                        int nextWithGap = nextConsumed + itemGap;
                        // Skip the lines scrolled above the cursor position
                        if (nextWithGap >= cursorPos) {
                            if (nextConsumed < cursorPos) {
                                drawY += (fontHeight - 4) * (nextWithGap - cursorPos);
                            } else {
                                int hstart = itemLen - (nextConsumed - cursorPos);
                                if (hstart < 0) {
                                    hstart = 0;
                                }
                                drawWrapped(listDrawGfx, itemWidths[i], 2, drawY, labelWidthForList, labelBottom - drawY, hstart, 3);
                                drawY += (fontHeight - 4) * (itemLen - hstart) + (fontHeight - 4) * itemGap;
                            }
                        }
                        consumed = nextWithGap;
                        // Drawing stops once the next line would cross the bottom of the text
                        // area.
                        if (drawY + (fontHeight - 4) > labelBottom) {
                            break;
                        }
                    }
                } else {
                    if (needsScroll) {
                        drawY -= fontHeight;
                    }
                    drawY += (4 * rowPixelHeight / 5 - getFrameCount(itemWidths[0], labelWidth2) * (fontHeight - 4) >> 1);
                    drawWrapped(listDrawGfx, itemWidths[0], 2, drawY, labelWidthForList, labelBottom - drawY, cursorPos, 3);
                }
                listDrawGfx.setClip(0, 0, screenWidth, screenHeight);
                // The upper marker shows only after scrolling, and the lower one only while lines
                // remain below.
                if (cursorPos > 0) {
                    drawTitle(listDrawGfx, screenWidth / 2, listContentTop);
                }
                if (cursorPos < maxCursor) {
                    drawSubtitle(listDrawGfx, screenWidth / 2, listContentTop + rowPixelHeight);
                }
                drawControls(listGfx);
                break;
            }
            case 3: {
                Graphics gfx = graphics;
                int cellWidth;
                paintBoard(graphics);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                drawGrid(gfx, gridTable, cellImages, 0, fadeOffset, true);
                Graphics g3 = gfx;
                int currentSlot = hoverCell;
                // The visible cells are the cells that fit minus two arrow columns. 128 / 15 gives
                // 8, minus 2 is 6.
                int visibleCount = (cycleLength > (cellWidth = (screenWidth / cellImages[0].getWidth() - 2))) ? cellWidth : cycleLength;
                animFrame3 = -1;
                for (int i = 0; i < visibleCount; i++) {
                    // The whole cells that fit are centred, and one cell is skipped for the left
                    // arrow; cells are placed on a fixed 15 px step. With width 128 and 15 px
                    // cells, the 8 px left over gives a margin of 4, so cell 0 sits at 19.
                    int cellX = 0 + (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) + cellImages[0].getWidth() + i * 15;
                    currentSlot = wrapIndex((byte) currentSlot);
                    if (currentSlot == currentCell) {
                        animFrame3 = (byte) i;
                        g3.setColor(5570560);
                        g3.fillRect(cellX + 1, 19 + fadeOffset, 13, 13);
                        int flowIndex;
                        switch (markerStyle) {
                            case 0:
                                flowIndex = 4;
                                break;
                            case 1:
                                flowIndex = 1;
                                break;
                            case 2:
                                flowIndex = 0;
                                break;
                            default:
                                flowIndex = -1;
                                break;
                        }
                        int flowMode = flowIndex;
                        boolean drawBorder = true;
                        if (markerMode == 3) {
                            flowMode = 1;
                            drawBorder = false;
                        }
                        drawMenuPanel(g3, cellX + (cellImages[0].getWidth() >> 1), 33 + fadeOffset, flowMode, drawBorder);
                    }
                    if (currentSlot == pendingSlot) {
                        drawMenuPanel(g3, cellX + (cellImages[0].getWidth() >> 1), 33 + fadeOffset, 2, false);
                    }
                    // actionIds holds three ints per slot, and the third picks the icon, so it
                    // needs at least 3 * cycleLength entries.
                    drawTile(g3, buttonImages, actionIds[currentSlot * 3 + 2], cellX + (cellImages[0].getWidth() >> 1), 25 + fadeOffset, 3, 0);
                    // The animated frame marks altCell while nothing is pending, and lastEnabled
                    // once a slot is pending.
                    if ((pendingSlot == -1 && currentSlot == altCell) || (pendingSlot != -1 && currentSlot == lastEnabled)) {
                        int border = 19 + fadeOffset;
                        int animX = cellX + 1;
                        Graphics borderGfx = g3;
                        g3.setColor(0);
                        borderGfx.drawRect(animX, border, 13, 13);
                        // Dots running around the cell frame
                        for (int i2 = 0; i2 < 13; i2++) {
                            // Only the red channel is set, 19 per dot. At most 12 * 19 = 228, so
                            // it never spills into another channel.
                            borderGfx.setColor(((i2 & 0xFF) << 16) * 19);
                            borderGfx.fillRect(animX, border + 13 - (animPhase + i2) % 13, 2, 2);
                            borderGfx.fillRect(animX + (animPhase + i2) % 13, border, 2, 2);
                            borderGfx.fillRect(animX + 13, border + (animPhase + i2) % 13, 2, 2);
                            borderGfx.fillRect(animX + 13 - (animPhase + i2) % 13, border + 13, 2, 2);
                        }
                        animPhase++;
                        if (animPhase > 13) {
                            animPhase = 0;
                        }
                    }
                    currentSlot++;
                }
                if (cycleLength >= screenWidth / cellImages[0].getWidth() - 2) {
                    int lastCellX = 0 + (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) + cellImages[0].getWidth() + 1;
                    int arrowY = fadeOffset + 17 + (17 - arrowImages2[5].getHeight() >> 1);
                    // The left arrow is centred between the side margin and the first cell. With
                    // margin 4 and lastCellX 20 it lands at 12, and the right arrow is mirrored at
                    // 116.
                    int arrowLeft = (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) + (lastCellX - (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) >> 1);
                    int arrowRight = screenWidth - arrowLeft;
                    drawTile(g3, arrowImages2, 5, arrowLeft, arrowY, 17, 5);
                    drawTile(g3, arrowImages2, 5, arrowRight, arrowY, 17, 4);
                }
                int cursorIcon = 152;
                if (markerStyle == 2) {
                    cursorIcon = 153;
                }
                drawGlyph(g3, cursorIcon, screenWidth >> 1, 10 + fadeOffset, 3);
                drawTextPanel(gfx, 1029, -fadeOffset);
                drawSoftKeys(gfx, 5, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets up the layout state that drawScreen reads for the same layout number.
     */
    private static void enterScreen(int screen) {
        setKeyCapture(0);
        setKeyMasks(keyMasks);
        // buttonImages2 is loaded once. A failure leaves it null, yet every layout reads
        // buttonImages2[5] when drawing.
        try {
            if (buttonImages2 == null) {
                buttonImages2 = advanceAnim((byte) 92, 8, -1L);
            }
        } catch (Exception ignored) {
        }
        switch (screen) {
            case 0: {
                loadImages();
                loadLogo();
                if (screenTitles[gameState] != -1) {
                    // The footer gets one line per wrapped title line at four fifths of the width.
                    // A title of -1 gets one line.
                    footerHeight = (fontHeight - 4) * getFrameCount(screenTitles[gameState], 4 * screenWidth / 5);
                } else {
                    footerHeight = fontHeight - 4;
                }
                reverseList = false;
                int labelWidth = 0;
                for (int i3 = 0; i3 < menuLabels.length; i3++) {
                    int wLabel;
                    if ((wLabel = measureText(menuLabels[i3])) > labelWidth) {
                        labelWidth = wLabel;
                    }
                }
                GameCanvas.labelWidth = labelWidth;
                // The first pass lays out without scrolling. If not every label fits, the layout
                // is redone with reverseList set.
                computeListLayout();
                if (itemCount < menuLabels.length) {
                    reverseList = true;
                    computeListLayout();
                } else {
                    reverseList = false;
                }
                // The previous choice is restored, falling back to 0 when it is out of range.
                if ((animIndex = lastModeHint) < 0 || animIndex >= menuLabels.length) {
                    animIndex = 0;
                }
                activeIndex = animIndex;
                break;
            }
            case 1: {
                isTrackMode = screenTitles[gameState] == 36;
                loadImages();
                loadLogo();
                // Texts 26 to 28 take the variant texts of the chosen entry
                for (int i2 = 0; i2 < 3 && lastModeHint != -1; i2++) {
                    if (texts == null || variantTexts == null || variantTexts[lastModeHint + columnCount * i2] == null)
                        break;
                    texts[i2 + 26] = variantTexts[lastModeHint + columnCount * i2];
                }
                if (screenTitles[gameState] != -1) {
                    footerHeight = (fontHeight - 4) * getFrameCount(screenTitles[gameState], 4 * screenWidth / 5);
                } else {
                    footerHeight = fontHeight - 4;
                }
                reverseList = false;
                int maxWidth = 4 * screenWidth / 5 - 5 - 5;
                int widest = 0;
                int i4 = firstIndex;
                while (textSequence[i4] != -1) {
                    short textId = textSequence[i4];
                    int wrapWidth = maxWidth;
                    int widestLine = 0;
                    byte[] glyphSequence = expandText(textId);
                    short[] labelMetrics;
                    // The layout holds 4 header shorts and then a pair per line, the first of each
                    // pair being the line's end offset. A length of 10 means 3 lines.
                    int numLines = ((labelMetrics = getLineLayout(textId, wrapWidth)).length - 4) / 2;
                    int labelLen = 0;
                    int line = 0;
                    while (line < numLines) {
                        int labelStartOffset = (line << 1) + 4;
                        int lineWidth;
                        if ((lineWidth = measureRange(glyphSequence, labelLen, labelMetrics[labelStartOffset])) > widestLine) {
                            widestLine = lineWidth;
                        }
                        // The next line starts one past the previous end offset.
                        labelLen = labelMetrics[labelStartOffset] + 1;
                        line++;
                    }
                    int wLabel = widestLine;
                    // For texts 26 to 28 the width comes from the variant text, and maxWidth grows
                    // to fit it so such a label is never capped.
                    if ((textSequence[i4] == 26 || textSequence[i4] == 27 || textSequence[i4] == 28) && (wLabel = measureText(variantTexts[menuLabels.length * (textSequence[i4] - 26) + variantIndices[lastModeHint]])) > maxWidth) {
                        maxWidth = wLabel;
                    }
                    // The widest label is capped at maxWidth.
                    if (wLabel > widest && wLabel <= maxWidth) {
                        widest = wLabel;
                    } else if (wLabel > maxWidth) {
                        widest = maxWidth;
                    }
                    i4 = nextIndex(i4);
                }
                labelWidth = widest;
                computeItemLayout(0);
                // When every segment fits, animIndex becomes the row at which activeIndex is
                // drawn, the smallest value that keeps the rows below it short of the -1
                // terminator. With entries A B C D, four rows and C active, animIndex 0 and 1
                // overshoot and 2 fits, so C sits on the third row.
                if (itemCount >= countSegments()) {
                    reverseList = false;
                    animIndex = -1;
                    boolean overshoot;
                    do {
                        animIndex++;
                        int i6 = activeIndex;
                        overshoot = false;
                        for (int i7 = 0; i7 < itemCount - animIndex - 1; ++i7) {
                            i6 = nextIndex(i6);
                            if (textSequence[i6] == -1) {
                                overshoot = true;
                                break;
                            }
                        }
                    } while (overshoot);
                } else {
                    animIndex = 0;
                    reverseList = true;
                    computeItemLayout(0);
                }
                // Track screens start on the second entry unless a checkpoint was saved.
                if (screenTitles[gameState] == 36) {
                    animIndex = checkpointSaved ? 0 : 1;
                    activeIndex = firstIndex + animIndex;
                }
                break;
            }
            case 2: {
                loadImages();
                loadLogo();
                int[] sequenceAddresses = new int[countSegments()];
                for (int i = 0; i < sequenceAddresses.length; i++) {
                    sequenceAddresses[i] = textSequence[firstIndex + i];
                }
                if (screenTitles[gameState] != -1) {
                    footerHeight = (fontHeight - 4) * getFrameCount(screenTitles[gameState], 4 * screenWidth / 5);
                } else {
                    footerHeight = fontHeight - 4;
                }
                int rowWidthPixels = screenWidth - 2 - 2;
                // This is the height from the list top, matching listContentTop in drawScreen,
                // down to the button strip.
                int rowHeightPixels = screenHeight - (logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1)) - buttonImages2[5].getHeight();
                int[] itemAddresses = sequenceAddresses;
                int cursorIndex = 0;
                cursorPos = cursorIndex;
                rowPixelHeight = rowHeightPixels;
                labelWidth2 = rowWidthPixels;
                itemWidths = itemAddresses;
                maxCursor = cursorIndex;
                itemGap = 1;
                totalWidth = 0;
                // The total counts the wrapped lines of all items plus one gap between items, none
                // after the last.
                for (int i = 0; i < itemWidths.length; i++) {
                    totalWidth += getFrameCount(itemWidths[i], labelWidth2);
                    if (itemWidths.length != 1 && i != itemWidths.length - 1) {
                        totalWidth += itemGap;
                    }
                }
                loadImages();
                loadLogo();
                break;
            }
            case 3: {
                pushValue(menuState);
                setKeyCapture(0);
                markerMode = 0;
                markerStyle = 1;
                // Every y in layout 3 of drawScreen adds fadeOffset, so -34 starts the strip 34 px
                // higher.
                fadeOffset = -34;
                currentCell = 0;
                hoverCell = 0;
                pendingSlot = -1;
                active = true;
                // A negative result means actionArg1 was not found and no cell is preselected.
                if ((altCell = (byte) findIndex(actionArg1, actionIds, 0)) >= 0) {
                    int altSlot = altCell;
                    hoverCell = 0;
                    // Walk to the preselected cell, scrolling whenever the right edge is reached
                    do {
                        // This is the last visible slot. With hoverCell 0, 6 visible cells and
                        // cycleLength 10, it is 5. cycleLength must be nonzero.
                        byte rightEdgeIndex = (byte) ((hoverCell + (screenWidth / cellImages[0].getWidth() - 2) - 1) % cycleLength);
                        if (currentCell == rightEdgeIndex) {
                            scrollForward();
                        }
                        currentCell = wrapIndex(++currentCell);
                    } while (currentCell != altSlot);
                }
                // Style 2 switches the cursor glyph to 153 and the marker flow to 0.
                if (actionArg2 != -1) {
                    markerStyle = 2;
                }
                selectHistoryItem();
                break;
            }
            default:
                break;
        }
    }
}
