/**
 * The party's bag, money and equipment, and the constant tables of items, equipment, skills and
 * spells. One object (getInstance); what callers reach as Inventory.X is static.
 *
 * Ids: items 6xxx; equipment 4TMV (T type: 0 weapon, 1 head, 2 feet, 3 body, 4 accessory;
 * M wearer mask, bit r = role r; V tier); skills 2RXY (R role); spells 3ETV (E element: 0 thunder,
 * 1 fire, 2 ice; T target: 2 one ally, 3 whole party, 4 self buff, 0/1 one/all enemies).
 *
 * Bag lists hold rows {table row, count} packed at the front; unused rows are {-1, 0}, so a
 * list always ends at the first -1. equipped[role][slot] is an equipData row, -1 = empty.
 * Slots: 0 weapon, 1 body, 2 head, 3 feet, 4 and 5 accessory.
 */
public class Inventory
{
	/**
	 * Created on the first getInstance and never replaced.
	 */
	private static Inventory instance = null;

	/** The party's money (the one wallet: chests, inn, shop). */
	public static int money = 0;
	/** Column of effectRates in use. */
	public static int difficulty = 0;
	/** Integer multipliers per difficulty: row 1 HP healing, row 2 MP healing (row 0 unused). */
	public static short[][] effectRates = new short[][] {{1, 1, 1 }, {1, 1, 1 }, {1, 1, 1 } };

	/** Effect magnitudes {row, multiplier, base}; 15 rows, parallel to the spell rows. */
	public static short[][] effectTable = new short[][] {
			{0, 1, 3 }, {1, 1, 4 }, {2, 1, 3 }, {3, 1, 4 }, {4, 2, 4 },
			{5, 1, 3 }, {6, 1, 4 }, {7, 1, 4 }, {8, 2, 4 }, {9, 2, 5 },
			{10, 1, 3 }, {11, 1, 4 }, {12, 1, 4 }, {13, 2, 4 }, {14, 2, 5 } };
	/** Column of effectTable with the multiplier. */
	public static int effectMultiplierColumn = 1;
	/** Column of effectTable with the base. */
	public static int effectBaseColumn = 2;
	/** effectTable rows of the attack, defence and evasion effects. */
	public static int attackEffectRow = 6;
	public static int defenseEffectRow = 12;
	public static int evasionEffectRow = 2;
	/** effectTable row of the speed effect. */
	public static int speedEffectRow = 0;
	/** effectTable row of the enemy attack effect. */
	public static int enemyAttackEffectRow = 0;

	/**
	 * Spells (仙术), 15 rows: 0-4 thunder, 5-9 fire, 10-14 ice. {id, 1 = castable from the field
	 * menu, power (heal amount, or base level of a buff), unused, cost}. Rows 2, 6 and 12 are the
	 * evasion, attack and defence buffs.
	 */
	public static short[][] spellDefs = new short[][] {
			{3000, 0, 10, 0, 4 }, {3001, 0, 18, 0, 8 }, {3040, 0, 2, 0, 6 }, {3020, 1, 50, 0, 5 },
			{3030, 1, 40, 0, 12 },
			{3100, 0, 12, 0, 4 }, {3140, 0, 2, 0, 6 }, {3101, 0, 20, 0, 8 }, {3110, 0, 16, 0, 12 },
			{3121, 1, 80, 0, 10 },
			{3210, 0, 10, 0, 6 }, {3200, 0, 14, 0, 5 }, {3240, 0, 2, 0, 6 }, {3220, 1, 60, 0, 6 },
			{3231, 1, 50, 0, 14 } };
	/** {name, description line 1, line 2} of each spell row. */
	public static String[][] spellInfo = new String[][] {
			{"雷击", "召雷击一敌", "雷属性" }, {"惊雷", "强雷击一敌", "雷属性" },
			{"风行", "提升闪避", "自身" }, {"甘霖", "恢复一人体力", "我方一人" },
			{"雷雨", "恢复全队体力", "我方全体" },
			{"火球", "火焰击一敌", "炎属性" }, {"炎心", "提升攻击", "自身" },
			{"烈火", "强火击一敌", "炎属性" }, {"火海", "火焰烧全体", "敌方全体" },
			{"暖阳", "恢复一人体力", "我方一人" },
			{"寒霜", "冰冻全体敌人", "敌方全体" }, {"冰锥", "冰锥刺一敌", "冰属性" },
			{"冰甲", "提升防御", "自身" }, {"清泉", "恢复一人体力", "我方一人" },
			{"雪莲", "恢复全队体力", "我方全体" } };

