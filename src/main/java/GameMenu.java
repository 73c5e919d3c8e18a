/*
 * Runs the game's pause menu and its shop as a byte-coded state machine. updateMenu and
 * updateShopMenu read keys once per call and either move the selection fields or change state,
 * while paint and paintOverlay draw whatever screen the current state names. The two sides share
 * the static state, scrollTop and cursorPos, plus the paired menuRows and rowData lists, which
 * loadBagCategory, loadPartyStats, loadBuyRows and loadSellRows refill whenever a category
 * changes. loadImages must run before any painting, and currentShopStock must be set before the
 * shop enters state 31. Every state change goes through setState, which also rewinds each party
 * member's animation, and popups grow over several frames through resetPanelAnimation and
 * animatePanel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen size, state, scrollTop, cursorPos and many images are static, so every GameMenu instance
 * reads and moves the same menu position. The instance fields hold only per-menu selections,
 * cached stats and the lists being shown.
 */
public final class GameMenu {
	/**
	 * Set by the constructor and read by every paint method. Most panel sizes and positions are
	 * offsets from these two values: for example, the lists draw (screenHeight - 165) / 25 row
	 * separators, which is 6 on a 320-pixel-high screen.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	/**
	 * wrapWidth is a unit width that is multiplied before text wrapping: event descriptions wrap
	 * at wrapWidth << 2 and shop descriptions at wrapWidth * 6 or * 7. lineHeight is the vertical
	 * step between wrapped lines in every description box.
	 */
	private static int wrapWidth = 0;
	private static int lineHeight = 0;
	/**
	 * Images stay null until loadImages fills them. Each load is guarded by a null check, so
	 * static images carry over into later GameMenu instances, while instance images are loaded
	 * again for each new menu.
	 */
	public static Image cornerImage = null;
	private Image moneyImage = null;
	public static Image fontImage = null;
	/**
	 * Derived once, when fontImage is first loaded: the strip is treated as 16 equal cells stacked
	 * vertically, so an image 192 pixels tall gives cells 12 pixels high. Cell n is drawn from y =
	 * n * fontCharHeight, which is how the header picks the label for tabIndex and the shop picks
	 * cells such as 1, 4, 7, 8, 9, 12 and 15.
	 */
	public static int fontCharWidth;
	public static int fontCharHeight;
	public static Image labelImage = null;
	private Image labelBoldImage = null;
	private Image barImage = null;
	private Image starImage = null;
	public static Image tabBackImage = null;
	private static Image statusTabIcon = null;
	private Image itemTabIcon = null;
	private Image spellTabIcon = null;
	private Image skillTabIcon = null;
	private Image footwearIcon = null;
	private static Image questTabIcon = null;
	public static Image saveTabIcon = null;
	private static Image equipTabIcon = null;
	private static Image iceIcon = null;
	private static Image fireIcon = null;
	private static Image thunderIcon = null;
	private static Image arrowImage = null;
	private static Image arrowAltImage = null;
	private static Image dimImage = null;
	public static Image nameImage = null;
	static Image scrollTrackImage = null;
	static Image scrollThumbImage = null;
	private Image arrowUpImage = null;
	private Image arrowDownImage = null;
	private Image arrowSideImage = null;
	private Image plusImage = null;
	private Image minusImage = null;
	private static Image digitImage = null;
	public static Image cursorImage = null;
	public static Image mapImage = null;
	public static Image checkImage = null;
	public static Image backImage = null;
	private static Image accessoryIcon = null;
	private static Image headIcon = null;
	private static Image clothesIcon = null;
	public static Image frameBottomImage = null;
	public static Image frameTopImage = null;
	public static Image portraitSheet = null;
	/**
	 * Current screen. Values 0 to 15 and 99 belong to updateMenu and paint: 99 is the tab bar and
	 * the others are pages and popups opened from it. Values 30 to 36 belong to updateShopMenu and
	 * paintOverlay. Every change in this class goes through setState, so the party's animation
	 * counters reset together with it.
	 */
	static byte state = 0;
	/**
	 * Snapshot of the selected member's stats, taken by loadPartyStats. The equipment screens
	 * print these as the current values and add previewDeltas beside them, so they must be
	 * refreshed after equipping or switching member; states 4, 8 and 9 do this.
	 */
	private int cachedAttack = 0;
	private int cachedFireAffinity = 0;
	private int cachedDefense = 0;
	private int cachedThunderAffinity = 0;
	private int cachedEvasion = 0;
	private int cachedSpeed = 0;
	private int cachedIceAffinity = 0;
	/**
	 * Parallel lists: menuRows[i] holds the text for row i (name at 0, two description strings at
	 * 1 and 2) and rowData[i] holds the numbers for the same row. In bag and equipment lists
	 * rowData is the inventory's own array, with column 0 indexing itemData or equipData and
	 * column 1 the count. In the shop it is a fresh array whose columns are unit price, chosen
	 * quantity, owned or sellable count and, when selling, the item id.
	 */
	private String[][] menuRows = null;
	private short[][] rowData;
	private Inventory gameData = Inventory.getInstance();
	/**
	 * tabIndex is the highlighted tab in state 99 (0 to 6) and the highlighted option in shop
	 * state 30 (0 to 2); paintShopMenu also uses it to tell buying (0) from selling. selectedIndex
	 * is the category, member or save slot, depending on state.
	 */
	public byte tabIndex = 0;
	public byte selectedIndex = 0;
	/**
	 * selectedRow and selectedCol change meaning by state. In the bag, selectedRow is the list row
	 * and selectedCol the target member. On the equipment pages, selectedRow is the slot and
	 * selectedCol the list row. On the spell pages, selectedRow is the element and selectedCol the
	 * spell. In the yes-or-no popups, selectedCol is yes (0) or no (1).
	 */
	private byte selectedRow = 0;
	private byte selectedCol = 0;
	/**
	 * Member a healing spell will land on in state 11; reset to 0 whenever confirm is pressed in
	 * state 10.
	 */
	private byte targetIndex = 0;
	/**
	 * Rows visible at once in the bag and equipment lists; the shop uses smallPageSize (4)
	 * instead. A list longer than this scrolls, while shorter lists are drawn whole.
	 */
	private short pageSize = 5;
	/**
	 * scrollTop is the index of the first visible row and cursorPos is the cursor's position
	 * inside the visible window, so in a scrolling list the selected row is scrollTop + cursorPos.
	 * Both are static and are reset to 0 whenever a new list is opened.
	 */
	public static short scrollTop = 0;
	public static short cursorPos = 0;
	/**
	 * Slot labels indexed by selectedRow, the slot chosen on the equipment page (0 to 5). Slots 4
	 * and 5 share one accessory list.
	 */
	private String[] equipSlotNames = new String[] {"武器", "盔甲", "头饰", "护足", "饰品1", "饰品2" };
	/**
	 * Stat changes returned by Inventory.previewEquip for the highlighted equipment.
	 * paintEquipChoices reads indices 1 to 7 and adds them to the cached stats.
	 */
	private short[] previewDeltas;
	/**
	 * Tens digit of an equipment's first data value, read as a bit set over party stages: bit n
	 * set means a member with stage n may wear it. For 4251, (4251 / 10) % 10 = 5 = binary 101, so
	 * stages 0 and 2 qualify and stage 1 is refused.
	 */
	private short allowedMask = 0;
	/**
	 * Effect code of the item chosen in the bag, read from itemData column 2 when the item is
	 * confirmed. State 7 branches on it, and state 15 picks its notice text from it.
	 */
	private short itemEffect = 0;
	/**
	 * Name of the item equipped in the highlighted slot. It is recorded while state 4 paints and
	 * shown as the heading of the choice list in state 8.
	 */
	private String selectedItemName = null;
	/**
	 * Headings indexed by selectedIndex on the bag page (0 to 2) and by selectedRow on the spell
	 * page (0 to 2).
	 */
	private String[] itemCategoryNames = new String[] {"恢复道具", "攻击道具", "其他道具" };
	private String[] spellElementNames = new String[] {"炎属性仙术", "雷属性仙术", "冰属性仙术" };
	/**
	 * Quest log text grouped by quest. eventTable[q] lists that quest's stages in order, each as
	 * {threshold, title, description}, where the threshold is a decimal string that grows down the
	 * list. buildEventList compares questProgress[q] with these thresholds to pick the stage to
	 * show; quest 3 has no stages.
	 */
	private String[][][] eventTable = new String[][][] {
			new String[][] {new String[] {"1", "\u4e0b\u5c71\u6253\u9152",
					"\u53bb\u7389\u5dde\u897f\u90e8\u7684\u9152\u9986\u6253\u9152\u3002"},
					new String[] {"4", "\u8fd4\u56de\u6606\u4ed1",
							"\u6253\u5b8c\u4e86\u9152\uff0c\u7a7f\u8fc7\u9752\u4e91\u5d82\u56de\u6606\u4ed1\u5c71\u4e0a\u53bb\u5427\u3002"},
					new String[] {"6", "\u62dc\u8bbf\u9152\u9b3c",
							"\u9152\u9b3c\u4f4f\u5728\u6606\u4ed1\u897f\u5c71\u7684\u897f\u5317\u65b9\uff0c\u628a\u9152\u9001\u53bb\u597d\u4e86\u3002"},
					new String[] {"8", "\u770b\u70ed\u95f9",
							"\u638c\u95e8\u5728\u524d\u5c71\u5927\u6bbf\u96c6\u5408\u95e8\u4f17\uff0c\u51fa\u4e86\u4ec0\u4e48\u4e8b\u5462\uff1f"},
					new String[] {"9", "\u53c8\u89c1\u6843\u5b50\u5996",
							"\u8ddf\u53bb\u770b\u770b\u6843\u5b50\u5996\u602a\u8dd1\u4e0a\u5c71\u505a\u4ec0\u4e48\u3002"},
					new String[] {"13", "\u6c14\u6b7b\u6211\u4e86",
							"\u8fd9\u5012\u9709\u6e29\u96c5\uff0c\u5f85\u6211\u6349\u4f60\u6765\u8fd8\u4e0a\u4e00\u62f3\uff01"},
					new String[] {"14", "\u4e0a\u4e86\u8d3c\u8239",
							"\u5509\uff0c\u8fd9\u59d1\u5a18\u8981\u4e0b\u5c71\u627e\u5e38\u957f\u8001\uff0c\u6211\u8fd8\u5f97\u966a\u7740\uff01"},
					new String[] {"15", "\u8fd4\u56de\u7389\u5dde",
							"\u9047\u5230\u4e86\u4e2a\u8ff7\u8def\u7684\u59d1\u5a18\uff0c\u6b63\u597d\u5e26\u5979\u56de\u7389\u5dde\u3002"},
					new String[] {"16", "\u597d\u8272\u7684\u5996\u602a",
							"\u6562\u8c03\u620f\u4e8c\u4f4d\u59d1\u5a18\uff1f\u864e\u76ae\u7cbe\u4f60\u4f1a\u6bd4\u6211\u66f4\u60e8\u3002"},
					new String[] {"17", "\u8fd4\u56de\u7389\u5dde",
							"\u9047\u5230\u4e86\u4e2a\u8ff7\u8def\u7684\u59d1\u5a18\uff0c\u6b63\u597d\u5e26\u5979\u56de\u7389\u5dde\u3002"},
					new String[] {"18", "\u5bfb\u627e\u957f\u8001",
							"\u7ecf\u8fc7\u5e9f\u77ff\u53e3\u7a7f\u8fc7\u5e9f\u77ff\uff0c\u5e94\u8be5\u80fd\u627e\u5230\u5e38\u957f\u8001\u3002"},
					new String[] {"20", "\u4e8b\u51fa\u7a81\u7136 ",
							"\u5e38\u957f\u8001\u4ed6\u4eec\u600e\u4e48\u4e86\uff1f\u5feb\u8fc7\u53bb\u770b\u770b\uff01"},
					new String[] {"23", "\u8d8a\u6765\u8d8a\u7cdf",
							"\u4e8b\u60c5\u8d8a\u6765\u8d8a\u5947\u602a\u4e86\uff0c\u5509\uff0c\u5148\u56de\u5bb6\u62a5\u4e2a\u5e73\u5b89\u5427\u3002"},
					new String[] {"24", "\u8d8a\u6765\u8d8a\u7cdf",
							"\u5927\u5c0f\u59d0\u5c31\u662f\u813e\u6c14\u5927\uff0c\u5509\uff0c\u5148\u56de\u5bb6\u62a5\u4e2a\u5e73\u5b89\u5427\u3002"},
					new String[] {"27", "\u591c\u63a2\u85cf\u7ecf\u9601",
							"\u85cf\u7ecf\u9601\u5c31\u5728\u524d\u5c71\u7684\u4e1c\u5317\u89d2\uff0c\u53bb\u627e\u627e\u7ebf\u7d22\u3002"},
					new String[] {"29", "\u591c\u63a2\u85cf\u7ecf\u9601",
							"\u4e00\u5c42\u6ca1\u4ec0\u4e48\u6709\u7528\u7684\u7ebf\u7d22\u554a\uff0c\u4e0a\u697c\u77a7\u77a7\u53bb\u3002"},
					new String[] {"33", "\u591c\u63a2\u85cf\u7ecf\u9601",
							"\u660e\u5929\u5c31\u8981\u4e0b\u5c71\u62ef\u6551\u6606\u4ed1\u4e86\uff0c\u5feb\u56de\u5bb6\u6d17\u6d17\u7761\u5427\uff01"},
					new String[] {"36", "\u524d\u5f80\u5996\u754c",
							"\u7a7f\u8fc7\u5e9f\u77ff\u524d\u5f80\u5996\u754c\uff0c\u4e00\u5b9a\u8981\u7834\u574f\u5996\u738b\u7684\u4eea\u5f0f\uff01"},
					new String[] {"37", "\u524d\u5f80\u5996\u754c",
							"\u7a7f\u8fc7\u5e9f\u77ff\u524d\u5f80\u5996\u754c\uff0c\u4e00\u5b9a\u8981\u7834\u574f\u5996\u738b\u7684\u4eea\u5f0f\uff01" }},
					new String[][] {new String[] {"2", "\u5c0f\u864e\u7684\u5305\u88f9",
							"\u628a\u738b\u5927\u7237\u7684\u5305\u88f9\u5e26\u7ed9\u6606\u4ed1\u5c71\u4e0a\u7684\u5c0f\u864e\u3002"}},
					new String[][] {new String[] {"2", "\u559c\u987a\u7684\u5988\u5988",
							"\u5728\u9752\u4e91\u5d82\u5e2e\u559c\u987a\u627e\u5979\u7684\u5988\u5988\u3002"},
							new String[] {"3", "\u7384\u5929\u5f02\u679c",
									"\u5e2e\u5434\u6c0f\u627e\u4e00\u679a\u7384\u5929\u5f02\u679c\u7528\u6765\u6cbb\u559c\u987a\u7684\u75c5\u3002"}},
					new String[0][],
					new String[][] {new String[] {"1", "\u5947\u602a\u5973\u5b50",
							"\u6606\u4ed1\u897f\u5c71\u7684\u4e00\u95f4\u623f\u5b50\u91cc\u6709\u4e2a\u5947\u602a\u5973\u5b50\u554a\uff01"},
							new String[] {"2", "\u5947\u602a\u5973\u5b50",
									"\u53c8\u9047\u5230\u4e86\u90a3\u4e2a\u5947\u602a\u7684\u5973\u5b50\uff0c\u4e0d\u4f1a\u662f\u8d3c\u5427\uff1f"} }};
	/**
	 * Filled by buildEventList with one row per listed quest: column 0 is the quest index into
	 * eventTable, column 1 its progress value and column 2 the stage row whose title and
	 * description are shown.
	 */
	private short[][] availableEvents = (short[][]) null;
	/**
	 * Thread started by state 13 when the player confirms saving; each save replaces it with a new
	 * SaveThread.
	 */
	public Thread saveThread = null;
	/**
	 * Number of save slots. The save page shows three at a time, so scrollTop runs from 0 to
	 * slotCount - 3.
	 */
	public static int slotCount = 5;
	/**
	 * blinkCounter is overwritten from Game.tick on each isBlinkOn call. blinkPeriod is the number
	 * of frames the pointer stays at each of its two offsets.
	 */
	private int blinkCounter = 0;
	public static int blinkPeriod = 2;
	private short smallPageSize = 4;
	/**
	 * Options of shop state 30, indexed by tabIndex; the last one leaves the shop.
	 */
	private String[] mainMenuLabels = new String[] {"购买物品", "卖出物品", "退   出" };
	/**
	 * Popup text for shop states 33 and 36: entry 0 heads a purchase, entry 1 a sale, and entries
	 * 2 and 3 are the yes and no choices matched to selectedCol 0 and 1.
	 */
	private String[] confirmLabels = new String[] {"购买物品", "卖出物品", "是", "否" };
	
	/**
	 * Shop stock lists. Row 0 holds item ids and row 1 holds equipment ids, matching selectedIndex
	 * 0 and 1 in the shop. currentShopStock is the list the shop reads, and it must point at one of
	 * these before state 31 is entered.
	 */
	public static short[][] shopStockA = new short[][] {{6201, 6204, 6209, 6219 }, {4110, 4160 } };
	/**
	 * Equipment ids encode their use: the hundreds part (id / 100) picks the slot icon in
	 * paintShopMenu, and the tens digit is the wearer bit set. For 4160, id / 100 = 41 and the
	 * tens digit 6 = binary 110, so stages 1 and 2 may wear it; for 4110 the digit 1 allows stage
	 * 0 only.
	 */
	public static short[][] shopStockB = new short[][] {{6201, 6204, 6209, 6214, 6219 }, {4111, 4161, 4410,
			4460 } };
	public static short[][] shopStockC =  new short[][] {{6201, 6204, 6209, 6214, 6219 }, {4211, 4261, 4311,
			4361 } };
	public static short[][] shopStockD =  new short[][] {{6201, 6202, 6204, 6205, 6209, 6214, 6219 }, {
			4011, 4021, 4041, 4211, 4261, 4311, 4361 } };
	/**
	 * Points at one of the stock tables while a shop is open. loadBuyRows and the purchase step in
	 * state 33 index it by selectedIndex and row, so the rows of rowData line up with its entries.
	 */
	public static short[][] currentShopStock = null;
	/**
	 * Current half-width and half-height of the growing popup, and the factor that scales them.
	 * resetPanelAnimation zeroes them so the next animatePanel call starts from a closed panel.
	 */
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int animScale = 1;

