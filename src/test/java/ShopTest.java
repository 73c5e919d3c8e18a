/*
 * Opens a shop in a new game by running row {0, 29} through ScriptAction, then drives it with key
 * sequences and checks Inventory.money and the item counts in the Inventory singleton. The item is
 * always the first entry of GameMenu.currentShopStock, so the tests work for whatever that stock
 * holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The shop that script command 29 opens, driven through its keys. */
public class ShopTest
{
	private Graphics screen;
	private final Inventory bag = Inventory.getInstance();

	@Before
	public void openShop()
	{
		screen = MidpTestDevice.newGame(1);
		Game.instance.frame(screen);
		ScriptAction open = new ScriptAction();
		open.load(new short[] { 0, 29 });
		open.execute(false);
		assertTrue(Game.menuActive);
		Game.instance.frame(screen);
	}

	private void press(int key)
	{
		Game.pressKey(key);
		Game.instance.frame(screen);
		Game.releaseKey(key);
	}

	private void keys(int[] list)
	{
		for (int i = 0; i < list.length; i++)
			press(list[i]);
	}

	@Test
	public void buyingTwoTakesTheirPriceAndSellingOneGivesHalfBack()
	{
		short id = GameMenu.currentShopStock[0][0];
		// Column 1 of the item's data is the price that the asserts use.
		int price = bag.dataOf(id)[1];
		int money = Inventory.money;
		short count = bag.countOf(id);
		// Pressing 12 twice before confirming makes the purchase two items, as the count asserted
		// below shows.
		keys(new int[] { 17, 17, 12, 12, 17, 17 });
		assertEquals(money - 2 * price, Inventory.money);
		assertEquals(count + 2, bag.countOf(id));

		keys(new int[] { 18, 18, 13, 17, 17, 12, 17, 17 });
		// Selling one returns price / 2 with integer division; a price of 15 would give back 7.
		assertEquals(money - 2 * price + price / 2, Inventory.money);
		assertEquals(count + 1, bag.countOf(id));
	}

	@Test
	public void aPurchaseBeyondTheMoneyHeldIsRefused()
	{
		Inventory.money = 0;
		keys(new int[] { 17, 17, 12, 17 });
		// With no money the purchase stops in state 32, and nothing is paid or added.
		assertEquals(32, GameMenu.state);
		assertEquals(0, Inventory.money);
	}

	@Test
	public void leavingClosesTheShop()
	{
		keys(new int[] { 13, 13, 17 });
		assertFalse(Game.menuActive);
	}
}
