/*
 * Runs the whole game as one shared engine: the canvas forwards key presses and releases, then
 * calls frame once per tick, which dispatches on gameState to the splash, title, save-slot, exit,
 * map-loading (9) or scene (7) code, then advances the counters and clears this frame's presses.
 * State 9 reads the current map's files and records, places the camera and fires the map's entry
 * event before switching to 7. A scene frame updates the party, devices and walking NPCs,
 * depth-sorts actors, paints the map, runs the event script and checks exits, then paints the
 * fade. Most state is static, but setState, changeScreen and findActor go through instance, so the
 * constructor must have run first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏引擎（单例）：全局状态、按键、屏幕状态机和每帧的调度。
 * 它不是 Canvas：GameMIDlet 的画布把绘制和按键转交给这里。
 */
public final class Game
{
	/** 唯一的引擎对象 */
	public static Game instance;
	/**
	 * Dereferenced when state 6 is reached to end the application, so it must be set before then.
	 */
	public static GameMIDlet midlet;

	/** 玩家正在操控的角色 */
	public static Hero hero;
	/** 队伍（按队列顺序） */
	public static Hero[] party = new Hero[0];

	/**
	 * Default screen size; it bounds the clip, the full-screen fills and the width of the fade
	 * row.
	 */
	public static short screenWidth = 240;
	public static short screenHeight = 320;
	/** 一个汉字的宽度 */
	public static byte charWidth = 12;
	/** 行距 */
	public static byte lineHeight = 16;
	public static Font font;
	public static int fontHeight;

	/** 全局帧计数 */
	public static int tick;
	/** 进入当前地图后的帧数 */
	public static int frameCount;

	/** 当前屏幕/状态 */
	public static byte gameState = 1;
	/**
	 * Pending state: setScreen writes only this, changeScreen copies it into gameState, and
	 * setState writes both at once.
	 */
	private static byte nextState = 1;
	public static boolean suspended;

	/**
	 * Map index used in the resource names, in every cells key and against column 4 of event
	 * headers and exit rows.
	 */
	public static short currentMap;
	/** 菜单或商店打开 */
	public static boolean menuActive;
	public static boolean showingPicture;
	/** 1 = 请求/进行战斗 */
	public static byte battleState;
	public static byte battleResult = -1;
	public static byte partySize = 1;
	public static byte saveSlot;
	/**
	 * Five slots of two strings: [i][1] follows the slot number and [i][0] is drawn below it and
	 * compared with the empty-slot marker; the length sets the slot cursor's wraparound.
	 */
	public static String[][] saveInfo = new String[5][2];
	public static boolean cloudsEnabled;

	/**
	 * Filled by loadSprites, which runs only once.
	 */
	public static Image markerImage;
	public static Image markerIcon;
	public static Image arrowIcon;
	public static Image continueArrow;
	public static Image statusBar;
	public static Image nightOverlay;
	public static Image[] portraitSheet;
	public static Animation portraitFrames;
	public static Animation effectAnimation;
	public static Image[] effectImages;
	public static Animation warriorAnim, mageAnim, archerAnim;
	public static Image[] warriorFrames, mageFrames, archerFrames;
	public static Animation animSetA, animSetB, animSetC, animSet150;
	public static Image[] imagesSetA, imagesSetB, imagesSetC, imagesSet150;
	public static Animation animBolu, animHama, animKuiyao, animHuohu;
	public static Image[] imagesBolu, imagesHama, imagesKuiyao, imagesHuohu;

	// ---- 按键：0-9 数字键，10 左 11 上 12 右 13 下 14 确定，17 左软键，18 右软键 ----
	/** 按住的键（松开或清除前一直保持） */
	private static int keysDown;
	/** 本帧按下的键 */
	private static int keysPressed;