	/**
	 * Stores the screen and text metrics in static fields, so the most recently constructed menu
	 * sets the layout for all instances.
	 */
	public GameMenu(final int width, final int height, final int textWidth, final int textLineHeight) {
		GameMenu.screenWidth = width;
		GameMenu.screenHeight = height;
		GameMenu.wrapWidth = textWidth;
		GameMenu.lineHeight = textLineHeight;
	}

	/**
	 * Loads every menu image from the ui package on the first call. Each image is loaded only
	 * while its field is null, so calling again skips images already present. If a
	 * RuntimeException stops the sequence, images loaded before it are kept, later ones stay null,
	 * and a later call retries the missing ones.
	 */
	public final void loadImages() {
		try {
			if (this.plusImage == null)
				this.plusImage = ImageLoader.load("/ui.pkg", "+_1.mpng");
			if (this.minusImage == null)
				this.minusImage = ImageLoader.load("/ui.pkg", "__1.mpng");
			if (GameMenu.cornerImage == null)
				GameMenu.cornerImage = ImageLoader.load("/ui.pkg", "jiao_1.mpng");
			if (this.moneyImage == null)
				this.moneyImage = ImageLoader.load("/ui.pkg", "money_1.mpng");
			if (GameMenu.fontImage == null) {
				GameMenu.fontImage = ImageLoader.load("/ui.pkg", "wenzi_1_1.mpng");
				GameMenu.fontCharWidth = GameMenu.fontImage.getWidth();
				GameMenu.fontCharHeight = GameMenu.fontImage.getHeight() / 16;
			}
			if (GameMenu.labelImage == null)
				GameMenu.labelImage = ImageLoader.load("/ui.pkg", "wenzi_3_1.mpng");
			if (this.labelBoldImage == null)
				this.labelBoldImage = ImageLoader.load("/ui.pkg", "wenzi_3b_1.mpng");
			if (this.barImage == null)
				this.barImage = ImageLoader.load("/ui.pkg", "xuetiao_1.mpng");
			if (this.starImage == null)
				this.starImage = ImageLoader.load("/ui.pkg", "xing_1.mpng");
			if (GameMenu.tabBackImage == null)
				GameMenu.tabBackImage = ImageLoader.load("/ui.pkg", "ui001_1.mpng");
			if (GameMenu.statusTabIcon == null)
				GameMenu.statusTabIcon = ImageLoader.load("/ui.pkg", "ui001_1_1.mpng");
			if (this.itemTabIcon == null)
				this.itemTabIcon = ImageLoader.load("/ui.pkg", "ui001_2_1.mpng");
			if (this.spellTabIcon == null)
				this.spellTabIcon = ImageLoader.load("/ui.pkg", "ui001_3_1.mpng");
			if (this.skillTabIcon == null)
				this.skillTabIcon = ImageLoader.load("/ui.pkg", "ui001_4_1.mpng");
			if (this.footwearIcon == null)
				this.footwearIcon = ImageLoader.load("/ui.pkg", "ui001_5_1.mpng");
			if (GameMenu.questTabIcon == null)
				GameMenu.questTabIcon = ImageLoader.load("/ui.pkg", "ui001_6_1.mpng");
			if (GameMenu.saveTabIcon == null)
				GameMenu.saveTabIcon = ImageLoader.load("/ui.pkg", "ui001_7_1.mpng");
			if (GameMenu.equipTabIcon == null)
				GameMenu.equipTabIcon = ImageLoader.load("/ui.pkg", "ui001_8_1.mpng");
			if (GameMenu.iceIcon == null)
				GameMenu.iceIcon = ImageLoader.load("/ui.pkg", "properties-bing_1.mpng");
			if (GameMenu.fireIcon == null)
				GameMenu.fireIcon = ImageLoader.load("/ui.pkg", "properties-huo_1.mpng");
			if (GameMenu.thunderIcon == null)
				GameMenu.thunderIcon = ImageLoader.load("/ui.pkg", "properties-lei_1.mpng");
			if (GameMenu.arrowImage == null)
				GameMenu.arrowImage = ImageLoader.load("/ui.pkg", "zhuangbei_jiandou_1.mpng");
			if (GameMenu.arrowAltImage == null)
				GameMenu.arrowAltImage = ImageLoader.load("/ui.pkg", "zhuangbei_jiandou2_1.mpng");
			if (GameMenu.dimImage == null)
				GameMenu.dimImage = ImageLoader.load("/ui.pkg", "bantou_1.mpng");
			if (GameMenu.nameImage == null)
				GameMenu.nameImage = ImageLoader.load("/ui.pkg", "mingzi_1.mpng");
			if (GameMenu.scrollTrackImage == null)
				GameMenu.scrollTrackImage = ImageLoader.load("/ui.pkg", "ui005_1.mpng");
			if (GameMenu.scrollThumbImage == null)
				GameMenu.scrollThumbImage = ImageLoader.load("/ui.pkg", "ui006_1.mpng");
			if (this.arrowUpImage == null)
				this.arrowUpImage = ImageLoader.load("/ui.pkg", "ui009-jiatou1_1.mpng");
			if (this.arrowDownImage == null)
				this.arrowDownImage = ImageLoader.load("/ui.pkg", "ui009-jiatou2_1.mpng");
			if (this.arrowSideImage == null)
				this.arrowSideImage = ImageLoader.load("/ui.pkg", "ui009-jiatou3_1.mpng");
			if (GameMenu.digitImage == null)
				GameMenu.digitImage = ImageLoader.load("/ui.pkg", "digital_1.mpng");
			if (GameMenu.cursorImage == null)
				GameMenu.cursorImage = ImageLoader.load("/ui.pkg", "hand_1.mpng");
			if (GameMenu.mapImage == null)
				GameMenu.mapImage = ImageLoader.load("/ui.pkg", "map_06_1.mpng");
			if (GameMenu.checkImage == null)
				GameMenu.checkImage = ImageLoader.load("/ui.pkg", "duihao_1.mpng");
			if (GameMenu.backImage == null)
				GameMenu.backImage = ImageLoader.load("/ui.pkg", "fanhui_1.mpng");
			if (GameMenu.accessoryIcon == null)
				GameMenu.accessoryIcon = ImageLoader.load("/ui.pkg", "ui001_shipin_1.mpng");
			if (GameMenu.headIcon == null)
				GameMenu.headIcon = ImageLoader.load("/ui.pkg", "ui_toubu_1.mpng");
			if (GameMenu.clothesIcon == null)
				GameMenu.clothesIcon = ImageLoader.load("/ui.pkg", "ui001_yifu_1.mpng");
		} catch (RuntimeException runtimeexception) {
			runtimeexception.printStackTrace();
		}
	}

	/**
	 * Every state change passes through here, so each member's animFrame and animTick restart from
	 * 0 and the figures on the new screen begin their animation from the first frame.
	 */
	public static void setState(final byte newState) {
		GameMenu.state = newState;
		for (int j = 0; j < Game.party.length; j++) {
			Game.party[j].animFrame = 0;
			Game.party[j].animTick = 0;
		}
	}

