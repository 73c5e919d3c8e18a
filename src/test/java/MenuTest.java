/*
 * Drives the field menu of a fresh game only through Game.pressKey, frame and releaseKey, then
 * checks the hero, the Inventory singleton and BattleCanvas.growthTable. openMenu leaves the menu
 * open before each test. openTab moves to a page, so every key sequence depends on the order of
 * pages and list entries that the menu shows. The Game and Inventory state and the growth table
 * are static, which is why MidpTestDevice.newGame starts a new game before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The field menu on the new game's party and bag, driven through its keys. */
public class MenuTest
{
	private Graphics screen;
	private Hero hero;
	private final Inventory bag = Inventory.getInstance();

	@Before
	public void openMenu()
	{
		// Story progress 1; one frame is painted before any key, so the first key press arrives on
		// a drawn field.
		screen = MidpTestDevice.newGame(1);
		Game.instance.frame(screen);
		hero = Game.hero;
		press(17);
		assertTrue(Game.menuActive);
	}

	/**
	 * The key is down for exactly one frame and released afterwards, so each call gives the menu
	 * one key event.
	 */
	private void press(int key)
	{
		Game.pressKey(key);
		Game.instance.frame(screen);
		Game.releaseKey(key);
	}

	/** Moves the tab bar to a page and opens it. */
	private void openTab(int tab)
	{
		for (int i = 0; i < tab; i++)
			press(12);
		press(17);
	}

	@Test
	public void recoveryItemRaisesHpAndLeavesTheBag()
	{
		hero.hitPoints = 1;
		short before = bag.countOf((short) 6201);
		openTab(1);
		press(17);
		press(17);
		assertTrue(hero.hitPoints > 1);
		assertEquals(before - 1, bag.countOf((short) 6201));
	}

	@Test
	public void aStatItemRaisesGrowthUntilTheNextNewGame()
	{
		// Read before the item is used, because growthTable is static and shared with every other
		// test.
		short attack = BattleCanvas.growthTable[0][2];
		openTab(1);
		press(10);
		press(17);
		press(17);
		assertEquals(0, bag.countOf((short) 6404));
		assertEquals(attack + 1, BattleCanvas.growthTable[0][2]);
		// Starting a new game has to put the table back, as the assert below shows.
		Game.instance.newGame();
		assertEquals(attack, BattleCanvas.growthTable[0][2]);
	}

	@Test
	public void equippingAWeaponChangesAttack()
	{
		bag.addItem((short) 4011, (short) 1);
		int attack = hero.getAttack();
		openTab(4);
		press(17);
		press(17);
		press(17);
		assertTrue(hero.getAttack() != attack);
		assertEquals(1, bag.countOf((short) 4010));
		assertEquals(0, bag.countOf((short) 4011));
	}

	@Test
	public void aWeaponTheRoleCannotWearIsRefused()
	{
		bag.addItem((short) 4020, (short) 1);
		openTab(4);
		press(17);
		press(17);
		// Because the role cannot wear this weapon, the menu stops in state 8 and does not equip
		// it; one more press leaves the weapon in the bag.
		assertEquals(8, GameMenu.state);
		press(17);
		assertEquals(1, bag.countOf((short) 4020));
	}

	@Test
	public void healingSpellSpendsItsCostAndHeals()
	{
		hero.addItem((short) 3020);
		hero.hitPoints = 1;
		int pool = hero.spellPoints;
		openTab(2);
		press(12);
		press(17);
		press(17);
		// The spell costs 5 points; both the pool and the hit points are checked.
		assertEquals(pool - 5, hero.spellPoints);
		assertTrue(hero.hitPoints > 1);
	}
}
