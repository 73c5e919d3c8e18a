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
	public static GameMIDlet midlet;

	/** 玩家正在操控的角色 */
	public static Hero hero;
	/** 队伍（按队列顺序） */
	public static Hero[] party = new Hero[0];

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
	private static byte nextState = 1;
	public static boolean suspended;

	public static short currentMap;
	/** 菜单或商店打开 */
	public static boolean menuActive;
	public static boolean showingPicture;
	/** 1 = 请求/进行战斗 */
	public static byte battleState;
	public static byte battleResult = -1;
	public static byte partySize = 1;
	public static byte saveSlot;
	public static String[][] saveInfo = new String[5][2];
	public static boolean cloudsEnabled;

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
	private FrameTable script;
	public int focusX, focusY;
	/** 0..10，10 为全黑 */
	public int fadeLevel;
	public boolean screenCovered;
	public PathActor[] mapEvents = new PathActor[0];
	/** 地图的出口/标记表 */
	public short[][] eventTable = new short[0][12];
	/** 地图上的角色（GameMap.paint 按 y 从大到小绘制） */
	public Actor2[] actors = new Actor2[0];
	public Hero leader, companionOne, companionTwo;
	public byte[] enemyIds = new byte[0];
	/** 各任务进度，[0] 为主线 */
	public short[] questProgress = new short[40];
	public GameMenu shop;
	public boolean puzzleSolved, puzzleActive;
	public PathFinder pathFinder;
	/** 1 = 状态 9 时读取存档 Game.saveSlot */
	public byte loadRequest;
	/** 主角站立时按下确定：调查/对话请求 */
	public boolean redrawNeeded;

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

	public Game()
	{
		instance = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		messagePanel = new MessagePanel();
		pathFinder = new PathFinder();
		BattleCanvas.loadImages();
		for (int i = 0; i < saveInfo.length; i++)
		{
			saveInfo[i][0] = "\u7A7A";
			saveInfo[i][1] = "";
		}
		MusicPlayer.getInstance().loadTracks();
		ready = true;
	}

	// ---------------- 按键 ----------------

	/** 画布收到按下 */
	static void pressKey(int index)
	{
		if (index < 0)
			return;
		keysDown |= 1 << index;
		keysPressed |= 1 << index;
	}

	/** 画布收到松开 */
	static void releaseKey(int index)
	{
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
		titleCursor = 0;
		setScreen((byte) 50);
	}

	public FrameTable getScript()
	{
		return script;
	}

	/** 按 (stage, spawnCount) 找角色：先找队伍，再找地图上的角色 */
	public static Actor2 findActor(int kind, int id)
	{
		for (int i = 0; i < party.length; i++)
			if (party[i].stage == kind && party[i].spawnCount == id)
				return party[i];
		Actor2[] list = instance.actors;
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
		focusX += Math.max(-speed, Math.min(speed, x - focusX));
		focusY += Math.max(-speed, Math.min(speed, y - focusY));
		snapCamera();
		return focusX == x && focusY == y;
	}

	/** 各地图机关的状态：键为 地图/种类/编号/层 */
	private java.util.Hashtable cells = new java.util.Hashtable();

	public int getCell(int kind, int index, int layer)
	{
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
	}

	/** 队员加入或离开后重建队伍 */
	public void refreshParty()
	{
	}

	/** 职业 role 的队员离队 */
	public static void removePartyMember(short role)
	{
	}

	// ---------------- 每帧 ----------------

	/** 画布每帧调用：更新并绘制当前屏幕，然后推进计数并清除本帧按键 */
	public void frame(Graphics g)
	{
		graphics = g;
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
		default:
			break;
		}
		tick++;
		frameCount++;
		keysPressed = 0;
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
			if (titleCursor == 2)
			{
				setScreen((byte) 52);
				changeScreen();
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		for (int i = 0; i < TITLE_ITEMS.length; i++)
		{
			g.setColor(i == titleCursor ? 0xFFCC00 : 0xFFFFFF);
			g.drawString(TITLE_ITEMS[i], screenWidth >> 1, 180 + i * (fontHeight + 8), Graphics.TOP | Graphics.HCENTER);
		}
	}
}