	// ---- 引擎对象的成员 ----
	/** 当前帧的 Graphics */
	public Graphics graphics;
	public MessagePanel messagePanel;
	/**
	 * Loaded in the constructor; its steps, index and rowLoaded drive runScript.
	 */
	private FrameTable script;
	/**
	 * World pixel point the camera centres on; playFrame resets it to the hero each frame unless
	 * an event is running.
	 */
	public int focusX, focusY;
	/** 0..10，10 为全黑 */
	public int fadeLevel;
	/**
	 * When set, paintCover fills the screen black and the fade level is not drawn.
	 */
	public boolean screenCovered;
	public PathActor[] mapEvents = new PathActor[0];
	/** 地图的出口/标记表 */
	public short[][] eventTable = new short[0][12];
	/** 地图上的角色（GameMap.paint 按 y 从大到小绘制） */
	public BaseActor[] actors = new BaseActor[0];
	/** 主角不能与之重叠的 NPC，共 unitCount 个 */
	public BaseActor[] units = new BaseActor[0];
	/**
	 * Number of NPC records in the current map, equal to units.length.
	 */
	public int unitCount;
	public Hero leader, companionOne, companionTwo;
	public byte[] enemyIds = new byte[0];
	/** 各任务进度，[0] 为主线 */
	public short[] questProgress = new short[40];
	public GameMenu gameMenu;
	public boolean puzzleSolved, puzzleActive;
	public PathFinder pathFinder;
	/** 1 = 状态 9 时读取存档 Game.saveSlot */
	public byte loadRequest;
	/** 主角站立时按下确定：调查/对话请求 */
	public boolean examineRequested;

	/** 音乐已可播放 */
	public boolean ready;
	/** [0] 当前状态 */
	public byte[] modes = new byte[1];
	public boolean musicEnabled = true;
	/** 正在显示的画面，暂停时为 null */
	public Object activeView;

	/** 标题菜单光标 */
	private int titleCursor;
	private static final String[] TITLE_ITEMS = { "\u65B0\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u9000\u51FA\u6E38\u620F" };

	/**
	 * Assigns instance first because setState, changeScreen and findActor dereference it; ready is
	 * set last so it is true only after every resource loaded without throwing.
	 */
	public Game()
	{
		instance = this;
		gameState = nextState = 1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		messagePanel = new MessagePanel();
		pathFinder = new PathFinder();
		BattleCanvas.loadImages();
		loadScript();
		gameMenu = new GameMenu(screenWidth, screenHeight, charWidth, lineHeight);
		gameMenu.loadImages();
		SaveThread.readSaveInfo();
		MusicPlayer.getInstance().loadTracks();
		ready = true;
	}

	// ---------------- 按键 ----------------

	/** 画布收到按下 */
	static void pressKey(int index)
	{
		// Negative indices mean an unmapped key. Only indices below 32 have their own bit, because
		// Java takes int shift counts modulo 32.
		if (index < 0)
			return;
		keysDown |= 1 << index;
		// The pressed bit is cleared at the end of frame; the held bit stays until release or
		// clearKeys.
		keysPressed |= 1 << index;
	}

	/** 画布收到松开 */
	static void releaseKey(int index)
	{
		// Only the held bit is cleared, so a tap shorter than one frame still reads as pressed in
		// that frame.
		if (index >= 0)
			keysDown &= ~(1 << index);
	}

	/** 本帧按下 */
	public static boolean keyPressed(int k)
	{
		return (keysPressed & (1 << k)) != 0;
	}

	/** 按住 */
	public static boolean isKeyDown(int k)
	{
		return (keysDown & (1 << k)) != 0;
	}

	/** 本帧按下确定（5 或 FIRE） */
	public static boolean confirmPressed()
	{
		return keyPressed(5) || keyPressed(14);
	}

	public static boolean anyKeyPressed()
	{
		return keysPressed != 0;
	}

	/** 清除按键，一次按下只生效一次 */
	public static void clearKeys()
	{
		// This also drops held keys, so a key still down reads as not held until it is pressed
		// again.
		keysDown = 0;
		keysPressed = 0;
	}

	// ---------------- 状态 ----------------

	public static void setState(byte state)
	{
		gameState = state;
		nextState = state;
		instance.modes[0] = state;
	}

	public static void setScreen(byte screen)
	{
		nextState = screen;
	}

	public static void changeScreen()
	{
		// Track 0 starts only when switching into 50 from another state with music enabled, so
		// staying on 50 does not restart it.
		if (nextState == 50 && gameState != 50 && instance.musicEnabled)
			MusicPlayer.playTrack(0, -1);
		gameState = nextState;
		instance.modes[0] = nextState;
	}

	public static int getScene()
	{
		return gameState;
	}

	/** 回到标题菜单 */
	public void restart()
	{
		// The switch takes effect only at the next changeScreen call.
		titleCursor = 0;
		setScreen((byte) 50);
	}

	public FrameTable getScript()
	{
		return script;
	}

