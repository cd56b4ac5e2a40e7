import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int screenWidth;
	public static int screenHeight;
	private static int lineHeight;
	private static int tickCount;
	private static boolean paused;
	private static boolean soundEnabled;
	private static int pressedKey;
	private static int releasedKey;
	private static short levelIndex;
	private static short[][] frameIndexes;
	private static Player player;
	private static int chunkStart;
	private static int writePos;
	private static int[] crcTable;
	private static byte alphaKey;
	private static byte[] paletteRgb;
	private static byte[] alphaTable;
	private static byte[] imageOut;
	private static byte[] pixelBuffer;
	private static byte[] pngHeader;
	private static byte[] pngFooterTemplate;
	private static Image bufferImage;
	private static Graphics backBuffer;
	private static short[][] clipRects;
	private static byte clipCount;
	private static boolean clipFull;
	private static short bufferWidth;
	private static short bufferHeight;
	private static short offsetX;
	private static short offsetY;
	private static boolean drawing;
	private static int cameraX;
	private static int cameraY;
	/**
	 * While 0 or above this is the remaining scroll time in ms. -1 means a move has ended and
	 * needs a final check, and -2 means idle.
	 */
	private static long lastTick;
	private static int cameraDstX;
	private static int cameraDstY;
	private static int velocityX;
	private static int velocityY;
	private static int accumX;
	private static int accumY;
	private static int entryCount;
	private static short[][] imageSpecs;
	private static Image[] images;
	private static short[][] blockMatrix;
	private static short[][] cellOverlays;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static short entryTotal;
	private static short mapWidth;
	private static short mapHeight;
	private static boolean loadingAssets;
	private static byte[][] spriteData;
	private static byte[][][] animationData;
	private static byte[][] keyedBlocks;
	private static int bufferOffsetX;
	private static int animationTick;
	private static int contentX;
	private static int contentY;
	private static int hintX;
	private static int blinkTick;
	private static int innerX;
	private static int innerY;
	private static long noTime;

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
		GameCanvas.hintX = 0;
		GameCanvas.blinkTick = 0;
		GameCanvas.innerX = GameCanvas.screenWidth;
		GameCanvas.innerY = GameCanvas.screenHeight;
		GameCanvas.noTime = -1L;
		GameCanvas.screenWidth = 128;
		GameCanvas.screenHeight = 128;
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
		writeInt2(computeCrc32(GameCanvas.imageOut, 12, 17));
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
		writeInt2(dataSize + 6 + blockCount * 5);
		// The chunk CRC covers the type and data but not the length, so it starts here.
		GameCanvas.chunkStart = GameCanvas.writePos;
		// IDAT chunk type followed by the zlib header
		writeInt2(1229209940L);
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
		writeInt2(adlerB << 16 | adlerA);
		writeInt2(computeCrc32(GameCanvas.imageOut, GameCanvas.chunkStart, GameCanvas.writePos - GameCanvas.chunkStart));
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
			for (int i = 0; i < images.length; ++i) {
				if (indexes[i] != -1 && images[i] == null) {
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
		try {
			String string;
			// Ids 1 to 9 are padded to two digits.
			if (fileId > 0 && fileId < 10)
				string = "0" + fileId;
			else
				string = "" + fileId + "";

			DataInputStream dataInputStream = openResource(string);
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
						GameCanvas.paletteRgb = buildImageData(paletteId, paletteKey);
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
			GameCanvas.imageOut = (GameCanvas.pixelBuffer = null);
		} catch (Exception ex) {
		}
		return images;
	}

	/**
	 * Flags not listed map to 0.
	 */
	private static int mapFlagToCode(final int flag) {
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
		final int contentX = GameCanvas.contentX;
		final int contentY = GameCanvas.contentY;
		final int imageWidth = contentX;
		GameCanvas.bufferImage = null;
		// Retries while createImage throws an Exception. An Error such as OutOfMemoryError is not
		// caught and leaves the loop.
		while (GameCanvas.bufferImage == null) {
			try {
				GameCanvas.bufferImage = Image.createImage(imageWidth, contentY);
			} catch (Exception ex) {
			}
		}
		GameCanvas.backBuffer = GameCanvas.bufferImage.getGraphics();
		GameCanvas.bufferWidth = (short) imageWidth;
		GameCanvas.bufferHeight = (short) contentY;
	}

	private static void updateScroll(final long time) {
		final long elapsed = time;
		// A move has ended. Go idle if the camera sits on the target; otherwise re-apply the
		// target, which restarts a move only if clamping changes it.
		if (GameCanvas.lastTick == -1L) {
			if (GameCanvas.cameraDstX == GameCanvas.cameraOffsetX && GameCanvas.cameraDstY == GameCanvas.cameraOffsetY) {
				GameCanvas.lastTick = -2L;
				GameCanvas.velocityX = 0;
				GameCanvas.velocityY = 0;
			} else {
				setViewTarget(GameCanvas.cameraDstX, GameCanvas.cameraDstY, 0L);
			}
		}
		if (GameCanvas.lastTick >= 0L) {
			if ((GameCanvas.lastTick -= elapsed) <= 0L) {
				// When time runs out, the pending delta is set to the full remaining distance, so
				// the next applyPendingScroll lands exactly on the target.
				GameCanvas.cameraX = GameCanvas.cameraOffsetX - GameCanvas.cameraDstX;
				GameCanvas.cameraY = GameCanvas.cameraOffsetY - GameCanvas.cameraDstY;
				GameCanvas.accumX = (GameCanvas.accumY = 0);
				GameCanvas.lastTick = -1L;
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
				renderLayers();
			}
		}
		final long delta = time;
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
				ActorRegistry.actors[i].update(delta);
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
			if (!GameCanvas.drawing) {
				// Deltas smaller than the buffer scroll it in place. Larger ones only change the
				// offset and force the full redraw below.
				if (Math.abs(GameCanvas.cameraX) < GameCanvas.bufferWidth
						&& Math.abs(GameCanvas.cameraY) < GameCanvas.bufferHeight) {
					scrollBuffer(GameCanvas.cameraX, GameCanvas.cameraY);
				} else {
					GameCanvas.cameraOffsetX -= GameCanvas.cameraX;
					GameCanvas.cameraOffsetY -= GameCanvas.cameraY;
					GameCanvas.drawing = true;
				}
				// These hold the negated wrap offsets and the far edge of the content measured
				// from them.
				GameCanvas.hintX = -GameCanvas.offsetX;
				GameCanvas.blinkTick = -GameCanvas.offsetY;
				GameCanvas.innerX = GameCanvas.hintX + GameCanvas.contentX;
				GameCanvas.innerY = GameCanvas.blinkTick + GameCanvas.contentY;
			} else {
				// A full redraw is already pending, so only the offset is updated.
				GameCanvas.cameraOffsetX -= GameCanvas.cameraX;
				GameCanvas.cameraOffsetY -= GameCanvas.cameraY;
			}
			GameCanvas.cameraX = (GameCanvas.cameraY = 0);
		}
		if (GameCanvas.drawing) {
			GameCanvas.drawing = false;
			GameCanvas.offsetX = (GameCanvas.offsetY = 0);
			GameCanvas.hintX = (GameCanvas.blinkTick = 0);
			GameCanvas.innerX = GameCanvas.hintX + GameCanvas.contentX;
			GameCanvas.innerY = GameCanvas.blinkTick + GameCanvas.contentY;
			drawMap(GameCanvas.backBuffer, 0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight, 0, 0);
			renderLayers();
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

	private static void renderLayers() {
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
		GameCanvas.lastTick = duration;
		GameCanvas.accumX = (GameCanvas.accumY = 0);
		// Velocity is in pixels per second, so 100 pixels over 500 ms gives 200. A duration of 0
		// leaves lastTick at 0, so the next update jumps straight to the target.
		if (duration != 0L) {
			final int distanceX = GameCanvas.cameraOffsetX - x;
			final int distanceY = GameCanvas.cameraOffsetY - y;
			GameCanvas.velocityX = (int) (distanceX * 1000 / duration);
			GameCanvas.velocityY = (int) (distanceY * 1000 / duration);
		}
	}

	private static void loadMapData(final DataInputStream dataInputStream) {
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


}
