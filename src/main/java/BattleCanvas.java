import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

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
	 * (read from row 0 only). A new game starts from it; stat items raise growthTable, its copy.
	 */
	private static final short[][] BASE_GROWTH = {
		{ 0, 3, 12, 2, 6, 5, 10, 14, 70, 2, 10, 1, 6, 5, 15, 5, 20, 10 },
		{ 1, 2, 8, 1, 4, 8, 12, 10, 50, 3, 14, 2, 8, 15, 5, 5, 20, 10 },
		{ 2, 2, 10, 2, 5, 10, 14, 12, 60, 2, 12, 2, 7, 5, 5, 15, 20, 10 } };
	public static short[][] growthTable = baseGrowth();

	/** A fresh copy of the base growth. */
	static short[][] baseGrowth()
	{
		short[][] table = new short[BASE_GROWTH.length][];
		for (int r = 0; r < table.length; r++)
			table[r] = (short[]) BASE_GROWTH[r].clone();
		return table;
	}

	/**
	 * Per-enemy data, row = enemy id - 3 (one row for each id the world uses: 3). Columns: 0 type
	 * (10 = status-26 bonus); 1 level; 2 defence; 3 speed (unused); 4 evasion %; 5 attack; 6 exp;
	 * 7,8 max HP per level, base; 9,10,11 elements (9 < 0 = random); 12 money; 13 dropped item
	 * (-1 none); 14 drop %; 15 pickTarget strategy; 16 roll value; 17 Inventory.effectTable row;
	 * 18 its multiplier.
	 */
	public static short[][] unitTable = {
		{ 1, 1, 2, 5, 5, 14, 40, 6, 60, 0, 0, 0, 30, 6201, 30, 1, 1, 1, 1 } };
	/** Enemy names, parallel to unitTable. */
	private static final String[] ENEMY_NAMES = { "蛤蟆精" };

	/** The enemies of the current battle. */
	public static MovingSprite[] units = new MovingSprite[0];
	/** The status id just applied; addItemSlot / collectItem file it and collectItem clears it. */
	public static int lastItemKey = -1;
	/** Selected row of the acting hero's skill list (skillList). */
	public static int skillCursor = 0;
	/** Selected row of the acting hero's technique list (spellList). */
	public static int spellCursor = 0;
	/** Message set by Hero.tryPromote, shown by the battle. */
	public static String statusText = "";
	/** When set, hero numbers use the glow font instead of the halo font. */
	public static boolean boostActive = false;
	/** Kind of the current action; 1 picks the modeDigitFont pair for enemy numbers. */
	public static int actionType = 0;

	/** Ground shadow under every unit, field and battle. */
	public static Image shadowImage;
	/** Active-hero ring: 3 frames of 39x19. */
	public static Image heroRing;
	/** Status icons: one row of 17 equal cells. */
	public static Image statusIcons;
	/** Small menu digits: digit d at x = 5*d, 5x7. */
	public static Image smallDigitImage;
	// Number fonts: one row of 11 glyphs (0-9, then the sign). The first of each pair is used
	// while the pop-up counter is 7..10, the second while it is 1..6.
	public static Image digitFont, digitFontBold;
	public static Image altDigitFont;
	public static Image modeDigitFont, modeDigitFontBold;
	public static Image critDigitFont, critDigitFontBold;
	public static Image heroDigitFont, heroDigitFontBold;
	public static Image healDigitFont, healDigitFontBold;
	public static Image hitDigitFont, hitDigitFontBold;
	public static Image glowDigitFont, glowDigitFontBold;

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
		heroRing = ImageLoader.loadImage("/status_ring_1.mpng");
		statusIcons = ImageLoader.loadImage("/status_icons_1.mpng");
		smallDigitImage = ImageLoader.loadImage("/num_small_1.mpng");
		digitFont = ImageLoader.loadImage("/num_enemy_1.mpng");
		digitFontBold = ImageLoader.loadImage("/num_enemy_s_1.mpng");
		altDigitFont = ImageLoader.loadImage("/num_enemy_alt_1.mpng");
		modeDigitFont = ImageLoader.loadImage("/num_enemy_mode_1.mpng");
		modeDigitFontBold = ImageLoader.loadImage("/num_enemy_mode_s_1.mpng");
		critDigitFont = ImageLoader.loadImage("/num_crit_1.mpng");
		critDigitFontBold = ImageLoader.loadImage("/num_crit_s_1.mpng");
		heroDigitFont = ImageLoader.loadImage("/num_hero_1.mpng");
		heroDigitFontBold = ImageLoader.loadImage("/num_hero_s_1.mpng");
		healDigitFont = ImageLoader.loadImage("/num_heal_1.mpng");
		healDigitFontBold = ImageLoader.loadImage("/num_heal_s_1.mpng");
		hitDigitFont = ImageLoader.loadImage("/num_hit_1.mpng");
		hitDigitFontBold = ImageLoader.loadImage("/num_hit_s_1.mpng");
		glowDigitFont = ImageLoader.loadImage("/num_glow_1.mpng");
		glowDigitFontBold = ImageLoader.loadImage("/num_glow_s_1.mpng");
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
			// The half size is w * scale / 40, and scale triples every frame until the popup is
			// full. Example with w = 200: 5, 15, 45, then 100 (capped at w / 2), so it is full on
			// the fourth frame. With w or h below 2 that side counts as full at once.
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
		// The frame is twice the half size, so an odd w or h is drawn one pixel narrower, centred
		// on (x + w / 2, y + h / 2).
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
		// With four or more layers, a null layer 3 means the zone grid has already been turned
		// into entries.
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
		GameMenu menu = Game.instance == null ? null : Game.instance.gameMenu;
		// Null checks cover calls made before the game or its menu exists.
		return menu != null && menu.saveThread != null && menu.saveThread.isAlive();
	}

	// ---- The battle: Game.playFrame calls frame(g) every frame while Game.battleState == 1. ----
	//
	// Phases: 0 no battle; 1 intro; 2 command menu; 3 skill, spell or item list; 4 enemy target;
	// 5 ally target; then each hero's action in the phase whose number fonts it needs (6 blows
	// and spells on enemies, 15 attack items, 42 healing one ally, 43 healing the party, 44 the
	// spell pool restored, 62 recovery items); 7 the enemies act; 9 victory; 10 game over.

	private static final int COMMAND = 2, LIST = 3, TARGET_ENEMY = 4, TARGET_HERO = 5, VICTORY = 9, DEFEAT = 10;
	/** Commands, in menu order. */
	private static final int ATTACK = 0, SKILL = 1, SPELL = 2, ITEM = 3, DEFEND = 4;
	private static final String[] COMMANDS = { "攻击", "技能", "仙术", "物品", "防御" };
	/** Hero names by class (Hero.stage). */
	private static final String[] HERO_NAMES = { "皇甫麟", "温雅", "柳菲烟" };
	/** Frame of an action at which it lands, and the frame at which the next actor starts. */
	private static final int IMPACT = 12, ACTION_END = 36;
	/** Status rounds of a buff or debuff spell. */
	private static final int SPELL_ROUNDS = 3;
	/** Skill 护身 guards its user instead of striking. */
	private static final int GUARD_SKILL = 2121;
	/** Top of the heroes' panel (Hero.drawItemSlots draws its icons at 246). */
	private static final int HUD_Y = 244;

	/** The fighting heroes (Game.party while the battle runs) and the party they stand in for. */
	private Hero[] heroes = new Hero[0];
	private Hero[] fieldParty = new Hero[0];
	/** Per hero: command, index (skillList or spellList row, itemData row), target (-1 all or self). */
	private int[][] actions = new int[0][3];
	/** Heroes that defend this round. */
	private boolean[] guarding = new boolean[0];
	/** The hero choosing or acting, or the enemy acting. */
	private int actor;
	private int menuCursor;
	/** SKILL, SPELL or ITEM while that list is (or was, before the target) open; -1 otherwise. */
	private int listMode = -1;
	private int itemCursor;
	/** itemData rows of the bag's battle items. */
	private int[] itemRows = new int[0];
	private int targetIndex;
	/** Frames spent in the current phase (1 on its first frame). */
	private int timer;
	private String message = "";
	/** A refused list row's reason, shown instead of the row's description until the cursor moves. */
	private String refusal;
	/** Victory lines: money, items, experience, levels and skills. */
	private String[] report = new String[0];
	/** Enemy animations loaded so far, by enemy id: { Animation, Image[] }. */
	private static Hashtable enemyArt = new Hashtable();

	/** One battle frame while Game.battleState == 1: input, turns and drawing. */
	public void frame(Graphics g)
	{
		if (phase == 0)
		{
			begin();
		}
		if (update())
		{
			draw(g);
		}
	}

	private void setPhase(int p)
	{
		phase = p;
		timer = 0;
	}

	/** Sets up the fighting heroes and the enemies of Game.instance.enemyIds. */
	private void begin()
	{
		fieldParty = Game.party;
		int n = Game.partySize > 0 && Game.partySize < fieldParty.length ? Game.partySize : fieldParty.length;
		heroes = new Hero[n];
		// partySize only trims the party when it is between 1 and length - 1. Otherwise every
		// member fights.
		System.arraycopy(fieldParty, 0, heroes, 0, n);
		// Enemy targeting (MovingSprite.pickTarget) looks at Game.party.
		Game.party = heroes;
		actions = new int[n][3];
		guarding = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			Hero h = heroes[i];
			h.reset();
			h.popupTicks = 0;
			h.setPosition(h.stage == 1 ? 125 : h.stage == 2 ? 55 : 90, 70, 20);
			if (h.hitPoints <= 0)
			{
				h.setState((byte) 13);
			}
		}
		byte[] ids = Game.instance.enemyIds;
		int m = 0;
		for (int i = 0; i < ids.length; i++)
		{
			// Ids below 3 or past unitTable are skipped. This count and the fill loop below must
			// use the same test, or units gets null slots or overflows.
			if (ids[i] >= 3 && ids[i] - 3 < unitTable.length)
			{
				m++;
			}
		}
		units = new MovingSprite[m];
		m = 0;
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] >= 3 && ids[i] - 3 < unitTable.length)
			{
				// Spreads the m enemies 50 degrees apart, centred on 270. Example with three
				// enemies: 220, 270 and 320. A single enemy stands at 270.
				units[m] = spawn(ids[i], 270 + (2 * m - (units.length - 1)) * 25);
				m++;
			}
		}
		message = (units.length > 0 ? enemyName(units[0]) : "") + (units.length > 1 ? "等" : "") + "出现了！";
		skillCursor = spellCursor = 0;
		lastItemKey = -1;
		menuCursor = 0;
		listMode = -1;
		setPhase(1);
	}

	/** An enemy of the given id, standing at angle on the ring (angles 180..360 face the heroes). */
	private static MovingSprite spawn(int id, int angle)
	{
		Object[] art = (Object[]) enemyArt.get(new Integer(id));
		if (art == null)
		{
			Animation a = Animation.load("/enemy" + id + ".ct");
			art = new Object[] { a, Animation.loadFrames(a, "/enemy" + id + "_0_1.mpng", 0) };
			enemyArt.put(new Integer(id), art);
		}
		MovingSprite e = new MovingSprite();
		e.stage = (short) id;
		e.animation = (Animation) art[0];
		e.frames = (Image[]) art[1];
		e.setupTransitions();
		e.lastTileCode = e.level = unitTable[id - 3][1];
		e.hitPoints = (short) e.getMaxHp();
		e.inPlay = true;
		e.onField = true;
		e.setOrbit(angle, 80, 80);
		e.setState((byte) 4);
		return e;
	}

	/** Runs one frame of the battle; false once it has ended (nothing more to draw). */
	private boolean update()
	{
		timer++;
		for (int i = 0; i < heroes.length; i++)
		{
			heroes[i].tickHurt();
		}
		for (int i = 0; i < units.length; i++)
		{
			MovingSprite e = units[i];
			if (e.effectLevel > 0)
			{
				e.effectLevel--;
			}
			// Once the animation wraps, a hurt enemy (7) goes back to idle (4). A downed one (13)
			// leaves the field, which hides its label.
			if (e.sequenceWrapped && e.getState() == 7)
			{
				e.setState((byte) 4);
			}
			else if (e.sequenceWrapped && e.getState() == 13)
			{
				e.onField = false;
			}
		}
		switch (phase)
		{
		case 1:
			// The intro ends after 30 frames, or on confirm from frame 6 on, so a key still held
			// from the field does not skip it.
			if (timer >= 30 || timer > 5 && confirm())
			{
				actor = -1;
				nextChooser();
			}
			break;
		case COMMAND:
			commandInput();
			break;
		case LIST:
			listInput();
			break;
		case TARGET_ENEMY:
		case TARGET_HERO:
			targetInput();
			break;
		case 6:
		case 15:
		case 42:
		case 43:
		case 44:
		case 62:
			// setPhase sets timer to 0 and update increments it before this switch, so the first
			// frame of an action sees 1. The action therefore lands exactly once, on frame 12, and
			// the next actor starts on frame 36.
			if (timer == IMPACT)
			{
				applyHeroAction(heroes[actor], actions[actor]);
			}
			if (timer >= ACTION_END)
			{
				if (heroes[actor].hitPoints > 0)
				{
					heroes[actor].setState((byte) 4);
				}
				clearFlags();
				// Victory is checked after every hero action, so enemies never act once the last
				// one falls.
				if (allDown(false))
				{
					victory();
				}
				else
				{
					nextHeroAction();
				}
			}
			break;
		case 7:
			enemyStep();
			break;
		case VICTORY:
			if (timer > 20 && confirm() || timer > 300)
			{
				end();
				return false;
			}
			break;
		case DEFEAT:
			if (timer > 30 && (confirm() || Game.keyPressed(18)) || timer > 180)
			{
				end();
				Game.instance.restart();
				Game.changeScreen();
				return false;
			}
			break;
		}
		return true;
	}

	// ---- Choosing ----

	private static boolean up()
	{
		return Game.keyPressed(11) || Game.keyPressed(2);
	}

	private static boolean down()
	{
		return Game.keyPressed(13) || Game.keyPressed(8);
	}

	private static boolean left()
	{
		return Game.keyPressed(10) || Game.keyPressed(4);
	}

	private static boolean right()
	{
		return Game.keyPressed(12) || Game.keyPressed(6);
	}

	private static boolean confirm()
	{
		return Game.confirmPressed() || Game.keyPressed(17);
	}

	/** The next living hero after actor chooses; when none is left, the heroes act. */
	private void nextChooser()
	{
		while (++actor < heroes.length)
		{
			if (heroes[actor].hitPoints > 0)
			{
				heroes[actor].setVisible(true);
				menuCursor = 0;
				listMode = -1;
				message = heroName(heroes[actor]) + "的行动";
				setPhase(COMMAND);
				return;
			}
		}
		actor = -1;
		nextHeroAction();
	}

	private void commandInput()
	{
		if (up())
		{
			// Adding length - 1 steps back without a negative modulo.
			menuCursor = (menuCursor + COMMANDS.length - 1) % COMMANDS.length;
		}
		else if (down())
		{
			menuCursor = (menuCursor + 1) % COMMANDS.length;
		}
		else if (Game.keyPressed(18))
		{
			// back to the previous living hero's choice
			for (int i = actor - 1; i >= 0; i--)
			{
				if (heroes[i].hitPoints > 0)
				{
					heroes[actor].setVisible(false);
					// One before i, because nextChooser pre-increments actor and so reopens hero
					// i's choice. That hero's recorded action is overwritten once it chooses
					// again.
					actor = i - 1;
					nextChooser();
					return;
				}
			}
		}
		else if (confirm())
		{
			switch (menuCursor)
			{
			case ATTACK:
				chooseTarget(ATTACK, 0, false);
				break;
			case SKILL:
				skillCursor = 0;
				listMode = SKILL;
				setPhase(LIST);
				break;
			case SPELL:
				spellCursor = 0;
				listMode = SPELL;
				setPhase(LIST);
				break;
			case ITEM:
				collectItems();
				if (itemRows.length == 0)
				{
					message = "没有可用的物品";
					break;
				}
				itemCursor = 0;
				listMode = ITEM;
				setPhase(LIST);
				break;
			default:
				choose(DEFEND, 0, -1);
			}
		}
	}

	/** The bag's battle items: recovery (effects 1, 2, 33) and attack items (10, 11). */
	private void collectItems()
	{
		Inventory inv = Inventory.getInstance();
		short[][][] lists = { inv.recoveryItems, inv.attackItems };
		int[] rows = new int[0];
		for (int l = 0; l < lists.length; l++)
		{
			for (int i = 0; i < lists[l].length && lists[l][i][0] != -1; i++)
			{
				int effect = inv.itemData[lists[l][i][0]][2];
				if (effect == 1 || effect == 2 || effect == 33 || effect == 10 || effect == 11)
				{
					int[] grown = new int[rows.length + 1];
					System.arraycopy(rows, 0, grown, 0, rows.length);
					grown[rows.length] = lists[l][i][0];
					rows = grown;
				}
			}
		}
		itemRows = rows;
	}

	private int listSize()
	{
		Hero h = heroes[actor];
		return listMode == SKILL ? h.skillList.length : listMode == SPELL ? h.spellList.length : itemRows.length;
	}

	private int listCursor()
	{
		return listMode == SKILL ? skillCursor : listMode == SPELL ? spellCursor : itemCursor;
	}

	private void listInput()
	{
		Hero h = heroes[actor];
		int n = listSize();
		int c = listCursor();
		if (up() || down())
		{
			c = (c + (up() ? n - 1 : 1)) % n;
			refusal = null;
			if (listMode == SKILL)
			{
				skillCursor = c;
			}
			else if (listMode == SPELL)
			{
				spellCursor = c;
			}
			else
			{
				itemCursor = c;
			}
		}
		else if (Game.keyPressed(18))
		{
			skillCursor = spellCursor = 0;
			listMode = -1;
			refusal = null;
			setPhase(COMMAND);
		}
		else if (confirm())
		{
			if (listMode == SKILL)
			{
				if (!h.canAffordSkill())
				{
					refusal = "气力不足";
				}
				else
				{
					chooseTarget(SKILL, c, Inventory.skillDefs[h.skillList[c][0]][0] == GUARD_SKILL);
				}
			}
			else if (listMode == SPELL)
			{
				int kind = spellKind(h.spellList[c][0]);
				if (!h.canConsumeMp())
				{
					refusal = "法力不足";
				}
				else if (kind == 0 || kind == 2)
				{
					chooseTarget(SPELL, c, kind == 2);
				}
				else
				{
					choose(SPELL, c, -1);
				}
			}
			else
			{
				short[] d = Inventory.getInstance().itemData[itemRows[c]];
				// Effect 11 and items 6301 and 6302 take no target: -1 means all.
				if (d[2] == 11 || d[0] == 6301 || d[0] == 6302)
				{
					choose(ITEM, itemRows[c], -1);
				}
				else
				{
					// Effect 10 aims at one enemy. Every other item aims at one ally.
					chooseTarget(ITEM, itemRows[c], d[2] != 10);
				}
			}
		}
	}

	/** Target of a spell row, from its id 3ETV: 0 one enemy, 1 all enemies, 2 one ally, 3 the party, 4 self. */
	private static int spellKind(int row)
	{
		// The tens digit of the spell id is its kind and the hundreds digit its element. Example
		// with id 3125: kind 2 (one ally), element 1 (fire).
		return Inventory.spellDefs[row][0] / 10 % 10;
	}

	/** Element of a spell row: 0 thunder, 1 fire, 2 ice. */
	private static int spellElement(int row)
	{
		return Inventory.spellDefs[row][0] / 100 % 10;
	}

	/**
	 * Opens the target choice for a command (ally: a living hero; else a standing enemy). The
	 * self-guarding skill has no choice: it is chosen at once.
	 */
	private void chooseTarget(int command, int index, boolean ally)
	{
		if (command == SKILL && ally)
		{
			choose(SKILL, index, actor);
			return;
		}
		actions[actor][0] = command;
		actions[actor][1] = index;
		// An ally choice starts on the actor itself. An enemy choice steps forward from the last
		// index, which wraps to the first standing enemy.
		targetIndex = ally ? actor : nextLiving(units.length - 1, 1, false);
		setPhase(ally ? TARGET_HERO : TARGET_ENEMY);
		mark();
	}

	/** Index of the next living hero (or standing enemy) after from in steps of dir, wrapping. */
	private int nextLiving(int from, int dir, boolean ally)
	{
		int n = ally ? heroes.length : units.length;
		for (int k = 1; k <= n; k++)
		{
			// The double modulo keeps a negative step in range. Example with n = 3, from = 0 and
			// dir = -1: (-1 % 3 + 3) % 3 = 2. When nothing in the row is alive, from comes back
			// unchanged.
			int i = ((from + dir * k) % n + n) % n;
			if ((ally ? heroes[i].hitPoints : units[i].hitPoints) > 0)
			{
				return i;
			}
		}
		return from;
	}

	/** Puts the target marker on the chosen unit only. */
	private void mark()
	{
		for (int i = 0; i < units.length; i++)
		{
			units[i].setLocked(phase == TARGET_ENEMY && i == targetIndex);
		}
		for (int i = 0; i < heroes.length; i++)
		{
			heroes[i].setLocked(phase == TARGET_HERO && i == targetIndex);
		}
	}

	private void targetInput()
	{
		boolean ally = phase == TARGET_HERO;
		if (left() || up())
		{
			targetIndex = nextLiving(targetIndex, -1, ally);
		}
		else if (right() || down())
		{
			targetIndex = nextLiving(targetIndex, 1, ally);
		}
		else if (Game.keyPressed(18))
		{
			// Back returns to the list the command came from, or to the command menu for a plain
			// attack.
			setPhase(listMode >= 0 ? LIST : COMMAND);
		}
		else if (confirm())
		{
			choose(actions[actor][0], actions[actor][1], targetIndex);
			return;
		}
		mark();
	}

	/** Records the actor's action and passes the choice on. */
	private void choose(int command, int index, int target)
	{
		actions[actor][0] = command;
		actions[actor][1] = index;
		actions[actor][2] = target;
		// Set directly, not through setPhase. Leaving the target phases makes mark() clear every
		// marker, and nextChooser or nextHeroAction then sets the real phase and resets the timer.
		phase = COMMAND;
		mark();
		heroes[actor].setVisible(false);
		skillCursor = spellCursor = 0;
		nextChooser();
	}

	// ---- Acting ----

	/** Starts the action of the next living hero after actor; when none is left, the enemies act. */
	private void nextHeroAction()
	{
		while (++actor < heroes.length)
		{
			Hero h = heroes[actor];
			if (h.hitPoints <= 0)
			{
				continue;
			}
			int[] a = actions[actor];
			String name = heroName(h);
			switch (a[0])
			{
			case ATTACK:
				setPhase(6);
				h.setState((byte) 5);
				message = name + "攻击";
				break;
			case SKILL:
				setPhase(6);
				h.setState((byte) 9);
				message = name + "使出" + Inventory.skillInfo[h.skillList[a[1]][0]][0];
				break;
			case SPELL:
				int kind = spellKind(h.spellList[a[1]][0]);
				// The phase number picks the pop-up fonts: 42 for one ally, 43 for the party, 6
				// for enemy spells and self buffs.
				setPhase(kind == 2 ? 42 : kind == 3 ? 43 : 6);
				h.setState((byte) 10);
				message = name + "施展" + Inventory.spellInfo[h.spellList[a[1]][0]][0];
				break;
			case ITEM:
				int effect = Inventory.getInstance().itemData[a[1]][2];
				// Attack items use 15, spell-pool items 44, and other recovery items 62. Defending
				// also uses 44.
				setPhase(effect == 10 || effect == 11 ? 15 : effect == 2 ? 44 : 62);
				h.setState((byte) 11);
				message = name + "使用" + Inventory.getInstance().itemInfo[a[1]][0];
				break;
			default:
				setPhase(44);
				h.setState((byte) 12);
				guarding[actor] = true;
				message = name + "防御";
			}
			return;
		}
		actor = -1;
		nextEnemyAction();
	}

	private void applyHeroAction(Hero h, int[] a)
	{
		Inventory inv = Inventory.getInstance();
		String name = heroName(h);
		switch (a[0])
		{
		case ATTACK:
			// liveEnemy falls back to the first standing enemy when the chosen one is already
			// down, so the blow never goes to nobody unless all have fallen.
			hitEnemy(liveEnemy(a[2]), strike(h, liveEnemy(a[2]), 0));
			break;
		case SKILL:
			skillCursor = a[1];
			// canAffordSkill and spendSkillCost take no row, so skillCursor is pointed at this
			// hero's row first. The pool is checked again here because it may have changed since
			// the choice.
			if (!h.canAffordSkill())
			{
				message = name + "气力不足";
				break;
			}
			h.spendSkillCost();
			short[] def = Inventory.skillDefs[h.skillList[a[1]][0]];
			if (def[0] == GUARD_SKILL)
			{
				buff(h, BaseActor.STATUS_DEFENSE_UP);
				message = name + "的防御提升了";
				break;
			}
			MovingSprite e = liveEnemy(a[2]);
			int total = -1;
			for (int k = 0; k < def[2]; k++)
			{
				int d = strike(h, e, def[1]);
				// total starts at -1 so that it stays a miss only when every blow misses; the
				// first blow that lands turns it into 0 + d. Example with three blows of 10, a
				// miss and 12: -1, 10, 10, 22. A skill whose def[2] is 0 shows as a miss.
				total = d < 0 ? total : Math.max(total, 0) + d;
			}
			BaseActor.skillHit = true;
			hitEnemy(e, total);
			break;
		case SPELL:
			spellCursor = a[1];
			int row = h.spellList[a[1]][0];
			if (!h.canConsumeMp())
			{
				message = name + "法力不足";
				break;
			}
			h.consumeMp();
			castSpell(h, row, a[2]);
			h.gainSpellExp();
			if (h.tryPromote())
			{
				message = name + "领悟了" + statusText;
			}
			break;
		case ITEM:
			short[] item = inv.itemData[a[1]];
			if (inv.countOf(item[0]) <= 0)
			{
				message = inv.itemInfo[a[1]][0] + "已经用完了";
				break;
			}
			inv.removeItem(item[0], (short) 1);
			if (item[2] == 10 || item[2] == 11)
			{
				actionType = 1;
				for (int i = 0; i < units.length; i++)
				{
					if (item[2] == 11 ? units[i].hitPoints > 0 : units[i] == liveEnemy(a[2]))
					{
						hitEnemy(units[i], vary(item[3]));
					}
				}
				break;
			}
			for (int i = 0; i < heroes.length; i++)
			{
				Hero t = heroes[i];
				if (t.hitPoints > 0 && (a[2] < 0 || t == liveHero(a[2], h)))
				{
					// heal and gainMp are called with popupValue set to their own amount. Effect 1
					// restores HP only, effect 2 the spell pool only, any other effect both.
					// Afterwards popupValue is set again to the one number shown: the pool for
					// effect 2, HP otherwise.
					int hp = item[3] * Inventory.effectRates[1][Inventory.difficulty];
					int mp = item[3] * Inventory.effectRates[2][Inventory.difficulty];
					if (item[2] != 2)
					{
						t.popupValue = hp;
						t.heal();
					}
					if (item[2] != 1)
					{
						t.popupValue = mp;
						t.gainMp();
					}
					t.popupValue = item[2] == 2 ? mp : hp;
					t.popupTicks = 10;
				}
			}
			break;
		default:
			// Defending restores a tenth of the maximum spell pool, at least 1. Example with a
			// maximum of 45: 4.
			h.popupValue = Math.max(1, h.getMaxSpellPoints() / 10);
			h.gainMp();
			h.popupTicks = 10;
			message = name + "防御，法力恢复" + h.popupValue;
		}
	}

	/** A spell of spellDefs row on its targets (target: enemy or hero index, -1 all or self). */
	private void castSpell(Hero h, int row, int target)
	{
		int power = Inventory.spellDefs[row][2];
		int element = spellElement(row);
		int kind = spellKind(row);
		if (kind == 4)
		{
			// self buffs: thunder evasion, fire attack (key 0, read by Hero's attack bonus), ice defence
			if (element == 0)
			{
				Inventory.evasionEffectRow = row;
				buff(h, BaseActor.STATUS_EVASION_SKILL);
			}
			else if (element == 1)
			{
				Inventory.attackEffectRow = row;
				buff(h, 0);
			}
			else
			{
				Inventory.defenseEffectRow = row;
				buff(h, BaseActor.STATUS_DEFENSE_SKILL);
			}
			message = heroName(h) + (element == 0 ? "身法" : element == 1 ? "攻击" : "防御") + "提升了";
			return;
		}
		if (kind == 2 || kind == 3)
		{
			// Heal: power times the difficulty rate, plus a tenth of the power per skill level
			// above 1. Example with power 20, rate 1 and level 3: 20 + 4 = 24. One cast in ten
			// heals 3/2 of that (36) and switches heroes to the glow font.
			int amount = power * Inventory.effectRates[1][Inventory.difficulty] + (h.getSkillLevel() - 1) * power / 10;
			if (DrawUtil.random(100) < 10)
			{
				amount = amount * 3 / 2;
				boostActive = true;
			}
			for (int i = 0; i < heroes.length; i++)
			{
				Hero t = heroes[i];
				if (t.hitPoints > 0 && (kind == 3 || t == liveHero(target, h)))
				{
					t.popupValue = amount;
					t.heal();
					t.popupTicks = 10;
				}
			}
			return;
		}
		actionType = 1;
		MovingSprite one = liveEnemy(target);
		for (int i = 0; i < units.length; i++)
		{
			MovingSprite e = units[i];
			if (kind == 1 ? e.hitPoints <= 0 : e != one)
			{
				continue;
			}
			// Spell damage: twice the power, plus a fifth of the power per skill level above 1,
			// plus a fifth of the hero's affinity. Example with power 20, level 3 and affinity 50:
			// 40 + 8 + 10 = 58, or 87 after the 3/2 element bonus, then varied.
			int d = power * 2 + (h.getSkillLevel() - 1) * power / 5 + affinity(h, element) / 5;
			// thunder beats fire, fire beats ice, ice beats thunder (as in MovingSprite.pickTarget 7)
			if (e.getElementBonus() > 0 && e.getElementType() == (element + 1) % 3)
			{
				d = d * 3 / 2;
			}
			hitEnemy(e, vary(d));
			if (e.hitPoints > 0 && element == 2)
			{
				// ice chills: the enemy's attack falls for a few rounds
				Inventory.enemyAttackEffectRow = row;
				e.cooldowns[BaseActor.STATUS_ATTACK_DOWN_MINOR] = SPELL_ROUNDS;
				// The status timer and lastItemKey must be set before collectItem, which files
				// lastItemKey and clears it.
				lastItemKey = BaseActor.STATUS_ATTACK_DOWN_MINOR;
				e.collectItem();
			}
			else if (e.hitPoints > 0 && element == 0 && DrawUtil.random(100) < 35)
			{
				// thunder may stun the enemy for this round (a blow breaks it)
				e.cooldowns[BaseActor.STATUS_BREAK_ON_HIT] = 1;
				lastItemKey = BaseActor.STATUS_BREAK_ON_HIT;
				e.collectItem();
			}
			// Cleared after every enemy, so a status key is never filed on the next one.
			lastItemKey = -1;
		}
	}

	/** A status of a few rounds on a hero, with its icon; its Inventory effect row is already selected. */
	private static void buff(Hero h, int key)
	{
		h.cooldowns[key] = SPELL_ROUNDS;
		lastItemKey = key;
		h.addItemSlot();
		lastItemKey = -1;
	}

	/** The hero's value (0..100) in an element: 0 thunder, 1 fire, 2 ice. */
	private static int affinity(Hero h, int element)
	{
		return element == 0 ? h.getThunderAffinity() : element == 1 ? h.getFireAffinity() : h.getIceAffinity();
	}

	/** Damage of one blow of h with extra power on e: -1 for a miss; 5% are critical. */
	private static int strike(Hero h, MovingSprite e, int power)
	{
		// Column 4 is the enemy's evasion percentage, so with 5 one blow in twenty misses. A null
		// enemy (none standing) also counts as a miss.
		if (e == null || DrawUtil.random(100) < unitTable[e.stage - 3][4])
		{
			return -1;
		}
		// Attack plus the skill's power, less half the enemy's defence, then varied. Example with
		// attack 30 and defence 2: 29, so 25 to 32.
		int d = vary(h.getAttack() + power - unitTable[e.stage - 3][2] / 2);
		if (!Hero.rollChance())
		{
			BaseActor.criticalHit = true;
			d = d * 3 / 2;
		}
		return d;
	}

	/** value within about 12% either way, at least 1. */
	private static int vary(int value)
	{
		// Scales by 88 plus random(25) percent, then floors the result at 1. Example with 29 at 88
		// percent: 29 * 88 / 100 = 25.
		return Math.max(1, value * (88 + DrawUtil.random(25)) / 100);
	}

	/** Damage on an enemy (dmg < 0: a miss), with its pop-up; a blow breaks a stun. */
	private void hitEnemy(MovingSprite e, int dmg)
	{
		if (e == null)
		{
			return;
		}
		// Ten frames of hit effect, counted down in update.
		e.effectLevel = 10;
		if (dmg < 0)
		{
			e.popupValue = 0;
			message = enemyName(e) + "闪开了";
			return;
		}
		e.popupValue = (short) dmg;
		e.loseHp();
		if (e.cooldowns[BaseActor.STATUS_BREAK_ON_HIT] > 0)
		{
			e.cooldowns[BaseActor.STATUS_BREAK_ON_HIT] = 0;
			e.removeItem(BaseActor.STATUS_BREAK_ON_HIT);
		}
		e.setState((byte) (e.hitPoints > 0 ? 7 : 13));
		message = enemyName(e) + "受到" + dmg + "点伤害" + (e.hitPoints > 0 ? "" : "，倒下了");
	}

	/** The enemy at i if it still stands, else the first one standing; null when none does. */
	private static MovingSprite liveEnemy(int i)
	{
		if (i >= 0 && i < units.length && units[i].hitPoints > 0)
		{
			return units[i];
		}
		for (int k = 0; k < units.length; k++)
		{
			if (units[k].hitPoints > 0)
			{
				return units[k];
			}
		}
		return null;
	}

	/** The hero at i if alive, else fallback. */
	private Hero liveHero(int i, Hero fallback)
	{
		return i >= 0 && i < heroes.length && heroes[i].hitPoints > 0 ? heroes[i] : fallback;
	}

	/** Whether every hero (true) or every enemy (false) is down. */
	private boolean allDown(boolean ofHeroes)
	{
		int n = ofHeroes ? heroes.length : units.length;
		for (int i = 0; i < n; i++)
		{
			if ((ofHeroes ? heroes[i].hitPoints : units[i].hitPoints) > 0)
			{
				return false;
			}
		}
		return true;
	}

	private static void clearFlags()
	{
		// Cleared after every action so that a critical, a guard or a font choice does not carry
		// over into the next one.
		BaseActor.criticalHit = BaseActor.skillHit = BaseActor.guardedHit = false;
		boostActive = false;
		actionType = 0;
		skillCursor = spellCursor = 0;
	}

	/** The next standing enemy after actor picks its target and attacks; when none is left, the round ends. */
	private void nextEnemyAction()
	{
		while (++actor < units.length)
		{
			MovingSprite e = units[actor];
			if (e.hitPoints <= 0)
			{
				continue;
			}
			setPhase(7);
			if (e.cooldowns[BaseActor.STATUS_BREAK_ON_HIT] > 0)
			{
				// A stunned enemy skips its turn. targetIndex -1 keeps enemyStep from striking at
				// impact.
				targetIndex = -1;
				message = enemyName(e) + "动弹不得";
				return;
			}
			// only called while a hero stands, so strategies 1 and 7 find one
			targetIndex = e.pickTarget(unitTable[e.stage - 3][15]);
			// A strategy that finds nobody falls back to strategy 1.
			if (targetIndex < 0)
			{
				targetIndex = e.pickTarget(1);
			}
			e.setState((byte) 5);
			message = enemyName(e) + "攻击" + heroName(heroes[targetIndex]);
			return;
		}
		endRound();
	}

	private void enemyStep()
	{
		MovingSprite e = units[actor];
		if (timer == IMPACT && targetIndex >= 0)
		{
			hitHero(e, heroes[targetIndex]);
		}
		if (timer >= ACTION_END)
		{
			if (e.hitPoints > 0 && e.getState() == 5)
			{
				e.setState((byte) 4);
			}
			clearFlags();
			if (allDown(true))
			{
				Game.battleResult = 0;
				message = "全军覆没";
				setPhase(DEFEAT);
			}
			else
			{
				nextEnemyAction();
			}
		}
	}

	/**
	 * An enemy's blow: hits with the hero's hitRate; attack (computeDamage) times rollValue, plus
	 * the element bonus less the hero's value in that element, less half the defence; 5% are
	 * critical, and a defending hero takes half.
	 */
	private void hitHero(MovingSprite e, Hero h)
	{
		// The hero's hit chance is 100 less its evasion. A roll at or above it is a dodge and
		// shows 0.
		h.hitRate = (short) (100 - h.getEvasion());
		h.popupTicks = 10;
		if (DrawUtil.random(100) >= h.hitRate)
		{
			h.popupValue = 0;
			message = heroName(h) + "躲开了";
			return;
		}
		int d = e.computeDamage() * e.rollValue();
		int bonus = e.getElementBonus();
		if (bonus > 0)
		{
			// The element bonus is scaled by how little the hero resists it, with the division
			// after each step. Example with d = 20, bonus 50 and affinity 40: 20 * 50 / 100 = 10,
			// then 10 * 60 / 100 = 6, so d becomes 26 before defence.
			d += d * bonus / 100 * (100 - affinity(h, e.getElementType())) / 100;
		}
		d = vary(d - h.getDefense() / 2);
		if (!Hero.rollChance())
		{
			BaseActor.criticalHit = true;
			d = d * 3 / 2;
		}
		if (guarding[targetIndex])
		{
			BaseActor.guardedHit = true;
			// A guarding hero takes half, still at least 1. This is applied after the critical
			// factor.
			d = Math.max(1, d / 2);
		}
		h.popupValue = d;
		h.loseHp();
		h.setState((byte) (h.hitPoints > 0 ? 7 : 13));
		message = heroName(h) + "受到" + d + "点伤害" + (h.hitPoints > 0 ? "" : "，倒下了");
	}

	/** Status timers count down one round; expired enemy statuses leave their slots. */
	private void endRound()
	{
		for (int i = 0; i < heroes.length; i++)
		{
			heroes[i].tickCooldowns();
			guarding[i] = false;
		}
		for (int i = 0; i < units.length; i++)
		{
			MovingSprite e = units[i];
			e.tickCooldowns();
			for (int k = 0; k < e.itemIds.length; k++)
			{
				// Only statuses whose timer reached 0 leave their slots. Slot id -1 is empty.
				if (e.itemIds[k] != -1 && e.cooldowns[e.itemIds[k]] == 0)
				{
					e.removeItem(e.itemIds[k]);
				}
			}
		}
		actor = -1;
		nextChooser();
	}

	// ---- The end ----

	/** Money, dropped items, experience (with levels and new skills) for the living heroes. */
	private void victory()
	{
		Game.battleResult = 1;
		Inventory inv = Inventory.getInstance();
		Vector lines = new Vector();
		int money = 0;
		for (int i = 0; i < units.length; i++)
		{
			short[] row = unitTable[units[i].stage - 3];
			money += row[12];
			// An item drops only when column 13 holds an id and the roll is under the drop
			// percentage in column 14.
			if (row[13] >= 0 && DrawUtil.random(100) < row[14])
			{
				inv.addItem(row[13], (short) 1);
				lines.addElement("得到" + inv.getItemInfo(row[13])[0]);
			}
		}
		Inventory.money += money;
		// The money line goes first, above any item lines already added.
		lines.insertElementAt("金钱 +" + money, 0);
		for (int i = 0; i < heroes.length; i++)
		{
			Hero h = heroes[i];
			int gain = 0;
			for (int k = 0; k < units.length; k++)
			{
				gain += h.getExpReward(unitTable[units[k].stage - 3][6], units[k].level);
			}
			if (gain <= 0)
			{
				continue;
			}
			h.exp += gain;
			lines.addElement(heroName(h) + " 经验 +" + gain);
			// Several levels can come from one battle. The loop stops at maxLevel however much
			// experience is left.
			while (h.exp >= h.getExpToNextLevel() && h.heroLevel < h.maxLevel)
			{
				h.setLevel((short) (h.heroLevel + 1));
				lines.addElement(heroName(h) + " 升到" + h.heroLevel + "级");
				if (h.canLearnSkill())
				{
					h.unlockBranchSkill();
					statusText = h.getDescription();
					lines.addElement(heroName(h) + " 习得" + statusText);
				}
			}
		}
		report = new String[lines.size()];
		lines.copyInto(report);
		message = "战斗胜利";
		setPhase(VICTORY);
	}

	/** Puts the heroes back on the field and hands the frame loop back to Game. */
	private void end()
	{
		for (int i = 0; i < heroes.length; i++)
		{
			Hero h = heroes[i];
			// A fallen hero gets back 1 HP only after a victory. After a defeat the game restarts
			// anyway.
			if (h.hitPoints <= 0 && Game.battleResult == 1)
			{
				h.hitPoints = 1;
			}
			for (int k = 0; k < h.cooldowns.length; k++)
			{
				if (h.cooldowns[k] > 0)
				{
					h.cooldowns[k] = 0;
				}
			}
			h.popupTicks = 0;
			h.setVisible(false);
			h.setLocked(false);
			// Only the party leader stays in play on the field.
			h.inPlay = h.partyLeader;
			h.setState((byte) 0);
			h.queueMoves();
		}
		// Must come before battleState is cleared. begin replaced Game.party with the fighting
		// heroes so that enemy targeting sees only them.
		Game.party = fieldParty;
		heroes = new Hero[0];
		units = new MovingSprite[0];
		clearFlags();
		lastItemKey = -1;
		listMode = -1;
		phase = 0;
		Game.battleState = 0;
	}

	// ---- Drawing ----

	private static String heroName(Hero h)
	{
		return h.stage >= 0 && h.stage < HERO_NAMES.length ? HERO_NAMES[h.stage] : "";
	}

	private static String enemyName(MovingSprite e)
	{
		return e.stage - 3 < ENEMY_NAMES.length ? ENEMY_NAMES[e.stage - 3] : "";
	}

	/** Left edge of a hero's panel column: where Hero.drawItemSlots puts its icons. */
	private static int columnX(Hero h)
	{
		return h.stage == 1 ? 2 : h.stage == 2 ? 160 : Game.party.length < 2 ? 2 : 80;
	}

	private void draw(Graphics g)
	{
		int w = Game.screenWidth;
		int fh = Game.fontHeight;
		g.setClip(0, 0, w, Game.screenHeight);
		g.setFont(Game.font);
		if (phase == DEFEAT)
		{
			g.setColor(0);
			g.fillRect(0, 0, w, Game.screenHeight);
			g.setColor(0xCC3030);
			g.drawString("全军覆没", w / 2, 120, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			g.drawString("游戏结束", w / 2, 120 + fh + 8, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setColor(0x243424);
		g.fillRect(0, 0, w, HUD_Y);
		g.setColor(0x3A5236);
		g.fillArc(20, 110, 200, 130, 0, 360);
		for (int i = 0; i < units.length; i++)
		{
			units[i].renderEffects(g);
			// Each unit's drawing can leave the clip set to one cell (see drawRegion), so the full
			// clip is restored before the next.
			g.setClip(0, 0, w, Game.screenHeight);
		}
		for (int i = 0; i < heroes.length; i++)
		{
			heroes[i].paint(g);
			g.setClip(0, 0, w, Game.screenHeight);
		}
		// enemy names, HP and statuses (晕 stunned, 弱 weakened)
		for (int i = 0; i < units.length; i++)
		{
			MovingSprite e = units[i];
			if (!e.onField)
			{
				continue;
			}
			String label = enemyName(e) + " " + e.hitPoints;
			for (int k = 0; k < e.itemIds.length; k++)
			{
				label += e.itemIds[k] == BaseActor.STATUS_BREAK_ON_HIT ? "晕" : e.itemIds[k] == BaseActor.STATUS_ATTACK_DOWN_MINOR ? "弱" : "";
			}
			g.setColor(phase == TARGET_ENEMY && i == targetIndex ? 0xFFCC00 : 0xFFFFFF);
			g.drawString(label, e.frameCounter, e.slotIndex + 2, Graphics.TOP | Graphics.HCENTER);
		}
		// the heroes' panel: status icons, name, HP, skill pool (气) and spell pool (法)
		g.setColor(0x101820);
		g.fillRect(0, HUD_Y, w, Game.screenHeight - HUD_Y);
		boolean choosing = phase >= COMMAND && phase <= TARGET_HERO;
		for (int i = 0; i < heroes.length; i++)
		{
			Hero h = heroes[i];
			h.drawItemSlots(g, h.stage);
			h.drawSkillSlots(g, h.stage);
			g.setClip(0, 0, w, Game.screenHeight);
			int x = columnX(h) + 2;
			int y = HUD_Y + 14;
			g.setColor(h.hitPoints <= 0 ? 0x808080 : choosing && i == actor ? 0xFFCC00
					: phase == TARGET_HERO && i == targetIndex ? 0x60E0FF : 0xFFFFFF);
			g.drawString(heroName(h), x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("体" + h.hitPoints + "/" + h.getMaxHp(), x, y + fh, Graphics.TOP | Graphics.LEFT);
			g.drawString("气" + h.skillPoints + " 法" + h.spellPoints, x, y + 2 * fh, Graphics.TOP | Graphics.LEFT);
		}
		// message bar; an open list shows its row's description, or why the row was refused
		g.setColor(0);
		g.fillRect(0, 0, w, fh + 4);
		g.setColor(0xFFFFFF);
		g.drawString(phase != LIST ? message : refusal != null ? refusal : listText(listCursor(), 1), 4, 2, Graphics.TOP | Graphics.LEFT);
		if (choosing)
		{
			drawMenu(g, fh);
		}
		if (phase == VICTORY)
		{
			int h = (report.length + 1) * fh + 14;
			MessagePanel.drawFrame(g, 20, 50, 200, h, true);
			g.setColor(0xFFCC00);
			g.drawString("战斗胜利", w / 2, 57, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < report.length; i++)
			{
				g.drawString(report[i], 30, 57 + (i + 1) * fh, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** The command menu and, while one is open, the skill, spell or item list. */
	private void drawMenu(Graphics g, int fh)
	{
		int y = fh + 6;
		MessagePanel.drawFrame(g, 2, y, 58, COMMANDS.length * fh + 12, true);
		for (int i = 0; i < COMMANDS.length; i++)
		{
			g.setColor(i == menuCursor ? 0xFFCC00 : 0xFFFFFF);
			g.drawString((i == menuCursor ? ">" : " ") + COMMANDS[i], 8, y + 6 + i * fh, Graphics.TOP | Graphics.LEFT);
		}
		if (listMode < 0 || phase == COMMAND)
		{
			return;
		}
		int rows = Math.min(listSize(), 6);
		int cursor = listCursor();
		// Scrolls so that the cursor is on the last visible row. Example with 6 rows and the
		// cursor on 8: rows 3 to 8 are shown.
		int first = Math.max(0, cursor - rows + 1);
		MessagePanel.drawFrame(g, 62, y, 176, rows * fh + 12, true);
		for (int i = first; i < first + rows; i++)
		{
			g.setColor(i == cursor ? 0xFFCC00 : 0xFFFFFF);
			g.drawString(listText(i, 0), 70, y + 6 + (i - first) * fh, Graphics.TOP | Graphics.LEFT);
			g.drawString(listText(i, 3), 230, y + 6 + (i - first) * fh, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Text of row i of the open list: column 0 the name, 1 the description, 3 the cost (skill
	 * pool 气, spell pool 法, with the spell's level) or the count in the bag.
	 */
	private String listText(int i, int col)
	{
		Hero h = heroes[actor];
		if (listMode == SKILL)
		{
			short[] def = Inventory.skillDefs[h.skillList[i][0]];
			return col == 3 ? "气" + (def[3] < 0 ? "全" : String.valueOf(def[3])) : Inventory.skillInfo[h.skillList[i][0]][col];
		}
		if (listMode == SPELL)
		{
			int row = h.spellList[i][0];
			// The spell level is the tenth of its experience plus 1. Example with 25: Lv3.
			return col == 3 ? "Lv" + (h.spellList[i][1] / 10 + 1) + " 法" + Inventory.spellDefs[row][4]
					: Inventory.spellInfo[row][col];
		}
		Inventory inv = Inventory.getInstance();
		return col == 3 ? "x" + inv.countOf(inv.itemData[itemRows[i]][0]) : inv.itemInfo[itemRows[i]][col];
	}
}

