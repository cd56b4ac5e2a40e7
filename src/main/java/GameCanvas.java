import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    private static boolean exitRequested = false;

static private int     selectedIndex;
    static private int     rightKeyLabel;
    static private int     frameCounter2;
	private static boolean scrollDone;
	private static long stepTimeLeft;
    static private long    scrollMark;
    private static long labelScrollTime;
    static private int     fillColor;
    static private byte    selectedItem;
    private static Image backgroundImage;
    private static boolean stepPending;
  private static boolean sequenceDone;
    static private boolean controlBarShown;
    static private int     scrollTextX;
    private static int scrollTextWidth;
   
    static private int     currentLevel2;
    static private byte    state;
    private static byte savedState;
    static private int     cursorIndex;
    private static byte difficulty;
    private static byte columnCount;
    private static byte rowCount;
    private static byte directionY;
    private static byte frameCount;
    static private byte    altFrameCount;
    private static String[] labels;
    private static String[] descriptions;
    static private String messageText;
    private static byte[][] cellData;
    private static byte[][] altCellData = null;
    private static boolean[] hasOption;
    private static byte[] labelCodes;
    static private String[] textTable;
    private static byte[] animFrames;
    private static byte[] animDelays;
    private static boolean[] pageAutoAdvance;
    private static byte[] altFrameX;
    private static byte[] altFrameY;
    private static boolean[] altPageAutoAdvance;
    static private byte glyphCodes[];
    static private byte glyphWidths[];
    
    static private byte glyphOffsets[];
    static private byte glyphSrcX[];
    private static byte[] bufferBytes;
    private static short[] glyphSpan;

    static private byte compoundChar[];
    static private byte compoundDx[];
    static private byte compoundDy[];
    private static Image glyphAtlas;
    private static int ascent;
    static private int letterSpacing;

    private static byte[][] encodedCache = new byte[16][];
    private static int[] cachedWidth = new int[16];
    private static String[] cachedText = new String[16];
    private static char[] textBuffer;

    private static int activeSound = -1;
    private static int cursorX;
    private static int cursorY;

    static private boolean extendedFormat;
    static private int     compoundCount;
    private static byte difficulty2;
    private static int lineHeight;
    private static long elapsedUnits;
    private static int typewriterText;
    private static short animFrame;
    private static short animSpeed;
    private static boolean typewriterRunning;
	private static short[][] blockMatrix;
    private static short[] cacheKeys;
    static private int     bitMask;
    private static byte[][] encodedTexts;
 
    static private byte    actionState;
    /**
     * Three banks of 33 slots, laid out as described in freeSlots.
     */
    private static short flagTable[] = new short[99];
    private static short[][] frameIndexes = new short[10][];
   /**
    * One entry per action index, 41 in all. A value of 0 or 1 chooses a track; any other value
    * only stops playback.
    */
   private static byte[] actionTable = {1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3, 3, 1, 4, 4, 4, 4, 4, 0, 0, 1, 1, 0, 1,
         4, 4, 4, 4, 4, 4, 4, 4, 0, 1, 0, 0};
  private static byte[][] frameTable;
    private static int[] levelStarts;
    private static boolean canRestore;
    private static boolean hasRetry;

    private static byte musicState = 0;
    private static int[] pendingSounds = null;
    private static boolean loopAllowed = true;
    private static boolean restartAllowed = true;
    private static int currentTrack2 = -1;
    private static Player musicPlayer;
    private static boolean looping = false;
    private static int playsLeft;

    static private byte[][] spriteData;
    private static byte[][][] animationData;
    
    static private byte[][] keyedBlocks;
    private static byte alphaKey = -1;

    static private byte[] paletteRgb;

    static private byte[] alphaTable;

    private static byte[] imageOut;

    private static byte[] pixelBuffer;

    static private int     hudY;
	private static boolean loadingAssets;

    private static int chunkStart;
    private static int[] crcTable;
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
	private static int bgColor;

    static private boolean clipFull = false;
	private static Image bufferImage;
	private static Graphics backBuffer;
   /**
    * Each entry holds x, y, width and height of one dirty rectangle, at most 50.
    */
   private static short[][] clipRects = new short[50][4];
    private static byte clipCount = 0;
	private static short bufferWidth;
	private static short bufferHeight;

    static private short offsetX;
	private static short offsetY;
	private static boolean fullRedrawPending;
	/**
	 * While 0 or above this is the remaining scroll time in ms. -1 means a move has ended and
	 * needs a final check, and -2 means idle.
	 */
	private static long scrollTimeLeft;

    static private int hudTop;
    static private int hudLeft;
	private static int velocityX;
	private static int velocityY;
	private static int accumX;
	private static int accumY;

    static private int entryCount;
    static private int boundX;
    static private int boundY;
	private static short[][] imageSpecs;
    private static Image[] images;
    
    static private short[][] blockShortMatrix;
    
    static private short[][] cellOverlays;
   
    static private short entryTotal;
	private static short[] blockIndex2;
	private static short mapHeight;
	private static short mapWidth;
	private static int cameraX;
	private static int cameraY;

    private static int bufferOffsetX = 0;
    private static int animationTick = 0;

    /**
     * Static initializers run in source order and screenWidth is declared further down. This line
     * therefore reads it before 128 is assigned and gets 0, and moving either declaration changes
     * the starting value here.
     */
    private static int contentX = GameCanvas.screenWidth;
    private static int contentY = GameCanvas.screenHeight;

    private static int bufferDrawX = 0;
    private static int bufferDrawY = 0;

    /**
     * Same rule as contentX: this reads screenWidth and screenHeight before their initializers
     * have run.
     */
    private static int innerX = GameCanvas.screenWidth;
    private static int innerY = GameCanvas.screenHeight;

    private static long noTime = -1L;
    private static int[] cachedValues = null;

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
  private static int[] frameKeys;
  private static int frameKeyCount = 0;
    private static GameCanvas instance;
    
    static private long   nextFrameDue = 0L;
	private static long currentTime;

    static private long   frameStartTime = 0L;
  private static int flagBits = 1;
	private static Random random;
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
    private static GameMidlet display;
    private static int gameState;
    private static int firstIndex;
    private static int activeIndex;
    private static int historyTop;
    private static int[] history;
    private static long lastTick2 = 0L;

    private static Animation animation = null;

    private static int lastMenuIndex = -1;
    private static long dotTimer;
    private static boolean optionEnabled = true;
    private static boolean boardActive = false;
    private static int focusIndex = -1;
   /**
    * Each actor array pairs by index with the short[][] of the same type: entry i of actorsTypeN
    * uses row i of actorDataN, and units uses pieceData4.
    */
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
    /**
     * 1-based actor slot of the focus unit, or -1 when there is none.
     */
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
    private static int savedMenuState;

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
  private static int frameSpeed;
    private static int animIndex;
    private static int itemCount;
    private static int contentHeight;
    private static int labelWidth;
    private static int footerHeight;
    private static int lastAction;

    private static boolean isTrackMode;

    private static boolean scrollingDown;
    private static int labelOffsetX = 0;

    private static boolean battleMode = false;
    private static int[] keyMasks = { 0x100040, 0x40010, 0x400004, 0x1000100, 0x4000, 0x11020 };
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
    private static int rowPixelWidth;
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
    private static byte currentCellColumn = 0;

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
    private static byte keyIndex = -1;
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
    private static int[][] menuItemsLeft = {
            {82, 80},
            {83, 81}
    };
    private static int[][] menuItemsRight = { { 50, 34 }, { 178, 162 } };
    private static int[][] menuItemsBoth = { { 32, -1, 48 }, { 160, -1, 176 } };
    private static int[][] gridLayout = {
            {50, 32, 32, 32, 32, 48},
            {114, 96, 96, 96, 96, 112},
            {178, 160, 160, 160, 160, 176}
    };
    private static boolean headerLoaded = false;
    private static boolean dataLoaded = false;

    private static int currentTrack = -1;
	private static byte[][] layerData;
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
  private static byte[] itemUses = new byte[10];
    private static Actor[] unitList =null;
    private static byte[][] routeStates;
    private static byte cursorDirection = -1;

    private static int[] cutsceneKeyMasks = { 0x040010, 0x100040, 0x011020, 0x004000 };
    private static int[] keyMasksBeforeCutscene;
    private static boolean battleFlag = false;

    private static int cutsceneId = -1;

private static int lastId2 = -1;
    private static int lastId3 = -1;

private static boolean imagesLoaded = false;

private static boolean paintReady = false;

private static byte[][][][] tileData;
    private static byte[] cutsceneIds;

    private static byte[][][] spriteData2;
    private static byte[] dialogIds;

    private static byte[][] animTable;

    private static int bonusTimer = 0;

    private static boolean menuDrawDone = false;

private static byte[][][] blockData;
private static int blockIndex = -1;
    private static int blockCount;
    private static byte[][] blockCommands;

    private static byte[] currentCommand;
    private static int commandCount;
    private static boolean[] commandDone;
    private static int[] restartCounts;
    private static long waitDuration;
    private static long waitElapsed;

    private static Actor cameraTarget = null;

    private static int barHeight = 0;
    private static long tickCarry = 0L;
    private static int[] wipeWidths = new int[0x06];
    private static long wipeTime = 0L;
    private static long[] wipeDelays = new long[0x06];

    private static int wipeStripWidth = 0;
    private static int wipeHeight = 0;
    private static boolean isWiping = false;
    private static Actor[] activeUnits;
    private static int pendingKey = 0;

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

private static int playerFacing = 0;
    private static long frameBudget = 0L;

    private static boolean dialogOpen = false;
    private static byte actionMode = 0;

    private static int recordId = -1;
    private static int currentLevel = -1;
    private static short lastKey = -1;
    private static short lastKey2 = -1;
    private static int pickupIndex = -1;
    private static int lastChange = 0;

    private static int[] keyBits = { 0x400004, 0x1000100, 0x40010, 0x100040, 0x010020, 0x4000, 0x1000, 0x0800 };
    private static int[] keyBitsB = null;
    private static int[] keyBitsC = { 0x20 };
    private static byte[][] sceneCache;
    private static byte[][] detourTiles;
    private static long stillTime;

    private static byte[] stateBytes;
    private static int[] pressTimes = new int[50];
    private static int[] pressCounts = new int[14];
    private static boolean spawnSet = false;

