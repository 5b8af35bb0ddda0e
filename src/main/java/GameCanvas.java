import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The full-screen canvas that joins the engine: it loads the sheets, the map, the script sets and
 * the level's objects, ticks every listed sprite about 15 times a second, and paints the map view
 * (origin 4, 12, 168 x 180 pixels), the sprites by layer and a status line. Its statics are the
 * shared state that Sprite, TileMap and TileMap2 read.
 */
public class GameCanvas extends Canvas implements Runnable {

	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Builds the level, then ticks and repaints until shutdown; while paused it only sleeps.
	 */
	public void run() {
		buildLevel();
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
				repaint();
				serviceRepaints();
			}
			long wait = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Loads everything the level needs and places its objects; the sheets are loaded once, the
	 * map, the scripts and the objects on every build.
	 */
	public static void buildLevel() {
		inTransition = true;
		for (int k = 0; k < sprites.length; k++) {
			sprites[k] = null;
		}
		spriteCount = 0;
		player = null;
		score = 0;
		counts = new int[4];
		restartPending = false;
		freezeTimer = 0;
		if (sheets == null) {
			sheets = new SpriteSheet[15];
			for (int k = 0; k < sheets.length; k++) {
				sheets[k] = loadSheet("/s" + k + ".bin");
			}
			tileSheets = new SpriteSheet[] {loadSheet("/t0.bin"), loadSheet("/t1.bin")};
		}
		tileMap = new TileMap2();
		tileMap.loadLayers(GameCanvas.class.getResourceAsStream("/map.bin"), 2, 0L);
		tileMap.setupMap(168, 180, tileSheets);
		tileMap.originX = 4;
		tileMap.originY = 12;
		tileMap.dirty = true;
		// Each scripted type takes one set: its base from scriptSets, plus difficulty past set 0.
		int highest = 0;
		for (int k = 0; k < level.length; k++) {
			highest = Math.max(highest, scriptSet(level[k][0]));
		}
		Sprite.scripts = new byte[highest + 1][][];
		for (int k = 0; k < level.length; k++) {
			int set = scriptSet(level[k][0]);
			if (set >= 0 && Sprite.scripts[set] == null) {
				Sprite.loadScripts(GameCanvas.class.getResourceAsStream("/scripts" + set + ".bin"), set);
			}
		}
		for (int k = 0; k < level.length; k++) {
			int params[] = new int[level[k].length - 3];
			System.arraycopy(level[k], 3, params, 0, params.length);
			Sprite s = new Sprite(sheets[level[k][1]], level[k][0], params, level[k][2]);
			// Children made with faction -1 that nothing else lists are drawn a layer above.
			if (s.type == 1) {
				player = s;
				addSprite(s.children[1], level[k][2] + 1);
			}
			if (s.type == 1 || s.type == 7) {
				addSprite(s.children[0], level[k][2] + 1);
			}
		}
		onGround = tileMap.isSolid(player.xPos >> 8, (player.yPos >> 8) + 1);
		followPlayer();
		inTransition = false;
	}