	/** 按 (stage, spawnCount) 找角色：先找队伍，再找地图上的角色 */
	public static BaseActor findActor(int kind, int id)
	{
		// The party is searched first, so a party member shadows a map actor with the same pair;
		// null map entries are skipped.
		for (int i = 0; i < party.length; i++)
			if (party[i].stage == kind && party[i].spawnCount == id)
				return party[i];
		BaseActor[] list = instance.actors;
		for (int i = 0; i < list.length; i++)
			if (list[i] != null && list[i].stage == kind && list[i].spawnCount == id)
				return list[i];
		return null;
	}

	/** 镜头对准 focusX/focusY */
	public void snapCamera()
	{
		GameMap.getInstance().centerCamera(focusX, focusY);
	}

	/** 镜头以 speed 像素/帧移向 (x, y)，到达时返回 true */
	public boolean panCameraTo(int x, int y, short speed)
	{
		// Each axis moves at most speed: from focusX 100 toward 130 at speed 8 it goes 108, 116,
		// 124, then 130, returning true on the fourth call.
		focusX += Math.max(-speed, Math.min(speed, x - focusX));
		focusY += Math.max(-speed, Math.min(speed, y - focusY));
		snapCamera();
		return focusX == x && focusY == y;
	}

	/** 各地图机关的状态：键为 地图/种类/编号/层 */
	java.util.Hashtable cells = new java.util.Hashtable();

	public int getCell(int kind, int index, int layer)
	{
		// The key includes currentMap, so map 3, kind 5, index 2, layer 0 gives "3/5/2/0" and is
		// kept apart from other maps; a missing key reads 0.
		Object v = cells.get(currentMap + "/" + kind + "/" + index + "/" + layer);
		return v == null ? 0 : ((Integer) v).intValue();
	}

	public void setCell(int kind, int index, int value, int layer)
	{
		cells.put(currentMap + "/" + kind + "/" + index + "/" + layer, new Integer(value));
	}

	/** 创建职业 role（0..2）的队员（填入 leader / companionOne / companionTwo） */
	public void createPartyMember(short role)
	{
		// An existing member for the role is reused; a new one starts on the controlled hero's
		// tile, facing the same way.
		Hero h = role == 0 ? leader : role == 1 ? companionOne : companionTwo;
		if (h == null)
		{
			h = new Hero();
			h.initCharacter(role, hero.tileRow, hero.tileCol, 1, (byte) hero.getDirection());
			if (role == 1)
				companionOne = h;
			else
				companionTwo = h;
		}
		// A member already in the party is not added twice.
		for (int i = 0; i < party.length; i++)
			if (party[i] == h)
				return;
		party = DrawUtil.append(party, (short) party.length, h);
	}

	/** 队员加入或离开后重建队伍：按职业排序，操控的角色仍在队中 */
	public void refreshParty()
	{
		// Stable insertion sort by stage, ascending: stages [2, 0, 1] become [0, 1, 2].
		for (int i = 1; i < party.length; i++)
			for (int j = i; j > 0 && party[j - 1].stage > party[j].stage; j--)
			{
				Hero t = party[j];
				party[j] = party[j - 1];
				party[j - 1] = t;
			}
		boolean found = false;
		for (int i = 0; i < party.length; i++)
			found |= party[i] == hero;
		// If the controlled hero was removed, control returns to leader, which must exist.
		if (!found)
		{
			hero = leader;
			hero.inPlay = hero.partyLeader = true;
		}
	}

	/** 职业 role 的队员离队 */
	public static void removePartyMember(short role)
	{
		// Removed members get inPlay and partyLeader cleared; hero can still point at one until
		// refreshParty runs.
		Hero[] rest = new Hero[0];
		for (int i = 0; i < party.length; i++)
			if (party[i].stage != role)
				rest = DrawUtil.append(rest, (short) rest.length, party[i]);
			else
				party[i].inPlay = party[i].partyLeader = false;
		party = rest;
	}

	// ---------------- 每帧 ----------------

