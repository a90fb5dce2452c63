/*
 * Runs a tile-map role-playing game on a 240x320 MIDP canvas: splash, title and help screens,
 * chapter loading, walking on maps driven by event scripts, menus and shops, turn-based battles,
 * and saving to the record store. The first thread started on run() reads the last key code and
 * passes it to processKey, which switches on runtimeState (1 map, 2 battle, 11 title and so on).
 * Each handler then redraws through waitFrame, and paint switches on the same state. Most state is
 * static and shared: stats holds both party members, the enemy and both experience totals, while
 * inventory, equipment, flags and learnedSpells are indexed by item, slot, flag and spell id.
 * startChapter must run before any map, event or battle code, because all of that reads the maps
 * array it fills. Handlers block the thread inside waitFrame while they animate, so one key's
 * effects finish before the next key is read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * run() has two jobs. The first call shows the splash and then runs the main loop; each later
 * call, started by startChapter, only repaints the loading screen. The threadStarted field tells
 * the two apart.
 */
public final class Game extends Canvas implements Runnable {
	/** Number of chapters already paid for. */
	private static byte payCount;
	/**
	 * Index into storyTexts and menuLabels on the help screen; the -6 key switches it between 0
	 * and 1.
	 */
	public int helpPage;
	/**
	 * Set by endBattle on a loss. While it is set, battle keys only push defeatTimer to 30, and
	 * paint shows the defeat box until the timer reaches 30 and then returns to the title.
	 */
	private boolean battleDefeated = false;
	/**
	 * Frames the defeat box has been shown; 30 ends it.
	 */
	private byte defeatTimer = 0;
	/**
	 * Idle animation counter for the hero in battle: values 0..4 draw one image, 5..9 another, and
	 * 10 draws the first again and resets to 0.
	 */
	private byte idleFrame;
	/**
	 * Set when the chosen spell costs more than the caster's mana. The next battle key only clears
	 * it, so the message box stays until it is dismissed.
	 */
	private boolean lowMana = false;
	/**
	 * Dialog characters per line, from 210 pixels divided by the width of one wide glyph. A dialog
	 * page holds two such lines, so handleGameKey divides text length by twice this value.
	 */
	public static byte textCharsPerLine;
	/**
	 * Heading strings for the help pages, indexed by helpPage.
	 */
	private static String[] menuLabels = new String[] { "\u6e38\u620f\u80cc\u666f", "\u6309\u952e\u6307\u5bfc",
			"\u5173\u4e8e\u6b64\u6e38\u620f" };
	/**
	 * Entries 0 and 1 are the help pages and 2 is the about page. runScript builds the payment
	 * prompt from entries 3, chapter + 4 and 10, so there is one entry from 4 to 9 per chapter
	 * that can lead on.
	 */
	private static String[] storyTexts = new String[] {
			"\u4e1c\u6c49\u672b\u5e74\uff0c\u519b\u9600\u6df7\u6218\uff0c\u5929\u4e0b\u5927\u4e71\u3002\u66f9\u64cd\u57fa\u672c\u7edf\u4e00\u5317\u65b9\u540e\uff0c\u6b32\u541e\u5e76\u6c5f\u5357\u3001\u7edf\u4e00\u5929\u4e0b\u3002\u4e03\u6708\uff0c\u4eb2\u7edf\u5927\u519b10\u4f59\u4e07\u5357\u5f81\u8346\u5dde\u3002\u4f01\u56fe\u5148\u706d\u5218\u8868\uff0c\u518d\u987a\u957f\u6c5f\u4e1c\u8fdb\uff0c\u51fb\u8d25\u5b59\u6743\uff0c\u4ee5\u7edf\u4e00\u5929\u4e0b\u3002\n",
			"\u4e0d\u540c\u89c6\u89d2\u63a7\u5236\u79fb\u52a8\u65b9\u5411\n 1,4\u952e\u4f5c\u7528\u76f8\u540c\n2,3\u952e\u4f5c\u7528\u76f8\u540c\n 6,9\u952e\u4f5c\u7528\u76f8\u540c\n7,8\u952e\u4f5c\u7528\u76f8\u540c\n\u786e\u8ba4\u952e\uff1a\u89e6\u53d1\u5267\u60c5\n\u5de6\u952e\uff1a\u8c03\u51fa\u9009\u5355\n\u53f3\u952e\uff1a\u8c03\u51fa\u5c5e\u6027\n",
			"\u670d\u52a1: \u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u6e38\u620f\u5f00\u53d1\u5546:\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u670d\u52a1\u4f9b\u8d27\u5546\uff1a\u793a\u4f8b\u7f51\u7edc\n\u7f51\u7ad9:www.studio.example\n\u5ba2\u670d:010-00000000\n",
			"\u53ea\u97002\u5143,\u4f53\u9a8c\u4e0b\u7ae0\u7cbe\u5f69:\n",
			"\u5468\u745c\u5192\u9669\u6f5c\u5165\u66f9\u8425\uff0c\u4fa6\u67e5\u66f9\u519b\u7684\u60c5\u51b5\uff0c\u66f9\u519b\u519b\u8425\u5230\u5e95\u662f\u4ec0\u4e48\u6837\u7684\u5462\uff1f\n",
			"\u66f9\u519b\u5982\u6b64\u5f3a\u5927\uff0c\u5468\u745c\u5c06\u548c\u9ec4\u76d6\u5546\u8ba8\u4ec0\u4e48\u5999\u8ba1\u6765\u5bf9\u4ed8\u66f9\u519b\uff1f\n",
			"\u60f3\u968f\u7740\u5468\u745c\u53c2\u52a0\u5927\u6c34\u6218\u5417\uff1f\u5728\u718a\u718a\u70c8\u706b\u4e4b\u4e2d\u6253\u8d25\u66f9\u64cd\u7684\u6c34\u519b\uff01\u522b\u5fd8\u4e86\u7ffb\u7ffb\u66f9\u519b\u9057\u7559\u8239\u4e0a\u7684\u5305\u88f9\u3002\n ",
			"\u534e\u5bb9\u9053\u8ff7\u8e2a\u590d\u6742\uff0c\u5343\u4e07\u4e0d\u8981\u8ff7\u8def\u4e86\u3002\n",
			"\u524d\u9762\u7684\u8def\u4e0a\u5c06\u4f1a\u6709\u4e24\u540d\u66f9\u64cd\u7684\u5927\u5c06\u8981\u62e6\u4f4f\u4f60\u7684\u53bb\u8def\uff0c\u4f1a\u662f\u54ea\u4e24\u4f4d\u5927\u5c06\u5462\uff1f\u80fd\u6253\u8d25\u4ed6\u4eec\u5417\uff1f\n",
			"\u603b\u7b97\u8ffd\u5230\u66f9\u64cd\u4e86\uff0c\u6253\u8d25\u4ed6\u5427\uff0c\u53d6\u5f97\u80dc\u5229\uff0c\u5434\u56fd\u53c8\u53ef\u4ee5\u6682\u65f6\u7684\u592a\u5e73\u4e86\u3002\n",
			"\u6e38\u620f\u5171\u4e03\u5173,\u65e0\u9700\u91cd\u590d\u4ed8\u8d39.\u611f\u8c22\u60a8\u652f\u6301\u56fd\u4ea7\u6e38\u620f\u4ea7\u4e1a.\n" };
	/**
	 * Grows by one each frame in drawWipeIn and drawWipeOut. Screens stop drawing the wipe once it
	 * passes 120, so setting it to 0 restarts the transition.
	 */
	private int wipeStep;
	/**
	 * Wrapped lines of the help, about or payment text on screen; rebuilt by wrapText whenever the
	 * page changes.
	 */
	private String[] pageLines;
	/**
	 * Wrapped once in the constructor and drawn by drawErrorScreen when a chapter or a save fails
	 * to load.
	 */
	private String[] errorLines;
	private Image splashImage;
	/**
	 * Six battle images of the current chapter. The enemy scene index plus the enemy's animation
	 * state selects one, so that sum must stay below 6.
	 */
	private static Image[] enemyImages;
	/**
	 * Hero battle images: 0 and 1 alternate while idle, 2 and up are attack poses picked by
	 * battleAnimStates[0], and 4 is drawn during spell effects.
	 */
	private static Image[] heroImages;
	private static Image[] commandIcons;
	private static Image[] cursorIcons;
	private static Image[] battleMagic;
	/**
	 * Pixel offsets for the hero pose images, indexed by 1 plus the pose state. Entry 3 is
	 * subtracted when the spell pose is drawn.
	 */
	private static int[] heroOffsetX;
	private static int[] heroOffsetY;
	/**
	 * Offsets for the enemy attack pose images, indexed by battleAnimStates[2]; entries 0 and 3
	 * are zero.
	 */
	private static int[] enemyOffsetX;
	private static int[] enemyOffsetY;
	/**
	 * Bar frame and the life and mana fills drawn in the battle header. paintBattle clips the
	 * fills to show the current share.
	 */
	private static Image[] battleUI;
	private static Image portrait;
	/**
	 * Positions of the four battle commands in cursor order: 0 at the top, 1 left, 2 bottom, 3
	 * right, forming a diamond. Each highlight sits two pixels up and left of its icon in
	 * commandIconX/Y.
	 */
	private static final int[] commandCursorX = { 159, 132, 159, 186 };
	private static final int[] commandCursorY = { 39, 59, 79, 59 };
	private static final int[] commandIconX = { 161, 134, 161, 188 };
	private static final int[] commandIconY = { 41, 61, 81, 61 };
	private Image titleBackground;
	private Image titleMenu;
	private Image sideFrame1;
	private Image sideFrame2;
	private Image frameImage;
	/**
	 * One entry per map of the current chapter, filled by startChapter from the chapter file and
	 * indexed by currentMap. Script commands change its tiles, objects and event states, and
	 * saveGame stores them.
	 */
	private static World[] maps;
	private static byte currentMap;
	/**
	 * Sheet loaded once from the hero image at startup. The battle paint draws the second party
	 * member from it as frame 12 plus the animation state.
	 */
	public static SpriteSheet actorSprite;
	/**
	 * Tile position of the player on the current map, signed bytes like all map coordinates.
	 */
	public byte playerX;
	public byte playerY;
	/**
	 * Position where the player last came to rest. eventConditionsHold only lets events trigger
	 * while it equals playerX/playerY.
	 */
	public static byte restX;
	public static byte restY;
	/**
	 * Even values 0, 2, 4 and 6 are the standing poses for the LEFT, UP, RIGHT and DOWN moves;
	 * each odd value is the step pose shown for 200 ms in the middle of that move.
	 */
	public static byte playerDirection;
	/**
	 * Number of maps read from the chapter file; sizes the maps array and bounds the map loops in
	 * saveGame and loadGame.
	 */
	private static byte mapCount;
	/**
	 * Tile the player last inspected with FIRE, or -1. Event condition type 3 compares against it,
	 * and starting an event clears it.
	 */
	private static byte targetX;
	private static byte targetY;
	/**
	 * Enemy id of the last won battle, set when the victory screen is confirmed. Event condition
	 * type 5 compares against it, and starting an event clears it.
	 */
	private static byte lastEnemy;
	/**
	 * Text shown by the quest entry of the main menu. Script command 19 replaces it, and saveGame
	 * stores it in record 2.
	 */
	private static String questText;
	/**
	 * View and object caches, set to -1 when objects change, a chapter loads or a battle starts so
	 * that they are rebuilt.
	 */
	public static byte viewCacheX;
	public static byte viewCacheY;
	public static byte objectCache;
	/**
	 * True right after entering a map. Condition type 1 requires it, and processKey lets the idle
	 * key code through while it is set, so entry events run without a key press.
	 */
	private static boolean justEntered;
	/**
	 * Open overlay on the map: 0 none, 1 system menu, 2 main menu, 3 status, 4 item tabs, 5 item
	 * use, 6 spell list, 7 heal target, 8 quest text, 9 shop, 10 item info, 11 equipment.
	 */
	private static byte menuState;
	/**
	 * Index of the event whose script runs, -1 when none. While it is 0 or more, keys advance the
	 * script instead of moving the player.
	 */
	public byte currentEvent;
	/**
	 * Position in the running event's command list; -1 when no script has run yet.
	 */
	public static byte scriptStep;
	/**
	 * 1 with the hero alone, 2 with both members; drives partyLast in battle and which rows menus
	 * show.
	 */
	private static byte partySize;
	/**
	 * Page of the dialog text being shown. In the item use screen (menu 5) it holds the chosen
	 * member, 0 or 1.
	 */
	public static byte dialogPage;
	/**
	 * Per member (base 0 and 10): level, max life, life, max mana, mana, attack,
	 * defense, magic attack, magic defense, agility. 20..29 hold the enemy, 30
	 * and 31 the experience of both members.
	 */
	private static short[] stats = new short[32];
	/**
	 * Successful steps since the last encounter roll reset. Setting it to -5 after a battle, map
	 * change or autosave makes the first five steps safe.
	 */
	private static byte stepCount = 0;
	/**
	 * Start values for stats 0..19: the hero block then the second member's block, in the order
	 * given on stats. The second member starts at level 3.
	 */
	private static byte[] initialStats = { 1, 45, 45, 20, 20, 25, 30, 30, 20, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98,
			25 };
	/**
	 * Highlighted row of the open menu. It also holds the member on status, spell and equipment
	 * screens, the shop category in menu 9 (4 means selling), and -1 or -2 while a save is shown
	 * as running or finished.
	 */
	private static byte menuCursor;
	/**
	 * Index of the highlighted entry in shopListItems or spellList.
	 */
	private static byte listCursor;
	/**
	 * Index 0..6 of the loaded chapter; picks image folders, texts and the next chapter.
	 */
	private static byte chapter;
	public static byte statusFlag = 0;
	/**
	 * Item or spell id chosen in the open menu, depending on the screen.
	 */
	private static byte selectedItem;
	/**
	 * Member a single-target heal spell affects outside battle: 0 hero, 1 second member.
	 */
	private static byte healTarget;
	/**
	 * 1 while an automatic save runs, which makes paintState show a message box.
	 */
	private static byte autoSaving;
	/**
	 * 1 when item info was opened from the shop, so closing it returns there; 0 when opened from
	 * the battle item list, so closing it returns to battle.
	 */
	private static byte detailMode;
	private static byte detailItem;
	/**
	 * Title menu row 0..6, wrapping. Row 1 is skipped while no save store exists.
	 */
	private static byte titleCursor;
	/**
	 * 1..4 while fading, 0 for none. paint then blackens 2 * fadeStep lines of every 8-pixel band.
	 */
	private static byte fadeStep = 0;
	/**
	 * Story flags. 0..9 carry across chapters and are cleared only by resetState; startChapter
	 * clears 10..63. A save made at a chapter's end restores only the low ones.
	 */
	private static boolean[] flags = new boolean[64];
	/**
	 * Count of each item id owned; the paths that add items keep it at 99 or below.
	 */
	private static byte[] inventory = new byte[32];
	/**
	 * Equipped item ids: weapon, body and accessory for the hero at 0..2 and for the second member
	 * at 3..5. 0 is the empty slot.
	 */
	private static byte[] equipment = new byte[6];
	public static boolean enabled = true;
	/**
	 * Gold, kept at 9999 or below where it is added.
	 */
	private static short money;
	/**
	 * Item ids listed by the shop or item tab screens; rebuilt whenever the tab or stock changes.
	 */
	private static byte[] shopListItems;
	/**
	 * 1 for each known spell id. The hero's list shows ids 1..6 and the second member's ids 7..13.
	 */
	private static byte[] learnedSpells = new byte[14];
	/**
	 * Level growth curve. levelUpCharacter scales gains by fibonacci[L-1] / (fibonacci[L] * L) at
	 * the new level L, so each level adds less.
	 */
	private static final short[] fibonacci = { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597,
			2584, 4181, 6765, 10946, 17711 };
	/**
	 * Item id ranges per category: 1..8 weapons, 9..14 body, 15..19 accessories, 20..29 medicine,
	 * and 1..30 for the sell list, indexed by tab or shop category.
	 */
	private byte[] categoryFirst = { 1, 9, 15, 20, 1 };
	private byte[] categoryLast = { 8, 14, 19, 29, 30 };
	/**
	 * Headings of the shop screens, indexed by category 0..4.
	 */
	private String[] shopTitles = { "\u8d2d\u4e70\u6b66\u5668", "\u8d2d\u4e70\u8863\u670d", "\u8d2d\u4e70\u9970\u54c1",
			"\u8d2d\u4e70\u836f\u8349", "\u51fa\u552e\u7269\u54c1" };
	/**
	 * Names indexed by item id; entry 0 is shown for an empty equipment slot.
	 */
	private static String[] itemNames = { "\u65e0", "\u7cbe\u94a2\u5251", "\u5b9d\u5251", "\u767d\u708e\u9ec4\u72fc\u5251",
			"\u98de\u8679\u5251", "\u9f99\u6cc9\u5251", "\u7384\u94c1\u5251", "\u4e7e\u5764\u621f",
			"\u53e4\u952d\u5200", "\u94a2\u7532", "\u7cbe\u94a2\u7532", "\u70c8\u706b\u91d1\u5c18",
			"\u9f99\u4e4b\u94e0\u7532", "\u9f99\u4e4b\u5c0a\u94e0\u7532", "\u864e\u9879\u9f99\u7eb9\u94e0",
			"\u6c34\u6676\u73af", "\u6e05\u795e\u73af", "\u971c\u9b42\u9774", "\u795e\u98ce\u7b26",
			"\u9f99\u795e\u4f69", "\u5730\u7a14\u6839", "\u4e07\u7075\u6563", "\u4eba\u53c2\t", "\u9e7f\u8338",
			"\u96e8\u7687\u82b1", "\u5c06\u58eb\u9152", "\u718a\u80c6", "\u5929\u5c71\u96ea\u83b2",
			"\u4eba\u53c2\u738b", "\u767e\u5e74\u7075\u829d" };
	/**
	 * Buying price per item id; selling returns half, rounded down.
	 */
	private static short[] itemPrices = { 0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45,
			90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600 };
	/** Item bonuses packed as bit fields, read by getItemStat. */
	private static int[] itemStats = { 0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016,
			1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960,
			19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095 };
	/**
	 * Descriptions per item id, wrapped to the panel width by drawItemDetail.
	 */
	private static String[] itemDescriptions = { "",
			"\u7531\u666e\u901a\u94c1\u5320\u7528\u7cbe\u94c1\u6240\u94f8\u4e4b\u5251\u3002\u653b\u51fb\u529b+2",
			"\u7531\u6210\u540d\u591a\u5e74\u7684\u94f8\u9020\u5e08\u503e\u529b\u6240\u94f8\u3002\u653b\u51fb\u529b+5",
			"\u5251\u8eab\u8f7b\u76c8\u5374\u5177\u6709\u5f88\u5927\u6740\u4f24\u529b\uff0c\u5251\u4e00\u51fa\u9798\u4fbf\u53d1\u51fa\u5bd2\u5149\u9707\u6151\u654c\u4eba\u3002\u653b\u51fb\u529b+10",
			"\u5251\u4e0a\u9644\u7740\u4e86\u5f69\u8679\u7684\u7075\u6c14\uff0c\u80fd\u8bfb\u61c2\u4e3b\u4eba\u7684\u610f\u613f\u3002\u653b\u51fb\u529b+15",
			"\u5251\u5bbd\u4e09\u5bf8\u949d\u800c\u65e0\u950b\uff0c\u66fe\u5728\u9f99\u6cc9\u4e4b\u4e2d\u4fee\u70bc\u591a\u5e74\u3002\u653b\u51fb\u529b+25",
			"\u7528\u4e07\u5e74\u7384\u94c1\u6240\u94f8\uff0c\u4e16\u95f4\u5c11\u6709\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
			"\u6b64\u7269\u4e0d\u77e5\u6765\u81ea\u4f55\u5904\uff0c\u81ea\u5929\u5730\u4e7e\u5764\u6709\u4e8b\u5b83\u4fbf\u5b58\u5728\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
			"\u5200\u8eab\u666e\u901a\uff0c\u4f46\u6740\u6c14\u5341\u8db3\uff0c\u4e43\u5468\u745c\u5fc5\u5907\u8d34\u8eab\u6b66\u5668\u3002\u653b\u51fb\u529b+47",
			"\u94a2\u7532\u6240\u5236\uff0c\u5b9e\u7528\u548c\u7f8e\u89c2\u6027\u90fd\u4e00\u822c\u3002\u9632\u5fa1\u529b+3",
			"\u5c06\u58eb\u51fa\u5f81\u65f6\u6240\u7a7f\u4e4b\u62a4\u7532\uff0c\u9632\u5fa1\u6548\u679c\u751a\u4f73\u3002\u9632\u5fa1\u529b+7",
			"\u5728\u7cbe\u94a2\u4e2d\u6df7\u5408\u91d1\u5c18\uff0c\u7ecf\u9ad8\u6e29\u70bc\u9020\uff0c\u6709\u9632\u5fa1\u4e0e\u6cbb\u7597\u5c5e\u6027\u3002\u9632\u5fa1\u529b+13",
			"\u7f55\u89c1\u9f99\u9cde\u767e\u70bc\u800c\u6210\uff0c\u5c5e\u9632\u5fa1\u4e2d\u6781\u54c1\u3002\u9632\u5fa1\u529b+22",
			"\u7f55\u89c1\u7684\u81f3\u5c0a\u9f99\u9cde\u5343\u70bc\u800c\u6210\u3002\u9632\u5fa1\u529b\u60ca\u4eba\u3002\u9632\u5fa1\u529b+30\uff0c\u9b54\u9632+5",
			"\u878d\u5408\u6709\u731b\u864e\u4e0e\u795e\u9f99\u7cbe\u6c14\u795e\u7684\u94e0\u7532\uff0c\u94e0\u7532\u4e2d\u7684\u81f3\u5c0a\u3002\u9632\u5fa1\u529b+25\uff0c\u9b54\u9632+15\uff0c \u654f\u6377+10",
			"\u666e\u901a\u9970\u54c1\uff0c\u4ef7\u683c\u4fbf\u5b9c\u3002\u654f\u6377+3\uff0c\u9632\u5fa1\u529b+2",
			"\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u73af\uff0c\u5e26\u4e0a\u4e4b\u540e\u795e\u6e05\u6c14\u723d\u3002\u654f\u6377+10",
			"\u7f55\u89c1\u91d1\u5c5e\u953b\u9020\uff0c\u5c5e\u9632\u5fa1\u4e2d\u6781\u54c1\u3002\u9632\u5fa1\u529b+9\uff0c\u9b54\u9632+6",
			"\u5bab\u5ef7\u540d\u5320\u6240\u5236\uff0c\u4e3e\u4e16\u95fb\u540d\u7684\u5b9d\u7269\u4e4b\u4e00\u3002\u5177\u6709\u795e\u529b\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
			"\u4e16\u95f4\u6781\u54c1\u9996\u9970\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
			"\u91c7\u5730\u4e4b\u7075\u6c14\u5f62\u6210\u7684\u6839\uff0c\u6709\u4e00\u5b9a\u7597\u4f24\u6548\u679c\u3002\u5355\u4eba\u751f\u547d\u503c+10",
			"\u540d\u533b\u6240\u5236\u7597\u4f24\u836f\uff0c\u6548\u679c\u751a\u4f73\u3002\u5355\u4eba\u751f\u547d+20",
			"\u4f17\u4eba\u7686\u77e5\u4e4b\u8865\u8840\u4e0a\u54c1\u3002\u5355\u4eba\u751f\u547d+50",
			"\u8865\u8840\u5723\u836f\uff0c\u4e00\u822c\u7687\u5ba4\u624d\u53ef\u4f7f\u7528\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
			"\u96c6\u96e8\u800c\u6210\u7684\u9c9c\u82b1\uff0c\u6709\u5b81\u795e\u56de\u6c14\u7684\u4f5c\u7528\u3002\u5355\u4eba\u6cd5\u529b\u503c+10",
			"\u5c06\u58eb\u51fa\u5f81\u524d\u6240\u996e\u4e4b\u9152\uff0c\u4f20\u8bf4\u559d\u8fc7\u540e\u6240\u5411\u62ab\u9761\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
			"\u6b66\u6797\u4eba\u58eb\u56de\u6c14\u5723\u54c1\uff0c\u4f46\u80fd\u654c\u8fc7\u718a\u7684\u4eba\u5be5\u5be5\u65e0\u51e0\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
			"\u751f\u4e8e\u9ad8\u5c71\u4e4b\u4e0a\uff0c\u975e\u5e38\u4eba\u6240\u80fd\u53d6\u5f97\u4e4b\u56de\u6c14\u4ed9\u836f\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
			"\u96be\u5f97\u4e00\u89c1\u4e4b\u6ecb\u8865\u826f\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
			"\u767e\u5e74\u4e00\u5f97\u4e4b\u56de\u590d\u5723\u836f\uff0c\u4e16\u4e0a\u5e76\u65e0\u51e0\u4e2a\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1" };
	/**
	 * Loading progress from 0 to 360; drawChapterTitle shows it as a bar loadProgress / 3 pixels
	 * wide within 120.
	 */
	private int loadProgress;
	/**
	 * Flipped on each battle and title frame to flash cursors, and by the loading thread while it
	 * animates.
	 */
	private boolean blink;
	private boolean dirty = true;
	private int[] menuColors = { 3276960, 3276986, 1704106, 4849834 };
	/**
	 * Command names; the one under commandCursor is drawn at the top left of the battle screen.
	 */
	private String[] battleCommands = { "\u653b\u51fb", "\u6cd5\u672f", "\u7269\u54c1", "\u9003\u8dd1" };
	/**
	 * The proportional, plain, small font that every screen draws with.
	 */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineHeight = font.getHeight();
	/**
	 * Size of the menu panels. They are centred with (240 - width) >> 1 and (320 - height) >> 1,
	 * which gives an origin of 25,5.
	 */
	public static int panelWidth = 190;
	public static int panelHeight = 310;
	/**
	 * Music setting, saved as one byte in the "sound" record store.
	 */
	public static boolean musicOn;
	/**
	 * Looping MIDI player, or null when closed.
	 */
	public static Player music;
	public static Image backBuffer;
	public static Image frontBuffer;
	/**
	 * Set by the first run() call, so any later call only animates the loading screen.
	 */
	private boolean threadStarted;
	/**
	 * Set by the title menu's exit row; the main loop then stops music and destroys the MIDlet.
	 */
	private boolean exitRequested;
	public static Game instance;
	public Image battleBackground;
	/**
	 * Spell ids shown in the out-of-battle spell list for the selected member, built by
	 * collectSpells.
	 */
	private byte[] spellList;
	/**
	 * Names indexed by spell id. Ids 1..13 are player spells; higher ids are reached only through
	 * enemySpells.
	 */
	private static String[] spellNames = { "", "\u5251\u6cd5\u96f7\u9706\u51fb", "\u6b66\u4ed9\u5251", "\u4f0f\u9b54\u5251",
			"\u9f99\u5578\u4e5d\u5929", "\u8f5f\u7130", "\u706b\u708e\u672f", "\u81f4\u547d\u5730\u88c2",
			"\u8f6e\u56de\u795e\u6c14", "\u98de\u7389\u6f2b\u5929", "\u5706\u5149\u9644\u4f53", "\u5f3a\u5316",
			"\u91d1\u5149\u62a4\u4f53", "\u7384\u5929\u771f\u6c14", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0",
			"\u53f6\u821e\u672f", "\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
			"\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u51b0", "\u94c1\u6811\u5f00\u82b1",
			"\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u7075\u722a", "\u72c2\u6d6a\u88ad",
			"\u9b54\u7130\u6c14" };
	/**
	 * Multiplier on magic attack in spell damage, per action id. Ids 0..3 are physical and never
	 * use it.
	 */
	private static final byte[] spellPower = { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3,
			2, 2, 2, 2, 3 };
	/**
	 * Mana cost per action id, paid by applyAttack for every action of 0 or more; the plain attack
	 * 0 costs nothing.
	 */
	private static final byte[] spellCost = { 0, 15, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40,
			60, 50, 80, 90, 70, 40, 50, 40, 45, 100 };
	/**
	 * Spell each enemy id may cast; battleEnemyTurn picks it on half of the turns, and 0 means a
	 * physical attack.
	 */
	private static final byte[] enemySpells = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Enemy level, life, mana and attack, one byte each. */
	private static final int[] enemyBaseStats = { 0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406,
			107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621,
			245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466,
			317367996, 127285052, 179587920, 248008851, 264786067, 351782844 };
	/** Enemy defense, magic attack, magic defense and agility, one byte each. */
	private static final int[] enemyExtraStats = { 0, 252316175, 336531225, 672736030, 672736035, 840510765,
			1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168,
			1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249,
			-1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760 };
	/**
	 * Experience each enemy id gives on defeat.
	 */
	private static final short[] enemyExp = { 0, 6, 5, 6, 7, 8, 8, 10, 8, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30,
			35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385 };
	/** Gold is the value / 320, the dropped item the value modulo the inventory size. */
	private static final short[] enemyRewards = { 0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200,
			4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811,
			19218, 25606, 32013 };
	/**
	 * Total experience needed for each level. checkLevelUp compares against the entry for level +
	 * 1, so reaching 21 at level 1 gives level 2.
	 */
	private static final short[] expTable = { 0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429,
			3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000 };
	/**
	 * Enemy of the running battle; indexes the enemy tables.
	 */
	private static byte enemyId;
	/**
	 * Index of the last party member in battle, partySize - 1.
	 */
	private static byte partyLast;
	/**
	 * First of the chapter's battle images used for this enemy.
	 */
	private static byte enemyImage;
	/**
	 * 0 choosing a command, 1 spell list, 2 item list, 3 choosing a target, 4 result screen,
	 * negative while an action animates.
	 */
	private static byte battlePhase;
	private static byte commandCursor;
	/**
	 * Action id last applied by applyAttack, cleared when a turn passes.
	 */
	private static byte lastAction;
	/**
	 * Where the damage number is drawn: 0..2 the hero, 3..5 the second member, 6..8 the enemy,
	 * each as defender * 3 plus 1 for a life gain or 2 for a mana gain. -1 hides it.
	 */
	private static byte damageSlot;
	/**
	 * Defender index for heals and items: 0 hero, 1 second member.
	 */
	private static byte target;
	/**
	 * Chosen action, set by paintBattle from the list cursor: the spell id, or the negated item id
	 * in the item list.
	 */
	private static byte selection;
	/**
	 * Whose turn it is: 0 hero, 1 second member, 2 enemy.
	 */
	private static byte turn;
	/**
	 * Result of the battle: 0 victory, 1 defeat, 2 fled.
	 */
	private static byte battleResult;
	/**
	 * -1 or 1 after a physical hit on member 0 or 1; when it is 1, paintBattle moves the enemy
	 * image 64 left and 185 up.
	 */
	private static byte enemyShift;
	/**
	 * Cursor in the battle spell or item list; paintBattle clamps it, since the keys only add or
	 * subtract.
	 */
	private static byte battleCursor;
	/**
	 * Effect id 15..19 set by attack spells 4..9. paintBattle draws the flash and frames for
	 * effects 15 and 16.
	 */
	private static byte magicEffect;
	/**
	 * Pose of each fighter by index: 0 hero, 1 second member, 2 enemy.
	 */
	private static byte[] battleAnimStates = { 0, 0, 0 };
	/**
	 * Number to show for the last action: damage, healing, or 0 for a miss.
	 */
	private static short damage;
	/**
	 * Countdowns for the party's and the enemy's actions. They run -1, -2 and so on once per
	 * painted frame until -15 passes the turn; the enemy's first counts up to 10 before acting.
	 */
	private static int heroTimer;
	private static int enemyTimer;
	/**
	 * Lines of the victory panel; resultCount is their number once endBattle finishes.
	 */
	private static String[] resultLines;
	private static byte resultCount;
	private static final int[] battleColorPalette = { 0xCC0000, 0xCC00, 0xCC };
	/**
	 * Member whose life and mana bars the battle header shows.
	 */
	private byte hudMember;
	/**
	 * Set when the second member falls. Confirming the victory screen puts them back in the party
	 * with at least 1 life.
	 */
	private boolean reviveAlly;
	/**
	 * Last key code from keyPressed or keyRepeated, polled by the run loop; -1000 means no key.
	 */
	private static int lastKey = -1000;
	/**
	 * When true, processKey clears lastKey after handling it, so the key acts once; walking keys
	 * held on the map keep repeating.
	 */
	private static boolean keyIsUp;
	/**
	 * Top-level screen: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
	 * settings, 17 about, 18 and 19 wipes, 101 title flicker, 102 payment prompt.
	 */
	private static byte runtimeState;
	/**
	 * Splash ticks of 100 ms; at 10 the second image loads and at 30 the title opens.
	 */
	private static byte splashTimer;
	private static Random random = new Random();

