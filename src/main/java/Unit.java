/*
 * Drives every character and map object built on Entity. reset() sets up a unit by its type, and
 * update() runs each frame: it steers the party from input, lets enemies wander or chase the hero,
 * and runs event scripts for type 39 triggers. Actions go through runCommand, which maps a command
 * index to a five-short row in scriptTable and applies it with applyRow; when the animation
 * finishes, the row's follow-up command runs. The static fields are shared by all units: the two
 * rosters in units and unitCounts, hero, target, gold, inventory and flagBits. save and load store
 * them in three records. Battles start in enterBattle, resolve hits in pickTargets and
 * computeDamage, and finish in endBattle.
 */
import java.util.Random;

public final class Unit extends Entity {

	/**
	 * Polled in order in party mode 0. The first held code at index k sets direction k + 4, so
	 * index 0 gives 4 and index 3 gives 7.
	 */
	private static int[] keyCodes = { 0x8002, 0x8003, 0x8001, 0x8000 };

	/**
	 * Side 0 is the party and side 1 the enemies of the current battle, each with three slots.
	 * joinSide fills slots from index 0 with no gaps, and the loops below stop at the first null
	 * or at unitCounts[side].
	 */
	static Unit[][] units = new Unit[2][3];

	static int[] unitCounts = new int[2];

	/**
	 * joinSide(0) and opcode 18 set this to units[0][0] and make the camera follow it.
	 */
	static Unit hero;

	/**
	 * Rebuilt every frame by the party's mode 0 as the nearest unit with flag 0x40000 that is
	 * closer than 50.
	 */
	static Unit target;

	/**
	 * The type 38 entity whose area held the enemy when the battle began; endBattle warps by its
	 * dir.
	 */
	private static Unit battlePortal;

	/**
	 * Spawned as type 31 by placeParty and moved onto target each frame, or hidden when there is
	 * none.
	 */
	private static Unit targetMarker;

	/**
	 * When 0 or more, reset moves the hero onto the entity with this id.
	 */
	static int startIndex;

	private static Random random = new Random();

	/**
	 * Holds -1 when no map change is pending. tryInteract sets it to the portal id on the next
	 * map, placeParty uses it and sets it back, and clearSelection keeps the party while it is
	 * set.
	 */
	private static int pendingPortal = -1;

	/**
	 * The hero's position before the battle warp; endBattle moves the hero back here.
	 */
	private static int savedHeroX;

	private static int savedHeroY;

	/**
	 * True while a type 39 script runs, from activation until opcode -1 or 26.
	 */
	static boolean inAction;

	/**
	 * Set by select() just before the transition starts.
	 */
	static Unit selectedUnit;

	/**
	 * Shared by two users: applyRow stores the animation number of the row here, and update
	 * switches on it as a state (0 idle or walking, 1 chasing or script running, 3 and 4 battle
	 * waits).
	 */
	private int mode;

	/**
	 * Counts frames: the end of update increments it, and stopMoving, opcode 1 and row modifier
	 * 0x2000 set it back to 0. The patrol turn and opcode 1 waits read it.
	 */
	private int idleTimer;

	/**
	 * Set to -1 at the start of each update; any command queued during the frame runs once at its
	 * end.
	 */
	private int pendingCommand;

	private int flags;

	/**
	 * Loaded from slot 2 of the applied row and run once animDone is set; -1 means none.
	 */
	private int nextCommand;

	/**
	 * Maps a command index to a row number, or with bit 0x1000 to an action id for handleAction.
	 */
	private short[] commandTable;

	/**
	 * Holds rows of five shorts, except for type 39 units, where it holds the event script chosen
	 * by dir.
	 */
	private short[] scriptTable;

	/**
	 * The unit this one attacks; pickTargets sets it, and battle modes 3 and 4 wait on its
	 * isTurnOver.
	 */
	Unit followTarget;

	/**
	 * Set per type in reset or by opcode 22; other code reads it through getKind.
	 */
	private int kind;

	/**
	 * reset sets this to true, except for types 14 to 29. Only units where it is false chase the
	 * hero, and an attacker where it is false deals half damage in computeDamage.
	 */
	boolean isFresh;

	/**
	 * Halves incoming damage and makes the hit reaction command 9 instead of 4.
	 */
	boolean defending;

	/**
	 * The signed HP change from the last hit, negative for damage. computeDamage also adds the
	 * attacker's own value to its result.
	 */
	int hpDelta;

	/**
	 * For type 39 units this is the last opcode run. Battle code resets it to 0 on every hit.
	 */
	int scriptOpcode;

	/**
	 * For type 39 units, the index of the next opcode. In battle it is a frame countdown that
	 * pickTargets sets to 25 and isTurnOver and mode 4 decrement.
	 */
	int scriptPos;

	/**
	 * 1 when the unit was spawned moving horizontally, 2 when vertically, 0 when still; only
	 * non-zero styles patrol.
	 */
	private int moveStyle;

	/**
	 * One row per stat type. initStats copies the first 28 shorts into stats. The four blocks of
	 * five from index 8 are current, max, base, growth and bonus, so row 0 at level 1 gives max 0
	 * + 80 + (1 * 160 >> 3) = 100. Entries from 28 on are (level, skill) pairs, present only in
	 * row 0.
	 */
	private static short[][] unitStatTable = {{1, 0, 1, 8, 0, 0, 89, 65, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 20, 8, 0, 0, 0,
			20, 8, 0, 5, 21},
			{1, 0, 1, 8, 0, 1, 90, 67, 0, 0, 80, 208, 0, 0, 0, 60, 80, 0, 0, 0, 23, 12, 0, 0, 0, 23, 11, 0},
			{1, 0, 1, 8, 0, 2, 91, 66, 0, 0, 85, 160, 0, 0, 0, 80, 144, 0, 0, 0, 20, 14, 0, 0, 0, 20, 10, 0},
			{1, 0, 0, 0, 0, 10, 89, 65, 0, 0, 80, 144, 0, 0, 0, 80, 128, 0, 0, 0, 14, 6, 0, 0, 0, 16, 10, 0},
			{1, 1, 0, 0, 0, 10, 89, 65, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 16, 8, 0, 0, 0, 18, 10, 0},
			{1, 2, 0, 0, 0, 10, 89, 65, 0, 0, 80, 160, 0, 0, 0, 80, 144, 0, 0, 0, 18, 8, 0, 0, 0, 20, 10, 0},
			{1, 3, 0, 0, 0, 9, 89, 65, 0, 0, 600, 160, 0, 0, 0, 100, 160, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0},
			{1, 4, 0, 0, 0, 9, 89, 65, 0, 0, 1000, 160, 0, 0, 0, 0, 0, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0},
			{1, 5, 0, 0, 0, 9, 89, 65, 0, 0, 1800, 160, 0, 0, 0, 0, 0, 0, 0, 0, 20, 6, 0, 0, 0, 20, 6, 0}};

	/**
	 * Indexed by an enemy's stats[1]. [0] and [1] are exp and gold per enemy level, followed by
	 * triples (low, item, high) of drop roll ranges, which computeRewards scans from the last
	 * triple backwards.
	 */
	private static short[][] armyTable = {{1, 6, 0, 14, 15, 16, 16, 23, 24, 15, 25}, {2, 8, 0, 14, 10, 11, 16, 23, 24, 15, 30},
			{3, 10, 0, 15, 10, 11, 16, 15, 16, 17, 20, 21, 18, 25}, {4, 16, 0, 3, 10, 11, 10, 23, 24, 15, 32},
			{5, 18, 0, 4, 15, 12, 11, 23, 24, 5, 30, 31, 7, 32}, {6, 20, 0, 6, 15, 16, 12, 23, 24, 13, 32}};

	/**
	 * [0] total exp and [1] total gold from the last computeRewards, then (item, count) pairs from
	 * index 2; armyCount says how many pairs are filled, at most 3.
	 */
	static int[] armyCounts = new int[8];

	static int armyCount;

	/**
	 * [0] level, [1] exp (for enemies, the armyTable row), [2..4] equipped item ids, [8..27] four
	 * stat blocks, [28] stat type, [29] skill count, [30..36] skill ids.
	 */
	short[] stats = new short[37];

	/**
	 * Seven header bytes plus three 26-byte member slots make 85.
	 */
	static byte[] saveBuffer = new byte[85];

	/**
	 * expTable[level] is the exp needed to leave that level. With 31 entries, addExp stops at
	 * level 30.
	 */
	public static final short[] expTable = {0, 10, 28, 47, 67, 88, 110, 133, 157, 182, 208, 235, 263, 292, 322, 353, 385, 418,
			452, 487, 523, 560, 598, 637, 677, 718, 760, 803, 847, 892, 938};

	/**
	 * Nine shorts per item, addressed as item * 9. Entries 0 to 3 are bonuses for the four stat
	 * blocks; recalcStats adds them up. pickTargets reads entries +2 and +3 as effect arguments
	 * and checks entry +6 for -2.
	 */
	public static final short[] statTable = {0, 0, 0, 0, -1, -1, 1, 0, -1, 0, 0, 2, 0, 41, 42, 1, 30, 0, 0, 0, 4, 0, 43, 44, 1,
			50, 1, 0, 0, 6, 0, 45, 46, 1, 80, 1, 0, 0, 8, 0, 47, 48, 1, 130, 1, 0, 0, 10, 0, 49, 50, 1, 200, 1, 0, 0,
			10, 5, 51, 52, 1, 300, 2, 0, 0, 12, 12, 53, 54, 1, 1000, 2, 0, 0, 0, 2, 55, 56, 2, 50, 3, 0, 0, 0, 4, 57,
			58, 2, 80, 3, 0, 0, 0, 6, 59, 60, 2, 130, 4, 0, 0, 0, 8, 61, 62, 2, 200, 4, 0, 0, 1, 10, 63, 64, 2, 300, 5,
			0, 0, 2, 12, 65, 66, 2, 1000, 5, 100, 0, 0, 0, 67, 68, 0, 50, 6, 300, 0, 0, 0, 69, 70, 0, 150, 7, 0, 80, 0,
			0, 71, 72, 0, 60, 8, 0, 200, 0, 0, 73, 74, 0, 200, 8, 150, 100, 0, 0, 75, 76, 0, 100, 9, 300, 250, 0, 0, 77,
			78, 0, 400, 10, -20, 0, 0, 0, 79, 80, -1, 10, 0, -30, 0, 0, 0, 81, 82, -1, 15, 0, -40, 0, 0, 0, 83, 84, -1,
			25, 0, -50, 0, 0, 0, 85, 86, -1, 40, 0, -60, 0, 0, 0, 87, 88, -1, 60, 0};

	static final byte[] levelUpTable = { 14, 15, 16, 17, 18, 19 };

	/**
	 * One count per item id, kept between 0 and 99 by adjustInventory and stored as record 3.
	 */
	static byte[] inventory = new byte[statTable.length];

	/**
	 * Stored as four bytes at offset 3 of saveBuffer.
	 */
	static int gold;

