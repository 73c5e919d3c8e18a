/*
 * Tests saving and loading through both the field menu and SaveThread directly, with the record
 * stores held in memory and cleared before and after each test. Each test builds a new Game and
 * runs frames until any event started on the first map has ended. saveFromMenu waits for the save
 * thread before it checks the menu state. load calls SaveThread.load and then switches to state 9
 * for one frame, expecting field state 7. The main test records the party, bag, equipment, story,
 * cells and position, saves them, changes them all, loads, and compares each value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving from the menu into a slot (SaveThread), loading it back, and the slot list at start. */
public class SaveTest
{
	/**
	 * The text that column 0 of Game.saveInfo holds for a slot with no save.
	 */
	private static final String EMPTY = "\u7A7A";

	private Graphics screen;

	@Before
	public void newGame()
	{
		MidpTestDevice.init();
		MidpTestDevice.clearRecordStores();
		new Game();
		screen = Image.createImage(240, 320).getGraphics();
		Game.instance.newGame();
		frames(2);
		// let an event started on entering the first map run to its end
		for (int i = 0; i < 1000 && Game.instance.eventRunning; i++)
			hold(14, 1);
		assertFalse(Game.instance.eventRunning);
	}

	@After
	public void cleanUp()
	{
		MidpTestDevice.clearRecordStores();
		// menuActive is static on Game, so it is reset here rather than carried into the next
		// test.
		Game.menuActive = false;
	}

	private void frames(int n)
	{
		for (int i = 0; i < n; i++)
			Game.instance.frame(screen);
	}

	/** Holds a key for n frames, then lets it go. */
	private void hold(int key, int n)
	{
		Game.pressKey(key);
		frames(n);
		Game.releaseKey(key);
		// Ends with one frame with the key up, between this press and the next.
		frames(1);
	}

	/** Opens the field menu on the save tab and moves to slot `slot` of the slot list (state 6). */
	private void openSlotList(int slot)
	{
		hold(17, 1);
		assertTrue(Game.menuActive);
		// Steps with key 10 until tab 6 is reached, at most 7 times, so a wrong tab count fails
		// the assert instead of looping forever.
		for (int i = 0; i < 7 && Game.instance.gameMenu.tabIndex != 6; i++)
			hold(10, 1);
		assertEquals(6, Game.instance.gameMenu.tabIndex);
		hold(14, 1);
		assertEquals(6, GameMenu.state);
		// Each press of 13 raises selectedIndex by one, as the assert checks; slot 2 takes two
		// presses.
		for (int i = 0; i < slot; i++)
			hold(13, 1);
		assertEquals(slot, Game.instance.gameMenu.selectedIndex);
	}

	/** Saves into slot through the menu: slot list, save, yes; waits for the save thread. */
	private void saveFromMenu(int slot) throws InterruptedException
	{
		// Per the method comment, state 12 is the slot popup and state 13 asks for confirmation.
		// The third key starts saveThread.
		openSlotList(slot);
		hold(14, 1);
		assertEquals(12, GameMenu.state);
		hold(14, 1);
		assertEquals(13, GameMenu.state);
		hold(14, 1);
		assertNotNull(Game.instance.gameMenu.saveThread);
		// join(5000) waits at most five seconds for the save to finish before the state must be
		// back at 6.
		Game.instance.gameMenu.saveThread.join(5000);
		assertEquals(6, GameMenu.state);
		hold(18, 1);
		hold(18, 1);
		assertFalse(Game.menuActive);
	}

	/** Reads a slot back and enters its map, as the state-9 loader does. */
	private void load(int slot)
	{
		// Returns false for an empty slot, as emptySlotIsRefused shows. The map is entered only by
		// state 9 on the next frame.
		assertTrue(SaveThread.load(slot));
		Game.setState((byte) 9);
		frames(1);
		assertEquals(7, Game.gameState);
	}

	private static int count(short id)
	{
		return Inventory.getInstance().countOf(id);
	}

