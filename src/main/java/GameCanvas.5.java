import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	private static boolean exitRequested;
	private static int tickCount;
	private static int tickDelay;
	private static long startTime;
	private static boolean pagesFinished;
	private static boolean redrawNeeded;
	private static byte state;
	private static byte previousState;
	private static int pageIndex;
	private static byte linkCount;
	private static byte firstPageCount;
	private static byte secondPageCount;
	private static String[] linkUrls;
	private static String platformUrl;
	private static byte[] firstPageLinks;
	private static byte[] firstPageSteps;
	private static byte[] secondPageLinks;
	private static byte[] secondPageSteps;
	private static byte[] auxBytes;
	private static byte[] auxBytes2;
	private static int textOffset;
	private static int soundFlags = 0;
	private static boolean musicSuspended = false;
	private static int currentTrack = -1;
	private static Player musicPlayer;
	private static int pendingPlays;
	private static byte[][][] animationData;
	private static int bgColor;
	private static Graphics backBuffer;
	private static boolean mapLoaded;
	private static int imageCount;
	private static short[][] imageSpecs;
	private static Image[] images;
	private static short[][] tileBases;
	private static short[][] tileOverlays;
	private static short[] mapCells;
	private static short mapHeight;
	private static short mapWidth;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int initialHeight = ((GameCanvas) null).screenHeight;
	private static int[] keyMasks = null;
	private static int digitValue;
	private static int digitModulus;
	private static long[] keyTimes;
	private static int[] keyQueue;
	private static int keyQueueCount = 0;
	private static byte keyCaptureMode;
	private static short[] keyCodes = {
		48, 49, 50, 51, 52,
		53, 54, 55, 56, 57,
		35, 42, -6, 6, -7,
		7, -5, 5, -3, 3,
		-4, 4, -1, 1, -2,
		2, -32766
	};
	private static int[] keyQueueFlags;
	private static int keyQueueStart = 0;
	private static int cheatFlags;
	private static GameCanvas instance;
	private static long currentTime;
	private static long lastFrameTime = 0L;
	private static int canvasFlags = 1;
	private static Random random;
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	private static byte workerState = 0;
	private static TickLoop tickLoop;
	private static M midlet;
	private static int gameSubState;
	private static short[][] imageData;
	private static Actor[] playerActors;
	private static Actor[] enemyActors;
	private static Actor[] pickupActors;
	private static Actor[] propActors;
	private static Actor[] markerActors;
	private static Actor[] switchActors;
	private static short[][] playerParams;
	private static short[][] enemyParams;
	private static short[][] pickupParams;
	private static short[][] propParams;
	private static short[][] markerParams;
	private static short[][] switchParams;
	private static short[] slotCounts;
	private static int gameState;
	private static boolean pauseShown = false;
	private static boolean resumed = false;
	private static int spawnX;
	private static int spawnY;
	private static int[] defaultKeyMasks = null;
	private static byte[] switchTable;
	private static boolean spawnSet = false;

	/** Key indices whose following key code is treated as the same key. */
	private static final int ROW_ACTION_BITS = 0x1555000;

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
				imageCount = stream.readUnsignedByte();
			} else {
				imageCount = stream.readUnsignedShort();
			}
			imageSpecs = new short[imageCount][3];
			short[][] frames = new short[imageCount][];
			for (int i = 0; i < imageCount; i++) {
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
			// imageData is replaced only after every frame list has been read.
			imageData = frames;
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
	private static void drawMap(Graphics graphics, int x, int y, int width, int height, int scrollX, int scrollY) {
		// Starting one cell before the area lets cells that overlap the left or top edge still be
		// drawn.
		int minX = x - 22;
		int minY = y - 22;
		int maxX = x + width;
		int maxY = y + height;
		graphics.setClip(x, y, width, height);
		graphics.setColor(bgColor);
		graphics.fillRect(x, y, width, height);
		int cellX = scrollX + cameraOffsetX - 22;
		int startY = scrollY + cameraOffsetY - 22;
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
					int tile = mapCells[(mapWidth << 1) * row + (column << 1)] & 0xff;
					short[] base = tileBases[tile];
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
					short[] overlays = tileOverlays[tile];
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

	private static void loadLevel(int level, int unused) {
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
				short paramCount = (short) stream.readByte();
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
						actor.init();
						switch (group) {
							case 2:
								actor.direction = 0;
								break;
							case 6:
								if (Actor.typeData[Actor.typeOffsets[group] + kind][0] == 0) {
									actor.direction = 0;
									break;
								}
								if (Actor.typeData[Actor.typeOffsets[group] + kind][0] == 1) {
									actor.direction = 1;
								}
								break;
							default:
								actor.direction = 1;
								break;
						}
						actor.slot = (short) slot;
					}
					// Arrays are fixed in size: 2 players, 5 enemies, 3 pickups, 5 props, 8
					// markers and 5 switches. An extra entry throws, and the catch stops reading
					// the rest of the actors.
					switch (group) {
						case 0:
							{
								if (playerActors == null) {
									playerActors = new Actor[2];
								}
								playerActors[slot] = actor;
								if (playerParams == null) {
									playerParams = new short[2][];
								}
								playerParams[slot] = params;
								if (actor.animation != null) {
									actor.animation.setSequence(Actor.typeData[Actor.typeOffsets[group] + kind][3]);
								}
								short[] saved;
								// params[0] is a save id. A saved value below 0 leaves the level
								// default unchanged. saved[1] also sets the frame, saved[2] maps
								// to params[2], and saved[0] maps to params[3].
								if (playerParams[slot][0] > 0 && (saved = findSavedEntry(playerParams[slot][0], false)) != null) {
									if (saved[1] >= 0) {
										playerParams[slot][1] = saved[1];
										setActorFrame(actor, (int) saved[1]);
									}
									if (saved[2] >= 0) {
										playerParams[slot][2] = saved[2];
									}
									if (saved[0] >= 0) {
										playerParams[slot][3] = saved[0];
									}
								}
								setActorState(actor, playerParams[slot][5]);
								break;
							}
						case 1:
							{
								if (enemyActors == null) {
									enemyActors = new Actor[5];
								}
								enemyActors[slot] = actor;
								if (enemyParams == null) {
									enemyParams = new short[5][];
								}
								enemyParams[slot] = params;
								if (actor.animation != null) {
									actor.animation.setSequence(Actor.typeData[Actor.typeOffsets[group] + kind][3]);
								}
								short[] saved;
								if (enemyParams[slot][0] > 0 && (saved = findSavedEntry(enemyParams[slot][0], false)) != null) {
									if (saved[1] >= 0) {
										enemyParams[slot][1] = saved[1];
										setActorFrame(actor, (int) saved[1]);
									}
									if (saved[2] >= 0) {
										enemyParams[slot][2] = saved[2];
									}
									if (saved[0] >= 0) {
										enemyParams[slot][3] = saved[0];
									}
								}
								setActorState(actor, enemyParams[slot][5]);
								break;
							}
						case 2:
							{
								if (pickupActors == null) {
									pickupActors = new Actor[3];
								}
								pickupActors[slot] = actor;
								if (actor.animation != null) {
									actor.animation.setSequence(Actor.typeData[Actor.typeOffsets[group] + kind][1]);
								}
								if (1 == kind) {
									pickupActors[slot].animation.setPaused(true);
								}
								if (pickupParams == null) {
									pickupParams = new short[3][];
								}
								pickupParams[slot] = params;
								short[] saved;
								// For pickups, saved[2] goes into params[1] and saved[0] into
								// params[2].
								if (pickupParams[slot][0] > 0 && (saved = findSavedEntry(pickupParams[slot][0], false)) != null) {
									if (saved[2] >= 0) {
										pickupParams[slot][1] = saved[2];
									}
									if (saved[0] >= 0) {
										pickupParams[slot][2] = saved[0];
									}
								}
								break;
							}
						case 3:
							if (propActors == null) {
								propActors = new Actor[5];
							}
							propActors[slot] = actor;
							actor.animation.stop();
							if (propParams == null) {
								propParams = new short[5][];
							}
							propParams[slot] = params;
							break;
						case 5:
							{
								if (markerActors == null) {
									markerActors = new Actor[8];
								}
								markerActors[slot] = actor;
								if (markerParams == null) {
									markerParams = new short[8][];
								}
								markerParams[slot] = params;
								short[] saved;
								if (markerParams[slot][0] > 0 && ((saved = findSavedEntry(markerParams[slot][0], false)) != null && saved[2] >= 0)) {
									markerParams[slot][6] = saved[2];
								}
								break;
							}
						case 6:
							{
								if (switchParams == null) {
									switchParams = new short[5][];
								}
								switchParams[slot] = params;
								short[] saved;
								if (switchParams[slot][1] > 0 && (saved = findSavedEntry(switchParams[slot][1], false)) != null && saved[2] >= 0) {
									switchParams[slot][2] = saved[2];
								}
								byte switchIndex = (byte) params[0];
								byte[] switchInfo = new byte[4];
								// Each switch has four bytes in switchTable. For example, index 3
								// copies bytes 12 to 15.
								System.arraycopy(switchTable, switchIndex << 2, switchInfo, 0, 4);
								setActorState(actor, (short) 0);
								// Only type 0 switches are placed and kept in switchActors. Group
								// 6 is excluded from the general placement below.
								if (switchInfo[0] == 0) {
									if (actor.animation != null) {
										actor.animation.setSequence(Actor.typeData[Actor.typeOffsets[group] + kind][0]);
										actor.place(posX, posY, 10);
									}
									if (switchActors == null) {
										switchActors = new Actor[5];
									}
									switchActors[slot] = actor;
									if (switchParams[slot][2] == 0) {
										switchActors[slot].animation.setPaused(true);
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
						actor.place(posX, posY, 11);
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
			mapCells = new short[mapHeight * mapWidth << 1];
			for (int column = 0; column < mapWidth; column++) {
				for (int row = 0; row < mapHeight; row++) {
					if (cellFormat == 0) {
						// File rows are stored bottom-up, so file row 0 lands in the last map row.
						mapCells[(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)] = (short) stream.readUnsignedByte();
					} else {
						mapCells[(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)] = (short) stream.readUnsignedShort();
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
		if ((canvasFlags & 3) == 3) {
			if (gameState == 7 && gameSubState == 0 || keyCode == 53) {
				if ((canvasFlags & 3) == 3) {
					if (musicSuspended) {
						musicSuspended = false;
						if (currentTrack >= 0) {
							stopSound();
						}
						if (pendingPlays != 0) {
							pendingPlays--;
							startMusic();
							musicPlayer.addPlayerListener(instance);
						}
					}
					pauseShown = false;
					resumed = true;
					setKeyMasks(defaultKeyMasks);
					if (workerState != 0) {
						Thread.yield();
					}
					// Releasing every key drops entries that were held when the pause began.
					for (int i = 0; i < keyCodes.length; i++) {
						instance.keyReleased(keyCodes[i]);
					}
					canvasFlags = 1;
					canvasFlags = 5;
					// Resetting the frame clock keeps the paused time out of the next elapsed
					// value.
					updateFrameTime();
				}
				return;
			}
			return;
		}
		if (keyCode >= 48 && keyCode <= 57) {
			// The modulus is 10^8, so only the last eight digits are kept. For example, 12345678
			// followed by 9 gives 23456789.
			digitValue = (digitValue * 10 + (keyCode - 48)) % digitModulus;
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
					if (firstPageSteps[pageIndex] != 0) {
						previousState = state;
						state = 0;
						// Stepping past the last page ends the pages instead of rebuilding one.
						pageIndex += firstPageSteps[pageIndex];
						if (pageIndex >= firstPageCount) {
							pagesFinished = true;
							break;
						}
						rebuildPage();
					}
					break;
				}
				if (keyCode == -6 && firstPageLinks[pageIndex] < linkCount && linkUrls[firstPageLinks[pageIndex]].compareTo("") != 0) {
					showLink(linkUrls[firstPageLinks[pageIndex]]);
				}
				break;
			case 2:
				if (keyCode == -7) {
					state = previousState;
				}
				break;
			case 3:
				if (keyCode == -7) {
					if (secondPageSteps[pageIndex] != 0) {
						previousState = state;
						state = 0;
						pageIndex += secondPageSteps[pageIndex];
						if (pageIndex >= secondPageCount) {
							pagesFinished = true;
							break;
						}
						rebuildPage();
					}
					break;
				}
				if (keyCode == -6 && secondPageLinks[pageIndex] < linkCount && linkUrls[secondPageLinks[pageIndex]].compareTo("") != 0) {
					showLink(linkUrls[secondPageLinks[pageIndex]]);
				}
				break;
			case 4:
				if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
					if (keyCode == -7) {
						state = previousState;
					}
					break;
				}
				// The game exits whether or not the platform request succeeds.
				try {
					((MIDlet) midlet).platformRequest(platformUrl);
				} catch (Exception exception) {}
				exitRequested = true;
				break;
			default:
				break;
		}
		if (keyMasks == null) {
			return;
		}
		// The queue holds at most 12 entries. A key whose bit is in several masks adds one entry
		// per mask.
		if (keyQueueCount < 12) {
			int bit = 1 << keyIndex(keyCode);
			for (int i = 0; i < keyMasks.length; i++) {
				if ((keyMasks[i] & bit) > 0) {
					keyQueue[keyQueueCount] = keyMasks[i];
					keyTimes[keyQueueCount] = 0L;
					keyQueueCount++;
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {}

	public final void keyReleased(int keyCode) {
		// Entries are removed only while capture mode is on.
		if (keyCaptureMode != 0 && keyMasks != null) {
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
		keyQueueFlags = new int[12];
	}

	private static void setKeyMasks(int[] masks) {
		keyMasks = masks;
		// A new mask set empties the pending key queue.
		keyQueueStart = 0;
		keyQueueCount = 0;
	}

	private static void setKeyCaptureMode(int mode) {
		if ((keyCaptureMode = (byte) mode) == 0) {
			keyQueueCount = 0;
		}
	}

	protected GameCanvas() {}

	public GameCanvas(M owner) {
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
		canvasFlags |= 4;
	}

	/** Returns the milliseconds elapsed since the previous call. */
	private static long updateFrameTime() {
		// Because lastFrameTime starts at 0, the first call returns the full clock value.
		currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastFrameTime;
		lastFrameTime = currentTime;
		return elapsed;
	}

	private static void exitGame() {
		try {
			// Shutdown runs before the MIDlet is destroyed. Failures are ignored.
			shutdown();
			((MIDlet) midlet).notifyDestroyed();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	public static DataInputStream openResource(String name) {
		try {
			InputStream resourceAsStream;
			// A missing resource becomes an IOException and, like any other failure, is rethrown
			// through sneakyThrow.
			if ((resourceAsStream = Class.forName("M").getResourceAsStream(name)) == null) {
				throw new IOException(new StringBuffer().append("File not found: ").append(name).toString());
			}
			return new DataInputStream(resourceAsStream);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
}
