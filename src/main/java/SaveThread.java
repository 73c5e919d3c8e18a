/*
 * Saves the whole game into one record of a per-slot RecordStore and reads it back. run writes the
 * record, updates Game.saveInfo and always returns the menu to state 6. load reads the whole
 * record into locals first and only then changes Game, Inventory and BattleCanvas.growthTable.
 * readSaveInfo fills the slot list at start-up. write and load must keep exactly the same field
 * order. Skills, spells, bag items and equipment are stored by the id in column 0 of their tables,
 * not by row, and rowOf turns them back into rows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 存档线程：GameMenu 的保存页启动它，把游戏写入记录 Game.saveSlot，更新 Game.saveInfo，
 * 然后让菜单离开“保存中”（状态 14）回到记录列表（状态 6）。
 * 每个记录位一个 RecordStore（"save0".."save4"），其中只有一条记录（编号 1），内容依次为：
 * 版本、saveInfo 的两行、地图、partySize、三个职业的队员（等级、体力、两个气池、经验、
 * 技能和仙术（存编号）、位置、朝向）、队伍顺序、操控的角色、成长表、金钱、难度、
 * 八个背包列表和装备（存编号）、任务进度、机关状态。
 */
public final class SaveThread extends Thread
{
	/** 记录格式的版本 */
	private static final short VERSION = 1;
	/** 空记录位的标记（GameMenu 以此判断） */
	private static final String EMPTY = "\u7A7A";

	public SaveThread(GameMenu menu)
	{
	}

