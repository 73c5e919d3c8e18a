/*
 * Checks that Animation.load reads the bagua.ct resource as 26 one-step sequences, that frameValue
 * and the draw calls give nothing for out-of-range frames or null inputs, and that loadFrames
 * yields one 32-pixel module. A hand-built 16 x 8 module then shows where frame 23 is placed at
 * origin (50, 60), both as it is and mirrored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reads the bagua.ct placeholder back and draws frames with a sheet built here. */
public class AnimationTest
{
	@BeforeClass
	public static void setUp()
	{
		// Sets up the test device once, before any test of the class.
		MidpTestDevice.init();
	}

	@Test
	public void readsSequencesAndSteps()
	{
		Animation a = Animation.load("/bagua.ct");
		assertNotNull(a);
		assertEquals(26, a.sequences.length);
		assertEquals(26, a.durations.length);
		for (int s = 0; s < a.sequences.length; s++)
		{
			assertEquals(1, a.sequences[s].length);
			assertEquals(1, a.durations[s].length);
			assertEquals(s, a.sequences[s][0]);
			assertEquals(1, a.durations[s][0]);
		}
		// Each of these calls, including one with a null animation, expects 0.
		assertEquals(0, Animation.frameValue(a, 25, 0, 0));
		assertEquals(0, Animation.frameValue(a, 26, 0, 0));
		assertEquals(0, Animation.frameValue(a, 0, 1, 0));
		assertEquals(0, Animation.frameValue(a, 0, 0, 1));
		assertEquals(0, Animation.frameValue(null, 0, 0, 0));
		// the placeholder sheet yields one 32 x 32 module
		Image[] imgs = Animation.loadFrames(a, "/bagua_1.mpng", 0);
		assertEquals(1, imgs.length);
		assertEquals(32, imgs[0].getWidth());
	}

	@Test
	public void drawsMirroredAboutTheOrigin()
	{
		Animation a = Animation.load("/bagua.ct");
		// Frame 23's piece sits at (-16, -32) from the origin. A 16 x 8 module image, red in
		// its 4 left columns and blue elsewhere, so it covers x 34..49 at origin x 50.
		Image module = Image.createImage(16, 8);
		Graphics mg = module.getGraphics();
		mg.setColor(0x0000ff);
		mg.fillRect(0, 0, 16, 8);
		mg.setColor(0xff0000);
		mg.fillRect(0, 0, 4, 8);
		Image[] imgs = new Image[] { module };

		Image screen = Image.createImage(100, 100);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 100);
		// Frames 999 and -1, null images and a null animation must all leave the screen black.
		Animation.draw(g, imgs, a, 999, 50, 60, false, false);
		Animation.draw(g, imgs, a, -1, 50, 60, true, false);
		Animation.draw(g, null, a, 0, 50, 60, false, false);
		Animation.draw(g, imgs, null, 0, 50, 60, false, false);
		assertEquals(0x000000, pixel(screen, 40, 30));

		Animation.draw(g, imgs, a, 23, 50, 60, false, false);
		// Unmirrored, the piece starts at 50 - 16 = 34, with its red columns at the left and the
		// blue ending at 49.
		assertEquals(0xff0000, pixel(screen, 34, 30));
		assertEquals(0x0000ff, pixel(screen, 49, 30));
		assertEquals(0x000000, pixel(screen, 50, 30));

		g.setColor(0);
		g.fillRect(0, 0, 100, 100);
		// Mirrored about the origin, the piece covers 50..65, blue from 50 and the red columns at
		// the right end up to 65.
		Animation.draw(g, imgs, a, 23, 50, 60, true, false);
		assertEquals(0x000000, pixel(screen, 49, 30));
		assertEquals(0x0000ff, pixel(screen, 50, 30));
		assertEquals(0xff0000, pixel(screen, 65, 30));
		assertEquals(0x000000, pixel(screen, 66, 30));
	}

	private static int pixel(Image img, int x, int y)
	{
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte before the colour is compared.
		return rgb[0] & 0xffffff;
	}
}