	static final short[][] scriptsTable = {{1, 8, 97, 0, 0, 98}, {1, 7, 99}, {0, 0, 111, 0, 0, 112, 1, 7, 113}, {0, 0, 114},
			{1, 7, 115}, {1025, 10, 116}, {0, 0, 117, 1025, 10, 118, 0, 0, 119, 1025, 10, 120}, {0, 0, 121, 0, 0, 122},
			{0, 1, 123, 1025, 10, 124, 1025, 10, 125}, {0, 0, 126, 0, 1, 127, 1025, 10, 128},
			{0, 1, 129, 0, 0, 130, 0, 1, 131, 0, 0, 132}, {1, 9, 133, 0, 1, 134, 1025, 1, 135, 1, 9, 136, 0, 0, 137},
			{1, 1, 138, 0, 1, 139, 1, 1, 140, 0, 0, 141, 1, 1, 142, 0, 1, 143, 1, 1, 144, 0, 0, 145},
			{0, 0, 146, 0, 1, 147, 0, 0, 148},
			{0, 1, 149, 1025, 0, 150, 0, 0, 151, 0, 1, 152, 1025, 0, 153, 0, 1, 154, 1025, 0, 155, 1025, 2, 156, 0, 0,
			157, 1025, 0, 158, 0, 1, 159, 1025, 2, 160, 0, 1, 161, 0, 0, 162, 0, 1, 163, 1025, 2, 164, 1025, 0, 165},
			{-1, -1, 166, 0, 0, 167, 0, 1, 168, 0, 1, 169},
			{1, 2, 170, 1024, 0, 171, 1, 2, 172, 1024, 0, 173, 1, 9, 174},
			{1, 9, 175, 1, 2, 176, 1024, 0, 177, 1, 2, 178, 1, 2, 179, 1024, 0, 180},
			{1025, 8, 181, 1025, 8, 182, 1025, 8, 183, 0, 0, 184, 1025, 8, 185}, {1025, 8, 101},
			{1025, 9, 186, 0, 0, 187, 1025, 9, 188},
			{0, 1, 190, 1024, 0, 191, 0, 1, 192, 1024, 0, 193, 0, 1, 194, 0, 1, 195, 1024, 0, 196, 0, 1, 197, 1024, 0,
			198, 0, 1, 199, 1024, 0, 200, 0, 1, 201, 1024, 0, 202, 0, 1, 203, 1024, 0, 204, 0, 1, 205},
			{0, 1, 206, 1025, 3, 207, 0, 0, 208, 1025, 3, 209, 0, 0, 210, 0, 1, 211, 1025, 3, 212, 1025, 3, 213, 0, 0,
			214, 0, 1, 215}, {0, 0, 216, 0, 1, 217, 1025, 3, 218, 0, 1, 219, 1025, 3, 220},
			{0, 0, 221, 0, 1, 222, 0, 0, 223, 1025, 3, 224, 0, 0, 225, 0, 1, 226}, {0, 1, 227, 0, 0, 228},
			{0, 0, 229, 1025, 3, 230, 0, 0, 231, 1025, 3, 232, 0, 1, 233, 0, 0, 234, 1025, 3, 235},
			{0, 0, 236, 0, 1, 237, 0, 0, 238}, {1025, 9, 239, 0, 1, 240, 0, 0, 241, 0, 1, 242}, {0, 0, 243},
			{0, 0, 296}, {0, 1, 244, 1024, 2, 245, 0, 1, 246, 1024, 2, 247},
			{0, 1, 248, 1024, 2, 249, 0, 0, 250, 0, 1, 251, 0, 0, 252, 0, 1, 253},
			{0, 1, 254, 1024, 2, 255, 0, 0, 256, 0, 0, 257, 1024, 2, 258, 0, 0, 259, 1024, 2, 260, 0, 0, 261, 0, 1, 262,
			1024, 2, 263, 0, 0, 264, 1024, 2, 265, 0, 1, 266, 1024, 2, 267, 0, 1, 268},
			{1024, 2, 269, 0, 1, 270, 1024, 2, 271, 1024, 2, 272, 0, 1, 273, 1024, 2, 274, 1024, 2, 275, 1024, 2, 276,
			0, 1, 277, 0, 0, 278, 0, 1, 279, 1024, 2, 280, 0, 0, 281},
			{1025, 9, 282, 0, 1, 283, 0, 0, 284, 0, 1, 285, 0, 0, 286},
			{1024, 0, 287, 1, 2, 288, 1024, 0, 289, 1024, 0, 290, 1, 2, 291, 1024, 0, 292, 1, 2, 293, 1, 2, 294, 1024,
			0, 295},
			{0, 0, 297, 1025, 13, 298, 1025, 13, 299, 1025, 13, 300, 0, 0, 301, 0, 0, 302, 1025, 13, 303, 0, 0, 304,
			1025, 13, 305, 1025, 13, 306, 0, 0, 307, 0, 0, 308, 1025, 13, 309, 0, 0, 310, 1025, 13, 311, 0, 0, 312},
			{1, 12, 313, 1025, 13, 314, 1, 12, 315, 1025, 13, 316, 1, 12, 317, 1025, 13, 318, 1, 12, 319, 1025, 13, 320,
			1, 12, 321, 1025, 13, 322, 1, 12, 323}, {0, 0, 324, 1025, 12, 325},
			{1025, 11, 331, 0, 0, 332, 1025, 11, 333}, {0, 0, 346}, {0, 0, 328, 1025, 12, 329, 0, 0, 330},
			{0, 0, 334, 1025, 11, 335, 1025, 12, 336}, {0, 0, 337, 0, 1, 338}, {1025, 12, 339, 1025, 11, 340},
			{0, 0, 341, 0, 1, 342, 0, 1, 343, 0, 0, 344, 0, 1, 345}, {0, 0, 347}, {0, 0, 348},
			{1024, 2, 349, 1025, 16, 350, 0, 1, 351, 0, 1, 352, 1024, 2, 353, 0, 0, 354, 0, 1, 355, 0, 0, 356, 1025, 16,
			357, 0, 1, 358, 0, 1, 359, 0, 0, 360, 0, 1, 361, 1024, 2, 362, 1025, 16, 363, 0, 0, 364, 0, 0, 365, 1024, 2,
			366, 1024, 2, 367, 0, 1, 368, 0, 1, 369, 1024, 2, 370, 1025, 16, 371, 1025, 16, 372, 0, 0, 373, 1025, 16,
			374, 0, 1, 375, 0, 0, 376, 1025, 16, 377}, {0, 0, 378, 1025, 16, 379},
			{1025, 9, 395, 0, 1, 396, 1024, 2, 397}, {1025, 9, 398}, {0, 0, 400, 1025, 16, 401, 0, 1, 402},
			{1025, 9, 416, 0, 0, 417, 1025, 9, 418, 0, 0, 419, 0, 1, 420},
			{1025, 1, 421, 0, 0, 422, 0, 1, 423, 1025, 1, 424, 0, 1, 425},
			{1025, 1, 426, 1025, 1, 427, 1025, 14, 428, 1025, 15, 429, 0, 1, 430, 0, 0, 431, 1025, 15, 432, 1025, 14,
			433, 1025, 1, 434, 0, 1, 435, 1025, 1, 436, 0, 0, 437, 1025, 14, 438},
			{0, 0, 380, 1025, 16, 381, 1024, 2, 382, 1025, 16, 383, 0, 0, 384, 0, 1, 385, 0, 0, 386, 1024, 2, 387},
			{1025, 9, 388, 1025, 16, 389, 0, 1, 390, 1025, 16, 391}, {0, 0, 392, 0, 1, 393, 1024, 2, 394}, {0, 0, 399},
			{1025, 16, 403, 1024, 2, 404, 1025, 16, 405, 1025, 16, 406, 0, 0, 407, 1025, 16, 408, 0, 1, 409, 0, 0, 410,
			1024, 2, 411, 0, 1, 412, 1025, 16, 413, 0, 1, 414, 0, 0, 415}, {0, 0, 449},
			{1025, 1, 439, 0, 1, 440, 1025, 1, 441, 0, 0, 442, 1025, 15, 443, 0, 1, 444, 0, 1, 445, 0, 0, 446, 1025, 1,
			447, 1025, 15, 448}, {0, 0, 326, 1025, 12, 327}, {1, 8, 101}, {1, 8, 100}};

	private int tickTimer;

	/**
	 * Stored as record 4 and zeroed by clearFlags; opcode 6 writes whole bytes.
	 */
	private static byte[] flagBits = new byte[64];

	/**
	 * The priority that goes with the attack bit chosen in mergeFlags; a lower number wins over an
	 * existing 0x1000 bit.
	 */
	private int attackPriority;

	/**
	 * The command table for types 0 to 2. Entry 8, 4097, is 0x1000 | 1 and runs action 1; the
	 * other entries are row numbers, so command 6 gives row 1 at offset 5.
	 */
	private static short[] partyCommands = { 2, 3, 4, 5, 6, 7, 1, 10, 4097, 11,
			12, 13 };

	/**
	 * Rows of five: [0] animation (low byte), [1] direction, [2] next command (-1 for none), [3]
	 * not read here, [4] hold time. Row 2 is {2, 8, -1, 0, 0}.
	 */
	private static short[] heroRows = { 1, 0, -1, 0, 0, 0, 0, -1, 0, 0,
			2, 8, -1, 0, 0, 4, 13, 9, 0, 0, 3, 10, 8, 0, 0, 3, 9, 8, 0, 0, 17,
			11, 2, 0, 0, 26, 12, -1, 0, 0, 3, 8, -1, 0, 0, 4, 8, -1, 0, 0, 5,
			14, -1, 0, 0, 17, 15, 2, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0 };

	private static short[] memberRows = { 1, 0, -1, 0, 0, 0, 0, -1, 0, 0,
			2, 8, -1, 0, 0, 4, 13, 9, 0, 0, 3, 10, 8, 0, 0, 3, 9, 8, 0, 0, 17,
			11, 2, 0, 0, 26, 12, -1, 0, 0, 3, 8, -1, 0, 0, 4, 8, -1, 0, 0, 5,
			14, -1, 0, 0, 17, 15, 2, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0 };

	/**
	 * -1 entries make runCommand return at once. Command 4 gives row 3 at offset 15, {4, 9, 0, 0,
	 * 0}: animation 4, direction 9, then command 0.
	 */
	private static short[] enemyCommands = { 0, -1, -1, 1, 3, 4, -1, -1, -1, -1,
			6, 7 };

	/**
	 * Read through enemyCommands, in the same five-short layout as heroRows.
	 */
	private static short[] enemyRows = { 2, 1, -1, 0, 0, 3, 8, 2, 0, 0, 3, 1,
			-1, 0, 0, 4, 9, 0, 0, 0, 5, 10, 5, 0, 0, 5, 11, -1, 0, 0, 27, 4,
			-1, 0, 0, 27, 0, -1, 0, 0 };