	@Test
	public void loadBringsBackPartyBagAndPosition() throws InterruptedException
	{
		Game game = Game.instance;
		Inventory inv = Inventory.getInstance();
		// the party: a companion, and the leader's level, pools, experience, spells and skills
		Game.removePartyMember((short) 1);
		int members = Game.party.length;
		game.createPartyMember((short) 1);
		game.refreshParty();
		Hero leader = game.leader;
		leader.heroLevel = 7;
		leader.exp = 123;
		leader.hitPoints = 33;
		leader.skillPoints = 4;
		leader.spellPoints = 5;
		leader.addItem((short) 3020);
		int spells = leader.spellList.length;
		// A non-default value in column 1 of the newest spell row, which has to survive the save.
		leader.spellList[spells - 1][1] = 42;
		leader.addSkill((short) 2001);
		game.companionOne.exp = 55;
		short growth = BattleCanvas.growthTable[0][8];
		// The +9 is undone before loading, so only the saved data can bring it back.
		BattleCanvas.growthTable[0][8] += 9;
		// the bag, the equipment and the money
		inv.addItem((short) 6202, (short) 3);
		inv.addItem((short) 4011, (short) 1);
		// Afterwards 4110 has no count in the bag (asserted below). The same call is repeated
		// after saving, and loading must put 4110 back in equipped slot [0][2].
		inv.equip(inv.headgear, 0, 0, 2);
		Inventory.money = 777;
		// story and devices
		game.questProgress[5] = 2;
		// Set to 1 here and to 0 after saving; getCell(1, 0, 0) must read 1 again once the game is
		// loaded.
		game.setCell(1, 0, 1, 0);
		// the position
		hold(10, 6);
		hold(13, 1);
		int x = Game.hero.pixelX, y = Game.hero.pixelY, row = Game.hero.tileRow, col = Game.hero.tileCol;
		byte facing = Game.hero.getDirection();
		short heroRole = Game.hero.stage;
		short map = Game.currentMap;
		short quest = game.questProgress[0];
		// Counts taken before saving and compared id by id after loading.
		short[] ids = { 6201, 6202, 4011, 4110, 4160 };
		int[] counts = new int[ids.length];
		for (int i = 0; i < ids.length; i++)
			counts[i] = count(ids[i]);
		assertEquals(0, count((short) 4110));
		// Makes sure the items that are removed below are present, so the changes really alter the
		// bag.
		assertTrue(counts[1] >= 3 && counts[0] > 0 && counts[4] > 0);

		saveFromMenu(2);
		// Only slot 2 is written; slot 1 still shows EMPTY.
		assertFalse(Game.saveInfo[2][0].equals(EMPTY));
		assertEquals(EMPTY, Game.saveInfo[1][0]);

		// change the party, the bag and the position
		Game.removePartyMember((short) 1);
		game.refreshParty();
		leader.heroLevel = 1;
		leader.exp = 0;
		leader.hitPoints = 1;
		BattleCanvas.growthTable[0][8] -= 9;
		inv.removeItem((short) 6202, (short) 3);
		inv.removeItem((short) 6201, (short) 5);
		inv.equip(inv.headgear, 0, 0, 2);
		Inventory.money = 1;
		game.questProgress[5] = 0;
		game.setCell(1, 0, 0, 0);
		// 1 - map always differs from map, for example 0 gives 1, so reloading in state 9 moves
		// the hero away from the saved map.
		Game.currentMap = (short) (1 - map);
		Game.hero.setTile(17, 4);
		Game.setState((byte) 9);
		frames(1);
		assertEquals(1 - map, Game.currentMap);
		assertEquals(members, Game.party.length);

		load(2);

		assertEquals(map, Game.currentMap);
		assertEquals(members + 1, Game.party.length);
		// The leader must be the first party member, and the companion is found by object identity
		// among the members.
		assertSame(game.leader, Game.party[0]);
		boolean companion = false;
		for (int i = 0; i < Game.party.length; i++)
			companion |= Game.party[i] == game.companionOne;
		assertTrue(companion);
		assertEquals(1, game.companionOne.stage);
		assertEquals(heroRole, Game.hero.stage);
		leader = game.leader;
		assertEquals(7, leader.heroLevel);
		assertEquals(123, leader.exp);
		assertEquals(33, leader.hitPoints);
		assertEquals(4, leader.skillPoints);
		assertEquals(5, leader.spellPoints);
		assertEquals(spells, leader.spellList.length);
		// Column 0 of a spellList row indexes Inventory.spellDefs, whose column 0 holds the id, so
		// the last spell must map back to 3020.
		assertEquals(3020, Inventory.spellDefs[leader.spellList[spells - 1][0]][0]);
		assertEquals(42, leader.spellList[spells - 1][1]);
		assertEquals(2001, Inventory.skillDefs[leader.skillList[leader.skillList.length - 1][0]][0]);
		assertEquals(55, game.companionOne.exp);
		assertEquals(growth + 9, BattleCanvas.growthTable[0][8]);

		for (int i = 0; i < ids.length; i++)
			assertEquals(counts[i], count(ids[i]));
		// The equipped entries index equipData, whose column 0 holds the item id.
		assertEquals(4110, inv.equipData[inv.equipped[0][2]][0]);
		assertEquals(4010, inv.equipData[inv.equipped[0][0]][0]);
		assertEquals(777, Inventory.money);

		assertEquals(quest, game.questProgress[0]);
		assertEquals(2, game.questProgress[5]);
		assertEquals(1, game.getCell(1, 0, 0));

		assertEquals(x, Game.hero.pixelX);
		assertEquals(y, Game.hero.pixelY);
		assertEquals(row, Game.hero.tileRow);
		assertEquals(col, Game.hero.tileCol);
		assertEquals(facing, Game.hero.getDirection());
		assertEquals(x, game.focusX);
	}

