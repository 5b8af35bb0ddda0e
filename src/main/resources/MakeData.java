import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files into the folder named by its argument, in the loaders' own
 * formats: placeholder sprite sheets (SpriteSheet.load), two tile sheets and a two-layer map
 * (TileMap.load), and the script sets (Sprite.loadScripts). Art is blank: every frame is one flat
 * colour. Run from the project folder: java src/main/resources/MakeData.java src/main/resources
 */
public class MakeData {

	static String dir;

	public static void main(String[] args) throws IOException {
		dir = args.length > 0 ? args[0] : ".";
		// index: width, height, anchor y (-1 for the bottom row)
		int[][] sizes = {
			{12, 36, -1}, {12, 36, -1}, {12, 36, -1}, {8, 8, 4}, {4, 4, 2},
			{12, 36, -1}, {12, 24, -1}, {8, 8, -1}, {8, 8, 4}, {12, 12, -1},
			{24, 24, 12}, {8, 8, 8}, {12, 12, -1}, {6, 6, 3}, {6, 6, 3}};
		for (int k = 0; k < sizes.length; k++) {
			write("s" + k + ".bin", spriteSheet(sizes[k][0], sizes[k][1], sizes[k][2] < 0 ? sizes[k][1] - 1 : sizes[k][2], k));
		}
		write("t0.bin", tileSheet(false));
		write("t1.bin", tileSheet(true));
		write("map.bin", map());
		write("scripts0.bin", set(heroScripts(), 208));
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(dir + "/" + name);
		out.write(data);
		out.close();
	}

	/** Fifteen flat colours, ARGB4444; index 0 is transparent. */
	static final int[] COLOURS = {
		0x0000, 0xfe22, 0xf2e2, 0xf22e, 0xfee2, 0xf2ee, 0xfe2e, 0xfeee,
		0xf888, 0xf842, 0xf284, 0xf428, 0xff84, 0xf4f8, 0xf84f, 0xf8f4};

	static void word(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write(value >> 8 & 0xff);
	}