static private int     animFrame2;
    private static boolean hasTarget = false;

    private static int suggestedItemId = -1;
    private static int suggestedPartnerId = -1;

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
    private static int promptText;
    private static int leftKeyLabel;
    private static long frameTime;
    private static byte selectedLabelCode;
    private static String dialogTitle;
    private static byte labelCount;
    private static byte optionCount;
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphSrcY;
    private static byte[] glyphOffsetY;
    private static byte[] spanImage;
    private static byte[] spanX, spanY;
    private static int glyphCount;
    private static int extraGlyphCount;
    private static byte defaultWidth;
    private static int charCount;
    private static int loadedFontId = -1;
    private static int cacheNext = 0;
    private static byte[][] builtCache;
    private static byte cacheSlot = 0; private static boolean animating;
    private static String currentTitle;
    private static byte packId;
    private static int chunkCrcStart;
	private static int tickCount;
	private static boolean soundEnabled;
	private static int pressedKey;
	private static int releasedKey;
	private static Player player;
	private static int writePos;
	private static int cameraDstX;
	private static int cameraDstY;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int tickDelay;
	private static boolean redrawNeeded;
	private static byte[] auxBytes;
	private static byte[] auxBytes2;
	private static int textOffset;
	private static int soundFlags = 0;
	private static boolean soundStopped = false;
	private static boolean mapLoaded;
	private static int initialHeight = GameCanvas.screenHeight;
	private static int[] activeKeyMasks = null;
	private static int digitValue;
	private static int digitModulus;
	private static int keyQueueCount = 0;
	private static int[] keyQueueFlags;
	private static int cheatFlags;
	private static byte loadingMode = 0;
	private static TickLoop tickLoop;
    private static GameMidlet midlet;
	private static short[][] itemFlags;
	private static boolean pauseShown = false;
	private static boolean resumed = false;
	private static int[] defaultKeyMasks = null;

	/** Key indices whose following key code is treated as the same key. */
	private static final int ROW_ACTION_BITS = 0x1555000;
  private static int keyCode;
  private static int keyRepeat;
  private static int keyHeld;
  private static long pauseTime;
  private static Image introImage;
  private static int menuItemHeight;
  private static byte menuFirstVisible;
  private static byte menuVisibleCount;
  private static short[] textOffsets;
  private static Image fontImage;
  private static char[] textChars;
  private static int stateStackTop = -1;
  private static int textCursorX;
  private static int textCursorY;
  private static int textLineHeight;
  private static int runCount;
  private static int bufferOffsetY;
  private static int bufferLimit;
  private static int redrawMode;
  private static int inputDelay = 0;
  private static int keyRepeatCount;
  private static byte[] headerRect = { 0, 0, 0, 0 };
  private static byte[] headerSizes = { 0, 6, 2, 4 };
  private static boolean listEndVisible = false;
  private static int[] menuSoftKeys = { 69664, 16384 };
  private static boolean messageFits;
  private static Image[] iconImages = null;
  private static int stageIndex;
  private static byte[][][][] eventData;
  private static int[] eventProgress;
  private static boolean scriptEnded = false;
  private static boolean scriptYield = false;
  private static byte eventCount;
  private static boolean skipCommand = false;
  private static int cutsceneIndex = -1;
  private static int dialogScriptIndex = -1;
  private static byte[][][][] cutscenes;
  private static byte[][][] dialogScripts;
  private static byte[][] dialogLines;
  private static int dialogLine = -1;
  private static boolean dialogActive = false;
  private static byte[][][] currentBlocks;
  private static boolean lineAdvanced = false;
  private static int fadeSize = 0;
  private static long fadeElapsed = 0L;
  private static Actor[] cachedPieces;
  private static byte speakerSlot;
  private static byte speakerFrame;
  private static short[] unitStepOffsets;
  private static byte[] unitStepAreas;
  private static byte[] mapAreaOffsets;
  private static byte[] areaRects;
  private static byte currentMap = 0;
	private static boolean paintSuspended;
	private static int timer;
	private static int delay;
	private static boolean ready;
	private static boolean initialized;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static byte mode;
	private static byte subMode;
	private static byte[] buffer;
	private static byte[][] chunks = null;
    private static short[][][] levelData = null;
	private static byte[] recordData;
	private static int stage;
	private static long[] timestamps;
	private static int transparentPixelColor;
	private static long lastTickTime = 0L;
	private static int loadingLabelWidth = -1;
	private static short[] STATE_LOOKUP = {0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2};
	private static int tileMarginX = 0;
	private static int[] headerValues;
	private static int[][] tileLayout = {{0, 16, -1, 2}, {64, 80, 176, -1, 50}, {128, 144, 176, -1, 50}, {32, 176, -1, 50},
			{48, 176, -1, 50}, {-1}, {96, 112, -1, 98}};
	private static boolean sceneHidden = false;
	private static boolean gridBackground = false;
	private static int[] pauseKeyMap = {32};
    private static int timerTicks;
    private static byte focusAreaId;
    private static int tickCounter = 0;
    private static boolean freeMovement = true;
    private static byte savedKeyCaptureMode;
    private static byte pendingAction = 0;

    private static final int GC_INPUT = 2;
    private static final int GC_GAMEPLAY = 4;

    private static final int MENU_MAIN = 1;
    private static final int MENU_ANIMATING = 16;

    private static final int MARKER_FULL = 3;

    private static int gameTick;
    private static byte cursorRow;
    private static byte selectedRow;
    private static byte selectedColumn;
    private static byte focusIndex2;
    private static boolean[] revealedFlags;
    private static byte[] flagBytes;
    private static byte[] valueBytes;
    private static byte cycleLength = 0;
    private static byte currentCell = 0;
    private static byte firstVisibleCell = 0;
    private static byte pendingSlot = -1;
    // marker style (0 / 1 / 2)
    private static byte blinkState = 0;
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
    private static short battleActionId;
    /**
     * The same codes that update() tests in frameKeys. closeScreen clears them.
     */
    private static int[] flagMasks2 = {
            4194308, 16777472, 262160, 1048640, 65568, 16384, 4096, 2048
    };
    private static boolean running;
    private static int heldKey;
    private static byte subState;
    private static byte layoutMode;
    private static byte[][] textData;
    private static byte[] historyBuffer;
    private static int screenType;
    private static int[] variantIndices;
    private static int viewX;
    private static int viewY;
    private static int viewStep;
    /**
     * Indexed by gameState, so gameState must stay within 0 to 19. The value picks the layout case
     * in drawScreen and enterScreen.
     */
    private static short[] screenLayouts = {0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2};

    /**
     * This runs parallel to screenLayouts. A value of -1 means no title, and 36 marks track
     * screens.
     */
    private static short[] screenTitles = {39, 36, 242, 231, 36, 36, 39, 39, 232, 247, 233, 233, 233, 33, 36, 237, 242, 229,
            232, 244};
    private static byte suggestedCell = -1;
    private static byte partnerCell = -1;

    private static int[][] gridTable = {
            {16, 144, 0, -1, 146, 18},
            {64, 128, -1, 66}
    };
    private static int fontWidth;
    private static byte softkey1;
    private static byte softkey2;
    private static int fontBaseline;
    private static int fontAnchor;
    private static int fontPadding;
    private static int viewWidth = GameCanvas.screenWidth;
    private static int viewHeight = GameCanvas.screenHeight;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = GameCanvas.screenWidth;
    private static int clipHeight = GameCanvas.screenHeight;
    private static int gridSpacing;
    private static int lastTimestamp = 0;
    /**
     * gameState must index this table, 0..19. Each value selects a branch of update().
     */
    private static short[] stateSteps = {0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2}; // true = 向下, false = 向上
    private static int pulseOffset = 0;
    private static long pulseTimer = 2L;
    private static byte[][][][] byteCube;
    private static boolean drawStatusBar = false;
    private static Actor targetActor = null;
    private static int counterLimit;
    private static byte[] primaryBytes;
    private static byte[] secondaryBytes;
    private static byte[] tertiaryBytes;
    private static int selection;
    private static int listSize;
    private static int pageSize = 1;
    private static boolean needsRefresh = true;
    private static Actor[] actors;
    private static int spriteSlotCount;
    private static short[][][] shapeTable = null;
    private static byte[][][][] stageData;
    private static byte[][] stageBorders;
    private static int stepIndex;
    private static int eventIndex;
    private static boolean[] eventEnabled;
    private static boolean stopProcessing = false;
    private static boolean commandFinished = false;
    private static byte[] rules = new byte[15];
    private static byte[][] pairs = new byte[5][6];
    private static byte[] currentBorders = new byte[2];
    private static byte[] previousBorders = new byte[2];
    private static boolean[] timerActive = new boolean[3];
    private static long[] timerClock = new long[3];
    private static Actor[] activePieces = null;
    private static short[][] activeData = null;
    private static byte activeState = -1;
    private static int[] objectStates = new int[87];
    private static int collectedCount = 0;
    private static int[] collectedKeys = null;
    private static int[] endKeyMasks = {69664};
	private static int previousState;
	private static byte[][] frameData;
	private static byte[] frameBytes;
	private static byte[] paletteData;
	private static int targetX;
	private static int targetY;
	private static int scrollStep;
	private static int[] primitiveIds;
	private static int[][] anchorTable = { { 16, 144, 0, -1, 146, 18 }, { 64, 128, -1, 66 } };
	private static long[] slotEndTimes = new long[3];
	private static long timerTargetTime = 0L;
	private static byte[][][] layerTable;
    private static boolean visible;
    private static byte smallMenuItemHeight;
    private static byte[][] tileLayers;
    private static boolean[] keyStates;
    private static Image[] arrowImages1;
    private static int selectionIndex = -1;
    private static int pressedIndex = -1;
    private static boolean needsRedraw = false;
    private static byte[] cacheB;
    private static byte[] cacheC;
   private static int trackList = -1;
   private static int maxFrames;
   private static Graphics graphics;
   private static short[][] actorData4;
   private static byte[] byteArrK;
    private static int groupIndex;
    private static byte spriteFlipH;
    private static long idleTime = 0L;
    private static short targetParam = -1;
    private static short pickupItemId = -1;
    private static int[] groupCodes = new int[14];

	static {
		GameCanvas.frameIndexes = new short[10][];
		// With -1, lookupBlock matches blocks whose second byte is 0.
		GameCanvas.alphaKey = -1;
		GameCanvas.pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0,
				0, 0, 0, 8, 3, 0, 0, 0 };
		GameCanvas.pngFooterTemplate = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		GameCanvas.clipRects = new short[50][4];
		GameCanvas.clipCount = 0;
		GameCanvas.clipFull = false;
		GameCanvas.bufferOffsetX = 0;
		GameCanvas.animationTick = 0;
		// the screen size is still unset here, so these start at 0
		GameCanvas.contentX = GameCanvas.screenWidth;
		GameCanvas.contentY = GameCanvas.screenHeight;
		GameCanvas.bufferDrawX = 0;
		GameCanvas.bufferDrawY = 0;
		GameCanvas.innerX = GameCanvas.screenWidth;
		GameCanvas.innerY = GameCanvas.screenHeight;
		GameCanvas.noTime = -1L;
		GameCanvas.screenWidth = 128;
		GameCanvas.screenHeight = 128;
	}

    public static int screenWidth = 128;
    public static int screenHeight = 128;

    
    /* Returns the first colour of the PLTE chunk of a PNG resource. */
    private static int readResourceColor(String resourceName)
    {
        // Any exception, including running out of stream before a PLTE chunk, returns the value
        // built so far. That is 0, or a partial value if the stream ends inside the first palette
        // entry.
        int value = 0;
        DataInputStream stream = null;
        try
        {
            stream = openResource(resourceName);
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
            for (int i = 0; i < 3; i++)
            {
                value = (value << 8) + stream.readUnsignedByte();
            }
            stream.close();
        }
        catch (Exception e)
        {
            try { stream.close(); } catch (Exception e2) {}
        }
        return value;
    }

    
    
    private static void drawFrame(Graphics graphics, byte index, byte showArrow)
    {
        // These match the bar heights in drawTextBar and drawControlBar, so the image is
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
            // The same conditions as in drawControlBar decide which bars show, and y is the
            // image's vertical centre. On a 128-pixel screen with lineHeight 8, the text bar alone
            // gives 52, both bars 44, controls alone 56 and no bars 64.
            if (index < rowCount)
            {
                if (showArrow == 0 && descriptions[index].compareTo("") == 0)
                {
                    y = (screenHeight - barHeightLarge) / 2;
                }
                else
                {
                    y = (screenHeight - (barHeightSmall + barHeightLarge)) / 2;
                }
            }
            else if (showArrow != 0)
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
            // fillColor and scrollTextWidth keep the previous step's values.
            backgroundImage = Image.createImage(((new StringBuffer("/")).append(labels[index])).toString());
            fillColor = readResourceColor(labels[index]);
            if (index < rowCount)
            {
                // cellData holds columnCount entries per index, with currentLevel2 choosing among
                // them. With columnCount 3, index 2 and currentLevel2 1, this reads entry 7.
                // drawTextBar uses the same lookup.
                scrollTextWidth = measureText(cellData[index * columnCount + currentLevel2]);
            }
        }
        catch (Exception e)
        { /* missing images are ignored */ }
    }

    private static void playSequence(byte index, boolean advance, long elapsed)
    {
        // State 4 is the message state set by enterMessageState. While in it, all splash timing is
        // frozen, so no step can load or end.
        if(state == 4){
        	
        	return;
        }

        /* load the image when a new step starts */
        if (stepPending)
        {
            loadSplashImage(index);
            if (index < rowCount)
            {
                // Steps with a text line last 3000 units and start their scroll mark at 1500,
                // while others last 2000. scrollMark is left unchanged for steps without text.
                stepTimeLeft = 3000L;
                scrollMark = 1500L;
            }
            else
            {
                stepTimeLeft = 2000L;
            }
            // stepPending marks a step that still has to be loaded. Clearing it makes the load happen
            // once per step.
            stepPending = false;
            // Restores the mode kept in savedState from the end of the previous step or from
            // enterMessageState.
            state = savedState;
        }
        /* advance overall timing */
        stepTimeLeft -= elapsed;
        // Only a text line at least as wide as the screen scrolls. scrollTextWidth holds that width
        // from loadSplashImage.
        if (index < rowCount && scrollTextWidth >= screenWidth)
        {
            // The text moves one pixel for every 30 units elapsed past scrollMark. At the start of
            // a step the difference is negative (stepTimeLeft 3000, mark 1500), so steps stays below
            // 1. The text holds still until stepTimeLeft reaches 1470.
            int steps = (int)(scrollMark - stepTimeLeft) / 30;
            long remainder = (scrollMark - stepTimeLeft) % 30L;
            if (steps >= 1)
            {
                scrollTextX -= steps;
                // scrollTextX is the text's x position. Once it plus the text width drops below 0,
                // the line has fully left the screen, so x is reset and the step may end at once.
                if (scrollTextWidth + scrollTextX >= 0)
                {
                    // Moves the mark forward by whole steps only and keeps the leftover units.
                    // With mark 1500 and stepTimeLeft 1430 there are 2 steps and a remainder of 10,
                    // so the new mark is 1440.
                    scrollMark = stepTimeLeft + remainder;
                }
                else
                {
                    scrollTextX = 2;
                    stepTimeLeft = 0L;
                    scrollMark = -1500L;
                    scrollDone = true;
                }
            }
        }
        else
        {
            // A line that fits the screen, or a step without a text line, never holds the step, so
            // only the timer ends it. A wider line keeps scrollDone false until it has scrolled off,
            // even after stepTimeLeft passes 0.
            scrollDone = true;
        }

        // A step ends only when the caller passes advance, any scroll has finished and the timer
        // has run out. The mode in state is saved in savedState here and restored from it when the
        // next step loads.
        if (advance && scrollDone && stepTimeLeft <= 0L)
        {
            savedState = state;
            state = 0;
            cursorIndex++;
            // Modes 1 and 3 finish the sequence and set animating once cursorIndex reaches
            // cursorRow or focusIndex2 respectively. Other modes keep stepping.
            switch (savedState)
            {
                case 1:
                    if (cursorIndex >= frameCount)
                    {
                        state = 0;
                        sequenceDone = true;
                    }
                    break;
                case 3:
                    if (cursorIndex >= altFrameCount)
                    {
                        state = 0;
                        sequenceDone = true;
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
     * These values are the starting point of the scroll in playSequence: x of 2 and a closed gate.
     */
    private static void resetSplashStep()
    {
        stepPending = true;
        scrollDone = false;
        scrollTextX = 2;
    }

    
    private static void drawTextBar(Graphics graphics, byte index)
    {
        // Same height as the larger bar in drawFrame.
        int rowHeight = Math.min(3 * lineHeight, 28);
        if (index < rowCount)
        {
            int y;
            // controlBarShown is set by drawControlBar, so this reads the value left by its most
            // recent call.
            if (controlBarShown)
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
            // x = scrollTextX, which playSequence moves left. With a 24-pixel bar, the text top sits 6
            // pixels below the bar's top edge.
            if (scrollTextWidth < screenWidth)
            {
                drawAlignedText(graphics, cellData[index * columnCount + currentLevel2], screenWidth / 2, y + Math.min(3 * lineHeight, 28) / 3 - 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            drawEncodedText(graphics, cellData[index * columnCount + currentLevel2], scrollTextX, y + Math.min(3 * lineHeight, 28) / 3 - 2);
        }
    }

    
    private static void drawControlBar(Graphics graphics, byte index, byte showArrow)
    {
        int controlBarHeight = Math.min(2 * lineHeight, 18);
        boolean hasText = index < rowCount && descriptions[index].compareTo("") != 0;

        // With no arrow and no description there is no bar. Clearing controlBarShown lets
        // drawTextBar sit at the bottom edge.
        if (showArrow == 0 && !hasText)
        {
            controlBarShown = false;
            return;
        }

        controlBarShown = true;
        int y = screenHeight - controlBarHeight;
        graphics.setClip(0, y, screenWidth, controlBarHeight);
        graphics.setColor(7804174);
        graphics.fillRect(0, y, screenWidth, controlBarHeight);

        if (showArrow != 0)
        {
            byte[] arrowText = encodeText(">>");
            // Placed two arrow widths from the right edge: a 10-pixel arrow on a 128-pixel screen
            // starts at x 108.
            drawAlignedText(graphics, arrowText, screenWidth - 2 * measureText(arrowText), y + 2, Graphics.TOP);
        }

        if (hasText)
        {
            drawText(graphics, leftKeyLabel, 8, y + 4, Graphics.TOP);
        }
    }

    
    private static void enterMessageState( String message)
    {
        // The mode in force is kept in savedState, and playSequence restores it from there when the
        // next step loads.
        savedState = state;
        state = 4;
        messageText = message;
    }

    /**
     * Reads the "gmg2" resource. Any exception stops reading and leaves later tables unset or
     * partly filled. encodeText needs the font loaded first, otherwise every non-empty cell is
     * null.
     */
    private static void readHeader() {
        try {
            DataInputStream stream = openResource("gmg2");
            stream.readByte();
            stream.readUTF();
            stream.readByte();
            stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            columnCount = stream.readByte();
            labelCount = stream.readByte();
            rowCount = stream.readByte();
            labels = new String[labelCount];
            descriptions = new String[rowCount];
            cellData = new byte[columnCount * rowCount][];
            int i;
            for (int row = 0; row < rowCount; ++row) {
                labels[row] = stream.readUTF();
                descriptions[row] = stream.readUTF();
                // Cells are row-major: row r, column c sits at r * columnCount + c.
                for (i = row * columnCount; i < (row + 1) * columnCount; ++i) {
                    cellData[i] = encodeText(stream.readUTF());
                }
            }
            optionCount = stream.readByte();
            // Option labels follow the row labels in the same array, so labelCount must be at
            // least rowCount + optionCount.
            for (i = rowCount; i < rowCount + optionCount; ++i) {
                labels[i] = stream.readUTF();
            }
            altCellData = new byte[3 * columnCount][];
            hasOption = new boolean[3];
            labelCodes = new byte[3];
            textTable = new String[3];
            for (int option = 0; option < 3; ++option) {
                hasOption[option] = stream.readBoolean();
                if (hasOption[option]) {
                    textTable[option] = stream.readUTF();
                    // An option with empty text carries a label code instead, which selectOption
                    // uses.
                    if (textTable[option].compareTo("") == 0) {
                        labelCodes[option] = stream.readByte();
                    }
                    for (i = option * columnCount; i < (option + 1) * columnCount; ++i) {
                        altCellData[i] = encodeText(stream.readUTF());
                    }
                    continue;
                }
                // The first absent option ends the list: later flags are cleared and option = 4 leaves
                // the loop.
                for (i = option + 1; i < 3; ++i) {
                    hasOption[i] = false;
                }
                option = 4;
            }
            animFrames = new byte[frameCount = stream.readByte()];
            animDelays = new byte[frameCount];
            pageAutoAdvance = new boolean[frameCount];
            for (int option = 0; option < frameCount; ++option) {
                animFrames[option] = stream.readByte();
                animDelays[option] = stream.readByte();
                pageAutoAdvance[option] = stream.readBoolean();
            }
            altFrameX = new byte[altFrameCount = stream.readByte()];
            altFrameY = new byte[altFrameCount];
            altPageAutoAdvance = new boolean[altFrameCount];
            for (int step = 0; step < altFrameCount; ++step) {
                altFrameX[step] = stream.readByte();
                altFrameY[step] = stream.readByte();
                altPageAutoAdvance[step] = stream.readBoolean();
            }
            stream.close();
        } catch (Exception ignored) {
        }
    }

    private static void paintState(Graphics graphics) {
        switch (state) {
            case 1:
                drawFrame(graphics, animFrames[cursorIndex], animDelays[cursorIndex]);
                drawControlBar(graphics, animFrames[cursorIndex], animDelays[cursorIndex]);
                drawTextBar(graphics, animFrames[cursorIndex]);
                break;
            case 2:
                // The footer bar is two text lines high but at most 18 px; for lineHeight 12 it is
                // 18.
                int optionBarHeight = 2 * lineHeight;
                optionBarHeight = Math.min(optionBarHeight, 18);
                drawFrame(graphics, selectedLabelCode, (byte) 1);
                drawTextBar(graphics, selectedLabelCode);
                int optionBarY = screenHeight - optionBarHeight;
                controlBarShown = true;
                graphics.setClip(0, optionBarY, screenWidth, optionBarHeight);
                graphics.setColor(0x77150E);
                graphics.fillRect(0, optionBarY, screenWidth, optionBarHeight);
                drawText(graphics, rightKeyLabel, screenWidth - 8, optionBarY + 4, Graphics.RIGHT);
                break;
            case 3:
                drawFrame(graphics, altFrameX[cursorIndex], altFrameY[cursorIndex]);
                drawControlBar(graphics, altFrameX[cursorIndex], altFrameY[cursorIndex]);
                drawTextBar(graphics, altFrameX[cursorIndex]);
                break;
            case 4:
                int messageBarHeight = 2 * lineHeight;
                messageBarHeight = Math.min(messageBarHeight, 18);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x5F6166);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int halfMessageBarHeight = messageBarHeight / 2;
                graphics.setColor(0xD7E7EA);
                // On a 128 x 128 screen with an 18 px footer the box is at (16, 13), 96 wide and
                // 87 high.
                graphics.fillRect(screenWidth / 8, (screenHeight - messageBarHeight) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - halfMessageBarHeight);
                graphics.setColor(0x0D1019);
                graphics.drawRect(screenWidth / 8, (screenHeight - messageBarHeight) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - halfMessageBarHeight - 1);
                drawWrapped(graphics, promptText, screenWidth / 8, (screenHeight - messageBarHeight) / 8 + lineHeight, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - halfMessageBarHeight, 0, Graphics.HCENTER);
                int messageBarY = screenHeight - messageBarHeight;
                graphics.setClip(0, messageBarY, screenWidth, messageBarHeight);
                graphics.setColor(0x77150E);
                graphics.fillRect(0, messageBarY, screenWidth, messageBarHeight);
                drawText(graphics, rightKeyLabel, screenWidth - 8, messageBarY + 4, Graphics.RIGHT);
                drawText(graphics, leftKeyLabel, 8, messageBarY + 4, Graphics.TOP);
                break;
        }
    }

    private static void initTextLabels() {
        promptText = 23;
        leftKeyLabel = 24;
    }

    private static void selectOption(int selection) {
        // Empty text selects the option's label code and switches to state 2; otherwise the text
        // is shown in state 4. Both branches keep the current state in savedState.
        if (textTable[selection].compareTo("") == 0) {
            savedState = state;
            selectedLabelCode = labelCodes[selection];
            resetSplashStep();
            loadSplashImage(selectedLabelCode);
            labelScrollTime = -1500L;
            state = 2;
        } else {
            savedState = state;
            enterMessageState(textTable[selection]);
            state = 4;
        }
    }

    private static void drawGlyph(Graphics graphics, int glyphIndex, int x, int y) {
        // glyphSpan is -1 for a plain glyph; otherwise it is the index of the first of two
        // consecutive part entries in spanImage, spanX and spanY. Parts are drawn through this
        // method, so a part may itself be composed.
        if (glyphSpan[glyphIndex] != -1) {
            // composed glyph: drawn from two other glyphs
            int partIndex = glyphSpan[glyphIndex];
            int firstOffset;
            int secondOffset;
            // A negative x offset on the second part draws the first part that far right and the
            // second part at x; the first part's own x offset is then ignored. Example: offsets
            // {3, -2} draw the first part at x+2 and the second at x.
            if (spanX[partIndex + 1] < 0) {
                firstOffset = -spanX[partIndex + 1];
                secondOffset = 0;
            } else {
                firstOffset = spanX[partIndex];
                secondOffset = spanX[partIndex + 1];
            }
            drawGlyph(graphics, spanImage[partIndex], x + firstOffset, y + spanY[partIndex]);
            ++partIndex;
            drawGlyph(graphics, spanImage[partIndex], x + secondOffset, y + spanY[partIndex]);
            return;
        }
        int programId = x;
        int top = y - glyphOffsetY[glyphIndex];
        int width = glyphWidth[glyphIndex];
        int height = glyphHeight[glyphIndex];
        int srcX = glyphSrcX[glyphIndex] & 0xFF;
        int srcY = glyphSrcY[glyphIndex] & 0xFF;
        // Glyphs wholly off screen or with zero height draw nothing.
        if (programId > screenWidth || top > screenHeight || programId + width < 0 ||
            top + height < 0 || height == 0) {
            return;
        }
        graphics.setClip(programId, top, width, height);
        // The whole atlas is drawn shifted so the glyph's source rectangle lands inside the clip;
        // 20 is TOP | LEFT. Source coordinates are unsigned bytes, 0 to 255.
        graphics.drawImage(glyphAtlas, programId - srcX, top - srcY, 20);
    }

    private static void allocGlyphTables() {
        glyphAtlas = null;
        glyphWidth = new byte[glyphCount + extraGlyphCount];
        glyphHeight = new byte[glyphCount + extraGlyphCount];
        glyphSrcX = new byte[glyphCount + extraGlyphCount];
        glyphSrcY = new byte[glyphCount + extraGlyphCount];
        glyphOffsetY = new byte[glyphCount + extraGlyphCount];
        glyphSpan = new short[glyphCount + extraGlyphCount];
        if (extendedFormat) {
            spanImage = new byte[extraGlyphCount << 1];
            spanX = new byte[extraGlyphCount << 1];
            spanY = new byte[extraGlyphCount << 1];
        }
    }

    private static int getLabelWidth(int labelIndex) {
        refreshCache(labelIndex);
        return cachedWidth[labelIndex];
    }

    private static byte[] getLabelBytes(int labelIndex) {
        refreshCache(labelIndex);
        return encodedCache[labelIndex];
    }

    /**
     * Re-encodes when the label's text changed or its cached width is 0, so a zero-width label is
     * re-encoded on every call. Returns true when the text was unchanged. labelIndex must be 0 to
     * 15.
     */
    private static boolean refreshCache(int labelIndex) {
        String label = getLabel(labelIndex);
        boolean unchanged = label.equals(cachedText[labelIndex]);
        if (!unchanged || cachedWidth[labelIndex] == 0) {
            byte[] encoded = encodeText(label);
            cachedText[labelIndex] = label;
            cachedWidth[labelIndex] = measureText(encoded);
            encodedCache[labelIndex] = encoded;
        }
        return unchanged;
    }

    private static int indexOfChar(char c) {
        for (int i = 0; i < charCount; ++i) {
            if (textBuffer[i] == c) {
                return i;
            }
        }
        // An unknown character is appended, so the index returned is also the glyph's slot in
        // every glyph table.
        textBuffer[charCount] = c;
        return ++charCount - 1;
    }

    private static void resetFontTables() {
        int digit = 0;
        if (glyphCount != 0) {
            glyphWidth = new byte[glyphCount + extraGlyphCount];
            glyphHeight = new byte[glyphCount + extraGlyphCount];
            glyphSrcX = new byte[glyphCount];
            glyphSrcY = new byte[glyphCount];
            glyphOffsetY = new byte[glyphCount + extraGlyphCount];
            glyphAtlas = null;
            glyphSpan = new short[glyphCount + extraGlyphCount];
            if (extendedFormat) {
                spanImage = new byte[extraGlyphCount << 1];
                spanX = new byte[extraGlyphCount << 1];
                spanY = new byte[extraGlyphCount << 1];
            }
            textBuffer = null;
            textBuffer = new char[glyphCount + extraGlyphCount];
            // The digits 0 to 9 and '-' take glyph indexes 0 to 10, ahead of the file's glyphs.
            if (glyphCount + extraGlyphCount >= 11) {
                while (digit < 10) {
                    textBuffer[digit] = (char) (48 + digit);
                    ++digit;
                }
                textBuffer[10] = 45;
                charCount = 11;
            }
            // Resetting loadedFontId makes every cached line layout stale, since layouts record the
            // font id.
            loadedFontId = -1;
            allocGlyphTables();
        }
    }

    private static boolean loadFont(int fontId) {
        String fontFile = new StringBuffer().append("").append("fn").append(fontId).append(".bin").toString();
        String pngFile = new StringBuffer().append("").append("fn").append(fontId).append(".png").toString();
        String font = fontFile;
        try {
            DataInputStream dataInputStream;
            byte fontHeight = (dataInputStream = openResource(font)).readByte();
            byte fontAscent = dataInputStream.readByte();
            defaultWidth = dataInputStream.readByte();
            // When the first three bytes match the marker, the next three bytes hold line height,
            // ascent and default width; otherwise the first three bytes are those values.
            if (fontHeight == 70 && fontAscent == 65 && defaultWidth == 67) {
                extendedFormat = true;
                fontHeight = dataInputStream.readByte();
                fontAscent = dataInputStream.readByte();
                defaultWidth = dataInputStream.readByte();
            }
            ascent = fontAscent;
            lineHeight = fontHeight;
            String string3 = pngFile;
            short spanIndex = 0;
            try {
                // Two extra slots are reserved for the space and no-break space added after
                // loading; the loop starts at 2 and so reads exactly the count stored in the file.
                glyphCount = dataInputStream.readShort() + 2;
                if (extendedFormat) {
                    extraGlyphCount = dataInputStream.readShort();
                } else {
                    extraGlyphCount = 0;
                }
                resetFontTables();
                for (int i = 2; i < glyphCount; ++i) {
                    char c = dataInputStream.readChar();
                    int glyphIndex = indexOfChar(c);
                    glyphWidth[glyphIndex] = dataInputStream.readByte();
                    glyphHeight[glyphIndex] = dataInputStream.readByte();
                    glyphSrcX[glyphIndex] = dataInputStream.readByte();
                    glyphSrcY[glyphIndex] = dataInputStream.readByte();
                    glyphOffsetY[glyphIndex] = dataInputStream.readByte();
                    glyphSpan[glyphIndex] = -1;
                }
                for (int i = 0; i < extraGlyphCount; ++i) {
                    char c = dataInputStream.readChar();
                    int glyphIndex = indexOfChar(c);
                    glyphWidth[glyphIndex] = dataInputStream.readByte();
                    glyphHeight[glyphIndex] = dataInputStream.readByte();
                    glyphOffsetY[glyphIndex] = dataInputStream.readByte();
                    glyphSpan[glyphIndex] = spanIndex;
                    for (int part = 0; part < 2; ++part) {
                        // A part is stored as a character and resolved to its glyph index here, so
                        // it must come earlier in the file; otherwise encodeText returns null and
                        // the exception ends glyph loading.
                        spanImage[spanIndex] = encodeText(new StringBuffer().append("").append(dataInputStream.readChar()).toString())[0];
                        spanX[spanIndex] = dataInputStream.readByte();
                        spanY[spanIndex] = dataInputStream.readByte();
                        ++spanIndex;
                    }
                }
            } catch (IOException iOException) {
            } catch (Exception exception) {
            }
            try {
                glyphAtlas = Image.createImage(new StringBuffer().append("/").append(string3).toString());
            } catch (IOException ignored) {
            } catch (Exception ignored) {
            }
            // Space and no-break space always become plain glyphs of defaultWidth, even when the
            // file lacks them.
            char c = ' ';
            int spaceGlyph = indexOfChar(c);
            glyphWidth[spaceGlyph] = defaultWidth;
            glyphSpan[spaceGlyph] = -1;
            int noBreakSpaceGlyph = indexOfChar('\u00a0');
            glyphWidth[noBreakSpaceGlyph] = defaultWidth;
            glyphSpan[noBreakSpaceGlyph] = -1;
            dataInputStream.close();
            System.gc();
        } catch (Exception exception) {
        }
        // loadedFontId is set only when no font was recorded; loadFont returns true even when
        // reading fails.
        if (loadedFontId == -1) {
            loadedFontId = fontId;
        }
        return true;
    }

    private static boolean loadDefaultFont(int n, int n2) {
        letterSpacing = 1;
        // Font 1 is loaded only once; the parameters are not used.
        if (1 == loadedFontId) {
            return true;
        }
        loadFont(1);
        loadedFontId = 1;
        return true;
    }

    private static void reloadFont() {
        // Forces a fresh load of font 1 when another font is active.
        if (loadedFontId != 1) {
            allocGlyphTables();
            textBuffer = null;
            resetFontTables();
            loadedFontId = -1;
            loadDefaultFont(1, 1);
        }
    }

    private static void drawEncodedRange(Graphics graphics, byte[] encodedText, int x, int y, int start, int end) {
        // Glyph offsets are measured from the baseline, which lies ascent below y.
        int glyphY = y + ascent;
        for (int pos = start; pos <= end; ++pos) {
            int glyph;
            if ((glyph = encodedText[pos] & 0xFF) != 255) {
                if (glyph != 254) {
                    drawGlyph(graphics, glyph, x, glyphY);
                    if ((glyph & 0xFF) == 254) {
                        x += defaultWidth;
                    } else {
                        x += glyphWidth[glyph & 0xFF] + letterSpacing;
                    }
                } else {
                    // A 0xFE byte draws nothing here and only advances by defaultWidth; line
                    // breaking is done by getLineLayout.
                    x += defaultWidth;
                }
            } else {
                // The byte after 0xFF is a label index; the label is drawn in place and x advances
                // by its width.
                ++pos;
                byte labelIndex = encodedText[pos];
                drawEncodedText(graphics, getLabelBytes(labelIndex), x, y);
                x += getLabelWidth(labelIndex);
            }
        }
    }

    private static void drawAlignedRange(Graphics graphics, byte[] encodedText, int x, int y, int start, int end, int anchor) {
        // Only the first matching vertical flag applies: BASELINE lifts by ascent, BOTTOM by lineHeight,
        // VCENTER by half lineHeight. Horizontally, HCENTER centres and RIGHT right-aligns on the measured width.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureRange(encodedText, 0, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureRange(encodedText, 0, end);
        }
        drawEncodedRange(graphics, encodedText, x, y, 0, end);
    }

    private static void drawText(Graphics graphics, String stringToDraw, int x, int y, int anchor) {
        drawAlignedText(graphics, encodeText(stringToDraw), x, y, anchor);
    }

    private static void drawAlignedText(Graphics graphics, byte[] encodedText, int x, int y, int anchor) {
        drawAlignedRange(graphics, encodedText, x, y, 0, encodedText.length - 1, anchor);
    }

    private static void drawEncodedText(Graphics graphics, byte[] encodedText, int x, int y) {
        drawEncodedRange(graphics, encodedText, x, y, 0, encodedText.length - 1);
    }

    private static int measureText(byte[] encodedText) {
        if (encodedText == null) {
            return 0;
        }
        return measureRange(encodedText, 0, encodedText.length - 1);
    }

    /**
     * end is inclusive. Each glyph counts its width plus letterSpacing, 0xFE counts defaultWidth
     * and a 0xFF pair counts the label's width. Example: widths 5 and 3 with spacing 1 give 10.
     */
    private static int measureRange(byte[] encodedText, int start, int end) {
        if (encodedText == null) {
            return 0;
        }
        int charWidth;
        int total = 0;
        for (int pos = start; pos <= end; ++pos) {
            if ((encodedText[pos] & 0xFF) == 255) {
                ++pos;
                charWidth = getLabelWidth(encodedText[pos]);
            } else if ((encodedText[pos] & 0xFF) == 254) {
                charWidth = defaultWidth;
            } else {
                charWidth = glyphWidth[encodedText[pos] & 0xFF] + letterSpacing;
            }
            total += charWidth;
        }
        return total;
    }

    // Encodes text as glyph indexes: 0xFE is a line break, 0xFF is followed by a label index.
    private static byte[] encodeText(String text) {
        char[] chars;
        int length = (chars = text.toCharArray()).length;
        byte[] encoded = new byte[length];
        for (int i = 0; i < length; ++i) {
            char c;
            if ((c = chars[i]) == '\n') {
                encoded[i] = -2;
            } else if (c != '\uffff') {
                int glyph;
                for (glyph = 0; glyph < charCount; ++glyph) {
                    if (c == textBuffer[glyph]) {
                        encoded[i] = (byte) glyph;
                        break;
                    }
                }
                if (glyph == charCount) {
                    // Any character without a glyph makes the whole result null; measureText and
                    // measureRange count null as width 0.
                    return null;
                }
            } else {
                encoded[i] = -1;
                // The character after the U+FFFF marker is stored as a label index, keeping only
                // its low 8 bits.
                encoded[++i] = (byte) chars[i];
            }
        }
        return encoded;
    }

    /**
     * Replaces each 0xFF, label-index pair with that label's encoded bytes. The result is kept in
     * builtCache under the same slot as the line layout.
     */
    private static byte[] expandText(int textIndex) {
        byte[] textBytes = encodedTexts[textIndex];
        if (registerTextKey(textIndex)) {
            int cacheIdx = findCacheSlot(textIndex);
            byte[] raw = textBytes;
            int totalLength = raw.length;
            for (int i = 0; i < raw.length; ++i) {
                if ((raw[i] & 0xFF) == 255) {
                    // Each two-byte pair becomes one byte per label character. Example: 10 bytes
                    // holding one reference to a 4-character label give 12.
                    totalLength -= 2;
                    ++i;
                    totalLength += getLabel(raw[i]).length();
                }
            }
            int pos = 0;
            byte[] result = new byte[totalLength];
            for (int i = 0; i < raw.length; ++i) {
                if ((raw[i] & 0xFF) == 255) {
                    ++i;
                    byte[] labelBytes = getLabelBytes(raw[i]);
                    for (int j = 0; j < labelBytes.length; ++j) {
                        result[pos] = labelBytes[j];
                        ++pos;
                    }
                } else {
                    result[pos] = raw[i];
                    ++pos;
                }
            }
            textBytes = result;
            // When a copy is cached and either no layout exists or the bytes are unchanged,
            // nothing is replaced.
            if (builtCache[cacheIdx] != null) {
                if (frameIndexes[cacheIdx] == null) {
                    return textBytes;
                }
                byte[] cached = builtCache[cacheIdx];
                byte[] test = result;
                boolean same = false;
                boolean matches;
                if (null == cached) {
                    matches = false;
                } else {
                    int last = test.length;
                    if (last == cached.length) {
                        same = true;
                        for (int i = last - 1; i >= 0; --i) {
                            if (test[i] != cached[i]) {
                                same = false;
                                i = -1;
                            }
                        }
                    }
                    matches = same;
                }
                if (matches) {
                    return textBytes;
                }
            }
            builtCache[cacheIdx] = result;
            // A new expansion replaces the layout with a two-entry stub whose width -1 forces
            // getLineLayout to rebuild.
            frameIndexes[cacheIdx] = new short[2];
            frameIndexes[cacheIdx][0] = (short) textIndex;
            frameIndexes[cacheIdx][1] = -1;
        }
        return textBytes;
    }

    /**
     * Remembers up to five text indexes in a ring: the low 15 bits hold the index and the top bit
     * is set when the text contains a 0xFF label reference. Returns whether such a reference
     * exists; the text is scanned only the first time.
     */
    private static boolean registerTextKey(int textIndex) {
        for (int i = 0; i < cacheKeys.length; ++i) {
            if ((cacheKeys[i] & 0x7FFF) == textIndex) {
                if ((cacheKeys[i] & 0x8000) == 32768) {
                    return true;
                }
                return false;
            }
        }
        byte[] text = encodedTexts[textIndex];
        boolean hasLabel = false;
        for (int i = 0; i < text.length; ++i) {
            if ((text[i] & 0xFF) == 255) {
                hasLabel = true;
                break;
            }
        }
        boolean bl2 = hasLabel;
        cacheKeys[cacheNext] = (short) textIndex;
        if (bl2) {
            cacheKeys[cacheNext] |= 0x8000;
        }
        // cacheNext wraps at 5, so only the first five key slots are written and the oldest is
        // overwritten.
        cacheNext = ++cacheNext % 5;
        return bl2;
    }

    private static String readUtfOrNull(DataInputStream dataInputStream) {
        String text = null;
        try {
            text = dataInputStream.readUTF();
        } catch (IOException iOException) {
        } catch (Exception exception) {
        }
        return text;
    }

    /**
     * Builds or reuses the line layout for a text at a given pixel width. The layout holds
     * textIndex, lineWidth, font id and letterSpacing, then one pair per line: the index of the
     * line's last byte (inclusive) and the line's pixel width. Example with every glyph, space
     * included, 5 px wide and width 20: "abc de" gives pairs (3,15) and (5,10).
     */
    private static short[] getLineLayout(int textIndex, int lineWidth) {
        int cacheIdx = findCacheSlot(textIndex);
        // The two-entry stub has -1 in [1], so for any lineWidth other than -1 the width test
        // fails first and [2] and [3] are only read from a full layout. Texts with label
        // references are always rebuilt because their labels can change.
        if (frameIndexes[cacheIdx] == null || frameIndexes[cacheIdx][1] != lineWidth ||
            frameIndexes[cacheIdx][2] != loadedFontId || frameIndexes[cacheIdx][3] != letterSpacing ||
            registerTextKey(textIndex)) {
            // loadFont registers a space glyph, so this encoding is one byte long.
            byte[] spaceBytes = encodeText(" ");
            byte spaceCode = spaceBytes[0];
            frameIndexes[cacheIdx] = new short[2];
            frameIndexes[cacheIdx][0] = (short) textIndex;
            frameIndexes[cacheIdx][1] = -1;
            byte[] text = expandText(textIndex);
            // There is at most one pair per byte, plus the four header entries.
            int[] buf = new int[(text.length << 1) + 4];
            buf[0] = textIndex;
            buf[1] = lineWidth;
            buf[2] = loadedFontId;
            buf[3] = letterSpacing;
            int pos = 4;
            int start = 0;
            int width = 0;
            int breakIndex = 0;
            int breakWidth = 0;
            for (short j = 0; j < text.length; ++j) {
                // An explicit line break ends the line at the break byte itself.
                if ((text[j] & 0xFF) == 254) {
                    buf[pos] = j;
                    ++pos;
                    buf[pos] = width;
                    ++pos;
                    width = 0;
                    start = j + 1;
                    breakIndex = j;
                    breakWidth = 0;
                } else {
                    if (text[j] == spaceCode) {
                        breakIndex = j;
                        breakWidth = width;
                    }
                    width += (text[j] & 0xFF) == 254 ? defaultWidth : glyphWidth[text[j] & 0xFF] + letterSpacing;
                    // One letterSpacing of slack keeps the spacing counted after the last glyph
                    // from forcing a break by itself.
                    if (width > lineWidth + letterSpacing) {
                        // With no break point since the line started, or when the remembered point
                        // already ended the previous line, the line breaks hard before the current
                        // byte.
                        if (breakIndex == 0 || pos > 4 && breakIndex == buf[pos - 2]) {
                            breakIndex = j - 1;
                            breakWidth = measureRange(text, start, j - 1);
                        }
                        // For a space break the line ends on the space's index, while breakWidth is
                        // the width before that space.
                        buf[pos] = breakIndex;
                        ++pos;
                        buf[pos] = breakWidth;
                        ++pos;
                        start = breakIndex + 1;
                        // The next line starts after the break, so the bytes already passed are
                        // measured again.
                        width = measureRange(text, start, j);
                    }
                }
            }
            // Bytes after the last break form the final line; empty text yields no line pairs.
            if (text.length > 0 && start != text.length) {
                buf[pos] = text.length - 1;
                ++pos;
                buf[pos] = width;
                ++pos;
            }
            frameIndexes[cacheIdx] = new short[pos];
            for (int i = 0; i < pos; ++i) {
                // Indexes and widths are stored as short, so values above 32767 wrap.
                frameIndexes[cacheIdx][i] = (short) buf[i];
            }
        }
        return frameIndexes[cacheIdx];
    }

    /**
     * Finds the slot, among 10, whose layout starts with textIndex. On a miss it clears the next
     * slot round-robin and returns it, and the caller must fill frameIndexes for it.
     */
    private static final int findCacheSlot(int textIndex) {
        for (int i = 0; i < 10; ++i) {
            if (frameIndexes[i] == null || frameIndexes[i][0] != textIndex) continue;
            return i;
        }
        frameIndexes[cacheSlot] = null;
        byte oldSlot = cacheSlot;
        cacheSlot = (byte) (++cacheSlot % 10);
        return oldSlot;
    }

    /**
     * flagTable is three 33-slot tables. [entry] is the pack last loaded, [entry + 33] the first
     * text index and [entry + 66] the line count.
     */
    private static void loadPackEntry(int entry) {
        if (flagTable[entry] == packId) return;
        DataInputStream stream = null;
        try {
            (stream = openResource("PACK" + packId)).skip(entry << 1);
            stream.skip(stream.readShort());
            short count = 0; short first = 0;
            // A short read leaves first and count at 0, so no lines load.
            try { first = stream.readShort(); count = stream.readShort(); } catch (IOException e) {} catch (Exception e) {}
            flagTable[entry + 33] = first;
            flagTable[entry + 66] = count;
            for (int row = 0; row < count; row++) {
                String line = readUtfOrNull(stream); encodedTexts[first] = encodeText(line); first++;
            }
            stream.close(); System.gc();
            // Set only after all lines were read, so a failure leaves the entry to be retried.
            flagTable[entry] = packId;
            if (!canRestore) canRestore = true;
        } catch (Exception e) { try { stream.close(); } catch (Exception e2) {} }
    }

    private static void selectPack(int pack) {
        packId = (byte)pack;
        // Entries at -1 are skipped, and the rest load again from the new pack.
        for (int i = 0; i < 33; i++) {
            if (flagTable[i] != -1) loadPackEntry(i);
        }
        // Layouts and caches came from the old pack's text. Key -1 marks an empty cache slot.
        for (int i = 0; i < 10; i++) frameIndexes[i] = null;
        builtCache = new byte[10][];
        cacheKeys = new short[5];
        for (int i = 0; i < 5; i++) cacheKeys[i] = -1;
    }

    private static void drawText(Graphics graphics, int index, int x, int y, int anchor) {
        int last = encodedTexts[index].length - 1;
        byte[] text = encodedTexts[index]; int align = anchor;
        // Alignment is done here by measuring. The centre (1) or right (8) bit is then cleared and
        // TOP (16) added.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureRange(text, 0, last) >> 1;
            align &= -2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureRange(text, 0, last);
            align &= -9;
        }
        drawAlignedRange(graphics, text, x, y, 0, last, align | Graphics.TOP);
    }

    /**
     * Draws from line firstLine onward and returns false when the box fills with lines left. Calling
     * again with firstLine at the first undrawn line continues. lineWidth shifts x by half (flag 1) or
     * fully (flag 8), and maxHeight bounds the height.
     */
    private static boolean drawWrapped(Graphics graphics, int index, int x, int y, int lineWidth, int maxHeight, int firstLine, int anchor) {
        byte[] text = expandText(index);
        // Layout is 4 header shorts, then an (end index, line width) pair per line.
        short[] layout; int lineCount = ((layout = getLineLayout(index, lineWidth)).length - 4) / 2;
        if (firstLine >= lineCount) return true;
        // With y 100, maxHeight 60 and lineHeight 20, the step is 16 and the limit 144, so lines at
        // 100, 116 and 132 fit.
        int lineStep = lineHeight - 4, lineStart = 0, limitY = maxHeight + (y - lineStep);
        int centred = 0; int rightAligned = 0;
        if ((anchor & Graphics.HCENTER) != 0) { x += lineWidth >> 1; centred = 1; }
        else if ((anchor & Graphics.RIGHT) != 0) { x += lineWidth; rightAligned = 1; }
        // Resuming starts one past the previous line's end.
        if (firstLine != 0) lineStart = layout[2 * (firstLine - 1) + 4] + 1;
        for (int line = firstLine; line < lineCount; line++) {
            int offset = 0; int entry = (line << 1) + 4;
            if (centred != 0) offset = layout[entry + 1] / 2;
            if (rightAligned != 0) offset = layout[entry + 1];
            drawEncodedRange(graphics, text, x - offset, y, lineStart, layout[entry]);
            if ((y += lineStep) > limitY && line < lineCount - 1) return false;
            lineStart = layout[entry] + 1;
        }
        return true;
    }

    private static int getLineCount(int index, int lineWidth) {
        return (getLineLayout(index, lineWidth).length - 4) / 2;
    }

    private static String getText(int index) {
        byte[] text = encodedTexts[index]; StringBuffer buffer = new StringBuffer();
        if (text == null) return "";
        int length = text.length; int i = 0;
        for (; i < length; i++) {
            // 254 is a line break, and 255 escapes the next byte as a label code. Any other byte
            // indexes textBuffer.
            if ((text[i] & 255) == 254) buffer.append('\n');
            else if ((text[i] & 255) == 255) { i++; buffer.append(getLabel(text[i])); }
            else buffer.append(textBuffer[text[i] & 255]);
        }
        return buffer.toString();
    }

    private static int getTextWidth(int index) {
        return measureText(encodedTexts[index]);
    }

    private static void startAnimation(int textIndex) {
        elapsedUnits = 0L; animFrame = 0; typewriterText = textIndex; animSpeed = 40; typewriterRunning = true;
    }

    /**
     * Reveals one character per animSpeed units and keeps the remainder. With speed 40, elapsed
     * 100 advances 2 and keeps 20. Returns true once finished.
     */
    private static boolean advanceAnimation(long elapsed) {
        int length = expandText(typewriterText).length;
        if (typewriterRunning) {
            elapsedUnits += elapsed;
            while (elapsedUnits > animSpeed) {
                elapsedUnits -= animSpeed;
                if (++animFrame == length - 1) { typewriterRunning = false; return true; }
            }
        }
        if (animFrame == length - 1) return true;
        return false;
    }

    private static void finishAnimation() {
        animFrame = (short)(encodedTexts[typewriterText].length - 1);
        typewriterRunning = false;
    }

    private static RecordStore openStore(String name) {
        RecordStore store = null; String[] names = null;
        try { names = RecordStore.listRecordStores(); } catch (Exception e) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) { store = RecordStore.openRecordStore(name, false); break; }
                }
                if (i == names.length) store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        if (store == null) try { store = RecordStore.openRecordStore(name, true); } catch (Exception e) {}
        try {
            // A new store is filled with 11 empty records
            if (store.getNextRecordID() == 1) {
                // writeRecord uses setRecord, which needs an existing ID, so IDs 1 to 11 back
                // slots 0 to 10.
                RecordStore emptyStore = store;
                try { for (int i = 0; i < 11; i++) emptyStore.addRecord(new byte[0], 0, 0); } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return store;
    }

    private static ByteArrayInputStream readRecord(int recordId) {
        // Record IDs start at 1, so slot 0 is ID 1.
        recordId++; ByteArrayInputStream stream = null;
        // After any failed save, reads and writes stay off. Nothing here clears hasRetry.
        if (hasRetry) return null;
        RecordStore store = openStore("PB");
        try {
            byte[] record;
            // getRecord gives null for a record with no data, so an empty slot returns null.
            if ((record = store.getRecord(recordId)) != null) stream = new ByteArrayInputStream(record);
            store.closeRecordStore();
        } catch (Exception e) { try { store.closeRecordStore(); } catch (Exception e2) {} }
        return stream;
    }

    private static boolean writeRecord(int recordId, ByteArrayOutputStream stream) {
        if (hasRetry) return false;
        RecordStore store = null; boolean saved = false;
        recordId++;
        try {
            byte[] bytes = stream.toByteArray();
            (store = openStore("PB")).setRecord(recordId, bytes, 0, bytes.length);
            store.closeRecordStore(); saved = true;
        } catch (Exception e) { try { store.closeRecordStore(); } catch (Exception e2) {} }
        hasRetry |= !saved; musicState = saved ? (byte)0 : (byte)1; return saved;
    }

    private static void destroyPlayer() {
        currentTrack2 = -1; playsLeft = 0; closePlayer(); looping = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) { musicPlayer.close(); musicPlayer = null; }
        } catch (Exception e) {}
    }

    private static void startPlayer() {
        try {
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(70);
            musicPlayer.start();
        } catch (Exception e) {}
    }

    private static void createPlayer() {
        try {
            (musicPlayer = Manager.createPlayer(openResource("a" + (currentTrack2 & 511)), "audio/midi")).prefetch();
        } catch (Exception e) {}
    }

    private static void stopPlayer() {
        try { musicPlayer.stop(); } catch (Exception e) {}
        playsLeft = 0;
    }

    private static int selectTrack(int track) {
        if (soundStopped) return -1;
        if (currentTrack2 == track) return 0;
        if (currentTrack2 >= 0) destroyPlayer();
        currentTrack2 = track; createPlayer(); return 0;
    }

    /**
     * Bits 13-14 set drop the request, and bit 15 marks a looping sound. Only the low 9 bits name
     * the resource, so 0x8005 loops "a5".
     */
    private static void playSound(int sound, int playCount) {
        if (soundStopped) return;
        if (((sound >> 13) & 3) >= 1) return;
        if (musicPlayer != null) { musicPlayer.getState(); }
        boolean hasLoop;
        if (((hasLoop = (sound & 32768) != 0) && !loopAllowed) || (!hasLoop && !restartAllowed)) return;
        if (musicPlayer != null) {
            if (hasLoop) {
                destroyPlayer();
            } else if (musicPlayer.getState() == Player.STARTED) {
                if (currentTrack2 == sound) {
                    try { musicPlayer.setMediaTime(0L); } catch (Exception e) {}
                    return;
                }
                destroyPlayer();
            }
        }
        looping = hasLoop;
        // destroyPlayer resets currentTrack2 to -1, so a new player follows it. An idle player for
        // the same track is reused.
        if (currentTrack2 != sound) selectTrack(sound);
        playsLeft = playCount; musicPlayer.addPlayerListener(instance); startPlayer();
    }

    private static void stopPlayback(boolean force) {
        if (soundStopped) return;
        // A looping sound survives unless force is set.
        if ((!looping || force) && musicPlayer != null) destroyPlayer();
        if (force) looping = false;
    }

    private static void checkPlayerState() {
        if (currentTrack2 >= 0) {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) stopPlayer();
            else playsLeft = 0;
        }
    }

    /**
     * The variant is the nibble of paletteKey at bit slot * 4. Slot 2 and paletteKey 0x300 pick variant 3.
     * Nibble 15 means no variant.
     */
    private static byte[] buildPalette(byte slot, long paletteKey) {
        byte packed = (byte)(((byte)(slot << 4)) | ((byte)((paletteKey >> (slot << 2)) & 15L)));
        alphaKey = -1;
        // This is the shared spriteData array itself, so callers must not modify it. alphaKey
        // stays -1.
        if ((packed & 15) == 15) return spriteData[slot];
        byte variant; alphaKey = variant = (byte)(packed & 15); byte[] changes = animationData[slot][variant]; int pairLength;
        // Byte 0 is the pair-list length, read as unsigned. The pair list sits at the end, after
        // the palette CRC at tailStart - 4.
        if ((pairLength = spriteData[slot][0]) < 0) pairLength = 256 + spriteData[slot][0];
        // Each change is 5 bytes: palette index, three colour bytes, alpha.
        int tailStart = spriteData[slot].length - pairLength; int changeCount = changes.length / 5;
        byte[] pairData;
        if (pairLength == 0) { pairLength = 2; (pairData = new byte[2 + (changeCount << 1)])[0] = 0; pairData[1] = 0; }
        else { System.arraycopy(spriteData[slot], tailStart, pairData = new byte[pairLength + (changeCount << 1)], 0, pairLength); }
        for (int p = 0; p < changeCount; p++) {
            pairData[pairLength++] = changes[p * 5];
            pairData[pairLength++] = changes[p * 5 + 4];
        }
        int total; byte[] result = new byte[total = pairLength + tailStart];
        System.arraycopy(spriteData[slot], 0, result, 0, tailStart);
        System.arraycopy(pairData, 0, result, total - pairLength, pairLength);
        // Stored as one byte, so the pair list must stay under 256 bytes.
        result[0] = (byte)pairLength;
        for (int pos = 0; pos < changes.length; pos += 5) {
            int dst;
            // The index is unsigned, and the +1 skips the length byte. Index 200 lands at 601.
            if ((dst = (changes[pos] * 3 + 1)) < 0) dst = (256 + changes[pos]) * 3 + 1;
            System.arraycopy(changes, pos + 1, result, dst, 3);
        }
        // The palette changed, so its CRC over bytes 1 to tailStart - 5 is recomputed and stored
        // big-endian.
        long crc = computeCrc32(result, 1, tailStart - 5);
        result[tailStart - 4] = (byte)((crc >>> 24) & 255L); result[tailStart - 3] = (byte)((crc >>> 16) & 255L);
        result[tailStart - 2] = (byte)((crc >>> 8) & 255L); result[tailStart - 1] = (byte)(crc & 255L);
        return result;
    }

    private static void writeImageInt(long value) {
        imageOut[chunkStart++] = (byte)((value >>> 24) & 255L); imageOut[chunkStart++] = (byte)((value >>> 16) & 255L);
        imageOut[chunkStart++] = (byte)((value >>> 8) & 255L); imageOut[chunkStart++] = (byte)(value & 255L);
    }

    // CRC-32 as used by PNG chunks
    private static long computeCrc32(byte[] data, int offset, int count) {
        int crc = -1;
        while (--count >= 0) crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        return ~crc & 4294967295L;
    }

    // Builds a PNG (header, PLTE, tRNS, stored IDAT, IEND) in imageOut and decodes it
    private static Image encodeImage(long paletteKey, byte transform) {
        int width = pixelBuffer[0] & 255; int height = pixelBuffer[1] & 255;
        byte paletteId;
        if ((paletteId = pixelBuffer[2]) == -1) paletteId = 0;
        // Modes with bit 2 or bit 4 set (4, 5, 6, 16, 17, 18) turn the image a quarter turn, so
        // the output width and height swap.
        if ((transform & 20) != 0) { int temp = width; width = height; height = temp; }
        System.arraycopy(pngHeader, 0, imageOut, 0, pngHeader.length);
        // Only the low byte of each dimension is set, so widths and heights are 0 to 255.
        imageOut[19] = (byte)width; imageOut[23] = (byte)height;
        // The CRC covers the 4-byte type and 13 data bytes of the header chunk, offsets 12 through
        // 28.
        chunkStart = 29; writeImageInt(computeCrc32(imageOut, 12, 17)); byte[] paletteBytes; int dataLen = (paletteBytes = buildPalette(paletteId, paletteKey)).length - 5;
        int payloadLen;
        if (paletteBytes[0] >= 0) payloadLen = dataLen - paletteBytes[0];
        else payloadLen = dataLen - (256 + paletteBytes[0]);
        writeImageInt(payloadLen); chunkCrcStart = chunkStart; writeImageInt(1347179589L);
        // The palette and its stored CRC are copied, but chunkStart moves only past the palette,
        // so the next write replaces that CRC with a computed one.
        System.arraycopy(paletteBytes, 1, imageOut, chunkStart, payloadLen + 4);
        chunkStart += payloadLen; writeImageInt(computeCrc32(imageOut, chunkCrcStart, chunkStart - chunkCrcStart));
        byte[] pairData = paletteBytes; int pairStart = payloadLen + 5; int pairLength;
        if ((pairLength = paletteBytes[0]) < 0) pairLength = 256 + paletteBytes[0];
        // With no pairs a single (0, 0) pair stands in, as buildPalette does for an empty list.
        if (pairLength == 0) { (pairData = new byte[2])[0] = 0; pairData[1] = 0; pairStart = 0; pairLength = 2; }
        int entryCount; writeImageInt(entryCount = (payloadLen / 3));
        chunkCrcStart = chunkStart; writeImageInt(1951551059L);
        // Every entry defaults to opaque, the (index, alpha) pairs then override theirs, and entry
        // 0 is always fully transparent.
        for (int k = 0; k < entryCount; k++) imageOut[chunkStart + k] = -1;
        for (int k = pairStart; k < pairStart + pairLength; k += 2) {
            int slot;
            if ((slot = pairData[k]) < 0) slot += 256;
            imageOut[chunkStart + slot] = pairData[k + 1];
        }
        imageOut[chunkStart] = 0; chunkStart += entryCount;
        writeImageInt(computeCrc32(imageOut, chunkCrcStart, chunkStart - chunkCrcStart));
        // Chunk length is the raw scanline bytes plus 11: 2 zlib header bytes, 1 block header, 2
        // LEN, 2 NLEN and 4 Adler-32. Each scanline is a filter byte 0 plus the pixels, so 10x4
        // gives 44 raw bytes and a length of 55.
        int rawSize; writeImageInt((rawSize = (width + 1) * height) + 11);
        chunkCrcStart = chunkStart; writeImageInt(1229209940L);
        // One final stored deflate block. LEN is written low byte first and cannot exceed 65535,
        // so (width + 1) * height must stay within that.
        imageOut[chunkStart++] = 120; imageOut[chunkStart++] = -38; imageOut[chunkStart++] = 1;
        imageOut[chunkStart++] = (byte)rawSize; imageOut[chunkStart++] = (byte)(rawSize >>> 8);
        // NLEN is the ones' complement of each LEN byte, taken from two positions back.
        imageOut[chunkStart] = (byte)(~imageOut[chunkStart - 2]); chunkStart++;
        imageOut[chunkStart] = (byte)(~imageOut[chunkStart - 2]); chunkStart++;
        if (transform == 0) {
            int src = 4;
            for (int row = 0; row < height; row++) {
                imageOut[chunkStart++] = 0;
                System.arraycopy(pixelBuffer, src, imageOut, chunkStart, width);
                chunkStart += width; src += width;
            }
            // Untransformed data already ends with its 8 check bytes (Adler-32, then chunk CRC),
            // copied as is. Transformed rows need both recomputed below.
            System.arraycopy(pixelBuffer, src, imageOut, chunkStart, 8); chunkStart += 8;
        } else {
            int rows = height; int cols = width; byte kind = transform; int rawStart = chunkStart;
            // Write the scanlines in the order given by the transform mode
            if (kind == 2) {
                // out[r][c] = src[r][cols-1-c], each row mirrored.
                for (int r = 0; r < rows; r++) {
                    int from = ((r + 1) * cols - 1) + 4;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) imageOut[chunkStart++] = pixelBuffer[from--];
                }
            } else if (kind == 1) {
                // Rows in reverse order, a vertical flip.
                for (int r = 0; r < rows; r++) {
                    int from = (rows - r - 1) * cols + 4;
                    imageOut[chunkStart++] = 0;
                    System.arraycopy(pixelBuffer, from, imageOut, chunkStart, cols);
                    chunkStart += cols;
                }
            } else if (kind == 4) {
                // The source width is rows because the dimensions were swapped. out[r][c] =
                // src[cols-1-c][r], a clockwise quarter turn.
                int from = ((cols - 1) * rows + 4);
                for (int r = 0; r < rows; r++) {
                    int index = from + r;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) {
                        imageOut[chunkStart++] = pixelBuffer[index];
                        index -= rows;
                    }
                }
            } else if (kind == 8 || kind == 3) {
                // out[r][c] = src[rows-1-r][cols-1-c], a half turn.
                for (int r = 0; r < rows; r++) {
                    int from = ((rows - r) * cols - 1 + 4);
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) imageOut[chunkStart++] = pixelBuffer[from--];
                }
            } else if (kind == 16) {
                // out[r][c] = src[c][rows-1-r], a counter-clockwise quarter turn.
                int from = ((rows + 4) - 1);
                for (int r = 0; r < rows; r++) {
                    int index = from - r;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) { imageOut[chunkStart++] = pixelBuffer[index]; index += rows; }
                }
            } else if (kind == 6 || kind == 17) {
                // out[r][c] = src[cols-1-c][rows-1-r], a mirror across the anti-diagonal.
                int from = ((rows * cols + 4) - 1);
                for (int r = 0; r < rows; r++) {
                    int index = from - r;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) { imageOut[chunkStart++] = pixelBuffer[index]; index -= rows; }
                }
            } else if (kind == 5 || kind == 18) {
                // out[r][c] = src[c][r], a transpose.
                for (int r = 0; r < rows; r++) {
                    int index = r + 4;
                    imageOut[chunkStart++] = 0;
                    for (int c = 0; c < cols; c++) { imageOut[chunkStart++] = pixelBuffer[index]; index += rows; }
                }
            }
            // Adler-32 of the raw scanlines
            int adler1 = 1; int adler2 = 0; int total = (cols + 1) * rows;
            for (int i = 0; i < total; i++) {
                int sum = adler1 + (imageOut[rawStart + i] & 255);
                int combined = sum + adler2;
                // Reducing modulo 65521 at every byte keeps both sums inside int range.
                adler1 = sum % 65521; adler2 = combined % 65521;
            }
            writeImageInt(adler2 << 16 | adler1);
            writeImageInt(computeCrc32(imageOut, chunkCrcStart, chunkStart - chunkCrcStart));
        }
        System.arraycopy(pngFooterTemplate, 0, imageOut, chunkStart, pngFooterTemplate.length);
        chunkStart += pngFooterTemplate.length;
        return Image.createImage(imageOut, 0, chunkStart);
    }

	// builds an RGBA PNG with stored (uncompressed) deflate blocks from the current pixel buffer
	private static Image createPng() {
		// The pixel buffer holds width and height as one unsigned byte each, so images are at most
		// 255 by 255. Pixels start at offset 4.
		final int width = GameCanvas.pixelBuffer[0] & 0xFF;
		final int height = GameCanvas.pixelBuffer[1] & 0xFF;
		System.arraycopy(GameCanvas.pngHeader, 0, GameCanvas.imageOut, 0, GameCanvas.pngHeader.length);
		// Only the low byte of each big-endian size field is written here; the other bytes come
		// from pngHeader.
		GameCanvas.imageOut[19] = (byte) width;
		GameCanvas.imageOut[23] = (byte) height;
		// Colour type 6 is truecolour with alpha, which matches the four bytes written per pixel.
		GameCanvas.imageOut[25] = 6;
		// 8 signature bytes, 8 bytes of length and type and 13 IHDR data bytes end at 29. The CRC
		// covers the 17 bytes of type and data.
		GameCanvas.writePos = 29;
		writeImageInt(computeCrc32(GameCanvas.imageOut, 12, 17));
		// Each scanline is one filter byte plus four bytes per pixel. With width 20 and height 10
		// that is 81 bytes a row and 810 bytes in all.
		int dataSize = (1 + (width << 2)) * height;
		// A stored deflate block holds at most 65535 bytes, so rows are grouped into blocks of
		// whole rows under 64000 bytes. A row of 81 bytes gives 790 rows and blocks of 63990
		// bytes.
		int rowsPerBlock = 64000 / (1 + (width << 2));
		final int blockSize = (1 + (width << 2)) * rowsPerBlock;
		int remaining = dataSize;
		int blockCount = dataSize / blockSize;
		if (dataSize % blockSize != 0) {
			++blockCount;
		}
		// The IDAT length is the pixel data plus 2 zlib header bytes, 4 Adler-32 bytes and 5
		// header bytes per stored block. The example above gives 810 + 6 + 5 = 821.
		writeImageInt(dataSize + 6 + blockCount * 5);
		// The chunk CRC covers the type and data but not the length, so it starts here.
		GameCanvas.chunkStart = GameCanvas.writePos;
		// IDAT chunk type followed by the zlib header
		writeImageInt(1229209940L);
		GameCanvas.imageOut[GameCanvas.writePos++] = 120;
		GameCanvas.imageOut[GameCanvas.writePos++] = -38;
		int source = 4;
		int adlerA = 1;
		int adlerB = 0;
		for (int row = 0; row < height; ++row) {
			// A new stored block begins only on a row boundary. The block that takes the last
			// bytes is flagged final with a leading 1.
			if (row % rowsPerBlock == 0) {
				if (remaining <= blockSize) {
					GameCanvas.imageOut[GameCanvas.writePos++] = 1;
					writeShortPair(remaining);
				} else {
					GameCanvas.imageOut[GameCanvas.writePos++] = 0;
					writeShortPair(blockSize);
				}
				remaining -= blockSize;
			}
			// Filter type 0 leaves the row unfiltered, and like every data byte it is folded into
			// the Adler-32 sums.
			GameCanvas.imageOut[GameCanvas.writePos++] = 0;
			adlerA += (GameCanvas.imageOut[GameCanvas.writePos - 1] & 0xFF);
			adlerB += adlerA;
			// Reducing modulo 65521 after every byte keeps both sums well within int range.
			adlerA %= 65521;
			adlerB %= 65521;
			int offset = 0;
			int pixel = 0;
			while (offset < width << 2) {
				final short colorIndex = (GameCanvas.pixelBuffer[source + pixel] < 0)
						? ((short) (GameCanvas.pixelBuffer[source + pixel] + 256))
						: GameCanvas.pixelBuffer[source + pixel];
				// Palette entries are three bytes starting at offset 1, and alpha comes from
				// alphaTable at the same index, so both must cover every index used in the pixels.
				System.arraycopy(GameCanvas.paletteRgb, colorIndex * 3 + 1, GameCanvas.imageOut,
						GameCanvas.writePos + offset, 3);
				GameCanvas.imageOut[GameCanvas.writePos + offset + 3] = GameCanvas.alphaTable[colorIndex];
				for (int k = 0; k < 4; ++k) {
					adlerA += (GameCanvas.imageOut[GameCanvas.writePos + offset + k] & 0xFF);
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
				}
				offset += 4;
				++pixel;
			}
			GameCanvas.writePos += width << 2;
			source += width;
		}
		writeImageInt(adlerB << 16 | adlerA);
		writeImageInt(computeCrc32(GameCanvas.imageOut, GameCanvas.chunkStart, GameCanvas.writePos - GameCanvas.chunkStart));
		System.arraycopy(GameCanvas.pngFooterTemplate, 0, GameCanvas.imageOut, GameCanvas.writePos,
				GameCanvas.pngFooterTemplate.length);
		final Image image = Image.createImage(GameCanvas.imageOut, 0,
				GameCanvas.writePos += GameCanvas.pngFooterTemplate.length);
		return image;
	}

	/**
	 * Returns a copy of the first block whose byte 0 equals key and byte 1 equals variant + 1,
	 * without those two bytes, or null if none matches.
	 */
	private static byte[] lookupBlock(final byte key, final byte variant) {
		byte[] block = null;
		for (int i = 0; i < GameCanvas.keyedBlocks.length; ++i) {
			if (GameCanvas.keyedBlocks[i][0] == key && GameCanvas.keyedBlocks[i][1] == variant + 1) {
				block = new byte[GameCanvas.keyedBlocks[i].length - 2];
				System.arraycopy(GameCanvas.keyedBlocks[i], 2, block, 0, GameCanvas.keyedBlocks[i].length - 2);
				break;
			}
		}
		return block;
	}

	// writes a stored block length followed by its one's complement
	private static void writeShortPair(final int value) {
		GameCanvas.imageOut[GameCanvas.writePos++] = (byte) value;
		GameCanvas.imageOut[GameCanvas.writePos++] = (byte) (value >>> 8);
		// Each complement reads the byte written two positions earlier, giving the low and then
		// the high byte of the length, in the order stored blocks require.
		GameCanvas.imageOut[GameCanvas.writePos] = (byte) ~GameCanvas.imageOut[GameCanvas.writePos - 2];
		GameCanvas.writePos++;
		GameCanvas.imageOut[GameCanvas.writePos] = (byte) ~GameCanvas.imageOut[GameCanvas.writePos - 2];
		GameCanvas.writePos++;
	}

	/**
	 * Starts with all bits set. The upper four bits of each byte choose the 4-bit slot that is
	 * cleared before the shifted byte is ORed in, so a byte 0x23 clears bits 8 to 11. Slots no
	 * byte names stay all ones.
	 */
	public static long decodeLong(final byte[] nibbles) {
		long value = -1L;
		for (int i = 0; i < nibbles.length; ++i) {
			final int slot = nibbles[i] >> 4;
			value = (value & ~(15L << (slot << 2))) | ((long) nibbles[i] << (slot << 2));
		}
		return value;
	}

	public static Image[] loadImages(final byte fileId, final Image[] images, final short[] indexes,
			final short[][] specs, final long paletteKey) {
		return loadImagesInternal(fileId, images, indexes, specs, paletteKey, false);
	}

	private static Image[] loadImagesInternal(final byte fileId, Image[] images,
			final short[] indexes, final short[][] specs,
			long paletteKey, final boolean perImagePalette) {
		// When every requested entry is already loaded, the array is returned as is and the file
		// is not opened.
		if (images != null) {
			boolean complete = true;
			for (int i = 0; i < indexes.length; ++i) {
				if (indexes[i] != -1 && images[indexes[i]] == null) {
					complete = false;
					break;
				}
			}
			if (complete) {
				return images;
			}
		}

		short lastSection = -1;
		short lastPalette = -1;
		Image image = null;

		if (images == null) {
			images = new Image[specs.length];
		}
		DataInputStream dataInputStream = null;
		try {
			String fileName;
			// Ids 1 to 9 are padded to two digits.
			if (fileId > 0 && fileId < 10)
				fileName = "0" + fileId;
			else
				fileName = "" + fileId + "";

			dataInputStream = openResource(fileName);
			dataInputStream.skip(1L);
			// The stored int counts the whole header, including the marker byte and the int
			// itself, hence the 5 bytes already read.
			dataInputStream.skip(dataInputStream.readInt() - 5); // tamanho do header

			int sectionIndex = 0;
			for (final short index : indexes) {
				if (index != -1 && images[index] == null) {

					final short section = specs[index][0];
					// Outside asset loading, consecutive entries from the same section, and with
					// per-image palettes the same palette, share one Image instead of being
					// decoded again.
					boolean reuse = false;
					if (perImagePalette) {
						if (!GameCanvas.loadingAssets) {
							reuse = (section == lastSection && specs[index][2] == lastPalette);
						}
					} else {
						if (!GameCanvas.loadingAssets && section == lastSection) {
							reuse = true;
						}
					}
					if (reuse) {
						images[index] = image;
					} else {
						if (section != lastSection) {
							lastSection = section;
							// Sections are length-prefixed and the stream only moves forward, so
							// requested images must come in nondecreasing section order. Asking
							// for an earlier section keeps skipping until the stream ends and the
							// exception stops loading.
							while (sectionIndex != section) {
								dataInputStream.skip(dataInputStream.readUnsignedShort());
								++sectionIndex;
							}
							int size = dataInputStream.readUnsignedShort();
							// Both buffers are dropped and reallocated at four times (section size
							// + 1000) for every new section.
							GameCanvas.imageOut = null;
							GameCanvas.pixelBuffer = null;
							final int capacity = size + 1000;

							// z0, z1 and z2 are read once and kept. A read failure leaves whatever
							// was filled so far.
							if (GameCanvas.spriteData == null) {
								try {
									final DataInputStream spriteStream = openResource("z0");
									final int count = spriteStream.read();
									GameCanvas.spriteData = new byte[count][];
									for (int i = 0; i < count; ++i) {
										final short length = spriteStream.readShort();
										GameCanvas.spriteData[i] = new byte[length];
										readFully(spriteStream, GameCanvas.spriteData[i], 0, length);
									}
									spriteStream.close();
								} catch (Exception ex) {
								}
							}
							if (GameCanvas.animationData == null) {
								try {
									final DataInputStream animationStream = openResource("z1");
									final int count = animationStream.read();
									GameCanvas.animationData = new byte[count][][];
									for (int i = 0; i < count; ++i) {
										final int frames = animationStream.read();
										GameCanvas.animationData[i] = new byte[frames][];
										for (int j = 0; j < frames; ++j) {
											// Frame lengths are stored as counts of 5-byte
											// records.
											final int length = animationStream.read() * 5;
											GameCanvas.animationData[i][j] = new byte[length];
											readFully(animationStream, GameCanvas.animationData[i][j], 0, length);
										}
									}
									animationStream.close();
								} catch (Exception ex) {
								}
							}
							if (GameCanvas.keyedBlocks == null) {
								try {
									final DataInputStream blockStream = openResource("z2");
									final byte count = blockStream.readByte();
									GameCanvas.keyedBlocks = new byte[count][];
									for (int i = 0; i < count; ++i) {
										short length;
										if ((length = blockStream.readShort()) < 0) {
											length += 256;
										}
										GameCanvas.keyedBlocks[i] = new byte[length];
										for (int j = 0; j < length; ++j) {
											GameCanvas.keyedBlocks[i][j] = blockStream.readByte();
										}
									}
									blockStream.close();
								} catch (Exception ex) {
								}
							}
							final int bufferSize = capacity << 2;
							if (GameCanvas.imageOut == null) {
								GameCanvas.imageOut = new byte[bufferSize + 861];
							}
							if (GameCanvas.pixelBuffer == null) {
								GameCanvas.pixelBuffer = new byte[bufferSize];
							}
							// The reflected CRC-32 table that PNG chunk CRCs use, built only once.
							if (GameCanvas.crcTable == null) {
								GameCanvas.crcTable = new int[256];
								for (int n = 0; n < 256; ++n) {
									int crc = n;
									for (int bit = 8; --bit >= 0;) {
										crc = ((crc & 0x1) != 0x0) ? (-306674912 ^ crc >>> 1) : (crc >>> 1);
									}
									GameCanvas.crcTable[n] = crc;
								}
							}

							// pixelBuffer holds the raw section: width, height and palette id in
							// its first bytes, and pixel indexes from offset 4.
							readFully(dataInputStream, GameCanvas.pixelBuffer, 0, size);

							++sectionIndex;
						}

						if (perImagePalette) {
							// With per-image palettes, the caller's key is replaced by one built
							// from the entry's third spec value.
							paletteKey = decodeLong(new byte[] { (byte) specs[index][2] });
							lastPalette = specs[index][2];
						}
						byte paletteId;
						// A palette id of -1 is treated as palette 0.
						if ((paletteId = GameCanvas.pixelBuffer[2]) == -1) {
							paletteId = 0;
						}
						GameCanvas.paletteRgb = buildPalette(paletteId, paletteKey);
						// A keyed alpha block for this palette selects the PNG path. Without one,
						// encodeImage builds the image.
						if ((GameCanvas.alphaTable = lookupBlock(paletteId, GameCanvas.alphaKey)) != null) {
							if (GameCanvas.loadingAssets) {
								images[index] = createPng();
							} else {
								images[index] = createPng();
							}
						} else if (GameCanvas.loadingAssets) {
							images[index] = encodeImage(paletteKey, (byte) specs[index][1]);
						} else {
							images[index] = encodeImage(paletteKey, (byte) 0);
						}
						image = images[index];
					}
				}
			}
			// Any exception ends loading quietly, so the returned array can still hold nulls for
			// requested entries.
			dataInputStream.close();
		} catch (Exception ex) {
			try { dataInputStream.close(); } catch (Exception ex2) {}
		}
		GameCanvas.imageOut = (GameCanvas.pixelBuffer = null);
		return images;
	}

	/**
	 * Flags not listed map to 0.
	 */
	private static int toTransform(final int flag) {
		switch (flag) {
		case 1: {
			return 1;
		}
		case 2: {
			return 2;
		}
		case 4: {
			return 5;
		}
		case 5: {
			return 4;
		}
		case 6: {
			return 7;
		}
		case 8: {
			return 3;
		}
		case 16: {
			return 6;
		}
		default: {
			return 0;
		}
		}
	}

	private static void initBuffer(final int x, final int y, final int width, final int height) {
		GameCanvas.bufferOffsetX = 0;
		GameCanvas.animationTick = 0;
		GameCanvas.contentX = width;
		GameCanvas.contentY = height;
		final int imageHeight = GameCanvas.contentY;
		final int imageWidth = GameCanvas.contentX;
		GameCanvas.bufferImage = null;
		// Retries while createImage throws an Exception. An Error such as OutOfMemoryError is not
		// caught and leaves the loop.
		while (GameCanvas.bufferImage == null) {
			try {
				GameCanvas.bufferImage = Image.createImage(imageWidth, imageHeight);
			} catch (Exception ex) {
			}
		}
		GameCanvas.backBuffer = GameCanvas.bufferImage.getGraphics();
		GameCanvas.bufferWidth = (short) imageWidth;
		GameCanvas.bufferHeight = (short) imageHeight;
	}

	private static void updateScroll(final long elapsed) {
		// A move has ended. Go idle if the camera sits on the target; otherwise re-apply the
		// target, which restarts a move only if clamping changes it.
		if (GameCanvas.scrollTimeLeft == -1L) {
			if (GameCanvas.cameraDstX == GameCanvas.cameraOffsetX && GameCanvas.cameraDstY == GameCanvas.cameraOffsetY) {
				GameCanvas.scrollTimeLeft = -2L;
				GameCanvas.velocityX = 0;
				GameCanvas.velocityY = 0;
			} else {
				setViewTarget(GameCanvas.cameraDstX, GameCanvas.cameraDstY, 0L);
			}
		}
		if (GameCanvas.scrollTimeLeft >= 0L) {
			if ((GameCanvas.scrollTimeLeft -= elapsed) <= 0L) {
				// When time runs out, the pending delta is set to the full remaining distance, so
				// the next applyPendingScroll lands exactly on the target.
				GameCanvas.cameraX = GameCanvas.cameraOffsetX - GameCanvas.cameraDstX;
				GameCanvas.cameraY = GameCanvas.cameraOffsetY - GameCanvas.cameraDstY;
				GameCanvas.accumX = (GameCanvas.accumY = 0);
				GameCanvas.scrollTimeLeft = -1L;
			} else {
				// accumX carries milliseconds not yet turned into whole pixels. At 30 px/s and 50
				// ms the step is 1 pixel, 33 ms are consumed and 17 carry over.
				GameCanvas.accumX += (int) elapsed;
				final int stepX;
				if ((stepX = GameCanvas.velocityX * GameCanvas.accumX / 1000) != 0) {
					GameCanvas.accumX -= stepX * 1000 / GameCanvas.velocityX;
					GameCanvas.cameraX += stepX;
					if (GameCanvas.cameraDstX == GameCanvas.cameraOffsetX) {
						GameCanvas.cameraX = 0;
						GameCanvas.velocityX = 0;
					}
					// If this step would carry the camera past the target, the delta is cut to
					// reach it exactly and this axis stops.
					if (GameCanvas.cameraDstX < GameCanvas.cameraOffsetX - GameCanvas.cameraX
							&& GameCanvas.cameraDstX > GameCanvas.cameraOffsetX) {
						GameCanvas.cameraX = GameCanvas.cameraOffsetX - GameCanvas.cameraDstX;
						GameCanvas.velocityX = 0;
					}
					if (GameCanvas.cameraDstX > GameCanvas.cameraOffsetX - GameCanvas.cameraX
							&& GameCanvas.cameraDstX < GameCanvas.cameraOffsetX) {
						GameCanvas.cameraX = GameCanvas.cameraOffsetX - GameCanvas.cameraDstX;
						GameCanvas.velocityX = 0;
					}
				}
				GameCanvas.accumY += (int) elapsed;
				final int stepY;
				if ((stepY = GameCanvas.velocityY * GameCanvas.accumY / 1000) != 0) {
					GameCanvas.accumY -= stepY * 1000 / GameCanvas.velocityY;
					GameCanvas.cameraY += stepY;
					if (GameCanvas.cameraDstY == GameCanvas.cameraOffsetY) {
						GameCanvas.cameraY = 0;
						GameCanvas.velocityY = 0;
					}
					if (GameCanvas.cameraDstY < GameCanvas.cameraOffsetY - GameCanvas.cameraY
							&& GameCanvas.cameraDstY > GameCanvas.cameraOffsetY) {
						GameCanvas.cameraY = GameCanvas.cameraOffsetY - GameCanvas.cameraDstY;
						GameCanvas.velocityY = 0;
					}
					if (GameCanvas.cameraDstY > GameCanvas.cameraOffsetY - GameCanvas.cameraY
							&& GameCanvas.cameraDstY < GameCanvas.cameraOffsetY) {
						GameCanvas.cameraY = GameCanvas.cameraOffsetY - GameCanvas.cameraDstY;
						GameCanvas.velocityY = 0;
					}
				}
			}
			if (GameCanvas.cameraX != 0 || GameCanvas.cameraY != 0) {
				markContentDirty();
			}
		}
		// The active and removed lists are cleared each tick. All used actors are updated before
		// any is sorted.
		if (ActorRegistry.active != null) {
			ActorRegistry.active = null;
			ActorRegistry.activeCount = 0;
			ActorRegistry.removed = null;
			ActorRegistry.removedCount = 0;
		}
		for (int i = 0; i <= ActorRegistry.maxIndex; ++i) {
			if (ActorRegistry.used[i]) {
				ActorRegistry.actors[i].update(elapsed);
			}
		}
		for (int j = 0; j <= ActorRegistry.maxIndex; ++j) {
			if (ActorRegistry.used[j]) {
				ActorRegistry.sortActor(ActorRegistry.actors[j]);
			}
		}
	}

	// scrolls the wrapping back buffer and redraws the strips that came into view
	private static void scrollBuffer(int dx, int dy) {
		if (dx != 0) {
			// Moves that cross the buffer edge are split: first to the edge, then the rest from
			// the other side. With width 128, offsetX 120 and dx 20, 8 pixels scroll first and 12
			// follow from offset 0.
			if (GameCanvas.offsetX + dx > GameCanvas.bufferWidth) {
				dx = GameCanvas.offsetX + dx - GameCanvas.bufferWidth;
				scrollBuffer(GameCanvas.bufferWidth - GameCanvas.offsetX, 0);
				GameCanvas.offsetX = 0;
			} else if (GameCanvas.offsetX + dx < 0) {
				dx += GameCanvas.offsetX;
				scrollBuffer(-GameCanvas.offsetX, 0);
				GameCanvas.offsetX = GameCanvas.bufferWidth;
			}
			short startX = GameCanvas.offsetX;
			GameCanvas.offsetX += dx;
			int stripWidth;
			int drawX;
			if (dx < 0) {
				startX = GameCanvas.offsetX;
				stripWidth = -dx;
				drawX = GameCanvas.offsetX;
			} else {
				stripWidth = dx;
				drawX = -((GameCanvas.bufferWidth - GameCanvas.offsetX) % GameCanvas.bufferWidth);
			}
			// cameraOffsetX changes by exactly what was scrolled, which keeps map and buffer in
			// step.
			GameCanvas.cameraOffsetX -= dx;
			// The buffer also wraps vertically, so the exposed strip is drawn in two parts, below
			// and above offsetY.
			drawMap(GameCanvas.backBuffer, startX, GameCanvas.offsetY, stripWidth,
					GameCanvas.bufferHeight - GameCanvas.offsetY, drawX, GameCanvas.offsetY);
			if (GameCanvas.offsetY != 0) {
				drawMap(GameCanvas.backBuffer, startX, 0, stripWidth, GameCanvas.offsetY, drawX,
						GameCanvas.offsetY - GameCanvas.bufferHeight);
			}
		}
		if (dy != 0) {
			if (GameCanvas.offsetY + dy > GameCanvas.bufferHeight) {
				dy = GameCanvas.offsetY + dy - GameCanvas.bufferHeight;
				scrollBuffer(0, GameCanvas.bufferHeight - GameCanvas.offsetY);
				GameCanvas.offsetY = 0;
			} else if (GameCanvas.offsetY + dy < 0) {
				dy += GameCanvas.offsetY;
				scrollBuffer(0, -GameCanvas.offsetY);
				GameCanvas.offsetY = GameCanvas.bufferHeight;
			}
			short startY = GameCanvas.offsetY;
			GameCanvas.offsetY += dy;
			int stripHeight;
			int drawY;
			if (dy < 0) {
				startY = GameCanvas.offsetY;
				stripHeight = -dy;
				drawY = GameCanvas.offsetY;
			} else {
				stripHeight = dy;
				drawY = -((GameCanvas.bufferHeight - GameCanvas.offsetY) % GameCanvas.bufferHeight);
			}
			GameCanvas.cameraOffsetY -= dy;
			drawMap(GameCanvas.backBuffer, GameCanvas.offsetX, startY, GameCanvas.bufferWidth - GameCanvas.offsetX,
					stripHeight, GameCanvas.offsetX, drawY);
			if (GameCanvas.offsetX != 0) {
				drawMap(GameCanvas.backBuffer, 0, startY, GameCanvas.offsetX, stripHeight,
						GameCanvas.offsetX - GameCanvas.bufferWidth, drawY);
			}
		}
	}

	private static void applyPendingScroll() {
		if (GameCanvas.cameraX != 0 || GameCanvas.cameraY != 0) {
			if (!GameCanvas.fullRedrawPending) {
				// Deltas smaller than the buffer scroll it in place. Larger ones only change the
				// offset and force the full redraw below.
				if (Math.abs(GameCanvas.cameraX) < GameCanvas.bufferWidth
						&& Math.abs(GameCanvas.cameraY) < GameCanvas.bufferHeight) {
					scrollBuffer(GameCanvas.cameraX, GameCanvas.cameraY);
				} else {
					GameCanvas.cameraOffsetX -= GameCanvas.cameraX;
					GameCanvas.cameraOffsetY -= GameCanvas.cameraY;
					GameCanvas.fullRedrawPending = true;
				}
				// These hold the negated wrap offsets and the far edge of the content measured
				// from them.
				GameCanvas.bufferDrawX = -GameCanvas.offsetX;
				GameCanvas.bufferDrawY = -GameCanvas.offsetY;
				GameCanvas.innerX = GameCanvas.bufferDrawX + GameCanvas.contentX;
				GameCanvas.innerY = GameCanvas.bufferDrawY + GameCanvas.contentY;
			} else {
				// A full redraw is already pending, so only the offset is updated.
				GameCanvas.cameraOffsetX -= GameCanvas.cameraX;
				GameCanvas.cameraOffsetY -= GameCanvas.cameraY;
			}
			GameCanvas.cameraX = (GameCanvas.cameraY = 0);
		}
		if (GameCanvas.fullRedrawPending) {
			GameCanvas.fullRedrawPending = false;
			GameCanvas.offsetX = (GameCanvas.offsetY = 0);
			GameCanvas.bufferDrawX = (GameCanvas.bufferDrawY = 0);
			GameCanvas.innerX = GameCanvas.bufferDrawX + GameCanvas.contentX;
			GameCanvas.innerY = GameCanvas.bufferDrawY + GameCanvas.contentY;
			drawMap(GameCanvas.backBuffer, 0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight, 0, 0);
			markContentDirty();
		}
	}

	public static void addClipRect(final int x, final int y, int width, int height) {
		int left = x;
		int top = y;
		if (!GameCanvas.clipFull) {
			boolean visible = true;
			// Rectangles are cut to the content area, and one lying wholly outside it is dropped.
			if (left < 0) {
				if (-left >= width) {
					visible = false;
				}
				left = 0;
			}
			if (top < 0) {
				if (-top >= height) {
					visible = false;
				}
				top = 0;
			}
			if (left + width > GameCanvas.contentX) {
				if (left >= GameCanvas.contentX) {
					visible = false;
				}
				width = GameCanvas.contentX - left;
			}
			if (top + height > GameCanvas.contentY) {
				if (top >= GameCanvas.contentY) {
					visible = false;
				}
				height = GameCanvas.contentY - top;
			}
			if (visible) {
				// too many rectangles: fall back to one covering the whole content
				if (++GameCanvas.clipCount > GameCanvas.clipRects.length) {
					width = GameCanvas.contentX;
					height = GameCanvas.contentY;
					left = 0;
					top = 0;
				}
				// A rectangle covering the whole content replaces all others and sets clipFull,
				// after which later calls add nothing. This also keeps the byte clipCount from
				// passing 51.
				if (left == 0 && top == 0 && width == GameCanvas.contentX && height == GameCanvas.contentY) {
					GameCanvas.clipCount = 1;
					GameCanvas.clipFull = true;
				}
				GameCanvas.clipRects[GameCanvas.clipCount - 1][0] = (short) left;
				GameCanvas.clipRects[GameCanvas.clipCount - 1][1] = (short) top;
				GameCanvas.clipRects[GameCanvas.clipCount - 1][2] = (short) width;
				GameCanvas.clipRects[GameCanvas.clipCount - 1][3] = (short) height;
			}
		}
	}

	private static void markContentDirty() {
		// Once the whole content is dirty, marking it again and re-syncing sprites is skipped.
		if (!GameCanvas.clipFull) {
			addClipRect(0, 0, GameCanvas.contentX, GameCanvas.contentY);
			for (int i = 0; i <= ActorRegistry.maxIndex; ++i) {
				if (ActorRegistry.used[i] && ActorRegistry.actors[i].animation != null) {
					ActorRegistry.actors[i].syncSprite();
				}
			}
		}
	}

	// centers maps smaller than the screen and clamps the target to the map edges
	private static void setViewTarget(int x, int y, final long duration) {
		// With mapWidth 4 and a 128-pixel screen, 88 < 128, so x becomes 20. With mapWidth 10, x
		// is clamped to the range -92 to 0.
		if (22 * GameCanvas.mapWidth < GameCanvas.screenWidth) {
			x = (GameCanvas.screenWidth - 22 * GameCanvas.mapWidth) / 2;
		}
		if (22 * GameCanvas.mapHeight < GameCanvas.screenHeight) {
			y = (GameCanvas.screenHeight - 22 * GameCanvas.mapHeight) / 2;
		}
		if (22 * GameCanvas.mapWidth >= GameCanvas.screenWidth) {
			if (-x < 0) {
				x = 0;
			}
			if (-x > 22 * GameCanvas.mapWidth - GameCanvas.screenWidth) {
				x = -(22 * GameCanvas.mapWidth - GameCanvas.screenWidth);
			}
		}
		if (22 * GameCanvas.mapHeight >= GameCanvas.screenHeight) {
			if (-y < 0) {
				y = 0;
			}
			if (-y > 22 * GameCanvas.mapHeight - GameCanvas.screenHeight) {
				y = -(22 * GameCanvas.mapHeight - GameCanvas.screenHeight);
			}
		}
		// An unchanged target returns early, so a move in progress keeps its timing.
		if (GameCanvas.cameraDstX == x && GameCanvas.cameraDstY == y) {
			return;
		}
		GameCanvas.cameraDstX = x;
		GameCanvas.cameraDstY = y;
		GameCanvas.scrollTimeLeft = duration;
		GameCanvas.accumX = (GameCanvas.accumY = 0);
		// Velocity is in pixels per second, so 100 pixels over 500 ms gives 200. A duration of 0
		// leaves scrollTimeLeft at 0, so the next update jumps straight to the target.
		if (duration != 0L) {
			final int distanceX = GameCanvas.cameraOffsetX - x;
			final int distanceY = GameCanvas.cameraOffsetY - y;
			GameCanvas.velocityX = (int) (distanceX * 1000 / duration);
			GameCanvas.velocityY = (int) (distanceY * 1000 / duration);
		}
	}

	private static void loadTileset(final DataInputStream dataInputStream) {
		try {
			// a zero flag means image indexes are stored as bytes, otherwise as shorts
			int wideIndexes;
			int count;
			// Byte indexes use 255 for no image. Short indexes read 65535, which becomes -1 as a
			// short.
			if ((wideIndexes = dataInputStream.readUnsignedByte()) == 0) {
				count = dataInputStream.readUnsignedByte();
			} else {
				count = dataInputStream.readUnsignedShort();
			}
			GameCanvas.entryTotal = (short) count;
			GameCanvas.blockMatrix = new short[count][];
			GameCanvas.cellOverlays = new short[count][];
			final boolean[] needed = new boolean[GameCanvas.entryCount];
			final short total = GameCanvas.entryTotal;
			// A read error or an index outside entryCount ends parsing early; entries read so far
			// still get their images.
			try {
				for (int i = 0; i < total; ++i) {
					short imageIndex;
					if (wideIndexes == 0) {
						if ((imageIndex = (short) dataInputStream.readUnsignedByte()) != 255) {
							needed[imageIndex] = true;
						}
					} else if ((imageIndex = (short) dataInputStream.readUnsignedShort()) != -1) {
						needed[imageIndex] = true;
					}
					final short first = (short) dataInputStream.readUnsignedByte();
					final short second = (short) dataInputStream.readUnsignedByte();
					// Only the first three slots are filled here.
					GameCanvas.blockMatrix[i] = new short[first + 3 + second];
					GameCanvas.blockMatrix[i][0] = imageIndex;
					GameCanvas.blockMatrix[i][1] = first;
					GameCanvas.blockMatrix[i][2] = second;
					final int overlayCount = dataInputStream.readUnsignedByte();
					// Overlays are triples of an image index and two bytes.
					GameCanvas.cellOverlays[i] = new short[overlayCount * 3];
					for (int j = 0; j < overlayCount * 3; j += 3) {
						if (wideIndexes == 0) {
							GameCanvas.cellOverlays[i][j] = (short) dataInputStream.readUnsignedByte();
							if (GameCanvas.cellOverlays[i][j] != 255) {
								needed[GameCanvas.cellOverlays[i][j]] = true;
							}
						} else {
							GameCanvas.cellOverlays[i][j] = (short) dataInputStream.readUnsignedShort();
							if (GameCanvas.cellOverlays[i][j] != -1) {
								needed[GameCanvas.cellOverlays[i][j]] = true;
							}
						}
						GameCanvas.cellOverlays[i][j + 1] = (short) dataInputStream.readUnsignedByte();
						GameCanvas.cellOverlays[i][j + 2] = (short) dataInputStream.readUnsignedByte();
					}
				}
			} catch (IOException ex) {
			} catch (Exception ex2) {
			}
			if (GameCanvas.images == null) {
				GameCanvas.images = new Image[GameCanvas.entryCount];
			}
			int neededCount = 0;
			for (int k = 0; k < GameCanvas.entryCount; ++k) {
				if (needed[k]) {
					++neededCount;
				} else {
					// Images not referenced by this map are dropped so they can be collected.
					GameCanvas.images[k] = null;
				}
			}
			final short[] indexes = new short[neededCount];
			short next = 0;
			for (short n = 0; n < GameCanvas.entryCount; ++n) {
				if (needed[n]) {
					indexes[next] = n;
					++next;
				}
			}
			// Loads from file 0 with per-image palettes, so the key argument is replaced for each
			// entry.
			loadImagesInternal((byte) 0, GameCanvas.images, indexes, GameCanvas.imageSpecs,
					GameCanvas.noTime, true);
		} catch (IOException ex3) {
		} catch (Exception ex4) {
		}
	}

	private static void loadImageSpecs() {
		try {
			if (false) {
				throw (ClassNotFoundException) null;
			}
			DataInputStream stream = openResource("t");
			// A format of 0 means a one-byte image count, and any other value means two bytes. The
			// byte after the format is skipped.
			byte countFormat = stream.readByte();
			stream.readByte();
			if (countFormat == 0) {
				entryCount = stream.readUnsignedByte();
			} else {
				entryCount = stream.readUnsignedShort();
			}
			imageSpecs = new short[entryCount][3];
			short[][] frames = new short[entryCount][];
			for (int i = 0; i < entryCount; i++) {
				imageSpecs[i][0] = (short) stream.readUnsignedByte();
				imageSpecs[i][1] = (short) stream.readUnsignedByte();
				byte extraCount = stream.readByte();
				imageSpecs[i][2] = -1;
				// One byte is read per pair of extras and only the last is kept. For example, a
				// count of 4 reads two bytes and keeps the second. A count of 0 or less leaves -1.
				for (int k = 0; k < extraCount; k += 2) {
					imageSpecs[i][2] = (short) stream.readUnsignedByte();
				}
				frames[i] = new short[stream.readShort()];
				for (int k = 0; k < frames[i].length; k++) {
					frames[i][k] = stream.readShort();
				}
			}
			stream.close();
			System.gc();
			// itemFlags is replaced only after every frame list has been read.
			itemFlags = frames;
			return;
		} catch (ClassNotFoundException exception) {
			return;
		} catch (IOException exception) {
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/** Draws the visible 22x22 map cells inside the given clip area. */
	private static void drawMap(Graphics graphics, int x, int y, int width, int height, int drawX, int drawY) {
		// Starting one cell before the area lets cells that overlap the left or top edge still be
		// drawn.
		int minX = x - 22;
		int minY = y - 22;
		int maxX = x + width;
		int maxY = y + height;
		graphics.setClip(x, y, width, height);
		graphics.setColor(bgColor);
		graphics.fillRect(x, y, width, height);
		int cellX = drawX + cameraOffsetX - 22;
		int startY = drawY + cameraOffsetY - 22;
		for (int column = 0; column < mapWidth; column++) {
			cellX += 22;
			int cellY = startY;
			for (int row = 0; row < mapHeight; row++) {
				cellY += 22;
				// Columns grow to the right, so once one starts past the area, no later column can
				// be visible.
				if (cellX > maxX) {
					row = mapHeight;
					column = mapWidth;
				} else if (cellY > maxY) {
					row = mapHeight;
				} else if (cellX >= minX && cellY >= minY) {
					// Each cell takes two shorts and only the first holds the tile. For example,
					// with width 10, column 3 of row 2 is at index 20*2+6 = 46.
					int tile = blockIndex2[(mapWidth << 1) * row + (column << 1)] & 0xff;
					short[] base = blockMatrix[tile];
					// Clipping to the cell and then to the area keeps tile images from spilling
					// into neighbouring cells or outside the area.
					graphics.setClip(cellX, cellY, 22, 22);
					graphics.clipRect(x, y, width, height);
					if (base[0] != -1) {
						Image image = images[base[0]];
						// Anchor 20 is TOP | LEFT.
						graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(imageSpecs[base[0]][1]), cellX,
								cellY, 20);
					}
					short[] overlays = cellOverlays[tile];
					for (int k = 0; k < overlays.length; k += 3) {
						if (overlays[k] != -1) {
							Image image = images[overlays[k]];
							graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
									toTransform(imageSpecs[overlays[k]][1]), cellX + overlays[k + 1], cellY + overlays[k + 2], 20);
						}
					}
				}
			}
		}
	}

	private static void loadMap(int level, int unused) {
		String name = new StringBuffer().append("m").append(level).append("").toString();
		try {
			if (false) {
				throw (ClassNotFoundException) null;
			}
			DataInputStream stream = openResource(name);
			// Sections must be read in file order: cells, actors, then the extra shorts, which are
			// read and dropped.
			byte cellFormat = stream.readByte();
			loadMapCells(stream, cellFormat);
			loadActors(stream, 0, true);
			short[] extra = new short[stream.readUnsignedByte()];
			for (int i = 0; i < extra.length; i++) {
				extra[i] = stream.readShort();
			}
			stream.close();
			System.gc();
			// Image specs are loaded before the tileset of this level.
			loadImageSpecs();
			DataInputStream tileStream = openResource(new StringBuffer().append("ts").append(level).append("").toString());
			loadTileset(tileStream);
			tileStream.close();
			System.gc();
			// Reached only when every read succeeded. Any exception returns early and leaves
			// mapLoaded unchanged.
			mapLoaded = true;
			return;
		} catch (ClassNotFoundException exception) {
			return;
		} catch (IOException exception) {
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private static void loadActors(DataInputStream stream, int unusedIndex, boolean unusedFlag) {
		try {
			int count = stream.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				short packedType = stream.readShort();
				short posX = (short) stream.readUnsignedByte();
				short posY = (short) stream.readUnsignedByte();
				short paramCount = stream.readByte();
				short[] params = new short[paramCount];
				for (int k = 0; k < paramCount; k++) {
					params[k] = stream.readShort();
				}
				// The high byte is the group and the low byte is the kind. For example, 0x0305 is
				// group 3, kind 5.
				int group = packedType >> 8 & 0xff;
				int kind = packedType & 0xff;
				// A group 4 kind 5 entry only records the spawn position, and only while spawnSet
				// is false.
				if (group == 4 && kind == 5) {
					if (!spawnSet) {
						spawnX = posX;
						spawnY = posY;
					}
				} else {
					if (slotCounts == null) {
						slotCounts = new short[10];
					}
					// Group 4 entries still use up a slot even though no actor is created for
					// them.
					short slot = slotCounts[group]++;
					Actor actor = null;
					if (group != 4) {
						actor = Actor.create(group, kind, 0);
						actor.resetAnimation();
						switch (group) {
							case 2:
								actor.depth = 0;
								break;
							case 6:
								if (Actor.frameParams[Actor.groupOffsets[group] + kind][0] == 0) {
									actor.depth = 0;
									break;
								}
								if (Actor.frameParams[Actor.groupOffsets[group] + kind][0] == 1) {
									actor.depth = 1;
								}
								break;
							default:
								actor.depth = 1;
								break;
						}
						actor.dataRow = slot;
					}
					// Arrays are fixed in size: 2 players, 5 enemies, 3 pickups, 5 props, 8
					// markers and 5 switches. An extra entry throws, and the catch stops reading
					// the rest of the actors.
					switch (group) {
						case 0:
							{
								if (actorsType0 == null) {
									actorsType0 = new Actor[2];
								}
								actorsType0[slot] = actor;
								if (actorData0 == null) {
									actorData0 = new short[2][];
								}
								actorData0[slot] = params;
								if (actor.animation != null) {
									actor.animation.resetFrame(Actor.frameParams[Actor.groupOffsets[group] + kind][3]);
								}
								short[] saved;
								// params[0] is a save id. A saved value below 0 leaves the level
								// default unchanged. saved[1] also sets the frame, saved[2] maps
								// to params[2], and saved[0] maps to params[3].
								if (actorData0[slot][0] > 0 && (saved = decodeSprite(actorData0[slot][0], false)) != null) {
									if (saved[1] >= 0) {
										actorData0[slot][1] = saved[1];
										setActorFrame(actor, saved[1]);
									}
									if (saved[2] >= 0) {
										actorData0[slot][2] = saved[2];
									}
									if (saved[0] >= 0) {
										actorData0[slot][3] = saved[0];
									}
								}
								applyPlayMode(actor, actorData0[slot][5]);
								break;
							}
						case 1:
							{
								if (actorsType1 == null) {
									actorsType1 = new Actor[5];
								}
								actorsType1[slot] = actor;
								if (actorData1 == null) {
									actorData1 = new short[5][];
								}
								actorData1[slot] = params;
								if (actor.animation != null) {
									actor.animation.resetFrame(Actor.frameParams[Actor.groupOffsets[group] + kind][3]);
								}
								short[] saved;
								if (actorData1[slot][0] > 0 && (saved = decodeSprite(actorData1[slot][0], false)) != null) {
									if (saved[1] >= 0) {
										actorData1[slot][1] = saved[1];
										setActorFrame(actor, saved[1]);
									}
									if (saved[2] >= 0) {
										actorData1[slot][2] = saved[2];
									}
									if (saved[0] >= 0) {
										actorData1[slot][3] = saved[0];
									}
								}
								applyPlayMode(actor, actorData1[slot][5]);
								break;
							}
						case 2:
							{
								if (actorsType2 == null) {
									actorsType2 = new Actor[3];
								}
								actorsType2[slot] = actor;
								if (actor.animation != null) {
									actor.animation.resetFrame(Actor.frameParams[Actor.groupOffsets[group] + kind][1]);
								}
								if (1 == kind) {
									actorsType2[slot].animation.setPaused(true);
								}
								if (actorData2 == null) {
									actorData2 = new short[3][];
								}
								actorData2[slot] = params;
								short[] saved;
								// For pickups, saved[2] goes into params[1] and saved[0] into
								// params[2].
								if (actorData2[slot][0] > 0 && (saved = decodeSprite(actorData2[slot][0], false)) != null) {
									if (saved[2] >= 0) {
										actorData2[slot][1] = saved[2];
									}
									if (saved[0] >= 0) {
										actorData2[slot][2] = saved[0];
									}
								}
								break;
							}
						case 3:
							if (actorsType3 == null) {
								actorsType3 = new Actor[5];
							}
							actorsType3[slot] = actor;
							actor.animation.stop();
							if (actorData3 == null) {
								actorData3 = new short[5][];
							}
							actorData3[slot] = params;
							break;
						case 5:
							{
								if (actorsType5 == null) {
									actorsType5 = new Actor[8];
								}
								actorsType5[slot] = actor;
								if (actorData5 == null) {
									actorData5 = new short[8][];
								}
								actorData5[slot] = params;
								short[] saved;
								if (actorData5[slot][0] > 0 && ((saved = decodeSprite(actorData5[slot][0], false)) != null && saved[2] >= 0)) {
									actorData5[slot][6] = saved[2];
								}
								break;
							}
						case 6:
							{
								if (actorData6 == null) {
									actorData6 = new short[5][];
								}
								actorData6[slot] = params;
								short[] saved;
								if (actorData6[slot][1] > 0 && (saved = decodeSprite(actorData6[slot][1], false)) != null && saved[2] >= 0) {
									actorData6[slot][2] = saved[2];
								}
								byte switchIndex = (byte) params[0];
								byte[] switchInfo = new byte[4];
								// Each switch has four bytes in stateBytes. For example, index 3
								// copies bytes 12 to 15.
								System.arraycopy(stateBytes, switchIndex << 2, switchInfo, 0, 4);
								applyPlayMode(actor, (short) 0);
								// Only type 0 switches are placed and kept in actorsType6. Group
								// 6 is excluded from the general placement below.
								if (switchInfo[0] == 0) {
									if (actor.animation != null) {
										actor.animation.resetFrame(Actor.frameParams[Actor.groupOffsets[group] + kind][0]);
										actor.teleport(posX, posY, 10);
									}
									if (actorsType6 == null) {
										actorsType6 = new Actor[5];
									}
									actorsType6[slot] = actor;
									if (actorData6[slot][2] == 0) {
										actorsType6[slot].animation.setPaused(true);
									}
									break;
								}
								if (switchInfo[0] == 2) {
									actor.animation.setPaused(true);
								}
								break;
							}
						default:
							break;
					}
					// Group 4 has no actor, and group 6 is placed inside its own case.
					if (group != 4 && group != 6) {
						actor.teleport(posX, posY, 11);
					}
				}
			}
			return;
		} catch (IOException exception) {
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/** Reads the map size, background colour and cell indices (bytes when cellFormat is 0, else shorts). */
	private static void loadMapCells(DataInputStream stream, int cellFormat) {
		try {
			mapWidth = (short) stream.readUnsignedByte();
			mapHeight = (short) stream.readUnsignedByte();
			bgColor = 0;
			for (int i = 0; i < 3; i++) {
				// The first byte is the lowest. For example, bytes 0x10, 0x20, 0x30 give 0x302010.
				bgColor += (stream.readByte() & 0xff) << (i << 3);
			}
			blockIndex2 = new short[mapHeight * mapWidth << 1];
			for (int column = 0; column < mapWidth; column++) {
				for (int row = 0; row < mapHeight; row++) {
					if (cellFormat == 0) {
						// File rows are stored bottom-up, so file row 0 lands in the last map row.
						blockIndex2[(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)] = (short) stream.readUnsignedByte();
					} else {
						blockIndex2[(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)] = (short) stream.readUnsignedShort();
					}
					// One byte follows each cell in the file and is skipped.
					stream.readByte();
				}
			}
			return;
		} catch (IOException exception) {
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Finds the keyCode in keyCodes and returns its index.
	 *
	 * @param keyCode the keyCode
	 *
	 * @return an integer index
	 */
	private static int keyIndex(int keyCode) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode) {
				return i;
			}
			int bit = 1 << i;
			int next = i + 1;
			// ROW_ACTION_BITS sets bits 12, 14, 16, 18, 20, 22 and 24, so each negative code there
			// and the positive code after it share one index. For example, 6 returns 12, the same
			// as -6.
			if ((bit & ROW_ACTION_BITS) > 0 && next < keyCodes.length && keyCodes[next] == keyCode) {
				return i;
			}
		}
		// Unknown codes fall back to index 26, the last entry.
		return 26;
	}

	public final void keyPressed(int keyCode) {
		// Both low bits set means paused. Only key 5, or any key in game state 7 with sub-state 0,
		// resumes.
		if ((flagBits & 3) == 3) {
			if (menuState == 7 && gameState == 0 || keyCode == KEY_NUM5) {
				if ((flagBits & 3) == 3) {
					if (soundStopped) {
						soundStopped = false;
						if (currentTrack2 >= 0) {
							createPlayer();
						}
						if (playsLeft != 0) {
							playsLeft--;
							startPlayer();
							musicPlayer.addPlayerListener(instance);
						}
					}
					pauseShown = false;
					resumed = true;
					setKeyMasks(defaultKeyMasks);
					if (loadingMode != 0) {
						Thread.yield();
					}
					// Releasing every key drops entries that were held when the pause began.
					for (int i = 0; i < keyCodes.length; i++) {
						instance.keyReleased(keyCodes[i]);
					}
					flagBits = 1;
					flagBits = 5;
					// Resetting the frame clock keeps the paused time out of the next elapsed
					// value.
					updateFrameTime();
				}
				return;
			}
			return;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// The modulus is 10^8, so only the last eight digits are kept. For example, 12345678
			// followed by 9 gives 23456789.
			digitValue = (digitValue * 10 + (keyCode - KEY_NUM0)) % digitModulus;
			switch (digitValue) {
				case 61363848:
					cheatFlags |= 2;
					digitValue = 0;
					break;
				case 84837727:
					cheatFlags |= 1;
					digitValue = 0;
					break;
				default:
					break;
			}
		}
		switch (state) {
			case 1:
				if (keyCode == -7) {
					if (animDelays[cursorIndex] != 0) {
						savedState = state;
						state = 0;
						// Stepping past the last page ends the pages instead of rebuilding one.
						cursorIndex += animDelays[cursorIndex];
						if (cursorIndex >= frameCount) {
							sequenceDone = true;
							break;
						}
						resetSplashStep();
					}
					break;
				}
				if (keyCode == -6 && animFrames[cursorIndex] < rowCount && descriptions[animFrames[cursorIndex]].compareTo("") != 0) {
					enterMessageState(descriptions[animFrames[cursorIndex]]);
				}
				break;
			case 2:
				if (keyCode == -7) {
					state = savedState;
				}
				break;
			case 3:
				if (keyCode == -7) {
					if (altFrameY[cursorIndex] != 0) {
						savedState = state;
						state = 0;
						cursorIndex += altFrameY[cursorIndex];
						if (cursorIndex >= altFrameCount) {
							sequenceDone = true;
							break;
						}
						resetSplashStep();
					}
					break;
				}
				if (keyCode == -6 && altFrameX[cursorIndex] < rowCount && descriptions[altFrameX[cursorIndex]].compareTo("") != 0) {
					enterMessageState(descriptions[altFrameX[cursorIndex]]);
				}
				break;
			case 4:
				if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5) {
					if (keyCode == -7) {
						state = savedState;
					}
					break;
				}
				// The game exits whether or not the platform request succeeds.
				try {
					midlet.platformRequest(messageText);
				} catch (Exception exception) {}
				exitRequested = true;
				break;
			default:
				break;
		}
		if (activeKeyMasks == null) {
			return;
		}
		// The queue holds at most 12 entries. A key whose bit is in several masks adds one entry
		// per mask.
		if (keyQueueCount < 12) {
			int bit = 1 << keyIndex(keyCode);
			for (int i = 0; i < activeKeyMasks.length; i++) {
				if ((activeKeyMasks[i] & bit) > 0) {
					keyQueue[keyQueueCount] = activeKeyMasks[i];
					keyTimes[keyQueueCount] = 0L;
					keyQueueCount++;
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {}

	public final void keyReleased(int keyCode) {
		// Entries are removed only while capture mode is on.
		if (keyCaptureMode != 0 && activeKeyMasks != null) {
			int bit = 1 << keyIndex(keyCode);
			for (int i = 0; i < keyQueueCount; i++) {
				if ((keyQueue[i] & bit) > 0) {
					// The last slot (index 11) has nothing after it to shift.
					if (i < 11) {
						System.arraycopy(keyQueue, i + 1, keyQueue, i, keyQueueCount - i - 1);
						System.arraycopy(keyTimes, i + 1, keyTimes, i, keyQueueCount - i - 1);
					}
					keyQueueCount--;
					// Stepping back rechecks the entry that was just shifted into this slot.
					i--;
				}
			}
		}
	}

	private static void initInput() {
		digitModulus = 1;
		cheatFlags = 0;
		digitValue = 0;
		for (int i = 0; i < 8; i++) {
			digitModulus *= 10;
		}
		keyTimes = new long[12];
		keyQueue = new int[12];
		frameKeys = new int[12];
	}

	private static void setKeyMasks(int[] masks) {
		activeKeyMasks = masks;
		// A new mask set empties the pending key queue.
		frameKeyCount = 0;
		keyQueueCount = 0;
	}

	private static void setKeyCapture(int mode) {
		if ((keyCaptureMode = (byte) mode) == 0) {
			keyQueueCount = 0;
		}
	}

	protected GameCanvas() {}

	public GameCanvas(GameMidlet owner) {
		midlet = owner;
		instance = this;
		random = new Random();
		// Full-screen mode is set before the size is read, so width and height describe the full
		// screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		initInput();
		tickLoop = new TickLoop(instance);
		updateFrameTime();
		flagBits |= 4;
	}

	/** Returns the milliseconds elapsed since the previous call. */
	private static long updateFrameTime() {
		// Because frameStartTime starts at 0, the first call returns the full clock value.
		currentTime = System.currentTimeMillis();
		long elapsed = currentTime - frameStartTime;
		frameStartTime = currentTime;
		return elapsed;
	}

	private static void quitGame() {
		try {
			// Shutdown runs before the MIDlet is destroyed. Failures are ignored.
			shutdown();
			midlet.notifyDestroyed();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	public static DataInputStream openResource(String name) {
		try {
			InputStream resource;
			// A missing resource becomes an IOException and, like any other failure, is rethrown
			// through sneakyThrow.
			if ((resource = Class.forName("GameMidlet").getResourceAsStream(name)) == null) {
				throw new IOException(new StringBuffer().append("File not found: ").append(name).toString());
			}
			return new DataInputStream(resource);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Rethrows thrown unchanged without declaring it; the return type only lets callers write throw. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

  public final void run()
  {
    // The loop runs as long as bit 0 of flagBits stays set.
    while ((flagBits & 0x1) == 1)
    {
      try
      {
        if (exitRequested) { quitGame();return;
        }
        // Both low bits set means paused: the loop polls every 100 ms without updating.
        if ((flagBits & 0x3) == 3) {
          Thread.sleep(100L);
          continue;
        } }
      catch (Exception ignored) {
      }
      try { Thread.sleep(10L); } catch (Exception ignored) {
      }
      currentTime = System.currentTimeMillis();
      // The first pass seeds both times, so the first elapsed time is 0 and there is no wait.
      if (frameStartTime == 0L) {
        frameStartTime = currentTime;
      }
      if (nextFrameDue == 0L) {
        nextFrameDue = currentTime;
      }
      long sleepTime = 0L;
      // Sleep out the remainder of the frame, then re-read the clock so elapsed time includes the
      // sleep.
      if ((sleepTime = nextFrameDue - currentTime) > 0L) {
        try {
          Thread.sleep(sleepTime);
        } catch (Exception ignored) {
        }
        currentTime = System.currentTimeMillis();
      }
      long elapsed = currentTime - frameStartTime;
      // The next frame is due 65 ms from now, about 15 frames per second at most.
      nextFrameDue = currentTime + 65L;
      // Feed timed key events that are due into this frame's key list
      if (activeKeyMasks != null) {
        // At most 12 due keys enter a frame; later ones wait for a later frame.
        for (int i = 0; i < keyQueueCount; i++) {
          if ((keyTimes[i] <= currentTime) && 
            (frameKeyCount < 12)) {
            frameKeys[(frameKeyCount++)] = keyQueue[i];
            if ((keyCaptureMode == 1) || (keyTimes[i] == 0L)) {
              // This stamps the entry with the current time. In capture mode 1 it therefore stays
              // due and repeats every frame.
              keyTimes[i] += currentTime - keyTimes[i];
            }
          }
        }

        // Capture mode 0 drains the timed queue after one pass; other modes keep it.
        if (keyCaptureMode == 0) {
          keyQueueCount = 0;
        }
      }

      frame: {
      // While musicState is set, no game state updates. State 1 saves the key masks and allows
      // only 69664. State 2 waits for that key and then restores the saved masks.
      if (musicState != 0) {
        if (musicState == 1) {
          pendingSounds = activeKeyMasks;
          setKeyMasks(new int[] { 69664 });
          musicState = 2;
        }
        if (musicState == 2)
          for (int i = 0; i < frameKeyCount; i++)
            if (frameKeys[i] == 69664) {
              setKeyMasks(pendingSounds);
              musicState = 0;
              pendingSounds = null;
            }
      }
      else if ((flagBits & 0x3) != 3) {
        long delta = elapsed;

        ensureDefaultFont();

        // active is set after a map load. The next frame is skipped because its elapsed time still
        // includes the load.
        if (active) {
          active = false;
        } else {
          // Elapsed time is capped at 200 ms, so a stall can't jump animations: a 1 s pause counts
          // as 200 ms.
          if (delta > 200L) { delta = 200L;
          }
          if ((blinkTimer += delta) > 500L) {
            blinkPhase = (byte)((blinkPhase + 1) % 2);
            blinkTimer = 0L;
          }

          switch (menuState) {
          case 0:
            // First start: fresh caches, and the first 33 pack slots are marked empty with -1.
            encodedTexts = new byte[278][];
            for (int i = 0; i < 33; i++) {
              flagTable[i] = -1;
            }
            builtCache = new byte[10][];
            cacheKeys = new short[5];
            for (int i = 0; i < 5; i++) {
              cacheKeys[i] = -1;
            }
            try {
              DataInputStream dataInputStream;
              byte count;
              // Resource "I" holds a count byte, then per entry a UTF string and a level-start
              // byte. Read failures are ignored.
              frameTable = new byte[count = (dataInputStream = openResource("I")).readByte()][];
              levelStarts = new int[count];
              for (int i = 0; i < count; i++) {
                frameTable[i] = encodeText(readUtfOrNull(dataInputStream));
                levelStarts[i] = dataInputStream.readByte();
              }
              dataInputStream.close();
            } catch (Exception ignored) {
            }
            try {
              ByteArrayInputStream byteArrayInputStream;
              if (((byteArrayInputStream = readRecord(1)) != null) && (byteArrayInputStream.available() > 0)) {
                DataInputStream dataInputStream;
                // Record 1 holds the last mode as an int (-1 means none, which uses pack 0)
                // followed by a checkpoint byte.
                if ((lastModeHint = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt()) == -1) {
                  selectPack(0);
                } else {
                  selectPack(lastModeHint);
                }
                checkpointSaved = dataInputStream.readByte() == 1;
                dataInputStream.close();
                byteArrayInputStream.close();
              }
            }
            catch (Exception ignored)
            {
            }
            try {
              ByteArrayInputStream byteArrayInputStream;
              // Any non-empty record 0 counts as a save.
              if (((byteArrayInputStream = readRecord(0)) != null) && (byteArrayInputStream.available() > 0))
              {
                hasSave = true;
                byteArrayInputStream.close();
              }
            }
            catch (Exception ignored)
            {
            }
            if (lastModeHint != -1) {
              loadPackEntry(1);
            }
            setKeyCapture(0);
            setKeyMasks(keyMasks);
            menuState = 36;
            break frame;
          case 4:
            stopPlayback(false);
            releaseResources();
            quitGame();
            break frame;
          case MENU_MAIN:
            advanceState(delta);
            updateGame(delta);
            // hudY wraps at 400: 390 + 20 gives 10.
            hudY = (int)((hudY + delta) % 400L);
            break frame;
          case 7:
          {
            ensureDefaultFont();
            tickScene(delta);
            // Scroll a too-long menu label, pausing before it starts over
            if (state == 2 && selectedLabelCode < rowCount) {
              // Every 30 ms moves the label one pixel left and the remainder is kept: 75 ms moves
              // 2 px and keeps 15. A negative timer divides to 0, so nothing moves until it climbs
              // past 0.
              int pixels = (int)(labelScrollTime += delta) / 30;
              long remainder = labelScrollTime % 30L;
              if (pixels >= 1) {
                scrollTextX -= pixels;
                labelScrollTime = remainder;
                if (scrollTextWidth + scrollTextX < 0) {
                  // Once the label has fully left, it restarts at offset 2 after a 1500 ms hold.
                  scrollTextX = 2;
                  labelScrollTime = -1500L;
                }
              }
            }
            break frame;
          }
          case 8:
            loadPackEntry(28);
            loadPackEntry(29);
            loadPackEntry(30);
            resetSelection(true);
            setKeyCapture(0);
            setKeyMasks(keyMasks);
            // With more than one entry in frameTable and no stored mode, pack entry 1 is loaded
            // and key cache 0 is used; otherwise key cache 1.
            if (frameTable.length > 1 && lastModeHint == -1) {
              loadPackEntry(1);
              openMenuLevel(0);
              menuState = 7;
              break frame;
            }
            openMenuLevel(1);
            menuState = 7;
            break frame;
          case 36:
            if (advanceSplash(delta)) {
              menuState = 8;
            }
            break frame;
          case 9:
            for (int i = 0; i < frameKeyCount; i++) {
              switch (frameKeys[i])
              {
              case 16384:
                openGameMenu();
                break;
              case 69664:
                updateMenuScroll();
              }

            }

            frameKeyCount = 0;scriptYield = false;
            // Run the scene script until a command has to wait for later frames
            while (!scriptYield)
            {

              int blockFinished = 1;

              // A block is finished only when every command is marked done. An empty block counts
              // as finished at once.
              for (int i = 0; i < commandCount; i++)
              {
                if (commandDone[i]) {
                  continue;
                }
                blockFinished = 0;
                break;
              }

              if (blockFinished != 0)
              {
                // After the last block the script is over. Units are put back on frame 0 of their
                // variant and resumed, and control returns to play state 1 with battle keys.
                if (blockIndex >= blockCount - 1) {
                  commandDone = null;
                  cameraTarget = null;
                  speakerSlot = -1;
                  skipCommand = true;

                  menuState = MENU_MAIN;

                  for (int i = 0; i < units.length; i++) {
                    if (units[i] != null) {
                      if (units[i].animation.getFrame() != 0) {
                        units[i].syncSprite();
                        units[i].animation.resetFrame(0 + units[i].animation.getVariant());
                      }
                      units[i].animation.resume();
                    }
                  }

                  drawHeader = true;

                  setKeyCapture(GC_INPUT);
                  setKeyMasks(keyMasksBeforeCutscene);

                  frameKeyCount = 0;

                  scriptEnded = true;scriptYield = true;continue;
                }

                currentBlocks = cutscenes[cutsceneIndex];
                blockIndex++;
                blockCount = currentBlocks.length;
                blockCommands = cutscenes[cutsceneIndex][blockIndex];
                commandCount = blockCommands.length;
                commandDone = new boolean[commandCount];
              }
              byte slot = 0;

              // First pass over slots 0..9. Each slot runs at most one instant command (types 0,
              // 1, 3, 8, 10, 11) whose byte 1 is that slot. A slot with no such command gets its
              // idle frame: speakerFrame for the speaker, 0 for the rest.
              while (slot < 10)
              {
                byte b3 = slot;

                int i = 0;
                while (true) {
                  if (i < commandCount) {
                    currentCommand = blockCommands[i];
                    if ((commandDone[i]) || ((currentCommand[0] != 0) && (currentCommand[0] != 11) && (currentCommand[0] != 1) && (currentCommand[0] != 3) && (currentCommand[0] != 8) && (currentCommand[0] != 10)) || (currentCommand[1] != b3))
                    {
                      i++;
                      continue;
                    }
                    switch (currentCommand[0])
                    {
                    case 0:
                    {
                      int pieceIndex;
                      // The piece with this id is swapped into the command's slot, so slot numbers
                      // in later commands address it. If the piece isn't cached, the command stays
                      // undone and is retried on the next pass.
                      if ((pieceIndex = indexOfActor(readShortAt(currentCommand, 2), cachedPieces)) >= 0) {
                        Actor previous = cachedPieces[b3];
                        cachedPieces[b3] = cachedPieces[pieceIndex];
                        cachedPieces[pieceIndex] = previous;

                        cachedPieces[b3].animation.setSuspended(false);
                        cachedPieces[b3].moveTo(currentCommand[4], currentCommand[5]);
                        cachedPieces[b3].snapTo(11, 11);

                        commandDone[i] = true;
                      } else {
                        commandDone[i] = false;
                      }
                      break;
                    }
                    case 1:
                      // Movement spans frames, so the script yields whether or not the unit has
                      // arrived.
                      commandDone[i] = moveUnit(b3, currentCommand[2], currentCommand[3], currentCommand[4], currentCommand[5]);

                      scriptYield = true;
                      break;
                    case 11:
                    {
                      byte b5 = b3; if ((cachedPieces[b5] != null) && (cachedPieces[b5].animation != null)) {
                        clearOccupancy(cachedPieces[b5]);

                        cachedPieces[b5].animation.setSuspended(true);
                      }
                      commandDone[i] = true;
                      break;
                    }
                    case 10:
                    {
                      // Type 10 only swaps the piece into the slot without placing it. It counts
                      // as done even when the piece isn't found.
                      short s1 = readShortAt(currentCommand, 2); byte b6 = b3; int pieceIndex;
                      if ((pieceIndex = indexOfActor(s1, cachedPieces)) >= 0) {
                        Actor previous = cachedPieces[b6];
                        cachedPieces[b6] = cachedPieces[pieceIndex];
                        cachedPieces[pieceIndex] = previous;
                      }

                      commandDone[i] = true;
                      break;
                    }
                    case 8:
                      commandDone[i] = setUnitDirection(b3, currentCommand[2]);
                      break;
                    }
                  } else if (cachedPieces[b3] != null) {
                    if (b3 == speakerSlot) {
                      setUnitAnimation(b3, speakerFrame, 1);
                    } else {
                      setUnitAnimation(b3, 0, 1);
                    }
                  }

                  slot++;
                  break;
                }
              }

              // Second pass runs timed commands (2, 5, 6, 7, 9, 12, 13). Only the first unfinished
              // one runs, because of the break after the switch, so they run strictly in block
              // order.
              for (int i = 0; i < commandCount; i++) {
                currentCommand = blockCommands[i];
                if ((!commandDone[i]) && (
                  (
                    (currentCommand[0] == 2) || (currentCommand[0] == 5) || (currentCommand[0] == 6) || (currentCommand[0] == 7) || (currentCommand[0] == 9) || 
                    (currentCommand[0] == 12) || (currentCommand[0] == 13))))
                {
                  switch (currentCommand[0])
                  {
                  case 5:
                    scriptYield = true;
                    // Byte 1 is whole seconds: 3 gives 3000 ms. waitElapsed keeps growing across
                    // frames and resets to 0 on completion, ready for the next wait.
                    long l21 = currentCommand[1] * 1000;
                    waitDuration = l21;
                    boolean waitOver;
                    if ((waitElapsed += delta) >= waitDuration) {
                      waitElapsed = 0L;waitOver = true;
                    } else {
                      waitOver = false;
                    }
                    commandDone[i] = waitOver;
                    break;
                  case 7:
                    scriptYield = true;
                    int i14 = currentCommand[2] * 1000;
                    byte b9 = currentCommand[1];
                    int i16 = i14;
                    byte targetSlot = b9;
                    boolean panDone;
                    // An empty slot means there is nothing to follow, so the command ends at once.
                    if (cachedPieces[targetSlot] == null) {
                      panDone = true; } else {
                      Actor unit = cachedPieces[targetSlot];
                      cameraTarget = cachedPieces[targetSlot];
                      panDone = panViewToTile(unit.tileX, unit.tileY, i16);
                    }
                    commandDone[i] = panDone;
                    break;
                  case 9:
                    scriptYield = true;
                    byte growing = currentCommand[1];
                    // Letterbox bars are one eighth of the screen: 128 px wide gives 16 px bars.
                    // They grow over 500 ms when byte 1 is 1 and shrink otherwise. At 250 ms the
                    // bars are 250*16/500 = 8 px.
                    int fullBarHeight = screenWidth / 8;
                    byte b12 = growing; if (fadeElapsed == 0L) {
                      // Only the first frame of a bar change asks for a full header redraw.
                      drawHeader = true;
                    }
                    fadeElapsed += delta;

                    boolean barsDone = true;

                    if (b12 == 1) {
                      if ((fadeSize = (int)(fadeElapsed * fullBarHeight / 500L)) >= fullBarHeight) {
                        barsDone = true;
                        fadeSize = fullBarHeight;
                        fadeElapsed = 0L;
                      } else {
                        barsDone = false;
                      }
                    }
                    else
                    {
                      if ((fadeSize = (int)(fullBarHeight - fadeElapsed * fullBarHeight / 500L)) <= 0) {
                        barsDone = true;
                        fadeSize = 0;
                        fadeElapsed = 0L;
                      }

                      else barsDone = false;

                    }

                    if (!barsDone)
                    {
                      // Clip rects mark the top and bottom bars for redraw. While shrinking, the
                      // full 16 px strip is marked so the vacated rows are repainted.
                      if (b12 == 1) {
                        addClipRect(0, 0, screenWidth, fadeSize);
                        addClipRect(0, screenHeight - fadeSize, screenWidth, fadeSize);
                      } else {
                        addClipRect(0, 0, screenWidth, fullBarHeight);
                        addClipRect(0, screenHeight - fullBarHeight, screenWidth, fullBarHeight);
                      }
                      barsDone = false;
                    }
                    else barsDone = true;

                    commandDone[i] = barsDone;
                    break;
                  case 6:
                    scriptYield = true;
                    int i46 = currentCommand[1] * 1000;
                    byte b14 = currentCommand[2];
                    byte b15 = currentCommand[3];
                    byte b16 = b14; int i19 = i46;
                    // Panning to a fixed tile drops any follow target; otherwise the per-pass
                    // refocus below would pull the camera back.
                    cameraTarget = null;
                    commandDone[i] = panViewToTile(b16, b15, i19);
                    break;
                  case 2:
                    scriptYield = true;
                    byte b17 = currentCommand[1];
                    byte b18 = currentCommand[2];
                    byte b19 = b18;
                    byte b20 = b17;
                    boolean dialogDone;
                    setKeyCapture(0);
                    dialogActive = true;
                    speakerFrame = b19;

                    if (dialogScriptIndex == -1) {
                      dialogScriptIndex = findDialogIndex(b20);
                      dialogLines = dialogScripts[dialogScriptIndex];
                    }
                    // A new line starts on the first call or after lineAdvanced; otherwise the
                    // current line keeps animating.
                    if ((dialogLine == -1) || (lineAdvanced))
                    {
                      dialogLine += 1;bonusTimer = 0;
                      // After the last line the dialog state is reset for the next type 2 command,
                      // and battle key capture is restored.
                      if (dialogLine >= dialogLines.length) {
                        dialogScriptIndex = -1;
                        dialogLine = -1;
                        battleActionId = -1;

                        dialogActive = false;drawHeader = true;bonusTimer = 0;
                        finishAnimation();
                        setKeyCapture(GC_INPUT);
                        dialogDone = true;
                      }
                      else {
                        // Each dialog line starts with the speaker id, (type << 8) + variant, then
                        // a short passed to startAnimation. Example: type 4, variant 5 gives
                        // 0x0405.
                        short speakerId = battleActionId = readShortAt(dialogLines[dialogLine], 0);
                        // Find the piece that speaks this line
                        byte speaker = -1;
                        // The speaker is searched only among the 10 cached pieces. If none
                        // matches, speakerSlot is -1 and no piece uses the speaker frame.
                        for (int index = 0; index < 10; index++) {
                          if ((cachedPieces[index] != null) && 
                            ((short)((cachedPieces[index].getType() << 8) + cachedPieces[index].getVariant()) == speakerId))
                          {
                            speaker = (byte)index;
                            break;
                          }

                        }

                        speakerSlot = speaker;

                        startAnimation(readShortAt(dialogLines[dialogLine], 2));

                        advanceAnimation(delta);
                        dialogDone = false;
                      }

                    }
                    else
                    {
                      advanceAnimation(delta);
                      dialogDone = false;
                    }

                    commandDone[i] = dialogDone;
                    break;
                  case 12:
                    byte b21 = currentCommand[1];

                    short s3 = readShortAt(currentCommand, 2); byte b22 = currentCommand[4]; byte b24 = b21;
                    applyAction(s3, b22, b24, readShortAt(currentCommand, 5));commandDone[i] = true;
                    break;
                  case 13:
                    scriptYield = true;
                    commandDone[i] = animateWipe(currentCommand[1], delta);
                    break;
                  }
                  break;
                }
              }

              // The follow target is re-centred every pass with zero duration, so it tracks a
              // piece that is still moving.
              if (cameraTarget != null) {
                Actor localActor3 = cameraTarget;

                panViewToTile(localActor3.tileX, localActor3.tileY, 0L);
              }
              // lineAdvanced is consumed each pass, so one key press advances at most one dialog
              // line.
              lineAdvanced = false;
              scriptEnded = false;
            }

            updateGame(delta);
            break frame;
          case 10:
            // Plain break leaves only the switch, so this state falls through to the map load
            // below. The load then turns state 10 into 1.
            break;
          case 11:
            tickScene(delta);
            break frame;
          case MENU_ANIMATING:
            if (!dialogOpen) {
              resetCurrentUnit();
            }
            updateGame(delta);

            advanceAnimation(delta);

            int popupKey;
            // Keys 65568, 4096 and 69664 scroll or close the popup; 16384 returns to the menu and
            // any other key is ignored.
            if (((popupKey = takeChanges()) != 65568) && (popupKey != 4096) && (popupKey != 69664)) {
              if (popupKey == 16384) {
                openGameMenu();
              }
              break frame;
            }
            updateMenuScroll();
            if (lineAdvanced)
            {
              resetBoard();

              menuState = popValue();
              drawHeader = true;

              // The low byte of battleActionId names the unit whose animation is restored.
              int i9 = units[battleActionId & 0xFF].animation.getVariant();
              units[battleActionId & 0xFF].animation.resetFrame(i9);
              units[battleActionId & 0xFF].animation.resume();

              actionState = 0;
              battleActionId = -1;
            }
            break frame;
          case 12:
            switch (takeChanges()) {
            case 16384:
              openGameMenu();
              break;
            case 69664:
              resetBoard();
              menuState = popValue();
              drawHeader = true;
              listScroll = 0;
              break;
            case 4194308:
              // Scrolling up stops at 0; scrolling down is blocked while listEndVisible is set.
              if (listScroll > 0) {
                listScroll--;
              }break;
            case 16777472:
              if (!listEndVisible) {
                listScroll++;
              }
            }

            frameKeyCount = 0;
            break frame;
          case 13:
            if (!sequenceDone) {
              playSequence(animFrames[cursorIndex], pageAutoAdvance[cursorIndex], delta);
            }
            if (sequenceDone) {
              // Any pending 32768 is cancelled before one is queued, so exactly one is queued.
              selectTrack(32768);
              playSound(32768, 1);
              openMenuLevel(2);
              historyTop = -1;
              menuState = 7;
            }
            break frame;
          case 14:
            if (!sequenceDone) {
              playSequence(altFrameX[cursorIndex], altPageAutoAdvance[cursorIndex], delta);
            }
            if (sequenceDone) {
              menuState = 4;
            }
            break frame;
          case 18:
            // On finish this also breaks only the switch, so the map loads in the same frame and
            // state 19 then wipes back in.
            if (animateWipe((byte)0, delta)) {
              menuState = 19;
              break;
            }
            break frame;
          case 19:
            if (animateWipe((byte)1, delta)) {
              // Marks strip column 5 (x = 5*stripWidth) for redraw once the wipe is done.
              addClipRect(5 * wipeStripWidth, 0, wipeStripWidth, screenHeight);
              menuState = MENU_MAIN;
            }
            break frame;
          case 33:
            startLoading();
            altPageAutoAdvance = null;
            altFrameY = null;
            altFrameX = null;
            pageAutoAdvance = null;
            animDelays = null;
            animFrames = null;
            textTable = null;
            altCellData = null;
            labelCodes = null;
            hasOption = null;
            cellData = null;
            descriptions = null;
            labels = null;
            introImage = null;
            messageText = null;
            // Null checks make each image set build only once, even if this state is entered
            // again.
            for (int i = 0; i < 33; i++) {
              loadPackEntry(i);
            }
            if (!paintReady) {
              loadDialogScripts();
              paintReady = true;
            }
            if (!imagesLoaded) {
              loadCutscenes();
              imagesLoaded = true;
            }
            if (cellImages == null) {
              cellImages = loadImageSequence((byte)97, 12, -1L);
            }
            if (buttonImages == null) {
              buttonImages = loadImageSequence((byte)96, 23, -1L);
            }
            if (arrowImages2 == null) {
              arrowImages2 = loadImageSequence((byte)95, 6, -1L);
            }
            if (cellImages == null) {
              cellImages = loadImageSequence((byte)97, 12, -1L);
            }
            if (buttonImages2 == null) {
              buttonImages2 = loadImageSequence((byte)92, 8, -1L);
            }
            try
            {
              if (arrowImages == null)
                arrowImages = buildFrames((byte)106, headerRect, headerSizes);
            }
            catch (Exception ignored) {
            }
            if (iconImages == null) {
              iconImages = loadImageSequence((byte)94, 24, -1L);
            }
            stopLoading();
            menuState = 34;
            break frame;
          case 34:
            startLoading();
            if (!headerLoaded) {
              loadResources();
              headerLoaded = true;
            }
            stopLoading();
            menuState = 35;
            break frame;
          case 35:
            startLoading();
            if (!dataLoaded) {
              stageIndex = 0;
              stepIndex = 0;
              resetState();
              for (int i = 0; i < itemUses.length; i++) {
                itemUses[i] = 0;
              }
              eventTable = new byte[5][];
              for (int n = 0; n < 5; n++) {
                eventTable[n] = new byte[2];
              }
              clearSlots();
              loadItemRules();
              loadTables();
              loadProgress();
              if (currentTrack == -1) {
                currentTrack = 0;
              }
              // With no prepared data, a fresh stage starts at step -1.
              if ((!dataReady) && (stepIndex == 0)) {
                stepIndex = -1;
              }

              dataReady = false;
              dataLoaded = true;
            }

            advanceState(0L);
            stopLoading();
            drawHeader = true;
            break frame;
          case 37:
            if (!endReady) {
              if (animateWipe((byte)0, delta)) {
                endReady = true;
              }
            } else if (endX < screenWidth) {
              units[focusIndex].animation.update(delta);
              endX += scaleValue(screenWidth, 4000L, delta);
            } else {
              if (takeChanges() == 69664) {
                openMenuLevel(10);
                historyTop = -1;
                menuState = 7;
                releaseResources();
                releaseAll();
                freeSlots();
                releaseStage();

                dataReady = false;
                hasSave = false;
                if (!hasRetry) {
                  // Without a retry, the save in record 0 is overwritten with an empty stream, so
                  // hasSave stays false on the next start.
                  writeRecord(0, new ByteArrayOutputStream());
                }
              }
            }
            break frame;
          case 27:
            if (activeKeyMasks != menuSoftKeys) {
              setKeyMasks(menuSoftKeys);
            }
            int messageKey;
            if ((messageKey = takeChanges()) == 69664) {
              if (messageFits) {
                if (screenId == GC_GAMEPLAY) {
                  keyIndex++;
                  // Screen 4 steps through keyEventCodes until a -1 entry, then resets.
                  if (keyEventCodes[keyIndex] != -1) {
                    showScreen(screenId, -1);
                  } else {
                    closeScreen();
                  }
                } else {
                  closeScreen();
                }
              } else {
                // The next page starts after the rows just shown, and the row count becomes what
                // is left.
                dialogAnchor += dialogRows;
                dialogRows = getLineCount(dialogText, dialogWidth) - dialogRows;
              }
              break frame;
            }
            if (messageKey == 16384) {
              openGameMenu();
            }
            break frame;
          default:
            break frame;
          }

          // Load the current map and place its pieces
          checkPlayerState();
          startLoading();
          // The board is reset both before and after the one-time first-run loading.
          resetBoard();
          byte map = currentMap;
          if (firstRun) {
            firstRun = false;

            loadStepAreas();

            if (!dataLoaded) {
              loadTables();
            }

            loadProgress();

            if (frameImages == null) {
              short[] indexes = new short[12];
              short[][] specs = new short[12][4];

              // Frame set 91: frame i uses image i, with 0, -1, -1 in the other fields.
              for (int i = 0; i < indexes.length; i++) {
                indexes[i] = (short)i;
                specs[i][0] = (short)i;
                specs[i][1] = 0;
                specs[i][2] = -1;
                specs[i][3] = -1;
              }

              byte[] arrayOfByte1 = { 96 };
              frameImages = loadImages((byte)91, null, indexes, specs, decodeLong(arrayOfByte1));
            }

            if (arrowImages3 == null) {
              arrowImages3 = loadImageSequence((byte)91, 12, -1L);
            }
          }
          resetBoard();
          clearLevelState();
          boardActive = false;
          initBuffer(0, 0, screenWidth, screenHeight);

          loadMap(map, 0);

          spawnSet = false;
          // Map size in pixels at 22 per tile: 20 tiles give 440.
          mapPixelWidth = (22 * mapWidth);
          mapPixelHeight = (22 * mapHeight);

          if (cachedPieces == null) {
            cachedPieces = new Actor[10];
          }

          if (units == null) {
            units = new Actor[14];
          }

          // The player unit always takes slot 5 of the 14 units.
          focusIndex = 5;

          units[focusIndex] = Actor.createSeeded(4, focusIndex, -1L);
          setSpriteFrame(units[focusIndex], 0, 3);
          units[focusIndex].depth = 1;
          units[focusIndex].moveTo(spawnX, spawnY);
          units[focusIndex].snapTo(11, 11);

          focusUnitSlot = units[focusIndex].index;

          for (int slot = 0; slot < 14; slot++)
            if (slot != focusIndex) {
              byte b5 = (byte)stageIndex;
              byte b6 = (byte)stepIndex;
              byte b7 = (byte)slot;
              byte[] spawn = null;

              byte stageNumber = (byte)(b5 + 1); byte stepNumber = (byte)(b6 + 1);

              short offset;
              // unitStepOffsets is indexed by unit*30 + stageIndex. The stored value minus one is an
              // offset into unitStepAreas, so a stored 0 means no spawn. Each stage step has a (map,
              // area) byte pair. Example: unit 2, stage 0 and a stored 7 give offset 6, and step 1
              // then reads unitStepAreas[8] and [9].
              if ((offset = (short)(unitStepOffsets[(b7 * 30 + stageNumber - 1)] - 1)) != -1) {
                spawn = new byte[2];
                spawn[0] = unitStepAreas[(offset + 2 * (stepNumber - 1))];
                spawn[1] = unitStepAreas[(offset + 2 * (stepNumber - 1) + 1)];
              }

              byte[] arrayOfByte4 = spawn;

              // Units are spawned only when their assigned map is the current one.
              if ((arrayOfByte4 != null) && (currentMap == arrayOfByte4[0])) {
                units[slot] = Actor.createSeeded(4, slot, -1L);
                setSpriteFrame(units[slot], 0, 3);
                Actor unit = units[slot];
                byte b11 = currentMap;
                byte b25 = arrayOfByte4[1];

                // Area record index is mapAreaOffsets[map*2] + area*4 + 1, computed in byte
                // arithmetic, so it wraps past 127. A result of -1 means the unit has no area.
                // Example: offset 8 and area 2 give 8 + 8 + 1 = 17.
                byte areaOffset = (byte)((byte)(mapAreaOffsets[b11 << 1] + (b25 << 2)) + 1);

                if (areaOffset != -1) {
                  byte[] area = new byte[4];
                  System.arraycopy(areaRects, areaOffset, area, 0, 4);
                  // The area's y is moved up by height-1, so the stored y names the bottom row.
                  // Example: y 10 and h 3 become 8.
                  area[1] = (byte)(area[1] - (area[3] - 1));
                  unit.path = area;
                }
                else {
                  unit.path = null;
                }
                units[slot].depth = 1;

                Actor localActor5 = units[slot];
                byte[] tile = new byte[2];
                // A 1x1 area is a fixed tile. Otherwise a tile is drawn from [x, x+w-1] by [y,
                // y+h-1]; the modulus reduces to w and h. The & 0x7fffffff keeps the random value
                // non-negative before the modulus. Example: x 4, w 3 gives 4, 5 or 6.
                if (localActor5.path[2] == 1 && localActor5.path[3] == 1) {
                  tile[0] = localActor5.path[0];
                  tile[1] = localActor5.path[1];
                } else {
                  // Pick random tiles inside the spawn area until a free one is found
                  do {
                    // The checks test the row one above the drawn tile, while the unit is placed
                    // on the drawn tile itself. The draw repeats until all three checks pass.
                    tile[0] = (byte)(localActor5.path[0] + (random.nextInt() & 0x7fffffff)
                        % (localActor5.path[0] + localActor5.path[2] - 1 - localActor5.path[0] + 1));
                    tile[1] = (byte)(localActor5.path[1] + (random.nextInt() & 0x7fffffff)
                        % (localActor5.path[1] + localActor5.path[3] - 1 - localActor5.path[1] + 1));
                  } while (isOutOfBounds(null, tile[0], (byte)(tile[1] - 1))
                      || !canMoveTo(localActor5, tile[0], (byte)(tile[1] - 1))
                      || isBlocked(localActor5, tile[0], (byte)(tile[1] - 1)));
                }

                // The path is cleared before teleport.
                units[slot].path = null;

                units[slot].teleport(tile[0], tile[1], 11);
              }
            }
          int pieceCount = 0;
          int recordLength;
          // Preload every piece the queued event scripts will need into cachedPieces. This lets
          // scene commands find them by id. Each eventTable row is (script id, entry count).
          for (int i = 0; i < eventCount; i++) {
            int event = indexOfId(eventTable[i][0]);
            int count = eventTable[i][1];

            for (int entry = eventProgress[event]; entry < eventProgress[event] + count; entry++)
              for (int part = 1; part < eventData[event][entry].length; part++)
                if ((part == 1) || (part == 2) || (part == 3)) {
                  byte[] script = eventData[event][entry][part];

                  if (script.length > 1) {
                    // Records are length-prefixed. The byte at pos is the length minus one, so the
                    // step is that value + 1, and the next byte is the record type.
                    for (int pos = 1; pos < script.length; pos += recordLength) {
                      byte recordType = script[(pos + 1)];

                      recordLength = script[pos] + 1;

                      if (recordType == 0) {
                        int i3 = findCutsceneIndex(readShortAt(script, pos + 2));
                        byte[][][] blocks = cutscenes[i3];

                        for (int block = 0; block < blocks.length; block++) {
                          byte[][] commands = blocks[block];

                          for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
                            byte[] command;
                            if ((command = commands[commandIndex])[0] == 0) {
                              short id = readShortAt(command, 2);
                              byte added = 0;

                              if ((indexOfActor(id, cachedPieces) >= 0)) {
                                added = 0;
                              } else {
                                // An id splits into type (high byte) and variant (low byte):
                                // 0x0403 gives type 4, variant 3. Type 3 pieces also go into
                                // actorsType3 in creation order. Type 4 pieces fill units[variant]
                                // if it is empty.
                                int type = id >> 8 &  0xFF;
                                int variant = id &  0xFF;
                                byte slot = (byte)pieceCount;
                                byte b29 = 1;if (cachedPieces[slot] == null) {
                                  cachedPieces[slot] = Actor.create(type, variant, 0);
                                  if ((type == 3) || (type == 4)) {
                                    setSpriteFrame(cachedPieces[slot], 0, 0);
                                  }
                                  cachedPieces[slot].depth = 1;

                                  switch (type) {
                                  case 3:
                                    if (actorsType3 == null) {
                                      actorsType3 = new Actor[5];
                                    }
                                    short typeSlot;
                                    if (actorsType3[(typeSlot = slotCounts[type]++)] == null) {
                                      actorsType3[typeSlot] = cachedPieces[slot];
                                    }
                                    break;
                                  case 4:
                                    if (units[variant] == null)
                                      units[variant] = cachedPieces[slot];
                                    break;
                                  }
                                }

                                added = b29;
                              }

                              if (added != 0) {
                                // Preloaded pieces stay suspended until a type 0 command places
                                // them. pieceCount counts the filled slots out of 10.
                                cachedPieces[(pieceCount++)].animation.setSuspended(true);
                              }
                            }
                            else if (command[0] == 10) {
                              short id = readShortAt(command, 2);
                              short s10 = command[4];
                              if (indexOfActor(id, cachedPieces) < 0) {
                                cachedPieces[pieceCount] = findSprite(id, s10);
                                if (cachedPieces[pieceCount] != null)
                                  pieceCount++;
                              }
                            }
                            else if (command[0] == 2) {
                              int i41 = findDialogIndex(command[1]);
                              byte[][] lines = dialogScripts[i41];
                              for (int line = 0; line < lines.length; line++) {
                                short speakerId;
                                if (indexOfActor(speakerId = readShortAt(lines[line], 0), cachedPieces) < 0) {
                                  cachedPieces[pieceCount] = findSprite(speakerId, (short)0);
                                  if (cachedPieces[pieceCount] != null) {
                                    pieceCount++;
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
          }
          routeStates = new byte[19][2];
          detourTiles = new byte[19][2];
          for (int i = 0; i < routeStates.length; i++) {
            // Each of the 19 script cache rows starts with 3 in its first byte.
            routeStates[i][0] = 3;
          }

          // Dropped loading data is collected before the level starts.
          System.gc();

          advanceState(0L);
          centerView(0L);
          updateScroll(0L);
          applyPendingScroll();
          startLevel(map);

          boardActive = true;
          System.gc();

          if (menuState == 10) {
            menuState = MENU_MAIN;
          }
          active = true;

          stopLoading();
          drawHeader = true;
        }
      }
      }

      // currentTime was taken before this frame's update, so the next elapsed time includes the
      // update itself.
      frameStartTime = currentTime;
      // The key list is consumed every frame whether or not a state read it.
      frameKeyCount = 0;
      // Bit 8 asks the loop to wait until the pause bits are set. It then sets busy and clears the
      // request.
      if ((flagBits & 0x8) == 8) {
        while ((flagBits & 0x3) != 3) {
          try
          {
            Thread.sleep(1L);
          } catch (Exception ignored) {
          }
        }
        busy = true;
        flagBits &= -9;
      }
      // serviceRepaints blocks until the paint finishes, so drawing never overlaps the next
      // update.
      repaint();
      serviceRepaints();
    }
  }

	public final void paint(Graphics graphics) {
		if (paintSuspended) {
			return;
		}
		// While loading, only the animation and its label are drawn, and the screen switch is
		// skipped.
		if (loadingMode == 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			animation.paint(graphics, screenWidth >> 1, screenHeight >> 1);
			short[] bounds = animation.getBounds();
			int textY = screenHeight / 2 + bounds[3] / 2 + (lineHeight - 4);
			if (!saving) {
				drawWrapped(graphics, 29, (screenWidth - loadingLabelWidth) / 2, textY, screenWidth, screenHeight, 0, 6);
				return;
			}
			drawText(graphics, loadingText, screenWidth >> 1, textY, 3);
			return;
		}
		if (musicState != 0) {
			drawBorder(graphics, 0, 0, screenWidth, screenHeight);
			getLineCount(42, screenWidth - 16);
			drawWrapped(graphics, 42, 8, screenHeight / 2, screenWidth - 16, screenHeight, 0, 3);
			return;
		}
		reloadFont();
		switch (menuState) {
			case MENU_MAIN:
				if (!sceneHidden) {
					paintBoard(graphics);
					if (boardActive) {
						if (hasTarget && hudY < 200) {
							drawSoftKeys(graphics, -1, 3);
							break;
						}
						drawSoftKeys(graphics, 4, 3);
					}
				}
				break;
			case 7:
				drawScreen(graphics);
				paintState(graphics);
				break;
			case 9:
				if (!sceneHidden) {
					paintBoard(graphics);
					if (isWiping) {
						drawOverlay(graphics);
					}
					if (fadeSize > 0) {
						graphics.setColor(0, 0, 0);
						graphics.setClip(0, 0, screenWidth, fadeSize);
						graphics.fillRect(0, 0, screenWidth, fadeSize);
						graphics.setClip(0, screenHeight - fadeSize, screenWidth, fadeSize);
						graphics.fillRect(0, screenHeight - fadeSize, screenWidth, fadeSize);
					}
					if (dialogActive) {
						drawPopup(graphics, -1);
						drawSoftKeys(graphics, 5, 3);
						break;
					}
					drawSoftKeys(graphics, -1, 3);
				}
				break;
			case 11:
				drawScreen(graphics);
				break;
			case 12:
				{
					int frame = tileMarginX;
					drawTileMap(graphics, tileLayout, arrowImages3, frame, 0, true);
					drawWrapped(graphics, 259, 0, 16, screenWidth, lineHeight - 4, 0, 17);
					drawWrapped(graphics, 262, 0, 16 + 3 * (lineHeight - 4) / 2, screenWidth, lineHeight - 4, 0, 17);
					String bullet = " - ";
					int bulletWidth = measureText(" - ".getBytes());
					int y = 16 + 4 * (lineHeight - 4);
					// With lineHeight 16 on a 128-pixel screen, lines are 12 pixels and the list
					// starts at y 64. areaHeight is then 46 and visibleHeight 36, which is three
					// lines.
					int areaHeight = screenHeight - (16 + 4 * (lineHeight - 4)) - 16 - 2;
					// Visible area rounded down to whole lines
					int visibleHeight = areaHeight / (lineHeight - 4) * (lineHeight - 4);
					int linesBefore = 0;
					listEndVisible = true;
					// listScroll counts lines across all items, with one spacer line after each
					// item. An item partly scrolled off starts at line "skipped" and is drawn
					// without its bullet.
					for (int i = 0; i < headerValues.length; i++) {
						int textId;
						if ((textId = headerValues[i]) > 0) {
							int lineCount = getLineCount(textId, screenWidth - bulletWidth - bulletWidth / 3);
							int skipped;
							if ((skipped = listScroll - linesBefore) <= lineCount) {
								if (skipped <= 0) {
									skipped = 0;
								}
								int blockHeight = (lineCount - skipped) * (lineHeight - 4);
								// The block that crosses the bottom is cut there, and this also
								// marks that more of the list follows, which shows the down arrow.
								if (y + blockHeight > visibleHeight + (16 + 4 * (lineHeight - 4))) {
									blockHeight -= y + blockHeight - (visibleHeight + (16 + 4 * (lineHeight - 4)));
									listEndVisible = false;
								}
								if (blockHeight > 0) {
									if (skipped == 0) {
										drawText(graphics, bullet, 0, y, 20);
									}
									drawWrapped(graphics, textId, bulletWidth, y, screenWidth - bulletWidth - bulletWidth / 3, blockHeight, skipped, 20);
								}
								y += (lineCount - skipped) * (lineHeight - 4) + (lineHeight - 4);
							}
							linesBefore += lineCount + 1;
						}
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (listScroll > 0) {
						drawUpArrow(graphics, screenWidth >> 1, 16 + 4 * (lineHeight - 4) - 2);
					}
					if (!listEndVisible) {
						drawDownArrow(graphics, screenWidth >> 1, 16 + 4 * (lineHeight - 4) + visibleHeight + 2 + 4);
					}
					drawSoftKeys(graphics, 5, 3);
					break;
				}
			case 13:
				paintState(graphics);
				break;
			case 14:
				paintState(graphics);
				break;
			case MENU_ANIMATING:
				paintBoard(graphics);
				drawPopup(graphics, battleActionId);
				drawSoftKeys(graphics, 5, 3);
				break;
			case 18:
			case 19:
				paintBoard(graphics);
				drawOverlay(graphics);
				break;
			case 27:
				{
					if (gridBackground) {
						paintBoard(graphics);
					}
					if (cellImages != null) {
						// Six 15-pixel columns and three 17-pixel rows make 90 by 51. On 128 by
						// 128 the grid starts at 19, 38.
						gridX = (screenWidth - gridLayout[0].length * 15) / 2;
						gridY = (screenHeight - gridLayout.length * 17) / 2;
						for (int row = 0; row < gridLayout.length; row++) {
							for (int col = 0; col < gridLayout[row].length; col++) {
								drawPackedTile(graphics, cellImages, gridLayout[row][col], gridX, gridY, 20);
								gridX += 15;
							}
							gridX = (screenWidth - gridLayout[0].length * 15) / 2;
							gridY += 17;
						}
						if (!gridReady) {
							gridReady = true;
							paintBoard(graphics);
						}
						drawSoftKeys(graphics, 5, 3);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(255, 0, 0);
						messageFits = drawWrapped(graphics, dialogText, (screenWidth - dialogWidth) / 2,
								screenHeight - dialogRows * (lineHeight - 4) >> 1, dialogWidth, dialogHeight, dialogAnchor, 3);
					}
					break;
				}
			case 36:
				{
					if (splashIndex >= 0 && splashImage != null) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(transparentPixelColor);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
					}
					break;
				}
			case 37:
				{
					if (!endReady) {
						drawOverlay(graphics);
						break;
					}
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(endImage, screenWidth - endImage.getWidth() >> 1, screenHeight - endImage.getHeight() >> 1, 0);
					// The actor moves across first. The closing text and soft keys appear only
					// once endX reaches screenWidth.
					if (endX < screenWidth) {
						units[focusIndex].animation.paint(graphics, endX, (screenHeight - endImage.getHeight() >> 1) + endY);
						break;
					}
					drawWrapped(graphics, 149, 0, screenHeight - endImage.getHeight() >> 1, screenWidth, screenHeight, 0, 3);
					drawSoftKeys(graphics, 5, -1);
					break;
				}
			default:
				break;
		}
		// Bits 1 and 2 together draw the pause panel over every screen except screen 7 at level 0.
		if ((flagBits & 3) == 3) {
			if (menuState != 7 || gameState != 0) {
				drawBorder(graphics, 0, 0, screenWidth, screenHeight);
				int lineCount = getLineCount(38, screenWidth - 16);
				int textHeight = (lineHeight - 4) * lineCount;
				drawWrapped(graphics, 38, 8, screenHeight / 2 - textHeight / 2, screenWidth - 16, screenHeight - 16, 0, 3);
			}
		}
	}

	public final void hideNotify() {
		if (lastModeHint != -1 && (menuState != 7 || gameState != 0)) {
			// Hiding pauses only when bit 4 is set and canRestore is true.
			if ((flagBits & 4) != 4 || !canRestore) {
				return;
			}
			// Bit 8 marks the pause as taken, so further hide calls change nothing until the flags
			// are reset.
			if ((flagBits & 1) == 1 && (flagBits & 3) != 3 && (flagBits & 8) != 8) {
				flagBits |= 8;
				if (!soundStopped) {
					soundStopped = true;
					// A repeating track keeps its remaining count minus one. Otherwise the count
					// drops to 0 and currentTrack is forgotten.
					if (looping) {
						if (playsLeft != 0) {
							playsLeft--;
						}
					} else {
						playsLeft = 0;
					}
					if (playsLeft == 0) {
						currentTrack2 = -1;
					}
					closePlayer();
				}
				flagBits = 3;
				// Ends as 11 (bits 1, 2 and 8). Bits 1 and 2 together make paint draw the pause
				// panel.
				flagBits = 11;
				// Saving only when the current map is not the pause map keeps defaultKeyMasks from
				// ever holding pauseKeyMap.
				if (activeKeyMasks != pauseKeyMap) {
					defaultKeyMasks = activeKeyMasks;
					setKeyMasks(pauseKeyMap);
				}
			}
		}
	}

	/**
	 * Clears every bit, but only when bit 1 is set. Other bits on their own are left as they are.
	 */
	public static void shutdown() {
		if ((flagBits & 1) == 1) {
			flagBits = 0;
		}
	}

	private static void startLoading() {
		loadingMode = 1;
		reloadFont();
		if (animation == null) {
			(animation = Animation.create(7)).resetFrame(0);
			animation.resume();
		}
		lastTickTime = System.currentTimeMillis();
		loadingText = "...";
		if (loadingLabelWidth == -1) {
			loadingLabelWidth = getTextWidth(29);
		}
		loadingText = ".";
		new Thread(tickLoop).start();
		// Wait until the loader thread reports that it is running
		while (!tickLoop.running) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {} catch (Exception e) {}
		}
	}

	private static void stopLoading() {
		TickLoop task;
		if ((task = tickLoop).running) {
			task.stopped = true;
			task.running = false;
			// Blocks until the loader thread clears stopped, checking every 250 ms.
			while (task.stopped) {
				try {
					Thread.sleep(250L);
				} catch (InterruptedException e) {} catch (Exception e) {}
			}
		}
		if (animation != null) {
			animation.release();
			animation = null;
		}
		dotTimer = 0L;
		loadingLabelWidth = -1;
		loadingText = "";
		updateFrameTime();
		loadingMode = 0;
	}

	public static void tick() {
		long elapsed = System.currentTimeMillis() - lastTickTime;
		animation.update(elapsed);
		lastTickTime = System.currentTimeMillis();
		// Advances a fixed 200 per tick, not by elapsed time, so a dot is added every third tick.
		// The text cycles ".", "..", "..." and then back to ".".
		if ((dotTimer += 200L) > 500L) {
			dotTimer = 0L;
			if ((loadingText = loadingText + ".").indexOf("....") != -1) {
				loadingText = ".";
			}
		}
		System.gc();
		instance.repaint();
		instance.serviceRepaints();
	}

	private static boolean advanceSplash(long dtMs) {
		splashElapsed += dtMs;
		for (int i = 0; i < frameKeyCount; i++) {
			if ((frameKeys[i] & 0x4000000) > 0) {
				quitGame();
			}
		}
		// splashIndex -1 makes the first image load at once. After that, each image stays for 2000
		// ms of accumulated time.
		if (splashElapsed >= 2000L || splashIndex == -1) {
			splashElapsed = 0L;
			splashIndex++;
			splashImage = null;
			// The background takes the first palette colour. If any read fails, including when the
			// image has no palette, it takes whatever colour was built so far, starting from 0.
			transparentPixelColor = readResourceColor("/spl" + splashIndex + ".png");
			try {
				splashImage = Image.createImage("/spl" + splashIndex + ".png");
			} catch (Exception e) {}
			updateFrameTime();
			// A missing next image ends the splash sequence, and the caller gets true.
			if (splashImage == null) {
				return true;
			}
		}
		return false;
	}

	// Integer square root; -1 for values above 2^30
	private static int integerSqrt(int value) {
		// Values above 2^30 are refused because the start bit would then be shifted past 2^30 and
		// wrap to 0, and the search loop below would never end.
		if (value > 1073741824) {
			return -1;
		}
		int bit = 4;
		int root = 0;
		// Raises bit to the smallest power of four, from 16 up, that is not below value.
		while (value > (bit <<= 2)) {}
		// Binary digit-by-digit root, rounded down. For 10: bit starts at 16, 4 is taken (value 6,
		// root 4), then 5 is taken (value 1, root 3), so the result is 3. Zero and negative input
		// give 0.
		do {
			int trial = bit + root;
			root >>= 1;
			if (trial <= value) {
				value -= trial;
				root |= bit;
			}
		} while ((bit >>= 2) > 0);
		return root;
	}

	private static int countSegments() {
		int idx = firstIndex;
		int len = 0;
		// Groups in actionCodes end with -1. This counts steps taken by nextIndex from firstIndex to
		// that marker.
		while (actionCodes[idx] != -1) {
			idx = nextIndex(idx);
			len++;
		}
		return len;
	}

	private static int nextIndex(int idx) {
		// Past the last entry this returns actionCodes.length without checking isEntryAvailable, so the
		// result must not be used as an index.
		if (idx == actionCodes.length - 1) {
			return idx + 1;
		}
		idx++;
		for (; !isEntryAvailable(actionCodes[idx]); idx++) {}
		return idx;
	}

	private static int nextWrappedIndex(int idx) {
		do {
			idx++;
			if (idx == actionCodes.length || actionCodes[idx] == -1) {
				idx = firstIndex;
			}
		} while (!isEntryAvailable(actionCodes[idx]));
		return idx;
	}

	private static int prevIndex(int idx) {
		// At 0 this returns -1, which stops the backward walk in openPreviousMenuLevel.
		if (idx == 0) {
			return idx - 1;
		}
		idx--;
		for (; !isEntryAvailable(actionCodes[idx]); idx--) {}
		return idx;
	}

	private static int prevWrappedIndex(int idx) {
		do {
			if (--idx < 0 || actionCodes[idx] == -1) {
				// Wrap to the last entry of the current group
				for (; actionCodes[idx + 1] != -1; idx++) {}
			}
		} while (!isEntryAvailable(actionCodes[idx]));
		return idx;
	}

	private static void resetSelection(boolean clearPick) {
		history = new int[actionCodes.length];
		historyTop = -1;
		gameState = -1;
		activeIndex = -1;
		if (clearPick) {
			reloadFont();
		}
	}

	/**
	 * Counts -1 markers up to and including targetIdx, which is the group level of that index.
	 */
	private static int countMarkers(int targetIdx) {
		int len = 0;
		for (int i = 0; i <= targetIdx; i++) {
			if (actionCodes[i] == -1) {
				len++;
			}
		}
		return len;
	}

	private static void openMenuLevel(int targetLevel) {
		// A level already in the history cuts the history back to that entry and restores it
		// instead of pushing a new one.
		if (historyTop >= 0) {
			for (int i = 0; i <= historyTop; i++) {
				if (countMarkers(history[i]) == targetLevel) {
					historyTop = i;
					openPreviousMenuLevel();
					return;
				}
			}
		}
		if (activeIndex != -1) {
			int nodeIdx = activeIndex;
			history[++historyTop] = nodeIdx;
		}
		gameState = 0;
		activeIndex = 0;
		firstIndex = 0;
		// Each -1 passed raises the level, and the next group begins after it. A targetLevel
		// beyond the number of groups runs off the end of the table.
		while (gameState != targetLevel) {
			if (actionCodes[activeIndex] == -1) {
				gameState++;
				firstIndex = nextIndex(activeIndex);
			}
			activeIndex = nextIndex(activeIndex);
		}
		enterScreen(STATE_LOOKUP[targetLevel]);
	}

	private static void openPreviousMenuLevel() {
		// Requires at least one history entry.
		historyTop--;
		int idx;
		gameState = countMarkers(idx = history[historyTop + 1]);
		activeIndex = idx;
		int start;
		for (start = idx; start >= 0 && actionCodes[start] != -1; start = prevIndex(start)) {}
		if (start == 0) {
			firstIndex = start;
		} else {
			firstIndex = nextIndex(start);
		}
		enterScreen(STATE_LOOKUP[gameState]);
	}

	private static boolean hasPreviousMenuLevel() {
		if (historyTop >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the count of the final read, which is what was still missing when it succeeded, or
	 * -1 on end of stream or IOException. This is the total only when the first read fills
	 * everything. A size of 0 returns 0.
	 */
	private static int readFully(InputStream in, byte[] data, int offset, int size) {
		try {
			int count;
			while ((count = in.read(data, offset, size)) < size) {
				if (count < 0) {
					return -1;
				}
				offset += count;
				size -= count;
			}
			return count;
		} catch (IOException e) {
			return -1;
		}
	}

	private static String getLabel(int type) {
		switch (type) {
			case 0:
				return "" + (stageIndex + 1);
			case 1:
				return "" + currentBorders[0];
			case 2:
				// currentBorders[1] of 4 selects text 260, and each step up selects the next text.
				return getText(260 + currentBorders[1] - 4);
			case 3:
				return loadingText;
			case 4:
				return "0.6.5";
			case 5:
			case 9:
				return getText(250);
			case 6:
				return getText(249);
			case 7:
				return "***";
			case 8:
				return getText(itemIcon);
			case 10:
			case 11:
				return getText(245);
			case 12:
				return getText(246);
			case 13:
				return getText(257);
			case 14:
				return " " + getText(258);
			case 15:
				return getText(258);
			default:
				return "";
		}
	}

	private static void applyPlayMode(Actor actor, short playMode) {
		if (actor.animation == null) {
			return;
		}
		switch (playMode) {
			case 0:
				actor.animation.resume();
				return;
			case 2:
				actor.animation.setEnded();
				actor.animation.startLoop();
				break;
			default:
				break;
		}
	}

	private static void setActorFrame(Actor actor, int action) {
		if (action == 1) {
			actor.syncSprite();
			actor.animation.resetFrame(actor.animation.getFrameIndex() + 1);
		}
	}

	/**
	 * With a path, the position must stay inside the rectangle path[0..3] (x, y, width, height),
	 * edges inclusive. Without one, x runs from 0 to mapWidth-1 and y from -1 to mapHeight-2.
	 */
	private static boolean canMoveTo(Actor actor, int xi, int yi) {
		if (actor != null && actor.path != null) {
			if (xi < actor.path[0] || xi > actor.path[0] + actor.path[2] - 1 || yi < actor.path[1]
					|| yi > actor.path[1] + actor.path[3] - 1) {
				return false;
			}
		} else if (xi < 0 || xi > mapWidth - 1 || yi < -1 || yi > mapHeight - 2) {
			return false;
		}
		short index;
		// blockIndex2 holds two shorts per cell, with rows stored bottom-up. yi -1 reads row
		// mapHeight-1 and yi mapHeight-2 reads row 0. Cells whose item flag is 1 or 2 block
		// movement.
		if ((index = blockMatrix[blockIndex2[(mapWidth << 1) * (mapHeight - yi - 2) + (xi << 1)]][0]) != -1
				&& (itemFlags[index][0] == 1 || itemFlags[index][0] == 2)) {
			return false;
		}
		return true;
	}


    /**
     * Returns -1 when the move is free, 0 when the map edge or a solid block stops it, or else the
     * 1-based slot of the actor in the way. The result goes into blocker only when isHuman, though
     * the early exit for a non-focus unit always clears it. Only types 3 and 4 are tested; other
     * types always get -1.
     */
    public static int tryMove(final Actor actor, final int diffX, final int diffY, final boolean isHuman)
    {
        if (boardActive)
        {
            if (actor.getType() == 4 && actor.getVariant() != focusIndex && !freeMovement)
            {
                actor.blocker = -1;
                return -1;
            }
            actor.blocker = -1;
            actor.blocked = false;
            if (actor.getType() == 4 || actor.getType() == 3)
            {
                final short actorBox[] = getBounds(actor);
                // The focus unit is never written into the grid, so other movers test against its
                // box directly.
                if (actor.animation.isVisible() && (actor.getType() != 4 || actor.getVariant() != focusIndex))
                {
                    final short otherBox[] = getBounds(ActorRegistry.getActor(ActorRegistry.indexLinks[focusUnitSlot - 1]));
                    if (resolveOverlap(actor, actorBox[0], actorBox[1], actorBox[2], actorBox[3], otherBox[0], otherBox[1], otherBox[2], otherBox[3],
                                       diffX, diffY, isHuman))
                    {
                        if (isHuman) actor.blocker = focusUnitSlot;
                        return focusUnitSlot;
                    }
                }
                final byte futureBox[] = tileRect((short)(actorBox[0] + diffX), (short)(actorBox[1] - diffY),
                                                  actorBox[2], actorBox[3]);
                for (byte tx = futureBox[0]; tx <= futureBox[2]; tx++)
                {
                    for (byte ty = futureBox[1]; ty <= futureBox[3]; ty++)
                    {
                        if (isOutOfBounds(actor, tx, ty))
                        {
                            if (isHuman) actor.blocker = 0;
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
                                 1 || itemFlags[blockId][0] == 2) && resolveOverlap(actor, actorBox[0],
                                         actorBox[1], actorBox[2], actorBox[3], tx * 22,
                                         (mapHeight - ty - 1) * 22 - 22, 22, 22,
                                         diffX, diffY, isHuman))
                        {
                            if (isHuman) actor.blocker = 0;
                            return 0;
                        }
                        final short occupantSlot;
                        if ((occupantSlot = blockIndex2[(mapWidth << 1) * (mapHeight - ty -
                                                   2) + ( tx << 1) + 1]) != 0 &&
                                occupantSlot != actor.index)
                        {
                            final Actor occupant = ActorRegistry.getActor
                                                    (ActorRegistry.indexLinks[occupantSlot - 1]);
                            // While freeMovement is off, the focus unit passes through other
                            // type-4 actors: blocker is cleared and the scan goes on.
                            if (actor.getType() == 4 && actor.getVariant() ==
                                    focusIndex && !freeMovement && occupant.getType() == 4 &&
                                    occupant.getVariant() != focusIndex)
                            {
                                actor.blocker = -1;
                            }
                            else if (occupant.getType() == 0 || occupant.getType() ==
                                     1 || occupant.getType() == 4 || occupant.getType() == 3)
                            {
                                // Any mover other than the focus unit stops at whatever actor
                                // holds the tile. Only the focus unit gets the finer box test.
                                if (actor.getType() != 4 || actor.getVariant() != focusIndex)
                                {
                                    if (isHuman) actor.blocker = occupantSlot;
                                    return occupantSlot;
                                }
                                final short otherBox[] = getBounds(occupant);
                                if (resolveOverlap(actor, actorBox[0], actorBox[1], actorBox[2], actorBox[3],
                                                   otherBox[0], otherBox[1], otherBox[2], otherBox[3],
                                                   diffX, diffY, isHuman))
                                {
                                    if (isHuman) actor.blocker = occupantSlot;
                                    return occupantSlot;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (isHuman)
            actor.blocker = -1;
        return -1;
    }

    /**
     * Returns null off the map or on an empty tile. No actor is passed, so path limits are
     * ignored.
     */
    private static Actor pieceAt(final byte tx, final byte ty)
    {
        Actor occupant = null;
        short occupantSlot;
        if (!isOutOfBounds(null, tx, ty) && (occupantSlot = blockIndex2[(mapWidth << 1) * (mapHeight -
                                   ty - 2) + ( tx << 1) + 1]) != 0)
        {
            occupant = ActorRegistry.getActor
                    (ActorRegistry.indexLinks[occupantSlot - 1]);
        }
        return occupant;
    }

    private static byte[] tileRect(final short px, final short py,
                                   final short width, final short height)
    {
        byte tileLeft = (byte)(px / 22);
        // Pixel y grows downward while ty grows upward, so the top tile comes from the box's lower
        // pixel edge. With mapHeight 8, a box at py 0 with height 22 gives tileTop and tileBottom
        // both 6.
        final byte tileTop = (byte)(mapHeight - (py + height - 1) / 22 - 1 - 1);
        // Integer division truncates toward zero, so px -5 first gives tile 0 and is moved here to
        // tile -1.
        if (px < 0) tileLeft--;
        final byte tileRight = (byte)((px + width - 1) / 22);
        byte tileBottom = (byte)(mapHeight - py / 22 - 1 - 1);
        // By the same truncation, py -5 first gives row 6 and is moved here to row 7.
        if (py < 0) tileBottom++;
        return new byte[] { tileLeft, tileTop, tileRight, tileBottom };
    }

    /**
     * With a path, the actor is held to a tile rectangle whose origin is path[0..1] and whose size
     * is path[2..3]. Without one, tx runs 0 to mapWidth-1 and ty runs -1 to mapHeight-2.
     */
    private static boolean isOutOfBounds(final Actor actor, final byte tx, final byte ty)
    {
        if (actor != null && actor.path != null)
        {
            if (tx < actor.path[0] || tx > actor.path[0] + actor.path[2] -
                    1 || ty < actor.path[1] || ty > actor.path[1] +
                    actor.path[3] - 1)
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
    private static boolean isBlocked(final Actor actor, final byte tx, final byte ty)
    {
        if (isOutOfBounds(null, tx, ty))
        {
            return true;
        }
        short occupantSlot;
        if ((occupantSlot = blockIndex2[(mapWidth << 1) * (mapHeight - ty - 2) +
                               ( tx << 1) + 1]) != 0 && occupantSlot != actor.index)
        {
            final Actor occupant = ActorRegistry.getActor
                            (ActorRegistry.indexLinks[occupantSlot - 1]);
            if (occupant.getType() != 4)
                return true;
        }
        if (actor.index != focusUnitSlot)
        {
            final Actor focus = ActorRegistry.getActor
                                (ActorRegistry.indexLinks[focusUnitSlot - 1]);
            if (focus.tileX == tx && focus.tileY == ty)
                return true;
        }
        return false;
    }

    /**
     * Returns true when box a, moved by diffX and diffY, would overlap box b. When isHuman is set and
     * the boxes already overlap, it pushes actor out, sets blocked and returns true without looking
     * at the move.
     */
    private static boolean resolveOverlap(final Actor actor, int aX, int aY,
                                          final int aWidth, final int aHeight, final int bX, final int bY,
                                          final int bWidth, final int bHeight, final int diffX, final int diffY,
                                          final boolean isHuman)
    {
        int ovX = 0, ovY = 0;
        if (isHuman)
        {
            int diffDeltaX = aX, diffDeltaY = aY;
            if (diffDeltaX < bX + bWidth && diffDeltaX + aWidth > bX &&
                    diffDeltaY < bY + bHeight && diffDeltaY + aHeight > bY)
            {
                // Already overlapping: push back along the axis with the smaller overlap
                actor.blocked = true;
                // Each push clears the overlap by one extra pixel. A box at x 10 with width 10
                // against one at x 15 overlaps by 5, so ovX becomes -6.
                if (diffDeltaX >= bX)
                    ovX = bX + bWidth - diffDeltaX + 1;
                else
                    ovX = -(diffDeltaX - (bX - aWidth) + 1);
                // subY is subtracted from pixel y in computeBounds, so the y push has the opposite
                // sign: a negative ovY moves the actor down the screen.
                if (diffDeltaY >= bY)
                    ovY = -(bY + bHeight - diffDeltaY + 1);
                else
                    ovY = diffDeltaY - (bY - aHeight) + 1;
                if (Math.abs(ovX) <= Math.abs(ovY))
                    ovY = 0;
                else
                    ovX = 0;
                actor.subX += ovX;
                actor.subY += ovY;
                return true;
            }
        }
        // diffY is subtracted because a positive diffY means up while pixel y grows downward.
        aX += diffX;
        aY -= diffY;
        if (aX < bX + bWidth && aX + aWidth > bX && aY < bY + bHeight && aY + aHeight > bY)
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
    public static void setTile(final short idx, final byte oldTx,
                                  final byte oldTy, final byte newTx, final byte newTy)
    {
        final Actor actor;
        if ((actor = ActorRegistry.getActor(ActorRegistry.indexLinks[idx - 1])) == null)
        {
            return;
        }
        if (actor.getType() == 0 || actor.getType() == 1)
        {
            // The box is anchored at the tile centre: newTx 2 gives px 55, and newTy 6 with
            // mapHeight 8 gives py 11.
            final short px = (short)(newTx * 22 + 11), py = (short)((mapHeight - newTy - 1) * 22 - 11);
            final short aaBox[] = computeBounds(actor, px, py,
                                                (short)(px + actor.animation.currentFrameData[0]),
                                                (short)(py + actor.animation.currentFrameData[1]));
            final byte tileBounds[] = tileRect(aaBox[0], aaBox[1], aaBox[2], aaBox[3]);
            int bufferIndex = 0;
            // pathBuffer[0] counts stored bytes, two per tile, and tx,ty pairs follow it. A 2x2
            // footprint gives 8, with the pairs at 1 to 8.
            actor.pathBuffer[0] = 0;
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
                    actor.pathBuffer[0] += 2;
                    actor.pathBuffer[bufferIndex + 1] = tx;
                    actor.pathBuffer[bufferIndex + 2] = ty;
                    bufferIndex += 2;
                }
            }
        }
        if (actor.getType() == 4 && actor.getVariant() != focusIndex || actor.getType() == 3)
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
     * Only cells that still hold actor.index are cleared, so an actor that has since taken the tile
     * keeps it. Types 3 and 4 are found by tileX and tileY, so this must run before those change.
     */
    private static void clearOccupancy(final Actor actor)
    {
        if (actor.getType() != 4 && actor.getType() != 3)
        {
            for (int bufferIndex = 0; bufferIndex < actor.pathBuffer[0]; bufferIndex += 2)
            {
                if (blockIndex2[(mapWidth << 1) * (mapHeight -
                                                   actor.pathBuffer[bufferIndex + 2] - 2) + 2 *
                                                   actor.pathBuffer[bufferIndex + 1] + 1] == actor.index)
                {
                    blockIndex2[(mapWidth << 1) * (mapHeight -
                                                   actor.pathBuffer[bufferIndex + 2] - 2) + 2 *
                                                   actor.pathBuffer[bufferIndex + 1] + 1] = 0;
                }
            }
        }
        else if (blockIndex2[(mapWidth << 1) * (mapHeight - actor.tileY -
                             2) + 2 * actor.tileX + 1] == actor.index)
        {
            blockIndex2[(mapWidth << 1) * (mapHeight -
                                           actor.tileY - 2) + 2 * actor.tileX + 1] = 0;
        }
    }

    private static short[] getBounds(final Actor actor)
    {
        return computeBounds(actor, (short) -1,
                             (short) -1, (short) -1,
                             (short) -1);
    }

    /**
     * A -1 argument means the value is derived from the actor's tile and sub-pixel offset, so a
     * real coordinate of -1 cannot be passed. Returns null for a missing actor or animation, or for
     * an unknown type.
     */
    private static short[] computeBounds(final Actor actor, short px,
                                         short py, short left, short top)
    {
        if (actor == null)
        {
            return null;
        }
        if (actor.animation == null)
        {
            return null;
        }
        final short frameBounds[] = actor.animation.getBounds();
        final short box[] = new short[4];
        if (px == -1)
        {
            px = (short)(actor.tileX * 22 + actor.subX);
        }
        if (py == -1)
        {
            py = (short)((mapHeight - actor.tileY - 1) * 22 - actor.subY);
        }
        final byte frameOffset[] = actor.animation.currentFrameData;
        if (left == -1)
        {
            left = (short)(px + frameOffset[0]);
        }
        if (top == -1)
        {
            top = (short)(py + frameOffset[1]);
        }
        short halfHeight;
        if ((halfHeight = (short)(top + frameBounds[3] - py)) < 0)
        {
            halfHeight = (short) Math.abs(halfHeight);
        }
        switch (actor.getType())
        {
        case 0:
        case 2:
            box[0] = left;
            box[1] = top;
            box[2] = frameBounds[2];
            box[3] = frameBounds[3];
            break;

        // A type 1 box is twice halfHeight tall and keeps its bottom at top+frameBounds[3]. For example,
        // top-py 6 with frameBounds[3] 10 gives halfHeight 16, height 32 and top top-22.
        case 1:
            box[0] = left;
            box[1] = (short)(top + frameBounds[3] -
                             (halfHeight << 1));
            box[2] = frameBounds[2];
            box[3] = (short)(halfHeight << 1);
            break;

        // Types 3 and 4 use a fixed 10x4 box centred on px, starting 2 pixels above py.
        case 3:
        case 4:
            box[0] = (short)(px - 5);
            box[1] = (short)(py - 2);
            box[2] = 10;
            box[3] = 4;
            break;

        default:
            return null;
        }
        return box;
    }

    public static void releaseActor(final Actor actor)
    {
        actor.syncSprite();
        actor.animation.resetFrame(actor.animation.getFrameIndex() + 1);
        actor.setActive(false);
        // Occupancy is cleared before moveTo because the clearing reads the old tileX and tileY.
        // The actor then moves one tile up.
        clearOccupancy(actor);
        actor.moveTo(actor.tileX, actor.tileY + 1);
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
        if (gameState == 12 && actionCodes[activeIndex]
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

    private static void confirmMenuEntry()
    {
        switch (gameState)
        {
        case 0:
            switch (actionCodes[activeIndex])
            {
            case 39:
                selectLanguage(lastAction, true);
                break;

            default:
                break;
            }

            return;

        case 1:
            switch (actionCodes[activeIndex])
            {
            case 34:
                setSoundEnabled(true, true);
                return;

            case 35:
                setSoundEnabled(false, true);
                break;

            default:
                break;
            }

            return;

        case 2:
            switch (actionCodes[activeIndex])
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
                    openMenuLevel(17);
                    return;
                }
                startNewGame();
                return;

            case 231:
                openMenuLevel(3);
                return;

            case 232:
                openMenuLevel(8);
                return;

            case 237:
                openMenuLevel(15);
                break;

            default:
                break;
            }

            return;

        case 3:
            switch (actionCodes[activeIndex])
            {
            case 36:
                openMenuLevel(4);
                return;

            case 39:
                openMenuLevel(6);
                break;

            default:
                break;
            }

            return;

        case 4:
            switch (actionCodes[activeIndex])
            {
            case 34:
                setSoundEnabled(true, false);
                openMenuLevel(3);
                return;

            case 35:
                setSoundEnabled(false, false);
                openMenuLevel(3);
                break;

            default:
                break;
            }

            return;

        case 5:
            switch (actionCodes[activeIndex])
            {
            case 34:
                setSoundEnabled(true, false);
                openMenuLevel(2);
                return;

            case 35:
                setSoundEnabled(false, false);
                openMenuLevel(2);
                break;

            default:
                break;
            }

            return;

        case 6:
            switch (actionCodes[activeIndex])
            {
            case 39:
                selectLanguage(lastAction, false);
                openMenuLevel(3);
                break;

            default:
                break;
            }

            return;

        case 7:
            switch (actionCodes[activeIndex])
            {
            case 39:
                selectLanguage(lastAction, false);
                openMenuLevel(2);
                break;

            default:
                break;
            }

            return;

        case 8:
            switch (actionCodes[activeIndex])
            {
            case 233:
                openMenuLevel(10);
                break;

            case 247:
                openMenuLevel(9);
                return;

            default:
                break;
            }

            return;

        case 10:
            switch (actionCodes[activeIndex])
            {
            case 235:
                openMenuLevel(12);
                break;

            default:
                break;
            }

            return;

        case 11:
            switch (actionCodes[activeIndex])
            {
            case 235:
                returnToMainMenu();
                break;

            default:
                break;
            }

            return;

        case 12:
            switch (actionCodes[activeIndex])
            {
            case 236:
                returnToMainMenu();
                break;

            default:
                break;
            }

            return;

        case 13:
            switch (actionCodes[activeIndex])
            {
            case 36:
                openMenuLevel(14);
                return;

            case 237:
                openMenuLevel(15);
                break;

            case 241:
                // Pops a stored menu state and resumes it. States 1, 9, 12, 16 and 27 replay
                // pendingAction first.
                switch (menuState = popValue())
                {
                case MENU_MAIN:
                case 9:
                case 12:
                case MENU_ANIMATING:
                case 27:
                    applyAction(pendingAction);
                    break;

                default:
                    break;
                }
                switch (menuState)
                {
                case MENU_MAIN:
                    resetBoard();
                    break;

                case 9:
                    setKeyMasks(cutsceneKeyMasks);
                    break;

                default:
                    break;
                }
                drawHeader = true;
                return;

            case 242:
                openMenuLevel(16);
                return;

            case 247:
                openMenuLevel(9);
                return;

            default:
                break;
            }

            return;

        case 14:
            switch (actionCodes[activeIndex])
            {
            case 34:
                setSoundEnabled(true, false);
                openMenuLevel(13);
                return;

            case 35:
                setSoundEnabled(false, false);
                openMenuLevel(13);
                break;

            default:
                break;
            }

            return;

        case 15:
            switch (actionCodes[activeIndex])
            {
            case 238:
            {
                initTextLabels();
                rightKeyLabel = 25;
                readHeader();
                if (altFrameCount == 0)
                {
                    state = 0;
                    sequenceDone = true;
                }
                else
                {
                    cursorIndex = 0;
                    sequenceDone = false;
                    resetSplashStep();
                    savedState = 3;
                    state = 0;
                }
                menuState = 14;
                // Setting playsLeft to 0 stops playerUpdate from restarting the track. If the player is
                // running, it is stopped instead and playsLeft keeps its value.
                if (currentTrack2 == 0x8000)
                {
                    if (musicPlayer != null &&
                            musicPlayer.getState() ==
                            Player.STARTED)
                    {
                        stopPlayer();
                        return;
                    }
                    playsLeft = 0;
                }
                break;
            }

            default:
                break;
            }

            return;

        case 16:
            switch (actionCodes[activeIndex])
            {
            case 243:
            {
                prepareLevel();
                releaseResources();
                releaseStage();
                releaseAll();
                freeSlots();
                openMenuLevel(2);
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
            switch (actionCodes[activeIndex])
            {
            case 240:
                startNewGame();
                break;

            default:
                break;
            }

            return;

        case 19:
            switch (actionCodes[activeIndex])
            {
            case 244:
            {
                // Leaving battle mode puts back the savedKeyCaptureMode key capture and savedParams masks,
                // then returns to savedMenuState.
                battleMode = false;
                setKeyCapture(savedKeyCaptureMode);
                setKeyMasks(savedParams);
                menuState = savedMenuState;
                loadDefaultFont(1, 1);
                if (menuState == MENU_MAIN)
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
    private static boolean isEntryAvailable(final int actionCode)
    {
        if (gameState == 2 &&
                actionCode == 228 && (
                    hasRetry || !hasSave))
        {
            return false;
        }
        if (gameState == 2 && actionCode ==
                26 && (hasOption ==
                       null || !
                       hasOption[0]))
        {
            return false;
        }
        if (gameState ==
                2 && actionCode == 27 &&
                (hasOption == null || !
                 hasOption[1]))
        {
            return false;
        }
        if (gameState == 2 && actionCode == 28 &&
                (hasOption == null || !
                 hasOption[2]))
        {
            return false;
        }
        if (gameState == 3 &&
                actionCode ==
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
    private static void openGameMenu()
    {
        checkPlayerState();
        pushValue(menuState);
        menuState = 7;
        resetSelection(true);
        openMenuLevel(13);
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
                for (int row = 0; row < count; row++)
                    encodedTexts[offset++] = null;

                // A value of -1 marks the slot as free, so later calls skip it.
                flagTable[index] = -1;
            }
        }
    }

    /**
     * playsLeft counts the plays still to come. At playsLeft 3, two more starts follow before it reaches 0.
     * Errors while restarting are ignored.
     */
    public final void playerUpdate(final Player player, final String event, final Object obj)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            try
            {
                if (playsLeft != 0)
                {
                    playsLeft--;
                    if (playsLeft != 0)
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

    private static void ensureDefaultFont()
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
    private static void saveSettings()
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


    private static void selectLanguage(final int language, final boolean askSound)
    {
        saving = true;
        startLoading();
        // lastModeHint is set before saveSettings so the stored record names the new language. language
        // must be a valid index into levelStarts.
        lastModeHint = language;
        currentLevel2 = levelStarts[lastModeHint];
        saveSettings();
        selectPack(lastModeHint);
        if (askSound)
        {
            openMenuLevel(1);
            historyTop = -1;
        }
        stopLoading();
        saving = false;
    }

    private static void setSoundEnabled(final boolean enabled, final boolean atStartup)
    {
        // This is true in every case except when enabled is set and checkpointSaved is already true,
        // so playback is reset unless the mode is already on.
        if (enabled != checkpointSaved ||
                !enabled && !checkpointSaved)
        {
            stopPlayback(true);
            loopAllowed = enabled;
            restartAllowed = enabled;
            // Music is not restarted in gameStates 14 and 1.
            if (gameState != 14)
                if (gameState != 1)
                {
                    selectTrack(0x8000);
                    playSound(0x8000, 1);
                }
        }
        checkpointSaved = enabled;
        saveSettings();
        if (atStartup)
        {

            prepareLevel();

            if (frameCount == 0)
            {
                state = 0;
                sequenceDone = true;
            }
            else
            {
                cursorIndex = 0;
                sequenceDone = false;
                resetSplashStep();
                savedState = 1;
                state = 0;
            }
            menuState = 13;
            historyTop = -1;
        }
    }

    private static void prepareLevel()
    {
        currentLevel2 = levelStarts[lastModeHint];
        initTextLabels();
        rightKeyLabel = 25;
        readHeader();
    }

    private static void startNewGame()
    {
        checkPlayerState();
        menuState = 33;
        dataReady = false;
    }

    private static void returnToMainMenu()
    {
        prepareLevel();
        openMenuLevel(2);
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
    private static void loadArrowImages()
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

    private static void drawSplash(Graphics g2d) {
        try {
            g2d.setClip(0, 0, screenWidth, screenHeight);
            g2d.setColor(0x000000);
            g2d.fillRect(0, 0, screenWidth, screenHeight);
            g2d.drawImage(logoImage, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {
        }
    }

    private static void drawMenuHeading(Graphics g2d, int x, int y, int width, int height) {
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
                drawImageAt(g2d, arrowImages, 0, x + 2 + width / 2 - labelWidth / 2 + labelWidth + pulseOffset, y + (height + 4 >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
            // blinking entry is hidden during the off phase
            if (actionCodes[index] == 0x1A && blinkPhase == 0) {
                return;
            }
            drawWrapped(g2d, actionCodes[index], x + 5, y, width - 5 - 5, height - 1 - 1, 0, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
        }
    }

    private static void drawUpArrow(Graphics g2d, int x, int y) {
        g2d.setClip(0, 0, screenWidth, screenHeight);

        // Images load on first use; if loading fails, nothing is drawn.
        if (arrowImages == null) {
            loadArrowImages();
        }

        if (arrowImages != null) {
            drawImageAt(g2d, arrowImages, 3, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawDownArrow(Graphics g2d, int x, int y) {
        g2d.setClip(0, 0, screenWidth, screenHeight);

        if (arrowImages == null) {
            loadArrowImages();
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
                short[] clip = new short[]{(short) (x - (buttonImages2[leftKey].getWidth() >> 1)), (short) (y - buttonImages2[leftKey].getHeight()), (short) buttonImages2[leftKey].getWidth(), (short) buttonImages2[leftKey].getHeight()};
                addClipRect(clip[0], clip[1], clip[2], clip[3]);
            }

            drawImageRegion(g2d, buttonImages2, leftKey, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        if (rightKey != -1) {
            int x = screenWidth - 5 - (buttonImages2[rightKey].getWidth() >> 1);
            int y = screenHeight - 2;

            if (boardActive) {
                short[] clip = new short[]{(short) (x - (buttonImages2[rightKey].getWidth() >> 1)), (short) (y - buttonImages2[rightKey].getHeight()), (short) buttonImages2[rightKey].getWidth(), (short) buttonImages2[rightKey].getHeight()};
                addClipRect(clip[0], clip[1], clip[2], clip[3]);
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

        if (hasPreviousMenuLevel()) {
            rightKey = 1;
        }
        drawSoftKeys(g2d, leftKey, rightKey);
    }

    private static void layoutItems(int unused) {

        int entryIndex;

        int lineCount;

        if (reverseList) {
            entryIndex = activeIndex;
        } else {
            entryIndex = firstIndex;
        }

        int usedHeight = 0;
        int k = 0;
        itemCount = 0;
        frameSpeed = 0;
        if (entryIndex > 0 && actionCodes[entryIndex - 1] != -1) {
            k = 1 + (getLineCount(actionCodes[entryIndex - 1], (((screenWidth << 2) / 5) - 5 - 5 - 5 - 5)) * (lineHeight - 4)) + 1;
        }
        // Stops at the -1 entry. A reversed list steps backward or forward depending on animIndex.
        for (; actionCodes[entryIndex] != -1; entryIndex = reverseList ? animIndex == 0 ? nextWrappedIndex(entryIndex) : prevWrappedIndex(entryIndex) : nextIndex(entryIndex)) {
            lineCount = getLineCount(actionCodes[entryIndex], (((screenWidth << 2) / 5) - 5 - 5 - 5 - 5));
            frameSpeed = 1 + (lineCount * (lineHeight - 4)) + 1;
            // Entries fill at most 3/5 of the height between the logo and the soft-key button.
            if (usedHeight + frameSpeed + 2 > 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5) {
                break;
            }
            usedHeight += frameSpeed + 2;
            itemCount++;
            if (reverseList && entryIndex > 0 && actionCodes[entryIndex - 1] != -1 && scrollingDown && (k += frameSpeed + 2) > 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5) {
                if (itemCount > 1 && lineCount == 1) {
                    usedHeight = k - lineHeight;
                }
                break;
            }
        }

        contentHeight = usedHeight - 4;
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
                drawImageAt(g2d, arrowImages, 0, x + 2 + width / 2 - labelWidth / 2 + labelWidth + pulseOffset, y + 1 + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
        } catch (Exception e) {
        }

        int textWidth = measureText(frameTable[index]);
        drawAlignedText(g2d, frameTable[index], x + width / 2 - textWidth / 2, y + 1 + height / 2, Graphics.VCENTER);
    }

    private static void clearBag() {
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
    private static void loadItemRules() {
        clearBag();
        addToBag(0x04);
        try {
            DataInputStream dis = openResource("z6");
            try {
                short itemRuleCount = dis.readShort();
                short useRuleCount = dis.readShort();
                short combineRuleCount = dis.readShort();
                // Section 0 rows are (id, event, params...) and are used by applySelection.
                // Sections 1 and 2 are (key, key, condition, ...) and are searched by findMatch.
                levelData = new short[3][1][1];
                levelData[0] = new short[itemRuleCount][1];
                levelData[1] = new short[useRuleCount][1];
                levelData[2] = new short[combineRuleCount][1];
                byte len = 0;
                for (int row = 0; row < itemRuleCount; row++) {
                    len = (byte) (dis.readByte() + 2);
                    levelData[0][row] = new short[len];
                    for (int column = 0; column < len; column++) {
                        levelData[0][row][column] = dis.readShort();
                    }
                }
                for (int row = 0; row < useRuleCount; row++) {
                    len = (byte) (dis.readByte() + 4);
                    levelData[1][row] = new short[len];
                    for (int column = 0; column < len; column++) {
                        levelData[1][row][column] = dis.readShort();
                    }
                }
                for (int row = 0; row < combineRuleCount; row++) {
                    len = (byte) (dis.readByte() + 4);
                    levelData[2][row] = new short[len];
                    for (int column = 0; column < len; column++) {
                        levelData[2][row][column] = dis.readShort();
                    }
                }
            } catch (Exception e) {
            }
            dis.close();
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

    private static void drawMenuPanel(Graphics g, int x, int y, int imageIndex, boolean expanded) {
        drawImageRegion(g, arrowImages2, 5, x, y, Graphics.TOP | Graphics.HCENTER, 1);
        if (expanded) {
            drawImageRegion(g, arrowImages2, imageIndex, x, y + (arrowImages2[5].getHeight() + (arrowImages2[0].getHeight() >> 1)), Graphics.VCENTER | Graphics.HCENTER, 0);
            // The lower tile is drawn only once itemUses[6] is at least 1.
            if (itemUses[6] >= 1) {
                drawImageRegion(g, arrowImages2, 5, x, y + (arrowImages2[5].getHeight() + (arrowImages2[0].getHeight() >> 1) + (arrowImages2[0].getHeight() >> 1)), Graphics.TOP | Graphics.HCENTER, 0);
            }
        } else {
            drawImageRegion(g, arrowImages2, imageIndex, x, y + (arrowImages2[5].getHeight() + (arrowImages2[0].getHeight() >> 1)), Graphics.VCENTER | Graphics.HCENTER, 0);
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

    private static void scrollTo(int targetSlot) {
        firstVisibleCell = 0;
        // Steps pendingSlot one slot at a time with wraparound and returns only when it equals targetSlot.
        while (true) {
            // This is the last visible slot. Visible width is screenWidth / cell width - 2, e.g.
            // 128 / 16 - 2 = 6, giving slot (firstVisibleCell + 5) % cycleLength. Needs cycleLength > 0.
            byte lastVisibleSlot = (byte) ((firstVisibleCell + (screenWidth / cellImages[0].getWidth()) - 2 - 1) % cycleLength);
            // The window scrolls forward once the cursor reaches its last visible slot, before the
            // cursor moves past it.
            if (pendingSlot == lastVisibleSlot) {
                scrollForward();
            }
            pendingSlot = wrapIndex(++pendingSlot);
            if (pendingSlot == targetSlot) {
                return;
            }
        }
    }

    /**
     * Scrolling happens only when there are more entries than visible cells.
     */
    private static void scrollForward() {
        if (cycleLength > (screenWidth / cellImages[0].getWidth()) - 2) {
            firstVisibleCell = wrapIndex(++firstVisibleCell);
        }
    }

    private static void scrollBack() {
        if (cycleLength > (screenWidth / cellImages[0].getWidth()) - 2) {
            firstVisibleCell = wrapIndex(--firstVisibleCell);
        }
    }

    /**
     * Moves the head back one entry, first moving the window back if the head sits at its left
     * edge.
     */
    private static void moveCurrentCellBack() {
        if (currentCell == firstVisibleCell) {
            scrollBack();
        }
        currentCell = wrapIndex(--currentCell);
    }

    private static void advancePendingSlot() {
        // Advances at least once and keeps going while pendingSlot lands on currentCell, so the
        // cursor never rests on the current entry.
        while (true) {
            byte lastVisibleSlot = (byte) ((firstVisibleCell + (screenWidth / cellImages[0].getWidth()) - 2 - 1) % cycleLength);
            if (pendingSlot == lastVisibleSlot) {
                scrollForward();
            }
            pendingSlot = wrapIndex(++pendingSlot);
            if (pendingSlot != currentCell) {
                return;
            }
        }
    }

    private static void selectBagItem() {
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
    private static int findMatch(int section, int x, short firstId, int y, short secondId, int z, boolean forward) {
        int match = 99;
        int matchIndex = -1;
        for (int i = 0; i < levelData[section].length; i++) {
            for (int j = 0; j < eventCount; j++) {
                int eventSlot = indexOfId(eventTable[j][0]);
                int progress = eventProgress[eventSlot];
                // Events whose entries are inactive are skipped and never supply a condition
                // value.
                if (!isActive(eventSlot)) {
                    continue;
                }
                short condValue = readShortAt(eventData[eventSlot][progress][0], 2);

                // Either of the first two columns may hold the key, so the order of firstId and secondId
                // in a row does not matter.
                boolean hasFirst = levelData[section][i][0] == firstId || levelData[section][i][1] == firstId;
                boolean hasSecond = levelData[section][i][0] == secondId || levelData[section][i][1] == secondId;
                boolean conditionMatches = levelData[section][i][2] == condValue;
                boolean anySecond = levelData[section][i][1] == -1;
                boolean anyCondition = levelData[section][i][2] == -1;

                if (match >= 0 && hasFirst && hasSecond && conditionMatches) {
                    match = 0;
                    matchIndex = i;
                } else if (match >= 1 && hasFirst && hasSecond && anyCondition) {
                    match = 1;
                    matchIndex = i;
                } else if (match >= 2 && hasFirst && anySecond && conditionMatches) {
                    match = 2;
                    matchIndex = i;
                } else if (match >= 3 && hasFirst && anySecond && anyCondition) {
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
        lineAdvanced = false;

        battleActionId = (short) key;

        setKeyMasks(menuSoftKeys);
        pushValue(menuState);

        bonusTimer = 0;

        startAnimation(animationId);

        menuState = MENU_ANIMATING;
        drawHeader = true;

        if (syncActor != -1) {
            units[key & 0xFF].syncSprite();
            // The sprite time is moved 4 ticks ahead before reset.
            int v = units[key & 0xFF].animation.getVariant();
            units[key & 0xFF].animation.resetFrame(v + 4);
            units[key & 0xFF].animation.resume();
        }
    }

    private static void startAction(int animationId) {
        startTransition(animationId, 1029, 1);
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
        for (int i = 0; i < frameKeyCount; i++) {
            int v = frameKeys[i];
            if (lastChange != v) {
                lastChange = v;
                changed = v;
            }
        }
        if (frameKeyCount == 0) {
            lastChange = 0;
        }
        frameKeyCount = 0;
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
    private static boolean addToBag(int id) {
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
     * The count drops first, so the head moves back within the entries left, before the later
     * triples shift down over the removed one.
     */
    private static boolean removeFromBag(int id) {
        int index;
        if ((index = findIndex(id, actionIds, 0)) != -1) {
            cycleLength--;
            moveCurrentCellBack();

            for (int i = index; i < actionIds.length / 3 - 1; i++) {
                System.arraycopy(actionIds, (i + 1) * 3, actionIds, i * 3, 3);
            }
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
    private static void finishSelection() {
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
        firstVisibleCell = 0;
        currentCell = 0;
        pendingSlot = -1;
        markerMode = 0;
        currentCellColumn = 0;

        markerStyle = 1;
    }

    /**
     * Draws the current screen in the layout chosen by screenLayouts[gameState].
     */
    private static void drawScreen(Graphics graphics) {
        switch (screenLayouts[gameState]) {
            case 0: {
                Graphics gfx = graphics;
                drawSplash(graphics);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                // >> binds after the subtraction, so the whole free height is halved. With height
                // 128, logo 20, buttons 10 and content 60, top is 20 + 19 = 39.
                int top = logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight() - contentHeight >> 1);
                if (reverseList) {
                    drawUpArrow(gfx, 5 + ((screenWidth >> 1) - (4 * screenWidth / 5 >> 1)) + 5 + (4 * screenWidth / 5 - 5 - 5 >> 1), top);
                }
                int labelY = top;
                Graphics labelGfx = gfx;
                if (reverseList) {
                    // Step back from the active entry to the first visible one, wrapping around
                    int listStartIndex = activeIndex;
                    for (int i = 0; i < animIndex; i++) {
                        if (--listStartIndex < 0) {
                            listStartIndex = frameTable.length - 1;
                        }
                    }
                    for (int i = 0; i < itemCount; i++) {
                        // frameSpeed holds the row height here, and rows are spaced 2 px further
                        // apart.
                        frameSpeed = lineHeight + 1 + 1;
                        // List rows are kept out of the bottom lineHeight pixels.
                        labelGfx.setClip(0, 0, screenWidth, screenHeight - lineHeight);
                        drawListItem(labelGfx, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, labelY + 2, 4 * screenWidth / 5 - 5 - 5, frameSpeed, listStartIndex);
                        listStartIndex++;
                        // frameTable must not be empty, or the modulo divides by zero.
                        listStartIndex %= frameTable.length;
                        labelY += frameSpeed + 2;
                    }
                } else {
                    for (int i = 0; i < frameTable.length; i++) {
                        frameSpeed = lineHeight + 1 + 1;
                        labelGfx.setClip(0, 0, screenWidth, screenHeight - lineHeight);
                        drawListItem(labelGfx, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, labelY + 2, 4 * screenWidth / 5 - 5 - 5, frameSpeed, i);
                        labelY += frameSpeed + 2;
                    }
                }
                if (reverseList) {
                    drawDownArrow(gfx, 5 + ((screenWidth >> 1) - (4 * screenWidth / 5 >> 1)) + 5 + (4 * screenWidth / 5 - 5 - 5 >> 1), labelY);
                }
                drawControls(gfx);
                break;
            }
            case 1: {
                frameSpeed = lineHeight - 4 + 1 + 1;
                drawSplash(graphics);
                // The height between the logo and the button strip is split into fifths. 128 - 20
                // - 10 = 98 gives 19 px each.
                drawMenuHeading(graphics, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, logoImage.getHeight() + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 - footerHeight >> 1), 4 * screenWidth / 5 - 5 - 5, (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5);
                int itemY = logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 - contentHeight >> 1) - 4;
                Graphics itemGfx = graphics;
                int itemWidth = 4 * screenWidth / 5 - 5 - 5;
                int itemIndex;
                if (reverseList) {
                    itemIndex = activeIndex;
                    for (int i = 0; i < animIndex; i++) {
                        itemIndex = prevWrappedIndex(itemIndex);
                    }
                } else {
                    itemIndex = firstIndex;
                }
                for (int i = 0; i < itemCount; i++) {
                    // The row height is the wrapped line count times the line pitch lineHeight -
                    // 4, plus 2.
                    frameSpeed = getLineCount(actionCodes[itemIndex], itemWidth - 5 - 5) * (lineHeight - 4) + 1 + 1;
                    itemGfx.setClip(0, 0, screenWidth, screenHeight - lineHeight);
                    drawItem(itemGfx, (screenWidth >> 1) - (4 * screenWidth / 5 >> 1) + 5, itemY + 2, 4 * screenWidth / 5 - 5 - 5, frameSpeed, itemIndex);
                    itemY += frameSpeed + 2;
                    // In reverse mode the index wraps, so the window can cycle past the end.
                    itemIndex = reverseList ? nextWrappedIndex(itemIndex) : nextIndex(itemIndex);
                }
                if (reverseList) {
                    int centerX = screenWidth >> 1;
                    drawUpArrow(graphics, centerX, logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1));
                    drawDownArrow(graphics, centerX, logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + 3 * (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1));
                }
                drawControls(graphics);
                break;
            }
            case 2: {
                Graphics listGfx = graphics;
                drawSplash(graphics);
                if (!battleMode) {
                    drawMenuHeading(listGfx, 2, logoImage.getHeight() + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 - footerHeight >> 1), screenWidth - 2 - 2, (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5);
                }
                int listContentTop = logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1);
                Graphics listDrawGfx = listGfx;
                listGfx.setClip(0, 0, screenWidth, screenHeight);
                // Scrolling is needed when the text area, four fifths of rowPixelHeight, would
                // reach the bottom lineHeight strip.
                if (listContentTop + 4 * rowPixelHeight / 5 > screenHeight - lineHeight) {
                    needsScroll = true;
                } else {
                    needsScroll = false;
                }
                listDrawGfx.setClip(0, 0, screenWidth, screenHeight);
                listDrawGfx.setColor(4872561);
                if (maxCursor == 0) {
                    // Computed once, with 0 meaning not yet known; enterScreen resets it to 0. It
                    // is the total lines minus the visible lines. With rowPixelHeight 75 and
                    // lineHeight 12, 60 / 8 gives 7 visible lines, so 20 total lines give 13.
                    // lineHeight must exceed 4.
                    maxCursor = totalWidth - 4 * rowPixelHeight / 5 / (lineHeight - 4);
                }
                int labelWidthForList = rowPixelWidth;
                int drawY = listContentTop + (rowPixelHeight - 4 * rowPixelHeight / 5 >> 1);
                int labelBottom = drawY + 4 * rowPixelHeight / 5;
                // A single item that fits is centred. Anything else scrolls line by line from
                // cursorPos.
                if (itemWidths.length != 1 || maxCursor > 0) {
                    int consumed = 0;
                    for (int i = 0; i < itemWidths.length; i++) {
                        int itemLen = getLineCount(itemWidths[i], rowPixelWidth);
                        int nextConsumed = consumed + itemLen;
                        int nextWithGap = nextConsumed + itemGap;
                        // Skip the lines scrolled above the cursor position
                        if (nextWithGap >= cursorPos) {
                            if (nextConsumed < cursorPos) {
                                drawY += (lineHeight - 4) * (nextWithGap - cursorPos);
                            } else {
                                int hstart = itemLen - (nextConsumed - cursorPos);
                                if (hstart < 0) {
                                    hstart = 0;
                                }
                                drawWrapped(listDrawGfx, itemWidths[i], 2, drawY, labelWidthForList, labelBottom - drawY, hstart, 3);
                                drawY += (lineHeight - 4) * (itemLen - hstart) + (lineHeight - 4) * itemGap;
                            }
                        }
                        consumed = nextWithGap;
                        // Drawing stops once the next line would cross the bottom of the text
                        // area.
                        if (drawY + (lineHeight - 4) > labelBottom) {
                            break;
                        }
                    }
                } else {
                    if (needsScroll) {
                        drawY -= lineHeight;
                    }
                    drawY += (4 * rowPixelHeight / 5 - getLineCount(itemWidths[0], rowPixelWidth) * (lineHeight - 4) >> 1);
                    drawWrapped(listDrawGfx, itemWidths[0], 2, drawY, labelWidthForList, labelBottom - drawY, cursorPos, 3);
                }
                listDrawGfx.setClip(0, 0, screenWidth, screenHeight);
                // The upper marker shows only after scrolling, and the lower one only while lines
                // remain below.
                if (cursorPos > 0) {
                    drawUpArrow(listDrawGfx, screenWidth / 2, listContentTop);
                }
                if (cursorPos < maxCursor) {
                    drawDownArrow(listDrawGfx, screenWidth / 2, listContentTop + rowPixelHeight);
                }
                drawControls(listGfx);
                break;
            }
            case 3: {
                Graphics gfx = graphics;
                int maxVisible;
                paintBoard(graphics);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                drawTileMap(gfx, gridTable, cellImages, 0, fadeOffset, true);
                Graphics g3 = gfx;
                int currentSlot = firstVisibleCell;
                // The visible cells are the cells that fit minus two arrow columns. 128 / 15 gives
                // 8, minus 2 is 6.
                int visibleCount = (cycleLength > (maxVisible = (screenWidth / cellImages[0].getWidth() - 2))) ? maxVisible : cycleLength;
                currentCellColumn = -1;
                for (int i = 0; i < visibleCount; i++) {
                    // The whole cells that fit are centred, and one cell is skipped for the left
                    // arrow; cells are placed on a fixed 15 px step. With width 128 and 15 px
                    // cells, the 8 px left over gives a margin of 4, so cell 0 sits at 19.
                    int cellX = 0 + (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) + cellImages[0].getWidth() + i * 15;
                    currentSlot = wrapIndex((byte) currentSlot);
                    if (currentSlot == currentCell) {
                        currentCellColumn = (byte) i;
                        g3.setColor(5570560);
                        g3.fillRect(cellX + 1, 19 + fadeOffset, 13, 13);
                        int flowIndex;
                        switch (markerStyle) {
                            case 0:
                                flowIndex = 4;
                                break;
                            case 1:
                                flowIndex = 1;
                                break;
                            case 2:
                                flowIndex = 0;
                                break;
                            default:
                                flowIndex = -1;
                                break;
                        }
                        int flowMode = flowIndex;
                        boolean drawBorder = true;
                        if (markerMode == MARKER_FULL) {
                            flowMode = 1;
                            drawBorder = false;
                        }
                        drawMenuPanel(g3, cellX + (cellImages[0].getWidth() >> 1), 33 + fadeOffset, flowMode, drawBorder);
                    }
                    if (currentSlot == pendingSlot) {
                        drawMenuPanel(g3, cellX + (cellImages[0].getWidth() >> 1), 33 + fadeOffset, 2, false);
                    }
                    // actionIds holds three ints per slot, and the third picks the icon, so it
                    // needs at least 3 * cycleLength entries.
                    drawImageRegion(g3, buttonImages, actionIds[currentSlot * 3 + 2], cellX + (cellImages[0].getWidth() >> 1), 25 + fadeOffset, 3, 0);
                    // The animated frame marks suggestedCell while nothing is pending, and partnerCell
                    // once a slot is pending.
                    if ((pendingSlot == -1 && currentSlot == suggestedCell) || (pendingSlot != -1 && currentSlot == partnerCell)) {
                        int frameTop = 19 + fadeOffset;
                        int animX = cellX + 1;
                        Graphics borderGfx = g3;
                        g3.setColor(0);
                        borderGfx.drawRect(animX, frameTop, 13, 13);
                        // Dots running around the cell frame
                        for (int dot = 0; dot < 13; dot++) {
                            // Only the red channel is set, 19 per dot. At most 12 * 19 = 228, so
                            // it never spills into another channel.
                            borderGfx.setColor(((dot & 0xFF) << 16) * 19);
                            borderGfx.fillRect(animX, frameTop + 13 - (animPhase + dot) % 13, 2, 2);
                            borderGfx.fillRect(animX + (animPhase + dot) % 13, frameTop, 2, 2);
                            borderGfx.fillRect(animX + 13, frameTop + (animPhase + dot) % 13, 2, 2);
                            borderGfx.fillRect(animX + 13 - (animPhase + dot) % 13, frameTop + 13, 2, 2);
                        }
                        animPhase++;
                        if (animPhase > 13) {
                            animPhase = 0;
                        }
                    }
                    currentSlot++;
                }
                if (cycleLength >= screenWidth / cellImages[0].getWidth() - 2) {
                    int firstCellX = 0 + (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) + cellImages[0].getWidth() + 1;
                    int arrowY = fadeOffset + 17 + (17 - arrowImages2[5].getHeight() >> 1);
                    // The left arrow is centred between the side margin and the first cell. With
                    // margin 4 and firstCellX 20 it lands at 12, and the right arrow is mirrored at
                    // 116.
                    int arrowLeft = (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) + (firstCellX - (screenWidth - (screenWidth / cellImages[0].getWidth()) * cellImages[0].getWidth() >> 1) >> 1);
                    int arrowRight = screenWidth - arrowLeft;
                    drawImageRegion(g3, arrowImages2, 5, arrowLeft, arrowY, 17, 5);
                    drawImageRegion(g3, arrowImages2, 5, arrowRight, arrowY, 17, 4);
                }
                int cursorIcon = 152;
                if (markerStyle == 2) {
                    cursorIcon = 153;
                }
                drawText(g3, cursorIcon, screenWidth >> 1, 10 + fadeOffset, 3);
                drawMenuPanel(gfx, 1029, -fadeOffset);
                drawSoftKeys(gfx, 5, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets up the layout state that drawScreen reads for the same layout number.
     */
    private static void enterScreen(int screen) {
        setKeyCapture(0);
        setKeyMasks(keyMasks);
        // buttonImages2 is loaded once. A failure leaves it null, yet every layout reads
        // buttonImages2[5] when drawing.
        try {
            if (buttonImages2 == null) {
                buttonImages2 = loadImageSequence((byte) 92, 8, -1L);
            }
        } catch (Exception ignored) {
        }
        switch (screen) {
            case 0: {
                loadArrowImages();
                loadLogo();
                if (screenTitles[gameState] != -1) {
                    // The footer gets one line per wrapped title line at four fifths of the width.
                    // A title of -1 gets one line.
                    footerHeight = (lineHeight - 4) * getLineCount(screenTitles[gameState], 4 * screenWidth / 5);
                } else {
                    footerHeight = lineHeight - 4;
                }
                reverseList = false;
                int labelWidth = 0;
                for (int i3 = 0; i3 < frameTable.length; i3++) {
                    int wLabel;
                    if ((wLabel = measureText(frameTable[i3])) > labelWidth) {
                        labelWidth = wLabel;
                    }
                }
                GameCanvas.labelWidth = labelWidth;
                // The first pass lays out without scrolling. If not every label fits, the layout
                // is redone with reverseList set.
                computeListLayout();
                if (itemCount < frameTable.length) {
                    reverseList = true;
                    computeListLayout();
                } else {
                    reverseList = false;
                }
                // The previous choice is restored, falling back to 0 when it is out of range.
                if ((animIndex = lastModeHint) < 0 || animIndex >= frameTable.length) {
                    animIndex = 0;
                }
                activeIndex = animIndex;
                break;
            }
            case 1: {
                isTrackMode = screenTitles[gameState] == 36;
                loadArrowImages();
                loadLogo();
                // Texts 26 to 28 take the variant texts of the chosen entry, in the text table the
                // menu draws from.
                for (int variant = 0; variant < 3 && lastModeHint != -1; variant++) {
                    if (encodedTexts == null || altCellData == null || altCellData[lastModeHint + columnCount * variant] == null)
                        break;
                    encodedTexts[variant + 26] = altCellData[lastModeHint + columnCount * variant];
                }
                if (screenTitles[gameState] != -1) {
                    footerHeight = (lineHeight - 4) * getLineCount(screenTitles[gameState], 4 * screenWidth / 5);
                } else {
                    footerHeight = lineHeight - 4;
                }
                reverseList = false;
                int maxWidth = 4 * screenWidth / 5 - 5 - 5;
                int widest = 0;
                int itemIndex = firstIndex;
                while (actionCodes[itemIndex] != -1) {
                    short textId = actionCodes[itemIndex];
                    int wrapWidth = maxWidth;
                    int widestLine = 0;
                    byte[] glyphSequence = expandText(textId);
                    short[] labelMetrics;
                    // The layout holds 4 header shorts and then a pair per line, the first of each
                    // pair being the line's end offset. A length of 10 means 3 lines.
                    int numLines = ((labelMetrics = getLineLayout(textId, wrapWidth)).length - 4) / 2;
                    int lineStart = 0;
                    int line = 0;
                    while (line < numLines) {
                        int lineEndSlot = (line << 1) + 4;
                        int lineWidth;
                        if ((lineWidth = measureRange(glyphSequence, lineStart, labelMetrics[lineEndSlot])) > widestLine) {
                            widestLine = lineWidth;
                        }
                        // The next line starts one past the previous end offset.
                        lineStart = labelMetrics[lineEndSlot] + 1;
                        line++;
                    }
                    int wLabel = widestLine;
                    // For texts 26 to 28 the width comes from the variant text, and maxWidth grows
                    // to fit it so such a label is never capped.
                    if ((actionCodes[itemIndex] == 26 || actionCodes[itemIndex] == 27 || actionCodes[itemIndex] == 28) && (wLabel = measureText(altCellData[frameTable.length * (actionCodes[itemIndex] - 26) + levelStarts[lastModeHint]])) > maxWidth) {
                        maxWidth = wLabel;
                    }
                    // The widest label is capped at maxWidth.
                    if (wLabel > widest && wLabel <= maxWidth) {
                        widest = wLabel;
                    } else if (wLabel > maxWidth) {
                        widest = maxWidth;
                    }
                    itemIndex = nextIndex(itemIndex);
                }
                labelWidth = widest;
                layoutItems(0);
                // When every segment fits, animIndex becomes the row at which activeIndex is
                // drawn, the smallest value that keeps the rows below it short of the -1
                // terminator. With entries A B C D, four rows and C active, animIndex 0 and 1
                // overshoot and 2 fits, so C sits on the third row.
                if (itemCount >= countSegments()) {
                    reverseList = false;
                    animIndex = -1;
                    boolean overshoot;
                    do {
                        animIndex++;
                        int rowIndex = activeIndex;
                        overshoot = false;
                        for (int row = 0; row < itemCount - animIndex - 1; ++row) {
                            rowIndex = nextIndex(rowIndex);
                            if (actionCodes[rowIndex] == -1) {
                                overshoot = true;
                                break;
                            }
                        }
                    } while (overshoot);
                } else {
                    animIndex = 0;
                    reverseList = true;
                    layoutItems(0);
                }
                // Track screens start on the second entry unless a checkpoint was saved.
                if (screenTitles[gameState] == 36) {
                    animIndex = checkpointSaved ? 0 : 1;
                    activeIndex = firstIndex + animIndex;
                }
                break;
            }
            case 2: {
                loadArrowImages();
                loadLogo();
                int[] textIds = new int[countSegments()];
                for (int i = 0; i < textIds.length; i++) {
                    textIds[i] = actionCodes[firstIndex + i];
                }
                if (screenTitles[gameState] != -1) {
                    footerHeight = (lineHeight - 4) * getLineCount(screenTitles[gameState], 4 * screenWidth / 5);
                } else {
                    footerHeight = lineHeight - 4;
                }
                int rowWidthPixels = screenWidth - 2 - 2;
                // This is the height from the list top, matching listContentTop in drawScreen,
                // down to the button strip.
                int rowHeightPixels = screenHeight - (logoImage.getHeight() + (screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 + ((screenHeight - logoImage.getHeight() - buttonImages2[5].getHeight()) / 5 >> 1)) - buttonImages2[5].getHeight();
                int[] itemAddresses = textIds;
                int cursorIndex = 0;
                cursorPos = cursorIndex;
                rowPixelHeight = rowHeightPixels;
                rowPixelWidth = rowWidthPixels;
                itemWidths = itemAddresses;
                maxCursor = cursorIndex;
                itemGap = 1;
                totalWidth = 0;
                // The total counts the wrapped lines of all items plus one gap between items, none
                // after the last.
                for (int i = 0; i < itemWidths.length; i++) {
                    totalWidth += getLineCount(itemWidths[i], rowPixelWidth);
                    if (itemWidths.length != 1 && i != itemWidths.length - 1) {
                        totalWidth += itemGap;
                    }
                }
                loadArrowImages();
                loadLogo();
                break;
            }
            case 3: {
                pushValue(menuState);
                setKeyCapture(0);
                markerMode = 0;
                markerStyle = 1;
                // Every y in layout 3 of drawScreen adds fadeOffset, so -34 starts the strip 34 px
                // higher.
                fadeOffset = -34;
                currentCell = 0;
                firstVisibleCell = 0;
                pendingSlot = -1;
                active = true;
                // A negative result means suggestedItemId was not found and no cell is preselected; at
                // cell 0 the cursor is already there.
                if ((suggestedCell = (byte) findIndex(suggestedItemId, actionIds, 0)) > 0) {
                    int altSlot = suggestedCell;
                    firstVisibleCell = 0;
                    // Walk to the preselected cell, scrolling whenever the right edge is reached
                    do {
                        // This is the last visible slot. With firstVisibleCell 0, 6 visible cells and
                        // cycleLength 10, it is 5. cycleLength must be nonzero.
                        byte rightEdgeIndex = (byte) ((firstVisibleCell + (screenWidth / cellImages[0].getWidth() - 2) - 1) % cycleLength);
                        if (currentCell == rightEdgeIndex) {
                            scrollForward();
                        }
                        currentCell = wrapIndex(++currentCell);
                    } while (currentCell != altSlot);
                }
                // Style 2 switches the cursor glyph to 153 and the marker flow to 0.
                if (suggestedPartnerId != -1) {
                    markerStyle = 2;
                }
                selectBagItem();
                break;
            }
            default:
                break;
        }
    }

    private static void tickScene(long deltaMs) {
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


                // Codes are processed in frameKeys order, up to frameKeyCount. Several can act in one
                // frame.
                for (int i = 0; i < frameKeyCount; i++) {
                    switch (frameKeys[i]) {
                        case 32:
                        case 69664:
                            if (isInputAllowed()) {
                                lastAction = activeIndex;
                                activeIndex = 0;
                                confirmMenuEntry();
                            }
                            break;
                        case 16384:
                            if (hasPreviousMenuLevel()) {
                                openPreviousMenuLevel();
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
                // openMenuLevel(2) runs only the first time bit 0 of cheatFlags is seen.
                if (!introDone && (cheatFlags & 1) != 0) {
                    introDone = (cheatFlags & 1) != 0;
                    openMenuLevel(2);
                }


                for (int i = 0; i < frameKeyCount; i++) {

                    switch (frameKeys[i]) {
                        case 32:
                        case 69664:
                            // Confirm does nothing in this step while state is 2.
                            if (isInputAllowed() && state != 2) {
                                confirmMenuEntry();
                            }
                            break;
                        case 16384:
                            if (hasPreviousMenuLevel()) {
                                openPreviousMenuLevel();
                            }
                            break;
                        case 4194308: {

                            scrollingDown = false;
                            int newIndex;
                            // 跳过 actionCodes 中未标记为 -1 的项
                            if ((newIndex = prevIndex(activeIndex)) < 0 || actionCodes[newIndex] == -1) {
                                do newIndex = nextIndex(newIndex);
                                while (actionCodes[newIndex] != -1);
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
                            int newIndex = nextIndex(activeIndex);
                            if (actionCodes[newIndex] == -1) {
                                int scan;
                                // Scans back to the nearest -1 link, or to index 0. Unless it
                                // stopped at 0, it steps forward once so activeIndex lands just
                                // after that link.
                                for (scan = prevIndex(newIndex); scan > 0 && actionCodes[scan] != -1; scan = prevIndex(scan)) {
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

                for (int i = 0; i < frameKeyCount; i++) {
                    switch (frameKeys[i]) {
                        case 32:
                        case 69664:
                            if (isInputAllowed()) {
                                confirmMenuEntry();
                            }
                            break;
                        case 16384:
                            if (hasPreviousMenuLevel()) {
                                openPreviousMenuLevel();
                            }
                            break;
                        default:
                            // Up and down are read by a second pass over all codes. This pass runs
                            // once per unlisted code, so each movement repeats that many times,
                            // still clamped to 0..maxCursor.
                            for (int j = 0; j < frameKeyCount; j++) {
                                switch (frameKeys[j]) {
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
                        firstVisibleCell = 0;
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
                        // When currentCellColumn is -1, the hover cell tracks the cursor cell.
                        if (currentCellColumn == -1) firstVisibleCell = currentCell;
                        pendingSlot = -1;
                        for (int i = 0; i < frameKeyCount; i++) {
                            switch (frameKeys[i]) {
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
                                            int itemId, sub;
                                            // actionIds holds three ints per cell. The first is
                                            // the action id; the second is the animation played by
                                            // the blink cycle below.
                                            itemId = actionIds[currentCell * 3];
                                            int targetKey = -1;
                                            restoreState();
                                            // targetKey stays -1 when there is no save record or when
                                            // slot 2 of the snapshot is not positive. Level 4
                                            // packs the level into the high byte: recordId 3 gives
                                            // (4 << 8) + 3 = 1027.
                                            if (targetActor != null) {
                                                if (currentLevel != 4) {
                                                    short[] pieceData;
                                                    if ((pieceData = getPieceData(targetActor)) != null && pieceData[encodeIndex(currentLevel,
                                                            (byte) 2)] > 0) {
                                                        targetKey = pieceData[encodeIndex(currentLevel, (byte) 0)];
                                                    }
                                                } else {
                                                    targetKey = (currentLevel << 8) + recordId;
                                                }
                                            }

                                            int matchSelect;
                                            if ((matchSelect = findMatch(1, 0, (short) itemId, 1, (short) targetKey, 2, false)) >= 0) {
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
                                                short count;
                                                if ((count = levelData[1][matchSelect][1]) == -1) {
                                                    addRule((byte) 6, (byte) itemId, (byte) 0);
                                                } else {
                                                    // Level 4 always records a count of 0.
                                                    if (currentLevel == 4) count = 0;
                                                    addPair((byte) currentLevel, (byte) recordId, (byte) count, (byte) 6, (byte) itemId);
                                                }
                                            }
                                            finishSelection();
                                            break;
                                        }


                                        case 2:
                                            pendingSlot = currentCell;
                                            advancePendingSlot();
                                            partnerCell = (byte) findIndex(suggestedPartnerId, actionIds, 0);
                                            // When the chosen cell is suggestedCell or the enabled cell,
                                            // the view scrolls to the other of the two. Otherwise
                                            // partnerCell is cleared to -1. findIndex's result is
                                            // truncated to a byte.
                                            if (currentCell == suggestedCell || currentCell == partnerCell) {
                                                if (partnerCell >= 0) {
                                                    if (partnerCell != currentCell) {
                                                        scrollTo(partnerCell);
                                                    } else {
                                                        if (partnerCell == currentCell) {
                                                            partnerCell = suggestedCell;
                                                            scrollTo(suggestedCell);
                                                        }
                                                    }
                                                }
                                            } else {
                                                partnerCell = -1;
                                            }
                                            markerMode = MARKER_FULL;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 262160:
                                    moveCurrentCellBack();
                                    selectBagItem();
                                    break;
                                case 1048640: {
                                    // The limit is the last cell before the visible strip must
                                    // scroll: firstVisibleCell + screenWidth / cellWidth - 3, wrapped by
                                    // cycleLength. With 128 / 16 and firstVisibleCell 0, it is 5.
                                    // cycleLength must be nonzero here, or % throws
                                    // ArithmeticException.
                                    byte limit = (byte) ((firstVisibleCell + screenWidth / cellImages[0].getWidth() - 2 - 1) % cycleLength);
                                    if (currentCell == limit) scrollForward();
                                    currentCell = wrapIndex((byte) (currentCell + 1));
                                    selectBagItem();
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
                    case MARKER_FULL:  // 选择组合目标
                        for (int i = 0; i < frameKeyCount; i++) {
                            // In this mode drawStatusBar ends up reflecting the last code handled,
                            // because any unlisted code clears it.
                            drawStatusBar = true;
                            switch (frameKeys[i]) {
                                case 16384:
                                    markerMode = 1;
                                    pendingSlot = -1;
                                    break;
                                case 69664: {
                                    // pendingSlot is valid here only because mode 3 is entered
                                    // from style 2, which sets it to currentCell.
                                    int aidx = actionIds[currentCell * 3], otherItemId = actionIds[pendingSlot * 3];
                                    int matchRule;
                                    matchRule = findMatch(2, 0, (short) aidx, 1, (short) otherItemId, 2, false);
                                    restoreState();
                                    if (matchRule >= 0) {
                                        short[] answer = new short[levelData[2][matchRule].length - 4];
                                        for (int j = 4; j < levelData[2][matchRule].length; j++) {
                                            answer[j - 4] = levelData[2][matchRule][j];
                                        }
                                        runEvent(levelData[2][matchRule][3], answer);
                                        addPair((byte) 6, (byte) aidx, (byte) 0, (byte) 6, (byte) otherItemId);
                                    }
                                    if (matchRule < 0) {
                                        startAction(184);
                                    }
                                    finishSelection();
                                    break;
                                }
                                case 262160:
                                    // Steps pendingSlot backwards with wrap, skipping currentCell
                                    // so the two slots never coincide. Leaving firstVisibleCell scrolls
                                    // the strip back. This needs at least two cells, or the loop
                                    // never exits.
                                    do {
                                        if (pendingSlot == firstVisibleCell) scrollBack();
                                    } while ((pendingSlot = wrapIndex(--pendingSlot)) == currentCell);
                                    selectBagItem();
                                    break;
                                case 1048640:
                                    advancePendingSlot();
                                    selectBagItem();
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
                            typewriterRunning = true;
                        } else {
                            int val;
                            if (markerMode != MARKER_FULL) {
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
                itemIcon = getItemIcon(iconIndex);
                dialogText = 150;
                break;
            case 1:
                itemIcon = getItemIcon(iconIndex);
                dialogText = 151;
                break;
            case 4:
                // 低字节为图标代码，高字节为文本偏移
                int keyIcon = keyEventCodes[keyIndex] & 0xFF;
                itemIcon = getItemIcon(findIndex(keyIcon, iconTable, 0));
                dialogText = 150 + ((keyEventCodes[keyIndex] >> 8) & 0xFF);
                break;
            default:
                break;
        }

        int needLines = getLineCount(dialogText, dialogWidth);
        // Rows are capped at what fits in the dialog height. With lineHeight 13 that is 41 / 9 = 4
        // rows.
        if (needLines > dialogHeight / (lineHeight - 4)) {
            dialogRows = dialogHeight / (lineHeight - 4);
            dialogAnchor = 0;
        } else {
            dialogRows = getLineCount(dialogText, dialogWidth);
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

    private static int getItemIcon(int index) {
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
        setKeyCapture(GC_INPUT);
        setKeyMasks(flagMasks2);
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

    private static Image[] loadImageSequence(byte packId, int count, long loadFlags) {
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
        return loadImages(packId, null, ids, specs, loadFlags);
    }

    private static Image[] buildFrames(byte packId, byte[] frames, byte[] transforms) {
        if (frames != null && transforms != null) {
            int length = frames.length;
            if (transforms.length != frames.length) {
                return null;
            }
            short[] ids = new short[length];
            short[][] specs = new short[length][4];
            for (int i = 0; i < length; i++) {
                ids[i] = (short) i;
                specs[i][0] = frames[i];
                specs[i][1] = transforms[i];
                specs[i][2] = -1;
                specs[i][3] = -1;
            }
            loadingAssets = true;
            Image[] images = loadImages(packId, null, ids, specs, -1L);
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
                        tileMarginX = -((screenWidth / 16 + 1 << 4) - screenWidth) / 2;
                    } else {
                        tileMarginX = 0;
                    }
                    int activeCount = 0;
                    // Sized for every slot, then trimmed below to the active ones found.
                    headerValues = new int[eventCount];
                    for (int i = 0; i < eventCount; i++) {
                        byte id = eventTable[i][0];
                        int index = indexOfId(id);
                        boolean eventActive = isActive(index);
                        int frame = eventProgress[index];
                        if (eventActive) {
                            // Reads the second short of the frame's 4-byte header, filled in by
                            // loadResources.
                            short data = readShortAt(eventData[index][frame][0], 2);
                            headerValues[activeCount++] = data;
                        }
                    }
                    int[] trimmed = new int[activeCount];
                    System.arraycopy(headerValues, 0, trimmed, 0, trimmed.length);
                    headerValues = trimmed;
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
                removeFromBag(args[0]);
                removeFromBag(args[1]);
                addToBag(args[2]);
                if (args.length >= 4) {
                    startAction(args[3]);
                }
                queueMessage((short) 1, args[0]);
                queueMessage((short) 1, args[1]);
                queueMessage((short) 0, args[2]);
                break;
            case 4:
                removeFromBag(args[0]);
                addToBag(args[1]);
                if (args.length >= 3) {
                    startAction(args[2]);
                }
                queueMessage((short) 1, args[0]);
                queueMessage((short) 0, args[1]);
                break;
            case 5:
                addToBag(args[0]);
                if (args.length >= 2) {
                    startAction(args[1]);
                }
                queueMessage((short) 0, args[0]);
                break;
            case 6:
                removeFromBag(args[0]);
                addToBag(args[1]);
                if (args.length >= 3) {
                    startAction(args[2]);
                }
                queueMessage((short) 1, args[0]);
                queueMessage((short) 0, args[1]);
                break;
            case 7:
                removeFromBag(args[0]);
                addToBag(args[1]);
                addToBag(args[2]);
                if (args.length >= 4) {
                    startAction(args[3]);
                }
                queueMessage((short) 1, args[0]);
                queueMessage((short) 0, args[1]);
                queueMessage((short) 0, args[2]);
                break;
            case 8:
                addToBag(args[0]);
                if (args.length >= 2) {
                    startAction(args[1]);
                }
                queueMessage((short) 0, args[0]);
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
        cutsceneId = -1;
        dialogScriptIndex = -1;
        dialogLine = -1;
        battleActionId = -1;
        dialogActive = false;
        slotIndex = 0;
        needsRefresh = true;
        clearLevelState();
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
                int stepCount = ds.readUnsignedByte();
                int borderLeft = ds.readUnsignedByte();
                int borderTop = ds.readUnsignedByte();
                data[i] = new byte[stepCount][][];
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
                int id = ds.readUnsignedByte();
                mapBytes[(i << 1)] = (byte) i;
                mapBytes[(i << 1) + 1] = (byte) id;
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
    private static void advanceState(long deltaMs) {
        if (currentTrack == 6) {
            for (int i = 0; i < 3; i++) {
                // Timers gain elapsed time only while waiting in track 6. Time spent running
                // scripts or on other screens isn't counted.
                if (timerActive[i]) {
                    timerClock[i] += deltaMs;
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
                            currentMap = stageData[stageIndex][stepIndex][0][0];
                            menuState = 10;
                            busy = false;
                            initSpriteSlots();
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                // Record 0 is written in a fixed order: 87 code words, then 14
                                // stat values (404 bytes together), then stateBytes, then
                                // saveState. Reading it back must keep that order. hasSave is only
                                // set when every write succeeds.
                                for (int u = 0; u < objectStates.length; u++) {
                                    dataOutputStream.writeInt(objectStates[u]);
                                }
                                for (int u = 0; u < groupCodes.length; u++) {
                                    dataOutputStream.writeInt(groupCodes[u]);
                                }
                                for (int u = 0; u < stateBytes.length; u++) {
                                    dataOutputStream.writeByte(stateBytes[u]);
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
                                        if (cutsceneId != instance) {
                                            cutsceneId = instance;
                                            cutsceneIndex = findCutsceneIndex(cutsceneId);
                                            currentBlocks = cutscenes[cutsceneIndex];
                                            blockIndex = 0;
                                            blockCount = currentBlocks.length;
                                            commandDone = new boolean[commandCount = (blockCommands = cutscenes[cutsceneIndex][blockIndex]).length];
                                            restartCounts = new int[10];
                                            bonusTimer = 0;
                                            keyMasksBeforeCutscene = activeKeyMasks;
                                            setKeyMasks(cutsceneKeyMasks);
                                            cameraTarget = units[focusIndex];
                                            menuState = 9;
                                            // A new instance switches to the flag key masks and
                                            // menu 9, and keeps the previous masks in
                                            // keyMasksBeforeCutscene. The command stays unfinished until
                                            // skipCommand is set. That clears cutsceneId, so the same
                                            // instance can start again later.
                                            drawHeader = true;
                                        }
                                        // skipCommand is consumed here, so it finishes only one
                                        // waiting command.
                                        if (skipCommand) {
                                            skipCommand = false;
                                            cutsceneId = -1;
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
                                        if (addToBag(b & 0xff)) {
                                            queueMessage((short) 0, b);
                                            showScreen(GC_GAMEPLAY, -1);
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
                                            params[0] = 3;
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
                                        if (removeFromBag(id)) {
                                            queueMessage((short) 1, id);
                                            showScreen(GC_GAMEPLAY, -1);
                                        }
                                        commandFinished = true;
                                        break;
                                    }
                                case 8:
                                    {
                                        short scene = scriptBytes[scriptPos + 2];
                                        byte posX = scriptBytes[scriptPos + 3];
                                        byte posY = scriptBytes[scriptPos + 4];
                                        // Changing scene sets menu 10 and leaves the command
                                        // unfinished. On the next pass the scene matches and the
                                        // unit is placed.
                                        if (scene != currentMap) {
                                            currentMap = (byte) scene;
                                            menuState = 10;
                                            commandFinished = false;
                                        } else {
                                            units[focusIndex].moveTo(posX, posY);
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
                                                timerClock[timerId] = 0;
                                                timerActive[timerId] = true;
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
                            // for conditions (6), 1 resets the rules without advancing the event
                            // (9), 2 advances the event (7) and 3 runs the next slot's script (8).
                            switch (nextState) {
                                case 0:
                                    currentTrack = 6;
                                    break;
                                case 1:
                                    currentTrack = 9;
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
                    rules = new byte[15];
                    pairs = new byte[5][6];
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
                        if (currentMap != data[0]) {
                            currentMap = data[0];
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
            if (menuState != MENU_MAIN) {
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

    private static Actor findSprite(short packed, short stateValue) {
        int group = (packed >> 8) & 0xff;
        int id = packed & 0xff;
        selectTable((byte) group);
        if (activePieces != null) {
            for (int i = 0; i < activePieces.length; i++) {
                if (activePieces[i] != null && activePieces[i].getVariant() == id) {
                    // With stateValue 0 or no state column chosen, the first piece of the variant wins.
                    // Otherwise the piece's state value must match as well.
                    if (stateValue != 0 && activeState != -1) {
                        if (activeData != null && activeData[i][activeState] == stateValue) {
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
	
	/**
	 * The low byte of packed picks the unit variant and the high byte the table group. Returns
	 * true once a unit matching variant and id is found, even when nothing changes, or for ids
	 * 13..99; false otherwise.
	 */
	private static boolean applyAction(short packed, short id, byte actionType, short value){
		int slot = packed & 0xff;
		int group = packed >> 8 & 0xff;
		selectTable((byte)group);
		byte column = (byte)encodeIndex(group, actionType);
		byte[] buffer = { 0, 0, 0, 0 };
		if(activePieces != null && column != -1){
			for(int k = 0; k < activePieces.length; k++){
				if(activePieces[k] != null){
					if(activePieces[k].getVariant() == slot){
						if(activeData[k][activeState] == id){
							Actor actor = activePieces[k];
							// An actionType 1 change is applied only when the unit has no animation or it
							// is not playing; otherwise the call still returns true with the
							// stored value unchanged.
							if(actionType != 1 || actor.animation == null || actor.animation != null && !actor.animation.isPlaying()){
								// Writing the same value again is a no-op, so a repeated command
								// does not replay the animation or move the unit.
								if(activeData[k][column] != value){
									activeData[k][column] = value;
									short i = value;
									byte b = actionType;
									Actor actor2 = actor;
									switch(b){
									case 1:
										if(i == 1){
											actor2.setActive( true );
											if( actor2.animation != null ) actor2.animation.setSpeed( 100 );
											applyPlayMode( actor2, (short)2 );
										}
										else if(i == 0){
											actor2.syncSprite();
											actor2.setActive( false );
											// The animation is set to its last frame before the
											// shift is reversed, and occupancy is cleared before
											// the unit moves one tile along y.
											if( actor2.animation != null ){
												actor2.animation.resetFrame( actor2.animation.getFrameCount() - 1 );
												actor2.animation.setSpeed( -100 );
											}
											clearOccupancy( actor2 );
											actor2.moveTo( actor2.tileX, actor2.tileY + 1 );
											applyPlayMode( actor2, (short)2 );
										}
										break;
									default:
										break;
									}
								}
							}
							return true;
						}
					}
				}
			}
		}
		// other commands: update one bit field of the packed state word
		int objectIndex;
		if(id > 0xc && id < 100){
			short i = value;
			byte b = actionType;
			// Ids start at 13, so id 13 maps to objectStates[0].
			objectIndex = id - 13;
			switch(b){
			case 1:
				// Mode 1 sets flag bit 31 and a 5-bit value in bits 26..30, keeping the other
				// fields. Mode 2 sets flag bit 25 and a 3-bit value in bits 22..24, e.g. value 5
				// gives 101 there. Mode 3 sets flag bit 21 and a 13-bit value in bits 8..20. Bits
				// 0..7 are always kept.
				objectStates[objectIndex] = -2147483648 | (i & 0x1f) << 26 | (objectStates[objectIndex] >> 25 & 0x1 & 0x1) << 25 | (objectStates[objectIndex] >> 22 & 0x7 & 0x7) << 22 | (objectStates[objectIndex] >> 21 & 0x1 & 0x1) << 21 | (objectStates[objectIndex] >> 8 & 0x1fff & 0x1fff) << 8 | (objectStates[objectIndex] >> 7 & 0x1 & 0x1) << 7 | objectStates[objectIndex] & 0x7f & 0x7f;
				break;
			case 2:
				objectStates[objectIndex] = (objectStates[objectIndex] >> 31 & 0x1 & 0x1) << 31 | (objectStates[objectIndex] >> 26 & 0x1f & 0x1f) << 26 | 0x2000000 | (i & 0x7) << 22 | (objectStates[objectIndex] >> 21 & 0x1 & 0x1) << 21 | (objectStates[objectIndex] >> 8 & 0x1fff & 0x1fff) << 8 | (objectStates[objectIndex] >> 7 & 0x1 & 0x1) << 7 | objectStates[objectIndex] & 0x7f & 0x7f;
				break;
			case 3:
				objectStates[objectIndex] = (objectStates[objectIndex] >> 31 & 0x1 & 0x1) << 31 | (objectStates[objectIndex] >> 26 & 0x1f & 0x1f) << 26 | (objectStates[objectIndex] >> 25 & 0x1 & 0x1) << 25 | (objectStates[objectIndex] >> 22 & 0x7 & 0x7) << 22 | 0x200000 | (i & 0x1fff) << 8 | (objectStates[objectIndex] >> 7 & 0x1 & 0x1) << 7 | objectStates[objectIndex] & 0x7f & 0x7f;
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * focusIndex must point at an existing actor with an animation; its starting value is -1.
	 */
	private static void resetCurrentUnit(){
		dialogOpen = true;
		units[focusIndex].syncSprite();
		units[focusIndex].speedX = 0;
		units[focusIndex].speedY = 0;
		int t = units[focusIndex].animation.getVariant();
		units[focusIndex].animation.resetFrame(t);
		units[focusIndex].animation.stop();
	}
	
	private static void clearRows(byte[][] bytes){
		if(bytes != null){
			for(int i = 0; i < bytes.length; i++){
				bytes[i] = null;
			}
		}
	}
	
	/**
	 * Nested arrays are cleared before their owners are dropped, and then the collector is
	 * requested. Object and auxiliary states start again at zero.
	 */
	private static void releaseStage(){
		if(stageBorders != null){
			for(int i = 0; i < stageBorders.length; i++){
				stageBorders[i] = null;
			}
			stageBorders = null;
		}
		if(stageData != null){
			for(int i = 0; i < stageData.length; i++){
				for(int j = 0; j < stageData[i].length; j++){
					clearRows(stageData[i][j]);
				}
				stageData[i] = null;
			}
			stageData = null;
		}
		if(eventData != null){
			for(int i = 0; i < eventData.length; i++){
				for(int j = 0; j < eventData[i].length; j++){
					clearRows(eventData[i][j]);
				}
				eventData[i] = null;
			}
			eventData = null;
		}
		rules = null;
		mapBytes = null;
		eventProgress = null;
		eventEnabled = null;
		scriptBytes = null;
		scriptCode = null;
		headerLoaded = false;
		dataLoaded = false;
		currentTrack = -1;
		if(cutscenes != null){
			for(int i = 0; i < cutscenes.length; i++){
				if(cutscenes[i] != null){
					for(int j = 0; j < cutscenes[i].length; j++){
						if(cutscenes[i][j] != null){
							for(int k = 0; k < cutscenes[i][j].length; k++){
								cutscenes[i][j][k] = null;
							}
							cutscenes[i][j] = null;
						}
					}
					cutscenes[i] = null;
				}
			}
			cutscenes = null;
		}
		cutsceneIds = null;
		if(dialogScripts != null){
			for(int i = 0; i < dialogScripts.length; i++){
				if(dialogScripts[i] != null){
					for(int j = 0; j < dialogScripts[i].length; j++){
						dialogScripts[i][j] = null;
					}
					dialogScripts[i] = null;
				}
			}
			dialogScripts = null;
		}
		dialogIds = null;
		if(layerData != null){
			for(int i = 0; i < layerData.length; i++){
				layerData[i] = null;
			}
			layerData = null;
		}
		if(layerTable != null){
			for(int i = 0; i < layerTable.length; i++){
				if(layerTable[i] != null){
					for(int j = 0; j < layerTable[i].length; j++){
						layerTable[i][j] = null;
					}
					layerTable[i] = null;
				}
			}
			layerTable = null;
		}
		if(layerRows != null){
			for(int i = 0; i < layerRows.length; i++){
				layerRows[i] = null;
			}
			layerRows = null;
		}
		currentCommand = null;
		commandDone = null;
		cachedPieces = null;
		restartCounts = null;
		cameraTarget = null;
		imagesLoaded = false;
		paintReady = false;
		objectStates = new int[87];
		groupCodes = new int[14];
		if(shapeTable != null){
			for(int i = 0; i < shapeTable.length; i++){
				if(shapeTable[i] != null){
					for(int k = 0; k < shapeTable[i].length; k++){
						shapeTable[i][k] = null;
					}
				}
			}
		}
		shapeTable = null;
		primitiveIds = null;
		System.gc();
	}
	
	private static byte[] readByteArray(DataInputStream dis) throws IOException{
		// The length prefix is one unsigned byte, so 0..255 bytes; 0 yields an empty array.
		int len = dis.readUnsignedByte();
		Object obj = new byte[len];
		for(int i = 0; i < len; i++){
			byte r = (byte)dis.readUnsignedByte();
			( (byte[])obj )[i] = r;
		}
		return (byte[])obj;
	}
	
	private static void writeShort(byte[] cmdData, int offset, int value){
		cmdData[offset] = (byte) ( value >> 8 );
		cmdData[offset + 1] = (byte) value;
	}
	
	private static short readShortAt(byte[] cmdData, int offset){
		// Big-endian and sign-extended, e.g. bytes 0xFF 0xFE give -2.
		return (short) ( ( cmdData[offset] & 0xff ) << 8 | ( cmdData[offset + 1] & 0xff ) );
	}
	
	// mode 0 needs every condition to hold, mode 1 any of them
	private static boolean checkConditions(int conditionSet){
	    boolean conditionMet = false;
		boolean satisfied;
		if(conditionSet == 0)
			satisfied = true;
		else
			satisfied = false;
		if(conditionSet == 0)
			scriptCode = eventData[eventIndex][eventProgress[eventIndex]][4];
		else if(conditionSet == 1)
			scriptCode = eventData[eventIndex][eventProgress[eventIndex]][5];
		int index = 0;
		
		byte conditionCount = scriptCode[index];
		
		
		index++;
        
		for(byte n = 0; n < conditionCount; n++){
			// Byte 0 holds the condition count. One byte is skipped before every condition type,
			// so the first type sits at index 2.
			byte type = scriptCode[++index];
			index++;
			// A type with no case reads no payload and keeps the previous result in conditionMet, which then
			// shifts how later conditions are read.
			switch(type){
			case 0x00:{
				short seconds = readShortAt( scriptCode, index );
				index += 2;
				byte timerId = scriptCode[index];
				index++;
				// Target time is the stored seconds in ms plus the slot's end time, e.g. 3 s with
				// slotEndTimes 2000 gives 5000. Once reached, the timer stops and its end time
				// returns to 0.
				timerTargetTime = seconds * 1000 + slotEndTimes[timerId];
				
				conditionMet = false;
				if(timerClock[timerId] >= timerTargetTime){
					stopTimer( timerId );
					conditionMet = true;
				}
			}
				break;
			case 0x01:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				conditionMet = hasRule( (byte)6, (byte)w, (byte)0 );
			}
				break;
			case 0x02:{
				short w2 = readShortAt( scriptCode, index );
				index += 2;
				short n7 = readShortAt( scriptCode, index );
				index += 2;
				byte code = (byte)( w2 >> 8 );
				byte n8 = (byte)w2;
				byte n9 = (byte)n7;
				conditionMet = hasRule( code, n8, n9 );
			}
				break;
			case 0x03:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				byte code = (byte)( w >> 8 );
				byte v = (byte)w;
				conditionMet = hasRule( code, v, (byte)0 );
			}
				break;
			// unit inside area check
			case 0x04:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				byte startX = scriptCode[index];
				index++;
				byte startY = scriptCode[index];
				index++;
				byte team = scriptCode[index];
				index++;
				byte width = scriptCode[index];
				index++;
				byte height = scriptCode[index];
				index++;
				// A width or height of -1 counts as one tile.
				if(width == -1){
					width = 1;
				}
				if(height == -1){
					height = 1;
				}
				int unit = w & 0xff;
				// A missing unit counts as satisfying the check.
				if(units[unit] == null){
					conditionMet = true;
				}
				else{
					// pixel positions, 22 pixels per tile
					int px = units[unit].tileX * 22 + units[unit].subX;
					int py = ( mapHeight - units[unit].tileY - 1 ) * 22 - units[unit].subY;
					// Bounds are inset from the tile edges, e.g. startX 2 and width 1 give 51..58
					// in x.
					int left = startX * 22 + 7;
					int right = ( startX + width - 1 ) * 22 + 14;
					int top = ( mapHeight - startY - 1 ) * 22 - 14;
					int bottom = ( mapHeight - ( startY - height + 1 ) - 1 ) * 22 - 7;
					// Only the active team can satisfy the area check.
					conditionMet = currentMap == team && px >= left && px <= right && py >= top && py <= bottom;
				}
			}
				break;
			case 0x05:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				conditionMet = findIndex( w, primitiveIds, 0 ) != -1;
			}
				break;
			case 0x06:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				short n12 = readShortAt( scriptCode, index );
				index += 2;
				short n13 = readShortAt( scriptCode, index );
				index += 2;
				short group = (short)( w >> 8 & 0xff );
				short n15 = (short)( w & 0xff );
				conditionMet = hasPair( group, n15, n12, (short)6, n13 );
			}
				break;
			case 0x09:{
				short w = readShortAt( scriptCode, index );
				index += 2;
				short otherItemId = readShortAt( scriptCode, index );
				index += 2;
				conditionMet = hasPair( (short)6, w, (short)0, (short)6, otherItemId );
			}
				break;
			default:
				break;
			}
			// In mode 0 every condition is still read even after one fails. Mode 1 returns on the
			// first success.
			if(conditionSet == 0)
				satisfied = satisfied && conditionMet;
			else{
				if(conditionMet)return true;
				satisfied = satisfied || conditionMet;
			}
			// satisfied can only be true here in mode 0, so uses are counted only for all-of checks.
			if(satisfied){
				itemUses[type]++;
			}
		}
		return satisfied;
	}
	

	
	private static boolean hasRule(byte group, byte id, byte value){
		if(findRule( group, id, value )){
			return true;
		}
		return false;
	}
	
	private static boolean findRule(byte group, byte id, byte value){
		for(int i = 0; i < ruleCount; i++){
			if(rules[i * 3] == group && rules[i * 3 + 1] == id && rules[i * 3 + 2] == value){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pairs match in either stored order; the other side is always compared with 6, otherId and 0.
	 */
	private static boolean hasPair(short group, short id, short value, short otherGroup, short otherId){
		for(int i = 0; i < pairCount; i++){
			if(pairs[i][0] == group && pairs[i][1] == id && pairs[i][2] == value && pairs[i][3] == 6 && pairs[i][4] == otherId && pairs[i][5] == 0){
				return true;
			}
			if(pairs[i][0] == 6 && pairs[i][1] == otherId && pairs[i][2] == 0 && pairs[i][3] == group && pairs[i][4] == id && pairs[i][5] == value){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each rule takes 3 bytes, and duplicates are not added. The table grows by 15 bytes, room for
	 * 5 more rules.
	 */
	private static void addRule(byte group, byte id, byte value){
		if(!findRule( group, id, value )){
			if(ruleCount >= rules.length / 3){
				byte[] grown = new byte[rules.length + 15];
				System.arraycopy( rules, 0, grown, 0, rules.length );
				rules = grown;
			}
			rules[ruleCount * 3] = group;
			rules[ruleCount * 3 + 1] = id;
			rules[ruleCount * 3 + 2] = value;
			ruleCount++;
		}
	}
	
	/**
	 * A pair already stored in either order is skipped. Beyond 5 pairs, new pairs are dropped.
	 */
	private static void addPair(byte group, byte id, byte value, byte otherGroup, byte otherId){
		for(int i = 0; i < pairCount; i++){
			if(pairs[i][0] == group && pairs[i][1] == id && pairs[i][2] == value){
				if(pairs[i][3] == 6 && pairs[i][4] == otherId && pairs[i][5] == 0){
					return;
				}
			}
			else if(pairs[i][3] == group && pairs[i][4] == id && pairs[i][5] == value){
				if(pairs[i][0] == 6 && pairs[i][1] == otherId && pairs[i][2] == 0){
					return;
				}
			}
		}
		if(pairCount < 5){
			pairs[pairCount][0] = group;
			pairs[pairCount][1] = id;
			pairs[pairCount][2] = value;
			pairs[pairCount][3] = 6;
			pairs[pairCount][4] = otherId;
			pairs[pairCount][5] = 0;
			pairCount++;
		}
	}
	
	private static void stopTimer(byte index){
		if(timerActive[index]){
			timerActive[index] = false;
			slotEndTimes[index] = 0L;
		}
	}
	
	/**
	 * Unused rule slots hold -1 in all three bytes. This must run before rules are used after
	 * releaseStage, which sets rules to null.
	 */
	private static void resetRules(){
		rules = new byte[15];
		for(int i = 0; i < 5; i++){
			rules[i * 3] = -1;
			rules[i * 3 + 1] = -1;
			rules[i * 3 + 2] = -1;
		}
		ruleCount = 0;
		for(int i = 0; i < 5; i++){
			pairs[i][0] = -1;
			pairs[i][1] = 0;
			pairs[i][2] = 0;
			pairs[i][3] = -1;
			pairs[i][4] = 0;
			pairs[i][5] = 0;
		}
		pairCount = 0;
	}
	
	private static void loadCutscenes(){
		DataInputStream dis = null;
		try{
			int entries;
			// Layout: a skipped short, an entry count, then per entry a skipped short, a short id
			// kept only as its low byte, and a group count. Each group has a record count, and
			// each record a length byte that counts itself.
			dis = openResource( "z3" );
			dis.readShort();
			entries = dis.readUnsignedByte();
			cutscenes = new byte[entries][][][];
			cutsceneIds = new byte[entries];
			for(int entry = 0; entry < entries; entry++){
				int groupCount;
				dis.readShort();
				short id = dis.readShort();
				groupCount = dis.readUnsignedByte();
				cutscenes[entry] = new byte[groupCount][][];
				cutsceneIds[entry] = (byte)id;
				for(int group = 0; group < groupCount; group++){
					int recordCount;
					recordCount = dis.readUnsignedByte();
					cutscenes[entry][group] = new byte[recordCount][];
					for(int record = 0; record < recordCount; record++){
						int length;
						length = dis.readUnsignedByte();
						cutscenes[entry][group][record] = new byte[length - 1];
						readFully( dis, cutscenes[entry][group][record], 0, length - 1 );
						// In records whose first byte is 1, byte 3 is lowered by one on load.
						if(cutscenes[entry][group][record][0] == 1){
							cutscenes[entry][group][record][3]--;
						}
					}
				}
			}
			dis.close();
			return;
		}
		catch(Exception ex){
			return;
		}
	}
	
	private static void loadDialogScripts(){
		DataInputStream dis = null;
		try{
			int entries;
			// Same layout as the rule table, but the entry header starts with one skipped byte
			// instead of a short.
			dis = openResource( "z4" );
			dis.readShort();
			entries = dis.readUnsignedByte();
			dialogScripts = new byte[entries][][];
			dialogIds = new byte[entries];
			for(int entry = 0; entry < entries; entry++){
				int recordCount;
				dis.readUnsignedByte();
				short id = dis.readShort();
				recordCount = dis.readUnsignedByte();
				dialogIds[entry] = (byte)id;
				dialogScripts[entry] = new byte[recordCount][];
				for(int record = 0; record < recordCount; record++){
					int length;
					length = dis.readUnsignedByte();
					dialogScripts[entry][record] = new byte[length - 1];
					readFully( dis, dialogScripts[entry][record], 0, length - 1 );
				}
			}
			dis.close();
			return;
		}
		catch(Exception ex2){
			return;
		}
	}
	
	private static int findCutsceneIndex(int id){
		for(int i = 0; i < cutsceneIds.length; i++){
			if(cutsceneIds[i] == id){
				return i;
			}
		}
		return -1;
	}
	
	private static int findDialogIndex(int id){
		for(int i = 0; i < dialogIds.length; i++){
			if(dialogIds[i] == id){
				return i;
			}
		}
		return -1;
	}
	
	private static int indexOfActor(short id, Actor[] pieces){
		if(pieces != null){
			for(int i = 0; i < pieces.length; i++){
				// Unit ids combine type and variant, e.g. type 2 and variant 5 give 0x205.
				if(pieces[i] != null && ( pieces[i].getType() << 8 ) + pieces[i].getVariant() == id){
					return i;
				}
			}
		}
		return -1;
	}

    private static boolean moveUnit(byte unit, byte targetX, byte targetY, byte speed, byte animId) {
        try {
            byte type;
            if ((type = (byte) cachedPieces[unit].getType()) == 3 || type == 4) {
                byte boosted = speed;
                byte ty = targetY;
                byte tx = targetX;
                byte id = unit;
                Actor actor;
                cellToPixel((actor = cachedPieces[id]).tileX, actor.tileY, actor.subX, actor.subY);
                cellToPixel(tx, ty, (byte) 11, (byte) 11);
                boolean blocked = alignSprite(actor, tx, ty);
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
                    // indexes both detourTiles and routeStates, so those arrays must cover every
                    // such value.
                    byte kindCopy = kind;
                    if (kind != -1) {
                        byte tyb = ty;
                        byte txb = tx;
                        byte slot = kindCopy;
                        Actor actor2 = actor;
                        int handled;
                        // A unit with a pending move steps around the block. It stores the best
                        // free neighbour in detourTiles[slot], sets script state 7 and heads there
                        // first. Returning early skips the direction and animation update below.
                        if (actor.blocker > -1) {
                            // pick the free neighbouring tile closest to the target
                            byte[][] stateCache1 = detourTiles;
                            byte tyc = tyb;
                            byte txc = txb;
                            Actor actor3 = actor2;
                            byte[] best = null;
                            int bestDist = -1;
                            int count = 0;
                            for (int ox = actor3.tileX - 1; ox <= actor3.tileX + 1; ox++) {
                                for (int oy = actor3.tileY - 1; oy <= actor3.tileY + 1; oy++) {
                                    if ((ox != actor3.tileX || oy != actor3.tileY) && canMoveTo(actor3, ox, oy)
                                            && !isBlocked(actor3, (byte) ox, (byte) oy) && tryMove(actor3, (byte) (3 * (ox - actor3.tileX)),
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
                            if (detourTiles[slot] != null) {
                                routeStates[slot][0] = 7;
                                computeVelocity(actor2, detourTiles[slot][0], detourTiles[slot][1], false);
                                setSpriteFrame(actor2, 2, (byte) getDirection(actor2));
                            }
                            handled = 1;
                        } else {
                            // State 7 means the unit is heading to a detour tile. Once it is
                            // aligned there, state 4 clears the detour and aims at the real target
                            // again. A unit that has stopped short is re-aimed at the detour.
                            if (routeStates[slot][0] == 7) {
                                if (alignSprite(actor2, detourTiles[slot][0], detourTiles[slot][1])) {
                                    routeStates[slot][0] = 4;
                                    detourTiles[slot] = null;
                                    computeVelocity(actor2, txb, tyb, true);
                                    setSpriteFrame(actor2, 2, (byte) getDirection(actor2));
                                } else if (actor2.speedX == 0 && actor2.speedY == 0) {
                                    computeVelocity(actor2, detourTiles[slot][0], detourTiles[slot][1], false);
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
                    setUnitAnimation(id, animId, 1);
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
                computeVelocity(actor, tx, ty, true);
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
            // Diagonal moves scale both components by fadeTable[22] / 1000 instead of using the
            // full 25.
            if (dirX != 0 && dirY != 0) {
                int speedA = 45;
                actor.speedX = (short) (25 * fadeTable[speedA - 23] / 1000);
                int speedB = 45;
                actor.speedY = (short) (-25 * fadeTable[speedB - 23] / 1000);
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
                restartCounts[unit] = 0;
            }
            // restartCounts counts restarts while playback is stopped. A second stop after one
            // restart means the one-shot has ended, so the method reports true and clears the
            // count.
            if (restartCounts[unit] >= 1) {
                restartCounts[unit] = 0;
                return true;
            }
            cachedPieces[unit].syncSprite();
            cachedPieces[unit].animation.resetFrame(anim + variant);
            cachedPieces[unit].animation.startLoop();
            restartCounts[unit]++;
        }
        return false;
    }

    private static boolean panViewToTile(byte x, byte y, long elapsed) {
        byte targetSubX = 0;
        byte targetSubY = 0;
        if (cameraTarget != null) {
            targetSubX = cameraTarget.subX;
            targetSubY = cameraTarget.subY;
        }
        int x2 = x * 22 + targetSubX - (screenWidth >> 1);
        int y2 = (mapHeight - y - 1) * 22 - targetSubY - (screenHeight >> 1);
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
        if (cachedPieces[unit].facing != direction) {
            cachedPieces[unit].setFacing(direction);
        }
        return true;
    }

    // Six vertical strips open (mode 1) or close (mode 0) one after another, 100 ms apart.
    private static boolean animateWipe(byte mode, long elapsed) {
        isWiping = true;
        // Strip width is rounded up so that six strips cover the screen. For example, 128 / 6
        // gives 21 with remainder 2, so 22 is used.
        wipeStripWidth = screenWidth / 6;
        if (screenWidth % 6 > 0) {
            wipeStripWidth++;
        }
        wipeHeight = screenHeight;
        wipeTime += elapsed;
        for (int index = 0; index < 6; index++) {
            // The clip uses the strip's previous width, so the area being uncovered is repainted.
            addClipRect(index * wipeStripWidth, 0, wipeWidths[index], wipeHeight);
            // Each strip starts 100 ms after the previous one and takes 600 ms, so a full wipe
            // lasts 1100 ms.
            if (wipeTime > index * 100) {
                wipeDelays[index] = wipeTime - index * 100;
                if (mode != 0) {
                    wipeWidths[index] = wipeStripWidth - (int) (wipeStripWidth * wipeDelays[index] / 600L);
                    if (wipeWidths[index] < 0) {
                        wipeWidths[index] = 0;
                    }
                    continue;
                } else {
                    wipeWidths[index] = (int) (wipeStripWidth * wipeDelays[index] / 600L);
                    if (wipeWidths[index] <= wipeStripWidth) {
                        continue;
                    }
                }
            } else if (mode == 0) {
                wipeWidths[index] = 0;
                continue;
            }
            // When opening, strips that have not started stay fully covered. When closing, a width
            // that overshoots is capped at wipeStripWidth.
            wipeWidths[index] = wipeStripWidth;
        }
        // Strip 5 starts last, so its width decides completion. The widths are not reset, leaving
        // the screen fully black after a close and clear after an open.
        if (wipeWidths[5] >= wipeStripWidth && mode == 0 || wipeWidths[5] <= 0 && mode == 1) {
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
            // but the page turn undoes the advance.
            bonusTimer += (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
            int extra = 0;
            if (battleActionId != 1029) {
                extra = menuItemsLeft[0].length * 15;
            }
            // The width must match lineWidth in drawMenuPanel, or the slot offsets would refer to
            // a different wrapping.
            short[] slots = getLineLayout(typewriterText, screenWidth - menuItemsLeft[0].length * 15 + extra - 2 * (4 + difficulty2));
            if (bonusTimer < getLineCount(typewriterText, screenWidth - menuItemsLeft[0].length * 15 + extra - 2 * (4 + difficulty2)) && slots[(bonusTimer << 1) + 2] < expandText(typewriterText).length) {
                // Typing paused at the end of a page: the advance stays and the next page types
                // out. Still typing: the typed-out position jumps to the end of the current page.
                if (!typewriterRunning) {
                    typewriterRunning = true;
                    return;
                }
                // Index 2 * bonusTimer + 2 equals 4 + 2 * (bonusTimer - 1), the last character of
                // the line just before the advanced page.
                animFrame = slots[(bonusTimer << 1) + 2];
                bonusTimer -= (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
                elapsedUnits = 0L;
                typewriterRunning = false;
                return;
            }
            // No further page exists, so the whole text is revealed at once.
            animFrame = slots[slots.length - 2];
            bonusTimer -= (menuItemsLeft.length * 17 - 5 - 11) / (lineHeight - 4);
            elapsedUnits = 0L;
            typewriterRunning = false;
            return;
        } else {
            lineAdvanced = true;
            return;
        }
    }

    private static void drawPopup(Graphics graphics, int index) {
        int target = index;
        // -1 means the current command.
        if (index == -1) {
            target = battleActionId;
        }
        drawMenuPanel(graphics, target, 0);
        if (arrowImages2 == null) {
            arrowImages2 = loadImageSequence((byte) 95, 6, -1L);
        }
    }

    private static void drawMenuPanel(Graphics graphics, int kind, int yOffset) {
        int left = 0 + menuItemsLeft[0].length * 15;
        int top = screenHeight - menuItemsLeft.length * 17 + yOffset;
        int startX = left;
        Graphics graphics1 = graphics;
        if (menuItemsBoth != null) {
            graphics1.setClip(0, 0, screenWidth, screenHeight);
            drawTileMap(graphics1, menuItemsBoth, cellImages, startX, top, false);
        }
        int bottom = screenHeight - menuItemsLeft.length * 17 + yOffset;
        int kindCopy = kind;
        int bottomCopy = bottom;
        Graphics graphics2 = graphics;
        int[][] menuItems;
        if (kindCopy == 1029) {
            menuItems = menuItemsLeft;
        } else {
            menuItems = menuItemsRight;
        }
        if (menuItems != null) {
            drawTileMap(graphics2, menuItems, cellImages, 0, bottomCopy, false);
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
        int scrollIndex = bonusCopy;
        int span = lineSpan;
        int lineWidthCopy = lineWidth;
        int itemYCopy = itemY;
        int itemXCopy = itemX;
        Graphics graphics3 = graphics;
        byte[] textBytes = expandText(typewriterText);
        short[] slots;
        // Entries from index 4 on hold the last character offset of each wrapped line, two shorts
        // per line.
        int slotCount = ((slots = getLineLayout(typewriterText, lineWidthCopy)).length - 4) / 2;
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
                    typewriterRunning = false;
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

    private static void drawOverlay(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < 6; index++) {
            graphics.setColor(0);
            graphics.fillRect(index * wipeStripWidth, 0, wipeWidths[index], wipeHeight);
        }
    }

    private static void loadStepAreas() {
        DataInputStream stream = null;
        try {
            // The header holds five shorts, of which only the first three section counts are used.
            // Any read failure stops loading and leaves the caches partly filled.
            short count = (stream = openResource("z5")).readShort();
            short count1 = stream.readShort();
            short count2 = stream.readShort();
            stream.readShort();
            stream.readShort();
            byte last = 0;
            if (count > 0) {
                unitStepOffsets = new short[420];
                short pos = 0;
                short total = stream.readShort();
                unitStepAreas = new byte[total];
                for (int entry = 0; entry < count; entry++) {
                    short start = pos;
                    pos += stream.readByte() - 2;
                    // Keys are a * 30 + (b - 1) into 420 slots, so a must stay below 14.
                    short key = (short) (stream.readByte() * 30 + (stream.readByte() - 1));
                    // The start is stored plus one, so that 0 can mean no entry.
                    unitStepOffsets[key] = (short) (start + 1);
                    unitStepAreas[start] = (byte) (pos - start - 1);
                    for (int offset = start; offset < pos; offset++) {
                        unitStepAreas[offset] = stream.readByte();
                    }
                }
            }
            if (count1 > 0) {
                byte limit = 0;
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
                mapAreaOffsets = new byte[82];
                areaRects = new byte[count2 << 2];
                byte limit = 0;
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
                        mapAreaOffsets[readByte << 1] = (byte) (running - 1);
                        mapAreaOffsets[(readByte << 1) + 1] = limit;
                    }
                    for (int offset = running; offset < running + step; offset++) {
                        areaRects[offset] = stream.readByte();
                    }
                    running += step;
                }
            }
            stream.close();
        } catch (Exception ex) { try { stream.close(); } catch (Exception ex2) {} }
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
        short row = actor.dataRow;
        int index;
        // Returns -1 when the lookup fails, no table is loaded, or the index lies past the actor's
        // row.
        if ((index = encodeIndex(actor.getType(), (byte) value)) == -1) {
            return -1;
        }
        selectTable((byte) actor.getType());
        if (activeData == null || index >= activeData[row].length) {
            return -1;
        }
        return activeData[row][index];
    }

   // Maps a table kind and a state value to an index; -1 when there is no mapping
   private static int encodeIndex(int kind, byte state) {
      // Kinds 0 and 1 map states 0 to 5 to themselves, and kinds 5 and 6 reorder; kind 6 state 13
      // gives 0. Kind 4 and any unlisted state give -1.
      int index = -1;
      switch (kind) {
         case 0:
            switch (state) {
               case 0:
                  index = 0;
                  break;
               case 1:
                  index = 1;
                  break;
               case 2:
                  index = 2;
                  break;
               case 3:
                  index = 3;
                  break;
               case 4:
                  index = 4;
                  break;
               case 5:
                  index = 5;
                  break;
               default:
                  break;
            }
            break;
         case 1:
            switch (state) {
               case 0:
                  index = 0;
                  break;
               case 1:
                  index = 1;
                  break;
               case 2:
                  index = 2;
                  break;
               case 3:
                  index = 3;
                  break;
               case 4:
                  index = 4;
                  break;
               case 5:
                  index = 5;
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (state) {
               case 0:
                  index = 0;
                  break;
               case 2:
                  index = 1;
                  break;
               case 3:
                  index = 2;
                  break;
               default:
                  break;
            }
            break;
         case 3:
            switch (state) {
               case 0:
                  index = 0;
                  break;
               case 8:
                  index = 1;
                  break;
               default:
                  break;
            }
            break;
         case 5:
            switch (state) {
               case 0:
                  index = 0;
                  break;
               case 2:
                  index = 6;
                  break;
               case 7:
                  index = 2;
                  break;
               case 9:
                  index = 1;
                  break;
               case 10:
                  index = 3;
                  break;
               case 11:
                  index = 4;
                  break;
               default:
                  break;
            }
            break;
         case 6:
            switch (state) {
               case 0:
                  index = 1;
                  break;
               case 2:
                  index = 2;
                  break;
               case 4:
                  index = 3;
                  break;
               case 13:
                  index = 0;
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      return index;
   }

   /**
    * Finds the data row paired with actor by identity in the table for its type. Returns null when
    * the type has no table or the actor is not in it. Replaces activePieces, activeData and
    * activeState as a side effect.
    */
   private static short[] getPieceData(Actor actor) {
      int type = actor.getType();
      int start = 0;
      selectTable((byte)type);
      if (activePieces != null) {
         for (int i = 0; i < activePieces.length; ++i) {
            if (activePieces[i] == actor) {
               return activeData[i];
            }
         }
      }

      return null;
   }

   private static void selectTable(byte type) {
      // Any type other than 0 to 6 leaves both tables null and activeState -1.
      activePieces = null;
      activeData = null;
      activeState = -1;
      switch (type) {
         case 0:
            activePieces = actorsType0;
            activeData = actorData0;
            activeState = 0;
            break;
         case 1:
            activePieces = actorsType1;
            activeData = actorData1;
            activeState = 0;
            break;
         case 2:
            activePieces = actorsType2;
            activeData = actorData2;
            activeState = 0;
            break;
         case 3:
            activePieces = actorsType3;
            activeData = actorData3;
            activeState = 0;
            break;
         case 4:
            // Type 4 keeps activeState at -1, unlike the other tables.
            activePieces = units;
            activeData = actorData4;
            activeState = -1;
            break;
         case 5:
            activePieces = actorsType5;
            activeData = actorData5;
            activeState = 0;
            break;
         case 6:
            activePieces = actorsType6;
            activeData = actorData6;
            activeState = 1;
            break;
         default:
            break;
      }

   }

   private static void loadProgress() {
      scrollTimeLeft = -2L;
      // Static initialisation copied screenWidth and screenHeight while they were still 0, so the
      // content and inner sizes are set again here before anything is drawn.
      contentX = screenWidth;
      contentY = screenHeight;
      innerX = screenWidth;
      innerY = screenHeight;

      // Any failure while loading is swallowed. Whatever was read before it stays, and the rest is
      // skipped.
      try {
         DataInputStream stream = openResource("o");
         Actor.loadData(stream);

         for (int i = 0; i < 14; ++i) {
            short[] sprite;
            // Only a non-negative first value from each of the 14 decoded sprites overwrites
            // column 3 of its frameParams row.
            if ((sprite = decodeSprite(i, true)) != null && sprite[0] >= 0) {
               Actor.frameParams[Actor.groupOffsets[4] + i][3] = sprite[0];
            }
         }
         stream.close();
      } catch (Exception e) {
      }

   }

   private static void resetBoard() {
      setKeyCapture(GC_INPUT);
      setKeyMasks(flagMasks2);
   }

   /** Keeps the map's entry for the resume after a menu and starts the map's music. */
   private static void startLevel(byte map) {
      pendingAction = map;
      applyAction(map);
   }

   private static void applyAction(int actionIndex) {
      // Playback is stopped first, so an action whose entry is not 0 or 1 leaves the sound off.
      stopPlayback(false);
      switch (actionTable[actionIndex]) {
         case 0:
            selectTrack(32769);
            playSound(32769, -1);
            break;
         case 1:
            selectTrack(32770);
            playSound(32770, -1);
            break;
         default:
            break;
      }

   }

   private static void releaseResources() {
      // Playback stops before the caches and Actor data are dropped. The collection request comes
      // last, after every reference is cleared.
      stopPlayback(false);
      firstRun = true;
      byteArrK = null;
      unitStepOffsets = null;
      unitStepAreas = null;
      cacheB = null;
      cacheC = null;
      mapAreaOffsets = null;
      areaRects = null;
      clearLevelState();
      Actor.unloadData();
      graphics = null;
      bufferImage = null;
      bufferWidth = 0;
      bufferHeight = 0;
      cachedPieces = null;
      System.gc();
   }

   private static void paintBoard(Graphics g) {
      if (boardActive) {
         fullRedrawPending = true;
         applyPendingScroll();
         addClipRect(0, 0, screenWidth, screenHeight);
         drawHeader = false;

         // Restore every dirty rectangle from the back buffer
         for (int i = 0; i < clipCount; ++i) {
            short[] rect = clipRects[i];
            int left = rect[0] + offsetX;
            int top = rect[1] + offsetY;
            short width = rect[2];
            short height = rect[3];
            short x = rect[0];
            short y = rect[1];

            // The active list is built from the used flags only while it is null, and is reused
            // otherwise. removed is sized to that count only when it is still null.
            if (ActorRegistry.active == null) {
               ActorRegistry.active = new Actor[ActorRegistry.maxIndex + 1];
               ActorRegistry.activeCount = 0;

               for (int j = 0; j <= ActorRegistry.maxIndex; ++j) {
                  if (ActorRegistry.used[j]) {
                     ActorRegistry.active[ActorRegistry.activeCount] = ActorRegistry.actors[j];
                     ActorRegistry.activeCount++;
                  }
               }

               if (ActorRegistry.removed == null) {
                  ActorRegistry.removed = new Actor[ActorRegistry.activeCount];
                  ActorRegistry.removedCount = 0;
               }
            }

            ActorRegistry.collideAll(x, y, width, height, -1, -1);

            for (int j = 0; j < ActorRegistry.removedCount; ++j) {
               short[] bounds;
               ActorRegistry.collideAll((bounds = ActorRegistry.removed[j].animation.getBounds())[0], bounds[1], bounds[2], bounds[3], -1, -1);
            }

            g.setClip(0 + rect[0], 0 + rect[1], width, height);
            int right = left + width;
            // Anchor 20 is TOP | LEFT.
            g.drawImage(bufferImage, bufferDrawX, bufferDrawY, 20);
            // With a scroll offset the back buffer is treated as wrapping. A rectangle that runs
            // past its right or bottom edge is also drawn from the wrapped copies. Past both
            // edges, the corner copy is drawn as well.
            if (offsetX != 0 || offsetY != 0) {
               if (right > bufferWidth) {
                  g.drawImage(bufferImage, innerX, bufferDrawY, 20);
               }

               if (top + height > bufferHeight) {
                  g.drawImage(bufferImage, bufferDrawX, innerY, 20);
                  if (right > bufferWidth) {
                     g.drawImage(bufferImage, innerX, innerY, 20);
                  }
               }
            }
         }

         // The dirty list is emptied only after every rectangle has been restored. Rectangles
         // added later by the label and marker are kept for the next frame.
         clipCount = 0;
         clipFull = false;
         // Actors are clipped to the content size set in loadProgress.
         g.setClip(0, 0, contentX, contentY);

         for (int i = 0; i <= ActorRegistry.maxIndex; ++i) {
            if (ActorRegistry.used[i]) {
               int tileLeft = ActorRegistry.actors[i].tileX * 22 + cameraOffsetX;
               // Map rows count up from the bottom, so the row is flipped and subY is subtracted.
               // With mapHeight 10 and tileY 0 the tile top is 9 * 22 = 198 plus cameraOffsetY.
               int tileTop = (mapHeight - 1 - ActorRegistry.actors[i].tileY) * 22 + cameraOffsetY;
               int drawX = tileLeft + ActorRegistry.actors[i].subX;
               int drawY = tileTop - ActorRegistry.actors[i].subY;
               ActorRegistry.actors[i].paint(g, drawX, drawY);
            }
         }

         if (focusUnitSlot == 1) {
            if (currentLevel == 4 && actionState == 0) {
               // Label above the selected unit, kept inside the screen horizontally
               int textId = 10 + recordId;
               int unit = recordId;
               int textWidth = getTextWidth(textId) + 1;
               short[] bounds = units[unit].animation.getBounds();
               // The label is centred over the sprite: half the variant width minus half the text
               // width. It sits one line height above the sprite top.
               int labelX = units[unit].tileX * 22 + units[unit].subX + cameraOffsetX + units[unit].animation.currentFrameData[0] + (bounds[2] >> 1) - (textWidth >> 1);
               int labelY = (mapHeight - units[unit].tileY - 1) * 22 - units[unit].subY + cameraOffsetY + units[unit].animation.currentFrameData[1] - lineHeight;
               // The label is drawn only while its centre lies within the screen width and the
               // unit is on screen. It is then clamped: with screenWidth 128 and textWidth 41, an
               // x of -5 becomes 0 and an x of 100 becomes 87.
               if (labelX + (textWidth >> 1) >= 0 && labelX + (textWidth >> 1) <= screenWidth && units[unit].animation.isVisible()) {
                  if (labelX < 0) {
                     labelX = 0;
                  } else if (labelX + textWidth > screenWidth) {
                     labelX = screenWidth - textWidth;
                  }

                  g.setClip(labelX, labelY, textWidth, lineHeight);
                  drawWrapped(g, textId, labelX, labelY, textWidth, lineHeight, 0, 20);
                  // Recording the label area lets the next frame restore the background under it.
                  addClipRect(labelX, labelY, textWidth, lineHeight);
               }
            }
         }

         if (focusUnitSlot == 1) {
            short[] bounds;
            // focusIndex must be a valid units index whenever targetActor is non-null; its initial
            // -1 would fail here.
            if (targetActor != null && (bounds = units[focusIndex].animation.getBounds()) != null) {
               // Bobbing marker above the focused unit
               int centerX = bounds[0] + (bounds[2] >> 1);
               int markerTop = bounds[1] - buttonImages2[2].getHeight();
               int markerY;
               // The marker bobs on animFrame2 >> 8. Phases 0 to 5 give offsets 0 to 5, and phases
               // 6 to 10 give 4 down to 0; phase 7 gives 3.
               if (animFrame2 >> 8 <= 5) {
                  markerY = markerTop + (animFrame2 >> 8);
               } else {
                  markerY = markerTop + (10 - (animFrame2 >> 8));
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               drawPackedTile(g, buttonImages2, 32, centerX, markerY, 3);
               drawPackedTile(g, frameImages, 80, centerX, markerY - 1, 3);
               g.setColor(255);
               short[] dirty;
               (dirty = new short[4])[0] = (short)(centerX - (buttonImages2[2].getWidth() >> 1));
               dirty[1] = (short)(markerY - (buttonImages2[2].getHeight() >> 1));
               dirty[2] = (short)buttonImages2[2].getWidth();
               dirty[3] = (short)buttonImages2[2].getHeight();
               addClipRect(dirty[0], dirty[1], dirty[2], dirty[3]);
            }
         }
      }
   }

    /**
     * Advances one frame by deltaMs milliseconds and does nothing while no board is active. Input,
     * targeting and warps run only in menu state 1; the active animation and scrolling advance in
     * any state.
     */
    private static void updateGame(long deltaMs) {
        if (boardActive) {
            if (menuState == MENU_MAIN) {
                long elapsed = deltaMs;
                stillTime += elapsed;
                if (currentTrack == 6) {
                    if (dialogOpen) {
                        dialogOpen = false;
                    }

                    // Starting from the current variant keeps the facing when no direction key is
                    // held.
                    playerFacing = units[focusIndex].animation.getVariant();
                    short moveX = 0;
                    short moveY = 0;
                    int speed = 10;

                    // Direction comes from the first held key
                    for (int i = 0; i < frameKeyCount; i++) {
                        int key = frameKeys[i];
                        switch (frameKeys[i]) {
                            case 262160:
                                playerFacing = 1;
                                moveX--;
                                moveY = 0;
                                break;
                            case 1048640:
                                playerFacing = 0;
                                moveX++;
                                moveY = 0;
                                break;
                            case 4194308:
                                playerFacing = 2;
                                moveX = 0;
                                moveY--;
                                break;
                            case 16777472:
                                playerFacing = 3;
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
                                if (menuState == MENU_MAIN) {
                                    battleMode = true;
                                    resetSelection(true);
                                    // The current state and its parameters are saved so state 7
                                    // can return to them.
                                    savedKeyCaptureMode = keyCaptureMode;
                                    savedParams = activeKeyMasks;
                                    savedMenuState = menuState;
                                    openMenuLevel(19);
                                    menuState = 7;
                                }
                                break;
                            case 4096:
                                resetSelection(false);
                                openMenuLevel(18);
                                menuState = 11;
                                break;
                            case 16384:
                                openGameMenu();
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
                                        addToBag(pickupItemId);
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
                                        stateBytes[flag << 2] = 2;
                                        showScreen(0, pickupItemId);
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
                                            startTransition(effectId, (currentLevel << 8) + recordId, 1);
                                        }

                                        addRule((byte) currentLevel, (byte) recordId, (byte) 0);
                                        break;
                                    }
                                    case 3: {
                                        short[] pieceData = getPieceData(targetActor);
                                        int direction = 1;
                                        if (applyTileEffect(units[focusIndex], targetActor)) {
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
                                                        startTransition(effect, 1029, direction);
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
                                                        startTransition(effect, 1029, direction);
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

                        if (setSpriteFrame(units[focusIndex], moveState, playerFacing)) {
                            if (moveX != 0 && moveY != 0) {
                                units[focusIndex].speedX =
                                        (short) ((short) (25 * fadeTable[22] / 1000) * speed / 10);
                                units[focusIndex].speedY =
                                        (short) ((short) (-25 * fadeTable[22] / 1000) * speed / 10);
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
                        openGameMenu();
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
                    currentMap = (byte) actorData5[zone][1];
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
                targetActor = null;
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
                                    && units[i].animation.isVisible()) {
                                recordId = units[i].getVariant();
                                currentLevel = units[i].getType();
                                targetActor = units[i];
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
                                    targetActor = actorsType6[i];
                                    pickupIndex = i;
                                    if (actorData6 != null) {
                                        pickupItemId = (byte) actorData6[i][0];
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
                            targetActor = actorsType2[i];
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
                        targetActor = piece;
                        targetParam = getUnitTileIndex(piece, 0);
                    }
                }

                // Check which scripted actions the player can trigger now
                hasTarget = false;
                suggestedItemId = -1;
                suggestedPartnerId = -1;
                for (int i = 0; i < eventCount; i++) {
                    if (eventTable[i][1] > 0) {
                        int slot = indexOfId(eventTable[i][0]);
                        // Reads table 4 of the script for the actor's current state; script[0] is
                        // the entry count.
                        byte[] script = eventData[slot][eventProgress[slot]][4];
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
                                    short actionId = readShortAt(script, pos);
                                    pos += 2;
                                    if (findIndex(actionId, actionIds, 0) >= 0) {
                                        hasTarget = true;
                                        // itemUses is indexed by opcode and has 10 entries, so any
                                        // opcode that reaches it must be below 10.
                                        if (itemUses[op] < 1) {
                                            suggestedItemId = actionId;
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
                                    short target = readShortAt(script, pos);
                                    pos += 2;
                                    short item = readShortAt(script, pos);
                                    pos += 2;
                                    short actionId = readShortAt(script, pos);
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
                                                suggestedItemId = actionId;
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
                                    short first = readShortAt(script, pos);
                                    pos += 2;
                                    short second = readShortAt(script, pos);
                                    pos += 2;
                                    if (findIndex(first, actionIds, 0) >= 0 && findIndex(second, actionIds, 0) >= 0) {
                                        hasTarget = true;
                                        if (itemUses[op] < 1) {
                                            suggestedItemId = first;
                                            suggestedPartnerId = second;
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

            if (animator != null) {
                animator.update(deltaMs);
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
    private static void clearLevelState() {
        initSpriteSlots();
        slotCounts = null;
        if (routeStates != null) {
            for (int i = 0; i < routeStates.length; ++i) {
                routeStates[i] = null;
            }

            routeStates = null;
        }

        if (detourTiles != null) {
            for (int i = 0; i < detourTiles.length; ++i) {
                detourTiles[i] = null;
            }

            detourTiles = null;
        }

        recordId = -1;
        currentLevel = -1;
        targetParam = -1;
        targetActor = null;
        pickupItemId = -1;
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

    private static void loadTables() {
        // This buffer is reallocated before the dataReady check, so it always starts as 96 zero
        // bytes (16 * 3 * 2) even when nothing is read.
        stateBytes = new byte[16 * 3 * 2];

        if (!dataReady) {
            return;
        }

        // The record layout is 87 ints, then 14 ints, then 96 bytes, then the loadState block. Any
        // read error is swallowed, so a short record leaves the earlier fields filled and the rest
        // unchanged.
        try {
            ByteArrayInputStream bais = readRecord(0);
            if (bais != null) {
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < objectStates.length; i++) {
                    objectStates[i] = dis.readInt();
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

            // Each event's progress and enabled flag, then the step, stage and borders that track 0
            // has just set.
            dos.writeByte(eventProgress.length);
            for (int i = 0; i < eventProgress.length; i++) {
                int enabledBit = eventEnabled[i] ? 1 : 0;
                // Bit 7 holds the flag and the low 7 bits hold the value, so values above 127 lose
                // their high bits. For example, flag true with value 5 gives 0x85.
                dos.writeByte((byte) ((enabledBit & 0x01) << 7 | eventProgress[i] & 0x7F));
            }

            dos.writeByte((byte) stepIndex);
            dos.writeByte((byte) stageIndex);
            dos.writeByte(currentBorders[0]);
            dos.writeByte(currentBorders[1]);

            int activeTimers = 0;
            for (int i = 0; i < timerActive.length; i++) {
                if (timerActive[i]) {
                    activeTimers++;
                }
            }
            // Only active slots are written, each as its index followed by its two times.
            dos.writeByte((byte) activeTimers);
            for (int i = 0; i < timerActive.length; i++) {
                if (timerActive[i]) {
                    dos.writeByte((byte) i);
                    dos.writeLong(timerClock[i]);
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
            clearBag();
            byte inputCount = dis.readByte();
            for (int i = 0; i < inputCount; i++) {
                byte inputCode = dis.readByte();
                addToBag(inputCode);
            }
            byte arrLen = dis.readByte();
            // Existing arrays are reused and must be at least arrLen long. Otherwise the loop
            // throws, the error is swallowed, and the rest of the block is skipped.
            if (eventEnabled == null) {
                eventEnabled = new boolean[arrLen];
            }
            if (eventProgress == null) {
                eventProgress = new int[arrLen];
            }
            for (int i = 0; i < arrLen; i++) {
                byte packed = dis.readByte();
                // The byte is signed, so >> 7 yields -1 for a set bit 7. The & 0x01 turns that
                // into 1.
                eventEnabled[i] = (packed >> 7 & 0x01) == 1;
                eventProgress[i] = packed & 0x7F;
            }
            // One step back, so the advance in track 0 lands on the saved step.
            stepIndex = dis.readByte() - 1;
            stageIndex = dis.readByte();
            currentBorders[0] = dis.readByte();
            currentBorders[1] = dis.readByte();

            byte timerCount = dis.readByte();
            for (int i = 0; i < timerCount; i++) {
                byte slot = dis.readByte();
                // The slot byte must be 0 to 2. Slots not listed keep their current active state.
                timerActive[slot] = true;
                timerClock[slot] = dis.readLong();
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
            int frameBits = 0;
            if (actor.animation != null) {
                frameBits |= actor.animation.getFrameIndex() & 0x7F;
            }
            // Each field is packed next to a set marker bit
            int packed = (0x80000000 | frameBits | ((params[slotOrder[1]] & 0x1F) << 26 | 0x2000000 | ((params[slotOrder[2]] & 0x07) << 22 | 0x200000 | (params[slotOrder[0]] & 0x1FFF) << 8 | 0x80)));
            // Sprites 13 to 99 map to index sprite - 13.
            objectStates[sprite - 13] = packed;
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
            int packed = objectStates[sprite - 13];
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

    private static boolean setSpriteFrame(Actor actor, int pose, int facing) {
        // The frame index is pose * 4 + facing. For example, pose 2 with facing 1 gives 9.
        if (actor.animation.getFrameIndex() != (pose << 2) + facing) {
            actor.syncSprite();
            actor.animation.resetFrame((pose << 2) + facing);
            actor.setFacing((byte) facing);
            actor.animation.resume();
            return true;
        }
        return false;
    }

    private static void computeVelocity(Actor actor, int tileX, int tileY, boolean toCenter) {
        if (tileX == actor.tileX && tileY == actor.tileY) {
            actor.speedX = 0;
            actor.speedY = 0;
            return;
        }

        int targetX, targetY;
        if (toCenter) {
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