	/**
	 * Builds the canvas, reads the stored paid-chapter count and sound setting, measures the font,
	 * and starts the thread that shows the splash. Every field run() reads is set before that
	 * thread starts.
	 */
	public Game() {
		// Full screen so the fixed 240x320 layout covers the display.
		setFullScreenMode(true);
		musicOn = true;
		instance = this;
		backBuffer = Image.createImage(240, 320);
		frontBuffer = Image.createImage(240, 320);
		// The "pay" store holds one record of one byte, the number of paid chapters. A missing
		// store raises RecordStoreException, which means nothing is paid.
		try {
			RecordStore recordstore = RecordStore.openRecordStore("pay", false);
			payCount = recordstore.getRecord(1)[0];
			recordstore.closeRecordStore();
		} catch (RecordStoreException recordstoreexception) {
			payCount = 0;
		}
		// A font that reports width 0 for the glyph would divide by zero, so 12 characters per
		// line is used instead.
		if (font.charWidth('\u4e2d') != 0) {
			textCharsPerLine = (byte) (210 / font.charWidth('\u4e2d'));
		} else {
			textCharsPerLine = 12;
		}
		// Starts on the splash screen, which run() animates and any key skips.
		runtimeState = 12;
		errorLines = wrapText(
				"\u672c\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS\u7f51\u7edc\u4e0b\u8f7d\u8d44\u6e90\u3002\u5982\u679c\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u5219\u53ef\u80fd\u662f\u7531\u4e8e\u60a8\u7684\u7f51\u7edc\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5c1d\u8bd5\u6216\u5728\u7f51\u7edc\u901a\u7545\u65f6\u518d\u8bd5",
				216, font, '\n');
		// First splash image; run() swaps it for a second one at tick 10.
		splashImage = loadImage("/net.png");
		// Same one-byte record layout as the "pay" store; a missing store means music on.
		try {
			RecordStore recordstore = RecordStore.openRecordStore("sound",
					false);
			musicOn = recordstore.getRecord(1)[0] == 1;
			recordstore.closeRecordStore();
		} catch (RecordStoreException recordstoreexception) {
			musicOn = true;
		}
		(new Thread(this)).start();
	}

	/**
	 * Sets up a fresh party for a new game: one member, only spell 4 known, flags 0..9 cleared,
	 * empty inventory and equipment, 200 gold, and stats 0..19 from initialStats. The enemy block
	 * 20..29 is filled by each battle instead.
	 */
	private void resetState() {
		partySize = 1;
		for (int i = learnedSpells.length - 1; i >= 0; --i) {
			learnedSpells[i] = 0;
		}
		// Spell 4 lies in the hero's range 1..6, so the hero's list starts with one entry.
		learnedSpells[4] = 1;
		for (int j = 9; j >= 0; --j) {
			flags[j] = false;
		}
		for (int k = inventory.length - 1; k >= 0; --k) {
			inventory[k] = 0;
		}

		for (int l = equipment.length - 1; l >= 0; --l) {
			equipment[l] = 0;
		}

		money = 200;
		for (int i1 = 19; i1 >= 0; --i1) {
			stats[i1] = initialStats[i1];
		}

		// Hero experience starts at 0. The second member's 62 equals the table value for level 3,
		// matching that member's starting level.
		stats[30] = 0;
		stats[31] = 62;
	}

	/**
	 * An IOException leaves actorSprite null; it is only drawn in battles with two members.
	 */
	private void loadHeroSprite() {
		try {
			actorSprite = new SpriteSheet(1, getClass()
					.getResourceAsStream("/man.png"), 240, 320);
		} catch (IOException ioexception) {
		}
	}

	/**
	 * Swaps in the battle images of a chapter. The previous chapter's images are dropped and gc
	 * requested first, so both sets are never held at once; the shared images under /bm/ are
	 * reloaded every call.
	 */
	private void loadChapterImages(byte chapterIndex) {
		battleBackground = null;
		enemyImages = null;
		System.gc();
		// Chapters 1, 3, 4, 5 and 6 each have a folder with a background and images 0..5. Any
		// other index leaves both fields null.
		switch (chapterIndex) {
		default:
			break;

		case 1: // '\001'
			battleBackground = loadImageSafe("/b1/back.png");
			enemyImages = new Image[6];
			for (int i = 0; i < enemyImages.length; ++i) {
				enemyImages[i] = loadImageSafe("/b1/" + i + ".png");
			}

			break;

		case 3: // '\003'
			battleBackground = loadImageSafe("/b3/back.png");
			enemyImages = new Image[6];
			for (int i = 0; i < enemyImages.length; ++i) {
				enemyImages[i] = loadImageSafe("/b3/" + i + ".png");
			}

			break;

		case 4: // '\004'
			battleBackground = loadImageSafe("/b4/back.png");
			enemyImages = new Image[6];
			for (int i = 0; i < enemyImages.length; ++i) {
				enemyImages[i] = loadImageSafe("/b4/" + i + ".png");
			}

			break;

		case 5: // '\005'
			battleBackground = loadImageSafe("/b5/back.png");
			enemyImages = new Image[6];
			for (int i = 0; i < enemyImages.length; ++i) {
				enemyImages[i] = loadImageSafe("/b5/" + i + ".png");
			}

			break;

		case 6: // '\006'
			battleBackground = loadImageSafe("/b6/back.png");
			enemyImages = new Image[6];
			for (int i = 0; i < enemyImages.length; ++i) {
				enemyImages[i] = loadImageSafe("/b6/" + i + ".png");
			}

			break;
		}
		heroImages = new Image[5];
		for (int i = 0; i < heroImages.length; ++i) {
			heroImages[i] = loadImageSafe("/bm/r" + i + ".png");
		}

		commandIcons = new Image[4];
		for (int i = 0; i < commandIcons.length; ++i) {
			commandIcons[i] = loadImageSafe("/bm/t" + i + ".png");
		}
		cursorIcons = new Image[3];
		for (int i = 0; i < cursorIcons.length; ++i) {
			cursorIcons[i] = loadImageSafe("/bm/z" + i + ".png");
		}

		battleUI = new Image[3];
		for (int j1 = 0; j1 < battleUI.length; ++j1) {
			battleUI[j1] = loadImageSafe("/bm/hp" + j1 + ".png");
		}

		battleMagic = new Image[4];
		for (int k1 = 0; k1 < battleMagic.length; ++k1) {
			battleMagic[k1] = loadImageSafe("/bm/mf" + k1 + ".png");
		}

		// Portrait drawn in the battle header and at the top of the party menus.
		portrait = loadImageSafe("/t0.png");
		// Enemy pose offsets by pose 0..5 and hero pose offsets by 1 plus the pose, used by
		// paintBattle.
		enemyOffsetX = new int[] { 0, 70, 70, 0, 70, 70 };
		enemyOffsetY = new int[] { 0, 70, 70, 0, 70, 70 };
		heroOffsetX = new int[] { 0, -70, -80, -10 };
		heroOffsetY = new int[] { 0, -65, -70, -10 };
	}