	@Test
	public void emptySlotIsRefused()
	{
		Hero hero = Game.hero;
		short map = Game.currentMap;
		assertEquals(EMPTY, Game.saveInfo[3][0]);
		// Loading an empty slot fails and changes nothing: same hero object, same map, no
		// loadRequest.
		assertFalse(SaveThread.load(3));
		assertSame(hero, Game.hero);
		assertEquals(map, Game.currentMap);
		assertEquals(0, Game.instance.loadRequest);

		// the menu does not offer to load it: slot list, then "load" stays on the popup
		openSlotList(3);
		hold(14, 1);
		assertEquals(12, GameMenu.state);
		// Moving to the popup's other entry and confirming keeps state 12 for an empty slot.
		hold(13, 1);
		hold(14, 1);
		assertEquals(12, GameMenu.state);
		assertEquals(0, Game.instance.loadRequest);
		assertEquals(7, Game.gameState);
	}

	@Test
	public void savedGameSurvivesRestart()
	{
		short map = Game.currentMap;
		Game.hero.setTile(19, 8);
		Inventory.money = 4321;
		Game.saveSlot = 4;
		// run() is called on the test thread rather than started, so the save has finished when it
		// returns.
		new SaveThread(Game.instance.gameMenu).run();
		assertEquals(6, GameMenu.state);
		String[] info = { Game.saveInfo[4][0], Game.saveInfo[4][1] };
		assertFalse(info[0].equals(EMPTY));
		// The slot summary includes the money, here 4321.
		assertTrue(info[0].indexOf("4321") >= 0);

		// the program starts again: the slot list is read from the record stores
		Game.saveInfo[4][0] = EMPTY;
		new Game();
		SaveThread.readSaveInfo();
		assertEquals(info[0], Game.saveInfo[4][0]);
		assertEquals(info[1], Game.saveInfo[4][1]);
		// Slots 0 to 3 were never written, so each reads EMPTY with an empty second column.
		for (int i = 0; i < 4; i++)
		{
			assertEquals(EMPTY, Game.saveInfo[i][0]);
			assertEquals("", Game.saveInfo[i][1]);
		}
		// Zeroing the money makes the 4321 after loading come only from the slot.
		Inventory.money = 0;
		load(4);
		assertEquals(4321, Inventory.money);
		assertEquals(19, Game.hero.tileRow);
		assertEquals(8, Game.hero.tileCol);
		assertEquals(map, Game.currentMap);
	}

	@Test
	public void loadFromTheMenu() throws InterruptedException
	{
		int x = Game.hero.pixelX;
		saveFromMenu(0);
		// Moving the hero after saving gives the load something to undo.
		Game.hero.setTile(19, 8);
		openSlotList(0);
		hold(14, 1);
		// Pressing 13 before the second 14 reaches the confirm state 13 instead of saving. The
		// last 14 closes the menu and restores the saved pixel position.
		hold(13, 1);
		hold(14, 1);
		assertEquals(13, GameMenu.state);
		hold(14, 1);
		assertFalse(Game.menuActive);
		assertEquals(7, Game.gameState);
		assertEquals(x, Game.hero.pixelX);
	}
}
