import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation read from a .ct file (big-endian, DataInputStream):
 * <pre>
 * short M; M x { byte sheet; short x; short y; short w; short h }                  modules
 * short F; F x { byte P; P x { short module; short dx; short dy; byte transform } } frames
 * short S; S x { short N; N x { short frame; short duration; short value } }       sequences
 * </pre>
 * A module is a rectangle cut out of a sheet image; the loaders turn each module into its own
 * Image. A frame is a list of pieces, each a module drawn at a signed offset from the origin
 * with a Sprite transform. A sequence is a list of steps: the frame shown, its duration in
 * ticks and one per-step value.
 */
public class Animation
{
	/** Frame id shown at step j of sequence i: sequences[i][j]. */
	public short[][] sequences;

	/** Ticks per step, same shape as sequences (callers advance when ++counter > duration). */
	public short[][] durations;

	/** Per-step value, same shape as sequences. */
	private short[][] values;

	/** Modules: { sheet, x, y, w, h } each. */
	private short[][] modules;

	/** Frame pieces: pieces[frame][p] = { module, dx, dy, transform }. */
	private short[][][] pieces;

	/** Effect ids attached at run time (not drawn). */
	private int[] effects = new int[0];

	/**
	 * Reads a .ct resource. A missing or malformed file gives a RuntimeException naming the
	 * path (never null).
	 */
	public static Animation load(String ctPath)
	{
		// A missing resource is reported here, before any stream is wrapped, so the message names
		// the path instead of failing later on a null stream.
		InputStream in = Animation.class.getResourceAsStream(ctPath);
		if (in == null)
		{
			throw new RuntimeException("missing resource " + ctPath);
		}
		DataInputStream data = new DataInputStream(in);
		try
		{
			Animation a = new Animation();
			int m = data.readShort();
			a.modules = new short[m][5];
			for (int i = 0; i < m; i++)
			{
				// The sheet index is one signed byte. It shares the short[5] row with the four
				// shorts that follow, so every module is one uniform array.
				a.modules[i][0] = data.readByte();
				a.modules[i][1] = data.readShort();
				a.modules[i][2] = data.readShort();
				a.modules[i][3] = data.readShort();
				a.modules[i][4] = data.readShort();
			}
			int f = data.readShort();
			a.pieces = new short[f][][];
			for (int i = 0; i < f; i++)
			{
				// The piece count is a single signed byte per frame.
				int p = data.readByte();
				a.pieces[i] = new short[p][4];
				for (int k = 0; k < p; k++)
				{
					a.pieces[i][k][0] = data.readShort();
					a.pieces[i][k][1] = data.readShort();
					a.pieces[i][k][2] = data.readShort();
					// The transform closes each piece and is one byte, unlike the three shorts
					// before it.
					a.pieces[i][k][3] = data.readByte();
				}
			}
			int s = data.readShort();
			a.sequences = new short[s][];
			a.durations = new short[s][];
			a.values = new short[s][];
			// All three per-sequence arrays get the same length n, so a step index valid for one
			// is valid for the other two.
			for (int i = 0; i < s; i++)
			{
				int n = data.readShort();
				a.sequences[i] = new short[n];
				a.durations[i] = new short[n];
				a.values[i] = new short[n];
				for (int j = 0; j < n; j++)
				{
					a.sequences[i][j] = data.readShort();
					a.durations[i][j] = data.readShort();
					a.values[i][j] = data.readShort();
				}
			}
			return a;
		}
		catch (IOException e)
		{
			// A truncated file raises EOFException, which is an IOException, so it also ends here
			// with the path in the message.
			throw new RuntimeException("cannot read " + ctPath + ": " + e);
		}
		finally
		{
			try
			{
				// Closing the DataInputStream also closes the resource stream. This runs on
				// success and on failure, and a failing close is ignored so it cannot replace the
				// result or the first exception.
				data.close();
			}
			catch (IOException e)
			{
				// nothing left to do
			}
		}
	}

	/**
	 * One Image per module of a, cut from the single sheet at mpngPath. The variant is
	 * accepted and ignored.
	 */
	public static Image[] loadFrames(Animation a, String mpngPath, int variant)
	{
		return cut(a, new Image[] { ImageLoader.loadImage(mpngPath) });
	}

	/**
	 * One Image per module of a, cut from the sheets prefix + "_" + s + "_1.mpng" (s = 0 up to
	 * the largest sheet a module uses) of the .pkg at pkgPath.
	 */
	public static Image[] loadFrames(Animation a, String pkgPath, String prefix)
	{
		// maxSheet starts at 0, so sheet 0 is always loaded. Every index up to the largest is
		// loaded whether a module uses it or not: modules on sheets 0 and 2 load the _0_, _1_ and
		// _2_ files.
		int maxSheet = 0;
		for (int i = 0; i < a.modules.length; i++)
		{
			if (a.modules[i][0] > maxSheet)
			{
				maxSheet = a.modules[i][0];
			}
		}
		Image[] sheets = new Image[maxSheet + 1];
		for (int s = 0; s <= maxSheet; s++)
		{
			sheets[s] = ImageLoader.load(pkgPath, prefix + "_" + s + "_1.mpng");
		}
		return cut(a, sheets);
	}

