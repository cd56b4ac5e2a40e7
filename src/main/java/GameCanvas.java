import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    private static boolean exitRequested = false;

static private int     selectedIndex;
    static private int     frameCounter;
    static private int     frameCounter2;
    static private boolean paused;
    static private long    startTime;
    static private long    startTime2;

    static private long    animationTime;
    static private int     fillColor;
    static private byte    selectedItem;
    static private Image   backgroundImage;

    
    static private boolean gameOver;
    static private boolean animating;
    static private boolean dialogOpen2;
    static private int     lives;
    static private int     baseHealth;
   
    static private int     currentLevel2;
    static private byte    state;
    static private byte    cursorCol;
    static private int     cursorIndex;
    static private byte    difficulty;
    static private byte    columnCount;
    static private byte    columnCount2;
    static private byte    directionY;
    static private byte    cursorRow;
    static private byte    focusIndex2;

    
    static private String[] labels;
    static private String[] descriptions;
    static private String messageText;
    

    static private byte[][] cellData;
    private static byte[][] altCellData = null;
    static private boolean hasOption[];
    private static byte[] labelCodes;
    static private String[] textTable;
    private static byte[] animFrames;
    private static byte[] animDelays;
    private static boolean[] animLoop;
    private static byte[] altFrameX;
    private static byte[] altFrameY;
    private static boolean[] altFrameFlip;
    static private byte glyphCodes[];
    static private byte glyphWidths[];
    
    static private byte glyphOffsets[];
    static private byte glyphSrcX[];

    static private byte bufferBytes[];
    static private short glyphSpan[];

    static private byte compoundChar[];
    static private byte compoundDx[];
    static private byte compoundDy[];
    static private Image backgroundImage2;

       static private int ascent;
    static private int letterSpacing;

    private static byte[][] encodedCache = new byte[16][];
    private static int[] cachedWidth = new int[16];
    private static String[] cachedText = new String[16];

    private static char textBuffer[];

    private static int activeSound = -1;

    static private int     cursorX;
    static private int     cursorY;

    static private boolean extendedFormat;
    static private int     compoundCount;
    static private byte    difficulty2;
    static private int     lineHeight;
    static private long    elapsedUnits;

    static private int    counter;
    static private short   animFrame;
    static private short   animSpeed;
    static private boolean animating2;
    
    static private byte    blockMatrix[][];
    static private short   cacheKeys[];
    static private int     bitMask;
    
   
    static private byte[][] dialogText2;
 
    static private byte    actionState;
    static private short   flagTable[]     = new short[0x63];
    static private short   frameIndexes[][] = new short[10][];
    static private byte    actionTable     = 0;

    
    static private byte    frameTable[][];
    private static int[] levelStarts;
    private static boolean canRestore;
    private static boolean hasRetry;

    private static byte musicState = 0;
    private static int[] pendingSounds = null;
    private static boolean loopAllowed = true;
    private static boolean restartAllowed = true;
    private static boolean musicDisabled = false;
    private static int currentTrack2 = -1;
    private static Player musicPlayer;
    private static boolean looping = false;

    
    static private int     hudX;

    static private byte[][] spriteData;
    
    static private byte[][][] animationData;
    
    static private byte[][] keyedBlocks;
    private static byte alphaKey = (byte) -1;

    static private byte[] paletteRgb;

    static private byte[] alphaTable;

    private static byte[] imageOut;

    private static byte[] pixelBuffer;

    static private int     hudY;

    static private boolean loadingAssets;

    private static int chunkStart;

    static private int[] crcTable;
    /**
     * Bytes 16 to 19 and 20 to 23 hold the big-endian width and height and must be written before
     * use. The array ends after the 13 IHDR data bytes, without the IHDR CRC. Colour type 3
     * requires a PLTE chunk before the image data.
     */
    private static byte[] pngHeader = new byte[] {
            (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,  // PNG signature
            (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A,
            0x00, 0x00, 0x00, 0x0D,  // IHDR chunk length (13)
            (byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R',
            0x00, 0x00, 0x00, 0x00,  // width placeholder
            0x00, 0x00, 0x00, 0x00,  // height placeholder
            0x08,                    // bit depth 8
            0x03,                    // colour type 3 (indexed)
            0x00,                    // compression
            0x00,                    // filter
            0x00                     // interlace
    };

    /**
     * The last four bytes are the fixed CRC of an IEND chunk with no data.
     */
    private static byte[] pngFooterTemplate = new byte[] {
            0x00,0x00,0x00,0x00,                          // CRC placeholder
            (byte) 'I',(byte) 'E',(byte) 'N',(byte) 'D',  // IEND
            (byte) 0xAE,(byte) 0x42,(byte) 0x60,(byte) 0x82
    };
  
   
    static private int bgColor;

    static private boolean clipFull = false;
    
    static private Image bufferImage;
    static private Graphics backBuffer;

    static private short[][] clipRects = new short[50][4];
    private static byte clipCount = 0;
    
    static private short bufferWidth;
    static private short bufferHeight;

    static private short offsetX;
    static private short offsetY;
    static private boolean drawing;
   
    static private long lastTick;

    static private int hudTop;
    static private int hudLeft;

    static private int velocityX;
    static private int velocityY;
    static private int accumX;
    static private int accumY;

    static private int entryCount;
    static private int boundX;
    static private int boundY;
    
    static private short[][] imageSpecs;
    static private Image[] images;
    
    static private short[][] blockShortMatrix;
    
    static private short[][] cellOverlays;
   
    static private short entryTotal;

    static private short[] blockIndex2;
    static private short mapHeight;
    static private short mapWidth;

    
    static private int cameraX;
    static private int cameraY;

    private static int bufferOffsetX = 0;
    private static int animationTick = 0;

    /**
     * Reading a static field through a null-typed cast never dereferences, so it cannot throw.
     * Static initializers run in source order and screenWidth is declared further down. This line
     * therefore reads it before 128 is assigned and gets 0, and moving either declaration changes
     * the starting value here.
     */
    private static int contentX = ((GameCanvas)(null)).screenWidth;
    private static int contentY = ((GameCanvas)(null)).screenHeight;

    private static int hintX = 0;
    private static int blinkTick = 0;

    /**
     * Same rule as contentX: this reads screenWidth and screenHeight before their initializers
     * have run.
     */
    private static int innerX = ((GameCanvas)(null)).screenWidth;
    private static int innerY = ((GameCanvas)(null)).screenHeight;

    private static long noTime = -1L;
    private static int[] cachedValues = null;

static private int     rowCount;

    private static int rowCount2;

    private static long[] keyTimes;

    private static int[] keyQueue;

    private static int idleTicks = 0;

    private static byte keyCaptureMode;

    /**
     * The first twelve entries equal the Canvas constants KEY_NUM0 to KEY_NUM9, KEY_POUND and
     * KEY_STAR. The casts keep the low 16 bits, so 0xFFFFFFFA stores -6 and 0xFFFF8002 stores
     * -32766.
     */
    static private short   keyCodes[] = new short[] {
      0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
      0x38, 0x39, 0x23, 0x2A, (short) 0xFFFFFFFA, (short) 0x00000006, (short) 0xFFFFFFF9,
      (short) 0x00000007, (short) 0xFFFFFFFB, (short) 0x00000005, (short) 0xFFFFFFFD, (short) 0x00000003,
      (short) 0xFFFFFFFC, (short) 0x00000004, (short) 0xFFFFFFFF, (short) 0x00000001, (short) 0xFFFFFFFE,
      (short) 0x00000002, (short) 0xFFFF8002
    };

    
    static private int    flagTable2[];
    static private int    flagCount = 0;

    
    static private int    flags;

    
    static private GameCanvas instance;
    
    static private long   nextFrameDue = 0L;

    
    static private long   currentTime;

    static private long   frameStartTime = 0L;

    
    static private int    flagBits = 1;

    
    static private Random random;

    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private static byte loadPhase = 0;
    private static TickLoop activeBoard;
    private static long splashElapsed = 0L;

    private static Image splashImage = null;
    private static short splashIndex = -1;
    private static int cameraDelay;
    /**
     * Falls from 1000 to 0 over 46 entries, so index 0 is full scale and index 45 is zero. Any
     * index past 45 is out of bounds.
     */
    private static final short[] fadeTable = { 1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927,
    		913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694,
    		669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342,
    		309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
    
    private static GameApp display;
    private static int gameState;
    private static int firstIndex;
    private static int activeIndex;
    private static int historyTop;
    private static int[] history;
    private static long lastTick2 = 0L;

    private static Animation animation = null;

    private static int lastMenuIndex = -1;
    private static long dotTimer;
    private static short[][] itemFlags;
    private static boolean optionEnabled = true;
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

    private static short[][] pieceData4;
    private static short[][] actorData5;
    private static short[][] actorData6;
    private static short[] slotCounts;
    private static int focusUnitSlot = -1;
    /**
     * Each (short) 0xFFFFFFFF entry stores -1.
     */
    private static short[] actionCodes = {
        0x27, (short) 0xFFFFFFFF, 0x22, 0x23, (short) 0xFFFFFFFF, 0x00E4, 0x00E5, 0x001A,
        0x001B, 0x001C, 0x00E7, 0x00E8, 0x00ED, (short) 0xFFFFFFFF, 0x24, 0x27,
        (short) 0xFFFFFFFF, 0x22, 0x23, (short) 0xFFFFFFFF, 0x22, 0x23, (short) 0xFFFFFFFF, 0x27,
        (short) 0xFFFFFFFF, 0x27, (short) 0xFFFFFFFF, 0x00F7, 0x00E9, (short) 0xFFFFFFFF, 0x00FB, 0x00FC,
        0x00FD, 0x00FE, (short) 0xFFFFFFFF, 0x00EB, (short) 0xFFFFFFFF, 0x00EB, (short) 0xFFFFFFFF, 0x00EC,
        0x00EA, (short) 0xFFFFFFFF, 0x00F1, 0x24, 0x00F7, 0x00F2, 0x00ED, (short) 0xFFFFFFFF,
        0x22, 0x23, (short) 0xFFFFFFFF, 0x00EE, (short) 0xFFFFFFFF, 0x00F3, (short) 0xFFFFFFFF, 0x00F0,
        (short) 0xFFFFFFFF, 0x00F7, (short) 0xFFFFFFFF, 0x00F4, (short) 0xFFFFFFFF
    };
    private static short[] stepX = { 0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2 };
    private static short[] itemIcons = {
    	0x0027, 0x0024, 0x00F2, 0x00E7, 0x0024, 0x0024, 0x0027, 0x0027,
    	0x00E8, 0x00F7, 0x00E9, 0x00E9, 0x00E9, 0x0021, 0x0024, 0x00ED,
    	0x00F2, 0x00E5, 0x00E8, 0x00F4
    };
    private static int menuState;
    private static int nextState2;

    private static int[] savedParams;

    private static byte menuMode;

    private static boolean dataReady = false;

    private static boolean checkpointSaved = false;

    private static int lastModeHint = -1;

    private static boolean hasSave = false;

    private static boolean active = false;

    private static String loadingText = "";

    private static boolean introDone = false;
    private static byte blinkPhase = 0;
   
    private static long blinkTimer = 0L;

private static boolean busy = false;
    private static boolean reverseList;

private static int     frameSpeed;
    private static int     animIndex;
    private static int     itemCount;
    private static int     contentHeight;
    private static int     labelWidth;
    private static int     footerHeight;
    private static int     lastAction;

    private static boolean isTrackMode;

    private static boolean scrollingDown;
    private static int labelOffsetX = 0;

    private static boolean battleMode = false;
    private static int[] keyMasks = { 0x100040, 0x40010, 0x400004, 0x1000100, 0x4000, 0x11020 };
    private static int iconOffsetX = 0;
    private static int pulseDir = 1;
    private static long waitLimit = 2L;

    private static boolean saving = false;

    private static Image logoImage;

    private static Image[] arrowImages;
    private static byte[] cursorOffsets = { 0, 0, 0, 0 };
    private static byte[] cursorMasks = { 0, 6, 2, 4 };
    private static int cursorPos;
    private static int maxCursor;
    private static int rowPixelHeight;
    private static int labelWidth2;
    private static boolean needsScroll;
    private static int[] itemWidths;
    private static int totalWidth;
    private static int itemGap = 1;
    private static short[][][] levelTiles = null;
    private static int[] stateStack = new int[0];
    private static int stackTop = -1;
    private static int[] actionIds;

    private static int fadeOffset;

    private static byte selectionMode = 0;
    private static byte lastCol = 0;
    private static byte pendingFlag = 0;
    private static byte slotDirection = -1;
    private static int markerMode = 0;
    private static byte markerStyle = 1;
    private static byte markerKind = 0;
    private static int blinkX = 0;
    private static long lastTime = 0L;
    private static byte animFrame3 = 0;

    private static byte nextSlot = -1;

    private static byte lastIndex = -1;
    private static int animPhase = 0;
    private static int[] levelMap = {
    		0, 154, 0, 1, 155, 2, 3, 156, 3, 4, 157, 4, 7, 158, 7, 8, 159, 8,
    		9, 160, 9, 10, 161, 10, 11, 162, 11, 12, 163, 11,
    		13, 164, 12, 18, 165, 17, 19, 165, 17, 22, 166, 20, 23, 167, 21
    };
    private static int listOffset = 0;
    private static int[] listValues;
    private static int listScroll = 0;
    private static boolean inputLocked = false;
    private static int[] fontOffsets = { 69664, 16384 };
    private static int prevScreen;
    private static int gridX = 0;
    private static int gridY = 0;
    private static int dialogWidth = 0;
    private static int dialogHeight = 0;
    private static int dialogRows = 0;
    private static int dialogAnchor = 0;
    private static int dialogText;
    private static int itemIcon;
    private static int screenId;
    private static boolean dialogShown;
    private static short[] keyEventCodes;
    private static byte keyIndex = (byte) -1;
    private static boolean gridReady;
    private static Image[] cellImages = null;
    private static Image[] buttonImages = null;
    private static Image[] bannerImages = null;
    private static Image[] borderImages = null;
    private static Image[] arrowImages2 = null;
    private static Image[] buttonImages2 = null;
    private static Image[] arrowImages3 = null;
    private static Image[] frameImages = null;
    private static Image[] effectImages = null;
    private static Animation animator = null;

    private static int[][] listLayouts = { { 16, 144, 0, -1, 146, 18 }, { 64, 128, -1, 66 } };
    private static int[][] menuLayout = { { 0, 16, -1, 2 }, { 64, 80, 176, -1, 50 }, { 128, 144, 176, -1, 50 },
            { 32, 176, -1, 50 }, { 48, 176, -1, 50 }, { -1 }, { 96, 112, -1, 98 } };
    private static int[][] menuItemsLeft = { { 82, 80 }, { 83, 81 } };
    private static int[][] menuItemsRight = { { 50, 34 }, { 178, 162 } };
    private static int[][] menuItemsBoth = { { 32, -1, 48 }, { 160, -1, 176 } };
    private static int[][] gridLayout = { { 50, 32, 32, 32, 32, 48 }, { 114, 96, 96, 96, 96, 112 },
            { 178, 160, 160, 160, 160, 176 } };
    private static boolean headerLoaded = false;
    private static boolean dataLoaded = false;

    private static int currentTrack = -1;

    private static byte[][][][] layerData;
    private static byte[][] layerRows;
    private static int layerIndex;
    private static int layerCount;
    private static byte[][][][] layerData2;
    private static byte[] mapBytes;
    private static int mapIndex;
    private static int[] mapValues;
    private static boolean[] visibleFlags;

    private static boolean scriptFlag = false;
    private static boolean scriptFlag2 = false;

    private static byte[] scriptBytes = null;
    private static int scriptPos = 0;
    private static boolean scriptFlag3 = false;
    private static int opcode = -1;

    private static byte ruleCount = 0;
    private static byte[] ruleBytes = new byte[15];
    private static byte pairCount = 0;
    private static byte[][] pairGrid = new byte[5][6];

    private static byte[] scriptCode = null;
    private static int nextState = -1;

    private static byte[] pairBytes = new byte[2];
    private static byte[] pairBytes2 = new byte[2];

    private static boolean[] pressedKeys = new boolean[3];
    private static long[] keyHoldTimes = new long[3];
    private static long[] keyRepeatTimes = new long[3];
    private static long holdTimer = 0L;

    private static byte[][] eventTable = null;
    private static byte selectedSlot;
    private static int slotIndex = 0;

    private static byte[] itemUses = new byte[0x0A];
    private static Actor[] unitList =null;
    private static short[][] scriptCache = null;
    private static byte cursorDirection = (byte) -1;

    private static int[] flagMasks = { 0x040010, 0x100040, 0x011020, 0x004000 };
    private static int[] battleMenuIds;
    private static boolean battleFlag = false;

    private static int lastId = -1;

private static int lastId2 = -1;
    private static int lastId3 = -1;

private static boolean imagesLoaded = false;

private static boolean paintReady = false;

private static byte[][][][] tileData;
    private static byte[] tileIds;

    private static byte[][][] spriteData2;
    private static byte[] spriteIds;

    private static byte[][] animTable;
    private static int commandIndex = -1;

    private static int bonusTimer = 0;
    private static boolean commandRunning = false;

    private static boolean menuDrawDone = false;

private static byte[][][] blockData;
private static int blockIndex = -1;
    private static int blockCount;
    private static byte[][] blockCommands;

    private static byte[] currentCommand;
    private static int commandCount;
    private static boolean[] commandDone;
    private static int[] cellValues;
    private static long waitDuration;
    private static long waitElapsed;
    private static boolean actionPending = false;

    private static Actor cameraTarget = null;

    private static int barHeight = 0;
    private static long tickCarry = 0L;
    private static int[] wipeWidths = new int[0x06];
    private static long wipeTime = 0L;
    private static long[] wipeDelays = new long[0x06];

    private static int gaugeWidth = 0;
    private static int wipeHeight = 0;
    private static boolean isWiping = false;
    private static Actor[] activeUnits;
    private static byte pendingKey;

    private static byte activeKey;
    private static short lastCode;

private static short[] codeTable;
private static byte[] cellSounds;

    private static byte[] cellFlags;
    private static byte[] cellKinds;

    private static byte[] cellMasks;

    private static byte[] cellTypes;
     
    private static boolean drawHeader = false;

    private static byte headerStyle = 0;

    private static boolean firstRun = true;

    private static int spawnX;
    private static int spawnY;
  
    
    private static int mapPixelWidth = 0;

    
    private static int mapPixelHeight = 0;

private static int moveMode = 0;
    private static long frameBudget = 0L;

    private static boolean dialogOpen = false;
    private static byte actionMode = 0;
    
    private static Actor selectedActor = null;

    private static int recordId = -1;

static private int currentLevel = -1;
    private static short lastKey = (short) -1;
    private static short lastKey2 = (short) -1;
    private static int pickupIndex = -1;
    private static int lastChange = 0;

    private static int[] keyBits = { 0x400004, 0x1000100, 0x40010, 0x100040, 0x010020, 0x4000, 0x1000, 0x0800 };
    private static int[] keyBitsB = null;
    private static int[] keyBitsC = { 0x20 };
    private static byte[][] sceneCache;
    private static byte[][] stateCache;
    private static long stillTime;

    private static byte[] stateBytes;
    private static int[] pressTimes = new int[50];
    private static int[] pressCounts = new int[14];
    private static boolean spawnSet = false;

static private int     animFrame2;
    private static boolean hasTarget = false;

    private static int actionArg1 = -1;
    private static int actionArg2 = -1;

    private static int actionStep = 0;
    private static int[] colorTable = null;
    private static int warningTimer = 0;

    private static byte[] actionTypes = { 1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3, 3, 1, 4, 4, 4, 4, 4, 0, 0,
            1, 1, 0, 1, 4, 4, 4, 4, 4, 4, 4, 4, 0, 1, 0, 0 };

    private static Image endImage;
    private static boolean endReady = false;
    private static int endX;
    private static int endY;

    private static int[] stepTable = { 0x011020 };

    
    /* Returns the first colour of the PLTE chunk of a PNG resource. */
    private static int readResourceColor(String resourceName)
    {
        // Any exception, including running out of stream before a PLTE chunk, returns the value
        // built so far. That is 0, or a partial value if the stream ends inside the first palette
        // entry.
        int value = 0;
        try
        {
            DataInputStream stream = openResource(resourceName);
            int chunkSize = 0;
            stream.skip(8L);
            // Walks the chunk list until the PLTE type. Each pass skips the previous chunk's data
            // and CRC, then reads the next length, and the loop update reads the type. When the
            // loop ends, the stream sits at the first byte of PLTE data. The first pass skips 0
            // because the 8-byte signature was already skipped.
            for (int chunkType = 0;
                 chunkType != 0x504c5445;
                 chunkType = stream.readInt())
            {
                stream.skip(chunkSize);
                // The +4 covers the CRC that follows every chunk's data, so the next skip lands on
                // the following chunk's length field.
                chunkSize = stream.readInt() + 4;
            }
            // The loop variable is reused here as a plain counter. Three bytes R, G, B pack
            // big-endian into 0xRRGGBB: palette bytes 0x12, 0x34, 0x56 give 0x123456.
            for (int chunkType = 0; chunkType < 3; chunkType++)
            {
                value = (value << 8) + stream.readUnsignedByte();
            }
            stream.close();
        }
        catch (Exception e)
        {
        }
        return value;
    }

    
    
    private static void drawSplashBackdrop(Graphics graphics, byte index, byte flag)
    {
        // These match the bar heights in drawSplashLine and drawSplashControls, so the image is
        // centred in the space the bars leave free. With lineHeight 8 they are 16 and 24. The
        // small bar caps at 18 from lineHeight 9, the large at 28 from lineHeight 10.
        int barHeightSmall = Math.min(2 * lineHeight, 18);
        int barHeightLarge = Math.min(3 * lineHeight, 28);

        // Nothing, not even the fill, is drawn when no image has loaded.
        if (backgroundImage != null)
        {
            // Widens the clip back to the full screen, since the bar drawers leave it narrowed to
            // their own strip.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            int y;
            // The same conditions as in drawSplashControls decide which bars show, and y is the
            // image's vertical centre. On a 128-pixel screen with lineHeight 8, the text bar alone
            // gives 52, both bars 44, controls alone 56 and no bars 64.
            if (index < columnCount2)
            {
                if (flag == 0 && descriptions[index].compareTo("") == 0)
                {
                    y = (screenHeight - barHeightLarge) / 2;
                }
                else
                {
                    y = (screenHeight - (barHeightSmall + barHeightLarge)) / 2;
                }
            }
            else if (flag != 0)
            {
                y = (screenHeight - barHeightSmall) / 2;
            }
            else
            {
                y = screenHeight / 2;
            }

            graphics.drawImage(backgroundImage, screenWidth / 2, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    
    private static void loadSplashImage(byte index)
    {
        try
        {
            // If createImage throws, the rest of this block is skipped, so backgroundImage,
            // fillColor and baseHealth keep the previous step's values.
            backgroundImage = Image.createImage(((new StringBuffer("/")).append(labels[index])).toString());
            fillColor = readResourceColor(labels[index]);
            if (index < columnCount2)
            {
                // cellData holds columnCount entries per index, with currentLevel2 choosing among
                // them. With columnCount 3, index 2 and currentLevel2 1, this reads entry 7.
                // drawSplashLine uses the same lookup.
                baseHealth = measureText(cellData[index * columnCount + currentLevel2]);
            }
        }
        catch (Exception e)
        { /* missing images are ignored */ }
    }

    private static void updateSplash(byte index, boolean advance, long elapsed)
    {
        // State 4 is the message state set by enterMessageState. While in it, all splash timing is
        // frozen, so no step can load or end.
        if(state == 4){
        	
        	return;
        }

        /* load the image when a new step starts */
        if (gameOver)
        {
            loadSplashImage(index);
            if (index < columnCount2)
            {
                // Steps with a text line last 3000 units and start their scroll mark at 1500,
                // while others last 2000. startTime2 is left unchanged for steps without text.
                startTime = 3000L;
                startTime2 = 1500L;
            }
            else
            {
                startTime = 2000L;
            }
            // gameOver marks a step that still has to be loaded. Clearing it makes the load happen
            // once per step.
            gameOver = false;
            // Restores the mode kept in cursorCol from the end of the previous step or from
            // enterMessageState.
            state = cursorCol;
        }
        /* advance overall timing */
        startTime -= elapsed;
        // Only a text line at least as wide as the screen scrolls. baseHealth holds that width
        // from loadSplashImage.
        if (index < columnCount2 && baseHealth >= screenWidth)
        {
            // The text moves one pixel for every 30 units elapsed past startTime2. At the start of
            // a step the difference is negative (startTime 3000, mark 1500), so steps stays below
            // 1. The text holds still until startTime reaches 1470.
            int steps = (int)(startTime2 - startTime) / 30;
            long remainder = (startTime2 - startTime) % 30L;
            if (steps >= 1)
            {
                lives -= steps;
                // lives is the text's x position. Once lives plus the text width drops below 0,
                // the line has fully left the screen, so x is reset and the step may end at once.
                if (baseHealth + lives >= 0)
                {
                    // Moves the mark forward by whole steps only and keeps the leftover units.
                    // With mark 1500 and startTime 1430 there are 2 steps and a remainder of 10,
                    // so the new mark is 1440.
                    startTime2 = startTime + remainder;
                }
                else
                {
                    lives = 2;
                    startTime = 0L;
                    startTime2 = (long)-1500;
                    paused = true;
                }
            }
        }
        else
        {
            // A line that fits the screen, or a step without a text line, never holds the step, so
            // only the timer ends it. A wider line keeps paused false until it has scrolled off,
            // even after startTime passes 0.
            paused = true;
        }

        // A step ends only when the caller passes advance, any scroll has finished and the timer
        // has run out. The mode in state is saved in cursorCol here and restored from it when the
        // next step loads.
        if (advance && paused && startTime <= 0L)
        {
            cursorCol = state;
            state = 0;
            cursorIndex++;
            // Modes 1 and 3 finish the sequence and set animating once cursorIndex reaches
            // cursorRow or focusIndex2 respectively. Other modes keep stepping.
            switch (cursorCol)
            {
                case 1:
                    if (cursorIndex >= cursorRow)
                    {
                        state = 0;
                        animating = true;
                    }
                    break;
                case 3:
                    if (cursorIndex >= focusIndex2)
                    {
                        state = 0;
                        animating = true;
                    }
                    break;
                default:
                    break;
            }
            // Arms the next step: the load flag is set, the scroll gate is closed and the text x
            // position goes back to 2.
            resetSplashStep();
        }
    }

    
    /**
     * These values are the starting point of the scroll in updateSplash: x of 2 and a closed gate.
     */
    private static void resetSplashStep()
    {
        gameOver = true;
        paused = false;
        lives = 2;
    }

    
    private static void drawSplashLine(Graphics graphics, byte index)
    {
        // Same height as the larger bar in drawSplashBackdrop.
        int rowHeight = Math.min(3 * lineHeight, 28);
        if (index < columnCount2)
        {
            int y;
            // dialogOpen2 is set by drawSplashControls, so this reads the value left by its most
            // recent call.
            if (dialogOpen2)
            {
                y = screenHeight - (rowHeight + Math.min(2 * lineHeight, 18));
            }
            else
            {
                y = screenHeight - rowHeight;
            }

            graphics.setClip(0, y, screenWidth, rowHeight);
            graphics.setColor(10994376);
            graphics.fillRect(0, y, screenWidth, rowHeight);
            graphics.setColor(856089);

            graphics.drawLine(0, y, screenWidth, y);
            graphics.drawLine(0, y + rowHeight - 1, screenWidth, y + rowHeight - 1);

            // A line narrower than the screen is drawn centred and still. A wider one is drawn at
            // x = lives, which updateSplash moves left. With a 24-pixel bar, the text top sits 6
            // pixels below the bar's top edge.
            if (baseHealth < screenWidth)
            {
                drawAlignedText(graphics, cellData[index * columnCount + currentLevel2], screenWidth / 2, y + Math.min(3 * lineHeight, 28) / 3 - 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            drawEncodedText(graphics, cellData[index * columnCount + currentLevel2], lives, y + Math.min(3 * lineHeight, 28) / 3 - 2);
        }
    }

    
    private static void drawSplashControls(Graphics graphics, byte index, byte flag)
    {
        int barHeight = Math.min(2 * lineHeight, 18);
        boolean hasText = index < columnCount2 && descriptions[index].compareTo("") != 0;

        // With no arrow and no description there is no bar. Clearing dialogOpen2 lets
        // drawSplashLine sit at the bottom edge.
        if (flag == 0 && !hasText)
        {
            dialogOpen2 = false;
            return;
        }

        dialogOpen2 = true;
        int y = screenHeight - barHeight;
        graphics.setClip(0, y, screenWidth, barHeight);
        graphics.setColor(7804174);
        graphics.fillRect(0, y, screenWidth, barHeight);

        if (flag != 0)
        {
            byte[] arrowText = encodeText(">>");
            // Placed two arrow widths from the right edge: a 10-pixel arrow on a 128-pixel screen
            // starts at x 108.
            drawAlignedText(graphics, arrowText, screenWidth - 2 * measureText(arrowText), y + 2, Graphics.TOP);
        }

        if (hasText)
        {
            drawText(graphics, selectedIndex, 8, y + 4, Graphics.TOP);
        }
    }

    
    private static void enterMessageState( String message)
    {
        // The mode in force is kept in cursorCol, and updateSplash restores it from there when the
        // next step loads.
        cursorCol = state;
        state = 4;
        messageText = message;
    }

}
