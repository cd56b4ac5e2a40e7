import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int bgColor;
    private static int contentX;
    private static boolean paused;
    private static int contentY;
    private static int fontHeight;
    private static byte state;
    private static int fontWidth;
    private static byte directionY;
    private static byte focusIndex;
    private static byte softkey1;
    private static byte softkey2;
    private static boolean[] hasOption;
    private static boolean[] animLoop;
    private static byte[] compoundDy;
    private static int fontBaseline;
    private static byte difficulty2;
    private static int lineHeight;
    private static short animSpeed;
    private static boolean animating2;
    private static byte[][] frameTable;
    private static boolean loadingAssets;
    private static int fontAnchor;
    private static int fontPadding;
    private static int cameraOffsetX;
    // 按声明顺序初始化：此处读取的 screenWidth / screenHeight 仍为 0
    private static int viewX = 0;
    private static int viewWidth = GameCanvas.screenWidth;
    private static int viewHeight = GameCanvas.screenHeight;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = GameCanvas.screenWidth;
    private static int clipHeight = GameCanvas.screenHeight;
    private static int gridSpacing;
    private static int ascent;
    private static int lastTimestamp = 0;
    private static int[] flagTable2;
    private static int flagCount = 0;
    private static int flags;
    private static Random random;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private static GameMidlet display;
    // Game state (index into stateSteps; see update() switch)
    private static int gameState;
    private static int activeIndex;
    /**
     * gameState must index this table, 0..19. Each value selects a branch of update().
     */
    private static short[] stateSteps = {0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2};
    private static int menuState;
    private static boolean introDone = false;
    private static boolean reverseList;
    private static int animIndex;
    private static int itemCount;
    private static int lastAction;
    private static boolean scrollingDown; // true = 向下, false = 向上
    private static int pulseOffset = 0;
    private static int pulseDir = 1;
    private static long pulseTimer = 2L;
    private static Image logoImage;
    private static Image[] arrowImages;
    private static int cursorPos;
    private static int maxCursor;
    private static short[][][] levelData = null;
    private static int[] actionIds;
    private static int fadeOffset;
    private static byte cycleLength = 0;
    private static byte currentCell = 0;
    private static byte hoverCell = 0;
    private static byte pendingSlot = -1;
    private static int markerMode = 0;
    private static byte markerStyle = 1;        // marker style (0 / 1 / 2)
    private static byte blinkState = 0;
    private static int blinkX = 0;
    private static long lastTime = 0L;
    private static byte animFrame3 = 0;
    private static byte altCell = -1;
    private static byte lastEnabled = -1;
    /**
     * Triples of (code, icon, third value). Codes 18 and 19 share icon 165 and third value 17.
     */
    private static int[] iconTable = new int[]{
            0, 154, 0,
            1, 155, 2,
            3, 156, 3,
            4, 157, 4,
            7, 158, 7,
            8, 159, 8,

            9, 160, 9,
            10, 161, 10,
            11, 162, 11,
            12, 163, 11,

            13, 164, 12,
            18, 165, 17,
            19, 165, 17,
            22, 166, 20,
            23, 167, 21
    };
    private static int prevScreen;
    private static int dialogWidth = 0;
    private static int dialogHeight = 0;
    private static int dialogRows = 0;
    private static int dialogAnchor = 0;
    private static int dialogText;
    private static int itemIcon;
    private static int screenId;
    private static short[] keyEventCodes;
    private static byte keyIndex = -1;
    private static boolean gridReady;
    private static Image[] cellImages = null;
    private static Image[] buttonImages = null;
    private static Image[] bannerImages = null;
    private static Image[] borderImages = null;
    private static Image[] arrowImages2 = null;
    private static Image[] arrowImages3 = null;
    private static Image[] frameImages = null;
    private static Image[] effectImages = null;
    private static Animation animator = null;
    private static int[][] menuItemsLeft = {
            {82, 80},
            {83, 81}
    };
    private static int[][] gridLayout = {
            {50, 32, 32, 32, 32, 48},
            {114, 96, 96, 96, 96, 112},
            {178, 160, 160, 160, 160, 176}
    };
    private static byte[][][][] byteCube;
    private static byte[] itemUses = new byte[10];
    private static int bonusTimer = 0;
    private static boolean menuDrawDone = false;
    private static boolean drawStatusBar = false;
    private static Actor saveRecord = null;
    private static int recordId = -1;
    private static int currentLevel = -1;
    /**
     * The same codes that update() tests in flagTable2. closeScreen clears them.
     */
    private static int[] flagMasks2 = {
            4194308, 16777472, 262160, 1048640, 65568, 16384, 4096, 2048
    };
    private static int actionArg2 = -1;

    private static void update(long deltaMs) {
        // Captured before any handler runs, so a change of menuState made anywhere below is
        // detected at the end.
        final int oldMenuState = menuState;
        switch (stateSteps[gameState]) {
            case 0:
                // The pulse steps once per 70 ms and bounces between 2 and 5. For example, 5 + 1
                // is clamped back to 5 and the direction flips. Only 70 ms is removed per frame,
                // so a long delta catches up over later frames.
                pulseTimer += deltaMs;
                if (pulseTimer >= 70) {
                    pulseOffset += pulseDir;
                    pulseTimer -= 70;
                }
                if (pulseOffset > 5) {
                    pulseOffset = 5;
                    pulseDir = -pulseDir;
                }
                if (pulseOffset < 2) {
                    pulseOffset = 2;
                    pulseDir = -pulseDir;
                }


                // Codes are processed in flagTable2 order, up to flagCount. Several can act in one
                // frame.
                for (int i = 0; i < flagCount; i++) {
                    switch (flagTable2[i]) {
                        case 32:
                        case 69664:
                            if (isInputAllowed()) {
                                lastAction = activeIndex;
                                activeIndex = 0;
                                handleKey();
                            }
                            break;
                        case 16384:
                            if (hasSelection()) {
                                undoSelection();
                            }
                            break;
                        case 4194308:
                            if (animIndex <= 0) {
                                if (reverseList) {
                                    computeListLayout();
                                    animIndex = 0;
                                } else {
                                    // Moving up wraps animIndex to the end of frameTable, unless
                                    // reverseList relays out the list and pins it at 0.
                                    // activeIndex wraps on its own.
                                    animIndex = frameTable.length - 1;
                                }
                            } else {
                                animIndex--;
                            }

                            activeIndex--;
                            if (activeIndex < 0) activeIndex = frameTable.length - 1;

                            break;
                        case 16777472:
                            if (animIndex >= itemCount - 1) {
                                computeListLayout();
                                animIndex = itemCount - 1;
                            } else {
                                animIndex++;
                            }
                            activeIndex++;
                            // Wraps to 0 past the end. With a length of 4, index 3 becomes 0.
                            activeIndex = activeIndex % frameTable.length;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                pulseTimer += deltaMs;
                if (pulseTimer >= 70) {
                    pulseOffset += pulseDir;
                    pulseTimer -= 70;
                }
                if (pulseOffset > 5) {
                    pulseOffset = 5;
                    pulseDir = -pulseDir;
                }
                if (pulseOffset < 2) {
                    pulseOffset = 2;
                    pulseDir = -pulseDir;
                }
                // selectItem(2) runs only the first time bit 0 of flags is seen.
                if (!introDone && (flags & 1) != 0) {
                    introDone = (flags & 1) != 0;
                    selectItem(2);
                }


                for (int i = 0; i < flagCount; i++) {

                    switch (flagTable2[i]) {
                        case 32:
                        case 69664:
                            // Confirm does nothing in this step while state is 2.
                            if (isInputAllowed() && state != 2) {
                                handleKey();
                            }
                            break;
                        case 16384:
                            if (hasSelection()) {
                                undoSelection();
                            }
                            break;
                        case 4194308: {

                            scrollingDown = false;
                            int spare = 0;
                            int newIndex;
                            // 跳过 chainLinks 中未标记为 -1 的项
                            if ((newIndex = prevIndex(activeIndex)) < 0 || chainLinks[newIndex] == -1) {
                                do newIndex = nextIndex(newIndex);
                                while (chainLinks[newIndex] != -1);
                                newIndex = prevIndex(newIndex);
                            }
                            activeIndex = newIndex;
                            // In reverseList mode, stepping before the first item relays out and
                            // breaks out without changing animIndex.
                            if (animIndex - 1 < 0) {
                                if (reverseList) {
                                    layoutItems(0);
                                    break;
                                } else {
                                    animIndex = itemCount - 1;
                                }
                            } else {
                                animIndex--;
                            }

                            break;
                        }
                        case 16777472: {

                            scrollingDown = true;
                            int spare = 0;
                            int newIndex = nextIndex(activeIndex);
                            if (chainLinks[newIndex] == -1) {
                                int scan;
                                // Scans back to the nearest -1 link, or to index 0. Unless it
                                // stopped at 0, it steps forward once so activeIndex lands just
                                // after that link.
                                for (scan = prevIndex(newIndex); scan > 0 && chainLinks[scan] != -1; scan = prevIndex(scan)) {
                                }
                                if (scan != 0) scan = nextIndex(scan);
                                activeIndex = scan;
                            } else {
                                activeIndex = newIndex;
                            }

                            if (animIndex + 1 >= itemCount) {
                                if (reverseList) {
                                    layoutItems(0);
                                    animIndex = itemCount - 1;

                                    break;

                                } else {
                                    animIndex = 0;
                                }

                            } else {
                                animIndex++;
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 2: {

                long elapsed = 0L;
                for (int i = 0; i < flagCount; i++) {
                    switch (flagTable2[i]) {
                        case 32:
                        case 69664:
                            if (isInputAllowed()) {
                                handleKey();
                            }
                            break;
                        case 16384:
                            if (hasSelection()) {
                                undoSelection();
                            }
                            break;
                        default:
                            // Up and down are read by a second pass over all codes. This pass runs
                            // once per unlisted code, so each movement repeats that many times,
                            // still clamped to 0..maxCursor.
                            for (int j = 0; j < flagCount; j++) {
                                switch (flagTable2[j]) {
                                    case 4194308:
                                        if (cursorPos > 0) cursorPos--;
                                        break;
                                    case 16777472:
                                        if (cursorPos < maxCursor) cursorPos++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                }
                break;
            }
            case 3: {
                lastTime += deltaMs;
                switch (markerMode) {
                    case 0:  // init
                        hoverCell = 0;
                        // fadeOffset must start negative and rises toward 0. Once it reaches 0 it
                        // is pinned there and the mode switches to 1. The clip band is the full
                        // width and 30 pixels tall, starting 30 pixels below fadeOffset.
                        if ((fadeOffset += scaleValue(Math.abs(-34), 200L, deltaMs)) >= 0) {
                            fadeOffset = 0;
                            markerMode = 1;
                        }
                        short[] clipRect = {0, (short) (fadeOffset + 30), (short) screenWidth, 30};
                        addClipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                        break;
                    case 1:  // normal
                        // When animFrame3 is -1, the hover cell tracks the cursor cell.
                        if (animFrame3 == -1) hoverCell = currentCell;
                        pendingSlot = -1;
                        for (int i = 0; i < flagCount; i++) {
                            switch (flagTable2[i]) {
                                case 16384: // 取消当前状态
                                    restoreState();
                                    finishSelection();
                                    break;
                                case 69664:
                                    switch (markerStyle) {
                                        case 0:
                                            applySelection();
                                            break;

                                        case 1: {
                                            int idx, sub, colMask = 0;
                                            // actionIds holds three ints per cell. The first is
                                            // the action id; the second is the animation played by
                                            // the blink cycle below.
                                            idx = actionIds[currentCell * 3];
                                            int catB = -1;
                                            restoreState();
                                            // catB stays -1 when there is no save record or when
                                            // slot 2 of the snapshot is not positive. Level 4
                                            // packs the level into the high byte: recordId 3 gives
                                            // (4 << 8) + 3 = 1027.
                                            if (saveRecord != null) {
                                                if (currentLevel != 4) {
                                                    short[] ownerSnap;
                                                    if ((ownerSnap = getPieceData(saveRecord)) != null && ownerSnap[encodeIndex(currentLevel,
                                                            (byte) 2)] > 0) {
                                                        catB = ownerSnap[encodeIndex(currentLevel, (byte) 0)];
                                                    }
                                                } else {
                                                    catB = (currentLevel << 8) + recordId;
                                                }
                                            }

                                            int matchSelect;
                                            if ((matchSelect = findMatch(1, 0, (short) idx, 1, (short) catB, 2, false)) >= 0) {
                                                // Each levelData rule row has a four-entry header:
                                                // [1] is a count, where -1 means record a rule
                                                // instead of a pair, and [3] is the event id.
                                                // Entries from index 4 on are the event parameters,
                                                // so a row of length 7 passes 3.
                                                short[] eventParams = new short[levelData[1][matchSelect].length - 4];
                                                for (sub = 4; sub < levelData[1][matchSelect].length; sub++) {
                                                    eventParams[sub - 4] = levelData[1][matchSelect][sub];
                                                }
                                                runEvent(levelData[1][matchSelect][3], eventParams);
                                                short cnt;
                                                if ((cnt = levelData[1][matchSelect][1]) == -1) {
                                                    addRule((byte) 6, (byte) idx, (byte) 0);
                                                } else {
                                                    // Level 4 always records a count of 0.
                                                    if (currentLevel == 4) cnt = 0;
                                                    addPair((byte) currentLevel, (byte) recordId, (byte) cnt, (byte) 6, (byte) idx);
                                                }
                                            }
                                            finishSelection();
                                            break;
                                        }


                                        case 2:
                                            pendingSlot = currentCell;
                                            skipHistoryEntries();
                                            lastEnabled = (byte) findIndex(actionArg2, actionIds, 0);
                                            // When the chosen cell is altCell or the enabled cell,
                                            // the view scrolls to the other of the two. Otherwise
                                            // lastEnabled is cleared to -1. findIndex's result is
                                            // truncated to a byte.
                                            if (currentCell == altCell || currentCell == lastEnabled) {
                                                if (lastEnabled >= 0) {
                                                    if (lastEnabled != currentCell) {
                                                        scrollTo(lastEnabled);
                                                    } else {
                                                        if (lastEnabled == currentCell) {
                                                            lastEnabled = altCell;
                                                            scrollTo(altCell);
                                                        }
                                                    }
                                                }
                                            } else {
                                                lastEnabled = -1;
                                            }
                                            markerMode = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 262160:
                                    advanceHistoryHead();
                                    selectHistoryItem();
                                    break;
                                case 1048640: {
                                    // The limit is the last cell before the visible strip must
                                    // scroll: hoverCell + screenWidth / cellWidth - 3, wrapped by
                                    // cycleLength. With 128 / 16 and hoverCell 0, it is 5.
                                    // cycleLength must be nonzero here, or % throws
                                    // ArithmeticException.
                                    byte limit = (byte) ((hoverCell + screenWidth / cellImages[0].getWidth() - 2 - 1) % cycleLength);
                                    if (currentCell == limit) scrollForward();
                                    currentCell = wrapIndex((byte) (currentCell + 1));
                                    selectHistoryItem();
                                    break;
                                }
                                case 4194308:
                                    // These codes cycle markerStyle only within 1..2, and only
                                    // once itemUses[6] is at least 1. Style 0 is never reached
                                    // from these keys.
                                    if (itemUses[6] >= 1)
                                        if (--markerStyle < 1) markerStyle = 2;
                                    break;
                                case 16777472:
                                    if (itemUses[6] >= 1) {
                                        if (++markerStyle > 2) markerStyle = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            drawStatusBar = true;
                        }
                        break;
                    case 3:  // 选择组合目标
                        for (int i = 0; i < flagCount; i++) {
                            // In this mode drawStatusBar ends up reflecting the last code handled,
                            // because any unlisted code clears it.
                            drawStatusBar = true;
                            switch (flagTable2[i]) {
                                case 16384:
                                    markerMode = 1;
                                    pendingSlot = -1;
                                    break;
                                case 69664: {
                                    // pendingSlot is valid here only because mode 3 is entered
                                    // from style 2, which sets it to currentCell.
                                    int aidx = actionIds[currentCell * 3], bidx = actionIds[pendingSlot * 3];
                                    int matchRule;
                                    matchRule = findMatch(2, 0, (short) aidx, 1, (short) bidx, 2, false);
                                    restoreState();
                                    if (matchRule >= 0) {
                                        short[] answer = new short[levelData[2][matchRule].length - 4];
                                        for (int j = 4; j < levelData[2][matchRule].length; j++) {
                                            answer[j - 4] = levelData[2][matchRule][j];
                                        }
                                        runEvent(levelData[2][matchRule][3], answer);
                                        addPair((byte) 6, (byte) aidx, (byte) 0, (byte) 6, (byte) bidx);
                                    }
                                    if (matchRule < 0) {
                                        startAction(184);
                                    }
                                    finishSelection();
                                    break;
                                }
                                case 262160:
                                    // Steps pendingSlot backwards with wrap, skipping currentCell
                                    // so the two slots never coincide. Leaving hoverCell scrolls
                                    // the strip back. This needs at least two cells, or the loop
                                    // never exits.
                                    do {
                                        if (pendingSlot == hoverCell) scrollBack();
                                    } while ((pendingSlot = wrapIndex(--pendingSlot)) == currentCell);
                                    selectHistoryItem();
                                    break;
                                case 1048640:
                                    skipHistoryEntries();
                                    selectHistoryItem();
                                    break;
                                default:
                                    drawStatusBar = false;
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                long dt = deltaMs;
                advanceAnimation(deltaMs);
                // Only one 1500 ms period is consumed per frame, so a long frame drains over the
                // following frames. The cycle alternates between the idle animation blinkX and the
                // selected cell's animation.
                if (lastTime > 1500) {
                    lastTime -= 1500;
                    if (blinkState == 1) {
                        if (!menuDrawDone) {
                            // This is (2 * 17 - 16) / (lineHeight - 4) = 18 / (lineHeight - 4);
                            // with lineHeight 13 it adds 2. lineHeight must exceed 4.
                            bonusTimer += (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
                            animating2 = true;
                        } else {
                            int val;
                            if (markerMode != 3) {
                                val = actionIds[currentCell * 3 + 1];
                                startAnimation(val);
                                finishAnimation();
                            } else {
                                val = actionIds[pendingSlot * 3 + 1];
                                startAnimation(val);
                                finishAnimation();
                            }
                            bonusTimer = 0;
                            blinkState = 0;
                        }
                    } else {
                        int idleAction = blinkX;
                        startAnimation(idleAction);
                        finishAnimation();
                        bonusTimer = 0;
                        blinkState = 1;
                    }
                }
                // animator must be non-null whenever stateSteps[gameState] is 3.
                animator.update(dt);

                break;
            }
            default:
                break;
        }

        // 状态切换 -> 重置贴图生命周期
        if (oldMenuState != menuState) {
            // Leaving or changing screens drops the logo and arrow images, except when the new
            // state is 7.
            if (menuState != 7) {
                logoImage = null;
                arrowImages = releaseImages(arrowImages);
            }
        }
    }

    private static void showScreen(int id, int code) {
        gridReady = false;
        screenId = id;
        // This gives 6 * 15 - 8 - 2 * difficulty2 = 82 - 2 * difficulty2 wide and 3 * 17 - 10 = 41
        // high.
        dialogWidth = gridLayout[0].length * 15 - 8 - 2 * difficulty2;
        dialogHeight = gridLayout.length * 17 - 10;
        // iconIndex is computed for every id but used only by ids 0 and 1.
        int iconIndex = findIndex(code, iconTable, 0);
        switch (id) {
            case -1:
                dialogText = 15;
                break;
            case 0:
                itemIcon = getOffsetX(iconIndex);
                dialogText = 150;
                break;
            case 1:
                itemIcon = getOffsetX(iconIndex);
                dialogText = 151;
                break;
            case 4:
                // 低字节为图标代码，高字节为文本偏移
                int keyIcon = keyEventCodes[keyIndex] & 0xFF;
                itemIcon = getOffsetX(findIndex(keyIcon, iconTable, 0));
                dialogText = 150 + ((keyEventCodes[keyIndex] >> 8) & 0xFF);
                break;
            default:
                break;
        }

        int needLines = getFrameCount(dialogText, dialogWidth);
        // Rows are capped at what fits in the dialog height. With lineHeight 13 that is 41 / 9 = 4
        // rows.
        if (needLines > dialogHeight / (lineHeight - 4)) {
            dialogRows = dialogHeight / (lineHeight - 4);
            dialogAnchor = 0;
        } else {
            dialogRows = getFrameCount(dialogText, dialogWidth);
            dialogAnchor = 0;
        }

        // prevScreen is saved only on first entry to 27, so a nested showScreen still returns to
        // the original screen.
        if (menuState != 27) {
            prevScreen = menuState;
            menuState = 27;
            setKeyCapture(0);
        }
    }

    private static int getOffsetX(int index) {
        // index counts triples, not ints: index 2 reads iconTable[7] = 156.
        return iconTable[index * 3 + 1];
    }

    // 关闭对话画面，恢复之前的菜单状态
    private static void closeScreen() {
        keyIndex = -1;
        keyEventCodes = null;
        // This relies on showScreen having recorded prevScreen. The whole message queue is
        // dropped, not just the current entry.
        menuState = prevScreen;
        drawStatusBar = true;
        setKeyCapture(2);
        clearKeyFlags(flagMasks2);
        System.gc();
    }

    // 加入消息队列：高字节为文本偏移，低字节为图标代码；队列满时丢弃
    private static void queueMessage(short textOffset, short iconCode) {
        if (keyEventCodes == null) {
            // keyIndex resets to 0 only when the queue is created. Queuing onto an existing queue
            // leaves it unchanged.
            keyIndex = 0;
            keyEventCodes = new short[5];
            for (int i = 0; i < keyEventCodes.length; i++) {
                keyEventCodes[i] = -1;
            }
        }
        for (int i = 0; i < keyEventCodes.length; i++) {
            if (keyEventCodes[i] == -1) {
                // iconCode must be 0..255. A negative short sign-extends and overwrites the text
                // byte. (3 << 8) | 157 gives 925. A packed value of -1 would read as an empty
                // slot.
                keyEventCodes[i] = (short) (textOffset << 8 | iconCode);
                return;
            }
        }
    }

    private static Image[] loadSequentialImages(byte packId, int count, long loadFlags) {
        short[] ids = new short[count];
        short[][] specs = new short[count][4];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (short) i;
            // Each spec is {frame, transform, -1, -1}. Sequential loading always uses the identity
            // transform 0.
            specs[i][0] = (short) i;
            specs[i][1] = 0;
            specs[i][2] = -1;
            specs[i][3] = -1;
        }
        return loadImageSet(packId, null, ids, specs, loadFlags);
    }

    private static Image[] loadMappedImages(byte packId, byte[] frames, byte[] transforms) {
        loadingAssets = true;
        if (frames != null && transforms != null) {
            int length = frames.length;
            if (transforms.length != frames.length) {
                return null;
            }
            short[] ids = new short[length];
            short[][] specs = new short[length][4];
            for (int i = 0; i < length; i++) {
                ids[i] = (short) i;
                specs[i][0] = (short) frames[i];
                specs[i][1] = (short) transforms[i];
                specs[i][2] = -1;
                specs[i][3] = -1;
            }
            Image[] images = loadImageSet((byte) 106, null, ids, specs, -1L);
            loadingAssets = false;
            return images;
        }
        return null;
    }

    private static void drawImageRegion(Graphics graphics, Image[] images, int index, int x, int y, int anchor, int transform) {
        graphics.drawRegion(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), transform, x, y, anchor);
    }

    // tile 代码：除以 16 为图片索引，余数为变换方式
    private static void drawPackedTile(Graphics graphics, Image[] images, int tile, int x, int y, int anchor) {
        // Tile 37 draws image 2 with transform 5.
        int transform = tile % 16;
        drawImageRegion(graphics, images, tile / 16, x, y, anchor, transform);
    }

    private static void drawImageAt(Graphics graphics, Image[] images, int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    // 负值的格子与单元素的行按剩余空间重复填充
    private static void drawTileMap(Graphics graphics, int[][] tileRows, Image[] images, int marginX, int y, boolean centered) {
        int spare = 0;
        int offsetX = 0;
        // images[0] is read here, before the null check below, so images must be non-null. Every
        // tile is assumed to be the size of images[0].
        int columns = (screenWidth - (marginX << 1)) / images[0].getWidth();
        if (centered) {
            offsetX = screenWidth - (marginX << 1) - columns * images[0].getWidth() >> 1;
        }
        if (tileRows != null && images != null) {
            for (int row = 0; row < tileRows.length; row++) {
                int rowShift = 0;
                int repeatRows = 1;
                if (tileRows[row].length == 1) {
                    rowShift = tileRows[row][0];
                    int remaining = screenHeight - y - images[0].getHeight() * (tileRows.length - row - 1);
                    int spareRows = 0;
                    repeatRows = remaining / images[0].getHeight();
                    // The row span is repeated remaining/height + 1 times. Afterwards y is pinned
                    // to leave room for the rows below, so the last rows always end at the screen
                    // bottom.
                    repeatRows++;
                }
                for (int r = 0; r < repeatRows; r++) {
                    int x = marginX + offsetX;
                    for (int col = 0; col < tileRows[row + rowShift].length; col++) {
                        int repeatCols = 1;
                        int colShift = 0;
                        if (tileRows[row + rowShift][col] < 0) {
                            colShift = tileRows[row + rowShift][col];
                            int width = screenWidth - x - images[0].getWidth() * (tileRows[row + rowShift].length - col - 1);
                            if (centered) {
                                width -= marginX + offsetX;
                            }
                            repeatCols = width / images[0].getWidth();
                            if (!centered) {
                                // Without centering, one extra tile is drawn past the computed
                                // width, and x is then snapped back so the trailing cells stay
                                // right-aligned. With centering there is no extra tile and no
                                // snap.
                                repeatCols++;
                            }
                        }
                        for (int k = 0; k < repeatCols; k++) {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            drawPackedTile(graphics, images, tileRows[row + rowShift][col + colShift], x, y, 20);
                            x += images[0].getWidth();
                            // colShift walks forward through the repeated span and jumps back to
                            // its start when it reaches 0. With -2 this alternates between the two
                            // preceding cells.
                            if (tileRows[row + rowShift][col] < 0 && ++colShift >= 0) {
                                colShift = tileRows[row + rowShift][col];
                            }
                        }
                        if (!centered && repeatCols > 1) {
                            x = screenWidth - images[0].getWidth() * (tileRows[row + rowShift].length - col - 1);
                        }
                    }
                    y += images[0].getHeight();
                    // rowShift cycles the same way over the preceding rows. For example, -2
                    // alternates between row-2 and row-1.
                    if (tileRows[row].length == 1 && ++rowShift >= 0) {
                        rowShift = tileRows[row][0];
                    }
                }
                if (repeatRows > 1) {
                    y = screenHeight - images[0].getHeight() * (tileRows.length - row - 1);
                }
            }
            return;
        }
    }

    private static Image[] releaseImages(Image[] images) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                // Empties the slots as well, so any other holder of this array sees nulls. Returns
                // null so callers clear their field in one statement.
                images[i] = null;
            }
        }
        return null;
    }

    private static void releaseAll() {
        // logoImage and arrowImages are not released here. update() drops them on a menu state
        // change.
        animator = null;
        cellImages = releaseImages(cellImages);
        buttonImages = releaseImages(buttonImages);
        arrowImages2 = releaseImages(arrowImages2);
        borderImages = releaseImages(borderImages);
        bannerImages = releaseImages(bannerImages);
        arrowImages3 = releaseImages(arrowImages3);
        frameImages = releaseImages(frameImages);
        effectImages = releaseImages(effectImages);
    }
}
