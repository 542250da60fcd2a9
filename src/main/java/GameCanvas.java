/*
 * Runs the screens of a MIDP game and, before them, a timed splash phase. The constructor that
 * takes a MIDlet decrypts and checks an embedded blob and keeps its logo image. startSplash then
 * starts a thread whose run() repaints for a fixed number of 64 ms frames, raises licenseState and
 * hands control to the MIDlet. getResource only returns streams once licenseState is raised, so
 * reset() and the text, sprite, sound and level loaders depend on the splash having ended. After
 * reset(), updateScreen(graphics) is called once per frame: it dispatches on screenState,
 * changeState moves between screens, and static fields carry menu, dialog, battle and wipe state
 * from one frame to the next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * All game-screen state lives in static fields, so the per-frame helpers share it without passing
 * objects around. The instance fields serve only the splash thread, the RC4 stream and the SHA-1
 * digest used to unpack the logo blob. Runnable is implemented for the splash thread that
 * startSplash creates.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Two texts for the menu pages 8 and 9; layoutMenuItems shows helpTexts[page - 8].
     */
    private static String[] helpTexts;
    /**
     * Key action rows handed to InputState.setKeyMap. One row at a time is installed as
     * InputState.activeKeys: row 0 for screens 12, 13, 15, 18 and 19, row 1 for state 4, row 2 for
     * states 8, 9, 10 and 14, row 3 for state 7, and row 4 while a conversation is open.
     */
    private static short[][] keyActions;
    /**
     * Number of image slots from the cfg header; the images array has this length and
     * loadLevelStep walks one step per slot.
     */
    static int imageCount;
    static Image[] images;
    static int[] imageFlags;
    /**
     * Number of sprite records in the cfg header; loadSprites reads exactly this many records from
     * /res/a, in order.
     */
    private static int spriteDefCount;
    static Sprite[] sprites;
    static String[] texts;
    /**
     * Scratch buffer reused by loadStrings for every string in /res/t, so each string there must
     * be 512 chars or fewer.
     */
    private static char[] charBuffer;
    static int levelCount;
    /**
     * Level being loaded or played. It is -1 until a level file has been read, and state 5 passes
     * it to loadLevelStep as the level to load.
     */
    static int levelIndex;
    /**
     * Highest level stored by changeState(11); kept as one byte in saveBuffer and written to the
     * "zy1" record store.
     */
    private static int maxLevel;
    /**
     * Shared entity. States 0 to 2 use it for the intro animation; state 2 then drops it, and
     * changeState(4) creates a new one that supplies uiSprite and draws the cursor and page arrows
     * in menus and battles.
     */
    private static Entity mainEntity;
    /**
     * Sprite of the UI entity. Frames, boxes, bars and icons for every menu, dialog and status bar
     * are drawn from it.
     */
    private static Sprite uiSprite;
    private static Sprite iconNormal;
    private static Sprite iconAlt;
    static Sprite iconHelp;
    private static Image splashImage;
    /**
     * Record buffer for maxLevel; only byte 0 is written.
     */
    private static byte[] saveBuffer;
    /**
     * Six-int rectangles shared by the drawing helpers. Entries 0 to 3 are x, y, width and height,
     * as the fillRect calls show. The sprite calls read or fill entries 4 and 5 too, so callers
     * set all six before each use.
     */
    private static int[] rectBuf;
    private static int[] rectA;
    private static int[] rectB;
    private static Font[] fonts;
    /**
     * Scrolling text box shared by conversations and help screens; each user sets its bounds and
     * contents before drawing it.
     */
    private static Dialog messageBox;
    /**
     * List widget shared by every menu page; layoutMenuItems rebuilds it whenever refreshFlag is
     * set.
     */
    private static Menu menu;
    /**
     * Set by changeState for the text screens so that drawHelpScreen lays out its text only on the
     * first frame.
     */
    private static boolean introPending;
    /**
     * Rectangle (x, y, width, height) filled by drawMenu's layoutTable[3] box. It clips the
     * scrolling description line.
     */
    private static int[] clipRect;
    /**
     * Text of the list entry under the cursor. descriptionWidth is its pixel width in
     * InputState.font, and drawMenu scrolls the text when it is wider than clipRect.
     */
    private static String description;
    private static int descriptionWidth;
    /**
     * True while the modal option or message box is shown. Menus and battle phases then leave
     * input to drawDialog for that frame.
     */
    static boolean dialogOpen;
    /**
     * Dialog title, or null for an untitled box; a title adds one line to the box height.
     */
    private static String dialogTitle;
    private static String[] dialogLines;
    /**
     * True for option rows 1 and 2. Their rows are left-aligned, and rows coded 1 or 3 carry a
     * party-member selector.
     */
    private static boolean dialogItemized;
    /**
     * Action code of each dialog row, copied from menuItems. drawDialog stores the confirmed row's
     * code in lastChoice.
     */
    private static byte[] dialogTypes;
    /**
     * Record offset (item id times 9) that the open option box acts on.
     */
    private static int shopItem;
    private static int dialogLineCount;
    /**
     * Dialog frame rectangle. startDetail also uses it as the full-screen conversation frame, with
     * entry 5 holding the bottom panel height.
     */
    private static int[] dialogRect;
    /**
     * Highlighted dialog row, or -1 for a message box that can only be closed.
     */
    private static int dialogSelected;
    /**
     * Index of the party member picked in the dialog's selector row; equip (code 1) and use (code
     * 3) act on this unit.
     */
    private static int shopCursor;
    private static int lastChoice;//记录菜单选中的选项
    /**
     * Conversation state. detailIndex picks a row of Unit.scriptsTable, detailStep indexes its
     * current three-entry step, and detailFlip chooses the side the portrait is drawn on.
     */
    private static boolean detailOpen;
    private static int detailIndex;
    private static int detailStep;
    private static boolean detailFlip;
    /**
     * True during a battle; state 7 then runs the battle phases and draws the party status strip.
     */
    static boolean inBattle;
    /**
     * Unit index during the experience rewards, then an armyCounts index during the loot rewards.
     */
    private static int rewardIndex;
    /**
     * Battle phase read by state 7. Phases 0 to 4 run the party's turn, 5 and 6 an enemy's turn, 7
     * the rewards and 8 a closing animation.
     */
    private static int battleState;
    /**
     * Record offset of the chosen skill or item. Phases 7 and 8 reuse it as a frame counter.
     */
    static int selectedIndex;
    /**
     * Side being targeted: true means side 1, false side 0.
     */
    static boolean targetsEnemies;
    /**
     * Target unit index in phases 2 to 4. In phase 7 it instead counts the reward stages 0 to 3.
     */
    private static int partnerIndex;
    /**
     * Unit at partnerIndex on the targeted side; phase 3 makes it the hero's followTarget.
     */
    private static Unit partnerHero;
    /**
     * Row of entryPoints being played. When it reaches entryPoints.length the final text is shown,
     * and state 14 will not continue.
     */
    static int campaignIndex;
    /**
     * Last argument of selectMenuAction; a fresh start rewrites it to -1.
     */
    static int entryMode;
    /**
     * One row per campaign entry; selectMenuAction takes column 0 as the first level index.
     */
    static final short[][] entryPoints;
    /**
     * Sound switch checked by playSound. Toggling it from the pause menu does not start or stop
     * playback by itself.
     */
    private static boolean soundOn;
    /**
     * One player slot per clip. A slot is built from soundData the first time that clip is played
     * after another one.
     */
    private static Player[] players;
    /**
     * Raw clip bytes read by loadSounds; players are built from them only when needed.
     */
    private static byte[][] soundData;
    /**
     * Index of the clip last started by playSound, or -1 before any.
     */
    private static int currentSound;
    /**
     * Current screen, dispatched by updateScreen and set only at the end of changeState.
     */
    static int screenState;
    /**
     * Frame counter, incremented at the top of updateScreen. changeState sets it to 0 for states
     * 4, 9, 10 and 14, and to -1 for state 5 so loading begins at step 0.
     */
    private static int screenTick;
    /**
     * Screen to return to from states 9 and 10. changeState records it before screenState is
     * overwritten.
     */
    private static int pendingState;
    /**
     * Page shown by drawMenu (0 to 10). During an enemy turn, battle phases 5 and 6 use it to hold
     * the acting enemy's index.
     */
    private static int menuPage;
    /**
     * refreshFlag makes the next drawMenu rebuild the list. redrawFlag then decides whether the
     * cursor goes back to 0 (true) or keeps its place (false).
     */
    private static boolean refreshFlag;
    private static boolean redrawFlag;
    /**
     * Party member shown on the status page and acting in battle phases 0 to 4.
     */
    private static int heroIndex;
    /**
     * Cursor for hand-drawn menus and its bound; stepMenuCursor keeps menuCursor within 0 and
     * menuMax.
     */
    private static int menuCursor;
    private static int menuMax;
    /**
     * Pairs of a device key code and an action code; reset binds each pair by its row index.
     */
    private static int[][] keyMap;
    /**
     * Byte length of each clip in /res/snd, in file order.
     */
    private static int[] soundSizes;
    /**
     * Rows of sprite frame ids passed to the sprite box, frame and bar calls. Each screen picks
     * its own row, for example row 13 for the loading bar and row 12 for the battle status bars.
     */
    static final int[][] layoutTable;
    /**
     * Page titles for drawMenu, indexed by page number.
     */
    private static String[] menuLabels;
    /**
     * Option box definitions made of (text index, action code) pairs; showOptions(type) uses the
     * row numbered type.
     */
    private static short[][] menuItems;
    /**
     * Row 0 gives the prefix for each of the first four stat values in itemStats.
     */
    private static String[][] prefixes;
    /**
     * Wipe position in pixels. It is -1 when no wipe runs, and it grows from 0 to twice the screen
     * width during a wipe.
     */
    static int transitionPos;
    /**
     * Pixels added to transitionPos each frame; set by startTransition.
     */
    private static int transitionStep;
    /**
     * Twenty strings that loadLogo builds from the first 80 bytes of the unpacked blob; paint then
     * passes each through decodeString, one per paint. The isInvalid checks hash entries 6 to 8.
     */
    private static String[] hashedStrings;
    /**
     * Encrypted blob. loadLogo replaces it with its decrypted form and then clears the reference.
     */
    private static byte[] packedData;
    /**
     * Count of hashedStrings entries already decoded by paint.
     */
    private int paintCount = 0;
    /**
     * Length of a splash frame and total splash time in milliseconds; with 64 and 2048, run()
     * counts 32 shown frames.
     */
    private int frameMillis;
    private long runLimit;
    /**
     * Splash time counted in whole frames, not wall-clock time. After the splash it stays at
     * runLimit, and the isInvalid checks subtract it.
     */
    private static long elapsedMillis;
    /**
     * MIDlet that owns the display; finishSplash and currentScreen use it.
     */
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * First byte that unpack requires of a blob.
     */
    private byte versionByte = 2;
    /**
     * RC4 permutation and its two indices. They persist between rc4Crypt calls, so successive
     * calls continue one keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, processed bit count and pending byte count. hashBlock and hashWords
     * only exist between hashReset and hashFinish.
     */
    private int hashH0;
    private int hashH1;
    private int hashH2;
    private int hashH3;
    private int hashH4;
    private long hashCount;
    private int hashPending;
    private byte[] hashBlock;
    private int[] hashWords;
    /**
     * 0 during the splash; markLicensed raises it. getResource, licensedTime and currentScreen
     * return real values only when it is at least 1.
     */
    private static int licenseState;
    /**
     * Stored comparison values; the isInvalid methods compare checkValue6, checkValue7 and
     * checkValue8.
     */
    private static int checkValue0 = 163930757;
    private static long checkValue1 = -1814324598;
    private static int checkValue2 = 19526;
    private static long checkValue3 = 466737406;
    private static int checkValue4 = -1620181059;
    private static long checkValue5 = -1312988850;
    private static int checkValue6 = -1867857405;
    private static long checkValue7 = 466154551;
    private static int checkValue8 = 456141970;
    private static long checkValue9 = 318171201;
    private static int checkValue10 = -1597112596;
    private static long checkValue11 = 1249314696;
    private static int checkValue12 = 19526;
    private static long checkValue13 = -1477866064;
    private static int checkValue14 = -1340881207;
    private static long checkValue15 = 1319798952;
    private static int checkValue16 = 1760009450;
    private static long checkValue17 = 2080603819;
    private static int checkValue18 = -106482985;
    private static long checkValue19 = -118880052;

    static {
        // Twenty slots for the strings that loadLogo fills, and a blob of 1083 bytes whose values
        // are assigned at the end of this block.
        hashedStrings = new String[20];
        packedData = new byte[1083];
        // Starting at 0 means getResource returns null until the splash thread has finished.
        licenseState = 0;
        // Entry 0 is shown by menu page 8 and entry 1 by page 9.
        helpTexts = new String[]{"移动: 数字2/4/6/8键和方向键\n确定: 数字5键和确定键\n呼出菜单: 左软键\n切换角色显示：右软键",
                "游戏名称\n三国之周郎赤壁\n游戏版本\nV1.0.0\n\n服务提供商\n示例公司\n客服电话\n 000-00000000 \n客服EMAIL\n service@mail.example"};
        // Row lengths are 12, 18, 24, 6 and 18, all multiples of six. InputState interprets the
        // values once a row becomes activeKeys.
        keyActions = new short[][]{{514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390},
                {12850, -65, -23, -35, 0, 16386, 12850, 35, -23, 65, 0, 16387, 12850, -35, -23, 35, 0, 16388},
                {0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0,
                16390}, {514, 0, -30, 30, 0, 16389}, {4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}};
        // The 512-char limit applies to every string in /res/t.
        charBuffer = new char[512];
        // -1 marks that no level has been loaded yet.
        levelIndex = -1;
        saveBuffer = new byte[4];
        // Shared rectangles of six ints; clipRect needs only four, since graphics.setClip takes x,
        // y, width and height.
        rectBuf = new int[6];
        rectA = new int[6];
        rectB = new int[6];
        clipRect = new int[4];
        // The dialog has room for 8 rows; menuItems rows give at most five and showReward at most
        // three.
        dialogLines = new String[8];
        dialogTypes = new byte[8];
        dialogRect = new int[6];
        // Column 0 holds the first level of each campaign row: 0, 13, 14 and 9.
        entryPoints = new short[][]{{0, 0, 1, 75, 1560}, {13, 0, 3, 710, 385}, {14, 0, 0, 700, 350}, {9, 0, 0, 1250, 570}};
        // 50, 56, 52, 54 and 53 are the MIDP Canvas KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and
        // KEY_NUM5 codes, the number keys named in helpTexts[0].
        keyMap = new int[][]{{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};
        // loadSounds reads soundSizes[i] for each clip, so /res/snd may hold at most two clips.
        soundSizes = new int[]{18447, 6814};
        layoutTable = new int[][]{{5, 7, 6, 8, 10, 9, 37, 38, 11}, {18, 20, 24, 16, 21, 22, 19, 23, 11, 17}, {29, 31, 30},
                {26, 28, 27}, {13, 15, 14}, {-1, -1, -1, -1, -1, -1, 0, 1, 4}, {2, -1, 3}, {47, 43, 45, 41},
                {34, 33, 32, 25}, {48, 54, 51, 50, 55, 53, 49, 52, 11, 17}, {56, 62, 59, 58, 63, 61, 57, 60, 64},
                {68, 74, 71, 70, 75, 73, 69, 72, 76}, {77, 79, 78, 80, 81}, {93, 95, 94, 96}};
        // Titles for pages 0 to 9: status, items, quests, system, buy, sell, skills, use, help and
        // about.
        menuLabels = new String[]{"状态", "物品", "任务", "系统", "购入",
                "卖出", "技能", "使用", "帮助", "关于"};
        // Row 0 offers unequip (code 2). Rows 1 to 4 offer equip (1), use (3), buy (4) and sell
        // (5). Each of these rows ends with the pair (34, 0), which closes the box with no action.
        // Row 5 offers codes 6 to 9 for a battle turn, then the same (34, 0) pair.
        menuItems = new short[][]{{92, 2, 34, 0}, {93, 1, 34, 0}, {94, 3, 34, 0}, {95, 4, 34, 0}, {96, 5, 34, 0},
                {102, 6, 103, 7, 104, 8, 105, 9, 34, 0}};
        // Row 1 holds the labels weapon, armour and mount.
        prefixes = new String[][]{{"[ ", "] ", "{ ", "} "}, {"武器", "盔甲", "坐骑"}};
        // -1 means no wipe is running.
        transitionPos = -1;
        // Byte 0 equals versionByte, as unpack requires; the remaining bytes only have meaning
        // after unpack decrypts them.
        packedData[0] = (byte) 2;
        packedData[1] = (byte) 22;
        packedData[2] = (byte) -57;
        packedData[3] = (byte) 41;
        packedData[4] = (byte) -77;
        packedData[5] = (byte) 66;
        packedData[6] = (byte) 93;
        packedData[7] = (byte) 8;
        packedData[8] = (byte) 68;
        packedData[9] = (byte) 59;
        packedData[10] = (byte) 74;
        packedData[11] = (byte) 68;
        packedData[12] = (byte) -120;
        packedData[13] = (byte) -116;
        packedData[14] = (byte) 55;
        packedData[15] = (byte) 8;
        packedData[16] = (byte) -44;
        packedData[17] = (byte) -127;
        packedData[18] = (byte) -17;
        packedData[19] = (byte) 63;
        packedData[20] = (byte) -35;
        packedData[21] = (byte) -22;
        packedData[22] = (byte) 77;
        packedData[23] = (byte) 90;
        packedData[24] = (byte) -94;
        packedData[25] = (byte) -58;
        packedData[26] = (byte) 8;
        packedData[27] = (byte) -80;
        packedData[28] = (byte) 22;
        packedData[29] = (byte) 118;
        packedData[30] = (byte) -9;
        packedData[31] = (byte) 14;
        packedData[32] = (byte) 50;
        packedData[33] = (byte) 20;
        packedData[34] = (byte) -121;
        packedData[35] = (byte) 126;
        packedData[36] = (byte) 121;
        packedData[37] = (byte) -20;
        packedData[38] = (byte) -42;
        packedData[39] = (byte) 62;
        packedData[40] = (byte) 39;
        packedData[41] = (byte) -87;
        packedData[42] = (byte) 113;
        packedData[43] = (byte) 41;
        packedData[44] = (byte) 38;
        packedData[45] = (byte) -105;
        packedData[46] = (byte) 115;
        packedData[47] = (byte) 14;
        packedData[48] = (byte) -111;
        packedData[49] = (byte) 103;
        packedData[50] = (byte) 20;
        packedData[51] = (byte) 91;
        packedData[52] = (byte) -80;
        packedData[53] = (byte) 37;
        packedData[54] = (byte) 108;
        packedData[55] = (byte) -117;
        packedData[56] = (byte) 84;
        packedData[57] = (byte) -31;
        packedData[58] = (byte) -12;
        packedData[59] = (byte) 22;
        packedData[60] = (byte) -120;
        packedData[61] = (byte) 126;
        packedData[62] = (byte) 26;
        packedData[63] = (byte) 3;
        packedData[64] = (byte) 59;
        packedData[65] = (byte) 78;
        packedData[66] = (byte) 107;
        packedData[67] = (byte) 110;
        packedData[68] = (byte) 62;
        packedData[69] = (byte) -124;
        packedData[70] = (byte) 2;
        packedData[71] = (byte) 47;
        packedData[72] = (byte) -94;
        packedData[73] = (byte) -87;
        packedData[74] = (byte) -65;
        packedData[75] = (byte) -113;
        packedData[76] = (byte) -26;
        packedData[77] = (byte) 1;
        packedData[78] = (byte) 83;
        packedData[79] = (byte) 5;
        packedData[80] = (byte) -57;
        packedData[81] = (byte) 84;
        packedData[82] = (byte) 126;
        packedData[83] = (byte) 15;
        packedData[84] = (byte) -111;
        packedData[85] = (byte) -55;
        packedData[86] = (byte) -70;
        packedData[87] = (byte) 36;
        packedData[88] = (byte) -108;
        packedData[89] = (byte) 76;
        packedData[90] = (byte) 14;
        packedData[91] = (byte) 21;
        packedData[92] = (byte) 52;
        packedData[93] = (byte) -23;
        packedData[94] = (byte) 34;
        packedData[95] = (byte) -43;
        packedData[96] = (byte) -74;
        packedData[97] = (byte) 14;
        packedData[98] = (byte) 108;
        packedData[99] = (byte) 46;
        packedData[100] = (byte) -106;
        packedData[101] = (byte) 69;
        packedData[102] = (byte) -23;
        packedData[103] = (byte) 99;
        packedData[104] = (byte) 104;
        packedData[105] = (byte) 17;
        packedData[106] = (byte) 81;
        packedData[107] = (byte) -96;
        packedData[108] = (byte) -6;
        packedData[109] = (byte) -83;
        packedData[110] = (byte) -37;
        packedData[111] = (byte) -39;
        packedData[112] = (byte) 70;
        packedData[113] = (byte) 122;
        packedData[114] = (byte) -121;
        packedData[115] = (byte) 77;
        packedData[116] = (byte) -11;
        packedData[117] = (byte) 6;
        packedData[118] = (byte) 9;
        packedData[119] = (byte) 13;
        packedData[120] = (byte) -27;
        packedData[121] = (byte) 118;
        packedData[122] = (byte) 82;
        packedData[123] = (byte) 92;
        packedData[124] = (byte) -70;
        packedData[125] = (byte) -86;
        packedData[126] = (byte) 8;
        packedData[127] = (byte) 47;
        packedData[128] = (byte) -80;
        packedData[129] = (byte) -68;
        packedData[130] = (byte) 120;
        packedData[131] = (byte) 78;
        packedData[132] = (byte) 86;
        packedData[133] = (byte) -88;
        packedData[134] = (byte) 3;
        packedData[135] = (byte) 2;
        packedData[136] = (byte) 21;
        packedData[137] = (byte) 41;
        packedData[138] = (byte) -99;
        packedData[139] = (byte) -31;
        packedData[140] = (byte) 62;
        packedData[141] = (byte) -126;
        packedData[142] = (byte) -30;
        packedData[143] = (byte) -71;
        packedData[144] = (byte) 21;
        packedData[145] = (byte) -113;
        packedData[146] = (byte) 117;
        packedData[147] = (byte) -44;
        packedData[148] = (byte) -99;
        packedData[149] = (byte) -28;
        packedData[150] = (byte) -28;
        packedData[151] = (byte) 79;
        packedData[152] = (byte) -31;
        packedData[153] = (byte) -43;
        packedData[154] = (byte) 34;
        packedData[155] = (byte) 46;
        packedData[156] = (byte) -96;
        packedData[157] = (byte) 97;
        packedData[158] = (byte) 97;
        packedData[159] = (byte) -11;
        packedData[160] = (byte) -35;
        packedData[161] = (byte) 52;
        packedData[162] = (byte) -89;
        packedData[163] = (byte) -63;
        packedData[164] = (byte) 81;
        packedData[165] = (byte) 33;
        packedData[166] = (byte) -38;
        packedData[167] = (byte) -71;
        packedData[168] = (byte) -41;
        packedData[169] = (byte) -96;
        packedData[170] = (byte) 45;
        packedData[171] = (byte) 22;
        packedData[172] = (byte) 118;
        packedData[173] = (byte) -39;
        packedData[174] = (byte) -4;
        packedData[175] = (byte) 32;
        packedData[176] = (byte) 65;
        packedData[177] = (byte) -92;
        packedData[178] = (byte) -67;
        packedData[179] = (byte) 14;
        packedData[180] = (byte) 83;
        packedData[181] = (byte) -117;
        packedData[182] = (byte) -101;
        packedData[183] = (byte) -55;
        packedData[184] = (byte) 116;
        packedData[185] = (byte) 35;
        packedData[186] = (byte) 21;
        packedData[187] = (byte) 6;
        packedData[188] = (byte) 71;
        packedData[189] = (byte) 92;
        packedData[190] = (byte) -107;
        packedData[191] = (byte) -4;
        packedData[192] = (byte) 78;
        packedData[193] = (byte) 80;
        packedData[194] = (byte) -126;
        packedData[195] = (byte) 65;
        packedData[196] = (byte) -8;
        packedData[197] = (byte) -48;
        packedData[198] = (byte) -99;
        packedData[199] = (byte) 108;
        packedData[200] = (byte) 120;
        packedData[201] = (byte) -6;
        packedData[202] = (byte) 23;
        packedData[203] = (byte) -78;
        packedData[204] = (byte) 5;
        packedData[205] = (byte) 38;
        packedData[206] = (byte) -109;
        packedData[207] = (byte) -100;
        packedData[208] = (byte) -8;
        packedData[209] = (byte) -52;
        packedData[210] = (byte) 24;
        packedData[211] = (byte) -73;
        packedData[212] = (byte) 31;
        packedData[213] = (byte) -50;
        packedData[214] = (byte) 21;
        packedData[215] = (byte) -93;
        packedData[216] = (byte) -15;
        packedData[217] = (byte) -78;
        packedData[218] = (byte) -5;
        packedData[219] = (byte) -30;
        packedData[220] = (byte) -62;
        packedData[221] = (byte) 84;
        packedData[222] = (byte) -41;
        packedData[223] = (byte) 64;
        packedData[224] = (byte) -113;
        packedData[225] = (byte) 70;
        packedData[226] = (byte) -58;
        packedData[227] = (byte) 81;
        packedData[228] = (byte) 117;
        packedData[229] = (byte) 118;
        packedData[230] = (byte) -87;
        packedData[231] = (byte) -52;
        packedData[232] = (byte) 111;
        packedData[233] = (byte) 2;
        packedData[234] = (byte) 122;
        packedData[235] = (byte) -8;
        packedData[236] = (byte) 42;
        packedData[237] = (byte) 74;
        packedData[238] = (byte) 14;
        packedData[239] = (byte) 68;
        packedData[240] = (byte) -98;
        packedData[241] = (byte) -22;
        packedData[242] = (byte) 111;
        packedData[243] = (byte) 39;
        packedData[244] = (byte) -97;
        packedData[245] = (byte) -111;
        packedData[246] = (byte) -88;
        packedData[247] = (byte) -66;
        packedData[248] = (byte) 31;
        packedData[249] = (byte) -57;
        packedData[250] = (byte) -29;
        packedData[251] = (byte) 29;
        packedData[252] = (byte) 25;
        packedData[253] = (byte) 122;
        packedData[254] = (byte) 105;
        packedData[255] = (byte) 48;
        packedData[256] = (byte) -85;
        packedData[257] = (byte) 112;
        packedData[258] = (byte) -6;
        packedData[259] = (byte) 101;
        packedData[260] = (byte) -25;
        packedData[261] = (byte) 124;
        packedData[262] = (byte) 10;
        packedData[263] = (byte) -55;
        packedData[264] = (byte) 125;
        packedData[265] = (byte) -33;
        packedData[266] = (byte) 16;
        packedData[267] = (byte) 3;
        packedData[268] = (byte) -73;
        packedData[269] = (byte) -38;
        packedData[270] = (byte) -6;
        packedData[271] = (byte) -28;
        packedData[272] = (byte) 84;
        packedData[273] = (byte) -86;
        packedData[274] = (byte) -87;
        packedData[275] = (byte) 64;
        packedData[276] = (byte) 96;
        packedData[277] = (byte) -24;
        packedData[278] = (byte) 42;
        packedData[279] = (byte) 39;
        packedData[280] = (byte) -94;
        packedData[281] = (byte) -96;
        packedData[282] = (byte) 80;
        packedData[283] = (byte) -96;
        packedData[284] = (byte) 110;
        packedData[285] = (byte) 19;
        packedData[286] = (byte) -123;
        packedData[287] = (byte) -37;
        packedData[288] = (byte) 23;
        packedData[289] = (byte) 108;
        packedData[290] = (byte) -28;
        packedData[291] = (byte) 66;
        packedData[292] = (byte) -38;
        packedData[293] = (byte) -64;
        packedData[294] = (byte) 96;
        packedData[295] = (byte) -45;
        packedData[296] = (byte) -65;
        packedData[297] = (byte) -93;
        packedData[298] = (byte) 51;
        packedData[299] = (byte) 122;
        packedData[300] = (byte) 41;
        packedData[301] = (byte) -15;
        packedData[302] = (byte) 25;
        packedData[303] = (byte) 48;
        packedData[304] = (byte) 28;
        packedData[305] = (byte) 97;
        packedData[306] = (byte) 47;
        packedData[307] = (byte) -63;
        packedData[308] = (byte) 40;
        packedData[309] = (byte) -78;
        packedData[310] = (byte) -119;
        packedData[311] = (byte) -32;
        packedData[312] = (byte) -72;
        packedData[313] = (byte) 79;
        packedData[314] = (byte) -101;
        packedData[315] = (byte) -116;
        packedData[316] = (byte) 89;
        packedData[317] = (byte) -80;
        packedData[318] = (byte) 118;
        packedData[319] = (byte) 82;
        packedData[320] = (byte) 63;
        packedData[321] = (byte) -63;
        packedData[322] = (byte) 22;
        packedData[323] = (byte) -28;
        packedData[324] = (byte) 22;
        packedData[325] = (byte) 15;
        packedData[326] = (byte) 65;
        packedData[327] = (byte) -21;
        packedData[328] = (byte) -83;
        packedData[329] = (byte) 31;
        packedData[330] = (byte) -123;
        packedData[331] = (byte) -122;
        packedData[332] = (byte) 101;
        packedData[333] = (byte) 0;
        packedData[334] = (byte) -79;
        packedData[335] = (byte) 57;
        packedData[336] = (byte) -12;
        packedData[337] = (byte) -97;
        packedData[338] = (byte) -5;
        packedData[339] = (byte) 92;
        packedData[340] = (byte) 50;
        packedData[341] = (byte) 102;
        packedData[342] = (byte) -58;
        packedData[343] = (byte) -73;
        packedData[344] = (byte) -86;
        packedData[345] = (byte) 116;
        packedData[346] = (byte) 64;
        packedData[347] = (byte) 87;
        packedData[348] = (byte) 22;
        packedData[349] = (byte) 127;
        packedData[350] = (byte) 112;
        packedData[351] = (byte) 17;
        packedData[352] = (byte) 92;
        packedData[353] = (byte) -46;
        packedData[354] = (byte) 92;
        packedData[355] = (byte) 5;
        packedData[356] = (byte) -66;
        packedData[357] = (byte) -120;
        packedData[358] = (byte) -60;
        packedData[359] = (byte) -125;
        packedData[360] = (byte) 107;
        packedData[361] = (byte) 48;
        packedData[362] = (byte) 55;
        packedData[363] = (byte) 80;
        packedData[364] = (byte) 85;
        packedData[365] = (byte) 9;
        packedData[366] = (byte) 93;
        packedData[367] = (byte) -118;
        packedData[368] = (byte) -125;
        packedData[369] = (byte) -10;
        packedData[370] = (byte) 90;
        packedData[371] = (byte) -115;
        packedData[372] = (byte) 49;
        packedData[373] = (byte) 19;
        packedData[374] = (byte) 111;
        packedData[375] = (byte) 111;
        packedData[376] = (byte) -7;
        packedData[377] = (byte) 48;
        packedData[378] = (byte) 114;
        packedData[379] = (byte) -18;
        packedData[380] = (byte) -16;
        packedData[381] = (byte) 125;
        packedData[382] = (byte) -29;
        packedData[383] = (byte) -15;
        packedData[384] = (byte) 117;
        packedData[385] = (byte) 82;
        packedData[386] = (byte) 93;
        packedData[387] = (byte) -78;
        packedData[388] = (byte) 32;
        packedData[389] = (byte) 11;
        packedData[390] = (byte) -51;
        packedData[391] = (byte) -96;
        packedData[392] = (byte) -98;
        packedData[393] = (byte) -82;
        packedData[394] = (byte) -94;
        packedData[395] = (byte) -34;
        packedData[396] = (byte) -38;
        packedData[397] = (byte) 75;
        packedData[398] = (byte) 73;
        packedData[399] = (byte) -83;
        packedData[400] = (byte) 103;
        packedData[401] = (byte) -21;
        packedData[402] = (byte) 110;
        packedData[403] = (byte) -17;
        packedData[404] = (byte) 34;
        packedData[405] = (byte) -31;
        packedData[406] = (byte) -41;
        packedData[407] = (byte) -70;
        packedData[408] = (byte) -32;
        packedData[409] = (byte) -121;
        packedData[410] = (byte) 94;
        packedData[411] = (byte) 102;
        packedData[412] = (byte) 83;
        packedData[413] = (byte) 0;
        packedData[414] = (byte) 115;
        packedData[415] = (byte) -50;
        packedData[416] = (byte) 64;
        packedData[417] = (byte) -32;
        packedData[418] = (byte) 49;
        packedData[419] = (byte) -63;
        packedData[420] = (byte) 112;
        packedData[421] = (byte) -122;
        packedData[422] = (byte) -89;
        packedData[423] = (byte) 95;
        packedData[424] = (byte) -5;
        packedData[425] = (byte) 10;
        packedData[426] = (byte) 46;
        packedData[427] = (byte) -66;
        packedData[428] = (byte) -64;
        packedData[429] = (byte) 87;
        packedData[430] = (byte) -29;
        packedData[431] = (byte) -43;
        packedData[432] = (byte) -2;
        packedData[433] = (byte) -39;
        packedData[434] = (byte) -103;
        packedData[435] = (byte) 61;
        packedData[436] = (byte) 25;
        packedData[437] = (byte) 33;
        packedData[438] = (byte) 107;
        packedData[439] = (byte) 114;
        packedData[440] = (byte) 58;
        packedData[441] = (byte) -95;
        packedData[442] = (byte) 84;
        packedData[443] = (byte) -14;
        packedData[444] = (byte) 13;
        packedData[445] = (byte) 123;
        packedData[446] = (byte) 114;
        packedData[447] = (byte) -85;
        packedData[448] = (byte) -13;
        packedData[449] = (byte) -96;
        packedData[450] = (byte) -121;
        packedData[451] = (byte) -88;
        packedData[452] = (byte) 10;
        packedData[453] = (byte) 115;
        packedData[454] = (byte) 112;
        packedData[455] = (byte) 51;
        packedData[456] = (byte) -111;
        packedData[457] = (byte) -16;
        packedData[458] = (byte) 0;
        packedData[459] = (byte) 56;
        packedData[460] = (byte) 65;
        packedData[461] = (byte) 30;
        packedData[462] = (byte) 123;
        packedData[463] = (byte) -32;
        packedData[464] = (byte) 50;
        packedData[465] = (byte) 87;
        packedData[466] = (byte) 29;
        packedData[467] = (byte) 5;
        packedData[468] = (byte) -97;
        packedData[469] = (byte) 111;
        packedData[470] = (byte) 34;
        packedData[471] = (byte) 105;
        packedData[472] = (byte) 6;
        packedData[473] = (byte) 75;
        packedData[474] = (byte) 7;
        packedData[475] = (byte) 38;
        packedData[476] = (byte) -5;
        packedData[477] = (byte) -22;
        packedData[478] = (byte) 125;
        packedData[479] = (byte) -95;
        packedData[480] = (byte) 79;
        packedData[481] = (byte) 90;
        packedData[482] = (byte) 31;
        packedData[483] = (byte) -27;
        packedData[484] = (byte) -9;
        packedData[485] = (byte) -95;
        packedData[486] = (byte) -87;
        packedData[487] = (byte) -49;
        packedData[488] = (byte) -67;
        packedData[489] = (byte) 37;
        packedData[490] = (byte) -118;
        packedData[491] = (byte) -110;
        packedData[492] = (byte) 108;
        packedData[493] = (byte) -124;
        packedData[494] = (byte) 116;
        packedData[495] = (byte) -118;
        packedData[496] = (byte) 60;
        packedData[497] = (byte) -54;
        packedData[498] = (byte) 108;
        packedData[499] = (byte) 39;
        packedData[500] = (byte) -98;
        packedData[501] = (byte) 118;
        packedData[502] = (byte) -89;
        packedData[503] = (byte) -87;
        packedData[504] = (byte) -98;
        packedData[505] = (byte) -113;
        packedData[506] = (byte) 82;
        packedData[507] = (byte) -34;
        packedData[508] = (byte) -15;
        packedData[509] = (byte) -106;
        packedData[510] = (byte) 33;
        packedData[511] = (byte) -29;
        packedData[512] = (byte) -120;
        packedData[513] = (byte) 51;
        packedData[514] = (byte) 17;
        packedData[515] = (byte) 112;
        packedData[516] = (byte) 41;
        packedData[517] = (byte) 50;
        packedData[518] = (byte) -59;
        packedData[519] = (byte) -115;
        packedData[520] = (byte) -70;
        packedData[521] = (byte) -115;
        packedData[522] = (byte) -121;
        packedData[523] = (byte) -20;
        packedData[524] = (byte) -18;
        packedData[525] = (byte) -13;
        packedData[526] = (byte) 20;
        packedData[527] = (byte) 46;
        packedData[528] = (byte) 64;
        packedData[529] = (byte) 10;
        packedData[530] = (byte) -74;
        packedData[531] = (byte) 92;
        packedData[532] = (byte) -32;
        packedData[533] = (byte) 93;
        packedData[534] = (byte) 79;
        packedData[535] = (byte) -106;
        packedData[536] = (byte) 51;
        packedData[537] = (byte) -53;
        packedData[538] = (byte) -60;
        packedData[539] = (byte) -123;
        packedData[540] = (byte) 51;
        packedData[541] = (byte) 48;
        packedData[542] = (byte) -110;
        packedData[543] = (byte) 10;
        packedData[544] = (byte) 125;
        packedData[545] = (byte) -128;
        packedData[546] = (byte) -110;
        packedData[547] = (byte) -67;
        packedData[548] = (byte) -15;
        packedData[549] = (byte) -45;
        packedData[550] = (byte) -48;
        packedData[551] = (byte) 6;
        packedData[552] = (byte) -1;
        packedData[553] = (byte) -53;
        packedData[554] = (byte) -5;
        packedData[555] = (byte) 25;
        packedData[556] = (byte) -7;
        packedData[557] = (byte) -75;
        packedData[558] = (byte) -5;
        packedData[559] = (byte) -18;
        packedData[560] = (byte) -12;
        packedData[561] = (byte) -7;
        packedData[562] = (byte) 120;
        packedData[563] = (byte) -106;
        packedData[564] = (byte) 114;
        packedData[565] = (byte) -35;
        packedData[566] = (byte) -7;
        packedData[567] = (byte) 68;
        packedData[568] = (byte) -48;
        packedData[569] = (byte) -106;
        packedData[570] = (byte) -92;
        packedData[571] = (byte) -119;
        packedData[572] = (byte) 17;
        packedData[573] = (byte) 103;
        packedData[574] = (byte) -89;
        packedData[575] = (byte) -71;
        packedData[576] = (byte) -26;
        packedData[577] = (byte) 21;
        packedData[578] = (byte) -73;
        packedData[579] = (byte) 102;
        packedData[580] = (byte) 29;
        packedData[581] = (byte) 106;
        packedData[582] = (byte) -8;
        packedData[583] = (byte) 12;
        packedData[584] = (byte) -57;
        packedData[585] = (byte) -81;
        packedData[586] = (byte) 79;
        packedData[587] = (byte) -74;
        packedData[588] = (byte) -42;
        packedData[589] = (byte) -102;
        packedData[590] = (byte) -57;
        packedData[591] = (byte) 58;
        packedData[592] = (byte) 27;
        packedData[593] = (byte) -57;
        packedData[594] = (byte) 24;
        packedData[595] = (byte) 124;
        packedData[596] = (byte) 100;
        packedData[597] = (byte) 108;
        packedData[598] = (byte) 81;
        packedData[599] = (byte) -40;
        packedData[600] = (byte) 20;
        packedData[601] = (byte) -78;
        packedData[602] = (byte) -84;
        packedData[603] = (byte) -103;
        packedData[604] = (byte) -39;
        packedData[605] = (byte) -122;
        packedData[606] = (byte) 117;
        packedData[607] = (byte) 87;
        packedData[608] = (byte) 85;
        packedData[609] = (byte) 86;
        packedData[610] = (byte) -11;
        packedData[611] = (byte) 127;
        packedData[612] = (byte) 56;
        packedData[613] = (byte) 13;
        packedData[614] = (byte) 98;
        packedData[615] = (byte) -16;
        packedData[616] = (byte) 99;
        packedData[617] = (byte) 91;
        packedData[618] = (byte) -86;
        packedData[619] = (byte) -126;
        packedData[620] = (byte) -90;
        packedData[621] = (byte) 65;
        packedData[622] = (byte) 92;
        packedData[623] = (byte) -128;
        packedData[624] = (byte) -2;
        packedData[625] = (byte) -97;
        packedData[626] = (byte) 125;
        packedData[627] = (byte) -26;
        packedData[628] = (byte) -82;
        packedData[629] = (byte) 116;
        packedData[630] = (byte) -55;
        packedData[631] = (byte) 127;
        packedData[632] = (byte) 57;
        packedData[633] = (byte) 103;
        packedData[634] = (byte) 96;
        packedData[635] = (byte) 90;
        packedData[636] = (byte) -70;
        packedData[637] = (byte) 60;
        packedData[638] = (byte) -104;
        packedData[639] = (byte) 53;
        packedData[640] = (byte) 79;
        packedData[641] = (byte) -1;
        packedData[642] = (byte) 67;
        packedData[643] = (byte) -1;
        packedData[644] = (byte) 32;
        packedData[645] = (byte) 28;
        packedData[646] = (byte) 53;
        packedData[647] = (byte) -87;
        packedData[648] = (byte) 87;
        packedData[649] = (byte) -35;
        packedData[650] = (byte) 47;
        packedData[651] = (byte) -95;
        packedData[652] = (byte) 26;
        packedData[653] = (byte) 127;
        packedData[654] = (byte) -50;
        packedData[655] = (byte) 124;
        packedData[656] = (byte) 50;
        packedData[657] = (byte) -45;
        packedData[658] = (byte) 87;
        packedData[659] = (byte) 120;
        packedData[660] = (byte) 50;
        packedData[661] = (byte) -32;
        packedData[662] = (byte) -100;
        packedData[663] = (byte) -62;
        packedData[664] = (byte) 106;
        packedData[665] = (byte) 40;
        packedData[666] = (byte) -30;
        packedData[667] = (byte) 20;
        packedData[668] = (byte) -22;
        packedData[669] = (byte) -59;
        packedData[670] = (byte) 64;
        packedData[671] = (byte) 25;
        packedData[672] = (byte) -99;
        packedData[673] = (byte) -72;
        packedData[674] = (byte) 19;
        packedData[675] = (byte) 63;
        packedData[676] = (byte) 84;
        packedData[677] = (byte) -13;
        packedData[678] = (byte) 3;
        packedData[679] = (byte) -73;
        packedData[680] = (byte) 41;
        packedData[681] = (byte) -116;
        packedData[682] = (byte) -109;
        packedData[683] = (byte) 100;
        packedData[684] = (byte) 108;
        packedData[685] = (byte) 122;
        packedData[686] = (byte) -19;
        packedData[687] = (byte) 68;
        packedData[688] = (byte) 87;
        packedData[689] = (byte) 40;
        packedData[690] = (byte) 17;
        packedData[691] = (byte) -117;
        packedData[692] = (byte) -14;
        packedData[693] = (byte) 38;
        packedData[694] = (byte) -78;
        packedData[695] = (byte) 102;
        packedData[696] = (byte) 43;
        packedData[697] = (byte) 125;
        packedData[698] = (byte) -101;
        packedData[699] = (byte) 65;
        packedData[700] = (byte) 119;
        packedData[701] = (byte) 42;
        packedData[702] = (byte) -115;
        packedData[703] = (byte) 124;
        packedData[704] = (byte) 10;
        packedData[705] = (byte) -77;
        packedData[706] = (byte) -62;
        packedData[707] = (byte) 15;
        packedData[708] = (byte) -95;
        packedData[709] = (byte) -21;
        packedData[710] = (byte) 94;
        packedData[711] = (byte) 85;
        packedData[712] = (byte) 119;
        packedData[713] = (byte) -118;
        packedData[714] = (byte) 73;
        packedData[715] = (byte) 93;
        packedData[716] = (byte) -35;
        packedData[717] = (byte) 31;
        packedData[718] = (byte) -66;
        packedData[719] = (byte) -113;
        packedData[720] = (byte) 111;
        packedData[721] = (byte) -13;
        packedData[722] = (byte) 127;
        packedData[723] = (byte) 25;
        packedData[724] = (byte) 39;
        packedData[725] = (byte) 38;
        packedData[726] = (byte) 20;
        packedData[727] = (byte) -15;
        packedData[728] = (byte) 47;
        packedData[729] = (byte) -72;
        packedData[730] = (byte) -60;
        packedData[731] = (byte) 115;
        packedData[732] = (byte) 6;
        packedData[733] = (byte) 54;
        packedData[734] = (byte) 105;
        packedData[735] = (byte) 59;
        packedData[736] = (byte) -11;
        packedData[737] = (byte) 45;
        packedData[738] = (byte) 42;
        packedData[739] = (byte) -87;
        packedData[740] = (byte) 16;
        packedData[741] = (byte) -94;
        packedData[742] = (byte) -52;
        packedData[743] = (byte) -60;
        packedData[744] = (byte) -76;
        packedData[745] = (byte) 19;
        packedData[746] = (byte) -69;
        packedData[747] = (byte) -44;
        packedData[748] = (byte) 95;
        packedData[749] = (byte) -99;
        packedData[750] = (byte) 122;
        packedData[751] = (byte) 76;
        packedData[752] = (byte) -51;
        packedData[753] = (byte) -3;
        packedData[754] = (byte) 53;
        packedData[755] = (byte) 117;
        packedData[756] = (byte) -114;
        packedData[757] = (byte) -111;
        packedData[758] = (byte) 68;
        packedData[759] = (byte) 123;
        packedData[760] = (byte) -8;
        packedData[761] = (byte) -95;
        packedData[762] = (byte) 84;
        packedData[763] = (byte) 95;
        packedData[764] = (byte) 82;
        packedData[765] = (byte) -46;
        packedData[766] = (byte) 123;
        packedData[767] = (byte) -106;
        packedData[768] = (byte) -122;
        packedData[769] = (byte) -62;
        packedData[770] = (byte) -21;
        packedData[771] = (byte) -125;
        packedData[772] = (byte) 94;
        packedData[773] = (byte) 122;
        packedData[774] = (byte) -15;
        packedData[775] = (byte) -95;
        packedData[776] = (byte) 117;
        packedData[777] = (byte) -43;
        packedData[778] = (byte) -32;
        packedData[779] = (byte) 121;
        packedData[780] = (byte) 61;
        packedData[781] = (byte) -75;
        packedData[782] = (byte) 17;
        packedData[783] = (byte) 67;
        packedData[784] = (byte) -29;
        packedData[785] = (byte) 37;
        packedData[786] = (byte) -93;
        packedData[787] = (byte) -61;
        packedData[788] = (byte) -106;
        packedData[789] = (byte) 65;
        packedData[790] = (byte) -95;
        packedData[791] = (byte) 75;
        packedData[792] = (byte) 94;
        packedData[793] = (byte) 34;
        packedData[794] = (byte) 125;
        packedData[795] = (byte) 60;
        packedData[796] = (byte) 86;
        packedData[797] = (byte) -11;
        packedData[798] = (byte) -99;
        packedData[799] = (byte) -87;
        packedData[800] = (byte) 27;
        packedData[801] = (byte) 121;
        packedData[802] = (byte) -22;
        packedData[803] = (byte) -22;
        packedData[804] = (byte) -105;
        packedData[805] = (byte) 88;
        packedData[806] = (byte) -65;
        packedData[807] = (byte) 40;
        packedData[808] = (byte) 94;
        packedData[809] = (byte) -126;
        packedData[810] = (byte) 76;
        packedData[811] = (byte) 114;
        packedData[812] = (byte) 18;
        packedData[813] = (byte) 114;
        packedData[814] = (byte) -91;
        packedData[815] = (byte) 114;
        packedData[816] = (byte) 17;
        packedData[817] = (byte) -47;
        packedData[818] = (byte) 122;
        packedData[819] = (byte) -66;
        packedData[820] = (byte) 85;
        packedData[821] = (byte) -29;
        packedData[822] = (byte) -39;
        packedData[823] = (byte) -48;
        packedData[824] = (byte) 77;
        packedData[825] = (byte) 49;
        packedData[826] = (byte) 16;
        packedData[827] = (byte) 47;
        packedData[828] = (byte) -110;
        packedData[829] = (byte) 78;
        packedData[830] = (byte) 92;
        packedData[831] = (byte) 89;
        packedData[832] = (byte) -80;
        packedData[833] = (byte) 8;
        packedData[834] = (byte) 57;
        packedData[835] = (byte) -35;
        packedData[836] = (byte) -39;
        packedData[837] = (byte) -70;
        packedData[838] = (byte) 24;
        packedData[839] = (byte) 85;
        packedData[840] = (byte) 51;
        packedData[841] = (byte) 84;
        packedData[842] = (byte) -23;
        packedData[843] = (byte) 72;
        packedData[844] = (byte) -10;
        packedData[845] = (byte) 89;
        packedData[846] = (byte) 6;
        packedData[847] = (byte) -33;
        packedData[848] = (byte) -109;
        packedData[849] = (byte) -22;
        packedData[850] = (byte) 59;
        packedData[851] = (byte) 49;
        packedData[852] = (byte) -128;
        packedData[853] = (byte) -6;
        packedData[854] = (byte) -47;
        packedData[855] = (byte) 71;
        packedData[856] = (byte) 27;
        packedData[857] = (byte) -21;
        packedData[858] = (byte) -66;
        packedData[859] = (byte) 52;
        packedData[860] = (byte) 29;
        packedData[861] = (byte) 124;
        packedData[862] = (byte) 102;
        packedData[863] = (byte) -92;
        packedData[864] = (byte) -35;
        packedData[865] = (byte) 1;
        packedData[866] = (byte) -117;
        packedData[867] = (byte) 115;
        packedData[868] = (byte) 2;
        packedData[869] = (byte) -64;
        packedData[870] = (byte) -5;
        packedData[871] = (byte) -104;
        packedData[872] = (byte) 73;
        packedData[873] = (byte) 118;
        packedData[874] = (byte) -62;
        packedData[875] = (byte) 5;
        packedData[876] = (byte) -86;
        packedData[877] = (byte) 8;
        packedData[878] = (byte) -128;
        packedData[879] = (byte) -58;
        packedData[880] = (byte) -117;
        packedData[881] = (byte) 53;
        packedData[882] = (byte) 84;
        packedData[883] = (byte) -67;
        packedData[884] = (byte) -50;
        packedData[885] = (byte) -54;
        packedData[886] = (byte) -89;
        packedData[887] = (byte) 110;
        packedData[888] = (byte) -102;
        packedData[889] = (byte) -93;
        packedData[890] = (byte) -60;
        packedData[891] = (byte) 29;
        packedData[892] = (byte) -112;
        packedData[893] = (byte) 58;
        packedData[894] = (byte) -89;
        packedData[895] = (byte) -77;
        packedData[896] = (byte) -82;
        packedData[897] = (byte) 59;
        packedData[898] = (byte) -5;
        packedData[899] = (byte) -124;
        packedData[900] = (byte) -51;
        packedData[901] = (byte) 6;
        packedData[902] = (byte) -18;
        packedData[903] = (byte) -53;
        packedData[904] = (byte) -81;
        packedData[905] = (byte) 29;
        packedData[906] = (byte) 58;
        packedData[907] = (byte) -77;
        packedData[908] = (byte) -4;
        packedData[909] = (byte) -115;
        packedData[910] = (byte) -48;
        packedData[911] = (byte) -69;
        packedData[912] = (byte) 31;
        packedData[913] = (byte) 60;
        packedData[914] = (byte) -2;
        packedData[915] = (byte) -124;
        packedData[916] = (byte) 126;
        packedData[917] = (byte) 108;
        packedData[918] = (byte) -79;
        packedData[919] = (byte) 24;
        packedData[920] = (byte) -30;
        packedData[921] = (byte) -21;
        packedData[922] = (byte) -36;
        packedData[923] = (byte) -36;
        packedData[924] = (byte) 37;
        packedData[925] = (byte) 64;
        packedData[926] = (byte) -11;
        packedData[927] = (byte) 57;
        packedData[928] = (byte) 83;
        packedData[929] = (byte) -64;
        packedData[930] = (byte) 62;
        packedData[931] = (byte) -121;
        packedData[932] = (byte) 69;
        packedData[933] = (byte) -36;
        packedData[934] = (byte) 98;
        packedData[935] = (byte) -71;
        packedData[936] = (byte) -24;
        packedData[937] = (byte) 68;
        packedData[938] = (byte) 118;
        packedData[939] = (byte) 51;
        packedData[940] = (byte) -32;
        packedData[941] = (byte) 127;
        packedData[942] = (byte) -28;
        packedData[943] = (byte) 94;
        packedData[944] = (byte) -122;
        packedData[945] = (byte) 8;
        packedData[946] = (byte) 96;
        packedData[947] = (byte) 111;
        packedData[948] = (byte) 34;
        packedData[949] = (byte) -88;
        packedData[950] = (byte) 119;
        packedData[951] = (byte) -80;
        packedData[952] = (byte) -75;
        packedData[953] = (byte) -25;
        packedData[954] = (byte) 16;
        packedData[955] = (byte) -13;
        packedData[956] = (byte) -90;
        packedData[957] = (byte) -50;
        packedData[958] = (byte) 89;
        packedData[959] = (byte) 65;
        packedData[960] = (byte) 94;
        packedData[961] = (byte) -31;
        packedData[962] = (byte) 39;
        packedData[963] = (byte) 59;
        packedData[964] = (byte) 122;
        packedData[965] = (byte) -1;
        packedData[966] = (byte) -71;
        packedData[967] = (byte) 27;
        packedData[968] = (byte) -93;
        packedData[969] = (byte) -12;
        packedData[970] = (byte) 69;
        packedData[971] = (byte) -123;
        packedData[972] = (byte) 6;
        packedData[973] = (byte) 80;
        packedData[974] = (byte) -126;
        packedData[975] = (byte) -45;
        packedData[976] = (byte) 113;
        packedData[977] = (byte) -97;
        packedData[978] = (byte) 56;
        packedData[979] = (byte) -20;
        packedData[980] = (byte) -31;
        packedData[981] = (byte) -31;
        packedData[982] = (byte) -123;
        packedData[983] = (byte) 5;
        packedData[984] = (byte) 119;
        packedData[985] = (byte) 43;
        packedData[986] = (byte) -26;
        packedData[987] = (byte) 91;
        packedData[988] = (byte) -54;
        packedData[989] = (byte) 0;
        packedData[990] = (byte) -65;
        packedData[991] = (byte) 15;
        packedData[992] = (byte) 20;
        packedData[993] = (byte) -19;
        packedData[994] = (byte) -79;
        packedData[995] = (byte) -5;
        packedData[996] = (byte) -15;
        packedData[997] = (byte) 2;
        packedData[998] = (byte) -62;
        packedData[999] = (byte) -25;
        packedData[1000] = (byte) 73;
        packedData[1001] = (byte) 44;
        packedData[1002] = (byte) -52;
        packedData[1003] = (byte) 31;
        packedData[1004] = (byte) 14;
        packedData[1005] = (byte) -21;
        packedData[1006] = (byte) -100;
        packedData[1007] = (byte) 7;
        packedData[1008] = (byte) -55;
        packedData[1009] = (byte) -50;
        packedData[1010] = (byte) 105;
        packedData[1011] = (byte) -32;
        packedData[1012] = (byte) 30;
        packedData[1013] = (byte) -111;
        packedData[1014] = (byte) -96;
        packedData[1015] = (byte) 76;
        packedData[1016] = (byte) 45;
        packedData[1017] = (byte) -34;
        packedData[1018] = (byte) -96;
        packedData[1019] = (byte) 123;
        packedData[1020] = (byte) -84;
        packedData[1021] = (byte) -117;
        packedData[1022] = (byte) 106;
        packedData[1023] = (byte) 116;
        packedData[1024] = (byte) -61;
        packedData[1025] = (byte) -22;
        packedData[1026] = (byte) 44;
        packedData[1027] = (byte) -16;
        packedData[1028] = (byte) -23;
        packedData[1029] = (byte) 90;
        packedData[1030] = (byte) -19;
        packedData[1031] = (byte) 120;
        packedData[1032] = (byte) -109;
        packedData[1033] = (byte) -76;
        packedData[1034] = (byte) 121;
        packedData[1035] = (byte) 45;
        packedData[1036] = (byte) 81;
        packedData[1037] = (byte) -49;
        packedData[1038] = (byte) 44;
        packedData[1039] = (byte) -34;
        packedData[1040] = (byte) 73;
        packedData[1041] = (byte) 58;
        packedData[1042] = (byte) -91;
        packedData[1043] = (byte) -128;
        packedData[1044] = (byte) -114;
        packedData[1045] = (byte) 71;
        packedData[1046] = (byte) -68;
        packedData[1047] = (byte) 12;
        packedData[1048] = (byte) 52;
        packedData[1049] = (byte) -46;
        packedData[1050] = (byte) -25;
        packedData[1051] = (byte) -45;
        packedData[1052] = (byte) 4;
        packedData[1053] = (byte) -64;
        packedData[1054] = (byte) 123;
        packedData[1055] = (byte) -98;
        packedData[1056] = (byte) 45;
        packedData[1057] = (byte) -11;
        packedData[1058] = (byte) -118;
        packedData[1059] = (byte) 88;
        packedData[1060] = (byte) -111;
        packedData[1061] = (byte) -119;
        packedData[1062] = (byte) 5;
        packedData[1063] = (byte) 62;
        packedData[1064] = (byte) 76;
        packedData[1065] = (byte) -71;
        packedData[1066] = (byte) -126;
        packedData[1067] = (byte) 7;
        packedData[1068] = (byte) 116;
        packedData[1069] = (byte) -61;
        packedData[1070] = (byte) 30;
        packedData[1071] = (byte) 82;
        packedData[1072] = (byte) -20;
        packedData[1073] = (byte) -43;
        packedData[1074] = (byte) 75;
        packedData[1075] = (byte) -50;
        packedData[1076] = (byte) -51;
        packedData[1077] = (byte) -87;
        packedData[1078] = (byte) -52;
        packedData[1079] = (byte) -18;
        packedData[1080] = (byte) -44;
        packedData[1081] = (byte) -43;
        packedData[1082] = (byte) -86;
    }

    /**
     * Leaves the splash fields at their defaults, so frameMillis and runLimit are 0 for an
     * instance made this way. reset() and updateScreen are its entry points.
     */
    public GameCanvas() {
    }

    /**
     * Builds the runtime in a fixed order: key actions, viewport, 40 entities with a Unit each,
     * number-key bindings, then the cfg, text, sprite and sound files. It has to run after the
     * splash, because every stream comes from getResource. Any exception is printed and swallowed,
     * so a failed read leaves the later tables unset.
     */
    public final void reset() {
        InputState.setKeyMap(keyActions);
        Stage.setViewport(InputState.screenWidth, InputState.screenHeight);
        // Allocates 40 entity slots and attaches a fresh Unit to each one.
        Entity.allocate(40, 10);
        for (int i = 0; i < 40; i++) {
            Entity.setUnit(i, new Unit());
        }
        // Row i of keyMap is bound as binding i; the rows are passed to InputState as they stand.
        for (int i = 0; i < keyMap.length; i++) {
            InputState.bindKey(i, keyMap[i]);
        }
        try {
            // The read order is fixed by the cfg format: sprite count, image count, level count,
            // the flag bits, then the entity, geometry and font sections.
            DataInputStream stream = new DataInputStream(getResource(getClass(), "/res/cfg"));
            // The counts are signed bytes, so each section can describe at most 127 entries. The
            // sprite and image arrays are sized here, before the sections that use them.
            sprites = new Sprite[spriteDefCount = stream.readByte()];
            images = new Image[imageCount = stream.readByte()];
            levelCount = stream.readByte();
            // There is one flag bit per image per level, imageCount*levelCount bits in all, and
            // loadLevelStep tests them.
            imageFlags = Util.readFlags(stream, imageCount * levelCount);
            Entity.load(stream);
            Util.read(stream);
            // Fonts are read while the sprites array is still empty. Their sprites are attached in
            // the loop below, after loadSprites has filled it.
            loadFonts(stream);
            stream.close();
            loadStrings();
            loadSprites();
            loadSounds();
            // Each font takes the sprite of its first id and loads that sprite's image now,
            // because text is drawn long before any level loads its images.
            for (int i = 0; i < fonts.length; i++) {
                fonts[i].setSprite(sprites[fonts[i].spriteIds[0]]);
                loadImage(fonts[i].sprite.imageIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /res/t: an unsigned 16-bit count, then for each string an unsigned 16-bit length and
     * that many 16-bit chars. For example, a count of 2 with lengths 3 and 0 gives a three-char
     * texts[0] and an empty texts[1]. texts is indexed by fixed numbers throughout this class, so
     * the file order matters.
     */
    private void loadStrings() throws Exception {
        DataInputStream stream = new DataInputStream(getResource(getClass(), "/res/t"));
        int count;
        texts = new String[count = stream.readShort() & 0xffff];
        for (int i = 0; i < count; i++) {
            int length = stream.readShort() & 0xffff;
            for (int c = 0; c < length; c++) {
                charBuffer[c] = stream.readChar();
            }
            texts[i] = new String(charBuffer, 0, length);
        }
        stream.close();
    }

    /**
     * Reads spriteDefCount sprite records back to back from /res/a. Each Sprite.load call consumes
     * its own record, so the file order defines the sprite ids used everywhere else.
     */
    private void loadSprites() throws Exception {
        DataInputStream stream = new DataInputStream(getResource(getClass(), "/res/a"));
        for (int i = 0; i < spriteDefCount; i++) {
            sprites[i] = new Sprite();
            sprites[i].load(stream);
        }
        stream.close();
    }

    /**
     * An unsigned byte gives the font count. When it is 0, no array is created and fonts keeps its
     * previous value.
     */
    private static void loadFonts(DataInputStream stream) throws Exception {
        int count;
        if ((count = stream.readByte() & 0xff) > 0) {
            fonts = new Font[count];
            for (int i = 0; i < count; i++) {
                fonts[i] = Font.load(stream, sprites);
            }
        }
    }

    /**
     * Loads /res/i<index>.png only while its slot is empty; index 7, for example, reads
     * /res/i7.png. Index 0 is never loaded by this method.
     */
    public static void loadImage(int index) {
        if (images[index] == null && index != 0) {
            images[index] = InputState.loadImage("/res/i" + index + ".png");
        }
    }

    /**
     * Drops the cached image, so the next loadImage for that index reads the file again.
     */
    public static void unloadImage(int index) {
        images[index] = null;
    }

    // Performs one loading step for a level and returns the next step (100 when done).
    private static int loadLevelStep(int level, int step) {
        try {
            // Step -1 loads a whole level in one call. The loop's update clause calls
            // loadLevelStep and then adds 1, so i runs 0, 10, 11, up to 10+imageCount. The level
            // file then returns 100, the increment makes i 101, and the loop ends.
            if (step == -1) {
                for (int i = 0; i <= 100; i = loadLevelStep(level, i), i++) {
                }
                return 100;
            }
            // Step 0 clears the unit selection and returns 9; the caller's increment turns that
            // into 10, the first image step.
            if (step == 0) {
                Unit.clearSelection();
                return 9;
            }
            // Steps 10..10+imageCount-1 each load one image, but only if its bit in imageFlags is
            // set for this level. Bits are laid out as image*levelCount+level.
            if (step >= 10 && step < 10 + imageCount) {
                // Image index is the step minus 10; for example, step 13 handles image 3.
                int image = step - 10;
                if (Util.testBit(imageFlags, image * levelCount + level)) {
                    loadImage(image);
                }
                // Returning the step unchanged lets the caller's +1 reach the next image, so state
                // 5 loads one image per frame.
                return step;
            }
            // Steps 1 to 9 do nothing and are returned unchanged.
            if (step < 10 + imageCount) {
                return step;
            }
            // After the last image, /res/l<level> is read (for example /res/l13), the level
            // becomes current, and 100 reports completion.
            DataInputStream stream = new DataInputStream(
                    getResource("".getClass(), "/res/l" + level));
            Stage.load(stream);
            stream.close();
            levelIndex = level;
            return 100;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Advances the current screen by one frame. It draws the screen, reacts to input read through
     * InputState.wasPressed and isHeld, and switches screens through changeState. It always
     * returns true.
     */
    public final boolean updateScreen(Graphics graphics) {
        screenTick++;
        switch (screenState) {
            // Spawns entity 30 at the screen centre and moves on to state 1 in the same frame.
            case 0:
                (mainEntity = Entity.spawn(30, 0, 0, 0)).moveTo(InputState.centerX, InputState.centerY, false);
                screenState = 1;
                break;
            // The entity animates on white (0xFFFFFF) until it reports animDone; direction 1 then
            // starts a second animation.
            case 1:
                InputState.fillScreen(16777215);
                mainEntity.draw(graphics, 0, 0);
                if (mainEntity.animDone) {
                    mainEntity.setDirection(1, 15);
                    mainEntity.moveTo(InputState.centerX, InputState.centerY, false);
                    screenState = 2;
                }
                break;
            case 2:
                InputState.fillScreen(16777215);
                mainEntity.draw(graphics, 0, 0);
                if (mainEntity.animDone) {
                    // After the second animation, the image is freed and the entity disabled.
                    // mainEntity becomes null so that changeState(4) later builds the UI entity
                    // from entity 32. Screen 15 comes next.
                    int image = mainEntity.sprite.imageIndex;
                    images[image] = null;
                    mainEntity.setAlive(false);
                    mainEntity = null;
                    System.gc();
                    changeState(15, 0);
                }
                break;
            // Menu of six entries (menuMax 6) over the splash image, moved with the up/down keys.
            // One label shows at a time: texts[13 + cursor], with the sound on or off text (19 or
            // 20) appended for entry 2.
            case 4: {
                stepMenuCursor(3);
                InputState.fillScreen(0);
                graphics.drawImage(splashImage, InputState.centerX, 0, 17);
                String label = texts[13 + menuCursor];
                if (menuCursor == 2) {
                    label += soundOn ? texts[19] : texts[20];
                }
                // A 25 px band at the bottom of the screen. Screens taller than 160 px draw it
                // from sprite frames; shorter screens fill a 20 px band with 0xE5D2C1.
                rectBuf[0] = 0;
                rectBuf[1] = InputState.screenHeight - 25;
                rectBuf[2] = InputState.screenWidth;
                rectBuf[3] = 25;
                rectBuf[4] = 120;
                rectBuf[5] = 0;
                if (InputState.screenHeight > 160) {
                    uiSprite.drawBox(graphics, rectBuf, layoutTable[4], 0, 17, null, rectBuf, false, true);
                } else {
                    graphics.setColor(15061697);
                    graphics.fillRect(0, rectBuf[1], InputState.screenWidth, 20);
                }
                fonts[1].draw(label, graphics, InputState.centerX, rectBuf[1] + 4, 17);
                // Entries 0 and 1 start a new game (-3) or load the save (-2). Entry 2 toggles
                // sound and starts or stops clip 0. Entries 3, 4 and 5 open states 9, 10 and 13.
                if (InputState.wasPressed(32772)) {
                    switch (menuCursor) {
                        case 0:
                            selectMenuAction(-3);
                            break;
                        case 1:
                            selectMenuAction(-2);
                            break;
                        case 2:
                            if (soundOn = !soundOn) {
                                playSound(0, -1);
                                break;
                            }
                            stopSound();
                            break;
                        case 3:
                            changeState(9, 0);
                            break;
                        case 4:
                            changeState(10, 0);
                            break;
                        case 5:
                            changeState(13, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // screenTick is -1 on entry, so the increment above makes the first call step 0, and
            // each result becomes the new tick.
            case 5:
                screenTick = loadLevelStep(levelIndex, screenTick);
                InputState.fillScreen(0);
                rectBuf[0] = 0;
                rectBuf[1] = InputState.centerY;
                rectBuf[2] = InputState.screenWidth;
                rectBuf[3] = 100;
                rectBuf[4] = 100;
                rectBuf[5] = 0;
                uiSprite.drawBox(graphics, rectBuf, layoutTable[13], 0, 17, null, rectBuf, false, true);
                // The bar width is screenWidth * tick / 100; for example, 240 * 50 / 100 gives 120
                // px.
                rectBuf[2] = rectBuf[2] * screenTick / 100;
                rectBuf[1] += 2;
                rectBuf[0]--;
                uiSprite.drawBar(graphics, layoutTable[13][3], rectBuf, true, false, true);
                // At 100 the level file is loaded, so the start unit and view are reset and play
                // begins in state 7.
                if (screenTick == 100) {
                    Unit.startIndex = -1;
                    Stage.clearView();
                    changeState(7, 0);
                }
                break;
            // Starts the level at menuCursor through intro screen 14 on 32772 or 16390, or returns
            // to state 4 on 16389. This case does not move the cursor itself.
            case 6:
                if (!InputState.wasPressed(32772) && !InputState.wasPressed(16390)) {
                    if (InputState.wasPressed(16389)) {
                        changeState(4, 0);
                    }
                    break;
                }
                levelIndex = menuCursor;
                changeState(14, 0);
                break;
            case 7:
                // While a wipe runs, input is reset every frame, so the field does not react until
                // the wipe ends.
                if (transitionPos >= 0) {
                    InputState.reset();
                }
                Stage.draw(graphics);
                // Conversation overlay: a framed panel at the bottom, a skip soft key and the
                // portrait for the current step.
                if (detailOpen) {
                    uiSprite.drawFrame(graphics, dialogRect, layoutTable[1], 36, null, rectA, -1);
                    graphics.setColor(7091719);
                    messageBox.draw(graphics);
                    InputState.resetClip(graphics);
                    drawSoftKey("跳过", graphics, rectA, 40);
                    // Each script step has three entries: flags, portrait frame and text index. A
                    // negative flag hides the portrait, and bit 0 picks iconNormal (0) or iconAlt
                    // (1). With detailFlip set the portrait is drawn unmirrored at x 0; otherwise
                    // it is mirrored at the right edge.
                    if (Unit.scriptsTable[detailIndex][detailStep] >= 0) {
                        Sprite portrait = (Unit.scriptsTable[detailIndex][detailStep] & 1) == 0 ? iconNormal : iconAlt;
                        if (detailFlip) {
                            portrait.drawSprite(graphics, Unit.scriptsTable[detailIndex][detailStep + 1], 0,
                                    dialogRect[3] - dialogRect[5], false);
                        } else {
                            portrait.drawSprite(graphics, Unit.scriptsTable[detailIndex][detailStep + 1],
                                    InputState.screenWidth, dialogRect[3] - dialogRect[5], true);
                        }
                    }
                    // Arrow sprite 85 shows while text is left to scroll or a later step exists.
                    // length - 3 is the index of the last step, for example 9 for a 12-entry
                    // script.
                    if (!messageBox.isDone() || detailStep < Unit.scriptsTable[detailIndex].length - 3) {
                        uiSprite.drawSprite(graphics, 85, InputState.centerX, InputState.screenHeight - 10, false);
                    }
                    // Once the box has shown all its text, a press moves to the next step
                    // (detailStep + 3) or closes on the last one. Until then, a press scrolls by
                    // scrollStep, which is two lines.
                    if (InputState.wasPressed(32769) || InputState.wasPressed(32772)) {
                        if (messageBox.isDone()) {
                            if (detailStep == Unit.scriptsTable[detailIndex].length - 3) {
                                closeDetail();
                            } else {
                                detailStep += 3;
                                messageBox.clear();
                                messageBox.scrollStep = messageBox.lineHeight << 1;
                                messageBox.paused = false;
                                messageBox.addLabel(texts[Unit.scriptsTable[detailIndex][detailStep + 2]]);
                                // detailFlip follows bit 0x400 of the new step's flags: a clear
                                // bit means true.
                                detailFlip = (Unit.scriptsTable[detailIndex][detailStep] & 0x400) == 0;
                            }
                        } else {
                            messageBox.scrollTo(messageBox.scrollY + messageBox.scrollStep);
                        }
                    }
                    // 16390 closes the conversation at any step.
                    if (InputState.wasPressed(16390)) {
                        closeDetail();
                    }
                }
                // Battle logic runs on top of the field drawing. hero is the party member at
                // heroIndex, and nextHero may replace it within this frame.
                if (inBattle) {
                    Unit hero = Unit.getUnit(0, heroIndex);
                    battle: switch (battleState) {
                        case 0:
                            // Phase 0 waits for 32772 or 63, then opens option row 5 titled with
                            // the text at the hero's stat 6.
                            if (!InputState.wasPressed(32772) && !InputState.wasPressed(63)) {
                                break;
                            }
                            showOptions(5, heroIndex, hero.getStat(6));
                            battleState = 1;
                            break;
                        case 1:
                            // Phase 1 acts once the option box has closed, using lastChoice. Code
                            // 0 returns to phase 0 and code 6 starts picking a target on side 1.
                            // Codes 7 and 8 open the skill list (page 6) or item list (page 7) in
                            // state 17. Code 9 sets the hero defending and passes the turn.
                            if (!dialogOpen) {
                                switch (lastChoice) {
                                    case 0:
                                        break;
                                    case 6:
                                        battleState = 2;
                                        targetsEnemies = true;
                                        partnerIndex = Unit.findFirstAlive(1, false);
                                        partnerHero = Unit.getUnit(1, partnerIndex);
                                        break battle;
                                    case 7:
                                    case 8:
                                        // changeState(17) sets menuPage to 4, so the page is
                                        // assigned after the call. Codes 7 and 8 then fall through
                                        // to battleState = 0, and state 17 sets phase 2 itself
                                        // once a pick is made.
                                        changeState(17, 0);
                                        menuPage = lastChoice == 7 ? 6 : 7;
                                        break;
                                    case 9:
                                        hero.defending = true;
                                        hero = nextHero(false);
                                        break battle;
                                    default:
                                        break battle;
                                }
                                battleState = 0;
                            }
                            break;
                        // Phase 2 moves the target with the left and right keys. pickOption starts
                        // from 0, so its result is the step passed to nextUnit. Holding the
                        // pointer on a unit of the target side selects it, and holding it on the
                        // unit already selected confirms.
                        case 2: {
                            int step = pickOption(0, -2, 2, 3);
                            int side = targetsEnemies ? 1 : 0;
                            if (step != 0) {
                                partnerIndex = Unit.nextUnit(side, partnerIndex, step, false);
                                partnerHero = Unit.getUnit(side, partnerIndex);
                            } else {
                                int touched;
                                if (InputState.isHeld(63) && (touched = Unit.unitAtPointer(side, false)) >= 0) {
                                    if (partnerIndex == touched) {
                                        battleState = 3;
                                    } else {
                                        partnerIndex = touched;
                                        partnerHero = Unit.getUnit(side, partnerIndex);
                                    }
                                }
                            }
                            // 32772 or 16389 confirm the target (phase 3); 16390 cancels back to
                            // phase 0.
                            if (!InputState.wasPressed(32772) && !InputState.wasPressed(16389)) {
                                if (InputState.wasPressed(16390)) {
                                    battleState = 0;
                                }
                                break;
                            }
                            battleState = 3;
                            break;
                        }
                        // Phase 3 starts the chosen action against partnerHero and always moves to
                        // phase 4 to wait for it to finish.
                        case 3:
                            hero.followTarget = partnerHero;
                            switch (lastChoice) {
                                case 6:
                                    // A plain attack clears selectedIndex, so the later statTable
                                    // lookups read record 0.
                                    selectedIndex = 0;
                                    hero.hpDelta = 0;
                                    hero.runCommand(3);
                                    break;
                                case 7:
                                    // A skill costs entry 7 of its record, taken from stat 13, and
                                    // entry 0 of the record becomes the displayed hp change.
                                    hero.addStat(13, -Unit.statTable[selectedIndex + 7]);
                                    hero.hpDelta = Unit.statTable[selectedIndex];
                                    hero.runCommand(2);
                                    break;
                                case 8:
                                    // An item removes one from inventory. If entry 6 is -2, it
                                    // applies to every living unit (stat 8 above 0) on the chosen
                                    // side; otherwise only to the target. Entry 0 is added to stat
                                    // 8 and entry 1 to stat 13, and both are shown as floating
                                    // numbers.
                                    Unit.adjustInventory(selectedIndex / 9, -1);
                                    hero.runCommand(1);
                                    hero.scriptPos = 25;
                                    if (Unit.statTable[selectedIndex + 6] == -2) {
                                        int side = targetsEnemies ? 1 : 0;
                                        for (int i = 0; i < Unit.unitCounts[side]; i++) {
                                            Unit unit;
                                            if ((unit = Unit.units[side][i]).getStat(8) > 0) {
                                                if (unit != hero) {
                                                    unit.runCommand(8);
                                                }
                                                unit.scriptPos = 25;
                                                unit.hpDelta = Unit.statTable[selectedIndex];
                                                unit.scriptOpcode = Unit.statTable[selectedIndex + 1];
                                                unit.addStat(8, unit.hpDelta);
                                                unit.addStat(13, unit.scriptOpcode);
                                            }
                                        }
                                        break;
                                    }
                                    if (partnerHero != hero) {
                                        partnerHero.runCommand(8);
                                    }
                                    partnerHero.scriptPos = 25;
                                    partnerHero.hpDelta = Unit.statTable[selectedIndex];
                                    partnerHero.scriptOpcode = Unit.statTable[selectedIndex + 1];
                                    partnerHero.addStat(8, partnerHero.hpDelta);
                                    partnerHero.addStat(13, partnerHero.scriptOpcode);
                                    break;
                                default:
                                    break;
                            }
                            battleState = 4;
                            break;
                        // Phase 4 draws the numbers above the affected units until the hero's turn
                        // is over. If side 1 is then wiped out the rewards start (phase 7);
                        // otherwise nextHero moves to the next party member or to the enemy turn.
                        case 4:
                            if (Unit.statTable[selectedIndex + 6] == -2) {
                                int side = targetsEnemies ? 1 : 0;
                                for (int i = 0; i < Unit.unitCounts[side]; i++) {
                                    Unit unit;
                                    if ((unit = Unit.units[side][i]).getStat(8) > 0) {
                                        drawDamage(graphics, unit, lastChoice != 8 && Unit.statTable[selectedIndex] < 0
                                                ? hero.followTarget.scriptPos : hero.scriptPos);
                                    }
                                }
                            } else {
                                drawDamage(graphics, hero.followTarget, lastChoice != 8
                                        && (Unit.statTable[selectedIndex] < 0 || selectedIndex <= 0)
                                        ? hero.followTarget.scriptPos : hero.scriptPos);
                            }
                            if (hero.isTurnOver()) {
                                if (Unit.allDead(1)) {
                                    // The reward phase reuses partnerIndex as the stage,
                                    // selectedIndex as a frame counter and rewardIndex as the unit
                                    // index, all starting at 0.
                                    battleState = 7;
                                    partnerIndex = 0;
                                    selectedIndex = 0;
                                    rewardIndex = 0;
                                    Unit.cheerAlivePlayers(0, 7);
                                    Unit.computeRewards();
                                    showReward(rewardIndex, 0);
                                    break;
                                }
                                hero = nextHero(false);
                            }
                            break;
                        // Phase 5 starts command 3 for enemy menuPage and aims it at a party
                        // member chosen by Unit.randomUnit.
                        case 5: {
                            Unit enemy = Unit.getUnit(1, menuPage);
                            enemy.runCommand(3);
                            enemy.followTarget = Unit.randomUnit(0, false);
                            battleState = 6;
                            break;
                        }
                        // Phase 6 shows the enemy's damage. When the turn is over and the party is
                        // wiped out, the battle ends and exit -2 is requested, which state 7 turns
                        // into state 12.
                        case 6: {
                            Unit enemy = Unit.getUnit(1, menuPage);
                            if (Unit.statTable[selectedIndex + 6] == -2) {
                                for (int i = 0; i < Unit.unitCounts[0]; i++) {
                                    Unit unit;
                                    if ((unit = Unit.units[0][i]).getStat(8) > 0) {
                                        drawDamage(graphics, unit, enemy.followTarget.scriptPos);
                                    }
                                }
                            } else {
                                drawDamage(graphics, enemy.followTarget, enemy.followTarget.scriptPos);
                            }
                            if (enemy.isTurnOver()) {
                                if (Unit.allDead(0)) {
                                    Unit.endBattle(true);
                                    Stage.requestExit(-2);
                                    break;
                                }
                                // For enemies 0, 1 and 2: from 1 the next index is 2, so phase 5
                                // repeats; from 2 it wraps to 0, which is not greater, so the
                                // party's turn starts again with defending flags cleared.
                                int next = Unit.nextUnit(1, menuPage, 1, false);
                                if (menuPage >= next) {
                                    battleState = 0;
                                    heroIndex = Unit.findFirstAlive(0, false);
                                    hero = Unit.getUnit(0, heroIndex);
                                    Unit.clearDefending(0);
                                } else {
                                    menuPage = next;
                                    battleState = 5;
                                }
                                Unit.resetDamage(0);
                                Unit.resetDamage(1);
                            }
                            break;
                        }
                        // Each reward stage advances after 31 frames or on 32772, and the frame
                        // counter then restarts at 0.
                        case 7: {
                            boolean advance = false;
                            if (++selectedIndex > 30 || InputState.wasPressed(32772)) {
                                advance = true;
                                selectedIndex = 0;
                            }
                            switch (partnerIndex) {
                                // Stage 0 shows each party member's experience in turn. When
                                // nextUnit no longer gives a higher index, it shows the gold (kind
                                // 1) and advance stays true, which moves to stage 1.
                                case 0:
                                    if (advance) {
                                        int next;
                                        if ((next = Unit.nextUnit(0, rewardIndex, 1, true)) > rewardIndex) {
                                            rewardIndex = next;
                                            showReward(next, 0);
                                            advance = false;
                                            break;
                                        }
                                        showReward(rewardIndex, 1);
                                    }
                                    break;
                                // Stage 1 shows the first loot pair at armyCounts[2]. With no
                                // loot, the increment here plus the one below jumps straight to
                                // stage 3.
                                case 1:
                                    if (advance) {
                                        if (Unit.armyCount > 0) {
                                            rewardIndex = 2;
                                            showReward(2, 2);
                                            break;
                                        }
                                        partnerIndex++;
                                    }
                                    break;
                                // Stage 2 steps through loot pairs two entries at a time. With
                                // armyCount 2 the pairs are at 2 and 4; rewardIndex then reaches
                                // 6, fails the < 6 test and ends the stage.
                                case 2:
                                    if (advance && (rewardIndex += 2) < (Unit.armyCount << 1) + 2) {
                                        showReward(rewardIndex, 2);
                                        advance = false;
                                    }
                                    break;
                                // Stage 3 closes the last box and ends the battle.
                                case 3:
                                    closeDialog();
                                    Unit.endBattle(true);
                                    break;
                                default:
                                    break;
                            }
                            if (advance) {
                                partnerIndex++;
                            }
                            break;
                        }
                        // Phase 8 shifts the party through offsetPlayers each frame and ends the
                        // battle once the counter passes 15.
                        case 8:
                            Unit.offsetPlayers(0, 8, 0);
                            if (++selectedIndex > 15) {
                                Unit.endBattle(true);
                            }
                            break;
                        default:
                            break;
                    }
                    // In phases 0 and 1 mainEntity marks the acting hero, and in phase 2 the
                    // target, drawn 60 px above its position.
                    if (battleState < 3) {
                        if (battleState != 0 && battleState != 1) {
                            mainEntity.moveTo(partnerHero.posX, partnerHero.posY, false);
                        } else {
                            mainEntity.moveTo(hero.posX, hero.posY, false);
                        }
                        mainEntity.draw(graphics, -Stage.viewX, -Stage.viewY - 60);
                    }
                    // A 50 px status strip split into thirds, one column per party member: an icon
                    // on screens 240 px or wider, then the name and two bars.
                    rectBuf[0] = 0;
                    rectBuf[1] = 0;
                    rectBuf[2] = InputState.screenWidth;
                    rectBuf[3] = 50;
                    rectBuf[4] = 0;
                    rectBuf[5] = 0;
                    uiSprite.drawFrame(graphics, rectBuf, layoutTable[11], 20, null, rectBuf, -1);
                    int columnWidth = rectBuf[2] / 3;
                    int columnEnd = rectBuf[0] + columnWidth;
                    for (int i = 0; i < Unit.unitCounts[0]; i++) {
                        Unit unit = Unit.units[0][i];
                        if (InputState.screenWidth >= 240) {
                            uiSprite.drawIcon(graphics, unit.getStat(7), rectBuf, 20, null);
                            rectBuf[0] += rectBuf[4];
                        }
                        fonts[2].draw(texts[unit.getStat(6)], graphics, rectBuf[0], rectBuf[1], 20);
                        int top = rectBuf[1];
                        rectBuf[1] += fonts[2].height();
                        rectBuf[4] = columnEnd - rectBuf[0];
                        rectBuf[5] = 0;
                        uiSprite.drawBox(graphics, rectBuf, layoutTable[12], 0, 20, null, rectA, false, true);
                        int barWidth = rectA[2];
                        rectA[1] += 2;
                        // Each bar is scaled to the box width: first stat 8 over stat 9, then stat
                        // 13 over stat 14. For example, 30 of 120 in a 60 px box gives 15 px.
                        rectA[2] = unit.getStat(8) * barWidth / unit.getStat(9);
                        rectA[1] += uiSprite.drawBar(graphics, layoutTable[12][3], rectA, true, false, true);
                        rectA[1] += 4;
                        rectA[2] = unit.getStat(13) * barWidth / unit.getStat(14);
                        uiSprite.drawBar(graphics, layoutTable[12][4], rectA, true, false, true);
                        rectBuf[0] = columnEnd;
                        rectBuf[4] = 0;
                        rectBuf[1] = top;
                        columnEnd += columnWidth;
                    }
                }
                if (dialogOpen) {
                    drawDialog(graphics);
                }
                // The wipe runs over the game screen: even 8 px rows slide in from the left and
                // odd rows from the right, by transitionStep each frame.
                if (transitionPos >= 0) {
                    transitionPos += transitionStep;
                    InputState.resetClip(graphics);
                    graphics.setColor(0);
                    // One row per 8 px plus one extra, so the bottom is always covered; a 320 px
                    // screen gives 41 rows.
                    int rows = (InputState.screenHeight + 8) / 8;
                    for (int i = 0; i < rows; i++) {
                        if ((i & 1) == 0) {
                            graphics.fillRect(transitionPos - InputState.screenWidth, i << 3,
                                    InputState.screenWidth + transitionStep, 8);
                        } else {
                            graphics.fillRect(InputState.screenWidth - transitionPos, i << 3,
                                    InputState.screenWidth + transitionStep, 8);
                        }
                    }
                    // The frame where the position first passes the width (within one step) calls
                    // enterBattle while the screen is fully covered. At twice the width the wipe
                    // ends and stage input returns. With width 240 the step is 15, so the battle
                    // starts on frame 16 and the wipe ends on frame 32.
                    if (transitionPos >= InputState.screenWidth) {
                        if (transitionPos < InputState.screenWidth + transitionStep) {
                            Unit.selectedUnit.enterBattle();
                        } else if (transitionPos >= InputState.screenWidth << 1) {
                            transitionPos = -1;
                            Stage.inputEnabled = true;
                        }
                    }
                }
                // A requested exit loads Stage.nextLevel when it is a valid level and shows state
                // 12 for -2. Otherwise the campaign row is finished: after the last row,
                // campaignIndex becomes entryPoints.length and state 14 shows the closing text;
                // before it, the next row starts through selectMenuAction(-1).
                if (Stage.exitPending) {
                    Stage.clearExit();
                    if (Stage.nextLevel >= 0 && Stage.nextLevel < levelCount) {
                        levelIndex = Stage.nextLevel;
                        changeState(5, 0);
                        break;
                    }
                    if (Stage.nextLevel == -2) {
                        changeState(12, 0);
                        break;
                    }
                    if (campaignIndex == entryPoints.length - 1) {
                        campaignIndex++;
                        changeState(14, 0);
                        break;
                    }
                    campaignIndex++;
                    selectMenuAction(-1);
                    break;
                }
                // Field input is handled only when no battle, dialog or unit action is running;
                // 16389 opens the pause menu.
                if (!inBattle && !dialogOpen && !Unit.inAction) {
                    if (InputState.wasPressed(16389)) {
                        changeState(8, 0);
                        break;
                    }
                    // 32772 next to a target opens the buy/sell screen for type 9, awards the item
                    // for type 42, and otherwise starts the conversation for the target's kind.
                    if (InputState.wasPressed(32772) && Unit.target != null) {
                        switch (Unit.target.type) {
                            case 9:
                                Unit.hero.faceEachOther(Unit.target);
                                changeState(16, 0);
                                break;
                            case 42:
                                Unit.awardItem(Unit.target);
                                break;
                            default:
                                Unit.hero.faceEachOther(Unit.target);
                                startDetail(Unit.target.getKind());
                                break;
                        }
                    }
                }
                break;
            // Pause menu with tab pages 0 to 3. While the option box is open, it takes all input
            // for the frame.
            case 8:
                drawMenu(graphics, menuPage, 0, 3, true);
                if (menuPage == 2) {
                    handleCursorHold(menu);
                }
                if (dialogOpen) {
                    drawDialog(graphics);
                    break;
                }
                switch (menuPage) {
                    // On pages 0 and 1, 32772 on a picked positive entry opens option row 0
                    // (unequip) on page 0. On page 1 it opens row 1 (equip) when entry 6 is at
                    // least 1 and row 2 (use) otherwise. With more than one party member, 16390
                    // cycles heroIndex and rebuilds the list with the cursor kept.
                    case 0:
                    case 1:
                        if (InputState.wasPressed(32772)) {
                            int item;
                            if ((item = menu.pickedAt(0)) > 0) {
                                if (menuPage == 0) {
                                    showOptions(0, item, Unit.statTable[item + 4]);
                                    break;
                                }
                                showOptions(Unit.statTable[item + 6] >= 1 ? 1 : 2, item,
                                        Unit.statTable[item + 4]);
                                break;
                            }
                        } else if (InputState.wasPressed(16390) && Unit.unitCounts[0] > 1) {
                            refreshFlag = true;
                            redrawFlag = false;
                            heroIndex = Util.wrap(++heroIndex, Unit.unitCounts[0]);
                        }
                        handleCursorKeys(menu);
                        break;
                    // System page: entry 0 saves to record store "zy1" and returns to play with a
                    // message. Entry 1 opens state 19, whose confirm loads the save. Entry 2 flips
                    // soundOn only. Entry 3 opens help (state 9). Entry 4 opens state 18, whose
                    // confirm returns to state 4.
                    case 3:
                        stepMenuCursor(1);
                        if (InputState.wasPressed(32772)) {
                            switch (menuCursor) {
                                case 0:
                                    Unit.save("zy1", 2);
                                    changeState(7, 0);
                                    showMessage("已保存当前游戏");
                                    break;
                                case 1:
                                    changeState(19, 0);
                                    break;
                                case 2:
                                    soundOn = !soundOn;
                                    break;
                                case 3:
                                    changeState(9, 0);
                                    break;
                                case 4:
                                    changeState(18, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // 32771 and 32770 wrap the page over 0 to 3 and force a rebuild with the cursor
                // reset to the top.
                if (InputState.wasPressed(32771)) {
                    menuPage = Util.wrap(++menuPage, 4);
                    refreshFlag = true;
                    redrawFlag = true;
                    break;
                }
                if (InputState.wasPressed(32770)) {
                    menuPage = Util.wrap(--menuPage, 4);
                    refreshFlag = true;
                    redrawFlag = true;
                    break;
                }
                if (InputState.wasPressed(16389)) {
                    changeState(7, 0);
                }
                break;
            // Help or about text (page 8 or 9), scrolled by held keys. 16389 or 32772 return to
            // pendingState: to menu page 3 if that was state 8, otherwise to state 4 with cursor 3
            // or 4, the entries that opened these screens.
            case 9:
            case 10:
                handleCursorHold(menu);
                drawMenu(graphics, screenState == 9 ? 8 : 9, 0, 0, false);
                if (!InputState.wasPressed(16389) && !InputState.wasPressed(32772)) {
                    break;
                }
                if (pendingState == 8) {
                    changeState(pendingState, 3);
                    menuPage = 3;
                    break;
                }
                changeState(pendingState, screenState == 9 ? 3 : 4);
                break;
            // Reached when Stage.nextLevel is -2, which phase 6 requests when the party is wiped
            // out. 16390 returns to state 4 and 16389 loads the save.
            case 12:
                drawHelpScreen(graphics, texts[31], texts[35], texts[36]);
                if (InputState.wasPressed(16390)) {
                    changeState(4, 0);
                    break;
                }
                if (InputState.wasPressed(16389)) {
                    selectMenuAction(-2);
                }
                break;
            // 16389 clears InputState.running; 16390 returns to state 4.
            case 13:
                drawHelpScreen(graphics, texts[29], texts[35], texts[36]);
                if (InputState.wasPressed(16390)) {
                    changeState(4, 0);
                    break;
                }
                if (InputState.wasPressed(16389)) {
                    InputState.running = false;
                }
                break;
            // Campaign intro: titles texts[484 + c] and texts[489 + c] with c = campaignIndex,
            // then the body texts[479 + c] as list page 10. When c equals entryPoints.length the
            // continue key is neither drawn nor accepted.
            case 14: {
                InputState.fillScreen(0);
                fonts[1].draw(texts[campaignIndex + 484], graphics, InputState.centerX, 8, 17);
                fonts[1].draw(texts[campaignIndex + 489], graphics, InputState.centerX, 24, 17);
                int top;
                if (InputState.screenHeight > 160) {
                    uiSprite.drawSprite(graphics, 87, InputState.centerX - 60, 2, false);
                    uiSprite.drawSprite(graphics, 87, InputState.centerX + 60, 2, true);
                    top = 50;
                } else {
                    top = 30;
                }
                top += 10;
                rectBuf[0] = 0;
                rectBuf[1] = top;
                rectBuf[2] = InputState.screenWidth;
                rectBuf[3] = InputState.screenHeight - top;
                rectBuf[4] = 0;
                rectBuf[5] = 0;
                InputState.resetClip(graphics);
                drawSoftKey("返回", graphics, rectBuf, 36);
                if (campaignIndex != entryPoints.length) {
                    drawSoftKey("继续", graphics, rectBuf, 40);
                }
                rectBuf[4] = 0;
                rectBuf[5] = 0;
                rectBuf[3] -= 20;
                rectBuf[2] -= 8;
                if (refreshFlag) {
                    refreshFlag = false;
                    layoutMenuItems(rectBuf, 10);
                }
                // The text stays at the top for the first five frames, then scrolls 1 px per frame
                // (tick 12 gives 7) until scrollMax. After that, held keys scroll it by 4.
                int scroll = screenTick < 5 ? 0 : screenTick - 5;
                if (scroll >= 0 && scroll <= menu.scrollMax) {
                    menu.scrollTo(scroll);
                } else if (InputState.isHeld(32768)) {
                    menu.scroll(-4);
                } else if (InputState.isHeld(32769)) {
                    menu.scroll(4);
                }
                graphics.setColor(13407540);
                menu.draw(graphics);
                if (InputState.wasPressed(16389)) {
                    changeState(4, 0);
                    break;
                }
                // Only 16390 or 32772 start the level load, and never after the last campaign row.
                if (!InputState.wasPressed(16390) && !InputState.wasPressed(32772) || campaignIndex == entryPoints.length) {
                    break;
                }
                changeState(5, 0);
                break;
            }
            // Opening prompt: 16390 or 32772 set sound off and 16389 sets it on; both go to state
            // 4, whose playSound call only plays when sound is on.
            case 15:
                drawHelpScreen(graphics, texts[40], texts[35], texts[36]);
                if (!InputState.wasPressed(16390) && !InputState.wasPressed(32772)) {
                    if (InputState.wasPressed(16389)) {
                        soundOn = true;
                        changeState(4, 0);
                    }
                    break;
                }
                soundOn = false;
                changeState(4, 0);
                break;
            // Buy (page 4) and sell (page 5) lists. Selling opens option row 4; buying opens row 3
            // only when the price, entry 7, does not exceed gold.
            case 16:
                drawMenu(graphics, menuPage, 4, 5, false);
                if (dialogOpen) {
                    drawDialog(graphics);
                    break;
                }
                switch (menuPage) {
                    case 4:
                    case 5: {
                        int item;
                        if (InputState.wasPressed(32772) && (item = menu.pickedAt(0)) > 0) {
                            if (menuPage == 5) {
                                showOptions(4, item, Unit.statTable[item + 4]);
                                break;
                            }
                            // An unaffordable pick opens nothing and falls through to the cursor
                            // keys below.
                            if (Unit.statTable[item + 7] <= Unit.gold) {
                                showOptions(3, item, Unit.statTable[item + 4]);
                                break;
                            }
                        }
                        handleCursorKeys(menu);
                        break;
                    }
                    default:
                        break;
                }
                // Either horizontal key increments the page, which Util.wrapRange bounds with 4
                // and 6; 16389 returns to the field.
                if (!InputState.wasPressed(32771) && !InputState.wasPressed(32770)) {
                    if (InputState.wasPressed(16389)) {
                        changeState(7, 0);
                    }
                    break;
                }
                menuPage = Util.wrapRange(++menuPage, 4, 6);
                refreshFlag = true;
                redrawFlag = true;
                break;
            // Skill (page 6) or item (page 7) list for a battle turn. Confirming sets
            // selectedIndex and returns to the battle in phase 2.
            case 17: {
                drawMenu(graphics, menuPage, menuPage, menuPage, false);
                handleCursorKeys(menu);
                if (!InputState.wasPressed(32772) && !InputState.wasPressed(16390)) {
                    if (InputState.wasPressed(16389)) {
                        changeState(7, 0);
                    }
                    break;
                }
                selectedIndex = menu.pickedAt(0);
                Unit hero = Unit.getUnit(0, heroIndex);
                // A skill whose cost, entry 7, is above the hero's stat 13 is refused, and the
                // list stays open.
                if (menuPage == 6 && hero.getStat(13) < Unit.statTable[selectedIndex + 7]) {
                    break;
                }
                battleState = 2;
                // When the action is not an item and its entry 0 is negative or the record is 0,
                // targeting starts on the first living enemy; otherwise it starts on the hero's
                // own side at the hero. targetsEnemies is assigned inside the condition.
                if (targetsEnemies = lastChoice != 8 && (Unit.statTable[selectedIndex] < 0 || selectedIndex <= 0)) {
                    partnerIndex = Unit.findFirstAlive(1, false);
                    partnerHero = Unit.getUnit(1, partnerIndex);
                } else {
                    partnerIndex = heroIndex;
                    partnerHero = Unit.getUnit(0, partnerIndex);
                }
                changeState(7, 0);
                break;
            }
            // 16389 clears the pending exit and returns to state 4; 16390 goes back to the system
            // page with cursor 4.
            case 18:
                drawHelpScreen(graphics, texts[32], texts[35], texts[36]);
                if (InputState.wasPressed(16389)) {
                    Stage.clearExit();
                    changeState(4, 0);
                    break;
                }
                if (InputState.wasPressed(16390)) {
                    changeState(8, 0);
                    menuPage = 3;
                    menuCursor = 4;
                }
                break;
            // 16389 loads the save; 16390 goes back to the system page with cursor 4.
            case 19:
                drawHelpScreen(graphics, texts[33], texts[35], texts[36]);
                if (InputState.wasPressed(16389)) {
                    selectMenuAction(-2);
                    break;
                }
                if (InputState.wasPressed(16390)) {
                    changeState(8, 0);
                    menuPage = 3;
                    menuCursor = 4;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * -3 always starts afresh. -2 loads the save and jumps to its campaign and level, falling back
     * to a fresh start when loading fails. -1, also reached through those fallbacks, opens the
     * intro for campaignIndex with the level from column 0 of entryPoints. The save is loaded
     * first for every action.
     */
    private static void selectMenuAction(int action) {
        entryMode = action;
        boolean loaded = Unit.load("zy1", 2, 1, null);
        // A fresh start resets flags, clears the quest, sets campaign 0 and turns entryMode into
        // -1, so the block below shows the intro for level 0.
        if (entryMode != -3 && (entryMode != -2 || loaded)) {
            if (entryMode == -2) {
                // After a successful load, bytes 1 and 2 of Unit.saveBuffer hold the campaign and
                // level, and state 5 loads that level directly.
                campaignIndex = Unit.saveBuffer[1];
                levelIndex = Unit.saveBuffer[2];
                changeState(5, 0);
            }
        } else {
            Unit.clearFlags();
            Unit.setQuest(-1, false);
            campaignIndex = 0;
            entryMode = -1;
        }
        if (entryMode == -1) {
            levelIndex = entryPoints[campaignIndex][0];
            changeState(14, 0);
        }
    }

    /**
     * Sets up the target screen and only then stores it in screenState. The cases therefore still
     * see the old screen, which is how pendingState records the screen being left. InputState is
     * reset after every change.
     */
    private static void changeState(int state, int cursor) {
        // The first entry to state 4 after the intro creates the UI entity, loads the images of
        // the three icon sprites, and builds the menu and message box. Later entries find
        // mainEntity set and skip this.
        if (state == 4 && mainEntity == null) {
            uiSprite = (mainEntity = Entity.spawn(32, -1, 0, 0)).sprite;
            loadImage((iconNormal = sprites[Entity.spriteIndex(36)]).imageIndex);
            loadImage((iconAlt = sprites[Entity.spriteIndex(37)]).imageIndex);
            loadImage((iconHelp = sprites[Entity.spriteIndex(40)]).imageIndex);
            menu = new Menu(128, uiSprite, fonts[0], InputState.font);
            if (messageBox == null) {
                messageBox = new Dialog(20, 0, InputState.font);
            }
        }
        // The cursor is set before the switch so that each case can rely on it.
        menuCursor = cursor;
        switch (state) {
            // Entering state 4 loads the splash image once and starts clip 0.
            case 4:
                screenTick = 0;
                menuMax = 6;
                if (splashImage == null) {
                    splashImage = InputState.loadImage("/res/splash.png");
                }
                playSound(0, -1);
                InputState.activeKeys = keyActions[1];
                break;
            // Before loading, music stops, the splash image is freed, and screenTick is set to -1
            // so that the first loading step is 0.
            case 5:
                stopSound();
                splashImage = null;
                System.gc();
                screenTick = -1;
                break;
            // Level choice uses the level count as its cursor bound.
            case 6:
                menuMax = levelCount;
                break;
            case 7:
                InputState.activeKeys = keyActions[3];
                break;
            case 8:
                menuPage = 0;
                refreshFlag = true;
                redrawFlag = true;
                heroIndex = 0;
                menuMax = 5;
                InputState.activeKeys = keyActions[2];
                break;
            // pendingState takes the current screen here, because screenState is only updated at
            // the end of this method.
            case 9:
            case 10:
            case 14:
                refreshFlag = true;
                pendingState = screenState;
                screenTick = 0;
                InputState.activeKeys = keyActions[2];
                break;
            // The record is written only when levelIndex exceeds the stored maximum.
            case 11:
                if (maxLevel < levelIndex) {
                    maxLevel = levelIndex;
                    saveBuffer[0] = (byte) maxLevel;
                    InputState.accessRecord("zy1", true, 1, saveBuffer, 0, 1);
                }
                break;
            // Text screens lay out their text again on the next frame through introPending.
            case 12:
            case 13:
            case 15:
            case 18:
            case 19:
                introPending = true;
                InputState.activeKeys = keyActions[0];
                break;
            // Both screens start on page 4; the caller may override it afterwards.
            case 16:
            case 17:
                menuPage = 4;
                refreshFlag = true;
                redrawFlag = true;
                break;
            default:
                break;
        }
        screenState = state;
        InputState.reset();
    }

    /**
     * Moves menuCursor between 0 and menuMax using the keys selected in mask.
     */
    private static void stepMenuCursor(int mask) {
        menuCursor = pickOption(menuCursor, 0, menuMax, mask);
    }

    /**
     * Reads /res/snd: an unsigned 16-bit clip count, a 4-byte int that is skipped, then each
     * clip's bytes with sizes taken from soundSizes. Errors are printed and leave the arrays
     * filled only as far as reading got.
     */
    private void loadSounds() {
        try {
            currentSound = -1;
            DataInputStream stream = new DataInputStream(getResource(getClass(), "/res/snd"));
            int count;
            players = new Player[count = stream.readShort() & 0xffff];
            soundData = new byte[count][];
            // The int after the count is read only to move past it.
            stream.readInt();
            for (int i = 0; i < count; i++) {
                soundData[i] = new byte[soundSizes[i]];
                stream.readFully(soundData[i]);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while sound is off. The current clip is only restarted when stopped. A
     * different clip stops and closes the previous player and builds a new one from its bytes,
     * MIDI for clips 0 and 1 and WAV otherwise. The second argument is not read.
     */
    public static void playSound(int index, int unused) {
        int loops = -1;
        if (soundOn) {
            try {
                // Loop count -1 asks the MMAPI player to repeat without end.
                if (index == currentSound && players[index] != null) {
                    // The current clip is only restarted when it is not already playing.
                    if (players[index].getState() != Player.STARTED) {
                        players[index].setLoopCount(loops);
                        players[index].start();
                    }
                    return;
                }
                stopSound();
                if (currentSound >= 0 && players[currentSound] != null) {
                    players[currentSound].close();
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
                // The type string tells Manager.createPlayer how to decode the stream.
                players[index] = Manager.createPlayer(stream, index <= 1 ? "audio/midi" : "audio/x-wav");
                players[index].realize();
                players[index].setLoopCount(loops);
                players[index].start();
                currentSound = index;
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops without closing, so playSound can restart the same player later; errors are ignored.
     */
    public static void stopSound() {
        if (currentSound < 0) {
            return;
        }
        try {
            players[currentSound].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a full-screen menu: frame, title, page arrows, soft keys, tabs and page content. It
     * rebuilds the list when refreshFlag is set, draws it, and scrolls the description line.
     * Pointer taps are turned into event 16388 through InputState.sendEvent.
     */
    private static void drawMenu(Graphics graphics, int page, int firstPage, int lastPage, boolean tabs) {
        // Screens 220 px tall or less use the compact header; at 160 px or less the box art, tabs
        // and description line are left out.
        boolean compact = InputState.screenHeight <= 220;
        rectBuf[0] = 0;
        rectBuf[1] = 0;
        rectBuf[2] = InputState.screenWidth;
        rectBuf[3] = InputState.screenHeight;
        rectBuf[4] = 0;
        rectBuf[5] = 0;
        uiSprite.drawFrame(graphics, rectBuf, layoutTable[5], 20, null, rectBuf, -1);
        rectBuf[3] -= 2;
        int contentTop;
        if (compact) {
            if (InputState.screenHeight > 160) {
                rectBuf[1] = -3;
                rectBuf[3] += 3;
                rectBuf[4] = 116;
                uiSprite.drawBox(graphics, rectBuf, layoutTable[4], 0, 17, null, null, false, true);
                rectBuf[1] += 20;
                rectBuf[3] -= 20;
                fonts[1].draw(menuLabels[page], graphics, InputState.centerX, 2, 17);
            } else {
                rectBuf[1] += 16;
                rectBuf[3] -= 16;
                fonts[1].draw(menuLabels[page], graphics, InputState.centerX, 2, 17);
            }
            contentTop = rectBuf[1];
        } else {
            uiSprite.drawBox(graphics, rectBuf, layoutTable[6], 0, 20, null, null, true, true);
            contentTop = rectBuf[1];
            rectBuf[1] = 5;
            rectBuf[4] = 116;
            uiSprite.drawBox(graphics, rectBuf, layoutTable[4], 0, 17, null, null, false, true);
            fonts[1].draw(menuLabels[page], graphics, InputState.centerX, 10, 17);
        }
        rectBuf[1] = contentTop;
        // Arrows appear only when the range has more than one page, on the side where another page
        // exists.
        if (firstPage < lastPage) {
            mainEntity.setDirection(35, 1024);
            if (page > firstPage) {
                mainEntity.setReverse(false, 0);
                mainEntity.drawArrow(graphics, 4, compact ? -1 : 2);
            }
            if (page < lastPage) {
                mainEntity.setReverse(true, 0);
                mainEntity.drawArrow(graphics, InputState.screenWidth - 4, compact ? -1 : 2);
            }
            mainEntity.stop();
        }
        // The right soft key reads 角色 only on page 0 with more than one party member; pages 8 and
        // above draw no right key.
        drawSoftKey("返回", graphics, rectBuf, 36);
        if (page < 8) {
            drawSoftKey(Unit.unitCounts[0] > 1 && page == 0 ? "角色" : "", graphics, rectBuf, 40);
            if (InputState.screenHeight > 160) {
                rectBuf[5] = 0;
                // Shift binds more loosely than +, so the sum rectBuf[4] + 2 is doubled; for
                // example, 240 - (10 + 2) * 2 = 216.
                rectBuf[4] = rectBuf[2] - (rectBuf[4] + 2 << 1);
                uiSprite.drawBox(graphics, rectBuf, layoutTable[2], 0, 33, null, rectA, true, true);
            } else {
                rectBuf[3] -= rectBuf[5];
            }
        } else {
            rectBuf[3] -= rectBuf[5];
        }
        if (InputState.screenHeight > 160) {
            if (tabs) {
                // Four tab icons split rectA into quarters, and the current page uses the frame id
                // one below its table entry. rectB is converted to corner form (x1, y1, x2, y2)
                // for inRect. A pointer over another tab switches page, redraws once and returns.
                for (int tab = 0; tab < 4; tab++) {
                    rectB[0] = rectA[0] + (tab * rectA[2] >> 2);
                    rectB[1] = rectA[1];
                    rectB[2] = rectA[2] >> 2;
                    rectB[3] = rectA[3];
                    uiSprite.drawIcon(graphics, layoutTable[7][tab] + (page == tab ? -1 : 0), rectB, 3, null);
                    rectB[2] += rectB[0];
                    rectB[3] += rectB[1];
                    if (!dialogOpen && InputState.inRect(rectB) && tab != page) {
                        menuPage = tab;
                        refreshFlag = true;
                        redrawFlag = true;
                        drawMenu(graphics, menuPage, firstPage, lastPage, tabs);
                        return;
                    }
                }
                // Pages 0 and 1 get a description box below the list; its inner area goes to
                // clipRect.
                if (page < 2) {
                    rectBuf[4] = 0;
                    rectBuf[5] = 0;
                    uiSprite.drawBox(graphics, rectBuf, layoutTable[3], 0, 36, null, clipRect, true, true);
                }
            } else if (page < 8) {
                rectA[4] = 0;
                rectA[5] = 0;
                uiSprite.drawBox(graphics, rectA, layoutTable[3], 0, 6, null, clipRect, false, true);
            }
        }
        Unit hero = Unit.getUnit(0, heroIndex);
        switch (page) {
            // Status page: portrait on tall screens, name, level and, above 160 px, stat 8/9, stat
            // 13/14, stats 18 and 23, and experience.
            case 0: {
                rectBuf[4] = 0;
                rectBuf[5] = compact ? 87 : 95;
                if (InputState.screenHeight <= 160) {
                    rectBuf[5] = 25;
                }
                uiSprite.drawFrame(graphics, rectBuf, layoutTable[0], 20, null, rectA, 1);
                int textX;
                if (compact) {
                    textX = 30;
                    if (InputState.screenHeight <= 160) {
                        textX = 10;
                    }
                    rectA[1] -= 5;
                } else {
                    iconNormal.drawSprite(graphics, hero.getStat(5), rectA[0], rectA[1] + rectA[3], false);
                    textX = rectA[0] + (rectA[2] >> 1) - 10;
                    uiSprite.drawSprite(graphics, 39, textX + 18, rectA[1] + 25, false);
                }
                fonts[2].draw(texts[hero.getStat(6)], graphics, textX + 18, rectA[1] + 22, 33);
                int level = hero.getStat(0);
                fonts[1].draw("等级 " + level, graphics, textX + 50, rectA[1] + 20, 36);
                if (InputState.screenHeight > 160) {
                    fonts[1].draw("兵力 : " + hero.getStat(8) + "|" + hero.getStat(9),
                            graphics, textX, rectA[1] + 27, 20);
                    fonts[1].draw("策力 : " + hero.getStat(13) + "|" + hero.getStat(14),
                            graphics, textX, rectA[1] + 40, 20);
                    fonts[1].draw("武力 : " + hero.getStat(18), graphics, textX, rectA[1] + 53, 20);
                    fonts[1].draw("防御 : " + hero.getStat(23), graphics, textX, rectA[1] + 66, 20);
                    // Experience is shown against expTable[level], or against 0 once the level is
                    // past the table's end.
                    fonts[1].draw("经验 : " + hero.getStat(1) + "|"
                            + (level >= Unit.expTable.length ? 0 : Unit.expTable[level]), graphics, textX, rectA[1] + 79, 20);
                    if (!compact) {
                        uiSprite.drawSprite(graphics, 83, rectA[0] - 20, rectA[1], false);
                        uiSprite.drawSprite(graphics, 83, rectA[0] + rectA[2] + 20, rectA[1], true);
                    }
                }
                break;
            }
            // Pages 1 and 4 to 6 show a 25 px header with gold, or with stat 13/14 on the skills
            // page.
            case 1:
            case 4:
            case 5:
            case 6:
                rectBuf[4] = 0;
                rectBuf[5] = 25;
                uiSprite.drawFrame(graphics, rectBuf, layoutTable[0], 20, null, rectA, 1);
                if (!compact) {
                    uiSprite.drawSprite(graphics, 83, rectA[0] - 20, rectA[1], false);
                    uiSprite.drawSprite(graphics, 83, rectA[0] + rectA[2] + 20, rectA[1], true);
                }
                if (page == 6) {
                    fonts[1].draw("策力: ", graphics, rectA[0] + 15, rectA[1] + 6, 20);
                    fonts[0].draw(hero.getStat(13) + "|" + hero.getStat(14), graphics, rectA[0] + 55, rectA[1] + 6, 20);
                    break;
                }
                fonts[1].draw("金钱: ", graphics, rectA[0] + 15, rectA[1] + 6, 20);
                fonts[0].draw(Unit.gold + " $", graphics, rectA[0] + 55, rectA[1] + 6, 20);
                break;
            case 2:
            case 8:
            case 9:
                rectBuf[4] = 0;
                rectBuf[5] = 0;
                uiSprite.drawFrame(graphics, rectBuf, layoutTable[0], 20, null, rectBuf, -1);
                graphics.setColor(7091719);
                break;
            // System page: five labels from texts[22] on, with the sound state added to the third.
            case 3: {
                rectBuf[4] = 0;
                rectBuf[5] = 0;
                uiSprite.drawFrame(graphics, rectBuf, layoutTable[0], 20, null, rectBuf, -1);
                int lineHeight = fonts[1].height();
                // Centres the five lines; with a height of 200 and lines of 14 px, the spare is
                // 200 - 20 * 5 = 100 and the first line starts 50 px down.
                int spare = rectBuf[3] - (lineHeight + 6) * 5;
                int y = rectBuf[1] + (spare >> 1);
                for (int i = 0; i < 5; i++) {
                    String label = texts[i + 22];
                    if (i == 2) {
                        label += texts[soundOn ? 19 : 20];
                    }
                    fonts[1].draw(label, graphics, InputState.centerX, y, 17);
                    if (menuCursor == i) {
                        uiSprite.drawSprite(graphics, 86, InputState.centerX - 50, y + (lineHeight >> 1), false);
                    }
                    // A pointer over a row moves the cursor there; over the row already selected,
                    // it sends 16388.
                    if (!dialogOpen && InputState.inArea(InputState.centerX - 60, y, InputState.centerX + 60, y + 20)) {
                        if (menuCursor == i) {
                            InputState.sendEvent(2, 16388);
                        }
                        menuCursor = i;
                    }
                    y += fonts[1].height() + 6;
                }
                break;
            }
            default:
                break;
        }
        // The list is rebuilt here, after the layout above has fixed rectBuf for the page.
        if (refreshFlag) {
            refreshFlag = false;
            layoutMenuItems(rectBuf, page);
        }
        menu.draw(graphics);
        // A pointer press on pages 8 and 9 always sends 16388. Other pages, except 2 and 3, send
        // it only when the press hits a list entry.
        if (!dialogOpen && InputState.wasPressed(63)) {
            if (page != 8 && page != 9) {
                if (page != 2 && page != 3 && menu.hit(InputState.pointerX, InputState.pointerY)) {
                    InputState.sendEvent(2, 16388);
                }
            } else {
                InputState.sendEvent(2, 16388);
            }
        }
        // Scrolls the selected item's description inside the clip area.
        if (InputState.screenHeight > 160 && page < 8 && page != 2 && page != 3) {
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            graphics.setColor(7091719);
            int width = clipRect[2];
            int offset;
            // The text starts at the right edge and moves left one pixel per tick with a period of
            // descriptionWidth + width. With a width of 100 and text 150 px wide, tick 0 gives
            // 100, tick 200 gives -100, and tick 250 starts again at 100.
            if (descriptionWidth > width) {
                offset = width - screenTick % (descriptionWidth + width);
            } else {
                offset = 0;
            }
            graphics.drawString(description, clipRect[0] + offset, clipRect[1] + 4, 20);
        }
    }

    /**
     * Shrinks rect by 2 px on each side (the caller's array changes), places the menu there and
     * fills it for the page. Items are added as record offsets (id times 9) with a count: an
     * inventory count, -1 for shop stock or -2 for skills.
     */
    private static void layoutMenuItems(int[] rect, int page) {
        rect[0] += 2;
        rect[2] -= 4;
        rect[1] += 2;
        rect[3] -= 4;
        menu.spacing = 16;
        menu.x = rect[0];
        menu.y = rect[1];
        menu.w = rect[2];
        menu.h = rect[3];
        menu.clear();
        menu.closable = false;
        Unit hero = Unit.getUnit(0, heroIndex);
        switch (page) {
            case 0:
                // The three equipment slots, passed as 2, 3 and 4.
                menu.addItem(hero.equipment(2), 0);
                menu.addItem(hero.equipment(3), 0);
                menu.addItem(hero.equipment(4), 0);
                break;
            case 1:
            case 5:
                menu.paused = false;
                for (int i = 0; i < Unit.inventory.length; i++) {
                    if (Unit.inventory[i] > 0) {
                        menu.addItem(i * 9, Unit.inventory[i]);
                    }
                }
                break;
            case 2: {
                menu.closable = true;
                int quest;
                // Without a quest, texts[450] is shown; quest q uses texts[451 + 2q] and texts[452
                // + 2q], so quest 3 shows 457 and 458.
                if ((quest = Unit.getQuest()) == -1) {
                    menu.align = 17;
                    menu.addLabel(texts[450]);
                    break;
                }
                menu.addLabel(texts[451 + (quest << 1)]);
                menu.addLabel("");
                menu.addLabel(texts[452 + (quest << 1)]);
                break;
            }
            case 4:
                menu.paused = false;
                // Every entry of levelUpTable is offered, with count -1.
                for (int i = 0; i < Unit.levelUpTable.length; i++) {
                    menu.addItem(Unit.levelUpTable[i] * 9, -1);
                }
                break;
            case 6:
                menu.paused = false;
                // Stat 29 of the hero is the number of skills, and their ids are stored from stat
                // 30 on.
                for (int i = 0; i < hero.stats[29]; i++) {
                    menu.addItem(hero.stats[i + 30] * 9, -2);
                }
                break;
            case 7:
                menu.paused = false;
                for (int i = 0; i < Unit.inventory.length; i++) {
                    // Only owned items whose entry 6 is 0 are listed for battle use.
                    if (Unit.inventory[i] > 0 && Unit.statTable[i * 9 + 6] == 0) {
                        menu.addItem(i * 9, Unit.inventory[i]);
                    }
                }
                break;
            case 8:
            case 9:
                menu.closable = true;
                menu.align = 17;
                menu.addLabel(helpTexts[page - 8]);
                break;
            case 10:
                menu.closable = true;
                menu.align = 17;
                menu.addLabel(texts[479 + campaignIndex]);
                break;
            default:
                break;
        }
        menu.arrange();
        // Text pages have no cursor and always open at the top.
        if (page >= 8 && page <= 10) {
            menu.cursor = -1;
            menu.scrollTo(0);
            return;
        }
        // The cursor goes back to 0 when redrawFlag is set and otherwise keeps its place, which
        // keeps it on the same row after equipping or selling.
        menu.setCursor(redrawFlag ? 0 : menu.cursor, false);
        showDescription(menu);
    }

    /**
     * Draws frame 12 at the anchor position inside rect, then centres the label in the area the
     * call returns in rectA.
     */
    private static void drawSoftKey(String label, Graphics graphics, int[] rect, int anchor) {
        uiSprite.drawAnchored(graphics, 12, rect, anchor, rectA);
        fonts[1].draw(label, graphics, rectA[0] + (rectA[2] >> 1), rectA[1] + (rectA[3] >> 1), 3);
    }

    /**
     * Press-based: one press moves the list cursor one entry and refreshes the description.
     */
    private static void handleCursorKeys(Dialog list) {
        if (InputState.wasPressed(32768)) {
            list.moveCursor(-1);
            showDescription(list);
            return;
        }
        if (InputState.wasPressed(32769)) {
            list.moveCursor(1);
            showDescription(list);
        }
    }

    /**
     * Hold-based: scrolls the list 4 px per frame while the key is held.
     */
    private static void handleCursorHold(Dialog list) {
        if (InputState.isHeld(32768)) {
            list.scroll(-4);
            return;
        }
        if (InputState.isHeld(32769)) {
            list.scroll(4);
        }
    }

    // Updates the scrolling description of the item under the cursor.
    private static void showDescription(Dialog list) {
        // The description is entry 5 of the record under the cursor; a missing cursor or an entry
        // of -1 gives empty text. Its width is the sum of InputState.font.charWidth over the
        // characters.
        int cursor = list.cursor;
        int nameIndex;
        description = cursor == -1 ? ""
                : (nameIndex = Unit.statTable[list.getItem(cursor, 0) + 5]) == -1 ? "" : texts[nameIndex];
        int length = description.length();
        descriptionWidth = 0;
        for (int i = 0; i < length; i++) {
            descriptionWidth += InputState.font.charWidth(description.charAt(i));
        }
    }

    /**
     * Copies row type of menuItems into the dialog. Each pair gives a text index and an action
     * code, so the rows with 4 entries give two dialog rows and row 5 gives five. The title is
     * texts[titleIndex] when it is not negative.
     */
    private static void showOptions(int type, int item, int titleIndex) {
        shopItem = item;
        int i;
        for (i = 0; i < menuItems[type].length; i += 2) {
            dialogLines[i >> 1] = texts[menuItems[type][i]];
            dialogTypes[i >> 1] = (byte) menuItems[type][i + 1];
        }
        // Rows 1 and 2 get the left-aligned layout with a party selector.
        showMessageBox(i >> 1, titleIndex >= 0 ? texts[titleIndex] : null, 0, type == 1 || type == 2);
    }

    /**
     * Opens the modal box centred on screen, resets lastChoice to -1 and the selector to 0, and
     * disables stage input until closeDialog.
     */
    private static void showMessageBox(int lineCount, String title, int selected, boolean itemized) {
        InputState.reset();
        dialogTitle = title;
        dialogLineCount = lineCount;
        dialogItemized = itemized;
        // Height is (rows + title) * lineHeight + 15; for example, 2 rows and a title at 16 px
        // give 63.
        dialogRect[3] = (dialogLineCount + (title != null ? 1 : 0)) * menu.lineHeight + 15;
        // Option boxes are 160 px wide; message boxes span the screen.
        dialogRect[2] = selected < 0 ? InputState.screenWidth : 160;
        dialogRect[0] = InputState.centerX - (dialogRect[2] >> 1);
        dialogRect[1] = InputState.centerY - (dialogRect[3] >> 1);
        dialogRect[4] = 0;
        dialogRect[5] = 0;
        dialogOpen = true;
        dialogSelected = selected;
        lastChoice = -1;
        shopCursor = 0;
        Stage.inputEnabled = false;
    }

    /**
     * Builds and opens one reward box. Kind 0 gives a unit's experience, level and new skill, kind
     * 1 the gold, and kind 2 one loot pair. It also applies the reward.
     */
    private static void showReward(int index, int kind) {
        int lines;
        switch (kind) {
            case 0: {
                Unit unit = Unit.units[0][index];
                dialogTitle = texts[unit.getStat(6)];
                // Experience is armyCounts[0] split by integer division over the party; 100 among
                // 3 gives 33 each.
                int exp = Unit.armyCounts[0] / Unit.unitCounts[0];
                lines = 1;
                dialogLines[0] = "获得经验" + exp + "点";
                int level;
                // addExp returns the new level when the unit levelled up; a skill tied to that
                // level is learned at once.
                if ((level = unit.addExp(exp)) > 0) {
                    lines++;
                    dialogLines[1] = "升级到" + level + "级";
                    int skill;
                    if ((skill = unit.skillForLevel(level)) >= 0) {
                        unit.learnSkill(skill);
                        lines++;
                        // The skill's name comes from its record at skill * 9.
                        dialogLines[2] = "学会技能:" + itemName(skill * 9);
                    }
                }
                break;
            }
            case 1:
                dialogTitle = null;
                lines = 1;
                dialogLines[0] = "获得金钱" + Unit.armyCounts[1] + "两";
                Unit.gold += Unit.armyCounts[1];
                break;
            case 2:
                dialogTitle = null;
                lines = 1;
                // armyCounts[index] is an item id and [index + 1] its count; the id times 9 gives
                // the record used for the name.
                dialogLines[0] = "获得:" + itemName(Unit.armyCounts[index] * 9) + "x" + Unit.armyCounts[index + 1];
                Unit.adjustInventory(Unit.armyCounts[index], Unit.armyCounts[index + 1]);
                break;
            default:
                lines = 0;
                break;
        }
        showMessageBox(lines, dialogTitle, -1, false);
    }

    /**
     * Untitled full-width box showing the first text of quest q, texts[451 + 2q].
     */
    public static void showQuestUpdate(int quest) {
        dialogTitle = "任务更新";
        dialogLines[0] = texts[451 + (quest << 1)];
        showMessageBox(1, dialogTitle, -1, false);
    }

    /**
     * One-line untitled full-width box.
     */
    public static void showMessage(String text) {
        dialogLines[0] = text;
        showMessageBox(1, null, -1, false);
    }

    /**
     * Draws the option or message box and handles its input. Pressing 32772 applies the selected
     * row's action and always closes the box.
     */
    private static void drawDialog(Graphics graphics) {
        InputState.resetClip(graphics);
        uiSprite.drawFrame(graphics, dialogRect, layoutTable[10], 20, null, rectA, -1);
        int centerX = rectA[0] + (rectA[2] >> 1);
        int y = rectA[1] + 2;
        if (dialogTitle != null) {
            graphics.setColor(0);
            graphics.drawString(dialogTitle, centerX, y, 17);
            y += menu.lineHeight;
        }
        boolean onUnitRow = false;
        graphics.setColor(7091719);
        for (int i = 0; i < dialogLineCount; i++) {
            if (dialogItemized) {
                graphics.drawString(dialogLines[i], rectA[0] + 10, y, 20);
                byte type;
                // Rows coded 1 (equip) or 3 (use) show "< name >" for the party member at
                // shopCursor. On the selected row, a pointer over the left or right arrow area
                // sends 16386 or 16387.
                if ((type = dialogTypes[i]) == 1 || type == 3) {
                    graphics.drawString("<", rectA[0] + 70, y, 24);
                    graphics.drawString(">", rectA[0] + 130, y, 20);
                    graphics.drawString(texts[Unit.getUnit(0, shopCursor).getStat(6)], rectA[0] + 100, y, 17);
                    if (dialogSelected == i) {
                        onUnitRow = true;
                        if (InputState.inArea(rectA[0] + 70, y, rectA[0] + 90, y + 20)) {
                            InputState.sendEvent(2, 16386);
                        } else if (InputState.inArea(rectA[0] + 130, y, rectA[0] + 150, y + 20)) {
                            InputState.sendEvent(2, 16387);
                        }
                    }
                }
            } else {
                graphics.drawString(dialogLines[i], centerX, y, 17);
            }
            if (dialogSelected == i) {
                uiSprite.drawSprite(graphics, 86, rectA[0], y + (menu.lineHeight >> 1), false);
            }
            // A message box closes on a press inside dialogRect. An option box selects the row
            // under the pointer and sends 16388 when that row was already selected.
            if (dialogSelected < 0) {
                if (InputState.pressedInRect(dialogRect)) {
                    InputState.sendEvent(2, 16388);
                }
            } else if (InputState.inArea(rectA[0], y, rectA[0] + rectA[2], y + 20)) {
                if (dialogSelected == i) {
                    InputState.sendEvent(2, 16388);
                }
                dialogSelected = i;
            }
            y += menu.lineHeight;
        }
        // Only option boxes move their selection with the up and down keys.
        if (dialogSelected >= 0) {
            dialogSelected = pickOption(dialogSelected, 0, dialogLineCount, 1);
        }
        // Left and right change the party member while the selector row is highlighted.
        if (onUnitRow) {
            if (InputState.wasPressed(32771)) {
                shopCursor = Unit.nextUnit(0, shopCursor, 1, true);
            } else if (InputState.wasPressed(32770)) {
                shopCursor = Unit.nextUnit(0, shopCursor, -1, true);
            }
        }
        // The confirmed code is stored in lastChoice, so battle phase 1 and state 17 can read it
        // after the box closes.
        if (InputState.wasPressed(32772)) {
            if (dialogSelected >= 0) {
                byte choice = dialogTypes[dialogSelected];
                Unit hero = Unit.getUnit(0, heroIndex);
                lastChoice = choice;
                switch (choice) {
                    // Entry 6 of the record is the slot, and the unit's stat slot + 1 holds the
                    // equipped id. The old id goes back to inventory and the new one leaves it;
                    // shopItem 45, for example, equips id 5.
                    case 1: {
                        Unit unit = Unit.getUnit(0, shopCursor);
                        int slot = Unit.statTable[shopItem + 6];
                        int equipped;
                        if ((equipped = unit.getStat(slot + 1)) != 0) {
                            Unit.adjustInventory(equipped, 1);
                        }
                        unit.setStat(slot + 1, shopItem / 9);
                        Unit.adjustInventory(shopItem / 9, -1);
                        unit.recalcStats(false, true);
                        break;
                    }
                    // Unequip always acts on the hero at heroIndex and returns the item to
                    // inventory.
                    case 2:
                        hero.setStat(Unit.statTable[shopItem + 6] + 1, 0);
                        Unit.adjustInventory(shopItem / 9, 1);
                        hero.recalcStats(false, true);
                        break;
                    // Use adds only positive entries: entry 0 to stat 8 and entry 1 to stat 13.
                    case 3: {
                        Unit unit = Unit.getUnit(0, shopCursor);
                        int hp;
                        if ((hp = Unit.statTable[shopItem]) > 0) {
                            unit.addStat(8, hp);
                        }
                        int mp;
                        if ((mp = Unit.statTable[shopItem + 1]) > 0) {
                            unit.addStat(13, mp);
                        }
                        Unit.adjustInventory(shopItem / 9, -1);
                        break;
                    }
                    // Buying is checked against gold again before paying entry 7.
                    case 4: {
                        int price;
                        if ((price = Unit.statTable[shopItem + 7]) <= Unit.gold) {
                            Unit.gold -= price;
                            Unit.adjustInventory(shopItem / 9, 1);
                        }
                        break;
                    }
                    // Selling returns half the price, rounded down; a price of 25 pays 12.
                    case 5: {
                        int price = Unit.statTable[shopItem + 7];
                        Unit.gold += price / 2;
                        Unit.adjustInventory(shopItem / 9, -1);
                        break;
                    }
                    default:
                        break;
                }
                // Any action code rebuilds the list with the cursor kept.
                if (choice != 0) {
                    refreshFlag = true;
                    redrawFlag = false;
                }
            }
            closeDialog();
        }
    }

    // Moves value by the pressed direction keys; mask 1 = up/down, mask 2 = left/right.
    private static int pickOption(int value, int min, int max, int mask) {
        // With both mask bits set, left and right win over up and down, because they are tested
        // last. The new value is bounded by Util.wrapRange with min and max; with no key pressed,
        // the value comes back unchanged.
        int step = 0;
        if ((mask & 1) != 0) {
            if (InputState.wasPressed(32768)) {
                step = -1;
            } else if (InputState.wasPressed(32769)) {
                step = 1;
            }
        }
        if ((mask & 2) != 0) {
            if (InputState.wasPressed(32770)) {
                step = -1;
            } else if (InputState.wasPressed(32771)) {
                step = 1;
            }
        }
        if (step != 0) {
            return Util.wrapRange(value + step, min, max);
        }
        return value;
    }

    /**
     * Opens conversation script `script` at its first step. It takes over the screen, turns off
     * stage input and switches to key row 4; closeDetail restores the previous keys.
     */
    public static void startDetail(int script) {
        detailOpen = true;
        Stage.inputEnabled = false;
        detailIndex = script;
        detailStep = 0;
        dialogRect[0] = 0;
        dialogRect[1] = 0;
        dialogRect[2] = InputState.screenWidth;
        dialogRect[3] = InputState.screenHeight;
        dialogRect[4] = 0;
        // The bottom panel is two lines plus 30 px. With 16 px lines on a 320 px screen it is 62
        // px, and the text box starts at 320 - 62 + 6 = 264.
        dialogRect[5] = (menu.lineHeight << 1) + 30;
        messageBox.setBounds(dialogRect[0] + 8, dialogRect[3] - dialogRect[5] + 6, dialogRect[2] - 16,
                menu.lineHeight << 1, 0);
        messageBox.clear();
        messageBox.scrollStep = messageBox.lineHeight << 1;
        messageBox.paused = false;
        messageBox.addLabel(texts[Unit.scriptsTable[detailIndex][2]]);
        detailFlip = (Unit.scriptsTable[detailIndex][0] & 0x400) == 0;
        // The current key row is saved so that closeDetail can restore it.
        InputState.savedKeys = InputState.activeKeys;
        InputState.activeKeys = keyActions[4];
    }

    /**
     * Restores stage input and the key row that startDetail saved.
     */
    private static void closeDetail() {
        detailOpen = false;
        Stage.inputEnabled = true;
        InputState.activeKeys = InputState.savedKeys;
    }

    /**
     * Resets the battle phase, reward index and acting hero, and sets the marker entity's
     * direction. The second argument is not read.
     */
    public static void setBattle(boolean battle, int unused) {
        inBattle = battle;
        rewardIndex = 0;
        battleState = 0;
        heroIndex = 0;
        mainEntity.setDirection(82, 0);
    }

    /**
     * Closes the modal box and gives input back to the stage.
     */
    private static void closeDialog() {
        dialogOpen = false;
        Stage.inputEnabled = true;
    }

    /**
     * Draws a unit's floating numbers at `offset` pixels below its base point, and only when
     * offset is positive. The hp change is red (0xFF0000) when negative and green (0x00FF00) with
     * a plus sign otherwise; the second value is blue, 30 px lower. Each is drawn twice, 1 px
     * apart, for bold text.
     */
    private static void drawDamage(Graphics graphics, Unit unit, int offset) {
        if (unit != null && offset > 0) {
            // Units facing the other way shift 15 px further left.
            int x = unit.posX - Stage.viewX + (unit.reverse ? -25 : -10);
            int y = unit.posY - Stage.viewY - 25 - 30 + offset;
            if (unit.hpDelta != 0) {
                graphics.setColor(unit.hpDelta < 0 ? 16711680 : 65280);
                String text = (unit.hpDelta < 0 ? "" : "+") + unit.hpDelta;
                graphics.drawString(text, x, y, 20);
                graphics.drawString(text, x + 1, y, 20);
            }
            if (unit.scriptOpcode != 0) {
                graphics.setColor(255);
                String text = (unit.scriptOpcode < 0 ? "" : "+") + unit.scriptOpcode;
                graphics.drawString(text, x, y + 30, 20);
                graphics.drawString(text, x + 1, y + 30, 20);
            }
        }
    }

    /**
     * Passes the turn to the next living party member. When nextUnit wraps to an index not above
     * the current one, the enemy turn starts at the first living enemy (phase 5). Damage numbers
     * are cleared on both sides.
     */
    private static Unit nextHero(boolean unused) {
        int next;
        // For party members 0 and 1, moving on from 1 wraps to 0, which starts the enemy turn.
        if ((next = Unit.nextUnit(0, heroIndex, 1, false)) <= heroIndex) {
            heroIndex = 0;
            menuPage = Unit.findFirstAlive(1, false);
            battleState = 5;
        } else {
            battleState = 0;
            heroIndex = next;
        }
        Unit.resetDamage(1);
        Unit.resetDamage(0);
        return Unit.getUnit(0, heroIndex);
    }

    /**
     * Full-screen white text on black with two labels at the bottom corners. The text is laid out
     * again only when introPending is set, once per screen change.
     */
    private static void drawHelpScreen(Graphics graphics, String text, String leftLabel, String rightLabel) {
        if (introPending) {
            introPending = false;
            if (messageBox == null) {
                messageBox = new Dialog(20, 0, InputState.font);
            }
            messageBox.setBounds(10, 10, InputState.screenWidth - 20,
                    InputState.screenHeight - messageBox.lineHeight - 20, 10);
            messageBox.clear();
            messageBox.align = 17;
            messageBox.addLabel(text);
        }
        InputState.fillScreen(0);
        graphics.setColor(16777215);
        messageBox.draw(graphics);
        InputState.resetClip(graphics);
        if (leftLabel != null) {
            graphics.drawString(leftLabel, 2, InputState.screenHeight - messageBox.lineHeight, 20);
        }
        if (rightLabel != null) {
            graphics.drawString(rightLabel, InputState.screenWidth - 2, InputState.screenHeight - messageBox.lineHeight, 24);
        }
    }

    /**
     * Name of the record at offset item (entry 4), or an empty string when that entry is -1.
     */
    public static String itemName(int item) {
        int nameIndex;
        if ((nameIndex = Unit.statTable[item + 4]) == -1) {
            return "";
        }
        return texts[nameIndex];
    }

    /**
     * Lists the non-zero values among the first four record entries, each after its prefix; values
     * 10, 0, -3, 0 give "[ +10  { -3  ".
     */
    public static String itemStats(int item) {
        StringBuffer buffer = new StringBuffer(30);
        for (int i = 0; i < 4; i++) {
            int value;
            if ((value = Unit.statTable[item + i]) != 0) {
                buffer.append(prefixes[0][i]);
                if (value > 0) {
                    buffer.append("+");
                }
                buffer.append(value);
                buffer.append("  ");
            }
        }
        return buffer.toString();
    }

    /**
     * The step is a sixteenth of the width (15 for 240 px), and stage input stays off until state
     * 7 ends the wipe.
     */
    public static void startTransition() {
        transitionPos = 0;
        transitionStep = InputState.screenWidth >> 4;
        Stage.inputEnabled = false;
    }

    // RC4 key schedule (key bytes are added as signed values).
    private void rc4Init(byte[] key) {
        // Starts from the identity permutation, then swaps each position with j, which accumulates
        // state and key bytes modulo 256. The output indices start at 0.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Walks the bytes from last to first: hash = hash * 147 XOR byte. For "A" (65), 147 * 147 =
     * 21609 and 21609 XOR 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Wall-clock time once licensed, 0 before.
     */
    public static long licensedTime() {
        if (licenseState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    // Resources are only served once the splash screen has finished.
    public static InputStream getResource(Class clazz, String path) {
        // A null class falls back to String's class with the path made absolute, so "res/t"
        // becomes "/res/t". Before licensing every caller gets null.
        if (licenseState >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Subtracts 1 from each char and XORs it with its position. "bc" gives ('b' - 1) XOR 0 = 'a'
     * and ('c' - 1) XOR 1 = 'c', so the result is "ac".
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * XORs each input byte with the next RC4 keystream byte. i and j are saved afterwards, so
     * successive calls continue one stream. Adding two signed state bytes and masking with 0xff
     * gives the same index as adding them unsigned.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            out[outOffset + n] = (byte) (in[inOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 state reset.
    private final void hashReset() {
        // Standard SHA-1 initial values (the second assignment gives hashH4 its final value), a
        // fresh 64-byte block and an 80-word schedule. This must be called before each new digest.
        hashH0 = 1732584193;
        hashH1 = -271733879;
        hashH2 = -1732584194;
        hashH3 = 271733878;
        hashH4 = 0;
        hashCount = 0L;
        hashPending = 0;
        hashH4 = -1009589776;
        hashBlock = new byte[64];
        hashWords = new int[80];
    }

    /**
     * Writes value big-endian; 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    /**
     * Compresses one 64-byte block starting at offset into the five state words and adds 512 to
     * the bit count.
     */
    private void hashCompress(byte[] block, int offset) {
        int[] words = hashWords;
        int i = 0;
        while (i < 16) {
            // The first byte needs no mask, because shifting it 24 places pushes its sign
            // extension out of the int.
            words[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8
                    | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        // Expands 16 words to 80, each the XOR of four earlier words rotated left by 1; the four
        // loops below use the SHA-1 round functions and constants.
        for (int t = 16; t < 80; t++) {
            int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = mixed << 1 | mixed >>> 31;
        }
        int a = hashH0;
        int b = hashH1;
        int c = hashH2;
        int d = hashH3;
        int e = hashH4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        hashH0 += a;
        hashH1 += b;
        hashH2 += c;
        hashH3 += d;
        hashH4 += e;
        hashCount += 512L;
    }

    /**
     * Finishes the digest and writes the 20 bytes at offset. Padding is 0x80, zeros up to byte 56
     * (with an extra block when more than 55 bytes are pending), then the bit length big-endian.
     * After this, hashBlock is null, so later calls only copy the state.
     */
    private final void hashFinish(byte[] out, int offset) {
        byte[] block = hashBlock;
        if (block != null) {
            int pending = hashPending;
            // Bit length is the compressed bits plus the pending bytes times 8; 10 bytes with no
            // full block give 80.
            long bits = hashCount + (pending << 3);
            block[pending++] = (byte) -128;
            // With more than 55 bytes pending there is no room for the 8-byte length, so the block
            // is closed and a new one begins.
            if (pending > 56) {
                while (pending < 64) {
                    block[pending++] = (byte) 0;
                }
                hashCompress(block, 0);
                pending = 0;
            }
            while (pending < 56) {
                block[pending++] = (byte) 0;
            }
            putInt(block, 56, (int) (bits >> 32));
            putInt(block, 60, (int) bits);
            hashCompress(block, 0);
            hashBlock = null;
            hashWords = null;
        }
        putInt(out, offset, hashH0);
        putInt(out, offset + 4, hashH1);
        putInt(out, offset + 8, hashH2);
        putInt(out, offset + 12, hashH3);
        putInt(out, offset + 16, hashH4);
    }

    /**
     * Finishes the current digest into a new 20-byte array.
     */
    private final byte[] hashDigest() {
        byte[] digest = new byte[20];
        hashFinish(digest, 0);
        return digest;
    }

    /**
     * Fills a partial block first, compresses full 64-byte blocks straight from input, and keeps
     * the rest pending. Feeding 7 bytes and then 16 bytes compresses nothing and leaves 23
     * pending.
     */
    private final void hashUpdate(byte[] input, int offset, int length) {
        if (hashPending > 0) {
            int free = 64 - hashPending;
            if (length >= free) {
                System.arraycopy(input, offset, hashBlock, hashPending, free);
                hashCompress(hashBlock, 0);
                hashPending = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            hashCompress(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, hashBlock, hashPending, length);
        hashPending += length;
    }

    /**
     * Current Displayable, but only after licensing; before that, or with nothing shown, it
     * returns null.
     */
    public static Displayable currentScreen() {
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : licenseState < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Called once by run() after the splash loop, which lifts licenseState from 0 to 1.
     */
    private void markLicensed() {
        licenseState++;
    }

    /**
     * Reads four bytes big-endian into an int, the reverse of putInt.
     */
    private static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    // Decrypts the packed blob with RC4 and verifies its trailing SHA-1 digest.
    private byte[] unpack(byte[] key, byte[] blob) {
        // The blob is 8 header bytes followed by ciphertext. The plaintext holds the size, the
        // marker, the payload and a 20-byte digest.
        int length = blob.length;
        // Blobs shorter than 36 bytes (8 header, 8 size and marker, 20 digest) or with another
        // first byte are refused.
        if (length >= 36 && blob[0] == versionByte) {
            // The RC4 key is the 20-byte SHA-1 of header bytes 1 to 7 followed by the key.
            hashReset();
            hashUpdate(blob, 1, 7);
            hashUpdate(key, 0, key.length);
            rc4Init(hashDigest());
            // Everything after the 8 header bytes is decrypted; the 1083-byte blob gives 1075
            // bytes.
            byte[] plain = new byte[length - 8];
            rc4Crypt(blob, 8, plain, 0, length - 8);
            // The digest covers the header and all plaintext except its last 20 bytes, which hold
            // the expected value. For 1083 bytes, plain[0..1055) is hashed and compared with
            // plain[1055..1075).
            hashReset();
            hashUpdate(blob, 0, 8);
            hashUpdate(plain, 0, length - 28);
            byte[] digest = hashDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // The plaintext starts with the result size and a marker that must be -1. The payload
            // after them, length - 36 bytes (1047 here), is copied into a result of the stated
            // size.
            int size = getInt(plain, 0);
            int marker = getInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the 16-byte key from the first 8 bytes of each of two decoded strings and unpacks the
     * blob; any failure returns null.
     */
    private byte[] unpackData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("29a262ec").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("36<;cbcc").getBytes(), 0, key, 8, 8);
            return unpack(key, packedData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unpacks the blob, turns its first 80 bytes into 20 decimal strings of big-endian ints, and
     * decodes the bytes after them as the logo image. A failure, or no image, ends the MIDlet
     * through notifyDestroyed.
     */
    private void loadLogo() {
        try {
            packedData = unpackData();
            int offset = 0;
            // Each string is the decimal form of one 4-byte word; bytes 0 to 3 give entry 0, bytes
            // 4 to 7 entry 1, and so on.
            for (int i = 0; i < hashedStrings.length; i++) {
                hashedStrings[i] = new StringBuffer().append("")
                        .append((packedData[offset] & 0xff) << 24 | (packedData[offset + 1] & 0xff) << 16
                        | (packedData[offset + 2] & 0xff) << 8 | packedData[offset + 3] & 0xff).toString();
                offset += 4;
            }
            // The image data starts at byte 80, right after the twenty words.
            logoImage = Image.createImage(packedData, 80, packedData.length - 80);
            packedData = null;
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            packedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies shifted 1 px up, left, right and down, then white on top.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the MIDlet, which must be a CMidlet: initGame first, then startGame.
     */
    public void finishSplash() throws Exception {
        ((CMidlet) midlet).initGame();
        ((CMidlet) midlet).startGame();
    }

    /**
     * Per-frame splash hook, called before each repaint; it does nothing.
     */
    private void tick() {
    }

    /**
     * Sets a 64 ms frame and a 2048 ms splash, resets the shared elapsed time, and unpacks the
     * logo, which may end the MIDlet. It then shows this canvas full screen. startSplash must
     * follow to run the splash.
     */
    public GameCanvas(MIDlet owner) {
        frameMillis = 64;
        runLimit = 2048L;
        elapsedMillis = 0L;
        midlet = owner;
        loadLogo();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts shown frames until elapsedMillis reaches runLimit: 0, 64 and so on up to 2048, which
     * is 32 frames. While the canvas is not shown the loop keeps spinning without advancing.
     */
    public void run() {
        while (elapsedMillis < runLimit) {
            // Each shown frame runs tick, repaints synchronously, and sleeps for whatever is left
            // of the 64 ms.
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - spent);
                    } catch (Exception e) {
                    }
                    // Time advances by a full frame however long the frame took, so the splash
                    // lasts 32 shown frames rather than a fixed wall-clock time.
                    elapsedMillis += (long) frameMillis;
                    continue;
                }
                elapsedMillis += (long) frameMillis;
            }
        }
        // Licensing follows the loop, then the game is started; exceptions from starting it are
        // dropped.
        markLicensed();
        try {
            finishSplash();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the splash loop on a new thread, so the caller returns at once.
     */
    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * While unlicensed, it fills the screen black and centres the logo with anchor 3 (HCENTER |
     * VCENTER). After licensing it draws nothing.
     */
    public void paint(Graphics graphics) {
        if (licenseState < 1) {
            // The first 20 paints each decode one hashedStrings entry in place, so entries are
            // decoded in index order.
            if (paintCount < 20) {
                hashedStrings[paintCount] = decodeString(hashedStrings[paintCount]);
                paintCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (logoImage != null) {
                graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    // Each check compares a stored value with the hash of a decoded splash string.
    public static boolean isInvalid0() {
        // After the splash elapsedMillis is 2048, so this reports false only when checkValue6
        // equals the hash of entry 6 minus 2048. During the splash the result changes from frame
        // to frame.
        return checkValue6 != hashString(hashedStrings[6]) - elapsedMillis;
    }

    /**
     * The same comparison, for entry 7 and checkValue7.
     */
    public static boolean isInvalid1() {
        return checkValue7 != hashString(hashedStrings[7]) - elapsedMillis;
    }

    /**
     * The same comparison, for entry 8 and checkValue8.
     */
    public static boolean isInvalid2() {
        return checkValue8 != hashString(hashedStrings[8]) - elapsedMillis;
    }
}