	/** Run-length blocks, shiftBits 4: a byte is (run - 1) << 4 | colour. */
	static byte[] flatBlock(int pixels, int colour) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (; pixels > 0; pixels -= 16) {
			out.write((Math.min(pixels, 16) - 1) << 4 | colour);
		}
		return out.toByteArray();
	}

	/** Palette 0 is bright; palettes 1 to 4 are the same colours at half strength. */
	static void palettes(ByteArrayOutputStream out, int count, int alpha) {
		out.write(count);
		out.write(16);
		for (int p = 0; p < count; p++) {
			for (int c = 0; c < 16; c++) {
				int colour = COLOURS[c];
				if (p > 0) {
					colour = colour & 0xf000 | (colour & 0xeee) >> 1;
				}
				if (c > 0 && alpha >= 0) {
					colour = colour & 0xfff | alpha << 12;
				}
				word(out, colour);
			}
		}
	}

	/**
	 * A sheet of 15 images of one flat colour each, 120 animations of two frames; animation k
	 * shows image k % 15.
	 */
	static byte[] spriteSheet(int w, int h, int anchorY, int seed) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		int[] offsets = new int[15];
		for (int i = 0; i < 15; i++) {
			offsets[i] = packed.size();
			packed.write(flatBlock(w * h, 1 + (i + seed) % 15), 0, flatBlock(w * h, 1 + (i + seed) % 15).length);
		}
		// flags: frame offsets and shiftBits (0x10), per-image sizes (0x200), animations (0x800),
		// alpha (0x10000)
		word(out, 0x0a10);
		word(out, 0x0001);
		out.write(4);
		word(out, packed.size());
		palettes(out, 5, -1);
		out.write(packed.toByteArray(), 0, packed.size());
		word(out, 15);
		for (int i = 0; i < 15; i++) {
			out.write(w);
			out.write(h);
		}
		int anims = 120;
		out.write(anims);
		for (int a = 0; a < anims; a++) {
			out.write(2);
		}
		out.write(0);
		word(out, anims * 2);
		for (int a = 0; a < anims; a++) {
			for (int f = 0; f < 2; f++) {
				out.write(a % 15);
				out.write(0);
				out.write(6);
				out.write(w / 2);
				out.write(anchorY);
			}
		}
		for (int i = 0; i < 15; i++) {
			word(out, offsets[i]);
		}
		return out.toByteArray();
	}

	/** Tile colours by id: background, wall, ledge, water, deep water, shadow, bridge. */
	static final int[] TILE_COLOURS = {0, 9, 8, 3, 11, 0, 12};

	/** Twelve-pixel tiles; the overlay sheet draws them see-through. */
	static byte[] tileSheet(boolean overlay) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		int[] offsets = new int[TILE_COLOURS.length];
		for (int i = 0; i < TILE_COLOURS.length; i++) {
			offsets[i] = packed.size();
			int colour = overlay ? (i == 5 ? 8 : TILE_COLOURS[i]) : (i == 0 || i == 5 ? 11 : TILE_COLOURS[i]);
			byte[] block = flatBlock(144, colour == 0 ? 1 : colour);
			packed.write(block, 0, block.length);
		}
		// flags: frame offsets and shiftBits (0x10), one size for every frame (0x400), alpha (0x10000)
		word(out, 0x0410);
		word(out, 0x0001);
		out.write(12);
		out.write(12);
		out.write(TILE_COLOURS.length);
		out.write(4);
		word(out, packed.size());
		palettes(out, 1, overlay ? 8 : 15);
		out.write(packed.toByteArray(), 0, packed.size());
		for (int i = 0; i < offsets.length; i++) {
			word(out, offsets[i]);
		}
		return out.toByteArray();
	}

	/**
	 * The level, one character a cell: # wall (class 9), = ledge (4), ~ water (10), b bridge
	 * (12), s shadow (odd class 1 on the overlay layer), . open.
	 */
	static final String[] LEVEL = {
		"########################################",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#................................#.....#",
		"#...........................sss..#.....#",
		"#...........................sss..#.....#",
		"#.........=====.....bbbb....sss..#.....#",
		"#.........=====.....~~~~....sss..#.....#",
		"########################################"};

	static byte[] map() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		layer(out, "#=~b", new int[] {1, 2, 3, 6}, new int[] {0, 9, 4, 10, 11, 1, 12}, 0);
		layer(out, "s", new int[] {5}, new int[] {0, 9, 4, 10, 11, 1, 12}, 0xff);
		return out.toByteArray();
	}

	/** Header kind 11 (palette byte, option byte), a nibble class table, then the cell ids. */
	static void layer(ByteArrayOutputStream out, String chars, int[] ids, int[] classes, int empty) {
		out.write(11);
		out.write(0);
		out.write(0);
		out.write(12);
		out.write(12);
		word(out, classes.length);
		out.write(24);
		for (int i = 0; i < classes.length; i += 2) {
			out.write(classes[i] | (i + 1 < classes.length ? classes[i + 1] << 4 : 0));
		}
		out.write(16);
		word(out, LEVEL[0].length());
		word(out, LEVEL.length);
		for (int y = 0; y < LEVEL.length; y++) {
			for (int x = 0; x < LEVEL[y].length(); x++) {
				int at = chars.indexOf(LEVEL[y].charAt(x));
				out.write(at < 0 ? empty : ids[at]);
			}
		}
	}

	/** Bytes after each command number 0 to 14, as Sprite.commandArgSizes. */
	static final int[] COMMAND_ARGS = {1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1};

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i], 0, parts[i].length);
		}
		return out.toByteArray();
	}

	/** Commands as pairs of number and argument. */
	static byte[] commands(int[] pairs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			out.write(pairs[i]);
			out.write(pairs[i + 1]);
			if (COMMAND_ARGS[pairs[i]] == 2) {
				out.write(pairs[i + 1] >> 8);
			}
		}
		return out.toByteArray();
	}

	static byte[] entry(int op, int arg, int width, int[] pairs) {
		byte[] block = commands(pairs);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(op);
		for (int i = 0; i < width; i++) {
			out.write(arg >> (8 * i));
		}
		out.write(block.length);
		out.write(block, 0, block.length);
		return out.toByteArray();
	}

	/** Runs its commands on every pass. */
	static byte[] always(int... pairs) {
		return entry(0, 0, 0, pairs);
	}

	/** Runs its commands on the pass whose count equals passes. */
	static byte[] after(int passes, int... pairs) {
		return entry(1, passes, 1, pairs);
	}

	/** Runs its commands when every condition bit of cond holds (bit 0x80 negates). */
	static byte[] when(int cond, int... pairs) {
		if (cond < 0 || cond > 0xffff) {
			return entry(4, cond, 4, pairs);
		}
		return cond > 0xff ? entry(3, cond, 2, pairs) : entry(2, cond, 1, pairs);
	}

	/** A segment: length byte, four-byte condition header, entries. */
	static byte[] seg(int header, byte[]... entries) {
		byte[] body = cat(entries);
		return cat(new byte[] {(byte) (body.length + 5), (byte) header, (byte) (header >> 8), (byte) (header >> 16), (byte) (header >> 24)}, body);
	}

	/** Enter, loop until the animation has looped, leave; missing segments are empty. */
	static byte[] script(byte[]... segments) {
		byte[][] all = new byte[3][];
		for (int i = 0; i < 3; i++) {
			all[i] = i < segments.length ? segments[i] : seg(0);
		}
		return cat(all);
	}

	/** A set file: count, then each script's 16-bit length and bytes; gaps get empty scripts. */
	static byte[] set(byte[][] scripts, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(count);
		for (int i = 0; i < count; i++) {
			byte[] s = i < scripts.length && scripts[i] != null ? scripts[i] : script();
			word(out, s.length);
			out.write(s, 0, s.length);
		}
		return out.toByteArray();
	}

	/** Set 0: the hero (type 1) and the partner (type 7). */
	static byte[][] heroScripts() {
		byte[][] s = new byte[208][];
		// 1: the hero stands.
		s[1] = script(seg(0, always(0, 0)), seg(0), seg(0, always(1, 1)));
		// 2: the partner stands.
		s[2] = script(seg(0, always(0, 0)), seg(0), seg(0, always(1, 2)));
		return s;
	}
}
