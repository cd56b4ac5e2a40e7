import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static final int GC_INPUT = 2;
    private static final int GC_GAMEPLAY = 4;

    private static final int MENU_MAIN = 1;
    private static final int MENU_ANIMATING = 16;

    private static final int MARKER_FULL = 3;

    private static int gameTick;
    private static int cursorX;
    private static boolean paused;
    private static int cursorY;
    private static int cursorCol;
    private static byte cursorRow;
    private static byte selectedRow;
    private static byte selectedColumn;
    private static byte focusIndex;
    private static byte focusIndex2;
    private static boolean[] hasOption;
    private static boolean[] revealedFlags;
    private static byte[] bufferBytes;
    private static byte[] stateBytes;
    private static byte[] flagBytes;
    private static byte[] valueBytes;
    private static Image backgroundImage2;
    private static int ascent;
    private static int accumY;
    private static int lineHeight;
    private static byte[][] frameTable;
    private static int baseHealth;
    private static Image[] images;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int bufferOffsetX = 0;
    private static int animationTick = 0;
    // screenWidth and screenHeight are declared further down, so these read their default values here
    private static int contentX = GameCanvas.screenWidth;
    private static int contentY = GameCanvas.screenHeight;
    private static int hintX = 0;
    private static int blinkTick = 0;
    private static int innerX = GameCanvas.screenWidth;
    private static int innerY = GameCanvas.screenHeight;
    private static int scrollX;
    private static int[] flagValues2;
    private static int flagCount = 0;
    private static Random random;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private static GameMidlet midlet;
    private static int gameState;
    private static int firstIndex;
    private static int activeIndex;
    private static boolean boardActive = false;
    private static Actor[] units;
    private static short[] itemIcons = {0x27, 0x24, 0xf2, 0xe7, 0x24, 0x24, 0x27, 0x27, 0xe8, 0xf7, 0xe9, 0xe9, 0xe9, 0x21, 0x24, 0xed, 0xf2, 0xe5, 0xe8, 0xf4};
    private static int menuState;
    private static byte blinkPhase = 0;
    private static boolean reverseList;
    private static int frameSpeed;
    private static int animIndex;
    private static int itemCount;
    private static int contentHeight;
    private static int labelWidth;
    private static int footerHeight;
    private static boolean scrollingDown;
    private static int labelOffsetX = 0;
    private static int iconOffsetX = 0;
    private static Image logoImage;
    private static Image[] arrowImages;
    private static short[][][] levelData = null;
    private static int[] stateStack = new int[0];
    private static int stackTop = -1;
    private static int[] actionIds;
    private static int fadeOffset;
    private static byte cycleLength = 0;
    private static byte currentCell = 0;
    private static byte hoverCell = 0;
    private static byte pendingSlot = -1;
    private static int markerMode = 0;
    private static byte markerStyle = 1;
    private static byte blinkState = 0;
    private static long lastTime = 0L;
    private static byte animFrame3 = 0;
    // triples of (id, icon, slot)
    private static int[] iconTable = {0, 154, 0, 1, 155, 2, 3, 156, 3, 4, 157, 4,
                7, 158, 7, 8, 159, 8, 9, 160, 9, 10, 161, 10, 11, 162, 11, 12,
                163, 11, 13, 164, 12, 18, 165, 17, 19, 165, 17, 22, 166, 20, 23, 167, 21};
    private static int[] menuSoftKeys = {0x11020, 0x4000};
    private static short[] keyEventCodes;
    private static Image[] cellImages = null;
    private static Image[] arrowImages2 = null;
    private static Image[] buttonImages2 = null;
    private static byte[][][][] frameData;
    private static int[] frameIndices;
    private static byte[][] eventTable = null;
    private static byte eventCount;
    private static byte[] itemUses = new byte[10];
    private static int bonusTimer = 0;
    private static boolean actionPending = false;
    private static short currentCommandId;
    private static boolean drawHeader = false;
    private static int lastChange = 0;
    private static int[] flagMasks2 = {4194308, 16777472, 262160, 1048640, 65568, 16384, 4096, 2048};

    private static void drawSplash(Graphics g2d) {
        try {
            g2d.setClip(0, 0, screenWidth, screenHeight);
            g2d.setColor(0x000000);
            g2d.fillRect(0, 0, screenWidth, screenHeight);
            g2d.drawImage(logoImage, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {
        }
    }

    private static void drawButton(Graphics g2d, int x, int y, int width, int height) {
        // If the centred label would start left of 0, x is moved right by that overflow plus 2.
        // Example: offset -6 moves x right by 8.
        if ((labelOffsetX = x + 5 + width / 2 - 5 - labelWidth / 2) < 0) {
            x -= labelOffsetX - 2;
        } else {
            labelOffsetX = 2;
        }

        g2d.setClip(0, 0, screenWidth, screenHeight);

        if (itemIcons[gameState] != -1) {
            drawWrapped(g2d, itemIcons[gameState], x + 5, y + 2, width - 5 - 5, height - 2 - 2, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawItem(Graphics g2d, int x, int y, int width, int height, int index) {
        try {
            if ((labelOffsetX = x + 5 + width / 2 - 5 - labelWidth / 2) < 0) {
                x -= labelOffsetX - 2;
            } else {
                labelOffsetX = 2;
            }

            g2d.setClip(0, 0, screenWidth, screenHeight);
            if (index == activeIndex) {
                drawImageAt(g2d, arrowImages, 0, x + 2 + width / 2 - labelWidth / 2 + labelWidth + iconOffsetX, y + (height + 4 >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
            // blinking entry is hidden during the off phase
            if (entryIds[index] == 0x1A && blinkPhase == 0) {
                return;
            }
            drawWrapped(g2d, entryIds[index], x + 5, y, width - 5 - 5, height - 1 - 1, 0, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
        }
    }

    private static void drawTitle(Graphics g2d, int x, int y) {
        g2d.setClip(0, 0, screenWidth, screenHeight);

        // Images load on first use; if loading fails, nothing is drawn.
        if (arrowImages == null) {
            loadImages();
        }

        if (arrowImages != null) {
            drawImageAt(g2d, arrowImages, 3, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawSubtitle(Graphics g2d, int x, int y) {
        g2d.setClip(0, 0, screenWidth, screenHeight);

        if (arrowImages == null) {
            loadImages();
        }
        if (arrowImages != null) {
            drawImageAt(g2d, arrowImages, 1, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawSoftKeys(Graphics g2d, int leftKey, int rightKey) {
        g2d.setClip(0, 0, screenWidth, screenHeight);

        if (leftKey != -1) {
            int x = 5 + (buttonImages2[leftKey].getWidth() >> 1);
            int y = screenHeight - 1;

            // While the board is active, each soft-key area is registered as a clip rectangle to
            // redraw.
            if (boardActive) {
                short[] offscreenClip1 = new short[]{(short) (x - (buttonImages2[leftKey].getWidth() >> 1)), (short) (y - buttonImages2[leftKey].getHeight()), (short) buttonImages2[leftKey].getWidth(), (short) buttonImages2[leftKey].getHeight()};
                addClipRect(offscreenClip1[0], offscreenClip1[1], offscreenClip1[2], offscreenClip1[3]);
            }

            drawTile(g2d, buttonImages2, leftKey, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        if (rightKey != -1) {
            int x = screenWidth - 5 - (buttonImages2[rightKey].getWidth() >> 1);
            int y = screenHeight - 2;

            if (boardActive) {
                short[] offscreenClip2 = new short[]{(short) (x - (buttonImages2[rightKey].getWidth() >> 1)), (short) (y - buttonImages2[rightKey].getHeight()), (short) buttonImages2[rightKey].getWidth(), (short) buttonImages2[rightKey].getHeight()};
                addClipRect(offscreenClip2[0], offscreenClip2[1], offscreenClip2[2], offscreenClip2[3]);
            }

            drawImageAt(g2d, buttonImages2, rightKey, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawControls(Graphics g2d) {
        int leftKey = -1;
        int rightKey = -1;

        g2d.setClip(0, 0, screenWidth, screenHeight);

        if (isInputAllowed()) {
            leftKey = 5;
        }

        if (hasSelection()) {
            rightKey = 1;
        }
        drawSoftKeys(g2d, leftKey, rightKey);
    }

    private static void layoutItems(int unused) {

        int count;

        int i;

        if (reverseList) {
            count = activeIndex;
        } else {
            count = firstIndex;
        }

        int j = 0;
        int k = 0;
        itemCount = 0;
        frameSpeed = 0;
        if (count > 0 && entryIds[count - 1] != -1) {
            k = 1 + (getFrameCount(entryIds[count - 1], (((screenWidth << 2) / 5) - 5 - 5 - 5 - 5)) * (lineHeight - 4)) + 1;
        }
        // Stops at the -1 entry. A reversed list steps backward or forward depending on animIndex.
        for (; entryIds[count] != -1; count = reverseList ? animIndex == 0 ? nextWrappedIndex(count) : prevWrappedIndex(count) : nextIndex(count)) {
            i = getFrameCount(entryIds[count], (((screenWidth << 2) / 5) - 5 - 5 - 5 - 5));
            frameSpeed = 1 + (i * (lineHeight - 4)) + 1;
            // Entries fill at most 3/5 of the height between the logo and the soft-key button.
            if (j + frameSpeed + 2 > 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5) {
                break;
            }
            j += frameSpeed + 2;
            itemCount++;
            if (reverseList && count > 0 && entryIds[count - 1] != -1 && scrollingDown && (k += frameSpeed + 2) > 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5) {
                if (itemCount > 1 && i == 1) {
                    j = k - lineHeight;
                }
                break;
            }
        }

        contentHeight = j - 4;
    }

    /**
     * Rows are lineHeight + 2 high. Example: a 128 screen, lineHeight 12 and footer 20 give (128 -
     * 12 - 20) / 14 = 6 rows, capped at frameTable.length.
     */
    private static void computeListLayout() {
        frameSpeed = 1 + lineHeight + 1;
        itemCount = (screenHeight - lineHeight - footerHeight) / frameSpeed;
        if (itemCount > frameTable.length) {
            itemCount = frameTable.length;
        }
        contentHeight = itemCount * (frameSpeed + 2);
    }

    private static void drawListItem(Graphics g2d, int x, int y, int width, int height, int index) {

        try {
            g2d.setClip(0, 0, screenWidth, screenHeight);

            if (index == activeIndex) {
                drawImageAt(g2d, arrowImages, 0, x + 2 + width / 2 - labelWidth / 2 + labelWidth + iconOffsetX, y + 1 + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
        } catch (Exception e) {
        }

        int i = measureText(frameTable[index]);
        drawAlignedText(g2d, frameTable[index], x + width / 2 - i / 2, y + 1 + height / 2, Graphics.VCENTER);
    }

    private static void clearHistory() {
        // 24 triples of (id, icon, slot); -99 marks an unused slot.
        actionIds = new int[24 * 3];
        cycleLength = 0;
        for (int i = 0; i < actionIds.length; i++) {
            actionIds[i] = -99;
        }
    }

    /**
     * History is cleared and seeded with 0x04 before reading, so this happens even if the resource
     * fails. Layout: three shorts giving section counts, then records, each a length byte plus a
     * fixed base (2 in section 0, 4 in sections 1 and 2) of shorts. A read error is swallowed and
     * leaves the remaining rows as one-element arrays.
     */
    private static void loadLevelData() {
        clearHistory();
        addToHistory(0x04);
        try {
            DataInputStream dis = openResource("z6");
            try {
                short i = dis.readShort();
                short j = dis.readShort();
                short k = dis.readShort();
                // Section 0 rows are (id, event, params...) and are used by applySelection.
                // Sections 1 and 2 are (key, key, condition, ...) and are searched by findMatch.
                levelData = new short[3][1][1];
                levelData[0] = new short[i][1];
                levelData[1] = new short[j][1];
                levelData[2] = new short[k][1];
                byte len = 0;
                for (int ii = 0; ii < i; ii++) {
                    len = (byte) (dis.readByte() + 2);
                    levelData[0][ii] = new short[len];
                    for (int jj = 0; jj < len; jj++) {
                        levelData[0][ii][jj] = dis.readShort();
                    }
                }
                for (int ii = 0; ii < j; ii++) {
                    len = (byte) (dis.readByte() + 4);
                    levelData[1][ii] = new short[len];
                    for (int jj = 0; jj < len; jj++) {
                        levelData[1][ii][jj] = dis.readShort();
                    }
                }
                for (int ii = 0; ii < k; ii++) {
                    len = (byte) (dis.readByte() + 4);
                    levelData[2][ii] = new short[len];
                    for (int jj = 0; jj < len; jj++) {
                        levelData[2][ii][jj] = dis.readShort();
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    private static void drawBorder(Graphics g, int x, int y, int width, int height) {
        // The clip is capped to the screen size.
        g.setClip(0, 0, (width > screenWidth) ? screenWidth : width, (height > screenHeight) ? screenHeight : height);
        g.setColor(0x848A7C);
        g.fillRect(0, 0, width, height);
        // Eight nested one-pixel rectangles: the outermost is dark, the innermost white, and the
        // rest blue-grey.
        for (int i = 0; i < 8; i++) {
            if (i == 0) {
                g.setColor(0x1A1F26);
            } else if (i == 7) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x3F596F);
            }
            g.drawRect(i, i, width - 1 - (i << 1), height - 1 - (i << 1));
        }
    }

    private static void drawMenuPanel(Graphics g, int x, int y, int i, boolean expanded) {
        drawTile(g, arrowImages2, 5, x, y, Graphics.TOP | Graphics.HCENTER, 1);
        if (expanded) {
            drawTile(g, arrowImages2, i, x, y + (arrowImages2[5].getHeight() + (arrowImages2[0].getHeight() >> 1)), Graphics.VCENTER | Graphics.HCENTER, 0);
            // The lower tile is drawn only once itemUses[6] is at least 1.
            if (itemUses[6] >= 1) {
                drawTile(g, arrowImages2, 5, x, y + (arrowImages2[5].getHeight() + (arrowImages2[0].getHeight() >> 1) + (arrowImages2[0].getHeight() >> 1)), Graphics.TOP | Graphics.HCENTER, 0);
            }
        } else {
            drawTile(g, arrowImages2, i, x, y + (arrowImages2[5].getHeight() + (arrowImages2[0].getHeight() >> 1)), Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    /**
     * Corrects only one step out of range: -1 becomes the last index, and cycleLength becomes 0.
     */
    private static byte wrapIndex(byte index) {
        if (index < 0) {
            index = (byte) (cycleLength - 1);
        }
        if (index >= cycleLength) {
            index = 0;
        }
        return index;
    }

    private static void scrollTo(int i) {
        hoverCell = 0;
        // Steps pendingSlot one slot at a time with wraparound and returns only when it equals i.
        while (true) {
            // This is the last visible slot. Visible width is screenWidth / cell width - 2, e.g.
            // 128 / 16 - 2 = 6, giving slot (hoverCell + 5) % cycleLength. Needs cycleLength > 0.
            byte c = (byte) ((hoverCell + (screenWidth / cellImages[0].getWidth()) - 2 - 1) % cycleLength);
            // The window scrolls forward once the cursor reaches its last visible slot, before the
            // cursor moves past it.
            if (pendingSlot == c) {
                scrollForward();
            }
            pendingSlot = wrapIndex(++pendingSlot);
            if (pendingSlot == i) {
                return;
            }
        }
    }

    /**
     * Scrolling happens only when there are more entries than visible cells.
     */
    private static void scrollForward() {
        if (cycleLength > (screenWidth / cellImages[0].getWidth()) - 2) {
            hoverCell = wrapIndex(++hoverCell);
        }
    }

    private static void scrollBack() {
        if (cycleLength > (screenWidth / cellImages[0].getWidth()) - 2) {
            hoverCell = wrapIndex(--hoverCell);
        }
    }

    /**
     * Moves the head back one entry, first moving the window back if the head sits at its left
     * edge.
     */
    private static void advanceHistoryHead() {
        if (currentCell == hoverCell) {
            scrollBack();
        }
        currentCell = wrapIndex(--currentCell);
    }

    private static void skipHistoryEntries() {
        // Advances at least once and keeps going while pendingSlot lands on currentCell, so the
        // cursor never rests on the current entry.
        while (true) {
            byte c = (byte) ((hoverCell + (screenWidth / cellImages[0].getWidth()) - 2 - 1) % cycleLength);
            if (pendingSlot == c) {
                scrollForward();
            }
            pendingSlot = wrapIndex(++pendingSlot);
            if (pendingSlot != currentCell) {
                return;
            }
        }
    }

    private static void selectHistoryItem() {
        bonusTimer = 0;
        blinkState = 0;
        if (markerMode != MARKER_FULL) {
            // The icon column of the triple chooses the animation.
            startAnimation(actionIds[(currentCell * 3) + 1]);
            finishAnimation();
        } else {
            startAnimation(actionIds[(pendingSlot * 3) + 1]);
            finishAnimation();
        }
        lastTime = 0L;
        applySelection();
    }

    // Returns the best matching entry; lower match values are better, 0 stops the search.
    private static int findMatch(int tile, int x, short state, int y, short mask, int z, boolean forward) {
        int match = 99;
        int matchIndex = -1;
        for (int i = 0; i < levelData[tile].length; i++) {
            for (int j = 0; j < eventCount; j++) {
                int k = indexOfId(eventTable[j][0]);
                int index = frameIndices[k];
                // Events whose entries are inactive are skipped and never supply a condition
                // value.
                if (!isActive(k)) {
                    continue;
                }
                short condValue = readValue(frameData[k][index][0], 2);

                // Either of the first two columns may hold the key, so the order of state and mask
                // in a row does not matter.
                boolean m1 = levelData[tile][i][0] == state || levelData[tile][i][1] == state;
                boolean m2 = levelData[tile][i][0] == mask || levelData[tile][i][1] == mask;
                boolean m3 = levelData[tile][i][2] == condValue;
                boolean m4 = levelData[tile][i][1] == -1;
                boolean m5 = levelData[tile][i][2] == -1;

                if (match >= 0 && m1 && m2 && m3) {
                    match = 0;
                    matchIndex = i;
                } else if (match >= 1 && m1 && m2 && m5) {
                    match = 1;
                    matchIndex = i;
                } else if (match >= 2 && m1 && m4 && m3) {
                    match = 2;
                    matchIndex = i;
                } else if (match >= 3 && m1 && m4 && m5) {
                    match = 3;
                    matchIndex = i;
                }

                if (match == 0) {
                    return matchIndex;
                }
            }
        }
        return matchIndex;
    }

    private static void pushValue(int value) {
        int[] newStack = new int[++stackTop + 1];
        System.arraycopy(stateStack, 0, newStack, 0, stateStack.length);
        newStack[stackTop] = value;
        stateStack = newStack;
    }

    /**
     * Returns -1 when the stack is empty, so a restore without a matching push sets menuState to
     * -1.
     */
    private static int popValue() {
        int poppedValue = -1;
        if (stackTop >= 0) {
            poppedValue = stateStack[stackTop];
            int[] newStack = new int[stackTop--];
            System.arraycopy(stateStack, 0, newStack, 0, newStack.length);
            stateStack = newStack;
        }
        return poppedValue;
    }

    /**
     * The current menuState is pushed before switching to MENU_ANIMATING so that restoreState can
     * pop it back. The low byte of key picks the unit: startAction passes 1029, which selects
     * units[5].
     */
    private static void startTransition(int animationId, int key, int syncActor) {
        actionPending = false;

        currentCommandId = (short) key;

        setKeyMasks(menuSoftKeys);
        pushValue(menuState);

        bonusTimer = 0;

        startAnimation(animationId);

        menuState = MENU_ANIMATING;
        drawHeader = true;

        if (syncActor != -1) {
            units[key & 0xFF].syncSprite();
            // The sprite time is moved 4 ticks ahead before reset.
            int v = units[key & 0xFF].animation.getTime();
            units[key & 0xFF].animation.setTime(v + 4);
            units[key & 0xFF].animation.reset();
        }
    }

    private static void startAction(int i) {
        startTransition(i, 1029, 1);
    }

    private static void applySelection() {
        // With MARKER_FULL the cursor slot is used; otherwise the current head is used.
        int id = (markerMode != MARKER_FULL ? actionIds[currentCell * 3] : actionIds[pendingSlot * 3]);

        int index = -1;
        // The first section 0 row whose id matches wins. Its columns from 2 on become the event
        // parameters.
        for (int j = 0; j < levelData[0].length; j++) {
            if (levelData[0][j][0] == (short) id) {
                index = j;
                break;
            }
        }
        if (index >= 0) {
            short[] params = new short[levelData[0][index].length - 2];
            for (int j = 2; j < levelData[0][index].length; j++) {
                params[j - 2] = levelData[0][index][j];
            }
            runEvent(levelData[0][index][1], params);
        }
    }

    /**
     * Returns the last queued value that differs from the one before it, or 0 if none does.
     * Example: lastChange 5 with queue [5, 7, 7] returns 7. With an empty queue, lastChange is
     * reset to 0. The queue is always emptied.
     */
    private static int takeChanges() {
        int changed = 0;
        for (int i = 0; i < flagCount; i++) {
            int v = flagValues2[i];
            if (lastChange != v) {
                lastChange = v;
                changed = v;
            }
        }
        if (flagCount == 0) {
            lastChange = 0;
        }
        flagCount = 0;
        return changed;
    }

    /**
     * Returns the triple number, not the array offset; callers multiply by 3.
     */
    private static int findIndex(int id, int[] table, int base) {
        for (int i = 0; i < table.length / 3; i++) {
            if (table[i * 3] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * At most 23 entries are kept, one fewer than the 24 slots. An id missing from iconTable is
     * stored with -1 for icon and slot, keeping the same (id, icon, slot) layout.
     */
    private static boolean addToHistory(int id) {
        if (cycleLength < actionIds.length / 3 - 1) {
            int index = findIndex(id, iconTable, 0);
            int nextParam = -1, currentParam = -1;
            if (index != -1) {
                nextParam = iconTable[index * 3 + 2];
                currentParam = iconTable[index * 3 + 1];
            }

            actionIds[cycleLength * 3] = id;
            actionIds[cycleLength * 3 + 2] = nextParam;
            actionIds[(cycleLength++) * 3 + 1] = currentParam;
            return true;
        }
        return false;
    }

    /**
     * The head moves back before the later triples shift down over the removed one.
     */
    private static boolean removeFromHistory(int id) {
        int index;
        if ((index = findIndex(id, actionIds, 0)) != -1) {
            advanceHistoryHead();

            for (int i = index; i < actionIds.length / 3 - 1; i++) {
                System.arraycopy(actionIds, (i + 1) * 3, actionIds, i * 3, 3);
            }
            cycleLength--;
            return true;
        }
        return false;
    }

    private static void restoreState() {
        drawHeader = true;
        menuState = popValue();

        setKeyCapture(GC_INPUT);
        setKeyMasks(flagMasks2);
    }

    /**
     * If an animation was running, showScreen runs with MENU_MAIN in place. The state left after
     * it is then pushed and MENU_ANIMATING put back, so the next restoreState returns to that
     * state rather than to the animation.
     */
    private static void resetInput() {
        int previousState = -1;
        if (keyEventCodes != null) {
            if (menuState == MENU_ANIMATING) {
                previousState = menuState;
                menuState = MENU_MAIN;
                drawHeader = true;
            }

            showScreen(GC_GAMEPLAY, -1);
        }

        if (previousState != -1) {
            pushValue(menuState);
            menuState = previousState;
        }

        fadeOffset = -34;
        hoverCell = 0;
        currentCell = 0;
        pendingSlot = -1;
        markerMode = 0;
        animFrame3 = 0;

        markerStyle = 1;
    }
}