	/**
	 * Loads chapter index: battle images, then the map file /m<index>.png read as a raw byte
	 * stream (two skipped bytes, a map count, each map's data through World.load, then the start x
	 * and y), then the map sprite sheet. Last, it resets all map, menu and script state.
	 * IOException reaches the caller, which shows the error screen.
	 */
	private void startChapter(byte index) throws IOException {
		chapter = index;
		// Dropped first so the old sheet can be collected while the new chapter loads.
		World.sprites = null;
		loadChapterImages(chapter);
		// State 14 has to be set before the second thread starts, because that thread only loops
		// while the state stays 14.
		runtimeState = 14;
		loadProgress = 0;
		// Draws the first loading frame at once, before the slow reads start.
		repaint();
		serviceRepaints();
		// a second run() keeps repainting the loading screen meanwhile
		(new Thread(this)).start();
		autoSaving = 0;
		InputStream inputstream = getClass().getResourceAsStream(
				"/m" + index + ".png");
		loadProgress = 40;
		// Skips the two leading bytes of the file.
		inputstream.skip(2L);
		mapCount = (byte) inputstream.read();
		loadProgress = 50;
		// Nothing is inspected and no enemy is beaten yet, so conditions of types 3 and 5 fail
		// until that happens.
		targetX = -1;
		targetY = -1;
		lastEnemy = -1;
		questText = "\u51fb\u9000\u66f9\u519b";
		// One World per map. Each load call reads exactly its own map's bytes, so the maps must be
		// read in order.
		maps = new World[mapCount];
		for (byte map = 0; map < mapCount; map++) {
			maps[map] = new World();
			maps[map].load(inputstream, map);
		}

		loadProgress = 110;
		// The start position follows the map data. restX/restY are set too, so entry events can
		// trigger before the first step.
		restX = playerX = (byte) inputstream.read();
		restY = playerY = (byte) inputstream.read();
		maps[0].originX = playerX;
		maps[0].originY = playerY;
		playerDirection = 0;
		inputstream.close();
		InputStream inputstream1 = null;
		loadProgress = 120;
		// Chapters 0, 2 and 5 share the p0 sheet, 1, 3 and 4 share p1, and 6 uses p2.
		switch (index) {
		case 0: // '\0'
			inputstream1 = getClass().getResourceAsStream("/p0.png");
			break;

		case 1: // '\001'
			inputstream1 = getClass().getResourceAsStream("/p1.png");
			break;

		case 2: // '\002'
			inputstream1 = getClass().getResourceAsStream("/p0.png");
			break;

		case 3: // '\003'
			inputstream1 = getClass().getResourceAsStream("/p1.png");
			break;

		case 4: // '\004'
			inputstream1 = getClass().getResourceAsStream("/p1.png");
			break;

		case 5: // '\005'
			inputstream1 = getClass().getResourceAsStream("/p0.png");
			break;

		case 6:
			inputstream1 = getClass().getResourceAsStream("/p2.png");
			break;

		default:
			break;
		}
		loadProgress = 160;
		currentMap = 0;
		World.sprites = new SpriteSheet(0, inputstream1, 240, 320);
		// Flags 10..63 belong to one chapter; 0..9 carry over.
		for (int length = flags.length, i = 10; i < length; ++i) {
			flags[i] = false;
		}

		inputstream1.close();
		loadProgress = 260;
		loadProgress = 300;
		loadProgress = 360;
		// Chapters always begin on map 0, and its frames must be loaded before the first render.
		buildWalkMap(0);
		// Leaving state 14 also ends the loading thread's loop.
		runtimeState = 1;
		menuCursor = 0;
		listCursor = 0;
		menuState = 0;
		// -1 marks no event, no script step, no dialog and empty caches.
		currentEvent = -1;
		scriptStep = -1;
		dialogPage = -1;
		viewCacheX = -1;
		viewCacheY = -1;
		objectCache = -1;
		// -1 makes the encounter roll impossible for the first two steps.
		stepCount = -1;
		// Entry events of map 0 run on the first idle pass of the main loop.
		justEntered = true;
	}

	/** Loads only the sprite frames the given map uses. */
	private void buildWalkMap(int mapIndex) {
		// Releases every frame of the sheet, then loads only the frames for the tile kinds 0..6
		// present in the map (the low three bits of each tile) and the frames its objects use.
		World map = maps[mapIndex];
		int count = World.sprites.getFrameCount();
		byte[] usage = new byte[count];
		byte[] frameIds = new byte[count];
		for (byte b = 0; b < usage.length; b++) {
			frameIds[b] = b;
			World.sprites.releaseFrame(b);
		}

		// tiles & 7 gives the kind 0..7; only kinds 0..6 get frames loaded below.
		boolean[] tileUsed = new boolean[8];
		for (byte row = 0; row < map.width; row++) {
			for (byte col = 0; col < map.height; col++) {
				tileUsed[map.tiles[row][col] & 7] = true;
			}
		}

		for (byte b = 0; b < 7; b++) {
			if (tileUsed[b]) {
				World.sprites.loadFrame(b);
			}
		}

		// Object frames at or beyond the sheet's count are skipped, so usage is never indexed out
		// of range.
		for (byte b = 0; b < map.objectCount; b++) {
			if (map.objSprite[b] < usage.length) {
				usage[map.objSprite[b]]++;
			}
		}

		// frameIds[b] equals b, so every frame used by at least one object is loaded once.
		for (byte b = 0; b < usage.length; b++) {
			if (usage[b] > 0) {
				World.sprites.loadFrame(frameIds[b]);
			}
		}

	}

	/**
	 * Handles one game action on the map, switching on menuState. With no overlay and no script
	 * running, it moves the player, opens a menu or inspects a tile, rolls for an encounter and
	 * looks for events to start; while a script runs, only the confirm keys advance dialog or the
	 * script.
	 */
	private void handleGameKey(int i) {
		switch (menuState) {
		default:
			break;

		case 0: // '\0'
			if (currentEvent < 0) {
				boolean flag = false;
				switch (i) {
				default:
					break;

				// -7 and -6 are the soft key codes that processKey passes through unchanged. -7
				// opens the main menu (state 2) and -6 the system menu (state 1).
				case -7:
					menuState = 2;
					menuCursor = 0;
					break;

				case -6:
					menuState = 1;
					menuCursor = 0;
					break;

				// Each move checks the target tile, shows the step pose for 200 ms, then the
				// standing pose. The view follows the player even when the step is blocked, and
				// restY is updated last so eventConditionsHold sees the player at rest.
				case UP:
					if (maps[currentMap].isPassable(playerX, playerY - 1)) {
						playerY--;
						stepCount++;
						flag = true;
					}
					playerDirection = 3;
					maps[currentMap].originX = playerX;
					maps[currentMap].originY = playerY;
					waitFrame(200);
					playerDirection = 2;
					restY = playerY;
					break;

				case LEFT:
					if (maps[currentMap].isPassable(playerX - 1, playerY)) {
						playerX--;
						stepCount++;
						flag = true;
					}
					playerDirection = 1;
					maps[currentMap].originX = playerX;
					maps[currentMap].originY = playerY;
					waitFrame(200);
					playerDirection = 0;
					restX = playerX;
					break;

				case RIGHT:
					if (maps[currentMap].isPassable(playerX + 1, playerY)) {
						playerX++;
						stepCount++;
						flag = true;
					}
					playerDirection = 5;
					maps[currentMap].originX = playerX;
					maps[currentMap].originY = playerY;
					waitFrame(200);
					playerDirection = 4;
					restX = playerX;
					break;

				case DOWN:
					if (maps[currentMap].isPassable(playerX, playerY + 1)) {
						playerY++;
						stepCount++;
						flag = true;
					}
					playerDirection = 7;
					maps[currentMap].originX = playerX;
					maps[currentMap].originY = playerY;
					waitFrame(200);
					playerDirection = 6;
					restY = playerY;
					break;

				case FIRE:
					// the tile the player faces
					targetX = (byte) (playerX + (playerDirection == 0 ? -1 : 0)
							+ (playerDirection == 4 ? 1 : 0));
					// Facing RIGHT (4) at tile (3,5), for example, gives target (4,5). Since poses
					// are always even after a move, this offset matches the facing.
					targetY = (byte) (playerY + (playerDirection == 2 ? -1 : 0)
							+ (playerDirection == 6 ? 1 : 0));
					break;
				}
				// randomInt(6) gives 0..5, so a step with stepCount 3 starts a battle in 3 of 6
				// cases and any step from 6 on always does. Only successful steps roll, and the -5
				// reset gives five safe steps.
				if (randomInt(6) < stepCount && flag) {
					stepCount = -5;
					// A map without encounters gets no battle, but the counter is still reset.
					if (maps[currentMap].encounterCount > 0) {
						int i1 = randomInt(maps[currentMap].encounterCount);
						startBattle(maps[currentMap].encounterEnemy[i1],
								maps[currentMap].encounterScene[i1]);
						return;
					}
				}
				// Both branches look for events to start; the first also clears justEntered, so
				// entry-only conditions hold for exactly one pass.
				if (justEntered) {
					startEvents();
					justEntered = false;
					break;
				}
				startEvents();
			} else {
				// While a script runs, the type of the current command decides. 6 shows dialog,
				// and 7 and 8 wait for a confirm key before the script continues.
				switch (maps[currentMap].commandType[maps[currentMap].eventCommands[currentEvent][scriptStep]]) {
				default:
					break;

				case 6: // '\006'
					if (i == FIRE || i == -6) {
						// The line index selects a span of the map's text. Speaker values 1 and 2
						// add a name prefix, which also counts toward the page count.
						byte line = maps[currentMap].commandArg2[maps[currentMap].eventCommands[currentEvent][scriptStep]];
						String s = maps[currentMap].text.substring(
								maps[currentMap].textStarts[line],
								maps[currentMap].textEnds[line] + 1);
						if (maps[currentMap].commandArg1[maps[currentMap].eventCommands[currentEvent][scriptStep]] == 1)
							s = "\u5468\u745c: " + s;
						if (maps[currentMap].commandArg1[maps[currentMap].eventCommands[currentEvent][scriptStep]] == 2)
							s = "\u5409\u9c81: " + s;
						// Each page holds two lines. With 12 characters per line and a
						// 30-character text, (30 - 1) / 24 = 1, so pages 0 and 1 show and the
						// third confirm continues the script.
						byte pages = (byte) ((s.length() - 1) / (textCharsPerLine << 1));
						if (dialogPage < pages)
							dialogPage++;
						else
							runScript(currentMap, true);
					}
					break;

				case 7: // '\007'
					if (i == FIRE || i == -6)
						runScript(currentMap, true);
					break;

				case 8: // '\b'
					if (i == FIRE || i == -6)
						runScript(currentMap, true);
					break;
				}
			}
			break;

		// System menu rows: 0 resume, 1 save, 2 toggle music, 3 back to the title.
		case 1: // '\001'
			switch (i) {
			default:
				break;

			case -7:
				// Ignored while the cursor holds the -1 or -2 markers of a save in progress.
				if (menuCursor >= 0)
					menuState = 0;
				break;

			case -6:
			case FIRE:
				if (menuCursor == 0) {
					menuState = 0;
					break;
				}
				// -1 shows the saving box during the save. The slot is the chapter index, below
				// 100, so every map's state is stored. -2 then shows the done box for 200 ms.
				if (menuCursor == 1) {
					menuCursor = -1;
					waitFrame(100);
					saveGame(chapter);
					menuCursor = -2;
					waitFrame(200);
					menuState = 0;
					break;
				}
				// Flips music and rewrites the one-byte "sound" store by deleting and recreating
				// it, so record 1 always holds the current setting. The MIDI player is then
				// restarted or closed; failures in either step are ignored.
				if (menuCursor == 2) {
					musicOn = !musicOn;
					try {
						RecordStore.deleteRecordStore("sound");
					} catch (RecordStoreException _ex) {
					}
					try {
						RecordStore recordstore1 = RecordStore.openRecordStore(
								"sound", true);
						byte abyte1[] = new byte[1];
						abyte1[0] = musicOn ? (byte) 1 : (byte) 0;
						recordstore1.addRecord(abyte1, 0, abyte1.length);
						recordstore1.closeRecordStore();
					} catch (RecordStoreException _ex) {
					}
					try {
						if (musicOn) {
							InputStream inputstream1 = getClass()
									.getResourceAsStream("1.mid");
							try {
								if (music != null) {
									music.close();
									music = null;
								}
								music = Manager.createPlayer(inputstream1,
										"audio/midi");
								music.setLoopCount(-1);
								music.start();
							} catch (Exception _ex) {
							}
						} else if (music != null) {
							music.close();
							music = null;
							System.gc();
						}
					} catch (Exception _ex) {
					}
					break;
				}
				if (menuCursor == 3)
					showTitleScreen();
				break;

			// Up and down wrap through rows 0..3.
			case UP:
				menuCursor--;
				if (menuCursor == -1)
					menuCursor = 3;
				break;

			case DOWN:
				menuCursor++;
				if (menuCursor == 4)
					menuCursor = 0;
				break;
			}
			break;

		// Item use screen: up and down pick the member in dialogPage (1 only with two members),
		// and -7 returns to the item tabs.
		case 5: // '\005'
			switch (i) {
			default:
				break;

			case UP:
				dialogPage = 0;
				break;

			case DOWN:
				if (partySize == 2)
					dialogPage = 1;
				break;

			case -7:
				menuState = 4;
				break;

			case -6:
			case FIRE:
				// Tab 3 is medicine, which adds the item's life and mana bonus to the member, each
				// capped at its maximum. A life bonus of 20 on 40/45, for example, gives 45.
				if (TabBar.selectedIndex == 3) {
					stats[2 + 10 * dialogPage] += getItemStat(
							selectedItem, 1);
					stats[4 + 10 * dialogPage] += getItemStat(
							selectedItem, 3);
					if (stats[2 + 10 * dialogPage] > stats[1
							+ 10 * dialogPage])
						stats[2 + 10 * dialogPage] = stats[1
								+ 10 * dialogPage];
					if (stats[4 + 10 * dialogPage] > stats[3
							+ 10 * dialogPage])
						stats[4 + 10 * dialogPage] = stats[3
								+ 10 * dialogPage];
				} else {
					// The slot is tab + 3 * member. The old item goes back to the inventory (an
					// empty slot adds to inventory[0]), and the new one is taken out below.
					byte b0 = (byte) (TabBar.selectedIndex + 3 * dialogPage);
					inventory[equipment[b0]]++;
					equipment[b0] = selectedItem;
				}
				// When the last piece is used, openItemTabs rebuilds the tab list so the item
				// disappears from it.
				inventory[selectedItem]--;
				if (inventory[selectedItem] == 0)
					openItemTabs(TabBar.selectedIndex);
				break;
			}
			break;

		// Spell list: left and right switch between the hero (0) and the second member (1) and
		// rebuild the list. FIRE on a heal spell 10..13 that the member can afford opens target
		// choice.
		case 6: // '\006'
			switch (i) {
			default:
				break;

			case LEFT:
				if (menuCursor > 0) {
					menuCursor = 0;
					collectSpells();
				}
				break;

			case RIGHT:
				if (partySize == 2 && menuCursor == 0) {
					menuCursor = 1;
					collectSpells();
				}
				break;

			case FIRE:
				if (selectedItem >= 10 && selectedItem <= 13
						&& spellCost[selectedItem] <= stats[4 + menuCursor * 10]) {
					menuState = 7;
					healTarget = 0;
				}
				break;

			case UP:
				if (listCursor > 0) {
					listCursor--;
					selectedItem = spellList[listCursor];
				}
				break;

			case DOWN:
				if (listCursor < spellList.length - 1) {
					listCursor++;
					selectedItem = spellList[listCursor];
				}
				break;

			case -7:
				menuState = 2;
				menuCursor = 3;
				break;
			}
			break;

		// Heal target: up picks the hero and down the second member. FIRE heals and takes the cost
		// from stats[14], the second member's mana, which is where heal spells 10..13 come from.
		case 7: // '\007'
			switch (i) {
			default:
				break;

			case UP:
				healTarget = 0;
				break;

			case DOWN:
				healTarget = 1;
				break;

			case FIRE:
				int percent = 0;
				if (selectedItem == 10)
					percent = 4;
				if (selectedItem == 11)
					percent = 16;
				if (selectedItem == 12)
					percent = 7;
				if (selectedItem == 13)
					percent = 12;
				// Heals percent / 20 of maximum life: spell 10 gives 4/20, so 9 of 45; 11 gives
				// 16/20, 12 gives 7/20 and 13 gives 12/20. Spells 10 and 11 heal the chosen
				// member; 12 and 13 heal both.
				short newLife = (short) (stats[2] + stats[1]
						* percent / 20);
				short newAllyLife = (short) (stats[12] + stats[11]
						* percent / 20);
				if (newLife > stats[1])
					newLife = stats[1];
				if (newAllyLife > stats[11])
					newAllyLife = stats[11];
				if (selectedItem <= 11) {
					if (healTarget == 0)
						stats[2] = newLife;
					else
						stats[12] = newAllyLife;
				} else {
					stats[2] = newLife;
					stats[12] = newAllyLife;
				}
				stats[14] -= spellCost[selectedItem];
				menuState = 6;
				break;

			case -7:
				menuState = 6;
				break;
			}
			break;

		// Quest text: -7 or FIRE returns to the main menu with the cursor on the quest row.
		case 8: // '\b'
			switch (i) {
			default:
				break;

			case -7:
			case FIRE:
				menuState = 2;
				menuCursor = 4;
				break;
			}
			break;

		// Item tabs: keys not handled here go to TabBar. When it reports a tab change, the list is
		// rebuilt from that tab's item range, owned items only, with the cursor on its first row.
		case 4: // '\004'
			switch (i) {
			default:
				if (TabBar.handleKey(i)) {
					listCursor = 0;
					shopListItems = listItems(
							categoryFirst[TabBar.selectedIndex],
							categoryLast[TabBar.selectedIndex],
							false);
				}
				break;

			case UP:
				if (listCursor > 0)
					listCursor--;
				break;

			case DOWN:
				if (listCursor < shopListItems.length - 1)
					listCursor++;
				break;

			case FIRE:
			case -6:
				// Opens the use screen only for a non-empty list, so selectedItem always names an
				// owned item.
				if (shopListItems.length > 0) {
					menuState = 5;
					dialogPage = 0;
					selectedItem = shopListItems[listCursor];
				}
				break;

			case -7:
				menuState = 2;
				menuCursor = 1;
				break;
			}
			break;

		// Main menu rows wrap through 0..4: 0 status (3), 1 items (tabs opened on weapons), 2
		// equipment (11), 3 spells (6), 4 quest (8).
		case 2: // '\002'
			switch (i) {
			default:
				break;

			case DOWN:
				menuCursor++;
				if (menuCursor == 5)
					menuCursor = 0;
				break;

			case UP:
				menuCursor--;
				if (menuCursor == -1)
					menuCursor = 4;
				break;

			case -6:
			case FIRE:
				if (menuCursor == 0) {
					menuState = 3;
					menuCursor = 0;
				} else if (menuCursor == 3) {
					menuState = 6;
					menuCursor = 0;
					collectSpells();
				} else if (menuCursor == 1)
					openItemTabs(0);
				else if (menuCursor == 2) {
					menuState = 0xb;
					menuCursor = 0;
				} else if (menuCursor == 4)
					menuState = 8;
				break;

			case -7:
				menuState = 0;
				break;
			}
			break;

		// Status and equipment screens: up and down pick the member, and -7 returns to the main
		// menu on the row that opened the screen, 0 or 2.
		case 3: // '\003'
		case 0xb:
			switch (i) {
			default:
				break;

			case UP:
				menuCursor = 0;
				break;

			case DOWN:
				if (partySize == 2)
					menuCursor = 1;
				break;

			case -7:
				menuCursor = menuState == 3 ? (byte) 0 : (byte) 2;
				menuState = 2;
				break;
			}
			break;

		// Shop opened by script command 14, with the category in menuCursor. Category 4 sells one
		// piece for half its price, so a price of 35 gives 17. Other categories buy one piece when
		// it is affordable and fewer than 99 are owned.
		case 9: // '\t'
			switch (i) {
			default:
				break;

			case UP:
				if (listCursor > 0) {
					listCursor--;
				}
				break;

			case DOWN:
				if (listCursor < shopListItems.length - 1) {
					listCursor++;
				}
				break;

			case FIRE:
			case -6:
				if (shopListItems.length == 0) {
					break;
				}
				selectedItem = shopListItems[listCursor];
				if (menuCursor == 4) {
					money += itemPrices[selectedItem] / 2;
					// Money is a short, so the cap keeps it in the range the save format writes.
					if (money > 9999) {
						money = 9999;
					}
					inventory[selectedItem]--;
					// the sold-out item leaves the list, keep the cursor inside it
					if (inventory[selectedItem] == 0 && listCursor > 0
							&& listCursor == shopListItems.length - 1) {
						listCursor--;
					}
					break;
				}
				if (itemPrices[selectedItem] <= money
						&& inventory[selectedItem] < 99) {
					money -= itemPrices[selectedItem];
					inventory[selectedItem]++;
				}
				break;

			// Right shows item info in detail mode 1, so closing it comes back here.
			case RIGHT:
				if (shopListItems.length > 0) {
					menuState = 0xa;
					detailMode = 1;
					detailItem = shopListItems[listCursor];
				}
				break;

			// Leaving the shop continues the script that opened it, after the shop command.
			case -7:
				menuState = 0;
				runScript(currentMap, true);
				break;
			}
			break;

		// Item info: any of these keys closes it, returning to the shop in mode 1 or to the battle
		// in mode 0.
		case 10: // '\n'
			switch (i) {
			default:
				break;

			case -7:
			case FIRE:
			case -6:
				if (detailMode == 1) {
					menuState = 9;
				} else {
					runtimeState = 2;
					menuState = 0;
				}
				break;
			}
			break;
		}
	}

