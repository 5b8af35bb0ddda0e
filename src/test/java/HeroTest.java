import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero's actions, keys in through the canvas, on the shipped level.
 */
public class HeroTest {

	Sprite hero;

	@Before
	public void fresh() throws Exception {
		Play.fresh();
		Play.withoutDevices();
		hero = GameCanvas.player;
		// The soldiers keep their eyes shut here: the hero's own actions are under test.
		for (int k = 0; Play.soldier(k) != null; k++) {
			Play.soldier(k).flags &= ~4;
		}
	}

	int col() {
		return (hero.xPos >> 8) / 12;
	}

	int row() {
		return (hero.yPos >> 8) / 12;
	}

	/** Keys only, from the start: to the ledge, climb, three steps to its end above soldier A. */
	void toTheLedgesEnd() {
		Play.hold(Canvas.KEY_NUM6, 60);
		Play.hold(Canvas.KEY_NUM0, 1);
		Play.ticks(4);
		for (int k = 0; k < 3; k++) {
			Play.step(Canvas.KEY_NUM6, 8);
		}
		Play.ticks(6);
		assertEquals(13, col());
		assertEquals(11, row());
	}

	@Test
	public void walksToTheWallTurnsAndTheCameraFollows() {
		Play.hold(Canvas.KEY_NUM6, 60);
		// The ledge (two cells high) stops him: rule 3.
		assertEquals(9, col());
		assertEquals(13, row());
		assertEquals(30, GameCanvas.tileMap.viewX);
		Play.hold(Canvas.KEY_NUM4, 2);
		assertEquals(0, hero.flags & 0x80);
		Play.hold(Canvas.KEY_NUM4, 12);
		assertTrue(col() < 9);
	}

	@Test
	public void climbsTheLedgeAndDropsOffItsEnd() {
		Play.place(hero, 9, 13);
		Play.hold(Canvas.KEY_NUM0, 1);
		Play.ticks(4);
		assertEquals(10, col());
		assertEquals(11, row());
		Play.hold(Canvas.KEY_NUM6, 30);
		assertEquals(13, row());
		assertTrue(col() > 13);
		assertTrue(GameCanvas.onGround);
	}

	@Test
	public void aimsShootsReloadsAndRunsDry() {
		Sprite target = Play.soldier(0);
		Play.hold(Canvas.KEY_NUM5, 2);
		assertTrue((hero.flags & 0x200) != 0);
		Play.ticks(6);
		// The aim line is shown once its warm-up has passed.
		assertEquals(0, hero.children[1].flags & 0x20);
		// Facing right, up aims up and down aims down.
		Play.hold(Canvas.KEY_NUM2, 4);
		assertTrue(hero.getStat(0) > 0);
		Play.hold(Canvas.KEY_NUM8, 12);
		assertTrue(hero.getStat(0) < 0);
		hero.setStat(0, 0);
		hero.setStat(1, 0);
		Play.ticks(4);
		Play.hold(Canvas.KEY_NUM5, 2);
		Play.ticks(6);
		assertEquals(1, GameCanvas.counts[1]);
		assertEquals(6, hero.getStat(5));
		assertTrue((target.flags & 1) != 0);
		for (int k = 0; k < 45; k++) {
			Play.hold(Canvas.KEY_NUM5, 2);
			Play.ticks(6);
		}
		// Seven a clip and five clips: the shots stop when both are spent.
		assertEquals(42, GameCanvas.counts[1]);
		assertEquals(0, hero.getStat(5));
		assertEquals(0, hero.getStat(6));
		assertEquals(0, hero.flags & 0x200);
	}

	@Test
	public void strikesASoldierBelowFromTheLedge() {
		Sprite target = Play.soldier(0);
		toTheLedgesEnd();
		Play.hold(Canvas.KEY_NUM8, 1);
		assertTrue((target.flags & 1) != 0);
		assertEquals(1, GameCanvas.counts[2]);
	}

	@Test
	public void grabsHitsAndFinishesASoldierThenCarriesTheBody() {
		Sprite target = Play.soldier(0);
		// One step on from the ledge's end drops him behind soldier A.
		toTheLedgesEnd();
		Play.step(Canvas.KEY_NUM6, 8);
		Play.ticks(6);
		assertEquals(14, col());
		Play.hold(Canvas.KEY_NUM7, 2);
		assertTrue((hero.flags & 0x10000) != 0);
		assertEquals(target, hero.children[2]);
		Play.ticks(6);
		Play.hold(Canvas.KEY_NUM7, 2);
		assertEquals(target.animScripts[74], target.script);
		Play.ticks(6);
		Play.hold(Canvas.KEY_NUM9, 2);
		assertEquals(null, hero.children[2]);
		assertEquals(0x8001, target.flags & 0x8001);
		assertEquals(1, GameCanvas.counts[2]);
		Play.ticks(8);
		// The body lies on the same row: punch picks it up, A drops it.
		Play.hold(Canvas.KEY_NUM7, 2);
		assertEquals(target, hero.children[2]);
		Play.ticks(6);
		Play.hold(Canvas.KEY_NUM1, 2);
		assertEquals(null, hero.children[2]);
		assertEquals(0, hero.flags & 0x10000);
	}

	@Test
	public void splashesDivesSurfacesAndHides() {
		Play.place(hero, 19, 13);
		Play.hold(Canvas.KEY_NUM6, 2);
		assertEquals(20, col());
		assertTrue(Play.listed(9) > 0);
		assertEquals(2, Play.soldier(1).getStat(5));
		cMIDlet.gameCanvas.keyPressed(Canvas.KEY_NUM8);
		Play.ticks(130);
		assertTrue((hero.flags & 0x20000) != 0);
		assertEquals(-1, hero.getStat(7));
		assertTrue(hero.timer < 60);
		cMIDlet.gameCanvas.keyReleased(Canvas.KEY_NUM8);
		Play.ticks(8);
		assertEquals(0, hero.flags & 0x20000);
		// Shadow tiles hide him, and so does crouching.
		Play.place(hero, 28, 13);
		Play.ticks(1);
		assertTrue((hero.flags & 8) != 0);
		Play.place(hero, 5, 13);
		Play.ticks(1);
		assertEquals(0, hero.flags & 8);
		Play.hold(Canvas.KEY_NUM8, 2);
		assertTrue((hero.flags & 8) != 0);
		Play.ticks(8);
		assertEquals(0, hero.flags & 8);
	}

	@Test
	public void isHurtThenOutAndTheLevelIsBuiltAgain() {
		hero.think(20, hero.xPos, hero.yPos);
		assertEquals(40, hero.timer);
		// Put out in the tick his shot flag is set, he neither aims nor fires again.
		Play.hold(Canvas.KEY_NUM5, 2);
		Play.ticks(6);
		cMIDlet.gameCanvas.keyPressed(Canvas.KEY_NUM5);
		while ((hero.flags & 0x400) == 0) {
			Play.ticks(1);
		}
		cMIDlet.gameCanvas.keyReleased(Canvas.KEY_NUM5);
		hero.think(60, hero.xPos, hero.yPos);
		int shots = GameCanvas.counts[1];
		Play.ticks(2);
		assertEquals(100, hero.animId);
		Play.ticks(20);
		assertEquals(shots, GameCanvas.counts[1]);
		assertEquals(7 - shots, hero.getStat(5));
		assertTrue((hero.flags & 1) != 0);
		GameCanvas.score = 5;
		Play.ticks(20);
		assertNotSame(hero, GameCanvas.player);
		assertEquals(60, GameCanvas.player.timer);
		assertEquals(0, GameCanvas.score);
	}
}
