/*
 * Checks ImageLoader against the test resources once the headless MIDP device is set up for the
 * class. Named entries come out of the /ui.pkg archive with the expected sizes, an entry name that
 * is not in the archive gives null, and loadImage reads a plain PNG file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reads entries of the ui.pkg placeholder and a plain PNG. */
public class ImageLoaderTest
{
	@BeforeClass
	public static void setUp()
	{
		MidpTestDevice.init();
	}

	@Test
	public void readsNamedPkgEntries()
	{
		Image digits = ImageLoader.load("/ui.pkg", "digital_1.mpng");
		assertNotNull(digits);
		assertEquals(55, digits.getWidth());
		assertEquals(7, digits.getHeight());
		Image last = ImageLoader.load("/ui.pkg", "ui001_yifu_1.mpng");
		assertNotNull(last);
		assertEquals(16, last.getWidth());
	}

	@Test
	public void absentEntryIsNull()
	{
		assertNull(ImageLoader.load("/ui.pkg", "no_such_entry_1.mpng"));
	}

	@Test
	public void readsPlainPng()
	{
		Image splash = ImageLoader.loadImage("/splashImage0.png");
		assertEquals(240, splash.getWidth());
		assertEquals(320, splash.getHeight());
	}
}
