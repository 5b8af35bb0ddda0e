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
		// index: width, height, anchor y (-1 for the bottom row), frame delay. Sheet 6 holds its
		// frames (delay 0): the door keeps its pose, and the trigger box and target keep the box
		// that configure gave them, which a new frame would replace.
		int[][] sizes = {
			{12, 36, -1, 6}, {12, 36, -1, 6}, {12, 36, -1, 6}, {8, 8, 4, 6}, {4, 4, 2, 6},
			{12, 36, -1, 6}, {12, 36, -1, 0}, {8, 8, -1, 6}, {8, 8, 4, 6}, {12, 12, -1, 6},
			{24, 24, 12, 6}, {8, 8, 8, 6}, {12, 12, -1, 6}, {6, 6, 3, 6}, {6, 6, 3, 6}};
		for (int k = 0; k < sizes.length; k++) {
			write("s" + k + ".bin", spriteSheet(sizes[k][0], sizes[k][1], sizes[k][2] < 0 ? sizes[k][1] - 1 : sizes[k][2], sizes[k][3], k));
		}
		write("t0.bin", tileSheet(false));
		write("t1.bin", tileSheet(true));
		write("map.bin", map());
		write("scripts0.bin", set(heroScripts(), 208));
		write("scripts1.bin", set(soldierScripts(), 100));
		// The devices: 41 beam post (5), 9 sweeping light (52), 17 camera (53), 25 rotating rays
		// (54), 33 scripted scenery (56). Each starts at script 1; 0 is destroyed.
		write("scripts41.bin", set(new byte[][] {once(3, -1, 3), script(seg(0, always(0, 0)),
			seg(SEES, when(SEES, 9, 2), when(SEES | NOT, 9, 0)), seg(0, always(1, 1)))}, 2));
		write("scripts9.bin", set(new byte[][] {once(3, -1, 3), watch(7, 0x200, 502)}, 2));
		write("scripts17.bin", set(new byte[][] {once(3, -1, 3), watch(0, 0, 503)}, 2));
		write("scripts25.bin", set(new byte[][] {once(3, -1, 3), watch(7, 0x100, 502)}, 2));
		write("scripts33.bin", set(new byte[][] {null, once(1, 2, 0), once(2, 1, 0)}, 3));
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
	static byte[] spriteSheet(int w, int h, int anchorY, int delay, int seed) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		int[] offsets = new int[15];
		for (int i = 0; i < 15; i++) {
			offsets[i] = packed.size();
			byte[] block = flatBlock(w * h, 1 + (i + seed) % 15);
			packed.write(block, 0, block.length);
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
				out.write(delay);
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
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#................................#.....#",
		"#...........................sss..#.....#",
		"#.............ss............sss........#",
		"#.........====ss....bbbb....sss........#",
		"#.........====ss....~~~~....sss........#",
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

	// Hero (set 0) script numbers; 180, 206 and 207 are queued by Sprite.think.
	static final int IDLE = 1, PARTNER = 2, STAND = 3, WALK = 4, TURN = 5, CLIMB = 6, DROP = 7, AIM = 8,
		AIM_HOLD = 9, SHOOT = 10, RELOAD = 11, CROUCH = 12, DIVE = 13, STRIKE = 14, GRAB = 15, HOLD = 16,
		HIT = 17, FINISH = 18, RELEASE = 19, BLOCKED = 20;
	// Hero conditions: key tests in the low nibble (1 fire, 2 jump, 3 forward, 4 backward, 5 punch,
	// 6 bomb, 7 and 8 up and down as seen from the facing, 9 and 10 A and B), terrain rules in bits
	// 12 to 15; the rest are activeConditions bits (16 facing right, 64 a key pressed in this script,
	// 256 a soldier to grab, 512 a body, 2048 an empty clip, 0x100000 no ammo at all).
	static final int FIRE = 1, JUMP = 2, FORWARD = 3, BACKWARD = 4, PUNCH = 5, BOMB = 6, UP = 7, DOWN = 8,
		KEY_A = 9, KEY_B = 10, WALL = 0x3000, EDGE = 0x5000, LEDGE = 0x7000, BRIDGE = 0xb000, DOOR = 0xc000,
		RIGHT = 0x10, PRESSED = 0x40, SOLDIER = 0x100, BODY = 0x200, EMPTY = 0x800, NO_AMMO = 0x100000,
		NOT = 0x80;

	/** What the hero does when a key is down; without forward, the keys but the forward key. */
	static byte[] heroKeys(boolean forward) {
		return cat(
			when(SOLDIER | PUNCH, 1, GRAB),
			when(BODY | PUNCH, 1, GRAB),
			when(FIRE, 1, AIM),
			when(JUMP | LEDGE, 1, CLIMB),
			forward ? cat(
				when(FORWARD | DOOR, 1, BLOCKED),
				when(FORWARD | WALL, 1, BLOCKED),
				when(FORWARD | EDGE, 1, DROP),
				when(FORWARD, 1, WALK)) : new byte[0],
			when(BACKWARD, 1, TURN),
			// Facing right the down key is condition 7, facing left condition 8.
			when(RIGHT | UP | EDGE, 1, STRIKE),
			when(RIGHT | UP | BRIDGE, 1, DIVE),
			when(RIGHT | UP, 1, CROUCH),
			when(RIGHT | DOWN, 1, STAND),
			when(DOWN | EDGE, 1, STRIKE),
			when(DOWN | BRIDGE, 1, DIVE),
			when(DOWN, 1, CROUCH));
	}

	/** A script that plays one animation once and then queues next, or stays on last (next -1). */
	static byte[] once(int anim, int next, int last, int... pairs) {
		return script(seg(0, always(0, anim), always(pairs)), seg(0), seg(0, next >= 0 ? always(1, next) : always(0, last)));
	}

	/** Set 0: the hero (type 1) and the partner (type 7). */
	static byte[][] heroScripts() {
		byte[][] s = new byte[208][];
		// Each script's first segment starts an animation afresh, so its second segment waits at
		// least one loop before the third queues what follows.
		s[IDLE] = script(seg(0, always(0, 0)), seg(SOLDIER | BODY, heroKeys(true)), seg(0, always(1, IDLE)));
		// Blocked: the same keys but forward, so that holding it against a wall does not loop.
		s[BLOCKED] = script(seg(0, always(0, 0)), seg(SOLDIER | BODY, heroKeys(false)), seg(0, always(1, IDLE)));
		s[PARTNER] = once(0, PARTNER, 0);
		s[STAND] = once(0, IDLE, 0);
		// One cell per step; arg 256 is one cell.
		s[WALK] = once(1, IDLE, 0, 2, 256);
		s[TURN] = once(5, IDLE, 0, 6, 2);
		s[CLIMB] = once(3, IDLE, 0, 2, 256, 3, 0xfe00);
		// Off the edge, he hangs in the air for a loop, then falls onto what lies below.
		s[DROP] = script(seg(0, always(0, 4, 2, 256)), seg(0), seg(0, always(3, 0x300, 10, 2, 1, IDLE)));
		s[STRIKE] = once(43, IDLE, 0, 9, 3);
		s[AIM] = script(seg(NO_AMMO, when(NO_AMMO, 1, STAND), always(0, 18, 9, 1, 8, 0)), seg(0), seg(0, always(1, AIM_HOLD)));
		s[AIM_HOLD] = script(seg(NO_AMMO, when(NO_AMMO, 9, 0, 1, STAND), always(0, 18)), seg(EMPTY,
			when(EMPTY, 1, RELOAD),
			when(PRESSED | FIRE, 1, SHOOT),
			when(BACKWARD, 9, 0, 1, STAND),
			// Stat 0 above zero aims up whichever way he faces, but conditions 7 and 8 swap keys
			// when he faces right: there the second entry of each pair turns the first around.
			when(UP, 7, 0x100),
			when(RIGHT | UP, 7, 0xfe00),
			when(DOWN, 7, 0xff00),
			when(RIGHT | DOWN, 7, 0x200)), seg(0, always(1, AIM_HOLD)));
		// The shot flag stays for one tick: updateAim fires, and the next pass aims again.
		s[SHOOT] = script(seg(NO_AMMO | EMPTY, when(NO_AMMO, 9, 0, 1, STAND), when(EMPTY, 1, RELOAD), always(0, 18, 9, 2)),
			seg(0, after(1, 9, 1)), seg(0, always(1, AIM_HOLD)));
		s[RELOAD] = once(11, AIM_HOLD, 0, 9, 7);
		s[CROUCH] = script(seg(0, always(0, 2, 14, 1)), seg(0), seg(0,
			when(RIGHT | UP, 1, CROUCH), when(RIGHT, 14, 11, 1, IDLE), when(DOWN, 1, CROUCH), always(14, 11, 1, IDLE)));
		s[DIVE] = script(seg(0, always(0, 44, 14, 1, 14, 2)), seg(0), seg(0,
			when(RIGHT | UP, 1, DIVE), when(RIGHT, 14, 11, 14, 12, 1, IDLE), when(DOWN, 1, DIVE), always(14, 11, 14, 12, 1, IDLE)));
		s[GRAB] = script(seg(SOLDIER | BODY, when(SOLDIER | BODY | NOT, 1, STAND), when(SOLDIER, 9, 4), when(BODY, 9, 4), always(0, 6)),
			seg(0), seg(0, always(1, HOLD)));
		s[HOLD] = script(seg(0, always(0, 7)), seg(0,
			when(PUNCH, 1, HIT),
			when(BOMB, 1, FINISH),
			when(KEY_A, 1, RELEASE),
			when(KEY_B, 1, RELEASE)), seg(0, always(1, HOLD)));
		s[HIT] = once(8, HOLD, 0, 12, 503);
		s[FINISH] = once(9, IDLE, 0, 12, 504);
		s[RELEASE] = once(10, IDLE, 0, 9, 4);
		// Out: shot down, drowned while diving, fallen; he stops aiming, and the level is then built again.
		s[207] = once(100, -1, 101, 9, 0);
		s[206] = once(102, -1, 101, 9, 0);
		s[180] = once(103, -1, 101, 9, 0);
		return s;
	}

	// Soldier (set 1) script numbers: frameBase rows 0 to 4 are 88 to 92 (start, attack, unused,
	// and the two reactions after a flinch); 93 and 94 are the two patrol legs. The rest are the
	// numbers that Sprite queues: 7 turn, 9 to 12 steps, 21 and 22 flinch, 23, 24, 46 and 47 fall,
	// 39 finished, 73 to 78 held, 80 to 84 carried, 86 dropped.
	static final int START = 88, ATTACK = 89, REACT = 91, REACT_HELD = 92, PATROL_OUT = 93, PATROL_BACK = 94;
	// Soldier conditions: 1 he sees the hero.
	static final int SEES = 1;

	/** Set 1: the soldiers (type 2). */
	static byte[][] soldierScripts() {
		byte[][] s = new byte[100][];
		// Patrol: command 10 arg 3 walks to the point of his mode (1 start, 2 far point, 3 alarm
		// point); each leg then sets the mode of the next, so an alarm sends him to his alarm
		// point once before he patrols again.
		s[START] = once(0, PATROL_OUT, 0, 14, 2);
		s[PATROL_OUT] = script(seg(0, always(0, 0)), seg(SEES, when(SEES, 1, ATTACK)), seg(0, always(10, 3, 14, 1, 1, PATROL_BACK)));
		s[PATROL_BACK] = script(seg(0, always(0, 0)), seg(SEES, when(SEES, 1, ATTACK)), seg(0, always(10, 3, 14, 2, 1, PATROL_OUT)));
		s[7] = once(5, -1, 0, 6, 2);
		// A step of walkTo; seeing the hero he shoots instead. The shot flag lasts one tick.
		byte[] step = script(seg(SEES, when(SEES, 0, 6, 9, 1, 9, 2), when(SEES | NOT, 0, 1, 2, 256)), seg(0, after(1, 9, 0)));
		s[9] = s[10] = s[11] = s[12] = step;
		// Aims and fires on the next tick, striking whenever the hero comes within reach; again
		// while he sees him. The shot hits what the sight line of the same pass met.
		s[ATTACK] = script(seg(0, always(0, 6, 9, 1)), seg(SEES, always(9, 6), after(1, 9, 2), after(2, 9, 0)),
			seg(SEES, when(SEES, 1, ATTACK), always(1, PATROL_OUT)));
		// Hit: flinch (21, 22), then raise the alarm and attack.
		s[21] = once(21, -1, 0);
		s[22] = once(22, -1, 0);
		s[REACT] = s[REACT_HELD] = once(0, ATTACK, 0, 13, 3, 14, 3);
		// Down: he falls and stays down.
		s[23] = once(23, -1, 25);
		s[24] = once(24, -1, 25);
		s[46] = once(46, -1, 48);
		s[47] = once(47, -1, 48);
		// Held by the hero: grabbed, struggling (74, which the hero's commands cut short), hit,
		// released, finished; a body is picked up (80), carried (81) and dropped (84).
		s[73] = once(73, 74, 0);
		s[74] = once(74, 74, 0, 12, 501);
		s[75] = s[76] = s[77] = once(75, 74, 0, 12, 503);
		s[78] = once(78, -1, 79, 12, 500);
		s[39] = once(39, -1, 40, 12, 500);
		s[80] = once(80, 81, 0);
		s[81] = once(81, 81, 0);
		s[82] = s[83] = once(82, 81, 0);
		s[84] = once(84, -1, 25);
		s[86] = once(86, 74, 0, 12, 506);
		return s;
	}

	/**
	 * A watching device: each pass it runs move (command and argument, 0 0 for none); seeing the
	 * hero it shows animation 1 and calls the alarm (broadcast of mode 3), then fires its event
	 * with the command 12 argument given, which restarts the script.
	 */
	static byte[] watch(int move, int moveArg, int event) {
		return script(seg(0, always(0, 0)), seg(SEES, move == 0 ? always() : always(move, moveArg), when(SEES, 0, 1, 13, 3)),
			seg(SEES, when(SEES, 12, event), always(1, 1)));
	}
}
