import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the main data file /48 (offset table and entries 0..45, read by MainCanvas.readXxxArray)
 * and the string pages /49../54 (loadStrings) into the folder named by its argument. All values
 * are big-endian.
 */
public class DataGen {
	static File dir;

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		dir.mkdirs();
		mainData();
		for (int name = 49; name <= 54; name++)
			write("" + name, strings());
	}

	// /48 ------------------------------------------------------------------------------------

	/** The 46 entries, each body after a table of u16 offsets relative to the entry's own slot. */
	static void mainData() throws Exception {
		byte[][] body = new byte[46][];
		for (int v = 0; v < 18; v++)
			body[v] = bytes(TONE);
		body[18] = ints(sine());
		body[19] = ints(GROUP_FIRST);
		body[20] = ints(GROUP_COUNT);
		body[21] = intRows(times());
		for (int lvl = 0; lvl < 21; lvl++)
			body[22 + lvl] = shorts(track(lvl));
		body[43] = ints(pages());
		body[44] = ints(commands());
		body[45] = shortRows(levelRects());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int pos = body.length * 2;
		for (int i = 0; i < body.length; i++) {
			out.writeShort(pos - 2 * i);
			pos += body[i].length;
		}
		for (byte[] b : body)
			out.write(b);
		if (bytes.size() > 27685)
			throw new IllegalStateException("/48 is " + bytes.size() + " bytes, MainCanvas reads 27685");
		write("48", bytes.toByteArray());
	}

	static byte[] bytes(int[] a) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(a.length);
		for (int v : a)
			out.writeByte(v);
		return bytes.toByteArray();
	}

	static byte[] shorts(int[] a) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(a.length);
		for (int v : a)
			out.writeShort(v);
		return bytes.toByteArray();
	}

	static byte[] ints(int[] a) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(a.length);
		for (int v : a)
			out.writeInt(v);
		return bytes.toByteArray();
	}

	/** A jagged matrix: row count, then each row as its own array. */
	static byte[] intRows(int[][] m) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(m.length >> 8);
		bytes.write(m.length);
		for (int[] row : m)
			bytes.write(ints(row));
		return bytes.toByteArray();
	}

	static byte[] shortRows(int[][] m) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(m.length >> 8);
		bytes.write(m.length);
		for (int[] row : m)
			bytes.write(shorts(row));
		return bytes.toByteArray();
	}

	// 0..17: the Nokia tone fallback of each sound (Smart Messaging: one pattern, scale, 2 notes).
	static final int[] TONE = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x06, 0xA2, 0x2C, 0x2A, 0xC0, 0x00};

	/** 18: quarter-wave sine, 1024 steps a turn, 65536 = 1. */
	static int[] sine() {
		int[] t = new int[257];
		for (int i = 0; i <= 256; i++)
			t[i] = (int) Math.round(65536 * Math.sin(i * Math.PI / 512));
		return t;
	}

	// 19, 20: first level and level count of each cup (itemDefs[lvl][9]: 0-1, 2-5, 6-10, 11-14).
	static final int[] GROUP_FIRST = {0, 2, 6, 11};
	static final int[] GROUP_COUNT = {2, 4, 5, 4};

	// The race ends once the loaded piece is the start/finish piece and the car has gone
	// FINISH[lvl] - 20 rows (itemDefs[lvl][8], the finish test in updateGame).
	static final int[] FINISH = {17930, 16850, 17580, 16280, 17180, 19290, 17610, 18700, 15770, 19910,
		18660, 15830, 15520, 16630, 16010, 9770, 12720, 9630, 9640, 9420, 11860};

	/**
	 * 21: gold, silver and bronze times in seconds. Flat out the car covers 14 rows a frame at 15
	 * frames a second; 3 s go on the start. A finish slower than gold counts as lost in rules 0
	 * and 1 (updateGame compares raceTime with goalWidth), and in a challenge gold is the countdown.
	 */
	static int[][] times() {
		int[][] t = new int[21][];
		for (int lvl = 0; lvl < 21; lvl++) {
			int s = (FINISH[lvl] - 20) / 210 + 3;
			t[lvl] = new int[] {s * 6 / 5, s * 27 / 20, s * 3 / 2};
		}
		return t;
	}

	// Object types (sequenceData): obstacles and pick-ups.
	static final int BUMP = 3, CONE = 4, OIL = 10, COOLER = 11, BOOST = 12, HOP = 13, SHIELD = 14,
			BONUS = 15, COIN = 16, PICTURE = 17;

	/**
	 * Loop patterns. A piece: length weight, curve (per row, 256 = a quarter turn over 256 rows;
	 * 129 shows the bend sign), height (climbs and dips keep a flat piece between them), road
	 * width code (63 = full), then objects as (type, lateral) spread evenly along the piece.
	 */
	static final int[][][] PATTERNS = {
		{	// 0: a bend each way and a hill; 5 coins
			{4, 0, 0, 63, COIN, 0, COIN, 0},
			{5, 56, 0, 63, BUMP, -90, BOOST, 0},
			{3, 0, 10, 63, COOLER, 0},
			{3, 0, 10, 55, COIN, -90, COIN, -90},
			{3, 0, 0, 63, OIL, 60},
			{5, -56, 0, 63, COIN, 90, PICTURE, -170},
			{3, 0, 0, 63, SHIELD, 0}},
		{	// 1: a signed bend and a dip; 5 coins
			{4, -40, 0, 63, COIN, -60},
			{3, 0, 0, 63, HOP, 0, CONE, 80},
			{2, 129, 0, 63, COOLER, 0},
			{3, 0, -10, 63, COIN, 0, COIN, 0},
			{3, 0, -10, 55, BONUS, -80},
			{3, 0, 0, 63, COIN, 80, PICTURE, 170},
			{3, -49, 0, 63, OIL, -60},
			{3, 0, 0, 63, COIN, 0}},
		{	// 2: S-bends and a narrow crest; 5 coins
			{3, 64, 0, 63, COIN, 60},
			{3, -64, 0, 63, BUMP, -70, BOOST, 60},
			{3, 0, 12, 63, COIN, 0},
			{2, 0, 12, 47, COOLER, 0, PICTURE, -150},
			{3, 0, 0, 63, COIN, -60, COIN, -60},
			{3, 80, 0, 63, OIL, 70},
			{3, -80, 0, 63, COIN, 0, SHIELD, -80}},
		{	// 3: challenge, 12 coins a lap
			{3, 0, 0, 63, COIN, 0, COIN, 0, COIN, 0},
			{4, 48, 0, 63, COIN, 80, COIN, 80, BOOST, 0, COIN, 80},
			{3, 0, 10, 63, COIN, -80, COIN, -80, COOLER, 60},
			{3, 0, 0, 63, COIN, 0, COIN, 0},
			{4, -48, 0, 63, COIN, -80, OIL, 80, COIN, -80}},
		{	// 4: free ride, one of each pick-up
			{4, 0, 0, 63, COIN, 0, COOLER, -80},
			{4, 48, 0, 63, BOOST, 60, HOP, -60},
			{3, 0, 10, 63, SHIELD, 0},
			{3, 0, 0, 63, BONUS, 0, CONE, 90},
			{4, -48, 0, 63, COIN, -80, PICTURE, 160}}};

	// Per level: pattern, mirrored (1 flips curves and sides), laps (a cup level holds the 10 coins
	// its results count against; kept at 60 coins or fewer, since the best count is stored << 1
	// in a byte).
	static final int[][] LEVELS = {
		{0, 0, 2}, {1, 0, 2}, {2, 0, 2}, {0, 1, 2}, {1, 1, 2}, {2, 1, 2}, {0, 0, 2}, {1, 0, 2},
		{2, 0, 2}, {0, 1, 2}, {1, 1, 2}, {2, 1, 2}, {0, 0, 2}, {1, 0, 2}, {2, 0, 2},
		{3, 0, 5}, {3, 1, 5}, {3, 0, 5}, {3, 1, 5}, {3, 0, 5},
		{4, 0, 5}};

	static final int START_ROWS = 320;

	/**
	 * 22..42: a loop of (s0, s1, s2) triples. It starts with the straight start/finish piece
	 * (lineWidth 2), and the lap is (FINISH - 24) / laps rows long, so the car crosses the line
	 * just as the finish distance is reached (the loaded piece runs 256 rows ahead of the car).
	 * Segment: rows, curve << 4 | lineWidth, height << 6 | width code. Object: 0x4000 | type,
	 * lateral << 4 | height, row in its piece. 0xC000 rewinds.
	 */
	static int[] track(int lvl) {
		int[][] pattern = PATTERNS[LEVELS[lvl][0]];
		int side = LEVELS[lvl][1] == 1 ? -1 : 1;
		int rest = (FINISH[lvl] - 24) / LEVELS[lvl][2] - START_ROWS;
		int weights = 0;
		for (int[] piece : pattern)
			weights += piece[0];
		int[] t = new int[3 * 64];
		int n = 0;
		t[n++] = START_ROWS;
		t[n++] = 2;
		t[n++] = 63;
		int done = 0;
		for (int p = 0; p < pattern.length; p++) {
			int[] piece = pattern[p];
			int rows = p == pattern.length - 1 ? rest - done : rest * piece[0] / weights;
			done += rows;
			t[n++] = rows;
			t[n++] = side * piece[1] << 4;
			t[n++] = piece[2] << 6 | piece[3];
			int count = (piece.length - 4) / 2;
			for (int i = 0; i < count; i++) {
				t[n++] = 0x4000 | piece[4 + 2 * i];
				t[n++] = side * piece[5 + 2 * i] << 4;
				t[n++] = (i + 1) * rows / (count + 1);
			}
		}
		t[n++] = 0xC000;
		t[n++] = 0;
		t[n++] = 0;
		return java.util.Arrays.copyOf(t, n);
	}

	/** 45: per level, red rectangles (x, y, w, h) on the 69 x 90 cup picture: a lap outline and the line. */
	static int[][] levelRects() {
		int[][] r = new int[21][];
		for (int lvl = 0; lvl < 21; lvl++) {
			int x = 6 + lvl % 3 * 5, y = 6 + lvl % 4 * 5, w = 69 - 2 * x, h = 90 - 2 * y;
			r[lvl] = new int[] {x, y, w, 3, x, y + h - 3, w, 3, x, y, 3, h, x + w - 3, y, 3, h,
				x + w / 2 - 1, y + h - 8, 3, 11};
		}
		return r;
	}

	// 43: menu pages --------------------------------------------------------------------------

	// Header flags (openPage): page kinds, label alignment, banner, confirm and back keys.
	static final int LIST = 0x1, TEXT = 0x2, PRODUCTS = 0x4, ASK = 0x8, CAR = 0x10, LEVEL = 0x20,
			TABLE = 0x40, GRID = 0x80, CENTRE = 0x100, LEFT = 0x200, NO_BANNER = 0x800, BANNER = 0x1000,
			OK = 0x4000, BACK = 0x8000;
	// Initial list cursor: 15 the remembered one, 14 saveData[index].
	static final int REMEMBERED = 15, FROM_SAVE = 14;
	static final int MENU = LIST | LEFT | BANNER | OK | BACK, QUESTION = ASK | LEFT | BANNER | OK | BACK;
	// Item kinds: hidden while saveData[61 + k] == 0, or label + " " + text 21 + saveData[k].
	static final int HIDDEN_IF_0 = 1, WITH_VALUE = 2;
	static final int YES = 76, NO = 77, BACK_TEXT = 14;

	static int header(int flags, int cursor, int index) {
		return flags | cursor << 16 | index << 20;
	}

	static int item(int text, int list) {
		return list | text << 10;
	}

	static int item(int text, int list, int kind, int k) {
		return list | text << 10 | k << 19 | kind << 26;
	}

	/** Page n, header, items; written as 0x80000000 | n, header, items, -1. */
	static final int[][] PAGES = {
		{0, header(MENU, REMEMBERED, 0),	// main
			item(1, 10), item(3, 11), item(4, 12), item(5, 13), item(6, 14), item(7, 15, HIDDEN_IF_0, 1), item(8, 16)},
		{1, header(MENU, REMEMBERED, 0),	// options: confirm acts at once except on the last item
			item(20, 20, WITH_VALUE, 0), item(23, 21), item(24, 22), item(BACK_TEXT, 1)},
		{2, header(MENU, 0, 0),	// play: the rule of the race
			item(9, 30, HIDDEN_IF_0, 0), item(10, 31), item(11, 32), item(31, 33), item(128, 34), item(BACK_TEXT, 1)},
		{3, header(PRODUCTS | OK | BACK, 0, 0), item(7, 42)},	// more games
		{4, header(QUESTION, 0, 0), item(34, 0), item(YES, 48), item(NO, 1)},	// erase?
		{5, header(MENU, FROM_SAVE, 2),	// language, in the order of resourcePaths
			item(25, 47), item(26, 47), item(27, 47), item(28, 47), item(29, 47), item(30, 47)},
		{6, header(QUESTION, 0, 0), item(33, 0), item(YES, 44), item(NO, 1)},	// quit?
		{7, header(QUESTION, 0, 0), item(38, 0), item(YES, 43), item(NO, 1)},	// open the link?
		{8, header(TEXT | LEFT | BACK, 0, 0), item(53, 0), item(35, 0), item(36, 0), item(37, 0)},	// help
		{9, header(TEXT | CENTRE | BACK, 0, 0), item(54, 0), item(55, 0), item(56, 0), item(57, 0)},	// about
		{10, header(CAR | BANNER | OK | BACK, 0, 0), item(0, 40)},	// car colour
		{11, header(QUESTION, 0, 0), item(32, 0), item(YES, 45), item(NO, 46)},	// sound? (each session)
		{12, header(LEVEL | OK | BACK, 0, 0), item(0, 41)},	// level
		{13, header(TEXT | CENTRE | OK | BACK, 0, 0), item(52, 1)},	// no link
		{14, header(TABLE | BANNER | BACK, 0, 0)},	// times of cup saveData[68]
		{17, header(MENU, FROM_SAVE, 68),	// progress: the cups, then the trophies (cursor 4 on return)
			item(62, 50), item(63, 50), item(64, 50), item(65, 50), item(13, 51), item(BACK_TEXT, 1)},
		{19, header(GRID | NO_BANNER | BACK, 0, 0)}};	// trophies

	static int[] pages() {
		int[] a = new int[256];
		int n = 0;
		for (int[] page : PAGES) {
			a[n++] = 0x80000000 | page[0];
			for (int i = 1; i < page.length; i++)
				a[n++] = page[i];
			a[n++] = -1;
		}
		return java.util.Arrays.copyOf(a, n);
	}

	// 44: command lists (runCommands): id, words, -1 -----------------------------------------

	static int op(int op, int j, int k) {
		return op << 28 | j << 12 | k;
	}

	static int ifEq(int j, int k) {	// if saveData[j] == k
		return op(1, j, k);
	}

	static final int ELSE = op(2, 0, 0), END = op(3, 0, 0), RETURN = op(4, 0, 0), POP = op(8, 0, 0),
			MUSIC = op(11, 0, 0), STOP = op(12, 0, 0);

	static int set(int j, int k) {	// saveData[j] = k, saved when j < 61
		return op(5, j, k);
	}

	static int copy(int j, int k) {	// saveData[j] = saveData[k]
		return op(6, j, k);
	}

	static int open(int page) {	// pushed after the list
		return op(7, page, 0);
	}

	static int drop(int pages) {	// after the open, drop pages from the stack
		return op(9, 0, pages);
	}

	static int relabel(int text, int k, int kind) {	// the cursor item's label
		return op(10, 0, kind << 16 | k << 9 | text);
	}

	// saveData[64] after the list: 2 language = cursor, 5 open the link and quit, 6 quit, 8 erase
	// progress, 10 race setup, 11 product confirm.
	static int action(int a) {
		return set(64, a);
	}

	// saveData[65], the rule: 0 championship, 1 single race, 2 challenge (levels 15..19), 3 free ride.
	static final int[][] LISTS = {
		{1, POP},
		{10, copy(61, 4), open(2)},	// Play: Continue shows while a championship runs
		{11, open(17)}, {12, open(1)}, {13, open(8)}, {14, open(9)}, {15, open(3)}, {16, open(6)},
		{20, ifEq(0, 1), set(0, 0), STOP, ELSE, set(0, 1), MUSIC, END, relabel(20, 0, WITH_VALUE)},	// sound
		{21, open(5)}, {22, open(4)},
		{30, set(65, 0), copy(67, 4), open(10)},	// continue the championship
		{31, set(65, 0), set(67, 0), set(4, 0), set(27, 0), set(28, 0), open(10)},	// new championship
		{32, set(65, 1), set(67, 0), open(10)},
		{33, set(65, 2), set(67, 15), open(10)},
		{34, set(65, 3), open(10)},
		{40, ifEq(65, 0), action(10), RETURN, END, ifEq(65, 3), action(10), RETURN, END, open(12)},	// car chosen
		{41, action(10)}, {42, action(11)}, {43, action(5)}, {44, action(6)},
		{45, set(0, 1), set(71, 1), MUSIC, drop(1), open(0)},	// sound on
		{46, set(0, 0), set(71, 1), drop(1), open(0)},	// sound off
		{47, POP, action(2)},	// language, then back to the page below
		{48, POP, action(8)},
		{50, open(14)},
		{51, set(68, 0), open(19)}};

	static int[] commands() {
		int[] a = new int[512];
		int n = 0;
		for (int[] list : LISTS) {
			for (int w : list)
				a[n++] = w;
			a[n++] = -1;
		}
		return java.util.Arrays.copyOf(a, n);
	}

	// /49../54 -----------------------------------------------------------------------------

	/** Every language gets these English texts; ids 0..130 are read by the code, the rest by the menus. */
	static final String[] TEXTS = {
		"Race over", "Play", "Target times", "Progress", "Options",	// 0
		"Help", "About", "More games", "Exit", "Continue",	// 5
		"New championship", "Single race", "", "Trophies", "Back",	// 10
		"Locked", "Cup 1 complete! Well done.", "Cup 2 complete! Well done.", "Cup 3 complete! Well done.",
		"Cup 4 complete! Well done.",	// 15
		"Sound", "Off", "On", "Language", "Reset progress",	// 20
		"English", "Espa\u00f1ol", "Deutsch", "Fran\u00e7ais", "Italiano",	// 25
		"Portugu\u00eas", "Challenge", "Enable sound?", "Quit the game?",
		"Erase all records and unlocked tracks?",	// 30
		"Steer with 4/6 or left/right. ", "Collect coins and pick-ups, avoid obstacles. ",
		"Watch the engine heat and reach the finish in time.",
		"The game will close and open the browser. Continue?", "Game pack 1",	// 35
		"Game pack 2", "Game pack 3", "Game pack 4", "Get more games for your phone.",
		"Get more games for your phone.",	// 40
		"Get more games for your phone.", "Get more games for your phone.", "Buy now", "More info",
		"More info",	// 45
		"More info", "More info", "This link is not available.",
		"Up/down: choose. 5 or left soft key: select. Right soft key: back.", "CT",	// 50
		"Version 1.0", "A racing game for Java ME phones.", "Thanks for playing!", "", "",	// 55
		"Level", "", "Bronze Cup", "Silver Cup", "Gold Cup",	// 60
		"Master Cup", "Paused", "Options", "Help", "Quit race?",	// 65
		"Help", "Options", "Continue", "Quit race", "Sound: on",	// 70
		"Sound: off", "Yes", "No", "", "Time up!",	// 75
		"Finish!", "Press 5 to continue", "", "", "Tip: brake before sharp bends.",	// 80
		"Tip: coolers reset the engine heat.", "Tip: a boost makes you much faster.",
		"Tip: the shield protects you for a while.", "Tip: stay on the road to keep your speed.",
		"Tip: jump with the hop pick-up.",	// 85
		"Tip: coins count on every lap.", "Tip: oil slows you down.",
		"Tip: walls stun you at high speed.", "Tip: gold needs a clean run.",
		"Tip: every track hides a picture.",	// 90
		"Tip: bend signs warn you early.", "Tip: press 5 to use a stored item.",
		"Tip: press 0 or down to brake.", "Collect as many coins as you can.",
		"Collect all 10 coins to win a trophy.",	// 95
		"Find the hidden bonus to win a trophy.", "Race over.", "Your engine overheated!",
		"Not enough coins. Try again!", "Challenge failed.",	// 100
		"Your engine overheated!", "Crashed!", "New record!",
		"You found the hidden picture of this track!", "Championship",	// 105
		"Try to beat your best total time.", "Championship complete", "Your total time:", "Total",
		"Try again!",	// 110
		"Challenge complete!", "Gentle bend ahead.", "Bend ahead.", "Sharp bend ahead!",
		"Jump ahead!",	// 115
		"Cooler: resets engine heat.", "Item A: stores up to 3.", "Item B: stores up to 3.",
		"Shield: no damage for a while.", "Bonus: flashes the HUD.",	// 120
		"Coin: collect them all.", "Hidden picture!", "Obstacle: avoid it.", "Free ride",
		"Drive freely and enjoy the view.",	// 125
		"Choose another track."};	// 130

	/** u16 count, then per text u16 length + 1, Latin-1 bytes, a 0 byte. */
	static byte[] strings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(TEXTS.length);
		for (String s : TEXTS) {
			out.writeShort(s.length() + 1);
			for (int i = 0; i < s.length(); i++)
				out.writeByte(s.charAt(i));
			out.writeByte(0);
		}
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}
}
