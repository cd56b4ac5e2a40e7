import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private static int frameCount;
   private static boolean paused;
   private static boolean gameOver;
   private static boolean animating;
   private static byte counter;
   private static char[] textChars;
   private static int trackList = -1;
   private static int maxFrames;
   private static int lineHeight;
   private static short scrollX;
   private static boolean clipFull = false;
   private static Image bufferImage;
   private static Graphics graphics;
   /**
    * Each entry holds x, y, width and height of one dirty rectangle, at most 50.
    */
   private static short[][] clipRects = new short[50][4];
   private static byte clipCount = 0;
   private static short bufferWidth;
   private static short bufferHeight;
   private static short offsetX;
   private static short offsetY;
   private static boolean drawing;
   private static long lastTick;
   private static Image[] images;
   private static short mapHeight;
   private static int cameraOffsetX;
   private static int cameraOffsetY;
   // Qualified forward references: these read screenWidth/screenHeight before they are initialised
   private static int contentX = GameCanvas.screenWidth;
   private static int contentY = GameCanvas.screenHeight;
   private static int hintX = 0;
   private static int blinkTick = 0;
   private static int innerX = GameCanvas.screenWidth;
   private static int innerY = GameCanvas.screenHeight;
   public static int screenWidth = 128;
   public static int screenHeight = 128;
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
   private static int menuState = -1;
   private static int focusUnitSlot;
   private static int nextState2;
   private static int lastModeHint = -1;
   private static Image[] buttonImages2 = null;
   private static Image[] frameImages = null;
   private static Actor[] activePieces = null;
   private static short[][] activeData = null;
   private static byte activeState = -1;
   private static Actor[] cachedPieces;
   private static short[] cachedShape;
   private static byte[] cacheA;
   private static byte[] cacheB;
   private static byte[] cacheC;
   private static byte[] cacheD;
   private static byte[] cacheE;
   private static boolean drawHeader = false;
   private static boolean firstRun = true;
   private static byte actionState = 0;
   private static Actor saveRecord = null;
   private static int recordId = -1;
   private static int currentLevel = -1;
   private static int[] flagMasks2 = {4194308, 16777472, 262160, 1048640, 65568, 16384, 4096, 2048};
   private static byte[] byteArrK;
   private static int animFrame2 = 0;
   /**
    * One entry per action index, 41 in all. A value of 0 or 1 chooses a track; any other value
    * only stops playback.
    */
   private static byte[] actionTable = {1, 1, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3, 3, 1, 4, 4, 4, 4, 4, 0, 0, 1, 1, 0, 1,
         4, 4, 4, 4, 4, 4, 4, 4, 0, 1, 0, 0};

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
            activeData = pieceData4;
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
      lastTick = -2L;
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
         Object data = null;
         Actor.loadData(stream);

         for (int i = 0; i < 14; ++i) {
            short[] sprite;
            // Only a non-negative first value from each of the 14 decoded sprites overwrites
            // column 3 of its frameParams row.
            if ((sprite = decodeSprite(i, true)) != null && sprite[0] >= 0) {
               Actor.frameParams[Actor.groupOffsets[4] + i][3] = sprite[0];
            }
         }
      } catch (Exception e) {
      }

   }

   private static void resetBoard() {
      setKeyCapture(2);
      setKeyMasks(flagMasks2);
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
      cachedShape = null;
      cacheA = null;
      cacheB = null;
      cacheC = null;
      cacheD = null;
      cacheE = null;
      resetGame2();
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
         drawing = true;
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
               ActorRegistry.collideAll((bounds = ActorRegistry.removed[j].animation.getVariant())[0], bounds[1], bounds[2], bounds[3], -1, -1);
            }

            g.setClip(0 + rect[0], 0 + rect[1], width, height);
            int right = left + width;
            // Anchor 20 is TOP | LEFT.
            g.drawImage(bufferImage, hintX, blinkTick, 20);
            // With a scroll offset the back buffer is treated as wrapping. A rectangle that runs
            // past its right or bottom edge is also drawn from the wrapped copies. Past both
            // edges, the corner copy is drawn as well.
            if (offsetX != 0 || offsetY != 0) {
               if (right > bufferWidth) {
                  g.drawImage(bufferImage, innerX, blinkTick, 20);
               }

               if (top + height > bufferHeight) {
                  g.drawImage(bufferImage, hintX, innerY, 20);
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
               int textWidth = getTextWidth2(textId) + 1;
               short[] bounds = units[unit].animation.getVariant();
               // The label is centred over the sprite: half the variant width minus half the text
               // width. It sits one line height above the sprite top.
               int labelX = units[unit].tileX * 22 + units[unit].subX + cameraOffsetX + units[unit].animation.groupOffsets[0] + (bounds[2] >> 1) - (textWidth >> 1);
               int labelY = (mapHeight - units[unit].tileY - 1) * 22 - units[unit].subY + cameraOffsetY + units[unit].animation.groupOffsets[1] - lineHeight;
               // The label is drawn only while its centre lies within the screen width and the
               // unit is on screen. It is then clamped: with screenWidth 128 and textWidth 41, an
               // x of -5 becomes 0 and an x of 100 becomes 87.
               if (labelX + (textWidth >> 1) >= 0 && labelX + (textWidth >> 1) <= screenWidth && units[unit].animation.isOnScreen()) {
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
            // focusIndex must be a valid units index whenever saveRecord is non-null; its initial
            // -1 would fail here.
            if (saveRecord != null && (bounds = units[focusIndex].animation.getVariant()) != null) {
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
               drawTileByIndex(g, buttonImages2, 32, centerX, markerY, 3);
               drawTileByIndex(g, frameImages, 80, centerX, markerY - 1, 3);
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
}
