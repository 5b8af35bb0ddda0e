import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet as the emulator does; the game's own thread builds the level and ticks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	@Test
	public void levelIsBuiltAndTicking() throws Exception {
		int tick = GameCanvas.frameTick;
		Thread.sleep(300);
		assertTrue(GameCanvas.frameTick > tick);
		assertNotNull(GameCanvas.player);
		assertEquals(12, Sprite.cellWidth);
		// The hero stands on the floor: his anchor is on the bottom row of the cell above it.
		assertTrue(GameCanvas.onGround);
		assertEquals(13 * 12 + 11, GameCanvas.player.yPos >> 8);
	}

	@Test
	public void pauseResumeAndDestroy() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(cMIDlet.instance);
		access.pauseApp();
		Thread.sleep(200);
		int tick = GameCanvas.frameTick;
		Thread.sleep(300);
		assertEquals(tick, GameCanvas.frameTick);
		access.startApp();
		Thread.sleep(300);
		assertTrue(GameCanvas.frameTick > tick);
		access.destroyApp(true);
		Thread.sleep(200);
		tick = GameCanvas.frameTick;
		Thread.sleep(300);
		assertEquals(tick, GameCanvas.frameTick);
	}
}
