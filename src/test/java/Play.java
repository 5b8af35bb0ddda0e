/**
 * Test helper: starts the MIDlet once in MicroEmulator with no window, then lets tests stop its
 * loop and drive keys and ticks by hand on a freshly built level.
 */
public class Play {

	public static void start() throws Exception {
		if (cMIDlet.gameCanvas == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "cMIDlet"});
		}
		long until = System.currentTimeMillis() + 20000;
		while (GameCanvas.frameTick < 3 && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
	}

	/** Stops the game's own loop and builds the level again. */
	public static void fresh() throws Exception {
		start();
		cMIDlet.gameCanvas.hideNotify();
		Thread.sleep(150);
		GameCanvas.buildLevel();
		GameCanvas.keyState = GameCanvas.keyStateOld = GameCanvas.keyReleased = 0;
	}

	public static void ticks(int n) {
		for (int k = 0; k < n; k++) {
			GameCanvas.tick();
		}
	}

	/** Holds a key until the hero has moved, at most n ticks, then lets it go. */
	public static void step(int keyCode, int n) {
		int x = GameCanvas.player.xPos;
		cMIDlet.gameCanvas.keyPressed(keyCode);
		for (int k = 0; k < n && GameCanvas.player.xPos == x; k++) {
			ticks(1);
		}
		cMIDlet.gameCanvas.keyReleased(keyCode);
		ticks(1);
	}

	/** Holds a key for n ticks, then lets it go. */
	public static void hold(int keyCode, int n) {
		cMIDlet.gameCanvas.keyPressed(keyCode);
		ticks(n);
		cMIDlet.gameCanvas.keyReleased(keyCode);
		ticks(1);
	}

	/**
	 * Takes the level's devices and their children out, for tests of the hero and soldiers; the
	 * door stays, closed, between the hero and soldier B.
	 */
	public static void withoutDevices() {
		for (int k = 0; k < GameCanvas.spriteCount; k++) {
			Sprite s = GameCanvas.sprites[k];
			if (s != null && s.type != 1 && s.type != 2 && s.type != 7 && s.type != 0 && s.type != 9 && s.type != 55) {
				for (int c = 0; s.children != null && c < s.children.length; c++) {
					GameCanvas.removeSprite(s.children[c]);
				}
				GameCanvas.removeSprite(s);
			}
		}
	}

	/** The first listed sprite of a type, or null. */
	public static Sprite find(int type) {
		return nth(type, 0);
	}

	/** The k-th listed soldier. */
	public static Sprite soldier(int k) {
		return nth(2, k);
	}

	private static Sprite nth(int type, int k) {
		int found = 0;
		for (int i = 0; i < GameCanvas.spriteCount; i++) {
			Sprite s = GameCanvas.sprites[i];
			if (s != null && s.type == type && found++ == k) {
				return s;
			}
		}
		return null;
	}

	/** How many listed sprites draw from a sheet. */
	public static int listed(int sheet) {
		int n = 0;
		for (int k = 0; k < GameCanvas.spriteCount; k++) {
			n += GameCanvas.sprites[k] != null && GameCanvas.sprites[k].sheet == GameCanvas.sheets[sheet] ? 1 : 0;
		}
		return n;
	}

	/** Puts a sprite's anchor on the bottom row of a cell. */
	public static void place(Sprite s, int col, int row) {
		s.setPosition((col * 12 + 6) << 8, (row * 12 + 11) << 8);
	}
}