	private static SpriteSheet loadSheet(String name) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(GameCanvas.class.getResourceAsStream(name));
		// Cached frames are drawn as images, which the clip trims; drawRGB of a frame that
		// crosses the screen's edge fails on the emulator.
		sheet.initCache();
		return sheet;
	}

	/**
	 * The script set a type takes, or -1 for types that run no scripts.
	 */
	private static int scriptSet(int type) {
		for (int k = 0; k < scriptSets.length; k += 2) {
			if (scriptSets[k] == type) {
				return scriptSets[k + 1] + (scriptSets[k + 1] > 0 ? difficulty : 0);
			}
		}
		return -1;
	}

	private static void followPlayer() {
		tileMap.scrollTo((player.xPos >> 8) - 84, (player.yPos >> 8) - 120);
	}

	/**
	 * One game tick: sprites run their scripts and move, then ground, timers, camera and keys.
	 */
	public static void tick() {
		frameTick++;
		keyEdge = keyState & ~keyStateOld;
		if (pendingSound >= 0) {
			playSound(200 + pendingSound * 100, 100);
			pendingSound = -1;
			pendingPriority = -1;
		}
		for (int k = 0; k < spriteCount; k++) {
			Sprite s = sprites[k];
			if (s == null) {
				continue;
			}
			s.update();
			if (s == player && (s.flags & 0x200) != 0) {
				s.updateAim();
			}
			s.advanceFrame();
		}
		onGround = tileMap.isSolid(player.xPos >> 8, (player.yPos >> 8) + 1);
		if (freezeTimer > 0) {
			freezeTimer--;
		}
		if (restartPending && freezeTimer == 0) {
			buildLevel();
		}
		followPlayer();
		keyStateOld = keyState;
		keyState &= ~keyReleased;
		keyReleased = 0;
	}

	protected void paint(Graphics g) {
		if (tileMap == null || inTransition) {
			return;
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		tileMap.render(g);
		SpriteSheet.setGraphics(g);
		int camX = (tileMap.viewX - tileMap.originX) << 8;
		int camY = (tileMap.viewY - tileMap.originY) << 8;
		g.setClip(tileMap.originX, tileMap.originY, 168, 180);
		for (int layer = 0; layer < 4; layer++) {
			for (int k = 0; k < spriteCount; k++) {
				if (sprites[k] != null && spriteLayers[k] == layer) {
					sprites[k].draw(camX, camY);
				}
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString("SCORE " + score + "  HP " + player.timer + "  AMMO " + player.getStat(5) + "/" + player.getStat(6), 4, 194, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Lists a sprite in the first free slot on a layer from 0 (drawn first) to 3 (drawn last).
	 */
	public static void addSprite(Sprite s, int layer) {
		for (int k = 0; k < sprites.length; k++) {
			if (sprites[k] == null) {
				sprites[k] = s;
				spriteLayers[k] = layer;
				if (k >= spriteCount) {
					spriteCount = k + 1;
				}
				return;
			}
		}
	}

	public static void removeSprite(Sprite s) {
		for (int k = 0; k < spriteCount; k++) {
			if (sprites[k] == s) {
				sprites[k] = null;
			}
		}
		while (spriteCount > 0 && sprites[spriteCount - 1] == null) {
			spriteCount--;
		}
	}

	/**
	 * The nearest other listed sprite that has a bit of mask in its flags, or null.
	 */
	public static Sprite findSprite(Sprite from, int mask) {
		Sprite found = null;
		long best = Long.MAX_VALUE;
		for (int k = 0; k < spriteCount; k++) {
			Sprite s = sprites[k];
			if (s == null || s == from || (s.flags & mask) == 0) {
				continue;
			}
			long dx = (s.xPos - from.xPos) >> 8;
			long dy = (s.yPos - from.yPos) >> 8;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				found = s;
			}
		}
		return found;
	}

	/**
	 * 1001: the hero is out, and the level is built again after a short pause. 0: no event.
	 * Any other number toggles flag 1 of every listed sprite of that group.
	 */
	public static void notify(int event, Sprite from) {
		if (event == 1001) {
			if (!restartPending) {
				restartPending = true;
				freezeTimer = 30;
			}
			return;
		}
		if (event == 0) {
			return;
		}
		for (int k = 0; k < spriteCount; k++) {
			if (sprites[k] != null && sprites[k].group == event) {
				sprites[k].flags ^= 1;
			}
		}
	}

	/**
	 * Every other live soldier takes mode as its stat 5, which command 10 arg 3 and think read.
	 */
	public static void broadcast(Sprite from, int mode) {
		for (int k = 0; k < spriteCount; k++) {
			Sprite s = sprites[k];
			if (s != null && s != from && s.type == 2 && (s.flags & 1) == 0) {
				s.executeCommand(14, mode);
			}
		}
	}

	public static void finishSprite(Sprite s) {
		counts[0]++;
	}

	/**
	 * Keeps the pending sound of highest priority; the next tick plays it.
	 */
	public static void queueEvent(int sound, int loops, int volume, int priority) {
		if (priority > pendingPriority) {
			pendingSound = sound;
			pendingPriority = priority;
		}
	}

	/**
	 * Plays a tone of freq Hz, turned into the nearest MIDI note at or above it.
	 */
	public static void playSound(int freq, int ms) {
		if (!soundOn) {
			return;
		}
		int note = 69;
		long f = 440000;
		while (f < freq * 1000L && note < 127) {
			f = f * 1059463 / 1000000;
			note++;
		}
		while (f > freq * 1000L && note > 0) {
			f = f * 1000000 / 1059463;
			note--;
		}
		try {
			Manager.playTone(note, ms, 100);
		} catch (MediaException e) {
		}
	}

	/**
	 * Mixes two ARGB colours channel by channel: percent 0 gives c1, 100 gives c2.
	 */
	public static int blend(int c1, int c2, int percent) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = c1 >>> shift & 0xff;
			int b = c2 >>> shift & 0xff;
			result |= (a + (b - a) * percent / 100) << shift;
		}
		return result;
	}

	/**
	 * Integer square root, rounded down.
	 */
	public static int isqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		long x = n;
		long y = (x + 1) >> 1;
		while (y < x) {
			x = y;
			y = (x + n / x) >> 1;
		}
		return (int) x;
	}

	protected void keyPressed(int keyCode) {
		keyState |= keyMask(keyCode);
		keyReleased &= ~keyMask(keyCode);
	}

	/**
	 * A release takes effect after the next tick, so a short tap is still seen once.
	 */
	protected void keyReleased(int keyCode) {
		keyReleased |= keyMask(keyCode);
	}

	private int keyMask(int keyCode) {
		switch (keyCode) {
			case KEY_NUM4:
				return maskLeft;
			case KEY_NUM6:
				return maskRight;
			case KEY_NUM2:
				return maskUp;
			case KEY_NUM8:
				return maskDown;
			case KEY_NUM5:
				return maskFire;
			case KEY_NUM0:
				return maskJump;
			case KEY_NUM7:
				return maskPunch;
			case KEY_NUM9:
				return maskBomb;
			case KEY_NUM1:
				return maskA;
			case KEY_NUM3:
				return maskB;
		}
		try {
			switch (getGameAction(keyCode)) {
				case LEFT:
					return maskLeft;
				case RIGHT:
					return maskRight;
				case UP:
					return maskUp;
				case DOWN:
					return maskDown;
				case FIRE:
					return maskFire;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	public void hideNotify() {
		paused = true;
	}

	public void showNotify() {
		paused = false;
	}

	public void shutdown() {
		running = false;
	}

	/**
	 * The level's objects: type, sheet, layer, then the params configure reads (group, x, y in
	 * pixels, flags, type-specific values). The partner (type 7) comes first: it sets the cell
	 * size that the others snap to.
	 */
	public static final int[][] level = {
		{7, 5, 1, 0, 18, 167, 0, 2, 0},
		{1, 0, 1, 0, 42, 160, 0x80, 1},
		// soldiers: offsets into the frameBase rows, then patrol points in cells
		{2, 2, 1, 0, 174, 160, 0x84, 0, 0, 0, 0, 0, 0, 0},
		{2, 2, 1, 0, 426, 160, 4, 0, 0, 0, 0, 0, 2, -1},
		// animated scenery: animation, palette
		{6, 12, 0, 0, 66, 100, 0, 0, 1, 2},
		// sweeping light: script offset, event when it sees, event when shot
		{52, 12, 2, 0, 90, 20, 0, 0, 0, 0},
		// landing trigger: event; it waits for the first landing
		{12, 6, 0, 0, 0, 0, 0x400, 0},
		// bobbing water line: lowest y, length, two colours
		{90, 6, 2, 0, 240, 155, 158, 48, 0xff88ccff, 0xff4488ff},
		// mine: event
		{51, 12, 1, 0, 306, 160, 0, 0},
		// camera, high in B's room: script offset, event when it sees, event when shot
		{53, 12, 2, 0, 462, 20, 0, 0, 0, 0},
		// trigger box: width, height, event (the door's group)
		{10, 6, 0, 0, 336, 132, 2, 23, 36, 7},
		// target: width, height, event (the beam post's group)
		{50, 6, 0, 0, 384, 120, 0, 12, 24, 9},
		// door of group 7, drawn (flag 4), closed
		{55, 6, 1, 7, 402, 160, 4},
		// timer of group 7: x is its count, y its event; it closes the door again
		{11, 6, 0, 7, 60, 7, 2},
		// scripted scenery: script offset
		{56, 12, 0, 0, 414, 30, 0, 0},
		// rotating rays: script offset, events, spin, rays, length, colour, angle
		{54, 12, 2, 0, 450, 56, 0, 0, 0, 0, 0x600, 3, 120, 0, 0},
		// beam post of group 9, facing left: script offset, event when it sees
		{5, 6, 1, 9, 462, 160, 0, 0, 0, 0},
	};
	/** Pairs of type and first script set. */
	public static final int[] scriptSets = {1, 0, 7, 0, 2, 1, 52, 9, 53, 17, 54, 25, 56, 33, 5, 41};

	public static Random random = new Random(cMIDlet.seed);
	public static SpriteSheet[] sheets;
	public static SpriteSheet[] tileSheets;
	public static TileMap2 tileMap;
	public static Sprite player;
	public static Sprite[] sprites = new Sprite[64];
	public static int[] spriteLayers = new int[64];
	public static int spriteCount;
	public static byte mapSetting, firstMapSetting = -1, mapOption, firstMapOption = -1;
	public static int difficulty;
	public static int frameTick;
	public static int freezeTimer;
	public static boolean onGround;
	public static boolean inTransition;
	public static boolean soundOn = true;
	public static int score;
	public static int[] counts = new int[4];
	public static int[] keys = new int[2];
	public static int keyState, keyStateOld, keyEdge, keyReleased;
	public static int maskLeft = 1, maskRight = 2, maskUp = 4, maskDown = 8, maskFire = 16, maskJump = 32, maskPunch = 64, maskBomb = 128, maskA = 256, maskB = 512;
	public static int pendingSound = -1, pendingPriority = -1;
	public static boolean restartPending;
	public static boolean running = true, paused;
	/** Per-level tables, one entry per shipped level. */
	public static int[][] frameBase = {{88}, {89}, {90}, {91}, {92}};
	public static int[] baseFrame5 = {1};
	public static int[] baseFrame52 = {1};
	public static int[] baseFrame53 = {1};
	public static int[] baseFrame54 = {1};
	public static int[] baseFrame56 = {1};
	public static int[] rewards = {400};
	public static int[] rewardShift = {0};
	public static int[] rewardShiftAlt = {1};
	public static boolean[] hasDrop = {true};
}
