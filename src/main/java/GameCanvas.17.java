import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int frameCount;
    private static boolean paused;
    private static long startTime2;
    private static long animationTime;
    private static Image backgroundImage;

    private static boolean gameOver;
    private static boolean animating;
    private static byte difficulty;
    private static byte columnCount;
    private static String[] labels;
    private static String currentTitle;
    private static byte[][] cellData;
    private static byte[] labelCodes;

    private static int[] cachedWidth = new int[16];
    private static short animSpeed;
    private static short mapHeight;
    private static int cameraOffsetY;

    private static int idleTicks = 0;
    private static short[] slotCounts;
    private static boolean dataReady = false;
    private static int frameSpeed;
    private static int animIndex;
    private static int[] actionIds;
    private static byte cycleLength = 0;
    private static int savedPosition;
    private static int savedIndex;
    private static int[] progressValues;
    private static boolean[] progressFlags;
    private static byte[] savedPair = new byte[2];
    private static boolean[] slotActive = new boolean[3];
    private static long[] slotStartTimes = new long[3];
    private static long[] slotEndTimes = new long[3];
    private static byte[] itemUses = new byte[10];
    private static Actor[] activePieces = null;
    private static short[][] activeData = null;

    private static byte activeState = -1;
    private static int currentLevel = -1;
    private static byte[] stateBytes;
    private static int[] codeWords = new int[50];
    private static int[] groupCodes = new int[14];

    private static void loadTables() {
        // This buffer is reallocated before the dataReady check, so it always starts as 96 zero
        // bytes (16 * 3 * 2) even when nothing is read.
        stateBytes = new byte[16 * 3 * 2];

        if (!dataReady) {
            return;
        }

        // The record layout is 50 ints, then 14 ints, then 96 bytes, then the loadState block. Any
        // read error is swallowed, so a short record leaves the earlier fields filled and the rest
        // unchanged.
        try {
            ByteArrayInputStream bais = readRecord(0);
            if (bais != null) {
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < codeWords.length; i++) {
                    codeWords[i] = dis.readInt();
                }
                for (int i = 0; i < groupCodes.length; i++) {
                    groupCodes[i] = dis.readInt();
                }
                for (int i = 0; i < stateBytes.length; i++) {
                    stateBytes[i] = dis.readByte();
                }
                loadState(dis);
                dis.close();
                bais.close();
            }
        } catch (Exception ex) {
            // Ignore read errors
        }
    }

    private static void saveState(DataOutputStream dos) {
        try {
            dos.writeByte(cycleLength);
            // History is kept in triples, and only the first entry of each triple is written.
            for (int i = 0; i < cycleLength; i++) {
                dos.writeByte(actionIds[i * 3]);
            }

            dos.writeByte(progressValues.length);
            for (int i = 0; i < progressValues.length; i++) {
                int direction = progressFlags[i] ? 1 : 0;
                // Bit 7 holds the flag and the low 7 bits hold the value, so values above 127 lose
                // their high bits. For example, flag true with value 5 gives 0x85.
                dos.writeByte((byte) ((direction & 0x01) << 7 | progressValues[i] & 0x7F));
            }

            dos.writeByte((byte) savedIndex);
            dos.writeByte((byte) savedPosition);
            dos.writeByte(savedPair[0]);
            dos.writeByte(savedPair[1]);

            int activeBullets = 0;
            for (int i = 0; i < slotActive.length; i++) {
                if (slotActive[i]) {
                    activeBullets++;
                }
            }
            // Only active slots are written, each as its index followed by its two times.
            dos.writeByte((byte) activeBullets);
            for (int i = 0; i < slotActive.length; i++) {
                if (slotActive[i]) {
                    dos.writeByte((byte) i);
                    dos.writeLong(slotStartTimes[i]);
                    dos.writeLong(slotEndTimes[i]);
                }
            }

            for (int i = 0; i < itemUses.length; i++) {
                dos.writeByte(itemUses[i]);
            }
        } catch (Exception ex) {
            // Ignore write errors
        }
    }

    private static void loadState(DataInputStream dis) {
        try {
            clearHistory();
            byte inputCount = dis.readByte();
            for (int i = 0; i < inputCount; i++) {
                byte inputCode = dis.readByte();
                addToHistory(inputCode);
            }
            byte arrLen = dis.readByte();
            // Existing arrays are reused and must be at least arrLen long. Otherwise the loop
            // throws, the error is swallowed, and the rest of the block is skipped.
            if (progressFlags == null) {
                progressFlags = new boolean[arrLen];
            }
            if (progressValues == null) {
                progressValues = new int[arrLen];
            }
            for (int i = 0; i < arrLen; i++) {
                byte packed = dis.readByte();
                // The byte is signed, so >> 7 yields -1 for a set bit 7. The & 0x01 turns that
                // into 1.
                progressFlags[i] = (packed >> 7 & 0x01) == 1;
                progressValues[i] = packed & 0x7F;
            }
            savedIndex = dis.readByte() - 1;
            savedPosition = dis.readByte();
            savedPair[0] = dis.readByte();
            savedPair[1] = dis.readByte();

            byte bulletCount = dis.readByte();
            for (int i = 0; i < bulletCount; i++) {
                byte slot = dis.readByte();
                // The slot byte must be 0 to 2. Slots not listed keep their current active state.
                slotActive[slot] = true;
                slotStartTimes[slot] = dis.readLong();
                slotEndTimes[slot] = dis.readLong();
            }

            for (int i = 0; i < itemUses.length; i++) {
                itemUses[i] = dis.readByte();
            }
        } catch (Exception ex) {
            // Ignore read errors
        }
    }

    private static void initSpriteSlots() {
        if (Actor.frameData == null) {
            return;
        }

        // Types are processed in this order. selectTable runs before each switch.
        int[] tileTypes = new int[] {0, 6, 1, 5, 4, 2};

        for (int t = 0; t < tileTypes.length; t++) {
            byte[] slotOrder = new byte[] {0, 0, 0, 0};

            boolean dualWay = false;
            int tileType = tileTypes[t];
            selectTable((byte) tileType);
            switch (tileType) {
                case 0:
                    slotOrder[0] = 3;
                    slotOrder[1] = 1;
                    slotOrder[2] = 2;
                    break;
                case 1:
                    slotOrder[0] = 3;
                    slotOrder[1] = 1;
                    slotOrder[2] = 2;
                    break;
                case 2:
                    slotOrder[2] = 1;
                    slotOrder[0] = 2;
                    break;
                case 4:
                    slotOrder[0] = 3;
                    dualWay = true;
                    break;
                case 5:
                    slotOrder[2] = 6;
                    break;
                case 6:
                    slotOrder[2] = 2;
                    break;
                default: // other types are skipped
                    continue;
            }

            if (activePieces == null || slotCounts == null) {
                continue;
            }

            for (int i = 0; i < slotCounts[tileType]; i++) {
                if (activePieces[i] == null) {
                    continue;
                }

                if (!dualWay) {
                    short sprite = activeData[i][activeState];
                    if (sprite <= 12 || sprite >= 100) {
                        continue;
                    }
                    encodeSprite(sprite, slotOrder, activeData[i], activePieces[i], false);
                } else {
                    // Type 4 reads its parameters from the shared frame tables at that type's
                    // group offset rather than from activeData.
                    encodeSprite(i, slotOrder, Actor.frameParams[Actor.groupOffsets[tileType] + i], null, true);
                }
            }
        }
    }

    private static void encodeSprite(int sprite, byte[] slotOrder, short[] params, Actor actor, boolean isDualWay) {
        if (!isDualWay) {
            if (sprite <= 12 || sprite >= 100) {
                return;
            }
            int nibble0 = 0;
            if (actor.animation != null) {
                nibble0 |= actor.animation.getFrameIndex() & 0x7F;
            }
            // Each field is packed next to a set marker bit
            int packed = (0x80000000 | nibble0 | ((params[slotOrder[1]] & 0x1F) << 26 | 0x2000000 | ((params[slotOrder[2]] & 0x07) << 22 | 0x200000 | (params[slotOrder[0]] & 0x1FFF) << 8 | 0x80)));
            // Sprites 13 to 99 map to index sprite - 13.
            codeWords[sprite - 13] = packed;
        } else {
            groupCodes[sprite] = params[slotOrder[0]];
        }
    }

    private static short[] decodeSprite(int sprite, boolean isDualWay) {
        short[] params = null;
        if (!isDualWay) {
            if (sprite <= 12 || sprite >= 100) {
                return null;
            }
            params = new short[4];
            // Fields that are absent decode as -1.
            params[0] = params[1] = params[2] = params[3] = -1;
            int packed = codeWords[sprite - 13];
            if (packed != 0) {
                // The marker bits are set on every encoded word, so these two fields are read
                // whenever the word is nonzero.
                if ((packed >> 31 & 0x01) > 0) {
                    params[1] = (short) (packed >> 26 & 0x1F);
                }
                if ((packed >> 25 & 0x01) > 0) {
                    params[2] = (short) (packed >> 22 & 0x07);
                }
                // A stored 0 in the 13-bit field or in the frame bits reads back as -1, not 0.
                if ((packed >> 8 & 0x1FFF) > 0) {
                    params[0] = (short) (packed >> 8 & 0x1FFF);
                }
                if ((packed & 127) > 0) {
                    params[3] = (short) (packed & 127);
                }
            }
        } else if (groupCodes[sprite] > 0) {
            params = new short[1];
            params[0] = (short) groupCodes[sprite];
        }
        return params;
    }

    private static boolean applyTileEffect(Actor actor, Actor target) {
        short[] pieceData = getPieceData(target);
        int idx = encodeIndex(currentLevel, (byte) 4);
        short effectCode = 0;
        if (pieceData != null && idx >= 0) {
            effectCode = pieceData[idx];
        }

        int offset = actor.animation.getVariant();
        // Codes 32 to 35 collapse variants 1 and 2 to offset 1 and all others to 0. Codes of 36
        // and above ignore the variant.
        if (effectCode >= 32 && effectCode < 36) {
            if (offset == 2 || offset == 1) {
                offset = 1;
            } else {
                offset = 0;
            }
        } else if (effectCode >= 36) {
            offset = 0;
        }

        actor.syncSprite();
        actor.animation.resetFrame(effectCode + offset);
        actor.animation.start(false);
        // The return value reports whether the target had an effect code for this level.
        return effectCode != 0;
    }

    private static boolean setSpriteFrame(Actor actor, int direction, int frame) {
        // The frame index is direction * 4 + frame. For example, direction 2 with frame 1 gives 9.
        if (actor.animation.getFrameIndex() != (direction << 2) + frame) {
            actor.syncSprite();
            actor.animation.resetFrame((direction << 2) + frame);
            actor.setInput((byte) frame);
            actor.animation.resume();
            return true;
        }
        return false;
    }

    private static void computeVelocity(Actor actor, int tileX, int tileY, boolean isStartTile) {
        if (tileX == actor.tileX && tileY == actor.tileY) {
            actor.speedX = 0;
            actor.speedY = 0;
            return;
        }

        int targetX, targetY;
        if (isStartTile) {
            // Tiles are 22 pixels and 11 is the centre. Rows are flipped, so a larger tileY sits
            // higher on screen.
            targetX = tileX * 22 + 11;
            targetY = (mapHeight - tileY - 1) * 22 - 11;
        } else {
            targetX = tileX * 22 + actor.subX;
            targetY = (mapHeight - tileY - 1) * 22 - actor.subY;
        }

        int currentX = actor.tileX * 22 + actor.subX;
        int currentY = (mapHeight - actor.tileY - 1) * 22 - actor.subY;

        int dx = targetX - currentX;
        int dy = targetY - currentY;
        int distance = integerSqrt(dx * dx + dy * dy);
        // The speed vector has a length of about 25 in the direction of travel. For example, dx 66
        // and dy 0 give speedX 25. speedY is negated to return to tile orientation.
        int moveSpeed = 25;

        // Differing tiles put the target at least 22 pixels away on one axis when subX and subY
        // are reused, so distance is nonzero in that case.
        actor.speedX = (short) (dx * moveSpeed / distance);
        actor.speedY = (short) (dy * (-moveSpeed) / distance);
    }

    private static boolean alignSprite(Actor actor, byte targetX, byte targetY) {
        try {
            if (actor.tileX == targetX && actor.tileY == targetY) {
                if (actor.speedX == 0 && actor.speedY == 0) {
                    return true;
                }

                // The actor snaps to the tile centre only once it reaches or passes 11 along the
                // axis its variant moves on.
                switch (actor.animation.getVariant()) {
                    case 0:
                        if (actor.subX >= 11) {
                            actor.subX = actor.subY = 11;
                            return true;
                        }
                        break;
                    case 1:
                        if (actor.subX <= 11) {
                            actor.subX = actor.subY = 11;
                            return true;
                        }
                        break;
                    case 2:
                        if (actor.subY >= 11) {
                            actor.subX = actor.subY = 11;
                            return true;
                        }
                        break;
                    case 3:
                        if (actor.subY <= 11) {
                            actor.subX = actor.subY = 11;
                            return true;
                        }
                        break;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    private static int getDirection(Actor actor) {
        if (actor.speedX == 0 && actor.speedY == 0) {
            return -1;
        }

        int length = integerSqrt(actor.speedX * actor.speedX + actor.speedY * actor.speedY);
        int normalizedX = actor.speedX * 1000 / length;
        int normalizedY = actor.speedY * 1000 / length;

        // 707 is about 1000 * cos 45 degrees. The vertical axis is tested first, so when both
        // components reach 707 the result is 2 or 3.
        if (normalizedY >= 707) {
            return 2;
        }
        if (normalizedY <= -707) {
            return 3;
        }
        if (normalizedX >= 707) {
            return 0;
        }
        if (normalizedX <= -707) {
            return 1;
        }

        return -1;
    }
}