	public void run()
	{
		// Reading the slot once keeps the store that is written and the saveInfo row that is
		// updated the same slot.
		int slot = Game.saveSlot;
		try
		{
			// The summary is built once, so the two strings put into the record are the ones
			// copied into saveInfo.
			String[] info = summary();
			byte[] data = write(info);
			RecordStore store = RecordStore.openRecordStore(storeName(slot), true);
			try
			{
				// A new store has no records, and the first addRecord gets record ID 1, the ID
				// that setRecord and read use afterwards.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			finally
			{
				// The store is closed even when addRecord or setRecord throws.
				store.closeRecordStore();
			}
			// saveInfo changes only after the record is stored; any exception skips these two
			// lines.
			Game.saveInfo[slot][0] = info[0];
			Game.saveInfo[slot][1] = info[1];
		}
		catch (Exception e)
		{
			// 写不进去时记录位保持原样
			e.printStackTrace();
		}
		finally
		{
			// Runs whether the save succeeded or failed, so the menu never stays in state 14.
			GameMenu.setState((byte) 6);
		}
	}

	/**
	 * 读取记录 slot，恢复地图编号、队伍、背包、装备、金钱、任务进度和机关状态，但不进入地图：
	 * 之后进入 Game.currentMap（状态 9）。清除 Game.instance.loadRequest。
	 * 空记录或读不出时返回 false，游戏不变。
	 */
	public static boolean load(int slot)
	{
		Game game = Game.instance;
		game.loadRequest = 0;
		byte[] data = read(slot);
		if (data == null)
			return false;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// A record of another version is rejected before anything is read or changed.
			if (in.readShort() != VERSION)
				return false;
			// The two summary lines are read and discarded; they matter only to readSaveInfo.
			in.readUTF();
			in.readUTF();
			short map = in.readShort();
			byte partySize = in.readByte();
			// Sprites are loaded before readHero builds any Hero.
			Game.loadSprites();
			Hero[] members = new Hero[3];
			for (short role = 0; role < members.length; role++)
				if (in.readBoolean())
					members[role] = readHero(in, role);
			// Each party entry is a saved stage byte used as an index into members; a value
			// outside 0..2 throws, and an absent role gives null, and either case makes load
			// return false.
			Hero[] party = new Hero[in.readByte()];
			for (int i = 0; i < party.length; i++)
				if ((party[i] = members[in.readByte()]) == null)
					return false;
			Hero hero = members[in.readByte()];
			// The controlled hero and the role 0 member (the leader) must both exist.
			if (hero == null || members[0] == null)
				return false;
			short[][] growth = new short[in.readByte()][];
			for (int r = 0; r < growth.length; r++)
				growth[r] = readShorts(in);
			int money = in.readInt();
			int difficulty = in.readInt();
			short[][] bag = new short[8][];
			for (int k = 0; k < bag.length; k++)
			{
				// The saved count is of pairs: 3 items become 6 shorts {id, amount, id, amount,
				// id, amount}.
				bag[k] = new short[in.readShort() * 2];
				for (int i = 0; i < bag[k].length; i++)
					bag[k][i] = in.readShort();
			}
			// 18 slots are 3 roles times 6 slots, in the order write produced them: i 13 is role
			// 13/6 = 2, slot 13%6 = 1.
			short[] worn = new short[18];
			for (int i = 0; i < worn.length; i++)
				worn[i] = in.readShort();
			short[] quests = readShorts(in);
			Hashtable cells = new Hashtable();
			for (int n = in.readInt(); n > 0; n--)
				cells.put(in.readUTF(), new Integer(in.readInt()));

			// 全部读出后才改动游戏
			Game.currentMap = map;
			Game.partySize = partySize;
			game.leader = members[0];
			game.companionOne = members[1];
			game.companionTwo = members[2];
			Game.party = party;
			Game.hero = hero;
			// Only the overlap is copied: a saved row of 10 values into a table row of 8 copies 8,
			// and table rows beyond the saved ones keep their values.
			for (int r = 0; r < growth.length && r < BattleCanvas.growthTable.length; r++)
				System.arraycopy(growth[r], 0, BattleCanvas.growthTable[r], 0,
						Math.min(growth[r].length, BattleCanvas.growthTable[r].length));
			Inventory inv = Inventory.getInstance();
			Inventory.money = money;
			Inventory.difficulty = difficulty;
			short[][][] lists = bagLists(inv);
			for (int k = 0; k < lists.length; k++)
				for (int i = 0; i < lists[k].length; i++)
				{
					// Every list entry is cleared to {-1, 0}, the empty marker at which write
					// stops counting, before the saved pairs are added back.
					lists[k][i][0] = -1;
					lists[k][i][1] = 0;
				}
			for (int k = 0; k < bag.length; k++)
				for (int i = 0; i < bag[k].length; i += 2)
					inv.addItem(bag[k][i], bag[k][i + 1]);
			for (int i = 0; i < worn.length; i++)
				inv.equipped[i / 6][i % 6] = (short) rowOf(inv.equipData, worn[i]);
			// A new array of the current length: extra saved entries are dropped and missing ones
			// stay 0.
			game.questProgress = new short[game.questProgress.length];
			System.arraycopy(quests, 0, game.questProgress, 0, Math.min(quests.length, game.questProgress.length));
			game.cells = cells;
			game.eventRunning = false;
			// hitRate is recomputed instead of stored: an evasion of 15 gives 85.
			for (int i = 0; i < members.length; i++)
				if (members[i] != null)
					members[i].hitRate = (short) (100 - members[i].getEvasion());
			return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a truncated record or an index outside a table, returns false.
			return false;
		}
	}

