import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static boolean paintSuspended;
	private static int counter;
	private static int timer;
	private static int delay;
	private static boolean ready;
	private static Image backgroundImage;
	private static boolean initialized;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static byte mode;
	private static byte subMode;
	private static boolean[] flags;
	private static byte[] buffer;
	private static byte[][] chunks = null;
	private static byte[] levelData;
	private static byte[] tileData;
	private static byte[] recordData;
	private static int stage;
	private static int fontHeight;
	private static boolean pauseEnabled;
	private static byte errorState = 0;
	private static boolean soundStopped = false;
	private static int currentTrack = -1;
	private static boolean repeatTrack = false;
	private static int repeatCount;
	private static int cameraX;
	private static int cameraY;
	private static Graphics backBuffer;
	private static int frameCount;
	private static Image[] images;
	private static short[][] blockMatrix;
	private static short[] blockIndex2;
	private static short mapHeight;
	private static short mapWidth;
	private static int[] keyMap = null;
	private static long[] timestamps;
	private static int[] flagTable2;
	private static int flagCount = 0;
	private static GameCanvas instance;
	private static int flagBits = 1;
	private static Random random;
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	private static byte loadingMode = 0;
	private static Loader loader;
	private static long splashElapsed = 0L;
	private static Image splashImage = null;
	private static short splashIndex = -1;
	private static int transparentPixelColor;
	private static int gameState;
	private static int firstIndex;
	private static int activeIndex;
	private static int historyTop;
	private static int[] history;
	private static long lastTickTime = 0L;
	private static Animation animation = null;
	private static int loadingLabelWidth = -1;
	private static long dotTimer;
	private static short[][] itemFlags;
	private static boolean softKeysVisible = false;
	private static int actorIndex = -1;
	private static Actor[] actors;
	private static short[] STATE_LOOKUP = {0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 3, 2};
	private static int screen;
	private static int activeMenu = -1;
	private static String loadingText = "";
	private static boolean showDots = false;
	private static int tileFrame = 0;
	private static int[] helpTextIds;
	private static int scrollLine = 0;
	private static boolean listEndVisible = false;
	private static int gridX = 0;
	private static int gridY = 0;
	private static int messageWidth = 0;
	private static int messageHeight = 0;
	private static int messageLines = 0;
	private static int messageOffset = 0;
	private static int messageTextId;
	private static int labelTextId;
	private static boolean messageFits;
	private static boolean gridDrawn;
	private static Image[] gridImages = null;
	private static Image[] tileImages = null;
	private static int[][] tileLayout = {{0, 16, -1, 2}, {64, 80, 176, -1, 50}, {128, 144, 176, -1, 50}, {32, 176, -1, 50},
			{48, 176, -1, 50}, {-1}, {96, 112, -1, 98}};
	private static int[][] gridLayout = {{50, 32, 32, 32, 32, 48}, {114, 96, 96, 96, 96, 112}, {178, 160, 160, 160, 160, 176}};
	private static int levelIndex;
	private static boolean sceneHidden = false;
	private static byte[] statusBytes = new byte[2];
	private static boolean popupVisible = false;
	private static int letterboxHeight = 0;
	private static boolean overlayVisible = false;
	private static short popupId;
	private static boolean gridBackground = false;
	private static int[] savedKeyMap = null;
	private static int[] pauseKeyMap = {32};
	private static boolean softKeyDelay = false;
	private static int softKeyTimer = 0;
	private static Image endingImage;
	private static boolean endingShown = false;
	private static int actorX;
	private static int actorY;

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
			animation.draw(graphics, screenWidth >> 1, screenHeight >> 1);
			short[] bounds = animation.getBounds();
			int textY = screenHeight / 2 + bounds[3] / 2 + (fontHeight - 4);
			if (!showDots) {
				drawTextBlock(graphics, 29, (screenWidth - loadingLabelWidth) / 2, textY, screenWidth, screenHeight, 0, 6);
				return;
			}
			drawText(graphics, loadingText, screenWidth >> 1, textY, 3);
			return;
		}
		if (errorState != 0) {
			drawPanel(graphics, 0, 0, screenWidth, screenHeight);
			countLines(42, screenWidth - 16);
			drawTextBlock(graphics, 42, 8, screenHeight / 2, screenWidth - 16, screenHeight, 0, 3);
			return;
		}
		prepareFrame();
		switch (screen) {
			case 1:
				if (!sceneHidden) {
					drawScene(graphics);
					if (softKeysVisible) {
						if (softKeyDelay && softKeyTimer < 200) {
							drawSoftKeys(graphics, -1, 3);
							break;
						}
						drawSoftKeys(graphics, 4, 3);
					}
				}
				break;
			case 7:
				drawMenu(graphics);
				drawScreen(graphics);
				break;
			case 9:
				if (!sceneHidden) {
					drawScene(graphics);
					if (overlayVisible) {
						drawOverlay(graphics);
					}
					if (letterboxHeight > 0) {
						graphics.setColor(0, 0, 0);
						graphics.setClip(0, 0, screenWidth, letterboxHeight);
						graphics.fillRect(0, 0, screenWidth, letterboxHeight);
						graphics.setClip(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
						graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
					}
					if (popupVisible) {
						drawPopup(graphics, -1);
						drawSoftKeys(graphics, 5, 3);
						break;
					}
					drawSoftKeys(graphics, -1, 3);
				}
				break;
			case 11:
				drawMenu(graphics);
				break;
			case 12:
				{
					int frame = tileFrame;
					drawTileRow(graphics, tileLayout, tileImages, frame, 0, true);
					drawTextBlock(graphics, 259, 0, 16, screenWidth, fontHeight - 4, 0, 17);
					drawTextBlock(graphics, 262, 0, 16 + 3 * (fontHeight - 4) / 2, screenWidth, fontHeight - 4, 0, 17);
					String bullet = " - ";
					int bulletWidth = measureText(" - ".getBytes());
					int y = 16 + 4 * (fontHeight - 4);
					// With fontHeight 16 on a 128-pixel screen, lines are 12 pixels and the list
					// starts at y 64. areaHeight is then 46 and visibleHeight 36, which is three
					// lines.
					int areaHeight = screenHeight - (16 + 4 * (fontHeight - 4)) - 16 - 2;
					// Visible area rounded down to whole lines
					int visibleHeight = areaHeight / (fontHeight - 4) * (fontHeight - 4);
					int linesBefore = 0;
					listEndVisible = true;
					// scrollLine counts lines across all items, with one spacer line after each
					// item. An item partly scrolled off starts at line "skipped" and is drawn
					// without its bullet.
					for (int i = 0; i < helpTextIds.length; i++) {
						int textId;
						if ((textId = helpTextIds[i]) > 0) {
							int lineCount = countLines(textId, screenWidth - bulletWidth - bulletWidth / 3);
							int skipped;
							if ((skipped = scrollLine - linesBefore) <= lineCount) {
								if (skipped <= 0) {
									skipped = 0;
								}
								int blockHeight = (lineCount - skipped) * (fontHeight - 4);
								// The block that crosses the bottom is cut there, and this also
								// marks that more of the list follows, which shows the down arrow.
								if (y + blockHeight > visibleHeight + (16 + 4 * (fontHeight - 4))) {
									blockHeight -= y + blockHeight - (visibleHeight + (16 + 4 * (fontHeight - 4)));
									listEndVisible = false;
								}
								if (blockHeight > 0) {
									if (skipped == 0) {
										drawText(graphics, bullet, 0, y, 20);
									}
									drawTextBlock(graphics, textId, bulletWidth, y, screenWidth - bulletWidth - bulletWidth / 3, blockHeight, skipped, 20);
								}
								y += (lineCount - skipped) * (fontHeight - 4) + (fontHeight - 4);
							}
							linesBefore += lineCount + 1;
						}
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (scrollLine > 0) {
						drawUpArrow(graphics, screenWidth >> 1, 16 + 4 * (fontHeight - 4) - 2);
					}
					if (!listEndVisible) {
						drawDownArrow(graphics, screenWidth >> 1, 16 + 4 * (fontHeight - 4) + visibleHeight + 2 + 4);
					}
					drawSoftKeys(graphics, 5, 3);
					break;
				}
			case 13:
				drawScreen(graphics);
				break;
			case 14:
				drawScreen(graphics);
				break;
			case 16:
				drawScene(graphics);
				drawPopup(graphics, popupId);
				drawSoftKeys(graphics, 5, 3);
				break;
			case 18:
			case 19:
				drawScene(graphics);
				drawOverlay(graphics);
				break;
			case 27:
				{
					if (gridBackground) {
						drawScene(graphics);
					}
					if (gridImages != null) {
						// Six 15-pixel columns and three 17-pixel rows make 90 by 51. On 128 by
						// 128 the grid starts at 19, 38.
						gridX = (screenWidth - gridLayout[0].length * 15) / 2;
						gridY = (screenHeight - gridLayout.length * 17) / 2;
						for (int row = 0; row < gridLayout.length; row++) {
							for (int col = 0; col < gridLayout[row].length; col++) {
								drawImageFrame(graphics, gridImages, gridLayout[row][col], gridX, gridY, 20);
								gridX += 15;
							}
							gridX = (screenWidth - gridLayout[0].length * 15) / 2;
							gridY += 17;
						}
						if (!gridDrawn) {
							gridDrawn = true;
							drawScene(graphics);
						}
						drawSoftKeys(graphics, 5, 3);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(255, 0, 0);
						messageFits = drawTextBlock(graphics, messageTextId, (screenWidth - messageWidth) / 2,
								screenHeight - messageLines * (fontHeight - 4) >> 1, messageWidth, messageHeight, messageOffset, 3);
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
					if (!endingShown) {
						drawOverlay(graphics);
						break;
					}
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(endingImage, screenWidth - endingImage.getWidth() >> 1, screenHeight - endingImage.getHeight() >> 1, 0);
					// The actor moves across first. The closing text and soft keys appear only
					// once actorX reaches screenWidth.
					if (actorX < screenWidth) {
						actors[actorIndex].animation.draw(graphics, actorX, (screenHeight - endingImage.getHeight() >> 1) + actorY);
						break;
					}
					drawTextBlock(graphics, 149, 0, screenHeight - endingImage.getHeight() >> 1, screenWidth, screenHeight, 0, 3);
					drawSoftKeys(graphics, 5, -1);
					break;
				}
			default:
				break;
		}
		// Bits 1 and 2 together draw the pause panel over every screen except screen 7 at level 0.
		if ((flagBits & 3) == 3) {
			if (screen != 7 || gameState != 0) {
				drawPanel(graphics, 0, 0, screenWidth, screenHeight);
				int lineCount = countLines(38, screenWidth - 16);
				int textHeight = (fontHeight - 4) * lineCount;
				drawTextBlock(graphics, 38, 8, screenHeight / 2 - textHeight / 2, screenWidth - 16, screenHeight - 16, 0, 3);
			}
		}
	}

	public final void hideNotify() {
		if (activeMenu != -1 && (screen != 7 || gameState != 0)) {
			// Hiding pauses only when bit 4 is set and pauseEnabled is true.
			if ((flagBits & 4) != 4 || !pauseEnabled) {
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
					if (repeatTrack) {
						if (repeatCount != 0) {
							repeatCount--;
						}
					} else {
						repeatCount = 0;
					}
					if (repeatCount == 0) {
						currentTrack = -1;
					}
					stopSound();
				}
				flagBits = 3;
				// Ends as 11 (bits 1, 2 and 8). Bits 1 and 2 together make paint draw the pause
				// panel.
				flagBits = 11;
				// Saving only when the current map is not the pause map keeps savedKeyMap from
				// ever holding pauseKeyMap.
				if (keyMap != pauseKeyMap) {
					savedKeyMap = keyMap;
					setKeyMap(pauseKeyMap);
				}
			}
		}
	}

	/**
	 * Clears every bit, but only when bit 1 is set. Other bits on their own are left as they are.
	 */
	public static void clearFlags() {
		if ((flagBits & 1) == 1) {
			flagBits = 0;
		}
	}

	private static void startLoading() {
		loadingMode = 1;
		prepareFrame();
		if (animation == null) {
			(animation = Animation.create(7)).resetFrame(0);
			animation.resume();
		}
		lastTickTime = System.currentTimeMillis();
		loadingText = "...";
		if (loadingLabelWidth == -1) {
			loadingLabelWidth = textWidth(29);
		}
		loadingText = ".";
		new Thread(loader).start();
		// Wait until the loader thread reports that it is running
		while (!loader.running) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {} catch (Exception e) {}
		}
	}

	private static void stopLoading() {
		Loader task;
		if ((task = loader).running) {
			task.stopRequested = true;
			task.running = false;
			// Blocks until the loader thread clears stopRequested, checking every 250 ms.
			while (task.stopRequested) {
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
		updateElapsedTime();
		loadingMode = 0;
	}

	public static void loadingTick() {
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
		for (int i = 0; i < flagCount; i++) {
			if ((flagTable2[i] & 0x4000000) > 0) {
				quitGame();
			}
		}
		// splashIndex -1 makes the first image load at once. After that, each image stays for 2000
		// ms of accumulated time.
		if (splashElapsed >= 2000L || splashIndex == -1) {
			splashElapsed = 0L;
			splashIndex++;
			splashImage = null;
			int color = 0;
			try {
				int chunkLen = 0;
				String splashResName = "/spl" + splashIndex + ".png";
				DataInputStream splashStream;
				(splashStream = openResource(splashResName)).skip(8L);
				// Skip PNG chunks until the palette ("PLTE") and take its first colour
				for (int chunkType = 0; chunkType != 1347179589; chunkType = splashStream.readInt()) {
					splashStream.skip(chunkLen);
					// Adding 4 covers the chunk's CRC, so the next skip lands on the following
					// chunk's length field.
					chunkLen = splashStream.readInt() + 4;
				}
				for (int i = 0; i < 3; i++) {
					color = (color << 8) + splashStream.readUnsignedByte();
				}
				splashStream.close();
			} catch (Exception e) {}
			// If any read fails, including when the image has no palette, the background takes
			// whatever colour was built so far, starting from 0.
			transparentPixelColor = color;
			try {
				splashImage = Image.createImage("/spl" + splashIndex + ".png");
			} catch (Exception e) {}
			updateElapsedTime();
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
		// Groups in menuTable end with -1. This counts steps taken by nextIndex from firstIndex to
		// that marker.
		while (menuTable[idx] != -1) {
			idx = nextIndex(idx);
			len++;
		}
		return len;
	}

	private static int nextIndex(int idx) {
		// Past the last entry this returns menuTable.length without checking isKeyAllowed, so the
		// result must not be used as an index.
		if (idx == menuTable.length - 1) {
			return idx + 1;
		}
		idx++;
		for (; !isKeyAllowed(menuTable[idx]); idx++) {}
		return idx;
	}

	private static int nextWrappedIndex(int idx) {
		do {
			idx++;
			if (idx == menuTable.length || menuTable[idx] == -1) {
				idx = firstIndex;
			}
		} while (!isKeyAllowed(menuTable[idx]));
		return idx;
	}

	private static int prevIndex(int idx) {
		// At 0 this returns -1, which stops the backward walk in undoSelection.
		if (idx == 0) {
			return idx - 1;
		}
		idx--;
		for (; !isKeyAllowed(menuTable[idx]); idx--) {}
		return idx;
	}

	private static int prevWrappedIndex(int idx) {
		do {
			if (--idx < 0 || menuTable[idx] == -1) {
				// Wrap to the last entry of the current group
				for (; menuTable[idx + 1] != -1; idx++) {}
			}
		} while (!isKeyAllowed(menuTable[idx]));
		return idx;
	}

	private static void resetSelection(boolean clearPick) {
		history = new int[menuTable.length];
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
			if (menuTable[i] == -1) {
				len++;
			}
		}
		return len;
	}

	private static void selectItem(int targetLevel) {
		// A level already in the history cuts the history back to that entry and restores it
		// instead of pushing a new one.
		if (historyTop >= 0) {
			for (int i = 0; i <= historyTop; i++) {
				if (countMarkers(history[i]) == targetLevel) {
					historyTop = i;
					undoSelection();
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
			if (menuTable[activeIndex] == -1) {
				gameState++;
				firstIndex = nextIndex(activeIndex);
			}
			activeIndex = nextIndex(activeIndex);
		}
		enterScreen(STATE_LOOKUP[targetLevel]);
	}

	private static void undoSelection() {
		// Requires at least one history entry.
		historyTop--;
		int idx;
		gameState = countMarkers(idx = history[historyTop + 1]);
		activeIndex = idx;
		int start;
		for (start = idx; start >= 0 && menuTable[start] != -1; start = prevIndex(start)) {}
		if (start == 0) {
			firstIndex = start;
		} else {
			firstIndex = nextIndex(start);
		}
		enterScreen(STATE_LOOKUP[gameState]);
	}

	private static boolean hasSelection() {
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
				return "" + (levelIndex + 1);
			case 1:
				return "" + statusBytes[0];
			case 2:
				// statusBytes[1] of 4 selects text 260, and each step up selects the next text.
				return getText(260 + statusBytes[1] - 4);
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
				return getText(labelTextId);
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

	private static void handleKey(Actor actor, short key) {
		if (actor.animation == null) {
			return;
		}
		switch (key) {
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

	private static void handleAction(Actor actor, int action) {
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
}