	/**
	 * Handles one frame of pause-menu input; nothing happens while BattleCanvas reports input
	 * blocked. Within a state each key test is independent, so several can act in one call, and
	 * branches that change state usually return at once so later tests do not act on the new
	 * screen. Keys 10 or 4 and 12 or 6 step sideways, 11 or 2 and 13 or 8 step up and down,
	 * confirmPressed or key 17 confirms, and key 18 goes back.
	 */
	public final void updateMenu() {
		Object obj = null;
		if (BattleCanvas.isInputBlocked())
			return;
		switch (GameMenu.state) {
		// State 0 only waits for key 18, which opens the tab bar.
		case 0:
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Bag page. Left and right cycle the three item categories, reload menuRows and rowData,
		// and restart at the top of the new list.
		case 1:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 2;
				selectedRow = 0;
				scrollTop = 0;
				cursorPos = 0;
				loadBagCategory();
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedIndex++;
				if (selectedIndex > 2)
					selectedIndex = 0;
				selectedRow = 0;
				scrollTop = 0;
				cursorPos = 0;
				loadBagCategory();
			}
			// Moving up from the first row wraps to the last: with 8 rows and pageSize 5,
			// selectedRow becomes 7, cursorPos 4 and scrollTop 3, showing rows 3 to 7 with the
			// cursor on the last. Otherwise the cursor rises, and only when it would leave the
			// window does scrollTop drop by one instead.
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = (byte) (menuRows.length - 1);
					if (menuRows.length > pageSize) {
						cursorPos = (short) (pageSize - 1);
						scrollTop = (short) (menuRows.length - pageSize);
						return;
					} else {
						cursorPos = (short) (menuRows.length - 1);
						scrollTop = 0;
						return;
					}
				} else {
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
						scrollTop--;
						if (scrollTop < 0)
							scrollTop = 0;
					}
				}
			}
			// Moving down past the end wraps to row 0 at the top. Otherwise the cursor drops; in a
			// long list it stops at pageSize - 1 and the window scrolls, with scrollTop clamped to
			// menuRows.length - pageSize. With 8 rows, moving from row 4 (cursor 4, scrollTop 0)
			// to row 5 leaves the cursor at 4 and sets scrollTop to 1.
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedRow++;
				if (selectedRow >= menuRows.length) {
					selectedRow = 0;
					cursorPos = 0;
					scrollTop = 0;
					return;
				}
				cursorPos++;
				if (menuRows.length > pageSize) {
					if (cursorPos >= pageSize) {
						cursorPos = (short) (pageSize - 1);
						scrollTop++;
						if (scrollTop >= menuRows.length - pageSize)
							scrollTop = (short) (menuRows.length - pageSize);
					}
				} else if (cursorPos >= menuRows.length)
					cursorPos = (short) (menuRows.length - 1);
			}
			// Confirm opens member selection only outside the attack-item category (selectedIndex
			// 1), and only for items whose effect code is 1, 2, 33 or 80 and above; other codes
			// leave the page unchanged. selectedCol becomes the target member and starts at 0.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedCol = 0;
				if (selectedIndex == 1)
					return;
				if (menuRows.length > 0) {
					itemEffect = gameData.itemData[rowData[selectedRow][0]][2];
					if ((itemEffect == 1) || (itemEffect == 2) || (itemEffect == 33) || (itemEffect >= 80))
						GameMenu.setState((byte) 7);
				}
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Spell page, first step: choosing the caster. The element page opens only if the caster
		// has at least one spell in one of the three elements.
		case 2:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedRow = 0;
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = (byte) (Game.party.length - 1);
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedRow = 0;
				selectedIndex++;
				if (selectedIndex > Game.party.length - 1)
					selectedIndex = 0;
			}
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedRow = 0;
				selectedCol = 0;
				if ((spellsByElement((byte) 0).length > 0) || (spellsByElement((byte) 1).length > 0)
						|| (spellsByElement((byte) 2).length > 0))
					GameMenu.setState((byte) 10);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Skill page, browse only. Changing member resets the row, and up and down wrap within
		// that member's skill list; there is no confirm action here.
		case 3:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedRow = 0;
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = (byte) (Game.party.length - 1);
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedRow = 0;
				selectedIndex++;
				if (selectedIndex > Game.party.length - 1)
					selectedIndex = 0;
			}
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedRow--;
				if (selectedRow < 0)
					selectedRow = (byte) (Game.party[selectedIndex].skillList.length - 1);
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedRow++;
				if (selectedRow > Game.party[selectedIndex].skillList.length - 1)
					selectedRow = 0;
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Equipment page. Left and right change member and refresh the cached stats; up and down
		// wrap over the six slots.
		case 4:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = (byte) (Game.party.length - 1);
				loadPartyStats();
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedIndex++;
				if (selectedIndex > Game.party.length - 1)
					selectedIndex = 0;
				loadPartyStats();
			}
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedRow--;
				if (selectedRow < 0)
					selectedRow = 5;
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedRow++;
				if (selectedRow > 5)
					selectedRow = 0;
			}
			// Confirm loads the candidate list for the chosen slot into menuRows and rowData,
			// computes the preview for its first entry, and opens state 8 even when the list is
			// empty. Slots 4 and 5 both draw from the accessory list, and selectedRow is passed on
			// as the slot to previewEquip and equip.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				switch (selectedRow) {
				case 0:
					menuRows = gameData.toRows(gameData.weapons);
					rowData = gameData.weapons;
					break;

				case 1:
					menuRows = gameData.toRows(gameData.armors);
					rowData = gameData.armors;
					break;

				case 2:
					menuRows = gameData.toRows(gameData.headgear);
					rowData = gameData.headgear;
					break;

				case 3:
					menuRows = gameData.toRows(gameData.footwear);
					rowData = gameData.footwear;
					break;

				case 4:
					menuRows = gameData.toRows(gameData.accessories);
					rowData = gameData.accessories;
					break;

				case 5:
					menuRows = gameData.toRows(gameData.accessories);
					rowData = gameData.accessories;
					break;
				}
				if (menuRows.length > 0)
					previewDeltas = gameData.previewEquip(rowData, selectedCol,
							(byte) Game.party[selectedIndex].stage, selectedRow);
				GameMenu.setState((byte) 8);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Event log: up and down wrap over the listed quests.
		case 5:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = (byte) (availableEvents.length - 1);
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedIndex++;
				if (selectedIndex >= availableEvents.length)
					selectedIndex = 0;
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Save page with a three-slot window. Up from slot 0 wraps to the last slot: with 5 slots,
		// selectedIndex becomes 4, cursorPos 2 and scrollTop 2, so slots 2 to 4 show with the
		// cursor on the bottom one.
		case 6:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 0;
					selectedIndex = (byte) (slotCount - 1);
					cursorPos = 2;
					scrollTop = (short) (slotCount - 3);
					return;
				}
				cursorPos--;
				if (cursorPos < 0) {
					cursorPos = 0;
					scrollTop--;
					if (scrollTop < 0)
						scrollTop = 0;
				}
			}
			// Down follows the bag's list logic with a fixed window of 3. Past the last slot it
			// wraps to slot 0 at the top, and scrollTop never exceeds slotCount - 3.
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedIndex++;
				if (selectedIndex >= slotCount) {
					selectedIndex = 0;
					cursorPos = 0;
					scrollTop = 0;
					return;
				}
				cursorPos++;
				if (cursorPos >= 3) {
					cursorPos = 2;
					scrollTop++;
					if (scrollTop >= slotCount - 3)
						scrollTop = (short) (slotCount - 3);
				}
			}
			// Confirm opens the save-or-load popup. Resetting the animation first makes the popup
			// grow open again instead of appearing at its last size.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedRow = 0;
				resetPanelAnimation();
				GameMenu.setState((byte) 12);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 99);
				return;
			}
			break;

		// Choosing the member who receives the item; left and right wrap over the party.
		case 7:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedCol--;
				if (selectedCol < 0)
					selectedCol = (byte) (Game.party.length - 1);
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedCol++;
				if (selectedCol > Game.party.length - 1)
					selectedCol = 0;
			}
			// Effects 80, 81 and 82 are refused for a member whose stage is 0, 1 or 2
			// respectively; the key press is then ignored and the item kept.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				if ((itemEffect == 80) && (Game.party[selectedCol].stage == 0))
					return;
				if ((itemEffect == 81) && (Game.party[selectedCol].stage == 1))
					return;
				if ((itemEffect == 82) && (Game.party[selectedCol].stage == 2))
					return;
				// Restores scale the item's column 3 value, made positive, by the difficulty rate:
				// with a value of 50 and an effectRates[1][difficulty] of 2, hit points rise by
				// 100. The sum is first stored with += and then passed to setHpClamped or
				// setSpellPoints. For whole-party items only effects 1, 2 and 33 do anything, but
				// the item is still used up.
				short itemId;
				// Items 6301 and 6302 act on the whole party.
				if (((itemId = gameData.itemData[rowData[selectedRow][0]][0]) == 6301) || (itemId == 6302))
					for (int k = 0; k < Game.party.length; k++)
						switch (itemEffect) {
						case 1:
							Game.party[k].setHpClamped(
									Game.party[k].hitPoints += Math.abs(
											gameData.itemData[rowData[selectedRow][0]][3])
											* Inventory.effectRates[1][Inventory.difficulty]);
							break;

						case 2:
							Game.party[k].setSpellPoints(Game.party[k].spellPoints += Math.abs(
									gameData.itemData[rowData[selectedRow][0]][3])
									* Inventory.effectRates[2][Inventory.difficulty]);
							break;

						case 33:
							Game.party[k].setHpClamped(
									Game.party[k].hitPoints += Math.abs(
											gameData.itemData[rowData[selectedRow][0]][3])
											* Inventory.effectRates[1][Inventory.difficulty]);
							Game.party[k]
									.setSpellPoints(Game.party[k].spellPoints += Math.abs(
											gameData.itemData[rowData[selectedRow][0]][3])
											* Inventory.effectRates[2][Inventory.difficulty]);
							break;
						}
				else
					switch (itemEffect) {
					case 1:
						Game.party[selectedCol].setHpClamped(Game.party[selectedCol].hitPoints += Math
								.abs(gameData.itemData[rowData[selectedRow][0]][3])
								* Inventory.effectRates[1][Inventory.difficulty]);
						break;

					case 2:
						Game.party[selectedCol]
								.setSpellPoints(Game.party[selectedCol].spellPoints += Math.abs(
										gameData.itemData[rowData[selectedRow][0]][3])
										* Inventory.effectRates[2][Inventory.difficulty]);
						break;

					case 33:
						Game.party[selectedCol]
								.setHpClamped(Game.party[selectedCol].hitPoints += Math.abs(
										gameData.itemData[rowData[selectedRow][0]][3])
										* Inventory.effectRates[1][Inventory.difficulty]);
						Game.party[selectedCol]
								.setSpellPoints(Game.party[selectedCol].spellPoints += Math.abs(
										gameData.itemData[rowData[selectedRow][0]][3])
										* Inventory.effectRates[2][Inventory.difficulty]);
						break;

					// Effects 80 to 82 add a fixed entry (3100, 3000 or 3210) to the member at the
					// party position equal to the target's stage.
					case 80:
						Game.party[Game.party[selectedCol].stage]
								.addItem((short)3100);
						break;

					case 81:
						Game.party[Game.party[selectedCol].stage]
								.addItem((short)3000);
						break;

					case 82:
						Game.party[Game.party[selectedCol].stage].addItem((short) 3210);
						break;

					// Effects 83 to 93 raise one column of BattleCanvas.growthTable for the
					// target's stage by one; effect 94 raises the target's level by one. Codes not
					// listed here, such as 88, change nothing, but the item is still removed
					// below.
					case 83:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][8]++;
						break;

					case 84:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][12]++;
						break;

					case 85:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][10]++;
						break;

					case 86:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][4]++;
						break;

					case 87:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][2]++;
						break;

					case 89:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][5]++;
						break;

					case 90:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][6]++;
						break;

					case 91:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][13]++;
						break;

					case 92:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][15]++;
						break;

					case 93:
						BattleCanvas.growthTable[Game.party[selectedCol].stage][14]++;
						break;

					case 94:
						Game.party[selectedCol]
								.setLevel((short) (Game.party[selectedCol].
							getLevel() + 1));
						break;
					}
				// One unit of the item is removed by its id, then the bag is reloaded from the top
				// and the page reopened. Activation items (80 to 82) instead go on to state 15,
				// whose notice is drawn over the bag, after the popup animation is reset.
				gameData.removeItem(
						gameData.itemData[rowData[selectedRow][0]][0],
						(short) 1);
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				loadBagCategory();
				GameMenu.setState((byte) 1);
				if ((itemEffect == 80) || (itemEffect == 81) || (itemEffect == 82)) {
					resetPanelAnimation();
					GameMenu.setState((byte) 15);
				}
			}
			// Going back keeps the bag position, but resets the member choice and reloads the
			// category.
			if (Game.keyPressed(18)) {
				selectedCol = 0;
				loadBagCategory();
				GameMenu.setState((byte) 1);
				return;
			}
			break;

		// Choosing equipment for the selected slot. After every move the preview is recomputed for
		// the newly highlighted entry, so the stat columns update at once. Scrolling follows the
		// bag page, except that a wrap past the end still runs the clamp checks below.
		case 8:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedCol--;
				if (selectedCol < 0) {
					selectedCol = (byte) (menuRows.length - 1);
					if (menuRows.length > pageSize) {
						cursorPos = (short) (pageSize - 1);
						scrollTop = (short) (menuRows.length - pageSize);
					} else {
						cursorPos = (short) (menuRows.length - 1);
						scrollTop = 0;
					}
				} else {
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
						scrollTop--;
						if (scrollTop < 0)
							scrollTop = 0;
					}
				}
				if (menuRows.length > 0)
					previewDeltas = gameData.previewEquip(rowData, selectedCol,
							(byte) Game.party[selectedIndex].stage, selectedRow);
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedCol++;
				if (selectedCol >= menuRows.length) {
					selectedCol = 0;
					cursorPos = 0;
					scrollTop = 0;
				} else
					cursorPos++;
				if (menuRows.length > pageSize) {
					if (cursorPos >= pageSize) {
						cursorPos = (short) (pageSize - 1);
						scrollTop++;
						if (scrollTop >= menuRows.length - pageSize)
							scrollTop = (short) (menuRows.length - pageSize);
					}
				} else if (cursorPos >= menuRows.length)
					cursorPos = (short) (menuRows.length - 1);
				if (menuRows.length > 0)
					previewDeltas = gameData.previewEquip(rowData, selectedCol,
							(byte) Game.party[selectedIndex].stage, selectedRow);
			}
			// Equipping needs a non-empty list and an entry whose wearer bits include the member's
			// stage. With a bit set of 5 and stage 1, (5 >> 1) & 1 is 0, so the choice is ignored.
			// An accepted choice opens the equip confirmation popup.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				if (menuRows.length == 0)
					return;
				allowedMask = (short) ((gameData.equipData[rowData[selectedCol][0]][0] / 10) % 10);
				if ((allowedMask >> Game.party[selectedIndex].stage & 1) == 0)
					return;
				resetPanelAnimation();
				GameMenu.setState((byte) 9);
			}
			// Going back reloads the cached stats, since state 4 shows them.
			if (Game.keyPressed(18)) {
				loadPartyStats();
				GameMenu.setState((byte) 4);
				return;
			}
			break;

		// Confirming equips the highlighted entry into slot selectedRow for this member's stage,
		// then refreshes the cached stats before returning to the slot page. Going back returns to
		// the list with the preview intact.
		case 9:
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				gameData.equip(rowData, selectedCol,
						(byte) Game.party[selectedIndex].stage, selectedRow);
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				loadPartyStats();
				GameMenu.setState((byte) 4);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 8);
				return;
			}
			break;

		// Spell list. Left and right cycle the three elements and restart at the first spell; up
		// and down wrap within the element's list.
		case 10:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedCol = 0;
				selectedRow--;
				if (selectedRow < 0)
					selectedRow = 2;
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedCol = 0;
				selectedRow++;
				if (selectedRow > 2)
					selectedRow = 0;
			}
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedCol--;
				if (selectedCol < 0)
					selectedCol = (byte) (spellsByElement(selectedRow).length - 1);
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedCol++;
				if (selectedCol >= spellsByElement(selectedRow).length)
					selectedCol = 0;
			}
			// targetIndex is reset on every confirm, whether or not the spell was allowed.
			if ((Game.confirmPressed() || Game.keyPressed(17))
					&& (spellsByElement(selectedRow).length > 0)) {
				// A spell can be cast here only if its spellDefs[..][1] flag is 1 and the caster
				// has at least its cost, column 4, in mp.
				if ((Inventory.spellDefs[spellsByElement(selectedRow)[selectedCol][0]][1] == 1)
						&&
						(Game.party[selectedIndex].spellPoints >= Inventory.spellDefs[spellsByElement(
								selectedRow)[selectedCol][0]][4]))
					GameMenu.setState((byte) 11);
				targetIndex = 0;
			}
			// Back normally returns to caster selection. A one-member party never passes through
			// state 2, because the tab bar jumps straight to state 10, so here it returns to the
			// tab bar instead.
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 2);
				if (Game.party.length < 2) {
					GameMenu.setState((byte) 99);
					return;
				}
			}
			break;

		// Choosing the spell's target. Confirming deducts the cost in column 4 from the caster,
		// then heals: when the tens digit of the spell's column 0 is 3, every member is healed,
		// otherwise only the target. For 3132, (3132 / 10) % 10 = 3, so each member gains the
		// column 2 value, made positive, times effectRates[1][difficulty].
		case 11:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				targetIndex--;
				if (targetIndex < 0)
					targetIndex = (byte) (Game.party.length - 1);
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				targetIndex++;
				if (targetIndex > Game.party.length - 1)
					targetIndex = 0;
			}
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				final Hero caster =
					Game.party[selectedIndex];
				caster.setSpellPoints(caster.spellPoints -=
					(Inventory.spellDefs[spellsByElement(selectedRow)[selectedCol][0]][4]));
				if ((Inventory.spellDefs[spellsByElement(selectedRow)[selectedCol][0]][0] / 10) % 10 == 3)
					for (int l = 0; l < Game.party.length; l++)
						Game.party[l].setHpClamped(
								Game.party[l].hitPoints += Math.abs(
										Inventory.spellDefs[spellsByElement(selectedRow)[selectedCol][0]][2])
										* Inventory.effectRates[1][Inventory.difficulty]);

				else
					Game.party[targetIndex].setHpClamped(
							Game.party[targetIndex].hitPoints += Math.abs(
									Inventory.spellDefs[spellsByElement(selectedRow)[selectedCol][0]][2])
									* Inventory.effectRates[1][Inventory.difficulty]);

				// Afterwards the element page resets to its first entry and control returns to
				// caster selection in state 2.
				selectedRow = 0;
				selectedCol = 0;
				GameMenu.setState((byte) 2);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 10);
				return;
			}
			break;

		// Save-or-load popup: row 0 saves and row 1 loads. Loading is refused for a slot whose
		// first info string equals the marker compared here, the same marker paintSaveSlots checks
		// to choose its short label. Confirm opens the yes-or-no popup with yes preselected.
		case 12:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedRow--;
				if (selectedRow < 0)
					selectedRow = 1;
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedRow++;
				if (selectedRow > 1)
					selectedRow = 0;
			}
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				if ((Game.saveInfo[selectedIndex][0]).equals("\u7A7A") && (selectedRow == 1))
					return;

				selectedCol = 0;
				GameMenu.setState((byte) 13);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 6);
				return;
			}
			break;

		// Yes-or-no popup. Back returns to the save-or-load popup, and answering no (selectedCol
		// 1) returns to the tab bar.
		case 13:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedCol--;
				if (selectedCol < 0)
					selectedCol = 1;
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedCol++;
				if (selectedCol > 1)
					selectedCol = 0;
			}
			if (Game.keyPressed(18))
				GameMenu.setState((byte) 12);
			if (Game.confirmPressed() || Game.keyPressed(17))
				if (selectedCol == 1)
					GameMenu.setState((byte) 99);
				else {
					// The chosen slot is published in Game.saveSlot before either branch. Saving
					// sets state 14 before starting the thread, so the in-progress panel is
					// showing when the thread runs; updateMenu has no case for 14, so keys are
					// ignored while it is set. Loading sets loadRequest, closes the menu and hands
					// control to Game state 9.
					Game.saveSlot = selectedIndex;
					switch (selectedRow) {
					case 0:
						saveThread = null;
						saveThread = new SaveThread(this);
						GameMenu.setState((byte) 14);
						saveThread.start();
						return;

					case 1:
						Game.instance.loadRequest = 1;
						Game.menuActive = false;
						Game.setState((byte) 9);
						return;
					}
				}
			break;

		// Notice after an activation item: any key returns to the bag.
		case 15:
			if (Game.anyKeyPressed())
				GameMenu.setState((byte) 1);
			break;

		// Tab bar. Left and right wrap over the seven tabs and clear every selection, then preload
		// what that tab's preview needs, because paint draws the highlighted tab's page greyed in
		// this state. That means bag rows for tab 1, cached stats for tab 4, the quest list for
		// tab 5 and a closed popup for tab 6.
		case 99:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				tabIndex--;
				if (tabIndex < 0)
					tabIndex = 6;
				selectedIndex = 0;
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				switch (tabIndex) {
				case 1:
					loadBagCategory();
					break;
					
				case 4:
					loadPartyStats();
					break;
					
				case 5:
					buildEventList();
					break;
					
				case 6:
					resetPanelAnimation();
					break;
				}
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				tabIndex++;
				if (tabIndex > 6)
					tabIndex = 0;
				selectedIndex = 0;
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				switch (tabIndex) {
				case 1:
					loadBagCategory();
					break;
					
				case 4:
					loadPartyStats();
					break;
					
				case 5:
					buildEventList();
					break;
					
				case 6:
					resetPanelAnimation();
					break;
				}
			}
			// Confirm enters the highlighted page; tab 0 has no page to enter. A one-member party
			// skips caster selection and opens the spell list directly.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedIndex = 0;
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				switch (tabIndex) {
				case 1:
					loadBagCategory();
					GameMenu.setState((byte) 1);
					break;

				case 2:
					if (Game.party.length < 2) {
						GameMenu.setState((byte) 10);
						break;
					}
					GameMenu.setState((byte) 2);
					break;

				case 3:
					GameMenu.setState((byte) 3);
					break;

				case 4:
					GameMenu.setState((byte) 4);
					break;

				case 5:
					GameMenu.setState((byte) 5);
					break;

				case 6:
					GameMenu.setState((byte) 6);
					break;
				}
			}
			// Leaving the menu sets every member's state to 0, calls queueMoves on each, and
			// clears Game.menuActive.
			if (Game.keyPressed(18)) {
				for (int member = 0; member < Game.party.length; member++) {
					Game.party[member].setState((byte) 0);
					Game.party[member].queueMoves();
				}

				Game.menuActive = false;
				return;
			}
			break;
		}
	}

	/**
	 * Draws the current state's screen. On alternate blink phases the pointer is drawn one pixel
	 * apart, so it appears to bob. List pointers sit at y = 139 + 25 * (row - scrollTop), in step
	 * with list text drawn at baseline 150 + 25 * visible row, and member pointers sit at x = 60 +
	 * 76 * member, under the party bars.
	 */
	public final void paint(final Graphics graphics) {
		switch (GameMenu.state) {
		case 0:
			paintPartyStatus(graphics);
			break;

		case 1:
			paintBagList(graphics);
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				graphics.drawImage(GameMenu.cursorImage, 40 + selectedIndex * 34, 48, 0);
			else
				graphics.drawImage(GameMenu.cursorImage, 40 + selectedIndex * 34, 47, 0);
			// In a long list the pointer uses the row's position inside the visible window; in a
			// short list it uses the row itself. Nothing is drawn for an empty list.
			if (menuRows.length > pageSize) {
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 139 + (selectedRow - scrollTop) * 25, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 139 + (selectedRow - scrollTop) * 25, 0, Sprite.TRANS_ROT90);
			} else if (menuRows.length > 0)
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 139 + selectedRow * 25, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 139 + selectedRow * 25, 0, Sprite.TRANS_ROT90);
			break;

		case 2:
			paintSpellPage(graphics);
			paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, (byte) -1, true,
					tabIndex);
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				graphics.drawImage(GameMenu.cursorImage, 60 + selectedIndex * 76, GameMenu.screenHeight - 55, 0);
			else
				graphics.drawImage(GameMenu.cursorImage, 60 + selectedIndex * 76, GameMenu.screenHeight - 54, 0);
			break;

		case 3:
			paintSkillList(graphics);
			if (Game.party[selectedIndex].skillList.length > 0)
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 83 + selectedRow * 25, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 83 + selectedRow * 25, 0, Sprite.TRANS_ROT90);
			if (Game.party.length > 1)
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					graphics.drawImage(GameMenu.cursorImage, 60 + selectedIndex * 76, GameMenu.screenHeight - 55, 0);
				else
					graphics.drawImage(GameMenu.cursorImage, 60 + selectedIndex * 76, GameMenu.screenHeight - 54, 0);
			break;

		// The pointer uses the same spacing as the slot boxes in paintEquipSlots, y = 70 + 200 *
		// (row + 1) / 7, so row 0 is at 98 and row 5 at 241.
		case 4:
			paintEquipSlots(graphics);
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 70 + 200 * (selectedRow + 1)
						/ 7, Graphics.VCENTER | Graphics.HCENTER, Sprite.TRANS_ROT90);
			else
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 70 + 200 * (selectedRow + 1)
						/ 7, Graphics.VCENTER | Graphics.HCENTER, Sprite.TRANS_ROT90);
			if (Game.party.length > 1)
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					graphics.drawImage(GameMenu.cursorImage, 60 + selectedIndex * 76, GameMenu.screenHeight - 55, 0);
				else
					graphics.drawImage(GameMenu.cursorImage, 60 + selectedIndex * 76, GameMenu.screenHeight - 54, 0);
			break;

		case 5:
			paintEventList(graphics);
			if (availableEvents.length < 1)
				break;
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 59 + selectedIndex * 25, 0, Sprite.TRANS_ROT90);
			else
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 59 + selectedIndex * 25, 0, Sprite.TRANS_ROT90);
			break;

		// The frame around the save slot under the cursor alternates between white and the border
		// colour to flash.
		case 6:
			paintSaveSlots(graphics);
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				graphics.setColor(0xFFFFFF);
			else
				graphics.setColor(0xA77833);
			GameMenu.drawCornerFrame(graphics, 23, 54 + 71 * cursorPos, 203, 59);
			break;

		case 7:
			paintBagList(graphics);
			paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, selectedIndex, true,
					tabIndex);
			graphics.setColor(0xFFFFFF);
			if (menuRows.length > pageSize)
				GameMenu.drawCornerFrame(graphics, 30, 133 + (selectedRow - scrollTop) * 25, 100, 22);
			else if (menuRows.length > 0)
				GameMenu.drawCornerFrame(graphics, 30, 133 + selectedRow * 25, 100, 22);
			// Whole-party items mark every member; other items mark only the chosen one.
			short itemId;
			if (((itemId = gameData.itemData[rowData[selectedRow][0]][0]) == 6301) || (itemId == 6302)) {
				for (int j = 0; j < Game.party.length; j++)
					if (isBlinkOn(GameMenu.blinkPeriod, 2))
						graphics.drawImage(GameMenu.cursorImage, 60 + j * 76, GameMenu.screenHeight - 55, 0);
					else
						graphics.drawImage(GameMenu.cursorImage, 60 + j * 76, GameMenu.screenHeight - 54, 0);
			} else
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					graphics.drawImage(GameMenu.cursorImage, 60 + selectedCol * 76, GameMenu.screenHeight - 55, 0);
				else
					graphics.drawImage(GameMenu.cursorImage, 60 + selectedCol * 76, GameMenu.screenHeight - 54, 0);
			break;

		case 8:
			paintEquipChoices(graphics);
			if (menuRows.length > pageSize) {
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 139 + (selectedCol - scrollTop) * 25, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 139 + (selectedCol - scrollTop) * 25, 0, Sprite.TRANS_ROT90);
			} else if (menuRows.length > 0)
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 139 + selectedCol * 25, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 139 + selectedCol * 25, 0, Sprite.TRANS_ROT90);
			// Members other than the one being equipped are greyed out under their status bars.
			for (int k = 0; k < Game.party.length; k++)
				if (selectedIndex != k)
					dimPartyBar(graphics, 5 + k * 76, 268, 75, 30);

			break;

		case 9:
			paintEquipChoices(graphics);
			graphics.setColor(0xFFFFFF);
			if (menuRows.length > pageSize)
				GameMenu.drawCornerFrame(graphics, 30, 133 + (selectedCol - scrollTop) * 25, 100, 22);
			else if (menuRows.length > 0)
				GameMenu.drawCornerFrame(graphics, 30, 133 + selectedCol * 25, 100, 22);
			for (int member = 0; member < Game.party.length; member++)
				if (selectedIndex != member)
					dimPartyBar(graphics, 5 + member * 76, 268, 75, 30);

			// The question text is drawn only once the popup has finished opening.
			if (animatePanel(graphics, 70, 100, 100, 60)) {
				graphics.setColor(0);
				graphics.drawString("\u88C5\u5907\uFF1F", 120, 120, Graphics.TOP | Graphics.HCENTER);
			}
			break;

		case 10:
			paintSpellPage(graphics);
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				graphics.drawImage(GameMenu.cursorImage, 40 + selectedRow * 34, 48, 0);
			else
				graphics.drawImage(GameMenu.cursorImage, 40 + selectedRow * 34, 47, 0);
			if (spellsByElement(selectedRow).length > 0) {
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 139 + selectedCol * 25, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 139 + selectedCol * 25, 0, Sprite.TRANS_ROT90);
			}
			for (int member = 0; member < Game.party.length; member++)
				if (selectedIndex != member)
					dimPartyBar(graphics, 5 + member * 76, 268, 75, 30);

			break;

		case 11:
			paintSpellPage(graphics);
			paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, selectedRow, true,
					tabIndex);
			graphics.setColor(0xFFFFFF);
			if (spellsByElement(selectedRow).length > 0)
				GameMenu.drawCornerFrame(graphics, 30, 133 + selectedCol * 25, 100, 22);
			// Uses the same tens-digit test as state 11 in updateMenu to choose between one
			// pointer on the target and pointers on every member.
			if (Inventory.spellDefs[spellsByElement(selectedRow)[selectedCol][0]][0] / 10 % 10 != 3) {
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					graphics.drawImage(GameMenu.cursorImage, 60 + targetIndex * 76, GameMenu.screenHeight - 55, 0);
				else
					graphics.drawImage(GameMenu.cursorImage, 60 + targetIndex * 76, GameMenu.screenHeight - 54, 0);
			} else {
				for (int member = 0; member < Game.party.length; member++)
					if (isBlinkOn(GameMenu.blinkPeriod, 2))
						graphics.drawImage(GameMenu.cursorImage, 60 + member * 76, GameMenu.screenHeight - 55, 0);
					else
						graphics.drawImage(GameMenu.cursorImage, 60 + member * 76, GameMenu.screenHeight - 54, 0);

			}
			break;

		case 12:
			paintSaveSlots(graphics);
			if (animatePanel(graphics, 50, 100, 140, 100)) {
				graphics.setColor(0);
				graphics.drawString("\u4FDD\u5B58", 120, 120, Graphics.TOP | Graphics.HCENTER);
				// The load option is greyed for a slot holding the marker string, matching the
				// refusal in updateMenu.
				if ((Game.saveInfo[selectedIndex][0]).equals("\u7A7A"))
					graphics.setColor(0x888888);
				graphics.drawString("\u8BFB\u53D6", 120, 160, Graphics.TOP | Graphics.HCENTER);
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 85, 125 + selectedRow * 40, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 84, 125 + selectedRow * 40, 0, Sprite.TRANS_ROT90);
			}
			break;

		case 13:
			paintSaveSlots(graphics);
			if (animatePanel(graphics, 50, 100, 140, 100)) {
				graphics.setColor(0);
				if (selectedRow == 0)
					graphics.drawString("\u4FDD\u5B58\u8BB0\u5F55\uFF1F", 120, 120, Graphics.TOP | Graphics.HCENTER);
				else
					graphics.drawString("\u8BFB\u53D6\u8BB0\u5F55\uFF1F", 120, 120, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u662F", 90, 160, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u5426", 150, 160, Graphics.TOP | Graphics.HCENTER);
			}
			// The yes-or-no pointer is drawn even while the popup is still growing.
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 65 + selectedCol * 60, 165, 0, Sprite.TRANS_ROT90);
			else
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 64 + selectedCol * 60, 165, 0, Sprite.TRANS_ROT90);
			break;

		case 14:
			paintSaveSlots(graphics);
			if (animatePanel(graphics, 50, 100, 140, 100)) {
				graphics.setColor(0);
				graphics.drawString("\u4FDD\u5B58\u4E2D", 120, 140, Graphics.TOP | Graphics.HCENTER);
			}
			break;

		// The notice text depends on the effect code: 80 and 81 each have their own text, and any
		// other code gets the third.
		case 15:
			paintBagList(graphics);
			if (animatePanel(graphics, 50, 100, 140, 60)) {
				graphics.setColor(0);
				if (itemEffect == 80)
					graphics.drawString("\u708E\u5492\u4ED9\u672F\u6FC0\u6D3B\uFF01", 120, 120, Graphics.TOP | Graphics.HCENTER);
				else
					if (itemEffect == 81)
						graphics.drawString("\u96F7\u5492\u4ED9\u672F\u6FC0\u6D3B\uFF01", 120, 120, Graphics.TOP | Graphics.HCENTER);

					else
						graphics.drawString("\u51B0\u5492\u4ED9\u672F\u6FC0\u6D3B\uFF01", 120, 120, Graphics.TOP | Graphics.HCENTER);
			}
			break;

		// Each tab page is drawn greyed as a preview, since the page painters switch to grey text
		// when state is 99.
		case 99:
			switch (tabIndex) {
			case 0:
				paintPartyStatus(graphics);
				break;
				
			case 1:
				paintBagList(graphics);
				paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, (byte) -1, true,
						tabIndex);
				break;
				
			case 2:
				paintSpellPage(graphics);
				paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, (byte) -1, true,
						tabIndex);
				break;
				
			case 3:
				paintSkillList(graphics);
				break;
				
			case 4:
				paintEquipSlots(graphics);
				break;
				
			case 5:
				paintEventList(graphics);
				break;
				
			case 6:
				paintSaveSlots(graphics);
				break;
			}
			break;
		}
	}

	/**
	 * Draws one column per party member, each (screenWidth - 4) / 3 wide, so a 240-pixel screen
	 * gives columns starting at x 4, 82 and 160. The member's stage picks the 11-pixel name row
	 * and the element icon, and stage 2's body is drawn 5 pixels lower. Each number passes x plus
	 * 5 per digit to drawNumber, which draws leftward from there: a 3-digit value at base 24 spans
	 * 26 to 39.
	 */
	private void paintPartyStatus(final Graphics graphics) {
		paintHeader(graphics);
		for (int i = 0; i < Game.party.length; i++) {
			paintCategoryPanel(graphics, 4 + (GameMenu.screenWidth - 4) / 3 * i, 45, (GameMenu.screenWidth - 4) / 3 - 3,
					GameMenu.screenHeight-100, 0, tabIndex, false, tabIndex);
			graphics.setColor(0xA77833);
			GameMenu.drawCornerFrame(graphics, 8 + (GameMenu.screenWidth - 4) / 3 * i, 79, (GameMenu.screenWidth - 4) / 3 - 11, GameMenu.screenHeight-138);
			DrawUtil.drawRegion(0, Game.party[i].stage * 11, 35, 11, 24 + (GameMenu.screenWidth - 4) / 3 * i, 57, graphics, GameMenu.nameImage, 0, 0);
			if (Game.party[i].stage == 2)
				Game.party[i].drawBody(graphics, 42 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight - 175 + 5);
			else
				Game.party[i].drawBody(graphics, 42 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight - 175);
			if (Game.party[i].stage == 0)
				graphics.drawImage(GameMenu.fireIcon, 52 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-238, 0);
			if (Game.party[i].stage == 1)
				graphics.drawImage(GameMenu.thunderIcon, 52 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-238, 0);
			if (Game.party[i].stage == 2)
				graphics.drawImage(GameMenu.iceIcon, 52 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-238, 0);
			DrawUtil.drawRegion(0, 0, 22, 11, 14 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-237, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(22, 0, 11, 11, 11 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-160, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(33, 0, 11, 11, 43 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-160, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(44, 0, 11, 11, 11 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-146, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(55, 0, 11, 11, 43 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-146, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(66, 0, 11, 11, 31 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-126, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(77, 0, 11, 11, 11 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-110, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(88, 0, 11, 11, 47 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-110, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(99, 0, 33, 11, 11 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-87, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(132, 0, 33, 11, 11 + (GameMenu.screenWidth - 4) / 3 * i, GameMenu.screenHeight-73, graphics, GameMenu.labelImage, 0, 0);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].heroLevel,
					40 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].heroLevel) * 5, GameMenu.screenHeight - 235);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getAttack(),
					24 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getAttack()) * 5, GameMenu.screenHeight - 158);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getDefense(),
					56 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getDefense()) * 5, GameMenu.screenHeight - 158);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getFireAffinity(),
					24 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getFireAffinity()) * 5, GameMenu.screenHeight - 144);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getThunderAffinity(),
					56 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getThunderAffinity()) * 5, GameMenu.screenHeight - 144);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getSpeed(),
					44 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getSpeed()) * 5, GameMenu.screenHeight - 124);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getIceAffinity(),
					24 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getIceAffinity()) * 5, GameMenu.screenHeight - 108);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getEvasion(),
					60 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getEvasion()) * 5, GameMenu.screenHeight - 108);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].exp,
					50 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].exp) * 5, GameMenu.screenHeight - 85);
			drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getExpToNextLevel(),
					50 + (GameMenu.screenWidth - 4) / 3 * i + digitCount(Game.party[i].getExpToNextLevel()) * 5, GameMenu.screenHeight - 71);
		}

	}

	/**
	 * Refreshes menuRows with the equipped-item rows and snapshots the selected member's seven
	 * stats into the cached fields. The equipment pages read these rows by slot + 6 * stage, so
	 * the list holds six rows per stage.
	 */
	private void loadPartyStats() {
		menuRows = gameData.equippedRows();
		cachedAttack = Game.party[selectedIndex].getAttack();
		cachedFireAffinity = Game.party[selectedIndex].getFireAffinity();
		cachedDefense = Game.party[selectedIndex].getDefense();
		cachedThunderAffinity = Game.party[selectedIndex].getThunderAffinity();
		cachedEvasion = Game.party[selectedIndex].getEvasion();
		cachedSpeed = Game.party[selectedIndex].getSpeed();
		cachedIceAffinity = Game.party[selectedIndex].getIceAffinity();
	}

	/**
	 * Draws the six slot boxes for the selected member, each labelled with the equipped item's
	 * name from row i + 6 * stage (for stage 2 and slot 3, that is row 15), plus the highlighted
	 * slot's two description texts. It also records that name in selectedItemName for state 8. The
	 * stats shown are the cached values, not recomputed each frame.
	 */
	private void paintEquipSlots(final Graphics graphics) {
		paintHeader(graphics);
		paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 0, selectedRow, false,
				tabIndex);
		GameMenu.drawFrame(graphics, 152, 127, 83, 68);
		GameMenu.drawFrame(graphics, 152, 197, 83, 68);
		graphics.setColor(255, 219, 139);
		graphics.drawString(equipSlotNames[selectedRow], 75, 55, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(GameMenu.equipTabIcon, 33, 100, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(GameMenu.clothesIcon, 33, 129, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(GameMenu.headIcon, 33, 157, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(footwearIcon, 33, 186, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(GameMenu.accessoryIcon, 33, 214, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(GameMenu.accessoryIcon, 33, 243, Graphics.VCENTER | Graphics.HCENTER);
		for (int i = 0; i < 6; i++) {
			graphics.setColor(0xD6AF64);
			graphics.fillRoundRect(52, 60 + 200 * (i + 1) / 7, 80, 22, 15, 15);
			graphics.setColor(0xA77838);
			graphics.drawRoundRect(52, 60 + 200 * (i + 1) / 7, 80, 22, 15, 15);
			if (GameMenu.state == 99)
				graphics.setColor(0x888888);
			else
				graphics.setColor(0);
			graphics.drawString(menuRows[i + 6 * Game.party[selectedIndex].stage][0], 60, 62 + 200 * (i + 1) / 7, 0);
		}

		final String[] lines = TextUtil.wrapText(menuRows[selectedRow + 6 * Game.party[selectedIndex].stage][1],
				75, 0);
		for (int j = 0; j < lines.length; j++)
			graphics.drawString(lines[j], 155, 130 + j * GameMenu.lineHeight, 0);

		final String[] lines2 = TextUtil
				.wrapText(menuRows[selectedRow + 6 * Game.party[selectedIndex].stage][2], 75, 0);
		for (int k = 0; k < lines2.length; k++)
			graphics.drawString(lines2[k], 155, 200 + k * GameMenu.lineHeight, 0);

		selectedItemName = menuRows[selectedRow + 6 * Game.party[selectedIndex].stage][0];
		DrawUtil.drawRegion(22, 0, 11, 11, 155, 47, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(33, 0, 11, 11, 155, 60, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(44, 0, 11, 11, 155, 73, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(55, 0, 11, 11, 155, 86, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(66, 0, 11, 11, 175, 99, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(77, 0, 11, 11, 155, 112, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(88, 0, 11, 11, 196, 112, graphics, labelBoldImage, 0, 0);
		Game.party[selectedIndex].drawIdleAnimation(graphics, 0, 220, 95, false);
		// 256 is 0x000100, so the two outer lines are almost black around the lighter middle line.
		graphics.setColor(256);
		graphics.drawLine(GameMenu.screenWidth - 1, 30, GameMenu.screenWidth - 1, 100);
		graphics.drawLine(GameMenu.screenWidth - 3, 30, GameMenu.screenWidth - 3, 100);
		graphics.setColor(0xFEB650);
		graphics.drawLine(GameMenu.screenWidth - 2, 30, GameMenu.screenWidth - 2, 100);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedAttack, 180, 49);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedDefense, 180, 62);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedFireAffinity, 180, 75);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedThunderAffinity, 180, 88);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedSpeed, 200, 101);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedIceAffinity, 176, 114);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedEvasion, 217, 114);
	}

	/**
	 * Draws the candidate list for one slot, greying entries the member cannot wear by the same
	 * wearer-bit test used in state 8. When the highlighted entry is wearable, the preview column
	 * shows each cached stat plus its delta with an arrow. For attack 30 and delta +5 it prints 30
	 * and 35 with the first arrow cell; a negative delta uses the cell 5 pixels to the right.
	 */
	private void paintEquipChoices(final Graphics graphics) {
		paintHeader(graphics);
		paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 0, selectedCol, false,
				tabIndex);
		GameMenu.drawFrame(graphics, 152, 127, 83, 68);
		GameMenu.drawFrame(graphics, 152, 197, 83, 68);
		graphics.setColor(255, 219, 139);
		graphics.drawString(equipSlotNames[selectedRow], 75, 55, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, 8, 80, 138, 20);
		GameMenu.drawCornerFrame(graphics, 8, 105, 138, GameMenu.screenHeight - 165);
		graphics.setColor(0x723405);
		graphics.drawString(selectedItemName, 140, 96, Graphics.BASELINE | Graphics.RIGHT);
		for (int i = 0; i < (GameMenu.screenHeight - 165) / 25; i++)
			graphics.drawLine(30, 130 + i * 25, 130, 130 + i * 25);

		DrawUtil.drawRegion(0, 12 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 35, 117, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 13 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 105, 117, graphics, GameMenu.fontImage, 0, 0);
		graphics.setColor(0x723405);
		if (menuRows.length <= pageSize) {
			for (int j = 0; j < menuRows.length; j++) {
				graphics.setColor(0);
				allowedMask = (short) ((gameData.equipData[rowData[j][0]][0] / 10) % 10);
				if ((allowedMask >> Game.party[selectedIndex].stage & 1) == 0)
					graphics.setColor(0x888888);
				graphics.drawString(menuRows[j][0], 35, 150 + j * 25, Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + rowData[j][1], 130, 150 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
			}

		} else {
			// Long lists draw exactly pageSize rows starting at scrollTop, so scrollTop must stay
			// at most menuRows.length - pageSize, which the key handling keeps.
			for (int k = GameMenu.scrollTop; k < pageSize+GameMenu.scrollTop; k++) {
				graphics.setColor(0);
				allowedMask = (short) ((gameData.equipData[rowData[k][0]][0] / 10) % 10);
				if ((allowedMask >> Game.party[selectedIndex].stage & 1) == 0)
					graphics.setColor(0x888888);
				graphics.drawString(menuRows[k][0], 35, 150 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + rowData[k][1], 130, 150 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.RIGHT);
			}

			// The scroll track image is drawn twice through clips, once with its top at 106 and
			// once with its bottom ending at 260. The thumb moves down from 130 by scrollTop * 114
			// / (rows - pageSize) and is pinned to 244 at the last position: with 8 rows the range
			// is 3, so scrollTop 1 gives 168 and scrollTop 3 gives 244.
			graphics.setClip(9, 106, 10, 140);
			graphics.drawImage(GameMenu.scrollTrackImage, 9, 106, 0);
			graphics.setClip(9, 240, 10, 20);
			graphics.drawImage(GameMenu.scrollTrackImage, 9, 260, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
			if (GameMenu.scrollTop == menuRows.length - pageSize)
				graphics.drawImage(GameMenu.scrollThumbImage, 10, 244, 0);
			else
				graphics.drawImage(GameMenu.scrollThumbImage, 10, 130 + GameMenu.scrollTop * 114 / (menuRows.length - pageSize), 0);
		}
		if (menuRows.length > 0) {
			graphics.setColor(0);
			allowedMask = (short) ((gameData.equipData[rowData[selectedCol][0]][0] / 10) % 10);
			if ((allowedMask >> Game.party[selectedIndex].stage & 1) == 0)
				graphics.setColor(0x888888);
			final String[] lines = TextUtil.wrapText(menuRows[selectedCol][1], 75, 0);
			for (int l = 0; l < lines.length; l++)
				graphics.drawString(lines[l], 155, 130 + l * GameMenu.lineHeight, 0);

			final String[] lines2 = TextUtil.wrapText(menuRows[selectedCol][2], 75, 0);
			for (int line = 0; line < lines2.length; line++)
				graphics.drawString(lines2[line], 155, 200 + line * GameMenu.lineHeight, 0);

		}
		DrawUtil.drawRegion(22, 0, 11, 11, 155, 47, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(33, 0, 11, 11, 155, 60, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(44, 0, 11, 11, 155, 73, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(55, 0, 11, 11, 155, 86, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(66, 0, 11, 11, 175, 99, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(77, 0, 11, 11, 155, 112, graphics, labelBoldImage, 0, 0);
		DrawUtil.drawRegion(88, 0, 11, 11, 196, 112, graphics, labelBoldImage, 0, 0);
		Game.party[selectedIndex].drawIdleAnimation(graphics, 0, 220, 95, false);
		graphics.setColor(256);
		graphics.drawLine(GameMenu.screenWidth - 1, 30, GameMenu.screenWidth - 1, 100);
		graphics.drawLine(GameMenu.screenWidth - 3, 30, GameMenu.screenWidth - 3, 100);
		graphics.setColor(0xFEB650);
		graphics.drawLine(GameMenu.screenWidth - 2, 30, GameMenu.screenWidth - 2, 100);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedAttack, 180, 49);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedDefense, 180, 62);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedFireAffinity, 180, 75);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedThunderAffinity, 180, 88);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedSpeed, 200, 101);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedIceAffinity, 176, 114);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedEvasion, 217, 114);
		if (menuRows.length == 0)
			return;
		// previewDeltas index map: 1 attack, 2 defence, 4 fire, 3 thunder, 6 speed, 5 ice, 7
		// evasion. Fire and thunder take indices 4 and 3, the reverse of their display order.
		allowedMask = (short) ((gameData.equipData[rowData[selectedCol][0]][0] / 10) % 10);
		if ((allowedMask >> Game.party[selectedIndex].stage & 1) != 0) {
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedAttack + previewDeltas[1], 202, 49);
			if (previewDeltas[1] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 181, 49, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[1] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 181, 49, graphics, GameMenu.arrowImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedDefense + previewDeltas[2], 202, 62);
			if (previewDeltas[2] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 181, 62, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[2] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 181, 62, graphics, GameMenu.arrowImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedFireAffinity + previewDeltas[4], 202, 75);
			if (previewDeltas[4] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 181, 75, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[4] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 181, 75, graphics, GameMenu.arrowImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedThunderAffinity + previewDeltas[3], 202, 88);
			if (previewDeltas[3] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 181, 88, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[3] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 181, 88, graphics, GameMenu.arrowImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedSpeed + previewDeltas[6], 222, 101);
			if (previewDeltas[6] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 201, 101, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[6] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 201, 101, graphics, GameMenu.arrowImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedIceAffinity + previewDeltas[5], 193, 114);
			if (previewDeltas[5] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 177, 114, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[5] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 177, 114, graphics, GameMenu.arrowImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, cachedEvasion + previewDeltas[7], 234, 114);
			if (previewDeltas[7] > 0)
				DrawUtil.drawRegion(0, 0, 5, 7, 218, 114, graphics, GameMenu.arrowImage, 0, 0);
			else if (previewDeltas[7] < 0)
				DrawUtil.drawRegion(5, 0, 5, 7, 218, 114, graphics, GameMenu.arrowImage, 0, 0);
		}
	}

	/**
	 * Maps selectedIndex 0, 1 and 2 to the recovery, attack and other item lists, pointing rowData
	 * at the inventory array itself. Any other value leaves the previous lists in place.
	 */
	private void loadBagCategory() {
		switch (selectedIndex) {
		case 0:
			menuRows = gameData.toRows(gameData.recoveryItems);
			rowData = gameData.recoveryItems;
			break;
			
		case 1:
			menuRows = gameData.toRows(gameData.attackItems);
			rowData = gameData.attackItems;
			break;
			
		case 2:
			menuRows = gameData.toRows(gameData.otherItems);
			rowData = gameData.otherItems;
			break;	
		}
	}

	/**
	 * Draws the bag page: the category heading, up to pageSize rows of name and count, a scroll
	 * bar for long lists, and the highlighted item's two descriptions on the right. Text turns
	 * grey in state 99, when the page is only a preview.
	 */
	private void paintBagList(final Graphics graphics) {
		paintHeader(graphics);
		paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, selectedIndex, false,
				tabIndex);
		GameMenu.drawFrame(graphics, 152, 45, 83, 150);
		GameMenu.drawFrame(graphics, 152, 197, 83, 68);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, 8, 80, 138, 20);
		graphics.setColor(0x723405);
		graphics.drawString(itemCategoryNames[selectedIndex], 140, 96, Graphics.BASELINE | Graphics.RIGHT);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, 8, 105, 138, GameMenu.screenHeight - 165);
		for (int i = 0; i < (GameMenu.screenHeight - 165) / 25; i++)
			graphics.drawLine(30, 130 + i * 25, 135, 130 + i * 25);

		DrawUtil.drawRegion(0, 12 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 35, 117, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 13 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 105, 117, graphics, GameMenu.fontImage, 0, 0);
		if (GameMenu.state == 99)
			graphics.setColor(0x888888);
		else
			graphics.setColor(0);
		// Short lists draw every row at its own index and ignore scrollTop.
		if (menuRows.length <= pageSize) {
			for (int j = 0; j < menuRows.length; j++) {
				graphics.drawString(menuRows[j][0], 35, 150 + j * 25, Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + rowData[j][1], 130, 150 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
			}
			
		} else {
			for (int k = GameMenu.scrollTop; k < pageSize + GameMenu.scrollTop; k++) {
				graphics.drawString(menuRows[k][0], 35, 150 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + rowData[k][1], 130, 150 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.RIGHT);
			}
			graphics.setClip(9, 106, 10, 140);
			graphics.drawImage(GameMenu.scrollTrackImage, 9, 106, 0);
			graphics.setClip(9, 240, 10, 20);
			graphics.drawImage(GameMenu.scrollTrackImage, 9, 260, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
			if (GameMenu.scrollTop == menuRows.length - pageSize)
				graphics.drawImage(GameMenu.scrollThumbImage, 10, 244, 0);
			else
				graphics.drawImage(GameMenu.scrollThumbImage, 10, 130 + GameMenu.scrollTop * 114 / (menuRows.length - pageSize), 0);
		}
		if (menuRows.length > 0) {
			final String[] lines = TextUtil.wrapText(menuRows[selectedRow][1], 75, 0);
			for (int line = 0; line < lines.length; line++)
				graphics.drawString(lines[line], 155, 48 + line * GameMenu.lineHeight, 0);

			final String[] lines2 = TextUtil.wrapText(menuRows[selectedRow][2], 75, 0);
			for (int line = 0; line < lines2.length; line++)
				graphics.drawString(lines2[line], 155, 200 + line * GameMenu.lineHeight, 0);

		}
	}

	/**
	 * Collects the selected member's spells of one element. Elements 0, 1 and 2 match spell ids
	 * whose hundreds part is 31, 30 and 32. The buffer holds at most 5 matches. The result is
	 * trimmed to the number found, and it is null when input is blocked.
	 */
	private short[][] spellsByElement(final byte element) {
		Object obj = null;
		if (BattleCanvas.isInputBlocked())
			return (short[][]) obj;
		// Spells are matched by the hundreds part of spellDefs column 0: a value of 3132 there
		// gives 31, so that spell belongs to element 0.
		final short[][] found = new short[5][2];
		int count = 0;
		for (int j = 0; j < Game.party[selectedIndex].spellList.length; j++)
			switch (element) {
			case 0:
				if (Inventory.spellDefs[Game.party[selectedIndex].spellList[j][0]][0] / 100 == 31) {
					found[count][0] = Game.party[selectedIndex].spellList[j][0];
					found[count][1] = Game.party[selectedIndex].spellList[j][1];
					count++;
				}
				break;

			case 1:
				if (Inventory.spellDefs[Game.party[selectedIndex].spellList[j][0]][0] / 100 == 30) {
					found[count][0] = Game.party[selectedIndex].spellList[j][0];
					found[count][1] = Game.party[selectedIndex].spellList[j][1];
					count++;
				}
				break;

			case 2:
				if (Inventory.spellDefs[Game.party[selectedIndex].spellList[j][0]][0] / 100 == 32) {
					found[count][0] = Game.party[selectedIndex].spellList[j][0];
					found[count][1] = Game.party[selectedIndex].spellList[j][1];
					count++;
				}
				break;
			}

		// The five-slot buffer is trimmed to the number found. paintSpellPage and the spell states
		// call this method again for every access, so each call rebuilds the arrays from the
		// member's current spell list.
		final short[][] result = new short[count][2];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	/**
	 * Draws the spell page for the element in selectedRow: each spell's name and cost (spellDefs
	 * column 4), and for the highlighted spell a level figure, the value behind it and two
	 * description texts. Text is grey in state 99 and during caster selection (state 2).
	 */
	private void paintSpellPage(final Graphics graphics) {
		paintHeader(graphics);
		paintCategoryPanel(graphics, 4, 45, 146, GameMenu.screenHeight - 100, 3, selectedRow, false,
				tabIndex);
		GameMenu.drawFrame(graphics, 152, 105, 83, 90);
		GameMenu.drawFrame(graphics, 152, 197, 83, 68);
		graphics.drawImage(GameMenu.fireIcon, GameMenu.screenWidth - 50, 50, 0);
		graphics.drawImage(GameMenu.iceIcon, GameMenu.screenWidth - 70, 75, 0);
		graphics.drawImage(GameMenu.thunderIcon, GameMenu.screenWidth - 30, 75, 0);
		graphics.drawImage(arrowUpImage, GameMenu.screenWidth - 60, 65, 0);
		graphics.drawImage(arrowDownImage, GameMenu.screenWidth - 43, 83, 0);
		graphics.drawImage(arrowSideImage, GameMenu.screenWidth - 27, 65, 0);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, 8, 80, 138, 20);
		GameMenu.drawCornerFrame(graphics, 8, 105, 138, GameMenu.screenHeight - 165);
		graphics.setColor(0x723405);
		graphics.drawString(spellElementNames[selectedRow], 140, 96, Graphics.BASELINE | Graphics.RIGHT);
		for (int i = 0; i < (GameMenu.screenHeight - 165) / 25; i++)
			graphics.drawLine(30, 130 + i * 25, 135, 130 + i * 25);

		DrawUtil.drawRegion(0, 12 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 35, 117, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 11 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 100, 117, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(12, 14 * GameMenu.fontCharHeight, GameMenu.fontCharWidth / 2, GameMenu.fontCharHeight, 124, 117, graphics,
				GameMenu.fontImage, 0, 0);
		if ((GameMenu.state == 99) || (GameMenu.state == 2))
			graphics.setColor(0x888888);
		else
			graphics.setColor(0);
		for (int j = 0; j < spellsByElement(selectedRow).length; j++) {
			graphics.drawString(Inventory.spellInfo[spellsByElement(selectedRow)[j][0]][0], 35, 150 + j * 25, Graphics.BASELINE | Graphics.LEFT);
			graphics.drawString("" + Inventory.spellDefs[spellsByElement(selectedRow)[j][0]][4], 130, 150 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
		}

		if (spellsByElement(selectedRow).length > 0) {
			DrawUtil.drawRegion(0, 0, 11, 11, 157, 170, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(11, 0, 11, 11, 190, 170, graphics, GameMenu.labelImage, 0, 0);
			DrawUtil.drawRegion(165, 0, 44, 11, 157, 182, graphics, GameMenu.labelImage, 0, 0);
			// The level figure is the second column of the member's spell entry divided by 10,
			// plus 1: a stored 23 prints as 3 above the raw 23.
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, spellsByElement(selectedRow)[selectedCol][1] / 10 + 1, 210 + GameMenu
							.digitCount(spellsByElement(selectedRow)[selectedCol][1] / 10 + 1) * 5, 172);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, spellsByElement(selectedRow)[selectedCol][1], 210 + GameMenu
							.digitCount(spellsByElement(selectedRow)[selectedCol][1]) * 5, 184);
			final String[] lines = TextUtil.wrapText(
					Inventory.spellInfo[spellsByElement(selectedRow)[selectedCol][0]][1], 75, 0);
			for (int k = 0; k < lines.length; k++)
				graphics.drawString(lines[k], 155, 107 + k * GameMenu.lineHeight, 0);

			final String[] lines2 = TextUtil.wrapText(
					Inventory.spellInfo[spellsByElement(selectedRow)[selectedCol][0]][2], 75, 0);
			for (int l = 0; l < lines2.length; l++)
				graphics.drawString(lines2[l], 155, 200 + l * GameMenu.lineHeight, 0);

		}
	}

	/**
	 * Draws the selected member's skills: each name and cost from skillDefs column 3, where -1
	 * shows the member's maximum skill points instead, plus the highlighted skill's descriptions.
	 */
	private void paintSkillList(final Graphics graphics) {
		paintHeader(graphics);
		GameMenu.drawFrame(graphics, 4, 45, 146, GameMenu.screenHeight - 100);
		GameMenu.drawFrame(graphics, 152, 45, 83, 150);
		GameMenu.drawFrame(graphics, 152, 197, 83, 68);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, 8, 50, 138, GameMenu.screenHeight - 110);
		graphics.setColor(0x723405);
		for (int i = 0; i < (GameMenu.screenHeight - 110) / 25; i++)
			graphics.drawLine(30, 75 + i * 25, 135, 75 + i * 25);

		DrawUtil.drawRegion(0, 12 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 35, 62, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 11 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 100, 62, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 14 * GameMenu.fontCharHeight, GameMenu.fontCharWidth / 2, GameMenu.fontCharHeight, 124, 62, graphics,
				GameMenu.fontImage, 0, 0);
		if (GameMenu.state == 99)
			graphics.setColor(0x888888);
		else
			graphics.setColor(0);
		for (int j = 0; j < Game.party[selectedIndex].skillList.length; j++) {
			graphics.drawString(Inventory.skillInfo[Game.party[selectedIndex].skillList[j][0]][0], 35, 95 + j * 25, Graphics.BASELINE | Graphics.LEFT);
			if (Inventory.skillDefs[Game.party[selectedIndex].skillList[j][0]][3] == -1)
				graphics.drawString("" + Game.party[selectedIndex].getMaxSkillPoints(), 130, 95 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
			else
				graphics.drawString("" + Inventory.skillDefs[Game.party[selectedIndex].skillList[j][0]][3], 130, 95 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
		}

		if (Game.party[selectedIndex].skillList.length > 0) {
			final String[] lines = TextUtil.wrapText(
					Inventory.skillInfo[Game.party[selectedIndex].skillList[selectedRow][0]][1], 75, 0);
			for (int k = 0; k < lines.length; k++)
				graphics.drawString(lines[k], 155, 48 + k * GameMenu.lineHeight, 0);

			final String[] lines2 = TextUtil.wrapText(
					Inventory.skillInfo[Game.party[selectedIndex].skillList[selectedRow][0]][2], 75, 0);
			for (int l = 0; l < lines2.length; l++)
				graphics.drawString(lines2[l], 155, 200 + l * GameMenu.lineHeight, 0);

		}
	}

	/**
	 * Builds availableEvents in two passes over eventTable: the first counts qualifying quests to
	 * size the array, and the second fills it using the same test. A quest qualifies when its
	 * progress is non-zero and at most 37; quests 1 and 2 also need progress of at least 2. Quest
	 * 3, which has no stages, is always skipped, so parseInt is never applied to an empty table.
	 */
	private void buildEventList() {
		Object obj = null;
		if (BattleCanvas.isInputBlocked())
			return;
		int i = 0;
		for (int j = 0; j < eventTable.length; j++)
			if (((j != 1) || (Game.instance.questProgress[1] >= 2)) && ((j != 2) || (Game.instance.questProgress[2] >= 2))
					&& (j != 3) && (Game.instance.questProgress[j] != 0) && (Game.instance.questProgress[j] <= 37))
				i++;

		availableEvents = new short[i][3];
		i = 0;
		for (short quest = 0; quest < eventTable.length; quest++)
			if (((quest != 1) || (Game.instance.questProgress[1] >= 2)) && ((quest != 2) || (Game.instance.questProgress[2] >= 2))
					&& (quest != 3) && (Game.instance.questProgress[quest] != 0) && (Game.instance.questProgress[quest] <= 37)) {
				availableEvents[i][0] = quest;
				availableEvents[i][1] = Game.instance.questProgress[quest];
				// The stage shown is the row before the first threshold above the progress, or the
				// last row once progress reaches the last threshold. For quest 0 at progress 10,
				// the thresholds run 1, 4, 6, 8, 9, 13, so the first one above 10 is 13 at row 5,
				// and row 4 is shown.
				if (availableEvents[i][1] < Integer
						.parseInt(eventTable[availableEvents[i][0]][eventTable[availableEvents[i][0]].length - 1][0])) {
					for (int k = 0; k < eventTable[availableEvents[i][0]].length; k++)
						if (availableEvents[i][1] < Integer.parseInt(eventTable[availableEvents[i][0]][k][0])) {
							availableEvents[i][2] = (short) (k - 1);
							break;
						}

				} else
					availableEvents[i][2] = (short) (eventTable[availableEvents[i][0]].length - 1);
				i++;
			}

	}

	/**
	 * Lists each available quest's stage title, and for the row matching selectedIndex wraps its
	 * description into the right-hand panel at width wrapWidth << 2.
	 */
	private void paintEventList(final Graphics graphics) {
		paintHeader(graphics);
		GameMenu.drawFrame(graphics, 4, 45, 146, GameMenu.screenHeight - 100);
		GameMenu.drawFrame(graphics, 152, 45, 83, GameMenu.screenHeight - 100);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, 8, 50, 138, GameMenu.screenHeight - 110);
		graphics.setColor(0x723405);
		for (int i = 0; i < (GameMenu.screenHeight - 110) / 25; i++)
			graphics.drawLine(30, 75 + i * 25, 135, 75 + i * 25);

		if (GameMenu.state == 99)
			graphics.setColor(0x888888);
		else
			graphics.setColor(0);
		for (int j = 0; j < availableEvents.length; j++) {
			graphics.drawString(eventTable[availableEvents[j][0]][availableEvents[j][2]][1], 35, 70 + j * 25, Graphics.BASELINE | Graphics.LEFT);
			if (selectedIndex != j)
				continue;
			final String[] lines = TextUtil.wrapText(eventTable[availableEvents[j][0]][availableEvents[j][2]][2],
					GameMenu.wrapWidth << 2, 0);
			for (int k = 0; k < lines.length; k++)
				graphics.drawString(lines[k], 155, 48 + k * GameMenu.lineHeight, 0);

		}
	}

	/**
	 * Draws the save list through a three-slot window starting at scrollTop, with each slot 71
	 * pixels below the last. The thumb starts at 71 and moves by scrollTop * 177 / (slotCount -
	 * 3), pinned to 248 at the end: with 5 slots, scrollTop 1 gives 159. A slot whose first info
	 * string equals the marker gets the short one-line label; the others show both info strings.
	 */
	private void paintSaveSlots(final Graphics graphics) {
		paintHeader(graphics);
		GameMenu.drawFrame(graphics, 4, 45, 231, GameMenu.screenHeight - 100);
		graphics.setClip(5, 47, 10, 150);
		graphics.drawImage(GameMenu.scrollTrackImage, 5, 47, 0);
		graphics.setClip(5, 190, 10, 150);
		graphics.drawImage(GameMenu.scrollTrackImage, 5, 264, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
		if (GameMenu.scrollTop == slotCount - 3)
			graphics.drawImage(GameMenu.scrollThumbImage, 6, 248, 0);
		else
			graphics.drawImage(GameMenu.scrollThumbImage, 6, 71 + GameMenu.scrollTop * 177 / (slotCount - 3), 0);
		for (int i = GameMenu.scrollTop; i < 3+GameMenu.scrollTop; i++) {
			GameMenu.drawFrame(graphics, 19, 50 + 71 * (i - GameMenu.scrollTop), 211, 67);
			graphics.setColor(0xA77833);
			GameMenu.drawCornerFrame(graphics, 23, 54 + 71 * (i - GameMenu.scrollTop), 203, 59);
			if (GameMenu.state == 99)
				graphics.setColor(0x888888);
			else
				graphics.setColor(0);
			if ((Game.saveInfo[i][0]).equals("\u7A7A"))
				graphics.drawString("\u8BB0\u5F55" + (i + 1) + ": " + "\u65E0\u8BB0\u5F55", GameMenu.screenWidth >> 1, 60 + 71 * (i - GameMenu.scrollTop), Graphics.TOP | Graphics.HCENTER);

			else {
				graphics.drawString("\u8BB0\u5F55" + (i + 1) + ": " + Game.saveInfo[i][1], GameMenu.screenWidth >> 1,
						60 + 71 * (i - GameMenu.scrollTop), Graphics.TOP | Graphics.HCENTER);
				// Slots are drawn 71 pixels apart, and the second line is offset by
				// Game.lineHeight.
				graphics.drawString(Game.saveInfo[i][0], GameMenu.screenWidth >> 1, 60 + 71 * (i - GameMenu.scrollTop) + Game.lineHeight,
						Graphics.TOP | Graphics.HCENTER);
			}

		}

	}

	/**
	 * Draws the shared frame of every menu page: background, money bar, party bars, the seven tab
	 * icons at i * screenWidth / 8 (30 to 210 on a 240-pixel screen) and the current tab's label.
	 * Nothing at all is drawn while BattleCanvas reports drawing blocked.
	 */
	private void paintHeader(final Graphics graphics) {
		Object obj = null;
		if (BattleCanvas.isDrawBlocked())
			return;
		paintBackground(graphics);
		paintMoneyBar(graphics);
		paintPartyBars(graphics);
		for (int i = 1; i < 8; i++)
			graphics.drawImage(GameMenu.tabBackImage, i * GameMenu.screenWidth / 8 + 1, 4, Graphics.TOP | Graphics.HCENTER);

		graphics.drawImage(GameMenu.statusTabIcon, 1 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(itemTabIcon, 2 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(spellTabIcon, 3 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(skillTabIcon, 4 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(GameMenu.equipTabIcon, 5 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(GameMenu.questTabIcon, 6 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(GameMenu.saveTabIcon, 7 * GameMenu.screenWidth / 8, 4, Graphics.TOP | Graphics.HCENTER);
		// Inside a page, every tab other than the current one is dimmed. In the tab bar all tabs
		// stay bright, and the bobbing pointer marks the highlighted tab instead.
		if (GameMenu.state != 99)
			for (int j = 1; j < 8; j++)
				if (j != tabIndex+1)
					graphics.drawImage(GameMenu.dimImage, j * GameMenu.screenWidth / 8 + 1, 4, Graphics.TOP | Graphics.HCENTER);

		// The tab label is the font strip cell numbered like the tab, centred under the tab by
		// subtracting half a cell width.
		DrawUtil.drawRegion(0, tabIndex * GameMenu.fontCharHeight, GameMenu.fontCharWidth,
				GameMenu.fontCharHeight, (tabIndex + 1) * GameMenu.screenWidth / 8 + 1 - GameMenu.fontCharWidth / 2,
				31, graphics, GameMenu.fontImage, 0, 0);
		if (GameMenu.state == 99)
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, (tabIndex + 1) * GameMenu.screenWidth / 8 + 1, 17, Graphics.TOP | Graphics.HCENTER,
						Sprite.TRANS_MIRROR_ROT180);
			else
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, (tabIndex + 1) * GameMenu.screenWidth / 8 + 1, 18, Graphics.TOP | Graphics.HCENTER,
						Sprite.TRANS_MIRROR_ROT180);
	}

	/**
	 * Draws the top strip under the tabs and the bottom money bar. The bar sits between the check
	 * and back images, so its size depends on checkImage's width. The amount is Inventory.money,
	 * drawn with the same digit-count offset used elsewhere.
	 */
	private void paintMoneyBar(final Graphics graphics) {
		graphics.setColor(0xA77838);
		graphics.drawLine(3, 26, GameMenu.screenWidth - 4, 26);
		graphics.setColor(0xFFDB8C);
		graphics.drawLine(3, 27, GameMenu.screenWidth - 4, 27);
		graphics.setColor(0xA77838);
		graphics.drawRect(3, 29, GameMenu.screenWidth - 7, 14);
		graphics.setColor(0xFFDD87);
		graphics.fillRect(4, 30, GameMenu.screenWidth - 8, 13);
		graphics.drawLine(GameMenu.screenWidth - 4, 31, GameMenu.screenWidth - 4, 41);
		graphics.drawLine(3, 31, 3, 41);
		graphics.setColor(0xA77838);
		graphics.drawRect(GameMenu.checkImage.getWidth() + 4, GameMenu.screenHeight - 19, GameMenu.screenWidth - (GameMenu.checkImage
				.getWidth() << 1) - 9, 15);
		graphics.setColor(0xFFDD87);
		graphics.fillRect(GameMenu.checkImage.getWidth() + 5, GameMenu.screenHeight - 18, GameMenu.screenWidth - (GameMenu.checkImage
				.getWidth() << 1) - 10, 14);
		graphics.drawImage(moneyImage, GameMenu.checkImage.getWidth() + 7, GameMenu.screenHeight - 18, 0);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Inventory.money, GameMenu.checkImage
				.getWidth() + 22 + GameMenu.digitCount(Inventory.money) * 5, GameMenu.screenHeight - 14);
	}

	/**
	 * Draws each member's status block in a third of the screen. Hit points, skill points and
	 * spell points each get a line and a bar of value * 42 / maximum pixels, so 75 of 150 hit
	 * points gives 21 pixels. Each is followed by the current value, with the maximum placed 4
	 * pixels per digit plus 6 further right.
	 */
	private void paintPartyBars(final Graphics graphics) {
		for (int i = 0; i < Game.party.length; i++) {
			graphics.drawImage(barImage, 6 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 22, 0);
			DrawUtil.drawRegion(23 * Game.party[i].stage, 0, 23, 24, 53 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 21, graphics,
					GameMenu.portraitSheet, 0, 0);
			graphics.setColor(0xF77529);
			graphics.drawLine(13 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 18, 12 + i
					* (GameMenu.screenWidth - 10) / 3 + Game.party[i].hitPoints * 42
					/ Game.party[i].getMaxHp(), GameMenu.screenHeight - barImage.getHeight() - 18);
			graphics.setColor(0xDC060E);
			graphics.fillRect(13 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 17, Game.party[i].hitPoints * 42
					/ Game.party[i].getMaxHp(), 2);
			DrawUtil.drawRegion(50, 0, 5, 7, 36 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 23, graphics, GameMenu.digitImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].hitPoints, 36 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight
					- barImage.getHeight() - 23);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getMaxHp(), 36 + i * (GameMenu.screenWidth - 10) / 3 + (GameMenu
							.digitCount(Game.party[i].getMaxHp()) << 2) + 6, GameMenu.screenHeight - barImage.getHeight() - 23);
			graphics.setColor(0xA5EFFF);
			graphics.drawLine(9 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 9, 8 + i
					* (GameMenu.screenWidth - 10) / 3 + Game.party[i].skillPoints * 42
					/ Game.party[i].getMaxSkillPoints(), GameMenu.screenHeight - barImage.getHeight() - 9);
			graphics.setColor(0x00D2FF);
			graphics.fillRect(9 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 8, Game.party[i].skillPoints * 42
					/ Game.party[i].getMaxSkillPoints(), 2);
			DrawUtil.drawRegion(50, 0, 5, 7, 26 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 14, graphics, GameMenu.digitImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].skillPoints, 26 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight
					- barImage.getHeight() - 14);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getMaxSkillPoints(), 26 + i * (GameMenu.screenWidth - 10) / 3 + (GameMenu
							.digitCount(Game.party[i].getMaxSkillPoints()) << 2) + 6, GameMenu.screenHeight - barImage.getHeight() - 14);
			graphics.setColor(0xE364FC);
			graphics.drawLine(13 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 1, 12 + i
					* (GameMenu.screenWidth - 10) / 3 + Game.party[i].spellPoints * 42
					/ Game.party[i].getMaxSpellPoints(), GameMenu.screenHeight - barImage.getHeight() - 1);
			graphics.setColor(0x8E04DE);
			graphics.fillRect(13 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight(), Game.party[i].spellPoints * 42
					/ Game.party[i].getMaxSpellPoints(), 3);
			DrawUtil.drawRegion(50, 0, 5, 7, 36 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight - barImage.getHeight() - 5, graphics, GameMenu.digitImage, 0, 0);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].spellPoints, 36 + i * (GameMenu.screenWidth - 10) / 3, GameMenu.screenHeight
					- barImage.getHeight() - 5);
			GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, Game.party[i].getMaxSpellPoints(), 36 + i * (GameMenu.screenWidth - 10) / 3 + (GameMenu
							.digitCount(Game.party[i].getMaxSpellPoints()) << 2) + 6, GameMenu.screenHeight - barImage.getHeight() - 5);
		}

	}

	/**
	 * Draws a framed bar 87 pixels above the bottom, centred by width. Beside it are two small
	 * five-row triangles made of lines, one pointing up at two fifths of the width and one
	 * pointing down at three fifths, and the digits 2, 8 and 5. Only width and the screen size
	 * affect the position.
	 */
	public static void paintTitleBox(final Graphics graphics, final int width, final int y, final int w, final int h) {
		graphics.setColor(0xA77838);
		GameMenu.drawCornerFrame(graphics, (GameMenu.screenWidth - width) / 2, GameMenu.screenHeight - 16 - 4 - 67, width, 16);
		graphics.setColor(0xFFDB8C);
		graphics.fillRect(9, GameMenu.screenHeight - 16 - 3 - 67, width - 1, 15);
		graphics.setColor(0x4D3A31);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 10 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67, (GameMenu.screenWidth - width)
				/ 2 + 10 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 9 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 5 - 67, (GameMenu.screenWidth - width)
				/ 2 + 11 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 5 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 8 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 4 - 67, (GameMenu.screenWidth - width)
				/ 2 + 12 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 4 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 7 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 3 - 67, (GameMenu.screenWidth - width)
				/ 2 + 13 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 3 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 6 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67, (GameMenu.screenWidth - width)
				/ 2 + 14 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 16 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67, (GameMenu.screenWidth - width)
				/ 2 + 16 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 16 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67, (GameMenu.screenWidth - width)
				/ 2 + 16 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, 2, (GameMenu.screenWidth - width) / 2 + 24 + 2 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8
				- 7 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 6 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67, (GameMenu.screenWidth - width)
				/ 2 + 14 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 7 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 5 - 67, (GameMenu.screenWidth - width)
				/ 2 + 13 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 5 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 8 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 4 - 67, (GameMenu.screenWidth - width)
				/ 2 + 12 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 4 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 9 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 3 - 67, (GameMenu.screenWidth - width)
				/ 2 + 11 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 3 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 10 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67, (GameMenu.screenWidth - width)
				/ 2 + 10 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 16 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67, (GameMenu.screenWidth - width)
				/ 2 + 16 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 6 - 67);
		graphics.drawLine((GameMenu.screenWidth - width) / 2 + 16 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67, (GameMenu.screenWidth - width)
				/ 2 + 16 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8 - 2 - 67);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, 8, (GameMenu.screenWidth - width) / 2 + 24 + 3 * (width - 20) / 5 - 70, GameMenu.screenHeight - 8
				- 7 - 67);
		GameMenu.drawNumber(graphics, BattleCanvas.smallDigitImage, 5, (GameMenu.screenWidth - width) / 2 + 40 + 4 * (width - 20) / 5 - 70 + 20, GameMenu.screenHeight	- 8 - 7 - 67);
	}

	/**
	 * Draws a filled panel whose border leaves the corners open: the outer edges stop 2 pixels
	 * short of each corner, an inner rectangle sits 1 pixel in, and the fill starts 2 pixels in.
	 */
	public static void drawFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
		graphics.setColor(0xA77838);
		graphics.drawLine(x, y + 2, x, y + h - 2);
		graphics.drawLine(x + w, y + 2, x + w, y + h - 2);
		graphics.drawLine(x + 2, y, (x + w) - 2, y);
		graphics.drawLine(x + 2, y + h, (x + w) - 2, y + h);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(0xFFDB8C);
		graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
	}

	// Draws a list panel with its title strip and category icons, or, when dimOnly is set,
	// only greys out the icons other than the selected one.
	private static void paintCategoryPanel(final Graphics graphics, final int x, final int y, final int width, final int height,
			final int iconCount, final byte selected, final boolean dimOnly, final byte tab) {
		// Full mode draws the frame, a dark title strip with corner ornaments, and the icons
		// spread evenly: with width 146 and 3 icons they sit at x + 39, x + 73 and x + 107. Tab 1
		// gets the status, equipment and quest icons, and tab 2 the three element icons. Some
		// callers call again with dimOnly to grey the unselected icons; a selected value of -1
		// greys all of them.
		if (!dimOnly) {
			GameMenu.drawFrame(graphics, x, 45, width, height);
			graphics.setColor(256);
			graphics.drawRect(x + 4, 49, width - 8, 27);
			graphics.drawRect(x + 6, 51, width - 12, 23);
			graphics.setColor(0xFEB650);
			graphics.drawRect(x + 5, 50, width - 10, 25);
			graphics.setColor(0x4D3A31);
			graphics.fillRect(x + 7, 52, width - 13, 22);
			graphics.drawImage(GameMenu.cornerImage, x + 4, 49, 0);
			DrawUtil.drawTransformed(graphics, GameMenu.cornerImage, x + 4 + width - 7 - GameMenu.cornerImage.getWidth(), 49, 0, Sprite.TRANS_MIRROR);
			DrawUtil.drawTransformed(graphics, GameMenu.cornerImage, x + 4, 77 - GameMenu.cornerImage.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
			DrawUtil.drawTransformed(graphics, GameMenu.cornerImage, x + 4 + width - 7 - GameMenu.cornerImage.getWidth(), 77 - GameMenu.cornerImage.getHeight(), 0,
					Sprite.TRANS_ROT180);
			final Image[] icons = new Image[iconCount];
			switch (tab) {
			case 1:
				icons[0] = GameMenu.statusTabIcon;
				icons[1] = GameMenu.equipTabIcon;
				icons[2] = GameMenu.questTabIcon;
				break;

			case 2:
				icons[0] = GameMenu.fireIcon;
				icons[1] = GameMenu.thunderIcon;
				icons[2] = GameMenu.iceIcon;
				break;
			}
			for (int i = 0; i < iconCount; i++)
				graphics.drawImage(icons[i], x + 5 + (width - 10) * (i + 1) / (iconCount + 1), 63, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		for (int i = 0; i < iconCount; i++)
			if (i != selected)
				graphics.drawImage(GameMenu.dimImage, x + 5 + (width - 10) * (i + 1) / (iconCount + 1), 63, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Covers one member's status block with dim tiles, in a 4-by-2 grid at 22-pixel steps from x,
	 * inside a 75 by 30 clip at y 268. The clip is then restored to the whole screen.
	 */
	private static void dimPartyBar(final Graphics graphics, final int x, final int y, final int w, final int h) {
		graphics.setClip(x, 268, 75, 30);
		graphics.drawImage(GameMenu.dimImage, x, 268, 0);
		for (int row = 0; row <= 1; row++) {
			for (int col = 0; col <= 3; col++)
				graphics.drawImage(GameMenu.dimImage, x + col * 22, 268 + row * 22, 0);

		}

		graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
	}

	/**
	 * Draws a non-negative number right-aligned so that it ends at x. Digits go from least
	 * significant leftward, 4 pixels apart, using 5-pixel-wide cells of the digit strip. Negative
	 * values draw nothing, and zero draws a single 0.
	 */
	public static void drawNumber(final Graphics graphics, final Image bitmap, int value, int x, final int y) {
		// For 305 at x 100, the digits are drawn at 95 (5), 91 (0) and 87 (3); each cell is 5
		// pixels wide and overlaps the next by one pixel.
		if (value < 0)
			return;
		try {
			if (value == 0)
				DrawUtil.drawRegion(0, 0, 5, 7, x - 5, y, graphics, bitmap, 0, 0);
			else
				while (value > 0) {
					DrawUtil.drawRegion(5 * (value % 10), 0, 5, 7, x - 5, y, graphics, bitmap, 0, 0);
					x -= 4;
					value /= 10;
				}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Used to push right-aligned numbers out by 5 pixels per digit. Negative values count as 0
	 * digits, and values of 100000 or more count as 1.
	 */
	public static int digitCount(final int i) {
		if (i < 0)
			return 0;
		if (i < 10)
			return 1;
		if (i < 100)
			return 2;
		if (i < 1000)
			return 3;
		if (i < 10000)
			return 4;
		if (i < 100000)
			return 5;
		return 1;
	}

	/**
	 * True for period frames, then false for period frames, based on the global frame counter. Example:
	 * with period = 2, frames 0–1 are on and frames 2–3 are off.
	 */
	public final boolean isBlinkOn(final int period, final int steps) {
		// The counter is read from Game.tick and reset only when the tick equals
		// Integer.MAX_VALUE. The result depends only on the tick and the period, so all pointers
		// on screen blink in step.
		blinkCounter = Game.tick;
		if (blinkCounter >= 0x7fffffff)
			blinkCounter = 0;
		if (blinkCounter / period % 2 == 0)
			return true;
		return false;
	}

	/**
	 * Handles one frame of shop input, with the same key meanings as updateMenu. State 30 picks
	 * buy, sell or leave; 31 and 34 pick items or equipment; 32 and 35 set a quantity per row; 33
	 * and 36 confirm the whole order.
	 */
	public final void updateShopMenu() {
		Object obj = null;
		if (BattleCanvas.isInputBlocked())
			return;
		switch (GameMenu.state) {
		case 30:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				tabIndex--;
				if (tabIndex < 0)
					tabIndex = 2;
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				tabIndex++;
				if (tabIndex > 2)
					tabIndex = 0;
			}
			// Entering buy or sell clears every selection and loads rows for category 0. The leave
			// option only clears Game.menuActive.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedIndex = 0;
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				switch (tabIndex) {
					case 0:
						loadBuyRows();
						GameMenu.setState((byte) 31);
						break;
					case 1:
						loadSellRows();
						GameMenu.setState((byte) 34);
						break;
					case 2:
						Game.menuActive = false;
						break;
				}
			}
			if (Game.keyPressed(18)) {
				Game.menuActive = false;
				return;
			}
			break;
		// Buying: left and right switch between item stock and equipment stock, and reload the
		// rows with all quantities at 0.
		case 31:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 1;
				loadBuyRows();
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				loadBuyRows();
			}
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				GameMenu.setState((byte) 32);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 30);
				return;
			}
			break;

		case 32:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = (byte) (menuRows.length - 1);
					if (menuRows.length > smallPageSize) {
						cursorPos = (short) (smallPageSize - 1);
						scrollTop = (short) (menuRows.length - smallPageSize);
						return;
					} else {
						cursorPos = (short) (menuRows.length - 1);
						scrollTop = 0;
						return;
					}
				} else {
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
						scrollTop--;
						if (scrollTop < 0)
							scrollTop = 0;
					}
				}
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedRow++;
				if (selectedRow >= menuRows.length) {
					selectedRow = 0;
					cursorPos = 0;
					scrollTop = 0;
					return;
				}
				cursorPos++;
				if (menuRows.length > smallPageSize) {
					if (cursorPos >= smallPageSize) {
						cursorPos = (short) (smallPageSize - 1);
						scrollTop++;
						if (scrollTop >= menuRows.length - smallPageSize)
							scrollTop = (short) (menuRows.length - smallPageSize);
					}
				} else if (cursorPos >= menuRows.length)
					cursorPos = (short) (menuRows.length - 1);
			}
			// Left lowers the highlighted row's quantity, never below 0. Right raises it, then
			// undoes the step if the order's total would exceed the money held, or if the owned
			// count plus the quantity would pass 99. With 100 money and a price of 30, a fourth
			// unit makes the total 120, so it is undone.
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				rowData[selectedRow][1]--;
				if (rowData[selectedRow][1] < 0)
					rowData[selectedRow][1] = 0;
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				rowData[selectedRow][1]++;
				if (Inventory.money < totalCost()
						|| rowData[selectedRow][1] + gameData.countOf(currentShopStock[selectedIndex][selectedRow]) > 99)
					rowData[selectedRow][1]--;
			}
			// Confirm opens the purchase popup if any row has a non-zero quantity; an empty order
			// is ignored.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				for (int i = 0; i < menuRows.length; i++)
					if (rowData[i][1] != 0) {
						selectedCol = 0;
						resetPanelAnimation();
						GameMenu.setState((byte) 33);
					}

			}
			// Going back discards the whole order by zeroing every quantity.
			if (Game.keyPressed(18)) {
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				for (int j = 0; j < menuRows.length; j++)
					rowData[j][1] = 0;

				GameMenu.setState((byte) 31);
				return;
			}
			break;

		case 33:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedCol--;
				if (selectedCol < 0)
					selectedCol = 1;
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedCol++;
				if (selectedCol > 1)
					selectedCol = 0;
			}
			// Answering no (selectedCol 1) returns to the list with the order kept; answering yes
			// also clears the order through loadBuyRows.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				if (selectedCol == 0) {
					// Items are added before money is taken, and totalCost must run before
					// loadBuyRows, because reloading zeroes the quantities it sums.
					for (int k = 0; k < rowData.length; k++)
						if (rowData[k][1] > 0)
							gameData.addItem(currentShopStock[selectedIndex][k], rowData[k][1]);

					Inventory.money -= totalCost();
					loadBuyRows();
					selectedRow = 0;
					selectedCol = 0;
					scrollTop = 0;
					cursorPos = 0;
				}
				GameMenu.setState((byte) 32);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 32);
				return;
			}
			break;

		// Selling: category 0 lists recovery and attack items together, and category 1 every
		// equipment list; other items are not offered.
		case 34:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 1;
				loadSellRows();
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				loadSellRows();
			}
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				GameMenu.setState((byte) 35);
			}
			if (Game.keyPressed(18)) {
				GameMenu.setState((byte) 30);
				return;
			}
			break;

		case 35:
			if (Game.keyPressed(11) || Game.keyPressed(2)) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = (byte) (menuRows.length - 1);
					if (menuRows.length > smallPageSize) {
						cursorPos = (short) (smallPageSize - 1);
						scrollTop = (short) (menuRows.length - smallPageSize);
						return;
					} else {
						cursorPos = (short) (menuRows.length - 1);
						scrollTop = 0;
						return;
					}
				} else {
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
						scrollTop--;
						if (scrollTop < 0)
							scrollTop = 0;
					}
				}
			}
			if (Game.keyPressed(13) || Game.keyPressed(8)) {
				selectedRow++;
				if (selectedRow >= menuRows.length) {
					selectedRow = 0;
					cursorPos = 0;
					scrollTop = 0;
					return;
				}
				cursorPos++;
				if (menuRows.length > smallPageSize) {
					if (cursorPos >= smallPageSize) {
						cursorPos = (short) (smallPageSize - 1);
						scrollTop++;
						if (scrollTop >= menuRows.length - smallPageSize)
							scrollTop = (short) (menuRows.length - smallPageSize);
					}
				} else if (cursorPos >= menuRows.length)
					cursorPos = (short) (menuRows.length - 1);
			}
			// Sale quantities run from 0 up to the row's held count in column 2; both keys do
			// nothing on an empty list.
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				if (rowData.length < 1)
					return;
				rowData[selectedRow][1]--;
				if (rowData[selectedRow][1] < 0)
					rowData[selectedRow][1] = 0;
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				if (rowData.length < 1)
					return;
				rowData[selectedRow][1]++;
				if (rowData[selectedRow][1] > rowData[selectedRow][2])
					rowData[selectedRow][1]--;
			}
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				for (int l = 0; l < menuRows.length; l++)
					if (rowData[l][1] != 0) {
						selectedCol = 0;
						resetPanelAnimation();
						GameMenu.setState((byte) 36);
					}

			}
			if (Game.keyPressed(18)) {
				selectedRow = 0;
				selectedCol = 0;
				scrollTop = 0;
				cursorPos = 0;
				for (int row = 0; row < menuRows.length; row++)
					rowData[row][1] = 0;

				GameMenu.setState((byte) 34);
				return;
			}
			break;

		case 36:
			if (Game.keyPressed(10) || Game.keyPressed(4)) {
				selectedCol--;
				if (selectedCol < 0)
					selectedCol = 1;
			}
			if (Game.keyPressed(12) || Game.keyPressed(6)) {
				selectedCol++;
				if (selectedCol > 1)
					selectedCol = 0;
			}
			// Yes removes each chosen item by the id in column 3, then credits totalCost, which
			// must run before loadSellRows zeroes the quantities. Selling 3 of something that
			// costs 40 to buy pays 3 * 20 = 60.
			if (Game.confirmPressed() || Game.keyPressed(17)) {
				if (selectedCol == 0) {
					for (int row = 0; row < rowData.length; row++)
						if (rowData[row][1] > 0)
							gameData.removeItem(rowData[row][3], rowData[row][1]);

					Inventory.money += totalCost();
					loadSellRows();
					selectedRow = 0;
					selectedCol = 0;
					scrollTop = 0;
					cursorPos = 0;
				}
				GameMenu.setState((byte) 35);
			}
			if (Game.keyPressed(18))
				GameMenu.setState((byte) 35);
			break;
		}
	}

	/**
	 * Sums quantity times unit price over rows with a positive quantity: 2 at 30 and 1 at 55 give
	 * 115. Returns 0 while drawing is blocked.
	 */
	private int totalCost() {
		Object obj = null;
		if (BattleCanvas.isDrawBlocked())
			return 0;
		int total = 0;
		for (int j = 0; j < rowData.length; j++)
			if (rowData[j][1] > 0)
				total += rowData[j][1] * rowData[j][0];

		return total;
	}

	/**
	 * Draws the shop screens. State 30 shows its three options only once BattleCanvas.drawPopup
	 * returns true, with the highlighted option in a lighter colour and a pointer beside it.
	 */
	public final void paintOverlay(final Graphics graphics) {
		switch (GameMenu.state) {
		case 30:
			if (BattleCanvas.getInstance().drawPopup(graphics, 50, 110, 140, 85, false)) {
				for (int i = 0; i < 3; i++) {
					if (tabIndex == i)
						graphics.setColor(0xFFDB8D);
					else
						graphics.setColor(0xBA9867);
					graphics.drawString(mainMenuLabels[i], 120, 120 + i * 25, Graphics.TOP | Graphics.HCENTER);
				}

				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 66, 125 + 25 * tabIndex, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 65, 125 + 25 * tabIndex, 0, Sprite.TRANS_ROT90);
			}
			break;

		case 31:
		case 34:
			paintShopMenu(graphics);
			break;

		// In the quantity states, the highlighted row gets the pointer, a pair of mirrored markers
		// on either side of the quantity box, and a filled box that repaints the quantity in light
		// text. In long lists all of these sit at a y offset of 25 * (row - scrollTop).
		case 32:
		case 35:
			paintShopMenu(graphics);
			if (menuRows.length <= smallPageSize) {
				if (menuRows.length > 0) {
					if (isBlinkOn(GameMenu.blinkPeriod, 2)) {
						DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 83 + 25 * selectedRow, 0, Sprite.TRANS_ROT90);
						graphics.drawImage(GameMenu.mapImage, 141, 79 + 25 * selectedRow, 0);
						DrawUtil.drawTransformed(graphics, GameMenu.mapImage, 177, 79 + 25 * selectedRow, 0, Sprite.TRANS_MIRROR);
					} else {
						DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 83 + 25 * selectedRow, 0, Sprite.TRANS_ROT90);
						graphics.drawImage(GameMenu.mapImage, 140, 79 + 25 * selectedRow, 0);
						DrawUtil.drawTransformed(graphics, GameMenu.mapImage, 178, 79 + 25 * selectedRow, 0, Sprite.TRANS_MIRROR);
					}
					graphics.setColor(0x7C5A58);
					GameMenu.paintCountBox(graphics, 153, 78 + 25 * selectedRow, 21, 17);
					graphics.setColor(0xFFDBBC);
					graphics.drawString("" + rowData[selectedRow][1], 163, 93 + 25 * selectedRow, Graphics.BASELINE | Graphics.HCENTER);
				}
				break;
			}
			if (isBlinkOn(GameMenu.blinkPeriod, 2)) {
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 22, 83 + 25 * (selectedRow - scrollTop), 0, Sprite.TRANS_ROT90);
				graphics.drawImage(GameMenu.mapImage, 141, 79 + 25 * (selectedRow - scrollTop), 0);
				DrawUtil.drawTransformed(graphics, GameMenu.mapImage, 177, 79 + 25 * (selectedRow - scrollTop), 0, Sprite.TRANS_MIRROR);
			} else {
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 21, 83 + 25 * (selectedRow - scrollTop), 0, Sprite.TRANS_ROT90);
				graphics.drawImage(GameMenu.mapImage, 140, 79 + 25 * (selectedRow - scrollTop), 0);
				DrawUtil.drawTransformed(graphics, GameMenu.mapImage, 178, 79 + 25 * (selectedRow - scrollTop), 0, Sprite.TRANS_MIRROR);
			}
			graphics.setColor(0x7C5A58);
			GameMenu.paintCountBox(graphics, 153, 78 + 25 * (selectedRow - scrollTop), 21, 17);
			graphics.setColor(0xFFDBBC);
			graphics.drawString("" + rowData[selectedRow][1], 163, 93 + 25 * (selectedRow - scrollTop), Graphics.BASELINE | Graphics.HCENTER);
			break;

		// The confirm popup shows the purchase or sale heading according to state, draws the
		// chosen answer in black and the other in grey, and places the pointer 60 pixels apart for
		// yes and no.
		case 33:
		case 36:
			paintShopMenu(graphics);
			if (animatePanel(graphics, 50, 110, 140, 90)) {
				graphics.setColor(0);
				if (GameMenu.state == 33)
					graphics.drawString(confirmLabels[0], 120, 130, Graphics.TOP | Graphics.HCENTER);
				else
					graphics.drawString(confirmLabels[1], 120, 130, Graphics.TOP | Graphics.HCENTER);
				if (selectedCol == 0) {
					graphics.drawString(confirmLabels[2], 95, 170, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(0x888888);
					graphics.drawString(confirmLabels[3], 155, 170, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.setColor(0x888888);
					graphics.drawString(confirmLabels[2], 95, 170, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(0);
					graphics.drawString(confirmLabels[3], 155, 170, Graphics.TOP | Graphics.HCENTER);
				}
				if (isBlinkOn(GameMenu.blinkPeriod, 2))
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 72 + 60 * selectedCol, 175, 0, Sprite.TRANS_ROT90);
				else
					DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, 71 + 60 * selectedCol, 175, 0, Sprite.TRANS_ROT90);
			}
			break;
		}
	}

	/**
	 * Builds one row per stock entry: text from getItemInfo, price from column 1 of the item data
	 * or column 10 of the equipment data depending on selectedIndex, quantity 0, and the owned
	 * count.
	 */
	private void loadBuyRows() {
		menuRows = new String[currentShopStock[selectedIndex].length][3];
		rowData = new short[currentShopStock[selectedIndex].length][3];
		int priceColumn = 0;
		if (selectedIndex == 0)
			priceColumn = 1;
		else
			priceColumn = 10;
		for (int j = 0; j < menuRows.length; j++) {
			menuRows[j] = gameData.getItemInfo(currentShopStock[selectedIndex][j]);
			rowData[j][0] = gameData.dataOf(currentShopStock[selectedIndex][j])[priceColumn];
			rowData[j][1] = 0;
			rowData[j][2] = gameData.countOf(currentShopStock[selectedIndex][j]);
		}

	}

	/**
	 * Builds sale rows by joining inventory lists end to end, counting each list's entries up to
	 * its first -1 marker. The running count after each list marks where that list's rows end.
	 * Each loop also sets the later end markers, so an empty list leaves equal bounds: with 2
	 * weapons, no armour and 1 headgear, firstEnd and secondEnd are 2 and thirdEnd is 3. Prices
	 * are half the buy value, rounded down, so 45 sells for 22.
	 */
	private void loadSellRows() {
		int firstEnd = 0;
		int secondEnd = 0;
		int thirdEnd = 0;
		int fourthEnd = 0;
		int fifthEnd = 0;
		int count = 0;
		switch (selectedIndex) {
		case 0:
			for (int idx = 0; idx < gameData.recoveryItems.length; idx++) {
				if (gameData.recoveryItems[idx][0] == -1)
					break;
				count++;
				firstEnd = count;
			}

			for (int idx = 0; idx < gameData.attackItems.length; idx++) {
				if (gameData.attackItems[idx][0] == -1)
					break;
				count++;
				secondEnd = count;
			}

			menuRows = new String[count][2];
			rowData = new short[count][4];
			for (int row = 0; row < firstEnd; row++) {
				menuRows[row] = gameData.itemInfo[gameData.recoveryItems[row][0]];
				rowData[row][0] = (short) (gameData.itemData[gameData.recoveryItems[row][0]][1] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.recoveryItems[row][1];
				rowData[row][3] = gameData.itemData[gameData.recoveryItems[row][0]][0];
			}

			for (int row = firstEnd; row < secondEnd; row++) {
				menuRows[row] = gameData.itemInfo[gameData.attackItems[row - firstEnd][0]];
				rowData[row][0] = (short) (gameData.itemData[gameData.attackItems[row - firstEnd][0]][1] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.attackItems[row - firstEnd][1];
				rowData[row][3] = gameData.itemData[gameData.attackItems[row - firstEnd][0]][0];
			}

			break;

		case 1:
			for (int idx = 0; idx < gameData.weapons.length; idx++) {
				if (gameData.weapons[idx][0] == -1)
					break;
				count++;
				firstEnd = count;
				secondEnd = count;
				thirdEnd = count;
				fourthEnd = count;
				fifthEnd = count;
			}

			for (int idx = 0; idx < gameData.armors.length; idx++) {
				if (gameData.armors[idx][0] == -1)
					break;
				count++;
				secondEnd = count;
				thirdEnd = count;
				fourthEnd = count;
				fifthEnd = count;
			}

			for (int idx = 0; idx < gameData.headgear.length; idx++) {
				if (gameData.headgear[idx][0] == -1)
					break;
				count++;
				thirdEnd = count;
				fourthEnd = count;
				fifthEnd = count;
			}

			for (int idx = 0; idx < gameData.footwear.length; idx++) {
				if (gameData.footwear[idx][0] == -1)
					break;
				count++;
				fourthEnd = count;
				fifthEnd = count;
			}

			for (int idx = 0; idx < gameData.accessories.length; idx++) {
				if (gameData.accessories[idx][0] == -1)
					break;
				count++;
				fifthEnd = count;
			}

			menuRows = new String[count][2];
			rowData = new short[count][4];
			for (int row = 0; row < firstEnd; row++) {
				menuRows[row] = gameData.equipInfo[gameData.weapons[row][0]];
				rowData[row][0] = (short) (gameData.equipData[gameData.weapons[row][0]][10] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.weapons[row][1];
				rowData[row][3] = gameData.equipData[gameData.weapons[row][0]][0];
			}

			for (int row = firstEnd; row < secondEnd; row++) {
				menuRows[row] = gameData.equipInfo[gameData.armors[row - firstEnd][0]];
				rowData[row][0] = (short) (gameData.equipData[gameData.armors[row - firstEnd][0]][10] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.armors[row - firstEnd][1];
				rowData[row][3] = gameData.equipData[gameData.armors[row - firstEnd][0]][0];
			}

			for (int row = secondEnd; row < thirdEnd; row++) {
				menuRows[row] = gameData.equipInfo[gameData.headgear[row - secondEnd][0]];
				rowData[row][0] = (short) (gameData.equipData[gameData.headgear[row - secondEnd][0]][10] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.headgear[row - secondEnd][1];
				rowData[row][3] = gameData.equipData[gameData.headgear[row - secondEnd][0]][0];
			}

			for (int row = thirdEnd; row < fourthEnd; row++) {
				menuRows[row] = gameData.equipInfo[gameData.footwear[row - thirdEnd][0]];
				rowData[row][0] = (short) (gameData.equipData[gameData.footwear[row - thirdEnd][0]][10] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.footwear[row - thirdEnd][1];
				rowData[row][3] = gameData.equipData[gameData.footwear[row - thirdEnd][0]][0];
			}

			for (int row = fourthEnd; row < fifthEnd; row++) {
				menuRows[row] = gameData.equipInfo[gameData.accessories[row - fourthEnd][0]];
				rowData[row][0] = (short) (gameData.equipData[gameData.accessories[row - fourthEnd][0]][10] / 2);
				rowData[row][1] = 0;
				rowData[row][2] = gameData.accessories[row - fourthEnd][1];
				rowData[row][3] = gameData.equipData[gameData.accessories[row - fourthEnd][0]][0];
			}

			break;
		}
	}

	/**
	 * Draws the shop page: two centred tabs for items and equipment, a four-column table (name,
	 * price, chosen quantity and held count) with a scroll bar for long lists, and the highlighted
	 * row's descriptions. In the quantity and confirm states it also shows the order total, with a
	 * minus image when buying and a plus image when selling.
	 */
	private void paintShopMenu(final Graphics graphics) {
		paintBackground(graphics);
		paintMoneyBar(graphics);
		paintPartyBars(graphics);
		graphics.drawImage(GameMenu.tabBackImage, GameMenu.screenWidth / 2 - 20 + 1, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(itemTabIcon, GameMenu.screenWidth / 2 - 20, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(GameMenu.tabBackImage, GameMenu.screenWidth / 2 + 20 + 1, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(GameMenu.equipTabIcon, GameMenu.screenWidth / 2 + 20, 4, Graphics.TOP | Graphics.HCENTER);
		if ((GameMenu.state != 31) && (GameMenu.state != 34))
			if (selectedIndex == 0)
				graphics.drawImage(GameMenu.dimImage, GameMenu.screenWidth / 2 + 20 + 1, 4, Graphics.TOP | Graphics.HCENTER);
			else
				graphics.drawImage(GameMenu.dimImage, GameMenu.screenWidth / 2 - 20 + 1, 4, Graphics.TOP | Graphics.HCENTER);

		// The centre labels come from fixed font cells: cell 7 when buying (tabIndex 0) and cell 8
		// otherwise, then cell 1 or 4 by category. Both move 40 pixels further right when the
		// equipment tab is selected.
		if (tabIndex == 0)
			DrawUtil.drawRegion(0, 7 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight,
					GameMenu.screenWidth / 2 - 20 + selectedIndex * 40 + 1 - GameMenu.fontCharWidth, 31, graphics, GameMenu.fontImage, 0, 0);
		else
			DrawUtil.drawRegion(0, 8 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight,
					GameMenu.screenWidth / 2 - 20 + selectedIndex * 40 + 1 - GameMenu.fontCharWidth, 31, graphics, GameMenu.fontImage, 0, 0);
		if (selectedIndex == 0)
			DrawUtil.drawRegion(0, 1 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight,
					GameMenu.screenWidth / 2 - 20 + selectedIndex * 40 + 25 - GameMenu.fontCharWidth, 31, graphics, GameMenu.fontImage, 0, 0);
		else
			DrawUtil.drawRegion(0, 4 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight,
					GameMenu.screenWidth / 2 - 20 + selectedIndex * 40 + 25 - GameMenu.fontCharWidth, 31, graphics, GameMenu.fontImage, 0, 0);
		if ((GameMenu.state == 31) || (GameMenu.state == 34))
			if (isBlinkOn(GameMenu.blinkPeriod, 2))
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, GameMenu.screenWidth / 2 - 20 + selectedIndex * 40 + 1, 17, Graphics.TOP | Graphics.HCENTER,
						Sprite.TRANS_MIRROR_ROT180);
			else
				DrawUtil.drawTransformed(graphics, GameMenu.cursorImage, GameMenu.screenWidth / 2 - 20 + selectedIndex * 40 + 1, 18, Graphics.TOP | Graphics.HCENTER,
						Sprite.TRANS_MIRROR_ROT180);
		drawFrame(graphics, 4, 45, GameMenu.screenWidth - 9, GameMenu.screenHeight - 176);
		drawFrame(graphics, 4, 191, 150, 73);
		drawFrame(graphics, 156, 191, 79, 73);
		graphics.setColor(0xA77833);
		drawCornerFrame(graphics, 8, 50, GameMenu.screenWidth - 18, GameMenu.screenHeight - 186);
		graphics.setColor(0x723405);
		for (int i = 0; i < (GameMenu.screenHeight - 192) / 25; i++)
			graphics.drawLine(30, 72 + i * 25, 220, 72 + i * 25);

		DrawUtil.drawRegion(0, 12 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 45, 59, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 15 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 110, 59, graphics, GameMenu.fontImage, 0, 0);
		// In states 31 to 33 the third column heading uses font cell 7; otherwise it uses cell 8.
		if ((GameMenu.state != 31) && (GameMenu.state != 32) && (GameMenu.state != 33))
			DrawUtil.drawRegion(0, 8 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 152, 59, graphics, GameMenu.fontImage, 0, 0);

		else
			DrawUtil.drawRegion(0, 7 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 152, 59, graphics, GameMenu.fontImage, 0, 0);
		DrawUtil.drawRegion(0, 9 * GameMenu.fontCharHeight, GameMenu.fontCharWidth, GameMenu.fontCharHeight, 195, 59, graphics, GameMenu.fontImage, 0, 0);
		if ((GameMenu.state == 31) || (GameMenu.state == 34))
			graphics.setColor(0x888888);
		else
			graphics.setColor(0);
		if (menuRows.length <= smallPageSize) {
			for (int j = 0; j < menuRows.length; j++) {
				graphics.drawString(menuRows[j][0], 31, 93 + j * 25, Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + rowData[j][0], 139, 93 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
				graphics.drawString("" + rowData[j][1], 163, 93 + j * 25, Graphics.BASELINE | Graphics.HCENTER);
				graphics.drawString("" + rowData[j][2], 215, 93 + j * 25, Graphics.BASELINE | Graphics.RIGHT);
			}

		} else {
			for (int k = GameMenu.scrollTop; k < smallPageSize+GameMenu.scrollTop; k++) {
				graphics.drawString(menuRows[k][0], 31, 93 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("" + rowData[k][0], 139, 93 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.RIGHT);
				graphics.drawString("" + rowData[k][1], 163, 93 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.HCENTER);
				graphics.drawString("" + rowData[k][2], 215, 93 + 25 * (k - GameMenu.scrollTop), Graphics.BASELINE | Graphics.RIGHT);
			}

			graphics.setClip(9, 50, 10, 100);
			graphics.drawImage(GameMenu.scrollTrackImage, 9, 51, 0);
			graphics.setClip(9, 140, 10, 80);
			graphics.drawImage(GameMenu.scrollTrackImage, 9, 184, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
			// The thumb moves down from 75 by scrollTop * 93 / (rows - smallPageSize) and is
			// pinned to 168 at the end; with 7 rows, scrollTop 1 gives 75 + 31 = 106.
			if (GameMenu.scrollTop == menuRows.length - smallPageSize)
				graphics.drawImage(GameMenu.scrollThumbImage, 10, 168, 0);
			else
				graphics.drawImage(GameMenu.scrollThumbImage, 10, 75 + GameMenu.scrollTop * 93 / (menuRows
									.length - smallPageSize), 0);
		}
		// When buying equipment, outside state 31, this shows the slot icon picked by id / 100 (40
		// to 44) and pointers over the party members who may wear it.
		if ((tabIndex == 0) && (selectedIndex == 1)) {
			if (menuRows.length > 0) {
				if (GameMenu.state != 31) {
					switch (currentShopStock[selectedIndex][selectedRow] / 100) {
					case 40:
						graphics.drawImage(GameMenu.equipTabIcon, 10, 195, 0);
						break;

					case 41:
						graphics.drawImage(GameMenu.headIcon, 10, 195, 0);
						break;

					case 42:
						graphics.drawImage(footwearIcon, 10, 195, 0);
						break;

					case 43:
						graphics.drawImage(GameMenu.clothesIcon, 10, 195, 0);
						break;

					case 44:
						graphics.drawImage(GameMenu.accessoryIcon, 10, 195, 0);
						break;
					}
					// Mark the party members who can wear the selected equipment.
					int wearerMask = currentShopStock[selectedIndex][selectedRow] / 10 % 10;
					// For 4160 the bit set is 6, so members with stage 1 or 2 get the blinking
					// marker and a stage-0 member does not.
					for (int member = 0; member < Game.party.length; member++)
						if ((wearerMask >> Game.party[member].stage & 1) != 0)
							if (isBlinkOn(GameMenu.blinkPeriod, 2))
								graphics.drawImage(arrowAltImage, 60 + member * 76, GameMenu.screenHeight - 59, 0);
							else
								graphics.drawImage(arrowAltImage, 60 + member * 76, GameMenu.screenHeight - 60, 0);

				}
				String lines[] = TextUtil.wrapText(menuRows[selectedRow][1], GameMenu.wrapWidth * 6, 0);
				for (int line = 0; line < lines.length; line++)
					graphics.drawString(lines[line], 15 + GameMenu.lineHeight, 195 + line * GameMenu.lineHeight, 0);

				lines = TextUtil.wrapText(menuRows[selectedRow][2], GameMenu.wrapWidth << 2, 0);
				for (int line = 0; line < lines.length; line++)
					graphics.drawString(lines[line], 160, 195 + line * GameMenu.lineHeight, 0);

			}
		} else
			if (menuRows.length > 0) {
				String lines[] = TextUtil.wrapText(menuRows[selectedRow][1], GameMenu.wrapWidth * 7, 0);
				for (int line = 0; line < lines.length; line++)
					graphics.drawString(lines[line], 15, 195 + line * GameMenu.lineHeight, 0);

				lines = TextUtil.wrapText(menuRows[selectedRow][2], GameMenu.wrapWidth << 2, 0);
				for (int line = 0; line < lines.length; line++)
					graphics.drawString(lines[line], 160, 195 + line * GameMenu.lineHeight, 0);

			}
		// The running total uses the digit image and is offset by 5 pixels per digit, like other
		// right-aligned numbers.
		if ((GameMenu.state != 31) && (GameMenu.state != 34)) {
			if (tabIndex == 0)
				graphics.drawImage(minusImage, 95, GameMenu.screenHeight - 12, Graphics.TOP | Graphics.RIGHT);
			else
				graphics.drawImage(plusImage, 95, GameMenu.screenHeight - 14, Graphics.TOP | Graphics.RIGHT);
			drawNumber(graphics, GameMenu.digitImage, totalCost(), 100 + GameMenu.digitCount(totalCost()) * 5,
					GameMenu.screenHeight - 14);
		}
	}

	/**
	 * Draws the quantity box at the fixed columns 153 to 174, 17 pixels high, with one-pixel cut
	 * corners; only y varies.
	 */
	private static void paintCountBox(final Graphics graphics, final int x, final int y, final int w, final int h) {
		graphics.drawLine(153, y + 1, 153, y + 17 - 1);
		graphics.drawLine(174, y + 1, 174, y + 17 - 1);
		graphics.drawLine(154, y, 173, y);
		graphics.drawLine(154, y + 17, 173, y + 17);
		graphics.fillRect(154, y + 1, 20, 16);
	}

	/**
	 * Draws an outline in the caller's current colour with the four corner pixels left out; w and
	 * h are the distances to the far edges.
	 */
	public static void drawCornerFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
		graphics.drawLine(x, y + 1, x, y + h - 1);
		graphics.drawLine(x + w, y + 1, x + w, y + h - 1);
		graphics.drawLine(x + 1, y, (x + w) - 1, y);
		graphics.drawLine(x + 1, y + h, (x + w) - 1, y + h);
	}

	/**
	 * Clears the whole screen to dark brown, then draws the triple border, the check and back
	 * images in the bottom corners, and the corner ornament mirrored into all four corners.
	 */
	public static void paintBackground(final Graphics g) {
		g.setColor(0x4D3A31);
		g.fillRect(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
		g.setColor(256);
		g.drawRect(0, 0, GameMenu.screenWidth - 1, GameMenu.screenHeight - 1);
		g.setColor(0xFEB650);
		g.drawRect(1, 1, GameMenu.screenWidth - 3, GameMenu.screenHeight - 3);
		g.setColor(256);
		g.drawRect(2, 2, GameMenu.screenWidth - 5, GameMenu.screenHeight - 5);
		g.drawImage(GameMenu.checkImage, 3, GameMenu.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(GameMenu.backImage, GameMenu.screenWidth - 3, GameMenu.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawImage(GameMenu.cornerImage, 0, 0, 0);
		DrawUtil.drawTransformed(g, GameMenu.cornerImage, GameMenu.screenWidth - GameMenu.cornerImage.getWidth(), 0, 0, Sprite.TRANS_MIRROR);
		DrawUtil.drawTransformed(g, GameMenu.cornerImage, 0, GameMenu.screenHeight - GameMenu.cornerImage.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
		DrawUtil.drawTransformed(g, GameMenu.cornerImage, GameMenu.screenWidth - GameMenu.cornerImage.getWidth(), GameMenu.screenHeight
				- GameMenu.cornerImage.getHeight(), 0, Sprite.TRANS_ROT180);
	}

	/**
	 * Closes the popup so the next animatePanel call grows it from nothing. Otherwise the size
	 * fields keep their last values and the popup would appear already open.
	 */
	private void resetPanelAnimation() {
		panelWidth = 0;
		panelHeight = 0;
		animScale = 1;
	}

	/**
	 * Grows the popup about its centre: each half-size is set to full size * animScale / 40 while
	 * animScale triples every call, and true is returned once both halves reach full. For w 140
	 * the half-width goes 3, 10, 31 and is then capped at 70; for h 100 the half-height goes 2, 7,
	 * 22 and then 50, so the panel opens on the fourth call. After that the size branches are
	 * skipped.
	 */
	private boolean animatePanel(final Graphics graphics, final int x, final int y, final int w, final int h) {
		if (panelWidth < w / 2) {
			panelWidth = w * animScale / 40;
			if (panelWidth > w / 2)
				panelWidth = w / 2;
		}
		if (panelHeight < h / 2) {
			panelHeight = h * animScale / 40;
			if (panelHeight > h / 2)
				panelHeight = h / 2;
		}
		animScale *= 3;
		GameMenu.drawFrame(graphics, x + w / 2 - panelWidth, y + h / 2 - panelHeight, panelWidth << 1, panelHeight << 1);
		graphics.setColor(0xA77833);
		GameMenu.drawCornerFrame(graphics, x + 4 + w / 2 - panelWidth, y + 4 + h / 2 - panelHeight, (panelWidth << 1) - 8, (panelHeight << 1) - 8);
		graphics.setColor(0xE6B865);
		graphics.fillRect(x + 5 + w / 2 - panelWidth, y + 5 + h / 2 - panelHeight, (panelWidth << 1) - 9, (panelHeight << 1) - 9);
		if (panelWidth >= w / 2 && panelHeight >= h / 2)
			return true;
		else
			return false;
	}
}