	/** 画布每帧调用：更新并绘制当前屏幕，然后推进计数并清除本帧按键 */
	public void frame(Graphics g)
	{
		graphics = g;
		// The clip is reset every frame because any painter may narrow it.
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (gameState)
		{
		case 1:
			SplashScreen.getInstance().paintSplash(g);
			break;
		case 15:
			SplashScreen.getInstance().paintLogo(g);
			break;
		case 50:
			paintTitle(g);
			break;
		case 51:
			paintSlots(g);
			break;
		case 52:
			SplashScreen.getInstance().paintExit(g);
			break;
		case 53:
			SplashScreen.getInstance().paintExitSelected(g);
			break;
		case 6:
			MusicPlayer.stopAll();
			midlet.notifyDestroyed();
			break;
		case 9:
			// This frame draws nothing; enterMap switches to 7 when it finishes.
			enterMap();
			break;
		case 7:
			playFrame(g);
			break;
		default:
			break;
		}
		tick++;
		frameCount++;
		// Clearing here makes keyPressed true for exactly one frame per press.
		keysPressed = 0;
	}

	// ---------------- 新游戏与地图 ----------------

	/** 第一张地图及主角起点 */
	private static final short FIRST_MAP = 0;
	private static final int START_ROW = 20, START_COL = 10;

	/** 新游戏：建立主角和队伍，进入第一张地图 */
	public void newGame()
	{
		// Sprites load first, then inventory, growth and quest state are reset and cells is
		// replaced so puzzle states from an earlier game are gone; state 9 loads the first map.
		loadSprites();
		Inventory.getInstance().initNewGame();
		BattleCanvas.growthTable = BattleCanvas.baseGrowth();
		questProgress = new short[questProgress.length];
		cells = new java.util.Hashtable();
		leader = new Hero();
		leader.initCharacter((short) 0, START_ROW, START_COL, 1, (byte) 0);
		companionOne = companionTwo = null;
		closeOverlays();
		hero = leader;
		party = new Hero[] { leader };
		currentMap = FIRST_MAP;
		MusicPlayer.stopAll();
		setState((byte) 9);
	}

	/** 新游戏或读档时：关掉菜单、小地图、事件、图片和遮罩 */
	private void closeOverlays()
	{
		menuActive = minimapOpen = eventRunning = screenCovered = showingPicture = false;
		// Dropping the slots stops any command that was still running.
		slots = new ScriptAction[0];
		fadeLevel = 0;
	}

	/** 角色、特效、对话用的图片（只载入一次） */
	static void loadSprites()
	{
		// warriorAnim doubles as the loaded flag, since every field below is set in the same call.
		if (warriorAnim != null)
			return;
		warriorAnim = Animation.load("/hero0.ct");
		warriorFrames = Animation.loadFrames(warriorAnim, "/hero0_0_1.mpng", 0);
		mageAnim = Animation.load("/hero1.ct");
		mageFrames = Animation.loadFrames(mageAnim, "/hero1_0_1.mpng", 0);
		archerAnim = Animation.load("/hero2.ct");
		archerFrames = Animation.loadFrames(archerAnim, "/hero2_0_1.mpng", 0);
		animSetA = Animation.load("/npcA.ct");
		imagesSetA = Animation.loadFrames(animSetA, "/npcA_0_1.mpng", 0);
		animSetB = Animation.load("/npcB.ct");
		imagesSetB = Animation.loadFrames(animSetB, "/npcB_0_1.mpng", 0);
		animSetC = Animation.load("/npcC.ct");
		imagesSetC = Animation.loadFrames(animSetC, "/npcC_0_1.mpng", 0);
		animSet150 = Animation.load("/npc150.ct");
		imagesSet150 = Animation.loadFrames(animSet150, "/npc150_0_1.mpng", 0);
		effectAnimation = Animation.load("/effect.ct");
		effectImages = Animation.loadFrames(effectAnimation, "/effect_0_1.mpng", 0);
		markerImage = ImageLoader.loadImage("/marker_1.mpng");
		markerIcon = ImageLoader.loadImage("/mapmark_1.mpng");
		arrowIcon = ImageLoader.loadImage("/maparrow_1.mpng");
		nightOverlay = ImageLoader.loadImage("/night_1.mpng");
		statusBar = ImageLoader.loadImage("/statusbar_1.mpng");
		continueArrow = ImageLoader.loadImage("/arrow_1.mpng");
		portraitFrames = Animation.load("/portrait.ct");
		portraitSheet = Animation.loadFrames(portraitFrames, "/portrait_0_1.mpng", 0);
		GameMenu.frameBottomImage = ImageLoader.loadImage("/frame_bottom_1.mpng");
		GameMenu.frameTopImage = ImageLoader.loadImage("/frame_top_1.mpng");
		GameMenu.portraitSheet = ImageLoader.loadImage("/faces_1.mpng");
	}

