import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2
{
	//preloaded map layer data
	public TileMap[] layers; //each layer must be the same dimensions and tile size
	public boolean[] revealed;
	public int viewX, viewY, deltaX, deltaY;
	
	public int cols, rows, tileWidth, tileHeight; //for quicker access
	public boolean dirty;
	public Image buffer;
	public int originX, originY, viewWidth, viewHeight, fillColor;
	
	public TileMap2()
	{
	}
	
	public void loadLayers(InputStream is, int numLayers, long layerProperties)
	{
		byte[] properties = new byte[6];
		
		fillColor = 0x1A49B5;
		viewX = -176;
		viewY = -204;
		
		try
		{
			// If a read throws, the exception is swallowed and the remaining entries of layers
			// stay null.
			layers = new TileMap[numLayers];
			
			for(int j = 0; j < numLayers; j++)
			{
				// Layer j takes byte j of layerProperties. For example, j = 2 uses bits 16 to 23.
				layers[j] = new TileMap(is, (int)((layerProperties >> (j << 3)) & 0xFF)); 
			}
		}
		catch(Exception e)
		{}
		
		System.gc();
	}
	
	public void setupMap(int viewWidth, int viewHeight, SpriteSheet[] sheets)
	{			
		for(int i = 0; i < layers.length; i++)
		{			
			layers[i].sheet = sheets[i];
			layers[i].tileWidth = sheets[i].defaultWidth;
			layers[i].tileHeight = sheets[i].defaultHeight;
		}
		
		cols = layers[0].mapWidth;
		rows = layers[0].mapHeight;
		tileWidth = layers[0].sheet.defaultWidth;
		tileHeight = layers[0].sheet.defaultHeight;
		
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		//if scroll rectangle is not a multiple of tileWidth/Height, rendering screws up -- build in a mask that can handle this
		if(this.viewWidth % tileWidth != 0) this.viewWidth = (1 + this.viewWidth / tileWidth) * tileWidth;
		if(this.viewHeight % tileHeight != 0) this.viewHeight = (1 + this.viewHeight / tileHeight) * tileHeight;

		//create fixed-size buffer for scrolling
		buffer = Image.createImage(172, 192); 
		buffer.getGraphics().setColor(0xFF000000);
		buffer.getGraphics().fillRect(0, 0, 176, 204);
		
		// Bounds are in map pixels and span the whole map.
		setBounds(0, 0, cols * tileWidth, rows * tileHeight);
		
		revealed = new boolean[cols * rows];
	}
		
	public int tileAt(int pointX, int pointY)
	{
		int tile = 0;
		//get abstract tile number (1s digit represents type, 10s digit represents FG/BG if applicable)
		
		int tileNumber = (pointX / tileWidth) + ((pointY / tileHeight) * cols);
		tile = layers[0].getTile(tileNumber);
		
		// A layer-0 value of zero or less falls back to layer 1 with bit 0x10 added. isSolid masks
		// with 0x0F, so both layers are judged by the same low-nibble values.
		if(layers.length > 1 && tile <= 0) tile = 0x10 | layers[1].getTile(tileNumber); 
		
		return tile;
	}
	
	public boolean isSolid(int pointX, int pointY)
	{
		int tile = tileAt(pointX, pointY) & 0x0F;
		
		// Only low-nibble values 9 and 4 block.
		if(tile == 9 || tile == 4) return true;
		
		return false;
	}
	
	public boolean matchesRule(int conditions, int pointX, int pointY, int direction) //solid ground
	{
		if(conditions == 2 && !isSolid(pointX, pointY + tileHeight)) return true;// pit in front - safe to walk
		if(conditions == 3 && (isSolid(pointX + (direction * tileWidth), pointY - tileHeight) || isSolid(pointX + (direction * tileWidth), pointY - (tileHeight * 2)))) return true; // blocked in front
		if(conditions == 4 && isSolid(pointX + (direction * tileWidth), pointY - tileHeight)) return true;
		if(conditions == 5 && !isSolid(pointX + (direction * tileWidth), pointY + tileHeight)) return true;
		if(conditions == 6 && !isSolid(pointX, pointY - (tileHeight * 2))) return true;
		if(conditions == 7 && !isSolid(pointX, pointY - tileHeight) && isSolid(pointX + (direction * tileWidth), pointY - tileHeight) && !isSolid(pointX + (direction * tileWidth), pointY - (tileHeight * 2)) && !isSolid(pointX + (direction * tileWidth), pointY - (tileHeight * 3))) return true;
		if(conditions == 8) return (((tileAt(pointX, pointY) & 0x0F) == 6) || ((tileAt(pointX, pointY) & 0x0F) == 7) || (tileAt(pointX, pointY) & 0x0F) == 4);
		if(conditions == 9)
		{
			boolean collision = true;
			
			for(int h = 0; h <= 3; h++)
			{
				// This stays true only if none of the four tiles one column behind, from pointY
				// down three rows, is solid.
				collision &= !isSolid(pointX - (direction * tileWidth), pointY + (tileHeight * h));
			}
			
			return collision;
		}
			
		// Conditions 10 and 11 test the tile one row above the point. Other condition values fall
		// through to false.
		int tile = tileAt(pointX, pointY - tileHeight) & 0x0F; //one row above
		
		if(conditions == 10 && (tile == 2 || tile == 3)) return true; //moving platform
		if(conditions == 11 && tile == 12) return true; //wooden bridge
		if(conditions == 13 && (tileAt(pointX, pointY) & 0x0F) == 8) return true;
		
		return false;
	}
	
	public void setBounds(int minX, int minY, int maxX, int maxY)
	{

		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		
		if(this.minX < 0) this.minX = 0;
		if(this.minY < 0) this.minY = 0;
		
		// The maximum is clamped to one tile past the map's right and bottom edges.
		if(this.maxX >= (cols + 1) * tileWidth) this.maxX = ((cols + 1) * tileWidth) - 1;
		if(this.maxY >= (rows + 1) * tileHeight) this.maxY = ((rows + 1) * tileHeight) - 1;
	}
	
	public int minX, minY, maxX, maxY, dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
	
	public void scrollTo(int pointX, int pointY)
	{
		//check against viewport boundaries and draw accordingly
		
		if(pointX < minX) pointX = minX;
		if(pointY < minY) pointY = minY;
		// The max checks run after the min checks, so they win when the view is larger than the
		// bounds.
		if(pointX + viewWidth > maxX) pointX = maxX - viewWidth;
		if(pointY + viewHeight > maxY) pointY = maxY - viewHeight;

		// render uses these deltas to decide whether the buffer must be redrawn.
		deltaX = pointX - viewX;
		deltaY = pointY - viewY;
		viewX = pointX;
		viewY = pointY;
	}
	
	public void render(Graphics g)
	{
		if(dirty || deltaX != 0 || deltaY != 0)
		{
			dirty = false;
			
			Graphics bg = buffer.getGraphics();
			bg.setClip(4, 12, 168, 180);
			
			renderLayers(bg);
		}
		
		// The dirty rectangle is in map pixels. Adding origin and subtracting view moves it into
		// screen space.
		g.setClip(originX - viewX + dirtyLeft, originY - viewY + dirtyTop, (dirtyRight - dirtyLeft) + 1, (dirtyBottom - dirtyTop) + 1);
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	public void renderLayers(Graphics g)
	{
		int[] viewport = {viewX, viewY, viewX + 168, viewY + 180};
		
		g.setClip(4, 12, 168, 180);
		markRevealed(viewport); 

		SpriteSheet.setGraphics(g); 

		for(int i = 0; i < layers.length; i++)
		{
			drawLayer(i, 0xFFFF); 
		}
	}
	
	public void markRevealed(int[] viewport)
	{
		int[] mapEdges = new int[4];
		
		for(int v = 0; v < 4; v++) mapEdges[v] = viewport[v];
			
		for(int i = 0; i < 2; i++)
		{
			// Edges are clamped into the map's pixel range so the tile indexes below stay inside
			// revealed.
			if(mapEdges[i << 1] < 0) mapEdges[i << 1] = 0;
			if(mapEdges[i << 1] > (cols * tileWidth) - 1) mapEdges[i << 1] = (cols * tileWidth) - 1;
			if(mapEdges[(i << 1) + 1] < 0) mapEdges[(i << 1) + 1] = 0;
			if(mapEdges[(i << 1) + 1] > (rows * tileHeight) - 1) mapEdges[(i << 1) + 1] = (rows * tileHeight) - 1;
		}

		//update dirty rectangle
		if(dirtyLeft > mapEdges[0]) dirtyLeft = mapEdges[0];
		if(dirtyRight < mapEdges[2]) dirtyRight = mapEdges[2];
		if(dirtyTop > mapEdges[1]) dirtyTop = mapEdges[1];
		if(dirtyBottom < mapEdges[3]) dirtyBottom = mapEdges[3];
		
		//get exact range of tiles we will need to draw, 3rd and 4th point is bottom right, 1st and 2nd is top left
		int startX = mapEdges[0] / tileWidth;
		int endX = mapEdges[2] / tileWidth;
		int startY = mapEdges[1] / tileHeight;
		int endY = mapEdges[3] / tileHeight;
		
		for(int j = startY; j <= endY; j++)
		{
			//add appropriate row's tiles
			int index = startX + (j * cols);
			 
			for(int k = startX; k <= endX; k++)
			{
				revealed[index++] = true; //only mark as dirty for now
			}
		}
	}
	
	public void drawLayer(int layerId, int mask)
	{
		if(layerId >= layers.length) return;
		
		TileMap tileMap = layers[layerId];
		int startX = dirtyLeft / tileWidth; //tile range covered by the dirty rectangle
		int endX = dirtyRight / tileWidth;
		int startY = dirtyTop / tileHeight;
		int endY = dirtyBottom / tileHeight;
		SpriteSheet.graphics.setColor(fillColor);
		byte palette;
	
		if(layerId == 0)
		{
			palette = GameCanvas.firstMapSetting;			
		}
		else
		{
			palette = GameCanvas.mapSetting;
		}
		
		tileMap.sheet.selectPalette(palette);
		
		for(int j = startY; j <= endY; j++)
		{
			//add appropriate row's tiles
			int y = originY + (j * tileHeight) - viewY;
			int c = startX + (j * cols);
			 
			for(int k = startX; k <= endX; k++)
			{
				if(revealed[c])
				{
					// With mask 0xFFFF every revealed tile is drawn. Otherwise the tile id must
					// not be -1, and the bit picked by tileTable for that id must be set in mask.
					if(mask == 0xFFFF || (tileMap.tileIds[c] != -1 && (mask & (1 << tileMap.tileTable[tileMap.tileIds[c] & 0xFF])) != 0))
					{
						int x = originX + (k * tileWidth) - viewX;
						tileMap.drawTile(c, x, y);
					}
					// c advances in both branches so it stays the flat index of column k in row j.
					c++;
				}
				else
				{
					c++;
				}
			}
		}
	}

	//clear revealed flags inside the dirty rectangle and reset the rectangle
	public void clearDirty()
	{
		int startX = dirtyLeft / tileWidth;
		int endX = dirtyRight / tileWidth;
		int startY = dirtyTop / tileHeight;
		int endY = dirtyBottom / tileHeight;
		
		for(int j = startY; j <= endY; j++)
		{
			//add appropriate row's tiles
			int c = startX + (j * cols);
				 
			for(int k = startX; k <= endX; k++)
			{
				revealed[c] = false;
				c++;
			}
		}
		
		// Left and top start high and right and bottom start at 0, so the next markRevealed
		// replaces them with the viewport edges.
		dirtyTop = 1048575;
		dirtyLeft = 1048575;
		dirtyRight = 0;
		dirtyBottom = 0;
	}
	
	public static int[] lastResult; //keep track from previously called method
	public static Sprite lastHit;
	
	public int[] computeBounce(int pointX, int pointY, int angle, int distance, int mask) //perfect for doing a lot of bouncing
	{

		int xPos = pointX;
		int yPos = pointY;

		lastHit = null;
		
		if(isSolid(xPos, yPos))	return lastResult = new int[]{xPos, yPos, 1}; //make sure we aren't inside wall
			
		int direction = -1;
		int deltaX = 0;
		int deltaY = 0;

		//wrap the angle into one period of 570 units and fold it around the vertical
		angle %= 570;
		
		if(angle < 0) angle += 570;
	
		if(angle <= 142)
		{
			direction = 1;
		}
		else if(angle <= 285)
		{
			angle = -(angle - 285);
		}
		else if(angle <= 427)
		{
			angle = -(angle - 285);
		}
		else if(angle < 570)
		{
			direction = 1;
			angle -= 570;
		}
				
		// These are integer approximations scaled by 100. At angle 0, deltaX is the full distance.
		// At angle 100, deltaX is distance*50/100 and deltaY is distance*(100 - 16)/100.
		deltaX = 100 - ((angle * angle) / 200);
		deltaX *= distance;
		deltaX /= 100;
				
		deltaY = angle - ((angle * angle * angle) / 60000);
		deltaY *= distance;
		deltaY /= 100;
		deltaY = Math.abs(deltaY);
		
		int[] result = scanAxis(false, xPos, yPos, computeSlope(angle, 0), direction, deltaX, 0);
		int[] result2 =  scanAxis(true, xPos, yPos, computeSlope(angle, 1), direction, deltaY, 1);

		if(angle >= -17 && angle <= 17)
		{
			result[0] += xPos; //how far ball goes in X dir
		}
		else if(Math.abs(result[0]) < Math.abs(result2[0]))
		{
			result[0] += xPos;
		}
		else
		{
			result[0] = result2[0] + xPos;
			result[3] = 0;
		}
		
		if(angle > -128 && angle < 128)
		{
			if(Math.abs(result[1]) < Math.abs(result2[1]))
			{
				result[1] = yPos - result[1];
			}
			else
			{
				result[1] = yPos - result2[1];
				result[3] = 0;
			}
		}
		else
		{
			result[1] = yPos - result2[1];
			result[3] = 0;
		}
		
		result[2] |= result2[2];
		
		distance = GameCanvas.isqrt(((pointX - result[0]) * (pointX - result[0])) + (pointY - result[1]) * (pointY - result[1])); //now use this to determine which sprites in set Y value range we must check for for -1 or +1 in perpendicular direction to bounce				
		
		lastResult = result;

		// This must run after lastResult is assigned, because findIntersection reads the traced
		// end point from lastResult[0] and lastResult[1].
		int[] impact = findIntersection(collectCandidates(pointX, pointY, distance, direction, mask), computeSlope(angle, 0) * direction, pointX, pointY);

		// lastHit is set only right before findIntersection returns a non-null array, so impact is
		// never read when it is null.
		if(lastHit != null) //if hit sprite, replace hitX and hitY
		{				
			result[0] = impact[0]; //overwrite result
			result[1] = impact[1];
		}
		
		return lastResult;
	}
	
	public int[] traceLine(int pointX, int pointY, int endPointX, int endPointY, int mask) //perfect for calculating line of sight but inefficient for having projectile bounce a lot
	{
		int xPos = pointX;
		int yPos = pointY;
		
		lastHit = null;
		
		if(isSolid(xPos, yPos))	return lastResult = new int[]{xPos, yPos, 1}; //make sure we aren't inside wall
		if(xPos == endPointX && yPos == endPointY) return lastResult = new int[]{xPos, yPos, 0}; //we are already at target and no tile collision (dist = 0)
			
		int direction = -1;
		int slope = 1;
		int deltaX = 0;
		int deltaY = 0;

		if(xPos < endPointX) direction = 1;

		deltaX = Math.abs(xPos - endPointX);
		
		if(deltaX == 0) slope = 0;
		else slope = -(endPointY - yPos) * 1000 / deltaX; //use 1000 multiplier to avoid round-off error
		
		int[] result = scanAxis(false, pointX, pointY, slope, direction, deltaX, 0);
		deltaY = Math.abs(yPos - endPointY);		
		
		if(deltaY == 0) slope = 0;
		else slope = direction * (endPointX - pointX) * 1000 / (yPos - endPointY);

		int[] result2 =  scanAxis(true, pointX, pointY, slope, direction, deltaY, endPointY - pointY > 0 ? -1 : 1);

		//check which point has smaller deltaX and deltaY and add pointX or pointY for result
		
		if(deltaY < 8)
		{
			result[0] += pointX; //how far ball goes in X dir
		}
		else if(Math.abs(result[0]) < Math.abs(result2[0]))
		{
			result[0] += pointX;
		}
		else
		{
			result[0] = result2[0] + pointX;
			result[3] = 0;
		}
		
		if(deltaX < 8)
		{
			result[1] = pointY - result2[1]; //add nothing, reached Y == 0+ always first before X == 0+
			result[3] = 0;
		}
		else if(Math.abs(result[1]) < Math.abs(result2[1]))
		{
			result[1] = pointY - result[1];
		}
		else
		{
			result[1] = pointY - result2[1];
			result[3] = 0;
		}
		
		result[2] |= result2[2];
		//run through list of sprites, check if sprite flags AND mask
		//then check if overlaps ray and what point in ray it shows up at
		
		lastResult = result;
		deltaX = Math.abs(xPos - endPointX); //slope between start point and end point

		if(deltaX == 0) slope = 0;
		else slope = -(endPointY - yPos) * 1000 / deltaX; //use 1000 multiplier to avoid round-off error
		
		Sprite[] spriteTable = collectCandidates(pointX, pointY, GameCanvas.isqrt(((pointX - result[0]) * (pointX - result[0])) + (pointY - result[1]) * (pointY - result[1])), direction, mask); //now use this to determine which sprites in set Y value range we must check for for -1 or +1 in perpendicular direction to bounce				

		int[] impact = findIntersection(spriteTable, slope * direction, pointX, pointY);
		
		if(lastHit != null) //if hit sprite, replace hitX and hitY
		{
			result[0] = impact[0]; //overwrite result
			result[1] = impact[1];
		}
		
		return lastResult;
	}
	
	public int[] scanAxis(boolean yDir, int pointX, int pointY, long fraction, int direction, int distance, int dir)
	{ 
		int amount = 0;
		int increment = 1;
		int hit = 0;
		
		if(yDir)
		{
			if(fraction != 0)
			{
				if(fraction > 0) dir = 1;
				else dir = -1;
			}
			
			fraction *= direction * dir; /* negate direction of y-axis since is defined from top left */
			
			// The first sample lands one pixel past the nearest tile edge, then steps one tile at
			// a time. For example, pointY 37 with tileHeight 16 and dir 1 gives an increment of 5,
			// so the first test is at y = 31.
			increment = dir == -1 ? tileHeight - (pointY % tileHeight) : pointY % tileHeight;
			
			for(amount = increment + 1; amount <= distance; amount += tileHeight)
			{
				int offsetX = pointX + (int)((amount * fraction) / 1000);
				int y = pointY - (dir * amount);
				
				if(isSolid(offsetX, y))
				{
					break;
				}
			}
		}
		else
		{
			// For example, pointX 37 with tileWidth 16 and direction 1 gives an increment of 11.
			// The first test is at x = 49, just inside the next column.
			increment = direction == 1 ? tileWidth - (pointX % tileWidth) : pointX % tileWidth;

			for(amount = increment + 1; amount <= distance; amount += tileWidth)
			{
				int offsetY = pointY - (int)((amount * fraction) / 1000);
				int x = pointX + (direction * amount);
				
				
				if(isSolid(x, offsetY))
				{
					break;
				}
			}
		}
		
		// hit stays 0 when no solid tile was met within distance. The step is then capped at
		// distance.
		if(amount > distance)
		{
			amount = distance;
		}
		else hit = 1;
		
		// The result is {dx, dy, hit, axis}. dx or dy is the step times fraction/1000, and axis is
		// 1 only for the X scan. Callers clear index 3 when they take the Y scan's coordinate.
		if(yDir) return new int[]{(int)((fraction * amount) / 1000), dir * amount, hit, 0}; //find tile edge
		else return new int[]{direction * amount, (int)((fraction * amount) / 1000), hit, 1}; //find tile edge
	}
	
	public long computeSlope(int angle, int depth) //take arc into account
	{
		long slopeX = 100 - ((angle * angle) / 200);
		
		// Each component is forced to be nonzero with a sign that fits the angle range. The
		// division below then never divides by zero and keeps its sign.
		if(angle >= -142 && angle <= 142)
		{
			if(slopeX <= 0) slopeX = 1;
		}
		else
		{
			if(slopeX >= 0) slopeX = -1;
		}
		
		long slopeY = angle - ((angle * angle * angle) / 60000);
		
		if(angle > 0 && angle < 285)
		{
			if(slopeY <= 0) slopeY = 1;
		}
		else
		{
			if(slopeY >= 0) slopeY = -1;
		}
		
		// The result is a ratio scaled by 1000: x over y when depth is 1, otherwise y over x.
		if(depth == 1)
			return 1000 * slopeX / slopeY; //invert y axis
		else
			return 1000 * slopeY / slopeX;
	}

	public void sortRows(int[][] input, int end)
	{
		boolean swap = true;
		
		while(swap)
		{
			swap = false;
			
			for(int sort = 0; sort < end - 1; sort++)
			{
				if(input[sort][0] > input[sort + 1][0])
				{
					int[] temp = input[sort];
					
					input[sort] = input[sort + 1];
					input[sort + 1] = temp;
					
					swap = true;
				}
			}
		}
	}

	public int[][] candidates = new int[64][2];
	
	public Sprite[] collectCandidates(int pointX, int pointY, int deltaR, int direction, int mask)
	{
		int count = 0;
		
		for(int i = 0; i < GameCanvas.spriteCount; i++)
		{				
			// Sprites with flag bit 0 set are skipped. The rest must share at least one flag bit
			// with mask.
			if(GameCanvas.sprites[i] != null && (GameCanvas.sprites[i].flags & 1) == 0 && (GameCanvas.sprites[i].flags & mask) != 0)
			{
				int[] rect = GameCanvas.sprites[i].getBounds();
				int x2 = (rect[0] + rect[2]) >> 1; //find center point
				int y2 = (rect[1] + rect[3]) >> 1;
				int distance = GameCanvas.isqrt((pointX - x2) * (pointX - x2) + (pointY - y2) * (pointY - y2));
				
				
				if(x2 <= pointX && direction == 1) continue; //skip sprites behind the start, opposite to direction
				if(x2 >= pointX && direction == -1) continue;

				if(distance <= deltaR + 1)
				{
					candidates[count][0] = distance;
					candidates[count++][1] = i;
				}
			}
		}
		
		// Rows are sorted by distance in ascending order. Equal distances keep their scan order
		// because the bubble sort only swaps on strictly greater.
		sortRows(candidates, count);
		
		Sprite[] result = new Sprite[count];
		
		for(int i = 0; i < count; i++)
		{
			result[i] = GameCanvas.sprites[candidates[i][1]]; //return nearest to farthest away
		}
		
		return result;
	}
	
	public int[] findIntersection(Sprite[] candidateSprites, long slope, int pointX, int pointY)
	{
		lastHit = null;
		
		int x2;
		int y2;
		int dX = lastResult[0] - pointX;
		int dY = lastResult[1] - pointY;
				
        for(int i = 0; i < candidateSprites.length; i++)
        {
           	int[] rect = candidateSprites[i].getBounds();
           	int x1, y1, p, q;
           	//check width and height of hitbox
           	//compare them, if width > height test along the horizontal direction (on y-axis), otherwise test along the vertical direction (on x-axis)
           	
           	if(rect[2] - rect[0] >= rect[3] - rect[1])
           	{	//if wider than tall, collision is down the middle along x-axis
           		x1 = rect[0];
           		x2 = rect[2];
           		y1 = (rect[1] + rect[3]) >> 1;
           		y2 = y1;
           	}
           	else
           	{	//collision is down the middle vertically (vary on y)
           		x1 = (rect[0] + rect[2]) >> 1;
           		x2 = x1;
           		y1 = rect[1];
           		y2 = rect[3];
           	}
           	
           	
           	//find intersection of two 2-D lines
            p = x2 - x1;
            q = y2 - y1;
        	int r = x1 - pointX;
        	int n = y1 - pointY;
        	
        	int d = dY * p - dX * q;
        	
        	// Parallel lines have no single crossing point, and skipping them also avoids dividing
        	// by zero.
        	if(d == 0) continue;
        	// B and A are fixed point scaled by 256. A value from 0 to 256 means 0 to 1 along the
        	// hitbox segment (B) or along the traced ray (A).
        	int B = (dX * n - dY * r << 8) / d;
 
        	if(B < 0 || B > 256) continue;
    		
        	int A = (p * n - q * r << 8) / d;
        	
        	if(A < 0 || A > 256) continue; //out of bounds
        	lastHit = candidateSprites[i]; //collided with sprite
        	int hitX = x1 + ((B * p) >> 8);
        	int hitY = y1 + ((B * q) >> 8);
        	
        	return new int[]{hitX, hitY, 2, 0};
        }
        
		return null;
	}
}
