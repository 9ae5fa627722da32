import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives the game from its own thread. The static state byte picks the current screen,
 * and each state switch also sets frameDelay (40, 80 or 240).
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    static final String[] controlHelpTexts = {"\u8dd1: \u65b9\u5411\u952e\n\u51b2\u523a: \u53cc\u51fb\u65b9\u5411\u952e",
            "\u5288: \u5355\u51fb\u786e\u5b9a\u952e",
            "\u523a: \u5288\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e, \u51b2\u523a\u4e2d\u5355\u51fb\u786e\u5b9a\u952e",
            "\u626b: \u523a\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e",
            "\u6280: \u5de6\u4fa7\u9876\u90e8\u952e\u5207\u6362\u5fc5\u6740\u6280\n\u5de6\u4fa7\u5e95\u90e8\u952e\u65bd\u5c55\u5fc5\u6740\u6280\n\n\u6012\u6ee1, \u65bd\u5c55\u5fc5\u6740\u6280, \u4e3b\u89d2\u5904\u4e8e\u65e0\u654c\u72b6\u6001, \u653b\u51fb\u529b\u5927\u5e45\u63d0\u9ad8, \u53ef\u51fa\u5947\u5236\u80dc",
            "\u5176\u4ed6\u8bbe\u7f6e:\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355, \u8fd4\u56de\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a"};
    static final String[] weaponDescriptions = {"\u94c1\u67aa:\n\u67aa\u8eab\u4e00\u4e08\u4e94\u5c3a\uff0c\u67aa\u5934\u4e3a\u7cbe\u94c1\u6240\u94f8\uff0c\u4e3a\u5f53\u65f6\u519b\u4e2d\u5e38\u89c1\u6b66\u5668\uff0c\u53ef\u8fdb\u884c\u5927\u8303\u56f4\u6740\u4f24\u3002\n\u5c5e\u6027\uff1a\u7729\u6655",
            "\u5bd2\u5149\u5251:\n\u5168\u957f6\u5c3a\u6709\u4f59\uff0c\u5203\u5bbd\u4e09\u5206\uff0c\u5176\u6740\u4f24\u529b\u867d\u5f3a\u52b2\uff0c\u4f46\u653b\u51fb\u8303\u56f4\u7565\u5c0f\u3002\n\u5c5e\u6027\uff1a\u51b0\u5c01",
            "\u711a\u5929\u621f:\n\u4e0a\u53e4\u795e\u621f\uff0c\u901a\u8eab\u8d64\u7ea2\uff0c\u70bd\u70ed\u65e0\u6bd4\uff0c\u4f20\u8bf4\u706b\u795e\u795d\u878d\u66fe\u9644\u897f\u65b9\u70c8\u7130\u4e8e\u5176\u4e2d\u3002\n\u5c5e\u6027\uff1a\u71c3\u70e7",
            "\u9752\u94a2\u5251:\n\u672c\u4e3a\u66f9\u64cd\u6240\u6301\u4e4b\u540d\u5251\uff0c\u4e43\u94f8\u5251\u540d\u5320\u91c7\u5929\u5730\u4e4b\u7cbe\u534e\u3001\u593a\u516d\u5408\u4e4b\u9020\u5316\u800c\u6210\uff0c\u950b\u5229\u65e0\u6bd4\u3002\n\u5c5e\u6027\uff1a\u96f7\u7535"};
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    static final String[] levelMenuItems = {"\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66"};
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    static final String[] aboutMenuItems = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u7248\u672c\u4fe1\u606f",
            "\u5236\u4f5c\u4eba\u5458", "\u73a9\u5bb6\u793e\u533a"};
    static final String[] heroNames = {"\u7834\u9635\u9000\u66f9\u519b", "\u7eb5\u706b\u711a\u65b0\u91ce",
            "\u957f\u5742\u6551\u5e7c\u4e3b", "\u8d64\u58c1\u9707\u5978\u96c4"};
    static final String[] onOffOptions = {"\u5173\u95ed", "\u5f00\u542f"};
    static final String[] continueMenuItems = {"\u7ee7\u7eed\u672c\u6559\u5b66", "\u8fdb\u5165\u7b2c\u4e00\u5173"};
    static final String[] soundMenuItems = {"\u97f3\u4e50\u97f3\u6548:"};
    static final String[] itemMenuItems = {"\u9053\u5177\u83dc\u5355", "\u5f53\u524d\u4efb\u52a1", "\u66f4\u6362\u6b66\u5668"};
    static final String[] buyLevelItems = {"\u8d2d\u4e70\u672c\u5173", "\u8fd4\u56de\u91cd\u9009"};
    static final String[] buyItems = {"\u514d\u8d39\u9053\u5177", "\u8d2d\u4e70\u6ee1\u8840", "\u8d2d\u4e70\u6ee1\u6012"};
    static final String[] purchaseLabels = {"\u8d2d\u4e70\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    static final String[] gameMenuItems = {"\u6e38\u620f\u97f3\u4e50", "\u6e38\u620f\u684c\u9762", "\u6e38\u620f\u653b\u7565"};
    static final String[] achievementTitles = {"\u901e\u5a01\u7834\u516b\u95e8", "\u795e\u52c7\u9000\u66f9\u519b",
            "\u5999\u8ba1\u5de7\u7eb5\u706b", "\u52c7\u6b66\u6151\u66f9\u4ec1", "\u795e\u5175\u914d\u731b\u5c06",
            "\u51b2\u9635\u6276\u5371\u4e3b", "\u594b\u529b\u51fb\u7a77\u5bc7", "\u8d64\u58c1\u5efa\u5947\u529f",
            "\u6280\u5de7\u5171\u4eab"};
    byte previousState;
    byte prevState;
    static byte state;
    int menuCursor;
    Menu mainMenu;
    Menu levelMenu;
    Menu pauseMenu;
    Menu aboutMenu;
    Menu stageMenu;
    Menu soundMenu;
    Menu itemMenu;
    Menu buyLevelMenu;
    Menu buyItemMenu;
    Menu dialogMenu;
    Menu gameMenu;
    Menu confirmMenu;
    Menu helpMenu;
    Menu achievementMenu;
    Menu cheatMenu;
    Menu weaponMenu;
    Menu taskMenu;
    private Thread gameThread;
    public static int frameDelay;
    static Actor player;
    static Troop[] sprites;
    Troop currentArmy;
    static int scrollX;
    static int scrollY;
    String levelTitle = null;
    String[] dialogTexts;
    int[] cursorOffsets;
    boolean aggressive;
    int cursorX;
    int cursorY;
    int currentTile;
    int byteCursor;
    int frameCounter;
    long lastCheckTime;
    int scrollX2;
    int lastCellIndex;
    boolean hasHead;
    int headIndex;
    boolean spriteSelected;
    int itemIndex;
    int shopIndex;
    int hp;
    int fullHp;
    int rageLevel;
    static int action;
    int actionTicks;
    boolean actionActive;
    int chapterNumber;
    boolean autoPlay;
    boolean battleWon;
    boolean battleLost;
    int escortId;
    boolean holdPosition;
    static byte imageCount;
    /**
     * Fixed 30-slot cache, with keys and images paired by index. imageCount is a byte.
     */
    static String[] imageKeys = new String[30];
    static Image[] imageCache = new Image[30];
    static byte cardCount;
    /**
     * Fixed 30-slot cache, with keys and card data paired by index. cardCount is a byte.
     */
    static String[] cardKeys = new String[30];
    static CardData[] cardCache = new CardData[30];
    static Actor[] sprites2;
    int actorCount;
    static int[] activeIndices = new int[50];
    static int candidateCount = 1;
    static int loadedFlag;
    static String[] loadedNames;
    static String[] strTexts;
    static String[] strExtra;
    static String[] strTail;
    static String[] sceneTexts;
    static String[] hintTexts;
    static byte[] unitKind;
    static byte[] saveBuffer;
    static byte[] unitLevel;
    static int[] unitX;
    static int[] unitY;
    static int[] unitW;
    static int[] unitH;
    static int[] unitRange;
    static byte[] unitHp;
    static byte[] cachedRecords;
    static byte[] unitDef;
    static byte[] unitSpeed;
    static byte[] unitCost;
    static byte[] unitFlag1;
    static byte[] unitFlag2;
    static byte[] unitFlag3;
    static byte[] unitFlag4;
    static byte[] unitFlag5;
    static byte[] unitFlag6;
    static byte[] unitFlag7;
    Actor currentSprite;
    int attackRange;
    int mapHeight;
    int minSortIdx;
    int spriteTotal;
    int deferredCount;
    int[] sortKeys;
    int[] sortIdx;
    int[] deferredIdx;
    byte[] mapData;
    Image mapImage;
    byte difficulty;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int mapTilesX;
    int mapTilesY;
    static int bankIndex;
    static byte[][] bankData;
    Image backBuffer;
    public boolean fullRedraw;
    int lastOriginX;
    int lastOriginY;
    public int bonusAttack;
    public int bonusDefense;
    public int bonusSpeed;
    public int bonusHp;
    public int bonusMp;
    public int bonusRage;
    public int bonusGold;
    int attackAnim;
    int defendAnim;
    int hitAnim;
    int deathAnim;
    int skillAnim;
    int moveAnim;
    int charge;
    int drawY;
    int fatigue;
    int srcY;
    int dstX;
    int dstY;
    public int viewCols;
    public int viewRows;
    public int[] colMap;
    public int[] moveYs;
    int flashCount;
    int dirtyCount;
    Graphics backGraphics;
    byte[][] terrainA;
    byte[][] terrainB;
    public int[] tileSrcX;
    public int[] tileSrcY;
    static String[] dialogLines;
    String promptText;
    int cursorIndex;
    int cursorCol;
    int cursorFrame;
    int moveStep;
    int moveFrames;
    boolean isMoving;
    int slideSpeed;
    int pendingAction;
    static String[] messageLines;
    private static int fadeStep;
    public int inputCell;
    private static Vector pendingEvents;
    public static Vector eventQueue;
    public static int mode;
    String currentScriptName;
    String currentTaskText;
    boolean inputActive;
    static ResourcePack archive;          // 当前资源包 (ma.pak / oe.pak)
    static ResourcePack defaultResources; // 默认资源包 (co.pak)
    static ResourcePack battleAssetsPak;
    static Image logoImage;
    static Image backgroundImage;
    static Image hudImageB;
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
    static Image imageR;
    static Image imageS;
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
    static Image fireImage2;
    static Image fireImage22;
    static Image aplImage;
    static Image ppImage;
    static Image plImage;
    static Image heroImage;
    static CardData plCoords;
    static CardData heroLayout;
    boolean firstRun;
    int[] flashX;
    int[] flashY;
    int[] flashHeight;
    int[] menuHeights;
    public static byte[] keyA = {122, 41, 86, 0};
    public static byte[] keyB = {16, 0, 3, 0};
    public static byte[] keyC = {13, 45, 36, 41};
    public static byte[] keyD = {13, 45, 39, 44};
    int animStep;
    int animMax;
    /**
     * Four bytes by default. Replaced by the contents of record 1 when the store already has
     * records.
     */
    public static byte[] bestRecords = new byte[4];
    public static byte[] bestTimes = new byte[4];
    int cursorRow;
    boolean dialogShown;
    Actor heroAnim;
    public static SoundPlayer audioManager;
    static int[] backdropPixels;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static boolean dialogOpen;
    public static boolean dialogClosed;
    public static int pressCount;
    public static int doubleTapWindow = 500;
    int secondTapCount;
    long lastSoftKeyTime;
    int tapCount;
    long lastTapTime;
    boolean fireLatched;
    int currentStage;
    int dragY;
    int dragDistance;
    int dragDir;
    boolean checkFlag;
    int selectX;
    int selectY;
    boolean achieved;
    boolean bossTauntShown;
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
        try {
            RecordStore rs;
            // With create set to true a missing store is made empty, so a record count of 0 means
            // first run. Records added to a new store get IDs 1 and 2 in order, and saveRecords
            // writes back to exactly those IDs.
            if ((rs = RecordStore.openRecordStore("SanGuoII_SMS", true)).getNumRecords() > 0) {
                // getRecord returns the stored bytes, so both arrays now take the saved length
                // instead of the 4-byte defaults.
                bestRecords = rs.getRecord(1);
                bestTimes = rs.getRecord(2);
            } else {
                // First-run defaults: all four bestRecords entries are 1, and bestTimes is {1, 0,
                // 0, 0}. They are added in this order so bestRecords lands in ID 1 and bestTimes
                // in ID 2.
                bestRecords[3] = (bestRecords[2] = (bestRecords[1] = (bestRecords[0] = 1)));
                rs.addRecord(bestRecords, 0, bestRecords.length);
                bestTimes[0] = 1;
                bestTimes[3] = (bestTimes[2] = (bestTimes[1] = 0));
                rs.addRecord(bestTimes, 0, bestTimes.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex2) {
            Exception ex = ex2;
            // A failure is only logged. Construction goes on with whatever the two arrays hold at
            // that point.
            logException(ex2);
        }
        // This is applied in memory on every start, after loading. It assumes record 1 holds at
        // least 3 bytes. It only reaches storage when saveRecords runs.
        bestRecords[2] = 4;
        defaultResources = new ResourcePack("/co.pak", true);
        archive = new ResourcePack("/ma.pak", true);
        logoImage = archive.getImage("/HKN.png");
        state = 100;
        frameDelay = 80;
        Startup.init();
        // The thread starts last, once state, frameDelay and both packs are set, because run()
        // executes on it alongside the caller.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public static void logException(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Prints the free heap in bytes. Called right after references are dropped, to see how much
     * memory is available before the next pack loads.
     */
    private static void printFreeMemory() {
        System.out.println(new StringBuffer().append("").append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Overwrites records 1 and 2, which the constructor creates on first run. Any failure is
     * dropped silently and the in-memory values stay as they are.
     */
    private static void saveRecords() {
        try {
            RecordStore rs;
            (rs = RecordStore.openRecordStore("SanGuoII_SMS", true))
                .setRecord(1, bestRecords, 0, bestRecords.length);
            rs.setRecord(2, bestTimes, 0, bestTimes.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void loadBattleAssets() {
        audioManager = new SoundPlayer("/bg.mid", "audio/midi", true);
        SoundPlayer.play();
        // The old pack is released before the new one is built, so the two are never both
        // reachable while oe.pak loads.
        archive = null;
        printFreeMemory();
        archive = new ResourcePack("/oe.pak", true);
        sg0Image = archive.getImage("/sg0.png");
        sg1Image = archive.getImage("/sg1.png");
        flashImage = archive.getImage("/lt.png");
        this.frameCounter = 0;
        fillBackdrop(1442840575);
        // Half the 80 used by the menu states.
        frameDelay = 40;
        state = 101;
    }

    private void loadMenuAssets() {
        // The three images only used in the previous state are released before the menu images
        // load from the current archive pack.
        sg0Image = (sg1Image = (flashImage = null));
        printFreeMemory();
        frameDelay = 80;
        this.frameCounter = 0;
        fillBackdrop(-2013265920);
        // These come from whichever pack archive refers to now, so every name below must exist in
        // that pack.
        backgroundImage = archive.getImage("/m.png");
        hudImageB = archive.getImage("/r3.png");
        imageR = archive.getImage("/mbg.png");
        imageS = archive.getImage("/mw.png");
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
            fireImage2 = archive.getImage("/leaf1.png");
            fireImage22 = archive.getImage("/leaf2.png");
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
            // Loads /pw30.png, /pw31.png and /pw32.png.
            for (int i = 0; i < 3; ++i) {
                waitImages[i] = archive.getImage(new StringBuffer().append("/pw3").append(i).append(".png").toString());
            }
            // Taken from the default pack, not from archive.
            head0Image = defaultResources.getImage("/head0.png");
            loadStrings("x");
            this.firstRun = false;
        }
        // The hero image, its layout and a new Actor are rebuilt on every call, unlike the shared
        // images above.
        heroImage = defaultResources.getImage("/plw0.png");
        heroLayout = loadCard(defaultResources, "/plw0.crd");
        this.heroAnim = new Actor(0, 0, false, 1);
        this.heroAnim.setDirection(4);
        this.cursorRow = 0;
        state = 102;
    }

    public final void enterTitleState() {
        this.frameCounter = 0;
        state = 52;
        mode = 4;
    }

    private void showMainMenu() {
        // previousState is saved before state is overwritten, so the old state can be returned to
        // from 36.
        this.confirmMenu = new Menu(continueMenuItems, panelImage, 0, 20, continueMenuItems.length, 70, 26);
        this.confirmMenu.centerVertically();
        this.confirmMenu.centerHorizontally();
        this.confirmMenu.show();
        this.confirmMenu.setVisible(true);
        this.previousState = state;
        state = 36;
    }

    private void showEnding() {
        // Map, dialog and sprite data and the caches are dropped and a collection requested before
        // oe.pak opens, to free heap for the ending images. A new pack is opened even if archive
        // already pointed at oe.pak.
        this.frameCounter = 0;
        this.mapImage = null;
        this.mapData = null;
        this.dialogTexts = null;
        sprites2 = null;
        this.currentSprite = null;
        clearCaches();
        System.gc();
        printFreeMemory();
        archive = null;
        archive = new ResourcePack("/oe.pak", true);
        bgImage = archive.getImage("/m.png");
        victoryImage = archive.getImage("/vic1.png");
        String[] msgLines = wrapText(
                "\n\n\u66f9\u64cd\u5728\u5b59\u3001\u5218\u4e24\u5bb6\u8054\u624b\u4e4b\u4e0b\uff0c\u8d25\u4e8e\u8d64\u58c1\uff0c\u4ed3\u7687\u5317\u5f52\u3002\u8bf8\u845b\u4eae\u5219\u8d81\u673a\u4ee5\u66f9\u519b\u65d7\u5e1c\u8bbe\u5947\u5175\u593a\u5f97\u6570\u5ea7\u57ce\u6c60\u3002\u5218\u5907\u519b\u8fc5\u901f\u6574\u987f\u5175\u9a6c\uff0c\u53c8\u6d3e\u8d75\u4e91\u3001\u5173\u3001\u5f20\u7b49\u5927\u5c06\u8fde\u4e0b\u6570\u57ce\uff0c\u8346\u5dde\u9042\u5728\u56ca\u4e2d\u3002\u540e\u4ee5\u8346\u5dde\u4e3a\u6839\u57fa\uff0c\u53d6\u897f\u5ddd\u3001\u5e73\u6c49\u4e2d\uff0c\u4e1c\u5408\u5b59\u6743\uff0c\u5317\u62d2\u66f9\u64cd\uff0c\u5929\u4e0b\u7ec8\u6210\u4e09\u5206\u9f0e\u8db3\u4e4b\u52bf\u3002\u8d75\u4e91\u4ea6\u56e0\u52a9\u5218\u5907\u521b\u4e0b\u9738\u4e1a\uff0c\u800c\u88ab\u5c01\u4e3a\u201c\u4e94\u864e\u4e0a\u5c06\u201d\u4e4b\u4e00\uff0c\u540d\u4f20\u5343\u79cb\u3002\n\n\u5168\u5267\u7ec8\uff01\n\n\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\n",
                BaseCanvas.screenWidth - 40);
        // Integer math, for example a 15-pixel font gives 15 * 6 / 5 = 18.
        int lineHeight = BaseCanvas.font.getHeight() * 6 / 5;
        int startY = 187;
        // For example a 320-pixel screen with 18-pixel lines gives (320 - 187) / 18 = 7 lines. The
        // result is 0 when the screen is shorter than 187 plus one line.
        int visibleLines = (BaseCanvas.screenHeight - startY) / lineHeight;
        dialogMenu = new Menu(msgLines, null, 0, startY, visibleLines, BaseCanvas.screenWidth - 35, lineHeight);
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

    private void updateMarch() {
        player.endCurrentAction();
        // currentTile is used as an index into sprites2, so sprites2 must be loaded and the index
        // in range.
        player.setDirection(directionBetween(sprites2[currentTile], currentSprite));
        // Look-ahead distance, for example a step of 2 gives 60. If marching that far would reach
        // the map edge, the direction is turned around.
        int dist = player.baseMoveStep * 30;
        // Facing codes follow the case comments: 1 down, 2 left, 3 up, 4 right. Any other value
        // keeps the current direction.
        switch (player.facing) {
            case 1: // 下
                // The map height in pixels is tileHeight * mapRows.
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
                // The map width in pixels is tileWidth * mapCols.
                if (player.posX + dist >= tileWidth * mapCols) {
                    player.setDirection(2); // 返回左
                }
                break;
            default:
                break;
        }
        // The state is set only after the direction is final.
        player.trySetState((byte) 12);
        // Three times the 80 used by the menu states.
        frameDelay = 240;
        state = 18;
    }

    private void showItemMenu() {
        // Restores 80 after the 240 or 40 set by other states.
        frameDelay = 80;
        // The entries are purchaseLabels, two items.
        cheatMenu = new Menu(purchaseLabels, panelImage, 0, 0, purchaseLabels.length, 55, 26);
        cheatMenu.centerVertically();
        cheatMenu.centerHorizontally();
        cheatMenu.show();
        cheatMenu.setVisible(true);
        cheatMenu.showArrow = false;
        state = 38;
    }
}
