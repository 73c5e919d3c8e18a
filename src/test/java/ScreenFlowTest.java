import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start: boot animation, sound prompt, title menu, and the exit prompt's way back. */
public class ScreenFlowTest
{
	private final Graphics screen;

	public ScreenFlowTest()
	{
		MidpTestDevice.init();
		new Game();
		screen = Image.createImage(240, 320).getGraphics();
	}

	private void press(int key)
	{
		Game.pressKey(key);
		Game.instance.frame(screen);
		Game.releaseKey(key);
	}

	@Test
	public void bootReachesTitleAndExitPromptReturnsToIt() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (Game.gameState == 1 && System.currentTimeMillis() < end)
		{
			Game.instance.frame(screen);
			Thread.sleep(20);
		}
		assertEquals(15, Game.gameState);
		for (int i = 0; i < 20; i++)
		{
			Game.instance.frame(screen);
		}
		press(18);
		assertEquals(50, Game.gameState);
		assertTrue(Game.instance.musicEnabled);
		assertEquals(3, MusicPlayer.volume);

		press(11);
		press(17);
		assertEquals(52, Game.gameState);
		press(18);
		assertEquals(53, Game.gameState);
		press(18);
		assertEquals(50, Game.gameState);
	}
}
