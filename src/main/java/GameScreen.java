import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The map view is clipped to GameCanvas.panelHeight rows, while drawHud fills the bottom 32 pixels
 * of screenHeight; screenWidth, font and random also come from GameCanvas and are used throughout.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Named codes for six of the states. Other states use bare numbers: 12 is a portrait dialog,
	 * 14 a message box, 17 the ending, 18 the death sequence, 31 to 40 the in-game menus, 51 a
	 * skill animation, and 100 to 110 the logo, intro and title menus.
	 */
	private static final byte	STATE_PLAY					= 11;
	private static final byte	STATE_LOADING				= 13;
	private static final byte	STATE_SCRIPT				= 15;
	private static final byte	STATE_CHAPTER_INTRO			= 16;
	private static final byte	STATE_PAUSE					= 53;
	private static final byte	STATE_SUBMENU				= 108;
    /**
     * Six help pages shown by initHeroMenu through dialogMenu2. While state 104 is active, a
     * selected page index of 0 to 3 also picks the hero animation that run() plays under the text.
     */
    static final String[] controlHelpTexts = {"\u8dd1: \u65b9\u5411\u952e\n\u51b2\u523a: \u53cc\u51fb\u65b9\u5411\u952e",
            "\u5288: \u5355\u51fb\u786e\u5b9a\u952e",
            "\u523a: \u5288\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e, \u51b2\u523a\u4e2d\u5355\u51fb\u786e\u5b9a\u952e",
            "\u626b: \u523a\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e",
            "\u6280: \u5de6\u4fa7\u9876\u90e8\u952e\u5207\u6362\u5fc5\u6740\u6280\n\u5de6\u4fa7\u5e95\u90e8\u952e\u65bd\u5c55\u5fc5\u6740\u6280\n\n\u6012\u6ee1, \u65bd\u5c55\u5fc5\u6740\u6280, \u4e3b\u89d2\u5904\u4e8e\u65e0\u654c\u72b6\u6001, \u653b\u51fb\u529b\u5927\u5e45\u63d0\u9ad8, \u53ef\u51fa\u5947\u5236\u80dc",
            "\u5176\u4ed6\u8bbe\u7f6e:\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355, \u8fd4\u56de\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a"};
    /**
     * Four weapon descriptions for the weapon list opened from the item menu. Entry i is shown
     * only while i is below bestRecords[3]; otherwise a locked notice replaces it in the list.
     */
    static final String[] weaponNames = {"\u94c1\u67aa:\n\u67aa\u8eab\u4e00\u4e08\u4e94\u5c3a\uff0c\u67aa\u5934\u4e3a\u7cbe\u94c1\u6240\u94f8\uff0c\u4e3a\u5f53\u65f6\u519b\u4e2d\u5e38\u89c1\u6b66\u5668\uff0c\u53ef\u8fdb\u884c\u5927\u8303\u56f4\u6740\u4f24\u3002\n\u5c5e\u6027\uff1a\u7729\u6655",
            "\u5bd2\u5149\u5251:\n\u5168\u957f6\u5c3a\u6709\u4f59\uff0c\u5203\u5bbd\u4e09\u5206\uff0c\u5176\u6740\u4f24\u529b\u867d\u5f3a\u52b2\uff0c\u4f46\u653b\u51fb\u8303\u56f4\u7565\u5c0f\u3002\n\u5c5e\u6027\uff1a\u51b0\u5c01",
            "\u711a\u5929\u621f:\n\u4e0a\u53e4\u795e\u621f\uff0c\u901a\u8eab\u8d64\u7ea2\uff0c\u70bd\u70ed\u65e0\u6bd4\uff0c\u4f20\u8bf4\u706b\u795e\u795d\u878d\u66fe\u9644\u897f\u65b9\u70c8\u7130\u4e8e\u5176\u4e2d\u3002\n\u5c5e\u6027\uff1a\u71c3\u70e7",
            "\u9752\u94a2\u5251:\n\u672c\u4e3a\u66f9\u64cd\u6240\u6301\u4e4b\u540d\u5251\uff0c\u4e43\u94f8\u5251\u540d\u5320\u91c7\u5929\u5730\u4e4b\u7cbe\u534e\u3001\u593a\u516d\u5408\u4e4b\u9020\u5316\u800c\u6210\uff0c\u950b\u5229\u65e0\u6bd4\u3002\n\u5c5e\u6027\uff1a\u96f7\u7535"};
    /**
     * Title menu rows. State 103 maps index 0 to the level menu, 1 to the about menu, 2 to the
     * sound settings and 3 to exit, so the order here must match those cases.
     */
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    /**
     * In state 105, index 0 opens stage select and index 1 loads the tutorial script /0.s with
     * checkFlag set.
     */
    static final String[] levelMenuItems = {"\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66"};
    /**
     * Pause menu in play (state 31): 0 resumes, 1 opens control help, 2 opens the sound settings
     * and 3 returns to the title.
     */
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    /**
     * About menu (state 33): entries 0, 2 and 3 open scrolling text through showDialog, 1 opens
     * control help and 4 hands a fixed address to AppHost.
     */
    static final String[] aboutMenuItems = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u7248\u672c\u4fe1\u606f",
            "\u5236\u4f5c\u4eba\u5458", "\u73a9\u5bb6\u793e\u533a"};
    /**
     * Stage names. State 105 lists the first bestRecords[2] of them, and the constructor forces
     * that count to 4 after loading.
     */
    static final String[] heroNames = {"\u7834\u9635\u9000\u66f9\u519b", "\u7eb5\u706b\u711a\u65b0\u91ce",
            "\u957f\u5742\u6551\u5e7c\u4e3b", "\u8d64\u58c1\u9707\u5978\u96c4"};
    /**
     * The two labels drawn on the sound row in state 34; paint outlines the one that matches
     * bestRecords[0].
     */
    static final String[] onOffOptions = {"\u5173\u95ed", "\u5f00\u542f"};
    /**
     * Shown by showMainMenu in state 36: 0 returns to the state saved in previousState, 1 reopens
     * oe.pak and starts /1.s.
     */
    static final String[] continueMenuItems = {"\u7ee7\u7eed\u672c\u6559\u5b66", "\u8fdb\u5165\u7b2c\u4e00\u5173"};
    /**
     * The single row of the settings box; left or right keys toggle bestRecords[0], which also
     * starts or stops the music.
     */
    static final String[] soundMenuItems = {"\u97f3\u4e50\u97f3\u6548:"};
    /**
     * In-game item menu (state 32): 0 opens the buyItems list, 1 shows currentTaskText in a
     * message box, 2 opens the weapon list.
     */
    static final String[] itemMenuItems = {"\u9053\u5177\u83dc\u5355", "\u5f53\u524d\u4efb\u52a1", "\u66f4\u6362\u6b66\u5668"};
    /**
     * State 110 choices; only index 0 followed by a confirmed purchase opens the chosen stage in
     * bestTimes.
     */
    static final String[] buyLevelItems = {"\u8d2d\u4e70\u672c\u5173", "\u8fd4\u56de\u91cd\u9009"};
    /**
     * State 37 choices: 0 opens gameMenuItems, 1 buys a full heal and 2 buys full rage, each paid
     * one through PurchaseHelper.confirm.
     */
    static final String[] buyItems = {"\u514d\u8d39\u9053\u5177", "\u8d2d\u4e70\u6ee1\u8840", "\u8d2d\u4e70\u6ee1\u6012"};
    /**
     * Shown in state 38 when the death sequence ends: 0 revives after a confirmed purchase and 1
     * returns to the title.
     */
    static final String[] purchaseLabels = {"\u8d2d\u4e70\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    /**
     * State 39 choices; only index 2 has a case, opening achievementTitles in state 40.
     */
    static final String[] gameMenuItems = {"\u6e38\u620f\u97f3\u4e50", "\u6e38\u620f\u684c\u9762", "\u6e38\u620f\u653b\u7565"};
    /**
     * Nine titles listed four rows at a time in state 40; choosing one only reads the selection.
     */
    static final String[] achievementTitles = {"\u901e\u5a01\u7834\u516b\u95e8", "\u795e\u52c7\u9000\u66f9\u519b",
            "\u5999\u8ba1\u5de7\u7eb5\u706b", "\u52c7\u6b66\u6151\u66f9\u4ec1", "\u795e\u5175\u914d\u731b\u5c06",
            "\u51b2\u9635\u6276\u5371\u4e3b", "\u594b\u529b\u51fb\u7a77\u5bc7", "\u8d64\u58c1\u5efa\u5947\u529f",
            "\u6280\u5de7\u5171\u4eab"};
    /**
     * State to go back to after an overlay such as a dialog, menu, chapter pause or scripted pan.
     * Each of those overwrites it on entry, so only the most recent return target is kept.
     */
    byte previousState;
    /**
     * Written only by hideNotify and read only by restoreState, so a platform pause keeps its own
     * return state apart from previousState.
     */
    byte prevState;
    /**
     * Static, so keyPressed, paint and the game thread read the same value; -1 makes run() stop
     * the music and exit the app.
     */
    static byte state;
    /**
     * Stage index chosen in state 106, kept so state 110 can open that stage after a purchase.
     */
    int selectedStage;
    /**
     * One field per menu screen. Each is built when its state is entered and set to null when that
     * state is left, and paint checks most of them for null before drawing.
     */
    ListMenu mainMenu;
    ListMenu helpMenu;
    ListMenu currentMenu;
    ListMenu aboutMenu;
    ListMenu dialogMenu2;
    ListMenu gameMenuList;
    ListMenu buyMenu;
    ListMenu bannerPanel;
    ListMenu buyMenu2;
    ListMenu dialogMenu;
    ListMenu levelMenuBox;
    ListMenu confirmMenu;
    ListMenu buyLevelMenu;
    ListMenu buyMenu3;
    ListMenu cheatMenu;
    ListMenu gameMenu;
    ListMenu confirmMenu2;
    private Thread gameThread;
    /**
     * Target frame time in milliseconds; run() sleeps only for the part of it the frame did not
     * use. The code sets 80 for menus and play, 40 for the intro, 160 during the state-52 sequence
     * and 240 during the death sequence.
     */
    public static int frameDelay;
    /**
     * The hero. loadMap puts it into sprites[0] and many static helpers read it directly, so
     * initPlayer must have run before any play state.
     */
    static Sprite player;
    /**
     * Twenty effect slots. addEffect fills the first free one and updateEffects frees finished
     * ones; paint draws tiles without spawned set before the sprites and those with it after.
     */
    static Tile[] effects;
    /**
     * Holds an effect only while it is built and passed to addEffect; it is set back to null
     * afterwards.
     */
    Tile newEffect;
    /**
     * Map offset in pixels, zero or negative: a sprite at map x is drawn at x + scrollX, and
     * -scrollX >> 4 is the first visible tile column.
     */
    static int scrollX;
    static int scrollY;
    String levelName = null;
    /**
     * Script names read from the map file, one per marked cell; cursorOffsets holds the cell index
     * for each, and findIndex matches a cell index to the position in both arrays.
     */
    String[] dialogTexts;
    int[] cursorOffsets;
    /**
     * Set by tryMove when the last refused step hit an unwalkable tile rather than a sprite or the
     * map border; updateEnemy uses it to start a sidestep.
     */
    boolean aggressive;
    /**
     * Slot of the sprite that the last tryMove contact set, or -1; replayLevel (script command E)
     * removes that slot.
     */
    int cursorX;
    /**
     * Slot of the last enemy that came within attack reach of its target; aiMode 2 sprites with
     * showAlert 1 attack that slot on contact.
     */
    int cursorY;
    /**
     * Slot of the sprite that last brought the player to zero health, set in updateNpcs;
     * updateMarch turns the player using the sprite in this slot.
     */
    int currentTile;
    int byteCursor;
    /**
     * Counts frames since the last reset; many screens set it to 0 on entry and time their steps
     * from it.
     */
    int frameCounter;
    long lastCheckTime;
    /**
     * Counts frames spent in state 11 only; maybeSpawnItem rolls for fog on every 600th value.
     */
    int playFrames;
    /**
     * Cell index under the player's centre at the previous moveHero call, so a cell's script
     * starts only when the cell is first entered.
     */
    int lastCellIndex;
    /**
     * Boss bar: setHeadIcon sets hasHead and headIndex, and spriteSelected turns on once drawHud
     * has seen that sprite on screen, after which the bar is drawn.
     */
    boolean hasHead;
    int headIndex;
    boolean spriteSelected;
    /**
     * Pixels left to scroll in the scripted pan run by updateAction; each frame moves both toward
     * zero by actionSpeed.
     */
    int itemIndex;
    int iconIndex;
    int actionSpeed;
    /**
     * Tile column and row of the view origin when moveToTile last ran; restoreMove pans back to
     * them.
     */
    int fullHp;
    int rageLevel;
    /**
     * Current scripted action code: 50 while a pan runs, -1 after endAction.
     */
    static int action;
    int actionTicks;
    boolean actionActive;
    /**
     * Frame count for state 16; run() returns to previousState once frameCounter reaches it.
     */
    int chapterNumber;
    /**
     * Set by script command D; removeNpc then replaces controlled sprites with new ones placed
     * outside the view instead of freeing their slot.
     */
    boolean autoPlay;
    /**
     * Set by spawnEscort from its alert argument, 0 for battleWon and 1 for battleLost. Enemies
     * attack the escort on contact under either flag, and only under battleWon do they also chase
     * it.
     */
    boolean battleWon;
    boolean battleLost;
    /**
     * Slot of the escorted sprite, or -1 when there is none; removeNpc resets it when that slot is
     * removed.
     */
    int escortId;
    /**
     * Set by tryMove when a step was refused because of the escort, or for a kind 2 sprite
     * touching another sprite.
     */
    boolean holdPosition;
    /**
     * Image cache: loadImage stores names and images in parallel at the same index, and
     * clearCaches empties both.
     */
    static byte imageCount;
    static String[] imageKeys = new String[30];
    static Image[] imageCache = new Image[30];
    /**
     * Card cache filled by loadCard the same way, keyed by file name.
     */
    static byte cardCount;
    static String[] cardKeys = new String[30];
    static SpriteData[] cardCache = new SpriteData[30];
    /**
     * Slot 0 is the player and slots 1..actorCount hold NPCs, with null gaps left by removeNpc.
     * loadMap allocates 120 slots and every spawn path stops once actorCount reaches 119.
     */
    static Sprite[] sprites;
    /**
     * Highest slot in use; allocNpcSlot grows it only when no gap below it is free.
     */
    int actorCount;
    /**
     * Slots of the sprites on screen this frame, rebuilt by run() with entry 0 set to the player's
     * slot; candidateCount is the number of valid entries.
     */
    static int[] activeIndices = new int[50];
    static int candidateCount = 1;
    /**
     * Number of unit types read by loadStrings; every per-type array below has this length and is
     * indexed by type.
     */
    static int typeCount;
    /**
     * Text columns of the .sts file, filled in the order typeNames, loadedNames, strTypes,
     * hintTexts, strExtra, strTail by splitInto.
     */
    static String[] loadedNames;
    static String[] typeNames;
    static String[] strExtra;
    static String[] strTail;
    static String[] strTypes;
    static String[] hintTexts;
    /**
     * Numeric columns of the .str file; loadStrings reads one record per type and stores each
     * field into these arrays in the order they are declared here.
     */
    static byte[] unitKind;
    static byte[] unitCategory;
    static byte[] unitRank;
    static int[] unitMaxHealth;
    static int[] unitMaxRage;
    static int[] unitDefense;
    static int[] unitAttackDamage;
    static int[] unitKnockdownResistance;
    static byte[] unitAttackChance;
    static byte[] unitAttackInterval;
    static byte[] unitMoveStep;
    static byte[] unitChaseRange;
    static byte[] unitAttackReach;
    static byte[] unitAiMode;
    static byte[] unitFlag2;
    static byte[] unitCanAttack;
    static byte[] unitMovable;
    static byte[] unitDrawLayer;
    static byte[] unitDamageable;
    static byte[] unitTouchTrigger;
    /**
     * Scratch reference reused by many loops here, so it only has meaning inside the loop that
     * last set it.
     */
    Sprite currentSprite;
    /**
     * Working values of the selection sort in drawSprites: the smallest key found so far, the
     * sprite index it belongs to, and its position.
     */
    int attackRange;
    int mapHeight;
    int minSortIdx;
    int spriteTotal;
    int deferredCount;
    /**
     * Sort buffers rebuilt on every drawSprites call, each candidateCount long: y keys, the
     * activeIndices positions they belong to, and the positions of drawLayer 1 sprites.
     */
    int[] sortKeys;
    int[] sortIdx;
    int[] deferredIdx;
    /**
     * Raw map bytes: a four-byte header, then two bytes per cell row by row. isWalkable reads this
     * array directly at tile * 2 + 4, so it must stay loaded while a map is in play.
     */
    byte[] mapData;
    /**
     * Tile sheet of 16-pixel tiles for the current map, loaded by loadBackground.
     */
    Image mapImage;
    /**
     * Number of cell bytes isWalkable checks for a negative blocking mark; the constructor sets 2,
     * which covers both bytes of a cell.
     */
    byte difficulty;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * Whole tiles that fit the view, screenWidth >> 4 by panelHeight >> 4, set by loadMap.
     */
    int mapTilesX;
    int mapTilesY;
    /**
     * Map width in pixels, set by loadMap to mapCols * tileWidth.
     */
    static int bankIndex;
    /**
     * Per-cell drawRegion transforms indexed [col][row]: the low three bits apply to the lower
     * tile layer and the bits from 3 up to the upper layer.
     */
    static byte[][] bankData;
    /**
     * Off-screen image one tile wider and taller than the view, used as a ring of 16-pixel tile
     * slots by updateScroll and copied to the screen by drawMap.
     */
    Image backBuffer;
    /**
     * When true, the next updateScroll rebuilds the whole back buffer; loadMap and centerView set
     * it.
     */
    public boolean fullRedraw;
    /**
     * Tile column and row of the view origin that the back buffer currently holds.
     */
    int lastOriginX;
    int lastOriginY;
    /**
     * Scratch values of the tile renderer: bonusAttack and bonusDefense hold the view's tile
     * origin, bonusHp and bonusMp the shift in tiles, bonusSpeed a loop bound, bonusRage the tile
     * number being drawn, and bonusGold the sheet width in tiles.
     */
    public int bonusAttack;
    public int bonusDefense;
    public int bonusSpeed;
    public int bonusHp;
    public int bonusMp;
    public int bonusRage;
    public int bonusGold;
    /**
     * Scratch values of drawMap: charge and drawY are the sub-tile pixel offsets, skillAnim and
     * moveAnim copies of the seams, and the other four the split positions of a four-part blit.
     */
    int attackAnim;
    int defendAnim;
    int hitAnim;
    int deathAnim;
    int skillAnim;
    int moveAnim;
    int charge;
    int drawY;
    /**
     * Scratch values of redrawMap: fatigue and srcY are the source position of a tile, dstX and
     * dstY its place in the buffer.
     */
    int fatigue;
    int srcY;
    int dstX;
    int dstY;
    /**
     * Ring buffer maps: colMap[slot] is the view column offset (0..viewCols) drawn in buffer
     * column slot, and moveYs does the same for rows.
     */
    public int viewCols;
    public int viewRows;
    public int[] colMap;
    public int[] moveYs;
    /**
     * flashCount is the column seam and dirtyCount the row seam of the ring buffer; both return to
     * 0 on a full redraw.
     */
    int flashCount;
    int dirtyCount;
    Graphics backGraphics;
    /**
     * Lower and upper tile layers indexed [col][row]; a value n above 0 draws tile n - 1 of
     * mapImage, and 0 draws nothing.
     */
    byte[][] terrainA;
    byte[][] terrainB;
    /**
     * Source x and y in mapImage for each tile number minus one, filled by loadMap.
     */
    public int[] tileSrcX;
    public int[] tileSrcY;
    /**
     * Wrapped lines of the portrait dialog; state 12 shows the line at cursorIndex.
     */
    static String[] dialogLines;
    /**
     * Speaker prefix put before the dialog text by showHeadDialog.
     */
    String playerName;
    int cursorIndex;
    /**
     * Scripted walk set by setTargetAt: the slot that walks, its direction, the frames taken and
     * the frames to take; run() advances it while isMoving is true.
     */
    int cursorCol;
    int cursorFrame;
    int moveStep;
    int moveFrames;
    boolean isMoving;
    /**
     * Message timing: slideSpeed is how long a box stays in milliseconds, 0 meaning it waits for
     * key 7, and pendingAction is the time shown so far.
     */
    int slideSpeed;
    int pendingAction;
    static String[] messageLines;
    private static int fadeStep;
    /**
     * Progress total for the loading bar. parseScript sets it to the index of the first line
     * starting with 'I' (the resumePlay command), and appendScript adds one per line it appends.
     */
    public int animFrame;
    /**
     * Lines of the current script, blank lines dropped; labels are lines ending in ':'.
     */
    private static Vector pendingEvents;
    /**
     * Script variables as Variable objects, looked up by name regardless of case; loadScript fills
     * it by running /var.s.
     */
    public static Vector eventQueue;
    /**
     * Besides gating stepScript, mode 5 is checked by moveHero and tryMove, which start a cell or
     * touch script only while no script runs.
     */
    public static int mode;
    String currentScriptName;
    /**
     * Task text set by script command G and shown from the item menu.
     */
    String currentTaskText;
    /**
     * Set by showText so that advanceState also sets mode back to 3; layoutText alone leaves it
     * false.
     */
    boolean inputActive;
    static PakArchive archive;          // 当前资源包 (ma.pak / oe.pak)
    static PakArchive defaultResources; // 默认资源包 (co.pak)
    static PakArchive audioPak;
    /**
     * Images from the current pak. loadMenuAssets loads most of them, the shared ones only on its
     * first call, and loadStage(String) drops the menu ones before a level starts.
     */
    static Image logoImage;
    static Image backgroundImage;
    static Image menuHeroImage;
    static Image sg0Image;
    static Image sg1Image;
    static Image flashImage;
    static Image iconImage;
    static Image adImage;
    static Image panelImage;
    static Image patternImage;
    static Image clsImage;
    static Image icoImage;
    static Image buttonImage;
    static Image mapIcon;
    static Image hmImage;
    static Image dgImage;
    static Image menuRowImage;
    static Image menuLabelsImage;
    static Image cursorImage;
    static Image menuFrameImage;
    static Image weaponImage;
    static Image head0Image;
    static Image penImage;
    static Image alertBg;
    static Image alertBar;
    static Image alertBorder;
    static Image doorIcon;
    static Image boxIcon;
    static Image numLargeImage;
    static Image loadBarImage;
    static Image bgImage;
    static Image victoryImage;
    static Image sldImage;
    static Image bswImage;
    static Image bltImage;
    static Image faintImage;
    static Image bloodImage;
    static Image dustImage;
    static Image stImage0;
    static Image stImage1;
    static Image iceImage;
    static Image fireImage;
    static Image elecImage;
    static Image fogImage;
    static Image[] waitImages;
    static Image leafImage1;
    static Image leafImage2;
    static Image aplImage;
    static Image ppImage;
    static Image plImage;
    static Image heroImage;
    static SpriteData plCoords;
    static SpriteData heroLayout;
    /**
     * Cleared after the first loadMenuAssets, so shared images and the unit tables load once per
     * run.
     */
    boolean firstRun;
    /**
     * Three frames of the flash in flashImage used by the intro: flashX is each frame's source x,
     * flashY its width and flashHeight its height, as passed to drawRegion.
     */
    int[] flashX;
    int[] flashY;
    int[] flashHeight;
    /**
     * Frame sequence for menuHeroImage; paint uses entry (frameCounter >> 1) & 3, so each frame
     * lasts two ticks.
     */
    int[] menuHeights;
    /**
     * Source x, y, width and height in bltImage for the four frames of the skill effect drawn in
     * state 51.
     */
    public static byte[] keyA = {122, 41, 86, 0};
    public static byte[] keyB = {16, 0, 3, 0};
    public static byte[] keyC = {13, 45, 36, 41};
    public static byte[] keyD = {13, 45, 39, 44};
    /**
     * State 51 counts animStep up to animMax, then returns to play.
     */
    int animStep;
    int animMax;
    /**
     * Saved record 1: [0] is the music flag, [1] a flag toggled by row 1 of the settings box, [2]
     * the number of stages listed, and [3] the number of weapons usable.
     */
    public static byte[] bestRecords = new byte[4];
    /**
     * Saved record 2: one byte per stage, 1 when that stage may be played; the first run opens
     * only stage 0.
     */
    public static byte[] bestTimes = new byte[4];
    /**
     * Title menu row shown with the cursor in state 103, copied from the menu's selection on each
     * key.
     */
    int cursorRow;
    /**
     * Set after the version text opens, so paint draws logoImage near the end of that text.
     */
    boolean dialogShown;
    /**
     * A second sprite used for hero animations on the title screens, the help pages and the
     * ending; loadStage(int) gives it the player's graphics.
     */
    Sprite heroAnim;
    public static SoundPlayer audioManager;
    /**
     * One 16-pixel-high strip of ARGB pixels the width of the screen; drawBackdrop repeats it down
     * the screen and fillBackdrop sets its colour.
     */
    static int[] backdropPixels;
    public static boolean keyQueued;
    /**
     * Held directions, set by handleKeyEvent in state 11 and all cleared together by any key
     * release and by hideNotify.
     */
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    /**
     * While true, keyPressed drops every key; resetSession and scripted pans set it.
     */
    public static boolean keysLocked;
    public static int pendingKey;
    /**
     * Milliseconds within which two presses count as a double tap.
     */
    public static int doubleTapWindow = 500;
    /**
     * Fire-key tap count and time of the last fire press, used to chain attacks.
     */
    int secondTapCount;
    long lastSoftKeyTime;
    /**
     * Direction-key tap count and time of the last counted press, used to latch a dash.
     */
    int tapCount;
    long lastTapTime;
    /**
     * Set by a double tap of a direction. The next fire press then starts state 4 with
     * dragDistance 1, and while it is set scrollStep uses state 2 instead of walk state 0.
     */
    boolean fireLatched;
    /**
     * Current weapon index 0..3; it picks the hero graphics, the damage offset in dragY, the HUD
     * weapon icon and the attackType stored on enemies it hits.
     */
    int currentStage;
    /**
     * Player attack plus a weapon offset, set by loadStage(int); updateNpcs adds dragY -
     * attackDamage to the damage of each hit.
     */
    int dragY;
    /**
     * Set to 1 for a dash attack and 0 for a chained one; checkObjective compares it with selectY.
     */
    int dragDistance;
    /**
     * Copy of script variable s, kept by setVariable. paint shows a counter icon for 11, 32 and
     * 42, and removeNpc checks the variable for 42.
     */
    int dragDir;
    /**
     * Tutorial mode: checkObjective runs each play frame and applyDamageToPlayer holds the player
     * at 5 health instead of starting the death sequence.
     */
    boolean checkFlag;
    /**
     * Tutorial goal from script command J: the player state to reach and, when that state is 4,
     * the dragDistance it must have.
     */
    int selectX;
    int selectY;
    boolean achieved;
    /**
     * Makes the boss taunt and reinforcements in damageUnit happen only once per session.
     */
    boolean bossTauntShown;
    /**
     * Set by script command t: the sprite in autoIndex keeps its AI running off screen, and
     * bossPhase counts the route points it has reached.
     */
    boolean attackDown;
    int autoIndex;
    int bossPhase;
    static boolean debugMode = false;

    public GameScreen() {
        new String(" ");
        this.difficulty = 2;
        this.fullRedraw = true;
        this.cursorIndex = 0;
        this.firstRun = true;
        this.flashX = new int[] { 0, 28, 56 };
        this.flashY = new int[] { 28, 28, 17 };
        this.flashHeight = new int[] { 23, 23, 16 };
        this.menuHeights = new int[] { 1, 2, 0, 2 };
        this.animStep = 0;
        this.animMax = 0;

        // 读取记录，首次运行时写入默认值
        RecordStore rs = null;
        try {
            // An existing store is read back as records 1 and 2. A new store gets defaults added
            // in that order, so they take record ids 1 and 2, which saveRecords later overwrites.
            if ((rs = RecordStore.openRecordStore("SanGuoII_SMS", true)).getNumRecords() > 0) {
                bestRecords = rs.getRecord(1);
                bestTimes = rs.getRecord(2);
            } else {
                // First-run defaults: all four entries of bestRecords become 1.
                bestRecords[3] = (bestRecords[2] = (bestRecords[1] = (bestRecords[0] = 1)));
                rs.addRecord(bestRecords, 0, bestRecords.length);
                // Only stage 0 starts open.
                bestTimes[0] = 1;
                bestTimes[3] = (bestTimes[2] = (bestTimes[1] = 0));
                rs.addRecord(bestTimes, 0, bestTimes.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex2) {
            // A failure is logged and the store closed. Construction goes on with whatever the two
            // arrays hold at that point.
            logException(ex2);
            closeStore(rs);
        }
        // Set after loading whatever was stored, so the stage list in state 105 always shows four
        // names.
        bestRecords[2] = 4;
        // co.pak is kept for the rest of the run and is the fallback for scripts and many images;
        // archive is replaced as screens change.
        defaultResources = new PakArchive("/co.pak", true);
        archive = new PakArchive("/ma.pak", true);
        logoImage = archive.getImage("/HKN.png");
        // Logo state; run() moves on to loadBattleAssets a few frames later.
        state = 100;
        frameDelay = 80;
        Startup.init();
        // The thread starts last, after the state and resources it reads have been set.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Prints the stack trace only; callers carry on afterwards.
     */
    public static void logException(Exception ex) {
        ex.printStackTrace();
    }

    private static void printFreeMemory() {
        System.out.println(Runtime.getRuntime().freeMemory());
    }

    /**
     * Overwrites records 1 and 2, which the constructor creates on first run. Any failure is
     * dropped silently, the store is closed and the in-memory values stay as they are.
     */
    private static void saveRecords() {
        RecordStore rs = null;
        try {
            (rs = RecordStore.openRecordStore("SanGuoII_SMS", true))
                .setRecord(1, bestRecords, 0, bestRecords.length);
            rs.setRecord(2, bestTimes, 0, bestTimes.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            closeStore(rs);
        }
    }

    /**
     * Used after a failure; any exception, including one caused by a null rs, is ignored.
     */
    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the intro: plays bg.mid, replaces archive with oe.pak, loads the three intro images,
     * fills the backdrop and enters state 101 at 40 ms frames. resetGame also calls it to go back
     * to the title.
     */
    private void loadBattleAssets() {
        audioManager = new SoundPlayer("/bg.mid", "audio/midi", true);
        SoundPlayer.play();
        // The old archive reference is dropped before the new pak is opened, so the old one can be
        // collected first.
        archive = null;
        printFreeMemory();
        archive = new PakArchive("/oe.pak", true);
        sg0Image = archive.getImage("/sg0.png");
        sg1Image = archive.getImage("/sg1.png");
        flashImage = archive.getImage("/lt.png");
        this.frameCounter = 0;
        fillBackdrop(1442840575);
        frameDelay = 40;
        state = 101;
    }

    /**
     * Called from paint when the intro in state 101 ends. It frees the intro images, loads the
     * title images from archive and, on the first call only, the shared play images and unit
     * tables, then enters state 102 where the menu rows slide in.
     */
    private void loadMenuAssets() {
        // The intro images are released first to free memory before the title images load.
        sg0Image = (sg1Image = (flashImage = null));
        printFreeMemory();
        frameDelay = 80;
        this.frameCounter = 0;
        fillBackdrop(-2013265920);
        backgroundImage = archive.getImage("/m.png");
        menuHeroImage = archive.getImage("/r3.png");
        menuRowImage = archive.getImage("/mbg.png");
        menuLabelsImage = archive.getImage("/mw.png");
        cursorImage = archive.getImage("/mb.png");
        logoImage = archive.getImage("/aHKN.png");
        iconImage = archive.getImage("/sg.png");
        // 公共图片只在第一次进入时加载
        if (this.firstRun) {
            adImage = archive.getImage("/ad.png");
            panelImage = archive.getImage("/r.png");
            patternImage = archive.getImage("/rs.png");
            clsImage = archive.getImage("/cls.png");
            penImage = archive.getImage("/pen.png");
            icoImage = archive.getImage("/ico.png");
            buttonImage = archive.getImage("/op.png");
            menuFrameImage = archive.getImage("/say.png");
            hmImage = archive.getImage("/hm.png");
            weaponImage = archive.getImage("/wp.png");
            dgImage = archive.getImage("/dg.png");
            mapIcon = archive.getImage("/map.png");
            faintImage = archive.getImage("/faint.png");
            bloodImage = archive.getImage("/blood.png");
            dustImage = archive.getImage("/dust.png");
            alertBorder = archive.getImage("/bsHd.png");
            alertBar = archive.getImage("/bsHp.png");
            ppImage = archive.getImage("/pp.png");
            aplImage = archive.getImage("/apl.png");
            leafImage1 = archive.getImage("/leaf1.png");
            leafImage2 = archive.getImage("/leaf2.png");
            doorIcon = archive.getImage("/flag.png");
            boxIcon = archive.getImage("/num.png");
            numLargeImage = archive.getImage("/lnum.png");
            stImage0 = archive.getImage("/st0.png");
            stImage1 = archive.getImage("/st1.png");
            iceImage = archive.getImage("/ice.png");
            fireImage = archive.getImage("/fire.png");
            elecImage = archive.getImage("/elec.png");
            fogImage = archive.getImage("/fog.png");
            loadBarImage = archive.getImage("/load.png");
            sldImage = archive.getImage("/sld.png");
            bswImage = archive.getImage("/bsw.png");
            plImage = archive.getImage("/pl.png");
            plCoords = loadCard(archive, "/pl.crd");
            bltImage = archive.getImage("/blt.png");
            waitImages = new Image[3];
            for (int i = 0; i < 3; ++i) {
                waitImages[i] = archive.getImage("/pw3" + i + ".png");
            }
            head0Image = defaultResources.getImage("/head0.png");
            // Reads /x.str and /x.sts from co.pak into the per-type unit tables.
            loadStrings("x");
            this.firstRun = false;
        }
        // The weapon 0 hero graphics are reloaded on every visit, since loadStage(int) may have
        // replaced them.
        heroImage = defaultResources.getImage("/plw0.png");
        heroLayout = loadCard(defaultResources, "/plw0.crd");
        // A new preview sprite facing direction 4; it starts with no weapon frames until
        // loadStage(int) gives it the player's.
        this.heroAnim = new Sprite(0, 0, false, 1);
        this.heroAnim.setDirection(4);
        this.cursorRow = 0;
        state = 102;
    }

    /**
     * Enters state 52: run() then plays the player's sequence, hits on-screen NPCs near its end
     * and returns to play; mode 4 holds the script meanwhile.
     */
    public final void enterTitleState() {
        this.frameCounter = 0;
        state = 52;
        mode = 4;
    }

    /**
     * Shows continueMenuItems in state 36 over the play screen; previousState keeps the state that
     * choice 0 or key 7 returns to.
     */
    private void showMainMenu() {
        this.confirmMenu = new ListMenu(continueMenuItems, panelImage, 0, 20, continueMenuItems.length, 70, 26);
        this.confirmMenu.centerVertically();
        this.confirmMenu.centerHorizontally();
        this.confirmMenu.show();
        this.confirmMenu.setVisible(true);
        this.previousState = state;
        state = 36;
    }

    /**
     * Ends the game: frees the level, reopens oe.pak and builds the ending in state 17, a text box
     * over a scrolling background with heroAnim playing state 2.
     */
    private void showEnding() {
        this.frameCounter = 0;
        this.mapImage = null;
        this.mapData = null;
        this.dialogTexts = null;
        sprites = null;
        this.currentSprite = null;
        clearCaches();
        System.gc();
        printFreeMemory();
        archive = null;
        archive = new PakArchive("/oe.pak", true);
        bgImage = archive.getImage("/m.png");
        victoryImage = archive.getImage("/vic1.png");
        String[] msgLines = wrapText(
                "\n\n\u66f9\u64cd\u5728\u5b59\u3001\u5218\u4e24\u5bb6\u8054\u624b\u4e4b\u4e0b\uff0c\u8d25\u4e8e\u8d64\u58c1\uff0c\u4ed3\u7687\u5317\u5f52\u3002\u8bf8\u845b\u4eae\u5219\u8d81\u673a\u4ee5\u66f9\u519b\u65d7\u5e1c\u8bbe\u5947\u5175\u593a\u5f97\u6570\u5ea7\u57ce\u6c60\u3002\u5218\u5907\u519b\u8fc5\u901f\u6574\u987f\u5175\u9a6c\uff0c\u53c8\u6d3e\u8d75\u4e91\u3001\u5173\u3001\u5f20\u7b49\u5927\u5c06\u8fde\u4e0b\u6570\u57ce\uff0c\u8346\u5dde\u9042\u5728\u56ca\u4e2d\u3002\u540e\u4ee5\u8346\u5dde\u4e3a\u6839\u57fa\uff0c\u53d6\u897f\u5ddd\u3001\u5e73\u6c49\u4e2d\uff0c\u4e1c\u5408\u5b59\u6743\uff0c\u5317\u62d2\u66f9\u64cd\uff0c\u5929\u4e0b\u7ec8\u6210\u4e09\u5206\u9f0e\u8db3\u4e4b\u52bf\u3002\u8d75\u4e91\u4ea6\u56e0\u52a9\u5218\u5907\u521b\u4e0b\u9738\u4e1a\uff0c\u800c\u88ab\u5c01\u4e3a\u201c\u4e94\u864e\u4e0a\u5c06\u201d\u4e4b\u4e00\uff0c\u540d\u4f20\u5343\u79cb\u3002\n\n\u5168\u5267\u7ec8\uff01\n\n\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\n",
                GameCanvas.screenWidth - 40);
        // The line height is 6/5 of the font height, rounded down: a 12-pixel font gives 14-pixel
        // lines.
        int lineHeight = GameCanvas.font.getHeight() * 6 / 5;
        int startY = 187;
        // Rows that fit below y 187 before centring: on a 320-pixel screen with 14-pixel lines,
        // (320 - 187) / 14 = 9.
        int visibleLines = (GameCanvas.screenHeight - startY) / lineHeight;
        dialogMenu = new ListMenu(msgLines, null, 0, startY, visibleLines, GameCanvas.screenWidth - 35, lineHeight);
        dialogMenu.textColor = 16777215;
        dialogMenu.style = 2;
        dialogMenu.centerVertically();
        dialogMenu.setTextOffset(2, 5);
        dialogMenu.centered = false;
        dialogMenu.scrolling = true;
        dialogMenu.enabled = false;
        dialogMenu.showArrow = false;
        state = 17;
    }

    /**
     * Starts the death sequence. The player is turned with directionBetween using the sprite in
     * slot currentTile and currentSprite, set to state 12 and kept in state 18 at 240 ms frames
     * until run() opens the revive menu.
     */
    private void updateMarch() {
        player.endCurrentAction();
        // currentTile is used as an index into sprites, so sprites must be loaded and the index
        // in range.
        player.setDirection(directionBetween(sprites[currentTile], currentSprite));
        // If walking 30 base steps in the facing would reach a map edge, the direction is
        // reversed: with baseMoveStep 4 the distance is 120, so a player facing left at posX 100
        // turns right.
        int dist = player.baseMoveStep * 30;
        switch (player.facing) {
            case 1: // 下
                if (player.posY + dist >= tileHeight * mapRows) {
                    player.setDirection(3); // 返回上
                }
                break;
            case 2: // 左
                if (player.posX - dist <= 0) {
                    player.setDirection(4); // 返回右
                }
                break;
            case 3: // 上
                if (player.posY - dist <= 0) {
                    player.setDirection(1); // 返回下
                }
                break;
            case 4: // 右
                if (player.posX + dist >= tileWidth * mapCols) {
                    player.setDirection(2); // 返回左
                }
                break;
            default:
                break;
        }
        // The death animation state; run() checks its stateTick against stateDuration to know when
        // it has finished.
        player.trySetState((byte) 12);
        frameDelay = 240;
        state = 18;
    }

    /**
     * Opens the revive menu in state 38 and restores the normal 80 ms frame time.
     */
    private void showItemMenu() {
        frameDelay = 80;
        cheatMenu = new ListMenu(purchaseLabels, panelImage, 0, 0, purchaseLabels.length, 55, 26);
        cheatMenu.centerVertically();
        cheatMenu.centerHorizontally();
        cheatMenu.show();
        cheatMenu.setVisible(true);
        cheatMenu.showArrow = false;
        state = 38;
    }

/**
 * Game loop and state machine. The static state byte picks each frame's work in run(), and -1
 * stops the music and exits the app. sprites[0] is always the player, and NPCs sit in slots
 * 1..actorCount.
 */
    public final void run() {
        while (true) {
            if (state == -1) {
                audioManager.stop();
                AppHost.exit();
                return;
            }
            // Start of the frame, used below to sleep only the unused part of frameDelay.
            long startTime = System.currentTimeMillis();
            // keyPressed only stores the key and sets keyQueued; it is handled here so input runs on
            // the game thread. Only one key is kept, so a later press before this frame replaces
            // an earlier one. keyQueued is cleared first, so a press made while this one is handled
            // waits for the next frame.
            if (keyQueued) {
                keyQueued = false;
                handleKeyEvent(pendingKey);
            }
            // Runs at most one script line per frame, and only while mode is 3.
            stepScript();
            frameCounter++;
            lastCheckTime += 1L;
            switch (state) {
                // States 11, 15 and 16 share the world update. Only 11 runs input, AI and effects;
                // 15 advances the scripted pan, and 16 animates the on-screen sprites for
                // chapterNumber frames.
                case 11:
                case 15:
                case 16:
                    if (state == 11) {
                        playFrames++;
                        // The on-screen list is rebuilt every frame with the player at entry 0.
                        // Off-screen sprites are not ticked, and an off-screen one in state 12 is
                        // removed.
                        candidateCount = 1;
                        activeIndices[0] = 0;
                        currentSprite = null;
                        for (int index = 1; index <= actorCount; index++) {
                            currentSprite = sprites[index];
                            if (currentSprite != null) {
                                if (isOnScreen(currentSprite)) {
                                    activeIndices[candidateCount] = index;
                                    candidateCount++;
                                    currentSprite.tick();
                                } else if (currentSprite.state == 12) {
                                    removeNpc(index);
                                }
                            }
                        }
                        checkObjective(checkFlag);
                        // A scripted walk from setTargetAt replaces input and AI until it ends;
                        // slot 0 walks through moveHero so the view scrolls, other slots step
                        // directly.
                        if (isMoving) {
                            Sprite actor = sprites[cursorCol];
                            // The post-increment test lets moveFrames + 1 steps run: with
                            // moveFrames 7 the walk takes 8 frames before the else branch ends it.
                            if (moveStep++ <= moveFrames) {
                                if (cursorCol == 0) {
                                    fireLatched = false;
                                    moveHero(cursorFrame);
                                    player.tick();
                                } else if (tryMove(actor)) {
                                    stepForward(actor);
                                }
                            } else {
                                // When the walk ends, the walker's action ends and the script
                                // resumes with mode 3.
                                actor.endCurrentAction();
                                isMoving = false;
                                mode = 3;
                                cursorCol = -1;
                            }
                        } else {
                            // Normal play: the player's input and contacts first, then the AI of
                            // each on-screen NPC.
                            handleInput();
                            for (int index = 1; index < candidateCount; index++) {
                                currentSprite = null;
                                currentSprite = sprites[activeIndices[index]];
                                if (currentSprite != null) {
                                    updateEnemy(currentSprite);
                                }
                            }
                            // The sprite from script command t keeps its AI running while off
                            // screen, so it can follow its route.
                            if (attackDown && sprites[autoIndex] != null && !isOnScreen(sprites[autoIndex])) {
                                updateEnemy(sprites[autoIndex]);
                            }
                        }
                        maybeSpawnItem();
                        updateEffects();
                    } else {
                        // States 15 and 16 get no input or AI; a pan set by startMove moves the
                        // view here.
                        if (actionActive) {
                            updateAction();
                        }
                        candidateCount = 1;
                        activeIndices[0] = 0;
                        currentSprite = null;
                        for (int index = 1; index <= actorCount; index++) {
                            currentSprite = sprites[index];
                            if (currentSprite != null && isOnScreen(currentSprite)) {
                                activeIndices[candidateCount] = index;
                                candidateCount++;
                            }
                        }
                        if (state == 16) {
                            for (int index = 0; index < candidateCount; index++) {
                                if (sprites[activeIndices[index]] != null) {
                                    sprites[activeIndices[index]].tick();
                                }
                            }
                            if (frameCounter >= chapterNumber) {
                                mode = 3;
                                state = previousState;
                            }
                        }
                    }
                    // repaint followed by serviceRepaints paints before this thread goes on, so
                    // the sleep below follows a finished frame.
                    flushFrame();
                    break;
                // Message box timer: with slideSpeed 2000 and 80 ms frames the box closes after 25
                // frames; slideSpeed 0 waits for key 7.
                case 14:
                    pendingAction += frameDelay;
                    currentMenu.updateScroll();
                    if (slideSpeed != 0 && pendingAction >= slideSpeed) {
                        advanceState();
                    }
                    flushFrame();
                    break;
                // Ending and text states only scroll their text box; the ending also loops
                // heroAnim in state 2.
                case 17:
                case 107:
                    if (dialogMenu != null) {
                        dialogMenu.updateScroll();
                    }
                    if (state == 17) {
                        heroAnim.trySetState((byte) 2);
                        heroAnim.tick();
                    }
                    flushFrame();
                    break;
                case 18:
                    // The revive menu opens once the player's state-12 animation reaches its last
                    // tick; until then handleInput still runs each frame.
                    if (player.state == 12 && player.stateTick >= player.stateDuration - 1) {
                        showItemMenu();
                        break;
                    } else {
                        handleInput();
                        flushFrame();
                    }
                    break;
                case 51:
                    // Skill animation: animStep counts up to animMax (7, 18 or 17 by skill), then
                    // the player enters state 13 and play resumes.
                    if (animStep < animMax) {
                        animStep++;
                    } else {
                        animStep = 0;
                        state = 11;
                        player.endCurrentAction();
                        player.trySetState((byte) 13);
                    }
                    updateEffects();
                    flushFrame();
                    break;
                case 52:
                    // The sequence slows to 160 ms frames at step 3, and at its last step returns
                    // to play at 80 ms.
                    if (player.seqPos == 3) {
                        frameDelay = 160;
                    } else if (player.seqPos == player.seqLength - 2 && (frameCounter & 1) == 0) {
                        for (int index = 1; index < candidateCount; index++) {
                            currentSprite = sprites[activeIndices[index]];
                            // Only NPCs with category below 100 that are not in state 12 are
                            // affected. Those with rank below 10 take 120 damage unless they
                            // are the escort, and survivors go to state 10.
                            if (currentSprite != null && currentSprite.category < 100 && currentSprite.state != 12) {
                                currentSprite.endCurrentAction();
                                if (currentSprite.rank < 10) {
                                    if (currentSprite.slot != escortId) {
                                        damageUnit(currentSprite, 120, 0);
                                    }
                                    if (currentSprite.health > 0) {
                                        currentSprite.endCurrentAction();
                                        currentSprite.trySetState((byte) 10);
                                    }
                                } else {
                                    currentSprite.trySetState((byte) 10);
                                }
                                currentSprite.setDirection(directionBetween(currentSprite, player));
                            }
                        }
                    } else if (player.seqPos == player.seqLength - 1) {
                        frameDelay = 80;
                        state = 11;
                        mode = 3;
                    }
                    player.tick();
                    flushFrame();
                    break;
                case 100:
                    // The counter jumps from 3 to 26, so the frame after that, 27, runs
                    // loadBattleAssets.
                    if (frameCounter == 3) {
                        frameCounter = 26;
                    }
                    if (frameCounter == 25) {
                        logoImage = archive.getImage("/HKN.png");
                    }
                    if (frameCounter > 26) {
                        loadBattleAssets();
                    }
                    flushFrame();
                    break;
                case 104:
                    {
                        int threshold = 0;
                        // Help screen animation: after 5 frames on a page, heroAnim plays the move
                        // for the selected page and restarts once the page's frame count passes
                        // its threshold (50, 11, 13 or 13).
                        if (dialogMenu2.frame > 5) {
                            switch (dialogMenu2.selected) {
                                case 0:
                                    {
                                        heroAnim.trySetState((byte) 0);
                                        if (dialogMenu2.frame > 20 && dialogMenu2.frame < 35) {
                                            heroAnim.trySetState((byte) 2);
                                        }
                                        threshold = 50;
                                        break;
                                    }
                                case 1:
                                    {
                                        heroAnim.trySetState((byte) 3);
                                        threshold = 11;
                                        break;
                                    }
                                case 2:
                                    {
                                        heroAnim.trySetState((byte) 4);
                                        threshold = 13;
                                        break;
                                    }
                                case 3:
                                    {
                                        heroAnim.trySetState((byte) 5);
                                        threshold = 13;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (dialogMenu2.frame > threshold) {
                                heroAnim.endCurrentAction();
                                dialogMenu2.frame = 0;
                            }
                        }
                        heroAnim.tick();
                        flushFrame();
                        break;
                    }
                default:
                    flushFrame();
                    break;
            }
            long elapsed;
            // A frame that used up its frameDelay does not sleep, and no time is made up later.
            if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Tutorial goal check, active only when check is true. achieved is set once the player reaches
     * state selectX, with dragDistance equal to selectY for state 4, and the success message shows
     * when the player next returns to state 1.
     */
    private void checkObjective(boolean check) {
        if (check) {
            if (selectX == 4) {
                if (player.state == selectX && dragDistance == selectY) {
                    achieved = true;
                }
            } else if (player.state == selectX) {
                achieved = true;
            }
            if (achieved && player.state == 1) {
                achieved = false;
                showText("操作成功！", 0, false);
            }
        }
    }

    /**
     * Edges that only touch count as overlap, because the tests use >= and <=. The first and third
     * values of each rectangle form one axis and the second and fourth the other; callers pass x,
     * y, width, height, so a box at x 0 width 10 and one at x 10 overlap.
     */
    public static boolean rectOverlap(int topA, int leftA, int heightA, int widthA, int topB, int leftB, int heightB, int widthB) {
        if (leftB + widthB >= leftA && leftB <= leftA + widthA && topB + heightB >= topA && topB <= topA + heightA) {
            return true;
        }
        return false;
    }

    private void maybeSpawnItem() {
        // Runs on every 600th value of playFrames, which counts state-11 frames, with a 50 percent
        // chance. 0 is excluded. At 80 ms frames that is a roll about every 48 seconds.
        if (playFrames != 0 && playFrames % 600 == 0 && Math.abs(GameCanvas.random.nextInt()) % 100 < 50) {
            // The fog tile starts at the map position of the view's top-left corner, -scrollX and
            // -scrollY.
            newEffect = new Tile(null, 0, fogImage, -scrollX, -scrollY, fogImage.getWidth(), fogImage.getHeight());
            addEffect(newEffect);
            newEffect = null;
        }
    }

    /**
     * Returns false and drops the tile when all 20 slots are taken.
     */
    public static boolean addEffect(Tile tile) {
        for (int index = 0; index < 20; index++) {
            if (effects[index] == null) {
                effects[index] = tile;
                return true;
            }
        }
        return false;
    }

    /**
     * A finished tile is freed instead of being updated that frame, and its slot can be reused by
     * addEffect.
     */
    private static void updateEffects() {
        for (int index = 0; index < 20; index++) {
            if (effects[index] != null) {
                if (effects[index].finished) {
                    effects[index] = null;
                } else {
                    effects[index].update();
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle, swapping width and height for transforms 4..7, which
     * turn the region a quarter turn, then resets the clip to the whole screen. Anchor 20 is TOP |
     * LEFT.
     */
    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY) {
        if (transform < 4) {
            graphics.setClip(dstX, dstY, width, height);
            graphics.clipRect(dstX, dstY, width, height);
        } else {
            graphics.setClip(dstX, dstY, height, width);
            graphics.clipRect(dstX, dstY, height, width);
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, 20);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Tiles are numbered left to right, then top to bottom: in a 64-pixel-wide sheet of 16-pixel
     * tiles, index 5 is column 1, row 1, source (16, 16).
     */
    public static void drawTile(Graphics graphics, Image image, int dstX, int dstY, int tileIndex, int tileW, int tileH, int transform) {
        int tilesAcross = image.getWidth() / tileW;
        drawRegion(graphics, image, tileIndex % tilesAcross * tileW, tileIndex / tilesAcross * tileH, tileW, tileH, transform, dstX, dstY);
    }

    /**
     * Draws the whole image through drawRegion so a transform can be applied.
     */
    public static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform) {
        drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
    }

    /**
     * Draws the text four times, offset one pixel diagonally in the outline colour, then once in
     * the fill colour on top.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outline, int fill) {
        graphics.setColor(outline);
        graphics.drawString(text, x + 1, y - 1, 20);
        graphics.drawString(text, x - 1, y + 1, 20);
        graphics.drawString(text, x - 1, y - 1, 20);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(fill);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Breaks text at each '\n' and wherever the running width reaches maxWidth, measured with
     * GameCanvas.font. A '\n' itself is dropped. A '\n' is appended so the last line is always
     * added; text that already ends in '\n' therefore gives an empty last line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String padded = text + '\n';
        for (int i = 0; i < padded.length(); i++) {
            // The width includes the character being tested: with maxWidth 20 and 6-pixel
            // characters the fourth one brings the sum to 24, so the line keeps three characters.
            if ((lineWidth += GameCanvas.font.charWidth(padded.charAt(i))) >= maxWidth || padded.charAt(i) == '\n') {
                lines.addElement(new String(padded.substring(lineStart, i)));
                lineStart = i;
                if (padded.charAt(i) == '\n') {
                    lineStart++;
                }
                // The character that overflowed opens the next line, so its width is counted there.
                lineWidth = padded.charAt(i) == '\n' ? 0 : GameCanvas.font.charWidth(padded.charAt(i));
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    // Splits a '|'-separated string into up to six columns, stride fields per record.
    private static void splitInto(String text, int maxRecords, int stride, String[] col0, String[] col1, String[] col2, String[] col3,
            String[] col4, String[] col5) {
        // Field k goes to column k % stride of record k / stride; a field whose column array is
        // null, or whose column is 6 or more, is skipped. Text after the last '|' is never stored.
        // With stride 6, field 7 is column 1 of record 1.
        int fieldIndex = 0;
        int fieldStart = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                if (fieldIndex % stride == 0 && col0 != null) {
                    col0[fieldIndex / stride] = new String(text.substring(fieldStart, i));
                } else if (fieldIndex % stride == 1 && col1 != null) {
                    col1[fieldIndex / stride] = new String(text.substring(fieldStart, i));
                } else if (fieldIndex % stride == 2 && col2 != null) {
                    col2[fieldIndex / stride] = new String(text.substring(fieldStart, i));
                } else if (fieldIndex % stride == 3 && col3 != null) {
                    col3[fieldIndex / stride] = new String(text.substring(fieldStart, i));
                } else if (fieldIndex % stride == 4 && col4 != null) {
                    col4[fieldIndex / stride] = new String(text.substring(fieldStart, i));
                } else if (fieldIndex % stride == 5 && col5 != null) {
                    col5[fieldIndex / stride] = new String(text.substring(fieldStart, i));
                }
                fieldIndex++;
                if (fieldIndex / stride >= maxRecords) {
                    return;
                }
                fieldStart = i + 1;
            }
        }
    }

    /**
     * Starts a level from the title menus: drops the title images, plays gbg.mid, makes a new
     * player, runs /var.s to set up variables, drops archive, resets the session and loads the
     * level script, which then runs from run().
     */
    private void loadStage(String name) {
        logoImage = null;
        gameMenuList = null;
        buyMenu2 = null;
        backgroundImage = null;
        iconImage = null;
        menuHeroImage = null;
        menuRowImage = null;
        menuLabelsImage = null;
        cursorImage = null;
        backdropPixels = null;
        if (audioManager != null) {
            SoundPlayer.close();
            audioManager = null;
        }
        audioManager = new SoundPlayer("/gbg.mid", "audio/midi", true);
        SoundPlayer.play();
        audioPak = null;
        initPlayer();
        animStep = 0;
        // loadScript must run before archive is cleared, since it reads /var.s from archive, or
        // from co.pak when archive lacks it.
        loadScript();
        archive = null;
        System.gc();
        printFreeMemory();
        scrollY = 0;
        scrollX = 0;
        resetSession("");
        // Keys are unlocked right after resetSession locks them; handleKeyEvent has no case for
        // the loading state 13, so presses there do nothing.
        keysLocked = false;
        // The level script is read from co.pak; it is expected to open the level pak and load the
        // map.
        parseScript(defaultResources, name);
        flushFrame();
    }

    /**
     * Replaces both cache arrays, dropping every cached image and card at once.
     */
    private static void clearCaches() {
        imageKeys = null;
        imageCache = null;
        imageKeys = new String[30];
        imageCache = new Image[30];
        imageCount = 0;
        cardKeys = null;
        cardCache = null;
        cardKeys = new String[20];
        cardCache = new SpriteData[20];
        cardCount = 0;
    }

    /**
     * Returns the cached image when name matches one of the first imageCount keys. Otherwise it
     * loads from pak and caches only a non-null result, so a missing image is asked for from pak
     * again on every call.
     */
    public static Image loadImage(PakArchive pak, String name) {
        int index = 0;
        System.out.println("setImgMax = " + imageCount);
        for (int i = 0; i < imageCount; i++) {
            if (name.compareTo(imageKeys[i]) == 0) {
                return imageCache[i];
            }
        }
        imageCache[imageCount] = pak.getImage(name);
        if (imageCache[imageCount] != null) {
            imageKeys[imageCount] = name;
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return null;
    }

    /**
     * Same lookup as loadImage for card data; a found file is parsed into a new SpriteData and
     * cached.
     */
    public static SpriteData loadCard(PakArchive pak, String name) {
        int index = 0;
        System.out.println("setCrdMax = " + cardCount);
        for (int i = 0; i < cardCount; i++) {
            if (name.compareTo(cardKeys[i]) == 0) {
                return cardCache[i];
            }
        }
        byte[] bytes;
        if ((bytes = pak.loadBytes(name)) != null) {
            cardKeys[cardCount] = name;
            cardCache[cardCount] = new SpriteData(bytes);
            cardCount++;
            return cardCache[cardCount - 1];
        }
        return null;
    }

    /**
     * Raises maxRage by 50 up to 150, so 110 becomes 150, not 160, and refills health; current
     * rage in hitCount is left as it is.
     */
    private static void restoreEnergy() {
        player.maxRage += 50;
        if (player.maxRage >= 150) {
            player.maxRage = 150;
        }
        player.health = player.maxHealth;
    }

    /**
     * Raises the usable weapon count to score when higher and saves both records at once.
     */
    private void recordBest(int score) {
        if (score > bestRecords[3]) {
            bestRecords[3] = (byte) score;
            saveRecords();
        }
    }

    /**
     * Script command M: enters the loading state, frees effects, the tile sheet and caches, and
     * opens the named pak as archive for the map commands that follow.
     */
    private void enterLevel(String name) {
        state = 13;
        levelName = name;
        clearSprites();
        clearCaches();
        archive = null;
        System.gc();
        archive = new PakArchive(name, true);
    }

    /**
     * First visible tile column from scrollX; the shift by 4 assumes 16-pixel tiles as the
     * renderer does, and 0 is returned before a map has set tileWidth.
     */
    private int getTileOffsetX() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(scrollX) >> 4;
    }

    private int getTileOffsetY() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(scrollY) >> 4;
    }

    /**
     * Visible columns: one more than mapTilesX unless the view is aligned with the map's right
     * edge, since a partly shown tile adds a column.
     */
    private int getRenderCols() {
        if (mapCols * tileWidth + scrollX == GameCanvas.screenWidth) {
            return mapTilesX;
        }
        return mapTilesX + 1;
    }

    private int getRenderRows() {
        if (mapRows * tileHeight + scrollY == GameCanvas.panelHeight) {
            return mapTilesY;
        }
        return mapTilesY + 1;
    }

    /**
     * Reads the next map byte and moves byteCursor on by one.
     */
    private byte readByte() {
        byte value = mapData[byteCursor];
        byteCursor++;
        return value;
    }

    /**
     * Loads the unit tables. name.str starts with a two-byte count, then one 25-byte record per
     * type: three bytes, five big-endian shorts and twelve bytes. name.sts holds six '|'-separated
     * text fields per type.
     */
    private void loadStrings(String name) {
        byte[] data;
        // The count comes from the first two bytes, high byte first; the reader below skips those
        // same two bytes with readShort before the records.
        typeCount = (data = defaultResources.loadBytes("/" + name + ".str"))[0] << 8 | data[1] & 0xff;
        typeNames = new String[typeCount];
        loadedNames = new String[typeCount];
        strTypes = new String[typeCount];
        hintTexts = new String[typeCount];
        strExtra = new String[typeCount];
        strTail = new String[typeCount];
        splitInto(defaultResources.getString("/" + name + ".sts"), typeCount, 6, typeNames, loadedNames, strTypes, hintTexts, strExtra, strTail);
        unitKind = new byte[typeCount];
        unitCategory = new byte[typeCount];
        unitRank = new byte[typeCount];
        unitMaxHealth = new int[typeCount];
        unitMaxRage = new int[typeCount];
        unitDefense = new int[typeCount];
        unitAttackDamage = new int[typeCount];
        unitKnockdownResistance = new int[typeCount];
        unitAttackChance = new byte[typeCount];
        unitAttackInterval = new byte[typeCount];
        unitMoveStep = new byte[typeCount];
        unitChaseRange = new byte[typeCount];
        unitAttackReach = new byte[typeCount];
        unitAiMode = new byte[typeCount];
        unitFlag2 = new byte[typeCount];
        unitCanAttack = new byte[typeCount];
        unitMovable = new byte[typeCount];
        unitDrawLayer = new byte[typeCount];
        unitDamageable = new byte[typeCount];
        unitTouchTrigger = new byte[typeCount];
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream reader;
            (reader = new DataInputStream(stream)).readShort();
            for (int i = 0; i < typeCount; i++) {
                unitKind[i] = reader.readByte();
                unitCategory[i] = reader.readByte();
                unitRank[i] = reader.readByte();
                // Shorts are read signed, so stored values above 32767 come out negative.
                unitMaxHealth[i] = reader.readShort();
                unitMaxRage[i] = reader.readShort();
                unitDefense[i] = reader.readShort();
                unitAttackDamage[i] = reader.readShort();
                unitKnockdownResistance[i] = reader.readShort();
                unitAttackChance[i] = reader.readByte();
                unitAttackInterval[i] = reader.readByte();
                unitMoveStep[i] = reader.readByte();
                unitChaseRange[i] = reader.readByte();
                unitAttackReach[i] = reader.readByte();
                unitAiMode[i] = reader.readByte();
                unitFlag2[i] = reader.readByte();
                unitCanAttack[i] = reader.readByte();
                unitMovable[i] = reader.readByte();
                unitDrawLayer[i] = reader.readByte();
                unitDamageable[i] = reader.readByte();
                unitTouchTrigger[i] = reader.readByte();
            }
            reader.close();
            stream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Script command 3: resets the sprite table to just the player, loads and parses mapName from
     * archive, loads the tile sheet backgroundName and sizes the back buffer. The layout after the
     * header is the cells, two transform lists, the cell script names and one trailing byte.
     */
    private boolean loadMap(String mapName, String backgroundName) {
        mode = 4;
        scrollY = 0;
        scrollX = 0;
        fullRedraw = true;
        dialogTexts = null;
        currentSprite = null;
        sprites = null;
        sprites = new Sprite[120];
        actorCount = 0;
        clearCaches();
        effects = null;
        effects = new Tile[20];
        sprites[0] = player;
        player.resetAnimation();
        byteCursor = 0;
        mapData = archive.loadBytes(mapName);
        // Header: columns, rows, tile width and tile height, one signed byte each.
        mapCols = readByte();
        this.mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        bankIndex = mapCols * tileWidth;
        terrainA = new byte[mapCols][this.mapRows];
        terrainB = new byte[mapCols][this.mapRows];
        // Cells are stored row by row, two bytes each. Math.abs keeps the tile number and drops
        // the sign, which isWalkable still reads from mapData as the blocking mark.
        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                terrainA[col][row] = (byte) Math.abs(mapData[byteCursor]);
                byteCursor++;
                terrainB[col][row] = (byte) Math.abs(mapData[byteCursor]);
                byteCursor++;
            }
        }
        bankData = new byte[mapCols][this.mapRows];
        // Each entry is a two-byte big-endian cell index and a value added to that cell's
        // transform; the index is row * mapCols + col, so 130 with 40 columns is column 10, row 3.
        int bankCount = readByte() & 0xff;
        byte[] pair = new byte[2];
        for (int n = 0; n < bankCount; n++) {
            pair[0] = readByte();
            pair[1] = readByte();
            int packed;
            int bankX = (packed = pair[0] << 8 | pair[1] & 0xff) % mapCols;
            int bankY = packed / mapCols;
            byte value = readByte();
            bankData[bankX][bankY] += value;
        }
        // Second list, same form, but its values are shifted into bits 3 and up for the upper
        // layer.
        int shiftCount = readByte() & 0xff;
        byte[] pair2 = new byte[2];
        for (int n = 0; n < shiftCount; n++) {
            pair2[0] = readByte();
            pair2[1] = readByte();
            int packed;
            int shiftX = (packed = pair2[0] << 8 | pair2[1] & 0xff) % mapCols;
            int shiftY = packed / mapCols;
            byte value = readByte();
            bankData[shiftX][shiftY] += value << 3;
        }
        // Script names: each has a two-byte cell index, a length byte and that many bytes decoded
        // with the platform's default charset.
        byte stringCount = readByte();
        dialogTexts = new String[stringCount];
        cursorOffsets = new int[stringCount];
        int textIndex = 0;
        for (int t = 0; t < stringCount; t++) {
            // Java evaluates the left readByte first, so the high byte of the index comes first.
            int offset = readByte() << 8 | readByte() & 0xff;
            byte length = readByte();
            cursorOffsets[textIndex] = offset;
            String text = new String(mapData, byteCursor, length);
            byteCursor += length;
            dialogTexts[textIndex] = text;
            textIndex++;
        }
        // One trailing byte is skipped.
        readByte();
        loadBackground(backgroundName);
        // The sheet is cut into 16-pixel tiles: tile n comes from column (n - 1) % tilesAcross and
        // row (n - 1) / tilesAcross, so in a 128-pixel-wide sheet tile 10 is at (16, 16).
        int tilesAcross = mapImage.getWidth() >> 4;
        int tilesDown = mapImage.getHeight() >> 4;
        bonusGold = tilesAcross;
        int tileCount = tilesAcross * tilesDown;
        tileSrcX = new int[tileCount];
        tileSrcY = new int[tileCount];
        for (int row = 0; row < tilesDown; row++) {
            for (int col = 0; col < tilesAcross; col++) {
                tileSrcX[row * tilesAcross + col] = col << 4;
                tileSrcY[row * tilesAcross + col] = row << 4;
            }
        }
        // The buffer is one tile larger than the view each way so partly shown tiles at both edges
        // fit: a 240 x 288 view gives 15 x 18 tiles and a 256 x 304 buffer.
        viewCols = mapTilesX = GameCanvas.screenWidth >> 4;
        viewRows = mapTilesY = GameCanvas.panelHeight >> 4;
        backBuffer = Image.createImage(viewCols + 1 << 4, viewRows + 1 << 4);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setColor(0);
        bonusGold = mapImage.getWidth() >> 4;
        // The map is ready, so the script may go on.
        mode = 3;
        return true;
    }

    /**
     * Drops every effect and the tile sheet, then asks for a collection.
     */
    private void clearSprites() {
        effects = null;
        effects = new Tile[20];
        mapImage = null;
        System.gc();
    }

    private void loadBackground(String name) {
        clearSprites();
        mapImage = archive.getImage(name);
    }

    /**
     * Returns the position of the first script name attached to cell index value, or -1 when the
     * cell has none.
     */
    private int findIndex(int value) {
        for (int i = 0; i < cursorOffsets.length; i++) {
            if (value == cursorOffsets[i] && dialogTexts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Presses are ignored while keysLocked is set and for key 11. Otherwise the key is queued
     * for run().
     */
    public final void keyPressed(int key) {
        if (keysLocked) {
            return;
        }
        if (key == 11) {
            return;
        }
        pendingKey = key;
        keyQueued = true;
    }

    // Game screen: key handling for the in-game controls and the menu screens.
    /**
     * Dispatches one key press on the static state. Each menu state owns one ListMenu, which is
     * built when the state is entered and set to null when it is left. Keys 5, 6 and KEY_NUM5 choose
     * an entry and key 7 backs out. In play, 1-4 pair with KEY_NUM2, KEY_NUM8, KEY_NUM4 and
     * KEY_NUM6 for the four directions.
     */
    private void handleKeyEvent(int key) {

        // The sign is dropped, so a code and its negative are handled alike.
        key = Math.abs(key);
        switch (state) {

        default:
            break;

        // In play, directions set held flags, fire attacks, 6 opens the pause menu, 7 the item
        // menu, 8 and KEY_NUM1 or KEY_NUM3 use the current skill, and 9 or KEY_STAR changes it.
        case 11:
            switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case KEY_NUM2:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM8:
                // count quick repeated direction presses
                if (player.phase == 0) {
                    if (System.currentTimeMillis() - lastTapTime < doubleTapWindow) {
                        tapCount++;
                    } else {
                        tapCount = 0;
                    }
                    lastTapTime = System.currentTimeMillis();
                }
                // The second of two presses under doubleTapWindow ms apart makes tapCount 1, which
                // latches the dash and resets the count.
                if (tapCount == 1) {
                    tapCount = 0;
                    fireLatched = true;
                }
                switch (key) {
                case 1:
                case KEY_NUM2:
                    upPressed = true;
                    break;
                case 2:
                case KEY_NUM8:
                    downPressed = true;
                    break;
                case 3:
                case KEY_NUM4:
                    leftPressed = true;
                    break;
                case 4:
                case KEY_NUM6:
                    rightPressed = true;
                    break;
                }
                break;
            case 5:
            case KEY_NUM5:
                // With a dash latched, fire starts state 4 with dragDistance 1 and uses up the
                // latch.
                if (fireLatched) {
                    dragDistance = 1;
                    player.trySetState((byte) 4);
                    fireLatched = false;
                    break;
                }
                // Otherwise state 3 is asked for; two further quick presses counted while a
                // hitting frame of state 3 or 4 shows chain to state 4 or 5.
                player.trySetState((byte) 3);
                // count quick repeated fire presses while an attack can be chained
                if ((player.state == 3 || player.state == 4)
                        && player.flipped[player.curFrame]) {
                    if (System.currentTimeMillis() - lastSoftKeyTime < doubleTapWindow) {
                        secondTapCount++;
                    } else {
                        secondTapCount = 0;
                    }
                }
                if (secondTapCount == 2) {
                    secondTapCount = 0;
                    if (player.state == 3) {
                        dragDistance = 0;
                        player.endCurrentAction();
                        player.trySetState((byte) 4);
                    } else if (player.state == 4) {
                        player.endCurrentAction();
                        player.trySetState((byte) 5);
                    }
                }
                lastSoftKeyTime = System.currentTimeMillis();
                break;
            case 6:
                mainMenu = new ListMenu(pauseMenuItems, panelImage, 0, 0, pauseMenuItems.length, 55, 26);
                mainMenu.centerVertically();
                mainMenu.centerHorizontally();
                mainMenu.show();
                mainMenu.setVisible(true);
                state = 31;
                break;
            case 7:
                helpMenu = new ListMenu(itemMenuItems, panelImage, 0, 0, itemMenuItems.length, 55, 26);
                helpMenu.centerVertically();
                helpMenu.centerHorizontally();
                helpMenu.show();
                helpMenu.setVisible(true);
                state = 32;
                break;
            case 8:
            case KEY_NUM1:
            case KEY_NUM3:
                // The skill's cost comes out of hitCount, 25, 50 or 100 for skills 1, 2 and 3;
                // with too little a message box opens in state 14 instead.
                switch (player.phaseVariant) {
                case 1:
                    if (player.hitCount >= 25) {
                        player.hitCount -= 25;
                        animMax = 7;
                        state = 51;
                        break;
                    }
                    layoutText("怒气不足，请于道具菜单获取。", 0, false);
                    break;
                case 2:
                    if (player.hitCount >= 50) {
                        player.hitCount -= 50;
                        animMax = 18;
                        // The effect is centred on the current frame: posX + frameDxB +
                        // cellWidth/2. For example, 100 + (-10) + 40/2 = 110. The same rule gives
                        // the y value.
                        newEffect = new Tile(player, 0, ppImage,
                                player.posX + player.frameDxB[player.curFrame] + (player.cellWidth[player.curFrame] >> 1),
                                player.posY + player.baseShiftY[player.curFrame] + (player.cellHeight[player.curFrame] >> 1),
                                26, 26);
                        addEffect(newEffect);
                        state = 51;
                        break;
                    }
                    layoutText("怒气不足，请于道具菜单获取。", 0, false);
                    break;
                case 3:
                    if (player.hitCount >= 100) {
                        player.hitCount -= 100;
                        animMax = 17;
                        state = 51;
                        break;
                    }
                    layoutText("怒气不足，请于道具菜单获取。", 0, false);
                    break;
                }
                break;
            case 9:
            case KEY_STAR:
                // Cycles the skill 1→2→3→1, since 3 % 3 + 1 = 1. A phaseVariant of 0 becomes 1.
                player.phaseVariant = player.phaseVariant % 3 + 1;
                break;
            }
            break;

        // Portrait dialog: after 3 frames, up goes back a line and down or fire goes forward; past
        // the last line the earlier state returns and previousState becomes 12.
        case 12:
            if (frameCounter > 3) {
                switch (key) {
                case 1:
                case KEY_NUM2:
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    break;
                case 2:
                case 5:
                case KEY_NUM5:
                case KEY_NUM8:
                    cursorIndex++;
                    if (cursorIndex >= dialogLines.length) {
                        mode = 3;
                        state = previousState;
                        previousState = 12;
                    }
                    break;
                }
            }
            break;

        // Key 7 closes a message before its time is up.
        case 14:
	            switch (key) {
            case  7:
                advanceState();
                break;
            }
            break;

        // Fire on the ending returns to the title.
        case 17:
	            switch (key) {
            case  5:
            	showText("返回主界面\n请稍候...", 2000, false);
                flushFrame();
                dialogMenu = null;
                resetGame();
                break;
            }
            break;

        // Key 7 leaves the platform pause.
        case 53:
	            switch (key) {
            case  7:
                restoreState();
                break;
            }
            break;

        case 31:
	            // The menu takes the key first, so getSelected below already reflects any move it
	            // made.
	            mainMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                mainMenu = null;
	                state = 11;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                switch (mainMenu.getSelected()) {
	                case 3:
	                	showText("返回主界面\n请稍候...", 2000, false);
	                    flushFrame();
	                    // Quit sets the player's state, tick and duration directly, then resetGame
	                    // returns to the title.
	                    player.stateDuration = 9999;
	                    player.state = (byte) (player.stateTick = 0);
	                    resetGame();
	                    break;
	                case 1:
	                    initHeroMenu();
	                    break;
	                case 0:
	                    mainMenu = null;
	                    state = 11;
	                    break;
	                case 2:
	                    // The menu is given a copy of the labels.
	                    String[] strLabels = new String[soundMenuItems.length];
	                    for (int w = 0; w < strLabels.length; ++w) {
	                        strLabels[w] = soundMenuItems[w];
	                    }
	                    buyMenu = new ListMenu(strLabels, panelImage, 0, 0, strLabels.length, 100, 50);
	                    buyMenu.centerVertically();
	                    buyMenu.centerHorizontally();
	                    buyMenu.setTextOffset(5, 5);
	                    buyMenu.show();
	                    buyMenu.setVisible(true);
	                    previousState = state;
	                    state = 34;
	                    break;
	                }

	                break;
	            }

	            break;
        case 32:
	            helpMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                helpMenu = null;
	                state = 11;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                switch (helpMenu.getSelected()) {
	                case 0:
	                    buyMenu3 = new ListMenu(buyItems, panelImage, 0, 0, buyItems.length, 55, 26);
	                    buyMenu3.centerVertically();
	                    buyMenu3.centerHorizontally();
	                    buyMenu3.show();
	                    buyMenu3.setVisible(true);
	                    state = 37;
	                    break;
	                case 1:
	                	layoutText("当前任务:\n" + currentTaskText, 0, false);
	                    break;

	                case 2:
	                    String[] teachLabels = new String[weaponNames.length];
	                    int index = 0;
	                    // Weapons at index bestRecords[3] and above show a locked notice in place
	                    // of their text.
	                    while (index < teachLabels.length) {
	                        if (index < bestRecords[3]) {
	                            teachLabels[index] = weaponNames[index];
	                        } else {
	                            teachLabels[index] = "该武器尚未获得，不能使用。";
	                        }

	                        ++index;
	                    }

	                    levelMenuBox = new ListMenu(teachLabels, weaponImage, panelImage, 0, 0, 4, GameCanvas.screenWidth - 35, 32, 32,
	                                                                                       16567206);
	                    // move the cursor to the weapon in use
	                    index = 0;
	                    while (index < currentStage) {
	                        levelMenuBox.handleKey(2);
	                        ++index;
	                    }
                        levelMenuBox.textColor = 16567206;
	                    levelMenuBox.centerVertically();
	                    levelMenuBox.centerHorizontally();
	                    levelMenuBox.setTextOffset(5, 5);
	                    previousState = state;
	                    state = 35;
	                    break;
	                }

	                break;
	            }

	            break;
        case 33:
	            aboutMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                aboutMenu = null;
	                state = 103;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                switch (aboutMenu.getSelected()) {
	                case 4:
	                	AppHost.instance.openLink("http://www.examplesoft.example/wapbbs/wap_listb.asp?boardID=3");
	                    break;
	                case 0:
	                	showDialog(
	                    		"\n\n真三国无双II\n\n"+
	                    		"三国有虎将，子龙世无双！"+
	                    		"东汉末年，群雄割据，赵云身为刘备帐下大将之一，不仅武艺盖世，更兼品德无双、智谋出众。其身经百战，建功无数，终辅刘备成就霸业。英雄气概冠于寰宇，传奇事迹老幼皆知，无愧为“三国第一虎将”！本作着重描述赵云数场经典战役，关卡设计巧妙，在游戏的同时，从一定程度上良好地体现了《三国演义》原作精髓。\n\n"
	                    		,null,16777215, false, true, false);
	                    break;
	                case 2:
	                	// Only the version text sets dialogShown, so paint adds logoImage under
	                	// its last lines.
	                	showDialog("\n\n真三国无双II\n\n"+
	                    		"版本号: 1.0\n\n"+
	                    		"示例工作室\nExampleSoft版权所有\n\n"+
	                    		"公司网址：\n" + "www.examplesoft.example"+"\n\n\n\n", null,16777215, true, true, false);
	                    dialogShown = true;
	                    break;
	                case 3:
	                	showDialog("\n\n真三国无双II\n\n"+
	                    		"出品人: 何一\n项目经理: 吕二\n策划顾问: 施三\n\n"+
	                    		"策划: 孔四\n美术: 曹五 严六 华七\n程序: 吕二 金八\n测试: 魏九 陶十"+"\n\n特别感谢:\n"+ "姜甲 戚乙 谢丙 邹丁(玩家)\n"
	                    ,null,16777215, false, true, false);
	                    break;
	                case 1:
	                    initHeroMenu();
	                    break;
	                }

	                break;
	            }

	            break;
        case 34:
	         		// When opened from the pause menu the list itself takes no keys, so its
	         		// selection stays on row 0 and only the music flag can change.
	         		if (previousState != 31) {
	                buyMenu.handleKey(key);
	            }
	            switch (key) {
	            case  4:
	            case KEY_NUM4:
	            case KEY_NUM6:
	            case  3:
	                // Left or right toggles the selected row: row 0 flips the music flag and stops
	                // or restarts the music, row 1 flips bestRecords[1]. The flags are saved the
	                // next time saveRecords runs.
	                switch (buyMenu.getSelected()) {
	                case 1:
	                    bestRecords[1] = (byte) (bestRecords[1] + 1 & 1);
	                    break;
	                case 0:
	                    if (bestRecords[0] == 1) {
	                        bestRecords[0] = 0;
	                        if (audioManager != null) {
	                            audioManager.stop();
	                        }
	                    } else {
	                        bestRecords[0] = 1;
							if (audioManager != null) {
								SoundPlayer.play();
							}
	                    }
	                    break;
	                }
	            break;

	            case  7:
	                buyMenu = null;
	                // Back returns to previousState and shows again whichever menu is still set,
	                // the title list first.
	                state = previousState;
	                if (gameMenuList != null) {
	                    gameMenuList.show();
	                } else if (mainMenu != null) {
	                    mainMenu.show();
	                }
	                break;
	            }
	            break;
        case 35:
	            levelMenuBox.handleKey(key);
	            switch (key) {
	            case  7:
	            case 11:
	                levelMenuBox = null;
	                state = previousState;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                final int selected = levelMenuBox.getSelected();
	                // Choosing a locked weapon leaves the list open.
	                if (selected >= bestRecords[3]) {
	                    break;
	                }
	                // loadStage runs only when the weapon actually changes.
	                if (currentStage != selected) {
	                    loadStage(selected);
	                }

	                levelMenuBox = null;
	                state = previousState;
	                break;
	            }
	            break;
        case 37:
	            buyMenu3.handleKey(key);
	            switch (key) {
	            case  7:
	                buyMenu3 = null;
	                state = 32;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                // Paid items call PurchaseHelper.confirm and apply their effect only when it
	                // returns true.
	                switch (buyMenu3.getSelected()) {
	                case 1:
	                    if (!PurchaseHelper.confirm(2, "满血购买成功！")) {
	                        break;
	                    }
	                    healPlayer(player.maxHealth);
	                    break;
	                case 2:
	                    if (!PurchaseHelper.confirm(2, "满怒购买成功！")) {
	                        break;
	                    }
	                    addMana(player.maxRage);
	                    break;
	                case 0:
	                    gameMenu = new ListMenu(gameMenuItems, panelImage, 0, 0, gameMenuItems.length, 55, 26);
	                    gameMenu.centerVertically();
	                    gameMenu.centerHorizontally();
	                    gameMenu.show();
	                    gameMenu.setVisible(true);
	                    state = 39;
	                    break;
	                }

	                break;
	            }
	            break;
        case 38:
	            cheatMenu.handleKey(key);
	            switch (key) {
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                // A confirmed revive heals fully and puts the player back into play; refusing
	                // shows a message and returns to the title.
	                switch (cheatMenu.getSelected()) {
	                case 0:
	                    if (!PurchaseHelper.confirm(2, "复活购买成功！")) {
	                        break;
	                    }
	                    healPlayer(player.maxHealth);
	                    // Revive order: heal, end the current action, then force state 1 and
	                    // movable 1, and return to play.
	                    player.endCurrentAction();
	                    player.trySetState((byte) 1);
	                    player.movable = 1;
	                    cheatMenu = null;
	                    state = 11;
	                    break;
	                case 1:
	                    layoutText("游戏失败！\n返回主界面...", 2000, false);
	                    flushFrame();
	                    resetGame();
	                    break;
	                }

	                break;
	            }
	            break;
        case 39:
	            gameMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                gameMenu = null;
	                state = 37;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                switch (gameMenu.getSelected()) {
	                case 2:
	                    confirmMenu2 = new ListMenu(achievementTitles, panelImage, 0, 0, 4, 55, 26);
	                    confirmMenu2.centerVertically();
	                    confirmMenu2.centerHorizontally();
	                    confirmMenu2.show();
	                    confirmMenu2.setVisible(true);
	                    state = 40;
	                    break;
	                }

	            default:
	                break;
	            }
	            break;
        case 40:
	            confirmMenu2.handleKey(key);
	            switch (key) {
	            case  7:
	                confirmMenu2 = null;
	                state = 39;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                confirmMenu2.getSelected();
	                break;
	            default:
	                break;
	            }
	            break;
        case 102:
	            // Fire skips the menu slide-in and shows the title list at once.
	            if (key == 5 || key == KEY_NUM5) {
	                gameMenuList =
	                    new ListMenu(mainMenuItems, null, 0, 60, mainMenuItems.length, 25 + 50 + 41, 23 + 7);
	                state = 103;
	            }
	            break;
        case 103:
	            gameMenuList.handleKey(key);
	            // cursorRow follows the selection so paint draws the cursor on that row.
	            cursorRow = gameMenuList.getSelected();
	            switch (key) {
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                switch (cursorRow) {
	                case 3:
	                	// run() sees -1 at the top of its next loop, stops the music and exits.
	                	state = -1;
	                	break;
	                case 0:
	                    bannerPanel = new ListMenu(levelMenuItems, panelImage, 0, 100, levelMenuItems.length, 70, 26);
	                    bannerPanel.centerVertically();
	                    bannerPanel.centerHorizontally();
	                    bannerPanel.show();
	                    bannerPanel.setVisible(true);
	                    state = 105;
	                    break;
	                case 1:
	                    String[] aboutMenuLabels = new String[aboutMenuItems.length];
	                    for (int i = 0; i < aboutMenuLabels.length; ++i) {
	                        aboutMenuLabels[i] = aboutMenuItems[i];
	                    }
	                    aboutMenu = new ListMenu(aboutMenuLabels, panelImage, 0, 0, aboutMenuLabels.length, 25 + 5 + 15 + 8, 23 + 3);
	                    aboutMenu.centerHorizontally();
	                    aboutMenu.centerVertically();
	                    aboutMenu.show();
	                    aboutMenu.setVisible(true);
	                    state = 33;
	                    break;
	                case 2:
	                    String[] strLabels = new String[soundMenuItems.length];
	                    for (int w = 0; w < strLabels.length; ++w) {
	                        strLabels[w] = soundMenuItems[w];
	                    }
	                    buyMenu = new ListMenu(strLabels, panelImage, 0, 0, strLabels.length, 100, 50);
	                    buyMenu.centerVertically();
	                    buyMenu.centerHorizontally();
	                    buyMenu.setTextOffset(5, 5);
	                    buyMenu.show();
	                    buyMenu.setVisible(true);
	                    previousState = state;
	                    state = 34;
	                    break;
	                }

	                break;
	            }
	            break;
        case 104:
	            // Up or down ends heroAnim's current action before run() starts the animation for
	            // the newly selected page.
	            dialogMenu2.handleKey(key);
	            switch (key) {
	            case  7:
	                heroAnim.endCurrentAction();
	                dialogMenu2 = null;
	                state = previousState;
	                break;
	            case  1:
	            case  2:
	            case KEY_NUM2:
	            case KEY_NUM8:
	                heroAnim.endCurrentAction();
	                break;
	            }
	            break;
        case 105:
	            bannerPanel.handleKey(key);
	            int bannerSelection = bannerPanel.getSelected();
	            switch (key) {
	            case  7:
	                bannerPanel = null;
	                state = 103;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                switch (bannerSelection) {
	                case 1:
	                    checkFlag = true;
	                    loadStage("/0.s");
	                    break;
	               	case 0:
	                    checkFlag = false;
	                    // Only the first bestRecords[2] stage names are listed.
	                    String[] stageLabels = new String[bestRecords[2]];
	                    int stage = 0;
	                    while (stage < bestRecords[2]) {
	                        stageLabels[stage] = heroNames[stage];
	                        ++stage;
	                    }

	                    buyMenu2 = new ListMenu(stageLabels, panelImage, 0, 100, stageLabels.length, 70, 26);
	                    buyMenu2.centerVertically();
	                    buyMenu2.centerHorizontally();
	                    buyMenu2.show();
	                    buyMenu2.setVisible(true);
	                    state = 106;
	                    break;
	                }

	                break;
	            }
	            break;
        case 106:
	            buyMenu2.handleKey(key);
	            switch (key) {
	            case  7:
	                buyMenu2 = null;
	                state = 105;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                selectedStage = buyMenu2.getSelected();
	                // A stage whose bestTimes entry is not 1 goes to the buy menu. An unlocked
	                // one loads "/" + (index + 1) + ".s", so index 0 loads "/1.s". The tutorial
	                // uses "/0.s".
	                if (bestTimes[selectedStage] != 1) {
	                    buyLevelMenu = new ListMenu(buyLevelItems, panelImage, 0, 100, buyLevelItems.length, 70, 26);
	                    buyLevelMenu.centerVertically();
	                    buyLevelMenu.centerHorizontally();
	                    buyLevelMenu.show();
	                    buyLevelMenu.setVisible(true);
	                    state = 110;
	                    break;
	                }
	                loadStage("/" + (selectedStage + 1) + ".s");
	                break;
	            }
	            break;
        case 107:
        case 108:
            dialogMenu.handleKey(key);
            // Only key 7 closes the text. State 108, opened by script command 5, also resumes the
            // script.
            if (key != 7) {
                break;
            }
            dialogMenu = null;
            if (state == 108) {
                mode = 3;
            }
            state = previousState;
            break;
        case 110:
	            buyLevelMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                buyLevelMenu = null;
	                state = 106;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                int buySelection = buyLevelMenu.getSelected();
	                // The menu is closed and state set back to 106 before the purchase call, so
	                // stage select returns whatever the outcome; a confirmed purchase opens the
	                // stage and saves at once.
	                buyLevelMenu = null;
	                state = 106;
	                if (buySelection != 0 || !PurchaseHelper.confirm(2, "关卡购买成功！")) {
	                    break;
	                }
	                bestTimes[selectedStage] = 1;
	                saveRecords();
	                break;
	            }
	            break;
        case 36:
	            confirmMenu.handleKey(key);
	            // The selection is read before the switch; choice 0 returns to the earlier state
	            // and choice 1 starts the first stage from oe.pak.
	            int confirmSelection = confirmMenu.getSelected();
	            switch (key) {
	            case  7:
	                confirmMenu = null;
	                state = previousState;
	                break;
	            case  5:
	            case  6:
	            case KEY_NUM5:
	                confirmMenu = null;
	                switch (confirmSelection) {
	                case 0:
	                    state = previousState;
	                    break;
	                case 1:
	                    archive = null;
	                    archive = new PakArchive("/oe.pak", true);
	                    loadStage("/1.s");
	                    break;
	                }
	            }
	            break;
        }
    }


    /**
     * Builds a full-screen text box in state 107 over the title background, with as many rows as
     * fit in screenHeight - 32: 20 rows on a 320-pixel screen with 14-pixel lines. previousState
     * records the caller's state for key 7.
     */
    private void showDialog(String text, Image image, int textColor, boolean centered, boolean scrolling, boolean enabled) {
        this.dialogShown = false;
        String[] lines = wrapText(text, this.screenWidth - 40);
        int lineHeight = font.getHeight() * 6 / 5;
        (this.dialogMenu = new ListMenu(lines, image, 0, 0, (this.screenHeight - 32) / lineHeight, this.screenWidth - 35, lineHeight)).textColor = textColor;
        this.dialogMenu.style = 2;
        this.dialogMenu.centerVertically();
        this.dialogMenu.centerHorizontally();
        this.dialogMenu.setTextOffset(2, 5);
        this.dialogMenu.centered = centered;
        this.dialogMenu.scrolling = scrolling;
        this.dialogMenu.enabled = enabled;
        this.previousState = state;
        state = 107;
    }

    /**
     * Opens control help in state 104: six pages with buttonImage icons, returning to the caller's
     * state on key 7.
     */
    private void initHeroMenu() {
        (this.dialogMenu2 = new ListMenu(controlHelpTexts, buttonImage, panelImage, 0, 0, 6, this.screenWidth - 35, 32, 32, 16567206)).textColor = 16567206;
        this.dialogMenu2.centerVertically();
        this.dialogMenu2.centerHorizontally();
        this.dialogMenu2.setTextOffset(5, 5);
        this.previousState = state;
        state = 104;
    }

    /**
     * Any release clears all four held directions, even while another direction is still down. In
     * play the player is asked to stand in state 1, and a latched dash is dropped.
     */
    protected final void keyReleased(int keyCode) {
        Math.abs(keyCode);
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        switch (state) {
            case 11:
                player.trySetState((byte) 1);
                if (this.fireLatched) {
                    this.fireLatched = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Damage counts only while Sprite.loopStates marks the player's state. It also adds to
     * hitCount, so taking hits builds rage. At zero health the tutorial keeps the player at 5;
     * otherwise updateMarch starts the death sequence.
     */
    public final void applyDamageToPlayer(int damage, Sprite attacker) {
        if (Sprite.loopStates[player.state]) {
            player.health -= damage;
            player.hitCount += damage;
            if (player.health <= 0) {
                if (this.checkFlag) {
                    player.health = 5;
                    return;
                }
                updateMarch();
                return;
            }
            if (player.state != 8) {
                player.endCurrentAction();
                player.trySetState((byte) 8);
            }
            // 被击倒的概率（百分比）
            int chance = 3;
            if (attacker != null) {
                switch (attacker.type) {
                    case 19:
                        chance = 10;
                        break;
                    default:
                        break;
                }
            }
            // The roll below chance knocks the player into state 9: 3 percent normally, 10 percent
            // against type 19.
            if (Math.abs(GameCanvas.random.nextInt()) % 100 < chance) {
                player.endCurrentAction();
                player.trySetState((byte) 9);
            }
        }
    }

    /**
     * Does nothing without a live escort. At zero health the escort is set to state 12 and pushed
     * along the attacker's facing with a step one larger than the attacker's.
     */
    private void damageEscort(int damage, Sprite attacker) {
        if (this.escortId == -1) {
            return;
        }
        if (sprites[this.escortId] == null) {
            return;
        }
        if (sprites[this.escortId].state == 12) {
            return;
        }
        sprites[this.escortId].health -= damage;
        if (sprites[this.escortId].state != 8) {
            sprites[this.escortId].trySetState((byte) 8);
        }
        if (sprites[this.escortId].health <= 0) {
            if (this.battleWon) {
                System.out.println("Hostage Die");
            } else if (this.battleLost) {
                System.out.println("Soldier Die");
            }
            sprites[this.escortId].endCurrentAction();
            sprites[this.escortId].trySetState((byte) 12);
            sprites[this.escortId].moveStep = attacker.moveStep + 1;
            sprites[this.escortId].setDirection(attacker.facing);
        }
    }

    /**
     * source 0 is a hit by the player and 1 a hit by the escort. Damage also adds to hitCount,
     * which feeds the knockdown threshold below.
     */
    public final void damageUnit(Sprite target, int damage, int source) {
        if (target != null) {
            if (target.state == 12) {
                return;
            }
            // A sprite lying in state 9 after a hit by weapon 3 takes no further damage until it
            // leaves that state.
            if (target.state == 9 && target.attackType == 3) {
                return;
            }
            target.health -= damage;
            target.hitCount += damage;
            // Only normal enemies (category below 100, rank below 10) remember the weapon used,
            // while every player hit records the player's facing in pendingHit.
            if (source == 0) {
                if (target.category < 100 && target.rank < 10) {
                    target.attackType = this.currentStage;
                }
                target.pendingHit = player.facing;
            }
            // A kill clamps health to 0, sets state 12 and pushes the sprite the hitter's way; a
            // kill during the player's state 13 pushes it 16 pixels and forces movable to 1.
            if (target.health <= 0) {
                target.health = 0;
                target.endCurrentAction();
                target.trySetState((byte) 12);
                if (source == 1) {
                    target.setDirection(sprites[this.escortId].facing);
                    target.moveStep = sprites[this.escortId].moveStep + 1;
                } else {
                    target.setDirection(player.facing);
                    if (player.state == 13) {
                        target.moveStep = 16;
                        target.movable = 1;
                    } else {
                        target.moveStep = player.moveStep + 1;
                    }
                    target.lastStateCode = player.state;
                }
            } else {
                if (target.state != 8) {
                    target.trySetState((byte) 8);
                }
                if (source == 0) {
                    // The threshold starts from Sprite.roundTimer; strong enemies (rank 10 or
                    // more) use 90.
                    int threshold = Sprite.roundTimer;
                    if (target.category < 100 && target.rank >= 10) {
                        threshold = 90;
                    }
                    // A knockdown into state 10 needs four things: damage stacked to the
                    // threshold, `kind` 1, a roll above `knockdownResistance`, and a last weapon
                    // other than 1 or 3.
                    if (target.hitCount >= threshold && player.kind == 1 && Math.abs(GameCanvas.random.nextInt()) % 100 > target.knockdownResistance && target.attackType != 1 && target.attackType != 3) {
                        target.endCurrentAction();
                        target.setDirection(player.facing);
                        target.trySetState((byte) 10);
                    } else if (target.state == 9 && target.stateTick > 5 && target.attackType != 1 && target.attackType != 3) {
                        target.endCurrentAction();
                        target.setDirection(player.facing);
                        target.trySetState((byte) 10);
                    } else {
                        // Stagger roll into state 9: 5 percent, 20 with weapon 1, 25 with weapon
                        // 3, but 2 for strong enemies whatever the weapon.
                        int chance = 5;
                        if (this.currentStage == 1) {
                            chance = 20;
                        } else if (this.currentStage == 3) {
                            chance = 25;
                        }
                        if (target.category < 100 && target.rank >= 10) {
                            chance = 2;
                        }
                        if (Math.abs(GameCanvas.random.nextInt()) % 100 < chance) {
                            target.endCurrentAction();
                            target.trySetState((byte) 9);
                        }
                    }
                }
            }
            // A knockdown or kill by weapon 2 sets swinging on the target.
            if (source == 0 && target.attackType == 2 && (target.state == 10 || target.state == 12)) {
                target.swinging = true;
            }
            // 首领受伤过重时喊话并召唤两名援兵
            if (target.type == 23 && !this.bossTauntShown && target.health < target.maxHealth * 2 / 3) {
                this.bossTauntShown = true;
                showHeadDialog(6, "\u53ef\u6076\uff01\u8fd9\u7b49\u65e0\u540d\u5c0f\u5352\u4e5f\u8981\u903c\u6211\u4f7f\u51fa\u771f\u529f\u592b\u3002\u53d7\u6b7b\u5427\uff01");
                int placed = 0;
                mode = 4;
                for (int n = 0; n < 2; n++) {
                    // The reinforcement loop stops early when the slot table is full, setting mode
                    // back to 3 first.
                    if (this.actorCount >= 119) {
                        mode = 3;
                        return;
                    }
                    int slot = allocNpcSlot();
                    Sprite soldier;
                    (soldier = new Sprite(41, slot, false, 0)).setDirection(Math.abs(GameCanvas.random.nextInt() % 4) + 1);
                    // The loop keeps drawing random tiles until `isFree` accepts one. `placed`
                    // is reset after each soldier so the second soldier also searches.
                    while (placed == 0) {
                        // Each soldier lands on a random tile inside the view, one tile in from
                        // its edges: with 15 view columns, x is the first visible column plus
                        // 1..13.
                        int tileX = Math.abs(GameCanvas.random.nextInt()) % (this.mapTilesX - 2) + (-scrollX >> 4) + 1;
                        int tileY = Math.abs(GameCanvas.random.nextInt()) % (this.mapTilesY - 2) + (-scrollY >> 4) + 1;
                        soldier.posX = tileX * this.tileWidth - soldier.drawOffsetX;
                        soldier.posY = tileY * this.tileHeight - soldier.drawOffsetY;
                        if (isFree(soldier)) {
                            placed = 1;
                        }
                    }
                    sprites[slot] = soldier;
                    placed = 0;
                }
                mode = 3;
            }
        }
    }

    /**
     * The floating number shows the amount asked for, not the amount actually restored after the
     * cap.
     */
    public static void healPlayer(int amount) {
        player.health += amount;
        // HP is capped at `maxHealth`. `damageAnim` 0 restarts the heal display.
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
        player.showDamage = true;
        player.damageValue = amount;
        player.damageAnim = 0;
    }

    /**
     * hitCount is the rage meter: skills spend it and the HUD's second bar shows it against
     * maxRage.
     */
    private static void addMana(int amount) {
        player.hitCount += amount;
        // `hitCount` never exceeds `maxRage`.
        if (player.hitCount >= player.maxRage) {
            player.hitCount = player.maxRage;
        }
    }

    /**
     * Script command k adds this to attackDamage; dragY is not changed until loadStage(int) sets
     * it again.
     */
    private static void addAttackDamage(int amount) {
        player.attackDamage += amount;
    }

    /**
     * Script command l adds this to defense.
     */
    private static void addPoints(int amount) {
        player.defense += amount;
    }

    /**
     * Paints the current state immediately on the calling thread.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Held keys move the player only from idle states, checking down, up, right and left in that
     * order. After player.tick, the sprite's dir flags each call moveHero with the code listed for
     * them here, and updateNpcs then resolves contacts and damage.
     */
    private void handleInput() {
        if (Sprite.idleStates[player.state]) {
            if (downPressed) {
                moveHero(1);
            } else if (upPressed) {
                moveHero(3);
            } else if (rightPressed) {
                moveHero(4);
            } else if (leftPressed) {
                moveHero(2);
            }
        }
        player.tick();
        if (player.dirUp) {
            moveHero(1);
        } else if (player.dirDown) {
            moveHero(3);
        } else if (player.dirLeft) {
            moveHero(4);
        } else if (player.dirRight) {
            moveHero(2);
        }
        updateNpcs();
    }

    /**
     * A new player with weapon 0 and full rage.
     */
    private void initPlayer() {
        player = new Sprite(0, 0, false, 1);
        this.currentStage = 0;
        this.dragY = player.attackDamage;
        player.hitCount = player.maxRage;
    }

    /**
     * Switches weapon: the preview graphics plw<n> (weapon 3 reuses plw1), the player's rllt<n>
     * image and rl<n> frames, shared with heroAnim, and dragY gets the weapon's offset.
     */
    private void loadStage(int stage) {
        // The preview graphics reload only when the weapon changes, but the frames below are
        // rebuilt on every call.
        if (this.currentStage != stage) {
            switch (stage) {
                case 3:
                    heroImage = null;
                    heroImage = defaultResources.getImage("/plw1.png");
                    heroLayout = null;
                    heroLayout = loadCard(defaultResources, "/plw1.crd");
                    break;
                default:
                    heroImage = null;
                    heroImage = defaultResources.getImage("/plw" + stage + ".png");
                    heroLayout = null;
                    heroLayout = loadCard(defaultResources, "/plw" + stage + ".crd");
            }
        }

        this.currentStage = stage;
        player.headImage = null;
        player.frameSet = null;
        this.heroAnim.headImage = null;
        this.heroAnim.frameSet = null;
        player.headImage = defaultResources.getImage("/rllt" + stage + ".png");
        player.frameSet = new SpriteData(defaultResources.loadBytes("/rl" + stage + ".crd"));
        player.applyFrameData(player.frameSet);
        // heroAnim is given the same image and frame data objects as the player.
        this.heroAnim.headImage = player.headImage;
        this.heroAnim.frameSet = player.frameSet;
        this.heroAnim.applyFrameData(this.heroAnim.frameSet);
        // `currentStage` is already the new stage here. The offset over `attackDamage` is 0, 4,
        // 12 and 22 for stages 0 to 3.
        switch (this.currentStage) {
            case 0:
                this.dragY = player.attackDamage;
                break;
            case 1:
                this.dragY = player.attackDamage + 4;
                break;
            case 2:
                this.dragY = player.attackDamage + 12;
                break;
            case 3:
                this.dragY = player.attackDamage + 22;
                break;
            default:
                this.dragY = player.attackDamage;
        }

    }

    /**
     * Compares box centres and returns the direction code from b toward a: 4 when a is right of b,
     * 2 left, 1 below, 3 above, with horizontal winning ties; null gives 1. With a at (50, 10) and
     * b at (20, 20), dx 30 beats dy -10, so 4.
     */
    private static int directionBetween(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return 1;
        }
        int ax = a.posX + a.drawOffsetX;
        int ay = a.posY + a.drawOffsetY;
        int aw = a.boxWidth >> 1;
        int ah = a.boxHeight >> 1;
        ax += aw;
        ay += ah;
        int bx = b.posX + b.drawOffsetX;
        int by = b.posY + b.drawOffsetY;
        int bw = b.boxWidth >> 1;
        int bh = b.boxHeight >> 1;
        bx += bw;
        by += bh;
        int dx = ax - bx;
        int dy = ay - by;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (ax >= bx) {
                return 4;
            } else {
                return 2;
            }
        } else if (ay >= by) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Centre-distance test on the two body boxes; null on either side is no contact.
     */
    private static boolean collides(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        int ax = a.posX + a.drawOffsetX;
        int ay = a.posY + a.drawOffsetY;
        int aw = a.boxWidth >> 1;
        int ah = a.boxHeight >> 1;
        ax += aw;
        ay += ah;
        int bx = b.posX + b.drawOffsetX;
        int by = b.posY + b.drawOffsetY;
        int bw = b.boxWidth >> 1;
        int bh = b.boxHeight >> 1;
        bx += bw;
        by += bh;
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        // `+` binds tighter than `>>`, so this is the half-sum of the two widths. For example,
        // widths 16 and 24 give 20, and with `attackReach` 4 the centres must be under 24 px apart.
        int wSum = a.boxWidth + b.boxWidth >> 1;
        int hSum = a.boxHeight + b.boxHeight >> 1;
        // Only `a`'s `attackReach` widens the test, so `collides(a, b)` and `collides(b, a)` can
        // differ.
        return dx < wSum + a.attackReach && dy < hSum + a.attackReach;
    }

    private boolean updateEnemy(Sprite actor) {
        // Returns true when the actor is skipped (`category` >= 100) or has just started an
        // attack, and false otherwise.
        if (actor.category >= 100) {
            return true;
        }
        // A sprite in the middle of an action (phase not 0) only keeps stepping in its facing.
        if (actor.phase != 0) {
            if (tryMove(actor)) {
                stepForward(actor);
            }

            return false;
        }
        // Centres and distances are measured to the player first; tileDx and tileDy are the pixel
        // distances in 16-pixel tiles.
        int ax = actor.posX + actor.drawOffsetX;
        int ay = actor.posY + actor.drawOffsetY;
        int aw = actor.boxWidth >> 1;
        int ah = actor.boxHeight >> 1;
        ax += aw;
        ay += ah;
        int bx = player.posX + player.drawOffsetX;
        int by = player.posY + player.drawOffsetY;
        int bw = player.boxWidth >> 1;
        int bh = player.boxHeight >> 1;
        bx += bw;
        by += bh;
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        int tileDx = dx >> 4;
        int tileDy = dy >> 4;
        int wSum = actor.boxWidth + player.boxWidth >> 1;
        int hSum = actor.boxHeight + player.boxHeight >> 1;

        // `aiMode` selects the behaviour: 0 chases, 2 keeps a set distance, 33 follows a fixed
        // route.
        switch (actor.aiMode) {
            case 0:
                // Under battleWon an enemy touching the escort may attack it first; cursorY
                // records the attacker's slot.
                if (this.escortId != -1 && this.battleWon && sprites[this.escortId] != null && collides(actor, sprites[this.escortId])) {
                    this.cursorY = actor.slot;
                    if (actor.canAttack == 1 && actor.cooldown > actor.attackInterval) {
                        actor.cooldown = 0;
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.attackChance) {
                            actor.endCurrentAction();
                            actor.setDirectionFromCode(directionBetween(actor, sprites[this.escortId]));
                            actor.trySetState((byte) 3);
                            return true;
                        }
                    }
                }

                // 人质在追击范围内时以人质为目标，否则改回主角
                if (this.escortId != -1 && this.battleWon && sprites[this.escortId] != null) {
                    // The chase target switches to the escort only while it is within `chaseRange`
                    // tiles. Otherwise the distances are recomputed against the player.
                    bx = sprites[this.escortId].posX + sprites[this.escortId].drawOffsetX;
                    by = sprites[this.escortId].posY + sprites[this.escortId].drawOffsetY;
                    bw = sprites[this.escortId].boxWidth >> 1;
                    bh = sprites[this.escortId].boxHeight >> 1;
                    bx += bw;
                    by += bh;
                    dx = Math.abs(ax - bx);
                    dy = Math.abs(ay - by);
                    tileDx = dx >> 4;
                    tileDy = dy >> 4;
                    wSum = actor.boxWidth + sprites[this.escortId].boxWidth >> 1;
                    hSum = actor.boxHeight + sprites[this.escortId].boxHeight >> 1;
                    if (tileDx > actor.chaseRange || tileDy > actor.chaseRange) {
                        bx = player.posX + player.drawOffsetX;
                        by = player.posY + player.drawOffsetY;
                        bw = player.boxWidth >> 1;
                        bh = player.boxHeight >> 1;
                        bx += bw;
                        by += bh;
                        dx = Math.abs(ax - bx);
                        dy = Math.abs(ay - by);
                        tileDx = dx >> 4;
                        tileDy = dy >> 4;
                        wSum = actor.boxWidth + player.boxWidth >> 1;
                        hSum = actor.boxHeight + player.boxHeight >> 1;
                    }
                }

                // Within chase range a new heading is picked only while tailCounter is 0 or less;
                // a positive value means a sidestep is in progress.
                if (tileDx <= actor.chaseRange && tileDy <= actor.chaseRange) {
                    if (actor.tailCounter <= 0) {
                        // The 3:2 ratio leaves a band where neither branch runs and the facing is
                        // kept: dx 30, dy 25 gives 60 < 75 and 90 >= 50, so no turn. When the
                        // longer axis is within a tile it steps along it, otherwise it closes the
                        // shorter axis first.
                        if (2 * dx >= 3 * dy) {//横坐标距离大
                            if (tileDy == 0) {
                                if (ax > bx) {
                                    actor.setDirection(2);
                                } else if (ax < bx) {
                                    actor.setDirection(4);
                                }
                            } else if (ay > by) {//纵坐标
                                actor.setDirection(3);
                            } else if (ay < by) {
                                actor.setDirection(1);
                            }
                        } else if (3 * dx < 2 * dy) {//纵坐标距离大
                            if (tileDx == 0) {
                                if (ay > by) {//继续向上移动
                                    actor.setDirection(3);
                                } else if (ay < by) {
                                    actor.setDirection(1);
                                }
                            } else if (ax > bx) {//横坐标
                                actor.setDirection(2);
                            } else if (ax < bx) {
                                actor.setDirection(4);
                            }
                        }

                        // When a wall blocks, tailCounter is set to the frames needed to walk two
                        // tiles (16-pixel tiles at step 2 give 16) and the sprite turns to the
                        // other axis toward the target; a sprite in the way changes nothing.
                        if (!tryMove(actor)) {//不能行动
                            if (this.aggressive) {
                                actor.tailCounter = 2 * this.tileWidth / actor.moveStep;
                                if (actor.facing != 2 && actor.facing != 4) {//竖直方向受阻时改为横向
                                    if (ax > bx) {
                                        actor.setDirection(2);
                                    } else if (ax < bx) {
                                        actor.setDirection(4);
                                    }
                                } else if (ay > by) {
                                    actor.setDirection(3);
                                } else if (ay < by) {
                                    actor.setDirection(1);
                                }
                            }
                        } else {
                            stepForward(actor);
                        }
                    } else {
                        // During a sidestep the heading is kept; if blocked again the sprite
                        // stands and has a 3 percent chance of turning.
                        --actor.tailCounter;
                        if (!tryMove(actor)) {
                            actor.trySetState((byte) 1);
                            maybeTurn(actor, 3);
                        } else {
                            stepForward(actor);
                        }
                    }

                    //靠近时攻击
                    if (dx < wSum + actor.attackReach && dy < hSum + actor.attackReach) {
                        this.cursorY = actor.slot;
                        // `cooldown` is cleared whenever the gate opens, even if the attack roll
                        // fails. The remainder-then-abs form always gives 0..99.
                        if (actor.canAttack == 1 && actor.cooldown > actor.attackInterval) {
                            actor.cooldown = 0;
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.attackChance) {
                                actor.endCurrentAction();
                                actor.setDirectionFromCode(directionBetween(actor, player));
                                int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
                                // The attack comes from a 0..99 roll by type: type 3 uses 40/30/30
                                // for states 3, 4 and 5, types 13 and 16 use 40/40/20, types 23
                                // and 41 use 60/40 for states 3 and 4, and others always state 3.
                                switch (actor.type) {
                                    case 3:
                                        if (roll < 40) {
                                            actor.trySetState((byte) 3);
                                        } else if (roll < 70) {
                                            actor.trySetState((byte) 4);
                                        } else {
                                            actor.setDirection(1);
                                            actor.trySetState((byte) 5);
                                        }
                                        break;
                                    case 13:
                                    case 16:
                                        if (roll < 40) {
                                            actor.trySetState((byte) 3);
                                        } else if (roll < 80) {
                                            actor.trySetState((byte) 4);
                                        } else {
                                            actor.trySetState((byte) 5);
                                        }
                                        break;
                                    case 23:
                                    case 41:
                                        if (roll < 60) {
                                            actor.trySetState((byte) 3);
                                        } else {
                                            actor.trySetState((byte) 4);
                                        }
                                        break;
                                    default:
                                        actor.trySetState((byte) 3);
                                }

                                return true;
                            }
                        }
                    }
                } else {
                    // Out of chase range the sprite stands, with a 5 percent chance of turning.
                    actor.trySetState((byte) 1);
                    maybeTurn(actor, 5);
                }

                // Under battleLost the escort is attacked only on contact, never chased.
                if (this.escortId != -1 && this.battleLost && sprites[this.escortId] != null && collides(actor, sprites[this.escortId])) {
                    this.cursorY = actor.slot;
                    if (actor.canAttack == 1 && actor.cooldown > actor.attackInterval) {
                        actor.cooldown = 0;
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.attackChance) {
                            actor.endCurrentAction();
                            actor.setDirectionFromCode(directionBetween(actor, sprites[this.escortId]));
                            actor.trySetState((byte) 3);
                            return true;
                        }
                    }
                }
                break;
            // aiMode 2 in range: it faces away when within 3 pixels of touching, faces toward the
            // target when more than 20 pixels beyond touching, keeps its facing in between, then
            // tries to step.
            case 2:
                if (tileDx <= actor.chaseRange && tileDy <= actor.chaseRange) {
                    if (dx <= wSum + 3 && dy <= hSum + 3) {//足够近
                        if (dx >= dy) {
                            if (tileDy == 0) {//已经同排
                                if (ax > bx) {
                                    actor.setDirection(4);
                                } else if (ax < bx) {
                                    actor.setDirection(2);
                                }
                            } else if (ay > by) {
                                actor.setDirection(1);
                            } else if (ay < by) {
                                actor.setDirection(3);
                            }
                        } else if (tileDx == 0) {
                            if (ay > by) {
                                actor.setDirection(1);
                            } else if (ay < by) {
                                actor.setDirection(3);
                            }
                        } else if (ax > bx) {
                            actor.setDirection(4);
                        } else if (ax < bx) {
                            actor.setDirection(2);
                        }
                    } else if (dx > wSum + 20 || dy > hSum + 20) {
                        if (dx >= dy) {
                            if (tileDy == 0) {
                                if (ax > bx) {
                                    actor.setDirection(2);
                                } else if (ax < bx) {
                                    actor.setDirection(4);
                                }
                            } else if (ay > by) {
                                actor.setDirection(3);
                            } else if (ay < by) {
                                actor.setDirection(1);
                            }
                        } else if (tileDx == 0) {
                            if (ay > by) {
                                actor.setDirection(3);
                            } else if (ay < by) {
                                actor.setDirection(1);
                            }
                        } else if (ax > bx) {
                            actor.setDirection(2);
                        } else if (ax < bx) {
                            actor.setDirection(4);
                        }
                    }

                    // Blocked by a wall it stands, with a 3 percent chance of turning; the
                    // holdPosition branch does nothing.
                    if (!tryMove(actor)) {
                        if (this.aggressive) {
                            actor.trySetState((byte) 1);
                            maybeTurn(actor, 3);
                        } else if (this.holdPosition) {
                        }
                    } else {
                        stepForward(actor);
                    }
                } else {
                    actor.trySetState((byte) 1);
                    maybeTurn(actor, 5);
                }

                // With showAlert 1 it also attacks the sprite in cursorY, the last one an enemy
                // came near, when touching it.
                if (actor.showAlert == 1 && this.cursorY > 0 && sprites[this.cursorY] != null && collides(actor, sprites[this.cursorY]) && actor.canAttack == 1 && actor.cooldown > actor.attackInterval) {
                    actor.cooldown = 0;
                    if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.attackChance) {
                        actor.endCurrentAction();
                        actor.setDirectionFromCode(directionBetween(actor, sprites[this.cursorY]));
                        actor.trySetState((byte) 3);
                        return true;
                    }
                }
                break;
            case 33:
                // 沿固定路线（图块坐标）移动
                int[] xx = {26, 40, 40, 48};
                int[] yy = {33, 33, 26, 26};
                // The sprite heads for route point bossPhase + 1, closing x before y: from phase 0
                // it aims at tile (40, 33). Reaching the point advances bossPhase.
                int id = this.bossPhase + 1;
                if (actor.posX >> 4 < xx[id]) {
                    actor.setDirection(4);
                } else if (actor.posX >> 4 > xx[id]) {
                    actor.setDirection(2);
                } else if (actor.posY >> 4 < yy[id]) {
                    actor.setDirection(1);
                } else if (actor.posY >> 4 > yy[id]) {
                    actor.setDirection(3);
                }

                if (tryMove(actor)) {
                    stepForward(actor);
                }

                if (actor.posX >> 4 == xx[id] && actor.posY >> 4 == yy[id]) {
                    this.bossPhase = id;
                }

                // At phase 3 the sprite is moved two tiles past the map's right edge in 16-pixel
                // units and attackDown is cleared, so run() stops updating it off screen.
                if (this.bossPhase == 3) {
                    actor.posX = this.mapCols + 2 << 4;
                    this.attackDown = false;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Closes a message box: clears the timer and lines, resumes the script if showText opened it,
     * and returns to previousState. If that equals the current state, as when a box opened over
     * another box, play state 11 is used.
     */
    private void advanceState() {
        this.pendingAction = 0;
        this.currentMenu = null;
        messageLines = null;
        if (this.inputActive) {
            mode = 3;
        }

        if (state == this.previousState) {
            state = 11;
        } else {
            state = this.previousState;
        }

    }


    // The back buffer is used as a ring of tiles: colMap/moveYs map buffer slots to view offsets,
    // so only the newly exposed columns and rows are redrawn when the view scrolls.
    private void updateScroll() {
        // Full redraw: both maps become identity, the origin is taken from the scroll, every slot
        // is drawn and both seams go back to 0.
        if (fullRedraw) {
            colMap = new int[viewCols + 1];
            moveYs = new int[viewRows + 1];
            bonusSpeed = colMap.length;
            for (int idx = 0; idx < bonusSpeed; idx++) {
                colMap[idx] = idx;
            }
            bonusSpeed = moveYs.length;
            for (int idx = 0; idx < bonusSpeed; idx++) {
                moveYs[idx] = idx;
            }
            bonusAttack = -scrollX >> 4;
            bonusDefense = -scrollY >> 4;
            redrawMap();
            dirtyCount = 0;
            flashCount = 0;
            fullRedraw = false;
            return;
        } else {
            // Shift in whole tiles since the buffer was last updated; scrolling within a tile
            // needs no redraw, because drawMap offsets the blit.
            bonusHp = (-scrollX >> 4) - lastOriginX;
            bonusMp = (-scrollY >> 4) - lastOriginY;
        }
        if (bonusHp == 0 && bonusMp == 0) {
            return;
        }
        int rowIter = 0;
        int subtract = 0;
        int tempinner = 0;
        int bufIter = 0;
        int tempinner2 = 0;
        int outercount3 = 0;
        bonusAttack = -scrollX >> 4;
        // Scrolled right: the slots that held the columns leaving on the left are cleared and
        // filled with the new columns at the right, then every slot's offset drops by bonusHp.
        // With bonusHp 1, the slot showing offset 0 gets map column origin + viewCols and becomes
        // offset viewCols.
        if (bonusHp > 0) {
            bonusSpeed = viewRows + 1;
            for (rowIter = 0; rowIter < bonusHp; rowIter++) {
                int colX = indexOfColumn(bonusHp - 1 - rowIter) << 4;
                int xPos = bonusAttack + viewCols - bufIter;
                // backGraphics keeps colour 0 from loadMap, so a cleared slot shows black where a
                // cell has no tile.
                backGraphics.fillRect(colX, 0, tileWidth, backBuffer.getHeight());
                if (xPos >= 0 && xPos < mapCols) {
                    for (int randrow = 0; randrow < bonusSpeed; randrow++) {
                        if (bonusDefense + moveYs[randrow] >= 0
                                && bonusDefense + moveYs[randrow] < mapRows) {
                            bonusRage = terrainA[xPos][bonusDefense + moveYs[randrow]];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[xPos][bonusDefense + moveYs[randrow]] & 7,
                                        colX, randrow << 4);
                            }
                            bonusRage = terrainB[xPos][bonusDefense + moveYs[randrow]];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[xPos][bonusDefense + moveYs[randrow]] >> 3,
                                        colX, randrow << 4);
                            }
                        }
                    }
                }
                bufIter++;
            }
            bonusSpeed = colMap.length;
            // flashCount tracks the buffer slot that holds view offset 0, and drawMap splits the
            // blit at that slot. It steps by the shift, as the offsets below do.
            flashCount = (flashCount + bonusHp) % bonusSpeed;
            for (rowIter = 0; rowIter < bonusSpeed; rowIter++) {
                // Adding bonusSpeed before the remainder keeps each offset non-negative.
                colMap[rowIter] = (colMap[rowIter] + bonusSpeed - bonusHp) % bonusSpeed;
            }
            lastOriginX = bonusAttack;
        } else if (bonusHp < 0) {
            // Scrolled left: slots of the columns leaving on the right get the new columns at the
            // left, starting from the new origin.
            bonusSpeed = viewRows + 1;
            for (int col = viewCols; col > viewCols + bonusHp; col--) {
                int colX = indexOfColumn(viewCols + bonusHp + 1 + bufIter) << 4;
                int randcol = bonusAttack + bufIter;
                backGraphics.fillRect(colX, 0, tileWidth, backBuffer.getHeight());
                if (randcol >= 0 && randcol < mapCols) {
                    for (int randrow = 0; randrow < bonusSpeed; randrow++) {
                        if (bonusDefense + moveYs[randrow] >= 0
                                && bonusDefense + moveYs[randrow] < mapRows) {
                            bonusRage = terrainA[randcol][bonusDefense + moveYs[randrow]];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[randcol][bonusDefense + moveYs[randrow]] & 7,
                                        colX, randrow << 4);
                            }
                            bonusRage = terrainB[randcol][bonusDefense + moveYs[randrow]];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[randcol][bonusDefense + moveYs[randrow]] >> 3,
                                        colX, randrow << 4);
                            }
                        }
                    }
                }
                bufIter++;
            }
            bonusSpeed = colMap.length;
            flashCount = (flashCount + bonusSpeed + bonusHp) % bonusSpeed;
            for (int randcol = 0; randcol < bonusSpeed; randcol++) {
                // Subtracting a negative bonusHp adds, so the result stays non-negative without
                // the extra term.
                colMap[randcol] = (colMap[randcol] - bonusHp) % bonusSpeed;
            }
            lastOriginX = bonusAttack;
        }
        bonusDefense = -scrollY >> 4;
        int rowsDrawn = 0;
        // The same ring update for rows, using moveYs, dirtyCount and the column map already
        // updated above.
        if (bonusMp > 0) {
            bonusSpeed = viewCols + 1;
            for (int randcol = 0; randcol < bonusMp; randcol++) {
                int row2 = indexOfRow(bonusMp - 1 - randcol) << 4;
                int row = bonusDefense + viewRows - rowsDrawn;
                backGraphics.fillRect(0, row2, backBuffer.getWidth(), tileHeight);
                if (row >= 0 && row < mapRows) {
                    for (int xPos = 0; xPos < bonusSpeed; xPos++) {
                        if (bonusAttack + colMap[xPos] >= 0
                                && bonusAttack + colMap[xPos] < mapCols) {
                            bonusRage = terrainA[bonusAttack + colMap[xPos]][row];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[bonusAttack + colMap[xPos]][row] & 7,
                                        xPos << 4, row2);
                            }
                            bonusRage = terrainB[bonusAttack + colMap[xPos]][row];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[bonusAttack + colMap[xPos]][row] >> 3,
                                        xPos << 4, row2);
                            }
                        }
                    }
                }
                rowsDrawn++;
            }
            bonusSpeed = moveYs.length;
            dirtyCount = (dirtyCount + bonusMp) % bonusSpeed;
            for (int randcol = 0; randcol < bonusSpeed; randcol++) {
                moveYs[randcol] = (moveYs[randcol] + bonusSpeed - bonusMp) % bonusSpeed;
            }
            lastOriginY = bonusDefense;
        } else if (bonusMp < 0) {
            bonusSpeed = viewCols + 1;
            for (int randcol = viewRows; randcol > viewRows + bonusMp; randcol--) {
                int row2 = indexOfRow(viewRows + bonusMp + 1 + rowsDrawn) << 4;
                int row = bonusDefense + rowsDrawn;
                backGraphics.fillRect(0, row2, backBuffer.getWidth(), tileHeight);
                if (row >= 0 && row < mapRows) {
                    for (int xPos = 0; xPos < bonusSpeed; xPos++) {
                        if (bonusAttack + colMap[xPos] >= 0
                                && bonusAttack + colMap[xPos] < mapCols) {
                            bonusRage = terrainA[bonusAttack + colMap[xPos]][row];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[bonusAttack + colMap[xPos]][row] & 7,
                                        xPos << 4, row2);
                            }
                            bonusRage = terrainB[bonusAttack + colMap[xPos]][row];
                            if (bonusRage != 0) {
                                drawRegion(backGraphics, mapImage,
                                        tileSrcX[bonusRage - 1],
                                        tileSrcY[bonusRage - 1],
                                        tileWidth, tileHeight,
                                        bankData[bonusAttack + colMap[xPos]][row] >> 3,
                                        xPos << 4, row2);
                            }
                        }
                    }
                }
                rowsDrawn++;
            }
            bonusSpeed = moveYs.length;
            dirtyCount = (dirtyCount + bonusSpeed + bonusMp) % bonusSpeed;
            for (int randcol = 0; randcol < bonusSpeed; randcol++) {
                moveYs[randcol] = (moveYs[randcol] - bonusMp) % bonusSpeed;
            }
            lastOriginY = bonusDefense;
        }
    }

    /**
     * Finds the buffer slot that currently shows view column value, or -1.
     */
    private int indexOfColumn(int value) {
        for (int idx = 0; idx < colMap.length; idx++) {
            if (colMap[idx] == value) {
                return idx;
            }
        }
        return -1;
    }

    private int indexOfRow(int value) {
        for (int idx = 0; idx < moveYs.length; idx++) {
            if (moveYs[idx] == value) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Clears the buffer and draws both layers for the whole view plus one tile from the tile
     * origin, slots matching offsets one to one; cells outside the map stay black.
     */
    private void redrawMap() {
        Graphics g;
        (g = backBuffer.getGraphics()).setColor(0);

        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

        int xPos = 0, xPos2 = 0;
        int viCount = viewCols + 1, vjCount = viewRows + 1;
        for (int randrow = 0; randrow < viCount; randrow++) {
            if (bonusAttack + randrow >= 0 && bonusAttack + randrow < mapCols) {
                for (int r = 0; r < vjCount; r++) {
                    if (bonusDefense + r >= 0 && bonusDefense + r < mapRows) {
                        bonusRage = terrainA[bonusAttack + randrow][bonusDefense + r];
                        dstX = randrow << 4;
                        dstY = r << 4;
                        if (bonusRage != 0) {
                            // Tile n's source is column (n - 1) % bonusGold and row (n - 1) /
                            // bonusGold of the sheet, the same result tileSrcX and tileSrcY hold.
                            fatigue = (bonusRage - 1) % bonusGold << 4;
                            srcY = (bonusRage - 1) / bonusGold << 4;
                            drawRegion(g, mapImage, fatigue, srcY, tileWidth, tileHeight,
                                    bankData[bonusAttack + randrow][bonusDefense + r] & 7, dstX, dstY);
                        }
                        bonusRage = terrainB[bonusAttack + randrow][bonusDefense + r];
                        if (bonusRage != 0) {
                            fatigue = (bonusRage - 1) % bonusGold << 4;
                            srcY = (bonusRage - 1) / bonusGold << 4;
                            drawRegion(g, mapImage, fatigue, srcY, tileWidth, tileHeight,
                                    bankData[bonusAttack + randrow][bonusDefense + r] >> 3, dstX, dstY);
                        }
                    }
                }
            }
        }
        lastOriginX = bonusAttack;
        lastOriginY = bonusDefense;
    }

    // ================================================================
    // Map/sprite drawing
    // ================================================================

    private void drawMap(Graphics g) {
        // charge and drawY are the negative sub-tile offsets: scrollX -37 gives -37 + 32 = -5.
        // With a seam the buffer is blitted in two parts, the part past the seam moved to the
        // screen's start; with both seams, four parts.
        charge = scrollX + (-scrollX >> 4 << 4);
        drawY = scrollY + (-scrollY >> 4 << 4);
        skillAnim = flashCount;
        moveAnim = dirtyCount;
        if (skillAnim == 0 && moveAnim == 0) {
            g.setClip(0, 0, screenWidth, panelHeight);
            g.drawImage(backBuffer, charge, drawY, 20);
        } else if (moveAnim == 0) {
            // The left part ends where the seam falls on screen: with viewCols 15, seam 3 and
            // charge -5 that is (16 - 3) * 16 - 5 = 203.
            int splitX = (viewCols + 1 - skillAnim << 4) + charge;
            g.setClip(0, 0, splitX, panelHeight);
            g.drawImage(backBuffer, charge - (skillAnim << 4), drawY, 20);
            g.setClip(splitX, 0, screenWidth - splitX, panelHeight);
            g.drawImage(backBuffer, splitX, drawY, 20);
        } else if (skillAnim == 0) {
            int splitY = (viewRows + 1 - moveAnim << 4) + drawY;
            g.setClip(0, 0, screenWidth, splitY);
            g.drawImage(backBuffer, charge, drawY - (moveAnim << 4), 20);
            g.setClip(0, splitY, screenWidth, panelHeight - splitY);
            g.drawImage(backBuffer, charge, splitY, 20);
        } else {
            attackAnim = charge + (viewCols + 1 - skillAnim << 4);
            defendAnim = drawY + (viewRows + 1 - moveAnim << 4);
            hitAnim = charge - (skillAnim << 4);
            deathAnim = drawY - (moveAnim << 4);
            g.setClip(0, 0, attackAnim, defendAnim);
            g.drawImage(backBuffer, hitAnim, deathAnim, 20);
            g.setClip(attackAnim, 0, screenWidth - attackAnim, defendAnim);
            g.drawImage(backBuffer, attackAnim, deathAnim, 20);
            g.setClip(0, defendAnim, attackAnim, panelHeight - defendAnim);
            g.drawImage(backBuffer, hitAnim, defendAnim, 20);
            g.setClip(attackAnim, defendAnim, screenWidth - attackAnim,
                    panelHeight - defendAnim);
            g.drawImage(backBuffer, attackAnim, defendAnim, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the on-screen sprites with a selection sort by the y of each box's bottom edge,
     * drawing each one as soon as its place is fixed, so sprites lower on screen cover higher
     * ones.
     */
    private void drawSprites(Graphics g) {
        attackRange = 0;
        mapHeight = 0;
        minSortIdx = 0;
        deferredCount = 0;
        spriteTotal = candidateCount;
        currentSprite = null;
        sortKeys = null;
        sortIdx = null;
        deferredIdx = null;
        sortKeys = new int[spriteTotal];
        sortIdx = new int[spriteTotal];
        deferredIdx = new int[spriteTotal];
        // Keys for the other entries are computed during the first outer pass only; later passes
        // reuse them.
        int needKeys = 1;
        // Entry 0 is keyed from player, not from its sprites entry, so activeIndices[0] is
        // expected to be the player's slot. candidateCount must be at least 1 or this write fails.
        sortKeys[0] = player.posY + player.drawOffsetY + player.boxHeight;
        sortIdx[0] = 0;
        for (int pos = 0; pos < spriteTotal; pos++) {
            currentSprite = null;
            currentSprite = sprites[activeIndices[pos]];
            // Sprites with drawLayer 1 are kept for drawDeferredSprites, which draws them above all
            // sorted sprites in list order. Sprites with any drawLayer other than 0 or 1 are drawn
            // by neither method.
            if (currentSprite != null && currentSprite.drawLayer == 1) {
                deferredIdx[deferredCount] = pos;
                deferredCount++;
            }
            if (pos < spriteTotal - 1) {
                attackRange = sortKeys[pos];
                minSortIdx = sortIdx[pos];
                mapHeight = pos;
                for (int j = pos + 1; j < spriteTotal; j++) {
                    if (needKeys != 0) {
                        currentSprite = null;
                        currentSprite = sprites[activeIndices[j]];
                        if (currentSprite == null) {
                            continue;
                        }
                        sortKeys[j] = currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight;
                        sortIdx[j] = j;
                    }
                    if (sortKeys[j] < attackRange) {
                        attackRange = sortKeys[j];
                        minSortIdx = sortIdx[j];
                        mapHeight = j;
                    }
                }
                needKeys = 0;
                // Swaps the smallest remaining key into position pos.
                sortKeys[mapHeight] = sortKeys[pos];
                sortKeys[pos] = attackRange;
                sortIdx[mapHeight] = sortIdx[pos];
                sortIdx[pos] = minSortIdx;
            }
            currentSprite = sprites[activeIndices[sortIdx[pos]]];
            if (currentSprite != null && currentSprite.drawLayer == 0) {
                currentSprite.draw(g, scrollX, scrollY);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the drawLayer 1 sprites in the order drawSprites met them, over the sorted ones; it
     * relies on deferredIdx from the drawSprites call of the same paint.
     */
    private void drawDeferredSprites(Graphics g) {
        if (deferredCount != 0) {
            for (int randcol = 0; randcol < deferredCount; randcol++) {
                currentSprite = sprites[activeIndices[deferredIdx[randcol]]];
                if (currentSprite != null) {
                    currentSprite.draw(g, scrollX, scrollY);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ================================================================
    // HUD
    // ================================================================

    private void drawHud(Graphics g) {
        // The bottom 32-pixel strip: in state 12 a dialog frame with the speaker's portrait, which
        // flashes for the first 3 frames; otherwise health and rage bars, weapon icon, skill label
        // and minimap. A boss bar is added at the top while setHeadIcon's target exists.
        g.setColor(0);
        g.fillRect(0, screenHeight - 32, screenWidth, 32);
        if (state == 12) {
            g.drawImage(menuFrameImage, 0, screenHeight - 32, 20);
            drawRegion(g, menuFrameImage, 0, 0, 32, 16, 1, 0, screenHeight - 16);
            // The frame's middle is tiled 16 pixels at a time after the 32-pixel corner piece:
            // (240 - 64) / 16 + 1 = 12 pieces on a 240-pixel screen.
            for (int m = 0, n = (screenWidth - 64 >> 4) + 1; m < n; m++) {
                drawRegion(g, menuFrameImage, 16, 0, 16, 16, 0,
                        32 + (m << 4), screenHeight - 32);
                drawRegion(g, menuFrameImage, 16, 0, 16, 16, 1,
                        32 + (m << 4), screenHeight - 16);
            }
            g.drawImage(mapIcon, screenWidth - 32, screenHeight - 32, 20);
            if (head0Image != null) {
                g.drawImage(head0Image, screenWidth - 29, screenHeight - 29,
                        20);
            }
            if (frameCounter <= 3) {
                if ((frameCounter & 1) == 0) {
                    g.setColor(16777215);
                }
                g.fillRect(screenWidth - 29, screenHeight - 29, 26, 26);
            }
        } else {
            int hpFill = 0;
            // Both bars are 165 px at full value, so health 30 of 120 gives 41 px. maxHealth and
            // maxRage must be nonzero. Below a quarter of maxHealth, the health bar turns red
            // on even frames.
            int mpFill = player.health * 165 / player.maxHealth;
            hpFill = player.hitCount * 165 / player.maxRage;
            g.setColor(16776960);
            if (player.health < player.maxHealth >> 2 && (frameCounter & 1) == 0) {
                g.setColor(16711680);
            }
            g.fillRect(37, screenHeight - 21, mpFill, 3);
            g.setColor(255);
            g.fillRect(37, screenHeight - 14, hpFill, 3);
            if ((frameCounter & 1) != 0) {
                g.setColor(65280);
                // On odd frames the rage bar turns green while rage covers the 25 needed for skill
                // 1.
                if (player.hitCount >= 25) {
                    g.fillRect(37, screenHeight - 14, hpFill, 3);
                }
            }
            g.drawImage(mapIcon, screenWidth - 32, screenHeight - 32, 20);
            g.drawImage(dgImage, 0, screenHeight - 50, 20);
            // Minimap: proportional
            int maxDim = 26;
            int mapW, mapH;
            // The minimap keeps the map's shape in a 26-pixel box: a 60 x 30 map gives 26 x 13,
            // and a player at tile (30, 15) is drawn at (13, 6).
            if (mapCols >= mapRows) {
                mapW = maxDim;
                mapH = maxDim * mapRows / mapCols;
            } else {
                mapH = maxDim;
                mapW = maxDim * mapCols / mapRows;
            }
            int mapX = screenWidth - 29 + ((maxDim - mapW) >> 1);
            int mapY = screenHeight - 29 + ((maxDim - mapH) >> 1);
            int dotX = ((player.posX >> 4) * mapW) / mapCols;
            int dotY = ((player.posY >> 4) * mapH) / mapRows;
            g.setColor(0);
            g.fillRect(mapX, mapY, mapW, mapH);
            if ((frameCounter & 1) == 0) {
                g.setColor(16711680);
                g.fillRect(mapX + dotX, mapY + dotY, 2, 2);
            }
            g.drawImage(hmImage, 0, screenHeight - 32, 20);
            // Weapon icon tile currentStage and skill label phaseVariant - 1, so phaseVariant must
            // be 1..3 here.
            drawTile(g, weaponImage, 1, screenHeight - 29, currentStage,
                    26, 26, 0);
            drawTile(g, bswImage, screenWidth - 80, screenHeight - 55,
                    player.phaseVariant - 1, 69, 20, 0);
        }
        // The boss bar waits until its target has been on screen once; its red fill is health as a
        // percentage in pixels, 0..100.
        if (hasHead && sprites[headIndex] != null) {
            int i;
            if (spriteSelected) {
                g.drawImage(alertBg, 10, 6, 20);
                g.drawImage(alertBorder, 9, 5, 20);
                g.drawImage(alertBar, 37, 8, 20);
                i = sprites[headIndex].health * 100
                        / sprites[headIndex].maxHealth;
                g.setColor(16711680);
                g.fillRect(49, 13, i, 3);
            } else if (isOnScreen(sprites[headIndex])) {
                spriteSelected = true;
            }
        }
    }


    /**
     * Draws by state. Play states share one path: map, pre-sprite effects, sorted sprites, counter
     * icon, skill effect, deferred sprites, later effects, HUD, then the current menu. Any state
     * may then get a one-line notice strip at the top.
     */
    @Override
    public final void paint(Graphics g) {
        g.setFont(GameCanvas.font);

        switch (state) {
            case 18:
            case 51:
            case 36:
            case 16:
            case 38:
            case 11:
            case 37:
            case 15:
            case 31:
            case 12:
            case 39:
            case 32:
            case 40:
            case 35:
                try {
                    // 游戏画面
                    if ((this.tileWidth != 0) && (this.tileHeight != 0)) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);

                        // 绘制底层

                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // The buffer is brought up to date here, just before drawMap reads it.
                        updateScroll();

                        // 绘制背景

                        drawMap(g);
                        for (int i3 = 0; i3 < 20; i3++) {
                            if ((effects[i3] != null) && !effects[i3].spawned) {
                                effects[i3].paint(g, scrollX, scrollY);
                            }
                        }
                        drawSprites(g);
                        int i4 = -1;
                        int i5 = 0;
                        // dragDir picks a counter: 11 shows variable door with icon 2, 32 variable
                        // box with icon 0, 42 variable flag with icon 1.
                        if (this.dragDir == 11) {
                            i4 = 2;
                            i5 = valueOfVariable("door");
                        } else if (this.dragDir == 32) {
                            i4 = 0;
                            i5 = valueOfVariable("box");
                        } else if (this.dragDir == 42) {
                            i4 = 1;
                            i5 = valueOfVariable("flag");
                        }

                        if (i4 != -1) {
                            drawTile(g, doorIcon, 5, 5, i4, 18, 18, 0);
                            drawNumber(g, boxIcon, String.valueOf(i5), 23, 8, 12, 0);
                        }

                        switch (state) {
                            case 51:
                                switch (player.phaseVariant) {
                                    case 1:
                                        // keyA and the other item tables have four entries, so
                                        // animStep / 2 must stay 0..3 here (animStep 0..7). Phase
                                        // 2 needs 11..18 and phase 3 uses 0..7. The item is
                                        // centred in the current frame cell; a 45 px cell and a 13
                                        // px item give an offset of 16.
                                        int i6 = this.animStep / 2;
                                        drawRegion(g, bltImage, keyA[i6], keyB[i6], keyC[i6], keyD[i6], 0,
                                                player.posX + scrollX +
                                                        player.frameDxB[player.curFrame] +
                                                        (player.cellWidth[player.curFrame] -
                                                                keyC[i6]) / 2,
                                                player.posY + scrollY +
                                                        player.baseShiftY[player.curFrame] +
                                                        (player.cellHeight[player.curFrame] -
                                                                keyD[i6]) / 2);
                                        break;
                                    case 2:
                                        if (this.animStep > 10) {
                                            int i7 = (this.animStep - 11) / 2;
                                            drawRegion(g, bltImage, keyA[i7],
                                                    keyB[i7], keyC[i7], keyD[i7], 0,
                                                    player.posX + scrollX +
                                                            player.frameDxB[player.curFrame]
                                                            + (player.cellWidth[player
                                                            .curFrame] - keyC[i7]) / 2,
                                                    player.posY
                                                            + scrollY
                                                            + player.baseShiftY[player.curFrame]
                                                            + (player.cellHeight[player.curFrame] - keyD[i7]) / 2);
                                        }
                                        break;
                                    case 3:
                                        // Skill 3 clips to the map area, shows the effect for
                                        // steps 0..7, then blacks the view and from step 11 draws
                                        // a line (step - 11)² × 20 long (0, 20, 80, 180), then
                                        // whites it out from step 15 and draws the player on top.
                                        g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);
                                        if (this.animStep < 8) {
                                            int i8 = this.animStep / 2;
                                            drawRegion(g, bltImage, keyA[i8],
                                                    keyB[i8], keyC[i8], keyD[i8], 0,
                                                    player.posX + scrollX +
                                                            player.frameDxB[player.curFrame]
                                                            + (player.cellWidth[player
                                                            .curFrame] - keyC[i8]) / 2,
                                                    player.posY
                                                            + scrollY
                                                            + player.baseShiftY[player.curFrame]
                                                            + (player.cellHeight[player.curFrame] - keyD[i8]) / 2);
                                            break;
                                        }
                                        if (this.animStep < 15) {
                                            g.setColor(0);
                                            g.fillRect(0, 0, screenWidth, panelHeight);
                                            if (this.animStep > 10) {
                                                g.setColor(16777215);
                                                int i9 = (this.animStep - 11)
                                                        * (this.animStep - 11) * 20;
                                                g.drawLine(0, panelHeight >> 1, i9, panelHeight >> 1);
                                            }
                                        } else {
                                            g.setColor(16777215);
                                            g.fillRect(0, 0, screenWidth, panelHeight);
                                        }
                                        player.draw(g, scrollX, scrollY);
                                        break;
                                }

                        }
                    }

                    drawDeferredSprites(g);
                    for (int i10 = 0; i10 < 20; i10++) {
                        if ((effects[i10] != null) && effects[i10].spawned) {
                            effects[i10].paint(g, scrollX, scrollY);
                        }
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawHud(g);

                    // overlay of the current state
                    switch (state) {
                        case 51:
                            break;
                        case 18:
                            break;
                        case 36:
                            if (this.confirmMenu != null) {
                                this.confirmMenu.paint(g);
                            }
                            break;
                        case 16:
                            break;
                        case 38:
                            if (this.cheatMenu != null) {
                                this.cheatMenu.paint(g);
                            }
                            break;
                        case 11:
                            break;
                        case 37:
                            if (this.buyMenu3 != null) {
                                this.buyMenu3.paint(g);
                            }
                            break;
                        case 15:
                            break;
                        case 31:
                            if (this.mainMenu != null) {
                                this.mainMenu.paint(g);
                            }
                            break;
                        case 12:
                            if (this.frameCounter > 3) {
                                int fontHeight = font.getHeight();
                                int mW = screenHeight - 32 + (32 - fontHeight * 1 >> 1);
                                for (int i2 = 0; i2 < 1 && this.cursorIndex + i2 < dialogLines.length; i2++) {
                                    g.setColor(16777215);
                                    g.drawString(dialogLines[this.cursorIndex + i2], 8,
                                            mW + fontHeight * i2, Graphics.TOP | Graphics.LEFT);
                                }

                                if (this.cursorIndex > 0) {
                                    drawImageAt(g, adImage, (screenWidth - adImage.getWidth()) >> 1, screenHeight - 32, 1);
                                }

                                if (this.cursorIndex + 1 < dialogLines.length) {
                                    drawImageAt(g, adImage, (screenWidth - adImage.getWidth()) >> 1, screenHeight - adImage.getHeight(), 0);
                                }

                            }
                            break;
                        case 39:
                            if (this.gameMenu != null) {
                                this.gameMenu.paint(g);
                            }
                            break;
                        case 32:
                            // 显示帮助菜单
                            if (this.helpMenu != null) {
                                this.helpMenu.paint(g);
                            }
                            break;
                        case 40:
                            if (this.confirmMenu2 != null) {
                                this.confirmMenu2.paint(g);
                            }
                            break;
                        case 35:
                            if (this.levelMenuBox != null) {
                                this.levelMenuBox.paint(g);
                            }
                            break;
                    }

                } catch (Exception igE) {
                    // An exception while drawing a play state is printed and the rest of that
                    // state's drawing is skipped; the notice strip below still runs.
                    igE.printStackTrace();
                }
                break;
            case 17:
                if (victoryImage != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // The background band scrolls left 1 pixel per frame, drawn twice 240 pixels
                    // apart so it wraps; victoryImage is tiled nine times and scrolls 4 pixels per
                    // frame with a 32-pixel period.
                    int lzh = frameCounter;
                    int yfc = -(lzh * 1) % 240;
                    int yx = yfc;
                    drawRegion(g, bgImage, 0, 131, 240, 123, 0, yx, 0);
                    yx += 240;
                    drawRegion(g, bgImage, 0, 131, 240, 123, 0, yx, 0);

                    lzh = frameCounter;
                    yfc = -(lzh * 4) % 32;
                    yx = yfc;
                    for (int i3 = 0; i3 < 9; i3++) {
                        g.drawImage(victoryImage, yx, 115, 20);
                        yx += 32;
                    }
                    if (heroAnim != null) {
                        heroAnim.draw(g, 102, 131);
                    }
                    if (dialogMenu != null) {
                        dialogMenu.paint(g);
                    }
                }
                break;
            case 101:
                if ((sg0Image != null) && (sg1Image != null)) {
                    int i1 = sg0Image.getWidth();
                    int i2 = sg1Image.getHeight();
                    int i3 = (screenWidth - i1) >> 1;
                    int i4 = (screenHeight - sg0Image.getHeight()) >> 1;
                    // Intro by frame: up to 8 shows sg0 alone; then sg1 is revealed from its right
                    // edge 8 pixels per frame with a one-pixel shake and a flash at the edge; both
                    // rest for 6 frames; the backdrop shows for 12; then the title assets load
                    // from here.
                    if (frameCounter <= 8) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(sg0Image, i3, i4, 20);
                        break;
                    }
                    // For a 160-pixel-wide sg0 the reveal runs frames 9 to 29, since 8 + 20 + 2 =
                    // 30.
                    if (frameCounter < 8 + (i1 >> 3) + 2) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        int i6 = frameCounter - 8 << 3;
                        if (i6 > i1) {
                            i6 = i1;
                        }
                        // shake offset alternating between -1 and 1
                        int i7 = ((frameCounter & 1) << 1) - 1;
                        g.drawImage(sg0Image, i3 + i7, i4 - i7, 20);
                        drawRegion(g, sg1Image, i1 - i6, 0, i6, sg1Image.getHeight(), 0, i3 + i1 - i6 + i7, i4 + 35 - i7);
                        // i8 moves down sg1's height in step with the reveal, so the flash follows
                        // a diagonal.
                        int i8 = i6 * i2 / i1;
                        int i9 = frameCounter % 3;
                        drawRegion(g, flashImage, flashX[i9], 0, flashY[i9], flashHeight[i9], 0, i3 + i1 - i6 + i7, i4 + 35 - i7 + i8 - (flashHeight[i9] >> 1));
                    } else if (frameCounter < 8 + (i1 >> 3) + 8) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(sg0Image, i3, i4, 20);
                        g.drawImage(sg1Image, i3, i4 + 35, 20);
                    } else if (frameCounter < 8 + (i1 >> 3) + 20) {
                        drawBackdrop(g, screenHeight);
                    } else {
                        loadMenuAssets();
                    }
                }
                break;
            case 53:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (panelImage != null) {
                    drawPanel(g, panelImage, 20, 20, screenWidth - 40, screenHeight - 40, true);
                }
                g.setColor(16567206);
                g.drawString("游戏暂停",
                        (screenWidth - font.stringWidth("游戏暂停")) >> 1, (screenHeight >> 1) - 20, 20);
                g.drawString("右软键返回", (screenWidth - font.stringWidth("右软键返回")) >> 1,
                        screenHeight >> 1, 20);
                break;
            case 13:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (this.animFrame != 0) {
                    int i3 = loadBarImage.getWidth();
                    int i2 = loadBarImage.getHeight();

                    g.setColor(3945008);
                    g.fillRect(78, 85, i3, i2);
                    // The bar fills from the bottom with script progress, fadeStep out of
                    // animFrame lines: 30 of 120 shows 25%.
                    int i4 = (100 * fadeStep) / this.animFrame;
                    int i5 = (fadeStep * i2) / this.animFrame;
                    g.setColor(9325056);
                    g.fillRect(78, 85 + i2 - i5, i3, i5);
                    g.drawImage(loadBarImage, 78, 85, 20);
                    g.setColor(16777215);
                    String i6 = "游戏载入中... " + i4 + "%";
                    g.drawString(i6, (screenWidth - g.getFont().stringWidth(i6)) >> 1, 260, 20);
                }
                break;
            case 104:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.dialogMenu2.paint(g);
                switch (dialogMenu2.selected) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Pages 0 to 3 show heroAnim centred under the text; pages 4 and 5 show
                        // text only.
                        this.heroAnim.draw(g, screenWidth >> 1, this.dialogMenu2.posY + this.dialogMenu2.getRowsHeight() - 32);
                        break;
                }
                break;
            case 14:
                if (this.currentMenu != null) {
                    this.currentMenu.paint(g);
                }
                break;
            case 100:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 107:
            case 108:
                if (state == 107) {
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, 20);
                        drawTile(g, menuHeroImage, 123, screenHeight - 196, menuHeights[(frameCounter >> 1) & 3], 122, 156, 0);
                    }
                    drawBackdrop(g, screenHeight);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                this.dialogMenu.paint(g);
                if (this.dialogShown) {
                    // Once the last lines come into view, logoImage is drawn two rows from the end
                    // of the text, moving with the scroll offset inside the text box's clip.
                    int i3 = dialogMenu.topIndex + dialogMenu.rows + 2 + 1;
                    if (i3 > dialogMenu.count) {
                        g.setClip(dialogMenu.posX, dialogMenu.posY, dialogMenu.width,
                                dialogMenu.getRowsHeight());
                        if (logoImage != null) {
                            g.drawImage(logoImage, screenWidth >> 1,
                                    (dialogMenu.count - dialogMenu.topIndex - 2) *
                                            dialogMenu.rowHeight -
                                            dialogMenu.scrollOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                break;
            case 33:
            case 102:
            case 103:
            case 105:
            case 34:
            case 106:
            case 110:
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 20);
                    drawTile(g, menuHeroImage, 123, screenHeight - 196, menuHeights[(frameCounter >> 1) & 3], 122, 156, 0);
                    g.drawImage(iconImage, 24, screenHeight - 135, 20);
                }

                switch (state) {
                    case 34:
                        if (this.buyMenu != null) {
                            this.buyMenu.paint(g);
                            // i1 places the second label at the right end of the row.
                            int i1 = buyMenu.width -
                                    font.stringWidth(onOffOptions[0]) - buyMenu.textX;
                            if (bestRecords[0] == 1) {
                                g.setColor(0);
                                g.drawString(onOffOptions[0], buyMenu.posX + buyMenu.textX,
                                        buyMenu.posY + buyMenu.textY +
                                                (buyMenu.rowHeight >> 1), 20);
                                drawOutlinedText(g, onOffOptions[1], buyMenu.posX + buyMenu.textX + i1,
                                        buyMenu.posY + buyMenu.textY +
                                                (buyMenu.rowHeight >> 1), 0, 65280);
                            } else {
                                drawOutlinedText(g, onOffOptions[0], buyMenu.posX + buyMenu.textX,
                                        buyMenu.posY + buyMenu.textY +
                                                (buyMenu.rowHeight >> 1), 0, 65280);
                                g.setColor(0);
                                g.drawString(onOffOptions[1], buyMenu.posX + buyMenu.textX + i1,
                                        buyMenu.posY + buyMenu.textY +
                                                (buyMenu.rowHeight >> 1), 20);
                            }
                        }
                        break;
                    case 102:
                        if (menuRowImage != null) {
                            // The clip height grows 2 pixels per frame from 22; once it reaches
                            // 100 the full menu is drawn and state 103 begins.
                            int i1 = 22 + (frameCounter << 1);
                            int i2 = (menuRowImage.getWidth() - menuLabelsImage.getWidth()) >> 1;
                            int i3 = (25 - (menuLabelsImage.getHeight() >> 2)) >> 1;
                            int i4 = 0;
                            if (i1 < 100) {
                                g.setClip(2, 0, 88, i1);
                                for (i4 = 0; i4 < 4; i4++) {
                                    g.clipRect(2, 25 * i4, menuRowImage.getWidth(), 25);
                                    g.drawImage(menuRowImage, 2, 25 * i4, 20);
                                    g.clipRect(2 + i2, 25 * i4 + i3, menuLabelsImage.getWidth(), menuLabelsImage.getHeight() >> 2);
                                    // menuLabelsImage holds four stacked slices of height / 4. Row i4
                                    // shifts the image up by i4 slices so only slice i4 shows
                                    // inside the clip.
                                    g.drawImage(menuLabelsImage, 2 + i2, 25 * i4 + i3 - (menuLabelsImage.getHeight() >> 2) * i4, 20);
                                    g.setClip(2, 0, 88, i1);
                                }

                                // The trailing strip shrinks linearly from 22 px at i1 = 22 to 0
                                // at i1 = 100; i1 = 61 gives 11. Alternate frames shift the menuRowImage
                                // copy by 22 px.
                                int i5 = ((100 - i1) * 22) / 78;
                                g.clipRect(2, i1 - i5, 88, i5);
                                g.drawImage(menuRowImage, 2, i1 - i5 - 25 - 22 * (frameCounter & 1), 20);
                            } else {
                                g.setClip(2, 0, 88, 100);
                                for (i4 = 0; i4 < 4; i4++) {
                                    g.clipRect(2, 25 * i4, menuRowImage.getWidth(), 25);
                                    g.drawImage(menuRowImage, 2, 25 * i4, 20);
                                    g.setClip(2, 0, 88, 100);
                                    g.clipRect(2 + i2, 25 * i4 + i3, menuLabelsImage.getWidth(), menuLabelsImage.getHeight() >> 2);
                                    g.drawImage(menuLabelsImage, 2 + i2, 25 * i4 + i3 - (menuLabelsImage.getHeight() >> 2) * i4, 20);
                                    g.setClip(2, 0, 88, 100);
                                }
                                this.gameMenuList = new ListMenu(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
                                state = 103;
                            }
                        }
                        break;
                    case 103:
                        if (this.gameMenuList != null) {
                            int i1 = 0;
                            g.setClip(2, 0, 88, 100);
                            int i2 = (menuRowImage.getWidth() - menuLabelsImage.getWidth()) >> 1;
                            int i3 = (25 - (menuLabelsImage.getHeight() >> 2)) >> 1;
                            for (i1 = 0; i1 < 4; i1++) {
                                g.clipRect(2, 25 * i1, menuRowImage.getWidth(), 25);
                                g.drawImage(menuRowImage, 2, 25 * i1, 20);
                                g.setClip(2, 0, 88, 100);
                                g.clipRect(2 + i2, 25 * i1 + i3, menuLabelsImage.getWidth(), menuLabelsImage.getHeight() >> 2);
                                g.drawImage(menuLabelsImage, 2 + i2, 25 * i1 + i3 - (menuLabelsImage.getHeight() >> 2) * i1, 20);
                                g.setClip(2, 0, 88, 100);
                            }

                            // This centres the cursor in the 25 px row chosen by cursorRow. Frame
                            // 0 is drawn at the left edge and frame 1 is drawn 5 + 7 px inside
                            // menuRowImage's right edge.
                            i2 = (25 - cursorImage.getHeight()) >> 1;
                            drawTile(g, cursorImage, 7, 25 * cursorRow + i2, 0, 7, 18, 0);
                            drawTile(g, cursorImage, 2 + menuRowImage.getWidth() - 5 - 7, 25 * cursorRow + i2, 1, 7, 18, 0);
                        }
                        break;
                    case 106:
                        if (this.buyMenu2 != null) {
                            this.buyMenu2.paint(g);
                        }
                        break;
                    case 33:
                        if (this.aboutMenu != null) {
                            this.aboutMenu.paint(g);
                        }
                        break;
                    case 105:
                        if (this.bannerPanel != null) {
                            this.bannerPanel.paint(g);
                        }
                        break;
                    case 110:
                        if (this.buyLevelMenu != null) {
                            this.buyLevelMenu.paint(g);
                        }
                        break;
                }
                break;
            case 52: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // After sequence step 3 the screen flashes white on even frames and the player
                // shakes vertically by -3, 0 or 3.
                if (player.seqPos > 3 && (frameCounter & 1) == 0) {
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                int i1 = 0;
                if (this.player.seqPos > 3) {
                    i1 = (this.frameCounter % 3 - 1) * 3;
                }
                this.player.draw(g, scrollX, scrollY + i1);

                // Offsets of six copies: at step 2 they spread out over the frames, from step 3
                // they stay at these fixed places.
                int[] lescrollX = {-60, 60, -45, 45, -45, 45};
                int[] lescrollY = {0, 0, -32, -32, 32, 32};

                if (this.player.seqPos == 2) {
                    for (int i2 = 0; i2 < 6; i2++) {
                        this.player.draw(g,
                                this.scrollX + lescrollX[i2] * this.frameCounter / 3,
                                this.scrollY + lescrollY[i2] * this.frameCounter / 3 + i1);
                    }
                } else if (this.player.seqPos > 2) {
                    for (int i2 = 0; i2 < 6; i2++) {
                        this.player.draw(g, this.scrollX + lescrollX[i2],
                                this.scrollY + lescrollY[i2] + i1);
                    }
                }
                this.drawHud(g);
                break;
            }
        }

        // notice strip at the top of the screen

        if ((state != 37) || (buyMenu3.getSelected() != 0)) {
            // This strip is reached when state is not 37 or row 0 of buyMenu3 is not chosen; the
            // shop states and states 39 and 40 each get their own notice text.
            if ((state == 110) || (state == 37) || (state == 38)) {
                g.setClip(0, 0, screenWidth, font.getHeight() + 4);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, font.getHeight() + 4);
                g.setColor(16777215);
                g.drawString("短信1.5元/条",
                        (screenWidth - font.stringWidth("短信1.5元/条")) >> 1, 2, 20);
            } else if ((state == 39) || (state == 40)) {
                g.setClip(0, 0, screenWidth, font.getHeight() + 4);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, font.getHeight() + 4);
                g.setColor(16777215);
                g.drawString("此功能暂未开放",
                        (screenWidth - font.stringWidth("此功能暂未开放")) >> 1, 2, 20);
            }

        } else {
            g.setClip(0, 0, screenWidth, font.getHeight() + 4);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, font.getHeight() + 4);
            g.setColor(16777215);
            g.drawString("本功能免费",
                    (screenWidth - font.stringWidth("本功能免费")) >> 1, 2, Graphics.TOP | Graphics.LEFT);
        }

        printFreeMemory();

    }

    /**
     * Turns the player, from idle states only, starts the script of a newly entered marked cell
     * when no script runs, then steps or scrolls, or stands when blocked. A moveStep of 0 does
     * nothing.
     */
    private void moveHero(int direction) {
        if (player.moveStep == 0) {
            return;
        }

        if (Sprite.idleStates[player.state]) {
            player.setDirection(direction);
        }

        // The cell under the box centre is used, and lastCellIndex stops a cell's script from
        // starting again while the player stays in it.
        int intersectionIndex = tileIndex(player.posX +
                player.drawOffsetX + player.boxWidth / 2, player.posY +
                player.drawOffsetY + player.boxHeight / 2);
        int dialogIndex = findIndex(intersectionIndex);
        if ((dialogIndex != -1) && lastCellIndex != intersectionIndex) {
            if (mode == 5) {
                appendScript(archive, "/" + this.dialogTexts[dialogIndex]);
                mode = 3;
            }
        }

        lastCellIndex = intersectionIndex;

        if (direction <= 4) {
            // slowTimer takes the direction code; scrollMap halves vertical steps only for values
            // above 4.
            player.slowTimer = direction;
            if (tryMove(player)) {
                scrollStep(direction);
                return;
            }
            // A blocked step makes the player stand and drops a latched dash.
            player.trySetState((byte) 1);

            fireLatched = false;
        }
    }

    // Checks whether the sprite can take one step in its facing direction; the blocking sprite is kept in cursorX.
    private boolean tryMove(Sprite sprite) {
        // movable 0 never moves; drawLayer 1 moves with no wall or sprite checks at all.
        if (sprite.movable == 0) {
            return false;
        }
        if (sprite.drawLayer == 1) {
            return true;
        }
        // The flags and cursorX are reset so they describe only this attempt.
        aggressive = false;
        holdPosition = false;
        cursorX = -1;
        int positionIndex = 0;
        int x = sprite.posX + sprite.drawOffsetX;
        int y = sprite.posY + sprite.drawOffsetY;
        switch (sprite.facing) {
            case 1: // down
                y += sprite.moveStep;
                break;
            case 2: // left
                x -= sprite.moveStep;
                break;
            case 3: // up
                y -= sprite.moveStep;
                break;
            case 4: // right
                x += sprite.moveStep;
                break;
            default:
                break;
        }

        // The map border, with its top 25 pixels kept out, refuses the step without setting
        // aggressive.
        if (x < 0 || y < 25 || x + sprite.boxWidth >= mapCols * tileWidth
                || y + sprite.boxHeight >= mapRows * tileHeight) {
            return false;
        }
        // The four corners are tested, plus edge midpoints when a side is a tile or longer and the
        // centre when both are: a 20 x 12 box tests the top and bottom midpoints but not the side
        // ones.
        if (!isWalkable(tileIndex(x, y))) {
            aggressive = true;
            return false;
        }
        if (!isWalkable(tileIndex(x + sprite.boxWidth, y))) {
            aggressive = true;
            return false;
        }
        if (!isWalkable(tileIndex(x + sprite.boxWidth, y + sprite.boxHeight))) {
            aggressive = true;
            return false;
        }
        if (!isWalkable(tileIndex(x, y + sprite.boxHeight))) {
            aggressive = true;
            return false;
        }

        if (sprite.boxWidth >= tileWidth) {
            if (!isWalkable(tileIndex(x + sprite.boxWidth / 2, y))) {
                aggressive = true;
                return false;
            }
            if (!isWalkable(tileIndex(x + sprite.boxWidth / 2, y + sprite.boxHeight))) {
                aggressive = true;
                return false;
            }
        }
        if (sprite.boxHeight >= tileHeight) {
            if (!isWalkable(tileIndex(x, y + sprite.boxHeight / 2))) {
                aggressive = true;
                return false;
            }
            if (!isWalkable(tileIndex(x + sprite.boxWidth, y + sprite.boxHeight / 2))) {
                aggressive = true;
                return false;
            }
        }
        if (sprite.boxWidth >= tileWidth && sprite.boxHeight >= tileHeight
                && !isWalkable(tileIndex(x + sprite.boxWidth / 2, y + sprite.boxHeight / 2))) {
            aggressive = true;
            return false;
        }

        int hits = 0;
        // Only on-screen sprites whose centres are within 4 tiles are checked. overlap is 1 when
        // the boxes do not touch, and a sprite at zero health or less is never blocked.
        for (int idx = 0; idx < candidateCount; idx++) {
            Sprite other = sprites[activeIndices[idx]];
            if (other == null || other.drawLayer == 1) {
                continue;
            }
            int dxTiles = Math.abs((other.posX + other.drawOffsetX + (other.boxWidth >> 1))
                    - (sprite.posX + sprite.drawOffsetX) - (sprite.boxWidth >> 1)) >> 4;
            int dyTiles = Math.abs((other.posY + other.drawOffsetY + (other.boxHeight >> 1))
                    - (sprite.posY + sprite.drawOffsetY) - (sprite.boxHeight >> 1)) >> 4;
            if (other.slot == sprite.slot || dxTiles >= 4 || dyTiles >= 4) {
                continue;
            }
            int overlap = !rectOverlap(other.posX + other.drawOffsetX, other.posY + other.drawOffsetY,
                    other.boxWidth, other.boxHeight, x, y, sprite.boxWidth, sprite.boxHeight) ? 1
                    : 0;
            if (overlap != 0 || sprite.health <= 0) {
                continue;
            }
            // kind 0 (enemies): touching the player blocks and may start this sprite's touch
            // script; touching the escort blocks and sets holdPosition; category 101 sprites are
            // passed; any other contact blocks.
            if (sprite.kind == 0) {
                if (idx == 0) {
                    cursorX = sprite.slot;
                    if (sprite.touchTrigger == 1 && mode == 5) {
                        if (player.health > 0) {
                            appendScript(archive, sprite.effectImagePath);
                        }
                        mode = 3;
                    }
                } else if (activeIndices[idx] == escortId) {
                    holdPosition = true;
                    cursorX = sprite.slot;
                } else if (other.category == 101) {
                    continue;
                }
            } else if (sprite.kind == 1) {
                // kind 1 (the player): touching a category 101 sprite collects it, healing by its
                // health, adding its hitCount as rage and removing it; any other contact blocks
                // and may start that sprite's touch script.
                cursorX = activeIndices[idx];
                Sprite target = sprites[cursorX];
                if (target != null) {
                    if (target.touchTrigger == 1 && mode == 5) {
                        if (player.health > 0) {
                            appendScript(archive, target.effectImagePath);
                        }
                        mode = 3;
                    }
                    if (target.category == 101) {
                        if (target.health != 0) {
                            healPlayer(target.health);
                        }
                        addMana(target.hitCount);
                        removeNpc(target.slot);
                        continue;
                    }
                }
            } else if (sprite.kind == 2 && idx != 0) {
                // holdPosition is set before the category 101 check, so it stays true even when
                // that contact lets the step go ahead.
                holdPosition = true;
                cursorX = activeIndices[idx];
                if (other.category == 101) {
                    continue;
                }
            }
            // Any contact that did not continue refuses the step.
            return false;
        }
        return true;
    }

    // Checks whether the sprite's current place is free of walls and other sprites.
    private boolean isFree(Sprite sprite) {
        int positionIndex = 0;
        int x = sprite.posX + sprite.drawOffsetX;
        int y = sprite.posY + sprite.drawOffsetY;
        byte dx = sprite.frameDxA[sprite.curFrame];
        int nx = sprite.posX + dx;
        int ny = sprite.posY + sprite.baseDy[sprite.curFrame];
        // The bounds test uses the current frame's image rectangle rather than the body box.
        if (nx < 0 || ny < 0 || nx + sprite.frameImageW[sprite.curFrame] >= mapCols * tileWidth
                || ny + sprite.frameImageH[sprite.curFrame] >= mapRows * tileHeight) {
            return false;
        }
        if (!isWalkable(tileIndex(x, y))) {
            return false;
        }
        if (!isWalkable(tileIndex(x + sprite.boxWidth, y))) {
            return false;
        }
        if (!isWalkable(tileIndex(x + sprite.boxWidth, y + sprite.boxHeight))) {
            return false;
        }
        if (!isWalkable(tileIndex(x, y + sprite.boxHeight))) {
            return false;
        }

        if (sprite.boxWidth >= tileWidth) {
            if (!isWalkable(tileIndex(x + sprite.boxWidth / 2, y))) {
                return false;
            }
            if (!isWalkable(tileIndex(x + sprite.boxWidth / 2, y + sprite.boxHeight))) {
                return false;
            }
        }
        if (sprite.boxHeight >= tileHeight) {
            if (!isWalkable(tileIndex(x, y + sprite.boxHeight / 2))) {
                return false;
            }
            if (!isWalkable(tileIndex(x + sprite.boxWidth, y + sprite.boxHeight / 2))) {
                return false;
            }
        }
        if (sprite.boxWidth >= tileWidth && sprite.boxHeight >= tileHeight
                && !isWalkable(tileIndex(x + sprite.boxWidth / 2, y + sprite.boxHeight / 2))) {
            return false;
        }

        int hits = 0;
        // Every slot is checked, on screen or not, with the tile distance measured between box
        // corners.
        for (int idx = 0; idx <= actorCount; idx++) {
            Sprite other = sprites[idx];
            if (other == null) {
                continue;
            }
            int dxTiles = Math.abs((other.posX + other.drawOffsetX) - (sprite.posX + sprite.drawOffsetX)) / tileWidth;
            int dyTiles = Math.abs((other.posY + other.drawOffsetY) - (sprite.posY + sprite.drawOffsetY)) / tileHeight;
            if (other.slot == sprite.slot || dxTiles >= 4 || dyTiles >= 4) {
                continue;
            }
            int overlap = !rectOverlap(other.posX + other.drawOffsetX, other.posY + other.drawOffsetY,
                    other.boxWidth, other.boxHeight, x, y, sprite.boxWidth, sprite.boxHeight) ? 1
                    : 0;
            // overlap 0 means the boxes touch, which makes the place not free.
            if (overlap == 0 && sprite.health > 0) {
                return false;
            }
        }
        return true;
    }

    // Turns the sprite to a random direction with the given chance in percent.
    private static void maybeTurn(Sprite sprite, int chance) {
        if (sprite.state == 12) {
            return;
        }
        int positionIndex = 0;
        if (Math.abs(GameCanvas.random.nextInt()) % 100 < chance) {
            sprite.setDirection(Math.abs(GameCanvas.random.nextInt() % 4) + 1);
        }
    }

    // Moves the sprite one step in its facing direction.
    private static void stepForward(Sprite sprite) {
        // Only movable 1 moves, while tryMove turns away only 0. No collision is checked here,
        // so callers run tryMove first.
        if (sprite.movable != 1) {
            return;
        }
        // Walk state 0 is asked for before the position changes.
        sprite.trySetState((byte) 0);
        switch (sprite.facing) {
            case 1: // down
                sprite.posY += sprite.moveStep;
                break;
            case 2: // left
                sprite.posX -= sprite.moveStep;
                break;
            case 3: // up
                sprite.posY -= sprite.moveStep;
                break;
            case 4: // right
                sprite.posX += sprite.moveStep;
                break;
            default:
                break;
        }
    }

    /**
     * The first byte of the cell must be non-zero and none of the first difficulty bytes negative;
     * cell 10 reads bytes 24 and 25. An index outside mapData throws and counts as blocked.
     */
    private boolean isWalkable(int tile) {
        try {
            if (mapData[tile * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < difficulty; ++i) {
                if (mapData[tile * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Row-major cell index; negative coordinates round toward zero.
     */
    private int tileIndex(int x, int y) {
        return y / tileHeight * mapCols + x / tileWidth;
    }

    /**
     * Tests the current frame's image rectangle against the part of the map in view. Types 5 and
     * 14 get a box reaching 18 pixels further left and 48 higher, and 26 wider and 48 taller.
     */
    private static boolean isOnScreen(Sprite sprite) {
        int frame = sprite.curFrame;
        byte dx = sprite.frameDxA[frame];
        int adjX = 0;
        int adjY = 0;
        int adjW = 0;
        int adjH = 0;
        switch (sprite.type) {
            case 5:
            case 14:
                adjX = -18;
                adjY = -48;
                adjW = 26;
                adjH = 48;
                break;
        }
        return rectOverlap(-scrollX, -scrollY, GameCanvas.screenWidth, GameCanvas.panelHeight,
                sprite.posX + dx + adjX, sprite.posY + sprite.baseDy[frame] + adjY,
                sprite.frameImageW[frame] + adjW, sprite.frameImageH[frame] + adjH);
    }

    /**
     * True when the player's screen centre, from accumX and accumY, is at or past the view's
     * middle in that direction, so scrollStep scrolls the map rather than moving the player; any
     * other code gives true.
     */
    private static boolean isOnSideOf(int side) {
        int centerX = player.accumX + player.drawOffsetX + player.boxWidth / 2;
        int centerY = player.accumY + player.drawOffsetY + (player.boxHeight - player.cellHeight[player.curFrame]) / 2;
        int midX = GameCanvas.screenWidth / 2;
        int midY = GameCanvas.panelHeight / 2;
        if (side == 4) {
            if (centerX < midX) {
                return false;
            }
            return true;
        }
        if (side == 2) {
            if (centerX > midX) {
                return false;
            }
            return true;
        }
        if (side == 1) {
            if (centerY < midY) {
                return false;
            }
            return true;
        }
        if (side == 3) {
            if (centerY > midY) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Moves the view unless that would pass the map edge, returning false at an edge so the player
     * moves instead. With 40 columns of 16 pixels and a 240-pixel screen, scrollX can go down to
     * 240 - 640 = -400.
     */
    private boolean scrollMap(int direction, int amount) {
        int step = amount;
        if (player.slowTimer > 4) {
            step = amount / 2;
        }
        switch (direction) {
            case 1:
                if (scrollY - step >= GameCanvas.panelHeight - mapRows * tileHeight) {
                    scrollY -= step;
                    return true;
                }
                return false;
            case 2:
                if (scrollX + amount <= 0) {
                    scrollX += amount;
                    return true;
                }
                return false;
            case 3:
                if (scrollY + step <= 0) {
                    scrollY += step;
                    return true;
                }
                return false;
            case 4:
                if (scrollX - amount >= GameCanvas.screenWidth - mapCols * tileWidth) {
                    scrollX -= amount;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // Moves the player one step, scrolling the map instead while the player is past the screen middle.
    private void scrollStep(int direction) {
        // A latched dash uses state 2 in place of walk state 0.
        if (fireLatched) {
            player.trySetState((byte) 2);
        } else {
            player.trySetState((byte) 0);
        }
        // Past the middle the map scrolls and the player's map position moves with it; at an edge,
        // or before the middle, the player moves on screen inside the view.
        if (isOnSideOf(direction)) {
            if (scrollMap(direction, player.moveStep)) {
                player.moveInDirection(direction);
                return;
            }
            player.moveWithLimits(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.panelHeight);
            return;
        }
        player.moveWithLimits(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.panelHeight);
    }

    // Scrolls the view from the map origin by the given number of tiles.
    private void panMap(int cols, int rows) {
        mode = 4;
        scrollY = 0;
        scrollX = 0;
        player.resetAnimation();
        player.slowTimer = 1;
        // The step becomes a whole tile, so panMap(3, 2) makes 3 steps right and 2 down; savedStep
        // puts the speed back afterwards.
        int savedStep = player.moveStep;
        player.moveStep = tileWidth;
        for (int i = 0; i < cols * tileWidth; i += player.moveStep) {
            scrollStep(4);
        }
        player.moveStep = tileHeight;
        for (int i = 0; i < rows * tileHeight; i += player.moveStep) {
            scrollStep(1);
        }
        player.moveStep = savedStep;
        mode = 3;
    }

    /**
     * Script command B: the sprite in slot col walks distance tiles in direction frame. 3 tiles at
     * base step 4 gives moveFrames 3 * 16 / 4 - 1 = 11, so 12 frames.
     */
    private void setTargetAt(int col, int frame, int distance) {
        this.cursorCol = col;
        this.cursorFrame = frame;
        moveStep = 0;
        Sprite sprite = sprites[this.cursorCol];
        if (sprite == null) {
            return;
        }
        sprite.setDirection((byte) frame);
        moveFrames = distance * tileWidth / sprite.baseMoveStep - 1;
        isMoving = true;
        mode = 4;
    }

    /**
     * headIndex picks the speaker prefix and the /head<n>.png portrait, with /head.png as
     * fallback. The text is wrapped to screenWidth - 50 and shown a line at a time in state 12
     * with the script held.
     */
    private void showHeadDialog(int headIndex, String text) {
        cursorIndex = 0;
        String[] names = {"赵云: ", "刘备: ", "李典: ", "曹操: ", "诸葛亮: ", "糜夫人: ", "曹仁: ", "张飞: ", "吕布之魂: ", "阿斗: ", "夏侯恩: ", "随从: ", "曹军小卒: ", "部下军士: "};
        playerName = names[headIndex];
        head0Image = null;
        head0Image = defaultResources.getImage("/head" + headIndex + ".png");
        if (head0Image == null) {
            head0Image = defaultResources.getImage("/head.png");
        }
        dialogLines = wrapText(playerName + text, GameCanvas.screenWidth - 50);
        frameCounter = 0;
        previousState = state;
        state = 12;
        mode = 4;
    }

    /**
     * layoutText plus holding the script, and marking the box so that closing it resumes the
     * script.
     */
    private void showText(String text, int slideSpeed, boolean newLine) {
        layoutText(text, slideSpeed, newLine);
        mode = 4;
        inputActive = true;
    }

    /**
     * Builds a message box of at most 4 visible rows in state 14; newLine adds a leading blank
     * line and makes the box scroll. previousState records where advanceState returns.
     */
    private void layoutText(String text, int slideSpeed, boolean newLine) {
        this.slideSpeed = slideSpeed;
        if (newLine) {
            text = "\n" + text;
        }
        messageLines = wrapText(text, GameCanvas.screenWidth - 40);
        int length = messageLines.length;
        if (length > 4) {
            length = 4;
        }
        currentMenu = new ListMenu(messageLines, panelImage, 0, 0, length, GameCanvas.screenWidth - 35, 26);
        currentMenu.enabled = false;
        currentMenu.scrolling = newLine;
        currentMenu.centerVertically();
        currentMenu.centerHorizontally();
        currentMenu.setTextOffset(2, 5);
        currentMenu.style = 2;
        currentMenu.setVisible(true);
        previousState = state;
        state = 14;
        inputActive = false;
    }

    /**
     * Stops the music and drops the map, sprites, player, caches and ending images before
     * collecting.
     */
    private void releaseResources() {
        SoundPlayer.close();
        audioManager = null;
        mapImage = null;
        mapData = null;
        dialogTexts = null;
        sprites = null;
        heroAnim = null;
        player = null;
        currentSprite = null;
        clearCaches();
        bgImage = null;
        victoryImage = null;
        System.gc();
        printFreeMemory();
    }

    /**
     * Returns to the title: saves records, frees the level and restarts the intro through
     * loadBattleAssets, which sets state 101.
     */
    private void resetGame() {
        state = 109;
        saveRecords();
        frameCounter = 0;
        lastCheckTime = 0L;
        releaseResources();
        loadBattleAssets();
    }

    // Checks whether the hit boxes of sprite's current frame touch the body box of other.
    private static boolean overlaps(Sprite sprite, Sprite other) {
        int frame = sprite.curFrame;
        int otherFrame = other.curFrame;
        // Only frames marked in flipped can hit.
        if (!sprite.flipped[frame]) {
            return false;
        }
        byte otherDx = other.frameDxB[otherFrame];
        // With parts, each part rectangle of the frame is tested and a part index of 0 is skipped.
        // Without parts one box is used, taken from frameDxC, hitShiftX, crouchShiftY and
        // altShiftX as x, y, width and height.
        if (sprite.partCount[frame] > 0) {
            for (int i = 0; i < sprite.partCount[frame]; i++) {
                int partIdx = sprite.partIndex[frame][i] - 1;
                if (partIdx < 0) {
                    continue;
                }
                byte partDx = sprite.partDxTable[frame][i];
                if (rectOverlap(other.posX + otherDx, other.posY + other.baseShiftY[otherFrame],
                        other.cellWidth[otherFrame], other.cellHeight[otherFrame],
                        sprite.posX + partDx, sprite.posY + sprite.partShiftY[frame][i],
                        sprite.partWidth[partIdx], sprite.partHeight[partIdx])) {
                    return true;
                }
            }
            return false;
        }
        byte partDx = sprite.frameDxC[frame];
        if (rectOverlap(other.posX + otherDx, other.posY + other.baseShiftY[otherFrame],
                other.cellWidth[otherFrame], other.cellHeight[otherFrame],
                sprite.posX + partDx, sprite.posY + sprite.hitShiftX[frame],
                sprite.crouchShiftY[frame], sprite.altShiftX[frame])) {
            return true;
        }
        return false;
    }

    // Resolves contacts and damage between the player, the escort and the other sprites.
    private void updateNpcs() {
        int bonus = 0;
        // Damage the player deals this frame. For example, nextState 4 with dragY 10 and
        // attackDamage 6 gives 5+4 = 9; state 13 adds 5 more.
        switch (player.nextState) {
            case 3:
                bonus = 3 + (dragY - player.attackDamage);
                break;
            case 4:
                bonus = 5 + (dragY - player.attackDamage);
                break;
            case 5:
                bonus = 12 + (dragY - player.attackDamage);
                break;
            case 6:
                bonus = 120;
                break;
        }
        if (player.state == 13) {
            bonus += 5;
        }

        // Only kind 0 sprites are handled here.
        for (int i = 1; i < candidateCount; i++) {
            currentSprite = sprites[activeIndices[i]];
            if (currentSprite == null || currentSprite.kind != 0) {
                continue;
            }
            // An enemy whose hitting frame reaches the player pushes the player one enemy step
            // away, facing and speed restored, and then deals its attackDamage.
            if (player.state != 12 && Sprite.loopStates[currentSprite.state] && overlaps(currentSprite, player)) {
                player.moveStep = currentSprite.baseMoveStep;
                byte savedFacing = player.facing;
                moveHero(directionBetween(player, currentSprite));
                player.setDirection(savedFacing);
                player.moveStep = player.baseMoveStep;
                applyDamageToPlayer(currentSprite.attackDamage, currentSprite);
                if (player.health <= 0) {
                    currentTile = currentSprite.slot; // remembers the killer's slot
                }
            }

            // The same hit test against a live escort.
            if (escortId != -1 && sprites[escortId] != null && sprites[escortId].state != 12
                    && Sprite.loopStates[currentSprite.state]
                    && overlaps(currentSprite, sprites[escortId])) {
                damageEscort(currentSprite.attackDamage, currentSprite);
            }

            if (currentSprite.state == 12) {
                continue;
            }
            // Sprites with damageable 1 can be hit by the player; others only matter when of type
            // 37, touched with weapon 2.
            if (currentSprite.damageable == 1) {
                // In player state 5 with itemRoll set, normal enemies are hit specially: 1 deals
                // bonus and knocks them down, 2 deals their maxHealth, enough to kill from full
                // health.
                if (player.state == 5 && player.itemRoll != 0 && currentSprite.category < 100
                        && currentSprite.rank < 10) {
                    if (currentSprite.state == 9 && currentSprite.attackType == 3) {
                        continue;
                    }
                    if (overlaps(player, currentSprite) && currentSprite.health > 0) {
                        if (player.itemRoll == 1) {
                            damageUnit(currentSprite, bonus, 0);
                            currentSprite.endCurrentAction();
                            currentSprite.setDirection(player.facing);
                            currentSprite.trySetState((byte) 10);
                        }
                        if (player.itemRoll == 2) {
                            damageUnit(currentSprite, currentSprite.maxHealth, 0);
                        }
                    }
                } else if (Sprite.loopStates[currentSprite.state]) {
                    // Category 100 objects take no damage. Each frame of contact adds to lastValue
                    // and, for types 5 and 14, drops a leaf effect; past 5 counts the first time
                    // and 30 later, an aplImage effect spawns and the count restarts.
                    if (currentSprite.category == 100) {
                        if (overlaps(player, currentSprite)) {
                            currentSprite.lastValue++;
                            if (currentSprite.state != 8) {
                                currentSprite.trySetState((byte) 8);
                                if (currentSprite.type == 5 || currentSprite.type == 14) {
                                    if (currentSprite.type == 5) {
                                        newEffect = new Tile(currentSprite, 0, leafImage1,
                                                currentSprite.posX + currentSprite.drawOffsetX - 25,
                                                (currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight) - 40,
                                                5, 4);
                                    } else {
                                        newEffect = new Tile(currentSprite, 0, leafImage2,
                                                currentSprite.posX + currentSprite.drawOffsetX - 25,
                                                (currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight) - 40,
                                                5, 4);
                                    }
                                    addEffect(newEffect);
                                    newEffect = null;
                                    int threshold = 30;
                                    if (!currentSprite.unusedFlag) {
                                        threshold = 5;
                                    }
                                    if (currentSprite.lastValue > threshold) {
                                        currentSprite.unusedFlag = true;
                                        currentSprite.lastValue = 0;
                                        newEffect = new Tile(currentSprite, 1, aplImage,
                                                currentSprite.posX + currentSprite.drawOffsetX - 25,
                                                (currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight) - 40,
                                                8, 7);
                                        addEffect(newEffect);
                                        newEffect = null;
                                    }
                                }
                            }
                        }
                    } else {
                        // Other targets are pushed along the player's facing by the player's step
                        // plus 2 when free, then take bonus damage.
                        if (overlaps(player, currentSprite)) {
                            currentSprite.moveStep = player.moveStep + 2;
                            byte savedFacing = currentSprite.facing;
                            currentSprite.setDirection(player.facing);
                            if (tryMove(currentSprite)) {
                                stepForward(currentSprite);
                            }
                            currentSprite.setDirection(savedFacing);
                            currentSprite.moveStep = currentSprite.baseMoveStep;
                            damageUnit(currentSprite, bonus, 0);
                        }
                        // The escort's hits count with source 1.
                        if (escortId != -1 && sprites[escortId] != null
                                && overlaps(sprites[escortId], currentSprite)) {
                            damageUnit(currentSprite, sprites[escortId].attackDamage, 1);
                        }
                    }
                }
            } else if (currentSprite.type == 37 && overlaps(player, currentSprite) && currentStage == 2) {
                // The type 37 sprite is replaced by a type 38 sprite on its tile.
                spawnNpc(38, 1, currentSprite.posX >> 4, currentSprite.posY >> 4, false);
                removeNpc(currentSprite.slot);
            }
        }
    }

    // Places count sprites of the given type on random free tiles.
    private void spawnNpcs(int type, int count, boolean controlled) {
        int unused1 = 0;
        int unused2 = 0;
        int placed = 0;
        mode = 4;
        for (int n = 0; n < count; n++) {
            if (actorCount >= 119) {
                mode = 3;
                return;
            }
            int newSlot = allocNpcSlot();
            Sprite sprite = new Sprite(type, newSlot, controlled, 0);
            sprite.setDirection(Math.abs(GameCanvas.random.nextInt() % 4) + 1);
            // Any map tile may be picked, on screen or not.
            while (placed == 0) {
                int col = Math.abs(GameCanvas.random.nextInt() % mapCols);
                int row = Math.abs(GameCanvas.random.nextInt() % mapRows);
                sprite.posX = col * tileWidth - sprite.drawOffsetX;
                sprite.posY = row * tileHeight - sprite.drawOffsetY;
                if (isFree(sprite)) {
                    placed = 1;
                }
            }
            sprites[newSlot] = sprite;
            placed = 0;
        }
        mode = 3;
    }

    // Spawns one sprite at the given tile.
    private Sprite spawnNpc(int type, int dir, int tileX, int tileY, boolean controlled) {
        // Returns null when the table is full; the new sprite picks its frame sequence before
        // being placed.
        if (actorCount >= 119) {
            return null;
        }
        mode = 4;
        int slot = allocNpcSlot();
        Sprite sprite = new Sprite(type, slot, controlled, 0);
        sprite.setDirection(dir);
        sprite.selectFrameSequence();
        sprite.posX = tileX * tileWidth - sprite.drawOffsetX;
        sprite.posY = tileY * tileHeight - sprite.drawOffsetY;
        sprites[slot] = sprite;
        mode = 3;
        return sprite;
    }

    // Spawns the escorted sprite at the given tile.
    private Sprite spawnEscort(int type, int dir, int tileX, int tileY, int alert) {
        // Returns null when the table is full. The new slot becomes escortId, and alert 0 sets
        // battleWon while 1 sets battleLost.
        if (actorCount >= 119) {
            return null;
        }
        mode = 4;
        int slot = allocNpcSlot();
        Sprite sprite = new Sprite(type, slot, false, 2);
        sprite.setDirection(dir);
        sprite.posX = tileX * tileWidth - sprite.drawOffsetX;
        sprite.posY = tileY * tileHeight - sprite.drawOffsetY;
        sprites[slot] = sprite;
        sprite.showAlert = alert;
        escortId = sprite.slot;
        if (alert == 0) {
            battleWon = true;
        } else if (alert == 1) {
            battleLost = true;
        }
        mode = 3;
        return sprite;
    }

    /**
     * Reuses the lowest empty slot in 1..actorCount, else appends one. Callers check actorCount
     * below 119 first, which keeps slots inside the 120-entry table.
     */
    private int allocNpcSlot() {
        int slot = 1;
        int found = 0;
        for (int i = 1; i <= actorCount; i++) {
            if (sprites[i] == null) {
                slot = i;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            actorCount++;
            slot = actorCount;
        }
        System.out.println("npcMax = " + actorCount);
        return slot;
    }

    // Removes the sprite in the given slot; it may drop items or be placed again off the visible area.
    public final void removeNpc(int slot) {
        cursorX = -1;
        Sprite sprite = sprites[slot];
        if (sprite == null) {
            return;
        }
        // Normal enemies not killed during player state 13 may drop: 5 percent a type 11 sprite,
        // otherwise when variable s is 42 a 50 percent type 17. Type 8 always leaves a type 12.
        if (sprite.kind == 0 && sprite.lastStateCode != 13 && sprite.category < 100
                && sprite.rank < 10) {
            if (Math.abs(GameCanvas.random.nextInt() % 100) < 5) {
                spawnNpc(11, 1, sprite.posX + sprite.drawOffsetX + (sprite.boxWidth >> 1) >> 4,
                        sprite.posY + sprite.drawOffsetY >> 4, false);
            } else if (valueOfVariable("s") == 42) {
                if (Math.abs(GameCanvas.random.nextInt() % 100) < 50) {
                    spawnNpc(17, 1, sprite.posX + sprite.drawOffsetX + (sprite.boxWidth >> 1) >> 4,
                            sprite.posY + sprite.drawOffsetY >> 4, false);
                }
            }
        }
        if (sprite.type == 8) {
            spawnNpc(12, 1, sprite.posX + sprite.drawOffsetX + (sprite.boxWidth >> 1) >> 4,
                    sprite.posY + sprite.drawOffsetY >> 4, false);
        }
        if (slot == escortId) {
            escortId = -1;
        }
        // A weaponImagePath other than "/" names a script appended on removal.
        if (sprite.weaponImagePath.compareTo("/") != 0) {
            appendScript(archive, sprite.weaponImagePath);
        }
        // With autoPlay a controlled sprite is replaced by a new one of the same type on a free
        // tile outside the rendered area, keeping its slot.
        if (autoPlay && sprite.controlled) {
            currentSprite = null;
            currentSprite = new Sprite(sprite.type, slot, true, 0);
            int placed = 0;
            int offsetX = getTileOffsetX();
            int offsetY = getTileOffsetY();
            int cols = getRenderCols();
            int rows = getRenderRows();
            while (placed == 0) {
                int col = Math.abs(GameCanvas.random.nextInt() % mapCols);
                int row = Math.abs(GameCanvas.random.nextInt() % mapRows);
                // Tiles inside the view are rejected: with the view at columns 10 to 25, column 12
                // is tried again.
                if (col >= offsetX && row >= offsetY && col <= offsetX + cols && row <= offsetY + rows) {
                    continue;
                }
                currentSprite.posX = col * tileWidth;
                currentSprite.posY = row * tileHeight;
                if (isFree(currentSprite)) {
                    placed = 1;
                }
            }
            sprites[slot] = currentSprite;
            return;
        }
        sprites[slot] = null;
    }

    // Game screen: the script interpreter (command dispatch, variables, labels and conditions),
    // the panel and number drawing helpers, the string parsing utilities, and the pause and
    // resume hooks.
	private void replayLevel() {
		// Script command E: removes the sprite whose slot the last tryMove left in cursorX.
		removeNpc(cursorX);
	}



	/**
	 * Command H and loadStage: shows the loading screen with keys locked and clears escort, boss
	 * bar, autoplay and task text.
	 */
	private void resetSession(String script) {
		frameCounter = 0;
		state = STATE_LOADING;
		keysLocked = true;
		fireLatched = false;
		autoPlay = false;
		battleWon = false;
		battleLost = false;
		escortId = -1;
		hasHead = false;
		headIndex = -1;
		spriteSelected = false;
		alertBg = null;
		currentTaskText = "无";
		attackDown = false;
		bossTauntShown = false;
	}




	private void resumePlay() {
		animStep = 0;
		player.endCurrentAction();
		state = STATE_PLAY;
		keysLocked = false;
	}

	/**
	 * Fresh variable and line lists, then /var.s is parsed and run to its end on this thread, one
	 * stepScript per loop, before the level script is queued.
	 */
	private void loadScript() {
		eventQueue = null;
		eventQueue = new Vector();
		pendingEvents = null;
		pendingEvents = new Vector();
		parseScript(archive, "/var.s");
		mode = 3;
		while (mode != 5)
			stepScript();
	}

	/**
	 * Adds another script's lines after the current ones without moving the position, so they run
	 * once earlier lines finish. A name of one character after trimming is refused, and a name not
	 * found in temp is read from co.pak.
	 */
	private boolean appendScript(PakArchive temp, String name) {
		if (name == null || name.trim().length() == 1)
			return false;
		if (temp.indexOf(name) < 0)
			temp = defaultResources;
		mode = 4;
		currentScriptName = name;
		name = temp.getString(name) + '\r';
		int x = 0;
		// Lines are split at '\r'; each piece starts with the previous '\r', which trim removes.
		for (int i = 0; i < name.length(); i++)
			if (name.charAt(i) == '\r') {
				String pos = new String(name.substring(x, i).trim());
				x = i;
				if (pos.trim().length() > 0) {
					animFrame++;
					pendingEvents.addElement(pos);
				}
			}
		System.gc();
		mode = 3;
		return true;
	}

	private boolean parseScript(PakArchive temp, String name) {		fadeStep = 0;
	animFrame = 0;
	pendingEvents.removeAllElements();
	if (name == null || name.trim().length() == 1)
		return false;
	if (temp.indexOf(name) < 0)
		temp = defaultResources;
	mode = 4;
	currentScriptName = name;
	name = temp.getString(name) + '\r';
	int x = 0;
	for (int i = 0; i < name.length(); i++)
		if (name.charAt(i) == '\r') {
			String pos = new String(name.substring(x, i).trim());
			x = i;
			if (pos.trim().length() > 0) {
				if (pos.charAt(0) == 'I' && animFrame == 0)
					animFrame = pendingEvents.size();
				pendingEvents.addElement(pos);
			}
		}
	System.gc();
	mode = 3;
	return true;
}

	private void jumpToScriptFile(String file) {
		mode = 5;
		parseScript(archive, file);
		fadeStep = -1;
	}
	/**
	 * The name must already be defined by command 7.
	 */
	private void setVariable(String name, int value) {
		Variable trigger = (Variable)eventQueue.elementAt(indexOfVariable(name));
		trigger.value = value;
		if (name.compareTo("s") == 0) dragDir = value;
	}

	/**
	 * Runs one line: the first character is the command and the rest a comma-separated argument
	 * list read by splitField, intField and boolField from field 1. Lines ending in ':' are
	 * labels, and every path returns true.
	 */
	private boolean executeCommand(String command) {
		if (command.charAt(command.length() - 1) == ':')
			return true;
		System.out.println("Cmd:" + (int)command.charAt(0) + " [" + command.substring(1) + "]");
		Variable variable = new Variable();
		switch (command.charAt(0)) {
		case 48: // '0'
			panMap(intField(command, 1), intField(command, 2));
			return true;

		case 49: // '1'
			showHeadDialog(intField(command, 1), splitField(command, 2));
			return true;

		case 50: // '2'
			showText("返回主界面\n请稍候...", 2000, false);
			flushFrame();
			resetGame();
			return true;

		case 51: // '3'
			loadMap(splitField(command, 1), splitField(command, 2));
			return true;

		case 52: // '4'
			int temp =intField(command, 2);
			showText(splitField(command, 1), temp, boolField(command, 3));
			return true;

		// Dialog in state 108 over black; closing it resumes the script.
		case 53: // '5'
			showDialog(splitField(command, 1), panelImage, 0xfccba6, false, false, true);
			state = STATE_SUBMENU;
			mode = 4;
			return true;

		case 54: // '6'
			jumpToScriptFile(splitField(command, 1));
			return true;

		// Defines a variable without checking for an existing name; lookups find the first match.
		case 55: // '7'
			String s = splitField(command, 1);
			int value = intField(command, 2);
			variable.name = s;
			variable.value = value;
			eventQueue.addElement(variable);
			break;

		// Assignment of the form name=a op b or name=value. Each operand is a variable's value, or
		// a number when that value is 0: with x = 3, the text 8y=x*4 sets y to 12. Operators are
		// found by list order, not by position.
		case 56: // '8'
			String arith_signs[] = {
					"+", "-", "*", "/", "%"
			};
			String cmd = command.substring(1, command.length());
			Variable var = (Variable)eventQueue.elementAt(indexOfVariable(splitPart(cmd, 1, "=").trim()));
			int p1 = cmd.indexOf('=');
			int type = -1;
			int p2 = 0;
			for (int i = 0; i < arith_signs.length; i++)
				if ((p2 = cmd.indexOf(arith_signs[i])) >= 0) {
					type = i;
					break;
				}

			if (type >= 0) {
				String s1 = cmd.substring(p1 + 1, p2).trim();
				String s2 = cmd.substring(p2 + 1, cmd.length()).trim();
				int i1 = 0;
				int i2 = 0;
				i1 = valueOfVariable(s1);
				if (i1 == 0) i1 = parseInt(s1);
				i2 = valueOfVariable(s2);
				if (i2 == 0) i2 = parseInt(s2);
				int ret = 0;
				switch (type) {
				case 0: // '\0'
					ret = i1 + i2;
					break;

				case 1: // '\001'
					ret = i1 - i2;
					break;

				case 2: // '\002'
					ret = i1 * i2;
					break;

				case 3: // '\003'
					if (i2 != 0)
						ret = i1 / i2;
					else
						System.out.println("cmd error!");
					break;

				case 4: // '\004'
					if (i2 != 0)
						ret = i1 % i2;
					else
						System.out.println("cmd error!");
					break;
				}
				setVariable(var.name, ret);
			}
			else {
				String s3 = cmd.substring(p1 + 1, cmd.length()).trim();
				if (indexOfVariable(s3) >= 0)
					setVariable(var.name, valueOfVariable(s3));
				else
					setVariable(var.name, parseInt(s3));
			}
			break;

		// When the condition is false, fadeStep moves to the next line equal to "a", and the
		// increment in stepScript then passes it, so all lines up to it are skipped. Without an
		// "a" the script ends.
		case 57: // '9'
			String temp1 = splitField(command, 1);
			if (!evalCondition(temp1)) {
				int i = fadeStep;
				while (i < pendingEvents.size())  {
					String s4 = (String)pendingEvents.elementAt(i);
					if (s4.compareTo("a") == 0)
						break;
					fadeStep++;
					i++;
				}
			}
			return true;

		// findLabel sets fadeStep to the label line; the increment then runs the line after it.
		case 58: // ':'
			findLabel(splitField(command, 1));
			return true;

		// Ends the script at once.
		case 59: // ';'
			mode = 5;
			pendingEvents.removeAllElements();
			animFrame = 0;
			fadeStep = -1;
			return true;

		case 60: // '<'
			spawnNpc(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), intField(command, 3), intField(command, 4), boolField(command, 5));
			return true;

		// Pans the view by tile offsets in state 15.
		case 61: // '='
			startMove(intField(command, 1), intField(command, 2), intField(command, 3));
			return true;

		case 62: // '>'
			player.setDirection(parseDirection(splitField(command, 1).toLowerCase()));
			return true;

		case 64: // '@'
			removeNpc(intField(command, 1));
			return true;

		case 66: // 'B'
			setTargetAt(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), intField(command, 3));
			return true;

		case 68: // 'D'
			autoPlay = true;
			return true;

		case 69: // 'E'
			replayLevel();
			return true;

		case 71: // 'G'
			currentTaskText = splitField(command, 1);
			return true;

		case 72: // 'H'
			resetSession(splitField(command, 1));
			return true;

		case 73: // 'I'
			resumePlay();
			return true;

		case 74: // 'J'
			selectX = intField(command, 1);
			selectY = intField(command, 2);
			achieved = false;
			if (selectX != -1)
				mode = 4;
			return true;

		case 75: // 'K'
			showEnding();
			return true;

		case 76: // 'L'
			showMainMenu();
			return true;

		case 77: // 'M'
			enterLevel(splitField(command, 1));
			return true;

		case 86: // 'V'
			healPlayer(player.maxHealth);
			addMana(player.maxRage);
			return true;

		case 92: // '\\'
			intField(command, 1);
			return true;

		case 93: // ']'
			restoreEnergy();
			return true;

		case 94: // '^'
			recordBest(intField(command, 1));
			return true;

		case 100: // 'd'
			spawnNpcs(intField(command, 1), intField(command, 2), boolField(command, 3));
			return true;

		case 105: // 'i'
			int mp = intField(command, 1);
			healPlayer(mp);
			return true;

		case 106: // 'j'
			int score = intField(command, 1);
			addMana(score);
			return true;

		case 107: // 'k'
			int gold = intField(command, 1);
			addAttackDamage(gold);
			return true;

		case 108: // 'l'
			int count = intField(command, 1);
			addPoints(count);
			return true;

		case 109: // 'm'
			moveToTile(intField(command, 1), intField(command, 2), intField(command, 3));
			return true;

		case 110: // 'n'
			restoreMove();
			return true;

		case 111: // 'o'
			spawnEscort(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), intField(command, 3), intField(command, 4), intField(command, 5));
			return true;

		// Forces the sprite in the given slot into the given state.
		case 112: // 'p'
			int egg = intField(command, 1);
			int actionState = intField(command, 2);
			if (sprites[egg] != null) {
				sprites[egg].endCurrentAction();
				sprites[egg].trySetState((byte)actionState);
			}
			return true;

		case 113: // 'q'
			// Holds the script for chapterNumber frames in state 16 while on-screen sprites
			// animate.
			frameCounter = 0;
			chapterNumber = intField(command, 1);
			previousState = state;
			state = STATE_CHAPTER_INTRO;
			mode = 4;
			return true;

		case 114: // 'r'
			centerView(intField(command, 1), intField(command, 2));
			return true;

		case 115: // 's'
			setHeadIcon(intField(command, 1));
			return true;

		case 116: // 't'
			int centerX = intField(command, 3);
			int centerY = intField(command, 4);
			// clear any actor standing on the target tile before spawning
			for (int i = 1; i <= actorCount; i++) {
				currentSprite = sprites[i];
				if (currentSprite == null)
					continue;
				if (rectOverlap(currentSprite.posX + currentSprite.drawOffsetX, currentSprite.posY + currentSprite.drawOffsetY, currentSprite.boxWidth, currentSprite.boxHeight, centerX<<4, centerY<<4, 16, 16))
					removeNpc(currentSprite.slot);
			}
			boolean inCentre = boolField(command, 5);
			// The new sprite's slot goes to autoIndex and its route starts at phase 0.
			Sprite spawned = spawnNpc(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), centerX,centerY, inCentre);
			attackDown = true;
			autoIndex = spawned.slot;
			bossPhase = 0;
			return true;

		case 117: // 'u'
			// Sets variable adou to 1 when the escort is within tile columns 0..6 and rows 1..4.
			if (escortId != -1 && sprites[escortId] != null) {
				int i3 = sprites[escortId].posX >> 4;
				int j1 = sprites[escortId].posY >> 4;
				if (i3 >= 0 && i3 <= 6 && j1 > 0 && j1 < 5)
					setVariable("adou", 1);
			}
			return true;
		}
		return true;
	}















	/**
	 * Pans so tile (tx, ty) becomes the view origin, remembering the current origin in fullHp and
	 * rageLevel.
	 */
	private void moveToTile(int tx, int ty, int speed) {
		fullHp = -scrollX >> 4;
		rageLevel = -scrollY >> 4;
		startMove(tx - fullHp, ty - rageLevel, speed);
	}

	private void restoreMove() {
		// Pans back to the origin saved by the last moveToTile.
		moveToTile(fullHp, rageLevel, actionSpeed);
	}

	/**
	 * Pans the view by x and y tiles in state 15 with keys locked; startMove(2, -1, 4) moves 32
	 * pixels right and 16 up at 4 pixels per frame. The pan ends only when both remainders reach
	 * exactly 0, so speed must divide both pixel distances.
	 */
	private void startMove(int x, int y, int speed) {
		itemIndex = x << 4;
		iconIndex = y << 4;
		actionSpeed = speed;
		previousState = state;
		state = STATE_SCRIPT;
		setAction(50);
		mode = 4;
	}

	private void setAction(int type) {

		// One paint is made before the action starts.
		flushFrame();

		action = type;
		actionActive = true;
		switch (type) {
		case 50: // '2'
			keysLocked = true;
			return;
		}
	}

	private void updateAction() {
		actionTicks++;
		switch (action) {
		case 50: // '2'
			// Each remainder moves toward zero by actionSpeed and the scroll moves with it.
			if (itemIndex > 0) {
				itemIndex -= actionSpeed;
				scrollX -= actionSpeed;
			}
			if (itemIndex < 0) {
				itemIndex += actionSpeed;
				scrollX += actionSpeed;
			}
			if (iconIndex > 0) {
				iconIndex -= actionSpeed;
				scrollY -= actionSpeed;
			}
			if (iconIndex < 0) {
				iconIndex += actionSpeed;
				scrollY += actionSpeed;
			}
			if (itemIndex == 0 && iconIndex == 0)
				endAction(50);
			break;
		}
	}

	/**
	 * Ending a pan unlocks keys, returns to the saved state and resumes the script.
	 */
	private void endAction(int type) {
		actionActive = false;
		action = -1;
		switch (type) {
		case 50: // '2'
			keysLocked = false;
			state = previousState;
			previousState = STATE_SCRIPT;
			mode = 3;
			break;
		}
	}

	/**
	 * Command r: puts tile (x, y) at the view's top-left and forces a full buffer redraw.
	 */
	private void centerView(int x, int y) {
		scrollX = -x * tileWidth;
		scrollY = -y * tileHeight;
		fullRedraw = true;
	}

	/**
	 * Command s: shows the boss bar for the first sprite whose type is island, with a portrait for
	 * types 13, 16, 3 and 23; without such a sprite no bar shows.
	 */
	private void setHeadIcon(int island) {
		hasHead = true;
		headIndex = -1;
		for (int i = 0; i <= actorCount; i++)
			if (sprites[i] != null && sprites[i].type == island) {
				headIndex = i;
				break;
			}
		if (headIndex == -1) {
			hasHead = false;
			return;
		}
		switch (island) {
		case 13: // '\r'
		case 16: // '\020'
			alertBg = defaultResources.getImage("/head2.png");
			break;

		case 3: // '\003'
			alertBg = defaultResources.getImage("/head3.png");
			break;

		case 23: // '\027'
			alertBg = defaultResources.getImage("/head6.png");
			break;
		}
	}

	/**
	 * Only the first letter counts: l gives 2, r 4, u 3 and anything else 1.
	 */
	private static int parseDirection(String dir) {
		char d = dir.charAt(0);
		if (d == 'l')
			return 2;
		if (d == 'r')
			return 4;
		if (d == 'u')
			return 3;
		return 1;
	}

	/**
	 * Form name op number, with op one of < = > !. Operators are looked for in that order and the
	 * first present splits the line; a line with none is false. hp<10 with hp 7 is true.
	 */
	private boolean evalCondition(String line) {
		String cd[] = {
				"<", "=", ">", "!"
		};

		int find = 0;
		int result = 0;
		for (int i = 0; i < cd.length; i++)
			if ((find = line.indexOf(cd[i])) >= 0) {
				result = i;
				break;
			}

		if (find < 0) return false;
		int value1 = valueOfVariable(line.substring(0, find));
		int value2 = parseInt(line.substring(find + 1, line.length()));

		switch (result) {
		case 0: // '\0'
			if (value1 < value2) return true;
			else return false;
		case 1: // '\001'
			if (value1 == value2) return true;
			return false;

		case 2: // '\002' - '>'
			if (value1 > value2) return true;
			return false;

		case 3: // '\003' - '!'
			if (value1 != value2) return true;
			return false;
		}

		return true;
	}

	/**
	 * Case-insensitive match of k plus ':' against whole lines; no match leaves fadeStep
	 * unchanged.
	 */
	private static void findLabel(String k) {
		for (int i = 0; i < pendingEvents.size(); i++) {
			String v = (String)pendingEvents.elementAt(i);
			v = v.toLowerCase();
			k = k.toLowerCase();
			if (v.compareTo(k + ":") == 0) {
				fadeStep = i;
				return;
			}
		}
	}

	/**
	 * Case-insensitive lookup; -1 when the name is not defined.
	 */
	private static int indexOfVariable(String k) {
		for (int i = 0; i < eventQueue.size(); i++) {
			Variable vi = (Variable)eventQueue.elementAt(i);
			String v = vi.name.toLowerCase();
			k = k.toLowerCase();
			if (v.compareTo(k) == 0)
				return i;
		}

		return -1;
	}

	/**
	 * An unknown name gives 0, the same as a variable holding 0.
	 */
	private static int valueOfVariable(String k) {
		if (eventQueue == null) return 0;
		for (int i = 0; i < eventQueue.size(); i++) {
			Variable vi = (Variable)eventQueue.elementAt(i);
			if (vi == null) continue;
			String v = vi.name.toLowerCase();
			k = k.toLowerCase();
			if (v.compareTo(k) == 0)
				return vi.value;
		}

		return 0;
	}

	/**
	 * Field n of the text after the command character. A comma is appended so the last field ends;
	 * n one past the last field gives an empty string, and further out null.
	 */
	private static String splitField(String cmd, int n) {
		String pos;
		try {
			String pos2 = new String(cmd.substring(1, cmd.length()).trim());
			pos = splitPart(pos2 + ",", n, ",");
		}
		catch (Exception e) {
			return null;
		}
		return pos;
	}

	/**
	 * Only "true", in any case, gives true.
	 */
	private boolean boolField(String cmd, int n) {
		try {
			String pos = splitField(cmd, n).toLowerCase();
			if (pos.compareTo("true") == 0)
				return true;
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * A missing or non-numeric field gives 0.
	 */
	private int intField(String cmd, int n) {
		try {
			String pos = splitField(cmd, n);
			return parseInt(pos);
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * While mode is 3, runs the line at fadeStep and moves on. Past the last line it sets mode 5,
	 * clears the lines and resets both counters.
	 */
	private void stepScript() {
		if (mode == 3)
			if (fadeStep < pendingEvents.size()) {
				String line = (String)pendingEvents.elementAt(fadeStep);
				executeCommand(line);
				fadeStep++;
			}
			else {
				mode = 5;
				pendingEvents.removeAllElements();
				animFrame = 0;
				fadeStep = 0;
			}
	}

	/**
	 * Nine-slice panel: panel is cut into a 3 x 3 grid, with corners from cells 0, 2, 6, 8 and
	 * edges from 1, 7, 3, 5. The size is rounded up to whole cells and recentred: w 100 with
	 * 24-pixel cells becomes 120 and x moves 10 left.
	 */
	public static void drawPanel(Graphics g, Image panel, int x0, int y0, int w, int h, boolean showBg) {
		int xx = panel.getWidth() / 3;
		int yy = panel.getHeight() / 3;
		int lastX = w;
		int lastY = h;
		int gridx = w / xx;
		int gridy = h / yy;
		if (gridx * xx < w) {
			w = xx * (gridx + 1);
			x0 += (lastX - w) >> 1;
		}
		if (gridy * yy < h) {
			h = yy * (gridy + 1);
			y0 += (lastY - h) >> 1;
		}
		// The inner area is tiled with patternImage in 32-pixel steps, centred, inside a clip
		// inset 8 pixels at the sides and 10 at top and bottom.
		if (showBg) {
			g.setClip(x0 + 8, y0 + 10, w - 16, h - 20);
			int gw = (w - 16 >> 5) + 1;
			int gh = (h - 20 >> 5) + 1;
			int xr = (w - 16) - (gw << 5) >> 1;
			int xy = (h - 20) - (gh << 5) >> 1;
			for (int x = 0; x < gw; x++) {
				for (int y = 0; y < gh; y++)
					g.drawImage(patternImage, ((x0 + 8) + (x << 5)) + xr, ((y0 + 10) + (y << 5)) + xy, 20);
			}

		}
		for (int i = 0; i < w / xx - 2; i++) {
			drawTile(g, panel, x0 + xx * (i + 1), y0, 1, xx, yy, 0);
			drawTile(g, panel, x0 + xx * (i + 1), (y0 + h) - yy, 7, xx, yy, 0);
		}

		for (int i = 0; i < h / yy - 2; i++) {
			drawTile(g, panel, x0, y0 + yy * (i + 1), 3, xx, yy, 0);
			drawTile(g, panel, (x0 + w) - xx, y0 + yy * (i + 1), 5, xx, yy, 0);
		}

		drawTile(g, panel, x0, y0, 0, xx, yy, 0);
		drawTile(g, panel, (x0 + w) - xx, y0, 2, xx, yy, 0);
		drawTile(g, panel, x0, (y0 + h) - yy, 6, xx, yy, 0);
		drawTile(g, panel, (x0 + w) - xx, (y0 + h) - yy, 8, xx, yy, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * A one-character String's hashCode is its char code, so '7' shifts the strip 7 * ww left
	 * inside a ww-wide clip. Only digits are expected.
	 */
	public static void drawNumber(Graphics g, Image ui, String number, int x, int y, int ww, int offset) {
		Object NUMBER_RES;
		for (int i = 0; i < number.length(); i++) {
			NUMBER_RES = number.substring(i, i + 1);
			// the digit's char code picks its cell in the strip
			int key = (i * (ww + offset) + x) - ww * ((NUMBER_RES).hashCode() - 48);
			g.setClip(i * (ww + offset) + x, y, ww, ui.getHeight());
			g.drawImage(ui, key, y, Graphics.LEFT | Graphics.TOP);
		}

		// The clip is reset to the map area, not the whole screen.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.panelHeight);
	}

	/**
	 * Repeats the 16-row strip down the screen, adding one strip when the height is not a multiple
	 * of 16, with alpha processing on.
	 */
	private static void drawBackdrop(Graphics g, int paneHeight) {
		int sum = paneHeight >> 4;
		if ((paneHeight & 0xf) != 0) sum++;
		for (int i = 0; i < sum; i++)
			g.drawRGB(backdropPixels, 0, GameCanvas.screenWidth, 0, i << 4, GameCanvas.screenWidth, 16, true);
	}

	/**
	 * Fills the strip with one ARGB colour.
	 */
	private static void fillBackdrop(int color) {
		backdropPixels = null;
		backdropPixels = new int[GameCanvas.screenWidth << 4];
		for (int i = 0; i < GameCanvas.screenWidth << 4; i++)
			backdropPixels[i] = color;
	}

	/**
	 * Returns the text between the (n - 1)th and nth delimiters, or null when fewer than n - 1
	 * delimiters exist.
	 */
	private static String splitPart(String dest, int n, String delim) {
		int from = indexOfNth(dest, n, delim);
		if (from == -1) return null;
		int end = endOfNth(dest, n, delim);
		return new String(dest.substring(from, end));
	}

	/**
	 * Start of field pos: 0 for the first, otherwise just after the (pos - 1)th delimiter.
	 */
	private static int indexOfNth(String dest, int pos, String split) {
		if (pos < 1) return -1;
		else if (pos == 1) return 0;
		int npos = 0;
		int n = 1;
		do {
			int index = dest.indexOf(split, npos);
			n++;
			if (index == -1) return -1;
			npos = index + split.length();
		} while (n != pos);
		return npos;
	}

	/**
	 * End of field pos: the index of the pos-th delimiter, or the string's length when there are
	 * fewer.
	 */
	private static int endOfNth(String dest, int pos, String split) {
		int from = 0;
		if (pos < 1) return -1;
		int npos = 0;
		int n = 0;
		do {
			int index = dest.indexOf(split, from);
			n++;
			if (index == -1) return dest.length();
			if (n == pos) return index;
			npos = index + split.length();
			from = npos;
		} while (true);
	}

	/**
	 * Any input Integer.valueOf rejects, null included, gives 0.
	 */
	private static int parseInt(String val) {
		int res;
		try {
			res = (Integer.valueOf(val)).intValue();
		}
		catch (Exception e) {
			return 0;
		}
		return res;
	}

	/**
	 * The platform hid the canvas: keeps the state to return to unless already paused, clears held
	 * keys, stops the music and enters pause state 53.
	 */
	protected final void hideNotify() {
		if (state!=STATE_PAUSE)
			prevState=state;
		rightPressed=false;
		downPressed=false;
		leftPressed=false;
		upPressed=false;
		if(audioManager!=null)
			audioManager.stop();
		state=STATE_PAUSE;
	}
	/**
	 * Back to the state saved by hideNotify, restarting the music when a player exists.
	 */
	private void restoreState() {
		state = prevState;
		if(audioManager!=null)
			SoundPlayer.play();
	}

}