	/** 状态 9：载入地图 currentMap，建立它的角色和机关，然后回到场景（7） */
	private void enterMap()
	{
		GameMap map = GameMap.getInstance();
		// A pending load is read before the map so that currentMap and hero come from the save; if
		// it fails, play returns to the title when no hero exists yet, otherwise to the scene.
		if (loadRequest == 1)
		{
			loadRequest = 0;
			closeOverlays();
			if (!SaveThread.load(saveSlot))
			{
				setState(hero == null ? (byte) 50 : (byte) 7);
				return;
			}
		}
		cloudsEnabled = GameMap.fogEnabled = false;
		map.setStage(currentMap);
		// Every file is named from the map index: map 4 reads /m4.map, /m4.evt and /m4.dat.
		map.loadMapFile("/m" + currentMap + ".map");
		map.buildPathEntries();
		map.buildZoneEntries();
		GameMap.loadEventTable("/m" + currentMap + ".evt");
		map.loadMap();
		map.loadFloorTiles();
		map.loadImages();
		map.loadFogImage();
		map.initClouds();
		map.initSparks();
		loadRecords("/m" + currentMap + ".dat");
		setState((byte) 7);
		map.updateLight();
		hero.syncTile();
		// With -1, checkStep treats the arrival tile as new, so a step event on it fires.
		hero.lastTileCode = -1;
		focusX = hero.pixelX;
		focusY = hero.pixelY;
		snapCamera();
		GameMap.requestRedraw();
		// Trigger 3 matches on the header's map column only; the arguments are not compared.
		startEvent(3, currentMap, 0);
	}

	/** 地图的 NPC（Actor）和机关（PathActor）记录：short n, n x (short len, len x short)，两组 */
	private void loadRecords(String path)
	{
		java.io.DataInputStream in = new java.io.DataInputStream(BattleCanvas.openResource(getClass(), path));
		try
		{
			short[][] npcs = readRows(in);
			short[][] devices = readRows(in);
			in.close();
			// NPCs take the first slots of actors and devices follow; units holds the same NPC
			// objects.
			actors = new BaseActor[npcs.length + devices.length];
			units = new BaseActor[unitCount = npcs.length];
			mapEvents = new PathActor[devices.length];
			for (int i = 0; i < npcs.length; i++)
			{
				Actor a = new Actor();
				a.applyState(npcs[i]);
				actors[i] = units[i] = a;
			}
			for (int i = 0; i < devices.length; i++)
			{
				mapEvents[i] = new PathActor();
				mapEvents[i].applyState(devices[i]);
				actors[npcs.length + i] = mapEvents[i];
			}
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException("cannot read " + path + ": " + e);
		}
	}

