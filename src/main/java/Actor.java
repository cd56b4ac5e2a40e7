/*
 * Pooled game objects placed on a grid of 22-unit tiles, plus the static frame tables their
 * animations are built from. loadData fills the shared tables from a stream. create or
 * createSeeded then takes an Actor from the Ring pool, gives it a registry slot through obtain and
 * builds its Animation from one frame record. Each update advances the animation and turns speed
 * into whole sub-tile steps, which GameCanvas.tryMove accepts or blocks; reset returns the actor
 * to the pool.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Node {

    /**
     * Shared free list: 100 Actors are allocated up front and 50 more whenever it runs dry; the
     * Actor passed in is only the ring's sentinel and factory.
     */
    private static Ring pool = new Ring(new Actor(), 100, 50);
    /**
     * 1-based registry slot from obtain, or -1 when none was free; ActorRegistry.indexLinks[index
     * - 1] holds the actor's current 1-based position in the sorted table.
     */
    public short index;

    /**
     * Frame records from loadData, at most 24 in all; a record is picked by groupOffsets[type] +
     * variant.
     */
    public static byte[][] frameData;
    public static short[][] frameParams;
    public static short[] groupOffsets;

    private byte variant;
    private byte type;

    public byte tileX;
    public byte tileY;
    /**
     * Offsets inside the tile, 22 units per tile; normalizeOffsets keeps them in 0..21 by carrying
     * whole tiles into tileX and tileY.
     */
    public byte subX;
    public byte subY;

    public short facing;
    public byte depth = 0;

    /**
     * Milliseconds not yet turned into whole steps, kept between updates so slow speeds still
     * move.
     */
    private int accumX;
    private int accumY;
    public short speedX;
    public short speedY;

    /**
     * Bit 0 asks for the actor to be released once its animation reaches a boundary.
     */
    private int flags;
    private static ActorRegistry registry;
    public Animation animation;
    public byte[] path;
    public boolean blocked;
    public int blocker = -1;
    public short dataRow;
    public byte[] pathBuffer = new byte[51];

    protected Actor() {
        if (registry == null) {
            registry = new ActorRegistry();
        }
    }

    public final Node createNew() {
        return new Actor();
    }

    private void normalizeOffsets() {
        subX = wrapOffset(subX, 1, 0);
        subY = wrapOffset(subY, 0, 1);
    }

    /**
     * Offset 47 with stepX 1, for example, shifts two tiles right and returns 3.
     */
    private byte wrapOffset(int offset, int stepX, int stepY) {
        while (offset < 0) {
            offset += 22;
            shift(-stepX, -stepY);
        }
        while (offset >= 22) {
            offset -= 22;
            shift(stepX, stepY);
        }
        return (byte) offset;
    }

    private static Actor obtain() {
        Actor actor;
        actor = (Actor) pool.take();
        short slot = -1;
        short probe = -1;
        // find the first free registry slot; the stored index is 1-based, -1 when full
        for (;;) {
            if (slot != -1) {
                ActorRegistry.used[slot] = true;
                ActorRegistry.actors[slot] = actor;
                if (slot > ActorRegistry.maxIndex) {
                    ActorRegistry.maxIndex = slot;
                }
                short link = (short) (slot + 1);
                ActorRegistry.indexLinks[link - 1] = link;
                slot = link;
                break;
            }
            if (++probe == ActorRegistry.capacity) {
                slot = -1;
                break;
            }
            if (!ActorRegistry.used[probe]) {
                slot = probe;
            }
        }
        // With slots 0 and 1 taken, the actor lands in actors[2], indexLinks[2] becomes 3 and
        // index is 3. Path and blocking state are cleared here because reset does not touch them.
        actor.index = slot;
        actor.path = null;
        actor.blocked = false;
        actor.blocker = -1;
        actor.dataRow = -1;
        actor.pathBuffer = new byte[51];
        return actor;
    }

    /**
     * Leaves the registry slot as it is; type and variant become -1, meaning unset.
     */
    public final void reset(boolean justPositions) {
        if (animation != null) {
            animation.release();
            animation = null;
        }
        speedY = 0;
        speedX = 0;
        accumY = 0;
        accumX = 0;
        depth = 0;
        facing = 0;
        flags = 0;
        tileY = 0;
        tileX = 0;
        subY = 0;
        subX = 0;
        variant = -1;
        type = -1;
        pool.recycle(this);
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }

    public final void setActive(boolean active) {
        if (active) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Returns whether anything changed that needs repainting; blocked and blocker are cleared
     * first so they describe this tick only.
     */
    public final boolean update(long deltaMs) {
        blocker = -1;
        blocked = false;
        boolean moved = false;

        if (animation != null) {
            moved = animation.update(deltaMs);
            if (animation.atBoundary) {
                // Clearing bit 0 first makes the release one-shot, so later boundaries do nothing.
                if ((flags & 1) != 0) {
                    flags &= ~1;
                    GameCanvas.releaseActor(this);
                }
            }
        }

        if (speedX != 0 || speedY != 0) {
            short vx = speedX;
            short vy = speedY;
            // Only the time used by whole steps is subtracted. With speedX 30 and 50 ms: dx = 30 *
            // 50 / 1000 = 1, 1000 / 30 = 33 ms are consumed and 17 ms carry over.
            accumX += deltaMs;
            accumY += deltaMs;
            int dx = vx * accumX / 1000;
            int dy = vy * accumY / 1000;
            if (vx != 0) {
                accumX -= (short) (dx * 1000 / vx);
            } else {
                accumX = 0;
            }
            if (vy != 0) {
                accumY -= (short) (dy * 1000 / vy);
            } else {
                accumY = 0;
            }
            if (dx != 0 || dy != 0) {
                int result = GameCanvas.tryMove(this, dx, dy, true);
                // -1 means the move was accepted and is applied to the offsets here; otherwise
                // only a blocked flag raised during this update causes renormalizing.
                if (result == -1) {
                    subX += (byte) dx;
                    subY += (byte) dy;
                    normalizeOffsets();
                    syncSprite();
                } else if (blocked) {
                    blocked = false;
                    normalizeOffsets();
                    syncSprite();
                }
            }
            // A computed step counts as movement even when tryMove rejected it.
            if (dx != 0 || dy != 0) {
                moved = true;
            }
        }

        if (moved) {
            syncSprite();
        }
        return moved;
    }

    public final void paint(Graphics g, int screenX, int screenY) {
        if (animation != null) {
            animation.paint(g, screenX, screenY);
        }
    }

    /**
     * Stream layout: a group count byte, then per group a frame count byte and per frame two
     * shorts giving byte and short counts, followed by that many values. Any exception gives
     * false, including end of stream, where read() yields -1 and the array size goes negative;
     * tables read so far stay allocated.
     */
    public static boolean loadData(DataInputStream dis) {
        try {
            if (frameData != null || frameParams != null || groupOffsets != null) {
                unloadData();
            }
            // Room for 24 frames in total across all groups; more frames in the stream overflow
            // and, like a read failure, report false.
            frameData = new byte[24][];
            frameParams = new short[24][];
            int totalGroups;
            groupOffsets = new short[totalGroups = dis.read()];
            int currentOffset = 0;
            int frameIndex = 0;
            for (int i = 0; i < totalGroups; i++) {
                int framesInGroup = dis.read();
                groupOffsets[i] = (short) currentOffset;
                currentOffset += framesInGroup;
                for (int j = 0; j < framesInGroup; j++) {
                    short dataLen = dis.readShort();
                    short paramsLen = dis.readShort();
                    frameData[frameIndex] = new byte[dataLen];
                    frameParams[frameIndex] = new short[paramsLen];
                    int k;
                    k = 0;
                    while (k < dataLen) {
                        frameData[frameIndex][k++] = dis.readByte();
                    }
                    k = 0;
                    while (k < paramsLen) {
                        frameParams[frameIndex][k++] = dis.readShort();
                    }
                    frameIndex++;
                }
            }
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void unloadData() {
        if (frameData != null) {
            int i = 0;
            while (i < frameData.length) {
                frameData[i++] = null;
            }
            frameData = null;
        }
        if (frameParams != null) {
            int i = 0;
            while (i < frameParams.length) {
                frameParams[i++] = null;
            }
            frameParams = null;
        }
        if (groupOffsets != null) {
            groupOffsets = null;
        }
    }

    public final int getVariant() {
        return variant;
    }

    public final int getType() {
        return type;
    }

    /**
     * The stored row is one less than ty, so moveTo(5, 8) puts the actor on tile 5, 7. The tile
     * map is told only when a variant is set.
     */
    public final void moveTo(int tx, int ty) {
        ty -= 1;
        if (variant != -1) {
            GameCanvas.setTile(index, tileX, tileY, (byte) tx, (byte) ty);
        }
        tileX = (byte) tx;
        tileY = (byte) ty;
        syncSprite();
    }

    /**
     * subX always becomes 11, mid-tile, whatever dx is; dy 30 moves one tile down and leaves subY
     * 8. Re-sorting follows because the row may have changed.
     */
    public final void snapTo(int dx, int dy) {
        subX = (byte) (22 / 2);
        subY = (byte) dy;
        normalizeOffsets();
        syncSprite();
        ActorRegistry.sortActor(this);
    }

    public final void teleport(int tx, int ty, int ny) {
        moveTo(tx, ty);
        snapTo(11, ny);
    }

    /**
     * GameCanvas is told the old and new tile before the fields change; a zero step does nothing.
     */
    private void shift(int tx, int ty) {
        if (tx == 0 && ty == 0) {
            return;
        }
        if (variant != -1) {
            GameCanvas.setTile(index, tileX, tileY, (byte) (tileX + tx), (byte) (tileY + ty));
        }
        tileX += tx;
        tileY += ty;
        syncSprite();
    }

    public static Actor create(int typeId, int variantId, int tag) {
        Actor actor;
        actor = obtain();
        actor.variant = (byte) variantId;
        actor.type = (byte) typeId;
        // -1 selects the seed stored in the frame record.
        actor.loadAnimation(0, -1);
        return actor;
    }

    public static Actor createSeeded(int typeId, int variantId, long seed) {
        Actor actor;
        actor = obtain();
        actor.variant = (byte) variantId;
        // Seeded actors are always of type 4, whatever typeId is passed.
        actor.type = 4;
        actor.loadAnimation(0, seed);
        return actor;
    }

    public final void setFacing(byte newFacing) {
        facing = newFacing;
        if (animation != null) {
            animation.setVariant(newFacing);
        }
        syncSprite();
    }

    public final void resetAnimation() {
        if (animation != null) {
            animation.resetFrame(0);
            syncSprite();
        }
    }

    /**
     * Marks the animation's bounds as a region to repaint, only while it is visible.
     */
    public final void syncSprite() {
        if (animation != null) {
            if (animation.isVisible()) {
                short[] bounds;
                bounds = animation.getBounds();
                GameCanvas.addClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        }
    }

    /**
     * type and variant must be set first. Record layout: byte 0 goes to Animation.load, byte 1
     * counts frame lists, each list is a length byte plus entries, then a seed length byte and
     * seed bytes. For {m, 2, 3, a, b, a, 1, c, 2, s0, s1} the walk ends at i = 7, the seed length
     * sits at 8, and the first list gives unique indices {a, b}.
     */
    private void loadAnimation(int combatStyle, long fixedSeed) {
        byte[] groupData = frameData[groupOffsets[type] + variant];
        short totalFrames = 0;
        short firstListPos = 0;
        int read = 0;
        short listCountPos = 1 + 0;
        short i = listCountPos;
        while (read < groupData[listCountPos]) {
            short listLengthPos = (short) (i + 1);
            if (read == 0) {
                firstListPos = listLengthPos;
            }
            totalFrames += groupData[listLengthPos];
            i = (short) (listLengthPos + groupData[listLengthPos]);
            read++;
        }
        short seedLengthPos = (short) (i + 1);
        // Sized to the sum of all list lengths, enough for the first list alone.
        byte[] mediaIndices = new byte[totalFrames];
        short indexCount = 0;
        short idxPos = firstListPos;
        // collect the distinct media indices of the first frame list
        short entryCount = groupData[idxPos];
        read = 0;
        while (read < entryCount) {
            idxPos++;
            boolean dup = false;
            int scanPos = 0;
            while (scanPos < indexCount) {
                if (groupData[idxPos] == mediaIndices[scanPos]) {
                    dup = true;
                    break;
                }
                scanPos++;
            }
            if (!dup) {
                mediaIndices[indexCount++] = groupData[idxPos];
            }
            read++;
        }
        byte[] uniqueIndices = new byte[indexCount];
        System.arraycopy(mediaIndices, 0, uniqueIndices, 0, indexCount);
        byte[] rawSeed = new byte[groupData[seedLengthPos]];
        read = 0;
        while (read < groupData[seedLengthPos]) {
            rawSeed[read] = groupData[seedLengthPos + 1 + read];
            read++;
        }
        long seed = GameCanvas.decodeLong(rawSeed);
        if (fixedSeed != -1) {
            seed = fixedSeed;
        }
        if (animation != null) {
            animation.release();
        }
        animation = Animation.load(groupData[0], uniqueIndices, seed);
    }

    /**
     * Returns 2 when the other tile has both a greater column and a greater row, otherwise the
     * animation's answer for the rectangle, or 2 without an animation.
     */
    public final int checkCollision(int x, int y, int width, int height, int otherTileX, int otherTileY) {
        if (otherTileX > tileX && otherTileY > tileY) {
            return 2;
        }
        if (animation != null) {
            return animation.checkCollision(x, y, width, height);
        }
        return 2;
    }
}
