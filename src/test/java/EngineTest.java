import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the jobs: GameCanvas's lists, events, keys and arithmetic, the line tracing
 * that shots and sight rest on, and the loaders that build the level.
 */
public class EngineTest {

	@Before
	public void fresh() throws Exception {
		Play.fresh();
	}

	@Test
	public void squareRootAndBlend() {
		assertEquals(0, GameCanvas.isqrt(0));
		assertEquals(12, GameCanvas.isqrt(144));
		assertEquals(12, GameCanvas.isqrt(168));
		assertEquals(46340, GameCanvas.isqrt(Integer.MAX_VALUE));
		assertEquals(0xff112233, GameCanvas.blend(0xff112233, 0x00000000, 0));
		assertEquals(0x00000000, GameCanvas.blend(0xff112233, 0x00000000, 100));
		assertEquals(0x8009111a, GameCanvas.blend(0xff112233, 0x00000000, 50));
	}

	@Test
	public void listsReuseFreedSlotsAndFindTheNearest() {
		int count = GameCanvas.spriteCount;
		Sprite last = GameCanvas.sprites[count - 1];
		GameCanvas.removeSprite(last);
		assertEquals(count - 1, GameCanvas.spriteCount);
		Sprite first = GameCanvas.sprites[0];
		GameCanvas.removeSprite(first);
		assertEquals(count - 1, GameCanvas.spriteCount);
		GameCanvas.addSprite(last, 2);
		assertSame(last, GameCanvas.sprites[0]);
		assertEquals(2, GameCanvas.spriteLayers[0]);
		// Soldier A is the nearest sprite with flag 0x1000 to the hero; the hero is never his own.
		assertSame(Play.soldier(0), GameCanvas.findSprite(GameCanvas.player, 0x1000));
		assertNull(GameCanvas.findSprite(GameCanvas.player, 0x10000000));
	}

	@Test
	public void eventsToggleTheirGroupOnlyAndTheLoudestSoundWaits() {
		Sprite door = Play.find(55), timer = Play.find(11);
		int others = Play.soldier(0).flags;
		GameCanvas.notify(0, null);
		assertEquals(0, door.flags & 1);
		GameCanvas.notify(7, null);
		assertEquals(1, door.flags & 1);
		assertEquals(0, timer.flags & 1);
		assertEquals(others, Play.soldier(0).flags);
		GameCanvas.queueEvent(4, 1, 60, 1);
		GameCanvas.queueEvent(5, 1, 60, 0);
		assertEquals(4, GameCanvas.pendingSound);
		GameCanvas.queueEvent(8, 1, 60, 3);
		assertEquals(8, GameCanvas.pendingSound);
		Play.ticks(1);
		assertEquals(-1, GameCanvas.pendingSound);
	}

	@Test
	public void keysMapAndATapShorterThanATickIsSeenOnce() {
		GameCanvas canvas = cMIDlet.gameCanvas;
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(GameCanvas.maskLeft, GameCanvas.keyState);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		canvas.keyPressed(Canvas.KEY_NUM9);
		canvas.keyReleased(Canvas.KEY_NUM9);
		Play.ticks(1);
		assertEquals(GameCanvas.maskLeft | GameCanvas.maskBomb, GameCanvas.keyEdge);
		assertEquals(0, GameCanvas.keyState);
		Play.ticks(1);
		assertEquals(0, GameCanvas.keyEdge);
	}

	@Test
	public void aTracedLineMeetsSpritesAheadOfItsStartNotBehind() {
		Sprite a = Play.soldier(0);
		Play.place(a, 8, 13);
		int y = (a.yPos >> 8) - 20;
		GameCanvas.tileMap.traceLine(3 * 12 + 6, y, 9 * 12, y, 0x1000);
		assertSame(a, TileMap2.lastHit);
		GameCanvas.tileMap.traceLine(9 * 12, y, 3 * 12 + 6, y, 0x1000);
		assertSame(a, TileMap2.lastHit);
		GameCanvas.tileMap.traceLine(9 * 12, y, 16 * 12, y, 0x1000);
		assertNull(TileMap2.lastHit);
		// The ledge (cells 10 to 13, rows 12 and 13) stops a line before the sprite beyond it.
		Play.place(a, 15, 13);
		GameCanvas.tileMap.traceLine(3 * 12 + 6, y, 16 * 12, y, 0x1000);
		assertNull(TileMap2.lastHit);
		assertEquals(1, TileMap2.lastResult[2]);
	}

	/** A stream that hands over at most one byte a call, as a slow or network stream may. */
	static InputStream trickle(String name) {
		final InputStream in = GameCanvas.class.getResourceAsStream(name);
		return new InputStream() {
			public int read() throws IOException {
				return in.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void theLoadersReadWholeBlocksFromAStreamThatTrickles() {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(trickle("/s0.bin"));
		assertArrayEquals(GameCanvas.sheets[0].packedData, sheet.packedData);
		assertArrayEquals(GameCanvas.sheets[0].sequenceData, sheet.sequenceData);
		TileMap map = new TileMap(trickle("/map.bin"), 0);
		assertArrayEquals(GameCanvas.tileMap.layers[0].tileIds, map.tileIds);
		byte[][] set = Sprite.scripts[1];
		Sprite.loadScripts(trickle("/scripts1.bin"), 1);
		assertArrayEquals(set, Sprite.scripts[1]);
	}

	static InputStream stream(int[] values, int repeat, int at) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int k = 0; k < values.length; k++) {
			for (int n = k == at ? repeat : 1; n > 0; n--) {
				out.write(values[k]);
			}
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void aSheetsExtraRecordBytesAndFarFramesAndAMapWithoutItsClassTable() {
		// Two 1x1 frames whose first record asks for one extra byte (flag 32), the second frame's
		// pixel past 32767 bytes of packed data: 40000 single pixels of colour 0, then colour 1.
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(stream(new int[] {0x10, 0x0a, 0x01, 0x00, 4, 0x41, 0x9c, 1, 2, 0x00, 0x00, 0x0f, 0xf0,
			0x00, 0x01, 2, 0, 1, 1, 1, 1, 1, 2, 0, 2, 0, 0, 0x20, 6, 0, 0, 0x7f, 1, 0, 6, 0, 0,
			0, 0, 0x40, 0x9c}, 40000, 13));
		assertEquals(1, sheet.sequenceData[5]);
		assertEquals(6, sheet.sequenceData[7]);
		sheet.decodeRuns(1, 1);
		assertEquals(0xff0000ff, SpriteSheet.rgbBuffer[0]);
		// Header kind 10, 12-pixel tiles, no class table, cells as bytes: ids 3 and empty.
		TileMap map = new TileMap(stream(new int[] {10, 12, 12, 0, 0, 16, 2, 0, 1, 0, 3, 0xff}, 1, 0), 0);
		assertEquals(3, map.getTile(0));
		assertEquals(-1, map.getTile(1));
	}
}
