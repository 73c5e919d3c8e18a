import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen-sized, wrap-around cache of the map's ground layer. World pixel (wx, wy) lives at
 * buffer pixel (wx mod width, wy mod height), so the camera's top-left corner is at
 * (splitX, splitY) and the screen is put together from the buffer's four parts (GameMap.paint).
 * GameMap creates the one instance and sets image, graphics, map, width and height.
 */
public class ScrollBuffer
{
	/** The shared buffer, created by GameMap. */
	public static ScrollBuffer instance;

	/** The cache, a mutable width x height image, and its Graphics. */
	public Image image;
	public Graphics graphics;

	/** The map whose drawLayer fills the cache. */
	public GameMap map;

	public int width;
	public int height;

	/** Set when the whole cache must be redrawn on the next scrollTo. */
	public boolean dirty;

	/** cameraX mod width and cameraY mod height after the last scrollTo. */
	public int splitX;
	public int splitY;

	/** Camera of the last redraw. */
	private int lastX;
	private int lastY;

	public ScrollBuffer()
	{
	}

	/**
	 * Moves the cache to a camera position. When the cache is dirty or the camera moved, its
	 * four parts are redrawn through GameMap.drawLayer, and dirty is cleared.
	 */
	public void scrollTo(int cameraX, int cameraY)
	{
		// Before a size is set nothing happens, and the splits keep their old values.
		if (width <= 0 || height <= 0)
		{
			return;
		}
		// Example: with width 240, cameraX -5 gives -5 % 240 = -5, which becomes 235.
		splitX = cameraX % width;
		if (splitX < 0)
		{
			splitX += width;
		}
		splitY = cameraY % height;
		if (splitY < 0)
		{
			splitY += height;
		}
		// The splits are updated even when no redraw is needed, since GameMap.paint reads them.
		if (!dirty && cameraX == lastX && cameraY == lastY)
		{
			return;
		}
		if (map != null && graphics != null)
		{
			// Example: width 240 and splitX 100 give restW 140. World x cameraX..cameraX+139 goes
			// to buffer 100..239, and the next 100 pixels go to 0..99.
			int restW = width - splitX;
			int restH = height - splitY;
			// world from the camera, cached from (splitX, splitY) to the buffer's far corner
			drawPart(cameraX, cameraY, restW, restH, splitX, splitY);
			// world right of that, wrapped to the buffer's left edge
			drawPart(cameraX + restW, cameraY, splitX, restH, 0, splitY);
			// world below, wrapped to the buffer's top edge
			drawPart(cameraX, cameraY + restH, restW, splitY, splitX, 0);
			// world right of and below, wrapped to the buffer's top-left corner
			drawPart(cameraX + restW, cameraY + restH, splitX, splitY, 0, 0);
			// The full clip is restored for later drawing into the cache.
			graphics.setClip(0, 0, width, height);
		}
		// The camera is recorded even with no map or graphics, so the cache counts as current; set
		// dirty to force a redraw.
		lastX = cameraX;
		lastY = cameraY;
		dirty = false;
	}

	private void drawPart(int worldX, int worldY, int w, int h, int bufferX, int bufferY)
	{
		// A split of 0 makes two of the four parts zero-sized.
		if (w > 0 && h > 0)
		{
			map.drawLayer(graphics, worldX, worldY, w, h, bufferX, bufferY);
		}
	}

	/** Copies the part (sx, sy, w, h) of the cache to (dx, dy) on g; zero-sized parts are skipped. */
	public void drawRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy)
	{
		if (image == null || w <= 0 || h <= 0)
		{
			return;
		}
		g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
