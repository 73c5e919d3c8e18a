import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start: boot animation, sound prompt, title menu, the exit prompt's way back, and the music. */
public class ScreenFlowTest
{
	private final Graphics screen;

	public ScreenFlowTest()
	{
		// JUnit builds a new instance for each test, so each test starts a fresh program.
		MidpTestDevice.init();
		MidpTestDevice.clearRecordStores();
		startProgram();
		screen = Image.createImage(240, 320).getGraphics();
	}

	/** A program start: a new Game, with the first calls of MusicPlayer.playAreaMusic still to come. */
	private static void startProgram()
	{
		new Game();
		// skipCounter is static; resetting it makes playAreaMusic act as on a first start.
		MusicPlayer.skipCounter = 0;
	}

	private void frames(int n)
	{
		for (int i = 0; i < n; i++)
			Game.instance.frame(screen);
	}

	private void press(int key)
	{
		Game.pressKey(key);
		Game.instance.frame(screen);
		Game.releaseKey(key);
	}

	/** The track MusicPlayer has started, -1 for none. */
	private static int currentTrack() throws Exception
	{
		// currentTrack is private, so it is read by reflection; renaming the field breaks these
		// tests.
		java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("currentTrack");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The sound prompt (its keys are read from the 20th frame on), answered with key. */
	private void answerSoundPrompt(int key)
	{
		Game.setState((byte) 15);
		frames(20);
		press(key);
		assertEquals(50, Game.gameState);
	}

	@Test
	public void bootReachesTitleAndExitPromptReturnsToIt() throws Exception
	{
		// The boot animation runs on wall-clock time: a frame every 20 ms, for up to 20 s, while
		// state 1 lasts.
		long end = System.currentTimeMillis() + 20000;
		while (Game.gameState == 1 && System.currentTimeMillis() < end)
		{
			Game.instance.frame(screen);
			Thread.sleep(20);
		}
		// Boot ends on the sound prompt (state 15); after 20 frames key 18 answers it and the
		// title (state 50) follows.
		assertEquals(15, Game.gameState);
		frames(20);
		press(18);
		assertEquals(50, Game.gameState);

		press(11);
		press(17);
		// From the title, 11 then 17 reach state 52; each 18 then steps 52 to 53 and back to 50.
		assertEquals(52, Game.gameState);
		press(18);
		assertEquals(53, Game.gameState);
		press(18);
		assertEquals(50, Game.gameState);
	}

	@Test
	public void soundOnPlaysTitleThenTheAreaTrackAfterNewGameAndContinue() throws Exception
	{
		answerSoundPrompt(18);
		// Track 0 plays on the title.
		assertEquals(0, currentTrack());

		// New game: the first map (stage 0) has track 1
		press(14);
		frames(10);
		assertEquals(7, Game.gameState);
		assertEquals(1, currentTrack());

		// a game saved in the wild (map 1, stage 1: track 4), continued after a new start
		Game.currentMap = 1;
		Game.hero.setTile(17, 4);
		Game.setState((byte) 9);
		frames(1);
		Game.saveSlot = 0;
		// Saved on this thread; startProgram then replaces the Game but keeps the record stores.
		new SaveThread(Game.instance.gameMenu).run();
		startProgram();
		answerSoundPrompt(18);
		assertEquals(0, currentTrack());
		// Continue from the title into slot 0; ten frames let the map load and its track start.
		press(13);
		press(14);
		press(14);
		frames(10);
		assertEquals(1, Game.currentMap);
		assertEquals(4, currentTrack());
	}

	@Test
	public void soundOffPlaysNothing() throws Exception
	{
		answerSoundPrompt(17);
		assertFalse(Game.instance.musicEnabled);
		// With sound off the volume is 0 and no track starts, even after a new game.
		assertEquals(0, MusicPlayer.volume);
		assertEquals(-1, currentTrack());
		press(14);
		frames(10);
		assertEquals(7, Game.gameState);
		assertEquals(-1, currentTrack());
	}
}
