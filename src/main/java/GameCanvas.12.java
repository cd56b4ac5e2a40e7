import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int counter;
    private static int counterLimit;
    private static boolean paused;
    private static Image backgroundImage;
    private static byte columnCount;
    private static byte[] primaryBytes;
    private static byte[] secondaryBytes;
    private static byte[] tertiaryBytes;
    private static byte[] bufferBytes;
    private static int ascent;
    private static char[] textBuffer;
    private static int cursorX;
    private static int cursorY;
    private static Image[] images;
    private static int[] activeKeyMasks = null;
    private static int selection;
    private static int scrollY = 0;
    private static int listSize;
    private static int pageSize = 1;
    public static int screenWidth = 128;
    private static int screenHeight;
    private static int timer;
    private static Animation animation = null;
    private static boolean needsRefresh = true;
    private static int focusIndex = -1;
    private static Actor[] actors;
    private static Actor[] units;
    private static int menuState;
    private static boolean hasSave = false;
    private static int spriteSlotCount;
    private static int[] keyMasks = {1048640, 262160, 4194308, 16777472, 16384, 69664};
    private static short[][][] shapeTable = null;
    private static int blinkX = 0;
    private static int offsetX = 0;
    private static int[] headerValues;
    private static int[][] gridTable = {{16, 144, 0, -1, 146, 18}, {64, 128, -1, 66}};
    private static int currentTrack = -1;
    private static byte[][][][] stageData;
    private static byte[][] stageBorders;
    private static int stageIndex;
    private static int stepIndex;
    private static byte[][][][] eventData;
    private static byte[] mapBytes;
    private static int eventIndex;
    private static int[] eventProgress;
    private static boolean[] eventEnabled;
    private static boolean busy = false;
    private static boolean stopProcessing = false;
    private static byte[] scriptBytes = null;
    private static int scriptPos = 0;
    private static boolean commandFinished = false;
    private static int opcode = -1;
    private static byte[] ruleFlags = new byte[15];
    private static byte[][] ruleGrid = new byte[5][6];
    private static int nextState = -1;
    private static byte[] currentBorders = new byte[2];
    private static byte[] previousBorders = new byte[2];
    private static boolean[] timerRunning = new boolean[3];
    private static long[] timerValues = new long[3];
    private static byte[][] eventTable = null;
    private static byte eventCount;
    private static int slotIndex = 0;
    private static Actor[] activePieces = null;
    private static short[][] activeData = null;
    private static byte activeState = -1;
    private static int[] flagMasks = {262160, 1048640, 69664, 16384};
    private static int[] battleMenuIds;
    private static boolean skipCommand = false;
    private static int lastId = -1;
    private static int tileIndex = -1;
    private static int lastTileId = -1;
    private static byte[][][][] tileBlocks;
    private static int commandIndex = -1;
    private static int bonusTimer = 0;
    private static boolean commandRunning = false;
    private static byte[][][] currentBlocks;
    private static int blockIndex = -1;
    private static int blockCount;
    private static byte[][] blockCommands;
    private static int commandCount;
    private static boolean[] commandDone;
    private static int[] cellValues;
    private static Actor cameraTarget = null;
    private static short currentCommandId;
    private static boolean drawHeader = false;
    private static byte currentScene = 0;
    private static byte[] progressBytes;
    private static int[] codeWords = new int[50];
    private static int[] statValues = new int[14];
    private static int collectedCount = 0;
    private static int[] collectedKeys = null;
    private static Image endImage;
    private static int endX;
    private static int endY;
    private static int[] endKeyMasks = {69664};

    // Handles one script event; the arguments are the ids the event works on.
    private static boolean runEvent(short eventId, short[] args) {
        // Every branch removes ids before adding them, and calls startAction before recording.
        // Removed ids are recorded with key 1 and added ids with key 0. A trailing argument is
        // optional and, when present, starts an action.
        switch (eventId) {
            case 0:
                {
                    setKeyMasks(keyMasks);
                    pushValue(menuState);
                    if (screenWidth % 16 != 0) {
                        // Centres a whole number of 16-pixel columns on a screen whose width isn't
                        // a multiple of 16. The shift binds after the addition, so this is ((w /
                        // 16) + 1) * 16, the next multiple of 16. For w = 120 that is 128, the
                        // overflow is 8 and the offset is -4, so the extra column hangs 4 pixels
                        // off each edge.
                        offsetX = -((screenWidth / 16 + 1 << 4) - screenWidth) / 2;
                    } else {
                        offsetX = 0;
                    }
                    int idx = 0;
                    // Sized for every slot, then trimmed below to the active ones found.
                    headerValues = new int[eventCount];
                    for (int i = 0; i < eventCount; i++) {
                        byte id = eventTable[i][0];
                        int index = indexOfId(id);
                        boolean active = isActive(index);
                        int frame = eventProgress[index];
                        if (active) {
                            // Reads the second short of the frame's 4-byte header, filled in by
                            // loadResources.
                            short data = readShortAt(eventData[index][frame][0], 2);
                            headerValues[idx++] = data;
                        }
                    }
                    int[] indicies = new int[idx];
                    System.arraycopy(headerValues, 0, indicies, 0, indicies.length);
                    headerValues = indicies;
                    menuState = 12;
                    break;
                }
            case 1:
                startAction(args[0]);
                break;
            case 2:
                blinkX = args[0];
                break;
            case 3:
                removeFromHistory(args[0]);
                removeFromHistory(args[1]);
                addToHistory(args[2]);
                if (args.length >= 4) {
                    startAction(args[3]);
                }
                recordKey((short) 1, args[0]);
                recordKey((short) 1, args[1]);
                recordKey((short) 0, args[2]);
                break;
            case 4:
                removeFromHistory(args[0]);
                addToHistory(args[1]);
                if (args.length >= 3) {
                    startAction(args[2]);
                }
                recordKey((short) 1, args[0]);
                recordKey((short) 0, args[1]);
                break;
            case 5:
                addToHistory(args[0]);
                if (args.length >= 2) {
                    startAction(args[1]);
                }
                recordKey((short) 0, args[0]);
                break;
            case 6:
                removeFromHistory(args[0]);
                addToHistory(args[1]);
                if (args.length >= 3) {
                    startAction(args[2]);
                }
                recordKey((short) 1, args[0]);
                recordKey((short) 0, args[1]);
                break;
            case 7:
                removeFromHistory(args[0]);
                addToHistory(args[1]);
                addToHistory(args[2]);
                if (args.length >= 4) {
                    startAction(args[3]);
                }
                recordKey((short) 1, args[0]);
                recordKey((short) 0, args[1]);
                recordKey((short) 0, args[2]);
                break;
            case 8:
                addToHistory(args[0]);
                if (args.length >= 2) {
                    startAction(args[1]);
                }
                recordKey((short) 0, args[0]);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Clears command tracking so that the next instance id counts as new.
     */
    private static void resetState() {
        lastId = -1;
        lastTileId = -1;
        commandIndex = -1;
        currentCommandId = -1;
        commandRunning = false;
        slotIndex = 0;
        needsRefresh = true;
        resetGame();
    }

    // Loads the stage list ("z9") and the event scripts ("z10").
    private static void loadResources() {
        resetState();
        try {
            DataInputStream ds = openResource("z9");
            byte[][][][] data = null;
            // Layout of z9: a stage count, then for each stage a step count, left border and top
            // border. Each step has an unused byte and short, then two length-prefixed byte
            // arrays.
            data = new byte[ds.readUnsignedByte()][][][];
            stageBorders = new byte[data.length][];
            for (int i = 0; i < data.length; i++) {
                int bodies = ds.readUnsignedByte();
                int borderLeft = ds.readUnsignedByte();
                int borderTop = ds.readUnsignedByte();
                data[i] = new byte[bodies][][];
                stageBorders[i] = new byte[2];
                // Borders are read left then top but stored as [top, left].
                stageBorders[i][0] = (byte) borderTop;
                stageBorders[i][1] = (byte) borderLeft;
                for (int m = 0; m < data[i].length; m++) {
                    data[i][m] = new byte[2][];
                    ds.readUnsignedByte();
                    ds.readShort();
                    int size = ds.readUnsignedByte();
                    data[i][m][0] = new byte[size];
                    for (int n = 0; n < size; n++) {
                        int mark = ds.readUnsignedByte();
                        data[i][m][0][n] = (byte) mark;
                    }
                    size = ds.readUnsignedByte();
                    data[i][m][1] = new byte[size];
                    for (int n = 0; n < size; n++) {
                        int mark = ds.readUnsignedByte();
                        data[i][m][1][n] = (byte) mark;
                    }
                }
            }
            stageData = data;
            data = null;
            ds.close();
            ds = null;
            // Frees the first table's stream before the second load allocates.
            System.gc();
            ds = openResource("z10");
            data = new byte[ds.readUnsignedByte()][][][];
            eventProgress = new int[data.length];
            eventEnabled = new boolean[data.length];
            // Stored as (index, id) pairs. indexOfId maps an id to an index and isActive maps
            // back.
            mapBytes = new byte[data.length << 1];
            for (int i = 0; i < data.length; i++) {
                ds.readShort();
                int index = ds.readUnsignedByte();
                mapBytes[(i << 1)] = (byte) i;
                mapBytes[(i << 1) + 1] = (byte) index;
                data[i] = new byte[ds.readUnsignedByte()][][];
                for (int m = 0; m < data[i].length; m++) {
                    // Eight slots per frame, of which only 0 to 5 are filled. Slot 1 is the main
                    // script, slot 2 runs when condition set 0 fires and slot 3 when set 1 fires.
                    data[i][m] = new byte[8][];
                    data[i][m][0] = new byte[4];
                    writeShort(data[i][m][0], 0, ds.readShort());
                    writeShort(data[i][m][0], 2, ds.readShort());
                    data[i][m][1] = readByteArray(ds);
                    data[i][m][2] = readByteArray(ds);
                    data[i][m][3] = readByteArray(ds);
                    data[i][m][4] = readByteArray(ds);
                    data[i][m][5] = readByteArray(ds);
                }
            }
            eventData = data;
            data = null;
            ds.close();
            ds = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    // Runs the stage script state machine until it has to wait or the game state is no longer 1.
    private static void advanceState(long l) {
        if (currentTrack == 6) {
            for (int i = 0; i < 3; i++) {
                // Timers gain elapsed time only while waiting in track 6. Time spent running
                // scripts or on other screens isn't counted.
                if (timerRunning[i]) {
                    timerValues[i] += l;
                }
            }
        }
        stopProcessing = false;
        while (!stopProcessing) {
            // Same value it already had.
            stopProcessing = false;
            switch (currentTrack) {
                case 0:
                    {
                        boolean s;
                        // Steps advance within a stage first, then to the next stage's first step.
                        // Once past the last step of the last stage, the ending screen is shown.
                        if (stepIndex < stageData[stageIndex].length - 1) {
                            stepIndex++;
                            s = true;
                        } else if (stageIndex < stageData.length - 1) {
                            stageIndex++;
                            stepIndex = 0;
                            s = true;
                        } else {
                            releaseStage();
                            try {
                                // This compares references, so the masks are only reset when a
                                // different array is active.
                                if (activeKeyMasks != endKeyMasks) {
                                    setKeyMasks(endKeyMasks);
                                }
                                if (endImage == null) {
                                    endImage = Image.createImage("/y21");
                                }
                                // focusIndex must point at a unit here. Failures in this block,
                                // image loading included, are swallowed, so the sound and menu 37
                                // still follow.
                                units[focusIndex].animation.resetFrame(12);
                                units[focusIndex].animation.resume();
                                endX = 0;
                                endY = 77;
                            } catch (Exception e) {
                            }
                            playSound(32771, 1);
                            menuState = 37;
                            s = false;
                        }
                        if (s) {
                            int id = stageIndex;
                            // The outgoing borders are kept before the new stage's borders replace
                            // them.
                            previousBorders[0] = currentBorders[0];
                            previousBorders[1] = currentBorders[1];
                            currentBorders = stageBorders[id];
                            byte[] ids = stageData[stageIndex][stepIndex][1];
                            clearSlots();
                            for (byte u = 0; u < ids.length; u++) {
                                int index = indexOfId(ids[u]);
                                eventEnabled[index] = true;
                                // Slots fill in order, with -1 marking a free one. An id listed
                                // twice in a step gets a count of 2 and must fire twice. When
                                // every slot is taken, the id gets no slot, but it is still
                                // enabled.
                                for (byte v = 0; v < eventTable.length; v++) {
                                    if (eventTable[v][0] == ids[u]) {
                                        eventTable[v][1]++;
                                        break;
                                    } else if (eventTable[v][0] == -1) {
                                        eventTable[v][0] = ids[u];
                                        eventTable[v][1] = 1;
                                        eventCount++;
                                        break;
                                    }
                                }
                            }
                            collectedCount = 0;
                            collectedKeys = new int[eventCount];
                            // Byte 0 of the step's first array is the scene. The second array
                            // lists the event ids for the step.
                            currentScene = stageData[stageIndex][stepIndex][0][0];
                            menuState = 10;
                            busy = false;
                            initSpriteSlots();
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                // Record 0 is written in a fixed order: 50 code words, then 14
                                // stat values (256 bytes together), then progressBytes, then
                                // saveState. Reading it back must keep that order. hasSave is only
                                // set when every write succeeds.
                                for (int u = 0; u < codeWords.length; u++) {
                                    dataOutputStream.writeInt(codeWords[u]);
                                }
                                for (int u = 0; u < statValues.length; u++) {
                                    dataOutputStream.writeInt(statValues[u]);
                                }
                                for (int u = 0; u < progressBytes.length; u++) {
                                    dataOutputStream.writeByte(progressBytes[u]);
                                }
                                saveState(dataOutputStream);
                                writeRecord(0, byteArrayOutputStream);
                                dataOutputStream.close();
                                dataOutputStream = null;
                                byteArrayOutputStream.close();
                                byteArrayOutputStream = null;
                                hasSave = true;
                            } catch (Exception e) {
                            }
                            // After setup, each slot's main script runs before conditions are
                            // checked.
                            currentTrack = 8;
                        }
                        break;
                    }
                case 1:
                    setScript(eventData[eventIndex][eventProgress[eventIndex]][1]);
                    nextState = 0;
                    currentTrack = 4;
                // Track 1 falls through on purpose. It loads the event's main script and starts
                // running it in the same pass.
                case 4:
                    {
                        boolean s;
                        if (scriptBytes == null) {
                            s = true;
                        } else if (scriptPos >= scriptBytes.length) {
                            scriptBytes = null;
                            s = true;
                        } else {
                            // The opcode is only read again once the previous command has
                            // finished, so a command that waits is repeated with the same opcode.
                            // An unknown opcode leaves commandFinished true and is skipped.
                            if (commandFinished) {
                                opcode = scriptBytes[scriptPos + 1];
                            }
                            switch (opcode) {
                                case 0:
                                    {
                                        short instance = readShortAt(scriptBytes, scriptPos + 2);
                                        if (lastId != instance) {
                                            lastId = instance;
                                            tileIndex = findTileIndex(lastId);
                                            currentBlocks = tileBlocks[tileIndex];
                                            blockIndex = 0;
                                            blockCount = currentBlocks.length;
                                            commandDone = new boolean[commandCount = (blockCommands = tileBlocks[tileIndex][blockIndex]).length];
                                            cellValues = new int[10];
                                            bonusTimer = 0;
                                            battleMenuIds = activeKeyMasks;
                                            setKeyMasks(flagMasks);
                                            cameraTarget = units[focusIndex];
                                            menuState = 9;
                                            // A new instance switches to the flag key masks and
                                            // menu 9, and keeps the previous masks in
                                            // battleMenuIds. The command stays unfinished until
                                            // skipCommand is set. That clears lastId, so the same
                                            // instance can start again later.
                                            drawHeader = true;
                                        }
                                        // skipCommand is consumed here, so it finishes only one
                                        // waiting command.
                                        if (skipCommand) {
                                            skipCommand = false;
                                            lastId = -1;
                                            commandFinished = true;
                                        } else {
                                            commandFinished = false;
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        short b = readShortAt(scriptBytes, scriptPos + 2);
                                        // History takes the low byte of the id, while the full id
                                        // is recorded.
                                        if (addToHistory(b & 0xff)) {
                                            recordKey((short) 0, b);
                                            showScreen(4, -1);
                                        }
                                        commandFinished = true;
                                        break;
                                    }
                                case 3:
                                    {
                                        short spriteKey = readShortAt(scriptBytes, scriptPos + 2);
                                        short newValue = readShortAt(scriptBytes, scriptPos + 4);
                                        // The high byte selects the sprite group and the low byte
                                        // the index within it. Only group 4 is acted on, and other
                                        // groups are ignored.
                                        int index = spriteKey & 0xff;
                                        int kind = (spriteKey >> 8) & 0xff;
                                        byte[] params = {0, 0, 0, 0};
                                        if (kind == 4) {
                                            Actor.frameParams[Actor.groupOffsets[kind] + index][3] = newValue;
                                            params[0] = (byte) 3;
                                            encodeSprite(index, params, Actor.frameParams[Actor.groupOffsets[kind] + index], null, true);
                                        }
                                        commandFinished = true;
                                        break;
                                    }
                                case 4:
                                    {
                                        short actionId = readShortAt(scriptBytes, scriptPos + 2);
                                        // Operand layout is short id at +2, type byte at +4, short
                                        // arg at +5 and short target at +7. The command waits
                                        // until applyAction returns true.
                                        byte actionType = scriptBytes[scriptPos + 4];
                                        short arg = readShortAt(scriptBytes, scriptPos + 5);
                                        short target = readShortAt(scriptBytes, scriptPos + 7);
                                        commandFinished = applyAction(actionId, target, actionType, arg);
                                        break;
                                    }
                                case 7:
                                    {
                                        short id = readShortAt(scriptBytes, scriptPos + 2);
                                        if (removeFromHistory(id)) {
                                            recordKey((short) 1, id);
                                            showScreen(4, -1);
                                        }
                                        commandFinished = true;
                                        break;
                                    }
                                case 8:
                                    {
                                        short scene = (short) scriptBytes[scriptPos + 2];
                                        byte posX = scriptBytes[scriptPos + 3];
                                        byte posY = scriptBytes[scriptPos + 4];
                                        // Changing scene sets menu 10 and leaves the command
                                        // unfinished. On the next pass the scene matches and the
                                        // unit is placed.
                                        if (scene != currentScene) {
                                            currentScene = (byte) scene;
                                            menuState = 10;
                                            commandFinished = false;
                                        } else {
                                            units[focusIndex].setPosition(posX, posY);
                                            commandFinished = true;
                                        }
                                        break;
                                    }
                                case 12:
                                    {
                                        byte action = scriptBytes[scriptPos + 2];
                                        byte timerId = scriptBytes[scriptPos + 3];
                                        switch (action) {
                                            case 0:
                                                // Starting a timer always zeroes it first. timerId
                                                // indexes the three-entry timer arrays.
                                                timerValues[timerId] = 0;
                                                timerRunning[timerId] = true;
                                                break;
                                            case 1:
                                                stopTimer(timerId);
                                                break;
                                            default:
                                                break;
                                        }
                                        commandFinished = true;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (commandFinished) {
                                // Each command starts with a length byte giving how many bytes
                                // follow it, with the opcode next and operands after that. For a
                                // command [3, 7, hi, lo], the position moves on by 4 to the next
                                // length byte. An unfinished command keeps its position, so it
                                // runs again on the next pass.
                                scriptPos += scriptBytes[scriptPos] + 1;
                            }
                            s = false;
                        }
                        if (s) {
                            // After a script ends, nextState picks the track to resume. 0 waits
                            // for conditions (6), 2 advances the event (7) and 3 runs the next
                            // slot's script (8).
                            switch (nextState) {
                                case 0:
                                    currentTrack = 6;
                                    break;
                                case 2:
                                    currentTrack = 7;
                                    break;
                                case 3:
                                    currentTrack = 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 2:
                    setScript(eventData[eventIndex][eventProgress[eventIndex]][3]);
                    nextState = 1;
                    currentTrack = 4;
                    break;
                case 3:
                    setScript(eventData[eventIndex][eventProgress[eventIndex]][2]);
                    nextState = 2;
                    currentTrack = 4;
                    break;
                case 5:
                    ruleFlags = new byte[15];
                    ruleGrid = new byte[5][6];
                    resetRules();
                    currentTrack = 6;
                    break;
                case 6:
                    {
                        int total = 0;
                        for (int i = 0; i < eventCount; i++) {
                            total += eventTable[i][1];
                        }
                        // With no counts left, the step is complete and track 0 moves on.
                        if (total <= 0) {
                            currentTrack = 0;
                            break;
                        }
                        // While events still have remaining counts, this state waits. The loop
                        // ends after this pass even when a condition fires. The chosen track then
                        // runs on the next call.
                        stopProcessing = true;
                        for (int i = 0; i < eventCount; i++) {
                            if (eventTable[i][1] > 0) {
                                eventIndex = indexOfId(eventTable[i][0]);
                                // Condition set 1 is tested before set 0. Only a set-0 match uses
                                // up one of the event's counts.
                                if (checkConditions(1)) {
                                    currentTrack = 2;
                                    break;
                                } else if (checkConditions(0)) {
                                    eventTable[i][1]--;
                                    currentTrack = 3;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                case 7:
                    // The event moves to its next frame, or is disabled after its last one.
                    if (eventProgress[eventIndex] < eventData[eventIndex].length - 1) {
                        eventProgress[eventIndex]++;
                    } else {
                        eventEnabled[eventIndex] = false;
                    }
                    currentTrack = 9;
                    break;
                case 8:
                    {
                        boolean s;
                        if (slotIndex >= eventCount) {
                            slotIndex = 0;
                            s = true;
                        } else {
                            // Each slot's main script runs in turn, and track 4 returns here
                            // through nextState 3. When all slots are done, slotIndex is reset and
                            // the rules are rebuilt.
                            eventIndex = indexOfId(eventTable[slotIndex][0]);
                            int frame = eventProgress[eventIndex];
                            setScript(eventData[eventIndex][frame][1]);
                            slotIndex++;
                            s = false;
                        }
                        if (s) {
                            currentTrack = 5;
                            break;
                        }
                        nextState = 3;
                        currentTrack = 4;
                        break;
                    }
                case 9:
                    resetRules();
                    currentTrack = 10;
                    break;
                case 10:
                    // The event's main script runs again only while it still has counts left.
                    if (isActive(eventIndex)) {
                        currentTrack = 1;
                        break;
                    }
                    currentTrack = 6;
                    break;
                case 11:
                    {
                        byte[] data = stageData[stageIndex][stepIndex][0];
                        if (currentScene != data[0]) {
                            currentScene = data[0];
                            menuState = 10;
                            break;
                        }
                        currentTrack = 4;
                        break;
                    }
                default:
                    break;
            }
            // Any menu state other than 1 hands control to another screen. The loop stops and busy
            // stays set, and the tracks resume on a later call.
            if (menuState != 1) {
                stopProcessing = true;
                busy = true;
                continue;
            }
            busy = false;
        }
    }

    private static void clearSlots() {
        eventCount = 0;
        // Assumes eventTable has at least five rows.
        for (byte i = 0; i < 5; i++) {
            eventTable[i][0] = -1;
            eventTable[i][1] = -1;
        }
    }

    /**
     * True only if the event's id holds a slot with a count above zero. An unmapped index finds no
     * slot.
     */
    private static boolean isActive(int index) {
        byte actualId = -1;
        for (int i = 0; i < mapBytes.length / 2; i++) {
            if (mapBytes[(i << 1)] == index) {
                actualId = mapBytes[(i << 1) + 1];
                break;
            }
        }
        for (int i = 0; i < eventCount; i++) {
            if (eventTable[i][0] == actualId) {
                if (eventTable[i][1] > 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static Actor findSprite(short kind, short state) {
        int group = (kind >> 8) & 0xff;
        int id = kind & 0xff;
        selectTable((byte) group);
        if (activePieces != null) {
            for (int i = 0; i < activePieces.length; i++) {
                if (activePieces[i] != null && activePieces[i].getVariant() == id) {
                    // With state 0 or no state column chosen, the first piece of the variant wins.
                    // Otherwise the piece's state value must match as well.
                    if (state != 0 && activeState != -1) {
                        if (activeData != null && activeData[i][activeState] == state) {
                            return activePieces[i];
                        }
                    } else {
                        return activePieces[i];
                    }
                }
            }
        }
        // Clears the selection when nothing matches, so callers must select again.
        activePieces = null;
        activeData = null;
        activeState = -1;
        return null;
    }

    private static void setScript(byte[] script) {
        // Marked finished so the first command's opcode gets read. A script of one byte or less
        // counts as empty, and reading starts past byte 0.
        commandFinished = true;
        if (script.length > 1) {
            scriptBytes = script;
            scriptPos = 1;
        } else {
            scriptBytes = null;
        }
    }

    private static int indexOfId(int id) {
        for (int i = 0; i < mapBytes.length / 2; i++) {
            if (mapBytes[(i << 1) + 1] == id) {
                return i;
            }
        }
        // Returns -1 when the id was never loaded.
        return -1;
    }
}
