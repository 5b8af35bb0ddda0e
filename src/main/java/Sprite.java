/*
 * Implements a game object that is an animated frame player, a small bytecode interpreter and a
 * set of per-type behaviours, all chosen by the type field. Positions are held in 1/256-pixel
 * units. loadFrameData and advanceFrame turn the sheet's 5-byte frame records into an image
 * number, anchor offsets, size and delay, which render and getBounds then use. Each tick, update
 * first drains runScript, then runs the type's own movement and collision code. runScript pops
 * (script, phase) pairs from commandQueue, has updateConditions rebuild activeConditions, tests
 * the condition entries of the current segment and passes matching command blocks to
 * executeCommand. think is the entry other sprites call to deliver an event value and may return a
 * newly added sprite; draw picks a palette before rendering, and state is widely shared through
 * GameCanvas statics.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Sprite {

	/**
	 * Sheet whose frameStarts, animFrames, sequenceData and frameSizes tables loadFrameData reads,
	 * and whose drawFrame and selectPalette calls draw this sprite.
	 */
	public SpriteSheet sheet;
	/**
	 * Fixed point with 8 fraction bits: xPos >> 8 is the pixel column, so setPosition(100 << 8, y)
	 * puts the anchor at pixel 100.
	 */
	public int xPos;
	public int yPos;
	public int frameWidth;
	public int frameHeight;
	/**
	 * Signed bytes from the frame record that give the anchor's place inside the frame; render and
	 * getBounds subtract them, or measure them from the far edge when flags bit 0x80 or 0x40 is
	 * set.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * animId indexes the sheet's per-animation tables and animFrame counts frames within it;
	 * loadFrameData wraps animFrame back to 0 once it reaches the frame count.
	 */
	public int animId;
	public int animFrame;
	/**
	 * Byte index of the current 5-byte record in sheet.sequenceData; advanceFrame reads the delay
	 * at dataIndex + 2, so it must be refreshed by loadFrameData whenever animId or animFrame
	 * change.
	 */
	public int dataIndex;
	/**
	 * Accumulates tickStep per advanceFrame call and is compared with the record's delay byte;
	 * reset to 0 on every frame step and on an animation change.
	 */
	public int tickCounter;
	/**
	 * Top three bits of record byte 1; render XORs bits 0xc0 of this with the same bits of flags.
	 */
	public int attrFlags;
	/**
	 * After loadFrameData this is the 13-bit image number taken from the record, not the record
	 * index it briefly held.
	 */
	public int imageId;
	public int tickStep = 3;
	/**
	 * Bit set shared by all types: 0x20 stops render, 0x80 and 0x40 mirror horizontally and
	 * vertically, 8 picks the alternate palette in draw; the remaining bits carry type-specific
	 * state tested by other sprites' scans.
	 */
	public int flags;
	/**
	 * Static scratch written by every advanceFrame call, so it only holds the delay of whichever
	 * sprite advanced last.
	 */
	public static int frameDelay;
	/**
	 * Counts full loops of the current animation since setAnimation; runScript phase 1 waits for
	 * it, type 42 removes itself once it passes 0, and callers preset it to -1 or -50 to change
	 * that wait.
	 */
	public int repeatCount;
	/**
	 * Cached [left, top, right, bottom] in pixels, valid while boundsValid is true; setPosition,
	 * snapToGrid and loadFrameData clear the flag so getBounds recomputes.
	 */
	public int[] bounds = new int[4];
	public boolean boundsValid;
	public int group;
	public int type;
	/**
	 * Twelve per-type registers whose meaning differs by type, for example line endpoints in slots
	 * 1 to 4 for type 9 and patrol targets in slots 6 to 8 for type 2.
	 */
	public int[] stats = new int[12];
	/**
	 * For scripted types, the condition-argument bits routed to checkCondition instead of
	 * activeConditions (type 1 sets 0xF00F, type 2 0xF000, matching checkCondition's masks 15 and
	 * 0xf000); types 11, 12 and 51 reuse it as the value passed to GameCanvas.notify.
	 */
	public int conditionMask;
	/**
	 * Helper sprites owned by this one; for type 1 slot 0 is an overlay, 1 a line sprite, 2 a held
	 * sprite, 3 a candidate found by updateConditions and 4 a one-shot effect.
	 */
	public Sprite[] children;
	/**
	 * Scratch reference reassigned at the start of several methods; it does not keep a meaning
	 * between calls.
	 */
	public Sprite target;
	/**
	 * Horizontal velocity added by update for types 1, 2 and 7 and cleared by snapToGrid; types
	 * 11, 51 and 90 use the same field as a counter.
	 */
	public int horzSpeed;
	/**
	 * Vertical counterpart of horzSpeed; type 90 uses it as its bobbing step in 1/256 pixels.
	 */
	public int vertSpeed;
	public int timer;
	/**
	 * Grid cell size in pixels shared by every sprite; only type 7 setup here assigns it, and
	 * snapToGrid and walkTo divide by it, so it must be nonzero before they run.
	 */
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Palette numbers of type 1 read in pairs per difficulty: index difficulty*2 normally,
	 * difficulty*2 + 1 when flags bit 8 is set.
	 */
	public static final byte playerPalettes[] = {0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 13, 14, 15, 16, 15, 16};
	/**
	 * Same even/odd palette layout as playerPalettes, read by draw for type 2.
	 */
	public static final byte soldierPalettes[] = {
	    0, 1, 2, 3, 4, 5, 6, 7
	    , 8, 9, 10, 11, 10, 11, 12, 13, 
	    12, 13};
	/**
	 * Initial stat 6 (clips) for type 1, indexed by GameCanvas.difficulty, so difficulty must
	 * stay below 9.
	 */
	public static final byte playerClips[] = {5, 4, 4, 4, 4, 4, 4, 4, 4};
	public static int drawFlags;
	/**
	 * Argument length in bytes after each command number 0 to 14 inside a command block: 1 is one
	 * byte, 2 is a little-endian 16-bit value.
	 */
	public byte commandArgSizes[] = {
	    1, 1, 2, 2, 2, 2, 1, 2, 
	    2, 1, 1, 1, 2, 1, 1
	};
	/**
	 * Argument length after each condition op 0 to 4: none for op 0, one byte for ops 1 and 2, two
	 * for op 3, four for op 4.
	 */
	public byte argWidths[] = {
	    0, 1, 1, 2, 4
	};
	/**
	 * Type 1 latch of keys newly pressed since the segment started; cleared at each segment change
	 * when conditionMask's low nibble is nonzero.
	 */
	public int latchedKeys;
	/**
	 * Script sets loaded by loadScripts; configure picks a set per type offset by
	 * GameCanvas.difficulty.
	 */
	public static byte scripts[][][];
	/**
	 * Ring of (script number, phase) byte pairs; head and tail step by 2 and wrap after index 60,
	 * giving 31 slots, and head == tail means empty.
	 */
	public byte commandQueue[];
	public int queueHead;
	public int queueTail;
	public byte animScripts[][];
	/**
	 * Bytes of the running script, or null when idle; scriptPos is the start of the current
	 * segment, whose first byte is the segment length.
	 */
	public byte script[];
	public int scriptPos;
	/**
	 * Counts complete passes over the current segment body; op 1 conditions compare against it,
	 * and moving from the first to the second segment resets it.
	 */
	public int passCount;
	/**
	 * Four-byte segment header telling updateConditions which optional scans to run (bits 1, 8,
	 * 256, 512, 1024, 2048 and 0x100000 are read).
	 */
	public long conditionBits;
	/**
	 * Condition bits rebuilt by updateConditions before every body pass and tested by ops 2 to
	 * 4.
	 */
	public long activeConditions;

	/**
	 * type -1 skips configure, giving a bare animated sprite, and faction -1 keeps the sprite out
	 * of GameCanvas lists, which is how owned children are built. loadFrameData runs first, so
	 * frame 0 of animation 0 is loaded before configure changes anything.
	 */
	public Sprite(SpriteSheet sheet, int type, int params[], int faction) {
		if (bounds == null) {
			bounds = new int[4];
		}
		this.sheet = sheet;
		tickStep = 3;
		loadFrameData();
		// Allocated before configure, because most types queue their first script during setup.
		commandQueue = new byte[62];
		if (type != -1) {
			configure(type, params);
		}
		if (faction != -1) {
			GameCanvas.addSprite(this, faction);
		}
	}

	/**
	 * params[0] is the group, params[1] and params[2] the pixel position, params[3] extra flag
	 * bits; later slots are type specific. Most branches read params[3] and beyond without a null
	 * check, so only types 9 and 42 tolerate null here.
	 */
	public void configure(int type, int params[]) {
		this.type = type;
		if (params != null) {
			// Converts pixels to fixed point, e.g. params[1] = 40 gives xPos 10240.
			setPosition(params[1] << 8, params[2] << 8);
			group = params[0];
		}
		if (this.type == 1) {
			// Slots 2 to 4 stay null until updateConditions, executeCommand or
			// updateConditions's final block fill them.
			children = new Sprite[5];
			children[0] = new Sprite(GameCanvas.sheets[1], 0, null, -1);
			children[1] = new Sprite(GameCanvas.sheets[4], 9, null, -1);
			conditionMask = 0xf00f;
			flags |= 256 | params[3] | 0x800;
			children[0].flags |= 1;
			animScripts = scripts[0];
			queueCommand(params[4]);
			// snapToGrid divides by cellWidth and cellHeight, so a type 7 sprite must have set
			// them first; escapeWall then lifts the sprite out of any solid tile.
			snapToGrid();
			escapeWall();
			timer = 60;
			// Stats 5 and 6 are counters tested by updateConditions bits 2048 and 0x100000, and
			// stat 7 is kept between -1 and 120 by update.
			setStat(5, 7);
			setStat(6, playerClips[GameCanvas.difficulty]);
			setStat(7, 120);
		}
		if (this.type == 7) {
			children = new Sprite[5];
			children[0] = new Sprite(GameCanvas.sheets[1], 0, null, -1);
			flags |= 256 | params[3] | 0x800;
			animScripts = scripts[0];
			queueCommand(params[4]);
			setStat(4, params[5]);
			// The only assignment of the shared grid size in this class; later type 7 sprites
			// leave an existing value alone.
			if (cellWidth == 0) {
				cellWidth = 12;
				cellHeight = 12;
			}
		}
		if (this.type == 2) {
			children = new Sprite[1];
			// Stats 0 to 4 are offsets that executeCommand 1 adds when a queued number equals the
			// matching GameCanvas.frameBase row.
			for (int k = 0; k <= 4; k++) {
				setStat(k, params[4 + k]);
			}
			conditionMask = 0xf000;
			flags = params[3]| 0x1000;
			animScripts = scripts[1 + GameCanvas.difficulty];
			queueCommand(GameCanvas.frameBase[0][GameCanvas.difficulty] + getStat(0));
			snapToGrid();
			setStat(9, params[3]);
			// Stat 5 is the mode read by executeCommand 10 arg 3 and by think; group 8 starts it
			// at -1.
			if (group == 8) {
				setStat(5, -1);
			} else {
				setStat(5, 0);
			}
			// Patrol targets in fixed point: with xPos at pixel 30, cellWidth 12 and params[9] =
			// 2, stat 7 is 7680 + 2*12*256 = 13824, pixel 54.
			setStat(6, xPos);
			setStat(7, xPos + params[9] * cellWidth * 256);
			setStat(8, xPos + params[10] * cellWidth * 256);
			timer = 3;
		}
		if (this.type == 5) {
			children = new Sprite[1];
			children[0] = new Sprite(GameCanvas.sheets[4], 9, null, 3);
			children[0].setStat(5, 11468800);
			children[0].setStat(6, 5767168);
			setStat(0, params[4]);
			setStat(1, params[5]);
			setStat(2, params[6]);
			animScripts = scripts[41 + GameCanvas.difficulty];
			queueCommand(GameCanvas.baseFrame5[GameCanvas.difficulty] + getStat(0));
			snapToGrid();
			// Bit 0 of the tile picks the alternate palette via flag 8; -1 means no tile and
			// clears it.
			int tile = GameCanvas.tileMap.tileAt(xPos >> 8, yPos >> 8);
			if (tile != -1 && (tile & 1) != 0) {
				flags |= 8;
			} else {
				flags &= ~8;
			}
		}
		if (this.type == 9) {
			setStat(5, 0xff0000);
			setStat(6, 0xa80000);
			setAnimation(1);
		}
		if (this.type == 6) {
			setAnimation(params[5]);
			timer = params[6];
		}
		if (this.type == 10) {
			flags = 32 | params[3];
			setStat(0, params[4]);
			setStat(1, params[5]);
			setStat(2, params[6]);
			// Type 10 keeps a fixed trigger box from stat 0 (width) and stat 1 (height); setting
			// boundsValid stops getBounds from replacing it with frame bounds.
			setBound(0, xPos >> 8);
			setBound(1, yPos >> 8);
			setBound(2, (xPos >> 8) + getStat(0));
			setBound(3, (yPos >> 8) + getStat(1));
			boundsValid = true;
		}
		if (this.type == 11) {
			flags = 33 | params[3];
			// params[1] serves both as the x position above and as the countdown reload value.
			timer = horzSpeed = params[1];
			conditionMask = params[2];
		}
		if (this.type == 12) {
			flags = 33 | params[3];
			conditionMask = params[4];
		}
		if (this.type == 42) {
			flags |= 256;
		}
		if (this.type == 50) {
			flags = 0x2020 | params[3];
			setStat(0, params[4]);
			setStat(1, params[5]);
			setStat(2, params[6]);
			setBound(0, xPos >> 8);
			setBound(1, yPos >> 8);
			setBound(2, (xPos >> 8) + getStat(0));
			setBound(3, (yPos >> 8) + getStat(1));
			boundsValid = true;
		}
		if (this.type == 51) {
			flags |= 0x2000 | params[3];
			conditionMask = params[4];
			setAnimation(4);
			snapToGrid();
			updateTileFlag();
		}
		if (this.type == 52) {
			flags |= 0x2000 | params[3];
			setStat(3, params[4]);
			setStat(4, params[5]);
			setStat(5, params[6]);
			animScripts = scripts[9 + GameCanvas.difficulty];
			queueCommand(GameCanvas.baseFrame52[GameCanvas.difficulty] + getStat(3));
			snapToGrid();
			updateTileFlag();
		}
		if (this.type == 53) {
			flags |= 0x2000 | params[3];
			setStat(0, params[4]);
			setStat(1, params[5]);
			setStat(2, params[6]);
			animScripts = scripts[17 + GameCanvas.difficulty];
			queueCommand(GameCanvas.baseFrame53[GameCanvas.difficulty] + getStat(0));
			snapToGrid();
			updateTileFlag();
		}
		if (this.type == 55) {
			flags |= 256 | params[3];
			if ((flags & 1) == 0) {
				flags |= 0x40000;
				setAnimation(1);
			} else {
				setAnimation(2);
			}
			// Starts on the last frame of the chosen animation, e.g. a count of 4 selects frame 3.
			animFrame = (sheet.animFrames[animId] & 0xff) - 1;
			loadFrameData();
			snapToGrid();
		}
		if (this.type == 54) {
			// Writes the corrected child count and default colour back into the caller's array.
			if (params[8] < 1) {
				params[8] = 1;
			}
			children = new Sprite[params[8]];
			if (params[10] == 0) {
				params[10] = 0xf8f8;
			}
			for (int k = 0; k < params[8]; k++) {
				// With the default 0xf8f8, each nibble multiplied by 0x11 gives 0xff88ff88 in the
				// child's stat 5.
				children[k] = new Sprite(GameCanvas.sheets[4], 9, null, 3);
				// expand the 4-bit colour nibbles to full 8-bit channels
				children[k].setStat(
				    5, ((params[10] & 0xf000) >>> 12) * 0x11000000 | ((params[10] & 0xf00) >>> 8) * 0x110000 | ((params[10] & 0xf0) >>> 4) * 0x1100 | (params[10] & 0xf) * 0x11);
				children[k].setStat(6, GameCanvas.blend(children[k].stats[5], 0xff000000, 50));
			}

			flags |= 0x2000 | params[3];
			setStat(3, params[4]);
			setStat(4, params[5]);
			setStat(5, params[6]);
			setStat(6, params[7]);
			setStat(7, params[8]);
			setStat(8, params[9]);
			// Direct array write, equivalent to setStat(0, params[11]); stat 0 is the rotating
			// angle updated from stat 1.
			stats[0] = params[11];
			animScripts = scripts[25 + GameCanvas.difficulty];
			queueCommand(GameCanvas.baseFrame54[GameCanvas.difficulty] + getStat(3));
			snapToGrid();
			updateTileFlag();
		}
		if (this.type == 56) {
			flags |= params[3];
			animScripts = scripts[33 + GameCanvas.difficulty];
			queueCommand(GameCanvas.baseFrame56[GameCanvas.difficulty] + params[4]);
			snapToGrid();
			updateTileFlag();
		}
		if (this.type == 90) {
			setStat(0, yPos);
			setStat(1, params[3] << 8);
			setStat(2, params[4] << 8);
			setStat(3, params[5]);
			setStat(4, params[6]);
			// Shift binds looser than +, so this is the midpoint (stat0 + stat1) >> 1 of the bob
			// range.
			yPos = getStat(0) + getStat(1) >> 1;
			// The low bit of a random int picks the starting direction, -1 or +1.
			vertSpeed = (GameCanvas.random.nextInt() & 1) != 0 ? -1 : 1;
		}
	}

	/**
	 * Bit 0 of the tile under the anchor sets flag 8 (alternate palette); -1 or an even tile
	 * clears it.
	 */
	private void updateTileFlag() {
		int tile = GameCanvas.tileMap.tileAt(xPos >> 8, yPos >> 8);
		if (tile != -1 && (tile & 1) != 0) {
			flags |= 8;
		} else {
			flags &= ~8;
		}
	}

	/**
	 * Record layout per frame is 5 bytes: bytes 0 and 1 give a 13-bit image number plus three
	 * attribute bits, byte 2 the delay, bytes 3 and 4 the signed offsets. For bytes 0x34 and 0x25
	 * the image is 0x34 + (0x05 << 8) = 0x534 and attrFlags is 0x20.
	 */
	public void loadFrameData() {
		if (sheet == null) {
			return;
		}
		if (sheet.sequenceData == null) {
			return;
		}
		if (sheet.sequenceData.length == 0) {
			return;
		}
		// An animation with zero frames leaves every frame field as it was.
		if (sheet.animFrames[animId] == 0) {
			return;
		}
		boundsValid = false;
		// Running past the last frame wraps to frame 0 and counts one completed loop.
		if (animFrame >= (sheet.animFrames[animId] & 0xff)) {
			animFrame = 0;
			repeatCount++;
		}
		imageId = sheet.frameStarts[animId] + animFrame;
		dataIndex = imageId * 5;
		imageId = (sheet.sequenceData[dataIndex + 0] & 0xff) + ((sheet.sequenceData[dataIndex + 1] & 0x1f) << 8);
		offsetX = sheet.sequenceData[dataIndex + 3];
		offsetY = sheet.sequenceData[dataIndex + 4];
		attrFlags = sheet.sequenceData[dataIndex + 1] & 0xe0;
		// Sheet flag 512 means per-image sizes in frameSizes (two bytes per image); otherwise
		// every frame uses the sheet default.
		if ((sheet.flags & 512L) != 0L) {
			frameWidth = sheet.frameSizes[imageId * 2 + 0] & 0xff;
			frameHeight = sheet.frameSizes[imageId * 2 + 1] & 0xff;
		} else {
			frameWidth = sheet.defaultWidth;
			frameHeight = sheet.defaultHeight;
		}
	}

	/**
	 * Numbers past the sheet's animation count fall back to 0. Asking for the current animation
	 * keeps frame, counter and loop count, so callers can repeat the call each tick without
	 * restarting it.
	 */
	public void setAnimation(int anim) {
		if (sheet == null) {
			return;
		}
		if (anim >= sheet.frameStarts.length) {
			anim = 0;
		}
		if (anim != animId) {
			tickCounter = 0;
			animFrame = 0;
			repeatCount = 0;
		}
		animId = anim;
		loadFrameData();
	}

	/**
	 * Adds tickStep per call and steps a frame once the record's delay is reached: with delay 9
	 * and tickStep 3 the frame changes every third call. A delay of 0 holds the frame for good.
	 */
	public void advanceFrame() {
		if (sheet == null) {
			return;
		}
		if (sheet.sequenceData == null) {
			return;
		}
		if (sheet.sequenceData.length == 0) {
			return;
		}
		frameDelay = sheet.sequenceData[dataIndex + 2] & 0xff;
		if (frameDelay == 0) {
			return;
		}
		tickCounter += tickStep;
		if (tickCounter < frameDelay) {
			return;
		}
		tickCounter = 0;
		animFrame++;
		loadFrameData();
	}

	/**
	 * Flag 0x20 hides the sprite entirely, which owners use to park child sprites.
	 */
	public void render(int camX, int camY) {
		if ((flags & 0x20) != 0) {
			return;
		}
		// Mirror bits of the frame and of the sprite cancel when both are set.
		drawFlags = attrFlags & 0xc0 ^ (flags & 0xc0);
		// When mirrored horizontally the anchor offset is measured from the right edge, keeping
		// the anchor on the same screen column.
		int drawX = (xPos >> 8) - (camX >> 8) - ((flags & 0x80) == 0 ? offsetX : frameWidth - offsetX);
		int drawY = (yPos >> 8) - (camY >> 8);
		int shiftY = (flags & 0x40) == 0 ? offsetY : frameHeight - offsetY;
		sheet.drawFrame(imageId, drawX, drawY - shiftY, drawFlags, 0);
	}

	/**
	 * Returns the shared bounds array itself, so callers see later changes. Example with anchor x
	 * 100, offsetX 4, width 16: left 96, right 112 normally; 88 and 104 when flags bit 0x80 is
	 * set.
	 */
	public int[] getBounds() {
		if (boundsValid) {
			return bounds;
		}
		boundsValid = true;
		if ((flags & 0x80) == 0) {
			setBound(0, (xPos >> 8) - offsetX);
			setBound(2, ((xPos >> 8) - offsetX) + frameWidth);
		} else {
			setBound(0, ((xPos >> 8) + offsetX) - frameWidth);
			setBound(2, (xPos >> 8) + offsetX);
		}
		if ((flags & 0x40) == 0) {
			setBound(1, (yPos >> 8) - offsetY);
			setBound(3, ((yPos >> 8) - offsetY) + frameHeight);
		} else {
			setBound(1, ((yPos >> 8) + offsetY) - frameHeight);
			setBound(3, (yPos >> 8) + offsetY);
		}
		return bounds;
	}

	/**
	 * damage is the hit's strength from the caller; negative values select special handling for
	 * type 2. Any sprite made here is added to layer 3 and returned so callers can position it.
	 */
	public Sprite think(int damage, int targetX, int targetY) {
		Sprite spawned = null;
		switch (type) {
		case 1:
			int rnd = GameCanvas.random.nextInt();
			// Read before the timer is reduced, so a sprite already at zero does not run the
			// timeout branch again.
			boolean noTimer = timer <= 0;
			int box[] = getBounds();
			// Shift binds looser than +, so this is the box's vertical centre in fixed point,
			// minus a random amount up to half the frame height.
			int shotY = (box[1] + box[3] << 7) - (Math.abs(rnd) % (frameHeight << 7));
			GameCanvas.playSound(1000, 100);
			timer -= damage;
			if (GameCanvas.keys[1] != 0) {
				timer = 60;
			}
			spawned = new Sprite(GameCanvas.sheets[8], 42, null, -1);
			spawned.setAnimation(1);
			if (xPos < targetX) {
				spawned.flags |= 128;
			}
			spawned.setPosition(xPos, shotY);
			// Only the tick that takes the timer from positive to zero or below ends the sprite;
			// smaller hits just set flag 2, which updateConditions turns into condition bit 32.
			if (!noTimer) {
				if (timer <= 0) {
					if (children[2] != null) {
						executeCommand(9, 4);
					}
					children[0].flags |= 32;
					children[1].flags |= 32;
					flags |= 1;
					script = null;
					// Setting tail to head empties the queue, and clearing script drops the
					// running one, so the queued script starts next runScript.
					queueTail = queueHead;
					if (animId == 53 || animId == 110 || animId == 90) {
						// Steps one cell along the facing, two cells down, and starts a downward
						// speed of half a cell per tick.
						xPos += (flags & 0x80) == 0 ? 256 * cellWidth : -256 * cellWidth;
						yPos += cellHeight << 9;
						vertSpeed = cellHeight << 7;
						boundsValid = false;
						queueCommand(180);
					} else
					if ((flags & 0x20000) != 0) {
						queueCommand(206);
					} else {
						queueCommand(207);
					}
					GameCanvas.notify(1001, this);
				} else {
					flags |= 2;
				}
			}
			break;

		case 2:
			// Timer loss is twice damage, or three times damage in modes other than 4, -1 and 3 or
			// in animation 61.
			timer -= damage << 1;
			if (animId == 61 || getStat(5) != 4 && getStat(5) != -1 && getStat(5) != 3) {
				timer -= damage;
			}
			// Negative damage comes from executeCommand 9 args 3 and 5: -2 picks scripts 46 or 47,
			// -1 picks 23 or 24, depending on whether the caller is in front of or behind the
			// facing.
			if (damage < 0) {
				if ((flags & 1) == 0) {
					flags |= 0x8000;
					GameCanvas.counts[2]++;
					GameCanvas.score += GameCanvas.rewards[GameCanvas.difficulty] >> GameCanvas.rewardShift[GameCanvas.difficulty];
				} else {
					flags &= ~0x8000;
				}
				script = null;
				queueTail = queueHead;
				if (damage == -2) {
					if ((flags & 0x80) != 0) {
						queueCommand(targetX > xPos ? 46 : 47);
					} else {
						queueCommand(targetX < xPos ? 46 : 47);
					}
				} else
				if ((flags & 0x80) != 0) {
					queueCommand(targetX > xPos ? 23 : 24);
				} else {
					queueCommand(targetX < xPos ? 23 : 24);
				}
				flags |= 1;
				if (children[0] != null) {
					GameCanvas.removeSprite(children[0]);
					children[0] = null;
				}
			} else if ((flags & 1) != 0 && damage < 5 || timer > 0) {
				spawned = new Sprite(GameCanvas.sheets[8], 42, null, -1);
				spawned.setAnimation(1);
				if (xPos < targetX) {
					spawned.flags |= 128;
				}
				if ((flags & 1) == 0) {
					script = null;
					queueTail = queueHead;
					queueCommand(21);
					queueCommand(22);
					if (getStat(5) == 4) {
						executeCommand(1, GameCanvas.frameBase[4][GameCanvas.difficulty]);
					} else {
						executeCommand(1, GameCanvas.frameBase[3][GameCanvas.difficulty]);
					}
				}
			} else {
				if ((flags & 0x8000) != 0) {
					GameCanvas.counts[2]--;
					flags &= ~0x8000;
				}
				GameCanvas.counts[3]++;
				GameCanvas.score += GameCanvas.rewards[GameCanvas.difficulty] >> GameCanvas.rewardShiftAlt[GameCanvas.difficulty];
				if (children[0] != null) {
					GameCanvas.removeSprite(children[0]);
					children[0] = null;
				}
				snapToGrid();
				spawned = new Sprite(GameCanvas.sheets[8], 42, null, -1);
				spawned.setAnimation(0);
				if (xPos < targetX) {
					spawned.flags |= 128;
				}
				script = null;
				queueTail = queueHead;
				if ((flags & 0x80) != 0) {
					queueCommand(targetX > xPos ? 23 : 24);
				} else {
					queueCommand(targetX < xPos ? 23 : 24);
				}
				flags |= 1;
			}
			// Clears bits 0x400 and 0x200 after every type 2 hit; 0x8000 marks a capture until a
			// kill undoes it.
			flags &= ~0x600;
			break;

		default:
			break;

		case 50:
			// One-shot pickup: notifies with stat 2 and removes itself on any call.
			GameCanvas.notify(getStat(2), this);
			GameCanvas.removeSprite(this);
			spawned = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			break;

		case 51:
			// Starts the fuse counted by update; damage below 5 sets it to 5 so the next update,
			// which raises it to 6, sets it off.
			if (horzSpeed == 0) {
				horzSpeed++;
			}
			if (damage < 5) {
				horzSpeed = 5;
				spawned = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			}
			break;

		case 52:
			// Switches to script 0 and sets flags 0x8001 so later scans skip it.
			GameCanvas.notify(getStat(5), this);
			script = null;
			queueTail = queueHead;
			queueCommand(0);
			flags |= 0x8001;
			spawned = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			break;

		case 53:
			GameCanvas.notify(getStat(2), this);
			script = null;
			queueTail = queueHead;
			queueCommand(0);
			flags |= 0x8001;
			spawned = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			break;

		case 54:
			GameCanvas.notify(getStat(5), this);
			script = null;
			queueTail = queueHead;
			queueCommand(0);
			flags |= 0x8001;
			spawned = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			break;

		case 55:
			spawned = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			break;
		}
		if (spawned != null) {
			GameCanvas.addSprite(spawned, 3);
		}
		return spawned;
	}

	/**
	 * Draining runScript first lets scripts set velocity and flags before the type code moves the
	 * sprite; the tile under the old position is read before that so crossings can be detected.
	 */
	public void update() {
		int tile = 0;
		if (type == 1 || type == 2) {
			tile = GameCanvas.tileMap.tileAt(xPos >> 8, yPos >> 8);
		}
		// runScript returns true whenever it changed segment or script, so several can run in one
		// tick until it reports nothing more.
		while (runScript()) {
		}
		switch (type) {
		case 1:
			setPosition(xPos + horzSpeed, yPos + vertSpeed);
			int box[] = getBounds();
			int nextTile = GameCanvas.tileMap.tileAt(box[0] + box[2] >> 1, yPos >> 8);
			// Tile class is bits 1 to 3 masked by 0xe; entering class 10 queues an event and
			// places a sprite at the first row above the anchor that is not class 10.
			if ((tile & 0xe) != 10 && (nextTile & 0xe) == 10) {
				GameCanvas.queueEvent(0, 1, 60, 1);
				Sprite spawned = new Sprite(GameCanvas.sheets[9], 42, null, 3);
				spawned.setAnimation(1);
				spawned.setPosition(xPos, yPos);
				while ((GameCanvas.tileMap.tileAt(xPos >> 8, spawned.yPos >> 8) & 0xe) == 10) {
					spawned.yPos -= 256;
				}
				spawned.snapToGrid();
				GameCanvas.broadcast(this, 2);
			}
			// Stat 7 falls by 1 per tick while in class 10 with flag 0x20000 set; once below 0 it
			// is pinned at -1 and the timer drops by one each tick. Otherwise it refills by 2 up
			// to 120.
			if ((nextTile & 0xe) == 10 && (flags & 0x20000) != 0) {
				addStat(7, -1);
				if (getStat(7) < 0) {
					setStat(7, -1);
					timer--;
				}
			} else {
				addStat(7, 2);
				if (getStat(7) > 120) {
					setStat(7, 120);
				}
			}
			// Timer reaching zero goes through think so the ending is the same as for a hit.
			if (timer <= 0 && (flags & 1) == 0 && GameCanvas.freezeTimer == 0) {
				timer = 1;
				think(1, xPos, yPos);
				GameCanvas.notify(1001, this);
			}
			// Tiles whose low nibble is 9 leave the palette flag unchanged.
			if ((nextTile & 0xf) != 9) {
				if (nextTile != -1 && (nextTile & 1) != 0 || getStat(4) == 1) {
					flags |= 8;
				} else {
					flags &= ~8;
				}
			}
			if ((flags & 0x80000) != 0) {
				flags |= 8;
			}
			// Aiming: stat 1 is clamped to ±0x800 and stat 0 to ±100 pixels before and after
			// adding it, so 99<<8 plus 0x800 becomes 100<<8. Stat 2 remembers last tick's stat 1,
			// and an unchanged value is cut to a third.
			if ((flags & 0x200) != 0) {
				children[1].addStat(0, 1);
				if (Math.abs(stats[1]) > 0x800) {
					stats[1] = 0x800 * (stats[1] < 0 ? -1 : 1);
				}
				if (Math.abs(stats[0]) >> 8 > 100) {
					stats[0] = 100 * (stats[0] < 0 ? -1 : 1) << 8;
				}
				stats[0] += stats[1];
				if (Math.abs(stats[0]) >> 8 > 100) {
					stats[0] = 100 * (stats[0] < 0 ? -1 : 1) << 8;
				}
				if (stats[1] == stats[2]) {
					stats[1] /= 3;
				}
				stats[2] = stats[1];
				// Line start sits 2 pixels to the facing side, 21 or 33 pixels above the anchor
				// depending on the animation range.
				children[1].stats[1] = (xPos >> 8) + ((flags & 0x80) != 0 ? 2 : -2);
				if (animId >= 27 && animId <= 40) {
					children[1].stats[2] = (yPos >> 8) - 21;
				} else {
					children[1].stats[2] = (yPos >> 8) - 33;
				}
			} else {
				children[0].flags |= 32;
				children[1].flags |= 32;
			}
			if (GameCanvas.keys[1] != 0) {
				timer = 60;
			}
			break;

		case 2:
			setPosition(xPos + horzSpeed, yPos + vertSpeed);
			if ((flags & 1) != 0) {
				if (script != null) {
					flags |= 0x100;
				} else {
					flags &= ~0x100;
				}
			}
			// Masks bits 1, 4 and 8: requires bits 1 and 4 and no bit 8.
			if ((flags & 0xd) == 5) {
				for (int k = 0; k < GameCanvas.spriteCount; k++) {
					Sprite other = GameCanvas.sprites[k];
					// Considers only sprites with flag 0x1000, without 0x10001 bits, and placed so
					// that this sprite lies on their facing side.
					if (other == null || (other.flags & 0x10001) != 0 || (other.flags & 0x1000) == 0 || (other.flags & 0x80) == 0 && xPos > other.xPos || (other.flags & 0x80) != 0 && xPos < other.xPos) {
						continue;
					}
					int otherBox[] = other.getBounds();
					// traceLine reports its hit through the static TileMap2.lastHit, read right
					// after the call.
					GameCanvas.tileMap.traceLine(xPos >> 8, (yPos >> 8) - cellHeight, (other.xPos >> 8) + (xPos > other.xPos ? -10 : 10), (otherBox[1] + otherBox[3] >> 1)
					                             + (other.frameHeight * -1 >> 2), 4096);
					if (TileMap2.lastHit != null) {
						if (!GameCanvas.inTransition && GameCanvas.soundOn && children[0] == null) {
							children[0] = new Sprite(GameCanvas.sheets[11], 42, null, 3);
							children[0].setAnimation(5);
							children[0].setPosition(xPos, bounds[1] << 8);
						}
						GameCanvas.broadcast(this, 3);
					}
				}

			}
			// Mode 5 drops flag 0x1000, taking this sprite out of scans that require it.
			if (getStat(5) == 5) {
				flags &= ~0x1000;
			} else {
				flags |= 0x1000;
			}
			box = getBounds();
			nextTile = GameCanvas.tileMap.tileAt(box[0] + box[2] >> 1, yPos >> 8);
			if ((tile & 0xe) != 10 && (nextTile & 0xe) == 10) {
				GameCanvas.queueEvent(2, 1, 60, 1);
				Sprite spawned = new Sprite(GameCanvas.sheets[9], 42, null, 3);
				spawned.setAnimation(1);
				spawned.setPosition(xPos, yPos);
				while ((GameCanvas.tileMap.tileAt(xPos >> 8, spawned.yPos >> 8) & 0xe) == 10) {
					spawned.yPos -= 256;
				}
				spawned.snapToGrid();
				GameCanvas.broadcast(this, 2);
			}
			if ((nextTile & 0xf) != 9) {
				if (nextTile != -1 && (nextTile & 1) != 0) {
					flags |= 8;
				} else {
					flags &= ~8;
				}
			}
			// Bit 0x200 is set by executeCommand 9 arg 1 and bit 0x400 by arg 2; the player's
			// height three cells above or below picks the high, low or middle pose of each
			// three-animation group.
			if ((flags & 0x200) != 0) {
				if ((flags & 0x400) != 0) {
					GameCanvas.queueEvent(6, 1, 60, 0);
					Sprite lastHitSprite = TileMap2.lastHit;
					if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
						lastHitSprite.think(20, xPos, yPos);
					}
					Sprite spawned = null;
					if (animId >= 11 && animId <= 13) {
						if (GameCanvas.player.yPos - yPos >> 8 <= -cellHeight * 3) {
							setAnimation(11);
						} else if (GameCanvas.player.yPos - yPos >> 8 >= cellHeight * 3) {
							setAnimation(13);
						} else {
							setAnimation(12);
						}
						spawned = new Sprite(GameCanvas.sheets[14], -1, null, -1);
					} else
					if (animId >= 5 && animId <= 7) {
						if (GameCanvas.player.yPos - yPos >> 8 <= -cellHeight * 3) {
							setAnimation(5);
						} else if (GameCanvas.player.yPos - yPos >> 8 >= cellHeight * 3) {
							setAnimation(7);
						} else {
							setAnimation(6);
						}
						spawned = new Sprite(GameCanvas.sheets[14], -1, null, -1);
					}
					if (spawned != null) {
						// configure 42 only sets flag 256, so the copy just mirrors facing,
						// position and animation.
						spawned.configure(42, null);
						spawned.flags |= flags & 0x80;
						spawned.setPosition(xPos, yPos);
						spawned.setAnimation(animId);
						GameCanvas.addSprite(spawned, 3);
					}
				} else
				if (animId >= 8 && animId <= 10) {
					if (GameCanvas.player.yPos - yPos >> 8 <= -cellHeight * 3) {
						setAnimation(8);
					} else if (GameCanvas.player.yPos - yPos >> 8 >= cellHeight * 3) {
						setAnimation(10);
					} else {
						setAnimation(9);
					}
				} else
				if (animId >= 2 && animId <= 4) {
					if (GameCanvas.player.yPos - yPos >> 8 <= -cellHeight * 3) {
						setAnimation(2);
					} else if (GameCanvas.player.yPos - yPos >> 8 >= cellHeight * 3) {
						setAnimation(4);
					} else {
						setAnimation(3);
					}
				}
			}
			break;

		case 7:
			setPosition(xPos + horzSpeed, yPos + vertSpeed);
			// Child 0 is a shadow sprite that copies this sprite's flags, animation and position.
			target = children[0];
			if (Math.abs(stats[1]) > 0x800) {
				stats[1] = 0x800 * (stats[1] < 0 ? -1 : 1);
			}
			if (Math.abs(stats[0]) >> 8 > 100) {
				stats[0] = 100 * (stats[0] < 0 ? -1 : 1) << 8;
			}
			stats[0] += stats[1];
			if (Math.abs(stats[0]) >> 8 > 100) {
				stats[0] = 100 * (stats[0] < 0 ? -1 : 1) << 8;
			}
			if (stats[1] == stats[2]) {
				stats[1] >>= 1;
			}
			stats[2] = stats[1];
			if (animId >= 12 && animId <= 25) {
				// Pose from stat 0, kept in ±100 pixels: -(s * 3 / 80) * 2 runs from -6 to 6 in
				// steps of 2, so the result is 12 to 25 including the +1 for flag 0x400, e.g. s =
				// -80 gives 24.
				setAnimation(18 + ((flags & 0x400) != 0 ? 1 : 0) + (-(getStat(0) >> 8) * 3 / 80) * 2);
				target.setAnimation(animId);
				target.flags = flags;
				// Preset to -1 so a waiting phase 1 needs two loops of the new pose.
				repeatCount = -1;
			} else
			if (animId >= 27 && animId <= 40) {
				setAnimation(33 + ((flags & 0x400) != 0 ? 1 : 0) + (-(getStat(0) >> 8) * 3 / 80) * 2);
				target.setAnimation(animId);
				target.flags = flags;
				repeatCount = -1;
			} else
			if (animId == 41 || animId == 42) {
				target.setAnimation(animId);
				target.flags = flags;
			} else {
				target.flags |= 32;
			}
			target.setPosition(xPos, yPos);
			break;

		// Trigger box with hysteresis: entering widens it by one cell on each side and sets 0x400;
		// leaving shrinks it back, so the player must step further out than in.
		case 10:
			if ((flags & 1) != 0) {
				flags &= ~0x400;
				break;
			}
			boolean hit = overlaps(GameCanvas.player.getBounds());
			if ((flags & 0x400) != 0 && !hit) {
				flags &= ~0x400;
				bounds[0] += cellWidth;
				bounds[2] -= cellWidth;
				bounds[1] += cellHeight;
				bounds[3] -= cellHeight;
				break;
			}
			if ((flags & 0x400) == 0 && hit) {
				bounds[0] -= cellWidth;
				bounds[2] += cellWidth;
				bounds[1] -= cellHeight;
				bounds[3] += cellHeight;
				flags |= 0x400;
				GameCanvas.notify(getStat(2), this);
				if ((flags & 2) == 0) {
					GameCanvas.removeSprite(this);
				}
			}
			break;

		case 11:
			if ((flags & 1) != 0) {
				break;
			}
			// Countdown of timer ticks; flag 2 makes it repeat by reloading from horzSpeed and
			// setting flag 1, otherwise it removes itself.
			if (--timer < 0) {
				GameCanvas.notify(conditionMask, this);
				if ((flags & 2) == 0) {
					GameCanvas.removeSprite(this);
				} else {
					flags |= 1;
					timer = horzSpeed;
				}
			}
			break;

		case 12:
			// Re-arms only while GameCanvas.onGround is true and 0x400 is clear; leaving the
			// ground clears 0x400.
			if (GameCanvas.onGround) {
				if ((flags & 0x400) == 0) {
					flags &= ~1;
				}
			} else {
				flags &= ~0x400;
			}
			if ((flags & 1) != 0) {
				break;
			}
			flags |= 0x400;
			GameCanvas.notify(conditionMask, this);
			GameCanvas.finishSprite(this);
			if ((flags & 2) == 0) {
				GameCanvas.removeSprite(this);
			} else {
				flags |= 1;
			}
			break;

		default:
			break;

		case 51:
			// Sprites on exactly the same row with 0x1800 bits light the fuse: type 1 within a
			// quarter cell of the anchor unless its stat 4 is 3, type 2 within one cell. Inner
			// breaks leave only the switch; the final break ends the scan.
			for (int k = 0; k < GameCanvas.spriteCount; k++) {
				Sprite other = GameCanvas.sprites[k];
				if (other != null && other != this && other.yPos == yPos && (other.flags & 0x1800) != 0) {
					switch (other.type) {
					case 1:
						int otherBox[] = other.getBounds();
						if (other.getStat(4) == 3 || Math.abs((otherBox[0] + otherBox[2] >> 1) - (xPos >> 8)) > cellWidth >> 2) {
							continue;
						}
						break;

					case 2:
						if (Math.abs(other.xPos - xPos) > cellWidth << 8) {
							continue;
						}
						break;

					default:
						continue;
					}
					think(1, xPos, yPos);
					break;
				}
			}

			// Fuse counts up once lit, so it fires on the update after passing 5.
			if (horzSpeed != 0) {
				horzSpeed++;
			}
			if (horzSpeed > 5) {
				GameCanvas.playSound(1000, 1000);
				if (conditionMask != 0) {
					GameCanvas.notify(conditionMask, this);
				}
				GameCanvas.removeSprite(this);
				GameCanvas.queueEvent(8, 1, 60, 3);
				for (int k = 0; k < GameCanvas.spriteCount; k++) {
					Sprite other = GameCanvas.sprites[k];
					if (other == null) {
						continue;
					}
					int otherBox[] = other.getBounds();
					// Sprites with 0x3800 bits within three cells sideways and two cells
					// vertically receive think(60).
					if ((other.flags & 0x3800) != 0 && Math.abs((otherBox[0] + otherBox[2] << 7) - xPos) <= cellWidth * 768 && Math.abs(other.yPos - yPos) <= cellHeight * 512) {
						other.think(60, xPos, yPos);
					}
				}

				GameCanvas.broadcast(this, 3);
				new Sprite(GameCanvas.sheets[10], 42, null, 3).setPosition(xPos, yPos);
			}
			break;

		case 52:
			// Stat 1 wraps from just above 4352 to -4352.
			if (getStat(1) > 4352) {
				setStat(1, -4352);
			}
			break;

		case 54:
			if ((flags & 1) != 0) {
				// Flag 1 hides all stat 7 ray children; otherwise each ray's stat 0 randomly gains
				// 0 or 1.
				for (int k2 = 0; k2 < getStat(7); k2++) {
					children[k2].flags |= 32;
				}

			} else {
				for (int k3 = 0; k3 < getStat(7); k3++) {
					children[k3].addStat(0, GameCanvas.random.nextInt() & 1);
				}

				// Spin speed in stat 1 is clamped to ±stat 6, added to angle stat 0, and cut to
				// three quarters when unchanged since the last tick (stat 2).
				if (Math.abs(getStat(1)) > getStat(6)) {
					setStat(1, getStat(6) * (getStat(1) < 0 ? -1 : 1));
				}
				addStat(0, getStat(1));

				if (getStat(1) == getStat(2)) {
					stats[1] = (stats[1] * 3) / 4;
				}
				setStat(2, getStat(1));
			}
			break;

		case 55:
			if ((flags & 1) == 0) {
				// Flag 1 alternates between animation 1 with 0x2000 set and animation 2 with it
				// clear.
				flags |= 0x2000;
				setAnimation(1);
			} else {
				flags &= ~0x2000;
				setAnimation(2);
			}
			break;
		}
	}

	/**
	 * Marks the cached box stale; writes to xPos or yPos that bypass this must clear boundsValid
	 * themselves.
	 */
	public void setPosition(int x, int y) {
		xPos = x;
		yPos = y;
		boundsValid = false;
	}

	/**
	 * Cell-aligns the anchor: horizontally to the cell centre, vertically to the cell's bottom
	 * row. With 12-pixel cells, pixel (30, 30) becomes (30, 35), then xPos 7680. Velocity is
	 * zeroed as well.
	 */
	public void snapToGrid() {
		xPos >>= 8;
		xPos /= cellWidth;
		xPos *= cellWidth;
		xPos += cellWidth >> 1;
		xPos <<= 8;
		yPos >>= 8;
		yPos /= cellHeight;
		yPos *= cellHeight;
		yPos += cellHeight - 1;
		yPos <<= 8;
		boundsValid = false;
		horzSpeed = 0;
		vertSpeed = 0;
	}

	/**
	 * Picks the palette or draws lines per type, then falls through to render; types 9 and 90 and
	 * hidden type 55 return first, and a type 42 sprite that has looped once removes itself
	 * instead.
	 */
	public void draw(int camX, int camY) {
		switch (type) {
		case 1:
			if ((flags & 0x200) != 0 && (flags & 0x400) == 0) {
				// The line's stat 0 is set to -4 by executeCommand 9 and grows by 1 per update, so
				// it shows only after five increments; it is also hidden when the point 20 pixels
				// along it lies behind the facing.
				if (children[1].getStat(0) > 0) {
					int dx = children[1].getStat(1) - (camX >> 8);
					int dy = children[1].getStat(2) - (camY >> 8);
					int lx = children[1].getStat(3) - children[1].getStat(1);
					int ly = children[1].getStat(4) - children[1].getStat(2);
					int dist = GameCanvas.isqrt(lx * lx + ly * ly);
					if (dist != 0) {
						int px = dx + (20 * lx) / dist;
						int py = dy + (20 * ly) / dist;
						if ((flags & 0x80) == 0 && px > children[1].getStat(1) - (camX >> 8) || (flags & 0x80) != 0 && px < children[1].getStat(1) - (camX >> 8)) {
							children[1].flags |= 32;
						}
					}
				} else {
					children[1].flags |= 32;
				}
			}
			if ((flags & 8) != 0) {
				sheet.selectPalette(playerPalettes[(GameCanvas.difficulty << 1) + 1]);
				children[0].sheet.selectPalette(playerPalettes[(GameCanvas.difficulty << 1) + 1]);
			} else {
				sheet.selectPalette(playerPalettes[GameCanvas.difficulty << 1]);
				children[0].sheet.selectPalette(playerPalettes[GameCanvas.difficulty << 1]);
			}
			// The one-shot effect follows the top centre of the box and is dropped after its first
			// full loop.
			if (children[4] != null) {
				if (children[4].repeatCount > 0) {
					children[4] = null;
					break;
				}
				children[4].setPosition(bounds[0] + bounds[2] << 7, bounds[1] << 8);
			}
			break;

		case 2:
			if ((flags & 8) != 0) {
				sheet.selectPalette(soldierPalettes[(GameCanvas.difficulty << 1) + 1]);
			} else {
				sheet.selectPalette(soldierPalettes[GameCanvas.difficulty << 1]);
			}
			if (children[0] != null) {
				if (children[0].repeatCount > 0) {
					children[0] = null;
					break;
				}
				children[0].setPosition(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
			}
			break;

		default:
			break;

		case 5:
		case 51:
		case 52:
		case 53:
		case 54:
			int tile = GameCanvas.tileMap.tileAt(xPos >> 8, yPos >> 8);
			if (tile != -1 && (tile & 1) != 0) {
				flags |= 8;
			} else {
				flags &= ~8;
			}
			if ((flags & 8) != 0) {
				sheet.selectPalette(1);
			} else {
				sheet.selectPalette(0);
			}
			break;

		case 6:
			// Timer is used directly as the palette number.
			sheet.selectPalette(timer);
			break;

		case 7:
			sheet.selectPalette(stats[4]);
			children[0].sheet.selectPalette(stats[4]);
			break;

		case 9:
			// A hidden line resets its box to -1 so overlap tests fail.
			if ((flags & 0x20) != 0) {
				for (int k = 0; k < 4; k++) {
					bounds[k] = -1;
				}

				return;
			}
			// Colour alternates between stats 5 and 6 with the parity of stat 0; endpoints 1 to 3
			// are cleared after drawing, so owners re-set them each frame.
			if ((getStat(0) & 1) == 0) {
				SpriteSheet.graphics.setColor(getStat(5));
			} else {
				SpriteSheet.graphics.setColor(getStat(6));
			}
			SpriteSheet.graphics.drawLine(getStat(1) - (camX >> 8), getStat(2) - (camY >> 8), getStat(3) - (camX >> 8), getStat(4) - (camY >> 8));
			for (int k = 1; k <= 3; k++) {
				stats[k] = 0;
			}

			break;

		case 42:
			flags |= 256;
			sheet.selectPalette(timer);
			if (repeatCount > 0) {
				GameCanvas.removeSprite(this);
				return;
			}
			break;

		case 55:
			if ((flags & 4) == 0) {
				return;
			}
			if (GameCanvas.difficulty == 4) {
				sheet.selectPalette(1);
			} else {
				sheet.selectPalette(0);
			}
			break;

		case 56:
			if (GameCanvas.difficulty == 4) {
				sheet.selectPalette(1);
			} else {
				sheet.selectPalette(0);
			}
			break;

		case 90:
			// Reverses when the count runs out or the next step would leave (stat0, stat1): the
			// new step has the opposite sign and 64 to 319 sub-pixels, held for 32 to 95 frames.
			if (horzSpeed <= 0 || yPos + vertSpeed <= getStat(0) || yPos + vertSpeed >= getStat(1)) {
				horzSpeed = 32 + (GameCanvas.random.nextInt() & 0x3f);
				vertSpeed = -((vertSpeed < 0 ? -1 : 1) * (64 + (GameCanvas.random.nextInt() & 0xff)));
			}
			horzSpeed--;
			yPos += vertSpeed;
			SpriteSheet.graphics.setColor(getStat((GameCanvas.random.nextInt() & 1) == 0 ? 3 : 4));
			// Draws a horizontal line stat 2 fixed-point units long, alternating colours 3 and 4
			// at random.
			SpriteSheet.graphics.drawLine(xPos - camX >> 8, yPos - camY >> 8, (xPos + getStat(2)) - camX >> 8, yPos - camY >> 8);
			return;
		}
		render(camX, camY);
	}

	/**
	 * Inclusive box test against [l, t, r, b]; an array shorter than 4 is taken as a point (x, y)
	 * that must lie inside this box.
	 */
	public boolean overlaps(int other[]) {
		getBounds();
		if (bounds[2] >= other[0] && bounds[3] >= other[1]) {
			if (other.length < 4) {
				if (bounds[0] <= other[0] && bounds[1] <= other[1]) {
					return true;
				}
			} else
			if (bounds[0] <= other[2] && bounds[1] <= other[3]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Axis 1 picks animation 0 when this sprite is right of other, else 1; any other axis picks 2
	 * when above other, else 3.
	 */
	public void faceTowards(Sprite other, int axis) {
		if (axis == 1) {
			setAnimation(xPos - other.xPos > 0 ? 0 : 1);
		} else {
			setAnimation(yPos - other.yPos < 0 ? 2 : 3);
		}
	}

	public void escapeWall() {
		// Rises one pixel at a time until the tile under the anchor is not solid.
		for (; GameCanvas.tileMap.isSolid(xPos >> 8, yPos >> 8); yPos -= 256) {
		}
	}

	/**
	 * Cells are whole cells toward the target, truncated: 30 pixels with 12-pixel cells is 2
	 * steps. Queues script 7 first when the target lies opposite the facing (executeCommand 2
	 * moves unflipped sprites toward -x), then one step script per cell alternating 10/12 or 9/11
	 * by GameCanvas.onGround. Returns false when less than a cell away.
	 */
	public boolean walkTo(int targetX) {
		int steps = (targetX - xPos) / (cellWidth << 8);
		boolean switchAnim = true;
		if (steps == 0) {
			return false;
		}
		if ((flags & 0x80) == 0) {
			if (steps > 0) {
				queueCommand(7);
			}
		} else
		if (steps < 0) {
			queueCommand(7);
		}
		int abs = Math.abs(steps);
		while (abs-- > 0) {
			if (GameCanvas.onGround) {
				queueCommand(switchAnim ? 10 : 12);
			} else {
				queueCommand(switchAnim ? 9 : 11);
			}
			switchAnim = !switchAnim;
		}
		return true;
	}

	public void updateAim() {
		Sprite spawned = null;
		// Angle is stat 0 in pixels; unflipped sprites aim at 285 minus it.
		int angle = getStat(0) >> 8;
		if ((flags & 0x80) == 0) {
			angle = 285 - angle;
		}
		int hitBox[] = GameCanvas.tileMap.computeBounce(children[1].getStat(1), children[1].getStat(2), angle, 200, 12288);
		if (animId >= 12 && animId <= 25) {
			setAnimation(18 + ((flags & 0x400) != 0 ? 1 : 0) + (-(getStat(0) >> 8) * 3 / 80) * 2);
			children[0].setAnimation(animId);
			children[0].flags = flags | 1;
			children[1].flags &= ~32;
			spawned = new Sprite(GameCanvas.sheets[13], -1, null, -1);
		} else
		if (animId >= 27 && animId <= 40) {
			setAnimation(33 + ((flags & 0x400) != 0 ? 1 : 0) + (-(getStat(0) >> 8) * 3 / 80) * 2);
			children[0].setAnimation(animId);
			children[0].flags = flags | 1;
			children[1].flags &= ~32;
			spawned = new Sprite(GameCanvas.sheets[13], -1, null, -1);
		} else {
			if (animId == 41 || animId == 42) {
				children[0].setAnimation(animId);
				children[0].flags = flags | 1;
			} else {
				children[0].flags |= 32;
			}
			children[1].flags |= 32;
		}
		children[0].setPosition(xPos, yPos);
		int lineX = children[1].getStat(1);
		int lineY = children[1].getStat(2);
		int dx = hitBox[0] - children[1].getStat(1);
		int dy = hitBox[1] - children[1].getStat(2);
		int dist = GameCanvas.isqrt(dx * dx + dy * dy);
		// Line starts 20 pixels along the aim from the line's start; if that point already passes
		// the hit point the line collapses onto the hit point.
		if (dist != 0 && dx != 0) {
			int px = lineX + (20 * dx) / dist;
			int py = lineY + (20 * dy) / dist;
			if ((flags & 0x80) == 0 && px < hitBox[0] || (flags & 0x80) != 0 && px > hitBox[0]) {
				children[1].setLine(hitBox[0], hitBox[1], hitBox[0], hitBox[1]);
			} else {
				children[1].setLine(px, py, hitBox[0], hitBox[1]);
			}
		}
		// Firing (0x400): counts the shot, lowers stat 5, and either has the hit sprite's think
		// produce the impact sprite or makes one from sheet 3.
		if ((flags & 0x400) != 0) {
			GameCanvas.counts[1]++;
			addStat(5, -1);
			if (spawned != null) {
				spawned.configure(42, null);
				spawned.flags |= flags & 0x80;
				spawned.setPosition(xPos, yPos);
				spawned.setAnimation(animId);
				GameCanvas.addSprite(spawned, 3);
			}
			Sprite lastHitSprite = TileMap2.lastHit;
			Sprite bolt;
			if (lastHitSprite != null) {
				if ((lastHitSprite.flags & 0x2000) != 0) {
					GameCanvas.queueEvent(9, 1, 60, 1);
				} else {
					GameCanvas.queueEvent(1, 1, 50, 1);
				}
				bolt = lastHitSprite.think(1, xPos, yPos);
			} else {
				GameCanvas.queueEvent(1, 1, 60, 1);
				bolt = new Sprite(GameCanvas.sheets[3], 42, null, -1);
			}
			bolt.setPosition(children[1].xPos, children[1].yPos);
			if (bolt.sheet == GameCanvas.sheets[3]) {
				// hitBox[3] is passed as faceTowards' axis, choosing horizontal or vertical impact
				// frames.
				bolt.faceTowards(this, hitBox[3]);
			}
			GameCanvas.addSprite(bolt, 3);

		}
		// Keeps the line hidden until its warm-up count in stat 0 passes zero.
		if (children[1].getStat(0) <= 0) {
			children[1].flags |= 32;
		}
	}

	/**
	 * Sets a line from (x1, y1) to (x2, y2): endpoints go to stats 1 to 4, the anchor to the end
	 * point, and the box is padded by 2. From (10, 50) to (40, 20) the box is 8, 18, 42, 52.
	 */
	public void setLine(int x1, int y1, int x2, int y2) {
		xPos = x2 << 8;
		yPos = y2 << 8;
		setStat(1, x1);
		setStat(2, y1);
		setStat(3, x2);
		setStat(4, y2);
		setBound(0, (x1 < x2 ? x1 : x2 ) - 2);
		setBound(1, (y1 < y2 ? y1 : y2) - 2);
		setBound(2, (x1 > x2 ? x1 : x2) + 2);
		setBound(3, (y1 > y2 ? y1 : y2) + 2);
		boundsValid = true;
	}

	public void setStat(int index, int value) {
		stats[index] = value;
	}

	public int getStat(int index) {
		return stats[index];
	}

	/**
	 * Adds delta to one stat slot; used for counters and for velocity steps.
	 */
	public void addStat(int index, int delta) {
		stats[index] += delta;
	}

	public void setBound(int index, int value) {
		bounds[index] = value;
	}

	/**
	 * Stream layout: a count byte, then for each script a little-endian 16-bit length followed by
	 * that many bytes. Any exception stops loading and leaves the set partly filled.
	 */
	public static void loadScripts(InputStream stream, int index) {
		try {
			int count = stream.read() & 0xff;
			scripts[index] = new byte[count][];
			for (int k = 0; k < count; k++) {
				scripts[index][k] = new byte[(stream.read() & 0xff) | ((stream.read() & 0xff) << 8)];
				new DataInputStream(stream).readFully(scripts[index][k]);
			}

		} catch (Exception e) {
			return;
		}
	}

	/**
	 * phase is the queued phase, clamped to 2, and selects which segment to run by skipping that
	 * many length-prefixed segments.
	 */
	public void startScript(int index, int phase) {
		if (phase > 2) {
			phase = 2;
		}
		scriptPos = 0;
		script = animScripts[index];
		for (int k = 0; k < phase; k++) {
			scriptPos += script[scriptPos] & 0xff;
		}

		activeConditions = 0L;
		// Reads the four header bytes after the length as a little-endian 32-bit value.
		conditionBits = (script[scriptPos + 1] & 0xff) | ((script[scriptPos + 2] & 0xff) << 8) | ((script[scriptPos + 3] & 0xff) << 16) | ((script[scriptPos + 4] & 0xff) << 24);
		if ((conditionMask & 15) != 0) {
			latchedKeys = 0;
		}
	}

	/**
	 * Every entry starts in phase 0; tail wraps from 62 to 0.
	 */
	public void queueCommand(int cmd) {
		commandQueue[queueTail + 0] = (byte) cmd;
		commandQueue[queueTail + 1] = 0;
		queueTail += 2;
		if (queueTail > 60) {
			queueTail = 0;
		}
	}

	/**
	 * Returns true when the caller should run it again this tick: after a segment change, a
	 * finished or cleared script, or a command that returned true. Returns false when idle or when
	 * phase 1 waits for an animation loop.
	 */
	public boolean runScript() {
		int arg = 0;
		boolean matched = false;
		boolean done = false;
		if (script == null && queueHead != queueTail) {
			startScript(commandQueue[queueHead + 0] & 0xff, commandQueue[queueHead + 1]);
		}
		if (script == null) {
			return false;
		}
		updateConditions();
		// Body entries start after the length byte and the four header bytes and run to the
		// segment's end.
		int pos = scriptPos + 5;
		int end = scriptPos + (script[scriptPos] & 0xff);
		while (pos < end) {
			int op = script[pos++] & 0xff;
			// Each entry is op, its argument, then a byte giving the length of the command block
			// to run or skip.
			if (argWidths[op] == 1) {
				arg = script[pos++] & 0xff;
			} else
			if (argWidths[op] == 2) {
				arg = (script[pos] & 0xff) | ((script[pos + 1] & 0xff) << 8);
				pos += 2;
			} else
			if (argWidths[op] == 4) {
				arg = (script[pos] & 0xff) | ((script[pos + 1] & 0xff) << 8) | ((script[pos + 2] & 0xff) << 16) | ((script[pos + 3] & 0xff) << 24);
				pos += 4;
			}
			int skip = script[pos++] & 0xff;
			if (op == 0) {
				matched = true;
			} else if (op >= 2 && op <= 4) {
				// Bits in conditionMask go to checkCondition, the rest must all be present in
				// activeConditions; bit 0x80 negates. With conditionMask 0xF00F, arg 0x11 needs
				// condition bit 16 and checkCondition(0x11), the fire-key test.
				if ((arg & conditionMask) != 0) {
					if ((arg & 0x80) == 0) {
						if ((activeConditions & (arg & ~conditionMask)) == (arg & ~conditionMask) && checkCondition(arg)) {
							matched = true;
						}
					} else {
						arg &= ~0x80;
						if ((activeConditions & (arg & ~conditionMask)) == (arg & ~conditionMask) && !checkCondition(arg)) {
							matched = true;
						}
					}
				} else if ((arg & 0x80) == 0) {
					if ((activeConditions & arg) == arg) {
						matched = true;
					}
				} else {
					arg &= ~0x80;
					if ((activeConditions & arg) == 0L) {
						matched = true;
					}
				}

			} else if (op == 1 && passCount == arg) {
				matched = true;
			}
			if (matched) {
				// Stops early when a command clears script; later commands still run after one
				// returns true, since done only collects results.
				for (int until = skip + pos; pos < until && script != null; ) {
					int command = script[pos++] & 0xff;
					if (commandArgSizes[command] == 1) {
						arg = script[pos++] & 0xff;
					} else
					if (commandArgSizes[command] == 2) {
						arg = (script[pos] & 0xff) | ((script[pos + 1] & 0xff) << 8);
						pos += 2;
					} else {
						pos++;
					}
					done |= executeCommand(command, arg);
				}

			} else {
				pos += skip;
			}
			if (script == null) {
				return true;
			}
			// A true command ends the script and pops the queue, so the queued follow-up starts on
			// the next call.
			if (done) {
				script = null;
				queueHead += 2;
				if (queueHead > 60) {
					queueHead = 0;
				}
				return true;
			}
			matched = false;
		}
		// End of body without a finishing command: counts the pass, then the phase byte in the
		// queue decides whether to move on.
		passCount++;
		// Phase 0 moves to the second segment and sets phase 1; phase 1 waits for an animation
		// loop, then moves to the third segment and sets phase 2; phase 2 ends the script.
		switch (commandQueue[queueHead + 1]) {
		case 1:
			if (repeatCount == 0) {
				return false;
			}
			if ((conditionMask & 15) != 0) {
				latchedKeys = 0;
			}
			scriptPos += script[scriptPos] & 0xff;
			conditionBits = (script[scriptPos + 1] & 0xff) | ((script[scriptPos + 2] & 0xff) << 8) | ((script[scriptPos + 3] & 0xff) << 16) | ((script[scriptPos + 4] & 0xff) << 24);
			commandQueue[queueHead + 1] = 2;
			return true;

		case 2:
			script = null;
			queueHead += 2;
			if (queueHead > 60) {
				queueHead = 0;
			}
			return true;

		case 0:
			passCount = 0;
			if ((conditionMask & 15) != 0) {
				latchedKeys = 0;
			}
			scriptPos += script[scriptPos] & 0xff;
			conditionBits = (script[scriptPos + 1] & 0xff) | ((script[scriptPos + 2] & 0xff) << 8) | ((script[scriptPos + 3] & 0xff) << 16) | ((script[scriptPos + 4] & 0xff) << 24);
			commandQueue[queueHead + 1] = 1;
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for 1 (queue another script) and 11 (end), which makes runScript end the
	 * current script.
	 */
	public boolean executeCommand(int cmd, int arg) {
		switch (cmd) {
		case 0:
			// Forces setAnimation to restart even when arg equals the current animation.
			animId = -1;
			setAnimation(arg);
			break;

		case 1:
			// For types with per-instance variants, a queued number that equals the type's base
			// entry for this difficulty is offset by the matching stat.
			switch (type) {
			case 2:
				int k;
				for (k = 0; k <= 4; k++) {
					if (arg == GameCanvas.frameBase[k][GameCanvas.difficulty]) {
						queueCommand(arg + getStat(k));
						break;
					}
				}

				if (k > 4) {
					queueCommand(arg);
				}
				break;

			case 5:
				if (arg == GameCanvas.baseFrame5[GameCanvas.difficulty]) {
					queueCommand(arg + getStat(0));
				} else {
					queueCommand(arg);
				}
				break;

			case 52:
				if (arg == GameCanvas.baseFrame52[GameCanvas.difficulty]) {
					queueCommand(arg + getStat(3));
				} else {
					queueCommand(arg);
				}
				break;

			case 53:
				if (arg == GameCanvas.baseFrame53[GameCanvas.difficulty]) {
					queueCommand(arg + getStat(0));
				} else {
					queueCommand(arg);
				}
				break;

			case 54:
				if (arg == GameCanvas.baseFrame54[GameCanvas.difficulty]) {
					queueCommand(arg + getStat(3));
				} else {
					queueCommand(arg);
				}
				break;

			default:
				queueCommand(arg);
				break;
			}
			return true;

		case 2:
			// Treats arg as signed 16-bit: 0xFFFF becomes -1, 0x8000 becomes -32768.
			if ((arg & 0x8000) != 0) {
				arg -= 0x10000;
			}
			int dir = (flags & 0x80) == 0 ? -1 : 1;
			// arg is in 1/256 cells: arg 256 with 12-pixel cells adds 3072, one cell; unflipped
			// sprites move toward -x.
			xPos += arg * dir * cellWidth;
			boundsValid = false;
			break;

		case 3:
			if ((arg & 0x8000) != 0) {
				arg -= 0x10000;
			}
			yPos += arg * cellHeight;
			boundsValid = false;
			break;

		case 4:
			if ((arg & 0x8000) != 0) {
				arg -= 0x10000;
			}
			dir = (flags & 0x80) == 0 ? -1 : 1;
			// Adds to horizontal velocity, applied by update each tick until snapToGrid clears it.
			horzSpeed += arg * dir * cellWidth;
			break;

		case 5:
			if ((arg & 0x8000) != 0) {
				arg -= 0x10000;
			}
			vertSpeed += arg * cellHeight;
			break;

		case 6:
			if (arg == 0) {
				flags &= ~0x80;
			}
			if (arg == 1) {
				flags |= 0x80;
			}
			if (arg == 2) {
				// arg 0 faces unflipped, 1 flipped, 2 toggles bit 0x80.
				flags ^= 0x80;
			}
			break;

		case 7:
			if ((arg & 0x8000) != 0) {
				arg -= 0x10000;
			}
			addStat(1, arg);
			break;

		case 8:
			if ((arg & 0x8000) != 0) {
				arg -= 0x10000;
			}
			setStat(0, arg);
			break;

		case 9:
			// arg 0 clears both aim bits 0x200 and 0x400; arg 1 starts aiming and resets the line
			// warm-up; arg 2 marks firing.
			if (arg == 0) {
				flags &= ~0x600;
			}
			if (arg == 1) {
				flags |= 0x200;
				flags &= ~0x400;
				if (type == 1) {
					children[1].setStat(0, -4);
				}
			}
			if (arg == 2) {
				flags |= 0x400;
			}
			// Hits type 2 sprites more than one cell below and within five cells (arg 3) or three
			// cells (arg 5), and within one cell of this box's centre sideways.
			if (arg == 3 || arg == 5) {
				getBounds();
				for (int k = 0; k < GameCanvas.spriteCount; k++) {
					Sprite other = GameCanvas.sprites[k];
					if (other == null) {
						continue;
					}
					int dxs = (bounds[0] + bounds[2] << 7) - other.xPos;
					if (other.type == 2 && (other.flags & 1) == 0 && (yPos + cellHeight * 1280 >= other.yPos && arg == 3 || yPos + cellHeight * 768 >= other.yPos && arg == 5)
					    && yPos + (cellHeight << 8) < other.yPos && Math.abs(dxs) <= cellWidth << 8) {
						if ((other.flags & 1) == 0) {
							GameCanvas.queueEvent(7, 1, 60, 1);
						}
						other.think(arg != 5 ? -1 : -2, xPos, yPos);
						other.snapToGrid();
					}
				}

			}
			// Releases the held sprite in slot 2 with scripts 78 or 84; with nothing held, takes
			// the candidate in slot 3, places it one cell ahead and starts script 73 or 80.
			if (arg == 4) {
				target = children[2];
				if (target != null) {
					flags &= ~0x10000;
					target.script = null;
					target.queueTail = target.queueHead;
					if ((target.flags & 1) == 0) {
						GameCanvas.counts[2]++;
						GameCanvas.score += GameCanvas.rewards[GameCanvas.difficulty] >> GameCanvas.rewardShift[GameCanvas.difficulty];
						GameCanvas.queueEvent(7, 1, 60, 1);
						target.queueCommand(78);
					} else {
						target.queueCommand(84);
					}
					target.flags &= ~0x10000;
					target.flags |= 0x8001;
					children[2] = null;
				} else {
					if (children[3] != null) {
						flags |= 0x10000;
						target = children[2] = children[3];
						target.xPos = xPos + (((flags & 0x80) == 0 ? -cellWidth : cellWidth) << 8);
						target.script = null;
						target.queueTail = target.queueHead;
						target.flags |= 0x10000;
						if ((target.flags & 1) == 0) {
							target.queueCommand(73);
							GameCanvas.queueEvent(3, 1, 60, 1);
							target.executeCommand(12, 502);
						} else {
							target.queueCommand(80);
						}
						target.flags &= ~0x80;
						target.flags |= flags & 0x80;
					}
				}
			}
			// Hits the player when the boxes overlap and the player's centre is within half a
			// cell; a timer reaching zero goes through the player's think.
			if (arg == 6) {
				int box[] = GameCanvas.player.getBounds();
				if (overlaps(GameCanvas.player.getBounds()) && Math.abs(xPos - (box[0] + box[2] << 7)) <= cellWidth << 7) {
					GameCanvas.player.timer--;
					if (GameCanvas.player.timer <= 0) {
						GameCanvas.player.timer = 1;
						GameCanvas.player.think(1, xPos, yPos);
						GameCanvas.notify(1001, this);
					}
				}
			}
			// When stat 5 is used up, one unit of stat 6 is spent; while stat 6 stays
			// non-negative, stat 5 is refilled to 7.
			if (arg == 7 && getStat(5) <= 0) {
				addStat(6, -1);
				if (getStat(6) >= 0) {
					setStat(5, 7);
				}
			}
			break;

		case 10:
			switch (arg) {
			case 1:
				// Moves to the last result from TileMap2, one cell above it.
				xPos = TileMap2.lastResult[0] << 8;
				yPos = TileMap2.lastResult[1] - cellHeight << 8;
				break;

			case 2:
				escapeWall();
				break;

			// Walks to the patrol target chosen by stat 5 (1 to 3 map to stats 6 to 8); otherwise
			// restores the starting facing from stat 9.
			case 3:
				int destX = xPos;
				switch (getStat(5)) {
					case 1:
						destX = getStat(6);
						break;

					case 2:
						destX = getStat(7);
						break;

					case 3:
						destX = getStat(8);
						break;
				}
				if (!walkTo(destX)) {
					flags &= ~0x80;
					flags |= getStat(9) & 0x80;
					break;
				}
				if ((getStat(9) & 0x80) == 0) {
					if (xPos < destX) {
						queueCommand(7);
					}
				} else
				if (xPos > destX) {
					queueCommand(7);
				}
				break;
			}
			// Every arg, including unknown ones, ends cell-aligned with velocity cleared.
			snapToGrid();
			break;

		case 11:
			return true;

		case 12:
			// 500 to 599 are type-specific events; other values go to GameCanvas.notify.
			if (arg >= 500 && arg < 600) {
				int sub = arg - 500;
				switch (type) {
					case 1:
						target = children[2];
						// Cancels the held sprite's scripts 74 or 81 before queuing the new
						// reaction.
						if (target != null && (target.script == target.animScripts[74] || target.script == target.animScripts[81])) {
							target.script = null;
							target.queueTail = target.queueHead;
						}
						if (sub == 0) {
							if ((target.flags & 1) != 0) {
								target.queueCommand(82);
							} else {
								target.queueCommand(76);
							}
						}
						if (sub == 1) {
							if ((target.flags & 1) != 0) {
								target.queueCommand(83);
							} else {
								target.queueCommand(77);
							}
						}
						if (sub == 2) {
							target.queueCommand(75);
						}
						if (sub == 3) {
							if ((target.flags & 1) != 0) {
								target.queueCommand(81);
							} else {
								target.queueCommand(74);
							}
						}
						if (sub == 4) {
							if ((target.flags & 1) == 0) {
								GameCanvas.counts[2]++;
							}
							flags &= ~0x10000;
							target.flags &= ~0x10000;
							target.flags |= 0x8001;
							target.queueCommand(39);
							children[2] = null;
						}
						if (sub == 5) {
							flags &= ~0x10000;
							target.flags &= ~0x10000;
							target.flags |= 0x8001;
							target.queueCommand(24);
							children[2] = null;
						}
						if (sub == 6 && GameCanvas.hasDrop[GameCanvas.difficulty]) {
							Sprite spawned = new Sprite(GameCanvas.sheets[7], 42, null, 3);
							spawned.flags |= flags & 0x80;
							spawned.setPosition(xPos, yPos);
						}
						if (sub != 7) {
							break;
						}
						target.queueCommand(86);
						break;

					case 2:
						// Child 0 is made on demand for subevents up to 5 and only added to layer
						// 3 when newly made; subevents 6 to 8 return before that.
						boolean added = false;
						if (children[0] == null && sub <= 5) {
							added = true;
							children[0] = new Sprite(GameCanvas.sheets[11], -1, null, -1);
						}
						target = children[0];
						if (sub == 0) {
							target.setAnimation(0);
							target.repeatCount = -50;
						}
						if (sub == 1) {
							target.setAnimation(3);
						}
						if (sub == 2) {
							target.setAnimation(2);
							if ((flags & 0x10000) == 0) {
								GameCanvas.queueEvent(4, 1, 60, 0);
							}
						}
						if (sub == 3) {
							target.setAnimation(1);
							GameCanvas.queueEvent(5, 1, 60, 2);
						}
						if (sub == 6) {
							if (GameCanvas.hasDrop[GameCanvas.difficulty]) {
								Sprite spawned = new Sprite(GameCanvas.sheets[7], 42, null, 3);
								spawned.flags |= flags & 0x80;
								spawned.setPosition(xPos, yPos);
							}
							return false;
						}
						if (sub == 7) {
							GameCanvas.queueEvent(13, 1, 60, 1);
							return false;
						}
						if (sub == 8) {
							GameCanvas.queueEvent(11, 1, 60, 1);
							return false;
						}
						target.configure(42, null);
						if (added) {
							GameCanvas.addSprite(target, 3);
						}
						break;

					case 5:
					case 52:
					case 53:
					case 54:
						if (sub == 0) {
							// Empties the queue but keeps the running script.
							queueTail = queueHead;
							Sprite spawned = new Sprite(GameCanvas.sheets[11], 42, null, 3);
							spawned.setAnimation(1);
							spawned.setPosition(xPos, yPos);
						}
						if (sub == 1) {
							GameCanvas.notify(getStat(4), this);
							script = null;
						}
						if (sub == 2) {
							GameCanvas.notify(getStat(4), this);
							script = null;
						}
						if (sub == 3) {
							GameCanvas.notify(getStat(1), this);
							script = null;
						}
						return false;

					default:
						return false;
				}
			} else {
				GameCanvas.notify(arg, this);
			}
			break;

		case 13:
			GameCanvas.broadcast(this, arg);
			break;

		case 14:
			// Type 1 stores a state in stat 4; 1 and 11 set and clear 0x80000, 2 and 12 set and
			// clear 0x20000.
			if (type == 1) {
				setStat(4, arg);
				if (arg == 1) {
					flags |= 0x80000;
				}
				if (arg == 11) {
					flags &= ~0x80000;
				}
				if (arg == 2) {
					flags |= 0x20000;
				}
				if (arg == 12) {
					flags &= ~0x20000;
				}
			}
			if (type == 2) {
				setStat(5, arg);
			}
			break;
		}
		return false;
	}

	/**
	 * Rebuilds activeConditions before every body pass. Type 1 keeps latched bit 64 and adds bits
	 * from flags and from scans requested in conditionBits; other types start from 0.
	 */
	public void updateConditions() {
		if (children != null) {
			target = children[0];
		}
		switch (type) {
		case 1:
			activeConditions &= 64L;
			// Newly pressed fire, jump, left and right keys are latched, and bit 64 holds while
			// any latched key is still down.
			latchedKeys |= GameCanvas.keyEdge & (GameCanvas.maskFire | GameCanvas.maskJump | GameCanvas.maskLeft | GameCanvas.maskRight);
			if ((GameCanvas.keyState & latchedKeys) != 0) {
				activeConditions |= 64L;
			}
			if ((flags & 0x80) != 0) {
				activeConditions |= 16L;
			}
			// Bit 32 takes the hit mark left by think and clears it, so it is seen once.
			if ((flags & 2) != 0) {
				activeConditions |= 32L;
				flags &= ~2;
			}
			// Looks for a live 0x1000 sprite on the same row within two cells, in front of and
			// facing the same way as this one, and keeps it in slot 3 for executeCommand 9 arg 4;
			// no match clears the slot.
			if ((conditionBits & 256L) != 0L) {
				getBounds();
				int k;
				for (k = 0; k < GameCanvas.spriteCount; k++) {
					Sprite other = GameCanvas.sprites[k];
					if (other != null && (other.flags & 0x1000) != 0 && yPos == other.yPos && Math.abs(xPos - other.xPos) <= cellWidth << 9 && (other.flags & 1) == 0
					    && ((flags & 0x80) == (other.flags & 0x80) || xPos == other.xPos) && ((flags & 0x80) != 0 || xPos >= other.xPos) && ((flags & 0x80) == 0 || xPos <= other.xPos)) {
						children[3] = other;
						activeConditions |= 256L;
						break;
					}
				}

				if (k == GameCanvas.spriteCount) {
					children[3] = null;
				}
			}
			if ((conditionBits & 512L) != 0L && (activeConditions & 256L) == 0L) {
				// Fallback scan via GameCanvas.findSprite for a same-row sprite with flag 1.
				Sprite found = GameCanvas.findSprite(this, 4096);
				if (found != null && yPos == found.yPos && (found.flags & 1) != 0) {
					children[3] = found;
					activeConditions |= 512L;
				}
			}
			if ((conditionBits & 1024L) != 0L && GameCanvas.onGround) {
				// Traces a line to the first qualifying sprite in front; only that one is tested.
				for (int k = 0; k < GameCanvas.spriteCount; k++) {
					Sprite other = GameCanvas.sprites[k];
					if (other != null && (other.flags & 0x1000) != 0 && (other.flags & 0x10001) == 0 && ((flags & 0x80) == 0 && xPos > other.xPos || (flags & 0x80) != 0 && xPos < other.xPos)) {
						GameCanvas.tileMap.traceLine(xPos >> 8, (yPos >> 8) - 33, (other.xPos >> 8) + ((flags & 0x80) == 0 ? -2 : 2), (other.yPos >> 8) - 33, 0x41000);
						if (TileMap2.lastHit != null) {
							activeConditions |= 1024L;
						}
						break;
					}
				}

			}
			if ((conditionBits & 2048L) != 0L && getStat(5) <= 0) {
				activeConditions |= 2048L;
			}
			if ((conditionBits & 0x100000L) != 0L && getStat(5) <= 0 && getStat(6) <= 0) {
				activeConditions |= 0x100000L;
			}
			break;

		case 2:
			Sprite player = GameCanvas.player;
			int box[] = player.getBounds();
			activeConditions = 0L;
			int ratio;
			// ratio is horizontal distance in fixed point over vertical distance in pixels, so 256
			// means equal distances: 40 pixels across and 20 down gives 512 and passes.
			if (yPos >> 8 == box[3]) {
				ratio = 256;
			} else {
				ratio = Math.abs((xPos - player.xPos) / ((yPos >> 8) - box[3]));
			}
			if ((conditionBits & 1L) != 0L && (flags & 4) != 0 && (GameCanvas.onGround || (player.flags & 8) == 0)
			        && (ratio >= 256 || ratio == 0 && (yPos >> 8) - box[3] <= cellHeight * 3) && ((flags & 0x80) == 0 && xPos >= player.xPos || (flags & 0x80) != 0 && xPos <= player.xPos)) {
				box = player.getBounds();
				// Aims at the player's centre, shifted by height and by a quarter of the player's
				// height up or down by the parity of stat 10.
				GameCanvas.tileMap.traceLine(xPos >> 8, (yPos >> 8) - 33, (box[0] + box[2] >> 1) + ((flags & 0x80) == 0 ? -2 : 2), (box[1] + box[3] >> 1)
				                             + ((((box[3] << 8) - yPos) >> 10) + (((getStat(10) & 1) != 0 ? box[3] - box[1] : -(box[3] - box[1])) >> 2)), 0x40800);
				Sprite lastHitSprite = TileMap2.lastHit;
				if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
					activeConditions |= 1L;
				}
			}
			if ((conditionBits & 1024L) != 0L && (flags & 4) != 0 && (GameCanvas.onGround || (player.flags & 8) == 0)) {
				box = player.getBounds();
				GameCanvas.tileMap.traceLine(xPos >> 8, (yPos >> 8) - 33, (box[0] + box[2] >> 1) + (xPos > player.xPos ? -2 : 2), (box[1] + box[3] >> 1)
				                             + ((((box[3] << 8) - yPos) >> 10) + (((getStat(10) & 1) != 0 ? box[3] - box[1] : -(box[3] - box[1])) >> 2)), 0x40800);
				Sprite lastHitSprite = TileMap2.lastHit;
				if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
					activeConditions |= 1024L;
				}
			}
			// Stat 10 advances after each pass where a requested sight check failed, switching the
			// aim offset.
			if ((conditionBits & 1025L) != 0L && (activeConditions & 1025L) == 0L) {
				addStat(10, 1);
			}
			player = GameCanvas.player;
			if ((flags & 0x80) != 0) {
				activeConditions |= 16L;
			}
			if ((flags & 1) != 0) {
				activeConditions |= 512L;
			}
			if ((conditionBits & 8L) != 0L && ((flags & 0x80) == 0 && xPos < player.xPos || (flags & 0x80) != 0 && xPos >= player.xPos)) {
				activeConditions |= 8L;
			}
			if ((conditionBits & 256L) != 0L && (player.flags & 0x10000) != 0 && ((player.flags & 0x80) == 0 && xPos < player.xPos || (player.flags & 0x80) != 0 && xPos > player.xPos)) {
				activeConditions |= 256L;
			}
			break;

		case 5:
			player = GameCanvas.player;
			activeConditions = 0L;
			// The beam child is hidden every pass and shown again only when the sight check runs.
			target.flags |= 32;
			if ((flags & 1) == 0 && (conditionBits & 1L) != 0L) {
				int angle = (flags & 0x80) == 0 ? 285 : 0;
				int hitBox[] = GameCanvas.tileMap.computeBounce((xPos >> 8) + ((flags & 0x80) == 0 ? -4 : 4), (yPos >> 8) - 23, angle, 176, 0x40800);
				Sprite lastHitSprite = TileMap2.lastHit;
				if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
					activeConditions |= 1L;
				}
				target.setLine((xPos >> 8) + ((flags & 0x80) == 0 ? -4 : 4), (yPos >> 8) - 23, hitBox[0], hitBox[1]);
				target.flags &= ~32;
				if ((flags & 0x400) != 0) {
					GameCanvas.queueEvent(6, 1, 60, 0);
					if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
						lastHitSprite.think(10, xPos, yPos);
					}
				}
			}
			break;

		case 52:
			player = GameCanvas.player;
			activeConditions = 0L;
			if ((flags & 1) == 0 && (player.flags & 8) == 0 && (conditionBits & 1L) != 0L) {
				// Aim angle comes from stats 0 and 1 in pixels, offset by 141.
				int angle = ((getStat(0) + getStat(1)) >> 8) - 141;
				GameCanvas.tileMap.computeBounce(xPos >> 8, yPos >> 8, angle, 200, 0x40800);
				Sprite lastHitSprite = TileMap2.lastHit;
				if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
					activeConditions |= 1L;
				}
			}
			break;

		case 53:
			player = GameCanvas.player;
			activeConditions = 0L;
			if ((flags & 1) == 0 && player.getStat(4) != 6 && (conditionBits & 1L) != 0L) {
				box = player.getBounds();
				GameCanvas.tileMap.traceLine(xPos >> 8, yPos >> 8, (box[0] + box[2] >> 1) + (xPos > player.xPos ? -2 : 2), (box[1] + box[3] >> 1)
				                             + ((((box[3] << 8) - yPos) >> 10) + (((GameCanvas.frameTick & 1) == 0 ? -(box[3] - box[1]) : box[3] - box[1]) >> 2)), 0x40800);
				Sprite lastHitSprite = TileMap2.lastHit;
				if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0) {
					activeConditions |= 1L;
				}
			}
			break;

		case 54:
			player = GameCanvas.player;
			activeConditions = 0L;
			if ((flags & 1) == 0 && (conditionBits & 1L) != 0L) {
				for (int k = 0; k < getStat(7); k++) {
					// Spreads stat 7 rays evenly over 570 angle units from stat 0; with 3 rays
					// they sit at 0, 190 and 380 past it. Each ray child is re-pointed at its hit.
					int angle = (getStat(0) >> 8) + (570 * k) / getStat(7);
					int hitBox[] = GameCanvas.tileMap.computeBounce(xPos >> 8, yPos >> 8, angle, getStat(8), 0x40800);
					Sprite lastHitSprite = TileMap2.lastHit;
					if (lastHitSprite != null && (lastHitSprite.flags & 0x800) != 0 && (lastHitSprite.repeatCount == 0 || (lastHitSprite.flags & 0x20000) != 0)) {
						activeConditions |= 1L;
					}
					children[k].flags &= ~32;
					children[k].setLine(xPos >> 8, yPos >> 8, hitBox[0], hitBox[1]);
				}

			} else {
				for (int k2 = 0; k2 < stats[7]; k2++) {
					children[k2].flags |= 32;
				}

			}
			break;
		}
		// When a non-player sees the player, the player gets a one-shot effect in slot 4 unless
		// one is already there.
		if (this != GameCanvas.player && (activeConditions & 1L) != 0L && !GameCanvas.inTransition && GameCanvas.soundOn && GameCanvas.player.children[4] == null) {
			GameCanvas.player.children[4] = new Sprite(GameCanvas.sheets[11], 42, null, 3);
			GameCanvas.player.children[4].setAnimation(5);
		}
	}

	/**
	 * The low nibble picks a key test with left and right swapped by facing, keyStateOld being
	 * used while aiming (0x200); nibble 0 passes. Bits 0xf000 then add a terrain check that can
	 * only veto.
	 */
	public boolean checkCondition(long cond) {
		boolean result = false;
		int flipped = (flags & 0x80) != 0 ? 1 : 0;
		if ((cond & 15L) != 0L) {
			switch ((int) (cond & 15L)) {
			case 1:
				if ((GameCanvas.keyState & GameCanvas.maskFire) != 0) {
					result = true;
				}
				break;

			case 2:
				if ((GameCanvas.keyState & GameCanvas.maskJump) != 0) {
					result = true;
				}
				break;

			case 3:
				if ((flags & 0x200) != 0) {
					if (flipped == 0 && (GameCanvas.keyStateOld & GameCanvas.maskLeft) != 0 || flipped != 0 && (GameCanvas.keyStateOld & GameCanvas.maskRight) != 0) {
						result = true;
					}
					break;
				}
				if (flipped == 0 && (GameCanvas.keyState & GameCanvas.maskLeft) != 0 || flipped != 0 && (GameCanvas.keyState & GameCanvas.maskRight) != 0) {
					result = true;
				}
				break;

			case 4:
				if ((flags & 0x200) != 0) {
					if (flipped != 0 && (GameCanvas.keyStateOld & GameCanvas.maskLeft) != 0 || flipped == 0 && (GameCanvas.keyStateOld & GameCanvas.maskRight) != 0) {
						result = true;
					}
					break;
				}
				if (flipped != 0 && (GameCanvas.keyState & GameCanvas.maskLeft) != 0 || flipped == 0 && (GameCanvas.keyState & GameCanvas.maskRight) != 0) {
					result = true;
				}
				break;

			case 5:
				if ((GameCanvas.keyStateOld & GameCanvas.maskPunch) != 0) {
					result = true;
				}
				break;

			case 6:
				if ((GameCanvas.keyStateOld & GameCanvas.maskBomb) != 0) {
					result = true;
				}
				break;

			case 7:
				if (flipped == 0 && (GameCanvas.keyState & GameCanvas.maskUp) != 0 || flipped != 0 && (GameCanvas.keyState & GameCanvas.maskDown) != 0) {
					result = true;
				}
				break;

			case 8:
				if (flipped != 0 && (GameCanvas.keyState & GameCanvas.maskUp) != 0 || flipped == 0 && (GameCanvas.keyState & GameCanvas.maskDown) != 0) {
					result = true;
				}
				break;

			case 9:
				if (flipped == 0 && (GameCanvas.keyState & GameCanvas.maskA) != 0 || flipped != 0 && (GameCanvas.keyState & GameCanvas.maskB) != 0) {
					result = true;
				}
				break;

			case 10:
				if (flipped != 0 && (GameCanvas.keyState & GameCanvas.maskA) != 0 || flipped == 0 && (GameCanvas.keyState & GameCanvas.maskB) != 0) {
					result = true;
				}
				break;

			default:
				break;
			}
		} else {
			result = true;
		}
		if ((cond & 0xf000L) != 0L) {
			int dirSign = (flags & 0x80) != 0 ? 1 : -1;
			int kind = (int) (cond & 0xf000L) >>> 12;
			// Kind 1 fails when a trace along the current velocity reports a hit in slot 2.
			if (kind == 1 && GameCanvas.tileMap.traceLine(xPos >> 8, yPos >> 8, xPos + horzSpeed >> 8, yPos + vertSpeed >> 8, 0)[2] != 0) {
				result = false;
			}
			if (kind >= 2 && kind <= 11 && !GameCanvas.tileMap.matchesRule(kind, xPos >> 8, yPos >> 8, dirSign)) {
				result = false;
			}
			if (kind == 12) {
				// Kind 12 needs a live sprite with 0x40000 on the same row exactly cellWidth*512
				// ahead, two cells: 6144 with 12-pixel cells.
				dirSign <<= 9;
				int k;
				for (k = 0; k < GameCanvas.spriteCount; k++) {
					Sprite other = GameCanvas.sprites[k];
					if (other != null && (other.flags & 1) == 0 && (other.flags & 0x40000) != 0 && yPos == other.yPos && xPos + cellWidth * dirSign == other.xPos) {
						break;
					}
				}

				if (k >= GameCanvas.spriteCount) {
					result = false;
				}
			}
			if (kind == 13 && !GameCanvas.tileMap.matchesRule(13, xPos >> 8, yPos >> 8, dirSign)) {
				result = false;
			}
		}
		return result;
	}


}