	/** Collects the spells the selected member has learned. */
	private void collectSpells() {
		// menuCursor 0 lists the hero's spells 1..6; any other value lists spells 7..13. Entries
		// are counted first so the array fits exactly, kept in id order, and the cursor starts on
		// the first.
		byte count = 0;
		if (menuCursor == 0) {
			for (byte b = 1; b <= 6; b++) {
				if (learnedSpells[b] == 1) {
					count++;
				}
			}
			spellList = new byte[count];
			byte next = 0;
			for (byte b = 1; b <= 6; b++) {
				if (learnedSpells[b] == 1) {
					spellList[next] = b;
					next++;
				}
			}
		} else {
			for (byte b = 7; b <= 13; b++) {
				if (learnedSpells[b] == 1) {
					count++;
				}
			}
			spellList = new byte[count];
			byte next = 0;
			for (byte b = 7; b <= 13; b++) {
				if (learnedSpells[b] == 1) {
					spellList[next] = b;
					next++;
				}
			}
		}
		listCursor = 0;
		selectedItem = spellList[listCursor];
	}

	/**
	 * Opens the inventory tabs (menuState 4) on the given tab, with the tabs weapon, body,
	 * accessory and medicine, and lists only owned items of that tab's range.
	 */
	private void openItemTabs(int tab) {
		menuState = 4;
		listCursor = 0;
		TabBar.setTabs(0,
				new String[] { "\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1" },
				new int[] { 22, 23, 24, 25 }, panelWidth / 5);
		TabBar.selectedIndex = tab;
		shopListItems = listItems(categoryFirst[TabBar.selectedIndex], categoryLast[TabBar.selectedIndex], false);
	}

