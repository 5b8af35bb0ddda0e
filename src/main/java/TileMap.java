import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds one tile layer: row-major byte ids, optional per-cell transform flags and an optional
 * nibble lookup table.
 */
public class TileMap {

	public TileMap(InputStream i, int frame) {
		load(i, frame);
	}

	/**
	 * Get the tile id for a given position.
	 * @param mapPos cell position in the map
	 * @return tile id
	 */
	public int getTile(int mapPos) {
		// Out-of-range cells and the id byte 0xFF (-1) both report -1 as empty.
		if (mapPos < 0 || mapPos >= this.tileIds.length) {
			return -1;
		}
		if (this.tileIds[mapPos] == -1) {
			return -1;
		}
		// The id byte is read unsigned, so ids 128 to 255 index the table instead of going
		// negative; without a table the id itself is returned.
		return tileTable == null ? this.tileIds[mapPos] & 0x00ff : tileTable[this.tileIds[mapPos] & 0x00ff];
	}

	/**
	 * Draw a tile at a given position.
	 * @param mapPos Map cell of the tile to draw
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 */
	public void drawTile(int mapPos, int x, int y) {
		if (mapPos < 0 || mapPos >= this.tileIds.length) {
			return;
		}
		byte flags = 0;
		// Empty cells draw nothing. Without a flag array every tile draws untransformed.
		if (this.tileIds[mapPos] != -1) {
			if (this.tileFlags != null) {
				flags = this.tileFlags[mapPos];
			}
			this.sheet.drawFrame(this.tileIds[mapPos] & 255, x, y, flags, 0);
		}
	}

	/**
	 * Load a tilemap from an input stream.
	 * @param in Input stream of the tilemap
	 */
	public void load(InputStream in, int frame) {
		try {
			int headerKind = in.read() & 0x00ff;
			// Only a first byte of 10 or 11 is taken as the header kind. For any other value the
			// next byte decides instead.
			if (headerKind != 10 && headerKind != 11) {
				headerKind = in.read() & 0x00ff;
			}
			if (headerKind == 11) {
				GameCanvas.mapSetting = (byte) in.read();
				// The first map loaded fixes the first values; later loads only update the current
				// ones.
				if (GameCanvas.firstMapSetting == -1) {
					GameCanvas.firstMapSetting = GameCanvas.mapSetting;
				}
				GameCanvas.mapOption = (byte) in.read();
				if (GameCanvas.firstMapOption == -1) {
					GameCanvas.firstMapOption = GameCanvas.mapOption;
				}
			}
			this.tileWidth = in.read() & 255;
			this.tileHeight = in.read() & 255;
			final int tileTableSize = (in.read() & 0x00ff) | ((in.read() & 0x00ff) << 8);
			int tileFormat = in.read() & 0x00ff;
			if (tileFormat == 24) {
				// Two entries per byte, low nibble first, so an odd size is rounded up: 5 entries
				// take 3 bytes and a 6-slot table.
				this.tileTable = new byte[tileTableSize + (tileTableSize & 1)];
				int i = 0;
				while (i < this.tileTable.length) {
					int pair = in.read();
					this.tileTable[i++] = (byte) (pair & 0xf);
					this.tileTable[i++] = (byte) (pair >> 4 & 0xf);
				}
				// The layout byte for the cells follows the table.
				tileFormat = in.read() & 0x00ff;
			}
			this.mapWidth = (in.read() & 0x00ff) | ((in.read() & 0x00ff) << 8);
			this.mapHeight = (in.read() & 0x00ff) | ((in.read() & 0x00ff) << 8);
			this.tileIds = new byte[this.mapWidth * this.mapHeight];
			if (tileFormat == 15) {
				int mapPos = 0;
				this.tileFlags = new byte[this.mapWidth * this.mapHeight];
				for (int i = 0; i < mapHeight; i++) {
					for (int j = 0; j < mapWidth; j++) {
						this.tileIds[mapPos] = (byte) in.read();
						final int flags = in.read() & 0x00ff;
						// Only the two top bits are kept; they select the drawing transform.
						this.tileFlags[mapPos] = (byte) (flags & 0xc0);
						mapPos++;
					}
				}
			} else if (tileFormat == 16) {
				new DataInputStream(in).readFully(this.tileIds);
			} else if (tileFormat == 17) {
				this.tileFlags = new byte[this.mapWidth * this.mapHeight];
				new DataInputStream(in).readFully(this.tileIds);
				new DataInputStream(in).readFully(this.tileFlags);
			} else if (tileFormat == 18) {
				final int mapSize = this.mapWidth * this.mapHeight;
				new DataInputStream(in).readFully(this.tileIds);
				this.tileFlags = new byte[mapSize];
				for (int i = 0; i < mapSize; i++) {
					// The high bit marks a mirrored tile, and 0xFF is kept as the empty id. For
					// example, 0x85 becomes id 5 with flag 0x80.
					if (this.tileIds[i] < 0 && this.tileIds[i] != -1) {
						this.tileIds[i] &= 127;
						this.tileFlags[i] = -128;
					}
				}
			}
		} catch (Exception ex) {
		}
		System.gc();
		// Set even when reading stopped part way, leaving whatever was read so far.
		this.frame = frame;
	}

	/**
	 * Copy a rectangle of tiles.
	 * @param dstX destination column
	 * @param dstY destination row
	 * @param srcX source column
	 * @param srcY source row
	 * @param width width in tiles
	 * @param height height in tiles
	 */
	public void copyRegion(int dstX, int dstY, int srcX, int srcY, int width, int height) {
		// Cells are addressed row-major (x + y * mapWidth) with no bounds checks, so both
		// rectangles must lie inside the map.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				this.tileIds[dstX + x + (dstY + y) * this.mapWidth] = this.tileIds[srcX + x + (srcY + y) * this.mapWidth];
				if (this.tileFlags != null) {
					this.tileFlags[dstX + x + (dstY + y) * this.mapWidth] = this.tileFlags[srcX + x + (srcY + y) * this.mapWidth];
				}
			}
		}
	}

	public int mapHeight, mapWidth, tileWidth, tileHeight;
	public byte[] tileIds, tileFlags;
	public byte[] tileTable;
	public int frame;
	public SpriteSheet sheet;
}
