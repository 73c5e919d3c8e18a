/*
 * Opens the puzzle by running a hand-built script row through ScriptAction, plays it with keys,
 * and then runs a branching row and checks which script index it jumps to. Solving the puzzle also
 * sets cell (7, 6) of PathActor to 1; backing out leaves it at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The bagua puzzle that command 31 opens and command 32 branches on. */
public class PuzzleTest
{
	private Graphics screen;

	@Before
	public void openPuzzle()
	{
		screen = MidpTestDevice.newGame(0);
		Game.instance.frame(screen);
		// Row {0, 31} opens the puzzle; the assert after it confirms that puzzleActive is set.
		command(new short[] { 0, 31 });
		assertTrue(Game.instance.puzzleActive);
	}

	private void command(short[] row)
	{
		ScriptAction a = new ScriptAction();
		a.load(row);
		a.execute(false);
	}

	/** Presses a key once the puzzle takes input again (no animation running). */
	private void press(int key)
	{
		// Runs up to 100 frames while MainCanvasView's finished flag is set, so the key is not
		// sent in the middle of an animation; the cap keeps a flag that stays set from hanging the
		// test.
		for (int i = 0; i < 100 && MainCanvasView.getInstance().finished; i++)
			Game.instance.frame(screen);
		Game.pressKey(key);
		Game.instance.frame(screen);
		Game.releaseKey(key);
	}

	@Test
	public void lightingAllEightMarksSolvesItAndTakesTheSolvedBranch()
	{
		for (int mark = 0; mark < 8; mark++)
		{
			press(5);
			press(12);
		}
		// After the last mark, frames run until the puzzle closes by itself, up to 200 frames.
		for (int i = 0; i < 200 && Game.instance.puzzleActive; i++)
			Game.instance.frame(screen);
		assertTrue(Game.instance.puzzleSolved);
		assertFalse(Game.instance.puzzleActive);
		// Row {0, 32, 5, 9}: the two tests show it goes to index 5 when the puzzle is solved and
		// to 9 when it is not.
		command(new short[] { 0, 32, 5, 9 });
		assertEquals(5, Game.instance.getScript().index);
		assertEquals(1, PathActor.queryCell(7, 6));
	}

	@Test
	public void backLeavesItUnsolvedAndTakesTheOtherBranch()
	{
		press(5);
		press(18);
		assertFalse(Game.instance.puzzleActive);
		command(new short[] { 0, 32, 5, 9 });
		assertEquals(9, Game.instance.getScript().index);
		assertEquals(0, PathActor.queryCell(7, 6));
	}
}
