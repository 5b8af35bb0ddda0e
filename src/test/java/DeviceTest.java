import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The level's devices and the events that join them, on the shipped level.
 */
public class DeviceTest {

	Sprite hero;

	@Before
	public void fresh() throws Exception {
		Play.fresh();
		hero = GameCanvas.player;
		// The soldiers keep their eyes shut here.
		for (int k = 0; k < GameCanvas.spriteCount; k++) {
			if (GameCanvas.sprites[k] != null && GameCanvas.sprites[k].type == 2) {
				GameCanvas.sprites[k].flags &= ~4;
			}
		}
	}

	int col() {
		return (hero.xPos >> 8) / 12;
	}

	/** Aims and shoots once along the floor, facing right. */
	void shoot() {
		Play.hold(Canvas.KEY_NUM5, 2);
		Play.ticks(6);
		Play.hold(Canvas.KEY_NUM5, 2);
	}

	@Test
	public void theTriggerBoxOpensTheDoorAndTheTimerClosesIt() {
		Sprite box = Play.find(10), door = Play.find(55), timer = Play.find(11);
		// The beam post behind the door is switched off, as the target's event does.
		GameCanvas.notify(9, null);
		// Closed, the door stops the hero two cells short of it.
		Play.place(hero, 31, 13);
		Play.hold(Canvas.KEY_NUM6, 8);
		assertEquals(31, col());
		assertEquals(1, door.animId);
		assertTrue((door.flags & 0x2000) != 0);
		Play.place(hero, 27, 13);
		Play.step(Canvas.KEY_NUM6, 8);
		assertEquals(28, col());
		// Walking in fires the event once and widens the box until he leaves; flag 2 keeps it.
		assertEquals(1, door.flags & 1);
		assertEquals(28 * 12 - 12, box.bounds[0]);
		Play.ticks(2);
		assertEquals(2, door.animId);
		assertEquals(0, door.flags & 0x2000);
		assertSame(box, Play.find(10));
		// Open, he walks through.
		Play.place(hero, 31, 13);
		Play.hold(Canvas.KEY_NUM6, 20);
		assertTrue(col() > 33);
		// The timer, started by the same event, counts down and closes the door again.
		Play.ticks(60);
		assertEquals(0, door.flags & 1);
		assertEquals(1, timer.flags & 1);
		assertEquals(60, timer.timer);
	}

	@Test
	public void theClosedDoorStopsShotsAndTheTargetSwitchesTheBeamOff() {
		Sprite door = Play.find(55), post = Play.find(5);
		Play.place(hero, 31, 13);
		shoot();
		// The target on the wall before the door takes the shot: its event switches the post.
		assertNull(Play.find(50));
		assertEquals(1, post.flags & 1);
		// The shot now ends on the closed door; open, the line runs past it.
		Play.ticks(6);
		shoot();
		assertEquals(door.xPos >> 8, hero.children[1].xPos >> 8);
		GameCanvas.notify(7, null);
		Play.ticks(2);
		assertTrue(hero.children[1].xPos > door.xPos);
	}

	@Test
	public void theLandingTriggerFiresWhenTheHeroLands() {
		hero.setPosition((13 * 12 + 6) << 8, (11 * 12 + 11) << 8);
		Play.hold(Canvas.KEY_NUM6, 2);
		assertTrue(!GameCanvas.onGround);
		assertEquals(0, GameCanvas.counts[0]);
		Play.ticks(6);
		assertTrue(GameCanvas.onGround);
		assertEquals(1, GameCanvas.counts[0]);
		assertNull(Play.find(12));
	}

	@Test
	public void theMineBlowsUnderTheHero() {
		Play.place(hero, 24, 13);
		Play.hold(Canvas.KEY_NUM6, 1);
		for (int k = 0; k < 10 && Play.find(51) != null; k++) {
			Play.ticks(1);
		}
		assertNull(Play.find(51));
		assertTrue(hero.timer <= 0);
		// The blast calls the alarm and leaves its sprite.
		assertEquals(3, Play.find(2).getStat(5));
		assertEquals(1, Play.listed(10));
	}

	@Test
	public void theBeamPostSeesAndHurtsTheHeroCrossingIt() {
		Sprite post = Play.find(5);
		GameCanvas.notify(7, null);
		Play.place(hero, 36, 13);
		Play.ticks(4);
		Sprite beam = post.children[0];
		assertEquals(0, beam.flags & 0x20);
		// The beam ends on the hero's box.
		int[] box = hero.getBounds();
		assertTrue(beam.getStat(3) >= box[0] && beam.getStat(3) <= box[2]);
		assertTrue(hero.timer < 60 && hero.timer % 10 == 0);
	}

	@Test
	public void theLightTheCameraAndTheRaysSeeTheHeroAndGoDarkWhenShot() {
		Sprite light = Play.find(52), camera = Play.find(53), rays = Play.find(54);
		boolean lightSaw = false, cameraSaw = false, raysSaw = false;
		// Two cells from the light: its beam reaches him at the end of its sweep.
		Play.place(hero, 5, 13);
		for (int k = 0; k < 40; k++) {
			Play.ticks(1);
			lightSaw |= light.animId == 1;
			cameraSaw |= camera.animId == 1;
		}
		// The camera, high in B's room, sees him only in there.
		assertFalse(cameraSaw);
		GameCanvas.notify(9, null);
		Play.place(hero, 36, 13);
		for (int k = 0; k < 60; k++) {
			Play.ticks(1);
			raysSaw |= rays.animId == 1;
		}
		Play.place(hero, 37, 13);
		for (int k = 0; k < 10; k++) {
			Play.ticks(1);
			cameraSaw |= camera.animId == 1;
		}
		assertTrue(lightSaw);
		assertTrue(cameraSaw);
		assertTrue(raysSaw);
		Sprite[] shot = {light, camera, rays};
		for (int k = 0; k < shot.length; k++) {
			shot[k].think(1, hero.xPos, hero.yPos);
		}
		Play.ticks(2);
		for (int k = 0; k < shot.length; k++) {
			assertEquals(0x8001, shot[k].flags & 0x8001);
			assertEquals(3, shot[k].animId);
		}
	}

	@Test
	public void theSceneryMoves() {
		Sprite piece = Play.find(6), scripted = Play.find(56), water = Play.find(90);
		Image screen = Image.createImage(176, 220);
		int[] frames = new int[2];
		int top = water.yPos, bottom = water.yPos;
		boolean both = false;
		int anim = scripted.animId;
		for (int k = 0; k < 40; k++) {
			Play.ticks(1);
			cMIDlet.gameCanvas.paint(screen.getGraphics());
			frames[piece.animFrame & 1]++;
			top = Math.min(top, water.yPos);
			bottom = Math.max(bottom, water.yPos);
			both |= scripted.animId != anim;
		}
		assertTrue(frames[0] > 0 && frames[1] > 0);
		// The animated piece is drawn in the palette its timer names, not in palette 0.
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, (piece.xPos >> 8) + 4, (piece.yPos >> 8) + 12 - 4, 1, 1);
		assertTrue(java.util.Arrays.binarySearch(sorted(piece.sheet.palettes[2]), pixel[0]) >= 0);
		assertTrue(java.util.Arrays.binarySearch(sorted(piece.sheet.palettes[0]), pixel[0]) < 0);
		assertTrue(top < bottom && top >= water.getStat(0) && bottom <= water.getStat(1));
		assertTrue(both);
	}

	static int[] sorted(int[] colours) {
		int[] copy = (int[]) colours.clone();
		java.util.Arrays.sort(copy);
		return copy;
	}
}