	private static Image[] cut(Animation a, Image[] sheets)
	{
		// out[i] belongs to module i, the same index the frame pieces store, so draw looks a
		// piece's image up directly.
		Image[] out = new Image[a.modules.length];
		for (int i = 0; i < out.length; i++)
		{
			short[] m = a.modules[i];
			Image sheet = m[0] < sheets.length ? sheets[m[0]] : null;
			if (sheet == null)
			{
				throw new RuntimeException("no sheet " + m[0] + " for module " + i);
			}
			// Each module becomes its own untransformed Image, so draw can pass the whole image as
			// the source region and apply the piece transform there.
			out[i] = Image.createImage(sheet, m[1], m[2], m[3], m[4], Sprite.TRANS_NONE);
		}
		return out;
	}

	/**
	 * Draws frame frameId with its origin at (x, y). flipH mirrors the frame about the
	 * origin's vertical line, flipV about its horizontal line. Does nothing when imgs or a is
	 * null or frameId is out of range.
	 */
	public static void draw(Graphics g, Image[] imgs, Animation a, int frameId, int x, int y, boolean flipH, boolean flipV)
	{
		if (imgs == null || a == null || frameId < 0 || frameId >= a.pieces.length)
		{
			return;
		}
		short[][] frame = a.pieces[frameId];
		for (int k = 0; k < frame.length; k++)
		{
			int module = frame[k][0];
			// A piece whose module has no image is skipped, and the rest of the frame is still
			// drawn.
			if (module < 0 || module >= imgs.length || imgs[module] == null)
			{
				continue;
			}
			Image img = imgs[module];
			int w = img.getWidth();
			int h = img.getHeight();
			int t = frame[k][3];
			// Bit 2 of a transform swaps the axes after the flips (bit 1 = flip x, bit 0 = flip y).
			boolean swap = (t & 4) != 0;
			// This is the size after the transform. A 10 by 20 module with the swap bit draws 20
			// wide and 10 high.
			int dw = swap ? h : w;
			int dh = swap ? w : h;
			int px = x + frame[k][1];
			int py = y + frame[k][2];
			if (flipH)
			{
				// Mirroring moves the drawn rectangle to the other side of the origin. With origin
				// x 100, dx 5 and width 10, it normally covers 105 to 115 and mirrored covers 85
				// to 95.
				px = x - frame[k][1] - dw;
				// With the axes swapped, the on-screen x direction comes from the source's y flip,
				// so a horizontal mirror toggles bit 0 instead of bit 1. flipV below does the
				// reverse.
				t ^= swap ? 1 : 2;
			}
			if (flipV)
			{
				py = y - frame[k][2] - dh;
				t ^= swap ? 2 : 1;
			}
			g.drawRegion(img, 0, 0, w, h, t, px, py, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The value stored at step of sequence seq; 0 when out of range or k != 0. */
	public static int frameValue(Animation a, int seq, int step, int k)
	{
		// Only k 0 has stored values. Any other k gives 0, as does an index outside either
		// dimension.
		if (a == null || k != 0 || seq < 0 || seq >= a.values.length || step < 0 || step >= a.values[seq].length)
		{
			return 0;
		}
		return a.values[seq][step];
	}

	/** Attaches an effect id (ignored for a null animation, like the other two). */
	public static void addEffect(Animation a, int effectId)
	{
		if (a == null)
		{
			return;
		}
		// Every add copies the array into one that is one slot longer. The same id can be attached
		// more than once.
		int[] grown = new int[a.effects.length + 1];
		System.arraycopy(a.effects, 0, grown, 0, a.effects.length);
		grown[a.effects.length] = effectId;
		a.effects = grown;
	}

	/** Swaps an attached effect id for another; adds newId when oldId is not attached. */
	public static void replaceEffect(Animation a, int oldId, int newId)
	{
		if (a == null)
		{
			return;
		}
		for (int i = 0; i < a.effects.length; i++)
		{
			// Only the first matching entry is replaced.
			if (a.effects[i] == oldId)
			{
				a.effects[i] = newId;
				return;
			}
		}
		addEffect(a, newId);
	}

	/** Detaches one occurrence of an effect id. */
	public static void removeEffect(Animation a, int effectId)
	{
		if (a == null)
		{
			return;
		}
		for (int i = 0; i < a.effects.length; i++)
		{
			if (a.effects[i] == effectId)
			{
				// Only the first match is removed. An id that is not attached leaves the array as
				// it is.
				int[] shrunk = new int[a.effects.length - 1];
				System.arraycopy(a.effects, 0, shrunk, 0, i);
				System.arraycopy(a.effects, i + 1, shrunk, i, shrunk.length - i);
				a.effects = shrunk;
				return;
			}
		}
	}
}
