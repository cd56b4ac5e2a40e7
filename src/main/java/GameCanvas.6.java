import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  private static boolean exitRequested;
  private static int keyCode;
  private static int keyRepeat;
  private static int keyHeld;
  private static boolean paused;
  private static long pauseTime;
  private static long marqueeTimer;
  private static byte menuSelection;
  private static Image introImage;
  private static boolean sequenceDone;
  private static int marqueeOffset;
  private static int marqueeWidth;
  private static int menuItemHeight;
  private static byte menuKind;
  private static byte menuFirstVisible;
  private static int sceneStep;
  private static byte menuItemCount;
  private static byte menuVisibleCount;
  private static String[] introLines;
  private static String[] introTitles;
  private static String introText;
  private static byte[][] introFrames;
  private static boolean[] introFlags;
  private static byte[] introOrder;
  private static byte[][] altCellData = null;
  private static String[] sceneLines;
  private static byte[] sceneIds;
  private static byte[] sceneParams;
  private static boolean[] sceneLoops;
  private static byte[] outroIds;
  private static byte[] outroParams;
  private static boolean[] outroLoops;
  private static short[] textOffsets;
  private static Image fontImage;
  private static int[] stateStack = new int[16];
  private static char[] textChars;
  private static int stateStackTop = -1;
  private static int textCursorX;
  private static int textCursorY;
  private static int textLineHeight;
  private static byte[][] builtCache;
  private static short[] cacheKeys;
  private static byte[][] resourceCache;
  private static short[] packSlots = new short[99];
  private static byte[][] frameTable;
  private static int[] levelStarts;
  private static boolean hasRetry = false;
  private static byte musicState = 0;
  private static int[] pendingSounds = null;
  private static int currentTrack2 = -1;
  private static Player musicPlayer;
  private static int runCount;
  private static int bufferOffsetX;
  private static int bufferOffsetY;
  private static int bufferLimit;
  private static int redrawMode;
  private static Image[] tileImages;
  private static short mapHeight;
  private static short mapWidth;
  private static int inputDelay = 0;
  private static int[] activeKeyMasks = null;
  private static int keyRepeatCount;
  private static long[] keyTimes;
  private static int[] keyQueue;
  private static int idleTicks = 0;
  private static byte keyCaptureMode;
  private static int[] flagTable2;
  private static int flagCount = 0;
  private static int flags;
  private static long nextFrameDue = 0L;
  private static long currentTime;
  private static long frameStartTime = 0L;
  private static int flagBits = 1;
  private static Random random;
  public static int screenWidth = 128;
  public static int screenHeight = 128;
  private static int cameraDelay;
  private static int gameState;
  private static int activeIndex;
  private static int historyTop;
  private static Animation animation = null;
  private static int lastMenuIndex = -1;
  private static boolean boardActive = false;
  private static int focusIndex = -1;
  private static Actor[] actorsType3;
  private static Actor[] units;
  private static short[] slotCounts;
  private static int focusUnitSlot = -1;
  private static int menuState;
  private static int nextState2;
  private static boolean dataReady = false;
  private static boolean checkpointSaved = false;
  private static int lastModeHint = -1;
  private static boolean hasSave = false;
  private static boolean active = false;
  private static byte blinkPhase = 0;
  private static long blinkTimer = 0L;
  private static boolean busy = false;
  private static int frameSpeed;
  private static int[] keyMasks = { 1048640, 262160, 4194308, 16777472, 16384, 69664 };
  private static Image[] arrowImages;
  private static byte[] headerRect = { 0, 0, 0, 0 };
  private static byte[] headerSizes = { 0, 6, 2, 4 };
  private static int listScroll = 0;
  private static boolean inputLocked = false;
  private static int[] menuSoftKeys = { 69664, 16384 };
  private static int dialogWidth2 = 0;
  private static int dialogRows = 0;
  private static int dialogAnchor = 0;
  private static int dialogText;
  private static int screenId;
  private static boolean dialogShown;
  private static short[] keyEventCodes;
  private static byte keyIndex = -1;
  private static Image[] cellImages = null;
  private static Image[] buttonImages = null;
  private static Image[] iconImages = null;
  private static Image[] arrowImages2 = null;
  private static Image[] buttonImages2 = null;
  private static Image[] arrowImages3 = null;
  private static Image[] frameImages = null;
  private static boolean headerLoaded = false;
  private static boolean dataLoaded = false;
  private static int currentTrack = -1;
  private static int stageIndex;
  private static int stageStep;
  private static byte[][][][] eventScripts;
  private static int[] eventStarts;
  private static boolean scriptEnded = false;
  private static boolean scriptYield = false;
  private static byte[][] eventTable = null;
  private static byte eventCount;
  private static byte[] itemUses = new byte[10];
  private static int[] battleMenuIds;
  private static boolean scriptFinished = false;
  private static int sceneIndex = -1;
  private static int dialogScriptIndex = -1;
  private static boolean imagesLoaded = false;
  private static boolean paintReady = false;
  private static byte[][][][] sceneScripts;
  private static byte[][][] spriteTable;
  private static byte[][] dialogLines;
  private static int dialogLine = -1;
  private static int dialogChar = 0;
  private static boolean dialogActive = false;
  private static byte[][][] currentBlocks;
  private static int blockIndex = -1;
  private static int blockCount;
  private static byte[][] blockCommands;
  private static byte[] currentCommand;
  private static int commandCount;
  private static boolean[] commandDone;
  private static long waitDuration;
  private static long waitElapsed;
  private static boolean lineAdvanced = false;
  private static Actor cameraTarget = null;
  private static int fadeSize = 0;
  private static long fadeElapsed = 0L;
  private static int stripWidth = 0;
  private static Actor[] cachedPieces;
  private static byte speakerSlot;
  private static byte speakerFrame;
  private static short battleActionId;
  private static short[] cachedShape;
  private static byte[] spawnCache;
  private static byte[] areaOffsets;
  private static byte[] areaBounds;
  private static boolean drawHeader = false;
  private static byte currentMap = 0;
  private static boolean firstRun = true;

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
      catch (Exception localException1) {
      }
      try { Thread.sleep(10L); } catch (Exception localException3) {
      }
      currentTime = System.currentTimeMillis();
      // The first pass seeds both times, so the first elapsed time is 0 and there is no wait.
      if (frameStartTime == 0L) {
        frameStartTime = currentTime;
      }
      if (nextFrameDue == 0L) {
        nextFrameDue = currentTime;
      }
      long l1 = 0L;
      // Sleep out the remainder of the frame, then re-read the clock so elapsed time includes the
      // sleep.
      if ((l1 = nextFrameDue - currentTime) > 0L) {
        try {
          Thread.sleep(l1);
        } catch (Exception localException5) {
        }
        currentTime = System.currentTimeMillis();
      }
      long l2 = currentTime - frameStartTime;
      // The next frame is due 65 ms from now, about 15 frames per second at most.
      nextFrameDue = currentTime + 65L;
      // Feed timed key events that are due into this frame's key list
      if (activeKeyMasks != null) {
        // At most 12 due keys enter a frame; later ones wait for a later frame.
        for (int i1 = 0; i1 < idleTicks; i1++) {
          if ((keyTimes[i1] <= currentTime) && 
            (flagCount < 12)) {
            flagTable2[(flagCount++)] = keyQueue[i1];
            if ((keyCaptureMode == 1) || (keyTimes[i1] == 0L)) {
              // This stamps the entry with the current time. In capture mode 1 it therefore stays
              // due and repeats every frame.
              keyTimes[i1] += currentTime - keyTimes[i1];
            }
          }
        }

        // Capture mode 0 drains the timed queue after one pass; other modes keep it.
        if (keyCaptureMode == 0) {
          idleTicks = 0;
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
          for (int i2 = 0; i2 < flagCount; i2++)
            if (flagTable2[i2] == 69664) {
              setKeyMasks(pendingSounds);
              musicState = 0;
              pendingSounds = null;
            }
      }
      else if ((flagBits & 0x3) != 3) {
        long l4 = l2;

        repaintIfNeeded();

        // active is set after a map load. The next frame is skipped because its elapsed time still
        // includes the load.
        if (active) {
          active = false;
        } else {
          // Elapsed time is capped at 200 ms, so a stall can't jump animations: a 1 s pause counts
          // as 200 ms.
          if (l4 > 200L) { l4 = 200L;
          }
          if ((blinkTimer += l4) > 500L) {
            blinkPhase = (byte)((blinkPhase + 1) % 2);
            blinkTimer = 0L;
          }

          switch (menuState) {
          case 0:
            // First start: fresh caches, and the first 33 pack slots are marked empty with -1.
            resourceCache = new byte[278][];
            for (int i3 = 0; i3 < 33; i3++) {
              packSlots[i3] = -1;
            }
            builtCache = new byte[10][];
            cacheKeys = new short[5];
            for (int i4 = 0; i4 < 5; i4++) {
              cacheKeys[i4] = -1;
            }
            try {
              DataInputStream dataInputStream;
              byte b1;
              // Resource "I" holds a count byte, then per entry a UTF string and a level-start
              // byte. Read failures are ignored.
              frameTable = new byte[b1 = (dataInputStream = openResource("I")).readByte()][];
              levelStarts = new int[b1];
              for (int i7 = 0; i7 < b1; i7++) {
                frameTable[i7] = encodeText(readUtfOrNull(dataInputStream));
                levelStarts[i7] = dataInputStream.readByte();
              }
              dataInputStream.close();
            } catch (Exception localException7) {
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
            catch (Exception localException8)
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
            catch (Exception localException9)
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
          case 1:
            advanceState(l4);
            updateGame(l4);
            // hudY wraps at 400: 390 + 20 gives 10.
            hudY = (int)((hudY + l4) % 400L);
            break frame;
          case 7:
          {
            repaintIfNeeded();
            tickScene(l4);
            long l5 = l4;
            // Scroll a too-long menu label, pausing before it starts over
            if (menuKind == 2 && menuSelection < menuItemCount) {
              // Every 30 ms moves the label one pixel left and the remainder is kept: 75 ms moves
              // 2 px and keeps 15. A negative timer divides to 0, so nothing moves until it climbs
              // past 0.
              int i5 = (int)(marqueeTimer += l5) / 30;
              long l6 = marqueeTimer % 30L;
              if (i5 >= 1) {
                marqueeOffset -= i5;
                marqueeTimer = l6;
                if (marqueeWidth + marqueeOffset < 0) {
                  // Once the label has fully left, it restarts at offset 2 after a 1500 ms hold.
                  marqueeOffset = 2;
                  marqueeTimer = -1500L;
                }
              }
            }
            break frame;
          }
          case 8:
            loadPackEntry(28);
            loadPackEntry(29);
            loadPackEntry(30);
            startPlayback(true);
            setKeyCapture(0);
            setKeyMasks(keyMasks);
            // With more than one entry in frameTable and no stored mode, pack entry 1 is loaded
            // and key cache 0 is used; otherwise key cache 1.
            if (frameTable.length > 1 && lastModeHint == -1) {
              loadPackEntry(1);
              clearKeyCache(0);
              menuState = 7;
              break frame;
            }
            clearKeyCache(1);
            menuState = 7;
            break frame;
          case 36:
            if (advanceSplash(l4)) {
              menuState = 8;
            }
            break frame;
          case 9:
            long l17 = l4;
            for (int i15 = 0; i15 < flagCount; i15++) {
              switch (flagTable2[i15])
              {
              case 16384:
                resetToMenu();
                break;
              case 69664:
                updateMenuScroll();
              }

            }

            flagCount = 0;scriptYield = false;
            // Run the scene script until a command has to wait for later frames
            while (!scriptYield)
            {
              long l19 = l17;

              int i21 = 1;

              // A block is finished only when every command is marked done. An empty block counts
              // as finished at once.
              for (int i23 = 0; i23 < commandCount; i23++)
              {
                if (commandDone[i23]) {
                  continue;
                }
                i21 = 0;
                break;
              }

              if (i21 != 0)
              {
                // After the last block the script is over. Units are put back on frame 0 of their
                // variant and resumed, and control returns to play state 1 with battle keys.
                if (blockIndex >= blockCount - 1) {
                  commandDone = null;
                  cameraTarget = null;
                  speakerSlot = -1;
                  scriptFinished = true;

                  menuState = 1;

                  for (int i25 = 0; i25 < units.length; i25++) {
                    if (units[i25] != null) {
                      if (units[i25].animation.getFrame() != 0) {
                        units[i25].syncSprite();
                        units[i25].animation.resetFrame(0 + units[i25].animation.getVariant());
                      }
                      units[i25].animation.resume();
                    }
                  }

                  drawHeader = true;

                  setKeyCapture(2);
                  setKeyMasks(battleMenuIds);

                  flagCount = 0;

                  scriptEnded = true;scriptYield = true;continue;
                }

                currentBlocks = sceneScripts[sceneIndex];
                blockIndex++;
                blockCount = currentBlocks.length;
                blockCommands = sceneScripts[sceneIndex][blockIndex];
                commandCount = blockCommands.length;
                commandDone = new boolean[commandCount];
              }
              byte b4 = 0;

              // First pass over slots 0..9. Each slot runs at most one instant command (types 0,
              // 1, 3, 8, 10, 11) whose byte 1 is that slot. A slot with no such command gets its
              // idle frame: speakerFrame for the speaker, 0 for the rest.
              while (b4 < 10)
              {
                byte b3 = b4;

                int i27 = 0;
                while (true) {
                  if (i27 < commandCount) {
                    currentCommand = blockCommands[i27];
                    if ((commandDone[i27]) || ((currentCommand[0] != 0) && (currentCommand[0] != 11) && (currentCommand[0] != 1) && (currentCommand[0] != 3) && (currentCommand[0] != 8) && (currentCommand[0] != 10)) || (currentCommand[1] != b3))
                    {
                      i27++;
                      continue;
                    }
                    switch (currentCommand[0])
                    {
                    case 0:
                    {
                      int u1;
                      // The piece with this id is swapped into the command's slot, so slot numbers
                      // in later commands address it. If the piece isn't cached, the command stays
                      // undone and is retried on the next pass.
                      if ((u1 = indexOfActor(readShortAt(currentCommand, 2), cachedPieces)) >= 0) {
                        Actor localActor2 = cachedPieces[b3];
                        cachedPieces[b3] = cachedPieces[u1];
                        cachedPieces[u1] = localActor2;

                        cachedPieces[b3].animation.setSuspended(false);
                        cachedPieces[b3].moveTo(currentCommand[4], currentCommand[5]);
                        cachedPieces[b3].snapTo(11, 11);

                        commandDone[i27] = true;
                      } else {
                        commandDone[i27] = false;
                      }
                      break;
                    }
                    case 1:
                      // Movement spans frames, so the script yields whether or not the unit has
                      // arrived.
                      commandDone[i27] = moveUnit(b3, currentCommand[2], currentCommand[3], currentCommand[4], currentCommand[5]);

                      scriptYield = true;
                      break;
                    case 11:
                    {
                      boolean[] arrayOfBoolean2 = commandDone; int i32 = i27; byte b5 = b3; if ((cachedPieces[b5] != null) && (cachedPieces[b5].animation != null)) {
                        clearOccupancy(cachedPieces[b5]);

                        cachedPieces[b5].animation.setSuspended(true);
                      }
                      arrayOfBoolean2[i32] = true;
                      break;
                    }
                    case 10:
                    {
                      // Type 10 only swaps the piece into the slot without placing it. It counts
                      // as done even when the piece isn't found.
                      boolean[] arrayOfBoolean1 = commandDone; int i31 = i27;
                      short s1 = readShortAt(currentCommand, 2); byte b6 = b3; int i1;
                      if ((i1 = indexOfActor(s1, cachedPieces)) >= 0) {
                        Actor localActor1 = cachedPieces[b6];
                        cachedPieces[b6] = cachedPieces[i1];
                        cachedPieces[i1] = localActor1;
                      }

                      arrayOfBoolean1[i31] = true;
                      break;
                    }
                    case 8:
                      commandDone[i27] = triggerUnitEvent(b3, currentCommand[2]);
                      break;
                    }
                  } else if (cachedPieces[b3] != null) {
                    if (b3 == speakerSlot) {
                      setPieceFrame(b3, (int) speakerFrame, 1);
                    } else {
                      setPieceFrame(b3, 0, 1);
                    }
                  }

                  b4++;
                  break;
                }
              }

              long l20 = l19;
              // Second pass runs timed commands (2, 5, 6, 7, 9, 12, 13). Only the first unfinished
              // one runs, because of the break after the switch, so they run strictly in block
              // order.
              for (int i26 = 0; i26 < commandCount; i26++) {
                currentCommand = blockCommands[i26];
                if ((!commandDone[i26]) && (
                  (
                    (currentCommand[0] == 2) || (currentCommand[0] == 5) || (currentCommand[0] == 6) || (currentCommand[0] == 7) || (currentCommand[0] == 9) || 
                    (currentCommand[0] == 12) || (currentCommand[0] == 13))))
                {
                  switch (currentCommand[0])
                  {
                  case 5:
                    scriptYield = true;
                    boolean[] arrayOfBoolean3 = commandDone; int i35 = i26;
                    // Byte 1 is whole seconds: 3 gives 3000 ms. waitElapsed keeps growing across
                    // frames and resets to 0 on completion, ready for the next wait.
                    long l21 = currentCommand[1] * 1000;
                    long l22 = l20; waitDuration = l21;
                    boolean bool4;
                    if ((waitElapsed += l22) >= waitDuration) {
                      waitElapsed = 0L;bool4 = true;
                    } else {
                      bool4 = false;
                    }
                    arrayOfBoolean3[i35] = bool4;
                    break;
                  case 7:
                    scriptYield = true;
                    boolean[] arrayOfBoolean4 = commandDone; int i38 = i26;
                    int i14 = currentCommand[2] * 1000;
                    byte b9 = currentCommand[1];
                    int i16 = i14;
                    byte b10 = b9;
                    boolean bool2;
                    // An empty slot means there is nothing to follow, so the command ends at once.
                    if (cachedPieces[b10] == null) {
                      bool2 = true; } else {
                      Actor unit = cachedPieces[b10];
                      cameraTarget = cachedPieces[b10];
                      bool2 = animateFrame(unit.tileX, unit.tileY, (long) i16);
                    }
                    arrayOfBoolean4[i38] = bool2;
                    break;
                  case 9:
                    scriptYield = true;
                    boolean[] arrayOfBoolean5 = commandDone; int i44 = i26; byte b13 = currentCommand[1];
                    // Letterbox bars are one eighth of the screen: 128 px wide gives 16 px bars.
                    // They grow over 500 ms when byte 1 is 1 and shrink otherwise. At 250 ms the
                    // bars are 250*16/500 = 8 px.
                    int i18 = screenWidth / 8;
                    long l7 = l20;
                    byte b12 = b13; if (fadeElapsed == 0L) {
                      // Only the first frame of a bar change asks for a full header redraw.
                      drawHeader = true;
                    }
                    fadeElapsed += l7;

                    boolean bool1 = true;

                    if (b12 == 1) {
                      if ((fadeSize = (int)(fadeElapsed * i18 / 500L)) >= i18) {
                        bool1 = true;
                        fadeSize = i18;
                        fadeElapsed = 0L;
                      } else {
                        bool1 = false;
                      }
                    }
                    else
                    {
                      if ((fadeSize = (int)(i18 - fadeElapsed * i18 / 500L)) <= 0) {
                        bool1 = true;
                        fadeSize = 0;
                        fadeElapsed = 0L;
                      }

                      else bool1 = false;

                    }

                    if (!bool1)
                    {
                      // Clip rects mark the top and bottom bars for redraw. While shrinking, the
                      // full 16 px strip is marked so the vacated rows are repainted.
                      if (b12 == 1) {
                        addClipRect(0, 0, screenWidth, fadeSize);
                        addClipRect(0, screenHeight - fadeSize, screenWidth, fadeSize);
                      } else {
                        addClipRect(0, 0, screenWidth, i18);
                        addClipRect(0, screenHeight - i18, screenWidth, i18);
                      }
                      bool1 = false;
                    }
                    else bool1 = true;

                    arrayOfBoolean5[i44] = bool1;
                    break;
                  case 6:
                    scriptYield = true;
                    boolean[] arrayOfBoolean6 = commandDone; int i46 = currentCommand[1] * 1000;
                    byte b14 = currentCommand[2];
                    byte b15 = currentCommand[3];
                    byte b16 = b14; int i19 = i46;
                    // Panning to a fixed tile drops any follow target; otherwise the per-pass
                    // refocus below would pull the camera back.
                    cameraTarget = null;
                    arrayOfBoolean6[i26] = animateFrame(b16, b15, (long) i19);
                    break;
                  case 2:
                    scriptYield = true;
                    boolean[] arrayOfBoolean7 = commandDone; int i47 = i26;
                    byte b17 = currentCommand[1];
                    byte b18 = currentCommand[2];
                    long l8 = l20;
                    byte b19 = b18;
                    byte b20 = b17;
                    boolean bool3;
                    setKeyCapture(0);
                    dialogActive = true;
                    speakerFrame = b19;

                    if (dialogScriptIndex == -1) {
                      dialogScriptIndex = findSpriteIndex(b20);
                      dialogLines = spriteTable[dialogScriptIndex];
                    }
                    // A new line starts on the first call or after lineAdvanced; otherwise the
                    // current line keeps animating.
                    if ((dialogLine == -1) || (lineAdvanced))
                    {
                      dialogLine += 1;dialogChar = 0;
                      // After the last line the dialog state is reset for the next type 2 command,
                      // and battle key capture is restored.
                      if (dialogLine >= dialogLines.length) {
                        dialogScriptIndex = -1;
                        dialogLine = -1;
                        battleActionId = -1;

                        dialogActive = false;drawHeader = true;dialogChar = 0;
                        finishAnimation();
                        setKeyCapture(2);
                        bool3 = true;
                      }
                      else {
                        // Each dialog line starts with the speaker id, (type << 8) + variant, then
                        // a short passed to startAnimation. Example: type 4, variant 5 gives
                        // 0x0405.
                        short s2 = battleActionId = readShortAt(dialogLines[dialogLine], 0);
                        // Find the piece that speaks this line
                        byte b23 = -1;
                        // The speaker is searched only among the 10 cached pieces. If none
                        // matches, speakerSlot is -1 and no piece uses the speaker frame.
                        for (int i5 = 0; i5 < 10; i5++) {
                          if ((cachedPieces[i5] != null) && 
                            ((short)((cachedPieces[i5].getType() << 8) + cachedPieces[i5].getVariant()) == s2))
                          {
                            b23 = (byte)i5;
                            break;
                          }

                        }

                        speakerSlot = b23;

                        startAnimation(readShortAt(dialogLines[dialogLine], 2));

                        advanceAnimation(l8);
                        bool3 = false;
                      }

                    }
                    else
                    {
                      advanceAnimation(l8);
                      bool3 = false;
                    }

                    arrayOfBoolean7[i47] = bool3;
                    break;
                  case 12:
                    boolean[] arrayOfBoolean8 = commandDone;
                    byte b21 = currentCommand[1];

                    short s3 = readShortAt(currentCommand, 2); byte b22 = (byte)currentCommand[4]; byte b24 = b21;
                    applyAction(s3, (short)b22, b24, readShortAt(currentCommand, 5));arrayOfBoolean8[i26] = true;
                    break;
                  case 13:
                    commandDone[i26] = animateWipe(currentCommand[1], l20);
                    break;
                  }
                  break;
                }
              }

              // The follow target is re-centred every pass with zero duration, so it tracks a
              // piece that is still moving.
              if (cameraTarget != null) {
                Actor localActor3 = cameraTarget;

                animateFrame(localActor3.tileX, localActor3.tileY, 0L);
              }
              // lineAdvanced is consumed each pass, so one key press advances at most one dialog
              // line.
              lineAdvanced = false;
              scriptEnded = false;
            }

            updateGame(l4);
            break frame;
          case 10:
            // Plain break leaves only the switch, so this state falls through to the map load
            // below. The load then turns state 10 into 1.
            break;
          case 11:
            tickScene(l4);
            break frame;
          case 16:
            if (!dialogOpen) {
              resetCurrentUnit();
            }
            updateGame(l4);

            advanceAnimation(l4);

            int i6;
            // Keys 65568, 4096 and 69664 scroll or close the popup; 16384 returns to the menu and
            // any other key is ignored.
            if (((i6 = takeChanges()) != 65568) && (i6 != 4096) && (i6 != 69664)) {
              if (i6 == 16384) {
                resetToMenu();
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
              resetToMenu();
              break;
            case 69664:
              resetBoard();
              menuState = popValue();
              drawHeader = true;
              listScroll = 0;
              break;
            case 4194308:
              // Scrolling up stops at 0; scrolling down is blocked while inputLocked is set.
              if (listScroll > 0) {
                listScroll--;
              }break;
            case 16777472:
              if (!inputLocked) {
                listScroll++;
              }
            }

            flagCount = 0;
            break frame;
          case 13:
            if (!sequenceDone) {
              playSequence(sceneIds[sceneStep], sceneLoops[sceneStep], l4);
            }
            if (sequenceDone) {
              // Any pending 32768 is cancelled before one is queued, so exactly one is queued.
              cancelKey(32768);
              queueKey(32768, 1);
              clearKeyCache(2);
              historyTop = -1;
              menuState = 7;
            }
            break frame;
          case 14:
            if (!sequenceDone) {
              playSequence(outroIds[sceneStep], outroLoops[sceneStep], l4);
            }
            if (sequenceDone) {
              menuState = 4;
            }
            break frame;
          case 18:
            // On finish this also breaks only the switch, so the map loads in the same frame and
            // state 19 then wipes back in.
            if (animateWipe((byte)0, l4)) {
              menuState = 19;
              break;
            }
            break frame;
          case 19:
            if (animateWipe((byte)1, l4)) {
              // Marks strip column 5 (x = 5*stripWidth) for redraw once the wipe is done.
              addClipRect(5 * stripWidth, 0, stripWidth, screenHeight);
              menuState = 1;
            }
            break frame;
          case 33:
            startLoading();
            outroLoops = null;
            outroParams = null;
            outroIds = null;
            sceneLoops = null;
            sceneParams = null;
            sceneIds = null;
            sceneLines = null;
            altCellData = null;
            introOrder = null;
            introFlags = null;
            introFrames = null;
            introTitles = null;
            introLines = null;
            introImage = null;
            introText = null;
            // Null checks make each image set build only once, even if this state is entered
            // again.
            for (int i10 = 0; i10 < 33; i10++) {
              loadPackEntry(i10);
            }
            if (!paintReady) {
              loadSpriteTable();
              paintReady = true;
            }
            if (!imagesLoaded) {
              loadRuleTable();
              imagesLoaded = true;
            }
            if (cellImages == null) {
              cellImages = advanceAnim((byte)97, 12, -1L);
            }
            if (buttonImages == null) {
              buttonImages = advanceAnim((byte)96, 23, -1L);
            }
            if (arrowImages2 == null) {
              arrowImages2 = advanceAnim((byte)95, 6, -1L);
            }
            if (cellImages == null) {
              cellImages = advanceAnim((byte)97, 12, -1L);
            }
            if (buttonImages2 == null) {
              buttonImages2 = advanceAnim((byte)92, 8, -1L);
            }
            try
            {
              if (arrowImages == null)
                arrowImages = buildFrames((byte)106, headerRect, headerSizes);
            }
            catch (Exception localException6) {
            }
            if (iconImages == null) {
              iconImages = advanceAnim((byte)94, 24, -1L);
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
              stageStep = 0;
              resetState();
              for (int i11 = 0; i11 < itemUses.length; i11++) {
                itemUses[i11] = 0;
              }
              eventTable = new byte[5][];
              for (int n = 0; n < 5; n++) {
                eventTable[n] = new byte[2];
              }
              clearSlots();
              loadLevelData();
              loadTables();
              loadProgress();
              if (currentTrack == -1) {
                currentTrack = 0;
              }
              // With no prepared data, a fresh stage starts at step -1.
              if ((!dataReady) && (stageStep == 0)) {
                stageStep = -1;
              }

              dataReady = false;
              dataLoaded = true;
            }

            advanceState(0L);
            stopLoading();
            drawHeader = true;
            break frame;
          case 37:
            long l11 = l4;
            if (!endReady) {
              if (animateWipe((byte)0, l11)) {
                endReady = true;
              }
            } else if (endX < screenWidth) {
              units[focusIndex].animation.update(l11);
              endX += scaleValue(screenWidth, 4000L, l11);
            } else {
              if (takeChanges() == 69664) {
                clearKeyCache(10);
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
            int i20;
            if ((i20 = takeChanges()) == 69664) {
              if (dialogShown) {
                if (screenId == 4) {
                  keyIndex++;
                  // Screen 4 steps through keyEventCodes until a -1 entry, then resets.
                  if (keyEventCodes[keyIndex] != -1) {
                    showScreen(screenId, -1);
                  } else {
                    resetGame();
                  }
                } else {
                  resetGame();
                }
              } else {
                // The next page starts after the rows just shown, and the row count becomes what
                // is left.
                dialogAnchor += dialogRows;
                dialogRows = getFrameCount(dialogText, dialogWidth2) - dialogRows;
              }
              break frame;
            }
            if (i20 == 16384) {
              resetToMenu();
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
          byte b2 = currentMap;
          if (firstRun) {
            firstRun = false;

            loadLevelData2();

            if (!dataLoaded) {
              loadTables();
            }

            loadProgress();

            if (frameImages == null) {
              short[] arrayOfShort1 = new short[12];
              short[][] arrayOfShort2 = new short[12][4];

              // Frame set 91: frame i uses image i, with 0, -1, -1 in the other fields.
              for (int i22 = 0; i22 < arrayOfShort1.length; i22++) {
                arrayOfShort1[i22] = (short)i22;
                arrayOfShort2[i22][0] = (short)i22;
                arrayOfShort2[i22][1] = 0;
                arrayOfShort2[i22][2] = -1;
                arrayOfShort2[i22][3] = -1;
              }

              byte[] arrayOfByte1 = { 96 };
              frameImages = buildImageSet((byte)91, null, arrayOfShort1, arrayOfShort2, decodeLong(arrayOfByte1));
            }

            if (arrowImages3 == null) {
              arrowImages3 = advanceAnim((byte)91, 12, -1L);
            }
          }
          resetBoard();
          resetGame2();
          boardActive = false;
          initBuffer(0, 0, screenWidth, screenHeight);

          loadLevel(b2, 0);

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

          for (int i13 = 0; i13 < 14; i13++)
            if (i13 != focusIndex) {
              byte b5 = (byte)stageIndex;
              byte b6 = (byte)stageStep;
              byte b7 = (byte)i13;
              byte[] arrayOfByte3 = null;

              byte b4 = (byte)(b5 + 1); byte b8 = (byte)(b6 + 1);

              short s6;
              // cachedShape is indexed by unit*30 + stageIndex. The stored value minus one is an
              // offset into spawnCache, so a stored 0 means no spawn. Each stage step has a (map,
              // area) byte pair. Example: unit 2, stage 0 and a stored 7 give offset 6, and step 1
              // then reads spawnCache[8] and [9].
              if ((s6 = (short)(cachedShape[(b7 * 30 + b4 - 1)] - 1)) != -1) {
                arrayOfByte3 = new byte[2];
                arrayOfByte3[0] = spawnCache[(s6 + 2 * (b8 - 1))];
                arrayOfByte3[1] = spawnCache[(s6 + 2 * (b8 - 1) + 1)];
              }

              byte[] arrayOfByte4 = arrayOfByte3;

              // Units are spawned only when their assigned map is the current one.
              if ((arrayOfByte4 != null) && (currentMap == arrayOfByte4[0])) {
                units[i13] = Actor.createSeeded(4, i13, -1L);
                setSpriteFrame(units[i13], 0, 3);
                Actor localActor4 = units[i13];
                byte b11 = currentMap;
                byte b25 = arrayOfByte4[1];

                // Area record index is areaOffsets[map*2] + area*4 + 1, computed in byte
                // arithmetic, so it wraps past 127. A result of -1 means the unit has no area.
                // Example: offset 8 and area 2 give 8 + 8 + 1 = 17.
                byte i28 = (byte)((byte)(areaOffsets[b11 << 1] + (b25 << 2)) + 1);

                if (i28 != -1) {
                  byte[] arrayOfByte5 = new byte[4];
                  System.arraycopy(areaBounds, i28, arrayOfByte5, 0, 4);
                  // The area's y is moved up by height-1, so the stored y names the bottom row.
                  // Example: y 10 and h 3 become 8.
                  arrayOfByte5[1] = (byte)(arrayOfByte5[1] - (arrayOfByte5[3] - 1));
                  localActor4.path = arrayOfByte5;
                }
                else {
                  localActor4.path = null;
                }
                units[i13].depth = 1;

                Actor localActor5 = units[i13];
                byte[] arrayOfByte2 = new byte[2];
                // A 1x1 area is a fixed tile. Otherwise a tile is drawn from [x, x+w-1] by [y,
                // y+h-1]; the modulus reduces to w and h. The & 0x7fffffff keeps the random value
                // non-negative before the modulus. Example: x 4, w 3 gives 4, 5 or 6.
                if (localActor5.path[2] == 1 && localActor5.path[3] == 1) {
                  arrayOfByte2[0] = localActor5.path[0];
                  arrayOfByte2[1] = localActor5.path[1];
                } else {
                  // Pick random tiles inside the spawn area until a free one is found
                  do {
                    // The checks test the row one above the drawn tile, while the unit is placed
                    // on the drawn tile itself. The draw repeats until all three checks pass.
                    arrayOfByte2[0] = (byte)(localActor5.path[0] + (random.nextInt() & 0x7fffffff)
                        % (localActor5.path[0] + localActor5.path[2] - 1 - localActor5.path[0] + 1));
                    arrayOfByte2[1] = (byte)(localActor5.path[1] + (random.nextInt() & 0x7fffffff)
                        % (localActor5.path[1] + localActor5.path[3] - 1 - localActor5.path[1] + 1));
                  } while (isOccupied((Actor)null, arrayOfByte2[0], (byte)(arrayOfByte2[1] - 1))
                      || !canStandAt(localActor5, (int)arrayOfByte2[0], (int)(byte)(arrayOfByte2[1] - 1))
                      || isReserved(localActor5, arrayOfByte2[0], (byte)(arrayOfByte2[1] - 1)));
                }

                // The path is cleared before teleport.
                units[i13].path = null;

                units[i13].teleport(arrayOfByte2[0], arrayOfByte2[1], 11);
              }
            }
          int i12 = 0;
          int i17;
          // Preload every piece the queued event scripts will need into cachedPieces. This lets
          // scene commands find them by id. Each eventTable row is (script id, entry count).
          for (int i29 = 0; i29 < eventCount; i29++) {
            int i33 = indexOfId(eventTable[i29][0]);
            int i37 = eventTable[i29][1];

            for (int i42 = eventStarts[i33]; i42 < eventStarts[i33] + i37; i42++)
              for (int i45 = 1; i45 < eventScripts[i33][i42].length; i45++)
                if ((i45 == 1) || (i45 == 2) || (i45 == 3)) {
                  byte[] arrayOfByte6 = eventScripts[i33][i42][i45];

                  if (arrayOfByte6.length > 1) {
                    // Records are length-prefixed. The byte at i48 is the length minus one, so the
                    // step is that value + 1, and the next byte is the record type.
                    for (int i48 = 1; i48 < arrayOfByte6.length; i48 += i17) {
                      byte b26 = arrayOfByte6[(i48 + 1)];

                      i17 = arrayOfByte6[i48] + 1;

                      if (b26 == 0) {
                        int i3 = findTileIndex(readShortAt(arrayOfByte6, i48 + 2));
                        byte[][][] arrayOfByte7 = sceneScripts[i3];

                        for (int i40 = 0; i40 < arrayOfByte7.length; i40++) {
                          byte[][] arrayOfByte8 = arrayOfByte7[i40];

                          for (int i8 = 0; i8 < arrayOfByte8.length; i8++) {
                            byte[] arrayOfByte9;
                            if ((arrayOfByte9 = arrayOfByte8[i8])[0] == 0) {
                              short s4 = readShortAt(arrayOfByte9, 2);
                              byte b1 = 0;

                              if ((indexOfActor(s4, cachedPieces) >= 0)) {
                                b1 = 0;
                              } else {
                                // An id splits into type (high byte) and variant (low byte):
                                // 0x0403 gives type 4, variant 3. Type 3 pieces also go into
                                // actorsType3 in creation order. Type 4 pieces fill units[variant]
                                // if it is empty.
                                int i2 = s4 >> 8 &  0xFF;
                                int i23 = s4 &  0xFF;
                                byte b3 = (byte)i12;
                                byte b29 = 1;if (cachedPieces[b3] == null) {
                                  cachedPieces[b3] = Actor.create(i2, i23, 0);
                                  if ((i2 == 3) || (i2 == 4)) {
                                    setSpriteFrame(cachedPieces[b3], 0, 0);
                                  }
                                  cachedPieces[b3].depth = 1;

                                  switch (i2) {
                                  case 3:
                                    if (actorsType3 == null) {
                                      actorsType3 = new Actor[5];
                                    }
                                    short s5;
                                    if (actorsType3[(s5 = slotCounts[i2]++)] == null) {
                                      actorsType3[s5] = cachedPieces[b3];
                                    }
                                    break;
                                  case 4:
                                    if (units[i23] == null)
                                      units[i23] = cachedPieces[b3];
                                    break;
                                  }
                                }

                                b1 = b29;
                              }

                              if (b1 != 0) {
                                // Preloaded pieces stay suspended until a type 0 command places
                                // them. i12 counts the filled slots out of 10.
                                cachedPieces[(i12++)].animation.setSuspended(true);
                              }
                            }
                            else if (arrayOfByte9[0] == 10) {
                              short s4 = readShortAt(arrayOfByte9, 2);
                              short s10 = arrayOfByte9[4];
                              if (indexOfActor(s4, cachedPieces) < 0) {
                                cachedPieces[i12] = findSprite(s4, s10);
                                if (cachedPieces[i12] != null)
                                  i12++;
                              }
                            }
                            else if (arrayOfByte9[0] == 2) {
                              int i41 = findSpriteIndex(arrayOfByte9[1]);
                              byte[][] arrayOfByte10 = spriteTable[i41];
                              for (int i43 = 0; i43 < arrayOfByte10.length; i43++) {
                                short s8;
                                if (indexOfActor(s8 = readShortAt(arrayOfByte10[i43], 0), cachedPieces) < 0) {
                                  cachedPieces[i12] = findSprite(s8, (short)0);
                                  if (cachedPieces[i12] != null) {
                                    i12++;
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
          scriptCache = new byte[19][2];
          stateCache = new byte[19][2];
          for (int i30 = 0; i30 < scriptCache.length; i30++) {
            // Each of the 19 script cache rows starts with 3 in its first byte.
            scriptCache[i30][0] = 3;
          }

          // Dropped loading data is collected before the level starts.
          System.gc();

          advanceState(0L);
          centerView(0L);
          updateScroll(0L);
          applyPendingScroll();
          startLevel(b2);

          boardActive = true;
          System.gc();

          if (menuState == 10) {
            menuState = 1;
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
      flagCount = 0;
      // Bit 8 asks the loop to wait until the pause bits are set. It then sets busy and clears the
      // request.
      if ((flagBits & 0x8) == 8) {
        while ((flagBits & 0x3) != 3) {
          try
          {
            Thread.sleep(1L);
          } catch (Exception localException4) {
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
}
