import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen (a plain singleton driven by Game's loop), plus the stat tables, the number
 * fonts and the few helpers the other classes reach through it.
 */
public final class BattleCanvas
{
	private static BattleCanvas instance;

	/** Battle sub-state; 0 = outside battle. Callers test 0, 1, 6, 7, 15, 42, 43, 44 and 62. */
	private static int phase = 0;

	/**
	 * Per-class growth, row = Hero.stage. Columns: 0 class id; 1,2 attack per level, base; 3,4
	 * defence per level, base; 5 evasion; 6 speed; 7,8 max HP per level, base; 9,10 skill pool per
	 * level, base; 11,12 technique pool per level, base; 13,14,15 branch values; 16,17 exp curve
	 * (read from row 0 only).
	 */
	public static short[][] growthTable = {
		{ 0, 3, 12, 2, 6, 5, 10, 14, 70, 2, 10, 1, 6, 5, 15, 5, 20, 10 },
		{ 1, 2, 8, 1, 4, 8, 12, 10, 50, 3, 14, 2, 8, 15, 5, 5, 20, 10 },
		{ 2, 2, 10, 2, 5, 10, 14, 12, 60, 2, 12, 2, 7, 5, 5, 15, 20, 10 } };

	/**
	 * Per-enemy data, row = enemy id - 3 (ids 3..18). Columns: 0 type (10 = status-26 bonus);
	 * 1 level; 2 defence; 3 speed; 4 evasion; 5 attack; 6 exp; 7,8 max HP per level, base; 9,10,11
	 * elements (9 < 0 = random); 12 gold; 13 drop item (-1 none); 14 drop %; 15 target strategy;
	 * 16 roll value; 17 Inventory.statTable row; 18 its multiplier.
	 */
	public static short[][] unitTable = {
		{ 1, 1, 2, 5, 5, 10, 12, 6, 30, 0, 0, 0, 15, -1, 0, 1, 1, 1, 1 },
		{ 1, 2, 3, 6, 5, 12, 16, 7, 36, 20, 0, 0, 18, -1, 0, 2, 1, 1, 1 },
		{ 1, 3, 4, 7, 8, 14, 20, 8, 40, 0, 20, 0, 22, -1, 0, 1, 2, 1, 1 },
		{ 1, 4, 5, 6, 6, 16, 26, 9, 46, 0, 0, 20, 28, -1, 0, 4, 1, 1, 1 },
		{ 1, 5, 6, 8, 10, 18, 32, 10, 52, -1, 0, 0, 34, -1, 0, 7, 2, 1, 1 },
		{ 1, 6, 7, 8, 10, 20, 38, 11, 58, 0, 20, 0, 40, -1, 0, 1, 1, 1, 1 },
		{ 1, 7, 8, 9, 10, 22, 44, 12, 64, 0, 0, 20, 46, -1, 0, 1, 1, 1, 1 },
		{ 1, 8, 9, 9, 12, 24, 50, 13, 70, 20, 0, 0, 52, -1, 0, 1, 1, 1, 1 },
		{ 1, 9, 10, 10, 12, 26, 56, 14, 76, 0, 20, 0, 58, -1, 0, 1, 2, 1, 1 },
		{ 10, 10, 12, 10, 12, 30, 120, 20, 150, 0, 30, 0, 120, -1, 0, 3, 2, 6, 2 },
		{ 10, 12, 14, 11, 14, 34, 160, 24, 200, 0, 0, 30, 160, -1, 0, 5, 2, 12, 2 },
		{ 1, 10, 11, 10, 12, 28, 62, 15, 82, 0, 0, 20, 64, -1, 0, 2, 1, 1, 1 },
		{ 1, 11, 12, 11, 12, 30, 68, 16, 88, 20, 0, 0, 70, -1, 0, 4, 1, 1, 1 },
		{ 1, 12, 13, 11, 14, 32, 74, 17, 94, 0, 20, 0, 76, -1, 0, 6, 2, 1, 1 },
		{ 10, 14, 15, 12, 14, 36, 200, 26, 240, -1, 0, 0, 200, -1, 0, 7, 2, 2, 2 },
		{ 1, 13, 14, 12, 14, 34, 80, 18, 100, 0, 0, 20, 82, -1, 0, 1, 1, 1, 1 } };

	/** The enemies of the current battle. */
	public static MovingSprite[] units = new MovingSprite[0];
	/** The status id just applied; addItemSlot / collectItem file it and collectItem clears it. */
	public static int lastItemKey = -1;
	/** Selected row of the acting hero's skill list (hitBoxes). */
	public static int skillCursor = 0;
	/** Selected row of the acting hero's technique list (hitBoxesPrev). */
	public static int cursorDirection = 0;
	/** Message set by Hero.tryPromote, shown by the battle. */
	public static String statusText = "";
	/** When set, hero numbers use the glow font instead of the halo font. */
	public static boolean boostActive = false;
	/** Kind of the current action; 1 picks the modeDigitFont pair for enemy numbers. */
	public static int actionType2 = 0;

	/** Ground shadow under every unit, field and battle. */
	public static Image shadowImage;
	/** Active-hero ring: 3 frames of 39x19. */
	public static Image statusSheet;
	/** Status icons: one row of 17 equal cells. */
	public static Image barFrames;
	/** Small menu digits: digit d at x = 5*d, 5x7. */
	public static Image arrowImage2;
	// Number fonts: one row of 11 glyphs (0-9, then the sign). The first of each pair is used
	// while the pop-up counter is 7..10, the second while it is 1..6.
	public static Image digitFont, digitFontBold;
	public static Image altDigitFont;
	public static Image modeDigitFont, modeDigitFontBold;
	public static Image backgroundImage, auraSheetAlt;
	public static Image auraSheetWide, auraSheetSmall;
	public static Image haloSheetWide, haloSheet;
	public static Image panelImage, logoImage;
	public static Image titleImage, glowSheet;

	/** Half sizes of the growing popup and its growth factor (see drawPopup). */
	private int popupHalfW = 0;
	private int popupHalfH = 0;
	private int popupScale = 1;

	private BattleCanvas()
	{
	}

	public static BattleCanvas getInstance()
	{
		if (instance == null)
		{
			instance = new BattleCanvas();
		}
		return instance;
	}

	public static int getPhase()
	{
		return phase;
	}

	/** Loads the shared images; called once at game start (the field uses several of them). */
	public static void loadImages()
	{
		shadowImage = ImageLoader.loadImage("/shadow_1.mpng");
		statusSheet = ImageLoader.loadImage("/status_ring_1.mpng");
		barFrames = ImageLoader.loadImage("/status_icons_1.mpng");
		arrowImage2 = ImageLoader.loadImage("/num_small_1.mpng");
		digitFont = ImageLoader.loadImage("/num_enemy_1.mpng");
		digitFontBold = ImageLoader.loadImage("/num_enemy_s_1.mpng");
		altDigitFont = ImageLoader.loadImage("/num_enemy_alt_1.mpng");
		modeDigitFont = ImageLoader.loadImage("/num_enemy_mode_1.mpng");
		modeDigitFontBold = ImageLoader.loadImage("/num_enemy_mode_s_1.mpng");
		backgroundImage = ImageLoader.loadImage("/num_crit_1.mpng");
		auraSheetAlt = ImageLoader.loadImage("/num_crit_s_1.mpng");
		auraSheetWide = ImageLoader.loadImage("/num_hero_1.mpng");
		auraSheetSmall = ImageLoader.loadImage("/num_hero_s_1.mpng");
		haloSheetWide = ImageLoader.loadImage("/num_heal_1.mpng");
		haloSheet = ImageLoader.loadImage("/num_heal_s_1.mpng");
		panelImage = ImageLoader.loadImage("/num_hit_1.mpng");
		logoImage = ImageLoader.loadImage("/num_hit_s_1.mpng");
		titleImage = ImageLoader.loadImage("/num_glow_1.mpng");
		glowSheet = ImageLoader.loadImage("/num_glow_s_1.mpng");
	}

	public static long nowMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * A resource stream. Callers pass system classes (Object, String); a desktop JVM looks only on
	 * the system class path for those, so the MIDlet's own loader is tried when that finds nothing.
	 */
	public static InputStream openResource(Class c, String path)
	{
		InputStream in = c.getResourceAsStream(path);
		if (in == null)
		{
			in = BattleCanvas.class.getResourceAsStream(path);
		}
		return in;
	}

	/**
	 * Draws the w x h cell at (srcX, srcY) of img with its top-left at (destX, destY). The clip is
	 * left set to that cell; callers reset it before drawing anything larger.
	 */
	public static void drawRegion(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int w, int h)
	{
		g.setClip(destX, destY, w, h);
		g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Grows a framed popup from the centre of (x, y, w, h), tripling its growth factor each frame,
	 * and returns true once it is full size, so the caller draws its text only then.
	 */
	public boolean drawPopup(Graphics g, int x, int y, int w, int h, boolean withImages)
	{
		if (popupHalfW < w / 2)
		{
			popupHalfW = Math.min(w * popupScale / 40, w / 2);
		}
		if (popupHalfH < h / 2)
		{
			popupHalfH = Math.min(h * popupScale / 40, h / 2);
		}
		boolean full = popupHalfW >= w / 2 && popupHalfH >= h / 2;
		if (!full)
		{
			popupScale *= 3;
		}
		MessagePanel.drawFrame(g, x + w / 2 - popupHalfW, y + h / 2 - popupHalfH, popupHalfW << 1, popupHalfH << 1, withImages);
		return full;
	}

	/** Restarts the popup growth, so the next drawPopup animates from nothing. */
	public void resetState()
	{
		popupHalfW = 0;
		popupHalfH = 0;
		popupScale = 1;
	}

	// ---- Guards: each tests the state in which the guarded work must not run. ----

	/** True while the game is paused (hidden or interrupted): heroes neither animate, take damage nor get stat extras. */
	public static boolean isInactive()
	{
		return Game.suspended;
	}

	/** True while a save record is being written: party stats, rewards and positions stay frozen for the snapshot. */
	public static boolean isFrozen()
	{
		return isSaving();
	}

	/** True until a map is loaded (no tileset stage or no layers): tiles can be neither read, loaded nor changed. */
	public static boolean shouldSkip()
	{
		GameMap map = GameMap.getInstance();
		return map.stage < 0 || map.layers == null;
	}

	/** True with no map loaded, or once its zone grid (file layer 3) has been turned into entries and dropped. */
	public static boolean shouldSkipZones()
	{
		GameMap map = GameMap.getInstance();
		return map.layers == null || map.layers.length > 3 && map.layers[3] == null;
	}

	/** True while the menu's save thread runs (state 14): the menu and shop take no input then. */
	public static boolean isInputBlocked()
	{
		return isSaving();
	}

	/** True while a full-screen story picture (script mode 22) covers the screen: no menu header or shop total. */
	public static boolean isDrawBlocked()
	{
		return Game.showingPicture;
	}

	/** True while a battle is requested or running: no script command is loaded and the puzzle mode is not changed under it. */
	public static boolean isBusy()
	{
		return Game.battleState != 0;
	}

	/** True when no status key is waiting in lastItemKey, so there is nothing to file. */
	public static boolean isPickupBlocked()
	{
		return lastItemKey < 0;
	}

	/** Whether the menu object's save thread (GameMenu:992) is still writing. */
	private static boolean isSaving()
	{
		GameMenu menu = Game.instance == null ? null : Game.instance.shop;
		return menu != null && menu.saveThread != null && menu.saveThread.isAlive();
	}

	/** One battle frame while Game.battleState == 1: input, turns and drawing. */
	public void frame(Graphics g)
	{
	}
}