	private static short[][] readRows(java.io.DataInputStream in) throws java.io.IOException
	{
		// Format: a short count, then each row as a short length and that many shorts; 0002 0001
		// 0007 0000 reads as {7} and {}.
		short[][] rows = new short[in.readShort()][];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = new short[in.readShort()];
			for (int j = 0; j < rows[i].length; j++)
				rows[i][j] = in.readShort();
		}
		return rows;
	}

	// ---------------- 场景（状态 7） ----------------

	/** 小地图打开 */
	public boolean minimapOpen;

	/** 场景的一帧：主角、机关、行走的 NPC、镜头、地图、出口，然后是遮罩 */
	private void playFrame(Graphics g)
	{
		GameMap map = GameMap.getInstance();
		// Menu states 30 to 36 count as the shop, which draws over a live scene instead of
		// replacing it.
		boolean shopOpen = menuActive && GameMenu.state >= 30 && GameMenu.state <= 36;
		// Battle, puzzle, non-shop menu and minimap each take the whole frame, in that order.
		if (battleState == 1)
		{
			BattleCanvas.getInstance().frame(g);
			return;
		}
		if (puzzleActive)
		{
			MainCanvasView.getInstance().paint(g);
			return;
		}
		if (menuActive && !shopOpen)
		{
			gameMenu.updateMenu();
			gameMenu.paint(g);
			return;
		}
		if (minimapOpen)
		{
			if (keyPressed(18))
				minimapOpen = false;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Pans six pixels per frame with the digit or arrow keys.
			map.moveFocus(isKeyDown(4) || isKeyDown(10) ? -6 : isKeyDown(6) || isKeyDown(12) ? 6 : 0,
					isKeyDown(2) || isKeyDown(11) ? -6 : isKeyDown(8) || isKeyDown(13) ? 6 : 0);
			map.drawMap(g);
			return;
		}
		if (keyPressed(17) && !eventRunning && !shopOpen)
		{
			menuActive = true;
			gameMenu.tabIndex = 0;
			GameMenu.setState((byte) 99);
			return;
		}
		if (keyPressed(0) && !eventRunning && !shopOpen)
		{
			minimapOpen = true;
			// The minimap focus starts at half the hero's pixel coordinates.
			map.focusX = hero.pixelX >> 1;
			map.focusY = hero.pixelY >> 1;
			map.moveFocus(0, 0);
			return;
		}
		if (!eventRunning && !shopOpen)
		{
			// Party updates may set the examine flag; a frame that examines does not also check
			// the step tile.
			examineRequested = false;
			for (int i = 0; i < party.length; i++)
				party[i].update();
			if (examineRequested)
				examine();
			else
				checkStep();
		}
		// 事件运行时，机关由驱动它的命令（12）更新
		for (int i = 0; i < mapEvents.length && !eventRunning; i++)
			mapEvents[i].updateState();
		// Stage 190 and above walk even during events.
		for (int i = 0; i < actors.length; i++)
			if (actors[i] instanceof Actor && actors[i].stage >= 190)
				walk((Actor) actors[i]);
		sortActors();
		// During an event the camera stays where the script left it.
		if (!eventRunning)
		{
			focusX = hero.pixelX;
			focusY = hero.pixelY;
		}
		snapCamera();
		MusicPlayer.playAreaMusic(map.stage);
		map.paint(g);
		for (int i = 0; i < party.length; i++)
			party[i].drawInWorld(g);
		// Runs after the map is painted so commands draw over it; in the shop, skip is true.
		runScript(shopOpen);
		// gameState is checked again because earlier steps of this frame may have left state 7.
		if (gameState == 7 && !eventRunning)
			checkExit();
		// The shop overlay is drawn after the cover so it stays visible through a fade.
		paintCover(g);
		if (shopOpen)
		{
			gameMenu.updateShopMenu();
			gameMenu.paintOverlay(g);
		}
	}

	/** 190 号以上的 NPC 在 boundsRect 的两点之间来回走 */
	private void walk(Actor a)
	{
		if (!a.inPlay)
			return;
		// boundsRect[1] is the target; on arrival the two points swap and the NPC walks back.
		int dx = a.boundsRect[1][0] - a.pixelX;
		int dy = a.boundsRect[1][1] - a.pixelY;
		if (dx == 0 && dy == 0)
		{
			int[] start = a.boundsRect[0];
			a.boundsRect[0] = a.boundsRect[1];
			a.boundsRect[1] = start;
			return;
		}
		// The larger axis picks the direction (1 right, 3 left, 2 down, 0 up); dx 5, dy -5 ties
		// and gives 0.
		byte dir = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
		if (dir != a.direction)
		{
			a.setDirection(dir);
			a.queueMoves();
		}
		// The step never exceeds the remaining distance: speed 4 with dx 10 gives 4, with dx 3
		// gives 3.
		int step = Math.min(BaseActor.speedTable[a.speedLevel][0], Math.max(Math.abs(dx), Math.abs(dy)));
		a.tryMove(a.clearDistance((short) step, dir), dir);
		a.syncTile();
	}

	/** 按 y 从大到小排（GameMap.paint 从数组尾部往前合并） */
	private void sortActors()
	{
		for (int i = 1; i < actors.length; i++)
		{
			BaseActor a = actors[i];
			int j = i - 1;
			// Descending y; equal y keeps the earlier order: ys [10, 30, 20] become [30, 20, 10].
			for (; j >= 0 && actors[j].pixelY < a.pixelY; j--)
				actors[j + 1] = actors[j];
			actors[j + 1] = a;
		}
	}

	/** 主角走到出口（样式 0-3）时换到目的地图：列 7 地图，8 行，9 列，5 朝向 */
	private void checkExit()
	{
		for (int i = 0; i < eventTable.length; i++)
		{
			short[] e = eventTable[i];
			// Styles 0 to 3 are exits; column 4 is the tile row and column 3 the tile column.
			if (e[11] >= 0 && e[11] <= 3 && hero.tileRow == e[4] && hero.tileCol == e[3])
			{
				currentMap = e[7];
				hero.resetMovement();
				hero.setTile(e[8], e[9]);
				hero.setState((byte) 0);
				hero.setDirection((byte) e[5]);
				hero.queueMoves();
				frameCount = 0;
				// Only the first matching exit is taken; the new map loads on the next frame.
				setState((byte) 9);
				return;
			}
		}
	}

	// ---------------- 事件脚本 ----------------

	/** 正在运行的命令槽 */
	private ScriptAction[] slots = new ScriptAction[0];
	/** 有事件在运行时主角不能行走 */
	public boolean eventRunning;

	/** 读入脚本表 /script.dat：文字，然后各行（组以 -100 开头） */
	private void loadScript()
	{
		// A short count, that many UTF strings, then the rows in readRows format.
		java.io.DataInputStream in = new java.io.DataInputStream(BattleCanvas.openResource(getClass(), "/script.dat"));
		try
		{
			script = new FrameTable();
			script.names = new String[in.readShort()];
			for (int i = 0; i < script.names.length; i++)
				script.names[i] = in.readUTF();
			script.steps = readRows(in);
			in.close();
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException("cannot read /script.dat: " + e);
		}
	}

	/**
	 * 开始当前地图上与触发方式相符的事件组，组头为
	 * {-100, 触发, a, b, 地图, 进度下限, 进度上限, 设置进度}；触发 0 调查角色 (a, b)，1 踩到碰撞码 a，3 进入地图
	 */
	public boolean startEvent(int trigger, int a, int b)
	{
		// The first matching header in table order wins: {-100, 0, 7, 2, 3, 0, 5, -1} starts when
		// examining actor (7, 2) on map 3 with progress 0 to 5, and leaves progress unchanged.
		// Trigger 1 ignores b.
		short[][] steps = script.steps;
		for (int i = 0; i < steps.length; i++)
		{
			short[] h = steps[i];
			if (h[0] == -100 && h.length >= 8 && h[1] == trigger && h[4] == currentMap
					&& (trigger == 3 || h[2] == a && (trigger == 1 || h[3] == b))
					&& questProgress[0] >= h[5] && questProgress[0] <= h[6])
			{
				if (h[7] >= 0)
					questProgress[0] = h[7];
				// The event runs from the row after its header; an event already running is
				// replaced.
				script.setIndex((short) (i + 1));
				eventRunning = true;
				return true;
			}
		}
		return false;
	}

	/** 每帧：把当前行装入空闲的命令槽，再执行所有未完成的命令；菜单打开时只绘制 */
	private void runScript(boolean skip)
	{
		if (!eventRunning)
			return;
		short[] row = script.steps[script.index];
		// A slot is busy while it still holds args.
		boolean busy = false;
		for (int i = 0; i < slots.length; i++)
			busy |= slots[i].args != null;
		if (!script.rowLoaded && row[0] != -100)
		{
			ScriptAction slot = null;
			for (int i = 0; i < slots.length && slot == null; i++)
				if (slots[i].args == null)
					slot = slots[i];
			// With no free slot the array grows by one, so concurrent commands each keep a slot.
			if (slot == null)
			{
				ScriptAction[] grown = new ScriptAction[slots.length + 1];
				System.arraycopy(slots, 0, grown, 0, slots.length);
				slot = grown[slots.length] = new ScriptAction();
				slots = grown;
			}
			slot.load(row);
			// Compared by identity: the row counts as loaded only if the slot kept it as args.
			script.rowLoaded = slot.args == row;
			busy = true;
		}
		else if (row[0] == -100 && !busy)
		{
			eventRunning = false;
			return;
		}
		for (int i = 0; i < slots.length; i++)
			if (slots[i].args != null)
				slots[i].execute(skip);
	}

	/** 确定键：调查面前（或脚下）的角色或机关 */
	private void examine()
	{
		int row = hero.tileRow, col = hero.tileCol;
		int dir = hero.getDirection();
		// Direction 0 is up, 1 right, 2 down, 3 left; the first pass checks the tile in front, the
		// second the hero's own tile.
		int frontRow = row + (dir == 0 ? -1 : dir == 2 ? 1 : 0);
		int frontCol = col + (dir == 3 ? -1 : dir == 1 ? 1 : 0);
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < actors.length; i++)
			{
				BaseActor a = actors[i];
				// 隐藏的角色和打开过的宝箱不再调查
				if (!a.inPlay || a instanceof PathActor && a.stage == 5 && a.state != 0)
					continue;
				if (a.tileRow == frontRow && a.tileCol == frontCol && startEvent(0, a.stage, a.spawnCount))
				{
					// 这次按键只用来开始事件
					clearKeys();
					return;
				}
			}
			frontRow = row;
			frontCol = col;
		}
	}

	/** 踩到碰撞码 11 以上的格子时触发一次 */
	private void checkStep()
	{
		int code = 0;
		TileMap[] layers = GameMap.getInstance().layers;
		for (int i = 0; i < layers.length; i++)
			if (layers[i] != null && layers[i].layoutMode == 3)
				code = layers[i].tileIds[hero.tileRow][hero.tileCol];
		// Fires only when the code changes: stepping onto 12 starts trigger 1 with 12, staying
		// there does nothing, and leaving and coming back fires it again.
		if (code != hero.lastTileCode)
		{
			hero.lastTileCode = (short) code;
			if (code >= 11)
				startEvent(1, code, 0);
		}
	}

	/** 淡出（fadeLevel 0..10）和全黑遮罩 */
	private void paintCover(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if (screenCovered)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		else if (fadeLevel > 0)
		{
			int[] row = new int[screenWidth];
			// Alpha is fadeLevel times 25, so level 4 gives 100 of 255 and 10 or more is opaque
			// black.
			int argb = (fadeLevel >= 10 ? 0xFF : fadeLevel * 25) << 24;
			for (int i = 0; i < row.length; i++)
				row[i] = argb;
			// A scan length of 0 repeats the single row on every line of the screen.
			g.drawRGB(row, 0, 0, 0, 0, screenWidth, screenHeight, true);
		}
	}

	/** 继续游戏的存档光标 */
	private int slotCursor;

	/** 状态 51：继续游戏，选择存档（空的不能读），返回键回到标题 */
	private void paintSlots(Graphics g)
	{
		if (keyPressed(2) || keyPressed(11))
			slotCursor = (slotCursor + saveInfo.length - 1) % saveInfo.length;
		else if (keyPressed(8) || keyPressed(13))
			slotCursor = (slotCursor + 1) % saveInfo.length;
		else if (keyPressed(18))
			setState((byte) 50);
		else if ((confirmPressed() || keyPressed(17)) && !saveInfo[slotCursor][0].equals("\u7A7A"))
		{
			saveSlot = (byte) slotCursor;
			// enterMap reads the request on the next frame.
			loadRequest = 1;
			setState((byte) 9);
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		for (int i = 0; i < saveInfo.length; i++)
		{
			g.setColor(i == slotCursor ? 0xFFCC00 : 0xFFFFFF);
			// Each slot takes two lines, 2 * fontHeight + 12 pixels in all.
			g.drawString((i + 1) + ": " + saveInfo[i][1], 20, 40 + i * (2 * fontHeight + 12), Graphics.TOP | Graphics.LEFT);
			g.drawString(saveInfo[i][0], 36, 40 + fontHeight + i * (2 * fontHeight + 12), Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 标题菜单：新游戏、继续游戏、退出游戏 */
	private void paintTitle(Graphics g)
	{
		if (keyPressed(2) || keyPressed(11))
			titleCursor = (titleCursor + TITLE_ITEMS.length - 1) % TITLE_ITEMS.length;
		else if (keyPressed(8) || keyPressed(13))
			titleCursor = (titleCursor + 1) % TITLE_ITEMS.length;
		else if (confirmPressed() || keyPressed(17))
		{
			// Index 0 starts a new game, 1 opens the slots and 2 exits.
			if (titleCursor == 0)
				newGame();
			else if (titleCursor == 1)
			{
				slotCursor = 0;
				setState((byte) 51);
			}
			else if (titleCursor == 2)
			{
				setScreen((byte) 52);
				// changeScreen applies the switch at once; state 52 plays no music.
				changeScreen();
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		for (int i = 0; i < TITLE_ITEMS.length; i++)
		{
			g.setColor(i == titleCursor ? 0xFFCC00 : 0xFFFFFF);
			// Entries are centred at half the screen width, starting at y 180 and fontHeight + 8
			// apart.
			g.drawString(TITLE_ITEMS[i], screenWidth >> 1, 180 + i * (fontHeight + 8), Graphics.TOP | Graphics.HCENTER);
		}
	}
}
