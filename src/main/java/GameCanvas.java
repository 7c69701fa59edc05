import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends FullCanvas so the game owns the whole screen, and soft keys reach the handlers as raw
 * codes -6 and -7. The run method serves two threads: the first one started plays the intro and
 * the game loop, and any later one, started by loadChapter, only animates the loading screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /** Images used by the battle screen. */
    Image[] battleImages;

    /** Offscreen buffer. */
    public static Image backBuffer;

    /** Sprite sheet with the current chapter's enemies. */
    private static SpriteSheet enemySprites;

    /** Sprite sheet with the hero, icons and battle effects. */
    static SpriteSheet manSprites;

    /** Number of party members (1 or 2). */
    private static byte partySize;

    /** Tile the player examined with the action key. */
    private static byte interactX;

    /**
     * Column and row of the examined tile, -1 when none. They are cleared when an event starts and
     * at chapter load, so one press of the action key satisfies condition type 3 for the first
     * matching event only.
     */
    private static byte interactY;

    /** Colors of the floating numbers: damage, hp, mp. */
    private static final int[] damageColors;

    /** Experience gained on win. Indexed by enemy type. */
    private static final short[] expRewards;

    /** Type of the enemy in the current battle. */
    private static byte enemyType;

    /** Special attack used by each enemy type. */
    private static final byte[] enemySkills;

    /** Steps since the last random encounter. */
    private static byte stepCounter;

    /** Item dropped by each enemy type (modulo the item count). */
    private static final short[] enemyDrops;

    /** Sprite frame of the current enemy. */
    private static byte enemyFrame;

    /** Packed enemy stats: level, hp, mp, attack. */
    private static final int[] enemyStatsA;

    /** Packed enemy stats: defence, magic, magic defence, agility. */
    private static final int[] enemyStatsB;

    /**
     * Indexed by item id. Ids 1-8, 9-14, 15-19 and 20-29 form the four categories of categoryStart
     * and categoryEnd, and id 0 marks an empty equipment slot.
     */
    private static String[] itemNames;

    /** Equipped items: three slots for each party member. */
    private static byte[] equipSlots;

    /** Packed stat bonuses of each item. */
    private static int[] itemStats;

    /**
     * Indexed by item id like itemNames; paintItemInfo wraps the chosen entry to the panel width.
     */
    private static String[] itemDescriptions;

    /** Item ids shown in the current item list. */
    private static byte[] listItems;

    /**
     * Indexed by item id; the buy lists show this price and the sell list half of it.
     */
    private static short[] itemPrices;

    /** Fibonacci numbers used for stat growth on level-up. */
    private static final short[] fibonacci;

    /** Enemy frame shown in the battle portrait. */
    byte shownEnemy;

    /** Set when the player has just entered a map. */
    private static boolean mapEntered;

    /**
     * Set to -1 at chapter load, at battle start and whenever a script changes an object's tile or
     * state.
     */
    static byte changeMarker;

    /**
     * Set to -1 at chapter load.
     */
    static byte spareMarker;

    /**
     * Set to -1 at chapter load.
     */
    static byte extraMarker;

    /** Key waiting to be handled by the game loop (-1000 for none). */
    private static int pendingKey;

    /** Index of the last party member that acts in battle. */
    private static byte lastMemberIndex;

    /** Skills known by the party (1 = learned). */
    private static byte[] unlockedSkills;

    /** Power multiplier of each skill. */
    private static final byte[] skillPower;

    /** Mana cost of each skill. */
    private static final byte[] skillCosts;

    /**
     * Indexed by skill id: 1-6 are the hero's, 7-13 the ally's, and the higher ids are reached
     * only as enemy specials through enemySkills.
     */
    private static String[] skillNames;

    /** Story flags. */
    private static boolean[] flags;

    /**
     * Number of maps in the loaded chapter, read from the chapter data; it bounds maps and the
     * map-state loops of saveGame and loadGame.
     */
    private static byte mapCount;

    public Image menuPointerImage;

    public Image menuWorldImage;

    /**
     * Saved as hundreds in byte 6 and the remainder in byte 7 of the first save record.
     */
    private static short money;

    /**
     * Twenty starting values in the stats layout, hero first and then ally; resetGame copies them
     * into stats 0-19.
     */
    private static short[] initialStats;

    /** Hides the map behind the item description. */
    boolean mapHidden;

    /** True while no key is held. */
    private static boolean keyUp;

    /**
     * Becomes true after the first win in chapter 1 while shownEnemy is 1, and is kept in the
     * map-state record. While it is false, that fight refuses escape and startBattle puts item 1
     * into an empty hero weapon slot.
     */
    boolean bossBeaten;

    /**
     * Recomputed by paintPages on every paint from the number of lines, and used by handleKey to
     * stop paging past the end.
     */
    int pageCount;

    /**
     * Page of the help or about text on screen; reset to 0 when going back to the title.
     */
    int pageIndex;

    /**
     * Stats: 0-9 hero, 10-19 ally, 20-29 enemy, 30-31 experience.
     * Per fighter: level, max hp, hp, max mp, mp, attack, defence, magic, magic defence, agility.
     */
    private static short[] stats = new short[32];

    /** Position inside the running event script. */
    static byte scriptIndex;

    /**
     * Paints left for the screen shake; shake sets it and paintBattle counts it down.
     */
    int shakeFrames;

    /**
     * Horizontal shift of the battle scene. paintBattle negates it on each paint while shakeFrames
     * lasts, so the scene jitters one pixel either way, then sets it to 0.
     */
    int shakeOffset;

    /** Plays the second music track instead of the first. */
    public static boolean useAltMusic;

    /**
     * 1 while runScript saves at a chapter end; paintMap shows the auto-save message during that
     * time.
     */
    private static byte autoSaving;

    /** Battle phase: 0 command, 1 skill, 2 item, 3 target, 4 result, -1 animating. */
    private static byte battlePhase;

    /**
     * Row in the battle skill or item list. Keys move it without limits and paintBattle clamps it
     * into the list before reading from it.
     */
    private static byte battleCursor;

    /** Chosen skill id, or negative item id. */
    private static byte selectedAction;

    /**
     * Whose turn it is: 0 hero, 1 ally, 2 enemy. doTurn advances it after each action.
     */
    private static byte actingMember;

    /**
     * Party member shown in the battle status, and the chosen target of a heal or item.
     */
    private static byte targetMember;

    /** Battle result: 0 win, 1 defeat, 2 escape. */
    private static byte battleResult;

    /**
     * Enemy lunge direction: -1 when it hits the hero, 1 when it hits the ally, 0 otherwise. Only
     * 1 moves the enemy sprite, by -41 and -46 pixels.
     */
    private static byte attackDir;

    /**
     * Sheet frame of the spell effect being drawn, 15 to 17, or 0 for none; battleImages holds
     * frame n at index n - 2.
     */
    private static byte effectIndex;

    /**
     * Command cursor in a 2-by-2 grid, 0 and 1 on the top row and 2 and 3 below. 0 attacks, 1
     * opens skills, 2 opens items and 3 tries to escape.
     */
    private static byte commandIndex;

    /**
     * Amount shown by the floating number; for damage it is also what gets subtracted from hp.
     */
    private static short lastDamage;

    /** Slot of the floating number (-1 hides it). */
    private static byte damageSlot;

    /** Animation state of the three fighters. */
    private static byte[] fighterStates;

    /**
     * Target of the action being played. 2 means the enemy, which shakes the scene and makes the
     * status show the acting member.
     */
    private static byte defenderIndex;

    /**
     * Item or skill id picked in the map menus.
     */
    private static byte selectedId;

    /**
     * Item shown on the info screen, menuState 10.
     */
    private static byte useItemId;

    /**
     * Where the info screen was opened from: 1 the shop, 0 the battle item list.
     */
    private static byte useMode;

    /**
     * Cursor of the current map menu. The status, equipment and skill screens use it as the party
     * member, the shop as its category 0-4, and the system menu sets it to -1, -2 or -3 for the
     * save messages.
     */
    private static byte menuIndex;

    /** Progress of the fade to black. */
    private static byte fadeSteps;

    /**
     * Heal target in menuState 7: 0 hero, 1 ally.
     */
    private static byte healTarget;

    /** Dialog page or selected party member. */
    static byte subIndex;

    /**
     * Quest text; saved as the second record and drawn by the quest screen.
     */
    private static String currentQuest;

    public static Image tiaoImage;

    /** Experience needed for each level. */
    private static final short[] levelExpTable;

    /** Enemy type of the last battle. */
    private static byte lastEnemy;

    /**
     * Lines of the victory report; endBattle fills them and paintBattle draws the first logCount.
     */
    private static String[] logLines;

    /**
     * Number of report lines to draw; endBattle leaves it one past the index of the last line
     * written.
     */
    private static byte logCount;

    /**
     * Phase of the streak animation in paintIntro, cycling from 10 through 24.
     */
    public static int introFrame;

    String[] aboutLines;

    /**
     * Tells the first run call, which plays the game, from later ones, which only animate loading.
     */
    private boolean started;

    /**
     * One stream per music track, each over soundData; loadMusic builds the players on them.
     */
    static ByteArrayInputStream[] soundStreams;

    /**
     * Command pointer positions, indexed by commandIndex; x is masked to 0-255 before drawing.
     */
    private int[] pointerX;

    /**
     * Positions of the four command icons, in command order.
     */
    private int[] iconX;

    private int[] pointerY;

    private int[] iconY;

    /**
     * Size of the centered menu panel. On the 240 by 320 screen its corner is at ((240 - 170) >>
     * 1, (320 - 150) >> 1) = (35, 85), the offset most menu painters translate by.
     */
    public static int panelHeight;

    public static int panelWidth;

    /**
     * Index into maps of the map the player is on.
     */
    private static byte currentMap;

    /** Restores the ally once the battle ends. */
    private boolean reviveAlly;

    /**
     * Two random line ends per intro line: 8 bands of 20 lines give 320 values, refilled by
     * randomizeIntro.
     */
    public static int[] introOffsets;

    /**
     * Last item id of each category.
     */
    private byte[] categoryEnd;

    /**
     * First item id of each category; index 4 is the sell list, which spans all ids.
     */
    private byte[] categoryStart;

    /**
     * Owned count per item id; drops and script gifts stop at 99.
     */
    private static byte[] itemCounts;

    /**
     * Ends the game loop in run, which then destroys the app.
     */
    private boolean quitRequested;

    /**
     * Sprite pose 0-7. Even values stand facing left (0), up (2), right (4) and down (6); the odd
     * value just above each is the stepping pose.
     */
    static byte facing;

    public static int fontHeight;

    /**
     * When false, paint redraws only the battle status and cursor instead of the whole battle;
     * handleKey sets it back on every key.
     */
    private boolean fullRedraw;

    /**
     * Set on defeat; paint overlays a message and the next confirm returns to the title.
     */
    private boolean showDefeat = false;

    /**
     * Which map screen is open; the values are listed in handleMapKey.
     */
    private static byte menuState;

    String[] helpLines;

    /**
     * Battle backdrop of the current map, set by prepareMap from chapter 1 on.
     */
    public Image battleBackground;

    /**
     * Reused for the title, the intro frames and the loading screen; handleKey drops it on map
     * keys and paintLoading reloads it when null.
     */
    private Image backgroundImage;

    private Image publisherLogo;

    /**
     * Set by the constructor so other classes can reach the canvas.
     */
    public static GameCanvas instance;

    /**
     * Set by hideNotify and cleared by showNotify once the music has been resumed.
     */
    boolean paused;

    private Image zombieImage1;

    private Image zombieImage2;

    private Image jiaoImage1;

    private Image jiaoImage2;

    public static Image panelBorder1;

    public Image panelBorder2;

    public static Image panelBorder3;

    public static Image panelBorder4;

    public Image panelBorder5;

    public static Image panelBorder6;

    public Image panelBorder7;

    /**
     * Two 28-pixel frames side by side; paintMap clips one of them next to the chosen system-menu
     * entry.
     */
    public Image torchImage;

    /**
     * Picks the torch frame; flips on every system-menu paint.
     */
    boolean torchFrame;

    /**
     * 1 once loadChapter has finished; paintLoading waits for it before entering the map.
     */
    private byte loadingDone;

    public Image loadingImage1;

    public Image loadingImage2;

    /**
     * Learned skills of the member chosen in the skill menu, rebuilt by buildSkillList.
     */
    private byte[] skillList;

    /**
     * Maps of the loaded chapter, replaced by loadChapter.
     */
    private static MapData[] maps;

    public static Image scratchBuffer;

    /**
     * Title cursor 0-5; entry 1 is skipped while no save store exists.
     */
    private static byte titleIndex;

    /**
     * Music switch, kept in the record store named sound so it persists between runs.
     */
    public static boolean soundOn;

    /**
     * Toggled on each status paint and by the loading thread; the command pointer shows only on
     * alternate paints.
     */
    private boolean blink;

    /**
     * Set when a skill costs more mana than the actor has; paintBattle shows a message and the
     * next key only clears it.
     */
    private boolean showNoMana = false;

    /**
     * Digit strip with 4-pixel glyphs: 0-9 are digits and glyph 10 is the separator drawFraction
     * puts between value and max.
     */
    public Image numberImage;

    /** Player position after the last finished step. */
    static byte settledX;

    /**
     * Row half of the settled position. matchesConditions fires events only when both halves equal
     * the player's position, so never halfway through a step.
     */
    static byte settledY;

    public Image pauseMenuImage;

    /**
     * Players for the three tracks: 0 plays once during the intro, 1 and 2 loop during the game.
     */
    static Player[] players;

    private static Random random;

    private Image renwuImage;

    /**
     * Index into mimeTypes for each track, taken from soundTable.
     */
    public static byte[] soundTypes;

    public static byte[][] soundData;

    /**
     * Color of each intro band, indexed by band.
     */
    public static int[] introColors;

    /** Sound resource layout: byte length and mime type index per track. */
    public static int[] soundTable;

    /**
     * Counts the paints in which paintIntro cleared the whole screen; 0 forces the first clear.
     */
    public static int introRepaints;

    public static String[] mimeTypes;

    /**
     * Chapter 0-6 being played; it selects the data, tiles, enemy sheet and portrait offsets.
     */
    static byte chapter;

    /**
     * Screen in charge: 1 map, 2 battle, 11 title, 12 intro, 13 help, 14 loading, 15 error, 16
     * sound option, 55 about. paint and handleKey both switch on it.
     */
    private static byte gameMode;

    /**
     * Shop headers by category; 4 is the sell list.
     */
    private String[] shopTitles;

    /**
     * Pause after each intro step, indexed by introStep.
     */
    long[] introDelays;

    public static final Font font;

    /**
     * Intro step 0-56: up to 6 the logo blinks, 7-20 run the streaks, 21 and later show the frames
     * of paintIntroFrame, and 56 ends the intro.
     */
    private static byte introStep;

    /**
     * Cursor in the item, shop or skill list.
     */
    private static byte listIndex;

    private String[] errorLines;

    /**
     * Width in pixels of the visible loading bar; paintLoading adds 5 per paint.
     */
    private int loadingProgress;

    /**
     * Portrait shifts per chapter: row chapter holds an x,y pair for each enemy frame, read at
     * (shownEnemy - 1) * 2.
     */
    int[][] portraitOffsets;

    /** Chinese characters that fit on one dialog line. */
    public static byte charsPerLine;

    private Image wuqiImage;

    /**
     * Tile column of the player. A teleport may set it negative, which keeps a fixed camera
     * instead of centering on the player.
     */
    byte playerX;

    private Image xueImage1;

    private Image xueImage2;

    private Image xueImage3;

    /**
     * Tile row of the player.
     */
    byte playerY;

    static {
        stepCounter = 0;
        // Copied by resetGame into stats 0-19, so the first ten values are the hero's and the next
        // ten the ally's, in the order given on stats.
        initialStats = new short[]{10, 200, 200, 120, 120, 10, 10, 80, 10, 10, 10, 110, 110, 110, 110, 125, 20, 115, 10, 25};
        fadeSteps = 0;
        // Flags 0-9 carry over between chapters; loadChapter clears 10-63, and a chapter-end save
        // is read back with only 0-9.
        flags = new boolean[64];
        // One count per item id; its length of 32 is also the modulus applied to enemyDrops.
        itemCounts = new byte[32];
        // Slot member * 3 + c holds the equipped item of category c (0-2); 0 is empty.
        equipSlots = new byte[6];
        // Indexed by skill id 0-13; 1 means learned.
        unlockedSkills = new byte[14];
        // levelUp reads entries level - 1 and level; the level cap of 20 keeps both inside the 22
        // entries.
        fibonacci = new short[]{1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946,
                17711};
        itemNames = new String[]{"", "\u94c1\u7ba1", "\u94dc\u7ba1", "\u6728\u6756", "\u667a\u8679\u6756", "\u94f6\u7ba1",
                "\u5723\u706b\u4e4b\u6756", "\u91d1\u7ba1", "\u5723\u6bcd\u4e4b\u4ed7", "\u76ae\u5939\u514b",
                "\u9632\u5f39\u8863 ", "\u8fde\u8863\u88d9", "\u7279\u79cd\u961f\u9632\u5f39\u8863",
                "\u7cbe\u795e\u5916\u8863", "\u7cbe\u795e\u6597\u8863", "\u5408\u5f71\u9879\u94fe",
                "\u7070\u8272\u7684\u6c34\u6676", "\u5f02\u578b\u5fbd\u7ae0", "\u5c01\u5370\u4e4b\u602a",
                "\u7236\u4eb2\u7684\u9057\u7269", "\u8349\u836f", "\u6d53\u7f29\u836f\u5242", "\u5f3a\u5fc3\u9488",
                "\u6025\u6551\u7bb1", "\u5174\u594b\u5242", "\u8d85\u5174\u594b\u5242", "\u5f3a\u529b\u5242",
                "\u5174\u594b\u6db2", "\u55b7\u96fe\u5242", "\u5723\u7ae0\u836f"};
        itemDescriptions = new String[]{"", "\u9508\u8ff9\u6591\u6591\u7684\u94c1\u7ba1\uff0c\u653b\u51fb\u529b+5",
                "\u7eaf\u94dc\u6253\u9020\uff0c\u7ba1\u5f88\u957f\uff0c\u653b\u51fb\u529b\u4e00\u822c\uff0c\u653b\u51fb\u529b+10",
                "\u6728\u5934\u505a\u7684\u6756\uff0c\u975e\u5e38\u666e\u901a\uff0c\u653b\u51fb\u529b+5",
                "\u667a\u7fc1\u66fe\u7ecf\u7528\u8fc7\u7684\u6b66\u5668\uff0c\u6756\u8eab\u8f7b\u76c8\uff0c\u9002\u5408\u5973\u6027\u3002\u653b\u51fb\u529b+10",
                "\u95ea\u95ea\u53d1\u5149\u7684\u94f6\u5236\u7ba1\uff0c\u653b\u51fb\u529b+25   \u7cbe\u795e+10",
                "\u4e00\u628a\u666e\u901a\u7684\u6756\uff0c\u4f46\u662f\u957f\u65f6\u95f4\u548c\u5723\u706b\u653e\u5728\u4e00\u8d77\uff0c\u5438\u6536\u4e86\u5723\u706b\u7684\u7cbe\u534e\uff0c\u653b\u51fb\u529b+30 \u7cbe\u795e+10",
                "\u53d1\u51fa\u91d1\u8272\u5149\u8292\uff0c\u5bf9\u8fd9\u4e2a\u4e16\u754c\u7684\u602a\u7269\u6709\u7279\u6548\uff0c\u662f\u6781\u597d\u7684\u653b\u51fb\u6b66\u5668\uff0c\u653b\u51fb\u529b+40\uff0c",
                "\u53e4\u4ee3\u795e\u5947\u90e8\u843d\u5236\u9020\u7684\u4e24\u628a\u795e\u5947\u4e4b\u4e00\uff0c\u7531\u56fd\u540e\u4f7f\u7528\uff0c\u4f7f\u7cbe\u795e\u529b\u7269\u8d28\u5316\uff0c\u662f\u6781\u597d\u7684\u653b\u51fb\u6b66\u5668 \u653b\u51fb\u529b+40\uff0c",
                "\u59d0\u59d0\u4eb2\u624b\u7f1d\u5236\u7684\u8863\u670d\uff0c\u9632\u5fa1\u529b\u4f4e\uff0c\u9632\u5fa1\u529b+3",
                "\u519b\u7528\u9632\u5f39\u8863\uff0c\u6548\u679c\u4e00\u822c\uff0c\u9632\u5fa1\u529b+15",
                "\u666e\u901a\u7684\u8863\u670d\uff0c\u5973\u58eb\u4e13\u7528\uff0c\u9632\u5fa1\u529b+3",
                "\u7279\u79cd\u90e8\u961f\u7528\u8fc7\u7684\u9632\u5f39\u8863\uff0c\u975e\u5e38\u7ed3\u5b9e\uff0c\u9632\u5fa1\u529b+13",
                "\u5c06\u7cbe\u795e\u7269\u8d28\u5316\uff0c\u63d0\u5347\u9632\u5fa1\u529b\uff0c\u653b\u51fb\u529b\uff0c\u7cbe\u795e\u529b\uff0c\u9002\u5408\u7537\u5b69\u5b50\uff0c\u9632\u5fa1\u529b+25\uff0c\u9b54\u9632+10",
                "\u5c06\u7cbe\u795e\u7269\u8d28\u5316\u662f\u4e00\u4ef6\u975e\u5e38\u597d\u7684\u9632\u5177\uff0c\u7d27\u8d34\u8eab\u4f53\uff0c\u80fd\u4f53\u73b0\u5973\u5b69\u7684\u66f2\u7ebf\u7f8e\uff0c\u9632\u5fa1\u529b+35\uff0c \u654f\u6377+10",
                "\u4ece\u5988\u5988\u90a3\u91cc\u5f97\u5230\u7684\u7eaa\u5ff5\u7269\u54c1\uff0c\u9632\u5fa1\u529b+5",
                "\u4ece\u5c0f\u5c31\u5e26\u7740\uff0c\u62e5\u6709\u795e\u5947\u529b\u91cf\uff0c\u6210\u4e3a\u4f17\u591a\u4eba\u8ffd\u51fb\u7684\u76ee\u6807\uff0c\u5fa1\u6377+20",
                "\u5f02\u578b\u5934\u4e0a\u7684\u9970\u54c1\uff0c\u5e38\u91d1\u730e\u624b\u5b9e\u529b\u7684\u8c61\u5f81\uff0c\u9632\u5fa1+15",
                "\u5c01\u5370\u5996\u602a\u7684\u9970\u54c1\uff0c\u7cbe\u795e\u653b\u51fb+6 \u9632\u5fa1+20",
                "\u7236\u4eb2\u7559\u4e0b\u7684\u9970\u54c1\uff0c\u654f\u6377+15\uff0c\u7cbe\u795e\u653b\u51fb+10\uff0c\u9632\u5fa1+25",
                "\u4e00\u79cd\u8349\u836f\uff0c\u751f\u547d\u503c+10",
                "\u4e00\u79cd\u6d53\u7f29\u7684\u8349\u836f\uff0c\u6548\u679c\u4e00\u822c\uff0c\u751f\u547d+20",
                "\u533b\u7597\u7528\u54c1\uff0c\u751f\u547d+50",
                "\u6025\u6551\u7528\u54c1\uff0c\u751f\u547d\u5168\u6ee1",
                "\u533b\u7597\u7528\u54c1\uff0c\u7cbe\u795e\u503c+10",
                "\u4e00\u79cd\u5947\u602a\u7684\u5174\u594b\u5242\uff0c\u4f7f\u4eba\u5728\u4e34\u6b7b\u65f6\u53d1\u6325\u51fa\u60ca\u4eba\u7684\u6bc5\u529b\uff0c\u7cbe\u795e\u529b+20",
                "\u7cbe\u795e\u836f\u5242\uff0c\u80fd\u4f7f\u4eba\u4ea7\u751f\u51fa\u5de8\u5927\u65e0\u6bd4\u7684\u7cbe\u795e\u529b\uff0c\u7cbe\u795e\u529b+40",
                "\u5174\u594b\u5242\u7684\u6d53\u7f29\u54c1\uff0c\u53ef\u4ee5\u8bf4\u8d77\u6b7b\u56de\u751f\uff0c\u7cbe\u795e\u529b\u5168\u6ee1",
                "\u53d1\u51fa\u523a\u9f3b\u7684\u6c14\u5473\uff0c\u523a\u6fc0\u795e\u7ecf\u6fc0\u53d1\u51fa\u4eba\u7684\u6f5c\u80fd\u751f\u547d\u503c+30\uff0c\u7cbe\u795e+30",
                "\u4e00\u79cd\u5947\u602a\u7684\u836f\uff0c\u836f\u6548\u8d85\u5f3a\uff0c\u751f\u547d\u503c\u5168\u6ee1\uff0c\u7cbe\u795e\u5168\u6ee1"};
        skillNames = new String[]{"", "\u84c4\u529b\u653b\u51fb", "\u6124\u6012\u4e00\u51fb", "\u624b\u67aa\u653b\u51fb",
                "\u624b\u67aa\u7206\u5c04", "\u624b\u67aa\u94c1\u5f39", "\u624b\u67aa\u94a2\u5f39", "\u795e\u6756",
                "\u60ca\u5929\u4ed7", "\u51e4\u51f0\u4ed7", "\u795e\u5149", "\u5723\u5149", "\u7cbe\u795e\u4e4b\u5149",
                "\u751f\u547d\u4e4b\u5149", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0", "\u53f6\u821e\u672f",
                "\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
                "\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u5730\u65e0\u7528",
                "\u94c1\u6811\u5f00\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u7075\u722a",
                "\u72c2\u6d6a\u88ad", "\u9b54\u7130\u6c14"};
        itemPrices = new short[]{0, 35, 200, 100, 200, 800, 1000, 600, 1500, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400,
                900, 20, 90, 200, 600, 30, 120, 250, 500, 300, 1600};
        // Bit fields per item, as getStatBonus reads them: 26-31 attack, 21-25 defence, 20 magic,
        // 16-19 magic defence, 12-15 agility, 6-11 hp and 0-5 mp. A negative entry only means bit
        // 31 is set, which belongs to the attack field.
        itemStats = new int[]{0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760, -1140850688,
                6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376,
                640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
        // Small proportional font for all text; fontHeight caches its height for layout.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        panelWidth = 170;
        panelHeight = 150;
        soundOn = true;
        useAltMusic = false;
        // Only the spell formula in performAction reads skillPower.
        skillPower = new byte[]{0, 0, 1, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};
        // Mana cost per skill id, charged by performAction and checked against the actor's mp in
        // the menus.
        skillCosts = new byte[]{0, 5, 10, 5, 20, 25, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40,
                50, 40, 45, 100};
        // Special of each enemy type. doTurn uses it on half the enemy turns, and 0 makes that
        // turn a plain attack.
        enemySkills = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Four bytes per enemy type, high to low: level, max hp, max mp and attack. startBattle
        // unpacks them, so each stat is 0-255.
        enemyStatsA = new int[]{0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128,
                159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683,
                262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920,
                248008851, 264786067, 351782844};
        // Four bytes, high to low: defence, magic, magic defence and agility. Entries with the top
        // bit set are negative ints, but >> 24 & 0xff still yields 0-255.
        enemyStatsB = new int[]{0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421,
                1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
                -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
                -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
        // Experience gained per enemy type, indexed by enemyType.
        expRewards = new short[]{0, 20, 30, 60, 75, 90, 90, 100, 100, 150, 150, 175, 200, 200, 225, 225, 330, 380, 400, 440,
                500, 550, 600, 650, 750, 850, 900, 1000, 1100, 1250, 1500};
        // Taken modulo 32 to get the dropped item id. A value of 100, say, drops item 100 % 32 =
        // 4; a result of 0 drops nothing.
        enemyDrops = new short[]{0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400,
                8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
        // Cumulative experience per level: a member at level L levels up once its experience
        // reaches entry L + 1.
        levelExpTable = new short[]{0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 255, 564, 948, 1441, 2098, 3008, 4315, 6252,
                9196, 13757, 20922, 29012};
        // Pose per fighter, hero, ally and enemy: 0 idle, 1 attack, 2 cast.
        fighterStates = new byte[]{0, 0, 0};
        // Indexed by damageSlot % 3: damage, hp gain, mp gain.
        damageColors = new int[]{13369344, 52224, 204};
        // -1000 is the no-key value; handleKey treats it as idle.
        pendingKey = -1000;
        random = new Random();
        soundStreams = new ByteArrayInputStream[3];
        players = new Player[3];
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        // Pairs of byte length and mimeTypes index. The three tracks lie back to back in one
        // resource, 549 + 1382 + 3559 bytes, read in this order.
        soundTable = new int[]{549, 1, 1382, 1, 3559, 1};
        soundData = new byte[3][];
        soundTypes = new byte[3];
        // Starting at 10 makes the first paintIntro clear the screen and draw new random offsets.
        introFrame = 10;
        introOffsets = new int[320];
        introRepaints = 0;
        introColors = new int[]{15082752, 13116934, 13174535, 10880775, 0, 0, 0, 0};
    }

    public GameCanvas() {
        // Category c lists item ids categoryStart[c] to categoryEnd[c]: 1-8, 9-14, 15-19, 20-29,
        // and 1-30 for selling.
        categoryStart = new byte[]{1, 9, 15, 20, 1};
        categoryEnd = new byte[]{8, 14, 19, 29, 30};
        shopTitles = new String[]{"\u8d2d\u4e70\u6b66\u5668", "\u8d2d\u4e70\u8863\u670d", "\u8d2d\u4e70\u9970\u54c1",
                "\u8d2d\u4e70\u836f\u8349", "\u51fa\u552e\u7269\u54c1"};
        fullRedraw = true;
        pointerX = new int[]{17, 84, 17, 84};
        pointerY = new int[]{267, 267, 294, 294};
        iconX = new int[]{19, 80, 19, 86};
        iconY = new int[]{260, 260, 289, 289};
        bossBeaten = false;
        torchFrame = false;
        shakeFrames = 0;
        shakeOffset = 0;
        // One row per chapter 0-6, holding x,y pairs per enemy frame from frame 1 on.
        portraitOffsets = new int[][]{{0, 0, 0, 0, 0, 0}, {-14, 5, 0, 0, 0, 0}, {-21, -20, 0, 0, -9, 5}, {-32, -16, 0, 0, 0, 0},
                {-7, -5, 0, 0, -4, 6}, {0, 0, 0, 0, 0, 0}, {-26, 0, 0, 0, -60, -5}};
        battleImages = new Image[17];
        mapHidden = false;
        introDelays = new long[]{100L, 100L, 100L, 100L, 100L, 100L, 800L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L,
                50L, 50L, 50L, 500L, 200L, 200L, 200L, 500L, 200L, 200L, 200L, 200L, 200L, 500L, 150L, 350L, 350L, 350L,
                350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L, 350L,
                150L, 600L, 350L, 150L};
        paused = false;
        pageIndex = 0;
        pageCount = 0;
        helpLines = new String[]{"\u5f02\u57df\u5371\u673a--\u6b7b\u9b42\u66f2", "====\u6545\u4e8b\u7b80\u4ecb====",
                "\u6545\u4e8b\u4e3b\u89d2'\u7ea6\u7ff0'\u60ca\u5947",
                "\u7684\u53d1\u73b0\u81ea\u5df1\u6b7b\u4e8e\u660e\u5929\u7684",
                "\u65b0\u95fb\uff0c\u540c\u65f6\u597d\u53cb'\u8a79\u59c6",
                "'\u4e5f\u795e\u79d8\u5931\u8e2a\u3002\u7ea6\u7ff0\u4e3a",
                "\u627e\u8a79\u59c6\u800c\u8e0f\u4e0a\u5f81\u7a0b\uff0c\u968f",
                "\u7740\u4e00\u70b9\u70b9\u5730\u6df1\u5165\uff0c\u8c1c\u9898",
                "\u6e10\u6e10\u6d6e\u51fa\u6c34\u9762\u3002", "====\u6e38\u620f\u64cd\u4f5c====",
                "\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3",
                "\u6570\u5b57\u952e2\u30018\u30014\u30016\uff1a",
                "\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u65b9\u5411\u3002",
                "\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3002",
                "\u53f3\u8f6f\u952e\uff1a\u4eba\u7269\u83dc\u5355\u3002", "\u5bf9\u8bdd\u4e2d",
                "\u5de6\u8f6f\u548c\u786e\u5b9a\u952e\uff1a\u7ffb\u9875\u3002", "\u7cfb\u7edf\u83dc\u5355\u4e2d",
                "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c", "\u53f3\u8f6f\u952e\uff1a\u9000\u51fa\u3002",
                "\u4eba\u7269\u83dc\u5355\u4e2d", "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c",
                "\u53f3\u8f6f\u952e\uff1a\u9000\u51fa\u3002", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
                "\u5ba2\u670dEmail:", "help@support.example"};
        aboutLines = new String[]{"\u7248\u672c\uff1aV 1.0", "\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u661f\u6cb3",
                "\u79d1\u6280\u72ec\u5bb6\u53d1\u884c", "Power by Sample Studio"};
        errorLines = new String[]{"\u8bfb\u53d6\u6570\u636e\u51fa\u9519\uff0c", "\u8bf7\u8fd4\u56de\u6807\u9898\u3002"};
        instance = this;
        backBuffer = Image.createImage(240, 320);
        scratchBuffer = Image.createImage(240, 320);
        // Dialog lines fit 210 pixels; with a 15-pixel CJK glyph that is 14 characters. A zero
        // width falls back to 12 instead of dividing by zero.
        if (font.charWidth('\u4e2d') != 0) {
            charsPerLine = (byte) (210 / font.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }
        // Mode 12 is the intro, so the first paints show the logo.
        gameMode = 12;
        // The players must exist before the game thread starts, because run plays track 0 at once.
        loadMusic("/sound.mid");
        backgroundImage = loadImage("/l0.png");
        publisherLogo = loadImage("/fengleidian.png");
        tiaoImage = loadImage("/tiao.png");
        numberImage = loadImage("/number.png");
        panelBorder1 = loadImage("/kuang1.png");
        panelBorder2 = loadImage("/kuang2.png");
        panelBorder3 = loadImage("/kuang3.png");
        panelBorder4 = loadImage("/kuang4.png");
        panelBorder5 = loadImage("/kuang5.png");
        panelBorder6 = loadImage("/kuang6.png");
        panelBorder7 = loadImage("/kuang7.png");
        loadImage("/kuang8.png");
        pauseMenuImage = loadImage("/pausemenu.png");
        torchImage = loadImage("/lazhu.png");
        menuWorldImage = loadImage("/menuworld.png");
        menuPointerImage = loadImage("/MenuPiont.png");
        loadingImage1 = loadImage("/loading1.png");
        loadingImage2 = loadImage("/loading2.png");
        // A missing store throws a RecordStoreException, which leaves music on.
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        // started is still false, so this thread takes the intro and the game loop.
        new Thread(this).start();
    }

    /** Resolves one battle action: negative ids are items, 0-2 physical attacks, 10-13 heals, the rest spells. */
    private void performAction(int attacker, int target, int action) {
        // Kept for paintBattle: a target below 2 shows that member's status while the action
        // plays.
        defenderIndex = (byte) target;
        attackDir = 0;
        damageSlot = -1;
        // Every non-item action pays its mana first, the enemy's included (stats[24]); item
        // actions are negative and skip this.
        if (action >= 0) {
            stats[4 + attacker * 10] -= skillCosts[action];
        }
        // Items: the id is -action. getStatBonus type 1 gives the hp amount and type 3 the mp
        // amount, both clamped to the maxima, and only real gains are shown, hp then mp, three
        // frames each. Example: hp 90 of 200 and an item worth 20 gives 110 and shows 20 at slot
        // target * 3 + 1.
        if (action < 0) {
            fighterStates[attacker] = 0;
            itemCounts[-action]--;
            short oldHp = stats[2 + target * 10];
            short oldMp = stats[4 + target * 10];
            stats[2 + 10 * target] += getStatBonus((byte) -action, 1);
            stats[4 + 10 * target] += getStatBonus((byte) -action, 3);
            if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
                stats[2 + 10 * target] = stats[1 + 10 * target];
            }
            if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
                stats[4 + 10 * target] = stats[3 + 10 * target];
            }
            short hpGain = (short) (stats[2 + 10 * target] - oldHp);
            short mpGain = (short) (stats[4 + 10 * target] - oldMp);
            if (hpGain > 0) {
                lastDamage = hpGain;
                damageSlot = (byte) (1 + target * 3);
                waitFrame(100);
                waitFrame(100);
                waitFrame(100);
            }
            if (mpGain > 0) {
                lastDamage = mpGain;
                damageSlot = (byte) (2 + target * 3);
                waitFrame(100);
                waitFrame(100);
                waitFrame(100);
            }
        } else if (action <= 2) {
            if (defenderIndex == 2) {
                shake(3);
            }
            // These directions move the enemy sprite toward the party member it hits.
            if (target == 0) {
                attackDir = -1;
            }
            if (target == 1) {
                attackDir = 1;
            }
            // Attack pose for three frames; then the number slot is chosen so the result shows for
            // the next three.
            fighterStates[attacker] = 1;
            waitFrame(100);
            waitFrame(100);
            waitFrame(100);
            damageSlot = (byte) (target * 3);
            int damage;
            // Evasion: the attack misses when a roll below agiA * (levelA + 1) / levelT falls
            // under agiT / (levelA + 1), agilities coming from getTotalStat. Example: attacker
            // agility 20 at level 4 against a level-5 target with agility 30 gives bound 20 * 5 /
            // 5 = 20 and threshold 30 / 5 = 6, so 6 rolls in 20 miss.
            if (randomInt(getTotalStat(9 + attacker * 10) * (stats[attacker * 10] + 1) / stats[target * 10])
                    < getTotalStat(9 + target * 10) / (stats[attacker * 10] + 1)) {
                damage = 0;
            } else {
                // Margins below 10 use attack² / (3 * defence); larger ones scale the margin by
                // (levelA + 2) / (levelT + 2). Both add a roll below 2 * levelA. Example at levels
                // 5 and 5: attack 30 against defence 25 gives 900 / 75 = 12; attack 60 against 25
                // gives 7 * 35 / 7 = 35.
                if (getTotalStat(5 + attacker * 10) - getTotalStat(6 + target * 10) < 10) {
                    damage = getTotalStat(5 + attacker * 10) * getTotalStat(5 + attacker * 10)
                            / (getTotalStat(6 + target * 10) * 3) + randomInt(stats[attacker * 10] * 2);
                } else {
                    damage = (stats[attacker * 10] + 2) * (getTotalStat(5 + attacker * 10) - getTotalStat(6 + target * 10))
                            / (stats[target * 10] + 2) + randomInt(stats[attacker * 10] * 2);
                }
                // Action 1 multiplies by 4/3 and action 2 by 8/5 in integer steps, so 30 becomes
                // 40 or 48.
                if (action == 1) {
                    damage = damage * 4 / 3;
                }
                if (action == 2) {
                    damage = damage * 8 / 5;
                }
                if (action == 3) {
                    damage = damage * 23 / 10;
                }
                // Plain attacks double with chance agility in 999.
                if (action == 0 && randomInt(999) < getTotalStat(9 + attacker * 10)) {
                    damage *= 2;
                }
                // At least 1, except that a defence above 250 pins it at 1, and enemy types above
                // 26 then divide the result by 3.
                if (damage < 1) {
                    damage = 1;
                }
                if (getTotalStat(6 + target * 10) > 250) {
                    damage = 1;
                }
                if (enemyType > 26) {
                    damage /= 3;
                }
            }
            // The number shows for three frames before hp drops, and hp never goes below 0.
            lastDamage = (short) damage;
            waitFrame(100);
            waitFrame(100);
            waitFrame(100);
            stats[2 + 10 * target] -= lastDamage;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
        } else if (action > 9 && action <= 13) {
            fighterStates[attacker] = 2;
            waitFrame(100);
            waitFrame(100);
            waitFrame(100);
            short oldHeroHp = stats[2];
            short oldAllyHp = stats[12];
            if (action <= 11) {
                stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (action - 10) * 4) / 5;
            } else {
                stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
            }
            if (stats[2] > stats[1]) {
                stats[2] = stats[1];
            }
            if (stats[12] > stats[11]) {
                stats[12] = stats[11];
            }
            // Gains are measured after clamping, so a member already full shows nothing.
            short heroGain = (short) (stats[2] - oldHeroHp);
            short allyGain = (short) (stats[12] - oldAllyHp);
            if (heroGain > 0) {
                lastDamage = heroGain;
                damageSlot = 1;
                waitFrame(100);
                waitFrame(100);
                waitFrame(100);
            }
            if (allyGain > 0) {
                lastDamage = allyGain;
                damageSlot = 4;
                waitFrame(100);
                waitFrame(100);
                waitFrame(100);
            }
        } else {
            if (defenderIndex == 2) {
                shake(3);
            }
            if (action > 13) {
                attackDir = 0;
            }
            if (action <= 13) {
                switch (action) {
                    case 3:
                    case 4:
                        effectIndex = 15;
                        break;
                    case 5:
                        effectIndex = 16;
                        break;
                    case 6:
                        effectIndex = 17;
                        break;
                    default:
                        break;
                }
            }
            fighterStates[attacker] = 2;
            waitFrame(100);
            waitFrame(100);
            waitFrame(100);
            effectIndex = 0;
            int damage;
            // Spell damage sets magic * skillPower against magic defence: under a margin of 10 it
            // is magic * power * magic / (3 * mdef), otherwise magic * (magic * power - mdef) * 2
            // / (5 * mdef), plus a roll below 2 * level. Example: magic 80, power 1, mdef 10 gives
            // 80 * 70 * 2 / 50 = 224. No floor of 1 applies here.
            if (getTotalStat(7 + attacker * 10) * skillPower[action] - getTotalStat(8 + target * 10) < 10) {
                damage = getTotalStat(7 + attacker * 10) * skillPower[action] * getTotalStat(7 + attacker * 10)
                        / (getTotalStat(8 + target * 10) * 3) + randomInt(stats[attacker * 10] * 2);
            } else {
                damage = getTotalStat(7 + attacker * 10)
                        * (getTotalStat(7 + attacker * 10) * skillPower[action] - getTotalStat(8 + target * 10)) * 2
                        / (getTotalStat(8 + target * 10) * 5) + randomInt(stats[attacker * 10] * 2);
            }
            // Enemy type 30 takes a third of spell damage.
            if (enemyType == 30) {
                damage /= 3;
            }
            lastDamage = (short) damage;
            damageSlot = (byte) (target * 3);
            waitFrame(100);
            waitFrame(100);
            waitFrame(100);
            stats[2 + 10 * target] -= lastDamage;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
            // Spells above 22 also hit the other party member.
            if (action > 22) {
                // Party skills stop at id 13, so only enemy specials reach this; 1 - target is
                // then the party member that was not aimed at.
                damageSlot = (byte) ((1 - target) * 3);
                int splash;
                if (getTotalStat(7 + attacker * 10) * skillPower[action] - getTotalStat(8 + (1 - target) * 10) < 10) {
                    splash = getTotalStat(7 + attacker * 10) * skillPower[action] * getTotalStat(7 + attacker * 10)
                            / (getTotalStat(8 + (1 - target) * 10) * 3) + randomInt(stats[attacker * 10] * 2);
                } else {
                    splash = getTotalStat(7 + attacker * 10)
                            * (getTotalStat(7 + attacker * 10) * skillPower[action] - getTotalStat(8 + (1 - target) * 10)) * 2
                            / (getTotalStat(8 + (1 - target) * 10) * 5) + randomInt(stats[attacker * 10] * 2);
                }
                if (enemyType == 30) {
                    splash /= 3;
                }
                lastDamage = (short) splash;
                waitFrame(100);
                waitFrame(100);
                waitFrame(100);
                stats[2 + 10 * (1 - target)] -= lastDamage;
                if (stats[2 + 10 * (1 - target)] < 0) {
                    stats[2 + 10 * (1 - target)] = 0;
                }
            }
        }
        // Back to idle with the number hidden, held for three frames before the next turn.
        fighterStates[attacker] = 0;
        attackDir = 0;
        damageSlot = -1;
        waitFrame(100);
        waitFrame(100);
        waitFrame(100);
    }

    /** Returns true if all conditions of an event are satisfied. */
    private boolean matchesConditions(int mapIndex, byte row) {
        // Events are checked only once the player has settled on a tile, not halfway through a
        // step.
        if (settledX == playerX && settledY == playerY) {
            // Every listed condition must hold, so a row with no conditions always matches.
            for (byte i = 0; i < maps[mapIndex].eventConditions[row].length; i++) {
                byte condition = maps[mapIndex].eventConditions[row][i];
                switch (maps[mapIndex].conditionTypes[condition]) {
                    // Type 1 holds only during the first check after entering the map.
                    case 1:
                        if (!mapEntered) {
                            return false;
                        }
                        break;
                    // Type 2: the player stands inside the inclusive rectangle minX-maxX by
                    // minY-maxY.
                    case 2:
                        if (playerX <= maps[mapIndex].condMaxX[condition] && playerX >= maps[mapIndex].condMinX[condition]
                                && playerY <= maps[mapIndex].condMaxY[condition]
                                && playerY >= maps[mapIndex].condMinY[condition]) {
                            break;
                        }
                        return false;
                    // Type 3: the examined tile equals (minX, minY).
                    case 3:
                        if (interactX != maps[mapIndex].condMinX[condition]) {
                            return false;
                        }
                        if (interactY != maps[mapIndex].condMinY[condition]) {
                            return false;
                        }
                        break;
                    // Type 4: flag minX equals whether minY is positive.
                    case 4:
                        if (flags[maps[mapIndex].condMinX[condition]] != maps[mapIndex].condMinY[condition] > 0) {
                            return false;
                        }
                        break;
                    // Type 5: the last beaten enemy type is minX.
                    case 5:
                        if (lastEnemy != maps[mapIndex].condMinX[condition]) {
                            return false;
                        }
                        break;
                    // Unknown condition types do not block the event.
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /** Event row of the running script (-1 for none). */
    byte eventRow;

    /** Finds the matching events on the current map and runs them. */
    private void triggerEvents() {
        // Only one script runs at a time.
        if (eventRow >= 0) {
            return;
        }
        byte mapIndex = currentMap;
        byte eventCount = maps[mapIndex].eventCount;
        // Rows are tried in order; a negative state marks a spent event. Starting an event resets
        // the examined tile and the last enemy, so each of those triggers only the first matching
        // row. A script that stops for the player ends the scan, and the remaining rows are
        // checked on a later call.
        for (byte row = 0; row < eventCount; row++) {
            if (maps[mapIndex].eventStates[row] >= 0 && matchesConditions(mapIndex, row)) {
                eventRow = row;
                scriptIndex = 0;
                interactX = -1;
                interactY = -1;
                lastEnemy = -1;
                if (!runScript(mapIndex, false)) {
                    return;
                }
            }
        }
    }

    /** Levels up the party. Returns 1 for the hero, 2 for the ally, 3 for both. */
    private byte checkLevelUp() {
        byte result = 0;
        // At most one level per member per call. Example: a hero at level 4 levels up once
        // stats[30] reaches levelExpTable[5].
        if (stats[30] >= levelExpTable[stats[0] + 1]) {
            levelUp((byte) 0);
            result = 1;
            // Unlocks follow the level reached: the hero learns 1 at 4 and 2 at 11; the ally
            // learns 8 at 8, 9 at 15 and 13 at 16.
            if (stats[0] >= 4) {
                unlockedSkills[1] = 1;
            }
            if (stats[0] >= 11) {
                unlockedSkills[2] = 1;
            }
        }
        // The ally's check runs even outside the party; in battle its experience grows only when
        // it fought.
        if (stats[31] >= levelExpTable[stats[10] + 1]) {
            levelUp((byte) 1);
            result += 2;
            if (stats[10] >= 8) {
                unlockedSkills[8] = 1;
            }
            if (stats[10] >= 15) {
                unlockedSkills[9] = 1;
            }
            if (stats[10] >= 16) {
                unlockedSkills[13] = 1;
            }
        }
        return result;
    }

    /** Ends the battle and grants the rewards on a win. */
    private void endBattle(int result) {
        // -1 also restores a party of two; 0 is a win, 1 a defeat and 2 an escape.
        if (result == -1) {
            partySize = 2;
        }
        battleResult = (byte) result;
        battlePhase = 4;
        // Escape returns to the map with hp raised to at least 1 and the images released, giving
        // no rewards.
        if (result == 2) {
            waitFrame(100);
            waitFrame(100);
            waitFrame(100);
            gameMode = 1;
            if (stats[2] <= 0) {
                stats[2] = 1;
            }
            if (stats[12] <= 0) {
                stats[12] = 1;
            }
            waitFrame(200);
            releaseBattleImages();
            return;
        }
        // Defeat waits here; handleBattleKey returns to the title on the next confirm.
        if (result == 1) {
            showDefeat = true;
            waitFrame(200);
            return;
        }
        if (chapter == 1 && shownEnemy == 1 && !bossBeaten) {
            bossBeaten = true;
        }
        actingMember = 0;
        targetMember = 0;
        logLines = new String[10];
        logCount = 0;
        logLines[0] = "\u83b7\u5f97" + expRewards[enemyType] + "\u70b9\u7ecf\u9a8c\u503c";
        // Experience is capped at 14745; the ally gains too only while still fighting
        // (lastMemberIndex 1).
        stats[30] += expRewards[enemyType];
        if (stats[30] > 14745) {
            stats[30] = 14745;
        }
        if (lastMemberIndex == 1) {
            stats[31] += expRewards[enemyType];
        }
        if (stats[31] > 14745) {
            stats[31] = 14745;
        }
        // The result is 1, 2 or 3: odd means the hero rose, 2 or more the ally.
        byte levelUps = checkLevelUp();
        if (levelUps % 2 == 1) {
            logCount++;
            logLines[logCount] = "\u7ea6\u7ff0\u5347\u7ea7";
        }
        if (levelUps >= 2) {
            logCount++;
            logLines[logCount] = "\u5fae\u91d1\u5347\u7ea7";
        }
        // Enemy types above 18 always drop their item, others on a 4-in-10 roll; the count stops
        // at 99.
        int drop = enemyDrops[enemyType] % itemCounts.length;
        if (drop > 0 && (enemyType > 18 || randomInt(10) < 4)) {
            itemCounts[drop]++;
            if (itemCounts[drop] > 99) {
                itemCounts[drop] = 99;
            }
            logCount++;
            logLines[logCount] = "\u83b7\u5f97" + itemNames[drop];
        }
        logCount++;
    }

    /** Returns one stat bonus of an item, unpacked from its bit fields. */
    private static short getStatBonus(byte itemId, int statType) {
        // statType follows the stats layout (index % 10): 1 max hp, 2 hp, 3 max mp, 4 mp, 5
        // attack, 6 defence, 7 magic, 8 magic defence, 9 agility; 0 and any other value give 0.
        short bonus = 0;
        switch (statType) {
            // Types 1 and 2 share the 6-bit hp field, so the same number raises max hp when
            // equipped and is the amount a consumable restores; 63 stands for 300. Example: a
            // packed value of 0x300 has 12 in bits 6-11 and gives 12.
            case 1:
            case 2:
                bonus = (short) (itemStats[itemId] >> 6 & 0x3f);
                if (bonus == 63) {
                    bonus = 300;
                }
                break;
            case 3:
            case 4:
                bonus = (short) (itemStats[itemId] & 0x3f);
                if (bonus == 63) {
                    bonus = 300;
                }
                break;
            case 5:
                bonus = (short) (itemStats[itemId] >> 26 & 0x3f);
                break;
            case 6:
                bonus = (short) (itemStats[itemId] >> 21 & 0x1f);
                break;
            // Magic is a single bit worth 6, plus 4 for item 19 alone.
            case 7:
                bonus = (short) ((itemStats[itemId] >> 20 & 1) * 6 + (itemId == 19 ? 4 : 0));
                break;
            case 8:
                bonus = (short) (itemStats[itemId] >> 16 & 0xf);
                break;
            // A raw agility of 1 stands for -3.
            case 9:
                bonus = (short) (itemStats[itemId] >> 12 & 0xf);
                if (bonus == 1) {
                    bonus = -3;
                }
                break;
            default:
                break;
        }
        return bonus;
    }

    /** Returns a stat including the bonuses of the equipped items. */
    private short getTotalStat(int index) {
        // Enemy stats, index 20 and up, have no equipment.
        if (index > 19) {
            return stats[index];
        }
        // Adds the bonus of the member's three slots; indices 10-19 use slots 3-5. Example: index
        // 15, the ally's attack, adds type 5 of slots 3, 4 and 5.
        return (short) (stats[index] + getStatBonus(equipSlots[0 + (index >= 10 ? 3 : 0)], index % 10)
                + getStatBonus(equipSlots[1 + (index >= 10 ? 3 : 0)], index % 10)
                + getStatBonus(equipSlots[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * listRecordStores returns null when the suite has no stores at all.
     */
    private static boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Loads the intro artwork; releaseFlashImages drops it once the intro ends.
     */
    private void loadFlashImages() {
        loadImage("/flash/logo1.png");
        loadImage("/flash/logo2.png");
        xueImage1 = loadImage("/flash/xue1.png");
        xueImage2 = loadImage("/flash/xue2.png");
        xueImage3 = loadImage("/flash/xue3.png");
        jiaoImage1 = loadImage("/flash/jiao1.png");
        jiaoImage2 = loadImage("/flash/jiao2.png");
        zombieImage1 = loadImage("/flash/jiangshi1.png");
        zombieImage2 = loadImage("/flash/jiangshi2.png");
        wuqiImage = loadImage("/flash/wuqi.png");
        renwuImage = loadImage("/flash/renwu.png");
    }

    /**
     * A failed load leaves the sheets unset.
     */
    private void loadManSprites() {
        try {
            manSprites = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 240, 320);
            // One sheet holds the battle backgrounds, a frame for each backgroundId.
            SpriteSheet.backgrounds = new SpriteSheet(1, getClass().getResourceAsStream("/bg.png"), 240, 320);
        } catch (IOException e) {
        }
    }

    /**
     * Starting state for a new game: a party of one, only skills 1 and 7, flags 0-9 cleared
     * (loadChapter clears the rest), an empty inventory, hero slots 1 and 2 holding items 9 and
     * 15, stats from initialStats and no experience. Enemy stats are set per battle.
     */
    private static void resetGame() {
        partySize = 1;
        for (int i = unlockedSkills.length - 1; i >= 0; i--) {
            unlockedSkills[i] = 0;
        }
        unlockedSkills[1] = 1;
        unlockedSkills[7] = 1;
        for (int i = 9; i >= 0; i--) {
            flags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; i--) {
            itemCounts[i] = 0;
        }
        for (int i = equipSlots.length - 1; i >= 0; i--) {
            equipSlots[i] = 0;
        }
        equipSlots[1] = 9;
        equipSlots[2] = 15;
        for (int i = 19; i >= 0; i--) {
            stats[i] = initialStats[i];
        }
        stats[30] = 0;
        stats[31] = 0;
    }

    /** Loads the maps, tiles and enemies of a chapter. */
    private void loadChapter(byte chapterIndex) throws IOException {
        chapter = chapterIndex;
        MapData.tileSheet = null;
        // Mode 14 and a synchronous paint put the loading screen up; the new thread finds started
        // set and keeps repainting it while this thread loads.
        gameMode = 14;
        repaint();
        serviceRepaints();
        new Thread(this).start();
        autoSaving = 0;
        // The chapter data is read as raw bytes: two skipped bytes, the map count, each map
        // through MapData.load, then the start column and row.
        InputStream in = getClass().getResourceAsStream("/m" + chapterIndex + ".png");
        in.skip(2L);
        mapCount = (byte) in.read();
        interactX = -1;
        interactY = -1;
        lastEnemy = -1;
        currentQuest = "\u65e0\u4efb\u52a1";
        maps = new MapData[mapCount];
        for (byte i = 0; i < mapCount; i++) {
            maps[i] = new MapData();
            maps[i].load(in, i);
        }
        settledX = playerX = (byte) in.read();
        settledY = playerY = (byte) in.read();
        // Chapter 0 opens with a fixed camera at (3, 3); later chapters center on the player.
        if (chapterIndex == 0) {
            maps[0].cameraY = 3;
            maps[0].cameraX = 3;
        } else {
            maps[0].cameraX = playerX;
            maps[0].cameraY = playerY;
        }
        facing = 0;
        in.close();
        InputStream tileStream = null;
        // Tile and enemy sheets are opened for chapters 0-6; chapter 0 loads no enemy sheet.
        if (chapterIndex <= 6) {
            tileStream = getClass().getResourceAsStream("/map" + chapterIndex + ".png");
        }
        currentMap = 0;
        MapData.tileSheet = new SpriteSheet(0, tileStream, 240, 320);
        // Chapter flags 10-63 start cleared; 0-9 carry over.
        for (int i = 10; i < flags.length; i++) {
            flags[i] = false;
        }
        tileStream.close();
        InputStream enemyStream = null;
        if (chapterIndex <= 6) {
            enemyStream = getClass().getResourceAsStream("/60b" + chapterIndex + ".png");
        }
        if (chapterIndex != 0) {
            enemySprites = new SpriteSheet(1, enemyStream, 240, 320);
            enemyStream.close();
        }
        prepareMap(0);
        menuIndex = 0;
        listIndex = 0;
        menuState = 0;
        // No script runs and no dialog page is open. stepCounter starts at -1, so the first
        // encounter can come on the seventh step at the earliest.
        eventRow = -1;
        scriptIndex = -1;
        subIndex = -1;
        spareMarker = -1;
        extraMarker = -1;
        changeMarker = -1;
        stepCounter = -1;
        // The first key or idle pass then runs the map's entry events, and loadingDone lets
        // paintLoading hand over to the map.
        mapEntered = true;
        loadingDone = 1;
    }

    /** Handles a key on the map and in the map menus. */
    private void handleMapKey(int key) {
        // menuState: 0 walking or a running script, 1 system menu, 2 character menu, 3 status, 4
        // inventory, 5 item use or equip, 6 skills, 7 heal target, 8 quest, 9 shop, 10 item info,
        // 11 equipment. key is a game action or a raw soft key (-6, -7).
        switch (menuState) {
            case 0:
                // Free walking while no script runs.
                if (eventRow < 0) {
                    int moved = 0;
                    switch (key) {
                        case -7:
                            menuState = 2;
                            menuIndex = 0;
                            break;
                        case -6:
                            menuState = 1;
                            menuIndex = 0;
                            break;
                        case UP:
                            // A step moves only onto a walkable tile, shows the stepping pose for
                            // 200 ms and then the standing one, and only afterwards updates the
                            // settled position, so events see the new tile after the animation.
                            // Turning against a wall still re-centers the camera.
                            if (maps[currentMap].isWalkable(playerX, playerY - 1)) {
                                playerY--;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 3;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            waitFrame(200);
                            facing = 2;
                            settledY = playerY;
                            break;
                        case LEFT:
                            if (maps[currentMap].isWalkable(playerX - 1, playerY)) {
                                playerX--;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 1;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            waitFrame(200);
                            facing = 0;
                            settledX = playerX;
                            break;
                        case RIGHT:
                            if (maps[currentMap].isWalkable(playerX + 1, playerY)) {
                                playerX++;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 5;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            waitFrame(200);
                            facing = 4;
                            settledX = playerX;
                            break;
                        case DOWN:
                            if (maps[currentMap].isWalkable(playerX, playerY + 1)) {
                                playerY++;
                                stepCounter++;
                                moved = 1;
                            }
                            facing = 7;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            waitFrame(200);
                            facing = 6;
                            settledY = playerY;
                            break;
                        case FIRE:
                            // The examined tile is the neighbour in the facing direction; standing
                            // poses 0, 2, 4 and 6 mean left, up, right and down.
                            interactX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
                            interactY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Random encounters get likelier with every step.
                    if (randomInt(6) < stepCounter / 6 && moved != 0) {
                        // Example: after 12 steps stepCounter / 6 is 2, so rolls 0 and 1 of 0-5
                        // start a fight, and from 36 steps on every step does. Resetting to -5
                        // gives at least 11 quiet steps, since Java division truncates toward
                        // zero. The counter resets even on maps without encounters.
                        stepCounter = -5;
                        if (maps[currentMap].encounterCount > 0) {
                            int encounter = randomInt(maps[currentMap].encounterCount);
                            startBattle(maps[currentMap].encounterEnemies[encounter],
                                    maps[currentMap].encounterFrames[encounter]);
                            return;
                        }
                    }
                    // Entry conditions, type 1, hold only during this first check.
                    if (mapEntered) {
                        triggerEvents();
                        mapEntered = false;
                        return;
                    }
                    triggerEvents();
                    return;
                }
                // A script is waiting: action types 6, 7 and 8 wait for the action key or the left
                // soft key.
                switch (maps[currentMap].actionTypes[maps[currentMap].eventActions[eventRow][scriptIndex]]) {
                    case 6: {
                        if (key != FIRE && key != -6) {
                            return;
                        }
                        String text = maps[currentMap].dialogText(maps[currentMap].eventActions[eventRow][scriptIndex]);
                        // A page holds two lines of charsPerLine characters. Example: 50
                        // characters at 14 per line give (50 - 1) / 28 = 1, so pages 0 and 1.
                        byte lastPage = (byte) ((text.length() - 1) / (charsPerLine << 1));
                        if (subIndex < lastPage) {
                            subIndex++;
                            return;
                        }
                        // Past the last page the script goes on with its next action.
                        runScript(currentMap, true);
                        return;
                    }
                    case 7: {
                        if (key != FIRE && key != -6) {
                            return;
                        }
                        runScript(currentMap, true);
                        return;
                    }
                    case 8: {
                        if (key != FIRE && key != -6) {
                            return;
                        }
                        runScript(currentMap, true);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case -7:
                        // Closing is ignored while the save messages (-1 to -3) are up.
                        if (menuIndex >= 0) {
                            menuState = 0;
                        }
                        break;
                    case -6:
                    case FIRE:
                        switch (menuIndex) {
                            // Entry 0 closes the menu, 1 saves, 2 toggles music and 3 goes to the
                            // title.
                            case 0:
                                menuState = 0;
                                return;
                            case 1:
                                // -1, -2 and -3 make paintMap show the saving, saved and failed
                                // messages. saveGame is synchronous, so the waits only keep each
                                // message on screen.
                                menuIndex = -1;
                                waitFrame(100);
                                menuIndex = saveGame(chapter) ? (byte) -2 : (byte) -3;
                                waitFrame(200);
                                menuState = 0;
                                return;
                            case 2:
                                // Turning music on plays track 2 when useAltMusic is set, else
                                // track 1, and the choice is stored.
                                soundOn = !soundOn;
                                if (soundOn) {
                                    if (useAltMusic) {
                                        playMusic(2);
                                    } else {
                                        playMusic(1);
                                    }
                                } else {
                                    stopMusic();
                                }
                                saveSoundSetting();
                                return;
                            case 3:
                                returnToTitle();
                                break;
                            default:
                                break;
                        }
                        break;
                    // The cursor wraps within 0-3.
                    case UP:
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 3;
                        }
                        break;
                    case DOWN:
                        menuIndex++;
                        if (menuIndex == 4) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case -7:
                        menuState = 0;
                        break;
                    case -6:
                    case FIRE:
                        // Character menu entries: 0 status, 1 items, 2 equipment, 3 skills, 4
                        // quest; the cursor wraps within 0-4.
                        if (menuIndex == 0) {
                            menuState = 3;
                            menuIndex = 0;
                            break;
                        }
                        if (menuIndex == 3) {
                            menuState = 6;
                            menuIndex = 0;
                            buildSkillList();
                            break;
                        }
                        if (menuIndex == 1) {
                            openItemMenu(0);
                            break;
                        }
                        if (menuIndex == 2) {
                            menuState = 11;
                            menuIndex = 0;
                            break;
                        }
                        if (menuIndex == 4) {
                            menuState = 8;
                            break;
                        }
                        break;
                    case UP:
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case DOWN:
                        menuIndex++;
                        if (menuIndex == 5) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 11:
                switch (key) {
                    case -7:
                        // Going back puts the cursor on the entry that opened the screen: 0 for
                        // status, 2 for equipment.
                        menuIndex = menuState == 3 ? (byte) 0 : (byte) 2;
                        menuState = 2;
                        break;
                    case UP:
                        menuIndex = 0;
                        break;
                    case DOWN:
                        // The second member is selectable only in a party of two.
                        if (partySize == 2) {
                            menuIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case -7:
                        menuState = 2;
                        menuIndex = 1;
                        return;
                    case -6:
                    case FIRE:
                        // Opens the use or equip screen on the highlighted item with the hero
                        // chosen.
                        if (listItems.length > 0) {
                            menuState = 5;
                            subIndex = 0;
                            selectedId = listItems[listIndex];
                            return;
                        }
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                            return;
                        }
                        break;
                    case DOWN:
                        if (listIndex < listItems.length - 1) {
                            listIndex++;
                            return;
                        }
                        break;
                    default:
                        // When TabMenu reports the key as used, the list is rebuilt for its
                        // selectedTab. listIndex is kept as it was; paintItemList clamps it.
                        if (TabMenu.handleKey(key)) {
                            listItems = collectItems(categoryStart[TabMenu.selectedTab], categoryEnd[TabMenu.selectedTab],
                                    false);
                            return;
                        }
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case -7:
                        menuState = 4;
                        break;
                    case -6:
                    case FIRE:
                        // Tab 3 holds consumables: their hp and mp bonuses are added and clamped
                        // as in battle. Other tabs swap equipment in slot tab + 3 * member, so tab
                        // 1 for the ally is slot 4, and the item that slot held goes back to the
                        // inventory.
                        if (TabMenu.selectedTab == 3) {
                            stats[2 + 10 * subIndex] += getStatBonus(selectedId, 1);
                            stats[4 + 10 * subIndex] += getStatBonus(selectedId, 3);
                            if (stats[2 + 10 * subIndex] > stats[1 + 10 * subIndex]) {
                                stats[2 + 10 * subIndex] = stats[1 + 10 * subIndex];
                            }
                            if (stats[4 + 10 * subIndex] > stats[3 + 10 * subIndex]) {
                                stats[4 + 10 * subIndex] = stats[3 + 10 * subIndex];
                            }
                        } else {
                            byte slot = (byte) (TabMenu.selectedTab + 3 * subIndex);
                            itemCounts[equipSlots[slot]]++;
                            equipSlots[slot] = selectedId;
                        }
                        // One copy is used up; when none remain the list is rebuilt on the same
                        // tab with the cursor at its top.
                        itemCounts[selectedId]--;
                        if (itemCounts[selectedId] == 0) {
                            openItemMenu(TabMenu.selectedTab);
                        }
                        break;
                    case UP:
                        subIndex = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            subIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (key) {
                    case -7:
                        menuState = 2;
                        menuIndex = 3;
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                            selectedId = skillList[listIndex];
                        }
                        break;
                    // LEFT and RIGHT switch the member and rebuild the list; RIGHT needs a party
                    // of two.
                    case LEFT:
                        if (menuIndex > 0) {
                            menuIndex = 0;
                            buildSkillList();
                        }
                        break;
                    case RIGHT:
                        if (partySize == 2 && menuIndex == 0) {
                            menuIndex = 1;
                            buildSkillList();
                        }
                        break;
                    case DOWN:
                        if (listIndex < skillList.length - 1) {
                            listIndex++;
                            selectedId = skillList[listIndex];
                        }
                        break;
                    case FIRE:
                        // Outside battle only heals 10-13 can be cast, and only when the shown
                        // member has the mana.
                        if (selectedId >= 10 && selectedId <= 13 && skillCosts[selectedId] <= stats[4 + menuIndex * 10]) {
                            menuState = 7;
                            healTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (key) {
                    case FIRE: {
                        // Twentieths of max hp: 4, 16, 7 and 12 mean 20%, 80%, 35% and 60%.
                        // paintHealTarget previews with the same numbers, so both must change
                        // together.
                        int healTwentieths = 0;
                        if (selectedId == 10) {
                            healTwentieths = 4;
                        }
                        if (selectedId == 11) {
                            healTwentieths = 16;
                        }
                        if (selectedId == 12) {
                            healTwentieths = 7;
                        }
                        if (selectedId == 13) {
                            healTwentieths = 12;
                        }
                        short heroHp = (short) (stats[2] + stats[1] * healTwentieths / 20);
                        short allyHp = (short) (stats[12] + stats[11] * healTwentieths / 20);
                        if (heroHp > stats[1]) {
                            heroHp = stats[1];
                        }
                        if (allyHp > stats[11]) {
                            allyHp = stats[11];
                        }
                        // 10 and 11 heal the chosen member, 12 and 13 both. The mana comes from
                        // stats[14], the ally's mp, and FIRE then falls through to return to the
                        // skill list.
                        if (selectedId <= 11) {
                            if (healTarget == 0) {
                                stats[2] = heroHp;
                            } else {
                                stats[12] = allyHp;
                            }
                        } else {
                            stats[2] = heroHp;
                            stats[12] = allyHp;
                        }
                        stats[14] -= skillCosts[selectedId];
                    }
                    case -7:
                        menuState = 6;
                        break;
                    case UP:
                        healTarget = 0;
                        break;
                    case DOWN:
                        healTarget = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (key) {
                    case -7:
                    case FIRE:
                        menuState = 2;
                        menuIndex = 4;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (key) {
                    // Closing the shop resumes the script that opened it with action type 14.
                    case -7: {
                        menuState = 0;
                        runScript(currentMap, true);
                        break;
                    }
                    case -6:
                    case FIRE:
                        if (listItems.length == 0) {
                            break;
                        }
                        selectedId = listItems[listIndex];
                        // Category 4 sells one copy; the others buy one.
                        if (menuIndex == 4) {
                            itemCounts[selectedId]--;
                            break;
                        }
                        itemCounts[selectedId]++;
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    // Opens the item's description over the shop; useMode 1 makes closing return
                    // here.
                    case RIGHT:
                        if (listItems.length > 0) {
                            menuState = 10;
                            useMode = 1;
                            useItemId = listItems[listIndex];
                        }
                        break;
                    case DOWN:
                        if (listIndex < listItems.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (key) {
                    case -7:
                    case -6:
                    case FIRE:
                        // From the shop it returns to the shop; otherwise it was opened from
                        // battle and switches back to battle mode.
                        if (useMode == 1) {
                            menuState = 9;
                            return;
                        }
                        gameMode = 2;
                        menuState = 0;
                        mapHidden = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Handles a key in battle. */
    private void handleBattleKey(int key) {
        // A defeat message gets a repaint on any key.
        if (showDefeat) {
            repaint();
        }
        // Any key first clears the no-mana message and does nothing else.
        if (showNoMana) {
            showNoMana = false;
            return;
        }
        switch (battlePhase) {
            case 0:
                switch (key) {
                    case -6:
                    case FIRE:
                        switch (commandIndex) {
                            case 0:
                                // Attack: action 0 on the enemy, index 2.
                                doTurn(actingMember, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battlePhase = 1;
                                battleCursor = 0;
                                break;
                            case 2:
                                battlePhase = 2;
                                battleCursor = 0;
                                break;
                            case 3:
                                // Some fights cannot be fled: chapter 2 against enemy frame 3, all
                                // of chapter 6, and chapter 1's first boss until bossBeaten. The
                                // key then does nothing.
                                if (chapter == 2 && shownEnemy == 3) {
                                    return;
                                }
                                if (chapter == 6 || chapter == 1 && shownEnemy == 1 && !bossBeaten) {
                                    break;
                                }
                                endBattle(2);
                                return;
                            default:
                                return;
                        }
                        break;
                    case UP:
                        switch (commandIndex) {
                            case 2:
                                commandIndex = 0;
                                break;
                            case 3:
                                commandIndex = 1;
                                break;
                            default:
                                break;
                        }
                        // Moving the cursor needs only the status and pointer redrawn.
                        fullRedraw = false;
                        break;
                    case LEFT:
                        switch (commandIndex) {
                            case 1:
                                commandIndex = 0;
                                break;
                            case 3:
                                commandIndex = 2;
                                break;
                            default:
                                break;
                        }
                        fullRedraw = false;
                        break;
                    case RIGHT:
                        switch (commandIndex) {
                            case 0:
                                commandIndex = 1;
                                break;
                            case 2:
                                commandIndex = 3;
                                break;
                            default:
                                break;
                        }
                        fullRedraw = false;
                        break;
                    case DOWN:
                        switch (commandIndex) {
                            case 0:
                                commandIndex = 2;
                                break;
                            case 1:
                                commandIndex = 3;
                                break;
                            default:
                                break;
                        }
                        fullRedraw = false;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case -7:
                        battlePhase = 0;
                        break;
                    case -6:
                    case FIRE:
                        // selectedAction was set by paintBattle from the cursor. Heals need a
                        // target; other skills hit the enemy.
                        if (skillCosts[selectedAction] > stats[4 + actingMember * 10]) {
                            showNoMana = true;
                            break;
                        }
                        if (selectedAction >= 10 && selectedAction <= 13) {
                            battlePhase = 3;
                            targetMember = actingMember;
                            break;
                        }
                        doTurn(actingMember, (byte) 2, selectedAction);
                        break;
                    case UP:
                        battleCursor--;
                        break;
                    case DOWN:
                        battleCursor++;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case -7:
                        battlePhase = 0;
                        break;
                    case -6:
                    case FIRE: {
                        // With no consumables owned nothing happens. With two active members a
                        // target is chosen; alone, the hero takes the item.
                        if (collectItems(20, 29, false).length == 0) {
                            break;
                        }
                        if (lastMemberIndex == 1) {
                            battlePhase = 3;
                            targetMember = actingMember;
                            break;
                        }
                        doTurn(actingMember, (byte) 0, selectedAction);
                        break;
                    }
                    case UP:
                        battleCursor--;
                        break;
                    case RIGHT:
                        // Shows the item's description over the battle: map mode with mapHidden
                        // set makes paintMap draw only the info panel, and closing it returns to
                        // battle mode.
                        if (collectItems(20, 29, false).length > 0) {
                            gameMode = 1;
                            menuState = 10;
                            useMode = 0;
                            useItemId = (byte) -selectedAction;
                            mapHidden = true;
                        }
                        break;
                    case DOWN:
                        battleCursor++;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (key) {
                    case -7:
                        // Back to the list the target came from: positive actions are skills,
                        // negative ones items.
                        if (selectedAction > 0) {
                            battlePhase = 1;
                            break;
                        }
                        battlePhase = 2;
                        break;
                    case -6:
                    case FIRE:
                        doTurn(actingMember, targetMember, selectedAction);
                        break;
                    case UP:
                    case RIGHT:
                        // The ally can be chosen only while still fighting.
                        if (lastMemberIndex == 1) {
                            targetMember = 1;
                        }
                        break;
                    case LEFT:
                    case DOWN:
                        targetMember = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                if (key != FIRE && key != -6) {
                    break;
                }
                // An ally knocked out in the fight comes back with 1 hp.
                if (reviveAlly) {
                    reviveAlly = false;
                    lastMemberIndex = 1;
                    if (stats[12] <= 0) {
                        stats[12] = 1;
                    }
                }
                if (showDefeat) {
                    returnToTitle();
                    showDefeat = false;
                    repaint();
                } else {
                    // After a win the map resumes and events run with lastEnemy set, so condition
                    // type 5 can react to this fight.
                    gameMode = 1;
                    lastEnemy = enemyType;
                    triggerEvents();
                    waitFrame(200);
                }
                releaseBattleImages();
                break;
            default:
                break;
        }
    }

    private void loadGame() {
        if (hasRecordStore("ShengYuRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("ShengYuRMS", false);
                byte[] record = store.getRecord(1);
                // The header modulo 100 is the chapter. A chapter-end save of chapter n has header
                // n + 101, so it loads chapter n + 1 from its start: for n = 2 that is 103 % 100 =
                // 3.
                loadChapter((byte) (record[0] % 100));
                // Saves made at a chapter end (100 and up) keep only the chapter and the first flags.
                if (record[0] < 100) {
                    currentMap = record[1];
                    playerX = record[2];
                    playerY = record[3];
                    for (int i = 0; i < 64; i++) {
                        flags[i] = record[104 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        flags[i] = record[104 + i] == 1;
                    }
                }
                // Each stat was stored as hundreds and remainder, so 2 and 50 read back as 250.
                partySize = record[4];
                money = (short) (record[6] * 100 + record[7]);
                for (int i = 0; i < 20; i++) {
                    stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                // Experience reaches 14745, so its hundreds (up to 147) are read back unsigned.
                stats[30] = (short) ((record[48] & 0xff) * 100 + record[49]);
                stats[31] = (short) ((record[50] & 0xff) * 100 + record[51]);
                facing = record[168];
                for (int i = 0; i < 32; i++) {
                    itemCounts[i] = record[52 + i];
                }
                for (int i = 0; i < 6; i++) {
                    equipSlots[i] = record[84 + i];
                }
                for (int i = 0; i < 14; i++) {
                    unlockedSkills[i] = record[90 + i];
                }
                byte[] questRecord = store.getRecord(2);
                currentQuest = new DataInputStream(new ByteArrayInputStream(questRecord)).readUTF();
                // Map states are read in the order saveGame wrote them, so each map's size and
                // array lengths must match those just loaded.
                if (record[0] < 100) {
                    byte[] mapRecord = store.getRecord(3);
                    ByteArrayInputStream stream = new ByteArrayInputStream(mapRecord);
                    DataInputStream input = new DataInputStream(stream);
                    for (int i = 0; i < mapCount; i++) {
                        for (byte row = 0; row < maps[i].height; row++) {
                            for (byte column = 0; column < maps[i].width; column++) {
                                maps[i].tiles[row][column] = input.readByte();
                            }
                        }
                        input.read(maps[i].objectTiles);
                        input.read(maps[i].objectStates);
                        input.read(maps[i].eventStates);
                    }
                    bossBeaten = input.readBoolean();
                    useAltMusic = input.readBoolean();
                }
                // The player is settled on the loaded tile, and the restored map's tiles are
                // loaded.
                settledX = playerX;
                settledY = playerY;
                maps[currentMap].cameraX = playerX;
                maps[currentMap].cameraY = playerY;
                prepareMap(currentMap);
            } catch (IOException e) {
                // A read failure shows the error screen.
                gameMode = 15;
                repaint();
                if (keyUp) {
                    pendingKey = -1000;
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
        // The music setting is read again after the chapter load.
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
    }

    /** Plays the chosen action, then the enemy's reply once the party has acted. */
    private void doTurn(byte member, byte target, byte action) {
        // -1 marks the turn as playing; handleBattleKey has no case for it, so keys do nothing
        // until the turn ends.
        battlePhase = -1;
        performAction(member, target, action);
        commandIndex = 0;
        // A win ends the battle at once, before any enemy reply.
        if (stats[22] <= 0) {
            endBattle(0);
            return;
        }
        // Example with two members: the hero acts and actingMember becomes 1, so the ally gets the
        // next command; after the ally it becomes 2, the enemy replies and both reset to 0. With
        // one member the enemy replies after every hero turn.
        actingMember++;
        if (actingMember > lastMemberIndex) {
            actingMember = 2;
        } else {
            targetMember = actingMember;
        }
        if (actingMember == 2) {
            // The enemy aims at a random active member and uses its special on half its turns.
            performAction(2, randomInt(lastMemberIndex + 1), randomInt(2) == 0 ? enemySkills[enemyType] : 0);
            // A downed hero loses the fight; a downed ally only drops out and is revived after the
            // battle.
            if (stats[2] <= 0) {
                endBattle(1);
                return;
            }
            if (stats[12] <= 0) {
                lastMemberIndex = 0;
                reviveAlly = true;
            }
            actingMember = 0;
            targetMember = 0;
        }
        battlePhase = 0;
        targetMember = actingMember;
    }

    /** Returns the item ids from first to last, or only the owned ones. */
    private static byte[] collectItems(int first, int last, boolean all) {
        byte[] ids;
        // all lists every id in the range, owned or not, as the buy lists need.
        if (all) {
            ids = new byte[last - first + 1];
            for (int i = ids.length - 1; i >= 0; i--) {
                ids[i] = (byte) (i + first);
            }
            return ids;
        }
        // Two passes: count the owned ids, then fill an array of exactly that size; owning none
        // gives an empty array.
        byte count = 0;
        for (int i = first; i <= last; i++) {
            if (itemCounts[i] > 0) {
                count++;
            }
        }
        ids = new byte[count];
        byte index = 0;
        for (int i = first; i <= last; i++) {
            if (itemCounts[i] > 0) {
                ids[index] = (byte) i;
                index++;
            }
        }
        return ids;
    }

    /** Repaints and waits until the given time has passed. */
    private void waitFrame(int millis) {
        // Paints synchronously and then sleeps the rest, so each call lasts at least millis.
        // Example: a 30 ms paint with millis 100 sleeps 70 ms. It runs on the game thread, so game
        // logic waits too, and keys only queue in pendingKey meanwhile.
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < millis) {
            try {
                Thread.sleep(millis - elapsed);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Drops the intro artwork and asks for a collection to free the memory.
     */
    private void releaseFlashImages() {
        xueImage1 = null;
        xueImage2 = null;
        xueImage3 = null;
        jiaoImage1 = null;
        jiaoImage2 = null;
        zombieImage1 = null;
        zombieImage2 = null;
        wuqiImage = null;
        renwuImage = null;
        System.gc();
    }

    /**
     * Drops the battle images; loadBattleImages fills them again for the next fight.
     */
    private void releaseBattleImages() {
        for (int i = 0; i < battleImages.length; i++) {
            battleImages[i] = null;
        }
        System.gc();
    }

    /** Runs the current event script. Returns false while it waits for the player. */
    private boolean runScript(int mapIndex, boolean advance) {
        // advance steps past the action the player just confirmed.
        if (advance) {
            scriptIndex++;
        }
        // Runs actions in order until one waits for the player or the script ends.
        while (scriptIndex < maps[mapIndex].eventActions[eventRow].length) {
            byte action = maps[mapIndex].eventActions[eventRow][scriptIndex];
            subIndex = 0;
            switch (maps[mapIndex].actionTypes[action]) {
                // Type 1 ends the chapter. In chapter 6 it goes to the title; otherwise it saves
                // with header chapter + 101, fades out, switches to the loading screen and loads
                // the next chapter, which resets eventRow.
                case 1:
                    if (chapter == 6) {
                        returnToTitle();
                        return false;
                    }
                    stepCounter = -5;
                    autoSaving = 1;
                    waitFrame(300);
                    saveGame((byte) (chapter + 101));
                    autoSaving = 0;
                    // fadeSteps 1 to 4 blackens more of each stripe per frame, as paintFade draws
                    // it.
                    fadeSteps = 1;
                    while (fadeSteps <= 4) {
                        waitFrame(100);
                        fadeSteps++;
                    }
                    fadeSteps = 0;
                    gameMode = 14;
                    MapData.tileSheet = null;
                    fadeSteps = 4;
                    while (fadeSteps >= 0) {
                        waitFrame(100);
                        fadeSteps--;
                    }
                    try {
                        loadChapter((byte) (chapter + 1));
                    } catch (IOException e) {
                        gameMode = 15;
                    }
                    repaint();
                    return false;
                // Type 2 sets flag A to whether B is nonzero.
                case 2:
                    flags[maps[mapIndex].actionParamA[action]] = maps[mapIndex].actionParamB[action] != 0;
                    break;
                // Type 3 moves to map A at (B, C) facing D, all read from the map the action
                // belongs to. The new map's events run only when the map changed, and the rest of
                // this script is not run.
                case 3: {
                    fadeSteps = 1;
                    while (fadeSteps <= 4) {
                        waitFrame(100);
                        fadeSteps++;
                    }
                    fadeSteps = 0;
                    stepCounter = -5;
                    byte previousMap = currentMap;
                    currentMap = maps[previousMap].actionParamA[action];
                    playerX = maps[previousMap].actionParamB[action];
                    playerY = maps[previousMap].actionParamC[action];
                    settledX = playerX;
                    settledY = playerY;
                    facing = maps[previousMap].actionParamD[action];
                    mapEntered = true;
                    prepareMap(currentMap);
                    // A negative column sets fixed camera spots on maps 1 and 2 and leaves other
                    // maps' cameras as they were.
                    if (playerX >= 0) {
                        maps[currentMap].cameraX = playerX;
                        maps[currentMap].cameraY = playerY;
                    } else if (currentMap == 1) {
                        maps[1].cameraX = 3;
                        maps[1].cameraY = 4;
                    } else if (currentMap == 2) {
                        maps[2].cameraY = 5;
                        maps[2].cameraX = 5;
                    }
                    // Cleared first so triggerEvents is not blocked by this script.
                    eventRow = -1;
                    if (previousMap != currentMap) {
                        triggerEvents();
                    }
                    fadeSteps = 0;
                    waitFrame(200);
                    mapEntered = false;
                    return true;
                }
                // Type 4 walks the player to (A, B), columns first, one tile per 400 ms; (target -
                // x) / |target - x| gives a step of +1 or -1.
                case 4: {
                    byte targetX = maps[mapIndex].actionParamA[action];
                    byte targetY = maps[mapIndex].actionParamB[action];
                    waitFrame(200);
                    while (playerX != targetX) {
                        facing = (byte) (playerX > targetX ? 1 : 5);
                        playerX += (targetX - playerX) / Math.abs(targetX - playerX);
                        maps[mapIndex].cameraX = playerX;
                        maps[mapIndex].cameraY = playerY;
                        waitFrame(200);
                        facing = (byte) (facing == 1 ? 0 : 4);
                        settledX = playerX;
                        waitFrame(200);
                    }
                    while (playerY != targetY) {
                        facing = (byte) (playerY > targetY ? 3 : 7);
                        playerY += (targetY - playerY) / Math.abs(targetY - playerY);
                        maps[mapIndex].cameraX = playerX;
                        maps[mapIndex].cameraY = playerY;
                        waitFrame(200);
                        facing = (byte) (facing == 3 ? 2 : 6);
                        settledY = playerY;
                        waitFrame(200);
                    }
                    break;
                }
                // Type 5 pans the camera to (A, B). A = -1 aims at object B instead, or at the
                // player when B is -1 too.
                case 5: {
                    byte targetX = maps[mapIndex].actionParamA[action];
                    byte targetY = maps[mapIndex].actionParamB[action];
                    if (targetX == -1) {
                        if (targetY != -1) {
                            targetX = maps[mapIndex].objectX[targetY];
                            targetY = maps[mapIndex].objectY[targetY];
                        } else {
                            targetX = playerX;
                            targetY = playerY;
                        }
                    }
                    while (maps[mapIndex].cameraX > targetX) {
                        maps[mapIndex].cameraX--;
                        waitFrame(200);
                    }
                    while (maps[mapIndex].cameraX < targetX) {
                        maps[mapIndex].cameraX++;
                        waitFrame(200);
                    }
                    while (maps[mapIndex].cameraY > targetY) {
                        maps[mapIndex].cameraY--;
                        waitFrame(200);
                    }
                    while (maps[mapIndex].cameraY < targetY) {
                        maps[mapIndex].cameraY++;
                        waitFrame(200);
                    }
                    break;
                }
                // Types 6, 7 and 8 wait for a confirm in handleMapKey; subIndex 0 starts a dialog
                // at its first page.
                case 6:
                    subIndex = 0;
                    waitFrame(200);
                    return false;
                case 7:
                    subIndex = 0;
                    waitFrame(200);
                    return false;
                case 8:
                    subIndex = 0;
                    waitFrame(200);
                    return false;
                // Type 9 sets tile row A, column B to C.
                case 9:
                    maps[mapIndex].tiles[maps[mapIndex].actionParamA[action]][maps[mapIndex].actionParamB[action]] =
                            maps[mapIndex].actionParamC[action];
                    waitFrame(200);
                    break;
                // Types 10 and 11 set object A's tile or state to B.
                case 10:
                    maps[mapIndex].objectTiles[maps[mapIndex].actionParamA[action]] = maps[mapIndex].actionParamB[action];
                    changeMarker = -1;
                    waitFrame(200);
                    break;
                case 11:
                    maps[mapIndex].objectStates[maps[mapIndex].actionParamA[action]] = maps[mapIndex].actionParamB[action];
                    changeMarker = -1;
                    waitFrame(200);
                    break;
                // Type 12 gives one of item A unless the id is 40 or more or 99 are already owned.
                case 12:
                    if (maps[mapIndex].actionParamA[action] >= 40
                            || itemCounts[maps[mapIndex].actionParamA[action]] >= 99) {
                        break;
                    }
                    itemCounts[maps[mapIndex].actionParamA[action]]++;
                    break;
                // Type 13 only sets up the battle and returns, so the following actions run at
                // once.
                case 13:
                    startBattle(maps[mapIndex].actionParamA[action], maps[mapIndex].actionParamB[action]);
                    break;
                // Type 14 opens shop category A; closing the shop resumes the script.
                case 14:
                    menuState = 9;
                    menuIndex = maps[mapIndex].actionParamA[action];
                    listIndex = 0;
                    return false;
                // Type 15 stops the script here.
                case 15:
                    return false;
                // Type 17 with A = 99 raises the ally to the hero's level and sets its experience
                // to the table value for that level; other values add B to stats[A].
                case 17:
                    if (maps[mapIndex].actionParamA[action] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUp((byte) 1);
                        }
                        stats[31] = levelExpTable[stats[10]];
                        break;
                    }
                    stats[maps[mapIndex].actionParamA[action]] += maps[mapIndex].actionParamB[action];
                    break;
                // Type 18 sets facing; 19 sets the quest text to part A of the map text, with an
                // inclusive end.
                case 18:
                    facing = maps[mapIndex].actionParamA[action];
                    break;
                case 19:
                    currentQuest = maps[mapIndex].text.substring(maps[mapIndex].textStart[maps[mapIndex].actionParamA[action]],
                            maps[mapIndex].textEnd[maps[mapIndex].actionParamA[action]] + 1);
                    break;
                // Types 20 and 21 learn skill A and set the party size to A.
                case 20:
                    unlockedSkills[maps[mapIndex].actionParamA[action]] = 1;
                    break;
                case 21:
                    partySize = maps[mapIndex].actionParamA[action];
                    break;
                default:
                    break;
            }
            scriptIndex++;
        }
        // A state of 0 marks a one-shot event, now spent; other states let it run again.
        if (maps[mapIndex].eventStates[eventRow] == 0) {
            maps[mapIndex].eventStates[eventRow] = -1;
        }
        eventRow = -1;
        return true;
    }

    /**
     * Rewrites the store "ShengYuRMS" from scratch. Deleting it first gives a fresh store, so the
     * addRecord calls below get ids 1, 2 and 3 in order, and loadGame reads them by those numbers.
     * Record 1 is 169 bytes: 0 header, 1-3 map and position, 4 party size, 5 quest length in
     * bytes, 6-7 money, 8-47 stats 0-19, 48-51 experience, item counts 52-83, equipment 84-89,
     * skills 90-103, flags 104-167, facing 168. Record 2 is the quest text and record 3 the map
     * states. A header below 100 is a plain chapter number. A header of 100 and up marks a
     * chapter-end save, which writes no record 3. Returns false when the store did not take it.
     */
    private boolean saveGame(byte header) {
        try {
            // The delete throws when no save exists; that is ignored.
            RecordStore.deleteRecordStore("ShengYuRMS");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("ShengYuRMS", true);
            byte[] record = new byte[169];
            record[0] = header;
            record[1] = currentMap;
            record[2] = playerX;
            record[3] = playerY;
            record[4] = partySize;
            record[5] = (byte) currentQuest.getBytes().length;
            // Money and stats are split into hundreds and remainder, one byte each, so 250 becomes
            // 2 and 50.
            record[6] = (byte) (money / 100);
            record[7] = (byte) (money % 100);
            for (int i = 0; i < 20; i++) {
                record[8 + i * 2] = (byte) (stats[i] / 100);
                record[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }
            record[48] = (byte) (stats[30] / 100);
            record[49] = (byte) (stats[30] % 100);
            record[50] = (byte) (stats[31] / 100);
            record[51] = (byte) (stats[31] % 100);
            for (int i = 0; i < 32; i++) {
                record[52 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                record[84 + i] = equipSlots[i];
            }
            for (int i = 0; i < 14; i++) {
                record[90 + i] = unlockedSkills[i];
            }
            for (int i = 0; i < 64; i++) {
                record[104 + i] = (byte) (flags[i] ? 1 : 0);
            }
            record[168] = facing;
            store.addRecord(record, 0, record.length);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // writeUTF prefixes the text with its length, which readUTF uses in loadGame.
            output.writeUTF(currentQuest);
            byte[] questRecord = stream.toByteArray();
            store.addRecord(questRecord, 0, questRecord.length);
            if (header < 100) {
                stream.reset();
                // Per map: the tiles row by row, then object tiles, object states and event
                // states; two booleans follow the last map.
                for (int i = 0; i < mapCount; i++) {
                    for (byte row = 0; row < maps[i].height; row++) {
                        for (byte column = 0; column < maps[i].width; column++) {
                            output.writeByte(maps[i].tiles[row][column]);
                        }
                    }
                    output.write(maps[i].objectTiles);
                    output.write(maps[i].objectStates);
                    output.write(maps[i].eventStates);
                }
                output.writeBoolean(bossBeaten);
                output.writeBoolean(useAltMusic);
                byte[] mapRecord = stream.toByteArray();
                store.addRecord(mapRecord, 0, mapRecord.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // Any store or stream failure returns false, which shows the failed message.
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Fades out and sets up a battle against the given enemy. */
    private void startBattle(byte enemy, byte frame) {
        fadeSteps = 1;
        while (fadeSteps <= 4) {
            waitFrame(100);
            fadeSteps++;
        }
        fadeSteps = 0;
        // Index of the last member who acts: 0 alone, 1 with the ally.
        lastMemberIndex = (byte) (partySize - 1);
        enemyType = enemy;
        enemyFrame = frame;
        // Unpacks the two enemy words into stats 20-29; hp and mp start full. Example: 0x05643214
        // gives level 5, 100 max hp, 50 max mp and 20 attack.
        stats[20] = (short) (enemyStatsA[enemy] >> 24 & 0xff);
        stats[21] = (short) (enemyStatsA[enemy] >> 16 & 0xff);
        stats[22] = stats[21];
        stats[23] = (short) (enemyStatsA[enemy] >> 8 & 0xff);
        stats[24] = stats[23];
        stats[25] = (short) (enemyStatsA[enemy] & 0xff);
        stats[26] = (short) (enemyStatsB[enemy] >> 24 & 0xff);
        stats[27] = (short) (enemyStatsB[enemy] >> 16 & 0xff);
        stats[28] = (short) (enemyStatsB[enemy] >> 8 & 0xff);
        stats[29] = (short) (enemyStatsB[enemy] & 0xff);
        changeMarker = -1;
        gameMode = 2;
        battlePhase = 0;
        commandIndex = 0;
        effectIndex = 0;
        actingMember = 0;
        targetMember = 0;
        loadBattleImages();
        // In chapter 1's first boss fight an empty hero weapon slot gets item 1.
        if (chapter == 1 && enemyFrame == 1 && !bossBeaten && equipSlots[0] == 0) {
            equipSlots[0] = 1;
        }
        System.gc();
    }

    private void newGame() {
        useAltMusic = false;
        bossBeaten = false;
        resetGame();
        try {
            loadChapter((byte) 0);
        } catch (IOException e) {
            gameMode = 15;
            repaint();
        }
    }

    /** Raises a party member's level and stats (level cap 20). */
    private static void levelUp(byte member) {
        if (stats[member * 10] >= 20) {
            return;
        }
        // Growth divides by fibonacci[L] * L with the new level L, so gains shrink as levels rise.
        // The hero's max hp grows from max(magic, defence) * 3/2, the ally's from max(attack,
        // defence); max mp grows from max(magic, magic defence), by 3/2 for the hero and 6/5 for
        // the ally. Example: a hero reaching 11 with magic 80 and defence 10 gains 89 * 80 * 3 /
        // (144 * 11 * 2) = 6 hp.
        stats[member * 10]++;
        if (member == 0) {
            stats[member * 10 + 1] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 6]) * 3
                    / (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
            stats[member * 10 + 3] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 3
                    / (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
        } else {
            stats[member * 10 + 1] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 3
                    / (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
            stats[member * 10 + 3] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 6
                    / (fibonacci[stats[member * 10]] * stats[member * 10] * 5);
        }
        // hp and mp are refilled to the new maxima.
        stats[member * 10 + 2] = stats[member * 10 + 1];
        stats[member * 10 + 4] = stats[member * 10 + 3];
        // Attack and defence grow from the new max hp, magic and magic defence by max mp / L, and
        // agility by L.
        stats[member * 10 + 5] += stats[member * 10 + 1] * fibonacci[stats[member * 10] - 1] * 4
                / (fibonacci[stats[member * 10]] * stats[member * 10] * 3);
        stats[member * 10 + 6] += stats[member * 10 + 1] * fibonacci[stats[member * 10] - 1] * 4
                / (fibonacci[stats[member * 10]] * stats[member * 10] * 3);
        stats[member * 10 + 7] += stats[member * 10 + 3] / stats[member * 10];
        stats[member * 10 + 8] += stats[member * 10 + 3] / stats[member * 10];
        stats[member * 10 + 9] += stats[member * 10];
    }

    /** Fills the random line offsets of the intro effect. */
    private static void randomizeIntro() {
        int index = 0;
        for (int band = 0; band < 8; band++) {
            for (int line = 0; line < 20; line++) {
                int distance = line - 10;
                if (distance < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                introOffsets[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                introOffsets[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /** Loads only the tiles the map uses. */
    private void prepareMap(int mapIndex) {
        MapData map = maps[mapIndex];
        // Every tile frame is released first, then only those this map needs are loaded.
        byte[] objectUse = new byte[MapData.tileSheet.frameCount()];
        for (byte i = 0; i < objectUse.length; i++) {
            MapData.tileSheet.release(i);
        }
        boolean[] usedTiles = new boolean[8];
        // The low three bits of each tile pick its ground frame; only frames 0-6 are loaded for
        // the ground.
        for (byte row = 0; row < map.height; row++) {
            for (byte column = 0; column < map.width; column++) {
                usedTiles[map.tiles[row][column] & 7] = true;
            }
        }
        for (byte i = 0; i < 7; i++) {
            if (usedTiles[i]) {
                MapData.tileSheet.load(i);
            }
        }
        // Object tiles name frames directly; values past the sheet are ignored.
        for (byte i = 0; i < map.objectCount; i++) {
            if (map.objectTiles[i] < objectUse.length) {
                objectUse[map.objectTiles[i]]++;
            }
        }
        for (byte i = 0; i < objectUse.length; i++) {
            if (objectUse[i] > 0) {
                MapData.tileSheet.load(i);
            }
        }
        // Chapter 0 has no battle background.
        if (chapter >= 1) {
            battleBackground = SpriteSheet.backgrounds.getImage(maps[mapIndex].backgroundId);
        }
    }

    /**
     * Returns null for an image that cannot be loaded.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Handles one key. Returns false when the game loop should idle. */
    private boolean handleKey(int key) {
        // With no key the loop only works after entering a map, so entry events fire without
        // input.
        if (key == -1000 && !mapEntered) {
            return false;
        }
        fullRedraw = true;
        int action = 0;
        // Soft keys keep their raw codes; the rest become game actions.
        if (key != -1000 && key != -6 && key != -7) {
            try {
                action = getGameAction(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            action = key;
        }
        // Walking on the map keeps repeating while the key is held.
        if (gameMode != 1 || menuState != 0 || action != LEFT && action != RIGHT && action != UP && action != DOWN) {
            // Outside walking the key counts as released, so pendingKey is cleared below and each
            // press is handled once. A held direction on the map keeps pendingKey, so walking
            // repeats.
            keyUp = true;
        }
        switch (gameMode) {
            case 1:
                // Map mode drops the title picture and resets the loading bar for the next
                // chapter.
                backgroundImage = null;
                loadingProgress = 0;
                loadingDone = 0;
                handleMapKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                switch (action) {
                    case -6:
                    case FIRE:
                        // Title entries: 0 new game, 1 continue, 2 sound option, 3 help, 4 about,
                        // 5 quit.
                        switch (titleIndex) {
                            case 0:
                                playMusic(1);
                                newGame();
                                break;
                            case 1:
                                loadGame();
                                // Chapters above 1 use the second game track.
                                if (chapter > 1) {
                                    useAltMusic = true;
                                }
                                if (!useAltMusic) {
                                    playMusic(1);
                                    break;
                                }
                                playMusic(2);
                                break;
                            case 2:
                                gameMode = 16;
                                break;
                            case 3:
                                gameMode = 13;
                                break;
                            case 4:
                                gameMode = 55;
                                break;
                            case 5:
                                quitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case UP:
                        titleIndex--;
                        // Continue is skipped without a save; the cursor wraps within 0-5.
                        if (titleIndex == 1 && !hasRecordStore("ShengYuRMS")) {
                            titleIndex--;
                        }
                        if (titleIndex == -1) {
                            titleIndex = 5;
                        }
                        break;
                    case DOWN:
                        titleIndex++;
                        if (titleIndex == 1 && !hasRecordStore("ShengYuRMS")) {
                            titleIndex++;
                        }
                        if (titleIndex == 6) {
                            titleIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Any key during the intro goes to the title; run queues one when the intro ends.
                returnToTitle();
                break;
            case 13:
            case 55:
                switch (action) {
                    case -7:
                        pageIndex = 0;
                        gameMode = 11;
                        break;
                    case UP:
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    case DOWN:
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (action == -7) {
                    returnToTitle();
                }
                break;
            case 16:
                switch (action) {
                    case -7:
                        gameMode = 11;
                        break;
                    case -6:
                    case FIRE:
                        soundOn = !soundOn;
                        saveSoundSetting();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Each handled key takes at least 200 ms.
        waitFrame(200);
        if (keyUp) {
            pendingKey = -1000;
        }
        // The system menu counts as idle, so run keeps repainting it to animate the torch.
        if (gameMode == 1 && menuState == 1) {
            return false;
        }
        return true;
    }

    /**
     * The thumb is height * visible / total tall and sits (height - thumb) * before / (before +
     * after) down. Example: height 100 with 2 rows before, 3 after and 5 visible gives a 50-pixel
     * thumb at 20. Callers draw it only when entries exceed the rows, so before + after is
     * positive.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int before, int after,
                                      int visible) {
        int thumbHeight = height * visible / (before + after + visible);
        g.setColor(10608633);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int thumbY = (height - thumbHeight) * before / (before + after);
        g.setColor(9519360);
        g.fillRect(x, y + thumbY, width, thumbHeight);
    }

    private void paintBattle(Graphics g) {
        int enemyX = 4;
        int enemyY = 108;
        // Attacking the ally shifts the enemy up and left toward it.
        if (attackDir == 1) {
            enemyX -= 41;
            enemyY -= 46;
        }
        int frame = enemyFrame;
        // During a turn the enemy frame follows its pose.
        if (battlePhase < 0) {
            frame += fighterStates[2];
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(battleBackground, 0 + shakeOffset, 32, 20);
        // The shift flips on each paint until the shake runs out, then resets.
        if (shakeFrames > 0) {
            shakeOffset = -shakeOffset;
            shakeFrames--;
        } else {
            shakeOffset = 0;
        }
        // An idle enemy is drawn behind the hero; an acting one is drawn in front of it with the
        // second enemy image.
        if (stats[22] > 0 && fighterStates[2] == 0) {
            enemySprites.drawFrame(battleImages[9], g, frame, enemyX + shakeOffset, enemyY, 20);
        }
        if (effectIndex > 0) {
            manSprites.drawFrame(battleImages[effectIndex - 2], g, effectIndex, 4 + shakeOffset, 108, 20);
        }
        manSprites.drawFrame(battleImages[fighterStates[0] + 10], g, fighterStates[0] + 9, 147 + shakeOffset, 106, 20);
        if (stats[22] > 0 && fighterStates[2] > 0) {
            enemySprites.drawFrame(battleImages[16], g, frame, enemyX + shakeOffset, enemyY, 20);
        }
        // Result screen: the outcome line, plus the report lines after a win.
        if (battlePhase == 4) {
            g.drawImage(panelBorder7, 120, 44, 17);
            g.setColor(7297864);
            g.drawString(battleResult == 0 ? "\u6218\u6597\u80dc\u5229"
                    : battleResult == 1 ? "\u6218\u6597\u5931\u8d25" : "\u8131\u79bb\u6218\u6597", 120, 50, 17);
            if (battleResult == 0) {
                for (byte i = 0; i < logCount; i++) {
                    g.drawString(logLines[i], 120, 50 + font.getHeight() + 4 + (font.getHeight() + 1) * i, 17);
                }
                return;
            }
            return;
        }
        if (battlePhase < 0) {
            // While a turn plays, the status shows the member being hit, or the actor when the
            // enemy is hit.
            if (defenderIndex < 2) {
                paintBattleHud(g, defenderIndex, -1);
            } else {
                paintBattleHud(g, actingMember, -1);
            }
            if (damageSlot >= 0) {
                int textX;
                int textY;
                // Slots 0-2 sit at the hero, 3-5 at the ally and 6-8 at the enemy. Damage of 0 in
                // a damage slot shows a fixed word instead of the number.
                if (damageSlot < 3) {
                    textX = 161;
                    textY = 101;
                } else if (damageSlot < 6) {
                    textX = 120;
                    textY = 55;
                } else {
                    textX = 18;
                    textY = 103;
                }
                // White copies at four offsets outline the colored number.
                g.setColor(255, 255, 255);
                String text;
                if (lastDamage == 0 && damageSlot % 3 == 0) {
                    text = "\u5931\u8bef";
                } else {
                    text = String.valueOf(lastDamage);
                }
                g.drawString(text, textX - 1, textY, 17);
                g.drawString(text, textX, textY - 1, 17);
                g.drawString(text, textX + 1, textY, 17);
                g.drawString(text, textX, textY + 1, 17);
                g.setColor(damageColors[damageSlot % 3]);
                g.drawString(text, textX, textY, 17);
            }
        } else {
            paintBattleHud(g, targetMember, commandIndex);
            if (battlePhase == 1 || battlePhase == 2) {
                byte count = 0;
                byte[] ids;
                byte entryCount;
                String[] names;
                byte[] values;
                if (battlePhase == 1) {
                    // The hero lists skills 1-6 and the ally 7-13, learned ones only.
                    if (actingMember == 0) {
                        for (byte skill = 1; skill <= 6; skill++) {
                            if (unlockedSkills[skill] == 1) {
                                count++;
                            }
                        }
                        ids = new byte[count];
                        entryCount = 0;
                        for (byte skill = 1; skill <= 6; skill++) {
                            if (unlockedSkills[skill] == 1) {
                                ids[entryCount] = skill;
                                entryCount++;
                            }
                        }
                    } else {
                        for (byte skill = 7; skill <= 13; skill++) {
                            if (unlockedSkills[skill] == 1) {
                                count++;
                            }
                        }
                        ids = new byte[count];
                        entryCount = 0;
                        for (byte skill = 7; skill <= 13; skill++) {
                            if (unlockedSkills[skill] == 1) {
                                ids[entryCount] = skill;
                                entryCount++;
                            }
                        }
                    }
                    names = new String[entryCount];
                    values = new byte[entryCount];
                    for (byte i = 0; i < entryCount; i++) {
                        names[i] = skillNames[ids[i]];
                        values[i] = skillCosts[ids[i]];
                    }
                } else {
                    ids = collectItems(20, 29, false);
                    entryCount = (byte) ids.length;
                    names = new String[entryCount];
                    values = new byte[entryCount];
                    for (byte i = 0; i < entryCount; i++) {
                        names[i] = itemNames[ids[i]];
                        values[i] = itemCounts[ids[i]];
                    }
                }
                g.drawImage(panelBorder1, 240 - panelWidth >> 1, 320 - panelHeight >> 1, 20);
                if (battlePhase == 1) {
                    drawOutlinedText("\u6b66\u5668", -1, (320 - panelHeight >> 1) + 4, 13222820, 7297864, 20, g);
                } else {
                    drawOutlinedText("\u7269\u54c1", -1, (320 - panelHeight >> 1) + 4, 13222820, 7297864, 20, g);
                }
                if (entryCount != 0) {
                    if (battleCursor < 0) {
                        battleCursor = 0;
                    }
                    if (battleCursor >= entryCount) {
                        battleCursor = (byte) (entryCount - 1);
                    }
                    // Picks the action FIRE will use; items are stored negative.
                    selectedAction = ids[battleCursor];
                    if (battlePhase == 2) {
                        selectedAction = (byte) -selectedAction;
                    }
                    // Rows that fit in 116 pixels. The window starts one row above the cursor and
                    // is clamped to the list. Example: a 14-pixel font gives 7 rows, and with 10
                    // entries and the cursor on 9 the window starts at 3.
                    int rows = 116 / (font.getHeight() + 2);
                    byte first = (byte) (battleCursor - 1);
                    if (first > entryCount - rows) {
                        first = (byte) (entryCount - rows);
                    }
                    if (first < 0) {
                        first = 0;
                    }
                    drawHighlight(g, (240 - panelWidth >> 1) + 7,
                            (battleCursor - first) * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 26,
                            (240 - panelWidth >> 1) + panelWidth - 10,
                            (battleCursor - first) * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 26 + font.getHeight());
                    for (byte row = 0; row < rows && first + row < entryCount; row++) {
                        g.setColor(first + row == battleCursor ? 0 : 7297864);
                        // Skills the actor cannot afford are greyed.
                        if (battlePhase == 1 && skillCosts[ids[first + row]] > stats[4 + actingMember * 10]) {
                            g.setColor(7368816);
                        }
                        g.drawString(names[first + row], (240 - panelWidth >> 1) + 9,
                                row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 27, 20);
                        g.drawString(String.valueOf(values[first + row]), (240 - panelWidth >> 1) + panelWidth - 20,
                                row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 27, 24);
                        // Three vertical lines of 5, 3 and 1 pixels draw a small arrow beside the
                        // chosen item.
                        if (battlePhase == 2 && first + row == battleCursor) {
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 24,
                                    (240 - panelWidth >> 1) + panelWidth - 50,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 28);
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 25,
                                    (240 - panelWidth >> 1) + panelWidth - 49,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 27);
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 26,
                                    (240 - panelWidth >> 1) + panelWidth - 48,
                                    row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 26);
                        }
                    }
                    if (entryCount > rows) {
                        drawScrollBar(g, (240 - panelWidth >> 1) + panelWidth - 10, (320 - panelHeight >> 1) + 30, 3,
                                (font.getHeight() + 2) * rows, first, entryCount - first - rows, rows);
                    }
                } else {
                    g.setColor(4274466);
                    g.drawString("\u65e0", (240 - panelWidth >> 1) + (panelWidth >> 1),
                            (320 - panelHeight >> 1) + (panelHeight >> 1), 17);
                }
            }
        }
        if (showNoMana) {
            drawMessage(g, "\u6cd5\u529b\u4e0d\u8db3");
        }
        System.gc();
    }

    private void paintBattleHud(Graphics g, int member, int command) {
        g.drawImage(battleImages[0], 0, 251, 20);
        g.drawImage(battleImages[1], 141, 207, 20);
        // The portrait follows the enemy only while it is alive and idle, so it holds still during
        // its attack frames.
        if (stats[22] > 0 && fighterStates[2] == 0) {
            shownEnemy = enemyFrame;
        }
        g.setColor(16777215);
        g.drawRect(33, 33, 51, 4);
        if (stats[22] > 0) {
            g.setColor(65280);
            // The enemy hp bar is 50 pixels long: 30 of 60 hp fills 25.
            g.drawLine(34, 35, 34 + stats[22] * 50 / stats[21], 35);
        }
        g.setClip(5, 18, 23, 23);
        // The portrait is the enemy image clipped to 23 by 23 and shifted by the chapter's offsets
        // for that enemy frame.
        g.drawImage(battleImages[9], 5 + portraitOffsets[chapter][(shownEnemy - 1) * 2],
                18 + portraitOffsets[chapter][(shownEnemy - 1) * 2 + 1], 20);
        g.setClip(0, 16, 54, 27);
        g.drawImage(panelBorder2, 0, 16, 20);
        g.setClip(0, 0, 240, 320);
        g.drawImage(battleImages[3], 94, 23, 20);
        drawFraction(stats[22], stats[21], 106, 23, g);
        g.setColor(16777215);
        g.drawLine(34, 25, 84, 25);
        g.drawLine(89, 33, 139, 33);
        g.drawLine(84, 25, 89, 33);
        g.drawImage(battleImages[4], 0, 230, 20);
        g.drawImage(battleImages[3], 0, 210, 20);
        // The member's hp and mp bars are 98 pixels long, scaled to the maxima.
        drawFraction(stats[member * 10 + 2], stats[member * 10 + 1], 8, 210, g);
        if (stats[member * 10 + 2] > 0) {
            g.setColor(16711680);
            g.drawLine(0, 222, stats[member * 10 + 2] * 98 / stats[member * 10 + 1], 222);
        }
        if (stats[member * 10 + 4] > 0) {
            g.setColor(255);
            g.drawLine(0, 242, stats[member * 10 + 4] * 98 / stats[member * 10 + 3], 242);
        }
        g.setColor(16777215);
        g.drawRect(-1, 220, 100, 4);
        g.drawRect(-1, 240, 100, 4);
        drawFraction(stats[member * 10 + 4], stats[member * 10 + 3], 8, 230, g);
        for (int i = 0; i <= 3; i++) {
            g.drawImage(battleImages[5 + i], iconX[i] & 0xff, iconY[i], 20);
        }
        // The command pointer shows on every other status paint, so it blinks.
        if (command >= 0 && blink) {
            g.drawImage(battleImages[2], (pointerX[command] & 0xff) - 5, pointerY[command], 20);
        }
        blink = !blink;
    }

    /**
     * Rounded panel with four nested outlines; clear paints the rectangle black first. The two
     * short lines start and end a quarter of the width in from each side.
     */
    private static void drawPanel(Graphics g, int left, int top, int right, int bottom, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(left, top, right - left + 1, bottom - top);
        }
        g.setColor(16314600);
        g.fillRoundRect(left, top, right - left, bottom - top, 3, 3);
        g.setColor(550960);
        g.drawRoundRect(left, top, right - left, bottom - top, 3, 3);
        g.setColor(15903242);
        g.drawRoundRect(left + 1, top + 1, right - left - 2, bottom - top - 2, 3, 3);
        g.setColor(11498064);
        g.drawRoundRect(left + 2, top + 2, right - left - 4, bottom - top - 4, 3, 3);
        g.setColor(1318981);
        g.drawRoundRect(left + 3, top + 3, right - left - 6, bottom - top - 6, 3, 3);
        g.setColor(16569940);
        g.drawLine(left + (right - left >> 2), top + 1, right - (right - left >> 2), top + 1);
        g.drawLine(left + (right - left >> 2), bottom - 1, right - (right - left >> 2), bottom - 1);
    }

    /**
     * frame is introStep - 20; each case overlays that step's sprites on the background run has
     * loaded, and steps without a case show only the background.
     */
    private void paintIntroFrame(Graphics g, int frame) {
        switch (frame) {
            case 1:
            case 9:
                return;
            case 2:
            case 6:
                g.drawImage(xueImage1, 19, 104, 20);
                return;
            case 3:
                g.drawImage(xueImage2, 19, 104, 20);
                return;
            case 4:
                g.drawImage(xueImage3, 19, 104, 20);
                return;
            case 5:
                return;
            case 7:
                g.drawImage(xueImage2, 19, 104, 20);
                return;
            case 8:
                g.drawImage(xueImage3, 19, 104, 20);
                return;
            case 10:
                g.drawImage(xueImage1, 19, 104, 20);
                g.drawImage(jiaoImage1, 120, 13, 20);
                return;
            case 11:
                g.drawImage(xueImage2, 19, 104, 20);
                g.drawImage(jiaoImage2, 119, 0, 20);
                return;
            case 13:
                g.drawImage(renwuImage, 47, 91, 20);
                return;
            case 14:
                g.drawImage(renwuImage, 47, 95, 20);
                return;
            case 15:
                g.drawImage(renwuImage, 47, 88, 20);
                return;
            case 16:
                g.drawImage(renwuImage, 47, 92, 20);
                return;
            case 17:
                g.drawImage(renwuImage, 47, 85, 20);
                return;
            case 18:
                g.drawImage(renwuImage, 47, 89, 20);
                return;
            case 19:
                g.drawImage(renwuImage, 47, 81, 20);
                return;
            case 20:
                g.drawImage(renwuImage, 47, 83, 20);
                return;
            case 21:
                g.drawImage(zombieImage2, 34, 61, 20);
                return;
            case 22:
                g.drawImage(zombieImage2, 27, 55, 20);
                return;
            case 23:
                g.drawImage(zombieImage2, 15, 64, 20);
                return;
            case 24:
                g.drawImage(zombieImage2, -2, 51, 20);
                return;
            case 25:
                g.drawImage(zombieImage1, 2, 39, 20);
                g.drawImage(wuqiImage, 0, 168, 20);
                return;
            case 26:
                g.drawImage(zombieImage1, -2, 33, 20);
                g.drawImage(wuqiImage, 0, 168, 20);
                return;
            case 27:
                g.drawImage(zombieImage1, -7, 39, 20);
                g.drawImage(wuqiImage, 0, 168, 20);
                return;
            case 28:
                g.drawImage(zombieImage1, -5, 39, 20);
                g.drawImage(wuqiImage, 0, 168, 20);
                return;
            case 29:
                g.drawImage(zombieImage1, -10, 33, 20);
                g.drawImage(wuqiImage, 0, 168, 20);
                return;
            case 30:
                g.drawImage(zombieImage1, -12, 39, 20);
                g.drawImage(wuqiImage, 0, 168, 20);
                return;
            case 31:
                g.drawImage(renwuImage, 47, 84, 20);
                break;
            default:
                break;
        }
    }

    private void paintError(Graphics g) {
        drawPanel(g, 0, 0, 238, 318, true);
        g.setColor(4274466);
        g.drawString("\u51fa\u9519\u4e86", 120, 9, 17);
        for (int i = 0; i < errorLines.length; i++) {
            g.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
        }
        g.setColor(7297864);
        g.drawString("\u8fd4\u56de", 237, 317, 40);
    }

    /**
     * Translations add up: the offset paintMemberHeader set still applies, and this shift adds to
     * it.
     */
    private void paintEquipment(Graphics g, int member) {
        paintMemberHeader(g, member);
        drawOutlinedText("\u88c5\u5907", 70, 5, 13222820, 7297864, 20, g);
        g.translate((240 - panelWidth >> 1) - 28, (320 - panelHeight >> 1) - 52);
        manSprites.drawSprite(g, 20, -2, 42);
        manSprites.drawSprite(g, 21, -2, 67);
        manSprites.drawSprite(g, 22, -2, 92);
        g.setColor(7297864);
        g.drawString("\u6b66\u5668\uff1a", 23, 44, 20);
        g.drawString("\u670d\u88c5\uff1a", 23, 69, 20);
        g.drawString("\u9970\u54c1\uff1a", 23, 94, 20);
        g.setColor(7297864);
        int labelWidth = font.stringWidth("\u6b66\u5668\uff1a") + 3;
        g.drawString(itemNames[equipSlots[0 + member * 3]], 23 + labelWidth, 44, 20);
        g.drawString(itemNames[equipSlots[1 + member * 3]], 23 + labelWidth, 69, 20);
        g.drawString(itemNames[equipSlots[2 + member * 3]], 23 + labelWidth, 94, 20);
        g.translate(0, 0);
    }

    /** Draws the inventory (negative category) or a shop list. */
    private void paintItemList(Graphics g, int category) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        if (category < 0) {
            TabMenu.paint(g, false);
        } else {
            // Buy lists 0-3 show every id in range, owned or not; the sell list shows owned ones.
            // The shop stops one id before categoryEnd.
            listItems = collectItems(categoryStart[category], categoryEnd[category] - 1, category < 4);
            drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
            g.setColor(16494867);
            g.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            g.setColor(4274466);
            g.drawString(shopTitles[category], 1, 6, 20);
        }
        // The list can end above the cursor, after the last copy of the bottom item is sold or a
        // shorter tab is chosen, so the cursor is clamped to it as in the battle lists.
        if (listIndex >= listItems.length) {
            listIndex = listItems.length == 0 ? 0 : (byte) (listItems.length - 1);
        }
        int first = listIndex - 1;
        int listHeight = panelHeight - 38;
        // Rows are 82 / fontHeight, one fewer when listHeight divides evenly. Example: fontHeight
        // 16 gives 5 rows, and 112 % 16 = 0 drops it to 4. Rows sit 20 pixels apart, and the
        // window starts one above the cursor.
        int rows = 82 / fontHeight;
        if (listHeight % fontHeight == 0) {
            rows--;
        }
        if (listItems.length != 0) {
            if (first + rows > listItems.length) {
                first = listItems.length - rows;
            }
            if (first < 0) {
                first = 0;
            }
            for (int row = 0; row < rows; row++) {
                int textY = 46 + row * 20;
                if (first + row >= listItems.length) {
                    break;
                }
                if (first + row == listIndex) {
                    drawHighlight(g, 12, 44 + row * 20, panelWidth - 16, 44 + row * 20 + fontHeight + 3);
                }
                g.setColor(first + row == listIndex ? 0 : 4274466);
                // The arrow marks the chosen shop row.
                if (first + row == listIndex && category >= 0) {
                    g.drawLine(panelWidth - 19, textY + 4, panelWidth - 19, textY + 8);
                    g.drawLine(panelWidth - 18, textY + 5, panelWidth - 18, textY + 7);
                    g.drawLine(panelWidth - 17, textY + 6, panelWidth - 17, textY + 6);
                }
                if (category < 0) {
                    g.drawString(itemNames[listItems[first + row]], 14, textY, 20);
                    g.drawString(Integer.toString(itemCounts[listItems[first + row]]), panelWidth - 32, textY, 20);
                } else {
                    g.drawString(itemNames[listItems[first + row]] + " (" + itemCounts[listItems[first + row]] + ")", 14,
                            textY, 20);
                    // The sell list shows half the price.
                    g.drawString(Integer.toString(category == 4 ? itemPrices[listItems[first + row]] >> 1
                            : itemPrices[listItems[first + row]]), panelWidth - 32, textY, 24);
                }
            }
        } else {
            g.setColor(4274466);
            g.drawString("\u7a7a", panelWidth >> 1, 50, 17);
        }
        if (listItems.length > rows) {
            drawScrollBar(g, panelWidth - 14, 45, 3, listHeight - 30, first, listItems.length - first - rows, rows);
        }
    }

    private static void paintItemInfo(Graphics g, boolean equipping, byte itemId, int category) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        // -1 derives the category from the id ranges.
        if (category == -1) {
            if (itemId < 9) {
                category = 0;
            } else if (itemId < 15) {
                category = 1;
            } else if (itemId < 20) {
                category = 2;
            } else {
                category = 3;
            }
        }
        g.drawImage(panelBorder1, 0, 0, 20);
        drawOutlinedText("\u8bf4\u660e", 70, 5, 13222820, 7297864, 20, g);
        int lineHeight = fontHeight + 1;
        int charWidth = font.charWidth('\u52c7');
        int boxWidth = charWidth * 3 + 10;
        // The member choice box appears only when equipping or using with two members; its label
        // depends on whether the category is the consumables one.
        if (equipping && partySize != 1) {
            g.setColor(16494867);
            g.drawRect(74, 6, boxWidth, fontHeight * 3 + 7);
            g.drawRect(74, 6, boxWidth, fontHeight + 3);
            g.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907", 74 + (boxWidth >> 1), 8, 17);
            int rowY = 6 + fontHeight + 3 + subIndex * (fontHeight + 2);
            drawHighlight(g, 76, rowY + 2, 74 + boxWidth - 2, rowY + fontHeight + 2);
            g.setColor(subIndex == 0 ? 7297864 : 4274466);
            g.drawString("\u7ea6\u7ff0", 74 + (boxWidth >> 1), 6 + fontHeight + 5, 17);
            g.setColor(subIndex == 1 ? 7297864 : 4274466);
            g.drawString("\u5fae\u91d1", 74 + (boxWidth >> 1), 6 + (fontHeight << 1) + 6, 17);
        }
        g.setColor(7297864);
        // The category icon is drawn only when glyphs are narrower than 14 pixels, leaving room
        // for it.
        if (charWidth < 14) {
            manSprites.drawSprite(g, category + 20, 7, 32);
            g.drawString(itemNames[itemId], 26, 32, 20);
        } else {
            g.drawString(itemNames[itemId], 7, 32, 20);
        }
        g.setColor(4274466);
        g.drawString((equipping ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:") + String.valueOf(itemCounts[itemId]),
                7, 32 + lineHeight, 20);
        // The description wraps at panelWidth - 8 = 162 pixels and breaks at newlines.
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 8, font, '\n');
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 7, i * fontHeight + 70, 20);
        }
    }

    /** Draws up to three digits from the number strip. Returns how many were drawn. */
    private int drawDigits(Graphics g, int hundreds, int tens, int ones, int position, int x, int y) {
        // Each glyph is 4 pixels wide on a 5-pixel pitch: a 4 by 6 clip at x + 5 * position shows
        // the strip shifted left by 4 * digit. Leading zeros are skipped, so 57 draws two digits
        // and 0 draws one.
        if (hundreds > 0) {
            g.setClip(x + 5 * position, y, 4, 6);
            g.drawImage(numberImage, x + 5 * position - 4 * hundreds, y, 20);
            g.setClip(x + 5 * (position + 1), y, 4, 6);
            g.drawImage(numberImage, x + 5 * (position + 1) - 4 * tens, y, 20);
            g.setClip(x + 5 * (position + 2), y, 4, 6);
            g.drawImage(numberImage, x + 5 * (position + 2) - 4 * ones, y, 20);
            return 3;
        }
        if (tens > 0) {
            g.setClip(x + 5 * position, y, 4, 6);
            g.drawImage(numberImage, x + 5 * position - 4 * tens, y, 20);
            g.setClip(x + 5 * (position + 1), y, 4, 6);
            g.drawImage(numberImage, x + 5 * (position + 1) - 4 * ones, y, 20);
            return 2;
        }
        g.setClip(x + 5 * position, y, 4, 6);
        g.drawImage(numberImage, x + 5 * position - 4 * ones, y, 20);
        return 1;
    }

    private void paintLoading(Graphics g) {
        if (backgroundImage == null) {
            backgroundImage = loadImage("/m.png");
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setColor(16711680);
        g.drawString("\u7b2c" + (chapter + 1) + "\u7ae0", 120, 160, 17);
        g.drawString("\u8bfb\u53d6\u4e2d", 120, 180, 17);
        g.drawImage(loadingImage1, 42, 280, 20);
        // The clip widens with loadingProgress to reveal the filled bar.
        g.setClip(56, 283, loadingProgress, 188);
        g.drawImage(loadingImage2, 56, 283, 20);
        g.setClip(0, 0, 240, 320);
        // Progress steps by 5 from 0, so it reaches 130 on the 27th paint. The map mode starts on
        // the first paint where progress has reached 130 and loading has finished.
        if (loadingDone == 1 && loadingProgress >= 130) {
            gameMode = 1;
        }
        loadingProgress += 5;
    }

    private void paintSkills(Graphics g) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        g.drawImage(panelBorder1, 0, 0, 20);
        drawOutlinedText("\u6cd5\u672f", 70, 5, 13222820, 7297864, 20, g);
        manSprites.drawSpriteAt(g, menuIndex == 0 ? 8 : 18, 5, 8, 20, false);
        g.setColor(7297864);
        g.drawString("\u7075:" + stats[menuIndex * 10 + 4] + '/' + stats[menuIndex * 10 + 3], 62, 36, 20);
        // Three rows of (150 - 70) / 3 = 26 pixels; the window starts one above the cursor and
        // stays within the list.
        int length = skillList.length;
        int first = listIndex - 1;
        int listHeight = panelHeight - 70;
        int rowHeight = listHeight / 3;
        if (first > length - 3) {
            first = length - 3;
        }
        if (first < 0) {
            first = 0;
        }
        int highlightY = (listIndex - first) * rowHeight + 67;
        drawHighlight(g, 10, highlightY, panelWidth - 14, highlightY + rowHeight - 1);
        for (byte row = 0; row < 3 && first + row < length; row++) {
            // Unaffordable skills are greyed, judged against the shown member's mp.
            if (skillCosts[skillList[first + row]] > stats[4 + menuIndex * 10]) {
                g.setColor(7237230);
            } else if (first + row == listIndex) {
                g.setColor(0);
            } else {
                g.setColor(7297864);
            }
            g.drawString(skillNames[skillList[first + row]], 14, row * rowHeight + 70, 20);
            g.drawString(Integer.toString(skillCosts[skillList[first + row]]), panelWidth - 20, row * rowHeight + 70, 24);
        }
        if (length > 3) {
            drawScrollBar(g, panelWidth - 10, 64, 3, listHeight - 6, first, length - first - 3, 3);
        }
    }

    /** Draws the target choice of a healing skill with the resulting hp. */
    private static void paintHealTarget(Graphics g) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
        g.setColor(4274466);
        g.drawString("\u6cd5\u672f", 15, 40, 20);
        g.setColor(7297864);
        g.drawString(skillNames[selectedId], 60, 40, 20);
        int healTwentieths = 0;
        if (selectedId == 10) {
            healTwentieths = 4;
        }
        if (selectedId == 11) {
            healTwentieths = 16;
        }
        if (selectedId == 12) {
            healTwentieths = 7;
        }
        if (selectedId == 13) {
            healTwentieths = 12;
        }
        short heroHp = (short) (stats[2] + stats[1] * healTwentieths / 20);
        short allyHp = (short) (stats[12] + stats[11] * healTwentieths / 20);
        if (heroHp > stats[1]) {
            heroHp = stats[1];
        }
        if (allyHp > stats[11]) {
            allyHp = stats[11];
        }
        int rowHeight = fontHeight + 4;
        // Single-target heals highlight the chosen member; group heals highlight both.
        if (selectedId <= 11) {
            int rowY = 57 + healTarget * rowHeight;
            drawHighlight(g, -2, rowY, panelWidth + 2, rowY + fontHeight + 5);
            g.setColor(healTarget == 0 ? 7297864 : 4274466);
            g.drawString("\u7ea6\u7ff0 \u547d: " + stats[2] + "->" + heroHp, 2, 60, 20);
            g.setColor(healTarget == 1 ? 7297864 : 4274466);
            g.drawString("\u5fae\u91d1 \u547d: " + stats[12] + "->" + allyHp, 2, 60 + rowHeight, 20);
            return;
        }
        drawHighlight(g, -2, 57, panelWidth + 2, 72 + rowHeight);
        g.setColor(7297864);
        g.drawString("\u7ea6\u7ff0 \u547d:" + stats[2] + "->" + heroHp, 2, 60, 20);
        g.drawString("\u5fae\u91d1 \u547d:" + stats[12] + "->" + allyHp, 2, 60 + rowHeight, 20);
    }

    private void paintMap(Graphics g) {
        // mapHidden lets the item info show over a battle without the map behind it.
        if (!mapHidden) {
            maps[currentMap].draw(g, facing, playerX, playerY);
        }
        switch (menuState) {
            case 0:
                if (autoSaving == 1) {
                    drawMessage(g, "\u81ea\u52a8\u5b58\u76d8\u4e2d...");
                }
                break;
            case 1:
                if (menuIndex == -1) {
                    drawMessage(g, "\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019");
                    break;
                }
                if (menuIndex == -2) {
                    drawMessage(g, "\u5b58\u76d8\u5b8c\u6bd5");
                    break;
                }
                if (menuIndex == -3) {
                    drawMessage(g, "\u5b58\u76d8\u5931\u8d25");
                    break;
                }
                g.drawImage(panelBorder5, 120, 160, 3);
                for (int i = 0; i < 4; i++) {
                    // The menu image is a strip of 13-pixel rows, 63 pixels wide, with selected
                    // versions in its right half; row 4 replaces row 2 while music is off.
                    int labelRow = i == 2 && !soundOn ? 4 : i;
                    g.setClip(102, 124 + i * 21, 63, 13);
                    g.drawImage(pauseMenuImage, 102 - (i == menuIndex ? 63 : 0), 124 + i * 21 - labelRow * 13, 20);
                }
                g.setClip(72, 110 + menuIndex * 21, 28, 40);
                // The torch sits beside the chosen entry and alternates frames.
                g.drawImage(torchImage, 72 - (torchFrame ? 0 : 28), 110 + menuIndex * 21, 20);
                torchFrame = !torchFrame;
                g.setClip(0, 0, 240, 320);
                break;
            case 2:
                g.drawImage(panelBorder3, 120, 160, 3);
                drawMenu(g,
                        new String[]{"\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u6cd5\u672f", "\u4efb\u52a1"},
                        menuIndex, 120, 160);
                break;
            case 3:
                paintStatus(g, menuIndex);
                break;
            case 4:
                paintItemList(g, -1);
                break;
            case 5:
                paintItemInfo(g, true, selectedId, TabMenu.selectedTab);
                break;
            case 6:
                paintSkills(g);
                break;
            case 7:
                paintHealTarget(g);
                break;
            case 8:
                drawMessage(g, currentQuest);
                break;
            case 9:
                maps[currentMap].draw(g, facing, playerX, playerY);
                paintItemList(g, menuIndex);
                break;
            case 10:
                paintItemInfo(g, false, useItemId, useMode == 1 ? -1 : 3);
                break;
            case 11:
                paintEquipment(g, menuIndex);
                break;
            default:
                break;
        }
        g.translate(0, 0);
    }

    /**
     * Labels are centered vertically on y; the selected one is drawn one pixel up and left in
     * another color.
     */
    private static void drawMenu(Graphics g, String[] labels, int selected, int x, int y) {
        int rowHeight = fontHeight + 4;
        for (byte i = 0; i < labels.length; i++) {
            int rowY = y - (rowHeight * labels.length >> 1) - 10 + i * rowHeight + 13;
            if (i == selected) {
                g.setColor(0);
                g.drawString(labels[i], x - 1, rowY - 1, 17);
            } else {
                g.setColor(7297864);
                g.drawString(labels[i], x, rowY, 17);
            }
        }
    }

    private void paintSoundOption(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("\u97f3\u4e50:    " + (soundOn ? "\u5f00" : "\u5173"), 120, 150, 17);
        drawSoftKeys("\u66f4\u6539", "\u8fd4\u56de", g);
    }

    /** Blacks out horizontal stripes that widen with the fade progress. */
    private static void paintFade(Graphics g) {
        g.setColor(0);
        for (byte stripe = 0; stripe < 41; stripe++) {
            for (byte line = 0; line <= (fadeSteps << 1) - 1; line++) {
                int lineY = (stripe << 3) + line;
                g.drawLine(0, lineY, 240, lineY);
            }
        }
    }

    private void paintStatus(Graphics g, int member) {
        paintMemberHeader(g, member);
        drawOutlinedText("\u5c5e\u6027", 70, 5, 13222820, 7297864, 20, g);
        g.setColor(7297864);
        g.setFont(font);
        StringBuffer buffer = new StringBuffer();
        // Experience is shown against the next level's threshold; attack, defence and agility
        // include equipment.
        g.drawString(buffer.append("\u7ecf\u9a8c:").append(stats[30 + member]).append('/')
                .append(levelExpTable[stats[10 * member] + 1]).toString(), 4, 76, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u751f\u547d:").append(stats[member * 10 + 2]).append('/')
                .append(stats[member * 10 + 1]).toString(), 4, 95, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u7075\u529b:").append(stats[member * 10 + 4]).append('/')
                .append(stats[member * 10 + 3]).toString(), 4, 114, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u653b:").append(getTotalStat(member * 10 + 5)).toString(), 120, 76, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u9632:").append(getTotalStat(member * 10 + 6)).toString(), 120, 95, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("\u654f:").append(getTotalStat(member * 10 + 9)).toString(), 120, 114, 20);
    }

    private static void paintMemberHeader(Graphics g, int member) {
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        g.drawImage(panelBorder1, 0, 0, 20);
        manSprites.drawSpriteAt(g, member == 0 ? 8 : 18, 7, 14, 20, false);
        g.setColor(member == 0 ? 7297864 : 4274466);
        g.drawString(stats[member * 10] + "\u7ea7", panelWidth - 30, 30, 24);
        g.translate(0, 0);
    }

    /**
     * Fills the box inset by 2 pixels on each side.
     */
    private static void drawHighlight(Graphics g, int left, int top, int right, int bottom) {
        g.setColor(16777215);
        g.fillRect(left + 2, top + 2, right - left - 3, bottom - top - 3);
    }

    static void drawMessage(Graphics g, String message) {
        g.drawImage(panelBorder6, 120, 320 - fontHeight - 16 >> 1, 17);
        g.setColor(4274466);
        g.drawString(message, 120, 320 - fontHeight >> 1, 17);
    }

    /**
     * Keys count as released, so a key held while hidden does not repeat after showNotify.
     */
    protected final void hideNotify() {
        stopMusic();
        paused = true;
        keyUp = true;
    }

    /**
     * Index map: 0-4 are status parts and the pointer, 5-8 the command icons, 9 the enemy frame
     * and 16 the next one, 10-12 the hero poses for fighterStates 0-2, and 13-15 the spell effects
     * for effectIndex 15-17.
     */
    private void loadBattleImages() {
        battleImages[0] = manSprites.getImage(29);
        try {
            battleImages[1] = Image.createImage("/tou.png");
        } catch (IOException e) {
        }
        battleImages[2] = manSprites.getImage(30);
        battleImages[3] = manSprites.getImage(31);
        battleImages[4] = manSprites.getImage(32);
        battleImages[5] = manSprites.getImage(25);
        battleImages[6] = manSprites.getImage(26);
        battleImages[7] = manSprites.getImage(27);
        battleImages[8] = manSprites.getImage(28);
        battleImages[9] = enemySprites.getImage(enemyFrame);
        battleImages[10] = manSprites.getImage(9);
        battleImages[11] = manSprites.getImage(10);
        battleImages[12] = manSprites.getImage(11);
        battleImages[13] = manSprites.getImage(15);
        battleImages[14] = manSprites.getImage(16);
        battleImages[15] = manSprites.getImage(17);
        battleImages[16] = enemySprites.getImage(enemyFrame + 1);
    }

    /** Splits the sound resource into its tracks and creates a player for each. */
    private static void loadMusic(String path) {
        try {
            InputStream in = "a".getClass().getResourceAsStream(path);
            // Tracks are read in order, each soundTable[2i] bytes long, so the table must match
            // the resource layout.
            for (int i = 0; i < players.length; i++) {
                int length = soundTable[i << 1];
                soundData[i] = new byte[length];
                in.read(soundData[i], 0, length);
                if (soundData[i] != null) {
                    soundStreams[i] = new ByteArrayInputStream(soundData[i]);
                    soundTypes[i] = (byte) soundTable[i * 2 + 1];
                    // A reload on resume replaces the players; the old ones give back their
                    // audio resources.
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = Manager.createPlayer(soundStreams[i], mimeTypes[soundTypes[i]]);
                    // Tracks 1 and 2 loop without end; track 0 plays once.
                    if (i > 0) {
                        players[i].setLoopCount(-1);
                    }
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isPlaying(int track) {
        if (players[track] != null && players[track].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Input is only recorded here; the game thread reads pendingKey.
     */
    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        keyUp = false;
    }

    protected final void keyReleased(int keyCode) {
        keyUp = true;
    }

    protected final void keyRepeated(int keyCode) {
        pendingKey = keyCode;
        keyUp = false;
    }

    /**
     * Each band uses 40 offsets, left and right ends for 20 lines. spread * 10 pixels widens both
     * ends, and a line is skipped when its ends cross.
     */
    private static void drawIntroLines(int bands, int spread, Graphics g) {
        int index = 0;
        for (int band = 0; band < bands; band++) {
            g.setColor(introColors[band]);
            for (int line = 0; line < 20; line++) {
                int left = introOffsets[index++] - spread * 10;
                int right = 240 - introOffsets[index++] + spread * 10;
                if (left < right) {
                    g.drawLine(left, 152 + line, right, 152 + line);
                }
            }
        }
    }

    private void paintIntro(Graphics g) {
        if (introFrame == 10 || introRepaints == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            introRepaints++;
        }
        if (introFrame == 10) {
            randomizeIntro();
        }
        if (introFrame >= 11 && introFrame <= 19) {
            g.setColor(16777215);
            g.fillRect(0, 140, 240, 40);
        }
        // Frames 11-14 draw 2, 4, 6 and 8 bands with spread 2 * (9 - bands), 14 down to 2; frames
        // 15-18 draw the same bands with spread equal to the band count.
        if (introFrame >= 11 && introFrame <= 14) {
            int bands = (introFrame - 10) * 2;
            drawIntroLines(bands, 2 * (9 - bands), g);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int bands = (introFrame - 14) * 2;
            drawIntroLines(bands, bands, g);
        }
        if (introFrame >= 19 && backgroundImage != null) {
            g.drawImage(backgroundImage, 120, 142, 17);
        }
        // After 24 the cycle restarts at 10, which draws new offsets.
        if (introFrame >= 24) {
            introFrame = 10;
        }
        introFrame++;
    }

    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (gameMode) {
            case 1:
                paintMap(g);
                break;
            case 2:
                if (fullRedraw) {
                    paintBattle(g);
                } else {
                    paintBattleHud(g, actingMember, commandIndex);
                }
                if (showDefeat) {
                    drawMessage(g, "\u4f60\u88ab\u6253\u8d25\u4e86\uff01");
                }
                break;
            case 11:
                g.drawImage(backgroundImage, 0, 0, 20);
                g.drawImage(menuPointerImage, 12, 161 + 15 * titleIndex, 20);
                g.drawImage(menuWorldImage, 45, 157, 20);
                break;
            case 12:
                // Intro: up to step 6 the logo shows on even steps, 7-20 run the streaks, later
                // steps draw the frame overlays inside a 176 by 206 window at (32, 58), and step
                // 32 is plain black.
                if (introStep <= 6) {
                    g.setColor(16186102);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(backgroundImage, 120, 160, 3);
                    if (introStep % 2 == 0) {
                        g.drawImage(publisherLogo, 110, 185, 20);
                    }
                    break;
                }
                if (introStep > 6 && introStep < 21) {
                    paintIntro(g);
                    break;
                }
                if (introStep != 32) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(backgroundImage, 120, 160, 3);
                    g.translate(32, 58);
                    g.setClip(0, 0, 176, 206);
                    paintIntroFrame(g, introStep - 20);
                    g.translate(-32, -58);
                    g.setClip(0, 0, 240, 320);
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 13:
                paintPages(helpLines, 120, 2, 14, g);
                break;
            case 14:
                paintLoading(g);
                break;
            case 15:
                paintError(g);
                break;
            case 16:
                paintSoundOption(g);
                break;
            case 55:
                paintPages(aboutLines, 120, 2, 14, g);
                break;
            default:
                break;
        }
        // The fade is drawn over every mode.
        if (fadeSteps > 0) {
            paintFade(g);
        }
    }

    /** Splits text into lines at the separator or where it gets wider than maxWidth. */
    private static String[] wrapText(String text, int maxWidth, Font textFont, char separator) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // A leading separator gives an empty line. Otherwise the line grows until the next
        // character is a separator or the width of count + 1 characters would pass maxWidth.
        // Example: 12-pixel glyphs with maxWidth 30 break after 2 characters, since 3 take 36. A
        // remainder without a break becomes the last line.
        while (start < length) {
            if (text.charAt(start) == separator) {
                lines.addElement("");
                start++;
                continue;
            }
            int split = 0;
            for (int count = 1; start + count < length; count++) {
                if (text.charAt(start + count) == separator) {
                    lines.addElement(text.substring(start, start + count));
                    start += count + 1;
                    split = 1;
                    break;
                }
                if (textFont.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + count));
                    start += count;
                    split = 1;
                    break;
                }
            }
            if (split == 0) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    public static void playMusic(int track) {
        if (soundOn && track >= 0 && track < players.length) {
            // A track already playing is not restarted. Otherwise the other tracks are stopped and
            // this one is moved from UNREALIZED through REALIZED and PREFETCHED to started.
            if (isPlaying(track)) {
                return;
            }
            stopMusic();
            try {
                if (players[track] != null) {
                    if (players[track].getState() == Player.UNREALIZED) {
                        players[track].realize();
                    }
                    if (players[track].getState() == Player.REALIZED) {
                        players[track].prefetch();
                    }
                    if (players[track].getState() == Player.PREFETCHED) {
                        players[track].start();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The unsigned shift makes the value non-negative, so the result is 0 to bound - 1; bound must
     * be positive.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Left label at x 3, right label right-aligned 2 pixels from the edge, both on the bottom
     * line.
     */
    private static void drawSoftKeys(String left, String right, Graphics g) {
        if (left != null) {
            drawOutlinedText(left, 3, 320 - fontHeight, 0, 16777215, 20, g);
        }
        if (right != null) {
            drawOutlinedText(right, 240 - font.stringWidth(right) - 2, 320 - fontHeight, 0, 16777215, 20, g);
        }
    }

    /** Draws text with an outline; x -1 centers it. */
    static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics g) {
        if (x == -1) {
            x = (240 - font.stringWidth(text)) / 2;
        }
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        // A negative outline color skips the outline.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** The first thread plays the intro and runs the game loop; later ones animate the loading screen. */
    public final void run() {
        try {
            // Loading thread: repaints every 100 ms until paintLoading leaves mode 14.
            if (started) {
                while (gameMode == 14) {
                    repaint();
                    blink = !blink;
                    Thread.sleep(100L);
                }
                return;
            }
            started = true;
            loadFlashImages();
            loadManSprites();
            playMusic(0);
            // Intro steps 1-56 each load the background they need, repaint and sleep their delay;
            // steps above 51 load a numbered frame of their own.
            while (introStep < 56) {
                introStep++;
                if (introStep == 7) {
                    backgroundImage = loadImage("/l1.png");
                } else if (introStep > 20 && introStep != 32) {
                    int frame = introStep - 20;
                    if (frame == 1) {
                        backgroundImage = loadImage("/flash/BK1.png");
                    } else if (frame == 13) {
                        backgroundImage = loadImage("/flash/BK2.png");
                    } else if (frame == 21) {
                        backgroundImage = loadImage("/flash/BK3.png");
                    } else if (frame == 25) {
                        backgroundImage = loadImage("/flash/BK4.png");
                    } else if (frame == 31) {
                        backgroundImage = loadImage("/flash/BK2.png");
                    } else if (frame > 31) {
                        backgroundImage = loadImage("/flash/" + frame + ".png");
                    }
                }
                repaint();
                Thread.sleep(introDelays[introStep]);
                if (introStep == 56) {
                    // Queued so the game loop leaves the intro for the title once the animation
                    // ends.
                    pendingKey = KEY_NUM5;
                }
            }
            releaseFlashImages();
            // Game loop: handleKey returns false when idle. The battle command choice and the
            // system menu then repaint every 75 ms to animate the pointer and torch; other idle
            // states sleep 100 ms.
            while (!quitRequested) {
                if (!handleKey(pendingKey)) {
                    if (gameMode == 2 && battlePhase == 0 || gameMode == 1 && menuState == 1) {
                        waitFrame(75);
                        fullRedraw = false;
                        continue;
                    }
                    Thread.sleep(100L);
                }
            }
            // Quitting hands over to the MIDlet's destroyApp.
            RPGMIDlet.instance.destroyApp(true);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Recreating the store makes the value record 1, which the constructor and loadGame read.
     */
    private static void saveSoundSetting() {
        try {
            RecordStore.deleteRecordStore("sound");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            byte[] record = new byte[1];
            record[0] = (byte) (soundOn ? 1 : 0);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Opens the inventory on a tab with the cursor at the top; the list holds the owned ids of
     * that tab's range, end inclusive.
     */
    private void openItemMenu(int tab) {
        menuState = 4;
        listIndex = 0;
        TabMenu.init(0, new String[]{"\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1"},
                new int[]{22, 23, 24, 25});
        TabMenu.selectedTab = tab;
        listItems = collectItems(categoryStart[TabMenu.selectedTab], categoryEnd[TabMenu.selectedTab], false);
    }

    /** Draws "value/max" with the number strip. */
    private void drawFraction(int value, int max, int x, int y, Graphics g) {
        // Draws the value, glyph 10 as separator, then the max. Example: 57 and 120 put 5 and 7 at
        // positions 0-1, the separator at 2, and 1, 2, 0 at 3-5.
        int position = drawDigits(g, value / 100, value / 10 % 10, value % 10, 0, x, y);
        int maxHundreds = max / 100;
        int maxTens = max / 10 % 10;
        int maxOnes = max % 10;
        g.setClip(x + 5 * position, y, 4, 6);
        g.drawImage(numberImage, x + 5 * position - 40, y, 20);
        position++;
        drawDigits(g, maxHundreds, maxTens, maxOnes, position, x, y);
        g.setClip(0, 0, 240, 320);
    }

    /** Collects the skills the selected party member has learned. */
    private void buildSkillList() {
        // menuIndex picks the member: skills 1-6 for the hero, 7-13 for the ally. The cursor and
        // selectedId go to the first learned skill.
        byte count = 0;
        if (menuIndex == 0) {
            for (byte skill = 1; skill <= 6; skill++) {
                if (unlockedSkills[skill] == 1) {
                    count++;
                }
            }
            skillList = new byte[count];
            byte index = 0;
            for (byte skill = 1; skill <= 6; skill++) {
                if (unlockedSkills[skill] == 1) {
                    skillList[index++] = skill;
                }
            }
        } else {
            for (byte skill = 7; skill <= 13; skill++) {
                if (unlockedSkills[skill] == 1) {
                    count++;
                }
            }
            skillList = new byte[count];
            byte index = 0;
            for (byte skill = 7; skill <= 13; skill++) {
                if (unlockedSkills[skill] == 1) {
                    skillList[index++] = skill;
                }
            }
        }
        listIndex = 0;
        selectedId = skillList[listIndex];
    }

    private void returnToTitle() {
        stopMusic();
        backgroundImage = loadImage("/m.png");
        gameMode = 11;
        titleIndex = 0;
    }

    /**
     * paintBattle flips the one-pixel offset for the given number of paints.
     */
    private void shake(int frames) {
        shakeFrames = frames;
        shakeOffset = 1;
    }

    protected final void showNotify() {
        // On resume the intro track plays while the intro runs; otherwise the players are rebuilt
        // and the game track restarts in map, loading or battle mode.
        if (paused) {
            if (soundOn) {
                if (introStep < 56) {
                    playMusic(0);
                } else if (useAltMusic) {
                    loadMusic("/sound.mid");
                    if (gameMode == 1 || gameMode == 14 || gameMode == 2) {
                        playMusic(2);
                    }
                } else {
                    loadMusic("/sound.mid");
                    if (gameMode == 1 || gameMode == 14 || gameMode == 2) {
                        playMusic(1);
                    }
                }
            }
            fullRedraw = true;
            repaint();
            paused = false;
        }
    }

    /** Draws one page of text lines with the page number. */
    private void paintPages(String[] lines, int x, int y, int linesPerPage, Graphics g) {
        // pageCount rounds up: 30 lines at 14 per page give 3 pages, and the last shows 30 - 28 =
        // 2 lines.
        pageCount = lines.length % linesPerPage == 0 ? lines.length / linesPerPage : lines.length / linesPerPage + 1;
        int visible;
        if ((pageIndex + 1) * linesPerPage >= lines.length) {
            visible = lines.length - linesPerPage * pageIndex;
        } else {
            visible = linesPerPage;
        }
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);
        for (int i = 0; i < visible; i++) {
            g.setColor(16777215);
            g.drawString(lines[i + pageIndex * linesPerPage], x, y + i * (fontHeight + 1), 17);
        }
        drawSoftKeys((pageIndex + 1) + "/" + pageCount, "\u8fd4\u56de", g);
    }

    /**
     * Stops every started player; errors are ignored.
     */
    private static void stopMusic() {
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }
}
