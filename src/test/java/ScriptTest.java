import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The world's scripted events, started and answered through Game's frame loop and keys. */
public class ScriptTest
{
	/**
	 * An Image rather than a Graphics, so pixels can be read back with getRGB.
	 */
	private Image screen;
	private final Inventory bag = Inventory.getInstance();

	/** A new game past the opening, with the elder's parcel given (story progress 2). */
	@Before
	public void newGame()
	{
		MidpTestDevice.init();
		new Game();
		screen = Image.createImage(240, 320);
		Game.instance.newGame();
		Game.instance.questProgress[0] = 2;
		frames(2);
		// Nothing may be running at the start, or the test's keys would answer it.
		assertFalse(Game.instance.eventRunning);
	}

	private void frames(int n)
	{
		for (int i = 0; i < n; i++)
			Game.instance.frame(screen.getGraphics());
	}

	private void press(int key)
	{
		Game.pressKey(key);
		frames(1);
		// A frame after the release, so the next press counts as a new one.
		Game.releaseKey(key);
		frames(1);
	}

	/** Puts the hero on a tile of a map, facing dir, and loads the map. */
	private void stand(int map, int row, int col, int dir)
	{
		Game.currentMap = (short) map;
		Game.hero.setTile(row, col);
		Game.hero.setDirection((byte) dir);
		Game.setState((byte) 9);
		frames(1);
	}

	/** The script row being run. */
	private short[] row()
	{
		FrameTable script = Game.instance.getScript();
		// Column 1 of a row is the command: 0 for a dialogue page and 1 for a choice, as
		// readDialogue and choose rely on.
		return script.steps[script.index];
	}

	/** Confirms dialogue pages until the script is past its dialogues. */
	private void readDialogue()
	{
		// Capped at 100 presses, so a dialogue that never ends fails the checks instead of hanging
		// the test.
		for (int i = 0; i < 100 && Game.instance.eventRunning && row()[1] == 0; i++)
			press(5);
	}

	/** Picks option n of the choice being shown. */
	private void choose(int n)
	{
		assertEquals(1, row()[1]);
		frames(20);
		for (int i = 0; i < n; i++)
			press(13);
		press(5);
	}

	/** Runs the given rows as an event of their own. */
	private void runRows(short[][] rows)
	{
		FrameTable script = Game.instance.getScript();
		script.steps = new short[rows.length + 2][];
		// Row 0 and the last row share one fixed array; running starts at index 1, the first given
		// row.
		script.steps[0] = script.steps[rows.length + 1] = new short[] { -100, 9, 0, 0, 0, 0, 0, -1 };
		System.arraycopy(rows, 0, script.steps, 1, rows.length);
		script.setIndex((short) 1);
		// Set by hand, since no trigger on the map starts this event.
		Game.instance.eventRunning = true;
		runToEnd();
	}

	private void runToEnd()
	{
		// At most 300 frames; the assertion fails if the event is still running.
		for (int i = 0; i < 300 && Game.instance.eventRunning; i++)
			frames(1);
		assertFalse(Game.instance.eventRunning);
	}

	@Test
	public void talkingShowsTheFirstPageAndConfirmMovesOn()
	{
		stand(0, 7, 5, 0);
		press(5);
		assertTrue(Game.instance.eventRunning);
		assertEquals(0, row()[1]);
		// Column 6 of a dialogue row indexes the script's names, which hold the page text.
		assertEquals("麟儿，有什么事？", Game.instance.getScript().names[row()[6]]);
		// the dialogue box is drawn over the field
		int[] pixel = new int[1];
		// A pixel at the bottom middle of the 240 x 320 screen, inside the dialogue box; only the
		// RGB bits are compared.
		screen.getRGB(pixel, 0, 1, 120, 295, 1, 1);
		assertEquals(0x4D3A31, pixel[0] & 0xFFFFFF);
		frames(40);
		press(5);
		assertEquals(1, row()[1]);
	}

