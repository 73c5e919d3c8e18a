import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Battles against one enemy 3, requested the way script command 18 does it, and fought through
 * Game's frame loop and keys.
 */
public class BattleTest
{
	private Graphics screen;
	private Hero hero;

	@Before
	public void newGame()
	{
		screen = MidpTestDevice.newGame(0);
		frames(2);
		hero = Game.party[0];
	}

	/** Fights any battle a test left running to its end (confirm attacks, then leaves the result). */
	@After
	public void finishBattle()
	{
		// The 2000-press bound keeps a stuck battle from hanging the teardown.
		for (int i = 0; i < 2000 && Game.battleState == 1; i++)
			press(5);
	}

	private void frames(int n)
	{
		for (int i = 0; i < n; i++)
			Game.instance.frame(screen);
	}

	private void press(int key)
	{
		Game.pressKey(key);
		frames(1);
		Game.releaseKey(key);
		frames(1);
	}

	/** The first partySize heroes against one enemy 3, up to the first command menu. */
	private void startBattle(int partySize)
	{
		// Setting enemyIds and battleResult -1 and then battleState 1 is how a battle is
		// requested.
		Game.partySize = (byte) partySize;
		Game.instance.enemyIds = new byte[] { 3 };
		Game.battleResult = -1;
		Game.battleState = 1;
		untilCommand();
	}

	/** Frames until a hero chooses again (phase 2), or the battle is won or lost. */
	private void untilCommand()
	{
		// Phase 2 is a command menu, 9 won and 10 lost. 500 frames bound the wait.
		for (int i = 0; i < 500 && BattleCanvas.getPhase() != 2 && BattleCanvas.getPhase() != 9
				&& BattleCanvas.getPhase() != 10; i++)
			frames(1);
	}

	/** Command index (0 attack, 1 skill, 2 spell, 3 item, 4 defend), then confirms times 5. */
	private void command(int index, int confirms)
	{
		// Key 13 moves down the command list and key 5 confirms.
		for (int i = 0; i < index; i++)
			press(13);
		for (int i = 0; i < confirms; i++)
			press(5);
	}

	@Test
	public void attacksWinWithExperienceAndMoney()
	{
		int money = Inventory.money;
		startBattle(1);
		for (int round = 0; round < 10 && BattleCanvas.getPhase() == 2; round++)
		{
			// Attack, then confirm the single enemy as the target.
			command(0, 2);
			untilCommand();
		}
		assertEquals(9, BattleCanvas.getPhase());
		assertEquals(1, Game.battleResult);
		for (int i = 0; i < 20 && Game.battleState == 1; i++)
			press(5);
		assertEquals(0, Game.battleState);
		// Enemy 3 gives 40 experience and 30 money, enough to reach level 2, and the hero ends
		// with full HP.
		assertEquals(40, hero.exp);
		assertEquals(2, hero.getLevel());
		assertEquals(money + 30, Inventory.money);
		assertEquals(hero.getMaxHp(), hero.hitPoints);
	}

	@Test
	public void enemyTurnHurtsTheHeroItPicks()
	{
		Game.instance.createPartyMember((short) 1);
		startBattle(2);
		Hero a = Game.party[0], b = Game.party[1];
		int hpA = a.hitPoints, hpB = b.hitPoints;
		for (int round = 0; round < 10 && a.hitPoints == hpA && b.hitPoints == hpB; round++)
		{
			// Both heroes defend, so only the enemy can change HP.
			command(4, 1);
			command(4, 1);
			untilCommand();
		}
		// Exactly one hero is hurt per enemy turn.
		assertTrue((a.hitPoints < hpA) != (b.hitPoints < hpB));
		Hero hurt = a.hitPoints < hpA ? a : b;
		// The popup shows the same amount the hero lost.
		assertEquals((hurt == a ? hpA : hpB) - hurt.popupValue, hurt.hitPoints);
	}

	@Test
	public void skillSpendsItsCost()
	{
		startBattle(1);
		int pool = hero.skillPoints;
		int cost = Inventory.skillDefs[hero.skillList[0][0]][3];
		// Skill, the first skill, then the target; the pool drops by column 3 of its definition.
		command(1, 3);
		untilCommand();
		assertEquals(pool - cost, hero.skillPoints);
	}

	@Test
	public void aSpellTheHeroCannotPayForIsRefusedInTheBar()
	{
		startBattle(1);
		hero.spellPoints = 0;
		// Spell, then the first spell. With no points the battle stays in phase 3.
		command(2, 2);
		assertEquals(3, BattleCanvas.getPhase());
		assertEquals(0, hero.spellPoints);
		Image shown = Image.createImage(240, 320);
		// The frame is drawn into a separate image so that the top bar can be compared pixel by
		// pixel.
		Game.instance.frame(shown.getGraphics());
		// the bar as the battle draws it, holding the refusal
		Image expected = Image.createImage(240, 320);
		Graphics g = expected.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, Game.fontHeight + 4);
		g.setColor(0xFFFFFF);
		g.setFont(Game.font);
		g.drawString("法力不足", 4, 2, Graphics.TOP | Graphics.LEFT);
		int[] a = new int[240 * (Game.fontHeight + 4)], b = new int[a.length];
		shown.getRGB(a, 0, 240, 0, 0, 240, Game.fontHeight + 4);
		expected.getRGB(b, 0, 240, 0, 0, 240, Game.fontHeight + 4);
		assertArrayEquals(b, a);
		// back to the commands, on attack, so that the battle can be fought to its end
		press(18);
		assertEquals(2, BattleCanvas.getPhase());
		press(11);
		press(11);
	}

	@Test
	public void losingEveryHeroEndsInGameOverThenTitle()
	{
		startBattle(1);
		// With 1 HP the first enemy hit ends the battle.
		hero.hitPoints = 1;
		for (int round = 0; round < 10 && BattleCanvas.getPhase() == 2; round++)
		{
			command(4, 1);
			untilCommand();
		}
		assertEquals(10, BattleCanvas.getPhase());
		assertEquals(0, Game.battleResult);
		// 200 frames cover the game-over screen, after which state 50 is the title.
		frames(200);
		assertEquals(0, Game.battleState);
		assertEquals(50, Game.gameState);
	}

	/**
	 * The timeout stops the test if target picking loops with every hero down.
	 */
	@Test(timeout = 20000)
	public void anEnemyFilesAStatusAndWithEveryHeroDownFindsNoTarget()
	{
		MovingSprite enemy = new MovingSprite();
		enemy.stage = 3;
		BattleCanvas.lastItemKey = BaseActor.STATUS_ATTACK_DOWN_MINOR;
		enemy.collectItem();
		assertEquals(BaseActor.STATUS_ATTACK_DOWN_MINOR, enemy.itemIds[0]);
		hero.hitPoints = 0;
		// No living hero gives -1 for both arguments.
		assertEquals(-1, enemy.pickTarget(1));
		assertEquals(-1, enemy.pickTarget(7));
	}
}
