import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    private static int frameCount;
    private static int selectedIndex;
    private static int frameCounter;
    private static boolean paused;
    private static long animationTime;
    private static boolean animating;
    private static int timerTicks;
    private static int currentLevel2;
    private static byte state;
    private static byte cursorCol;
    private static int cursorIndex;
    private static byte difficulty;
    private static byte directionY;
    private static byte focusAreaId;
    private static byte cursorRow;
    private static byte exitCursorRow;
    private static boolean hasOption[];
    private static boolean animLoop[];
    private static byte compoundDx[];
    private static byte bufferBytes[];
    private static Image backgroundImage2;
    private static char textBuffer[];
    private static int activeSound = -1;
    private static int cursorX;
    private static int cursorY;
    private static byte dialogText2[][];
    /**
     * Three banks of 33 slots, laid out as described in freeSlots.
     */
    private static short flagTable[] = new short[99];
    private static byte frameTable[][];
    private static int[] levelStarts;
    private static boolean hasRetry = false;
    private static boolean loopAllowed = true;
    private static boolean restartAllowed = true;
    private static int currentTrack2 = -1;
    private static Player musicPlayer;
    private static int hudX;
    private static int hudY;
    private static int bgColor;
    private static int cameraX;
    private static int cameraY;
    private static int hudTop;
    private static int hudLeft;
    private static int velocityX;
    private static int velocityY;
    private static int accumX;
    private static int accumY;
    private static int scrollSpeed;
    private static short blockMatrix[][];
    // Two shorts per tile: block id, then the index of the actor standing there
    private static short blockIndex2[];
    private static short mapHeight;
    private static short mapWidth;
    private static int tickCounter = 0;
    public static int screenWidth = 128;
    private static TickLoop activeBoard;
    private static int gameState;
    private static int activeIndex;
    private static int historyTop;
    private static short itemFlags[][];
    private static boolean freeMovement = true;
    private static boolean boardActive = false;
    private static int focusIndex = -1;
    /**
     * 1-based actor slot of the focus unit, or -1 when there is none.
     */
    private static int focusUnitSlot = -1;
    private static int menuState;
    private static int nextState2;
    private static int savedParams[];
    private static byte savedFlag;
    private static boolean dataReady = false;
    private static boolean checkpointSaved = false;
    private static int lastModeHint = -1;
    private static boolean hasSave = false;
    private static boolean busy = false;
    private static int lastAction;
    private static boolean battleMode = false;
    private static boolean saving = false;
    private static Image logoImage;
    private static Image[] arrowImages;
    private static byte headerRect[] = { 0, 0, 0, 0 };
    private static byte headerSizes[] = { 0, 6, 2, 4 };
    private static int flagMasks[] = { 262160, 1048640, 69664, 16384 };
    private static boolean drawHeader = false;
    private static byte pendingAction = 0;


    /**
     * Returns -1 when the move is free, 0 when the map edge or a solid block stops it, or else the
     * 1-based slot of the actor in the way. The result goes into moveDir only when isHuman, though
     * the early exit for a non-focus unit always clears it. Only types 3 and 4 are tested; other
     * types always get -1.
     */
    public static int pickPiece(final Actor la, final int diffX, final int diffY, final boolean isHuman)
    {
        if (boardActive)
        {
            if (la.getType() == 4 && la.getActorId() != focusIndex && !freeMovement)
            {
                la.moveDir = -1;
                return -1;
            }
            la.moveDir = -1;
            la.blocked = false;
            if (la.getType() == 4 || la.getType() == 3)
            {
                final short aaBox[] = getBounds(la);
                // The focus unit is never written into the grid, so other movers test against its
                // box directly.
                if (la.animation.isAnimated() && (la.getType() != 4 || la.getActorId() != focusIndex))
                {
                    final short bbBox[] = getBounds(ActorRegistry.getActor(ActorRegistry.indexLinks[focusUnitSlot - 1]));
                    if (resolveOverlap(la, aaBox[0], aaBox[1], aaBox[2], aaBox[3], (int) bbBox[0], (int) bbBox[1], (int) bbBox[2], (int) bbBox[3],
                                       diffX, diffY, isHuman))
                    {
                        if (isHuman) la.moveDir = focusUnitSlot;
                        return focusUnitSlot;
                    }
                }
                final byte futureBox[] = tileRect((short)(aaBox[0] + diffX), (short)(aaBox[1] - diffY),
                                                  aaBox[2], aaBox[3]);
                for (byte tx = futureBox[0]; tx <= futureBox[2]; tx++)
                {
                    for (byte ty = futureBox[1]; ty <= futureBox[3]; ty++)
                    {
                        if (isOutOfBounds(la, tx, ty))
                        {
                            if (isHuman) la.moveDir = 0;
                            return 0;
                        }
                        short blockId;
                        // The grid index is (mapWidth*2)*(mapHeight-ty-2) + tx*2, so ty -1 is the
                        // last stored row and ty mapHeight-2 the first. With mapWidth 10,
                        // mapHeight 8, tx 3 and ty 0, the block id is at 126 and the actor slot at
                        // 127. A block stops movement only when its item flag is 1 or 2.
                        if ((blockId = blockMatrix[blockIndex2[(mapWidth << 1) * (mapHeight -
                                                               ty - 2) +
                                                               ( tx << 1)]][0]) != -1 &&
                                (itemFlags[blockId][0] ==
                                 1 || itemFlags[blockId][0] == 2) && resolveOverlap(la, aaBox[0],
                                         aaBox[1], aaBox[2], aaBox[3], tx * 22,
                                         (mapHeight - ty - 1) * 22 - 22, 22, 22,
                                         diffX, diffY, isHuman))
                        {
                            if (isHuman) la.moveDir = 0;
                            return 0;
                        }
                        final short groupId;
                        if ((groupId = blockIndex2[(mapWidth << 1) * (mapHeight - ty -
                                                   2) + ( tx << 1) + 1]) != 0 &&
                                groupId != la.index)
                        {
                            final Actor groupHero = ActorRegistry.getActor
                                                    (ActorRegistry.indexLinks[groupId - 1]);
                            // While freeMovement is off, the focus unit passes through other
                            // type-4 actors: moveDir is cleared and the scan goes on.
                            if (la.getType() == 4 && la.getActorId() ==
                                    focusIndex && !freeMovement && groupHero.getType() == 4 &&
                                    groupHero.getActorId() != focusIndex)
                            {
                                la.moveDir = -1;
                            }
                            else if (groupHero.getType() == 0 || groupHero.getType() ==
                                     1 || groupHero.getType() == 4 || groupHero.getType() == 3)
                            {
                                // Any mover other than the focus unit stops at whatever actor
                                // holds the tile. Only the focus unit gets the finer box test.
                                if (la.getType() != 4 || la.getActorId() != focusIndex)
                                {
                                    if (isHuman) la.moveDir = groupId;
                                    return groupId;
                                }
                                final short bbBox[] = getBounds(groupHero);
                                if (resolveOverlap(la, aaBox[0], aaBox[1], aaBox[2], aaBox[3],
                                                   (int) bbBox[0], (int) bbBox[1], (int) bbBox[2], (int) bbBox[3],
                                                   diffX, diffY, isHuman))
                                {
                                    if (isHuman) la.moveDir = groupId;
                                    return groupId;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (isHuman)
            la.moveDir = -1;
        return -1;
    }

    /**
     * Returns null off the map or on an empty tile. No actor is passed, so path limits are
     * ignored.
     */
    private static Actor pieceAt(final byte tx, final byte ty)
    {
        Actor p = null;
        short gid;
        if (!isOutOfBounds((Actor)null, tx, ty) && (gid = blockIndex2[(mapWidth << 1) * (mapHeight -
                                   ty - 2) + ( tx << 1) + 1]) != 0)
        {
            p = ActorRegistry.getActor
                    (ActorRegistry.indexLinks[gid - 1]);
        }
        return p;
    }

    private static byte[] tileRect(final short px, final short py,
                                   final short p_w, final short p_h)
    {
        byte tileLeft = (byte)(px / 22);
        // Pixel y grows downward while ty grows upward, so the top tile comes from the box's lower
        // pixel edge. With mapHeight 8, a box at py 0 with height 22 gives tileTop and tileBottom
        // both 6.
        final byte tileTop = (byte)(mapHeight - (py + p_h - 1) / 22 - 1 - 1);
        // Integer division truncates toward zero, so px -5 first gives tile 0 and is moved here to
        // tile -1.
        if (px < 0) tileLeft--;
        final byte tileRight = (byte)((px + p_w - 1) / 22);
        byte tileBottom = (byte)(mapHeight - py / 22 - 1 - 1);
        // By the same truncation, py -5 first gives row 6 and is moved here to row 7.
        if (py < 0) tileBottom++;
        return new byte[] { tileLeft, tileTop, tileRight, tileBottom };
    }

    /**
     * With a path, the actor is held to a tile rectangle whose origin is path[0..1] and whose size
     * is path[2..3]. Without one, tx runs 0 to mapWidth-1 and ty runs -1 to mapHeight-2.
     */
    private static boolean isOutOfBounds(final Actor a, final byte tx, final byte ty)
    {
        if (a != null && a.path != null)
        {
            if (tx < a.path[0] || tx > a.path[0] + a.path[2] -
                    1 || ty < a.path[1] || ty > a.path[1] +
                    a.path[3] - 1)
            {
                return true;
            }
        }
        else if (tx < 0 || tx > mapWidth - 1 ||
                 ty < -1 || ty > mapHeight - 2)
        {
            return true;
        }
        return false;
    }

    /**
     * Type-4 actors never block. The focus unit is absent from the grid, so its tile is checked by
     * position, and focusUnitSlot must be at least 1 here.
     */
    private static boolean isBlocked(final Actor a, final byte tx, final byte ty)
    {
        if (isOutOfBounds((Actor)null, tx, ty))
        {
            return true;
        }
        short gid;
        if ((gid = blockIndex2[(mapWidth << 1) * (mapHeight - ty - 2) +
                               ( tx << 1) + 1]) != 0 && gid != a.index)
        {
            final Actor p = ActorRegistry.getActor
                            (ActorRegistry.indexLinks[gid - 1]);
            if (p.getType() != 4)
                return true;
        }
        if (a.index != focusUnitSlot)
        {
            final Actor focus = ActorRegistry.getActor
                                (ActorRegistry.indexLinks[focusUnitSlot - 1]);
            if (focus.tileX == tx && focus.tileY == ty)
                return true;
        }
        return false;
    }

    /**
     * Returns true when box a, moved by diffX and diffY, would overlap box b. When isA is set and
     * the boxes already overlap, it pushes la out, sets blocked and returns true without looking
     * at the move.
     */
    private static boolean resolveOverlap(final Actor la, int aX, int aY,
                                          final int p_w, final int p_h, final int bX, final int bY,
                                          final int b_w, final int b_h, final int diffX, final int diffY,
                                          final boolean isA)
    {
        int ovX = 0, ovY = 0;
        if (isA)
        {
            int diffDeltaX = aX, diffDeltaY = aY;
            if (diffDeltaX < bX + b_w && diffDeltaX + p_w > bX &&
                    diffDeltaY < bY + b_h && diffDeltaY + p_h > bY)
            {
                // Already overlapping: push back along the axis with the smaller overlap
                la.blocked = true;
                // Each push clears the overlap by one extra pixel. A box at x 10 with width 10
                // against one at x 15 overlaps by 5, so ovX becomes -6.
                if (diffDeltaX >= bX)
                    ovX = bX + b_w - diffDeltaX + 1;
                else
                    ovX = -(diffDeltaX - (bX - p_w) + 1);
                // subY is subtracted from pixel y in computeBounds, so the y push has the opposite
                // sign: a negative ovY moves the actor down the screen.
                if (diffDeltaY >= bY)
                    ovY = -(bY + b_h - diffDeltaY + 1);
                else
                    ovY = diffDeltaY - (bY - p_h) + 1;
                if (Math.abs(ovX) <= Math.abs(ovY))
                    ovY = 0;
                else
                    ovX = 0;
                la.subX += ovX;
                la.subY += ovY;
                return true;
            }
        }
        // diffY is subtracted because a positive diffY means up while pixel y grows downward.
        aX += diffX;
        aY -= diffY;
        if (aX < bX + b_w && aX + p_w > bX && aY < bY + b_h && aY + p_h > bY)
        {
            return true;
        }
        return false;
    }

    /**
     * Types 0 and 1 claim every tile under their box and list those tiles in pathBuffer for
     * clearOccupancy; their earlier cells are not cleared here. Types 3 and non-focus 4 hold one
     * tile. The old tile is released only if it still holds idx, so a newer claim by another actor
     * survives. The focus unit is never written.
     */
    public static void placePiece(final short idx, final byte oldTx,
                                  final byte oldTy, final byte newTx, final byte newTy)
    {
        final Actor la;
        if ((la = ActorRegistry.getActor(ActorRegistry.indexLinks[idx - 1])) == null)
        {
            return;
        }
        if (la.getType() == 0 || la.getType() == 1)
        {
            // The box is anchored at the tile centre: newTx 2 gives px 55, and newTy 6 with
            // mapHeight 8 gives py 11.
            final short px = (short)(newTx * 22 + 11), py = (short)((mapHeight - newTy - 1) * 22 - 11);
            final short aaBox[] = computeBounds(la, px, py,
                                                (short)(px + la.animation.groupOffsets[0]),
                                                (short)(py + la.animation.groupOffsets[1]));
            final byte tileBounds[] = tileRect(aaBox[0], aaBox[1], aaBox[2], aaBox[3]);
            int bufferIndex = 0;
            // pathBuffer[0] counts stored bytes, two per tile, and tx,ty pairs follow it. A 2x2
            // footprint gives 8, with the pairs at 1 to 8.
            la.pathBuffer[0] = 0;
            for (byte tx = tileBounds[0]; tx <= tileBounds[2]; tx++)
            {
                for (byte ty = tileBounds[1]; ty <= tileBounds[3]; ty++)
                {
                    // Tiles off the map are skipped, using the same ranges as isOutOfBounds
                    // without a path.
                    if (tx < 0 || tx > mapWidth - 1 ||
                            ty < -1 || ty > mapHeight - 2)
                        continue;
                    blockIndex2[(mapWidth << 1) * (mapHeight -
                                                   ty - 2) + ( tx << 1) + 1] = idx;
                    la.pathBuffer[0] += 2;
                    la.pathBuffer[bufferIndex + 1] = tx;
                    la.pathBuffer[bufferIndex + 2] = ty;
                    bufferIndex += 2;
                }
            }
        }
        if (la.getType() == 4 && la.getActorId() != focusIndex || la.getType() == 3)
        {
            if (blockIndex2[(mapWidth << 1) * (mapHeight - oldTy - 2) +
                            ( oldTx << 1) + 1] == idx)
                blockIndex2[(mapWidth << 1) * (mapHeight -
                                               oldTy - 2) + ( oldTx << 1) + 1] = 0;
            blockIndex2[(mapWidth << 1) * (mapHeight -
                                           newTy - 2) + ( newTx << 1) + 1] = idx;
        }
    }

    /**
     * Only cells that still hold la.index are cleared, so an actor that has since taken the tile
     * keeps it. Types 3 and 4 are found by tileX and tileY, so this must run before those change.
     */
    private static void clearOccupancy(final Actor la)
    {
        if (la.getType() != 4 && la.getType() != 3)
        {
            for (int bufferIndex = 0; bufferIndex < la.pathBuffer[0]; bufferIndex += 2)
            {
                if (blockIndex2[(mapWidth << 1) * (mapHeight -
                                                   la.pathBuffer[bufferIndex + 2] - 2) + 2 *
                                                   la.pathBuffer[bufferIndex + 1] + 1] == la.index)
                {
                    blockIndex2[(mapWidth << 1) * (mapHeight -
                                                   la.pathBuffer[bufferIndex + 2] - 2) + 2 *
                                                   la.pathBuffer[bufferIndex + 1] + 1] = 0;
                }
            }
        }
        else if (blockIndex2[(mapWidth << 1) * (mapHeight - la.tileY -
                             2) + 2 * la.tileX + 1] == la.index)
        {
            blockIndex2[(mapWidth << 1) * (mapHeight -
                                           la.tileY - 2) + 2 * la.tileX + 1] = 0;
        }
    }

    private static short[] getBounds(final Actor la)
    {
        return computeBounds(la, (short) -1,
                             (short) -1, (short) -1,
                             (short) -1);
    }

    /**
     * A -1 argument means the value is derived from the actor's tile and sub-pixel offset, so a
     * real coordinate of -1 cannot be passed. p_w and p_h end up as the box's left and top, not as
     * sizes. Returns null for a missing actor or animation, or for an unknown type.
     */
    private static short[] computeBounds(final Actor la, short px,
                                         short py, short p_w, short p_h)
    {
        if (la == null)
        {
            return null;
        }
        if (la.animation == null)
        {
            return null;
        }
        final short sf[] = la.animation.getFrameBounds();
        final short res[] = new short[4];
        if (px == -1)
        {
            px = (short)(la.tileX * 22 + (int)la.subX);
        }
        if (py == -1)
        {
            py = (short)((mapHeight - la.tileY - 1) * 22 - (int)la.subY);
        }
        final byte growthOff[] = la.animation.groupOffsets;
        if (p_w == -1)
        {
            p_w = (short)(px + growthOff[0]);
        }
        if (p_h == -1)
        {
            p_h = (short)(py + growthOff[1]);
        }
        short growthVal;
        if ((growthVal = (short)(p_h + sf[3] - py)) < 0)
        {
            growthVal = (short) Math.abs(growthVal);
        }
        switch (la.getType())
        {
        case 0:
        case 2:
            res[0] = p_w;
            res[1] = p_h;
            res[2] = sf[2];
            res[3] = sf[3];
            break;

        // A type 1 box is twice growthVal tall and keeps its bottom at p_h+sf[3]. For example,
        // p_h-py 6 with sf[3] 10 gives growthVal 16, height 32 and top p_h-22.
        case 1:
            res[0] = p_w;
            res[1] = (short)(p_h + sf[3] -
                             (growthVal << 1));
            res[2] = sf[2];
            res[3] = (short)(growthVal << 1);
            break;

        // Types 3 and 4 use a fixed 10x4 box centred on px, starting 2 pixels above py.
        case 3:
        case 4:
            res[0] = (short)(px - 5);
            res[1] = (short)(py - 2);
            res[2] = 10;
            res[3] = 4;
            break;

        default:
            return null;
        }
        return res;
    }

    public static void commitMove(final Actor la)
    {
        la.syncSprite();
        la.animation.setFrame(la.animation.getCurrentFrame() + 1);
        la.animation.setActive(false);
        // Occupancy is cleared before moveTo because the clearing reads the old tileX and tileY.
        // The actor then moves one tile up.
        clearOccupancy(la);
        la.moveTo(la.tileX, la.tileY + 1);
        drawHeader = true;
    }

    /**
     * Input is off in gameStates 9 and 18, and in 12 while the current event is 234.
     */
    private static boolean isInputAllowed()
    {
        if (gameState == 9)
        {
            return false;
        }
        if (gameState == 12 && eventIds[activeIndex]
                == 234)
        {
            return false;
        }
        if (gameState == 18)
        {
            return false;
        }
        return true;
    }

    private static void handleKey()
    {
        switch (gameState)
        {
        case 0:
            switch (eventIds[activeIndex])
            {
            case 39:
                loadLevel(lastAction, true);
                break;

            default:
                break;
            }

            return;

        case 1:
            switch (eventIds[activeIndex])
            {
            case 34:
                setHardMode(true, true);
                return;

            case 35:
                setHardMode(false, true);
                break;

            default:
                break;
            }

            return;

        case 2:
            switch (eventIds[activeIndex])
            {
            case 26:
                selectOption(0);
                return;

            case 27:
                selectOption(1);
                return;

            case 28:
                selectOption(2);
                return;

            case 228:
                checkPlayerState();
                menuState = 33;
                dataReady = true;
                return;

            case 229:
                if (hasSave)
                {
                    selectItem(17);
                    return;
                }
                abortToMenu();
                return;

            case 231:
                selectItem(3);
                return;

            case 232:
                selectItem(8);
                return;

            case 237:
                selectItem(15);
                break;

            default:
                break;
            }

            return;

        case 3:
            switch (eventIds[activeIndex])
            {
            case 36:
                selectItem(4);
                return;

            case 39:
                selectItem(6);
                break;

            default:
                break;
            }

            return;

        case 4:
            switch (eventIds[activeIndex])
            {
            case 34:
                setHardMode(true, false);
                selectItem(3);
                return;

            case 35:
                setHardMode(false, false);
                selectItem(3);
                break;

            default:
                break;
            }

            return;

        case 5:
            switch (eventIds[activeIndex])
            {
            case 34:
                setHardMode(true, false);
                selectItem(2);
                return;

            case 35:
                setHardMode(false, false);
                selectItem(2);
                break;

            default:
                break;
            }

            return;

        case 6:
            switch (eventIds[activeIndex])
            {
            case 39:
                loadLevel(lastAction, false);
                selectItem(3);
                break;

            default:
                break;
            }

            return;

        case 7:
            switch (eventIds[activeIndex])
            {
            case 39:
                loadLevel(lastAction, false);
                selectItem(2);
                break;

            default:
                break;
            }

            return;

        case 8:
            switch (eventIds[activeIndex])
            {
            case 233:
                selectItem(10);
                break;

            case 247:
                selectItem(9);
                return;

            default:
                break;
            }

            return;

        case 10:
            switch (eventIds[activeIndex])
            {
            case 235:
                selectItem(12);
                break;

            default:
                break;
            }

            return;

        case 11:
            switch (eventIds[activeIndex])
            {
            case 235:
                restartLevel();
                break;

            default:
                break;
            }

            return;

        case 12:
            switch (eventIds[activeIndex])
            {
            case 236:
                restartLevel();
                break;

            default:
                break;
            }

            return;

        case 13:
            switch (eventIds[activeIndex])
            {
            case 36:
                selectItem(14);
                return;

            case 237:
                selectItem(15);
                break;

            case 241:
                // Pops a stored menu state and resumes it. States 1, 9, 12, 16 and 27 replay
                // pendingAction first.
                switch (menuState = popValue())
                {
                case 1:
                case 9:
                case 12:
                case 16:
                case 27:
                    applyAction(pendingAction);
                    break;

                default:
                    break;
                }
                switch (menuState)
                {
                case 1:
                    resetBoard();
                    break;

                case 9:
                    setKeyMasks(flagMasks);
                    break;

                default:
                    break;
                }
                drawHeader = true;
                return;

            case 242:
                selectItem(16);
                return;

            case 247:
                selectItem(9);
                return;

            default:
                break;
            }

            return;

        case 14:
            switch (eventIds[activeIndex])
            {
            case 34:
                setHardMode(true, false);
                selectItem(13);
                return;

            case 35:
                setHardMode(false, false);
                selectItem(13);
                break;

            default:
                break;
            }

            return;

        case 15:
            switch (eventIds[activeIndex])
            {
            case 238:
            {
                initIcons();
                frameCounter = 25;
                readHeader();
                if (exitCursorRow == 0)
                {
                    state = 0;
                    animating = true;
                }
                else
                {
                    cursorIndex = 0;
                    animating = false;
                    resetCursor();
                    cursorCol = 3;
                    state = 0;
                }
                menuState = 14;
                // Setting hudX to 0 stops playerUpdate from restarting the track. If the player is
                // running, it is stopped instead and hudX keeps its value.
                if (currentTrack2 == 0x8000)
                {
                    if (musicPlayer != null &&
                            musicPlayer.getState() ==
                            Player.STARTED)
                    {
                        stopPlayer();
                        return;
                    }
                    hudX = 0;
                }
                break;
            }

            default:
                break;
            }

            return;

        case 16:
            switch (eventIds[activeIndex])
            {
            case 243:
            {
                prepareLevel();
                releaseResources();
                releaseStage();
                releaseAll();
                freeSlots();
                selectItem(2);
                historyTop = -1;
                selectTrack(0x8000);
                playSound(0x8000, 1);
                break;
            }

            default:
                break;
            }

            return;

        case 17:
            switch (eventIds[activeIndex])
            {
            case 240:
                abortToMenu();
                break;

            default:
                break;
            }

            return;

        case 19:
            switch (eventIds[activeIndex])
            {
            case 244:
            {
                // Leaving battle mode puts back the savedFlag key capture and savedParams masks,
                // then returns to nextState2.
                battleMode = false;
                setKeyCapture(savedFlag);
                setKeyMasks(savedParams);
                menuState = nextState2;
                loadDefaultFont(1, 1);
                if (menuState == 1)
                {
                    drawHeader = true;
                }
                return;
            }

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * In gameState 2, key 228 needs a save and no retry, and keys 26 to 28 need the matching
     * hasOption entry. In gameState 3, key 39 needs more than one frameTable row.
     */
    private static boolean isKeyAllowed(final int keyCode)
    {
        if (gameState == 2 &&
                keyCode == 228 && (
                    hasRetry || !hasSave))
        {
            return false;
        }
        if (gameState == 2 && keyCode ==
                26 && (hasOption ==
                       null || !
                       hasOption[0]))
        {
            return false;
        }
        if (gameState ==
                2 && keyCode == 27 &&
                (hasOption == null || !
                 hasOption[1]))
        {
            return false;
        }
        if (gameState == 2 && keyCode == 28 &&
                (hasOption == null || !
                 hasOption[2]))
        {
            return false;
        }
        if (gameState == 3 &&
                keyCode ==
                39 && frameTable.length <=
                1)
        {
            return false;
        }
        return true;
    }

    /**
     * The current menuState is pushed so a later popValue can restore it.
     */
    private static void resetToMenu()
    {
        checkPlayerState();
        pushValue(menuState);
        menuState = 7;
        resetSelection(true);
        selectItem(13);
    }

    /**
     * Scales val/max onto range in 8-bit fixed point. For example, val 50, max 100 and range 128
     * give 128*128>>8 = 64. The ratio is cut to 1/256 steps, val must stay under 2^23 for the
     * shift to fit, and a max of 0 throws ArithmeticException.
     */
    private static int scaleValue(final int val, final long max,
                                  final long range)
    {
        return 0 + (int)((int)((val << 8) / max) *
                         range >> 8);
    }

    /**
     * Slots 1, 28, 29 and 30 are kept; every other used slot has its dialog rows nulled.
     */
    private static void freeSlots()
    {
        for (int i = 0; i < 33; i++)
        {
            if (i == 1 || i == 29 || i ==
                    30 || i == 28)
                continue;
            final int index = i;
            if (flagTable[index] != -1)
            {
                // Slot layout: [0..32] start flag, [33..65] offset, [66..98] count
                int offset = flagTable[index + 33];

                final short count = flagTable[index + 66];
                for (int iN = 0; iN < count; iN++)
                    dialogText2[offset++] = null;

                // A value of -1 marks the slot as free, so later calls skip it.
                flagTable[index] = -1;
            }
        }
    }

    /**
     * hudX counts the plays still to come. At hudX 3, two more starts follow before it reaches 0.
     * Errors while restarting are ignored.
     */
    public final void playerUpdate(final Player player, final String event, final Object obj)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            try
            {
                if (hudX != 0)
                {
                    hudX--;
                    if (hudX != 0)
                    {
                        startPlayer();
                    }
                }
            }
            catch (final Exception e)
            {
            }
        }
    }

    private static void repaintIfNeeded()
    {
        if (!busy)
        {
            switch (menuState)
            {
            case 0:
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 36:
            case 37:
                reloadFont();
                return;

            default:
                break;
            }
        }
        reloadFont();
    }

    /**
     * Record 1 holds 5 bytes: lastModeHint as an int, then checkpointSaved as one byte. Failures
     * are ignored.
     */
    private static void saveState()
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeInt(lastModeHint);
            dos.writeByte(checkpointSaved ? 1 : 0);
            writeRecord(1, baos);
            dos.close();
            baos.close();
        }
        catch (final Exception e)
        {
        }
    }


    private static void loadLevel(final int level, final boolean selectFirst)
    {
        saving = true;
        startLoading();
        // lastModeHint is set before saveState so the stored record names the new level. level
        // must be a valid index into levelStarts.
        lastModeHint = level;
        currentLevel2 = levelStarts[lastModeHint];
        saveState();
        selectPack(lastModeHint);
        if (selectFirst)
        {
            selectItem(1);
            historyTop = -1;
        }
        stopLoading();
        saving = false;
    }

    private static void setHardMode(final boolean hard, final boolean skipAnim)
    {
        boolean didAnim = false;
        // This is true in every case except when hard is set and checkpointSaved is already true,
        // so playback is reset unless the mode is already on.
        if (hard != checkpointSaved ||
                !hard && !checkpointSaved)
        {
            didAnim = hard;
            final boolean flag = hard;
            stopPlayback(true);
            loopAllowed = flag;
            restartAllowed = didAnim;
            // Music is not restarted in gameStates 14 and 1.
            if (gameState != 14)
                if (gameState != 1)
                {
                    selectTrack(0x8000);
                    playSound(0x8000, 1);
                }
        }
        checkpointSaved = hard;
        saveState();
        if (skipAnim)
        {

            prepareLevel();

            if (cursorRow == 0)
            {
                state = 0;
                animating = true;
            }
            else
            {
                cursorIndex = 0;
                animating = false;
                resetCursor();
                cursorCol = 1;
                state = 0;
            }
            menuState = 13;
            historyTop = -1;
        }
    }

    private static void prepareLevel()
    {
        currentLevel2 = levelStarts[lastModeHint];
        initIcons();
        frameCounter = 25;
        readHeader();
    }

    private static void abortToMenu()
    {
        checkPlayerState();
        menuState = 33;
        dataReady = false;
    }

    private static void restartLevel()
    {
        prepareLevel();
        selectItem(2);
        historyTop = -1;
        menuState = 7;
        releaseResources();
        releaseAll();
        freeSlots();
        releaseStage();
        dataReady = false;
        selectTrack(0x8000);
        playSound(0x8000, 1);
    }

    /**
     * A failed build leaves arrowImages unchanged.
     */
    private static void loadImages()
    {
        try
        {
            arrowImages = buildFrames(
                (byte) 106, headerRect, headerSizes
            );
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The logo is loaded once. A failed load leaves logoImage null, so the next call tries again.
     */
    private static void loadLogo()
    {
        try
        {
            if (logoImage == null)
                logoImage = Image.createImage("/b0");
        }
        catch (Exception ex)
        {
        }
    }
}