	/**
	 * Skills, 6 rows per role (0-5 role 0, 6-11 role 1, 12-17 role 2; the base skill first).
	 * {id, power, hits, cost (-1 = the whole pool), required level}.
	 */
	public static short[][] skillDefs = new short[][] {
			{2000, 10, 1, 3, 1 }, {2001, 14, 1, 5, 10 }, {2020, 18, 1, 6, 15 }, {2010, 22, 2, 8, 20 },
			{2011, 40, 3, -1, 25 }, {2021, 26, 2, 10, 30 },
			{2101, 8, 1, 3, 1 }, {2100, 12, 1, 4, 6 }, {2110, 16, 2, 6, 15 }, {2121, 14, 1, 5, 15 },
			{2111, 20, 2, 8, 20 }, {2112, 36, 3, -1, 26 },
			{2200, 9, 1, 3, 1 }, {2201, 12, 2, 4, 6 }, {2210, 15, 2, 6, 12 }, {2211, 20, 2, 8, 20 },
			{2202, 38, 3, -1, 25 }, {2212, 24, 3, 10, 30 } };
	/** {name, description line 1, line 2} of each skill row (names also serve as titles). */
	public static String[][] skillInfo = new String[][] {
			{"劈斩", "挥剑劈向一敌", "耗气少" }, {"连斩", "连续两剑", "单体" },
			{"剑客", "剑势渐成", "单体" }, {"剑侠", "剑气纵横", "两次攻击" },
			{"剑圣", "倾尽全力一击", "耗尽气力" }, {"回风斩", "旋身横扫", "两次攻击" },
			{"拂袖", "以扇拂敌", "耗气少" }, {"术士", "雷光一闪", "单体" },
			{"法师", "雷光连闪", "两次攻击" }, {"护身", "以法护身", "自身" },
			{"真人", "雷动九天", "两次攻击" }, {"天师", "倾尽法力一击", "耗尽气力" },
			{"射击", "一箭射敌", "耗气少" }, {"箭手", "双箭齐发", "两次攻击" },
			{"神射", "连珠快箭", "两次攻击" }, {"箭侠", "箭如雨下", "两次攻击" },
			{"箭神", "倾尽全力一箭", "耗尽气力" }, {"散射", "箭射三方", "三次攻击" } };

	/**
	 * Consumables {id, price, effect code, amount, bag category}. Effect codes: 1 HP, 2 MP, 33
	 * both (6301 and 6302 act on the whole party); 10 damage one enemy, 11 all enemies (battle
	 * only); 80/81/82 teach spell 3100/3000/3210; 83-93 raise a growth column; 94 level + 1;
	 * 0 key item. Category: 0 recovery, 1 attack, 2 other.
	 */
	public short[][] itemData = new short[][] {
			{6201, 20, 1, 50, 0 }, {6202, 120, 1, 200, 0 }, {6204, 40, 2, 40, 0 },
			{6205, 200, 33, 100, 0 }, {6301, 150, 1, 80, 0 }, {6302, 180, 2, 60, 0 },
			{6209, 60, 10, 40, 1 }, {6214, 150, 10, 90, 1 }, {6219, 240, 11, 60, 1 },
			{6401, 500, 80, 0, 2 }, {6402, 500, 81, 0, 2 }, {6403, 500, 82, 0, 2 },
			{6404, 300, 87, 1, 2 }, {6405, 800, 94, 1, 2 }, {6501, 0, 0, 0, 2 } };
	/** {name, description line 1, line 2} of each itemData row. */
	public String[][] itemInfo = new String[][] {
			{"草药", "恢复体力50", "我方一人" }, {"回春丹", "恢复体力200", "我方一人" },
			{"清心露", "恢复法力40", "我方一人" }, {"玉露丸", "体力法力各100", "我方一人" },
			{"百花散", "恢复体力80", "我方全体" }, {"灵泉水", "恢复法力60", "我方全体" },
			{"火雷符", "炸伤一敌", "战斗中使用" }, {"霹雳符", "重创一敌", "战斗中使用" },
			{"天火符", "烧伤全体敌人", "战斗中使用" },
			{"炎咒卷", "习得炎咒仙术", "皇甫麟除外" }, {"雷咒卷", "习得雷咒仙术", "温雅除外" },
			{"冰咒卷", "习得冰咒仙术", "柳菲烟除外" }, {"力量果", "永久提升攻击", "我方一人" },
			{"悟道丹", "等级提升一级", "我方一人" }, {"包裹", "托人转交的包裹", "任务物品" } };