	/** 启动时从各记录读出 Game.saveInfo；空记录为 {"空", ""} */
	public static void readSaveInfo()
	{
		// Each slot is first set to EMPTY, so a missing, unreadable or other-version record is
		// listed as empty.
		for (int slot = 0; slot < Game.saveInfo.length; slot++)
		{
			Game.saveInfo[slot][0] = EMPTY;
			Game.saveInfo[slot][1] = "";
			byte[] data = read(slot);
			if (data == null)
				continue;
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				if (in.readShort() != VERSION)
					continue;
				String first = in.readUTF();
				String second = in.readUTF();
				Game.saveInfo[slot][0] = first;
				Game.saveInfo[slot][1] = second;
			}
			catch (IOException e)
			{
				// 读不出的记录显示为空
			}
		}
	}

	private static String storeName(int slot)
	{
		// Slot 0 maps to the store "save0".
		return "save" + slot;
	}

	/** 记录位 slot 的内容，空或读不出时为 null */
	private static byte[] read(int slot)
	{
		RecordStore store = null;
		try
		{
			// Opening with false does not create the store; a missing store throws a
			// RecordStoreException and gives null.
			store = RecordStore.openRecordStore(storeName(slot), false);
			// Only record 1 is used.
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		}
		catch (RecordStoreException e)
		{
			return null;
		}
		finally
		{
			// A failing close is ignored so that the data or null is still returned.
			if (store != null)
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
		}
	}

	/** 记录列表中显示的两行：[0] 等级和金钱（第二行），[1] 保存的日期时间（第一行） */
	private static String[] summary()
	{
		// Calendar months count from 0, hence the + 1 below; minutes 5 are shown as "05".
		Calendar c = Calendar.getInstance();
		return new String[] {
				"\u7B49\u7EA7" + Game.instance.leader.heroLevel + "  \u91D1\u94B1" + Inventory.money,
				c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-"
						+ twoDigits(c.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY))
						+ ":" + twoDigits(c.get(Calendar.MINUTE)) };
	}

	private static String twoDigits(int n)
	{
		// 7 gives "07", 12 gives "12".
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** 整个游戏写成一条记录 */
	private static byte[] write(String[] info) throws IOException
	{
		Game game = Game.instance;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The order from here on is the order load and readSaveInfo read it in.
		out.writeShort(VERSION);
		out.writeUTF(info[0]);
		out.writeUTF(info[1]);
		out.writeShort(Game.currentMap);
		out.writeByte(Game.partySize);
		// A boolean before each role lets an absent companion take one byte and be read back as
		// null.
		Hero[] members = { game.leader, game.companionOne, game.companionTwo };
		for (int role = 0; role < members.length; role++)
		{
			out.writeBoolean(members[role] != null);
			if (members[role] != null)
				writeHero(out, members[role]);
		}
		// The party and the controlled hero are written as stage bytes, which load uses as indices
		// into the three roles.
		out.writeByte(Game.party.length);
		for (int i = 0; i < Game.party.length; i++)
			out.writeByte(Game.party[i].stage);
		out.writeByte(Game.hero.stage);
		out.writeByte(BattleCanvas.growthTable.length);
		for (int r = 0; r < BattleCanvas.growthTable.length; r++)
			writeShorts(out, BattleCanvas.growthTable[r]);
		Inventory inv = Inventory.getInstance();
		out.writeInt(Inventory.money);
		out.writeInt(Inventory.difficulty);
		short[][][] lists = bagLists(inv);
		for (int k = 0; k < lists.length; k++)
		{
			// The first three lists hold itemData rows, the other five equipData rows, as bagLists
			// orders them.
			short[][] table = k < 3 ? inv.itemData : inv.equipData;
			short[][] list = lists[k];
			int n = 0;
			// Only the entries before the first -1 are counted and saved.
			while (n < list.length && list[n][0] != -1)
				n++;
			out.writeShort(n);
			for (int i = 0; i < n; i++)
			{
				// The table's id is saved rather than the row, so the row is found again by rowOf
				// on load.
				out.writeShort(table[list[i][0]][0]);
				out.writeShort(list[i][1]);
			}
		}
		// Slots are written role by role, 6 each, matching load's i / 6, i % 6; an empty slot
		// (negative row) is written as -1.
		for (int role = 0; role < 3; role++)
			for (int slot = 0; slot < 6; slot++)
			{
				short row = inv.equipped[role][slot];
				out.writeShort(row < 0 ? -1 : inv.equipData[row][0]);
			}
		writeShorts(out, game.questProgress);
		Hashtable cells = game.cells;
		// The count comes first; every key must be a String and every value an Integer, or a cast
		// throws and the save fails.
		out.writeInt(cells.size());
		for (Enumeration e = cells.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			out.writeUTF((String) key);
			out.writeInt(((Integer) cells.get(key)).intValue());
		}
		// Closing flushes the DataOutputStream before the bytes are taken.
		out.close();
		return bytes.toByteArray();
	}

	/** 背包的八个列表：三个道具列表在前（行指向 itemData），然后五个装备列表（行指向 equipData） */
	private static short[][][] bagLists(Inventory inv)
	{
		// This order fixes both the record layout and which lists use itemData (the first three).
		return new short[][][] { inv.recoveryItems, inv.attackItems, inv.otherItems, inv.weapons,
				inv.armors, inv.headgear, inv.footwear, inv.accessories };
	}

	private static void writeHero(DataOutputStream out, Hero h) throws IOException
	{
		// The field order must match readHero.
		out.writeShort(h.heroLevel);
		out.writeInt(h.tileRow);
		out.writeInt(h.tileCol);
		out.writeInt(h.pixelX);
		out.writeInt(h.pixelY);
		out.writeByte(h.getDirection());
		out.writeBoolean(h.inPlay);
		out.writeBoolean(h.partyLeader);
		out.writeShort(h.hitPoints);
		out.writeShort(h.skillPoints);
		out.writeShort(h.spellPoints);
		out.writeInt(h.exp);
		// Skills and spells are saved by table id through writeRows.
		writeRows(out, h.skillList, Inventory.skillDefs);
		writeRows(out, h.spellList, Inventory.spellDefs);
	}

	/** 职业 role 的队员：initCharacter 后放回存下的数值 */
	private static Hero readHero(DataInputStream in, short role) throws IOException
	{
		// Every field is read first, in write order, so that the stream stays aligned whatever
		// initCharacter does.
		short level = in.readShort();
		int row = in.readInt();
		int col = in.readInt();
		int x = in.readInt();
		int y = in.readInt();
		byte facing = in.readByte();
		boolean blocked = in.readBoolean();
		boolean alerted = in.readBoolean();
		short hp = in.readShort();
		short skillPool = in.readShort();
		short spellPool = in.readShort();
		int exp = in.readInt();
		short[][] skills = readRows(in, Inventory.skillDefs);
		short[][] spells = readRows(in, Inventory.spellDefs);
		Hero h = new Hero();
		// initCharacter gets the role, tile position, level and facing; the saved values below
		// then overwrite what it set.
		h.initCharacter(role, row, col, level, facing);
		h.pixelX = x;
		h.pixelY = y;
		h.inPlay = blocked;
		h.partyLeader = alerted;
		h.hitPoints = hp;
		h.skillPoints = skillPool;
		h.spellPoints = spellPool;
		h.exp = exp;
		// An empty saved list keeps the list set by initCharacter.
		if (skills.length > 0)
			h.skillList = skills;
		if (spells.length > 0)
			h.spellList = spells;
		return h;
	}

	/** 技能或仙术列表 {表中的行, 数值}：存为 {编号, 数值} */
	private static void writeRows(DataOutputStream out, short[][] rows, short[][] table) throws IOException
	{
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++)
		{
			out.writeShort(table[rows[i][0]][0]);
			out.writeShort(rows[i][1]);
		}
	}

	/** 读回 writeRows 写的列表；表中已没有的编号略去 */
	private static short[][] readRows(DataInputStream in, short[][] table) throws IOException
	{
		// The array is sized by the saved count; n counts only the entries whose id still exists.
		short[][] rows = new short[in.readShort()][];
		int n = 0;
		for (int i = 0; i < rows.length; i++)
		{
			// The value is read even for an unknown id so the stream stays aligned; three saved
			// entries with one unknown id give two rows.
			int row = rowOf(table, in.readShort());
			short value = in.readShort();
			if (row >= 0)
				rows[n++] = new short[] { (short) row, value };
		}
		// The result is trimmed to the n rows kept.
		short[][] found = new short[n][];
		System.arraycopy(rows, 0, found, 0, n);
		return found;
	}

	private static void writeShorts(DataOutputStream out, short[] values) throws IOException
	{
		// A length-prefixed short array, read back by readShorts.
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeShort(values[i]);
	}

	private static short[] readShorts(DataInputStream in) throws IOException
	{
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();
		return values;
	}

	/** 表中编号为 id 的行，没有时为 -1 */
	private static int rowOf(short[][] table, int id)
	{
		// Linear search on column 0; the first matching row wins.
		for (int i = 0; i < table.length; i++)
			if (table[i][0] == id)
				return i;
		return -1;
	}
}