	/**
	 * Event scripts for type 39 triggers, selected by the trigger's dir. Each opcode is followed
	 * by its operands, and the operand count depends on the opcode; a script ends with -1, which
	 * removes the trigger, or with 26, which rearms it.
	 */
	private static short[][] scripts = {{0, 0, 11, 1, 0, 0, 10, 1, 1, 25, 0, 0, 11, 0, 1, 10, 0, 0, 11, 1, 1, 10, 0, 0, 11,
			2, 5, 2, 0, 0, 11, 3, 5, 3, 2, -2, 6, -1, 230, 1350, 11, -2, 1490, 0, -2, 11, 2, 5, 4, 11, -2, 1530, 0, -2,
			10, 0, 2, -3, 14, -1, 230, 1350, 0, -3, 10, 2, 1, 35, 0, -3, 11, 0, 4, -2, 5, 5, 0, -3, 11, 2, 5, 6, 7, -3,
			8, 0, 0, 11, 3, 5, 7, 9, 0, 25, 0, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, -1, 2, -4, 3, -1, 405, 260, 0, -4, 11, 3, 2, -5, 14, -1, 415, 150, 0, -5, 11, 2, 2, -6, 14, -1,
			370, 150, 0, -6, 11, 2, 12, 10, 13, 390, 250, 5, 8, 14, 0, 10, 0, 370, 11, 0, 260, 0, 0, 11, 1, 0, -4, 11,
			0, 5, 9, 0, 0, 11, 3, 0, -4, 11, 3, 15, 1, 0, 16, 106, 0, -5, 10, 2, 0, -6, 10, 2, 1, 20, 7, -5, 8, 4, -6,
			0, 0, 11, 1, 0, -4, 11, 0, 5, 10, 10, -4, 370, 4, -4, 9, 1, 25, 1, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 1, 0, 0, 10, 1, 1, 5, 0, 0, 11, 1, 5, 30, 0, 0, 6, 1, 26},
			{0, 0, 11, -1, 20, 400, 270, 2, -2, 12, -1, 160, 100, 2, -3, 22, -1, 125, 130, 0, -3, 11, 2, 11, 0, 250, 10,
			0, 145, 0, 0, 11, 3, 2, -4, 3, -1, 145, 250, 10, -4, 180, 0, -4, 11, 3, 12, 10, 13, 150, 200, 5, 11, 7, -3,
			8, 3, -2, 160, 100, 0, 0, 11, 3, 0, -4, 11, 3, 3, 0, 145, 250, 3, -4, 180, 250, 12, 10, 13, 150, 200, 5, 12,
			3, -2, 160, 130, 2, -5, 43, -1, 160, 130, 1, 1, 3, -2, 160, 160, 2, -5, 43, -1, 160, 160, 1, 1, 3, -2, 160,
			190, 2, -5, 43, -1, 160, 190, 1, 1, 3, -2, 160, 220, 2, -5, 43, -1, 160, 220, 1, 1, 3, -2, 160, 250, 2, -5,
			43, -1, 160, 250, 1, 1, 3, -2, 160, 280, 4, -2, 4, -5, 1, 5, 12, 10, 21, 0, 0, 0, 11, 1, 0, -4, 11, 0, 5,
			13, 10, -4, 145, 4, -4, 9, 2, 25, 3, 1, 14, 0, 0, 0, 6, 0, 17, 2, -1},
			{0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 30, 0, 0, 6, 0, 26},
			{0, 0, 11, 3, 2, -3, 10, -1, 725, 305, 11, 0, 462, 10, 0, 616, 11, 0, 350, 10, 0, 665, 0, 0, 11, 3, 2, -2,
			1, -1, 675, 350, 10, -2, 715, 0, -2, 11, 3, 5, 14, 0, 0, 10, 2, 0, -2, 10, 2, 1, 10, 0, 0, 11, 1, 0, -2, 11,
			0, 5, 15, 16, 108, 25, 5, 1, 14, 0, 20, 675, 350, 0, 0, 6, 0, 19, -1, -1},
			{0, 0, 11, 0, 11, 0, 310, 0, 0, 11, 0, 5, 16, 18, 1, 0, 2, -2, 16, -1, 700, 470, 0, -2, 10, 3, 1, 6, 0, -2,
			10, 0, 1, 15, 0, -2, 10, 3, 1, 10, 0, -2, 10, 1, 1, 12, 0, -2, 10, 3, 1, 6, 0, -2, 11, 3, 5, 17, 0, -2, 10,
			2, 1, 6, 0, -2, 10, 0, 1, 12, 0, -2, 10, 2, 1, 10, 0, -2, 10, 1, 1, 15, 0, -2, 10, 2, 1, 6, 4, -2, 9, 3, 25,
			6, 1, 25, 7, 0, 25, 8, 1, 25, 18, 0, 14, 0, 0, 0, 6, 0, -1},
			{0, 0, 11, 3, 11, 0, 155, 10, 0, 685, 0, 0, 11, 3, 1, 0, 5, 18, 24, 0, 1000, 24, 4, 5, 25, 7, 1, 25, 8, 0,
			14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 3, 10, 0, 190, 11, 0, 710, 0, 0, 11, 3, 1, 5, 2, -2, 16, -1, 190, 625, 0, -2, 11, 2, 5, 20, 4,
			-2, 14, 0, 0, 0, 6, 3, 17, 2, -1},
			{0, 0, 11, 0, 2, -2, 16, -1, 445, 245, 2, -3, 16, -1, 500, 245, 2, -4, 16, -1, 445, 235, 2, -5, 16, -1, 500,
			235, 2, -6, 1, 2, 475, 235, 0, -6, 11, 2, 10, 0, 475, 11, 0, 435, 0, 0, 11, 3, 0, -2, 10, 2, 0, -3, 10, 2,
			1, 8, 0, -6, 10, 2, 0, -4, 10, 2, 0, -5, 10, 2, 1, 20, 0, -2, 11, 2, 0, -3, 11, 2, 0, -4, 11, 2, 0, -5, 11,
			2, 0, -6, 11, 2, 5, 21, 11, -6, 435, 4, -6, 15, 1, 0, 16, 106, 0, -2, 10, 3, 0, -3, 10, 3, 0, -4, 10, 3, 0,
			-5, 10, 3, 1, 30, 4, -2, 4, -3, 4, -4, 4, -5, 9, 4, 25, 9, 1, 25, 10, 0, 25, 11, 1, 25, 12, 1, 25, 17, 0,
			14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 1, 25, 12, 1, 2, -2, 16, 2, 410, 90, 2, -3, 16, 2, 490, 90, 2, -4, 23, 2, 450, 90, 11, 0, 445,
			10, 0, 435, 11, 0, 255, 0, 0, 11, 3, 2, -5, 3, -1, 435, 255, 10, -5, 475, 0, -5, 11, 3, 12, 10, 13, 455,
			155, 5, 22, 12, 10, 21, 0, 14, 0, 11, 0, 320, 0, 0, 11, 3, 11, -5, 320, 0, -5, 11, 3, 1, 10, 5, 23, 3, -2,
			420, 150, 3, -3, 480, 150, 3, -4, 450, 175, 0, -2, 10, 2, 0, -3, 10, 2, 0, -4, 10, 2, 1, 20, 0, -2, 11, 2,
			0, -3, 11, 2, 0, -4, 11, 2, 7, -4, 8, 4, -2, 4, -3, 0, 0, 11, 3, 0, -5, 11, 3, 1, 5, 5, 24, 10, -5, 435, 4,
			-5, 9, 5, 25, 10, 1, 25, 11, 0, 25, 12, 0, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 3, 11, 0, 810, 10, 0, 530, 0, 0, 11, 1, 2, -2, 16, -1, 370, 1010, 2, -3, 16, -1, 370, 975, 2, -4,
			23, -1, 400, 995, 2, -5, 3, -1, 530, 810, 10, -5, 560, 0, -5, 11, 0, 5, 25, 0, -2, 10, 1, 0, -3, 10, 1, 0,
			-4, 10, 1, 12, 10, 21, -4, 14, -4, 1, 20, 0, 0, 10, 2, 0, -5, 10, 2, 0, -2, 10, 3, 0, -3, 10, 3, 0, -4, 10,
			3, 1, 5, 0, 0, 11, 2, 0, -5, 11, 2, 0, -2, 11, 3, 0, -3, 11, 3, 0, -4, 11, 3, 12, 10, 13, 545, 895, 5, 26,
			0, 0, 10, 2, 0, -5, 10, 2, 0, -2, 10, 0, 0, -3, 10, 0, 0, -4, 10, 3, 1, 10, 0, 0, 11, 2, 0, -5, 11, 2, 0,
			-4, 11, 3, 1, 5, 4, -2, 4, -3, 7, -4, 8, 3, -5, 530, 950, 0, -5, 11, 1, 3, 0, 560, 950, 0, 0, 11, 0, 12, 10,
			21, 0, 14, 0, 5, 27, 2, -6, 16, -1, 400, 980, 10, -6, 530, 0, -6, 11, 3, 0, -5, 11, 2, 5, 28, 0, -6, 10, 0,
			1, 20, 4, -6, 10, -5, 560, 4, -5, 9, 6, 25, 11, 1, 25, 12, 1, 14, 0, 0, 0, 6, 0, -1},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 29, 0, 0, 6, 2, 26},
			{0, 1, 11, 0, 2, -2, 24, 2, 270, 655, 0, -2, 11, 2, 10, 1, 260, 11, 1, 715, 0, 1, 11, 3, 2, -3, 3, -1, 260,
			715, 10, -3, 290, 0, -3, 11, 3, 5, 31, 7, -2, 8, 2, -4, 24, 2, 270, 655, 0, -4, 11, 2, 0, 1, 11, 3, 5, 32,
			0, -4, 10, 0, 1, 30, 4, -4, 10, -3, 260, 4, -3, 25, 13, 1, 14, 1, 0, 1, 6, 3, -1},
			{0, 1, 11, 1, 2, -2, 24, 2, 370, 170, 0, -2, 11, 2, 10, 1, 350, 11, 1, 230, 0, 1, 11, 3, 2, -3, 1, -1, 350,
			230, 10, -3, 380, 0, -3, 11, 3, 7, -2, 8, 2, -2, 2, 2, 370, 170, 0, -2, 11, 2, 0, 1, 11, 3, 5, 33, 11, -2,
			110, 4, -2, 10, -3, 350, 4, -3, 25, 14, 1, 14, 1, 0, 1, 6, 3, -1},
			{0, 1, 11, 1, 2, -2, 24, 2, 895, 180, 0, -2, 11, 2, 11, 1, 240, 10, 1, 875, 0, 1, 11, 3, 2, -3, 3, -1, 875,
			240, 10, -3, 915, 0, -3, 11, 3, 7, -2, 8, 2, -2, 2, 2, 895, 180, 0, -2, 11, 2, 0, 1, 11, 3, 5, 34, 2, -4,
			16, -1, 895, 390, 0, -4, 10, 3, 1, 20, 0, -4, 11, 3, 0, 1, 11, 2, 0, -3, 11, 2, 5, 35, 1, 20, 4, -2, 4, -3,
			4, -4, 16, 108, 9, 7, 25, 15, 1, 25, 16, 1, 25, 17, 1, 25, 18, 0, 25, 19, 0, 14, 1, 20, 895, 380, 0, 1, 6,
			3, 19, -1, -1}, {0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 30, 0, 0, 6, 0, 26},
			{0, 0, 11, 1, 0, 0, 10, 1, 1, 5, 0, 0, 11, 1, 5, 30, 0, 0, 6, 1, 26},
			{0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 30, 0, 0, 6, 0, 26},
			{0, 0, 11, 3, 11, 0, 310, 0, 0, 11, 0, 5, 36, 18, 1, 0, 9, 8, 25, 19, 1, 14, 0, 0, 0, 6, 0, -1},
			{0, 0, 11, 3, 2, -2, 13, -1, 410, 250, 2, -3, 16, 2, 380, 225, 2, -4, 16, 2, 440, 225, 0, -3, 11, 2, 0, -4,
			11, 2, 11, 0, 310, 10, 0, 410, 0, 0, 11, 3, 5, 37, 2, -5, 26, 3, 380, 480, 0, 0, 10, 2, 0, -5, 10, 3, 12,
			10, 21, -5, 14, -5, 1, 30, 0, 0, 11, 2, 10, -5, 410, 0, -5, 11, 3, 12, 10, 13, 410, 265, 5, 38, 12, 10, 21,
			0, 14, 0, 4, -2, 4, -3, 4, -4, 4, -5, 9, 9, 25, 20, 1, 25, 27, 1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 0, 1, 10, 0, 0, 11, 1, 5, 39, 0, 0, 11, 0, 2, -2, 26, 0, 480, 980, 10, -2, 325, 0, -2, 11, 1, 5,
			64, 7, -2, 8, 2, -2, 26, 1, 325, 980, 0, -2, 11, 1, 5, 42, 0, -2, 10, 1, 1, 30, 4, -2, 25, 21, 1, 14, 0, 0,
			0, 6, 0, -1},
			{0, 0, 11, 0, 10, 0, 160, 11, 0, 1465, 0, 0, 11, 1, 2, -2, 27, 0, 385, 1500, 0, -2, 11, 0, 12, 10, 21, -2,
			14, -2, 10, -2, 220, 11, -2, 1465, 0, -2, 11, 0, 12, 10, 21, 0, 14, 0, 5, 40, 7, -2, 8, 0, 0, 11, 1, 2, -2,
			27, -1, 220, 1465, 0, -2, 11, 0, 5, 43, 2, -3, 26, -1, 385, 1500, 10, -3, 220, 11, -3, 1485, 0, -3, 11, 0,
			5, 44, 2, -4, 3, 1, 10, 1485, 10, -4, 160, 0, -4, 11, 1, 20, 355, 1500, 5, 45, 15, 1, 0, 16, 106, 27, 1, 14,
			28, -2, -3, 8, 4, -3, 0, 0, 11, 2, 0, -4, 11, 3, 5, 46, 11, -4, 1465, 4, -4, 25, 22, 1, 14, 0, 0, 0, 6, 0,
			19, -1, -1},
			{0, 0, 11, 0, 2, -2, 16, 2, 295, 350, 2, -3, 16, 2, 365, 350, 0, -2, 11, 2, 0, -3, 11, 2, 10, 0, 305, 11, 0,
			400, 0, 0, 11, 3, 2, -4, 3, -1, 305, 400, 10, -4, 350, 0, -4, 11, 3, 2, -5, 2, -1, 305, 220, 2, -6, 28, -1,
			350, 220, 0, -5, 10, 2, 0, -6, 10, 2, 1, 20, 0, -5, 11, 2, 0, -6, 11, 2, 5, 49, 0, -2, 10, 3, 0, -3, 10, 3,
			0, -5, 10, 3, 0, -6, 10, 3, 1, 20, 4, -2, 4, -3, 4, -5, 4, -6, 10, -4, 305, 4, -4, 18, 1, 0, 16, 108, 9, 10,
			25, 23, 1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 0, 10, 0, 95, 11, 0, 420, 0, 0, 11, 1, 2, -2, 24, 0, 280, 420, 2, -3, 3, 0, 250, 420, 2, -4, 28,
			0, 310, 420, 0, -2, 10, 0, 0, -3, 10, 0, 0, -4, 10, 0, 1, 20, 0, -2, 10, 3, 1, 5, 0, -2, 10, 0, 0, -3, 10,
			3, 1, 5, 0, -2, 11, 2, 0, -3, 11, 2, 0, -4, 11, 0, 5, 50, 7, -4, 8, 2, -4, 28, 0, 150, 420, 0, -4, 11, 0, 5,
			57, 2, -5, 16, -1, 220, 470, 0, -5, 10, 0, 1, 20, 0, -5, 11, 3, 0, 0, 11, 2, 0, -4, 11, 2, 5, 58, 0, -4, 10,
			1, 0, -5, 10, 1, 1, 30, 4, -4, 4, -5, 5, 59, 11, -2, 420, 10, -2, 95, 4, -2, 11, -3, 420, 10, -3, 95, 4, -3,
			15, 1, 0, 16, 106, 15, 2, 0, 16, 107, 27, 1, 16, 9, 11, 25, 24, 1, 25, 29, 1, 14, 0, 0, 0, 6, 1, -1},
			{0, 0, 11, 0, 2, -2, 16, 2, 310, 305, 0, -2, 11, 2, 10, 0, 330, 11, 0, 365, 0, 0, 11, 3, 2, -3, 1, -1, 330,
			365, 10, -3, 280, 0, -3, 11, 3, 5, 51, 0, -2, 10, 3, 1, 30, 4, -2, 10, -3, 330, 4, -3, 9, 12, 25, 25, 1, 14,
			0, 0, 0, 6, 3, -1},
			{0, 0, 11, 1, 2, -2, 16, 2, 1090, 315, 0, -2, 11, 2, 10, 0, 1075, 11, 0, 400, 0, 0, 11, 3, 2, -3, 1, -1,
			1075, 400, 10, -3, 1105, 0, -3, 11, 3, 5, 54, 0, -2, 10, 3, 1, 25, 4, -2, 10, -3, 1075, 4, -3, 25, 26, 1,
			14, 0, 0, 0, 6, 3, -1}, {0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 41, 0, 0, 6, 0, 26},
			{0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 47, 0, 0, 6, 0, 26},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 48, 0, 0, 6, 2, 26},
			{0, 0, 11, 2, 2, -2, 29, 3, 745, 530, 0, 0, 10, 2, 0, -2, 10, 3, 1, 20, 0, -2, 11, 0, 10, 0, 660, 11, 0,
			405, 0, 0, 11, 1, 2, -3, 3, -1, 660, 405, 11, -3, 450, 0, -3, 11, 1, 5, 52, 7, -2, 8, 0, 0, 11, 2, 0, -3,
			11, 3, 5, 60, 11, -3, 405, 4, -3, 25, 30, 1, 14, 0, 0, 0, 6, 1, -1},
			{0, 0, 11, 2, 2, -2, 28, 0, 755, 790, 0, -2, 11, 0, 11, 0, 825, 10, 0, 580, 0, 0, 11, 1, 2, -4, 2, -1, 580,
			825, 11, -4, 770, 0, -4, 11, 1, 2, -3, 1, -1, 580, 825, 11, -3, 795, 0, -3, 11, 1, 5, 53, 0, -2, 10, 0, 1,
			20, 0, -2, 11, 0, 5, 61, 10, -2, 600, 11, -2, 770, 0, -2, 10, 3, 0, -4, 10, 3, 1, 40, 4, -2, 4, -4, 11, -3,
			825, 4, -3, 18, 2, 0, 16, 109, 9, 13, 25, 30, 1, 25, 33, 1, 14, 0, 0, 0, 6, 1, -1},
			{0, 0, 11, 2, 2, -2, 12, -1, 1330, 320, 11, 0, 385, 10, 0, 1310, 0, 0, 11, 3, 2, -3, 1, -1, 1310, 385, 10,
			-3, 1350, 0, -3, 11, 3, 5, 55, 2, -4, 4, -1, 1295, 320, 0, -4, 11, 2, 2, -5, 5, -1, 1360, 320, 0, -5, 11, 2,
			5, 56, 4, -5, 5, 63, 19, -1, -1}, {0, 0, 11, 0, 0, 0, 10, 0, 1, 5, 0, 0, 11, 0, 5, 62, 0, 0, 6, 0, 26},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 30, 0, 0, 6, 2, 26},
			{0, 0, 11, 2, 15, 1, 0, 27, 1, 14, 25, 35, 1, 0, 0, 6, 2, -1}};

	/**
	 * Set by opcode 28 so that enterBattle adds it to side 1 as well; endBattle clears it.
	 */
	private static Unit secondEnemy;

	/**
	 * Indexed by an item's dir - 2. Positive entries are item ids added to inventory; a negative
	 * entry -n gives n * 100 gold, so -3 gives 300.
	 */
	private static byte[] itemTypes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -3, -4 };

	/**
	 * Returns a value in [0, bound); a bound of 0 or less gives 0, so callers can pass an empty
	 * roster count.
	 */
	private static int randomBelow(int bound) {
		if (bound <= 0) {
			return 0;
		} else {
			return Math.abs(random.nextInt()) % bound;
		}
	}

	/**
	 * Maps the layer-0 tile at (x, y) to a bit mask, 0 for unlisted tiles. The masks use the bits
	 * mergeFlags tests: tile 1 gives 280 = 0x100 | 0x10 | 0x8, and tile 2 gives 16408 = 0x4000 |
	 * 0x18.
	 */
	public final int getEffectCode(int x, int y) {
		int result = 0;
		switch (Stage.tileAt(0, x, y)) {
		case 1:
			result = 280;
			break;

		case 3:
			result = 152;
			break;

		case 10:
			result = 24;
			break;

		case 7:
			result = 16;
			break;

		case 2:
			result = 16408;
			break;

		case 11:
			result = 4120;
			break;

		case 14:
			result = 32792;
			break;

		}
		return result;
	}

	/**
	 * Only a unit of type 0 against a target with flag 0x40000 gets 1536; every other pair gets 0.
	 */
	public final int getUnitBonus(Entity target) {
		int bonus = 0;
		Unit targetUnit = (Unit) target;
		switch (type) {
		case 0:
			if ((targetUnit.flags & 0x40000) != 0)
				bonus = 1536;
			break;

		default:
			break;
		}
		return bonus;
	}

	/**
	 * Adds flagType to currentFlags and resolves the bits that come with it. For 16, the 0x4000
	 * and 0x8000 bits are copied from the tile when the first 16 arrives. Later, each bit stays
	 * only while every tile agrees, because the XOR clears it when current and tile differ. For 8,
	 * 0x80 always wins, 0x1000 replaces an existing 0x1000 only with a lower priority, and 0x100
	 * applies only when neither is present.
	 */
	public final int mergeFlags(
		int cell,
		int newPriority,
		int tileFlags,
		int flagType,
		int currentFlags) {
		int merged = currentFlags | flagType;
		switch (flagType) {
		case 16:
			if ((currentFlags & 0x10) == 0) {
				if ((tileFlags & 0x4000) != 0)
					merged |= 0x4000;
				if ((tileFlags & 0x8000) != 0)
					merged |= 0x8000;
			} else {
				if ((currentFlags & 0x4000) != 0 ^ (tileFlags & 0x4000) != 0)
					merged &= 0xffffbfff;
				if ((currentFlags & 0x8000) != 0 ^ (tileFlags & 0x8000) != 0)
					merged &= 0xffff7fff;
			}
			break;

		case 8:
			if ((tileFlags & 0x1180) != 0)
				if ((tileFlags & 0x80) != 0) {
					merged |= 0x80;
					this.attackPriority = newPriority;
				} else if ((currentFlags & 0x80) == 0)
					if ((tileFlags & 0x1000) != 0) {
						// Example: current 0x1000 at priority 5 and a tile 0x1000 at priority 3
						// give priority 3; a tile at priority 7 would leave 5.
						if ((currentFlags & 0x1000) == 0
								|| newPriority < this.attackPriority) {
							merged |= 0x1000;
							this.attackPriority = newPriority;
						}
					} else if ((currentFlags & 0x1000) == 0
							&& (tileFlags & 0x100) != 0) {
						merged |= 0x100;
						this.attackPriority = newPriority;
					}
			break;

		default:
			break;
		}
		return merged;
	}

	/**
	 * Takes an index into this unit's commandTable; -1 means no command, which is also what
	 * handleAction returns.
	 */
	public final void runCommand(int index) {
		if (index == -1)
			return;
		int command;
		// The 0x1000 bit marks an action id rather than a row. handleAction always returns -1, so
		// the recursion ends there.
		if (((command = this.commandTable[index]) & 0x1000) != 0)
			runCommand(handleAction(command & 0xffffefff));
		else
			applyRow(command);
	}

	/**
	 * Values -2 to -5 switch paused or alive state. Other values carry a row number in the low
	 * byte and modifiers in the high byte: 0x800 flips reverse, 0x400 forces a restart, 0x4000
	 * passes 12 instead of 15 to setDirection, and 0x2000 resets idleTimer. For example, 0x0803
	 * loads row 3 at offset 15 and flips.
	 */
	private void applyRow(int command) {
		if (command < 0) {
			switch (command) {
			default:
				break;

			case -2:
				setPaused(false);
				break;

			case -3:
				setPaused(true);
				break;

			case -4:
				setAlive(false);
				break;

			case -5:
				setAlive(true);
				break;
			}
			return;
		}
		int modifiers = command & 0xff00;
		int row = (command & 0xff) * 5;
		boolean flip = (modifiers & 0x800) != 0;
		int animation = this.scriptTable[row] & 0xff;
		short direction = this.scriptTable[row + 1];
		this.nextCommand = this.scriptTable[row + 2];
		this.holdTime = this.scriptTable[row + 4];
		// If the same animation and direction are already showing and no restart is forced, the
		// row does not restart the animation; a flip only toggles reverse through setReverse.
		if (animation == this.mode
				&& direction == this.dir
				&& (modifiers & 0x400) == 0) {
			if (flip)
				setReverse(!this.reverse, 15);
		} else {
			if (flip)
				this.reverse = !this.reverse;
			this.mode = animation;
			setDirection(direction,
					(modifiers & 0x4000) == 0 ? 15
							: 12);
		}
		if ((modifiers & 0x2000) != 0)
			this.idleTimer = 0;
	}

	/**
	 * Action 1 spawns effect 41 and, unless the unit is in mode 4, queues command 0 to run at the
	 * end of this update.
	 */
	private int handleAction(int action) {
		switch (action) {
		case 1:
			if (this.mode != 4)
				this.pendingCommand = 0;
			spawnEffect(41, 0, false);
			break;
		}
		return -1;
	}

	/**
	 * Clears the per-unit state first so that a reused unit keeps nothing from its last type, then
	 * configures by type and finally runs the chosen command, which is -1 for types without one.
	 */
	public final void reset() {
		holdTime = 0;
		collisionFlags = 0;
		collides = false;
		solid = false;
		blocksUnits = false;
		passThrough = false;
		triggersEvents = false;
		mode = 0;
		idleTimer = 0;
		nextCommand = -1;
		flags = 0;
		followTarget = null;
		enabled = true;
		kind = 0;
		isFresh = true;
		scriptPos = 0;
		this.stats[29] = 0;
		int command = -1;
		switch (type) {
		case 0:
			joinSide(0);
			solid = true;
			blocksUnits = true;
			collides = true;
			triggersEvents = true;
			// The new hero gets stat row 0 at level 1, skill 20, four of item 14, two of item 16
			// and 100 gold.
			initStats(0, 1);
			learnSkill(20);
			adjustInventory(14, 4);
			adjustInventory(16, 2);
			gold = 100;

			if (startIndex >= 0) {
				Entity start = findById(startIndex);
				moveTo(start.posX, start.posY, true);
			}

			this.commandTable = partyCommands;
			this.scriptTable = heroRows;
			command = 6;
			break;

		case 1:
			initStats(1, 3);
			learnSkill(20);
			this.commandTable = partyCommands;
			this.scriptTable = memberRows;
			command = 6;
			break;

		case 2:
			initStats(2, 15);
			learnSkill(20);
			this.commandTable = partyCommands;
			this.scriptTable = memberRows;
			command = 6;
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// Captures the step before mode 0 takes over, so a unit spawned moving keeps
			// patrolling along that axis.
			captureMoveStyle();
			if (type == 7)
				kind = 0;
			else if (type == 6)
				kind = 1;
			else if (type == 8)
				kind = 65;
			else
				kind = 66;
			// Flag 0x40000 puts these units into the hero's nearest-target search.
			flags |= 0x40000;
			this.mode = 0;
			this.commandTable = enemyCommands;
			this.scriptTable = enemyRows;
			break;

		case 42:
			// Byte 16 + dir - 2 is the byte that awardItem sets for the same dir, so a collected
			// item is removed as soon as it resets.
			if (flagBits[16 + this.dir - 2] > 0)
				setAlive(false);
			// falls through
		case 9:
			flags |= 0x40000;
			break;

		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			captureMoveStyle();
			this.isFresh = false;
			// Types 22 to 29 get a fixed row and level. Types 15 to 21 and 25 roll three possible
			// levels, so type 15 gets 3, 4 or 5. Any other type in this group, which leaves only
			// 14, uses row 3 at level 1 to 3.
			if (type == 22)
				initStats(6, 6);
			else if (type == 23)
				initStats(6, 8);
			else if (type == 24)
				initStats(7, 10);
			else if (type == 26)
				initStats(8, 14);
			else if (type == 27)
				initStats(8, 14);
			else if (type == 28)
				initStats(8, 16);
			else if (type == 29)
				initStats(6, 16);
			else if (type == 15)
				initStats(4, randomBelow(3) + 3);
			else if (type == 16)
				initStats(5, randomBelow(3) + 6);
			else if (type == 17)
				initStats(5, randomBelow(3) + 8);
			else if (type == 18)
				initStats(5, randomBelow(3) + 10);
			else if (type == 19)
				initStats(5, randomBelow(3) + 12);
			else if (type == 20)
				initStats(5, randomBelow(3) + 14);
			else if (type == 21)
				initStats(5, randomBelow(3) + 15);
			else if (type == 25)
				initStats(5, randomBelow(3) + 16);
			else
				initStats(3, randomBelow(3) + 1);
			this.mode = 0;
			this.commandTable = enemyCommands;
			this.scriptTable = enemyRows;
			break;

		case 38:
			// Portals never draw; update only checks them for overlap with the hero.
			visible = false;
			break;

		case 39:
			// Starts the script at once when isStarted() holds and the flag numbered by dir is
			// clear; otherwise update waits for the hero to enter the area.
			if (isStarted() && !testFlag(this.dir)) {
				this.mode = 1;
				inAction = true;
			}
			this.scriptTable = scripts[dir];
			this.scriptPos = 0;
			visible = false;
			break;

		case 43:
			break;

		default:
			active = false;
			break;
		}
		runCommand(command);
	}

	/**
	 * Runs once per frame: the finished animation's follow-up first, then the behaviour for the
	 * unit's type, then the timers, and last the queued pendingCommand.
	 */
	public final void update() {
		this.pendingCommand = -1;
		if (this.frame == -1)
			this.frame = 0;
		// Only a finished animation passes on its nextCommand. Negative values are not treated as
		// actions, so -2 to -5 reach applyRow's state switches.
		if (this.nextCommand != -1 && animDone)
			if ((this.nextCommand & 0x1000) != 0
					&& this.nextCommand >= 0)
				runCommand(handleAction(this.nextCommand & 0xffffefff));
			else
				applyRow(this.nextCommand);
		switch (this.type) {
		case 0:
		case 1:
		case 2:
			switch (this.mode) {
			case 0: {
				boolean turned = false;
				// The pointer position is turned into a key code: 16388 when it is on the target,
				// otherwise one of 16384 to 16387 by the larger axis. A pointer 30 right and 10
				// below the hero gives 900 > 100 and dx >= 0, so 16387.
				if (InputState.isHeld(63)) {
					int pointX = InputState.pointerX + Stage.viewX;
					int pointY = InputState.pointerY + Stage.viewY;
					int key;
					if (target != null && Util.contains(target.bounds, pointX, pointY)) {
						key = 16388;
					} else {
						int dx = pointX - hero.posX;
						int dy = pointY - hero.posY;
						if (dx * dx > dy * dy)
							key = dx >= 0 ? 16387 : 16386;
						else
							key = dy >= 0 ? 16385 : 16384;
					}
					InputState.sendEvent(0, key);
					InputState.sendEvent(4, key);
				}
				// With no direction key held, dir & 3 keeps the facing and drops the +4 walking
				// offset, so the hero stands.
				for (int k = 0; k < keyCodes.length; k++) {
					if (InputState.isHeld(keyCodes[k])) {
						setDirection(k + 4, 1039);
						turned = true;
						break;
					}
				}
				if (!turned)
					setDirection(this.dir & 3, 1039);
				// Pick the nearest interactive entity as the current target.
				target = null;
				Unit candidate = (Unit) head;
				// Compared with a strict <, so a unit exactly 50 away is never chosen; nearest
				// tightens as closer units are found.
				int nearest = 50;
				for (; candidate != null; candidate = (Unit) candidate.nextEntity) {
					int distance;
					if ((candidate.flags & 0x40000) != 0
							&& (distance = Util.distance(candidate.posX - this.posX, candidate.posY - this.posY)) < nearest) {
						nearest = distance;
						target = candidate;
					}
				}
				// Marker direction 0 is used for type 9 and 1 otherwise, and the marker is hidden
				// for type 42.
				if (target != null) {
					targetMarker.visible = true;
					int markerDirection;
					switch (target.type) {
					case 9:
						markerDirection = 0;
						break;
					case 42:
						markerDirection = 0;
						targetMarker.visible = false;
						break;
					default:
						markerDirection = 1;
						break;
					}
					targetMarker.setDirection(markerDirection, 1024);
					targetMarker.moveTo(target.posX, target.posY, false);
					break;
				}
				targetMarker.visible = false;
				break;
			}

			case 3:
				// A non-zero offset between waypoints[0] and posX triggers pickTargets, which
				// zeroes this unit's scriptPos. The turn ends with command 0 once the animation is
				// done and followTarget's countdown reports the hit is over.
				if (this.waypoints[0] - this.posX != 0)
					pickTargets();
				if (this.animDone && this.followTarget.isTurnOver())
					this.pendingCommand = 0;
				break;

			case 4:
				// The countdown was set by an attacker's pickTargets; command 0 is queued only
				// after it runs out and the animation is done.
				if (this.animDone && --this.scriptPos <= 0)
					this.pendingCommand = 0;
				break;

			default:
				break;
			}
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			switch (this.mode) {
			case 0: {
				if (this.moveStyle != 0) {
					// A stopped patroller waits 30 frames, then turns to the other facing of its
					// pair and walks: dir 0 becomes 1 + 4 = 5 and dir 1 becomes 0 + 4 = 4. A
					// walking one stops when its next step would leave area or hits something.
					if (this.stepX == 0 && this.stepY == 0) {
						if (this.idleTimer >= 30)
							setDirection(((this.dir & 1) != 0 ? this.dir - 1 : this.dir + 1) + 4, 15);
					} else if (!Util.contains(this.area, this.posX + this.stepX, this.posY + this.stepY)
							|| this.collisionFlags != 0) {
						stopMoving();
					}
				}
				// Only non-fresh units give chase. They lock the hero and run toward it with their
				// animation speed, or 1280 when that speed is zero.
				if (!this.isFresh
						&& Util.intersects(this.area, hero.bounds)
						&& Util.distance(this.posX - hero.posX, this.posY - hero.posY) < 50) {
					this.mode = 1;
					// Freezing the hero stops its movement while the enemy closes in.
					hero.active = false;
					face(hero);
					setDirection(this.dir + 4, 15);
					int speed;
					if ((speed = this.animSpeedX != 0 ? this.animSpeedX : this.animSpeedY) < 0)
						speed = -speed;
					else if (speed == 0)
						speed = 1280;
					int angle = Util.angle(hero.posX - this.posX, hero.posY - this.posY, true);
					setVelocityX(Util.polarX(speed, angle));
					setVelocityY(Util.polarY(speed, angle));
				}
				break;
			}

			case 1:
				// Within 20 of the hero, select() starts the battle transition.
				if (Util.distance(this.posX - hero.posX, this.posY - hero.posY) < 20)
					select();
				break;

			case 3:
				if (this.waypoints[0] - this.posX != 0)
					pickTargets();
				if (this.animDone && this.followTarget.isTurnOver())
					this.pendingCommand = 0;
				break;

			default:
				break;
			}
			break;

		case 38:
			// Touching a portal tries to use it; tryInteract decides from the portal's offset
			// whether a key press is needed.
			if (Util.overlaps(bounds, hero.bounds))
				tryInteract();
			break;

		case 39: {
			// A trigger in mode 0 waits until the hero is inside its area and its flag numbered by
			// dir is clear; then it starts in mode 1 with scriptOpcode -1, so a first opcode 1
			// resets the timer.
			if (this.mode == 0) {
				if (!Util.intersects(this.area, hero.bounds) || testFlag(this.dir))
					break;
				this.mode = 1;
				this.scriptOpcode = -1;
				inAction = true;
				activate();
			}
			// Run the event script until an opcode has to wait or hands over control.
			boolean running = true;
			int length = 1;
			while (running) {
				boolean advance = true;
				switch (this.scriptTable[this.scriptPos]) {
				// Ends the script and removes the trigger; scriptPos does not advance, so nothing
				// after it runs.
				case -1:
					setAlive(false);
					inAction = false;
					advance = false;
					break;

				// Operands [id, command, facing]: runs the command on the actor, then sets the low
				// two direction bits to facing, or restores the old facing when facing is
				// negative. Facing 3 on actor dir 6 gives (6 & ~3) + 3 = 7.
				case 0: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null) {
						int facing = actor.dir & 3;
						actor.runCommand(this.scriptTable[this.scriptPos + 2]);
						if (this.scriptTable[this.scriptPos + 3] >= 0)
							actor.setDirection((actor.dir & ~3) + this.scriptTable[this.scriptPos + 3], 15);
						else
							actor.setDirection((actor.dir & ~3) + facing, 15);
					}
					length = 4;
					break;
				}

				case 1:
					// Operand [frames]: the timer resets only when the previous opcode was not 1,
					// so two waits in a row share one timer. Because idleTimer is incremented at
					// the end of each update, a wait of 5 passes on the fifth frame after the
					// first.
					if (this.scriptOpcode != 1)
						this.idleTimer = 0;
					if (this.idleTimer < this.scriptTable[this.scriptPos + 1])
						advance = false;
					length = 2;
					break;

				case 2:
					// Operands [id, type, dir, x, y]: spawns the entity and gives it the script
					// id, so later opcodes can find it. For example, 2, -2, 6, -1, 230, 1350 makes
					// a type 6 with id -2 at (230, 1350).
					spawn(this.scriptTable[this.scriptPos + 2], this.scriptTable[this.scriptPos + 3],
							this.scriptTable[this.scriptPos + 4], this.scriptTable[this.scriptPos + 5]).id = this.scriptTable[this.scriptPos + 1];
					length = 6;
					break;

				case 3: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.moveTo(this.scriptTable[this.scriptPos + 2], this.scriptTable[this.scriptPos + 3], true);
					length = 4;
					break;
				}

				case 4: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.setAlive(false);
					length = 2;
					break;
				}

				// scriptPos still advances, but running is false, so the script resumes after this
				// opcode on the next frame.
				case 5:
					GameCanvas.startDetail(this.scriptTable[this.scriptPos + 1]);
					running = false;
					length = 2;
					break;

				case 6:
					// Operands [index, value]: writes a whole byte of flagBits, unlike opcode 25,
					// which sets single bits.
					flagBits[this.scriptTable[this.scriptPos + 1]] = (byte) this.scriptTable[this.scriptPos + 2];
					length = 3;
					break;

				case 7: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.select();
					length = 2;
					break;
				}

				case 8:
					// Waits while a battle or a transition is in progress; transitionPos is -1
					// when idle.
					if (GameCanvas.inBattle || GameCanvas.transitionPos >= 0)
						advance = false;
					length = 1;
					break;

				case 9:
					setQuest(this.scriptTable[this.scriptPos + 1], true);
					running = false;
					length = 2;
					break;

				case 10: {
					// Operands [id, x]: snaps the actor to x once it is within one step, otherwise
					// starts command 10 facing toward x and waits. An actor at 300 heading for 370
					// gets dir + 1; one at 400 gets dir + 0.
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null) {
						if (Math.abs(actor.posX - this.scriptTable[this.scriptPos + 2]) <= Math.abs(actor.stepX)) {
							actor.moveTo(this.scriptTable[this.scriptPos + 2], actor.posY, true);
						} else {
							if (actor.stepX == 0) {
								actor.runCommand(10);
								actor.setDirection(actor.dir + (actor.posX > this.scriptTable[this.scriptPos + 2] ? 0 : 1), 15);
							}
							advance = false;
						}
					}
					length = 3;
					break;
				}

				case 11: {
					// Vertical version of opcode 10: dir + 3 when the actor is below the target y,
					// dir + 2 when above.
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null) {
						if (Math.abs(actor.posY - this.scriptTable[this.scriptPos + 2]) <= Math.abs(actor.stepY)) {
							actor.moveTo(actor.posX, this.scriptTable[this.scriptPos + 2], true);
						} else {
							if (actor.stepY == 0) {
								actor.runCommand(10);
								actor.setDirection(actor.dir + (actor.posY > this.scriptTable[this.scriptPos + 2] ? 3 : 2), 15);
							}
							advance = false;
						}
					}
					length = 3;
					break;
				}

				case 12:
					// Detaches the camera and primes the number of scroll steps that opcodes 13
					// and 21 then use up.
					Stage.followed = null;
					Stage.scrollSteps = this.scriptTable[this.scriptPos + 1];
					Stage.scrollRemaining = this.scriptTable[this.scriptPos + 1];
					length = 2;
					break;

				case 13:
					Stage.scrollTo(this.scriptTable[this.scriptPos + 1], this.scriptTable[this.scriptPos + 2]);
					if (Stage.scrollRemaining > 0)
						advance = false;
					length = 3;
					break;

				case 14:
					Stage.followed = findById(this.scriptTable[this.scriptPos + 1]);
					length = 2;
					break;

				case 15: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.joinSide(this.scriptTable[this.scriptPos + 2]);
					length = 3;
					break;
				}

				case 16:
					// Shows the text with that index and yields the rest of the frame.
					GameCanvas.showMessage(GameCanvas.texts[this.scriptTable[this.scriptPos + 1]]);
					running = false;
					length = 2;
					break;

				case 17: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.tryInteract();
					length = 2;
					break;
				}

				case 18: {
					// Operands [id, side]: removes the actor and shifts later members down. For
					// [A, B, C] without A, slot 0 becomes B, slot 1 becomes C, slot 2 is nulled
					// and the count becomes 2; on side 0 the new slot 0 becomes hero.
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null) {
						short side = this.scriptTable[this.scriptPos + 2];
						Unit[] members = units[side];
						int count = 0;
						boolean found = false;
						for (int k = 0; k < members.length && members[k] != null; k++) {
							count++;
							if (members[k] == actor) {
								found = true;
								count--;
							}
							if (found)
								members[k] = k < members.length - 1 ? members[k + 1] : null;
						}
						unitCounts[side] = count;
						if (side == 0)
							Stage.followed = hero = members[0];
					}
					length = 3;
					break;
				}

				case 19:
					Stage.requestExit(this.scriptTable[this.scriptPos + 1]);
					length = 2;
					break;

				case 20: {
					// Operands [x, y]: the hero is moved to that spot only while saving, so the
					// save records it, and then put back.
					int oldX = hero.posX;
					int oldY = hero.posY;
					hero.moveTo(this.scriptTable[this.scriptPos + 1], this.scriptTable[this.scriptPos + 2], false);
					save("zy1", 2);
					hero.moveTo(oldX, oldY, false);
					GameCanvas.showMessage("\u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u5b8c\u6210");
					running = false;
					length = 3;
					break;
				}

				case 21: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null) {
						Stage.scrollTo(actor.posX, actor.posY);
						if (Stage.scrollRemaining > 0)
							advance = false;
					}
					length = 2;
					break;
				}

				case 22: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.kind = this.scriptTable[this.scriptPos + 2];
					length = 3;
					break;
				}

				case 23: {
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null)
						actor.startPath(this.scriptTable[this.scriptPos + 2], this.scriptTable[this.scriptPos + 3],
								this.scriptTable[this.scriptPos + 4], this.scriptTable[this.scriptPos + 5]);
					length = 6;
					break;
				}

				case 24:
					// Operands [what, amount]: what 0 changes gold, never going below 0; any other
					// value is an inventory item id.
					if (this.scriptTable[this.scriptPos + 1] == 0) {
						short amount = this.scriptTable[this.scriptPos + 2];
						if ((gold += amount) < 0)
							gold = 0;
					} else {
						adjustInventory(this.scriptTable[this.scriptPos + 1], this.scriptTable[this.scriptPos + 2]);
					}
					length = 3;
					break;

				case 25: {
					// Operands [flag, value]: flag 13 gives bit 5 and byte (13 - 5) >> 3 = 1, so
					// mask 32 in flagBits[1].
					short flag = this.scriptTable[this.scriptPos + 1];
					short value = this.scriptTable[this.scriptPos + 2];
					int bit = flag & 7;
					int byteIndex = flag - bit >> 3;
					int mask = 1 << bit;
					if (value == 0)
						flagBits[byteIndex] &= ~mask;
					else
						flagBits[byteIndex] |= mask;
					length = 3;
					break;
				}

				case 26:
					// Rearms the trigger: mode 0 makes it wait for the hero again, and since
					// scriptPos is 0 the script runs from the start.
					this.mode = 0;
					this.scriptPos = 0;
					inAction = false;
					advance = false;
					break;

				case 27: {
					// Operands [id, level]: rebuilds the actor at the new level on its own stat
					// row, then learns every skill in the row's (level, skill) pairs at or below
					// that level.
					Unit actor;
					if ((actor = (Unit) findById(this.scriptTable[this.scriptPos + 1])) != null) {
						actor.initStats(actor.stats[28], this.scriptTable[this.scriptPos + 2]);
						short level = this.scriptTable[this.scriptPos + 2];
						short[] row = unitStatTable[actor.stats[28]];
						for (int k = 28; k < row.length && k + 1 < row.length; k += 2) {
							if (row[k] <= level)
								actor.learnSkill(row[k + 1]);
						}
					}
					length = 3;
					break;
				}

				case 28: {
					// Operands [id, id2]: the second id is looked up and kept even when the first
					// actor is not found.
					Unit actor = (Unit) findById(this.scriptTable[this.scriptPos + 1]);
					secondEnemy = (Unit) findById(this.scriptTable[this.scriptPos + 2]);
					if (actor != null)
						actor.select();
					length = 3;
					break;
				}

				default:
					break;
				}
				// Recorded before the wait check so that an unfinished opcode 1 sees itself as the
				// previous opcode and keeps its timer.
				this.scriptOpcode = this.scriptTable[this.scriptPos];
				if (advance) {
					this.scriptPos += length;
					continue;
				}
				running = false;
			}
			break;
		}

		case 42:
			// awardItem sets dir 24; the item stays until the message dialog closes.
			if (this.dir == 24 && !GameCanvas.dialogOpen)
				setAlive(false);
			break;

		case 43:
			// One-shot units go away when their animation ends.
			if (animDone)
				setAlive(false);
			break;

		default:
			break;
		}
		this.idleTimer++;
		this.tickTimer--;
		if (this.pendingCommand != -1)
			runCommand(this.pendingCommand);
	}

	private void initStats(int statType, int level) {
		System.arraycopy(unitStatTable[statType], 0, this.stats, 0, 28);
		this.stats[28] = (short) statType;
		// Only the first 28 shorts come from the table. The type goes in stats[28] so that
		// skillForLevel and opcode 27 can find the row again, and the level is capped at 99.
		this.stats[0] = (short) Math.min(level, 99);
		// keepCurrent is false on this path, so every block's current value is filled to its new
		// max.
		recalcStats(false, true);
	}

	// Layout: party size, map, map variant, gold, then 26 bytes per party member.
	public static void save(String recordName, int slot) {
		int count = unitCounts[0];
		saveBuffer[0] = (byte) count;
		saveBuffer[1] = (byte) GameCanvas.campaignIndex;
		saveBuffer[2] = (byte) GameCanvas.levelIndex;
		Util.writeInt(saveBuffer, 3, gold);
		for (int n = 0; n < count; n++) {
			Unit unit = units[0][n];
			int offset = n * 26 + 7;
			saveBuffer[offset++] = (byte) unit.type;
			Util.writeInt(saveBuffer, offset, unit.posX);
			offset += 4;
			Util.writeInt(saveBuffer, offset, unit.posY);
			offset += 4;
			for (int k = 0; k < 5; k++)
				if (k == 1) {
					Util.writeInt(saveBuffer, offset, unit.stats[k]);
					offset += 4;
				} else {
					saveBuffer[offset++] = (byte) unit.stats[k];
				}

			for (int k = 0; k < 8; k++) {
				saveBuffer[offset++] = (byte) unit.stats[k + 29];
			}

		}

		InputState.accessRecord(recordName, true, 2, saveBuffer, 0, saveBuffer.length);
		InputState.accessRecord(recordName, true, 3, inventory, 0, inventory.length);
		InputState.accessRecord(recordName, true, 4, flagBits, 0, flagBits.length);
	}

	/**
	 * Phase 1 reads only the flags and the buffer and reports whether record 2 had data. Other
	 * phases rebuild the party from the buffer already read. With an entry, the first member
	 * spawns at entry[1..4]; in campaign 0 loading stops right after that member, so it keeps its
	 * reset stats.
	 */
	public static boolean load(String recordName, int slot, int phase, short[] entry) {
		if (phase == 1) {
			InputState.accessRecord(recordName, false, 4, flagBits, 0, flagBits.length);
			return InputState.accessRecord(recordName, false, 2, saveBuffer, 0, saveBuffer.length) > 0;
		}
		if (saveBuffer[0] == 0)
			saveBuffer[0] = 1;
		int offset = 7;
		for (int n = 0; n < saveBuffer[0]; n++) {
			Unit unit;
			if (entry != null && n == 0)
				unit = (Unit) spawn(entry[1], entry[2], entry[3], entry[4]);
			else
				unit = (Unit) spawn(saveBuffer[offset], -1,
						Util.readInt(saveBuffer, offset + 1),
						Util.readInt(saveBuffer, offset + 5));
			unit.settle();
			if (entry != null && GameCanvas.campaignIndex == 0)
				return true;
			int pos = offset + 9;
			for (int k = 0; k < 5; k++)
				if (k == 1) {
					unit.stats[k] = (short) Util.readInt(saveBuffer, pos);
					pos += 4;
				} else {
					// Masking with 0xff reads the single bytes as 0 to 255, matching how save
					// truncated them.
					unit.stats[k] = (short) (saveBuffer[pos++] & 0xff);
				}

			for (int k = 0; k < 8; k++) {
				unit.stats[k + 29] = (short) (saveBuffer[pos++] & 0xff);
			}

			unit.recalcStats(false, true);
			// Only members after the first join side 0 here.
			if (n != 0)
				unit.joinSide(0);
			offset += 26;
		}

		gold = Util.readInt(saveBuffer, 3);
		InputState.accessRecord(recordName, false, 3, inventory, 0, inventory.length);
		return true;
	}

	/**
	 * For block n (bases 8, 13, 18, 23), sums entry n of each equipped item's statTable row into
	 * block + 4, then recomputes the max and refills the current value. Item 1 in a slot adds 2 to
	 * block 18, the attack stat computeDamage reads.
	 */
	public final void recalcStats(boolean restore, boolean recompute) {
		int base = 8;
		for (int n = 0; n < 4; n++) {
			int bonus = 0;
			for (int slot = 2; slot <= 4; slot++) {
				short item;
				if ((item = this.stats[slot]) > 0)
					bonus += statTable[item * 9 + n];
			}

			this.stats[base + 4] = (short) bonus;
			updateStatMax(base, false);
			base += 5;
		}

	}

	private void updateStatMax(int index, boolean keepCurrent) {
		if (GameCanvas.isInvalid0())
			return;
		// max = bonus + base + level * growth / 8, so level 5 with base 80 and growth 160 gives 80
		// + 100 = 180 plus the bonus.
		this.stats[index + 1] = (short) (this.stats[index + 4] + this.stats[index + 2] + (this.stats[0] * this.stats[index + 3] >> 3));
		setStat(index, this.stats[index + (keepCurrent ? 0 : 1)]);
	}

	/**
	 * Indices 8 and up are capped at their block max, and any value below 0 becomes 0; lower
	 * indices have no upper cap. endBattle passes 0xffffff to fill a block to its max.
	 */
	public final int setStat(int index, int modifiedValue) {
		if (index >= 8 && modifiedValue > this.stats[index + 1])
			modifiedValue = this.stats[index + 1];
		else if (modifiedValue < 0) {
			modifiedValue = 0;
		}
		this.stats[index] = (short) modifiedValue;
		return modifiedValue;
	}

	/**
	 * A negative amount damages; the result never goes below 0, which pickTargets treats as a
	 * knockout.
	 */
	public final int addStat(int index, int modifiedValue) {
		return setStat(index, this.stats[index] + modifiedValue);
	}

	public final int getStat(int index) {
		return this.stats[index];
	}

	/**
	 * Returns the statTable offset of the item in that slot, 0 for an empty slot.
	 */
	public final int equipment(int index) {
		return this.stats[index] * 9;
	}

	/**
	 * Gains at most one level per call. Level 1 with 5 exp plus 10 reaches 15 >= 10, leaving level
	 * 2 with 5 exp. Returns the new level, 0 without a level-up, or -1 at level 30, where leftover
	 * exp is zeroed.
	 */
	public final int addExp(int experiencePoints) {
		int level = this.stats[0];
		if (level == expTable.length - 1)
			return -1;
		int modifiedValue = experiencePoints + this.stats[1];
		if (modifiedValue >= expTable[level]) {
			modifiedValue -= expTable[level];
			level++;
			if (level == expTable.length - 1)
				modifiedValue = 0;
			this.stats[0] = (short) level;
			for (int index = 8; index < 28; index += 5) {
				updateStatMax(index, false);
			}
		} else {
			level = 0;
		}
		this.stats[1] = (short) modifiedValue;
		return level;
	}

	public final void learnSkill(int skillId) {
		// stats[29] is the number of learned skills, so each new skill goes into the next free
		// slot from index 30.
		this.stats[30 + this.stats[29]] = (short) skillId;
		this.stats[29]++;
	}

	/**
	 * Adds to the item count, keeping it between 0 and 99: 98 plus 5 stores 99, and 3 minus 5
	 * stores 0. Returns the stored count.
	 */
	public static int adjustInventory(int index, int amount) {
		int value = amount + inventory[index];
		if (value <= 0)
			value = 0;
		else if (value > 99)
			value = 99;
		inventory[index] = (byte) value;
		return value;
	}

	private void joinSide(int side) {
		Unit[] members = units[side];
		int n;
		// Takes the first empty slot. When all three are taken the unit is neither added nor
		// activated.
		for (n = 0; n < members.length; n++)
			if (members[n] == null) {
				members[n] = this;
				unitCounts[side] = n + 1;
				break;
			}

		if (n == members.length)
			return;
		activate();
		// Slot 0 of the party is always the hero; later members are hidden and inactive on the map
		// until a battle shows them.
		if (side == 0) {
			Stage.followed = hero = members[0];
			if (this != hero) {
				visible = false;
				active = false;
			}
			takeLead();
		}
	}

	/**
	 * Removes each member from the map and frees its slot, stopping at the first empty slot.
	 */
	private static void clearSide(int side) {
		Unit[] members = units[side];
		for (int n = 0; n < members.length
				&& members[n] != null; n++) {
			members[n].setAlive(false);
			members[n] = null;
		}

		unitCounts[side] = 0;
	}

	public final int getKind() {
		return this.kind;
	}

	private void select() {
		// Does nothing when GameCanvas.isInvalid0() is true; otherwise it records the unit and
		// starts the transition with sound 1.
		if (GameCanvas.isInvalid0())
			return;
		selectedUnit = this;
		GameCanvas.startTransition();
		GameCanvas.playSound(1, -1);
	}

	public final void enterBattle() {
		Unit portal = null;
		// Looks for a type 38 entity whose offset between waypoints[0] and posX is 2 (an offset
		// tryInteract ignores) and whose area contains this unit. Without one, or when the warp
		// finds no paired portal, the hero is reactivated and this unit removed.
		for (Entity entity = head; entity != null; entity = entity.nextEntity) {
			if (entity.type == 38
					&& entity.waypoints[0] - entity.posX == 2
					&& Util.contains(entity.area, this.posX, this.posY)) {
				portal = (Unit) entity;
				break;
			}
		}

		if (portal != null) {
			savedHeroX = hero.posX;
			savedHeroY = hero.posY;
			battlePortal = portal;
			Unit arrival = warpTo(portal.pairedPortal());
			if (arrival != null) {
				Stage.scrollTo(arrival.posX, arrival.posY);
				Stage.setBattleMode(true);
				clearSide(1);
				joinSide(1);
				if (secondEnemy != null)
					secondEnemy.joinSide(1);
				// Types 22 to 29 fight alone or with secondEnemy. Others add 0 or 1 random copies,
				// plus one more when the party has several members; joinSide drops any beyond
				// three.
				if (type != 22 && type != 23 && type != 24 && type != 25
						&& type != 26 && type != 27 && type != 28 && type != 29) {
					int extra = randomBelow(2);
					if (unitCounts[0] > 1)
						extra++;
					for (int n = 0; n < extra; n++)
						((Unit) spawn(type, -1, 0, 0)).joinSide(1);
				}

				// Each side spreads over the lowest quarter of the screen. On a 320-high screen
				// with two party members, the gap is 320 / 12 = 26, so party y runs 266, 292, 318.
				// Enemies go on the left, the party mirrored on the right, and each later member
				// is 20 closer to the edge.
				int playerGap = InputState.screenHeight / (4 * (unitCounts[0] + 1));
				int enemyGap = InputState.screenHeight / (4 * (unitCounts[1] + 1));
				int playerY = InputState.screenHeight - InputState.screenHeight / 4 + playerGap;
				int enemyY = InputState.screenHeight - InputState.screenHeight / 4 + enemyGap;
				int offsetX = InputState.screenWidth / 6 + 20;
				for (int n = 0; n < 3; n++) {
					placeForBattle(units[1][n], units[0][0],
							Stage.viewX + offsetX,
							Stage.viewY + enemyY);
					placeForBattle(units[0][n], units[1][0],
							Stage.viewX + InputState.screenWidth - offsetX,
							Stage.viewY + playerY);
					offsetX -= 20;
					playerY += playerGap;
					enemyY += enemyGap;
				}

				GameCanvas.setBattle(true, 0);
				return;
			}
		}
		hero.active = true;
		setAlive(false);
	}

	/**
	 * Decrements the hit countdown on each call. Returns true once it reaches 0 and the unit is in
	 * mode 2 or out of HP; from 25, that takes at least 25 calls.
	 */
	public final boolean isTurnOver() {
		if (--this.scriptPos <= 0) {
			if (this.mode != 2) {
				if (this.stats[8] > 0)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * When entry +6 of the selected row is -2, every living unit on the chosen side is hit and
	 * followTarget ends on the last one. Otherwise followTarget, which must already be set, takes
	 * the hit. Reaction 5 follows a knockout, 9 a defended hit and 4 any other hit.
	 */
	private void pickTargets() {
		this.scriptPos = 0;
		// selectedIndex is an offset into statTable; the effect spawns only for a positive entry
		// +2 and a non-negative entry +3.
		boolean withEffect = GameCanvas.selectedIndex > 0
				&& statTable[GameCanvas.selectedIndex + 2] > 0
				&& statTable[GameCanvas.selectedIndex + 3] >= 0;
		if (statTable[GameCanvas.selectedIndex + 6] == -2) {
			int side = GameCanvas.targetsEnemies ? 1 : 0;
			for (int n = 0; n < unitCounts[side]; n++) {
				Unit unit = units[side][n];
				if (unit.stats[8] > 0) {
					// scriptPos 25 acts as a countdown that isTurnOver decrements each frame.
					// hpDelta holds the damage so it can be shown.
					unit.scriptPos = 25;
					unit.hpDelta = computeDamage(this, unit);
					unit.scriptOpcode = 0;
					int reaction;
					if (unit.addStat(8, unit.hpDelta) <= 0)
						reaction = 5;
					else
						reaction = unit.defending ? 9 : 4;
					unit.runCommand(reaction);
					this.followTarget = unit;
					if (withEffect)
						unit.spawnEffect(
								statTable[GameCanvas.selectedIndex + 2],
								statTable[GameCanvas.selectedIndex + 3],
								false);
				}
			}

		} else {
			this.followTarget.scriptPos = 25;
			this.followTarget.hpDelta = computeDamage(
					this, this.followTarget);
			this.followTarget.scriptOpcode = 0;
			int reaction;
			if (this.followTarget.addStat(8,
					this.followTarget.hpDelta) <= 0)
				reaction = 5;
			else
				reaction = this.followTarget.defending ? 9 : 4;
			this.followTarget.runCommand(reaction);
			if (withEffect)
				this.followTarget.spawnEffect(
						statTable[GameCanvas.selectedIndex + 2],
						statTable[GameCanvas.selectedIndex + 3],
						false);
		}
	}

	/**
	 * Damage = attackerLevel * atk / targetLevel + atk * atk / target stat 23, with atk taken from
	 * attacker stat 18. The target's level and stat 23 must be nonzero. The result is negated so
	 * that addStat lowers HP, and the attacker's hpDelta is then added to it.
	 */
	private static int computeDamage(Unit attacker, Unit defender) {
		// Example: attacker level 2 with attack 20 against level 2 with stat 23 of 10 gives 20 +
		// 40 = 60, halved to 30 for a non-fresh attacker. The spread is 30 >> 2 = 7, so the result
		// is 27 to 33, and half that if the defender is defending.
		int damage = attacker.stats[0]
				* attacker.stats[18]
				/ defender.stats[0]
				+ attacker.stats[18]
				* attacker.stats[18]
				/ defender.stats[23];
		if (!attacker.isFresh)
			damage >>= 1;
		if (damage <= 0)
			damage = 1;
		else {
			int spread;
			if ((spread = damage >> 2) > 0)
				damage += randomBelow(spread) - (spread >> 1);
			if (defender.defending)
				damage >>= 1;
		}
		return -(damage <= 0 ? 1 : damage)
				+ attacker.hpDelta;
	}

	/**
	 * Horizontal movement wins when both steps are set.
	 */
	private void captureMoveStyle() {
		if (stepX != 0)
			this.moveStyle = 1;
		else if (stepY != 0)
			this.moveStyle = 2;
		else
			this.moveStyle = 0;
	}

	private void stopMoving() {
		// Walking directions are 4 above their standing ones, so subtracting 4 stands the unit in
		// its facing; a still unit is left as is.
		if (stepX != 0 || stepY != 0) {
			setDirection(this.dir - 4, 15);
			this.idleTimer = 0;
		}
	}

	private void face(Unit other) {
		stopMoving();
		int base = this.dir & ~3;
		int dx = other.posX - this.posX;
		int dy = other.posY - this.posY;
		int facing;
		// Within 10 horizontally the unit faces vertically, 2 for below and 3 for above; otherwise
		// it faces 1 for right or 0 for left. dx 5 and dy -30 give base + 3.
		if (dx < 10 && dx > -10)
			facing = base + (dy > 0 ? 2 : 3);
		else
			facing = base + (dx > 0 ? 1 : 0);
		setDirection(facing, 15);
	}

	public final void faceEachOther(Unit other) {
		face(other);
		other.face(this);
	}

	private void tryInteract() {
		int offset;
		// An offset of 0 works on touch, 1 needs the key code 32772 pressed, and any other offset
		// does nothing here.
		if ((offset = this.waypoints[0] - this.posX) != 0
				&& (offset != 1 || !InputState.wasPressed(32772)))
			return;
		int mapNumber = this.waypoints[1] - this.posY;
		int paired = pairedPortal();
		// waypoints[1] - posY, when between 1 and levelCount, selects the map to load (1-based). The
		// portal id is kept until placeParty places the hero.
		if (mapNumber > 0 && mapNumber <= GameCanvas.levelCount) {
			Stage.requestExit(mapNumber - 1);
			pendingPortal = paired;
		} else {
			warpTo(paired);
		}
	}

	/**
	 * Moves the hero onto the type 38 entity found for the id. The camera is limited to that
	 * portal's area when the offset between its waypoints[2] and posX is positive; otherwise
	 * setCameraBounds falls back to the entity found for 0.
	 */
	private static Unit warpTo(int portalId) {
		Unit unit;
		if ((unit = (Unit) findByType(38, portalId)) != null) {
			hero.moveTo(unit.posX, unit.posY, true);
			if (unit.waypoints[2] - unit.posX > 0)
				setCameraBounds(unit);
			else
				setCameraBounds(null);
		} else {
			setCameraBounds(null);
		}
		return unit;
	}

	/**
	 * Pairs directions 0 with 1, 2 with 3 and so on: dir 4 gives 5 and dir 5 gives 4.
	 */
	private int pairedPortal() {
		if ((this.dir & 1) == 0)
			return this.dir + 1;
		else
			return this.dir - 1;
	}

	/**
	 * After a map loads, either places the party at the portal they came through, or rebuilds it
	 * from the save: entry mode -2 restores the saved spot, and any other mode starts at the
	 * campaign's entry point and saves at once. In both cases it then creates the target marker.
	 */
	public static void placeParty() {
		if (pendingPortal >= 0) {
			for (int n = 0; n < unitCounts[0]; n++)
				units[0][n].settle();

			warpTo(pendingPortal);
			pendingPortal = -1;
		} else {
			setCameraBounds(null);
			if (GameCanvas.entryMode == -2) {
				load("zy1", 2, 2, null);
			} else {
				load("zy1", 2, 2, GameCanvas.entryPoints[GameCanvas.campaignIndex]);
				save("zy1", 2);
			}
		}
		targetMarker = (Unit) spawn(31, -1, 0, 0);
		targetMarker.activate();
		targetMarker.visible = false;
	}

	/**
	 * While a portal trip is pending, the party and inventory survive the map change; otherwise
	 * both are cleared. Enemies are always cleared.
	 */
	public static void clearSelection() {
		target = null;
		if (pendingPortal == -1) {
			hero = null;
			clearSide(0);
			for (int n = 0; n < inventory.length; n++)
				inventory[n] = 0;

		}
		clearSide(1);
	}

	private static void setCameraBounds(Entity portal) {
		if (portal == null)
			portal = findByType(38, 0);
		if (portal != null) {
			// Aligns the portal's area with 15 first, then hands it to Stage as the camera limits.
			Util.alignRect(portal.area, 15, true);
			Stage.setBounds(portal.area[0],
					portal.area[1],
					portal.area[2],
					portal.area[3],
					0);
		} else {
			Stage.clearBounds();
		}
	}

	private static void placeForBattle(
			Unit unit,
			Unit facing,
			int x,
			int y) {
		// Empty slots are skipped, so fewer than three units on a side need no special case.
		if (unit == null)
			return;
		unit.moveTo(x, y, true);
		if (facing != null)
			unit.face(facing);
		unit.active = true;
		unit.visible = true;
		unit.defending = false;
		unit.runCommand(0);
	}

	public static void endBattle(boolean won) {
		// Non-lead members are hidden again. Stats 8 and 13 are filled to their max by setStat's
		// cap, and command 6 puts each member into the row reset used.
		GameCanvas.setBattle(false, 0);
		secondEnemy = null;
		clearSide(1);
		for (int n = 0; n < unitCounts[0]; n++) {
			Unit unit = units[0][n];
			if (n > 0) {
				unit.active = false;
				unit.visible = false;
			}
			unit.setStat(8,
					0xffffff);
			unit.setStat(13,
					0xffffff);
			unit.runCommand(6);
		}

		warpTo(battlePortal.dir);
		hero.moveTo(savedHeroX, savedHeroY, true);
		Stage.setBattleMode(false);
		Stage.scrollTo(savedHeroX, savedHeroY);
		GameCanvas.stopSound();
	}

	/**
	 * Returns true for an empty side too.
	 */
	public static boolean allDead(int side) {
		Unit[] members = units[side];
		for (int k = 0; k < unitCounts[side]
				&& members[k] != null; k++) {
			Unit unit = members[k];
			if (unit.stats[8] > 0)
				return false;
		}

		return true;
	}

	public static Unit getUnit(int faction, int index) {
		return units[faction][index];
	}

	/**
	 * Steps with wrap-around until it reaches a unit with HP above 0; with includeDead it returns
	 * after the first step. With 3 units, index 2 and step 1 give 0.
	 */
	public static int nextUnit(int side, int index, int step, boolean includeDead) {
		if (step == 0)
			return index;
		do {
			index = Util.wrap(index + step,
					unitCounts[side]);
			if (includeDead)
				return index;
		} while (units[side][index].stats[8] <= 0);
		return index;
	}

	public static Unit randomUnit(int side, boolean includeDead) {
		// Starting from randomBelow(count) - 1 and stepping by 1 picks a start from 0 to count -
		// 1, then skips to the next living party member.
		return units[0][nextUnit(
				0, randomBelow(unitCounts[0]) - 1,
				1, false)];
	}

	public static int findFirstAlive(int side, boolean includeDead) {
		Unit[] members = units[side];
		// Also returns 0 when nobody is alive, so a caller cannot tell that case from slot 0.
		for (int n = 0; n < unitCounts[side]
				&& members[n] != null; n++)
			if (members[n].stats[8] > 0)
				return n;

		return 0;
	}

	public static int unitAtPointer(int side,
			boolean includeDead) {
		Unit[] members = units[side];
		// Returns -1 when no living unit is under the pointer.
		for (int n = 0; n < unitCounts[side]
				&& members[n] != null; n++)
			if (members[n].stats[8] > 0
					&& members[n].isUnderPointer())
				return n;

		return -1;
	}

	public static void clearDefending(int side) {
		for (int n = 0; n < unitCounts[0]; n++)
			units[0][n].defending = false;

	}

	/**
	 * Clears each unit's hit display fields on that side before the next round of hits.
	 */
	public static void resetDamage(int side) {
		for (int n = 0; n < unitCounts[side]; n++) {
			units[side][n].hpDelta = 0;
			units[side][n].scriptOpcode = 0;
		}

	}

	public static void offsetPlayers(int side, int x, int y) {
		// Shifts every party member by 2048 fixed-point units on x.
		for (int n = 0; n < unitCounts[0]; n++) {
			Entity sprite = units[0][n];
			sprite.setFixedPosition(
					sprite.fixedX + 2048,
					sprite.fixedY, false);
		}

	}

	public static void cheerAlivePlayers(int factionId, int someFlag) {
		// Command 7 runs only for party members with HP above 0.
		for (int n = 0; n < unitCounts[0]; n++)
			if (units[0][n].stats[8] > 0)
				units[0][n].runCommand(7);

	}

	// Sums experience and gold of the defeated enemies and rolls up to three drops.
	public static void computeRewards() {
		armyCount = 0;
		armyCounts[0] = 0;
		armyCounts[1] = 0;
		Unit[] enemies = units[1];
		for (int n = 0; n < unitCounts[1]; n++) {
			short armyType = enemies[n].stats[1];
			short level = enemies[n].stats[0];
			if (armyType < 0)
				continue;
			short[] row = armyTable[armyType];
			armyCounts[0] += row[0] * level;
			armyCounts[1] += row[1] * level;
			// The roll covers 32 values per level: level 2 gives 32 to 63.
			int roll = randomBelow(32) + (level - 1 << 5);
			for (int k = row.length - 3; k > 1; k -= 3) {
				if (row[k] <= roll
						&& roll <= row[k + 2]) {
					// Pairs start at index 2, and end is where a new pair goes; slot -1 marks that
					// an existing pair was counted.
					int end = (armyCount << 1) + 2;
					int slot;
					for (slot = 2; slot < end; slot += 2) {
						if (armyCounts[slot] == row[k + 1]) {
							armyCounts[slot + 1]++;
							slot = -1;
							break;
						}
					}
					if (slot > 0) {
						armyCounts[end] = row[k + 1];
						armyCounts[end + 1] = 1;
						// Stops at three distinct items, leaving any remaining enemies unrolled.
						if (++armyCount >= 3)
							return;
					}
				} else if ((roll & ~0x1f) > (row[k + 2] & ~0x1f)) {
					roll -= 32;
					k += 3;
				}
			}
		}

	}

	/**
	 * Returns the skill paired with the level key in the unit's stat row, or -1; only row 0 has
	 * such pairs.
	 */
	public final int skillForLevel(int key) {
		short[] row = unitStatTable[this.stats[28]];
		for (int k = 28; k < row.length; k += 2)
			if (row[k] == key)
				return row[k + 1];

		return -1;
	}

	public static void setQuest(int quest, boolean notify) {
		// Kept in byte 63, so the quest is saved with the flags in record 4 and cleared by
		// clearFlags.
		flagBits[63] = (byte) quest;
		if (notify)
			GameCanvas.showQuestUpdate(quest);
	}

	public static int getQuest() {
		return flagBits[63];
	}

	public static void awardItem(Unit item) {
		int index = item.dir - 2;
		// The same byte that reset checks for type 42, so the item does not come back when its map
		// is reloaded.
		flagBits[index + 16] = (byte) 1;
		byte reward;
		if ((reward = itemTypes[index]) < 0) {
			// A negative entry gives gold: -4 gives 400.
			int amount = -reward * 100;
			gold += amount;
			GameCanvas.showMessage("获得:" + amount + "两");
		} else {
			adjustInventory(reward, 1);
			GameCanvas.showMessage("获得:" + GameCanvas.itemName(reward * 9));
		}
		// dir 24 makes the item remove itself in update once the message dialog is closed.
		item.setDirection(24, 0);
	}

	public static void clearFlags() {
		for (int n = 0; n < flagBits.length; n++)
			flagBits[n] = 0;

	}

	/**
	 * Reads the bit set by opcode 25. Bytes 16 and above are also used one flag per byte by
	 * awardItem, and byte 63 holds the current quest.
	 */
	private static boolean testFlag(int flag) {
		int bit = 1 << (flag & 7);
		// flag & -8 clears the low three bits, so flag 13 reads byte 1 with mask 1 << 5.
		int byteIndex = (flag & -8) >> 3;
		return (flagBits[byteIndex] & bit) != 0;
	}
}