	/**
	 * Raises a member one level, up to 20, and grows their stats. Hero level 1 to 2 with defense
	 * 30: max life grows by 1 * 30 * 13 / (2 * 2 * 10) = 9 to 54, and max mana by 1 * 30 * 3 / (2
	 * * 2 * 2) = 11 to 31.
	 */
	private void levelUpCharacter(byte member) {
		if (stats[member * 10] >= 20) {
			return;
		}
		stats[member * 10]++;
		// The hero and the second member use different weights: the hero gains more life, the
		// second member more mana.
		if (member == 0) {
			stats[member * 10 + 1] += fibonacci[stats[member * 10] - 1]
					* Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 13
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 10);
			stats[member * 10 + 3] += fibonacci[stats[member * 10] - 1]
					* Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 3
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
		} else {
			stats[member * 10 + 1] += fibonacci[stats[member * 10] - 1]
					* Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 3
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
			stats[member * 10 + 3] += fibonacci[stats[member * 10] - 1]
					* Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 6
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 5);
		}
		// A level-up refills life and mana to the new maximum.
		stats[member * 10 + 2] = stats[member * 10 + 1];
		stats[member * 10 + 4] = stats[member * 10 + 3];
		// Attack and defense grow from the new maximum life, so with 54 each gains 54 * 1 * 4 / (2
		// * 2 * 3) = 18. Magic attack and defense gain max mana / level, and agility gains the
		// level.
		stats[member * 10 + 5] += stats[member * 10 + 1]
				* fibonacci[stats[member * 10] - 1] * 4
				/ (fibonacci[stats[member * 10]] * stats[member * 10] * 3);
		stats[member * 10 + 6] += stats[member * 10 + 1]
				* fibonacci[stats[member * 10] - 1] * 4
				/ (fibonacci[stats[member * 10]] * stats[member * 10] * 3);
		stats[member * 10 + 7] += stats[member * 10 + 3]
				/ stats[member * 10];
		stats[member * 10 + 8] += stats[member * 10 + 3]
				/ stats[member * 10];
		stats[member * 10 + 9] += stats[member * 10];
	}

	/**
	 * Fades out in four 100 ms steps, then fills stats 20..29 for the enemy. Each packed int holds
	 * four byte fields from high to low, so 0x0A141E28 would give level 10, life 20, mana 30 and
	 * attack 40. Life and mana start full.
	 */
	private void startBattle(byte enemy, byte scene) {
		fadeStep = 1;
		while (fadeStep <= 4) {
			waitFrame(100);
			fadeStep++;
		}
		fadeStep = 0;
		partyLast = (byte) (partySize - 1);
		enemyId = enemy;
		enemyImage = scene;
		stats[20] = (short) (enemyBaseStats[enemy] >> 24 & 0xff);
		stats[21] = (short) (enemyBaseStats[enemy] >> 16 & 0xff);
		stats[22] = stats[21];
		stats[23] = (short) (enemyBaseStats[enemy] >> 8 & 0xff);
		stats[24] = stats[23];
		stats[25] = (short) (enemyBaseStats[enemy] & 0xff);
		stats[26] = (short) (enemyExtraStats[enemy] >> 24 & 0xff);
		stats[27] = (short) (enemyExtraStats[enemy] >> 16 & 0xff);
		stats[28] = (short) (enemyExtraStats[enemy] >> 8 & 0xff);
		stats[29] = (short) (enemyExtraStats[enemy] & 0xff);
		objectCache = -1;
		// Switching to state 2 moves both key handling and painting to the battle code.
		runtimeState = 2;
		battlePhase = 0;
		commandCursor = 0;
		magicEffect = 0;
		turn = 0;
		target = 0;
		System.gc();
	}

	/**
	 * Draws one battle frame and also advances the running action, so battle timing follows the
	 * repaint rate. The order is: timers, background, result screen (which returns early), enemy,
	 * spell effects, hero, second member, enemy pose, command diamond, header bars, list panel,
	 * damage number, low-mana box.
	 */
	private void paintBattle(Graphics g) {
		int left = 25, top = 185;
		// After a party member acts, heroTimer counts down each frame; at -5 the pose advances, and
		// at -15 the pose resets and the turn passes.
		switch (turn) {
		case 0:
		case 1:
			if (battlePhase < 0) {
				if (heroTimer < 0)
					heroTimer--;
				if (heroTimer == -15) {
					battlePhase = 0;
					battleAnimStates[0] = 0;
					selection = 0;
					advanceBattleTurn();
					heroTimer = 0;
				}
				if (heroTimer == -5)
					battleAnimStates[0]++;
			}
			break;

		// The enemy first counts enemyTimer up past 10 frames, then acts. The same countdown
		// advances its pose at -5 and -10 and ends the turn at -15.
		case 2:
			if (battlePhase == 0) {
				enemyTimer++;
				if (enemyTimer > 10) {
					enemyTimer = -1;
					battleEnemyTurn();
					battlePhase = -1;
				}
				break;
			}
			if (battlePhase < 0) {
				if (enemyTimer < 0)
					enemyTimer--;
				if (enemyTimer == -15) {
					battlePhase = 0;
					battleAnimStates[2] = 0;
					advanceBattleTurn();
					enemyTimer = 0;
				}
				if (enemyTimer == -5 || enemyTimer == -10)
					battleAnimStates[2]++;
			}
			break;

		default:
			break;
		}
		partyLast = (byte) (partySize - 1);
		if (enemyShift == 1) {
			left -= 64;
			top -= 185;
		}
		byte image = enemyImage;
		g.drawImage(battleBackground, 0, 0, 0);
		// Result screen: a bottom bar with the outcome text and, for a victory, a centred panel
		// sized to resultCount lines.
		if (battlePhase == 4) {
			g.setColor(0xffffff);
			g.fillRect(0, 320 - font.getHeight() - 6, 240,
					font.getHeight() + 6);
			g.setColor(0x580000);
			g.drawLine(0, 320 - font.getHeight() - 6, 239, 320
					- font.getHeight() - 6);
			g.drawLine(239, 319, 239, 320 - font.getHeight() - 6);
			g.drawLine(0, 320 - font.getHeight() - 6, 0, 319);
			g.drawLine(0, 319, 239, 319);
			g.setColor(0x9589f0);
			g
					.drawString(
							battleResult == 0 ? "\u51ef\u65cb\u5f52\u6765!"
									: battleResult == 1 ? "\u6218\u6597\u610f\u5916" : "\u7a0d\u4e8b\u4f11\u6574",
							120, 320 - font.getHeight() - 3, 17);
			if (battleResult == 0) {
				drawPanel(g, 56, 160 - (font.getHeight() + 2) * resultCount / 2
						- 10, 184, 160 + (font.getHeight() + 2) * resultCount / 2
						+ 10, true);
				g.setColor(0);
				for (byte byte1 = 0; byte1 < resultCount; byte1++)
					g.drawString(resultLines[byte1], 120, 160
							- (font.getHeight() + 2) * resultCount / 2 - 10
							+ byte1 * (font.getHeight() + 2) + 13, 17);

			}
			return;
		}
		if (stats[22] > 0 && battleAnimStates[2] == 0 || stats[22] <= 0 && battleAnimStates[2] == 0 && heroTimer >= -25)
			g.drawImage(enemyImages[image], left, top, 0);
		// A spell effect flashes the screen white and black for the first frames (heroTimer above
		// -7), then draws the effect frames in timer ranges for effects 16 and 15.
		if (magicEffect > 0) {
			if (heroTimer > -7) {
				if (blink)
					g.setColor(0xffffff);
				else
					g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}
			if (magicEffect == 16) {
				if (heroTimer > -5)
					g.drawImage(battleMagic[0], left, top, 0);
				else if (heroTimer > -9)
					g.drawImage(battleMagic[1], left, top, 0);
				else if (heroTimer > -13)
					g.drawImage(battleMagic[0], left, top, 0);
				if (heroTimer > -7)
					g.drawImage(battleMagic[1], left + 30, top - 30, 0);
				else if (heroTimer > -11)
					g.drawImage(battleMagic[0], left + 30, top - 30, 0);
				else if (heroTimer > -12)
					g.drawImage(battleMagic[1], left + 30, top - 30, 0);
			} else if (magicEffect == 15) {
				if (heroTimer > -5)
					g.drawImage(battleMagic[2], left, top, 0);
				else if (heroTimer > -7)
					g.drawImage(battleMagic[2], left, top, 0);
				else if (heroTimer > -9)
					g.drawImage(battleMagic[3], left, top, 0);
				else if (heroTimer > -11)
					g.drawImage(battleMagic[3], left, top, 0);
				else if (heroTimer > -13)
					g.drawImage(battleMagic[2], left, top, 0);
			}
			g.drawImage(heroImages[4], 199 - heroOffsetX[3], 250 - heroOffsetY[3],
					0);
		} else if (turn != 2) {
			if (battlePhase < 0 && selection >= 0)
				g.drawImage(heroImages[2 + battleAnimStates[0]], 199 + heroOffsetX[1 + battleAnimStates[0]], 250 + heroOffsetY[1 + battleAnimStates[0]] + 20, 0);
			else {
				idleFrame++;
				if (idleFrame < 5)
					g.drawImage(heroImages[0], 199, 251, 0);
				else if (idleFrame < 10)
					g.drawImage(heroImages[1], 199, 250, 0);
				else {
					g.drawImage(heroImages[0], 199, 251, 0);
					idleFrame = 0;
				}
			}
		} else {
			idleFrame++;
			if (idleFrame < 5)
				g.drawImage(heroImages[0], 199, 251, 0);
			else if (idleFrame < 10)
				g.drawImage(heroImages[1], 199, 250, 0);
			else {
				g.drawImage(heroImages[0], 199, 251, 0);
				idleFrame = 0;
			}
		}
		// With two members, the second one is drawn from the sheet at frame 12 plus its pose.
		if (partyLast == 1)
			actorSprite.drawFrame(g, (battlePhase >= 0 ? (byte) 0
					: battleAnimStates[1]) + 12, 135, 65);
		if (stats[22] > 0 && battleAnimStates[2] > 0)
			g.drawImage(enemyImages[image + battleAnimStates[2]], left
					+ enemyOffsetX[battleAnimStates[2]], top
					+ enemyOffsetY[battleAnimStates[2]] - 20, 0);
		g.setColor(0);
		g.fillRect(0, 0, 240, 30);
		// The highlight is drawn on every other frame, so the current command blinks.
		for (int l = 0; l < 4; l++) {
			if (l == commandCursor && blink)
				g.drawImage(cursorIcons[1], commandCursorX[l], commandCursorY[l], 0);
			g.drawImage(commandIcons[l], commandIconX[l], commandIconY[l], 0);
		}
		blink = !blink;

		g.setColor(0x7b5353);
		g.drawString(battleCommands[commandCursor], 3, 3, 0);
		g.drawImage(portrait, 14, 10, 0);
		g.drawImage(battleUI[0], 36, 10, 0);
		// Each bar is clipped to current * 55 / maximum pixels, so 30 of 45 life shows 36 of 55.
		g.setClip(49, 15, stats[hudMember * 10 + 2] * 55 / stats[hudMember * 10 + 1], 2);
		g.drawImage(battleUI[1], 49, 15, 0);
		g.setClip(49, 20, stats[hudMember * 10 + 4] * 55 / stats[hudMember * 10 + 3], 2);
		g.drawImage(battleUI[2], 49, 20, 0);
		g.setClip(0, 0, 240, 320);
		// The spell list is the acting member's range (1..6 on the hero's turn, else 7..13) with
		// mana costs. The item list is owned medicine 20..29 with counts.
		if (battlePhase == 1 || battlePhase == 2) {
			byte count = 0;
			byte[] entries;
			byte size;
			String[] labels;
			byte[] values;
			if (battlePhase == 1) {
				if (turn == 0) {
					for (byte byte2 = 1; byte2 <= 6; byte2++)
						if (learnedSpells[byte2] == 1)
							count++;

					entries = new byte[count];
					size = 0;
					for (byte byte8 = 1; byte8 <= 6; byte8++)
						if (learnedSpells[byte8] == 1) {
							entries[size] = byte8;
							size++;
						}

				} else {
					for (byte byte3 = 7; byte3 <= 13; byte3++)
						if (learnedSpells[byte3] == 1)
							count++;

					entries = new byte[count];
					size = 0;
					for (byte byte9 = 7; byte9 <= 13; byte9++)
						if (learnedSpells[byte9] == 1) {
							entries[size] = byte9;
							size++;
						}

				}
				labels = new String[size];
				values = new byte[size];
				for (byte byte12 = 0; byte12 < size; byte12++) {
					labels[byte12] = spellNames[entries[byte12]];
					values[byte12] = spellCost[entries[byte12]];
				}

			} else {
				entries = listItems(20, 29, false);
				size = (byte) entries.length;
				labels = new String[size];
				values = new byte[size];
				for (byte byte4 = 0; byte4 < size; byte4++) {
					labels[byte4] = itemNames[entries[byte4]];
					values[byte4] = inventory[entries[byte4]];
				}

			}
			drawPanel(g, 240 - panelWidth >> 1, 320 - panelHeight >> 1,
					(240 - panelWidth >> 1) + panelWidth, (320 - panelHeight >> 1)
							+ panelHeight, true);
			// Keys only add to or subtract from battleCursor, so it is clamped here. selection is
			// also set here from the cursor, negated for items, and the battle key handler relies
			// on that.
			if (size != 0) {
				if (battleCursor < 0)
					battleCursor = 0;
				if (battleCursor >= size)
					battleCursor = (byte) (size - 1);
				selection = entries[battleCursor];
				if (battlePhase == 2)
					selection = (byte) (-selection);
				// The window starts one row above the cursor, clamped to 0..size - rows. With 10
				// entries, 5 rows and the cursor on 7, the start is 6, clamped to 5.
				int rows = (panelHeight - 8) / (font.getHeight() + 2);
				byte first = (byte) (battleCursor - 1);
				if (first > size - rows)
					first = (byte) (size - rows);
				if (first < 0)
					first = 0;
				fillBox(
						g,
						(240 - panelWidth >> 1) + 5,
						(battleCursor - first) * (font.getHeight() + 2)
								+ (320 - panelHeight >> 1) + 6,
						(240 - panelWidth >> 1) + panelWidth - 10,
						(battleCursor - first) * (font.getHeight() + 2)
								+ (320 - panelHeight >> 1) + 4 + font.getHeight());
				for (byte byte14 = 0; byte14 < rows
						&& first + byte14 < size; byte14++) {
					g.setColor((first + byte14 == battleCursor) ? 0x9589f0
							: 0);
					// Spells the acting member cannot afford are drawn in orange.
					if (battlePhase == 1
							&& spellCost[entries[first + byte14]] > stats[4
									+ turn * 10])
						g.setColor(0xf85800);
					g.drawString(labels[first + byte14],
							(240 - panelWidth >> 1) + 9,
							byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
									+ 7, 20);

					g.drawString(String.valueOf(values[first + byte14]),
							(240 - panelWidth >> 1) + panelWidth - 20,
							byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
									+ 7, 24);

					if (battlePhase == 2 && first + byte14 == battleCursor) {
						g.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
								byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
										+ (font.getHeight() >> 1) - 1 + 4,
								(240 - panelWidth >> 1) + panelWidth - 50,
								byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
										+ (font.getHeight() >> 1) - 1 + 8);

						g.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
								byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
										+ (font.getHeight() >> 1) - 1 + 5,
								(240 - panelWidth >> 1) + panelWidth - 49,
								byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
										+ (font.getHeight() >> 1) - 1 + 7);

						g.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
								byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
										+ (font.getHeight() >> 1) - 1 + 6,
								(240 - panelWidth >> 1) + panelWidth - 48,
								byte14 * (font.getHeight() + 2) + (320 - panelHeight >> 1)
										+ (font.getHeight() >> 1) - 1 + 6);
					}
				}

				if (size > rows)
					drawGaugeBar(g, (240 - panelWidth >> 1) + panelWidth - 10, 34, 3,
							(font.getHeight() + 2) * rows, first, size - first - rows, rows);
			} else {
				g.setColor(0);
				g.drawString("\u7a7a", (240 - panelWidth >> 1) + (panelWidth >> 1),
						(320 - panelHeight >> 1) + (panelHeight >> 1), 17);
			}
		}
		// The damage number shows during the last frames of an action, once a timer is below -10.
		if (battlePhase < 0 && damageSlot >= 0
				&& (enemyTimer < -10 || heroTimer < -10)) {
			// the enemy's hit lands while its number is shown
			if (turn == 2 && enemyTimer == -11 && lastAction <= 3) {
				// applyAttack skips physical damage when the enemy attacks, but applies its spells.
				// A physical hit is subtracted here exactly once, at frame -11, from the member hit
				// (damageSlot / 3).
				stats[2 + damageSlot / 3 * 10] -= damage;
				if (stats[2 + damageSlot / 3 * 10] < 0)
					stats[2 + damageSlot / 3 * 10] = 0;
			}
			int i1, j1;
			// Slots 0..2 are drawn at the hero, 3..5 at the second member and 6..8 at the enemy.
			if (damageSlot < 3) {
				i1 = 213;
				j1 = 241;
			} else if (damageSlot < 6) {
				i1 = 149;
				j1 = 60;
			} else {
				i1 = 39;
				j1 = 180;
			}
			g.setColor(255, 255, 255);
			String s1;
			if (damage == 0)
				s1 = "miss";
			else
				s1 = String.valueOf(damage);
			// Four copies one pixel off in white, then the color on top, give the number an
			// outline.
			g.drawString(s1, i1 - 1, j1, 17);
			g.drawString(s1, i1, j1 - 1, 17);
			g.drawString(s1, i1 + 1, j1, 17);
			g.drawString(s1, i1, j1 + 1, 17);
			g.setColor(battleColorPalette[1]);
			g.drawString(s1, i1, j1, 17);
		}
		if (lowMana)
			drawMessageBox(g, "\u6cd5\u529b\u4e0d\u8db3");
	}

	/**
	 * Load an image, returning null on failure instead of throwing.
	 */
	public static Image loadImageSafe(String path) {
		// Prints the path and returns null on any failure, so callers need not catch.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("Not find Image " + path);
			return null;
		}
	}

	/**
	 * Handles one action in battle by battlePhase. The defeat box and the low-mana box take the
	 * key first, and nothing is accepted while the enemy counts up to its action.
	 */
	private void handleBattleKey(int i) {
		if (battleDefeated) {
			// Jumping to 30 makes the next paint end the defeat box and open the title.
			defeatTimer = 30;
			repaint();
			return;
		}
		if (lowMana) {
			lowMana = false;
			return;
		}
		if (enemyTimer > 0) {
			return;
		}
		switch (battlePhase) {
		default:
			break;

		case 0: // '\0'
			switch (i) {
			default:
				break;

			// Left and right move to the left or right command, wrapping between them; up and down
			// move to the top or bottom command.
			case LEFT:
				if (commandCursor == 0 || commandCursor == 3 || commandCursor == 2)
					commandCursor = 1;
				else if (commandCursor == 1)
					commandCursor = 3;
				break;

			case RIGHT:
				if (commandCursor == 0 || commandCursor == 2 || commandCursor == 1)
					commandCursor = 3;
				else if (commandCursor == 3)
					commandCursor = 1;
				break;

			case UP:
				if (commandCursor == 0)
					commandCursor = 2;
				else if (commandCursor == 1)
					commandCursor = 0;
				else if (commandCursor == 2)
					commandCursor = 0;
				else if (commandCursor == 3)
					commandCursor = 0;
				break;

			case DOWN:
				if (commandCursor == 0 || commandCursor == 1 || commandCursor == 3)
					commandCursor = 2;
				else if (commandCursor == 2)
					commandCursor = 0;
				break;

			case -6:
			case FIRE:
				switch (commandCursor) {
				default:
					break;

				case 0: // '\0'
					// A plain attack is action 0 against defender 2, the enemy.
					attackTurn(turn, (byte) 2, (byte) 0);
					break;

				case 1: // '\001'
					battlePhase = 1;
					battleCursor = 0;
					break;

				case 2: // '\002'
					battlePhase = 2;
					battleCursor = 0;
					break;

				case 3: // '\003'
					// Fleeing always succeeds.
					endBattle(2);
					break;
				}
				break;
			}
			break;

		case 1: // '\001'
			switch (i) {
			default:
				break;

			case UP:
				battleCursor--;
				break;

			case DOWN:
				battleCursor++;
				break;

			case -6:
			case FIRE:
				// The spell's cost is checked against the acting member's mana. Heal spells 10..13
				// then ask for a target; any other spell hits the enemy.
				if (spellCost[selection] > stats[4 + turn * 10]) {
					lowMana = true;
					break;
				}
				if (selection >= 10 && selection <= 13) {
					battlePhase = 3;
					target = 0;
				} else {
					attackTurn(turn, (byte) 2, selection);
				}
				break;

			case -7:
				battlePhase = 0;
				break;
			}
			break;

		case 2: // '\002'
			switch (i) {
			default:
				break;

			case UP:
				battleCursor--;
				break;

			case DOWN:
				battleCursor++;
				break;

			// Right opens item info in detail mode 0 for the item under the cursor; closing it
			// returns to the battle.
			case RIGHT:
				if (listItems(20, 29, false).length > 0) {
					runtimeState = 1;
					menuState = 10;
					detailMode = 0;
					detailItem = (byte) (-selection);
				}
				break;

			case -7:
				selection = 0;
				battlePhase = 0;
				break;

			case FIRE:
			case -6:
				if (listItems(20, 29, false).length == 0)
					break;
				// With two members an item needs a target; otherwise it goes to the hero.
				if (partyLast == 1) {
					battlePhase = 3;
					target = 0;
					break;
				}
				attackTurn(turn, (byte) 0, selection);
				break;
			}
			break;

		// Target choice: left and down pick the hero, right and up pick the second member when
		// present. The header bars follow the choice.
		case 3: // '\003'
			switch (i) {
			default:
				break;

			case LEFT:
			case DOWN:
				target = 0;
				hudMember = 0;
				break;

			case RIGHT:
			case UP:
				if (partyLast == 1) {
					target = 1;
					hudMember = 1;
				}
				break;

			// A positive selection came from the spell list, anything else from the item list, so
			// -7 returns to the list it came from.
			case -7:
				if (selection > 0)
					battlePhase = 1;
				else
					battlePhase = 2;
				break;

			case FIRE:
			case -6:
				attackTurn(turn, target, selection);
				break;
			}
			break;

		// Confirming the result screen goes back to the map. A fallen second member rejoins with
		// at least 1 life, and lastEnemy lets events conditioned on this enemy start at once.
		case 4: // '\004'
			if (i != FIRE && i != -6)
				break;
			if (reviveAlly) {
				reviveAlly = false;
				partySize = 2;
				if (stats[12] == 0)
					stats[12] = 1;
			}
			runtimeState = 1;
			lastEnemy = enemyId;
			startEvents();
			break;
		}
	}

	/**
	 * Passes control when an action's animation ends. After a party member: victory if the enemy's
	 * life is 0, else the next member or the enemy. After the enemy: defeat if the hero's life is
	 * 0; a fallen second member leaves the party until the battle ends.
	 */
	private void advanceBattleTurn() {
		switch (turn) {
		case 0: // '\0'
		case 1: // '\001'
			if (stats[22] <= 0)
				endBattle(0);
			else {
				turn++;
				// With one member, the enemy follows the hero directly.
				if (turn > partyLast) {
					turn = 2;
				} else {
					target = turn;
				}
			}
			commandCursor = 0;
			enemyShift = 0;
			damageSlot = -1;
			lastAction = 0;
			magicEffect = 0;
			break;

		case 2: // '\002'
			if (stats[2] <= 0) {
				endBattle(1);
				return;
			}
			if (stats[12] <= 0) {
				partySize = 1;
				reviveAlly = true;
			}
			turn = 0;
			target = 0;
			hudMember = 0;
			enemyShift = 0;
			damageSlot = -1;
			lastAction = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * A party member's turn starts an action here. It sets the countdown that paintBattle runs and
	 * applies the effects at once; the number shows later in the animation.
	 */
	private void attackTurn(byte attacker, byte defender, byte action) {
		if (turn != 2) {
			heroTimer = -1;
			battlePhase = -1;
			applyAttack(attacker, defender, action);
		}
	}

	/**
	 * The enemy targets a random party member and, on half of its turns, uses its spell from
	 * enemySpells (0 means a physical attack).
	 */
	private void battleEnemyTurn() {
		if (turn == 2) {
			applyAttack(2, randomInt(partyLast + 1),
					randomInt(2) == 0 ? enemySpells[enemyId] : 0);
		}
	}

	/**
	 * Negative actions use an item, 0..3 are physical attacks, 10..13 heal,
	 * the rest are attack spells.
	 */
	private void applyAttack(int attacker, int defender, int action) {
		// The action is remembered and the previous number hidden before anything is shown.
		lastAction = (byte) action;
		enemyShift = 0;
		damageSlot = -1;
		// Every action of 0 or more pays its mana cost; the plain attack costs 0.
		if (action >= 0)
			stats[4 + attacker * 10] -= spellCost[action];
		// Items: one piece is used, and its life and mana bonus is added to the defender, capped
		// at the maximums. The number shows the mana gain if there was one, otherwise the life
		// gain.
		if (action < 0) {
			battleAnimStates[attacker] = 0;
			inventory[-action]--;
			short lifeBefore = stats[2 + defender * 10];
			short manaBefore = stats[4 + defender * 10];
			stats[2 + 10 * defender] += getItemStat((byte) -action, 1);
			stats[4 + 10 * defender] += getItemStat((byte) -action, 3);
			if (stats[2 + 10 * defender] > stats[1
					+ 10 * defender])
				stats[2 + 10 * defender] = stats[1
						+ 10 * defender];
			if (stats[4 + 10 * defender] > stats[3
					+ 10 * defender])
				stats[4 + 10 * defender] = stats[3
						+ 10 * defender];
			short lifeGain = (short) (stats[2 + 10 * defender] - lifeBefore);
			short manaGain = (short) (stats[4 + 10 * defender] - manaBefore);
			if (lifeGain > 0) {
				damage = lifeGain;
				damageSlot = (byte) (1 + defender * 3);
			}
			if (manaGain > 0) {
				damage = manaGain;
				damageSlot = (byte) (2 + defender * 3);
			}
		} else if (action <= 3) {
			if (defender == 0)
				enemyShift = -1;
			if (defender == 1)
				enemyShift = 1;
			battleAnimStates[attacker] = 1;
			int bonus = 0;
			damageSlot = (byte) (defender * 3);
			int j;
			if (randomInt(getCharStat(9 + attacker * 10) * (stats[attacker * 10] + 1) / stats[defender * 10]) < getCharStat(9 + defender * 10) / (stats[attacker * 10] + 1)) {
				j = 0;
			} else {
				// Under a 10-point lead, damage is attack squared / (3 * defense), plus up to
				// twice the level; attack 25 against defense 30 gives 625 / 90 = 6 plus
				// randomInt(2). Otherwise the lead is scaled by (attacker level + 2) / (defender
				// level + 2).
				if (getCharStat(5 + attacker * 10) - getCharStat(6 + defender * 10) < 10)
					j = getCharStat(5 + attacker * 10) * getCharStat(5 + attacker * 10) / (getCharStat(6 + defender * 10) * 3)
							+ randomInt(stats[attacker * 10] * 2);
				else
					j = (stats[attacker * 10] + 2) * (getCharStat(5 + attacker * 10) - getCharStat(6 + defender * 10)) / (stats[defender * 10] + 2)
							+ randomInt(stats[attacker * 10] * 2);
				// Physical skills 1, 2 and 3 multiply by 4/3, 8/5 and 23/10. A plain attack
				// doubles when randomInt(999) falls below the attacker's agility.
				if (action == 1)
					j = j * 4 / 3;
				if (action == 2)
					j = j * 8 / 5;
				if (action == 3)
					j = j * 23 / 10;
				if (action == 0 && randomInt(999) < getCharStat(9 + attacker * 10))
					j *= 2;
				// A hit does at least 1. Defense over 250 forces 1, and enemies above id 26 take a
				// third.
				if (j < 1)
					j = 1;
				if (getCharStat(6 + defender * 10) > 250)
					j = 1;
				if (enemyId > 26)
					j /= 3;
			}
			damage = (short) j;
			// The enemy's physical hit is not applied here but in paintBattle.
			if (attacker != 2) {
				stats[2 + 10 * defender] -= damage;
				if (stats[2 + 10 * defender] < 0)
					stats[2 + 10 * defender] = 0;
			}
		} else if (action > 9 && action <= 13) {
			// Spells 10 and 11 heal the defender by (1 + (action - 10) * 4) / 5 of maximum life,
			// that is 1/5 or all of it. Spells 12 and 13 heal both by 7/20 or 12/20. The number
			// shows the second member's gain when there was one.
			battleAnimStates[attacker] = 2;
			short lifeBefore = stats[2];
			short allyLifeBefore = stats[12];
			if (action <= 11)
				stats[2 + 10 * defender] += stats[1 + 10 * defender]
						* (1 + (action - 10) * 4) / 5;
			else {
				stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
				stats[12] += stats[11] * (7 + (action - 12) * 5)
						/ 20;
			}
			if (stats[2] > stats[1])
				stats[2] = stats[1];
			if (stats[12] > stats[11])
				stats[12] = stats[11];
			short lifeGain = (short) (stats[2] - lifeBefore);
			short allyLifeGain = (short) (stats[12] - allyLifeBefore);
			if (lifeGain > 0) {
				damage = lifeGain;
				damageSlot = 1;
			}
			if (allyLifeGain > 0) {
				damage = allyLifeGain;
				damageSlot = 4;
			}
		} else {
			// Attack spells: spells 4..9 also pick a screen effect.
			if (action > 13)
				enemyShift = 0;
			if (action <= 13)
				switch (action) {
				case 4: // '\004'
					magicEffect = 15;
					break;

				case 5: // '\005'
					magicEffect = 16;
					break;

				case 6: // '\006'
				case 7: // '\007'
					magicEffect = 17;
					break;

				case 8: // '\b'
					magicEffect = 18;
					break;

				case 9: // '\t'
					magicEffect = 19;
					break;

				default:
					break;
				}
			battleAnimStates[attacker]++;
			int k;
			// Spell damage compares magic attack * power with magic defense. With magic attack 30,
			// power 1 and magic defense 20, the lead is exactly 10, so damage is 30 * 10 * 2 / (20
			// * 5) = 6 plus randomInt(2 * level).
			if (getCharStat(7 + attacker * 10) * spellPower[action] - getCharStat(8 + defender * 10) < 10)
				k = getCharStat(7 + attacker * 10) * spellPower[action] * getCharStat(7 + attacker * 10) / (getCharStat(8 + defender * 10) * 3)
						+ randomInt(stats[attacker * 10] * 2);
			else
				k = getCharStat(7 + attacker * 10) * (getCharStat(7 + attacker * 10) * spellPower[action] - getCharStat(8 + defender * 10)) * 2 / (getCharStat(8 + defender * 10) * 5)
						+ randomInt(stats[attacker * 10] * 2);
			// Enemy 30 takes a third of spell damage.
			if (enemyId == 30)
				k /= 3;
			damage = (short) k;
			damageSlot = (byte) (defender * 3);
			stats[2 + 10 * defender] -= damage;
			if (stats[2 + 10 * defender] < 0)
				stats[2 + 10 * defender] = 0;
			// these spells also hit the other party member
			if (action > 22) {
				// The second hit lands on index 1 - defender with the same formula; its damage and
				// slot replace the first hit's for display.
				damageSlot = (byte) ((1 - defender) * 3);
				int second;
				if (getCharStat(7 + attacker * 10) * spellPower[action] - getCharStat(8 + (1 - defender) * 10) < 10)
					second = getCharStat(7 + attacker * 10) * spellPower[action] * getCharStat(7 + attacker * 10) / (getCharStat(8 + (1 - defender) * 10) * 3)
							+ randomInt(stats[attacker * 10] * 2);
				else
					second = getCharStat(7 + attacker * 10) * (getCharStat(7 + attacker * 10) * spellPower[action] - getCharStat(8 + (1 - defender) * 10)) * 2
							/ (getCharStat(8 + (1 - defender) * 10) * 5) + randomInt(stats[attacker * 10] * 2);
				if (enemyId == 30)
					second /= 3;
				damage = (short) second;
				stats[2 + 10 * (1 - defender)] -= damage;
				if (stats[2 + 10 * (1 - defender)] < 0)
					stats[2 + 10 * (1 - defender)] = 0;
			}
		}
		// The pose is reset at the end; paintBattle animates from its timers instead.
		battleAnimStates[attacker] = 0;
	}

	/**
	 * Closes a battle with result 0 (victory), 1 (defeat) or 2 (fled). Fleeing returns to the map
	 * at once with both lives at least 1, defeat raises the defeat box, and victory builds the
	 * result lines and pays out.
	 */
	private void endBattle(int result) {
		if (result == -1)
			partySize = 2;
		battleResult = (byte) result;
		battlePhase = 4;
		if (result == 2) {
			runtimeState = 1;
			if (stats[2] == 0)
				stats[2] = 1;
			if (stats[12] == 0)
				stats[12] = 1;
		} else if (result == 1) {
			battleDefeated = true;
			repaint();
		} else {
			turn = 0;
			target = 0;
			hudMember = 0;
			resultLines = new String[10];
			resultCount = 0;
			resultLines[0] = "\u83b7\u5f97" + enemyExp[enemyId] + "\u70b9\u7ecf\u9a8c\u503c";
			// Experience goes to the hero, and to the second member only when two fought. Both
			// totals stop at 28000 within short range.
			stats[30] += enemyExp[enemyId];
			if (stats[30] > 28000)
				stats[30] = 28000;
			if (partyLast == 1)
				stats[31] += enemyExp[enemyId];
			if (stats[31] > 28000)
				stats[31] = 28000;
			byte levelUps = checkLevelUp();
			// Bit 1 of the result marks the hero's level-up and bit 2 the second member's.
			if (levelUps % 2 == 1) {
				resultCount++;
				resultLines[resultCount] = "\u5468\u745c\u5347\u7ea7";
			}
			if (levelUps >= 2) {
				resultCount++;
				resultLines[resultCount] = "\u5409\u9c81\u5347\u7ea7";
			}
			// Gold is the reward / 320, so a reward of 980 would pay 3.
			money += enemyRewards[enemyId] / 320;
			if (money > 9999)
				money = 9999;
			resultCount++;
			resultLines[resultCount] = "\u83b7\u5f97" + (enemyRewards[enemyId] / 320)
					+ "\u91d1\u5e01";
			// The drop is the reward modulo the inventory size, 980 % 32 = 20 for example; 0 means
			// no drop. Enemies above id 18 always drop, others in 4 of 10 cases.
			int k = enemyRewards[enemyId] % inventory.length;
			if (k > 0 && (enemyId > 18 || randomInt(10) < 4)) {
				inventory[k]++;
				if (inventory[k] > 99)
					inventory[k] = 99;
				resultCount++;
				resultLines[resultCount] = "\u83b7\u5f97" + itemNames[k];
			}
			resultCount++;
		}
	}

	/** Returns 1 when the hero, 2 when the ally and 3 when both level up. */
	private byte checkLevelUp() {
		// Each member gains at most one level per battle. The hero learns spells 1, 5 and 2 at
		// levels 2, 4 and 11. Spells 8, 9 and 13 unlock when stats[0] reaches 8, 15 and 16. With
		// 62 experience at level 1, 62 >= 21 gives level 2.
		byte levelUps = 0;
		if (stats[30] >= expTable[stats[0] + 1]) {
			levelUpCharacter((byte) 0);
			levelUps++;
			if (stats[0] >= 2)
				learnedSpells[1] = 1;
			if (stats[0] >= 4)
				learnedSpells[5] = 1;
			if (stats[0] >= 11)
				learnedSpells[2] = 1;
		}
		if (stats[31] >= expTable[stats[10] + 1]) {
			levelUpCharacter((byte) 1);
			levelUps += 2;
			if (stats[0] >= 8)
				learnedSpells[8] = 1;
			if (stats[0] >= 15)
				learnedSpells[9] = 1;
			if (stats[0] >= 16)
				learnedSpells[13] = 1;
		}
		return levelUps;
	}

	/**
	 * Turns a raw key code into an action and passes it to the current screen. It returns false
	 * only for the idle code -1000 when no map entry is pending. Soft keys -6 and -7 and the idle
	 * code pass unchanged; other codes become MIDP game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6,
	 * FIRE 8).
	 */
	private boolean processKey(int keyCode) {
		if (keyCode == -1000 && !justEntered) {
			return false;
		}
		dirty = true;
		int action = 0;
		if (keyCode != -1000 && keyCode != -6 && keyCode != -7) {
			try {
				// getGameAction can throw for codes with no game action, such as the -100 set by
				// keyPressed; the action then stays 0 and nothing happens.
				action = getGameAction(keyCode);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// keys 3, 1, 9 and 7 move along the slanted view
			if (keyCode == KEY_NUM3) {
				// Key 3 acts as UP, 1 as LEFT, 9 as RIGHT and 7 as DOWN.
				action = UP;
			} else if (keyCode == KEY_NUM1) {
				action = LEFT;
			} else if (keyCode == KEY_NUM9) {
				action = RIGHT;
			} else if (keyCode == KEY_NUM7) {
				action = DOWN;
			}
		} else {
			action = keyCode;
		}
		// only walking keys on the map repeat while held
		if (runtimeState != 1 || menuState != 0 || action != LEFT
				&& action != RIGHT && action != UP && action != DOWN) {
			// A key cleared this way is handled once; a held walking key keeps lastKey and walks
			// again on the next pass.
			keyIsUp = true;
		}
		switch (runtimeState) {

		case 1: // '\001'
			handleGameKey(action);
			break;

		case 2: // '\002'
			handleBattleKey(action);
			break;

		// Title menu rows 0..6 wrap. Row 1, continue, is skipped when no save store exists.
		case 11: // '\013'
			switch (action) {
			default:
				break;

			case LEFT:
				titleCursor--;
				if (titleCursor == 1 && !hasRecordStore("YangJianRMS"))
					titleCursor--;
				if (titleCursor == -1)
					titleCursor = 6;
				break;

			case RIGHT:
				titleCursor++;
				if (titleCursor == 1 && !hasRecordStore("YangJianRMS"))
					titleCursor++;
				if (titleCursor == 7)
					titleCursor = 0;
				break;

			case -6:
			case FIRE:
				switch (titleCursor) {
				default:
					break;

				// Rows: 0 new game, 1 continue, 2 settings, 3 help, 4 about, 5 exit, 6 a web page
				// opened through platformRequest. The title image is dropped before a game loads,
				// to free memory.
				case 0: // '\0'
					titleBackground = null;
					System.gc();
					newGame();
					break;

				case 1: // '\001'
					titleBackground = null;
					System.gc();
					loadGame();
					break;

				case 2: // '\002'
					runtimeState = 16;
					break;

				case 3: // '\003'
					runtimeState = 13;
					helpPage = 0;
					pageLines = wrapText(storyTexts[helpPage], 230, font,
							'\n');
					break;

				case 4: // '\004'
					runtimeState = 17;
					pageLines = wrapText(storyTexts[2], 230, font, '\n');
					break;

				case 5: // '\005'
					exitRequested = true;
					break;

				case 6: // '\006'
					try {
						RPGMIDlet.instance
								.platformRequest("http://games.example/forward.jsp?from=kjavagame&bid=4");
					} catch (ConnectionNotFoundException connectionnotfoundexception) {
					}
					break;
				}
				break;
			}
			break;

		case 13: // '\r'
			switch (action) {
			default:
				break;

			case -7:
				runtimeState = 11;
				wipeStep = 0;
				break;

			case -6:
				// -6 flips between help pages 0 and 1 and rewraps the text.
				helpPage = 1 - helpPage;
				pageLines = wrapText(storyTexts[helpPage], 230, font, '\n');
				break;
			}
			break;

		// The error screen only goes back to the title.
		case 15: // '\017'
			if (action == -7) {
				showTitleScreen();
			}
			break;

		// Settings toggles music exactly as the system menu does.
		case 16: // '\020'
			switch (action) {
			default:
				break;

			case -7:
				runtimeState = 11;
				wipeStep = 0;
				break;

			case -6:
			case FIRE:
				musicOn = !musicOn;
				try {
					RecordStore.deleteRecordStore("sound");
				} catch (RecordStoreException _ex) {
				}
				try {
					RecordStore recordstore1 = RecordStore.openRecordStore(
							"sound", true);
					byte abyte1[] = new byte[1];
					abyte1[0] = musicOn ? (byte) 1 : (byte) 0;
					recordstore1.addRecord(abyte1, 0, abyte1.length);
					recordstore1.closeRecordStore();
				} catch (RecordStoreException _ex) {
				}
				try {
					if (musicOn) {
						InputStream inputstream1 = getClass()
								.getResourceAsStream("1.mid");
						try {
							if (music != null) {
								music.close();
								music = null;
							}
							music = Manager.createPlayer(inputstream1,
									"audio/midi");
							music.setLoopCount(-1);
							music.start();
						} catch (Exception _ex) {
						}
					} else if (music != null) {
						music.close();
						music = null;
						System.gc();
					}
				} catch (Exception _ex) {
				}
				break;
			}
			break;

		case 17: // '\021'
			if (action == -7) {
				wipeStep = 0;
				runtimeState = 11;
			}
			break;

		// Payment prompt. Confirm sends a text message. On success, the paid count is raised and
		// stored, the game autosaves to slot chapter + 101, fades out, and loads the next chapter;
		// a load failure shows the error screen. -7 returns to the title.
		case 102:
			switch (action) {
			default:
				break;

			case -7:
				showTitleScreen();
				break;

			case -6:
			case 8: // '\b'
				if (this.sendMessage("000000", "PAYMENT_CODE")) {
					payCount++;
					try {
						RecordStore.deleteRecordStore("pay");
					} catch (RecordStoreException _ex) {
					}
					try {
						RecordStore recordstore = RecordStore.openRecordStore(
								"pay", true);
						byte abyte0[] = new byte[1];
						abyte0[0] = payCount;
						recordstore.addRecord(abyte0, 0, abyte0.length);
						recordstore.closeRecordStore();
					} catch (RecordStoreException _ex) {
					}
					// -5 keeps the first steps of the new chapter safe.
					stepCount = -5;
					autoSaving = 1;
					waitFrame(300);
					// Slots of 100 and above skip the per-map record, and loadGame takes the
					// chapter as slot % 100: 101 after chapter 0 loads chapter 1 from its start.
					saveGame((byte) (chapter + 101));
					autoSaving = 0;

					// fade out old chapter
					fadeStep = 1;
					// Four 100 ms frames with growing stripes.
					while (fadeStep <= 4) {
						waitFrame(100);
						fadeStep++;
					}
					fadeStep = 0;

					runtimeState = 14;
					World.sprites = null;

					// fade in new chapter
					fadeStep = 4;
					// Counts the stripes back down before the chapter load takes over the screen.
					while (fadeStep >= 0) {
						waitFrame(100);
						--fadeStep;
					}
					try {
						this.startChapter((byte) (chapter + 1));
					} catch (IOException e) {
						runtimeState = 15;
					}
					this.repaint();
				}
				break;
			}

			break;

		default:
			break;
		}
		// Every handled key is followed by a 200 ms frame, which paces walking and menus.
		waitFrame(200);
		if (keyIsUp) {
			lastKey = -1000;
		}
		return true;
	}

	/**
	 * Loads the title images and shows the title with the cursor on row 0. Null images from a
	 * failed load are drawn as they are.
	 */
	private void showTitleScreen() {
		titleBackground = loadImage("/title.png");
		titleMenu = loadImage("/font.png");
		sideFrame1 = loadImage("/1.png");
		sideFrame2 = loadImage("/2.png");
		frameImage = loadImage("/kuang.png");
		runtimeState = 11;
		titleCursor = 0;
	}

	/**
	 * Resets the party and starts chapter 0; a load failure shows the error screen.
	 */
	private void newGame() {
		resetState();
		try {
			startChapter((byte)0);
		} catch (IOException _ex) {
			runtimeState = 15;
			repaint();
		}
	}

	/**
	 * First call: loads the hero sheet, runs the splash until a key or 40 ticks, then loops until
	 * exit. Later calls only repaint the loading screen every 100 ms while the state is 14.
	 */
	@Override
	public void run() {
		try {
			if (threadStarted) {
				while (runtimeState == 14) {
					repaint();
					blink = !blink;
					Thread.sleep(100L);
				}

				return;
			}
			threadStarted = true;
			loadHeroSprite();
			do {
				// Any key ends the splash. Tick 10 swaps the image and tick 30 opens the title, so
				// ticks 30..39 repaint the title.
				if (lastKey != -1000 || splashTimer >= 40) {
					break;
				}
				splashTimer++;
				if (splashTimer == 10) {
					splashImage = loadImage("/sp.png");
				}
				repaint();
				Thread.sleep(100L);
				if (splashTimer == 30) {
					splashImage = null;
					System.gc();
					showTitleScreen();
				}
			} while (true);
			do {
				if (exitRequested) {
					break;
				}
				// In battle the loop paints every pass even without a key, so animations and the
				// enemy's turn keep running.
				if (runtimeState == 2) {
					processKey(lastKey);
					waitFrame(100);
					continue;
				} else if (processKey(lastKey)) {
					continue;
				}
				// Idle waits: 300 ms on the map, 100 ms on the title, 30 ms on text screens so
				// their wipes move smoothly.
				if (runtimeState == 1) {
					waitFrame(300);
					dirty = false;
					continue;
				}
				if (runtimeState == 11 || runtimeState == 101) {
					waitFrame(100);
					dirty = false;
					continue;
				}
				if (runtimeState == 13 || runtimeState == 16
						|| runtimeState == 17) {
					waitFrame(30);
					dirty = false;
					continue;
				}
				Thread.sleep(100L);
			} while (true);
			// On exit, music is stopped and released, then the MIDlet is destroyed.
			if (musicOn) {
				try {
					music.stop();
				} catch (Exception _ex) {
				}
				music = null;
				System.gc();
			}
			RPGMIDlet.instance.destroyApp(true);
		} catch (InterruptedException _ex) {
		}
	}

	/**
	 * Repaints and waits for the paint to finish, then sleeps whatever is left of i ms. A 40 ms
	 * paint with i = 200 sleeps 160 ms.
	 */
	private void waitFrame(int i) {
		long l = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long l1 = System.currentTimeMillis() - l;
		if (l1 < i) {
			try {
				Thread.sleep(i - l1);
			} catch (InterruptedException _ex) {
			}
		}
	}

	/**
	 * >>> 1 clears the sign bit, so the result lies in 0..i-1; i must be positive.
	 */
	private static int randomInt(int i) {
		return (random.nextInt() >>> 1) % i;
	}

	/**
	 * Checks by name whether a record store exists, without opening or creating it.
	 */
	private static boolean hasRecordStore(String s) {
		String as[] = RecordStore.listRecordStores();
		if (as != null) {
			for (byte index = 0; index < as.length; index++) {
				if (as[index].equals(s)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Returns null when the image resource is missing.
	 */
	public Image loadImage(String s) {
		try {
			return Image.createImage(s);
		} catch (IOException _ex) {
			System.out.println(s + "Not Found");
		}
		return null;
	}

	/**
	 * Splits text into lines at delim and wherever the next character would exceed maxWidth
	 * pixels. A line always keeps its first character. Two delimiters in a row give an empty line,
	 * and a trailing delimiter adds none.
	 */
	private static String[] wrapText(String text, int maxWidth, Font font,
			char delim) {
		Vector vector = new Vector();
		int start = 0;
		int totalLength = text.length();
		while (start < totalLength) {
			if (text.charAt(start) == delim) {
				vector.addElement("");
				start++;
				continue;
			}
			int accumLen = 1;
			boolean addedLine = false;
			do {
				// The rest fits in one line, so it becomes the last line.
				if (start + accumLen >= totalLength)
					break;
				if (text.charAt(start + accumLen) == delim) {
					vector.addElement(text.substring(start, start + accumLen));
					start += accumLen + 1;
					addedLine = true;
					break;
				} else {
					if (font.charsWidth(text.toCharArray(), start,
							accumLen + 1) > maxWidth) {
						vector.addElement(text.substring(start, start
								+ accumLen));
						start += accumLen;
						addedLine = true;
						break;
					}
					accumLen++;
				}
			} while (true);
			if (!addedLine) {
				vector.addElement(text.substring(start));
				break;
			}
		}
		String merged[] = new String[vector.size()];
		for (int i = 0; i < merged.length; i++)
			merged[i] = (String) vector.elementAt(i);

		return merged;
	}

	/**
	 * Record 1 holds the fixed-size state block, record 2 the quest text and
	 * record 3 (only for slots below 100) the state of every map.
	 */
	private void saveGame(byte slot) {
		try {
			// The old store is deleted first, so the new records always get ids 1, 2 and 3.
			RecordStore.deleteRecordStore("YangJianRMS");
		} catch (RecordStoreException _ex) {
		}
		try {
			RecordStore recordstore = RecordStore.openRecordStore("YangJianRMS",
					true);
			byte[] metaBlock = new byte[176];
			// Numbers are stored as two bytes in base 100, so 1234 gold becomes 12 and 34.
			metaBlock[0] = slot;
			metaBlock[1] = currentMap;
			metaBlock[2] = playerX;
			metaBlock[3] = playerY;
			metaBlock[4] = partySize;
			metaBlock[5] = (byte) questText.getBytes().length;
			metaBlock[6] = (byte) (money / 100);
			metaBlock[7] = (byte) (money % 100);
			// Stats 0..19, the two member blocks, take bytes 8..47.
			for (int l = 0; l < 20; l++) {
				metaBlock[8 + l * 2] = (byte) (stats[l] / 100);
				metaBlock[8 + l * 2 + 1] = (byte) (stats[l] % 100);
			}
			metaBlock[48] = (byte) (stats[30] / 100);
			metaBlock[49] = (byte) (stats[30] % 100);
			metaBlock[50] = (byte) (stats[31] / 100);
			metaBlock[51] = (byte) (stats[31] % 100);
			for (int i = 1; i < 32; i++)
				metaBlock[51 + i] = inventory[i];

			for (int j = 0; j < 6; j++)
				metaBlock[83 + j] = equipment[j];

			for (int k = 0; k < 14; k++)
				metaBlock[89 + k] = learnedSpells[k];

			for (int i1 = 0; i1 < 64; i1++)
				metaBlock[103 + i1] = flags[i1] ? (byte) 1 : (byte) 0;

			// Current life and mana of both members are also written at 167..174, and loadGame
			// reads them last.
			metaBlock[167] = (byte) (stats[2] / 100);
			metaBlock[168] = (byte) (stats[2] % 100);
			metaBlock[169] = (byte) (stats[4] / 100);
			metaBlock[170] = (byte) (stats[4] % 100);
			metaBlock[171] = (byte) (stats[12] / 100);
			metaBlock[172] = (byte) (stats[12] % 100);
			metaBlock[173] = (byte) (stats[14] / 100);
			metaBlock[174] = (byte) (stats[14] % 100);
			metaBlock[175] = playerDirection;
			recordstore.addRecord(metaBlock, 0, metaBlock.length);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			// Record 2 holds the quest text as modified UTF-8.
			dataoutputstream.writeUTF(questText);
			byte recordBlock[] = bytearrayoutputstream.toByteArray();
			recordstore.addRecord(recordBlock, 0, recordBlock.length);
			// Record 3 holds, per map, the tiles row by row, then object frames, object states and
			// event states. loadGame reads them back with the sizes of the loaded chapter, so they
			// must come from the same chapter.
			if (slot < 100) {
				bytearrayoutputstream.reset();
				for (int l1 = 0; l1 < mapCount; l1++) {
					for (byte row = 0; row < maps[l1].width; row++) {
						for (byte col = 0; col < maps[l1].height; col++)
							dataoutputstream
									.writeByte(maps[l1].tiles[row][col]);

					}

					dataoutputstream.write(maps[l1].objSprite);
					dataoutputstream.write(maps[l1].objActive);
					dataoutputstream.write(maps[l1].eventState);
				}

				byte recordBlock2[] = bytearrayoutputstream.toByteArray();
				recordstore.addRecord(recordBlock2, 0, recordBlock2.length);
			}
			// Failures are caught silently and may leave a partial store.
			recordstore.closeRecordStore();
		} catch (RecordStoreException recordstoreexception) {
		} catch (IOException ioexception) {
		}

	}

	/**
	 * Restores the save. The chapter is loaded from slot % 100 first, because startChapter resets
	 * map, flag and party state that the save then overwrites. Afterwards the stored sound setting
	 * is applied.
	 */
	private void loadGame() {
		if (hasRecordStore("YangJianRMS")) {
			RecordStore recordstore = null;
			try {
				recordstore = RecordStore.openRecordStore("YangJianRMS", false);
				byte abyte0[] = recordstore.getRecord(1);
				startChapter((byte) (abyte0[0] % 100));
				// Saves made mid-chapter restore the map, position and all flags; end-of-chapter
				// saves keep the new chapter's start and only flags 0..8.
				if (abyte0[0] < 100) {
					currentMap = abyte0[1];
					playerX = abyte0[2];
					playerY = abyte0[3];
					for (int i = 0; i < 64; i++)
						flags[i] = abyte0[103 + i] == 1;

				} else {
					for (int j = 0; j < 9; j++)
						flags[j] = abyte0[103 + j] == 1;

				}
				partySize = abyte0[4];
				// Two base-100 bytes such as 12 and 34 give 1234.
				money = (short) (abyte0[6] * 100 + abyte0[7]);
				for (int k = 0; k < 20; k++)
					stats[k] = (short) (abyte0[8 + k * 2] * 100 + abyte0[8 + k * 2 + 1]);

				stats[30] = (short) (abyte0[48] * 100 + abyte0[49]);
				stats[31] = (short) (abyte0[50] * 100 + abyte0[51]);
				stats[2] = (short) (abyte0[167] * 100 + abyte0[168]);
				stats[4] = (short) (abyte0[169] * 100 + abyte0[170]);
				stats[12] = (short) (abyte0[171] * 100 + abyte0[172]);
				stats[14] = (short) (abyte0[173] * 100 + abyte0[174]);
				playerDirection = abyte0[175];
				for (int l = 1; l < 32; l++)
					inventory[l] = abyte0[51 + l];

				for (int i1 = 0; i1 < 6; i1++)
					equipment[i1] = abyte0[83 + i1];

				for (int j1 = 0; j1 < 14; j1++)
					learnedSpells[j1] = abyte0[89 + j1];

				byte abyte1[] = recordstore.getRecord(2);
				questText = (new DataInputStream(
						new ByteArrayInputStream(abyte1))).readUTF();
				if (abyte0[0] < 100) {
					byte abyte2[] = recordstore.getRecord(3);
					ByteArrayInputStream inputstream1 = new ByteArrayInputStream(
							abyte2);
					DataInputStream datainputstream1 = new DataInputStream(
							inputstream1);
					for (int l1 = 0; l1 < mapCount; l1++) {
						for (byte row = 0; row < maps[l1].width; row++) {
							for (byte col = 0; col < maps[l1].height; col++)
								maps[l1].tiles[row][col] = datainputstream1
										.readByte();

						}

						datainputstream1.read(maps[l1].objSprite);
						datainputstream1.read(maps[l1].objActive);
						datainputstream1.read(maps[l1].eventState);
					}

				}
				// The player counts as at rest, the view is centred on them, and the saved map's
				// frames are loaded.
				restX = playerX;
				restY = playerY;
				maps[currentMap].originX = playerX;
				maps[currentMap].originY = playerY;
				buildWalkMap(currentMap);
			} catch (IOException _ex) {
				runtimeState = 15;
				repaint();
				if (keyIsUp)
					lastKey = -1000;
			} catch (RecordStoreException recordstoreexception) {
			} finally {
				try {
					if (recordstore != null)
						recordstore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
				}
			}
		}
		try {
			RecordStore recordstore1 = RecordStore.openRecordStore("sound",
					false);
			musicOn = recordstore1.getRecord(1)[0] == 1;
			recordstore1.closeRecordStore();
		} catch (RecordStoreException recordstoreexception2) {
			musicOn = true;
		}
		// A missing player makes these calls throw, and the exception is ignored.
		try {
			if (musicOn) {
				music.setMediaTime(0L);
				music.start();
			} else {
				music.stop();
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Draws the screen of the current runtimeState. Fade stripes go over any screen while fadeStep
	 * is above 0.
	 */
	@Override
	protected void paint(Graphics g) {
		g.setFont(font);
		switch (runtimeState) {
		default:
			break;

		case 1: // '\001'
			paintState(g);
			break;

		case 2: // '\002'
			long longStart = System.currentTimeMillis();
			paintBattle(g);
			g.setColor(0);
			g.drawString(
					""
							+ (System.currentTimeMillis() - longStart),
					120, 160, 0);
			// The defeat box stays for 30 frames, then the title opens.
			if (battleDefeated) {
				if (defeatTimer < 30) {
					defeatTimer++;
					drawMessageBox(g, "\u6218\u6597\u5931\u8d25");
				}
				if (defeatTimer == 30) {
					battleDefeated = false;
					defeatTimer = 0;
					showTitleScreen();
				}
			}
			break;

		case 11: // '\013'
			drawTitleScreen(g);
			break;

		// From tick 11 the splash background turns white.
		case 12: // '\f'
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(splashImage, 120, 160, 3);
			if (splashTimer > 10) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(splashImage, 120, 160, 3);
			}
			break;

		case 13: // '\r'
			drawHelpScreen(g);
			break;

		case 14: // '\016'
			drawChapterTitle(g);
			break;

		case 15: // '\017'
			drawErrorScreen(g);
			break;

		case 16: // '\020'
			drawSettingsScreen(g);
			break;

		case 17: // '\021'
			drawTextPage(g);
			break;

		// State 18 runs the opening wipe and then shows the title; state 19 runs the closing wipe
		// and stays.
		case 18: // '\022'
			if (wipeStep <= 120) {
				drawWipeIn(g);
			} else {
				wipeStep = 0;
				runtimeState = 11;
			}
			break;

		case 19: // '\023'
			if (wipeStep <= 120) {
				drawWipeOut(g);
			} else {
				wipeStep = 0;
			}
			break;

		case 101: // 'e'
			drawTitleFlicker(g);
			break;

		// Payment prompt: the wrapped text on a framed page with confirm and back labels.
		case 102: // 'f'
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0x580000);
			g.fillRect(4, 4, 232, 312);
			g.setColor(0xffffff);
			for (int i = 0; i < pageLines.length; i++)
				g.drawString(pageLines[i], 120, 6 + i
						* font.getHeight(), 17);

			g.drawString("\u786e\u5b9a", 5, 320 - lineHeight - 3, 0);
			g.drawString("\u8fd4\u56de", 205, 320 - lineHeight - 3, 0);
			break;
		}
		if (fadeStep > 0)
			drawScanlines(g);
	}

	/**
	 * Settings page showing whether music is on, with the wipe over it while it runs.
	 */
	private void drawSettingsScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x580000);
		g.fillRect(4, 4, 232, 312);
		g.setColor(0xffffff);
		g.drawString("\u97f3\u4e50:    " + (musicOn ? "\u5f00" : "\u5173"), 120,
				150, 17);
		g.drawString("\u8bbe\u7f6e", 5, 320 - lineHeight - 4, 0);
		g.drawString("\u8fd4\u56de", 204, 320 - lineHeight - 4, 0);
		if (wipeStep <= 120)
			drawWipeOut(g);
	}

	/**
	 * Stores the code for the polling thread; the key counts as held.
	 */
	@Override
	protected void keyRepeated(int i) {
		lastKey = i;
		keyIsUp = false;
	}

	/**
	 * Stores the code for the polling thread. On the splash any key opens the title, and -100
	 * differs from the idle code, so run() stops waiting on the splash.
	 */
	@Override
	protected void keyPressed(int i) {
		lastKey = i;
		keyIsUp = false;
		if (runtimeState == 12) {
			showTitleScreen();

			lastKey = -100;
		}
	}

	/**
	 * A released key is cleared after its next handling, so it does not repeat.
	 */
	@Override
	protected void keyReleased(int i) {
		keyIsUp = true;
	}

	/**
	 * Sends message as a text message to number through the Wireless Messaging API. Returns false
	 * when opening, building or sending throws; the connection is closed either way.
	 */
	public boolean sendMessage(String number, String message) {
		MessageConnection messageconnection = null;
		boolean flag = true;
		try {

			String s = "kim://" + number;
			messageconnection = (MessageConnection) Connector.open(s);
			TextMessage textmessage = (TextMessage) messageconnection
					.newMessage("text");
			((Message) textmessage).setAddress(s);
			textmessage.setPayloadText(message);

			messageconnection.send(textmessage);
		} catch (Throwable exception1) {
			flag = false;
		}

		if (messageconnection != null) {
			try {
				((Connection) messageconnection).close();
			} catch (Exception exception2) {
				return flag;
			}
		}

		return flag;
	}

	/**
	 * Title background with the side frames alternating between two images each frame.
	 */
	private void drawTitleFlicker(Graphics g) {
		g.drawImage(titleBackground, 0, 0, 0);
		if (blink) {
			g.drawImage(sideFrame1, 0, 120, 0);
		} else {
			g.drawImage(sideFrame2, 0, 120, 0);
		}
		if (blink) {
			g.drawImage(sideFrame1, 240 - sideFrame2.getWidth(), 120, 0);
		} else {
			g.drawImage(sideFrame2, 240 - sideFrame1.getWidth(), 120, 0);
		}
		blink = !blink;

	}

	/**
	 * About page: wrapped lines on a framed page, with the wipe over it while it runs.
	 */
	private void drawTextPage(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x580000);
		g.fillRect(4, 4, 232, 312);
		g.setColor(0xffffff);
		for (int i = 0; i < pageLines.length; i++) {
			g.drawString(pageLines[i], 5, 26 + i
					* font.getHeight(), 0);
		}
		g.drawString("\u8fd4\u56de", 205, 320 - lineHeight - 4, 0);
		if (wipeStep <= 120)
			drawWipeOut(g);
	}

	/**
	 * White panels grow one pixel per frame from the left and right edges.
	 */
	public void drawWipeIn(Graphics g) {
		wipeStep++;
		g.setColor(0xffffff);
		g.fillRect(0, 0, wipeStep, 240);
		g.fillRect(240 - wipeStep, 0, 240, 320);
	}

	/**
	 * Two white panels shrink from the centre outward by one pixel per frame and are gone once
	 * wipeStep reaches 120.
	 */
	public void drawWipeOut(Graphics g) {
		wipeStep++;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 120 - wipeStep, 320);
		g.fillRect(120 + wipeStep, 0, 240, 320);
	}

	/** Starts the first event of the current map whose conditions hold. */
	private void startEvents() {
		// Scans the current map's events in order and starts each one with a state of 0 or more
		// whose conditions hold. A script that stops to wait ends the scan, so only one event
		// waits at a time; finished scripts let later events run in the same pass.
		if (currentEvent >= 0)
			return;

		byte map = currentMap;
		byte count = maps[map].eventCount;
		for (byte event = 0; event < count; event++) {
			if (maps[map].eventState[event] >= 0
					&& eventConditionsHold(map, event)) {
				currentEvent = event;
				scriptStep = 0;
				targetX = -1;
				targetY = -1;
				lastEnemy = -1;
				if (!runScript(map, false)) {
					return;
				}
			}
		}
	}

	/** Checks the trigger conditions of an event while the player stands still. */
	private boolean eventConditionsHold(int map, byte event) {
		// All conditions of an event must hold. Type 1 needs a fresh map entry, 2 the player
		// inside the rectangle from arg1,arg2 to arg3,arg4, 3 the inspected tile, 4 a flag equal
		// to arg2 > 0, and 5 the last enemy beaten. Other types pass.
		if (restX == playerX && restY == playerY) {
			for (byte index = 0; index < maps[map].eventConditions[event].length; index++) {
				byte condition = maps[map].eventConditions[event][index];
				switch (maps[map].conditionType[condition]) {
				case 1: // '\001'
					if (!justEntered) {
						return false;
					}
					break;

				case 2: // '\002'
					if (playerX <= maps[map].conditionArg3[condition]
							&& playerX >= maps[map].conditionArg1[condition]
							&& playerY <= maps[map].conditionArg4[condition]
							&& playerY >= maps[map].conditionArg2[condition]) {
						break;
					}
					return false;

				case 3: // '\003'
					if (targetX != maps[map].conditionArg1[condition]) {
						return false;
					}
					if (targetY != maps[map].conditionArg2[condition]) {
						return false;
					}
					break;

				case 4: // '\004'
					if (flags[maps[map].conditionArg1[condition]] != maps[map].conditionArg2[condition] > 0) {
						return false;
					}
					break;

				case 5: // '\005'
					if (lastEnemy != maps[map].conditionArg1[condition]) {
						return false;
					}
					break;

				default:
					break;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the current event's commands until one waits for the player.
	 * Returns false when the script stops early.
	 */
	private boolean runScript(int map, boolean advance) {
		// With advance set, the command the player just confirmed is skipped.
		if (advance)
			scriptStep++;
		while (scriptStep < maps[map].eventCommands[currentEvent].length) {
			byte command = maps[map].eventCommands[currentEvent][scriptStep];
			// Every command starts its dialog on page 0.
			dialogPage = 0;
			switch (maps[map].commandType[command]) {
			default:
				break;

			// After the last chapter, 6, the game returns to the title. A paid next chapter starts
			// at once after an autosave and fades; otherwise the payment prompt (state 102) shows
			// the wrapped texts.
			case 1: // '\001' end of chapter
				if (chapter == 6) {
					showTitleScreen();
					return false;
				}
				if (payCount > chapter) {
					stepCount = -5;
					autoSaving = 1;
					waitFrame(300);
					saveGame((byte) (chapter + 101));
					autoSaving = 0;

					// fade out old chapter
					fadeStep = 1;
					while (fadeStep <= 4) {
						waitFrame(100);
						fadeStep++;
					}
					fadeStep = 0;

					runtimeState = 14;
					World.sprites = null;

					// fade in new chapter
					fadeStep = 4;
					while (fadeStep >= 0) {
						waitFrame(100);
						--fadeStep;
					}
					try {
						this.startChapter((byte) (chapter + 1));
					} catch (IOException e) {
						runtimeState = 15;
					}
					this.repaint();
					return false;
				}
				pageLines = wrapText(storyTexts[3]
						+ storyTexts[chapter + 4] + storyTexts[10], 230, font,
						'\n');

				runtimeState = 102;
				return false;

			// Type 2 sets flag arg1 to arg2 != 0.
			case 2: // '\002'
				flags[maps[map].commandArg1[command]] = maps[map].commandArg2[command] != 0;
				break;

			// Moves to map arg1 at arg2,arg3 facing arg4; a negative x keeps a fixed view for maps
			// 1 and 2. Returns true without marking the event done, and entry events of a
			// different map get a chance to start.
			case 3: // '\003' change map
				stepCount = -5;
				byte previous = currentMap;
				currentMap = maps[previous].commandArg1[command];
				playerX = maps[previous].commandArg2[command];
				playerY = maps[previous].commandArg3[command];
				restX = playerX;
				restY = playerY;
				playerDirection = maps[previous].commandArg4[command];
				justEntered = true;
				buildWalkMap(currentMap);
				if (playerX >= 0) {
					maps[currentMap].originX = playerX;
					maps[currentMap].originY = playerY;
				} else if (currentMap == 1) {
					maps[1].originX = 3;
					maps[1].originY = 4;
				} else if (currentMap == 2) {
					maps[2].originY = 5;
					maps[2].originX = 5;
				}
				currentEvent = -1;
				if (previous != currentMap)
					startEvents();
				waitFrame(200);
				justEntered = false;
				return true;

			// Walks to arg1,arg2, x first then y. Each step takes 400 ms with the step and
			// standing poses; (dest - pos) / |dest - pos| gives +1 or -1.
			case 4: // '\004' walk the player
				byte destX = maps[map].commandArg1[command];
				byte destY = maps[map].commandArg2[command];
				waitFrame(200);
				while (playerX != destX) {
					playerDirection = playerX > destX ? (byte) 1 : (byte) 5;
					playerX += (destX - playerX)
							/ Math.abs(destX - playerX);
					maps[map].originX = playerX;
					maps[map].originY = playerY;
					waitFrame(200);
					playerDirection = playerDirection == 1 ? (byte) 0 : (byte) 4;
					restX = playerX;
					waitFrame(200);
				}

				while (playerY != destY) {
					playerDirection = playerY > destY ? (byte) 3 : (byte) 7;
					playerY += (destY - playerY)
							/ Math.abs(destY - playerY);
					maps[map].originX = playerX;
					maps[map].originY = playerY;
					waitFrame(200);
					playerDirection = playerDirection == 3 ? (byte) 2 : (byte) 6;
					restY = playerY;
					waitFrame(200);
				}

				break;

			// Pans the view to arg1,arg2 one tile per 200 ms, x then y. arg1 of -1 pans to object
			// arg2, or to the player when both are -1.
			case 5: // '\005' pan the view
				byte panX = maps[map].commandArg1[command];
				byte panY = maps[map].commandArg2[command];
				if (panX == -1) {
					if (panY != -1) {
						panX = maps[map].objX[panY];
						panY = maps[map].objY[panY];
					} else {
						panX = playerX;
						panY = playerY;
					}
				}
				while (maps[map].originX > panX) {
					maps[map].originX--;
					waitFrame(200);
				}

				while (maps[map].originX < panX) {
					maps[map].originX++;
					waitFrame(200);
				}

				while (maps[map].originY > panY) {
					maps[map].originY--;
					waitFrame(200);
				}

				while (maps[map].originY < panY) {
					maps[map].originY++;
					waitFrame(200);
				}

				break;

			// Types 6, 7 and 8 stop the script until handleGameKey sees a confirm key.
			case 6: // '\006'
				dialogPage = 0;
				waitFrame(200);
				return false;

			case 7: // '\007'
				dialogPage = 0;
				waitFrame(200);
				return false;

			case 8: // '\b'
				dialogPage = 0;
				waitFrame(200);
				return false;

			// Type 9 sets tile arg1,arg2 (row, column) to arg3.
			case 9: // '\t'
				maps[map].tiles[maps[map].commandArg1[command]][maps[map].commandArg2[command]] = maps[map].commandArg3[command];
				waitFrame(200);
				break;

			// Types 10 and 11 change an object's frame or state; the cache is cleared so it is
			// rebuilt.
			case 10: // '\n'
				maps[map].objSprite[maps[map].commandArg1[command]] = maps[map].commandArg2[command];
				objectCache = -1;
				waitFrame(200);
				break;

			case 11: // '\013'
				maps[map].objActive[maps[map].commandArg1[command]] = maps[map].commandArg2[command];
				objectCache = -1;
				waitFrame(200);
				break;

			// Type 12 gives gold for arg1 of 40 or more, (arg1 - 40) * 10 (45 gives 50), capped at
			// 9999; otherwise one piece of item arg1, capped at 99.
			case 12: // '\f'
				if (maps[map].commandArg1[command] >= 40) {
					money += (maps[map].commandArg1[command] - 40) * 10;
					if (money > 9999)
						money = 9999;
					break;
				}
				if (inventory[maps[map].commandArg1[command]] < 99)
					inventory[maps[map].commandArg1[command]]++;
				break;

			// Type 13 only switches to battle state; the loop carries on with the next command.
			case 13: // '\r'
				startBattle(maps[map].commandArg1[command],
						maps[map].commandArg2[command]);
				break;

			// Type 14 opens shop category arg1; leaving it continues with the next command.
			case 14: // '\016'
				menuState = 9;
				menuCursor = maps[map].commandArg1[command];
				listCursor = 0;
				return false;

			// Type 15 stops without finishing, so the event keeps its state and stays current.
			case 15: // '\017'
				return false;

			// Type 17 with arg1 99 levels the second member up to the hero's level and sets their
			// experience to that level's table value; otherwise it adds arg2 to stats[arg1].
			case 17: // '\021'
				if (maps[map].commandArg1[command] == 99) {
					while (stats[10] < stats[0]) {
						levelUpCharacter((byte) 1);
					}
					stats[31] = expTable[stats[10]];
					break;
				}
				stats[maps[map].commandArg1[command]] += maps[map].commandArg2[command];
				break;

			case 18: // '\022'
				playerDirection = maps[map].commandArg1[command];
				break;

			case 19: // '\023'
				questText = maps[map].text.substring(
						maps[map].textStarts[maps[map].commandArg1[command]],
						maps[map].textEnds[maps[map].commandArg1[command]] + 1);
				break;

			// Type 20 teaches spell arg1, and type 21 sets the party size to arg1.
			case 20: // '\024'
				learnedSpells[maps[map].commandArg1[command]] = 1;
				break;

			case 21: // '\025'
				partySize = maps[map].commandArg1[command];
				break;
			}
			scriptStep++;
		}

		// Events with state 0 run once and become -1; other states of 0 or more stay eligible.
		if (maps[map].eventState[currentEvent] == 0)
			maps[map].eventState[currentEvent] = -1;
		currentEvent = -1;
		return true;
	}

	/**
	 * Loading screen: chapter number, the chapter's subtitle, and a bar filled loadProgress / 3 of
	 * 120 pixels, indexed by chapter 0..6.
	 */
	private void drawChapterTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("\u7b2c" + (chapter + 1) + "\u7ae0\u8282", 120, 80, 17);
		String as[] = { "\u66f9\u519b\u5357\u4e0b\uff0c\u5468\u745c\u4e34\u5371\u6388\u547d",
				"\u4fa6\u5bdf\u654c\u60c5", "\u4e0e\u9ec4\u76d6\u5546\u8ba8\u82e6\u8089\u8ba1",
				"\u706b\u70e7\u8d64\u58c1\uff0c\u8ffd\u51fb\u66f9\u519b", "\u534e\u5bb9\u9053\u4e0a\u8ffd\u66f9\u64cd",
				"\u8def\u4e0a\u6218\u6bdb\u82a5\u6587\u8058",
				"\u7ec8\u4e8e\u8ffd\u4e0a\u66f9\u64cd\u6253\u8d25\u66f9\u519b" };
		g.drawString(as[chapter], 120, 80 + lineHeight, 17);
		g.drawString("\u8bf7\u7a0d\u7b49...", 120, 160, 17);
		g.setColor(0xffffff);
		g.fillRect(60, 230, 120, 7);
		g.setColor(0x580000);
		g.fillRect(60, 230, loadProgress / 3, 7);
	}

	/**
	 * Centres a panel 12 pixels wider than the text and one line tall, then draws the text in it.
	 */
	public static void drawMessageBox(Graphics g, String s) {
		drawPanel(g, 240 - font.stringWidth(s) - 12 >> 1, 320 - lineHeight - 10 >> 1, 240 + font.stringWidth(s) + 12 >> 1, 320 + lineHeight + 10 >> 1, false);
		g.setColor(0);
		g.drawString(s, 120, 320 - lineHeight >> 1, 17);
	}

	/**
	 * Equipment screen: the three slot names of the member, slots 3 * member to 3 * member + 2.
	 */
	private void drawEquipPanel(Graphics g, int member) {
		drawPartyHeader(g, member);
		g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		int i = 14, k = 20;
		g.setColor(0);
		g.drawString("\u6b66\u5668:", i + 20, k + 9, 20);
		g.drawString("\u8eab\u4f53:", i + 20, k + 35, 20);
		g.drawString("\u9970\u54c1:", i + 20, k + 60, 20);
		g.setColor(0x9589f0);
		int labelWidth = font.stringWidth("\u6b66\u5668\uff1a") + 3;
		g.drawString(itemNames[equipment[0 + member * 3]],
				i + 9 + labelWidth, k + 9, 20);

		g.drawString(itemNames[equipment[1 + member * 3]],
				i + 9 + labelWidth, k + 35, 20);

		g.drawString(itemNames[equipment[2 + member * 3]],
				i + 9 + labelWidth, k + 60, 20);

		g.translate(0, 0);
	}

	/**
	 * Panel with portrait and the party's names and levels; the selected member is highlighted,
	 * and the second row shows only with two members.
	 */
	private void drawPartyHeader(Graphics g, int member) {
		g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		drawPanel(g, 0, 0, panelWidth, panelHeight, true);
		g.drawImage(portrait, 5, 8, 0);
		g.setColor(member == 0 ? 0x9589f0
				: 0);
		g.drawString("\u5468\u745c", 50, 5, 20);
		g.drawString(stats[0] + "\u7ea7", panelWidth - 12, 5, 24);
		if (partySize == 2) {
			g.setColor(member == 1 ? 0x9589f0
					: 0);
			g.drawString("\u5409\u9c81", 50, 5 + lineHeight + 1, 20);
			g.drawString(stats[10] + "\u7ea7", panelWidth - 12, 5 + lineHeight + 1,
					24);
		}
		g.translate(0, 0);
	}

	/**
	 * Life and mana as current/maximum; the other stats include equipment bonuses through
	 * getCharStat.
	 */
	private void drawCharacterStats(Graphics g, int member) {
		drawPartyHeader(g, member);
		int i = 7, k = 115, top = 43, rowHeight = 19;
		g.setColor(0);
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u751f\u547d:").append(stats[member * 10 + 2]).append('/').append(stats[member * 10 + 1])
				.toString(), i, top + rowHeight, 20);
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u6cd5\u529b:").append(stats[member * 10 + 4]).append('/').append(stats[member * 10 + 3])
				.toString(), i, top + rowHeight * 2, 20);
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u653b\u51fb:").append(getCharStat(member * 10 + 5)).toString(), i, top + rowHeight * 3, 20);
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u9632\u5fa1:").append(getCharStat(member * 10 + 6)).toString(), i, top + rowHeight * 4, 20);
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u9b54\u653b:").append(getCharStat(member * 10 + 7)).toString(), k, top + rowHeight, 20);
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u9b54\u9632:").append(getCharStat(member * 10 + 8)).toString(), k, top + rowHeight * 2, 20);
		stringbuffer.setLength(0);
		g.drawString(stringbuffer.append("\u654f\u6377: ").append(getCharStat(member * 10 + 9)).toString(), k, top + rowHeight * 3, 20);
	}

	/**
	 * Item info panel. Category -1 is derived from the id: below 9 weapon, below 15 body, below 20
	 * accessory, else medicine. inMenu adds the use/equip box and the shorter labels.
	 */
	private void drawItemDetail(Graphics g, boolean inMenu, byte item,
			int category) {
		g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		if (category == -1) {
			if (item < 9)
				category = 0;
			else if (item < 15)
				category = 1;
			else if (item < 20)
				category = 2;
			else
				category = 3;
		}
		drawPanel(g, 0, 0, panelWidth, panelHeight, false);
		int k = lineHeight + 1;
		int charWidth = font.charWidth('\u52c7');
		int boxX = 74, boxY = 6, boxWidth = charWidth * 3 + 10;
		if (inMenu) {
			g.setColor(0x580000);
			g.drawRect(boxX, boxY, boxWidth,
					(lineHeight << 1) + 7);
			g.drawRect(boxX, boxY, boxWidth,
					lineHeight + 3);
			g.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907",
					boxX + (boxWidth >> 1), 8, 17);
			int l = boxY + lineHeight + 3;
			fillBox(g, boxX + 2, l, boxX
					+ boxWidth - 3, l
					+ lineHeight + 1);
			g.setColor(0x9589f0);
			g.drawString("\u5468\u745c", boxX + (boxWidth >> 1), boxY
					+ lineHeight + 5, 17);
		}
		int j = 5;
		g.setColor(0x9589f0);
		if (charWidth < 14)
			g.drawString(itemNames[item], 30, j, 20);
		else
			g.drawString(itemNames[item], 15, j, 20);
		g.setColor(0);
		g.drawString((inMenu ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:") + String.valueOf(inventory[item]),
				5, j + k + 10, 20);
		g.drawString((inMenu ? "\u4ef7\u683c:" : "\u8d2d\u4e70\u4ef7\u683c:") + String.valueOf(itemPrices[item]),
				5, j + (k << 1) + 10, 20);
		String as[] = wrapText(itemDescriptions[item],
				panelWidth - 8, font, '\n');
		for (int line = 0; line < as.length; line++)
			g.drawString(as[line], 4, line * lineHeight + 70, 20);

	}

	/** Category below 0 draws the inventory tabs, 0..3 a shop, 4 the sell list. */
	private void drawItemList(Graphics g, int category) {
		// Shop categories rebuild shopListItems on every paint: all ids of the range for buying,
		// only owned ones for selling.
		g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		if (category < 0)
			TabBar.paint(g, false);
		else {
			shopListItems = listItems(categoryFirst[category], categoryLast[category] - 1, category < 4);
			drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
			g.setColor(0x580000);
			g.drawLine(1, lineHeight + 8, panelWidth - 1, lineHeight + 8);
			g.setColor(0);
			g.drawString(shopTitles[category], 3, 6, 20);
			String s = Integer.toString(money);
			int k = font.stringWidth(s);
			g.drawString(s, panelWidth - k - 5, 6, 20);
		}
		// Visible rows are (panelHeight - 38) / lineHeight, minus one when that divides evenly;
		// with 272 and 16 that gives 16 rows spaced 17 apart. The window starts one row above the
		// cursor.
		int first = listCursor - 1;
		int j = panelHeight - 38;
		int l = j / lineHeight;
		if (j % lineHeight == 0)
			l--;
		int i1 = j / l;
		if (shopListItems.length != 0) {
			if (first + l > shopListItems.length)
				first = shopListItems.length - l;
			if (first < 0)
				first = 0;
			for (int row = 0; row < l; row++) {
				int k1 = 32 + row * i1;
				if (first + row >= shopListItems.length)
					break;
				if (first + row == listCursor)
					fillBox(g, 7, 29 + row * i1, panelWidth - 5, 29
							+ row * i1 + lineHeight + 5);
				g.setColor(first + row == listCursor ? 0x9589f0
						: 0);
				if (first + row == listCursor && category >= 0) {
					g.drawLine(panelWidth - 19, k1 + 4, panelWidth - 19, k1 + 8);
					g.drawLine(panelWidth - 18, k1 + 5, panelWidth - 18, k1 + 7);
					g.drawLine(panelWidth - 17, k1 + 6, panelWidth - 17, k1 + 6);
				}
				// Items priced above the gold on hand are drawn in orange in buy lists.
				if (category >= 0 && category < 4
						&& itemPrices[shopListItems[first + row]] > money)
					g.setColor(0xf85800);
				if (category < 0) {
					g.drawString(itemNames[shopListItems[first + row]], 8, k1,
							20);
					g.drawString(Integer.toString(inventory[shopListItems[first + row]]), panelWidth - 22, k1,
							20);
				} else {
					g.drawString(itemNames[shopListItems[first + row]] + " ("
							+ inventory[shopListItems[first + row]] + ")", 8, k1, 20);

					g.drawString(
							Integer.toString(category == 4 ? itemPrices[shopListItems[first + row]] >> 1 : (int) itemPrices[shopListItems[first + row]]),
							panelWidth - 22, k1, 24);

				}
			}
		} else {
			g.setColor(0);
			g.drawString("\u7a7a", panelWidth >> 1, 50, 17);
		}

		if (shopListItems.length > l) {
			drawGaugeBar(g, panelWidth - 7, 32, 3, j, first, shopListItems.length - first - 5, 5);
		}
	}

	/**
	 * Heal spell preview: each member's life now and after the spell, with the same percentages as
	 * the heal target handler. One-target spells highlight the chosen row; others highlight both.
	 */
	private void drawSpellPanel(Graphics g) {
		g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
		g.setColor(0);
		g.drawString("\u6cd5\u672f", 15, 40, 20);
		g.setColor(0x9589f0);
		g.drawString(spellNames[selectedItem], 60, 40, 20);
		int percent = 0;
		if (selectedItem == 10)
			percent = 4;
		if (selectedItem == 11)
			percent = 16;
		if (selectedItem == 12)
			percent = 7;
		if (selectedItem == 13)
			percent = 12;
		short newLife = (short) (stats[2] + stats[1] * percent / 20);
		short newAllyLife = (short) (stats[12] + stats[11] * percent / 20);
		if (newLife > stats[1])
			newLife = stats[1];
		if (newAllyLife > stats[11])
			newAllyLife = stats[11];
		int rowHeight = lineHeight + 4;
		if (selectedItem <= 11) {
			int y = 57 + healTarget * rowHeight;
			fillBox(g, -2, y, panelWidth + 2, y + lineHeight + 5);
			g.setColor(healTarget == 0 ? 0x9589f0
					: 0);
			g.drawString("\u5468\u745c \u547d: " + stats[2] + "->" + newLife, 2, 60, 20);
			g.setColor(healTarget == 1 ? 0x9589f0
					: 0);
			g.drawString("\u5409\u9c81 \u547d: " + stats[12] + "->" + newAllyLife, 2, 60 + rowHeight, 20);
		} else {
			fillBox(g, -2, 57, panelWidth + 2, 72 + rowHeight);
			g.setColor(0x9589f0);
			g.drawString("\u5468\u745c \u547d:" + stats[2] + "->" + newLife, 2, 60, 20);
			g.drawString("\u54ee\u5929\u72ac \u547d:" + stats[12] + "->" + newAllyLife, 2, 60 + rowHeight, 20);
		}
	}

	/**
	 * Error page with the wrapped message and a back label.
	 */
	private void drawErrorScreen(Graphics g) {
		drawPanel(g, 0, 0, 238, 318, true);
		g.setColor(0);
		g.drawString("\u51fa\u9519\u4e86", 120, 9, 17);
		for (int i = 0; i < errorLines.length; i++)
			g.drawString(errorLines[i], 9, 26 + i * lineHeight, 20);

		g.setColor(0x9589f0);
		g.drawString("\u8fd4\u56de", 237, 317, 40);
	}

	/** Black stripes that grow with the fade step. */
	private void drawScanlines(Graphics g) {
		g.setColor(0);
		for (byte band = 0; band < 41; band++) {
			for (byte line = 0; line <= (fadeStep << 1) - 1; line++) {
				int l = (band << 3) + line;
				g.drawLine(0, l, 240, l);
			}

		}

	}

	/**
	 * Spell list of the member in menuCursor, with mana. Spells they cannot afford are orange and
	 * the row under the cursor is highlighted; the window scrolls as in drawItemList.
	 */
	private void drawMagicPanel(Graphics g) {
		g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
		g.drawImage(portrait, 5, 8, 0);
		g.setColor(0);
		g.drawString(new StringBuffer("\u6cd5\u529b:").append(stats[menuCursor * 10 + 4]).append('/').append(stats[menuCursor * 10 + 3])
				.toString(), 82, 26, 20);
		g.setColor(0x9589f0);
		g.drawString(menuCursor == 0 ? "\u5468\u745c" : "\u5409\u9c81", 82, 6, 20);
		int count = spellList.length;
		int j = listCursor - 1;
		int l = panelHeight - 60;
		int i1 = l / lineHeight;
		if (l % lineHeight == 0)
			i1--;
		int j1 = l / i1;
		if (j > count - i1)
			j = count - i1;
		if (j < 0)
			j = 0;
		int k = (listCursor - j) * j1 + 53;
		fillBox(g, 10, k, panelWidth - 14, k + j1 + 1);
		for (byte row = 0; row < i1 && j + row < count; row++) {
			if (spellCost[spellList[j + row]] > stats[4 + menuCursor * 10])
				g.setColor(0xf85800);
			else if (j + row == listCursor)
				g.setColor(0x9589f0);
			else
				g.setColor(0);
			g.drawString(spellNames[spellList[j + row]], 14, row * j1 + 56, 20);
			g.drawString(Integer.toString(spellCost[spellList[j + row]]), panelWidth - 20, row * j1 + 56, 24);
		}

		if (count > i1)
			drawGaugeBar(g, panelWidth - 10, 54, 3, l, listCursor, count - j - i1, i1);
	}

	/**
	 * The thumb is height * visible / total long, at (height - thumb) * before / (before + after).
	 * Height 100 with 2 before, 3 after and 5 visible gives a 50-pixel thumb at 20.
	 */
	private static void drawGaugeBar(Graphics g, int x, int y,
			int width, int height, int before, int after, int visible) {
		int i = height * visible / (before + after + visible);
		g.setColor(0xa1dff9);
		g.drawLine(x + (width >> 1), y, x
				+ (width >> 1), y + height);
		int offset = (height - i) * before / (before + after);
		g.setColor(0x580000);
		g.fillRect(x, y + offset, width, i);
	}

	/**
	 * Framed panel with square corners from x1,y1 to x2,y2. shadow first fills a black area one
	 * pixel wider.
	 */
	public static void drawPanel(Graphics g, int x1, int y1,
			int x2, int y2, boolean shadow) {
		if (shadow) {
			g.setColor(0);
			g.fillRect(x1, y1, x2 - x1 + 1, y2
					- y1);
		}
		g.setColor(0x580000);
		g.fillRect(x1, y1, x2 - x1, y2
				- y1);
		g.setColor(0xffffff);
		g.fillRect(x1 + 3, y1 + 3, x2 - x1
				- 6, y2 - y1 - 6);
		g.setColor(0x71030f);
		g.drawRect(x1, y1, x2 - x1, y2 - y1
				);
		g.drawRect(x1 + 3, y1 + 3, x2 - x1
				- 6, y2 - y1 - 6);
		g.fillRect(x1 - 1, y1 - 1, 6, 6);
		g.fillRect(x2 - 4, y1 - 1, 6, 6);
		g.fillRect(x1 - 1, y2 - 4, 6, 6);
		g.fillRect(x2 - 4, y2 - 4, 6, 6);
		g.setColor(0x580000);
		g.fillRect(x1, y1, 4, 4);
		g.fillRect(x2 - 3, y1, 4, 4);
		g.fillRect(x1, y2 - 3, 4, 4);
		g.fillRect(x2 - 3, y2 - 3, 4,4);
	}

	/**
	 * Fills the highlight color between the two corners.
	 */
	private static void fillBox(Graphics g, int x1, int y1, int x2,
			int y2) {
		g.setColor(0x9d1798);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Vertical menu centred on centerX,centerY. Its width is the longest label times a wide
	 * glyph's width, the rows are lineHeight + 4 apart, and the selected row is highlighted.
	 */
	public static void drawMenu(Graphics g, String as[], int selected,
			int centerX, int centerY, boolean withPanel) {
		int k = lineHeight + 4;
		int j = 0;
		for (byte index = 0; index < as.length; index++) {
			if (as[index].length() > j) {
				j = as[index].length();
			}
		}
		int i = j * font.charWidth('\u52c7');
		if (withPanel)
			drawPanel(g, centerX - (i >> 1) - 11, centerY
					- (k * as.length >> 1) - 10, centerX + (i >> 1)
					+ 10, centerY + (k * as.length >> 1) + 10, false);
		int l = centerY - (k * as.length >> 1) - 10 + selected * k + 10;
		fillBox(g, centerX - (i >> 1) - 6, l, centerX + (i >> 1) + 5,
				l + k + 1);
		for (byte index = 0; index < as.length; index++) {
			int i1 = centerY - (k * as.length >> 1) - 10 + index * k + 13;
			if (index == selected) {
				g.setColor(0x9589f0);
				g.drawString(as[index], centerX - 1, i1 - 1, 17);
			} else {
				g.setColor(0);
				g.drawString(as[index], centerX, i1, 17);
			}
		}

	}

	/**
	 * Draws the map, then the overlay for menuState.
	 */
	private void paintState(Graphics g) {
		maps[currentMap].render(g, playerDirection, playerX, playerY);
		switch (menuState) {
		default:
			break;

		case 0: // '\0'
			if (autoSaving == 1)
				drawMessageBox(g, "\u81ea\u52a8\u5b58\u6863\u4e2d...");
			break;

		case 1: // '\001'
			if (menuCursor == -1) {
				drawMessageBox(g, "\u5b58\u6863\u4e2d\u8bf7\u7a0d\u5019");
				break;
			}
			if (menuCursor == -2) {
				drawMessageBox(g, "\u5b58\u76d8\u5b8c\u6bd5");
				break;
			}
			drawMenu(g, new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6",
					musicOn ? "\u5173\u95ed\u97f3\u4e50" : "\u5f00\u542f\u97f3\u4e50",
					"\u8fd4\u56de\u4e3b\u83dc\u5355" }, menuCursor, 120, 160, true);
			break;

		case 2: // '\002'
			drawMenu(g, new String[] { "\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u6cd5\u672f", "\u4efb\u52a1" },
					menuCursor, 120, 160, true);
			// Gold is drawn at the top right with a grey outline made from four offset copies.
			String str = "\u91d1\u94b1";
			String s1 = Integer.toString(money);
			int k = 240 - s1.length() * font.charWidth('0');
			int j = k - 3 * font.charWidth('\u4e2d');
			g.setColor(192, 192, 192);
			g.drawString(s1, k - 1 - 5, 2, 20);
			g.drawString(s1, k + 1 - 5, 2, 20);
			g.drawString(s1, k - 5, 1, 20);
			g.drawString(s1, k - 5, 3, 20);
			g.drawString(str, j - 1 - 5, 2, 20);
			g.drawString(str, j + 1 - 5, 2, 20);
			g.drawString(str, j - 5, 1, 20);
			g.drawString(str, j - 5, 3, 20);
			g.setColor(0xffffff);
			g.drawString(s1, k - 5, 2, 20);
			g.setColor(0x00ff00);
			g.drawString(str, j - 5, 2, 20);
			break;

		case 3: // '\003'
			drawCharacterStats(g, menuCursor);
			break;

		case 4: // '\004'
			drawItemList(g, -1);
			break;

		case 5: // '\005'
			drawItemDetail(g, true, selectedItem,
					TabBar.selectedIndex);
			break;

		case 6: // '\006'
			drawMagicPanel(g);
			break;

		case 7: // '\007'
			drawSpellPanel(g);
			break;

		case 8: // '\b'
			drawMessageBox(g, questText);
			break;

		case 9: // '\t'
			maps[currentMap].render(g, playerDirection, playerX, playerY);
			drawItemList(g, menuCursor);
			break;

		case 10: // '\n'
			drawItemDetail(g, false, detailItem,
					detailMode == 1 ? -1 : 3);
			break;

		case 11: // '\013'
			drawEquipPanel(g, menuCursor);
			break;
		}
		g.translate(0, 0);
	}

	/** All ids in the range, or only the owned ones when all is false. */
	private byte[] listItems(int first, int last, boolean all) {
		// Counts owned items first so the array fits exactly; ids stay in ascending order.
		byte[] items;
		if (all) {
			items = new byte[last - first + 1];
			for (int i = items.length - 1; i >= 0; i--) {
				items[i] = (byte) (i + first);
			}
			return items;
		}
		byte count = 0;
		for (int id = first; id <= last; id++) {
			if (inventory[id] > 0) {
				count++;
			}
		}
		items = new byte[count];
		byte next = 0;
		for (int id = first; id <= last; id++) {
			if (inventory[id] > 0) {
				items[next] = (byte) id;
				next++;
			}
		}
		return items;
	}

	/** Bonus of an item to the stat at the given offset of a member's block. */
	private short getItemStat(byte item, int kind) {
		// Bits 26..31 hold attack (kind 5), 21..25 defense, bit 20 magic attack as 6 (item 19 adds
		// 4 more), 16..19 magic defense, 12..15 agility (1 means -3), 6..11 life and 0..5 mana; 63
		// in life or mana means 300. 0x0C000000 gives attack 3.
		short value = 0;
		switch (kind) {
		case 1: // '\001'
		case 2: // '\002'
			value = (short) (byte) (itemStats[item] >> 6 & 0x3f);
			if (value == 63) {
				value = 300;
			}
			break;

		case 3: // '\003'
		case 4: // '\004'
			value = (short) (byte) (itemStats[item] & 0x3f);
			if (value == 63) {
				value = 300;
			}
			break;

		case 5: // '\005'
			value = (short) (byte) (itemStats[item] >> 26 & 0x3f);
			break;

		case 6: // '\006'
			value = (short) (byte) (itemStats[item] >> 21 & 0x1f);
			break;

		case 7: // '\007'
			value = (short) ((byte) (itemStats[item] >> 20 & 1) * 6 + (item == 19 ? 4 : 0));
			break;

		case 8: // '\b'
			value = (short) (byte) (itemStats[item] >> 16 & 0xf);
			break;

		case 9: // '\t'
			value = (short) (byte) (itemStats[item] >> 12 & 0xf);
			if (value == 1)
				value = -3;
			break;

		default:
			break;
		}
		return value;
	}

	/** A stat including the bonuses of the member's equipment. */
	private short getCharStat(int index) {
		// Enemy stats (above 19) come back as they are. Member stats add the bonus of all three
		// equipped items, so attack 25 with a weapon giving 2 returns 27.
		if (index > 19)
			return stats[index];
		else
			return (short) (stats[index] + getItemStat(equipment[0 + (index >= 10 ? 3 : 0)], index % 10)
					+ getItemStat(equipment[1 + (index >= 10 ? 3 : 0)], index % 10) + getItemStat(equipment[2 + (index >= 10 ? 3 : 0)], index % 10));
	}

	/**
	 * Help page with its heading, the wrapped text, page and back labels, and the wipe over it
	 * while it runs.
	 */
	private void drawHelpScreen(Graphics g) {
		int i = 5;
		int j = lineHeight + 3;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x580000);
		g.fillRect(4, 4, 232, 312);
		g.setColor(0xffffff);
		g.drawString(menuLabels[helpPage], 120, i, 17);
		for (int k = 0; k < pageLines.length; k++)
			g.drawString(pageLines[k], 120, 26 + k
					* font.getHeight(), 17);

		g.drawString("\u7ffb\u9875", 5, 320 - j - 3, 0);
		g.drawString("\u8fd4\u56de", 205, 320 - j - 3, 0);
		if (wipeStep <= 120)
			drawWipeOut(g);
	}

	/**
	 * Title screen with flashing side frames. The menu image stacks seven rows, and the clip shows
	 * the one at titleCursor.
	 */
	private void drawTitleScreen(Graphics g) {
		int i = 74;
		g.drawImage(titleBackground, 0, 0, 0);
		g.drawImage(frameImage, 0, 236, 0);
		if (blink) {
			g.drawImage(sideFrame1, 0, 274, 0);
		} else {
			g.drawImage(sideFrame2, 0, 274, 0);
		}
		if (blink) {
			g.drawImage(sideFrame1, 240 - sideFrame2.getWidth(), 274, 0);
		} else {
			g.drawImage(sideFrame2, 240 - sideFrame1.getWidth(), 274, 0);
		}
		blink = !blink;
		// the menu image holds one row per title menu entry
		g.setClip((240 - titleMenu.getWidth()) / 2 - 29, 320 - i, titleMenu
				.getWidth(), titleMenu.getHeight() / 7);
		g.drawImage(titleMenu, (240 - titleMenu.getWidth()) / 2 - 29, 320 - i
				- titleCursor * titleMenu.getHeight() / 7, 20);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Closes the player when the canvas is hidden and treats the key as released.
	 */
	@Override
	protected void hideNotify() {
		if (music != null && musicOn) {
			music.close();
			music = null;
			System.gc();
		}
		keyIsUp = true;
	}

	/**
	 * Restarts music from the beginning if a player still exists, then redraws.
	 */
	@Override
	protected void showNotify() {
		if (music != null && musicOn) {
			try {
				music.setMediaTime(0L);
				music.start();
			} catch (Exception e) {
			}
		}
		dirty = true;
		repaint();
	}
}