	/**
	 * Equipment {id, attack, defence, resist, magic, luck, speed, evasion, 0, 0, price}.
	 * Columns 4, 3 and 5 are the fire, thunder and ice values (getFireBonus, B and C).
	 */
	public short[][] equipData = new short[][] {
			{4010, 5, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, {4011, 12, 0, 0, 2, 0, 0, 0, 0, 0, 400 },
			{4020, 3, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, {4021, 8, 0, 2, 0, 0, 0, 0, 0, 0, 380 },
			{4040, 4, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, {4041, 10, 0, 0, 0, 2, 0, 1, 0, 0, 390 },
			{4110, 0, 3, 0, 0, 0, 0, 0, 0, 0, 80 }, {4111, 0, 6, 1, 0, 0, 0, 0, 0, 0, 260 },
			{4160, 0, 2, 0, 0, 0, 0, 1, 0, 0, 80 }, {4161, 0, 5, 0, 1, 0, 0, 1, 0, 0, 250 },
			{4211, 0, 2, 0, 0, 0, 2, 0, 0, 0, 150 }, {4261, 0, 1, 0, 0, 0, 3, 1, 0, 0, 150 },
			{4311, 0, 8, 0, 0, 0, 0, 0, 0, 0, 300 }, {4361, 0, 6, 1, 0, 1, 0, 0, 0, 0, 300 },
			{4410, 2, 0, 0, 3, 0, 0, 0, 0, 0, 350 }, {4460, 0, 0, 2, 0, 3, 0, 0, 0, 0, 350 } };
	/** {name, description line 1, line 2} of each equipData row. */
	public String[][] equipInfo = new String[][] {
			{"铁剑", "普通的铁剑", "皇甫麟" }, {"青钢剑", "锋利的好剑", "皇甫麟" },
			{"竹扇", "竹骨折扇", "温雅" }, {"雷纹扇", "扇面绘有雷纹", "温雅" },
			{"短弓", "轻便的短弓", "柳菲烟" }, {"柳叶弓", "弓身细长", "柳菲烟" },
			{"布巾", "包头的布巾", "皇甫麟" }, {"铁盔", "结实的铁盔", "皇甫麟" },
			{"发簪", "木制发簪", "温雅 柳菲烟" }, {"玉簪", "温润的玉簪", "温雅 柳菲烟" },
			{"皮靴", "耐走的皮靴", "皇甫麟" }, {"绣鞋", "轻巧的绣鞋", "温雅 柳菲烟" },
			{"皮甲", "厚实的皮甲", "皇甫麟" }, {"罗衣", "轻柔的罗衣", "温雅 柳菲烟" },
			{"火玉佩", "蕴含火气", "皇甫麟" }, {"冰玉镯", "蕴含寒气", "温雅 柳菲烟" } };

	/** Bag lists of consumables, by category 0, 1, 2. */
	public short[][] recoveryItems;
	public short[][] attackItems;
	public short[][] otherItems;
	/** Bag lists of equipment, by type (both accessory slots share accessories). */
	public short[][] weapons;
	public short[][] armors;
	public short[][] headgear;
	public short[][] footwear;
	public short[][] accessories;
	/** equipData row worn by each role in each slot, -1 = empty. */
	public short[][] equipped = new short[3][6];

	/** Row shown by equippedRows for an empty slot. */
	private static final String[] EMPTY_SLOT = new String[] {"无", "", "" };
	/** Row returned by getItemInfo for an unknown id. */
	private static final String[] UNKNOWN = new String[] {"", "", "" };

	/**
	 * The field initializers for itemData, equipData and equipped run before this body. So the
	 * list sizes below are counted from the tables, and equipped exists for clearAll.
	 */
	private Inventory()
	{
		// With the tables as they are, categories 0, 1 and 2 hold 6, 3 and 6 rows, giving lists of
		// 7, 4 and 7 entries.
		recoveryItems = newItemList(0);
		attackItems = newItemList(1);
		otherItems = newItemList(2);
		// The type digits passed here match equipListOf: 0 weapons (6 rows, 7 entries), 3 body, 1
		// head, 2 feet, 4 accessories.
		weapons = newEquipList(0);
		armors = newEquipList(3);
		headgear = newEquipList(1);
		footwear = newEquipList(2);
		accessories = newEquipList(4);
		clearAll();
	}

	public static Inventory getInstance()
	{
		if (instance == null)
			instance = new Inventory();
		return instance;
	}

	/**
	 * New game: empties the bag and the equipment, then gives the starting money and items. Call
	 * it before the heroes' initCharacter, which equips their starting weapons.
	 */
	public void initNewGame()
	{
		// clearAll also empties every equipped slot.
		clearAll();
		money = 500;
		addItem((short) 6201, (short) 5);
		addItem((short) 6204, (short) 3);
		addItem((short) 6205, (short) 1);
		addItem((short) 6209, (short) 2);
		addItem((short) 6404, (short) 1);
		addItem((short) 4110, (short) 1);
		addItem((short) 4160, (short) 1);
	}

	/** Battle start: puts the effect row selectors back to their defaults; bag and gear stay. */
	public void reset()
	{
		// Same values as the field initializers.
		attackEffectRow = 6;
		defenseEffectRow = 12;
		evasionEffectRow = 2;
		speedEffectRow = 0;
		enemyAttackEffectRow = 0;
	}

	/** Row of skillDefs with this id, -1 if none. */
	public static int nameIndex(short id)
	{
		return rowOf(skillDefs, id);
	}

	/** {name, line 1, line 2} of an item or equipment id; a row of "" for an unknown id. */
	public String[] getItemInfo(int id)
	{
		int row;
		// id / 1000 == 4 sends 4000-4999 to equipData; anything else is looked up in itemData, so
		// a skill or spell id gives UNKNOWN.
		if (isEquip(id))
		{
			if ((row = rowOf(equipData, id)) >= 0)
				return equipInfo[row];
		}
		else if ((row = rowOf(itemData, id)) >= 0)
			return itemInfo[row];
		// The same UNKNOWN array is returned every time; changing it changes every later unknown
		// lookup.
		return UNKNOWN;
	}

	/** itemData or equipData row of an id, null for an unknown id. */
	public short[] dataOf(short id)
	{
		int row;
		if (isEquip(id))
			return (row = rowOf(equipData, id)) >= 0 ? equipData[row] : null;
		// The table row itself is returned, so writes to it change itemData or equipData.
		return (row = rowOf(itemData, id)) >= 0 ? itemData[row] : null;
	}

	/** Count of an id in the bag (equipped pieces not included). */
	public short countOf(short id)
	{
		// An unknown id has no list and counts 0.
		short[][] list = listOf(id);
		if (list == null)
			return 0;
		// Bag lists hold table rows, not ids, so the id is turned into its row first.
		int row = isEquip(id) ? rowOf(equipData, id) : rowOf(itemData, id);
		int i = indexIn(list, row);
		return i < 0 ? 0 : list[i][1];
	}

	/** Adds count of an id to its bag list (at most 99); unknown ids are ignored. */
	public void addItem(short id, short count)
	{
		short[][] list = listOf(id);
		// A count of 0 or less is ignored as well.
		if (list == null || count <= 0)
			return;
		addRow(list, isEquip(id) ? rowOf(equipData, id) : rowOf(itemData, id), count);
	}

	/** Takes count of an id from its bag list; the entry goes when it reaches 0. */
	public void removeItem(short id, short count)
	{
		short[][] list = listOf(id);
		if (list == null || count <= 0)
			return;
		// Taking more than is held removes the entry with no error: with 2 held, taking 5 leaves
		// no entry.
		int i = indexIn(list, isEquip(id) ? rowOf(equipData, id) : rowOf(itemData, id));
		if (i >= 0)
			takeAt(list, i, count);
	}

	/** Info rows of the used entries of a bag list, in order. */
	public String[][] toRows(short[][] list)
	{
		// The list is matched by identity; every list other than the three consumable lists is
		// read as equipment.
		String[][] info = (list == recoveryItems || list == attackItems || list == otherItems)
				? itemInfo : equipInfo;
		int n = 0;
		while (n < list.length && list[n][0] != -1)
			n++;
		String[][] rows = new String[n][];
		for (int i = 0; i < n; i++)
			rows[i] = info[list[i][0]];
		return rows;
	}

	/** 18 info rows, row 6 * role + slot; an empty slot gives {"无", "", ""}. */
	public String[][] equippedRows()
	{
		// Every empty slot shares the one EMPTY_SLOT array.
		String[][] rows = new String[18][];
		for (int role = 0; role < 3; role++)
			for (int slot = 0; slot < 6; slot++)
				rows[6 * role + slot] = equipped[role][slot] < 0 ? EMPTY_SLOT
						: equipInfo[equipped[role][slot]];
		return rows;
	}

	/**
	 * Stat changes if list[row] replaced what role wears in slot: [k] for equipData columns
	 * 1..7 (attack, defence, resist, magic, luck, speed, evasion).
	 */
	public short[] previewEquip(short[][] list, int row, int roleId, int slot)
	{
		// A role wearing 4010 (attack 5) in slot 0 and previewing 4011 (attack 12, column 4 = 2)
		// gets delta[1] = 7 and delta[4] = 2; delta[0] stays 0.
		short[] delta = new short[8];
		short[] piece = equipData[list[row][0]];
		int old = equipped[roleId][slot];
		for (int k = 1; k < 8; k++)
			delta[k] = (short) (piece[k] - (old < 0 ? 0 : equipData[old][k]));
		return delta;
	}

	/** Puts list[row] on role's slot; the piece worn before goes back to the bag. */
	public void equip(short[][] list, int row, int roleId, int slot)
	{
		// row is an index into list; list[row][0] is the equipData row.
		short piece = list[row][0];
		short old = equipped[roleId][slot];
		// If this count reaches 0, the later entries of list move up one, so a caller's indices
		// past row no longer point at the same piece.
		takeAt(list, row, 1);
		equipped[roleId][slot] = piece;
		// The old piece goes back to the list of its own type, which can differ from list.
		if (old >= 0)
			addRow(equipListOf(old), old, 1);
	}

	/** Starting equipment: fills the slot only if it is empty. */
	public void initSlot(short role, short slot, short equipId)
	{
		// Takes an id, not a row, and takes nothing from the bag; an unknown id or an occupied
		// slot leaves the slot as it is.
		int row = rowOf(equipData, equipId);
		if (equipped[role][slot] < 0 && row >= 0)
			equipped[role][slot] = (short) row;
	}

	public int getAttackBonus(short role)
	{
		return sumWorn(role, 1);
	}

	public int getDefenseBonus(short role)
	{
		return sumWorn(role, 2);
	}

	/** Fire value (column 4). */
	public int getFireBonus(short role)
	{
		return sumWorn(role, 4);
	}

	/** Thunder value (column 3). */
	public int getThunderBonus(short role)
	{
		return sumWorn(role, 3);
	}

	/** Ice value (column 5). */
	public int getIceBonus(short role)
	{
		return sumWorn(role, 5);
	}

	/** Speed (column 6). */
	public int getSpeedBonus(short role)
	{
		return sumWorn(role, 6);
	}

	/** Evasion (column 7). */
	public int getEvasionBonus(short role)
	{
		return sumWorn(role, 7);
	}

	private int sumWorn(int role, int col)
	{
		// A role wearing 4010 (attack 5) and 4410 (attack 2) gets 7 from getAttackBonus.
		int sum = 0;
		for (int slot = 0; slot < 6; slot++)
			if (equipped[role][slot] >= 0)
				sum += equipData[equipped[role][slot]][col];
		return sum;
	}

	private void clearAll()
	{
		clearList(recoveryItems);
		clearList(attackItems);
		clearList(otherItems);
		clearList(weapons);
		clearList(armors);
		clearList(headgear);
		clearList(footwear);
		clearList(accessories);
		for (int role = 0; role < 3; role++)
			for (int slot = 0; slot < 6; slot++)
				equipped[role][slot] = -1;
	}

	private static void clearList(short[][] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			list[i][0] = -1;
			list[i][1] = 0;
		}
	}

	/** One entry per possible row, plus one so the list always ends with -1. */
	private short[][] newItemList(int category)
	{
		// Starts at 1 for the spare entry that keeps a -1 after the last used entry.
		int n = 1;
		for (int i = 0; i < itemData.length; i++)
			if (itemData[i][4] == category)
				n++;
		return new short[n][2];
	}

	private short[][] newEquipList(int type)
	{
		// The type is the hundreds digit: 4361 / 100 % 10 = 3.
		int n = 1;
		for (int i = 0; i < equipData.length; i++)
			if (equipData[i][0] / 100 % 10 == type)
				n++;
		return new short[n][2];
	}

	private static boolean isEquip(int id)
	{
		// 4010 / 1000 = 4 is equipment; 6201 / 1000 = 6 is not.
		return id / 1000 == 4;
	}

	private static int rowOf(short[][] table, int id)
	{
		for (int i = 0; i < table.length; i++)
			if (table[i][0] == id)
				return i;
		return -1;
	}

	/** The bag list an id belongs in, null for an unknown id. */
	private short[][] listOf(int id)
	{
		int row;
		if (isEquip(id))
			return (row = rowOf(equipData, id)) >= 0 ? equipListOf(row) : null;
		if ((row = rowOf(itemData, id)) < 0)
			return null;
		// Any category other than 0 or 1 goes to otherItems.
		switch (itemData[row][4])
		{
		case 0:
			return recoveryItems;
		case 1:
			return attackItems;
		default:
			return otherItems;
		}
	}

	private short[][] equipListOf(int row)
	{
		// Hundreds digit as in newEquipList; 4 and any other digit fall to accessories.
		switch (equipData[row][0] / 100 % 10)
		{
		case 0:
			return weapons;
		case 1:
			return headgear;
		case 2:
			return footwear;
		case 3:
			return armors;
		default:
			return accessories;
		}
	}

	private static int indexIn(short[][] list, int row)
	{
		// Stops at the first -1, so it relies on the list being packed at the front.
		for (int i = 0; i < list.length && list[i][0] != -1; i++)
			if (list[i][0] == row)
				return i;
		return -1;
	}

	private static void addRow(short[][] list, int row, int count)
	{
		int i = indexIn(list, row);
		if (i < 0)
		{
			// A new entry takes the first -1, which keeps the list packed.
			i = 0;
			while (i < list.length && list[i][0] != -1)
				i++;
			// Lists hold one entry per possible row plus one, so with no duplicate rows this never
			// triggers; it keeps the index in range.
			if (i == list.length)
				return;
			list[i][0] = (short) row;
			list[i][1] = 0;
		}
		// 95 held plus 10 added leaves 99; the other 6 are lost.
		list[i][1] = (short) Math.min(99, list[i][1] + count);
	}

	/** Takes count from entry i; at 0 the later entries move up one. */
	private static void takeAt(short[][] list, int i, int count)
	{
		// The compound assignment narrows back to short; a count at or below 0 removes the entry.
		list[i][1] -= count;
		if (list[i][1] > 0)
			return;
		// [{0,5},{2,1},{4,3},{-1,0}] with takeAt(list, 1, 1) becomes [{0,5},{4,3},{-1,0},{-1,0}].
		for (; i + 1 < list.length && list[i + 1][0] != -1; i++)
		{
			list[i][0] = list[i + 1][0];
			list[i][1] = list[i + 1][1];
		}
		// The last used entry, now copied one place up, is cleared; i + 1 < list.length keeps a
		// list with no -1 in bounds.
		list[i][0] = -1;
		list[i][1] = 0;
	}
}
