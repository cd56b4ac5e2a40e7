import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All game state is held in static fields shared by this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int frameCount;
    private static int groupIndex;
    private static int selectedIndex;
    private static boolean paused;
    private static byte spriteFlipH;
    private static byte cursorCol;
    private static byte columnCount;
    private static int cursorX;
    private static int compoundCount;
    private static short animSpeed;
    private static int bgColor;
    private static int cameraX;
    private static short[][] imageSpecs;
    private static Image[] images;
    private static short[] blockIndex2;
    private static short mapHeight;
    private static short mapWidth;
    private static int[] intArrNull = null;
    private static byte keyCaptureMode;
    private static int[] flagTable2;
    private static int flagCount = 0;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private static int cameraDelay;
    private static boolean boardActive = false;
    private static int focusIndex = -1;
    private static Actor[] actorsType0;
    private static Actor[] actorsType1;
    private static Actor[] actorsType2;
    private static Actor[] actorsType3;
    private static Actor[] units;
    private static Actor[] actorsType5;
    private static Actor[] actorsType6;
    private static short[][] actorData0;
    private static short[][] actorData1;
    private static short[][] actorData2;
    private static short[][] actorData3;
    private static short[][] actorData4;
    private static short[][] actorData5;
    private static short[][] actorData6;
    private static short[] slotCounts;
    private static int menuState;
    private static int nextState2;
    private static int[] savedParams;
    private static byte savedFlag;
    private static int lastModeHint = -1;
    private static int animIndex;
    private static boolean battleMode = false;
    private static int[] actionIds;
    private static Animation activeAnimation = null;
    private static int currentTrack = -1;
    private static byte[][][][] byteCube;
    private static byte[][][][] byteCubeB;
    private static int[] scriptStates;
    private static byte[][] eventTable = null;
    private static byte eventCount;
    private static byte[] itemUses = new byte[10];
    private static Actor[] activePieces = null;
    private static short[][] activeData = null;
    private static Actor[] cachedPieces;
    private static byte warpTarget = 0;
    private static int spawnX;
    private static int spawnY;
    private static int moveMode = 0;
    private static long idleTime = 0L;
    private static boolean dialogOpen = false;
    private static byte actionState = 0;
    private static Actor saveRecord = null;
    private static int recordId = -1;
    private static int currentLevel = -1;
    private static short targetParam = -1;
    private static short targetSlot2 = -1;
    private static int pickupIndex = -1;
    private static byte[][] scriptCache;
    private static byte[][] stateCache;
    private static long stillTime;
    private static byte[] pickupFlags;
    private static boolean spawnSet = false;
    private static int animFrame2 = 0;
    private static boolean hasTarget = false;
    private static int actionArg1 = -1;
    private static int actionArg2 = -1;
    private static int pendingKey = 0;
    private static int[] collectedKeys = null;

    /**
     * Advances one frame by deltaMs milliseconds and does nothing while no board is active. Input,
     * targeting and warps run only in menu state 1; the active animation and scrolling advance in
     * any state.
     */
    private static void updateGame(long deltaMs) {
        if (boardActive) {
            if (menuState == 1) {
                long elapsed = deltaMs;
                stillTime += elapsed;
                if (currentTrack == 6) {
                    if (dialogOpen) {
                        dialogOpen = false;
                    }

                    // Starting from the current variant keeps the facing when no direction key is
                    // held.
                    moveMode = units[focusIndex].animation.getVariant();
                    short moveX = 0;
                    short moveY = 0;
                    int speed = 10;

                    // Direction comes from the first held key
                    for (int i = 0; i < flagCount; i++) {
                        int key = flagTable2[i];
                        switch (flagTable2[i]) {
                            case 262160:
                                moveMode = 1;
                                moveX--;
                                moveY = 0;
                                break;
                            case 1048640:
                                moveMode = 0;
                                moveX++;
                                moveY = 0;
                                break;
                            case 4194308:
                                moveMode = 2;
                                moveX = 0;
                                moveY--;
                                break;
                            case 16777472:
                                moveMode = 3;
                                moveX = 0;
                                moveY++;
                                break;
                            default:
                                break;
                        }
                        if (key != 0) {
                            break;
                        }
                    }

                    movement: {
                        switch (takeChanges()) {
                            case 2048:
                                if (menuState == 1) {
                                    battleMode = true;
                                    resetSelection(true);
                                    // The current state and its parameters are saved so state 7
                                    // can return to them.
                                    savedFlag = keyCaptureMode;
                                    savedParams = intArrNull;
                                    nextState2 = menuState;
                                    selectItem(19);
                                    menuState = 7;
                                }
                                break;
                            case 4096:
                                resetSelection(false);
                                selectItem(18);
                                menuState = 11;
                                break;
                            case 16384:
                                resetToMenu();
                                break;
                            case 65568: {
                                // Interact with the current target
                                if (actionState == 0 && recordId != -1) {
                                    if (currentLevel == 4) {
                                        pendingKey = targetParam;
                                        actionState = 1;
                                        int facing = 0;
                                        switch (units[focusIndex].animation.getVariant()) {
                                            case 0:
                                                facing = 1;
                                                break;
                                            case 1:
                                                facing = 0;
                                                break;
                                            case 2:
                                                facing = 3;
                                                break;
                                            case 3:
                                                facing = 2;
                                                break;
                                            default:
                                                break;
                                        }

                                        // The target turns to face the player: variants 0 and 1
                                        // swap, as do 2 and 3.
                                        setSpriteFrame(units[recordId], 0, facing);
                                    } else if (currentLevel == 6) {
                                        addToHistory(targetSlot2);
                                        applyTileEffect(units[focusIndex], actorsType6[pickupIndex]);
                                        Actor[] pickups = actorsType6;
                                        int slot = pickupIndex;
                                        Actor pickedUp;
                                        if ((pickedUp = actorsType6[pickupIndex]) != null) {
                                            pickedUp.syncSprite();
                                            // indexLinks holds 1-based registry slots keyed by
                                            // actor index minus one, hence the decrement before
                                            // the slot is used.
                                            int idx = ActorRegistry.indexLinks[pickedUp.index - 1];
                                            idx--;
                                            ActorRegistry.used[idx] = false;
                                            ActorRegistry.actors[idx] = null;

                                            // Shift the remaining actors down one slot
                                            for (; idx < ActorRegistry.maxIndex; idx++) {
                                                ActorRegistry.indexLinks[ActorRegistry.actors[idx + 1].index - 1] =
                                                        (short) (idx + 1);
                                                ActorRegistry.used[idx] = ActorRegistry.used[idx + 1];
                                                ActorRegistry.actors[idx] = ActorRegistry.actors[idx + 1];
                                            }

                                            ActorRegistry.used[ActorRegistry.maxIndex] = false;
                                            ActorRegistry.actors[ActorRegistry.maxIndex] = null;
                                            ActorRegistry.maxIndex--;
                                            pickedUp = null;
                                        }

                                        // pickedUp is null here whether or not a removal happened,
                                        // so the pickup slot is always emptied.
                                        pickups[slot] = pickedUp;
                                        byte flag = (byte) actorData6[pickupIndex][0];
                                        // Pickup flags take four bytes per entry, so flag 3 writes
                                        // index 12.
                                        pickupFlags[flag << 2] = 2;
                                        showScreen(0, targetSlot2);
                                    } else {
                                        actionState = 3;
                                    }
                                }

                                switch (actionState) {
                                    case 1: {
                                        short effectId;
                                        if ((effectId = Actor.frameParams[Actor.groupOffsets[4] + recordId][3]) > 0) {
                                            // Packs the type into the high byte and the variant
                                            // into the low byte, so level 4 with recordId 7 gives
                                            // 1031. The result stays distinct only while recordId
                                            // is below 256.
                                            applyEffect(effectId, (currentLevel << 8) + recordId, 1);
                                        }

                                        addRule((byte) currentLevel, (byte) recordId, (byte) 0);
                                        break;
                                    }
                                    case 3: {
                                        short[] pieceData = getPieceData(saveRecord);
                                        int direction = 1;
                                        if (applyTileEffect(units[focusIndex], saveRecord)) {
                                            direction = -1;
                                        }

                                        int ruleIdx = encodeIndex(currentLevel, (byte) 0);
                                        int kindIdx = encodeIndex(currentLevel, (byte) 2);
                                        int effectIdx = encodeIndex(currentLevel, (byte) 3);
                                        int toggleIdx = encodeIndex(currentLevel, (byte) 1);
                                        pendingKey = targetParam;
                                        if (pieceData != null) {
                                            addRule((byte) currentLevel, (byte) recordId, (byte) pieceData[ruleIdx]);
                                            switch (pieceData[kindIdx]) {
                                                case 2: {
                                                    short effect;
                                                    if ((effect = pieceData[effectIdx]) > 0) {
                                                        applyEffect(effect, 1029, direction);
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    // Flips the stored toggle: 1 becomes 0 and any other
                                                    // value becomes 1.
                                                    int toggled = pieceData[toggleIdx] == 1 ? 0 : 1;
                                                    applyAction((short) ((currentLevel << 8) + recordId),
                                                            pieceData[ruleIdx], (byte) 1, (short) toggled);
                                                    break;
                                                }
                                                case 4: {
                                                    short effect = pieceData[effectIdx];
                                                    short toggled = (short) (pieceData[toggleIdx] == 1 ? 0 : 1);
                                                    if (effect > 0) {
                                                        applyEffect(effect, 1029, direction);
                                                    }

                                                    applyAction((short) ((currentLevel << 8) + recordId),
                                                            pieceData[ruleIdx], (byte) 1, toggled);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                // With a target present the frame skips the idle-time and speed
                                // update below, so speedX and speedY keep their previous values
                                // while interacting.
                                if (recordId != -1) {
                                    break movement;
                                }
                                break;
                            }
                            case 262160:
                            case 1048640:
                            case 4194308:
                            case 16777472:
                                // A direction change within 250 ms of the previous one resets
                                // idleTime. stillTime always restarts from zero on a direction
                                // change.
                                if (stillTime <= 250L) {
                                    idleTime = 0L;
                                }

                                stillTime = 0L;
                                break;
                            default:
                                break;
                        }

                        idleTime += elapsed;
                        int moveState;
                        if (moveX == 0 && moveY == 0) {
                            moveState = 0;
                        } else if (idleTime < 0L) {
                            moveState = 2;
                        } else {
                            speed = 15;
                            moveState = 3;
                        }

                        if (setSpriteFrame(units[focusIndex], moveState, moveMode)) {
                            if (moveX != 0 && moveY != 0) {
                                units[focusIndex].speedX =
                                        (short) ((short) (25 * sineTable[22] / 1000) * speed / 10);
                                units[focusIndex].speedY =
                                        (short) ((short) (-25 * sineTable[22] / 1000) * speed / 10);
                            } else {
                                // Speed 10 gives 25 and -25; speed 15 gives 37 and -37 after
                                // integer division. The base speedY is negative, so its final sign
                                // is opposite to moveY. The multiplications below zero whichever
                                // axis is not moving.
                                units[focusIndex].speedX = (short) (speed * 25 / 10);
                                units[focusIndex].speedY = (short) (speed * -25 / 10);
                            }

                            units[focusIndex].speedX *= moveX;
                            units[focusIndex].speedY *= moveY;
                        }
                    }
                } else {
                    // Outside track 6 the player cannot move. The current unit is reset unless a
                    // dialog is open, and only the 16384 input is handled.
                    if (!dialogOpen) {
                        resetCurrentUnit();
                    }

                    int keys = takeChanges();
                    if (keys == 16384) {
                        resetToMenu();
                    }
                }

                // Find the exit zone the player is walking into
                Actor player = units[focusIndex];
                int zoneIndex;
                zoneSearch: {
                    if (player != null && actorsType5 != null) {
                        byte playerX = player.tileX;
                        byte playerY = player.tileY;
                        // Scans at most slotCounts[5] + 1 zones and stops at the first null entry.
                        // Column 5 selects the movement a zone reacts to. Kinds 0 and 1 each
                        // accept one sign of speedY for horizontal zones or speedX for vertical
                        // zones; any other kind accepts any movement.
                        for (int i = 0; i <= slotCounts[5] && actorsType5[i] != null; i++) {
                            byte zoneX = actorsType5[i].tileX;
                            byte zoneY = actorsType5[i].tileY;
                            short length = actorData5[i][2];
                            switch (actorData5[i][5]) {
                                case 0:
                                    if (length > 0 && player.speedY > 0 || length < 0 && player.speedX < 0) {
                                        break;
                                    }
                                    continue;
                                case 1:
                                    if (length > 0 && player.speedY < 0 || length < 0 && player.speedX > 0) {
                                        break;
                                    }
                                    continue;
                                default:
                                    if (player.speedX == 0 && player.speedY == 0) {
                                        continue;
                                    }
                                    break;
                            }

                            // A positive length is a horizontal span on row zoneY covering length
                            // columns from zoneX, so zoneX 5 with length 3 covers columns 5 to 7.
                            if (length > 0) {
                                if (player.speedY > 0) {
                                    playerY = player.tileY;
                                } else if (player.speedY < 0) {
                                    playerY = player.tileY;
                                }

                                if (playerY == zoneY && playerX >= zoneX && playerX < zoneX + length) {
                                    zoneIndex = i;
                                    break zoneSearch;
                                }
                            } else if (length < 0) {
                                if (player.speedX > 0) {
                                    playerX = player.tileX;
                                } else if (player.speedX < 0) {
                                    playerX = player.tileX;
                                }

                                if (playerX == zoneX && playerY > zoneY + length && playerY <= zoneY) {
                                    zoneIndex = i;
                                    break zoneSearch;
                                }
                            }
                        }
                    }
                    zoneIndex = -1;
                }

                int zone = zoneIndex;
                // Column 6 equal to 1 makes the zone a warp. Column 1 gives the target and columns
                // 3 and 4 the spawn tile.
                if (zoneIndex >= 0 && actorData5[zone][6] == 1) {
                    spawnSet = true;
                    int offsetX = 0;
                    int offsetY = 0;
                    warpTarget = (byte) actorData5[zone][1];
                    // The player's offset along the zone is carried over: X for horizontal zones,
                    // Y for vertical ones. Entering two columns right of zoneX spawns two columns
                    // right of the spawn tile.
                    if (actorData5[zone][2] > 0) {
                        offsetX = units[focusIndex].tileX - actorsType5[zone].tileX;
                    } else if (actorData5[zone][2] < 0) {
                        offsetY = units[focusIndex].tileY - actorsType5[zone].tileY;
                    }

                    spawnX = actorData5[zone][3] + offsetX;
                    spawnY = actorData5[zone][4] + offsetY;
                    menuState = 18;
                }

                // Target state is cleared every frame and rebuilt by the searches below. The first
                // source that sets currentLevel wins, in this order: other units, type 6 pickups,
                // type 2 actors, then pieces.
                recordId = -1;
                currentLevel = -1;
                saveRecord = null;
                targetParam = 0;
                actionState = 0;
                // Tile just in front of the player
                int frontX = 0;
                int frontY = 0;
                switch (units[focusIndex].animation.getVariant()) {
                    case 0:
                        frontX = (units[focusIndex].tileX * 22 + units[focusIndex].subX + 7) / 22;
                        frontY = mapHeight
                                - ((mapHeight - units[focusIndex].tileY - 1) * 22 - units[focusIndex].subY) / 22 - 1;
                        break;
                    case 1:
                        frontX = (units[focusIndex].tileX * 22 + units[focusIndex].subX - 7) / 22;
                        frontY = mapHeight
                                - ((mapHeight - units[focusIndex].tileY - 1) * 22 - units[focusIndex].subY) / 22 - 1;
                        break;
                    case 2:
                        frontX = (units[focusIndex].tileX * 22 + units[focusIndex].subX) / 22;
                        frontY = mapHeight
                                - ((mapHeight - units[focusIndex].tileY - 1) * 22 - units[focusIndex].subY - 7) / 22
                                - 1;
                        break;
                    case 3:
                        frontX = (units[focusIndex].tileX * 22 + units[focusIndex].subX) / 22;
                        frontY = mapHeight
                                - ((mapHeight - units[focusIndex].tileY - 1) * 22 - units[focusIndex].subY + 7) / 22
                                - 1;
                        break;
                    default:
                        break;
                }

                // After conversion the front row is always shifted down by one more tile.
                frontY--;

                if (units != null) {
                    for (byte i = 0; i < units.length; i++) {
                        if (units[i] != null && i != focusIndex) {
                            Actor self = units[focusIndex];
                            Actor other = units[i];
                            int dx = self.tileX * 22 + self.subX - (other.tileX * 22 + other.subX);
                            int dy = (mapHeight - self.tileY - 1) * 22 - self.subY
                                    - ((mapHeight - other.tileY - 1) * 22 - other.subY);
                            // 281 is the squared pixel-distance limit, about 16.8 pixels. There is
                            // no break, so the last qualifying unit in array order becomes the
                            // target.
                            if (dx * dx + dy * dy < 281 && isUnitBefore(units[focusIndex], units[i])
                                    && units[i].animation.isActive()) {
                                recordId = units[i].getVariant();
                                currentLevel = units[i].getType();
                                saveRecord = units[i];
                                targetParam = (short) recordId;
                            }
                        }
                    }
                }

                if (currentLevel == -1 && actorsType6 != null) {
                    for (byte i = 0; i < actorsType6.length; i++) {
                        if (actorsType6[i] != null) {
                            // Pickups whose tile index 2 is not positive have their animation
                            // suspended and cannot become targets.
                            if (getUnitTileIndex(actorsType6[i], 2) > 0) {
                                actorsType6[i].animation.setSuspended(false);
                                if (actorsType6[i].tileX == units[focusIndex].tileX
                                        && actorsType6[i].tileY == units[focusIndex].tileY
                                        || actorsType6[i].tileX == frontX && actorsType6[i].tileY == frontY) {
                                    currentLevel = actorsType6[i].getType();
                                    recordId = actorsType6[i].getVariant();
                                    saveRecord = actorsType6[i];
                                    pickupIndex = i;
                                    if (actorData6 != null) {
                                        targetSlot2 = (byte) actorData6[i][0];
                                        targetParam = actorData6[i][1];
                                    }
                                }
                            } else {
                                actorsType6[i].animation.setSuspended(true);
                            }
                        }
                    }
                }

                if (currentLevel == -1 && actorsType2 != null) {
                    for (byte i = 0; i < actorsType2.length; i++) {
                        if (actorsType2[i] != null && getUnitTileIndex(actorsType2[i], 2) > 0
                                && (actorsType2[i].tileX == units[focusIndex].tileX
                                && actorsType2[i].tileY == units[focusIndex].tileY
                                || actorsType2[i].tileX == frontX && actorsType2[i].tileY == frontY)) {
                            currentLevel = actorsType2[i].getType();
                            recordId = actorsType2[i].getVariant();
                            saveRecord = actorsType2[i];
                            targetParam = actorData2[i][0];
                        }
                    }
                }

                if (currentLevel == -1) {
                    Actor piece;
                    // A piece on the player's own tile counts only if it lies ahead of the player.
                    // Only when no piece is there is the front tile tried. Pieces of type 4 are
                    // never chosen.
                    if ((piece = pieceAt(units[focusIndex].tileX, units[focusIndex].tileY)) == null) {
                        piece = pieceAt((byte) frontX, (byte) frontY);
                    } else if (!isUnitBefore(units[focusIndex], piece)) {
                        piece = null;
                    }

                    if (piece != null && getUnitTileIndex(piece, 2) <= 0 && piece.getType() != 4) {
                        piece = null;
                    }

                    if (piece != null && piece.getType() != 4) {
                        recordId = piece.getVariant();
                        currentLevel = piece.getType();
                        saveRecord = piece;
                        targetParam = getUnitTileIndex(piece, 0);
                    }
                }

                // Check which scripted actions the player can trigger now
                hasTarget = false;
                actionArg1 = -1;
                actionArg2 = -1;
                for (int i = 0; i < eventCount; i++) {
                    if (eventTable[i][1] > 0) {
                        int slot = indexOfId(eventTable[i][0]);
                        // Reads table 4 of the script for the actor's current state; script[0] is
                        // the entry count.
                        byte[] script = byteCubeB[slot][scriptStates[slot]][4];
                        int pos = 0;
                        byte count = script[0];
                        pos++;
                        // Each entry starts with one byte this scan skips, then the opcode, then
                        // its operand bytes: 3 for op 0, 2 for ops 1, 3 and 5, 7 for op 4, 6 for
                        // ops 6 and 7, and 4 for op 9. These skips must match the script format
                        // exactly. An opcode with no case advances no operand bytes, so every
                        // following entry would be read from the wrong offset.
                        for (int j = 0; j < count; j++) {
                            pos++;
                            byte op = script[pos];
                            pos++;
                            switch (op) {
                                case 0:
                                    pos += 3;
                                    break;
                                case 1: {
                                    short actionId = readShort(script, pos);
                                    pos += 2;
                                    if (findIndex(actionId, actionIds, 0) >= 0) {
                                        hasTarget = true;
                                        // itemUses is indexed by opcode and has 10 entries, so any
                                        // opcode that reaches it must be below 10.
                                        if (itemUses[op] < 1) {
                                            actionArg1 = actionId;
                                        }
                                    }
                                    break;
                                }
                                case 3:
                                case 5:
                                    pos += 2;
                                    break;
                                case 4:
                                    pos += 7;
                                    break;
                                case 6: {
                                    short target = readShort(script, pos);
                                    pos += 2;
                                    short item = readShort(script, pos);
                                    pos += 2;
                                    short actionId = readShort(script, pos);
                                    pos += 2;
                                    // The high byte of target is an actor type and the low byte a
                                    // variant, the same packing as (currentLevel << 8) + recordId.
                                    // For type 4 the variant itself is the required item.
                                    if ((target >> 8 & 0xff) == 4) {
                                        item = (short) (target & 0xff);
                                    }

                                    if (findIndex(actionId, actionIds, 0) >= 0) {
                                        boolean matched = false;
                                        // The key list is consulted only when the current target's
                                        // parameter equals the required item. A slot already
                                        // holding the item counts as collected. The first 0 slot
                                        // ends the scan and stores pendingKey there only when it
                                        // matches, so 0 marks an empty slot and can never be
                                        // stored as a key.
                                        for (int k = 0; k < collectedKeys.length; k++) {
                                            if (targetParam == item) {
                                                if (collectedKeys[k] == item) {
                                                    matched = true;
                                                    break;
                                                }

                                                if (collectedKeys[k] == 0) {
                                                    if (pendingKey == item) {
                                                        matched = true;
                                                        collectedKeys[k] = pendingKey;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        if (matched) {
                                            hasTarget = true;
                                            if (itemUses[op] < 2) {
                                                actionArg1 = actionId;
                                            }
                                        }
                                        // Leaving the case here keeps pendingKey when the action
                                        // is available; otherwise pendingKey is cleared below.
                                        break;
                                    }

                                    pendingKey = 0;
                                    break;
                                }
                                case 7:
                                    pos += 6;
                                    break;
                                case 9: {
                                    short first = readShort(script, pos);
                                    pos += 2;
                                    short second = readShort(script, pos);
                                    pos += 2;
                                    if (findIndex(first, actionIds, 0) >= 0 && findIndex(second, actionIds, 0) >= 0) {
                                        hasTarget = true;
                                        if (itemUses[op] < 1) {
                                            actionArg1 = first;
                                            actionArg2 = second;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }

                // The counter advances 4 units per millisecond, and its bits from bit 8 up are the
                // frame number. Wrapping at 2560 (10 << 8) keeps it within 10 frames, so 2600
                // becomes 40, frame 0.
                if ((animFrame2 += (int) (4 * deltaMs)) >> 8 >= 10) {
                    animFrame2 %= 2560;
                }

                centerView(0L);
            }

            if (activeAnimation != null) {
                activeAnimation.update(deltaMs);
            }

            updateScroll(deltaMs);
            applyPendingScroll();
        }
    }

    /**
     * Clears each row before dropping the table, so rows are not kept alive through other
     * references to the outer array. Always returns null for the caller to assign back.
     */
    private static short[][] releaseShortTable(short[][] table) {
        if (table != null) {
            for (int i = 0; i < table.length; ++i) {
                table[i] = null;
            }

            table = null;
        }

        return table;
    }

    /**
     * Clears each entry before dropping the array, so actors are not kept alive through other
     * references to it. Always returns null for the caller to assign back.
     */
    private static Actor[] releaseActors(Actor[] actors) {
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null) {
                    actors[i] = null;
                }
            }

            actors = null;
        }

        return actors;
    }

    /**
     * Per-level tables and target state are always cleared. Board data such as map size, images
     * and the actor registry is released only while a board is active.
     */
    private static void resetGame2() {
        initSpriteSlots();
        slotCounts = null;
        if (scriptCache != null) {
            for (int i = 0; i < scriptCache.length; ++i) {
                scriptCache[i] = null;
            }

            scriptCache = null;
        }

        if (stateCache != null) {
            for (int i = 0; i < stateCache.length; ++i) {
                stateCache[i] = null;
            }

            stateCache = null;
        }

        recordId = -1;
        currentLevel = -1;
        targetParam = -1;
        saveRecord = null;
        targetSlot2 = -1;
        pickupIndex = -1;
        actorData0 = releaseShortTable(actorData0);
        actorData1 = releaseShortTable(actorData1);
        actorData2 = releaseShortTable(actorData2);
        actorData3 = releaseShortTable(actorData3);
        actorData4 = releaseShortTable(actorData4);
        actorData5 = releaseShortTable(actorData5);
        actorData6 = releaseShortTable(actorData6);
        actorsType0 = releaseActors(actorsType0);
        actorsType1 = releaseActors(actorsType1);
        actorsType2 = releaseActors(actorsType2);
        actorsType3 = releaseActors(actorsType3);
        units = releaseActors(units);
        actorsType5 = releaseActors(actorsType5);
        actorsType6 = releaseActors(actorsType6);
        activePieces = null;
        activeData = null;
        if (boardActive) {
            mapHeight = 0;
            mapWidth = 0;
            bgColor = 0;
            images = null;
            imageSpecs = null;
            blockIndex2 = null;

            // Registry slots run from 0 to maxIndex inclusive. Each used actor is deactivated
            // before its slot is cleared.
            for (int i = 0; i <= ActorRegistry.maxIndex; ++i) {
                if (ActorRegistry.used[i]) {
                    ActorRegistry.used[i] = false;
                    ActorRegistry.actors[i].setActive(false);
                    ActorRegistry.actors[i] = null;
                }
            }

            ActorRegistry.maxIndex = 0;
            boardActive = false;
        }

        // The cachedPieces array itself is kept; only its entries are cleared.
        if (cachedPieces != null) {
            for (int i = 0; i < cachedPieces.length; ++i) {
                cachedPieces[i] = null;
            }
        }

        System.gc();
    }

    private static void centerView(long time) {
        // Offsets the view so the focused unit's pixel position sits at the screen centre. With
        // the default 128-pixel screen that is 64 pixels in from each edge.
        setViewTarget(-(units[focusIndex].tileX * 22 + units[focusIndex].subX - (screenWidth >> 1)),
                -((mapHeight - units[focusIndex].tileY - 1) * 22 - units[focusIndex].subY - (screenHeight >> 1)), 0L);
    }

    private static int[] cellToPixel(byte tileX, byte tileY, byte subX, byte subY) {
        int[] pixel;
        (pixel = new int[2])[0] = tileX * 22 + subX;
        pixel[1] = (mapHeight - 1 - tileY) * 22 - subY;
        return pixel;
    }
}
