/*
 * Loads a packed sprite sheet from a stream and draws its frames through a shared Graphics. load
 * reads a little-endian flag word, then the header, palettes and packed pixel bytes, then optional
 * size and animation tables, frame offsets and a nibble table, in that stream order. setGraphics
 * must be called before drawFrame. Drawing decodes a frame's runs into rgbBuffer and either draws
 * it directly or, after initCache, keeps one Image per frame and palette. graphics, drawWidth,
 * drawHeight, rgbBuffer and tempImage are static, so every sheet shares them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

	public SpriteSheet() {
		if (rgbBuffer == null) {
			// All instances share one 8192-int buffer, so a decoded frame must have at most 8192
			// pixels, for example 64 by 128.
			rgbBuffer = new int[8192];
		}
	}

	/**
	 * Load the sprite.
	 * @param in sprite data stream
	 */
	public void load(InputStream in) {
		// Any exception ends loading silently and leaves the fields read so far in place.
		try {
			// The four bytes are read least significant first, so the bytes 01 02 00 00 give flags
			// 0x201.
			this.flags = (in.read() & 0x000000ff) | 
			((in.read() & 0x000000ff) << 8) | 
			(((in.read() & 0x000000ff) << 16) | (in.read() & 0x000000ff) << 24);
			loadHeader(in);
			// With these bits the header skipped the frame count, so it comes from the number of
			// size pairs. This must happen before the offsets are read, because their count
			// depends on it.
			if ((this.flags & 2560) != 0L) {
				loadSequences(in);
				this.frameCount = this.frameSizes.length / 2;
			}
			if ((this.flags & 16) != 0L) {
				this.frameOffsets = new short[this.frameCount];
				for (int i = 0; i < this.frameCount; i++) {
					// Each offset is a little-endian 16-bit position in packedData where that
					// frame's runs begin; decodeRuns reads it unsigned.
					this.frameOffsets[i] = (short) ((in.read() & 0x000000ff) | (in.read() & 0x000000ff) << 8);
				}
			}
			if ((this.flags & 524288L) != 0L && in.read() == 24) {
				// Each byte holds two 4-bit values, low nibble first, and the length is rounded up
				// to even: 3 frames give 4 entries from 2 bytes.
				this.nibbles = new byte[this.frameCount + (this.frameCount & 1)];
				int i = 0;
				while (i < this.nibbles.length) {
					int nibble = in.read();
					this.nibbles[i++] = (byte) (nibble & 0xf);
					this.nibbles[i++] = (byte) (nibble >> 4 & 0xf);
				}
			}
			selectPalette(0);
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * Load the header.
	 * @param in
	 */
	public void loadHeader(InputStream in) {
		try {
			// Width, height and frame count come from the header only when none of the bits 0x200,
			// 0x800 or 0x40000 is set.
			if ((this.flags & 264704L) == 0L) {
				this.defaultWidth = in.read() & 255;
				this.defaultHeight = in.read() & 255;
				this.frameCount = in.read() & 255;
			}
			if ((this.flags & 262168L) != 0L) {
				this.shiftBits = in.read() & 255;
			}
			this.dataLength = (in.read() & 0x000000ff) | (in.read() & 0x000000ff) << 8;
			// mask keeps the low shiftBits bits of a packed byte, which index the palette, while
			// the high bits give the run length: shiftBits 4 gives mask 15, and shiftBits 0 gives
			// mask 0.
			this.mask = 255 >> 8 - this.shiftBits;
			this.palettes = new int[in.read() & 255][];
			final int paletteLength = in.read() & 255;
			for (int i = 0; i < this.palettes.length; i++) {
				this.palettes[i] = new int[paletteLength];
				for (int c = 0; c < paletteLength; c++) {
					this.palettes[i][c] = (in.read() & 0x000000ff) | (in.read() & 0x000000ff) << 8;
					// Each 16-bit entry holds four 4-bit channels with alpha highest; multiplying
					// a nibble by 0x11 repeats it into a full byte, so 0xF80C becomes 0xFF8800CC.
					this.palettes[i][c] = ((this.palettes[i][c] & 0xf000) >>> 12) * 0x11000000 | 
					((this.palettes[i][c] & 0xf00) >>> 8) * 0x110000 | 
					((this.palettes[i][c] & 0xf0) >>> 4) * 0x1100 | 
					(this.palettes[i][c] & 0xf) * 0x11;
				}
			}
			this.paletteCache = new int[this.palettes.length][][];
			selectPalette(0);
			// With flag 4 set, the pixel bytes are not read here and packedData stays unset.
			if ((this.flags & 4L) == 0L) {
				this.packedData = new byte[this.dataLength];
				new DataInputStream(in).readFully(this.packedData);
			}
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * Load the sequences.
	 * @param inputStream
	 */
	public void loadSequences(InputStream inputStream) {
		try {
			int sequenceLength = 0;
			// A little-endian frame count is followed by one width byte and one height byte per
			// frame.
			this.frameSizes = new byte[(inputStream.read() & 0x000000ff | (inputStream.read() & 0x000000ff) << 8) * 2];
			new DataInputStream(inputStream).readFully(this.frameSizes);
			if ((this.flags & 2048L) == 0L) {
				return;
			}
			// A length byte is read for each animation, and frameStarts holds the running total
			// before it, so lengths 3 and 2 give starts 0 and 3.
			this.frameStarts = new short[inputStream.read() & 255];
			this.animFrames = new byte[this.frameStarts.length];
			for (int i = 0; i < this.frameStarts.length; i++) {
				this.frameStarts[i] = (short) sequenceLength;
				this.animFrames[i] = (byte) (inputStream.read() & 255);
				sequenceLength += this.animFrames[i];
			}
			// The repeat byte is skipped.
			inputStream.read();
			sequenceLength = inputStream.read() & 255 | (inputStream.read() & 255) << 8;
			// sequenceData gets one zeroed 5-byte record beyond the n records read, and
			// sequenceCount includes it.
			this.sequenceData = new byte[(sequenceLength + 1) * 5];
			this.sequenceCount = sequenceLength + 1;
			for (int i = 0; i < sequenceLength; i++) {
				new DataInputStream(inputStream).readFully(this.sequenceData, i * 5, 5);
				// Bits 0x20, 0x10 and 0x08 of a record's second byte each announce one trailing
				// byte, which is read and discarded.
				int skip = this.sequenceData[i * 5 + 1] & 0x38;
				if ((skip & 32) != 0) {
					inputStream.read();
				}
				if ((skip & 16) != 0) {
					inputStream.read();
				}
				if ((skip & 8) != 0) {
					inputStream.read();
				}
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * Set the size of the next frame to draw.
	 * @param index Index of the frame
	 */
	public void setFrameSize(int index) {
		// An out-of-range index leaves the previous drawWidth and drawHeight untouched.
		if (index >= this.frameCount) {
			return;
		}
		// With flag 1024 every frame uses the header size; otherwise each frame's size comes from
		// its pair in frameSizes.
		if ((this.flags & 1024L) != 0L) {
			SpriteSheet.drawWidth = this.defaultWidth;
			SpriteSheet.drawHeight = this.defaultHeight;
		} else {
			SpriteSheet.drawWidth = this.frameSizes[index * 2 + 0] & 255;
			SpriteSheet.drawHeight = this.frameSizes[index * 2 + 1] & 255;
		}
	}

	/**
	 * Decode the frame.
	 * @param frameIndex Frame index
	 * @param length Length of the frame
	 */
	public void decodeRuns(int frameIndex, int length) {
		// A packed byte whose high bits are zero is one pixel looked up in currentPalette.
		// Otherwise it is a run of count plus one pixels of one color, copied from a prefilled row
		// of activePalettes. With shiftBits 4, the byte 0x35 writes color 5 four times. The loop
		// ends once length or more pixels are written.
		int pixel = 0, pos = frameOffsets[frameIndex] & 0xffff, count, color;
		while (pixel < length) {
			count = (this.packedData[pos] & 255) >> this.shiftBits;
			if (count == 0) {
				rgbBuffer[pixel++] = this.currentPalette[this.packedData[pos++] & this.mask];
			} else {
				color = this.packedData[pos++] & this.mask;
				System.arraycopy(this.activePalettes[color], 0, rgbBuffer, pixel, count + 1);
				pixel += count + 1;
			}
		}
	}

	/**
	 * Select a palette.
	 * @param palette index of the palette.
	 */
	public void selectPalette(int palette) {
		// An out-of-range index is ignored.
		if (palette >= this.palettes.length) {
			return;
		}
		// With the image cache on, switching palettes picks that palette's per-frame Image array,
		// which is allocated on first use. initCache clears currentPalette so that this test
		// passes on its next call.
		if (this.currentPalette != this.palettes[palette] && this.imageCache != null) {
			if (this.imageCache[palette] == null) {
				this.imageCache[palette] = new Image[this.frameCount];
			}
			this.currentImages = this.imageCache[palette];
		}
		this.currentPalette = this.palettes[palette];
		// Each color gets a row of (255 >> shiftBits) + 1 copies, the longest run a packed byte
		// can encode, so decodeRuns copies a run with one arraycopy. Rows are built once per
		// palette and then kept.
		if (this.paletteCache[palette] == null) {
			this.paletteCache[palette] = new int[this.palettes[palette].length][];
			for (int i = 0; i < this.paletteCache[palette].length; i++) {
				this.paletteCache[palette][i] = new int[(255 >> this.shiftBits) + 1];
				for (int c = 0; c <= 255 >> this.shiftBits; c++) {
					this.paletteCache[palette][i][c] = this.palettes[palette][i];
				}
			}
		}
		this.activePalettes = this.paletteCache[palette];
	}

	public static final int getTransform(int transform) {
		// Bits 0x40 and 0x80 of the tile flags choose the MIDP transform; with both set (0xC0) the
		// frame is rotated 180 degrees.
		switch (transform & 192) {
			case 64:
				return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
			case 128:
				return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			case 192:
				return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
			default:
				return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		}
	}

	/**
	 * Draw a frame.
	 * @param frameIndex Index of the frame
	 * @param x Frame X coordinates
	 * @param y Frame Y coordinates.
	 * @param tileFlags Sprite flags
	 * @param color Color used when drawing a character
	 */
	public void drawFrame(int frameIndex, int x, int y, int tileFlags, int color) {
		// When all four bits of 0xF0 are set, frameIndex is drawn as a character in the given
		// color, and the previous color is restored afterwards.
		if ((tileFlags & 240) == 240) {
			final int previous = SpriteSheet.graphics.getColor();
			SpriteSheet.graphics.setColor(color);
			SpriteSheet.graphics.drawChar((char) frameIndex, x, y, 0);
			SpriteSheet.graphics.setColor(previous);
			return;
		}
		if (frameIndex >= this.frameCount) {
			return;
		}
		// A frame starting right of or below the clip is skipped before its size is looked up; one
		// ending left of or above the clip is skipped after.
		if (x >= SpriteSheet.graphics.getClipX() + SpriteSheet.graphics.getClipWidth()) {
			return;
		}
		if (y >= SpriteSheet.graphics.getClipY() + SpriteSheet.graphics.getClipHeight()) {
			return;
		}
		setFrameSize(frameIndex);
		if (SpriteSheet.drawWidth <= 0 || SpriteSheet.drawHeight <= 0) {
			return;
		}
		if (x + SpriteSheet.drawWidth < SpriteSheet.graphics.getClipX() || y + SpriteSheet.drawHeight < SpriteSheet.graphics.getClipY()) {
			return;
		}
		// Without initCache every draw decodes the frame again; with it, each frame is decoded
		// once per palette into an Image.
		if (this.currentImages == null) {
			decodeRuns(frameIndex, SpriteSheet.drawWidth * SpriteSheet.drawHeight);
			// drawRGB cannot transform, so a transformed frame goes through a temporary image.
			if ((tileFlags & 192) != 0) {
				// Flag bit 0x10000 decides whether the alpha channel is processed.
				SpriteSheet.tempImage = Image.createRGBImage(rgbBuffer, SpriteSheet.drawWidth, SpriteSheet.drawHeight, (this.flags & 65536L) != 0L);
				SpriteSheet.graphics.drawRegion(SpriteSheet.tempImage, 0, 0, SpriteSheet.drawWidth, SpriteSheet.drawHeight, getTransform(tileFlags), x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				SpriteSheet.graphics.drawRGB(rgbBuffer, 0, SpriteSheet.drawWidth, x, y, SpriteSheet.drawWidth, SpriteSheet.drawHeight, (this.flags & 65536L) != 0L);
			}
		} else {
			if (this.currentImages[frameIndex] == null) {
				cacheFrame(frameIndex, tileFlags);
			}
			if ((tileFlags & 192) != 0) {
				SpriteSheet.graphics.drawRegion(this.currentImages[frameIndex], 0, 0, SpriteSheet.drawWidth, SpriteSheet.drawHeight, getTransform(tileFlags), x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				SpriteSheet.graphics.drawImage(this.currentImages[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static final void setGraphics(Graphics g) {
		SpriteSheet.graphics = g;
	}

	/**
	 * Initialize the cache.
	 */
	public void initCache() {
		// The array has one slot per palette and is kept across calls until clearCache drops it.
		if (this.imageCache == null) {
			this.imageCache = new Image[this.palettes.length][];
		}
		this.currentPalette = null;
		selectPalette(0);
	}

	/**
	 * Clear the cache.
	 */
	public void clearCache() {
		// When the cache is already off nothing happens; otherwise both arrays are dropped, and
		// drawFrame decodes on every draw until initCache runs again.
		if (this.currentImages == null) {
			return;
		}
		this.imageCache = null;
		this.currentImages = null;
	}

	/**
	 * Cache the frame.
	 * @param frame Number of the frame
	 * @param iMirror unused
	 */
	public void cacheFrame(int frame, int iMirror) {
		// The Image is stored in the current palette's array, so it keeps that palette's colors;
		// the second argument is not read.
		setFrameSize(frame);
		decodeRuns(frame, SpriteSheet.drawWidth * SpriteSheet.drawHeight);
		this.currentImages[frame] = Image.createRGBImage(rgbBuffer, SpriteSheet.drawWidth, SpriteSheet.drawHeight, (this.flags & 65536L) != 0L);
	}

	public int dataLength;
	public static Graphics graphics;
	public byte[] packedData;
	public short[] frameOffsets;
	/**
	 * currentPalette maps a color index to one ARGB pixel, and activePalettes holds the prefilled
	 * run rows for the same palette.
	 */
	public int currentPalette[], activePalettes[][];
	public Image[][] imageCache;
	public Image[] currentImages;
	public int[][][] paletteCache;
	public int[][] palettes;
	public byte nibbles[];
	public int shiftBits;
	public int mask;
	public long flags;
	public int defaultHeight, defaultWidth;
	public int frameCount;
	public static Image tempImage;
	/* sequences */
	public byte frameSizes[];
	public byte sequenceData[];
	public int sequenceCount;
	public short frameStarts[];
	public byte animFrames[];
	/**
	 * setFrameSize sets these just before drawFrame and cacheFrame read them.
	 */
	public static int drawWidth, drawHeight;
	public static int rgbBuffer[];
}
