/*
 * Drives field play through MidpTestDevice.newGame(1) and Game.frame, with keys given as plain
 * ints to pressKey and releaseKey. The tests cover the state after a new game, the minimap, walls,
 * map exits, a switch, a platform, a flame jet, path search, splitting tile images and the cells
 * that devices write. Each test starts from a new game made in the @Before method.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** New game, walking, exits and devices on the field, through Game's frame loop and keys. */
public class FieldTest
{
	private Graphics screen;

	@Before
	public void newGame()
	{
		screen = MidpTestDevice.newGame(1);
		// The assertions of every test start from the state reached after these two frames, such
		// as gameState 7 on map 0.
		frames(2);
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
		// The extra frame lets the game see the release before the test checks anything.
		frames(1);
	}

	@Test
	public void newGameEntersFirstMapOnWalkableTile()
	{
		assertEquals(7, Game.gameState);
		assertEquals(0, Game.currentMap);
		assertTrue(GameMap.getInstance().isWalkable(Game.hero.pixelX, Game.hero.pixelY));
		assertEquals(6, Game.instance.actors.length);
	}

	@Test
	public void zeroOpensTheMinimapOverTheHeroAndBackReturnsToTheField()
	{
		int x = Game.hero.pixelX, y = Game.hero.pixelY;
		hold(0, 1);
		assertTrue(Game.instance.minimapOpen);
		GameMap map = GameMap.getInstance();
		// The minimap focus is half the hero's pixel position: x 100 gives 50.
		assertEquals(x >> 1, map.focusX);
		assertEquals(y >> 1, map.focusY);
		// while it is open the arrows scroll it, and the hero stays
		hold(10, 10);
		assertEquals(x, Game.hero.pixelX);
		// Key 18 closes the minimap, after which key 10 moves the hero instead of the minimap.
		hold(18, 1);
		assertFalse(Game.instance.minimapOpen);
		hold(10, 10);
		assertTrue(Game.hero.pixelX < x);
	}

	@Test
	public void wallStopsTheHero()
	{
		// 80 frames of key 10 walk the hero into the wall at column 1, and key 4 then leaves
		// pixelX and the camera at 0.
		hold(10, 80);
		assertEquals(1, Game.hero.tileCol);
		int x = Game.hero.pixelX;
		hold(4, 10);
		assertEquals(x, Game.hero.pixelX);
		assertTrue(GameMap.cameraX == 0);
	}

	@Test
	public void exitLoadsTheOtherMapAndBack()
	{
		// One-frame presses repeat until the map changes, with 200 as the upper bound.
		for (int i = 0; i < 200 && Game.currentMap == 0; i++)
			hold(11, 1);
		frames(1);
		assertEquals(1, Game.currentMap);
		assertEquals(22, Game.hero.tileRow);
		assertEquals(10, Game.hero.tileCol);
		for (int i = 0; i < 20 && Game.currentMap == 1; i++)
			hold(13, 1);
		frames(1);
		assertEquals(0, Game.currentMap);
		assertEquals(1, Game.hero.tileRow);
	}

	@Test
	public void switchOpensItsDoor()
	{
		// Setting currentMap and then state 9 enters map 1 with the hero on the chosen tile.
		Game.currentMap = 1;
		Game.hero.setTile(17, 4);
		Game.setState((byte) 9);
		frames(1);
		GameMap map = GameMap.getInstance();
		assertFalse(map.isPassable(12, 9));
		Game.hero.setDirection((byte) 0);
		// Key 5 while facing direction 0 starts the switch's event; after 60 frames cell (1, 0)
		// holds 1 and both door tiles are passable.
		hold(5, 1);
		assertTrue(Game.instance.eventRunning);
		frames(60);
		assertFalse(Game.instance.eventRunning);
		assertEquals(1, PathActor.queryCell(1, 0));
		assertTrue(map.isPassable(12, 9) && map.isPassable(12, 10));
	}

	@Test
	public void platformCarriesTheHeroAcrossAndTheEventEnds()
	{
		Game.currentMap = 1;
		Game.hero.setTile(20, 1);
		Game.setState((byte) 9);
		frames(1);
		hold(5, 1);
		for (int i = 0; i < 100 && Game.instance.eventRunning; i++)
			frames(1);
		assertFalse(Game.instance.eventRunning);
		assertEquals(7, Game.hero.tileCol);
		hold(12, 10);
		assertTrue(Game.hero.tileCol > 7);
	}

	@Test
	public void flameJetHurtsAndPushesBack()
	{
		Game.currentMap = 1;
		Game.hero.setTile(18, 15);
		Game.setState((byte) 9);
		frames(1);
		int hp = Game.hero.hitPoints;
		frames(20);
		// Within 20 frames the jet takes 4 hit points and pushes the hero below y 18 * 24 + 12 =
		// 444.
		assertEquals(hp - 4, Game.hero.hitPoints);
		assertTrue(Game.hero.pixelY > 18 * 24 + 12);
	}

	@Test
	public void searchFindsAShortestWayRoundTheWalls()
	{
		GameMap map = GameMap.getInstance();
		// '.' becomes tile 0 and '#' tile 1, and everything outside the 6 x 6 plan is tile 1 too.
		String[] plan = { "....##", "......", "..##..", "#...#.", "#..#..", "..#..#" };
		for (int r = 0; r < map.layers[0].rowCount; r++)
			for (int c = 0; c < map.layers[0].colCount; c++)
				map.setTile(r, c, (short) (r < 6 && c < 6 && plan[r].charAt(c) == '.' ? 0 : 1));
		// eight steps from (col 0, row 2) to (col 5, row 3), and the start
		assertEquals(9, Game.instance.pathFinder.findPath(0, 2, 5, 3).length);
	}

	@Test
	public void aLayerImageGivesOnlyItsDeclaredTiles()
	{
		TileMap layers = new TileMap();
		layers.imageCount = 2;
		layers.tileCounts = new short[] { 2, 1 };
		layers.tileWidth = layers.tileHeight = 2;
		Image second = Image.createImage(2, 2);
		Graphics g = second.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 2, 2);
		// the first image holds three tiles but declares two
		layers.setTileImages(new Image[] { Image.createImage(6, 2), second });
		int[] pixel = new int[1];
		TileMap.tileImages[2].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void devicesSaveTheirOwnCellAndReportWhenDone()
	{
		PathActor lever = new PathActor(), candle = new PathActor(), gate = new PathActor();
		// The first two values of each state array are the cell that queryCell reads back: (7, 2)
		// for the lever and (8, 3) for the candle.
		lever.applyState(new short[] { 7, 2, 3, 3 });
		candle.applyState(new short[] { 8, 3, 3, 5, 0, 0 });
		gate.applyState(new short[] { 9, 1, 3, 7 });
		// The lever reports false on its trigger and writes its cell only after being painted and
		// updated until isFinished.
		assertFalse(lever.onTrigger((short) 0, (short) 0));
		for (int i = 0; i < 100 && !lever.isFinished(); i++)
		{
			lever.paint(screen);
			lever.updateState();
		}
		assertTrue(lever.isFinished());
		assertEquals(1, PathActor.queryCell(7, 2));
		candle.onTrigger((short) 0, (short) 0);
		candle.updateState();
		assertEquals(1, PathActor.queryCell(8, 3));
		// The gate also reports false, yet is finished straight away.
		assertFalse(gate.onTrigger((short) 0, (short) 0));
		assertTrue(gate.isFinished());
	}
}