	@Test
	public void aChoiceTakesTheChosenBranch()
	{
		stand(0, 7, 5, 0);
		press(5);
		readDialogue();
		choose(1);
		// the second answer shows Wen Ya's house: the camera pans to her tile (12, 14)
		for (int i = 0; i < 60 && Game.instance.focusX != 14 * 24 + 12; i++)
			frames(1);
		assertEquals(14 * 24 + 12, Game.instance.focusX);
		assertEquals(12 * 24 + 12, Game.instance.focusY);
	}

	@Test
	public void theChestGivesItsItemOnce()
	{
		short herbs = bag.countOf((short) 6201);
		stand(0, 10, 17, 0);
		press(5);
		runToEnd();
		assertEquals(herbs + 1, bag.countOf((short) 6201));
		// A second try at the same chest adds nothing.
		press(5);
		runToEnd();
		assertEquals(herbs + 1, bag.countOf((short) 6201));
	}

	@Test
	public void theInnRestoresThePartyForItsPrice()
	{
		Hero hero = Game.hero;
		hero.hitPoints = 1;
		int money = Inventory.money;
		stand(0, 13, 5, 0);
		press(5);
		readDialogue();
		choose(0);
		runToEnd();
		// The inn costs 50 and fills hit points to getMaxHp().
		assertEquals(money - 50, Inventory.money);
		assertEquals(hero.getMaxHp(), hero.hitPoints);
	}

	@Test
	public void theInnTurnsAwayAGuestWhoCannotPay()
	{
		Hero hero = Game.hero;
		hero.hitPoints = 1;
		// 10 is below the 50 the inn asks.
		Inventory.money = 10;
		stand(0, 13, 5, 0);
		press(5);
		readDialogue();
		choose(0);
		assertEquals(0, row()[1]);
		assertEquals("钱不够啊，客官。", Game.instance.getScript().names[row()[6]]);
		readDialogue();
		runToEnd();
		assertEquals(10, Inventory.money);
		assertEquals(1, hero.hitPoints);
	}

	@Test
	public void thePathInTheGrassChangesTheMap()
	{
		// On tile (22, 1) of map 0, facing 3, frames alone take the hero to map 1 at tile (21, 2).
		stand(0, 22, 1, 3);
		for (int i = 0; i < 100 && Game.currentMap == 0; i++)
			frames(1);
		frames(1);
		assertEquals(1, Game.currentMap);
		assertEquals(21, Game.hero.tileRow);
		assertEquals(2, Game.hero.tileCol);
	}

	@Test
	public void theCompanionJoinsTheParty()
	{
		// The item she takes on joining.
		bag.addItem((short) 6501, (short) 1);
		// she joins at the leader's level and experience
		Game.instance.leader.heroLevel = 4;
		Game.instance.leader.exp = 250;
		stand(0, 13, 14, 0);
		press(5);
		for (int i = 0; i < 300 && Game.instance.eventRunning; i++)
			press(5);
		assertFalse(Game.instance.eventRunning);
		assertEquals(2, Game.party.length);
		assertEquals(1, Game.party[1].stage);
		assertEquals(4, Game.party[1].heroLevel);
		assertEquals(250, Game.party[1].exp);
		assertEquals(0, bag.countOf((short) 6501));
		// Joining moves the story from 2 to 3.
		assertEquals(3, Game.instance.questProgress[0]);
	}

	@Test
	public void lostItemsLeaveTheBagAndAnUnmatchedSummonTakesNothing()
	{
		bag.addItem((short) 6201, (short) 2);
		short herbs = bag.countOf((short) 6201);
		int money = Inventory.money;
		// Both rows are command 23: the first takes one 6201 from the bag, and the second leaves
		// both the bag and the money as they were.
		runRows(new short[][] { { -1, 23, 0, 0, 6201, 0, 0, 0 }, { -1, 23, 1, 99, 9, 0, 0, 0 } });
		assertEquals(herbs - 1, bag.countOf((short) 6201));
		assertEquals(money, Inventory.money);
	}

	@Test
	public void aTimedStateForAnActorNotOnTheMapEndsTheCommand()
	{
		// Command 2 for an actor not on the map; runRows asserts that the event still ends.
		runRows(new short[][] { { -1, 2, 99, 9, 1, 5, 0, 0, 0 } });
	}
}
