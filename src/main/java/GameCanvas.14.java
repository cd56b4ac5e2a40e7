import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static int animIndex;
    private static int lastMenuIndex;
    private static int focusIndex;
    private static boolean running;
    private static long lastTickTime;
    private static long startTime;
    private static Image bufferImage;
    private static boolean initialized;
    private static boolean visible;
    private static boolean ready;
    private static byte smallMenuItemHeight;
    private static byte[][] tileLayers;
    private static boolean[] keyStates;
    private static char[] textBuffer;
    private static byte difficulty2;
    private static int lineHeight;
    private static long elapsedUnits;
    private static int counter;
    private static short animFrame;
    private static boolean animating2;
    private static Image[] arrowImages1;
    private static short mapHeight;
    private static short mapWidth;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private static int selectionIndex = -1;
    private static int pressedIndex = -1;
    private static Image[] cellImages = null;
    private static Image[] arrowImages2 = null;
    private static Animation animator = null;
    private static int[][] menuItemsLeft = {{82, 80}, {83, 81}};
    private static int[][] menuItemsRight = {{50, 34}, {178, 162}};
    private static int[][] menuItemsBoth = {{32, -1, 48}, {160, -1, 176}};
    private static boolean needsRedraw = false;
    private static short[][] activeData = null;
    private static int bonusTimer = 0;
    private static boolean menuDrawDone = false;
    private static int[] cellValues;
    private static boolean actionPending = false;
    private static Actor cameraTarget = null;
    private static int[] wipeWidths = new int[6];
    private static long wipeTime = 0L;
    private static long[] wipeDelays = new long[6];
    private static int gaugeWidth = 0;
    private static int wipeHeight = 0;
    private static boolean isWiping = false;
    private static Actor[] cachedPieces;
    private static short currentCommandId;
    private static short[] cachedShape;
    private static byte[] cacheA;
    private static byte[] cacheB;
    private static byte[] cacheC;
    private static byte[] cacheD;
    private static byte[] cacheE;
    private static int mapPixelWidth = 0;
    private static int mapPixelHeight = 0;
    private static byte[][] scriptCache;
    private static byte[][] stateCache;

    private static boolean moveUnit(byte unit, byte targetX, byte targetY, byte speed, byte animId) {
        try {
            int spare = 0;
            byte type;
            if ((type = (byte) cachedPieces[unit].getType()) == 3 || type == 4) {
                byte boosted = speed;
                byte ty = targetY;
                byte tx = targetX;
                byte id = unit;
                Actor actor;
                cellToPixel((actor = cachedPieces[id]).tileX, actor.tileY, actor.subX, actor.subY);
                cellToPixel((byte) tx, (byte) ty, (byte) 11, (byte) 11);
                boolean blocked = alignSprite(actor, (byte) tx, (byte) ty);
                int dx = tx - actor.tileX;
                int dy = ty - actor.tileY;
                if (!blocked) {
                    Actor actor1 = actor;
                    byte kind;
                    switch (actor.getType()) {
                        case 3:
                            kind = (byte) (14 + actor1.getVariant());
                            break;
                        case 4:
                            kind = (byte) actor1.getVariant();
                            break;
                        default:
                            kind = -1;
                            break;
                    }
                    // Type 3 maps to slot 14 + variant and type 4 to slot = variant. The slot
                    // indexes both stateCache and scriptCache, so those arrays must cover every
                    // such value.
                    byte kindCopy = kind;
                    if (kind != -1) {
                        byte tyb = (byte) ty;
                        byte txb = (byte) tx;
                        byte slot = kindCopy;
                        Actor actor2 = actor;
                        int handled;
                        // A unit with a pending move steps around the block. It stores the best
                        // free neighbour in stateCache[slot], sets script state 7 and heads there
                        // first. Returning early skips the direction and animation update below.
                        if (actor.moveDir > -1) {
                            // pick the free neighbouring tile closest to the target
                            byte[][] stateCache1 = stateCache;
                            byte tyc = tyb;
                            byte txc = txb;
                            Actor actor3 = actor2;
                            byte[] best = null;
                            int bestDist = -1;
                            int count = 0;
                            for (int ox = actor3.tileX - 1; ox <= actor3.tileX + 1; ox++) {
                                for (int oy = actor3.tileY - 1; oy <= actor3.tileY + 1; oy++) {
                                    if ((ox != actor3.tileX || oy != actor3.tileY) && canMoveTo(actor3, ox, oy)
                                            && !isBlocked(actor3, (byte) ox, (byte) oy) && pickPiece(actor3, (byte) (3 * (ox - actor3.tileX)),
                                            (byte) (3 * (oy - actor3.tileY)), false) == -1) {
                                        byte cyc = tyc;
                                        byte cxc = txc;
                                        int sy = oy;
                                        int dxs = cxc * 22 - ox * 22;
                                        // Distances are in pixels at 22 per tile, with rows
                                        // flipped by mapHeight - y - 1. For example, target (5,3)
                                        // and neighbour (4,3) give dxs = 22, dys = 0, dist = 22.
                                        int dys = (mapHeight - cyc - 1) * 22 - (mapHeight - sy - 1) * 22;
                                        int dist = integerSqrt(dxs * dxs + dys * dys);
                                        // Ties keep the first neighbour found, which is scanned
                                        // column by column from the lower-left offset.
                                        if (bestDist == -1 || dist < bestDist) {
                                            if (best == null) {
                                                best = new byte[2];
                                            }
                                            bestDist = dist;
                                            best[0] = (byte) ox;
                                            best[1] = (byte) oy;
                                        }
                                    }
                                }
                            }
                            // Null when no neighbour is free. In that case the script state is
                            // left unchanged and the call still counts as handled.
                            stateCache1[slot] = best;
                            if (stateCache[slot] != null) {
                                scriptCache[slot][0] = 7;
                                computeVelocity(actor2, stateCache[slot][0], stateCache[slot][1], false);
                                setSpriteFrame(actor2, 2, (byte) getDirection(actor2));
                            }
                            handled = 1;
                        } else {
                            // State 7 means the unit is heading to a detour tile. Once it is
                            // aligned there, state 4 clears the detour and aims at the real target
                            // again. A unit that has stopped short is re-aimed at the detour.
                            if (scriptCache[slot][0] == 7) {
                                if (alignSprite(actor2, stateCache[slot][0], stateCache[slot][1])) {
                                    scriptCache[slot][0] = 4;
                                    stateCache[slot] = null;
                                    computeVelocity(actor2, txb, tyb, true);
                                    setSpriteFrame(actor2, 2, (byte) getDirection(actor2));
                                } else if (actor2.speedX == 0 && actor2.speedY == 0) {
                                    computeVelocity(actor2, stateCache[slot][0], stateCache[slot][1], false);
                                    setSpriteFrame(actor2, 2, (byte) getDirection(actor2));
                                }
                                handled = 1;
                            } else {
                                handled = 0;
                            }
                        }
                        if (handled != 0) {
                            return blocked;
                        }
                    }
                    if (dx != 0 || dy != 0) {
                        int dyCopy = dy;
                        int dxCopy = dx;
                        byte dir;
                        int dist;
                        int ratioX = dxCopy * 1000 / (dist = integerSqrt(dx * dx + (dy * dy)));
                        int ratioY;
                        // 707 is cos(45 degrees) scaled by 1000
                        dir = (byte) ((ratioY = dyCopy * 1000 / dist) >= 707 ? 2 :
                                ratioY <= -707 ? 3 : ratioX >= 707 ? 0 : ratioX <= -707 ? 1 : -1);
                        setUnitDirection(id, dir);
                    }
                    setUnitAnimation(id, (int) animId, 1);
                } else {
                    actor.subX = 11;
                    actor.subY = 11;
                    actor.speedX = 0;
                    actor.speedY = 0;
                    setUnitAnimation(id, 0, 1);
                }
                if (dx == 0 && dy == 0) {
                    return blocked;
                }
                byte targetYCopy = ty;
                byte targetXCopy = tx;
                computeVelocity(actor, tx, targetYCopy, true);
                // A speed flag of 1 boosts by 1.5 with integer truncation, for example 25 becomes
                // 37.
                if (boosted == 1) {
                    actor.speedX = (short) (actor.speedX * 15 / 10);
                    actor.speedY = (short) (actor.speedY * 15 / 10);
                }
                return blocked;
            }
            byte ty = targetY;
            byte tx = targetX;
            byte id = unit;
            // Returns true only when the unit already stands on the target tile. Any exception
            // during the move returns false.
            boolean reached = false;
            Actor actor = cachedPieces[id];
            int dx = tx - actor.tileX;
            int dy = ty - actor.tileY;
            int dirX = 0;
            int dirY = 0;
            if (dx < 0) {
                dirX = -1;
            }
            if (dx > 0) {
                dirX = 1;
            }
            // dirY is inverted from dy, and the base speedY is negative. The two cancel, so speedY
            // always ends with the sign of dy.
            if (dy < 0) {
                dirY = 1;
            }
            if (dy > 0) {
                dirY = -1;
            }
            if (dirX == 0 && dirY == 0) {
                reached = true;
            }
            // Diagonal moves scale both components by speedTable[22] / 1000 instead of using the
            // full 25.
            if (dirX != 0 && dirY != 0) {
                int speedA = 45;
                actor.speedX = (short) (25 * speedTable[speedA - 23] / 1000);
                int speedB = 45;
                actor.speedY = (short) (-25 * speedTable[speedB - 23] / 1000);
            } else {
                actor.speedX = 25;
                actor.speedY = -25;
            }
            actor.speedX *= dirX;
            actor.speedY *= dirY;
            if (speed == 1) {
                actor.speedX = (short) (actor.speedX * 15 / 10);
                actor.speedY = (short) (actor.speedY * 15 / 10);
            }
            return reached;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean setUnitAnimation(byte unit, int anim, int ignored) {
        // A missing unit counts as finished.
        if (cachedPieces[unit] == null) {
            return true;
        }
        int variant = cachedPieces[unit].animation.getVariant();
        // Animation 37 forces variant 0 and moves the sprite to subX 5. Animations 32 to 35 fold
        // variants 1 and 2 into 1 and all others into 0.
        if (anim == 37) {
            variant = 0;
            cachedPieces[unit].subX = 5;
        } else if (anim >= 32 && anim < 36) {
            if (variant != 2 && variant != 1) {
                variant = 0;
            } else {
                variant = 1;
            }
        } else if (anim >= 36) {
            variant = 0;
        }
        // The animation restarts only when the frame differs or playback has stopped.
        if (cachedPieces[unit].animation.getFrameIndex() != anim + variant || !cachedPieces[unit].animation.isPlaying()) {
            if (cachedPieces[unit].animation.isPlaying()) {
                cellValues[unit] = 0;
            }
            // cellValues counts restarts while playback is stopped. A second stop after one
            // restart means the one-shot has ended, so the method reports true and clears the
            // count.
            if (cellValues[unit] >= 1) {
                cellValues[unit] = 0;
                return true;
            }
            cachedPieces[unit].syncSprite();
            cachedPieces[unit].animation.resetFrame(anim + variant);
            cachedPieces[unit].animation.startLoop();
            cellValues[unit]++;
        }
        return false;
    }

    private static boolean scrollCameraTo(byte x, byte y, long elapsed) {
        byte sprite = 0;
        byte sprite2 = 0;
        if (cameraTarget != null) {
            sprite = cameraTarget.subX;
            sprite2 = cameraTarget.subY;
        }
        int x2 = x * 22 + sprite - (screenWidth >> 1);
        int y2 = (mapHeight - y - 1) * 22 - sprite2 - (screenHeight >> 1);
        // A map narrower than the screen is centred. For example, 5 tiles = 110 px on a 128 px
        // screen gives x2 = -9, so the map is offset 9 px right.
        if (22 * mapWidth < screenWidth) {
            x2 = ((22 * mapWidth) - screenWidth) / 2;
        }
        if (22 * mapHeight < screenHeight) {
            y2 = ((22 * mapHeight) - screenHeight) / 2;
        }
        // Otherwise the view is clamped to 0 .. mapPixelWidth - screenWidth, so no area beyond the
        // map is shown.
        if (22 * mapWidth >= screenWidth) {
            if (x2 < 0) {
                x2 = 0;
            } else if (x2 > mapPixelWidth - screenWidth) {
                x2 = mapPixelWidth - screenWidth;
            }
        }
        if (22 * mapHeight >= screenHeight) {
            if (y2 < 0) {
                y2 = 0;
            } else if (y2 > mapPixelHeight - screenHeight) {
                y2 = mapPixelHeight - screenHeight;
            }
        }
        int targetX = -x2;
        int targetY = -y2;
        setViewTarget(targetX, targetY, elapsed);
        // Returns true only once the camera offset has reached the target.
        if (cameraOffsetX - targetX == 0 && cameraOffsetY - targetY == 0) {
            return true;
        }
        return false;
    }

    private static boolean setUnitDirection(byte unit, byte direction) {
        // setInput runs only when the direction changes, so an unchanged direction keeps its
        // current state.
        if (cachedPieces[unit].input != direction) {
            cachedPieces[unit].setInput(direction);
        }
        return true;
    }

    // Six vertical strips open (mode 1) or close (mode 0) one after another, 100 ms apart.
    private static boolean animateWipe(byte mode, long elapsed) {
        isWiping = true;
        // Strip width is rounded up so that six strips cover the screen. For example, 128 / 6
        // gives 21 with remainder 2, so 22 is used.
        gaugeWidth = screenWidth / 6;
        if (screenWidth % 6 > 0) {
            gaugeWidth++;
        }
        wipeHeight = screenHeight;
        wipeTime += elapsed;
        for (int index = 0; index < 6; index++) {
            // The clip uses the strip's previous width, so the area being uncovered is repainted.
            addClipRect(index * gaugeWidth, 0, wipeWidths[index], wipeHeight);
            // Each strip starts 100 ms after the previous one and takes 600 ms, so a full wipe
            // lasts 1100 ms.
            if (wipeTime > index * 100) {
                wipeDelays[index] = wipeTime - index * 100;
                if (mode != 0) {
                    wipeWidths[index] = gaugeWidth - (int) (gaugeWidth * wipeDelays[index] / 600L);
                    if (wipeWidths[index] < 0) {
                        wipeWidths[index] = 0;
                    }
                    continue;
                } else {
                    wipeWidths[index] = (int) (gaugeWidth * wipeDelays[index] / 600L);
                    if (wipeWidths[index] <= gaugeWidth) {
                        continue;
                    }
                }
            } else if (mode == 0) {
                wipeWidths[index] = 0;
                continue;
            }
            // When opening, strips that have not started stay fully covered. When closing, a width
            // that overshoots is capped at gaugeWidth.
            wipeWidths[index] = gaugeWidth;
        }
        // Strip 5 starts last, so its width decides completion. The widths are not reset, leaving
        // the screen fully black after a close and clear after an open.
        if (wipeWidths[5] >= gaugeWidth && mode == 0 || wipeWidths[5] <= 0 && mode == 1) {
            wipeTime = 0L;
            for (int index = 0; index < 6; index++) {
                wipeDelays[index] = 0L;
            }
            isWiping = false;
            return true;
        }
        needsRedraw = true;
        return false;
    }

    private static void updateMenuScroll() {
        if (!menuDrawDone) {
            // This temporarily advances one page to test whether more text follows. A page holds
            // (rows * 17 - 16) / (lineHeight - 4) lines, so lineHeight must not be 4. Every branch
            // undoes the advance.
            bonusTimer += (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
            int extra = 0;
            if (currentCommandId != 1029) {
                extra = menuItemsLeft[0].length * 15;
            }
            // The width must match lineWidth in drawMenuPanel, or the slot offsets would refer to
            // a different wrapping.
            short[] slots = getLineLayout(counter, screenWidth - menuItemsLeft[0].length * 15 + extra - 2 * (4 + difficulty2));
            if (bonusTimer < getFrameCount(counter, screenWidth - menuItemsLeft[0].length * 15 + extra - 2 * (4 + difficulty2)) && slots[(bonusTimer << 1) + 2] < expandText(counter).length) {
                // The first call only arms animating2. The second call jumps the typed-out
                // position to the end of the current page.
                if (!animating2) {
                    animating2 = true;
                    return;
                }
                // Index 2 * bonusTimer + 2 equals 4 + 2 * (bonusTimer - 1), the last character of
                // the line just before the advanced page.
                animFrame = slots[(bonusTimer << 1) + 2];
                bonusTimer -= (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
                elapsedUnits = 0L;
                animating2 = false;
                return;
            }
            // No further page exists, so the whole text is revealed at once.
            animFrame = slots[slots.length - 2];
            bonusTimer -= (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
            elapsedUnits = 0L;
            animating2 = false;
            return;
        } else {
            actionPending = true;
            return;
        }
    }

    private static void drawMenuBar(Graphics graphics, int index) {
        int target = index;
        // -1 means the current command.
        if (index == -1) {
            target = currentCommandId;
        }
        drawMenuPanel(graphics, target, 0);
        if (arrowImages2 == null) {
            arrowImages2 = advanceAnim((byte) 95, 6, -1L);
        }
    }

    private static void drawMenuPanel(Graphics graphics, int kind, int yOffset) {
        int left = 0 + menuItemsLeft[0].length * 15;
        int top = screenHeight - menuItemsLeft.length * 17 + yOffset;
        int startX = left;
        Graphics graphics1 = graphics;
        if (menuItemsBoth != null) {
            graphics1.setClip(0, 0, screenWidth, screenHeight);
            drawGrid(graphics1, menuItemsBoth, cellImages, startX, top, false);
        }
        int bottom = screenHeight - menuItemsLeft.length * 17 + yOffset;
        int kindCopy = kind;
        int bottomCopy = bottom;
        Graphics graphics2 = graphics;
        Object unusedObj = null;
        int[][] menuItems;
        if (kindCopy == 1029) {
            menuItems = menuItemsLeft;
        } else {
            menuItems = menuItemsRight;
        }
        if (menuItems != null) {
            drawGrid(graphics2, menuItems, cellImages, 0, bottomCopy, false);
        }
        if (kind == 1029) {
            if (animator == null) {
                (animator = Animation.create(9)).resetFrame(0);
                animator.resume();
            }
            short[] bounds = animator.getBounds();
            animator.paint(graphics, (menuItemsLeft[0].length * 15 - bounds[2]) / 2,
                    screenHeight - menuItemsLeft.length * 17 + (menuItemsLeft.length * 17 - bounds[3]) / 2 + yOffset);
        } else if (animator != null) {
            // The icon animation is rewound here so that it starts from frame 0 the next time kind
            // 1029 is shown.
            animator.resetFrame(0);
        }
        addClipRect(0, screenHeight - menuItemsLeft.length * 17 + yOffset - 4, screenWidth, 4);
        if (kind == 10000) {
            drawText(graphics, 22, difficulty2, screenHeight - menuItemsLeft.length * 17 + yOffset - 4, 20);
        } else if ((kind >> 8 & 0xff) == 4) {
            drawText(graphics, 10 + (kind - 1024), difficulty2, screenHeight - menuItemsLeft.length * 17 + yOffset - 4, 20);
        }
        int skip = 0;
        // Only kind 1029 keeps the icon column of cols * 15 pixels, so other kinds start text at x
        // = 4 + difficulty2.
        if (kind != 1029) {
            skip = menuItemsLeft[0].length * 15;
        }
        int itemX = menuItemsLeft[0].length * 15 + (4 + difficulty2) - skip;
        int itemY = screenHeight - menuItemsLeft.length * 17 + 5 + yOffset;
        int lineWidth = screenWidth - menuItemsLeft[0].length * 15 + skip - 2 * (4 + difficulty2);
        int lineSpan = menuItemsLeft.length * 17 - 5 - 11;
        int bonusCopy = bonusTimer;
        int firstIndex = 0;
        int scrollIndex = bonusCopy;
        int span = lineSpan;
        int lineWidthCopy = lineWidth;
        int itemYCopy = itemY;
        int itemXCopy = itemX;
        Graphics graphics3 = graphics;
        byte[] textBytes = expandText(counter);
        short[] slots;
        // Entries from index 4 on hold the last character offset of each wrapped line, two shorts
        // per line.
        int slotCount = ((slots = getLineLayout(counter, lineWidthCopy)).length - 4) / 2;
        boolean done;
        if (scrollIndex >= slotCount) {
            done = true;
        } else {
            int rowStep = lineHeight - 4;
            int rowStart = 0;
            int rowLimit = span + (itemYCopy - rowStep);
            if (scrollIndex != 0) {
                rowStart = slots[2 * (scrollIndex - 1) + 4] + 1;
            }
            // draw the visible lines, stopping at the typed-out position or the bottom of the box
            for (int line = scrollIndex; line < slotCount; line++) {
                int slotPos = (line << 1) + 4;
                // Drawing stops at the typed-out position unless that position is the final
                // character.
                if (slots[slotPos] >= animFrame && animFrame != textBytes.length - 1) {
                    drawEncodedRange(graphics3, textBytes, itemXCopy, itemYCopy, rowStart, animFrame);
                    done = false;
                    menuDrawDone = done;
                    return;
                }
                drawEncodedRange(graphics3, textBytes, itemXCopy, itemYCopy, rowStart, slots[slotPos]);
                // The panel stops early when the next row would pass the box bottom with lines
                // still left. menuDrawDone is true only after the last line is drawn.
                if ((itemYCopy += rowStep) > rowLimit && line < slotCount - 1) {
                    animating2 = false;
                    done = false;
                    menuDrawDone = done;
                    return;
                }
                rowStart = slots[slotPos] + 1;
            }
            done = true;
        }
        menuDrawDone = done;
    }

    private static void fillWipe(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < 6; index++) {
            graphics.setColor(0);
            graphics.fillRect(index * gaugeWidth, 0, wipeWidths[index], wipeHeight);
        }
    }

    private static void loadLevelData2() {
        try {
            DataInputStream stream;
            // The header holds five shorts, of which only the first three section counts are used.
            // Any read failure stops loading and leaves the caches partly filled.
            short count = (stream = openResource("z5")).readShort();
            short count1 = stream.readShort();
            short count2 = stream.readShort();
            stream.readShort();
            stream.readShort();
            byte last = 0;
            if (count > 0) {
                cachedShape = new short[420];
                int readIndex = 0;
                int writeIndex = 0;
                short pos = 0;
                int lineIndex = 0;
                short total = stream.readShort();
                int rowIndex = 0;
                cacheA = new byte[total];
                for (int entry = 0; entry < count; entry++) {
                    short start = pos;
                    pos += stream.readByte() - 2;
                    // Keys are a * 30 + (b - 1) into 420 slots, so a must stay below 14.
                    short key = (short) (stream.readByte() * 30 + (stream.readByte() - 1));
                    // The start is stored plus one, so that 0 can mean no entry.
                    cachedShape[key] = (short) (start + 1);
                    cacheA[start] = (byte) (pos - start - 1);
                    for (int offset = start; offset < pos; offset++) {
                        cacheA[offset] = stream.readByte();
                    }
                }
            }
            if (count1 > 0) {
                byte limit = 0;
                int readIndex = 0;
                int writeIndex = 0;
                byte running = 0;
                byte readByte;
                cacheC = new byte[readByte = stream.readByte()];
                cacheB = new byte[readByte + 41];
                int groupPos = 0;
                for (int entry = 0; entry < count1; entry++) {
                    // Each entry begins where the previous entry's length ends.
                    running += last;
                    // A count byte precedes each group. Only the first entry of a group records
                    // its offset and length in cacheB by slot * 2.
                    if (groupPos == limit) {
                        groupPos = 1;
                        limit = stream.readByte();
                    } else {
                        groupPos++;
                    }
                    last = (byte) (stream.readByte() - 1);
                    byte slot = stream.readByte();
                    if (groupPos == 1) {
                        cacheB[slot << 1] = running;
                        cacheB[1 + (slot << 1)] = last;
                    }
                    for (int offset = running; offset < running + last; offset++) {
                        cacheC[offset] = stream.readByte();
                    }
                }
            }
            if (count2 > 0) {
                cacheD = new byte[82];
                cacheE = new byte[count2 << 2];
                byte limit = 0;
                int readIndex = 0;
                byte running = 0;
                int groupPos = 0;
                for (int entry = 0; entry < count2; entry++) {
                    if (groupPos == limit) {
                        groupPos = 1;
                        limit = stream.readByte();
                    } else {
                        groupPos++;
                    }
                    byte step = (byte) (stream.readByte() - 2);
                    byte readByte = stream.readByte();
                    stream.readByte();
                    if (groupPos == 1) {
                        // This records the offset minus one and the group size, again only for a
                        // group's first entry.
                        cacheD[readByte << 1] = (byte) (running - 1);
                        cacheD[(readByte << 1) + 1] = limit;
                    }
                    for (int offset = running; offset < running + step; offset++) {
                        cacheE[offset] = stream.readByte();
                    }
                    running += step;
                }
            }
        } catch (Exception ex) {}
        System.gc();
    }

    private static boolean isUnitBefore(Actor first, Actor second) {
        switch (first.animation.getVariant()) {
            case 0:
                // Both sides add the camera offset, so the order depends only on map positions.
                // Variants 0 and 1 compare x in opposite directions, and 2 and 3 compare screen y.
                // Any other variant returns false.
                if (first.tileX * 22 + first.subX + cameraOffsetX < second.tileX * 22 + second.subX + cameraOffsetX) {
                    return true;
                }
                break;
            case 1:
                if (first.tileX * 22 + first.subX + cameraOffsetX > second.tileX * 22 + second.subX + cameraOffsetX) {
                    return true;
                }
                break;
            case 2:
                if ((mapHeight - first.tileY - 1) * 22 - first.subY + cameraOffsetY > (mapHeight - second.tileY - 1) * 22 - second.subY + cameraOffsetY) {
                    return true;
                }
                break;
            case 3:
                if ((mapHeight - first.tileY - 1) * 22 - first.subY + cameraOffsetY < (mapHeight - second.tileY - 1) * 22 - second.subY + cameraOffsetY) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static short getUnitTileIndex(Actor actor, int value) {
        short target = actor.target;
        int index;
        // Returns -1 when the lookup fails, no table is loaded, or the index lies past the actor's
        // row.
        if ((index = lookupBlock(actor.getType(), (byte) value)) == -1) {
            return -1;
        }
        selectTable((byte) actor.getType());
        if (activeData == null || index >= activeData[target].length) {
            return -1;
        }
        return activeData[target][index];
    }
}
