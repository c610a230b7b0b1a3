package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	public static byte rank = 3;
	private static byte tier = 3;
	private static byte zoneLevel = 3;
	public static byte screenMode = 5;


	public static byte stage = 0;
	public static boolean isFirstStage()
	{ return stage < 1; }

	public static String[] serverNames = null;
	public static String[] serverUrls = null;
	public static String[] accounts = null;
	public static final String serverAddresses[] = new String[] {
			"http://203.0.113.1:9090/m/h?", "http://203.0.113.2:9090/m/h?",
			"http://203.0.113.3:9090/m/h?", "http://203.0.113.4:9090/m/h?", "http://203.0.113.5:9090/m/h?"
	};

	public static boolean autoLogin = false;

	public static boolean soundOn = false;

	public static boolean vibrate = false;

	public static boolean paused = false;

	public static boolean debugMode = false;

	public static int serverIndex = 2;

	public static Grade lines[];

	public static boolean flagged = false;

	/**
	 * The flag is cleared first, so each call reflects only the given id.
	 */
	public static void markSpecial(int id)
	{
		flagged = false;
		if (id >= 4034 && id <= 4046)
			flagged = true;
		else if (id >= 3001 && id <= 3011)
			flagged = true;
		else if ((id == 1998 ||
				id == 1999 ||
				id == 1001 ||
				id == 1002 ||
				id == 1003 ||
				id == 1004 ||
				id == 1045 ||
				id == 2050 ||
				id == 2051) || id == 2001 || id == 2002 || id == 2003 || id == 2004 ||
				id == 3040 ||
				id == 3041 ||
				(id == 4027 ||
						id == 4028) || (id == 4001 || id == 4002 ||
				id == 4003 || id == 4004 || id == 4005 || id == 4006))
			flagged = true;
	}

	/**
	 * Lines are matched on their gender field. A null table or no match gives null.
	 */
	public static Grade findLine(byte id)
	{
		if (lines == null)
			return null;
		for (int i = 0; i < lines.length; ++i) {
			Grade r;
			if ((r = lines[i]) != null && id == r.gender)
				return r;
		}
		return null;
	}

	public static final String[]
			typeNames = new String[] {
			GameUtils.text(671),
			GameUtils.text(682),
			GameUtils.text(683),
			GameUtils.text(684),
			GameUtils.text(685),
			GameUtils.text(912),
			GameUtils.text(913),
			GameUtils.text(914)
	};

	public static final int[]
			levelIds = new int[]{ 305, 478, 479, 480, 481 },
			buildIds = new int[]{ 305, 193, 194, 195, 850, 851, 852 },
			techIds = new int[]{ 305, 397, 398, 399 },
			unitIds = {
					305, 197,
					198, 199,
					200, 201,
					202, 203,
					204, 205,
					206, 207,
					208, 209,
					210, 211,
					212, 213,
					214, 215,
					216, 217,
					218, 219,
					220, 221,
					809, 782,
					225, 226,
					227, 228,
					810, 924,
					925
			},
			skillIds = {
					197, 198,
					199, 222,
					223, 202,
					203, 204,
					205, 201,
					200, 206,
					206, 782,
					809, 810
			},
			statIds = {
					655, 656,
					657, 658,
					659, 660,
					661, 662,
					663, 664,
					665, 666,
					667, 668,
					669, 670
			},
			resourceIds = {
					671, 672,
					673, 674,
					675, 676,
					677, 229,
					230, 231
			};
	public static final String[] resourceNames = {
			GameUtils.text(671),
			GameUtils.text(678),
			GameUtils.text(679),
			GameUtils.text(681),
			GameUtils.text(680) };
	public static final int[] cornerIds = new int[]{
			-1,
			229,
			230,
			231,
			232,
			233
	};


	public static final String[] typeLabels = new String[]{ GameUtils.text(191), GameUtils.text(192) };

	public static final String[] menuLabels = {
			GameUtils.text(727),
			GameUtils.text(728),
			GameUtils.text(729),
			GameUtils.text(730),
			GameUtils.text(738),
			GameUtils.text(739),
			GameUtils.text(740),
			GameUtils.text(732),
			GameUtils.text(731),
			GameUtils.text(733),
			GameUtils.text(734),
			GameUtils.text(736),
			GameUtils.text(744)
	};

	public static final String[] sortLabels = {
			"按/cff/i建筑/c筛选",
			"按/cff/i最新/c筛选",
			"按/cff/i国战胜利数/c排序",
			"按/cff/i国力/c排序",
			"按/cff/i名字/c筛选"
	};
	public static final int sortOrders[] = new int[] {
			2, 3, 4, 1, 5
	};

	public static final int[] statusIds = new int[]{ 752, 753, 143, 144, 145, 926 };

	public static final String[] confirmLabels = {
			GameUtils.text(124), GameUtils.text(125) };
	public static final String[] tabLabels = {
			GameUtils.text(3), GameUtils.text(18),
			GameUtils.text(19), GameUtils.text(20) };

	public static final String[] unitMenuLabels = {
			GameUtils.text(15), GameUtils.text(1003),
			GameUtils.text(1147), GameUtils.text(1004),
			GameUtils.text(1005), GameUtils.text(1006),
			GameUtils.text(22), GameUtils.text(1008)
	};
	public static final String[] unitStatLabels = {
			GameUtils.text(1003), GameUtils.text(1004),
			GameUtils.text(1005), GameUtils.text(1006),
			GameUtils.text(22), GameUtils.text(1008)
	};

	public static final String[] cityMenuLabels = {
			GameUtils.text(0), GameUtils.text(65), GameUtils.text(2),
			GameUtils.text(782), GameUtils.text(4), GameUtils.text(5), GameUtils.text(814),
			GameUtils.text(823), GameUtils.text(26) };
	public static final String[] alertLabels = {
			GameUtils.text(866), GameUtils.text(865) };

	public static final String[] armyMenuLabels = {
			GameUtils.text(1009), GameUtils.text(1010),
			GameUtils.text(2), GameUtils.text(29), GameUtils.text(4), GameUtils.text(26)
	};
	public static final String[] coinLabels = {
			GameUtils.text(112), GameUtils.text(113), GameUtils.text(68) };
	public static final String[] buildingLabels = {
			GameUtils.text(173),
			GameUtils.text(82),
			GameUtils.text(88),
			GameUtils.text(81),
			GameUtils.text(77),
			GameUtils.text(900),
			GameUtils.text(892)
	};
	public static final String[] researchLabels = {
			GameUtils.text(78), GameUtils.text(749),
			GameUtils.text(79), GameUtils.text(80) };
	public static final String[] marketLabels = {
			GameUtils.text(62), GameUtils.text(53), GameUtils.text(89) };
	public static final String[] troopLabels = {
			GameUtils.text(397), GameUtils.text(398),
			GameUtils.text(399), GameUtils.text(400),
			GameUtils.text(401), GameUtils.text(402) };

	public static final String[] resourceKeys = {
			"money1",
			"money2",
			"money3",
			"wood",
			"rock",
			"iron"
	};

	public static final String[] rallyLabels = {
			GameUtils.text(62), GameUtils.text(779),
			GameUtils.text(81), GameUtils.text(83),
			GameUtils.text(84), GameUtils.text(85)
	};

	public static final String[]
			sideLabels = new String[]{ GameUtils.text(43), GameUtils.text(58) },
			attackLabels = {
					GameUtils.text(43), GameUtils.text(59),
					GameUtils.text(1141), GameUtils.text(60),
					GameUtils.text(61)
			},
			defendLabels = {
					GameUtils.text(43), GameUtils.text(58),
					GameUtils.text(1140), GameUtils.text(60)
			},
			rankLabels = {
					GameUtils.text(127), GameUtils.text(128),
					GameUtils.text(129), GameUtils.text(130),
					GameUtils.text(131), GameUtils.text(848)
			},
			profileLabels = {
					GameUtils.text(68), GameUtils.text(33),
					GameUtils.text(3), GameUtils.text(12), GameUtils.text(45), GameUtils.text(29),
					GameUtils.text(859), GameUtils.text(864)
			},
			mailLabels = new String[]{ GameUtils.text(68), GameUtils.text(12) },
			allianceLabels = {
					GameUtils.text(791), GameUtils.text(792),
					new StringBuffer().append(GameUtils.text(33)).append(GameUtils.text(782)).toString()
			},
			allianceShortLabels = new String[]{ GameUtils.text(791), GameUtils.text(792) },
			guildLabels = {
					GameUtils.text(16), GameUtils.text(134),
					GameUtils.text(148), GameUtils.text(6), GameUtils.text(36), GameUtils.text(74),
					GameUtils.text(167), GameUtils.text(780)
			},
			guildShortLabels = {
					GameUtils.text(16),
					GameUtils.text(134), GameUtils.text(148), GameUtils.text(6)
			},
			chatLabels = new String[]{ GameUtils.text(149), GameUtils.text(150) },
			helpLabels = { GameUtils.text(70), GameUtils.text(71),
					GameUtils.text(72) },
			shopLabels = {
					GameUtils.text(926), GameUtils.text(927),
					GameUtils.text(75), GameUtils.text(76)
			},
			taskLabels = {
					GameUtils.text(820), GameUtils.text(816),
					GameUtils.text(817), GameUtils.text(821),
					GameUtils.text(818), GameUtils.text(819),
					GameUtils.text(822)
			},
			noticeLabels = new String[]{ GameUtils.text(916), GameUtils.text(917) },
			settingLabels = {
					GameUtils.text(115), GameUtils.text(132), GameUtils.text(133),
					GameUtils.text(959), GameUtils.text(761), GameUtils.text(751),
					GameUtils.text(1147), GameUtils.text(22), GameUtils.text(778), GameUtils.text(28),
					GameUtils.text(17)
			},
			eventLabels = {
					GameUtils.text(687), GameUtils.text(688),
					GameUtils.text(689), GameUtils.text(690), GameUtils.text(878), GameUtils.text(879),
					GameUtils.text(880), GameUtils.text(881), GameUtils.text(882) },
			rankingLabels = { GameUtils.text(9), GameUtils.text(12), GameUtils.text(11),
					GameUtils.text(10), GameUtils.text(14), GameUtils.text(13), GameUtils.text(16) },
			rankingShortLabels = { GameUtils.text(9), GameUtils.text(12),
					GameUtils.text(10) },
			yesNoLabels = new String[]{ GameUtils.text(30), GameUtils.text(31) };

	static {
		String[] pairLabelsA = { GameUtils.text(37),
				GameUtils.text(38), GameUtils.text(39),
				GameUtils.text(40), GameUtils.text(48) };
	}
	public static final String[] pairLabelsB = new String[]{ GameUtils.text(43),
			GameUtils.text(0) };
	public static final String[] pairLabelsC = new String[]{ GameUtils.text(54),
			GameUtils.text(55) };
	public static final String[] reversePairLabels = new String[]{ GameUtils.text(55),
			GameUtils.text(54) };
	static {
		String[] pairLabelsD = { GameUtils.text(43),
				GameUtils.text(42), GameUtils.text(57) };
	}

	static {
		String[] pairLabelsF = new String[]{ GameUtils.text(99),
				GameUtils.text(100), GameUtils.text(101),
				GameUtils.text(102), GameUtils.text(104) };
	}
	public static final String[] pairLabelsG = new String[]{ GameUtils.text(105),
			GameUtils.text(106) };
	public static final String[] pairLabelsH = new String[]{ GameUtils.text(1003),
			GameUtils.text(126) };
	static {
		String[] pairLabelsI = { GameUtils.text(186),
				GameUtils.text(187) };
	}
	public static final int[][] flagTable = {
			{ 1, 2 },
			{ 4, 8, 16 },
			{ 32, 8388608, 64 },
			{ 128, 256, 512, 1024 },
			{ 2048, 4096, 8192 },
			{ 16384, 32768, 65536 },
			{ 0, 268435456 },
			{ 0, 1073741824 },
			{ 0, 536870912 },
			{ 131072, 262144, 524288 },
			{ 1048576, 4194304, 2097152 },
			{ 0, 16777216 },
			{ 0, 33554432 },
			{ 0, 67108864 },
			{ 0, 134217728 }
	};
	public static final String[][] optionTable = {
			{ GameUtils.text(189), GameUtils.text(396),
					GameUtils.text(190) },
			{ GameUtils.text(189), GameUtils.text(192),
					GameUtils.text(191) },
			{ GameUtils.text(189), GameUtils.text(193), GameUtils.text(194),
					GameUtils.text(195), GameUtils.text(196) },
			{ GameUtils.text(189), GameUtils.text(resourceIds[1]),
					GameUtils.text(resourceIds[3]),
					GameUtils.text(resourceIds[2]), GameUtils.text(resourceIds[4]),
					GameUtils.text(resourceIds[5]) },
			{ GameUtils.text(189), GameUtils.text(396),
					GameUtils.text(190) },
			{ GameUtils.text(189), resourceNames[1],
					resourceNames[2],
					resourceNames[3], resourceNames[4] }
	};

	public static final int[][] indexTable = {
			{ 0, 2, 1 },
			{ 0, 8, 4 },
			{ 0, 16, 32, 64, 128 },
			{ 0, 256, 1024, 512, 2048, 4096 },
			{ 0, 32768, 16384 },
			{ 0, 65536, 131072, 524288, 262144 } };
	public static byte defaultFlags[] = { 1, 1, 0, 0, 0, 0 };

	public static boolean toggleStates[] = {
			false, false, false, false, false, false, false
	};

	public static byte defaultCodes[] = new byte[] { 0, 0, 0, 0 };

	public static final String[] sortOptions = new String[] {
			GameUtils.text(189), "由高至低", "由低至高"
	};

	public static byte zeroBytes[] = new byte[]{ 0, 0 };

	public static String pendingText = "";

	public static boolean rememberMe = true;

	public static boolean autoSave = true;
	public static String lastName = "";
	public static String lastPassword = "";
	public static boolean remembered = false;
	public static String currentServer = "";
	public static byte currentLine = (byte) 0;
	public static String currentLineLabel = "";
	public static byte selectedIndex;
	private static boolean hasUnread = false;
	public static boolean hasNew = false;
	public static String noticeText = null;
	public static String noticeTitle = null;
	/**
	 * The world view shows the notice (noticeText) once while bit 0 of noticeFlags is set or it is
	 * urgent (marked with text 1319), then clears both; the notice reader sets bit 0.
	 */
	public static byte noticeFlags = 0;
	public static boolean noticeUrgent = false;

	/**
	 * Key-1 menus of the world view: a dead player's menu (coinLabels: 112 and 113 are the
	 * onMenuItem actions of a dead player, 68 the status), the menus and per-entry tips of levels
	 * up to 5 and 6-7 (the main menu for now: their own entries and tips are not in the program),
	 * and the menu while the player is in state 3 (armyMenuLabels: 1010 acts only in that state).
	 */
	public static final String[] deadMenu = coinLabels;
	public static final String[] beginnerMenu = cityMenuLabels;
	public static final String[] beginnerMenuTips = {};
	public static final String[] juniorMenu = cityMenuLabels;
	public static final String[] juniorMenuTips = {};
	public static final String[] specialStateMenu = armyMenuLabels;

	/** Target id sent with the map-exit request of the world view (flag 4 of the pending actions); none is known, so 0. */
	public static int actionArgument = 0;

	public static byte pageIndex = 0;

	public static byte scrollIndex = 0;

	public static byte tabIndex = 0;

	public static byte listIndex;

	public static byte focusIndex;

	public static String statusText = "";

	public static Random random = new Random();

	public static final String[] buildMenuTexts()
	{
		return new String[] {
				new StringBuffer().append(GameUtils.text(485)).append(" - ").append(GameUtils.text(1060)).toString(),
				new StringBuffer().append(GameUtils.text(486)).append(" - ").append(GameUtils.text(1061)).toString(),
				new StringBuffer().append(GameUtils.text(487)).append(" - ").append(GameUtils.text(1062)).toString(),
				new StringBuffer().append(GameUtils.text(488)).append(" - ").append(GameUtils.text(1063)).toString()
		};
	}

	/**
	 * Index 3 and every unmapped index fall through to 't'. That keeps the round trip with
	 * fromTypeCode intact, since 116 ('t') maps back to 3.
	 */
	public static final short toTypeCode(int idx)
	{
		switch (idx) {
			case 0:
				return 'q';
			case 1:
				return 'g';
			case 2:
				return 'd';
			case 4:
				return 'k';
		}
		return 't';
	}

	/**
	 * Unknown codes map to 0, the same index as 'q'.
	 */
	public static final int fromTypeCode(short code)
	{
		switch (code) {
			case 113:
				return 0;
			case 103:
				return 1;
			case 100:
				return 2;
			case 116:
				return 3;
			case 107:
				return 4;
		}
		return 0;
	}

	/**
	 * The result is always one type character followed by the name. The type characters match the
	 * codes used by toTypeCode and fromTypeCode. A leading '.' or full-width '。' followed by a
	 * type letter or its CJK equivalent selects the type. For example, ".g.abc" gives "gabc", and
	 * "abc" gives "tabc". An unknown letter after the dot keeps 't'.
	 */
	public static final String formatName(String raw)
	{
		if (raw == null)
			return new StringBuffer().append('t').append("--").toString();
		int len = raw.length();
		if (len <= 1)
			return new StringBuffer().append('t').append(raw).toString();
		char c = raw.charAt(0);
		if (c == '.' || c == '\u3002') {
			int type = 116;
			switch (raw.charAt(1)) {
				case 'q':
				case '世':
					type = 113;
					break;
				case 't':
				case '区':
					type = 116;
					break;
				case 'd':
				case '队':
					type = 100;
					break;
				case 'g':
				case '国':
					type = 103;
					break;
				case 'x':
				case '系':
					type = 120;
					break;
				case 'm':
				case '密':
					type = 109;
					break;
				case 'k':
				case '客':
					type = 107;
					break;
				default:
					break;
			}
			// One optional separator after the type letter is skipped as well.
			int skip = 2;
			if (len >= 3) {
				char d = raw.charAt(2);
				if (d == '.' || d == '\u3002')
					skip = 3;
			}
			return new StringBuffer().append((char) type).append(raw.substring(skip)).toString();
		}
		return new StringBuffer().append('t').append(raw).toString();
	}

	public static final String errorText(int code)
	{
		if (code == 0)
			return GameUtils.text(1089);
		if (code == -1)
			return GameUtils.text(1090);
		if (code == -2)
			return GameUtils.text(1091);
		if (code == -3)
			return GameUtils.text(1092);
		if (code == -4)
			return GameUtils.text(1093);
		if (code == -5)
			return GameUtils.text(1094);
		if (code == -6)
			return GameUtils.text(1095);
		if (code == -9)
			return GameUtils.text(1096);
		if (code == -10)
			return GameUtils.text(1097);
		if (code == -11)
			return GameUtils.text(1098);
		if (code == -45)
			return GameUtils.text(1101);
		if (code == -46)
			return GameUtils.text(1102);
		if (code == -47)
			return GameUtils.text(1075);
		if (code == -48)
			return GameUtils.text(1103);
		if (code == -49)
			return GameUtils.text(1104);
		if (code == -50)
			return GameUtils.text(1105);
		if (code == -51)
			return GameUtils.text(1106);
		if (code == -52)
			return GameUtils.text(1107);
		if (code == -53)
			return GameUtils.text(1108);
		if (code == -54)
			return GameUtils.text(1109);
		if (code == -55)
			return GameUtils.text(1110);
		if (code == -71)
			return GameUtils.text(1111);
		if (code == -72)
			return GameUtils.text(1112);
		return new StringBuffer().append(GameUtils.text(1090)).append(":").append(code).toString();
	}

	/**
	 * -1 means there is no target for this type and level. buildFilterOptions relies on that value
	 * to skip the entry.
	 */
	public static byte upgradeTarget(byte type, byte level)
	{
		if (type == 4) {
			if (level == 7)
				return 6;
			if (level == 2)
				return 5;
			if (level == 5)
				return 3;
		} else if (type == 3) {
			if (level == 7)
				return 6;
			if (level == 2)
				return 5;
		}
		return -1;
	}

	public static byte downgradeTarget(byte type, byte level)
	{
		if (type == 4) {
			if (level == 3)
				return 5;
			if (level == 5)
				return 2;
		} else if (type == 3) {
			if (level == 5)
				return 2;
		}
		return -1;
	}

	public static final String localizedAt(int idx)
	{
		return GameUtils.text(576 + idx);
	}

	/**
	 * Negative bonuses need no sign added here, because the number carries its own minus sign. For
	 * example, level text "X" with -3 gives "X-3".
	 */
	public static final String formatWithBonus(byte level, int bonus)
	{
		String base = localizedAt(level);
		StringBuffer sb;
		(sb = new StringBuffer()).append(base);
		if (bonus == 0)
			return sb.toString();

		if (bonus > 0)
			sb.append("+");
		sb.append(bonus);
		return sb.toString();
	}

	/**
	 * Indices below 1000 address the primary table. Indices from 1000 up address the secondary
	 * table, offset by 1000. Missing tables or out-of-range indices return a tagged marker instead
	 * of null. The static label arrays above call this during class initialisation, so they hold
	 * these markers unless StringTables is filled before GameUtils is first used.
	 */
	public static final String text(int idx)
	{
		if (StringTables.primaryStrings == null)
			return new StringBuffer().append("T4_").append(idx).toString();
		if (StringTables.secondaryStrings == null)
			return new StringBuffer().append("T5_").append(idx).toString();

		if (idx < 1000) {
			if (idx >= 0 && idx < StringTables.primaryStrings.length)
				return StringTables.primaryStrings[idx];
			return new StringBuffer().append("TA4_").append(idx).toString();
		}

		int j;
		if ((j = idx - 1000) >= 0 && j < StringTables.secondaryStrings.length)
			return StringTables.secondaryStrings[j];
		return new StringBuffer().append("TA5_").append(j).toString();
	}

	public static final String[] textsOf(int idxs[]) {
		if (idxs == null)
			return new String[]{ "TI" };
		String result[] = new String[idxs.length];
		for (int i = 0; i < idxs.length; ++i)
			result[i] = text(idxs[i]);
		return result;
	}

	public static final String typeName(byte t)
	{
		if (t >= 0 && t < typeNames.length)
			return typeNames[t];
		return new StringBuffer().append("_").append(t).toString();
	}

	public static String[] buildFilterOptions(byte type, byte dir, boolean includeTypeNames)
	{
		Vector v = new Vector();
		v.addElement(GameUtils.text(967));

		if (includeTypeNames) {
			byte t;
			if ((t = upgradeTarget(type, dir)) >= 0)
				v.addElement(new StringBuffer().append(GameUtils.text(90))
						.append(typeName(t)).toString());
			if ((t = downgradeTarget(type, dir)) >= 0)
				v.addElement(new StringBuffer().append(GameUtils.text(91))
						.append(typeName(t)).toString());
			if (type == 4 || type == 3) {
				if (dir == 1)
					v.addElement(GameUtils.text(92));
				if (dir != 4)
					v.addElement(GameUtils.text(93));
			}
			if (type == 4 && dir == 3)
				v.addElement(GameUtils.text(915));
		}

		v.addElement(GameUtils.text(99));
		v.addElement(GameUtils.text(64));
		String out[] = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	public static final String[] buildCommandLabels()
	{
		return new String[] {
				GameUtils.text(120), GameUtils.text(121),
				GameUtils.text(122), GameUtils.text(123), GameUtils.text(156),
				GameUtils.text(157), GameUtils.text(803), GameUtils.text(824),
				GameUtils.text(825), GameUtils.text(168), GameUtils.text(188),
				new StringBuffer().append(GameUtils.text(485)).append(GameUtils.text(16)).toString(),
				new StringBuffer().append(GameUtils.text(486)).append(GameUtils.text(16)).toString(),
				new StringBuffer().append(GameUtils.text(487)).append(GameUtils.text(16)).toString(),
				new StringBuffer().append(GameUtils.text(488)).append(GameUtils.text(16)).toString()
		};
	}

	public static final String[][] buildMenuHints()
	{
		return new String[][] {
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{
						StyledText.makeColored(GameUtils.text(161), 0xff), StyledText.makeColored(GameUtils.text(162), 0xff),
						StyledText.makeColored(GameUtils.text(117), 0xff)
				},
				{
						StyledText.makeColored(GameUtils.text(161), 0xff), StyledText.makeColored(GameUtils.text(162), 0xff),
						StyledText.makeColored(GameUtils.text(117), 0xff)
				},
				{
						StyledText.makeColored(GameUtils.text(163), 0xff), StyledText.makeColored(GameUtils.text(164), 0xff),
						StyledText.makeColored(GameUtils.text(165), 0xff), StyledText.makeColored(GameUtils.text(166), 0xff)
				},
				{
						StyledText.makeColored(GameUtils.text(158), 0xff), StyledText.makeColored(GameUtils.text(159), 0xff),
						StyledText.makeColored(GameUtils.text(160), 0xff)
				},
				{
						StyledText.makeColored(GameUtils.text(158), 0xff), StyledText.makeColored(GameUtils.text(159), 0xff),
						StyledText.makeColored(GameUtils.text(160), 0xff)
				},
				{ StyledText.makeColored(GameUtils.text(804), 0xff), StyledText.makeColored(GameUtils.text(160), 0xff) },
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{ StyledText.makeColored(GameUtils.text(169), 0xff), StyledText.makeColored(GameUtils.text(170), 0xff), StyledText.makeColored(GameUtils.text(171), 0xff) },
				{ StyledText.makeColored("3", 0xff), StyledText.makeColored("1", 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) },
				{ StyledText.makeColored(GameUtils.text(116), 0xff), StyledText.makeColored(GameUtils.text(117), 0xff) }
		};
	}

	/**
	 * Each position i picks one bit value from row i of indexTable, so arr must be no longer than
	 * indexTable. Each entry must also be a valid column in its row. For example, {1, 2} gives 2 |
	 * 4 = 6.
	 */
	public static final int maskOf(byte arr[])
	{
		int mask = 0, len = arr.length;
		for (int i = 0; i < len; ++i)
			mask |= indexTable[i][arr[i]];
		return mask;
	}

	public static String keypadKey(int idx)
	{
		String k[] = new String[]{ "1", "3",
				"7", "9", "*", "0", "#" };
		if (idx >= 0 && idx < k.length)
			return k[idx];
		return "";
	}

	/**
	 * The codes are the character codes of the keys listed in keypadKey, in the same order. For
	 * example, 49 ('1') gives index 0.
	 */
	public static int keypadIndex(int code)
	{
		int c[] = new int[]{ 49, 51, 55,
				57, 42, 48, 35 };
		for (int i = 0; i < c.length; ++i)
			if (code == c[i])
				return i;
		return -1;
	}

	/**
	 * An empty array gives -1. A null value, or one that is not found, gives 0, so the first entry
	 * doubles as the default selection.
	 */
	public static byte indexOf2(String arr[], String val)
	{
		if (arr == null || arr.length <= 0)
			return -1;
		if (val == null)
			return 0;
		for (byte i = 0; i < arr.length; ++i) {
			if (arr[i] != null && val.equals(arr[i]))
				return i;
		}
		return 0;
	}

	/**
	 * The counter wraps to 0 when it reaches Integer.MAX_VALUE - 1.
	 */
	public static final int nextId(int id)
	{
		return (id + 1) % 2147483647;
	}

	public static final void yieldThread() {
		Thread.yield();
	}

	/**
	 * A zero bound returns 0 rather than throwing. A negative bound yields a value between 0 and
	 * -bound - 1.
	 */
	public static final int randomBelow(int bound)
	{
		if (bound == 0)
			return 0;
		return Math.abs(random.nextInt() % bound);
	}

	public static final int randomInRange(int lo, int hi)
	{
		int i;
		if ((i = random.nextInt()) < 0)
			i = -i;
		return i % (hi - lo + 1) + lo;
	}

	/**
	 * The returned offset is zero or negative, as used for scrolling content upward.
	 */
	public static int clampScroll(int first, int maxLines, int total, int index)
	{
		if (maxLines <= total) {
			int off = (total - maxLines) / 2;
			return off;
		}

		int off = index - first;
		if (off > 0)
			off = 0;
		else if (off < total - maxLines)
			off = total - maxLines;
		return off;
	}

	/**
	 * This returns the index just past the next break candidate. A CJK character is a break of its
	 * own. Otherwise the break comes after the next space, or at the first CJK character before
	 * that space, or at the end of the text.
	 */
	private static final int nextBreak(String text, int p) {
		if (isCjk(text.charAt(p)))
			return p + 1;
		int e;
		while ((e = text.indexOf(' ', p)) == 0) {
			++p;
		}
		if (e == -1)
			e = text.length();
		else
			++e;
		for (int i = p + 1; i < e; ++i) {
			if (isCjk(text.charAt(i)))
				return i;
		}
		return e;
	}

	public static final Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * The CJK test covers the ranges 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF. The
	 * last range holds the full-width forms.
	 */
	private static final boolean isCjk(int c) {
		return ((c >= 11904 && c < 44032) ||
				(c >= 63744 && c < 64256) ||
				(c >= 65280 && c < 65504));
	}

	/**
	 * smallFont is declared above this line on purpose. Static fields initialise in source order,
	 * so the font already exists when this height is computed.
	 */
	public static final int lineHeight = smallFont == null ? 10 : smallFont.getHeight() + 2;
	/**
	 * Lines break at spaces, before and after each CJK character, and at every newline; newlines
	 * are consumed and never appear in a line. Null or empty text gives one empty line, so callers
	 * always get at least one entry.
	 */
	public static final String[] wrapText(String text, Font font, int width)
	{
		if (text == null || text.equals("")) {
			String[] s = new String[1];
			s[0] = "";
			return s;
		}

		Vector lines = new Vector();
		int s = 0;
		int len = text.length();
		int e;
		String cur = null;
		do {
			e = s;
			int nl = text.indexOf('\n', e);
			do {
				int prev = e;
				String sprev = cur;
				e = nextBreak(text, e);
				if (nl > -1 && nl < e)
					e = nl;
				cur = text.substring(s, e);
				// When the first chunk of a line is already too wide, it is cut character by
				// character to the longest prefix that fits. Otherwise the line ends at the
				// previous break, and the chunk that overflowed starts the next line.
				if (font.stringWidth(cur) > width) {
					if (prev == s) {
						int l = cur.length() - 1;
						for (; l > 0; --l) {
							String part = cur.substring(0, l);
							if (font.stringWidth(part) <= width) {
								e = prev + l;
								cur = part;
								break;
							}
						}
						break;
					} else {
						e = prev;
						cur = sprev;
						break;
					}
				}
				if (e == nl) {
					++e;
					break;
				}
			} while (e < len);
			lines.addElement(cur);
			s = e;
		} while (e < len);

		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Converts UTF-16BE byte pairs to UTF-8, skipping the FE FF byte order mark.
	public static final byte[] decodeUtf8Bytes(byte[] in)
	{
		int len = in.length;
		byte[] out = new byte[len << 2];
		int pos = 0;
		if ((len & 1) == 1) {
			--len;
		}
		for (int i = 0; i < len; i += 2) {
			int hi = in[i] & 0xff;
			int lo = in[i + 1] & 0xff;
			// Each pair is one 16-bit code unit. For example, 00 41 gives the single byte 41. 00
			// E9 gives the two bytes C3 A9. 4E 2D gives the three bytes E4 B8 AD.
			if (hi == 254 && lo == 255) {
			} else if (hi == 0 && lo <= 127) {
				out[(pos++)] = ((byte) lo);
			} else if (hi < 7) {
				int b1 = (hi & 0x7) << 2 | (lo & 0xc0) >> 6;
				b1 |= 192;
				int b2 = lo & 0x3f;
				b2 |= 128;
				out[(pos++)] = ((byte) b1);
				out[(pos++)] = ((byte) b2);
			} else {
				out[(pos++)] = ((byte) (0xe0 | (hi >> 4 & 0xf)));
				out[(pos++)] = ((byte) (((hi & 0xf) << 2 | lo >> 6) | 0x80));
				out[(pos++)] = ((byte) ((lo & 0x3f) | 0x80));
			}
		}
		byte[] result = new byte[pos];
		System.arraycopy(out, 0, result, 0, pos);
		return result;
	}

	/**
	 * This is the reverse of decodeUtf8Bytes. One-, two- and three-byte UTF-8 sequences become
	 * big-endian 16-bit pairs. The output holds two bytes per input byte at most. Decoding stops
	 * at the first byte with the high bit set that does not start a two- or three-byte sequence.
	 */
	public static final byte[] encodeUtf8Bytes(byte source[])
	{
		if (source == null)
			return null;
		int sLen = source.length;
		byte result[] = new byte[(sLen << 1)];
		int pos = 0;
		for (int i = 0; i < sLen; ++i) {
			if ((source[i] & 0xe0) == 224) {
				int b1 = source[i] & 0xff;
				int b2 = source[(i + 1)] & 0xff;
				int b3 = source[(i + 2)] & 0xff;

				// This recombines the bits of a three-byte sequence. For example, E4 B8 AD gives
				// the pair 4E 2D.
				result[pos] = ((byte) (b1 << 4));
				result[pos] = ((byte) (result[(pos++)] |
						(byte) ((b2 & 0x3c) >> 2)));
				result[pos] = ((byte) ((b2 & 0x3) << 6));
				result[pos] = ((byte) (result[(pos++)] |
						(byte) (b3 & 0x3f)));
				i += 2;
			} else if ((source[i] & 0xc0) == 192) {
				byte b1 = source[i];
				byte b2 = source[(i + 1)];

				result[(pos++)] = ((byte) (b1 >> 2 & 0x7));
				result[pos] = ((byte) ((b1 & 0x3) << 6));
				result[pos] = ((byte) (result[(pos++)] |
						(byte) (b2 & 0x3f)));
				i++;
			} else if ((source[i] & 0x80) != 0) {
				break;
			} else {
				result[(pos++)] = 0;
				result[(pos++)] = source[i];
			}
		}
		byte temp[] = new byte[pos];
		System.arraycopy(result, 0, temp, 0, pos);
		return temp;
	}

	public static final byte[] toUtfBytes(String s, boolean ignored)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			dout.writeUTF(s);
			byte[] bts = bout.toByteArray();
			dout.close();
			bout.close();
			return bts;
		} catch (Exception localException) {
		}
		return new byte[] { 0, 0 };
	}

	public static final String toHex(byte bytes[])
	{
		if (bytes == null)
			return "";
		String h = "";
		for (int i = 0; i < bytes.length; ++i) {
			int n;
			if ((n = bytes[i]) < 0)
				n += 256;
			String tmp;
			if ((tmp = Integer.toHexString(n).toUpperCase())
					.length() < 2)
				tmp = new StringBuffer().append("0").append(tmp).toString();
			h = new StringBuffer().append(h).append(tmp).toString();
		}
		return h;
	}

	public static final String hexEncodeUtf8(String str)
	{
		byte[] bytes = null;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (Exception e) {
			return "";
		}
		return toHex(encodeUtf8Bytes(bytes));
	}

	/**
	 * Each uid/token pair is tried in turn against the shared store until a non-empty user name
	 * has been read. A name that is already set ends the search at once. A successful read is
	 * saved into the settings store straight away.
	 */
	public static final boolean loadAccount(String uids[], String tokens[])
	{
		if (uids.length != tokens.length) {
			return false;
		}
		ByteArrayInputStream bin = null;
		DataInputStream dis = null;
		RecordStore rs = null;
		for (int i = 0; i < tokens.length; ++i) {
			if (!(DataLoader.userName == null || DataLoader.userName.equals("")))
				return true;
			try {
				rs = RecordStore.openRecordStore("wappay_gil_api", uids[i], tokens[i]);
				// Record 2 is the slot that writeRecord fills.
				bin = new ByteArrayInputStream(rs.getRecord(2));
				dis = new DataInputStream(bin);
				DataLoader.userName = dis.readUTF();
				DataLoader.hintText = dis.readUTF();
				dis.close();
				bin.close();
			} catch (Exception localException) {
			}
			if (!(DataLoader.userName == null || DataLoader.userName.equals(""))) {
				saveSettings();
				return true;
			}
		}
		return false;
	}

	public static final void loadSettings()
	{
		// The read order below must match the write order in saveSettings field by field,
		// including the placeholder bytes and the unused int. Adding, removing or reordering a
		// field on one side only misaligns every later field. The catch then keeps whatever was
		// read before the mismatch and leaves the rest at their current values.
		byte result[] = accessRecord(1, null, "mmo2");
		if (result == null)
			return;
		ByteArrayInputStream bin = new ByteArrayInputStream(result);
		DataInputStream din = new DataInputStream(bin);
		try {
			DataLoader.userName = din.readUTF();
			rememberMe = din.readBoolean();
			DataLoader.hintText = din.readUTF();

			byte lang = din.readByte();

			currentLine = din.readByte();
			currentLineLabel = new StringBuffer().append(currentLine + 1).append("线").toString();
			serverIndex = din.readByte();
			hasUnread = din.readBoolean();
			hasNew = din.readBoolean();
			remembered = din.readBoolean();
			// This int is written as a constant by saveSettings and is read only to keep the
			// stream aligned.
			din.readInt();

			serverUrls = new String[din.readByte()];
			serverNames = new String[serverUrls.length];
			for (int i = 0; i < serverUrls.length; ++i) {
				serverNames[i] = din.readUTF();
				serverUrls[i] = din.readUTF();
			}

			// An out-of-range stored index falls back to the first server name, so the next check
			// always passes once at least one server was read.
			if (lang < 0 || lang >= serverNames.length) {
				lang = 0;
			}

			if (lang >= 0 && lang < serverNames.length)
				currentServer = serverNames[lang];

			DataLoader.language = din.readByte();
			// Only 2048 or 4096 are accepted here. Any other stored value resets to 2048. The
			// second buffer size below resets to 4096 instead.
			if ((DataLoader.bufferSize2 = din.readInt()) != 4096 && DataLoader.bufferSize2 != 2048)
				DataLoader.bufferSize2 = 2048;

			DataLoader.mode = din.readByte();

			// This overwrites the server name chosen from the list above, so the stored name wins
			// whenever the record is long enough to contain it.
			currentServer = din.readUTF();
			currentLineLabel = din.readUTF();

			// Placeholder bytes written as zero by saveSettings. They are read and discarded only
			// to keep the stream aligned.
			din.readByte();
			din.readByte();

			stage = din.readByte();
			autoLogin = din.readBoolean();
			DataLoader.mode2 = din.readByte();
			rank = din.readByte();
			tier = din.readByte();
			if ((DataLoader.bufferSize = din.readInt()) != 4096 && DataLoader.bufferSize != 2048)
				DataLoader.bufferSize = 4096;
			zoneLevel = din.readByte();
			din.readByte();
			din.readByte();
			screenMode = din.readByte();
			supportUrl = din.readUTF();
			supportPhone = din.readUTF();
			// The touch, keypad, refresh, music and map settings follow (written by saveSettings).
			touchKeypadMode = din.readByte();
			numpadMode = din.readByte();
			autoRefresh = din.readBoolean();
			DataLoader.music = din.readByte();
			DataLoader.mapStyle = din.readByte();
		} catch (Exception localException) {
		}

		closeQuietly(din);
		closeQuietly(bin);
	}

	public static final void saveAccount()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			dout.writeUTF(DataLoader.userName.trim());
			dout.writeUTF(DataLoader.hintText.trim());
			dout.writeBoolean(remembered);
			writeRecord("wappay_gil_api", 1, bout.toByteArray());
			dout.close();
			bout.close();
		} catch (Exception localException) {
		}
	}

	/**
	 * The payload always goes to record id 2. In a new or empty store, empty placeholder records
	 * are added first, so that addRecord hands out id 2 for the data.
	 */
	static void writeRecord(String storeName, int index, byte[] data)
	{
		if (data == null)
			return;
		RecordStore rs = null;
		try {
			int count;
			count = (rs = RecordStore.openRecordStore(storeName, true, 1, false)).getNumRecords();
			// A count above 1 means record 2 already exists, so it is overwritten in place.
			if (count > 1)
				rs.setRecord(2, data, 0, data.length);
			else {
				for (int i = count; i < 1; ++i)
					rs.addRecord(null, 0, 0);
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception localException) {
		}
		closeStore(rs);
	}

	public static final void saveSettings()
	{
		int count;
		RecordStore rs = null;
		byte[] b = new byte[1];
		try {
			// The store must hold exactly one record, because accessRecord reads and writes record
			// id 1 only. Any other count deletes the store, recreates it with a one-byte
			// placeholder, and calls this method again. On that second call the count is 1, so the
			// recursion stops there.
			if ((count = (rs = RecordStore.openRecordStore("mmo2", true))
					.getNumRecords()) != 1) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("mmo2");
				(rs = RecordStore.openRecordStore("mmo2", true)).addRecord(b, 0, 1);
				saveSettings();
			}
		} catch (Exception localException) {
		}
		closeStore(rs);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			dout.writeUTF(DataLoader.userName.trim());
			dout.writeBoolean(rememberMe);
			// When the user did not ask to be remembered, an empty hint is stored, so the field
			// stays present and the layout does not change.
			if (rememberMe)
				dout.writeUTF(DataLoader.hintText.trim());
			else {
				dout.writeUTF("");
			}
			dout.writeByte(0);
			dout.writeByte(currentLine);
			dout.writeByte(serverIndex);
			dout.writeBoolean(hasUnread);
			dout.writeBoolean(hasNew);
			dout.writeBoolean(remembered);

			// This constant occupies the int slot that loadSettings reads and ignores.
			dout.writeInt(4524361);

			// A null server list is written as a count of zero, so loadSettings reads an empty
			// list rather than failing.
			if (serverUrls != null) {
				int len = serverUrls.length;
				dout.writeByte(len);
				for (int i = 0; i < len; ++i) {
					dout.writeUTF(serverNames[i]);
					dout.writeUTF(serverUrls[i]);
				}
			} else {
				dout.writeByte(0);
			}

			dout.writeByte(DataLoader.language);
			dout.writeInt(DataLoader.bufferSize2);
			dout.writeByte(DataLoader.mode);

			dout.writeUTF(currentServer);

			Grade r;
			// The label saved is the current line's name when that line is known. Otherwise the
			// label already held is saved unchanged.
			if ((r = findLine(currentLine)) != null) {
				currentLineLabel = r.name;
			}
			dout.writeUTF(currentLineLabel);

			dout.writeByte(0);
			dout.writeByte(0);

			dout.writeByte(stage);
			dout.writeBoolean(autoLogin);
			dout.writeByte(DataLoader.mode2);
			dout.writeByte(rank);
			dout.writeByte(tier);
			dout.writeInt(DataLoader.bufferSize);
			dout.writeByte(zoneLevel);

			dout.writeByte(0);
			dout.writeByte(0);

			dout.writeByte(screenMode);
			dout.writeUTF(supportUrl);
			dout.writeUTF(supportPhone);
			dout.writeByte(touchKeypadMode);
			dout.writeByte(numpadMode);
			dout.writeBoolean(autoRefresh);
			dout.writeByte(DataLoader.music);
			dout.writeByte(DataLoader.mapStyle);

			// This writes record 1 of an existing store. The block above guarantees that the store
			// and that record exist.
			accessRecord(1, bout.toByteArray(), "mmo2");
			dout.close();
			bout.close();
		} catch (Exception localException) {
		}
	}

	private static final void closeStore(RecordStore rs)
	{
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception localException) {
		}
	}

	/**
	 * With data null this reads record 1; otherwise it overwrites record 1. The store is opened
	 * without creation, so a missing store returns null on read, and a write is silently dropped.
	 */
	private static byte[] accessRecord(int id, byte[] data, String store)
	{
		RecordStore rs = null;
		byte[] result = null;
		try {
			rs = RecordStore.openRecordStore(store, false);
			if (data == null) {
				result = new byte[rs.getRecordSize(1)];
				rs.getRecord(1, result, 0);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception localException) {
		}
		closeStore(rs);
		return result;
	}

	public static final void closeQuietly(InputStream is)
	{
		try {
			if (is != null)
				is.close();
		} catch (Exception localException) {
		}
	}

	/**
	 * This returns the final offset, not the number of bytes read. A stream that ends early leaves
	 * the result short of off+len.
	 */
	public static final int readFully(DataInputStream is, byte[] buf, int off, int len) throws IOException
	{
		int count;
		while (len > 0 && (count = is.read(buf, off, len)) > 0) {
			len -= count;
			off += count;
		}
		return off;
	}

	public static final int parseIntOr(String s, int def)
	{
		if (s == null || s.length() <= 0)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The sentinels -1 and -2 are also valid decoded values, so a caller cannot tell them apart
	 * from data.
	 */
	public static int bytesToInt(byte[] b)
	{
		if (b == null) {
			return -1;
		}
		if (b.length != 4) {
			return -2;
		}

		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
	}

	/**
	 * This moves three quarters of the way from cur toward target on each call. For example,
	 * target 100 and cur 0 give 75. When the integer step would make no progress, it snaps to cur.
	 * With force set, gaps smaller than 24 jump straight to cur.
	 */
	public static final int smoothValue(int target, int cur, boolean force)
	{
		if (target == cur)
			return target;

		if (force && Math.abs(target - cur) < 24)
			return cur;

		int oldCur = target;

		target = (target * 3 + cur) >> 2;

		if (oldCur == target)
			target = cur;
		return target;
	}

	/**
	 * All three conditions must hold: flag bit 8, flag bit 16, and not disabled.
	 */
	public static boolean isOperational()
	{
		if (!hasAlertBit())
			return false;

		if (!hasStatusBit())
			return false;

		if (disabled)
			return false;

		return true;
	}

	public static boolean hasAlertBit()
	{
		if ((flags & 8) != 0)
			return true;

		return false;
	}

	public static boolean hasStatusBit()
	{
		if ((flags & 16) != 0)
			return true;

		return false;
	}

	public static int unsignedShort(short s)
	{
		if (s < 0)
			return s + 65536;

		return s;
	}

	public static short unsignedByte(byte b)
	{
		return (short) (b & 255);
	}

	/**
	 * Only the low 16 bits are examined. A single set bit i names statIds[i], and anything else is
	 * reported as "S" followed by the number.
	 */
	public static String flagName(int flag)
	{
		if (statIds != null) {
			for (int i = 0; i < statIds.length; ++i) {
				if ((flag & 65535) == 1 << i)
					return text(statIds[i]);
			}
		}
		return new StringBuffer().append("S").append(flag).toString();
	}

	/**
	 * A trailing delimiter is kept as a trailing 'with', while empty inner pieces vanish.
	 */
	public static String joinWith(String text, String delimiter, String with)
	{
		String[] parts = splitNonEmpty(text, delimiter);
		String result = "";
		for (int i = 0; i < parts.length; ++i) {
			if (i != 0)
				result = new StringBuffer().append(result).append(with).toString();
			result = new StringBuffer().append(result).append(parts[i]).toString();
		}

		if (text.endsWith(delimiter)) {
			result = new StringBuffer().append(result).append(with).toString();
		}

		return result;
	}

	public static String[] splitOn(String text, String delimiter)
	{
		return splitNonEmpty(text, delimiter);
	}

	public static final boolean isRankCode(int value, int category)
	{
		if (category != 91)
			return false;

		if (value == 85)
			return true;

		if (value == 86)
			return true;

		if (value == 87)
			return true;

		if (value == 88)
			return true;

		if (value == 89)
			return true;

		return false;
	}

	/**
	 * The category goes into the top 8 bits and the low 24 bits of value below it. For example,
	 * category 1 with value 5 gives 0x01000005. Higher bits of value are dropped.
	 */
	public static final Integer packValue(int value, byte category)
	{
		return new Integer(category << 24 | value & 16777215);
	}

	private static byte[] readAll(InputStream in) {
		try {
			DataInputStream dis = new DataInputStream(in);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4000];
			int count;
			while ((count = dis.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}
			dis.close();
			return baos.toByteArray();
		} catch (Exception localException) {
		}
		return null;
	}

	public static final byte[] readResource(String res)
	{
		InputStream is;
		if ((is = GameUtils.class.getResourceAsStream(res)) == null)
			return null;
		return readAll(is);
	}

	/**
	 * Rectangles that only share an edge do not count as overlapping.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		if (x1 + w1 <= x2)
			return false;
		else if (x1 >= x2 + w2)
			return false;
		else if (y1 + h1 <= y2)
			return false;
		else if (y1 >= y2 + h2)
			return false;
		else
			return true;
	}

	/**
	 * Null or empty input or separator gives null. Empty pieces are dropped, so "a,,b" gives {"a",
	 * "b"}.
	 */
	public static final String[] splitNonEmpty(String s, String sep)
	{
		if (s == null || "".equals(s) || sep == null || "".equals(sep))
			return null;
		Vector v = new Vector();
		int index;
		for (; (index = s.indexOf(sep)) >= 0; s = s.substring(index + 1))
			v.addElement(s.substring(0, index));

		v.addElement(s);

		String strArr[] = new String[v.size()];
		int n = 0;
		String s1 = null;
		for (int i = 0; i < v.size(); ++i)
			if ((s1 = (String) v.elementAt(i)) != null && !"".equals(s1))
				strArr[(n++)] = s1;

		String result[] = new String[n];
		System.arraycopy(strArr, 0, result, 0, n);
		return result;
	}

	/**
	 * Each short becomes two characters: the low 6 bits first, then the next 6 bits, so bits above
	 * 12 are lost. The digit alphabet runs 0-9, A-Z, a-z, '-', '_'. For example, 65 gives "11".
	 */
	public static final String encodeBase64Like(short values[])
	{
		byte b[] = new byte[(values.length << 1)];
		for (int i = 0, n = 0; i < values.length; ++i) {
			b[n] = ((byte) (values[i] & 63));
			b[(n + 1)] = ((byte) (values[i] >> 6 & 63));
			n += 2;
		}

		char result[] = new char[b.length];
		for (int i = 0; i < b.length; ++i) {
			int j = b[i] & 255;
			if (j <= 9) {
				result[i] = ((char) (j + 48));
			} else if (j <= 35) {
				j -= 10;
				j += 65;
				result[i] = ((char) j);
			} else if (j <= 61) {
				j -= 36;
				j += 97;
				result[i] = ((char) j);
			} else if (j == 62) {
				result[i] = '-';
			} else if (j == 63)
				result[i] = '_';
			else {
				result[i] = '0';
			}
		}
		return new String(result);
	}

	/**
	 * Only the low 16 bits of each int are printed, as four uppercase hex digits. For example,
	 * 0x12ABC gives "2ABC".
	 */
	public static final String hexOfWords(int words[])
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < words.length; ++i) {
			int b1, b2, b3, b4;
			b1 = words[i] >> 12 & 0xf;
			b2 = words[i] >> 8 & 0xf;
			b3 = words[i] >> 4 & 0xf;
			b4 = words[i] & 0xf;
			buf.append(hexDigit(b1));
			buf.append(hexDigit(b2));
			buf.append(hexDigit(b3));
			buf.append(hexDigit(b4));
		}
		return buf.toString();
	}

	private static char hexDigit(int i)
	{
		char chr;
		if (i >= 0 && i <= 9) {
			chr = (char) (i + 48);
		} else {
			if (i >= 10 && i <= 15)
				chr = (char) (i + 65 - 10);
			else
				chr = '?';
		}
		return chr;
	}

	/**
	 * Reads a big-endian int at p. When fewer than four bytes remain, it returns 0, which cannot
	 * be told apart from a stored zero.
	 */
	public static final int readInt32(byte arr[], int p)
	{
		if (arr == null || p + 3 >= arr.length)
			return 0;
		int r = arr[p] & 0xff;
		r = r << 8 | arr[(p + 1)] & 0xff;
		r = r << 8 | arr[(p + 2)] & 0xff;
		r = r << 8 | arr[(p + 3)] & 0xff;
		return r;
	}

	/**
	 * The thresholds treat the value as seconds. For example, 59 gives "59" plus text(522), 7200
	 * gives "2" plus text(523), and 0 or less gives an empty string.
	 */
	public static final String formatDuration(int ms)
	{
		if (ms <= 0)
			return "";
		if (ms < 60)
			return new StringBuffer().append(ms).append(GameUtils.text(522)).toString();
		if (ms < 3600)
			return new StringBuffer().append(ms / 60).append(GameUtils.text(524)).toString();
		if (ms < 86400)
			return new StringBuffer().append(ms / 3600).append(GameUtils.text(523)).toString();
		else
			return new StringBuffer().append(ms / 86400).append(GameUtils.text(525)).toString();
	}

	/**
	 * A missing font gives -1, while a null array gives 0.
	 */
	public static final int maxTextWidth(String[] s)
	{
		if (s == null || smallFont == null)
			return s == null ? 0 : -1;
		int mostWidth = 0;
		for (int x = 0; x < s.length; ++x) {
			int s1 = smallFont.stringWidth(s[x]);
			if (mostWidth < s1)
				mostWidth = s1;
		}
		return mostWidth;
	}

	/**
	 * This rejects ASCII and full-width spaces and periods, plus % & * #.
	 */
	public static final boolean isValidName(String name) {
		String[] bans = { " ", "　", ".", "。", "%", "&", "*", "#" };
		int match;
		for (int i = 0; i < bans.length; ++i) {
			match = name.indexOf(bans[i]);
			if (match >= 0)
				return false;
		}
		return true;
	}

	public static final boolean isAlphanumeric(String name) {
		if (name == null || name.length() <= 0)
			return false;
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			boolean ok = false;
			if (c >= '0' && c <= '9')
				ok = true;
			else if (c >= 'A' && c <= 'Z')
				ok = true;
			else if (c >= 'a' && c <= 'z')
				ok = true;
			if (!ok)
				return false;
		}
		return true;
	}

	/**
	 * The array must be sorted ascending. The result is the index of a match, or -1.
	 */
	public static final int binarySearch(short[] a, int key)
	{
		if (a == null)
			return -1;
		int lo = 0;
		int hi = a.length - 1;
		int mid = lo + hi >> 1;
		while (lo <= hi) {
			if (key == a[mid])
				return mid;
			if (key > a[mid])
				lo = mid + 1;
			else {
				hi = mid - 1;
			}
			mid = lo + hi >> 1;
		}
		return -1;
	}

	public static int limit = 5000;
	public static byte rate = 3;
	/**
	 * This returns false only when a*10000 and b*100 are both within limit and b*100+c is also
	 * within limit. For example, with limit 5000, (0, 40, 999) gives 4999 and returns false.
	 */
	public static boolean isWithinLimit(int a, int b, int c)
	{
		if (a * 10000 <= limit && b * 100 <= limit) {
			if (b * 100 + c > limit) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * The combined amount a*10+b and the extra amount c are each scaled by rate percent. Any
	 * positive input yields at least 1, and each result is capped at Integer.MAX_VALUE. For
	 * example, a=5, b=0 and rate 3 give 50*3/100 = 1.
	 */
	public static int[] scaleValues(int a, int b, int c)
	{
		long result[] = new long[2];
		result[0] = 0L;
		result[1] = 0L;
		long total = a * 10 + b;
		long extra = c;

		if (total > 0L && (result[0] = total * rate / 100L) <= 0L)
			result[0] = 1L;
		if (result[0] > 2147483647L)
			result[0] = 2147483647L;

		if (extra > 0L && (result[1] = extra * rate / 100L) <= 0L)
			result[1] = 1L;
		if (result[1] > 2147483647L)
			result[1] = 2147483647L;

		return new int[] { (int) result[0], (int) result[1] };
	}

	public static String buildCountText(int a, int b, int c, String prefix, String suffix, boolean usePrefixOrder)
	{
		StringBuffer text = new StringBuffer();
		if (a > 0) {
			if (usePrefixOrder) {
				text.append(a);
				text.append(prefix);
				text.append(GameUtils.text(397));
			} else {
				text.append(GameUtils.text(397));
				text.append(prefix);
				text.append(a);
			}
			text.append(suffix);
		}
		if (b > 0) {
			if (usePrefixOrder) {
				text.append(b);
				text.append(prefix);
				text.append(GameUtils.text(398));
			} else {
				text.append(GameUtils.text(398));
				text.append(prefix);
				text.append(b);
			}
			text.append(suffix);
		}
		if (c > 0) {
			if (usePrefixOrder) {
				text.append(c);
				text.append(prefix);
				text.append(GameUtils.text(399));
			} else {
				text.append(GameUtils.text(399));
				text.append(prefix);
				text.append(c);
			}
			text.append(suffix);
		}
		return text.toString();
	}
	public static String supportUrl = "";

	public static String supportPhone = "";
	public static String forumUrl = "";
	public static String homeUrl = "";


	public static byte flags;

	public static byte lastSelection = (byte) -1;

	/** The protection lock was opened in this session (r=28 results 1 and 2); a login clears it. */
	public static boolean disabled = false;

	public static int lastError = -1;

	/** 2 once a server was picked by hand; 1 keeps serverUrl when a login reply names a server. */
	public static byte connectMode = 0;

	public static byte registered = 0;

	/**
	 * One-time hints already shown (market overview 0, first auction page 3; GameCanvas.onMenuItem:
	 * stall 1, market 2, auction sale 4, auction purchase 5).
	 */
	public static boolean[] hintShown = new boolean[6];

	/**
	 * Menus opened by GameCanvas.onMenuItem whose entries it acts on by label: the home menu
	 * (enter home, then 931-935) and the option switch of label 148 (on 985, off 984).
	 */
	public static final String[] homeItems = {
			"\u8fdb\u5165\u5bb6\u56ed", GameUtils.text(931), GameUtils.text(932),
			GameUtils.text(933), GameUtils.text(934), GameUtils.text(935) };
	public static final String[] optionItems = { GameUtils.text(985), GameUtils.text(984) };

	/** Filters of the ranking list (reset to 0 on each new ranking) and of the guild member list. */
	public static byte rankFilter = 0;
	public static byte rankSubFilter = 0;
	public static byte memberFilter = 0;
	public static byte memberMode = 0;
	/** Labels of the guild member filter, indexed by memberFilter (GameCanvas option menu 142 lists the same texts). */
	public static final String[] memberFilterNames = { GameUtils.text(671), GameUtils.text(683), GameUtils.text(684),
			GameUtils.text(685), GameUtils.text(912), GameUtils.text(913), GameUtils.text(914) };


	public static byte friendSortMode = 0;

	/** Shop being restored (non-zero) and the shop, parameter and page saved to go back to. */
	public static byte shopMode = 0;
	public static byte savedShopMode = 0;
	public static int shopParam = 0;
	public static int savedShopParam = 0;
	public static int savedShopPage = 0;

	/**
	 * URL of the listed server at index, or null when the index lies outside the server list.
	 */
	public static String getServer(int index)
	{
		if (serverUrls == null || index < 0 || index >= serverUrls.length)
			return null;
		return serverUrls[index];
	}

	/**
	 * Costs as {stat code, amount}, stat 15/16/17 being the three currencies (Unit.getStat). They
	 * are the prices of unlocking store slot 1 (dialog 121), store slot 2 (dialog 122) and of the
	 * store service (dialog 123); the other version of this client charges 350, 280 and 500 of
	 * attribute 15 for the same three dialogs (game GameCanvas cases 121-123).
	 */
	public static final int[] choicesA = { 15, 350 };
	public static final int[] choicesB = { 15, 280 };
	public static final int[] costChoices = { 15, 500 };

	/**
	 * Cost of one bought stat point and of a stat reset, as {stat code, amount}. Trade (the twin of
	 * PetScreen2) charges 2 and 70 of stat 15 at the same spots, and the other version sends
	 * stat 15 with -2 per bought point (game GameCanvas processPlayerInfoCommand).
	 */
	public static final int[] feeCost = { 15, 2 };
	public static final int[] resetCost = { 15, 70 };
	/**
	 * {stat, amount} asked before the paid slot place/clear (dialogs 103/104) and the paid command
	 * of fee confirm 100: the other version checks 200 of its cash at these three dialogs (game
	 * GameCanvas cases 100, 103, 104) and offers the recharge prompt 102 below it.
	 */
	public static final int[] slotPrice = { 15, 200 };
	public static final int[] purchaseRequirement = { 15, 200 };

	/**
	 * A cost {stat code, amount} as text: the amount and the name of its currency, as
	 * buildCountText writes it.
	 */
	public static String costText(int[] cost)
	{
		return buildCountText(cost[0] == 15 ? cost[1] : 0, cost[0] == 16 ? cost[1] : 0, cost[0] == 17 ? cost[1] : 0, "", "", true);
	}

	/** 1 once a directory address has answered the server-list request (GameCanvas.connect). */
	public static byte urlState = 0;

	/**
	 * Title menu without and with a stored account. GameCanvas.handleKeyEvent acts on the entry by
	 * its label: 1201 logs in, 15 picks an avatar, 511 registers, 1004/1005/1008 leave, 1006 and
	 * 22 show help pages.
	 */
	public static final String[] guestMenuItems = {
			GameUtils.text(511), GameUtils.text(15), "触摸设定", GameUtils.text(1006),
			GameUtils.text(22), GameUtils.text(1004), GameUtils.text(1005), GameUtils.text(1008) };
	public static final String[] roleMenuItems = {
			GameUtils.text(1201), GameUtils.text(511), GameUtils.text(15), "触摸设定",
			GameUtils.text(1006), GameUtils.text(22), GameUtils.text(1004), GameUtils.text(1005),
			GameUtils.text(1008) };

	/** The touch help on the title screen is shown while this is above 0 (once per start). */
	public static byte helpCount = 1;

	/**
	 * The lines of the login reply as sub-items of the server list (type = line id, shown with
	 * its load label); null while no line is known.
	 */
	public static ItemEntry[] lineEntries()
	{
		if (lines == null)
			return null;
		ItemEntry entries[] = new ItemEntry[lines.length];
		for (int i = 0; i < lines.length; ++i) {
			entries[i] = new ItemEntry();
			if (lines[i] != null) {
				entries[i].type = lines[i].gender;
				entries[i].name = lines[i].getDisplayName();
			}
		}
		return entries;
	}

	/** Text queued for the first request after start-up, and a GM command run then (none by default). */
	public static String startupCommand = null;
	public static String gmCommand = "";

	/** Tutorial hints already shown this game (reset when a game is entered). */
	public static boolean[] tutorialFlags = new boolean[7];

	/** Start-up tips switched off; service bits of the account (1 = no tip, 2 = account service). */
	public static boolean tipsDisabled = false;
	public static int serviceFlags = 0;

	/** Keys the account service is started with, and the retries left for its first start. */
	public static String appKey = "";
	public static String productId = "";
	public static byte retryCount = 0;

	/** Protection-lock change code delivered by the account service, and the SMS number it goes to. */
	public static String lockCode = null;
	public static String smsNumber = "";

	/** On-screen numpad below the game area (1 = shown) and the touch keypad mode (1 = the screen is a keypad). */
	public static byte numpadMode = 0;
	public static byte touchKeypadMode = 0;

	/** Sort field and order of the purchase/trade lists, and the ones saved before a new request. */
	public static byte sortField = 0;
	public static byte sortOrder = 0;
	public static byte savedSortField = 0;
	public static byte savedSortOrder = 0;
	public static byte savedPage = 0;

	/** Prefix of the account-by-SMS text ("prefix,account"). */
	public static String smsPrefix = "";

	/**
	 * Option labels of character creation and of the role grid: race (index 0 unused, races 1-4 =
	 * Unit2.sizeCode), look (Unit2.marker 0/1) and class (index 0 unused, classes 1-5 = the keys of
	 * Unit2.groupTable, Unit2.depth). The text ids of these names are not known in this tree, so
	 * they are numbered like the style row of the creation screen ("01".."04").
	 */
	public static final String[] raceNames = { "", "01", "02", "03", "04" };
	public static final String[] lookNames = { "01", "02" };
	public static final String[] classNames = { "", "01", "02", "03", "04", "05" };

	/** A name may not start with a space or "/" (character creation). */
	public static boolean hasValidStart(String name)
	{
		return name != null && name.length() > 0 && name.charAt(0) != ' ' && name.charAt(0) != '/';
	}

	/**
	 * Chat channels the channel chooser of the chat form offers, as the chat form's mode holds
	 * them (the channel's type char), in the order of their names: the titles the chat form shows
	 * for them (texts 488, 487, 486 and 485). The private (109) and system (107) modes are not
	 * offered; the chat form falls back to 116 for them.
	 */
	public static final short[] chatChannels = { 116, 100, 103, 113 };

	public static String[] channelNames()
	{
		return new String[] { text(488), text(487), text(486), text(485) };
	}

	/** Position of channel in the chooser; chatChannels.length when it is not offered. */
	public static int channelIndex(short channel)
	{
		int i = 0;
		while (i < chatChannels.length && chatChannels[i] != channel)
			i++;
		return i;
	}

	/**
	 * Farm plot menu 152 (GameCanvas handleSlotMenu, farm page): the entries its handler tests,
	 * cancel (43), upgrade (59) and the plot description (124).
	 */
	public static final String[] slotActionLabels = { GameUtils.text(43), GameUtils.text(59), GameUtils.text(124) };

	/**
	 * Settings menu 27 (GameCanvas showRefreshMenu): automatic refresh on or off, toggled by its
	 * handler and handed to the outside service with the account.
	 */
	public static boolean autoRefresh = false;

	/**
	 * Menu 60 opened over the service-mail compose panel (text 751, GameCanvas): its entries
	 * are not in the program.
	 */
	public static final String[] menuItems = {};

	/**
	 * Title of the 20-per-page list of a type (r=40, GameCanvas showTypedList): types 1 and 2 are
	 * asked for by the menu entries 71 and 72, whose labels name them; null for the others.
	 */
	public static String listTitle(int type)
	{
		if (type == 1)
			return text(71);
		if (type == 2)
			return text(72);
		return null;
	}

	/**
	 * Display settings menu 116 (GameCanvas showDetailMenu): rows of choices by a value of the
	 * player (modeValues, modeTitles, modeOptions; the chosen column is Unit.displayMode) and one
	 * row per flagTable group (flagTitles, flagOptions[group][flag]). Its handler (GameCanvas
	 * handleResetAction) steps one mode row (row 1, setting 0) and the flag rows after it. The
	 * texts of these rows are not in the program, so the rows carry no labels.
	 */
	public static final byte[] modeValues = { 0 };

	public static String[] modeTitles()
	{
		String[] titles = new String[modeValues.length];
		for (int i = 0; i < titles.length; ++i)
			titles[i] = "";
		return titles;
	}

	public static String[][] modeOptions()
	{
		String[][] options = new String[modeValues.length][];
		for (int i = 0; i < options.length; ++i)
			options[i] = new String[] { "" };
		return options;
	}

	public static String[] flagTitles()
	{
		String[] titles = new String[flagTable.length];
		for (int i = 0; i < titles.length; ++i)
			titles[i] = "";
		return titles;
	}

	public static String[][] flagOptions()
	{
		String[][] options = new String[flagTable.length][];
		for (int i = 0; i < options.length; ++i) {
			options[i] = new String[flagTable[i].length];
			for (int j = 0; j < options[i].length; ++j)
				options[i][j] = "";
		}
		return options;
	}

	/**
	 * The four market search filters of menus 85/86 (r=93), each an index into its option list
	 * of text ids: 0 the item kind (unitIds, as Item2 names kinds), 1 buildIds, 2 the level band
	 * (levelIds; the menu labels the slot with stat name 10, the level) and 3 techIds. Index 0 of
	 * every list is text 305, no filter.
	 */
	public static byte[] filters = new byte[4];

	/**
	 * Text ids of the job (class) names, indexed by Unit2.job (rent lists, friend list of reply
	 * 85). The ids are not in the program; GameCanvas shows a job outside the table as its number.
	 */
	public static final int[] jobNameIds = {};

	/** Channel at a chooser position; the first channel for a position outside the list. */
	public static short channelAt(int index)
	{
		if (index < 0 || index >= chatChannels.length)
			return chatChannels[0];
		return chatChannels[index];
	}

	/**
	 * Categories of the r=40 lists (GameCanvas: menu 59's text 65 opens the short table, a label
	 * found in either table opens that category, index 0 the whole list, sized by its entry 127).
	 * A category is named by its number, as the other rendering reads a chosen category label
	 * (Config): the short table holds the two categories GameUtils.listTitle names.
	 */
	public static final String[] categoryNames = numberLabels(3);
	public static final String[] allCategoryNames = numberLabels(128);

	private static String[] numberLabels(int n)
	{
		String[] labels = new String[n];
		for (int i = 0; i < n; ++i)
			labels[i] = String.valueOf(i);
		return labels;
	}

	public static String[] menuItems(boolean all)
	{
		return all ? allCategoryNames : categoryNames;
	}

	/** Name of category index in a table; "" outside it. */
	public static String menuItem(boolean all, int index)
	{
		String[] table = menuItems(all);
		if (index < 0 || index >= table.length)
			return "";
		return table[index];
	}

	/** Index of label in a category table, -1 when it is not there. */
	public static int indexOf(boolean all, String label)
	{
		String[] table = menuItems(all);
		for (int i = 0; i < table.length; ++i)
			if (table[i].equals(label))
				return i;
		return -1;
	}

	/**
	 * Menus of menu 59 for players up to level 5 (GameCanvas labels 2 and 4, with per-entry
	 * hints, and label 26). The reduced label sets and their hints are not in the program: the
	 * role and social menus keep their full tables without hints. The extra menu of label 26
	 * holds the labels GameCanvas answers that no other menu offers: the market (815), the home
	 * menu and the two record lists (951, 952).
	 */
	public static final String[] roleItemsLow = profileLabels;
	public static final String[] roleHintsLow = null;
	public static final String[] socialItemsLow = guildLabels;
	public static final String[] socialHintsLow = null;
	public static final String[] extraItems = { GameUtils.text(815), "\u5bb6\u56ed", GameUtils.text(952), GameUtils.text(951) };
	public static final String[] extraItemsLow = extraItems;

	/**
	 * Fields of the player search (r=40 list 7): the rows of the first commit's search menu 117.
	 * GameCanvas label 149 fills slot 2 (1 or 2 by gender) and slot 6 (profession).
	 */
	public static final String[] searchFields = { GameUtils.text(509), GameUtils.text(151), localizedAt(12),
			localizedAt(10), localizedAt(13), GameUtils.text(516), localizedAt(14) };

	/** The search fields as one int, four bits per field, field 0 lowest (values 0 to 15). */
	public static int packFilters(byte[] fields)
	{
		int packed = 0;
		for (int i = 0; i < fields.length && i < 8; ++i)
			packed |= (fields[i] & 15) << (i << 2);
		return packed;
	}

	/**
	 * Task menu 53 (GameCanvas handleSkillMenu): the entries its handler tests, in its order,
	 * close (43) last.
	 */
	public static final String[] slotOptions = { GameUtils.text(58), GameUtils.text(59), GameUtils.text(1143),
			GameUtils.text(60), GameUtils.text(61), GameUtils.text(43) };

	/**
	 * The four farm guards of dialog 158 (GameCanvas, xfarmguarder) by level 1 to 4: name and
	 * price in farm points (text 929). Neither is in the program: no names, price 0.
	 */
	public static final String[] farmGuardNames = {};
	public static final int[] farmGuardCosts = {};

	public static String farmGuardName(int level)
	{
		if (level < 0 || level >= farmGuardNames.length)
			return "";
		return farmGuardNames[level];
	}

	public static int farmGuardCost(int level)
	{
		if (level < 0 || level >= farmGuardCosts.length)
			return 0;
		return farmGuardCosts[level];
	}

	/**
	 * Operator services the game hands the player to (NetClient for the paid services of menu
	 * 119, MenuCanvas for the album of GameCanvas): their addresses and names are the
	 * operator's and are not in the program.
	 */
	public static String serviceAddress = "";
	public static String serviceName = "";
	public static String serviceUrl = "";

	/**
	 * The lists an NPC offers with function codes 32 (teams, menu 128) and 23 (maps, menu 61) in
	 * GameCanvas onAction. Their texts are not in the program.
	 */
	public static final String[] teamNames = {};
	public static final String[] mapNames = {};

	/**
	 * The player's points after a battle of mode 0 (GameCanvas, leaving the battle); they are
	 * also the seed of the next local battle (GameCanvas). The server's own step is not in the
	 * program: the points go up by one, so two battles never share a seed.
	 */
	public static int format(int points)
	{
		return points + 1;
	}
}
