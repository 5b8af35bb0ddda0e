import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The soldiers' jobs on the shipped level: soldier A stands at column 14 under the ledge's end,
 * facing right; soldier B, behind the door, patrols from column 35 to 37 and back. The devices are
 * taken out.
 */
public class SoldierTest {

	Sprite hero, a, b;

	@Before
	public void fresh() throws Exception {
		Play.fresh();
		Play.withoutDevices();
		hero = GameCanvas.player;
		a = Play.soldier(0);
		b = Play.soldier(1);
	}

	static int col(Sprite s) {
		return (s.xPos >> 8) / 12;
	}

	@Test
	public void patrolsBetweenHisPointsAndTurnsAtEachEnd() {
		b.flags &= ~4;
		int far = 35;
		boolean facedRight = false;
		for (int k = 0; k < 24; k++) {
			Play.ticks(1);
			far = Math.max(far, col(b));
			facedRight |= (b.flags & 0x80) != 0;
		}
		assertEquals(37, far);
		assertTrue(facedRight);
		for (int k = 0; k < 24 && col(b) != 35; k++) {
			Play.ticks(1);
		}
		assertEquals(35, col(b));
		assertEquals(0, b.flags & 0x80);
		// In a mode with no patrol point he keeps his place and his starting facing.
		b.setStat(5, 0);
		b.flags |= 0x80;
		b.executeCommand(10, 3);
		assertEquals(b.getStat(9) & 0x80, b.flags & 0x80);
		Play.ticks(40);
		assertTrue(col(b) >= 35);
	}

	@Test
	public void seesTheHeroUnlessHeHidesOffTheGround() {
		Play.place(a, 25, 13);
		Play.place(hero, 28, 10);
		Play.ticks(6);
		assertNull(hero.children[4]);
		assertEquals(60, hero.timer);
		Play.place(hero, 28, 13);
		Play.ticks(6);
		assertNotNull(hero.children[4]);
		// Both sight checks asked for, the hero beyond the ledge: neither holds.
		Play.place(a, 8, 13);
		Play.place(hero, 15, 13);
		a.setStat(10, 1);
		a.conditionBits = 1025;
		a.updateConditions();
		assertEquals(0, a.activeConditions & 1025);
	}

	@Test
	public void shootsTheHeroAndStrikesHimClose() {
		Play.place(hero, 19, 13);
		boolean aimed = false, shotShown = false;
		for (int k = 0; k < 6; k++) {
			Play.ticks(1);
			aimed |= (a.flags & 0x200) != 0;
			shotShown |= Play.listed(14) > 0;
		}
		assertTrue(aimed);
		assertTrue(shotShown);
		assertEquals(40, hero.timer);
		// Close by, he strikes: one point a blow, where a shot takes 20.
		hero.timer = 60;
		Play.place(hero, col(a) + 1, 13);
		Play.ticks(1);
		hero.setPosition(a.xPos, a.yPos);
		Play.ticks(4);
		assertTrue((60 - hero.timer) % 20 != 0);
	}

	@Test
	public void flinchesWhileHisTimerLastsThenFallsAndIsCounted() {
		GameCanvas.broadcast(hero, 3);
		a.think(1, hero.xPos, hero.yPos);
		Play.ticks(1);
		assertEquals(21, a.animId);
		// After the flinch he raises the alarm: the other soldier walks to his alarm point.
		int nearest = col(b);
		for (int k = 0; k < 40; k++) {
			Play.ticks(1);
			nearest = Math.min(nearest, col(b));
		}
		assertEquals(34, nearest);
		a.think(1, hero.xPos, hero.yPos);
		Play.ticks(1);
		assertTrue((a.flags & 1) != 0);
		assertTrue(a.animId == 23 || a.animId == 24);
		assertEquals(1, GameCanvas.counts[3]);
		assertEquals(200, GameCanvas.score);
	}

	@Test
	public void aBodyInSightRaisesTheAlarm() {
		// Out of the shadow by the ledge, in the open.
		Play.place(a, 17, 13);
		a.think(60, hero.xPos, hero.yPos);
		Play.place(b, 19, 13);
		b.flags &= ~0x80;
		Play.ticks(2);
		assertEquals(3, b.getStat(5));
		assertTrue(Play.listed(11) > 0);
	}

	@Test
	public void heldHitFinishedWithHisIcon() {
		a.flags &= ~4;
		Play.place(hero, 14, 13);
		Play.hold(Canvas.KEY_NUM7, 2);
		assertEquals(a.animScripts[73], a.script);
		assertEquals(2, a.children[0].animId);
		Play.ticks(8);
		assertEquals(a.animScripts[74], a.script);
		assertEquals(3, a.children[0].animId);
		Play.hold(Canvas.KEY_NUM9, 2);
		assertEquals(a.animScripts[39], a.script);
		Play.ticks(1);
		assertEquals(0, a.children[0].animId);
	}
}
