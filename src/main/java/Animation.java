/*
 * Plays frame-based sprite animations. load parses a numbered resource once into static
 * per-sequence tables: the header, the part rectangles and the frame records. It then fills images
 * through a static cache shared by all instances and returns a pooled instance placed on frame
 * record 0. update moves through the current record's steps by elapsed time scaled by speed, and
 * paint draws the visible layers of the current step with Graphics.drawRegion. The flags word ties
 * them together: paint sets the drawn bit that update and checkCollision read, and the start,
 * pause and hide methods switch other bits. release must be called to return the instance and drop
 * its cache reference.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation extends Node {
    /**
     * The pool is built with a prototype instance, and constructing it runs the constructor's
     * first-time allocation. The static tables below have no initializers, so the arrays it
     * allocates are kept.
     */
    private static Ring pool = new Ring(new Animation(), 10, 10);
    /**
     * Indexed by sequence and then record. Bytes 0-1 are signed draw offsets and 2-3 are unsigned
     * width and height. Byte 4 is the layer count h and byte 5 the step count. Then come h layer
     * group flags, then each step as one duration byte followed by h groups of part id, x, y and
     * transform index.
     */
    private static byte[][][] frameData;
    private static byte[][][] frameCache;
    private int sequenceIndex;
    /**
     * x, y, width and height; paint sets x and y only when the frame lies on screen.
     */
    private short[] bounds = new short[4];
    private int frameIndex;
    private int currentFrame;
    private int elapsed;
    private int variant;
    /**
     * Bits: 0x1 drawn at last paint, 0x4 playing, 0x8 stop at the next end, 0x20 advance even when
     * not drawn, 0x40 end a stopping run on the last step, 0x80 hidden, 0x100 drop leftover time
     * at each step.
     */
    private int flags;
    public byte[] currentFrameData;
    /**
     * Byte index, inside currentFrameData, of the current step's duration byte.
     */
    private int frameOffset;
    /**
     * Slot in the static image cache this instance holds a reference on, or -1 for none.
     */
    private int cacheSlot;
    private Image[] images;
    private static short[] screenBounds;
    /**
     * There are 128 slots, 8 per sequence for the 16 sequences. A key of -1 marks a free slot, and
     * the byte counts track how many live instances use each slot.
     */
    private static Image[][] imageCache;
    private static long[] cacheKeys;
    private static byte[] cacheRefCounts;
    public boolean atBoundary;
    /**
     * While nonzero, update blinks the hidden bit. A positive value counts down to unhiding, and a
     * negative one blinks with no end.
     */
    private int durationLeft;
    private int autoElapsed;
    /**
     * Time scale: 100 plays steps at the stored timing and 200 at twice the rate. A negative value
     * plays backward.
     */
    private int speed;
    private int lastFrame;
    /**
     * Per sequence: [0] sizes the part table, [1] bounds the default group list and sizes
     * activeFlags, [2] is the image count and [3] the count of leading images shared across keys.
     * From [4] on comes the group id of each image.
     */
    private static short[][] sequenceTable;
    private static short[][] partTable;
    /**
     * Turns the stored transform index from mapTransform into the Sprite transform constant that
     * drawRegion takes.
     */
    private static int[] transforms = new int[]{
        0,
        1,
        2,
        5,
        3,
        6,
        4,
        7
    };
    /**
     * Layer indices of the current record that paint draws, chosen from the layer flags and
     * activeFlags.
     */
    private byte[] visibleParts;
    private byte activeCount;
    private byte[] activeFlags;

    /**
     * Only the first construction allocates the shared tables. The free marker -1 is needed
     * because 0 is a valid key.
     */
    protected Animation() {
        if (frameCache == null) {
            frameCache = new byte[16][][];
            frameData = new byte[16][][];
            sequenceTable = new short[16][];
            partTable = new short[16][];
            imageCache = new Image[128][];
            cacheKeys = new long[128];
            for (int i = 0; i < 128; i++) {
                cacheKeys[i] = -1;
            }
            cacheRefCounts = new byte[128];
        }
    }

    /**
     * Factory the pool uses; the caller reinitialises the new instance through load.
     */
    public final Node createNew() {
        return new Animation();
    }

    private void updateSize() {
        bounds[2] = ((short)(currentFrameData[2] & 0xFF));
        bounds[3] = ((short)(currentFrameData[3] & 0xFF));
    }

    /**
     * Takes record frameIndex of the current sequence as currentFrameData and rebuilds
     * visibleParts. Example: layer flags {0, 3, 5} with active groups {3} give visibleParts {0,
     * 1}.
     */
    private void selectVisibleParts() {
        int frameIdx =  1 * frameIndex;
        currentFrameData = frameData[sequenceIndex][frameIdx];
        int count = 0;
        byte[] partIdxs = new byte[currentFrameData[4]];
        for (byte i = 0; i < currentFrameData[4]; i = (byte)(i + 1)) {
            if (currentFrameData[i + 6] == 0) {
                partIdxs[count++] = i;
            } else {
                for (int j = 0; j < activeCount; j++) {
                    if (currentFrameData[i + 6] == activeFlags[j]) {
                        partIdxs[count++] = i;
                        // Ends the scan after the first match so a layer is never added twice.
                        j = activeCount;
                    }
                }
            }
        }
        visibleParts = new byte[count];
        System.arraycopy(partIdxs, 0, visibleParts, 0, count);
    }

    /**
     * Picks a cache slot for key, fills images from the cache for the images whose group is
     * wanted, and passes them to GameCanvas.loadImages. The non-null results are written back to
     * the cache. Images below sharedCount always go to the sequence's first slot, and the rest go
     * to the keyed slot.
     */
    private void loadImages(byte[] parts, long key) {
        byte seq = (byte)sequenceIndex;
        short imageCount = sequenceTable[seq][2];
        short sharedCount = sequenceTable[seq][3];
        images = null;
        images = new Image[imageCount];
        long cacheKey = key;
        byte seqSlot = seq;
        int foundSlot;
        // Each sequence owns 8 cache slots: the first holds shared images, the rest are keyed variants
        if (cacheKey != -1) {
            // j remembers the first free keyed slot seen, so a new key takes the lowest free slot.
            int j = -1;
            int i = (seqSlot << 3) + 1;
            while (true) {
                // All seven keyed slots have been scanned without a match. The key claims the
                // first free one, or the result is -1 when all are taken, and then keyed images
                // are neither read from nor written to the cache.
                if (i >= (seqSlot + 1 << 3)) {
                    if (j != -1) {
                        cacheKeys[j] = cacheKey;
                    }
                    foundSlot = j;
                    break;
                }
                if (cacheKeys[i] == cacheKey) {
                    foundSlot = i;
                    break;
                }
                if ((j == -1) && (cacheKeys[i] == -1)) {
                    j = i;
                }
                i++;
            }
        } else {
            // With no key the shared slot itself is taken and reference-counted, so release can
            // clear it.
            foundSlot = seqSlot << 3;
        }
        int slot = foundSlot;
        this.cacheSlot = slot;
        if (slot != -1) {
            cacheRefCounts[slot]++;
            if (imageCache[slot] == null) {
                imageCache[slot] = new Image[imageCount];
            }
        }
        // The shared slot is always allocated, even when slot is -1 or a keyed slot.
        if (imageCache[(seq << 3)] == null) {
            imageCache[(seq << 3)] = new Image[imageCount];
        }
        short[] imageIds = new short[imageCount];
        short[][] imageInfo = new short[imageCount][2];
        for (int i2 = 0; i2 < imageCount; i2++) {
            imageIds[i2] = -1;
        }
        // No parts given means every group from 1 to sequenceTable[seq][1]-1. For example, a value
        // of 4 gives {1, 2, 3}.
        if (parts == null) {
            int n;
            parts = new byte[n = sequenceTable[seq][1] - 1];
            for (byte idx = 0; idx < n; idx++) {
                parts[idx] = ((byte)(idx + 1));
            }
        }
        for (short idx = 0; idx < imageCount; idx++) {
            // The extra pass with partPos == parts.length tests group 0, so images of group 0 are
            // always loaded whatever parts are asked for.
            for (int partPos = 0; partPos <= parts.length; partPos++) {
                byte partId = 0;
                if (partPos != parts.length) {
                    partId = parts[partPos];
                }
                if (sequenceTable[seq][(idx + 4)] == partId) {
                    // A non-negative id marks the image as wanted; the -1 entries left over tell
                    // the loader which to skip.
                    imageIds[idx] = idx;
                    imageInfo[idx][0] = idx;
                    imageInfo[idx][1] = 0;
                    if (idx < sharedCount) {
                        images[idx] = imageCache[(seq << 3)][idx];
                    } else if (slot != -1) {
                        images[idx] = imageCache[slot][idx];
                    }
                    // Stops the part search once the image's group has matched.
                    partPos = parts.length;
                }
            }
        }
        GameCanvas.loadImages(seq, images, imageIds, imageInfo, key);
        for (int i = 0; i < sharedCount; i++) {
            if (images[i] != null) {
                imageCache[(seq << 3)][i] = images[i];
            }
        }
        for (int i = sharedCount; (i < imageCount) && (slot != -1); i++) {
            if (images[i] != null) {
                imageCache[slot][i] = images[i];
            }
        }
    }

    /**
     * Turns the transform code stored in the file into an index for the transforms table. Any
     * unlisted code gives 0, which transforms maps to Sprite.TRANS_NONE. Example: code 8 gives 4,
     * and transforms[4] is 3.
     */
    private static byte mapTransform(int num) {
        switch (num) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 8:
                return 4;
            case 4:
                return 3;
            case 16:
                return 5;
            case 6:
                return 7;
            case 5:
                return 6;
        }
        return 0;
    }

    public static Animation create(int number) {
        return load(number, null, -1);
    }

    /**
     * Returns null for number -1, otherwise a pooled instance. The sequence is parsed only the
     * first time it is used, and the same defaultParts choose both the images loaded and the
     * active layer groups. number must be below 16, the size of the static tables.
     */
    public static Animation load(int number, byte[] defaultParts, long key) {
        // The clip rectangle is set once, from the screen size at the first load.
        if (screenBounds == null) {
            short[] initialBounds = new short[4];
            initialBounds[2] = ((short) GameCanvas.screenWidth);
            initialBounds[3] = ((short) GameCanvas.screenHeight);
            screenBounds = initialBounds;
        }
        if (number == -1) {
            return null;
        }
        Animation anim;
        (anim = (Animation)pool.take()).sequenceIndex = ((short)number);
        anim.frameIndex = 0;
        anim.currentFrame = 0;
        anim.frameOffset = 0;
        anim.elapsed = 0;
        anim.variant = 0;
        anim.flags = 0;
        anim.speed = 100;
        anim.durationLeft = 0;
        anim.autoElapsed = 0;
        anim.lastFrame = 0;
        if (frameData[number] == null) {
            int k = number;

            DataInputStream stream = null;
            try {
                if (false) {
                    throw new ClassNotFoundException();
                }
                stream = GameCanvas.openResource("s" + k + "");
            } catch (ClassNotFoundException e) {
            } catch (Exception e) {
            }
            try {
                // Five header bytes, read big-endian as DataInputStream does.
                int format = stream.readUnsignedByte();
                int groups = stream.readUnsignedByte();
                int length = stream.readUnsignedByte();
                int images = stream.readUnsignedByte();
                int sharedCount = stream.readUnsignedByte();
                sequenceTable[k] = new short[images + 4];
                sequenceTable[k][0] = ((short) groups);
                sequenceTable[k][1] = ((short) length);
                sequenceTable[k][2] = ((short) images);
                sequenceTable[k][3] = ((short) sharedCount);
                partTable[k] = new short[groups * 5];
                for (int i = 0; i < images; i++) {
                    int parts = stream.readUnsignedByte();
                    sequenceTable[k][(i + 4)] = ((short) stream.readUnsignedByte());

                    for (int p = 0; p < parts; p++) {
                        int partId = stream.readUnsignedByte();

                        int base = partId * 5;
                        // Each part record is 5 shorts at partId*5: owning image index, source x,
                        // source y, width and height. Part ids must be below the key count read
                        // above.
                        partTable[k][(base++)] = ((short) i);
                        for (int n = 1; n < 5; n++) {
                            partTable[k][(base++)] = stream.readShort();
                        }
                    }
                }
                // Number of frame records, each with its own header, layer flags and steps.
                int frame = stream.readUnsignedByte();
                frameData[k] = new byte[frame][];
                for (int frames = 0; frames < frame; frames++) {
                    byte[] header = new byte[6];
                    for (int n = 0; n < 4; n++) {
                        header[n] = stream.readByte();
                    }
                    int h = stream.readUnsignedByte();

                    byte[] partFlags = new byte[h];
                    for (int w = 0; w < h; w++) {
                        partFlags[w] = stream.readByte();
                    }
                    int frameCount = stream.readUnsignedByte();
                    header[4] = ((byte) h);
                    header[5] = ((byte) frameCount);

                    // Exactly 6 header bytes, h flags and, per step, one duration byte plus 4
                    // bytes per layer, as seekFrame assumes.
                    frameData[k][frames] = new byte[6 + h + frameCount * (1 + (h << 2))];

                    System.arraycopy(header, 0, frameData[k][frames], 0, 6);
                    System.arraycopy(partFlags, 0, frameData[k][frames], 6, h);
                    int pos = 6 + h;
                    int stride = 1 + (h << 2);
                    for (int i2 = 0; i2 < frameCount; i2++) {
                        // The duration is stored divided by 10 in one byte, so only the low eight
                        // bits of the quotient are kept. Example: 200 becomes 20, and update then
                        // waits 20 * 1000 units.
                        frameData[k][frames][(pos++)] = ((byte) (stream.readShort() / 10));
                        if (format != 1) {
                            for (int i4 = 1; i4 < stride; i4++) {
                                // In each 4-byte layer group, every fourth byte is the transform.
                                if (i4 % 4 == 0) {
                                    frameData[k][frames][(pos++)] = mapTransform(stream.readByte());
                                } else {
                                    frameData[k][frames][(pos++)] = stream.readByte();
                                }
                            }
                        } else {
                            // Format 1 stores the part index as a short
                            for (int n = 1; n < stride; n++) {
                                if (n % 4 == 1) {
                                    frameData[k][frames][(pos++)] = ((byte) stream.readShort());
                                } else if (n % 4 == 0) {
                                    frameData[k][frames][(pos++)] = mapTransform(stream.readByte());
                                } else {
                                    frameData[k][frames][(pos++)] = stream.readByte();
                                }
                            }
                        }
                    }
                }
                stream.close();
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
        // activeFlags must exist before setActiveParts, and setFrameIndex must run before
        // updateSize, which reads currentFrameData.
        anim.loadImages(defaultParts, key);

        anim.activeFlags = new byte[sequenceTable[number][1]];
        anim.setActiveParts(defaultParts);
        anim.setFrameIndex(0);
        anim.updateSize();
        return anim;
    }

    /**
     * Returns the instance to the pool and drops its cache reference. The last release of a slot
     * clears its images and frees its key for another.
     */
    public final void release() {
        pool.recycle(this);
        images = null;
        if (cacheSlot != -1) {
            cacheRefCounts[cacheSlot] -= 1;
            if (cacheRefCounts[cacheSlot] == 0) {
                imageCache[cacheSlot] = null;
                cacheKeys[cacheSlot] = -1;
            }
        }
    }

    /**
     * Returns whether anything visible changed. Time is scaled by |speed|, and a step ends once
     * the accumulated time exceeds its duration byte times 1000. Example: with speed 100, duration
     * byte 20, elapsed 19000 and deltaTime 16, elapsed reaches 20600, so the animation moves one
     * step and keeps 600.
     */
    public final boolean update(long deltaTime) {
        boolean updated = false;
        if (durationLeft != 0) {
            autoElapsed = ((int) (autoElapsed + deltaTime));
            // autoElapsed starts at 0, so any non-negative deltaTime toggles the hidden bit on
            // every call.
            if (autoElapsed >= 0) {
                flags ^= 0x80;
                autoElapsed = 0;
                updated = true;
            }
            if (durationLeft > 0) {
                durationLeft = ((int) (durationLeft - deltaTime));
                if (durationLeft <= 0) {
                    durationLeft = 0;
                    autoElapsed = 0;
                    setSuspended(false);
                    updated = true;
                }
            }
        }
        // When not playing, the blink above still runs but the call reports false.
        if ((flags & 0x4) == 0) {
            return false;
        }
        int speedAbs = Math.abs(speed);
        elapsed = ((int) (elapsed + deltaTime * speedAbs));
        // Time keeps adding up while a non-looping animation is off screen, and the while loop
        // below catches up on its next drawn update.
        if (((flags & 0x1) == 0) && ((flags & 0x20) == 0)) {
            return false;
        }
        int elapsedLimit = (currentFrameData[frameOffset] & 0xFF) * 1000;
        atBoundary = false;
        // Several steps can pass in one call. A step with duration 0 is passed over as long as any
        // time remains.
        while (elapsed > elapsedLimit) {
            atBoundary = false;
            updated = true;
            if (speed > 0) {
                currentFrame += 1;
                frameOffset += 1 + 4 * currentFrameData[4];
            } else {
                currentFrame -= 1;
                frameOffset -= 1 + 4 * currentFrameData[4];
            }
            elapsed -= elapsedLimit;
            if ((flags & 0x100) != 0) {
                elapsed = 0;
            }
            // Past either end: a run flagged 0x8 stops, clearing the playing and stop bits;
            // otherwise it wraps to the other end.
            if ((currentFrame > lastFrame) || (currentFrame < 0)) {
                atBoundary = true;
                if ((flags & 0x8) != 0) {
                    flags &= 0xFFFFFFF3;
                    elapsed = 0;
                    // Where the run ends: with 0x40 set and forward speed it stays on the last
                    // step, and without it, on the first. A negative speed swaps the two.
                    if ((((flags & 0x40) != 0 ? 1 : 0) ^ (speed < 0 ? 1 : 0)) != 0) {
                        seekFrame(lastFrame);
                    } else {
                        seekFrame(0);
                    }
                    return true;
                }
                if (speed < 0) {
                    seekFrame(lastFrame);
                } else {
                    seekFrame(0);
                }
            }
            elapsedLimit = (currentFrameData[frameOffset] & 0xFF) * 1000;
        }
        return updated;
    }

    /**
     * Hidden frames draw nothing. Off-screen frames leave the drawn bit clear, so update will not
     * advance them unless 0x20 is set. Part positions are relative to drawX and drawY, not to the
     * header offsets.
     */
    public final void paint(Graphics g, int drawX, int drawY) {
        short[] clip = screenBounds;
        byte[] data = currentFrameData;
        if ((flags & 0x80) != 0) {
            return;
        }
        bounds[2] = ((short) (data[2] & 0xFF));
        bounds[3] = ((short) (data[3] & 0xFF));
        int m = drawX + data[0];
        int n = drawY + data[1];
        flags &= 0xFFFFFFFE;
        flags &= 0xFFFFFFFD;
        // Culls against screenBounds; a frame that only touches an edge counts as off screen.
        if ((m + bounds[2] <= clip[0]) || (n + bounds[3] <= clip[1]) || (m >= clip[0] + clip[2]) || (n >= clip[1] + clip[3])) {
            return;
        }
        flags |= 0x1;
        bounds[0] = ((short) m);
        bounds[1] = ((short) n);
        for (int i = 0; i < visibleParts.length; i++) {
            // The +1 skips the step's duration byte.
            int pos = frameOffset + 4 * visibleParts[i] + 1;
            int partId;
            // Part id 255 marks a layer that is empty in this step.
            if ((partId = data[pos] & 0xFF) != 255) {
                int partX = drawX + data[(pos + 1)];
                int partY = drawY + data[(pos + 2)];
                byte transform = data[(pos + 3)];
                int base = partId * 5;
                short srcX = partTable[sequenceIndex][base + 1];
                short srcY = partTable[sequenceIndex][base + 2];
                short width = partTable[sequenceIndex][base + 3];
                short height = partTable[sequenceIndex][base + 4];
                Image image = images[partTable[sequenceIndex][base]];
                // 0x14 is Graphics.TOP | Graphics.LEFT.
                g.drawRegion(image, srcX, srcY, width, height, transforms[transform], partX, partY, 0x14);
            }
        }
    }

    public final void setSuspended(boolean suspended) {
        if (suspended) {
            flags |= 0x80;
        } else {
            flags &= 0xFFFFFF7F;
        }
    }

    /**
     * Returns 2 when the frame cannot be tested because it is hidden, flagged 0x2 or not drawn at
     * the last paint, 1 on overlap and 0 otherwise. Edges are inclusive: bounds at x 10 and width
     * 20 overlap a box at x 30.
     */
    public final int checkCollision(int x, int y, int width, int height) {
        if ((flags & 0x2) != 0) {
            return 2;
        }
        if ((flags & 0x80) != 0) {
            return 2;
        }
        if ((flags & 0x1) == 0) {
            return 2;
        }
        short[] rect;
        if (((rect = bounds)[0] <= x + width) && (rect[0] + rect[2] >= x) && (rect[1] <= y + height) && (rect[1] + rect[3] >= y)) {
            return 1;
        }
        return 0;
    }

    /**
     * The live array that paint updates, not a copy.
     */
    public final short[] getBounds() {
        return bounds;
    }

    public final boolean isVisible() {
        if (((flags & 0x1) != 0) && ((flags & 0x80) == 0)) {
            return true;
        }
        return false;
    }

    public final boolean isPlaying() {
        if ((flags & 0x4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The value is kept as a byte. The current record is picked again and rewound: to the last
     * step when playing backward, otherwise to the first.
     */
    public final void setVariant(int value) {
        variant = ((byte) value);
        selectVisibleParts();
        lastFrame = (currentFrameData[5] - 1);
        if ((speed < 0) && ((flags & 0x4) != 0)) {
            seekFrame(lastFrame);
        } else {
            seekFrame(0);
        }
        elapsed = 0;
    }

    /**
     * index must be below the record count of the sequence. Rewinds as setVariant does and clears
     * the time spent in the current step.
     */
    public final void setFrameIndex(int index) {
        frameIndex = ((byte) index);
        selectVisibleParts();
        lastFrame = (currentFrameData[5] - 1);
        if ((speed < 0) && ((flags & 0x4) != 0)) {
            seekFrame(lastFrame);
        } else {
            seekFrame(0);
        }
        elapsed = 0;
    }

    /**
     * Also copies the new record's width and height into bounds.
     */
    public final void resetFrame(int frameIndex) {
        setFrameIndex(frameIndex);
        updateSize();
    }

    /**
     * Makes a stopping run end on its last step when playing forward, as update's end check shows.
     */
    public final void setEnded() {
        flags |= 0x40;
    }

    /**
     * Always sets both playing and stop-at-end, so the run ends at the first boundary. loop only
     * adds 0x20, which keeps the animation advancing while off screen.
     */
    public final void start(boolean loop) {
        flags |= 0xC;
        if (loop) {
            flags |= 0x20;
        }
        if (speed < 0) {
            seekFrame(lastFrame);
        } else {
            seekFrame(0);
        }
        elapsed = 0;
    }

    public final void startLoop() {
        start(true);
    }

    /**
     * Plays without the stop bit, so update wraps at each end instead of stopping.
     */
    public final void resume() {
        flags |= 0x4;
        flags &= 0xFFFFFFF7;
        elapsed = 0;
        if (speed < 0) {
            seekFrame(lastFrame);
            return;
        }
        seekFrame(0);
    }

    public final void stop() {
        setPaused(true);
    }

    /**
     * Changes only the playing bit; the step and time reached are kept.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            flags &= 0xFFFFFFFB;
        } else {
            flags |= 0x4;
        }
    }

    /**
     * Steps in the current record.
     */
    public final int getFrameCount() {
        return lastFrame + 1;
    }

    public final int getFrameIndex() {
        return 1 *  frameIndex;
    }

    public final int getFrame() {
        return frameIndex;
    }

    public final int getVariant() {
        return variant;
    }

    /**
     * Jumping to the last step when reversing from step 0 makes backward play start at the end of
     * the record.
     */
    public final void setSpeed(int speed) {
        this.speed = speed;
        if ((speed < 0) && (currentFrame == 0)) {
            seekFrame(lastFrame);
        }
    }

    /**
     * Example with h = 2: the stride is 9, so step 3 starts at 6 + 2 + 27 = 35.
     */
    private void seekFrame(int frameIndex) {
        currentFrame = frameIndex;
        frameOffset = (6 + currentFrameData[4] + (1 + 4 * currentFrameData[4]) * currentFrame);
    }

    /**
     * A null parts list clears the active groups, so only layers flagged 0 stay visible. parts
     * must not be longer than activeFlags.
     */
    private void setActiveParts(byte[] parts) {
        if (parts == null) {
            activeCount = 0;
        } else {
            activeCount = ((byte) parts.length);
            for (int i = 0; i < activeCount; i++) {
                activeFlags[i] = parts[i];
            }
        }
        selectVisibleParts();
    }
}
