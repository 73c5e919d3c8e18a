import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and small helpers shared by the screens. Transforms are the
 * javax.microedition.lcdui.game.Sprite.TRANS_* values.
 */
public class DrawUtil
{
	private static final Random RANDOM = new Random();

	/** Copies a region of img with its top-left corner at (dx, dy), applying a Sprite transform. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform)
	{
		drawRegion(sx, sy, w, h, dx, dy, g, img, transform, Graphics.TOP | Graphics.LEFT);
	}

	/** Copies a region of img to (dx, dy) with a Sprite transform and an anchor (0 = TOP|LEFT). */
	public static void drawRegion(int sx, int sy, int w, int h, int dx, int dy, Graphics g, Image img, int transform, int anchor)
	{
		if (img == null || w <= 0 || h <= 0)
		{
			return;
		}
		// Callers may pass 0 for the default anchor.
		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
	}

	/** Draws the whole image at (x, y) with an anchor (0 = TOP|LEFT) and a Sprite transform. */
	public static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform)
	{
		if (img == null)
		{
			return;
		}
		drawRegion(0, 0, img.getWidth(), img.getHeight(), x, y, g, img, transform, anchor);
	}

	/**
	 * Draws value with a strip of 11 glyphs (digits 0-9, then the minus sign as glyph 10, each
	 * width / 11 wide). The number is right-aligned so that it ends at x; its top is at y.
	 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y)
	{
		if (digits == null)
		{
			return;
		}
		int gw = digits.getWidth() / 11;
		int gh = digits.getHeight();
		// Widened to long so that negating Integer.MIN_VALUE gives a positive value instead of
		// overflowing.
		long v = value;
		boolean negative = v < 0;
		if (negative)
		{
			v = -v;
		}
		// The do-while draws one glyph for 0. Digits go right to left: 305 with gw 8, ending at x
		// 100, puts 5 at 92, 0 at 84 and 3 at 76.
		do
		{
			x -= gw;
			drawRegion(g, digits, (int) (v % 10) * gw, 0, gw, gh, x, y, 0);
			v /= 10;
		}
		while (v > 0);
		if (negative)
		{
			x -= gw;
			drawRegion(g, digits, 10 * gw, 0, gw, gh, x, y, 0);
		}
	}

	/** A random int, never negative. */
	public static int random()
	{
		// The unsigned shift clears the sign bit, giving 0..Integer.MAX_VALUE.
		return RANDOM.nextInt() >>> 1;
	}

	/** A random int in [0, n); 0 when n <= 0. */
	public static int random(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		return RANDOM.nextInt(n);
	}

	/** A random int in [lo, hi], both ends included. */
	public static int randomInt(int lo, int hi)
	{
		// Bounds may be given in either order.
		if (hi < lo)
		{
			int t = lo;
			lo = hi;
			hi = t;
		}
		return lo + random(hi - lo + 1);
	}

	/** Whether the point (px, py) lies in the rectangle; the right and bottom edges are outside. */
	public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh)
	{
		return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
	}

	/** A new array holding arr with item inserted at pos (pos = arr.length appends). */
	public static Hero[] append(Hero[] arr, short pos, Hero item)
	{
		int len = arr == null ? 0 : arr.length;
		if (pos < 0)
		{
			pos = 0;
		}
		if (pos > len)
		{
			pos = (short) len;
		}
		Hero[] out = new Hero[len + 1];
		if (len > 0)
		{
			// pos is clamped to 0..len, so both copies stay inside arr. A null arr gives a
			// one-element array.
			System.arraycopy(arr, 0, out, 0, pos);
			System.arraycopy(arr, pos, out, pos + 1, len - pos);
		}
		out[pos] = item;
		return out;
	}
}
