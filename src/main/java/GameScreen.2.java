import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game loop and state machine. The static state byte picks each frame's work in run(), and -1
 * stops the music and exits the app. sprites2[0] is always the player, and NPCs sit in slots
 * 1..actorCount.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final String[] startMenuItems = {"\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66"};
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    static final String[] helpMenuItems = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u7248\u672c\u4fe1\u606f",
            "\u5236\u4f5c\u4eba\u5458", "\u73a9\u5bb6\u793e\u533a"};
    static final String[] tutorialEndItems = {"\u7ee7\u7eed\u672c\u6559\u5b66", "\u8fdb\u5165\u7b2c\u4e00\u5173"};
    static final String[] settingsItems = {"\u97f3\u4e50\u97f3\u6548:"};
    static final String[] buyLevelItems = {"\u8d2d\u4e70\u672c\u5173", "\u8fd4\u56de\u91cd\u9009"};
    static final String[] shopItems = {"\u514d\u8d39\u9053\u5177", "\u8d2d\u4e70\u6ee1\u8840", "\u8d2d\u4e70\u6ee1\u6012"};
    static final String[] reviveItems = {"\u8d2d\u4e70\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    static final String[] extrasItems = {"\u6e38\u620f\u97f3\u4e50", "\u6e38\u620f\u684c\u9762", "\u6e38\u620f\u653b\u7565"};
    byte previousState;
    byte prevState;
    static byte state;
    ListMenu mainMenu;
    ListMenu helpMenu;
    ListMenu currentMenu;
    ListMenu aboutMenu;
    ListMenu dialogMenu2;
    ListMenu gameMenuList;
    ListMenu bannerPanel;
    ListMenu buyMenu2;
    ListMenu dialogMenu;
    ListMenu buyLevelMenu;
    ListMenu cheatMenu;
    ListMenu gameMenu;
    public static int frameDelay;
    static Sprite player;
    static Tile[] sprites;
    Tile currentArmy;
    static int scrollX;
    static int scrollY;
    String levelName = null;
    String[] dialogTexts;
    int[] cursorOffsets;
    int byteCursor;
    int frameCounter;
    long lastCheckTime;
    int scrollX2;
    boolean actionActive;
    int chapterNumber;
    int escortId;
    static byte imageCount;
    static String[] imageKeys = new String[30];
    static Image[] imageCache = new Image[30];
    static byte cardCount;
    static String[] cardKeys = new String[30];
    static SpriteData[] cardCache = new SpriteData[30];
    static Sprite[] sprites2;
    int actorCount;
    static int[] activeIndices = new int[50];
    static int candidateCount = 1;
    static int loadedFlag;
    static String[] strTexts;
    static String[] loadedNames;
    static String[] strTypes;
    static String[] hintTexts;
    static String[] strExtra;
    static String[] strTail;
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
    Sprite currentSprite;
    byte[] mapData;
    Image mapImage;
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
    public int bonusGold;
    public int viewCols;
    public int viewRows;
    Graphics backGraphics;
    byte[][] terrainA;
    byte[][] terrainB;
    public int[] tileSrcX;
    public int[] tileSrcY;
    int cursorCol;
    int cursorFrame;
    int moveStep;
    int moveFrames;
    boolean isMoving;
    int slideSpeed;
    int pendingAction;
    public static int mode;
    static PakArchive archive;
    static PakArchive defaultResources;
    static PakArchive battleAssetsPak;
    static Image logoImage;
    static Image backgroundImage;
    static Image hudImageB;
    static Image iconImage;
    static Image imageR;
    static Image imageS;
    static Image cursorImage;
    static Image fogImage;
    int animStep;
    int animMax;
    public static byte[] bestRecords = new byte[4];
    Sprite heroAnim;
    public static SoundPlayer audioManager;
    static int[] backdropPixels;
    public static boolean flagA;
    public static boolean dialogClosed;
    public static int pendingKey;
    boolean fireLatched;
    int dragDistance;
    boolean checkFlag;
    int selectX;
    int selectY;
    boolean achieved;
    boolean attackDown;
    int autoIndex;

    public final void run() {
        while (true) {
            if (state == -1) {
                audioManager.stop();
                AppHost.exit();
                return;
            }
            long startTime = System.currentTimeMillis();
            // keyPressed only stores the key and sets flagA; it is handled here so input runs on
            // the game thread. Only one key is kept, so a later press before this frame replaces
            // an earlier one.
            if (flagA) {
                handleKeyEvent(pendingKey);
                flagA = false;
            }
            stepScript();
            frameCounter++;
            lastCheckTime += 1L;
            switch (state) {
                case 11:
                case 15:
                case 16:
                    if (state == 11) {
                        scrollX2++;
                        // Slot 0 always points at the player. candidateCount counts that slot, so
                        // NPC loops run from 1 to candidateCount - 1.
                        candidateCount = 1;
                        activeIndices[0] = 0;
                        currentSprite = null;
                        for (int index = 1; index <= actorCount; index++) {
                            currentSprite = sprites2[index];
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
                        if (isMoving) {
                            Sprite actor = sprites2[cursorCol];
                            // The post-increment lets the move run moveFrames + 1 frames. After
                            // that the action ends, mode goes back to 3 and cursorCol to -1.
                            if (moveStep++ <= moveFrames) {
                                // cursorCol 0 means the player is the one being moved.
                                if (cursorCol == 0) {
                                    fireLatched = false;
                                    moveHero(cursorFrame);
                                    player.tick();
                                } else if (tryMove(actor)) {
                                    stepForward(actor);
                                }
                            } else {
                                actor.endCurrentAction();
                                isMoving = false;
                                mode = 3;
                                cursorCol = -1;
                            }
                        } else {
                            handleInput();
                            for (int index = 1; index < candidateCount; index++) {
                                currentSprite = null;
                                currentSprite = sprites2[activeIndices[index]];
                                if (currentSprite != null) {
                                    updateEnemy(currentSprite);
                                }
                            }
                            // The actor at autoIndex keeps updating while attackDown is set, even
                            // off screen, where the visible-only loop above skips it.
                            if (attackDown && sprites2[autoIndex] != null && !isOnScreen(sprites2[autoIndex])) {
                                updateEnemy(sprites2[autoIndex]);
                            }
                        }
                        maybeSpawnItem();
                        updateSprites();
                    } else {
                        if (actionActive) {
                            updateAction();
                        }
                        candidateCount = 1;
                        activeIndices[0] = 0;
                        currentSprite = null;
                        for (int index = 1; index <= actorCount; index++) {
                            currentSprite = sprites2[index];
                            if (currentSprite != null && isOnScreen(currentSprite)) {
                                activeIndices[candidateCount] = index;
                                candidateCount++;
                            }
                        }
                        if (state == 16) {
                            // This loop starts at 0, so the player also ticks in state 16. It
                            // returns to previousState once frameCounter reaches chapterNumber.
                            for (int index = 0; index < candidateCount; index++) {
                                if (sprites2[activeIndices[index]] != null) {
                                    sprites2[activeIndices[index]].tick();
                                }
                            }
                            if (frameCounter >= chapterNumber) {
                                mode = 3;
                                state = previousState;
                            }
                        }
                    }
                    flushFrame();
                    break;
                case 14:
                    pendingAction += frameDelay;
                    currentMenu.updateScroll();
                    // pendingAction adds up milliseconds, and a slideSpeed of 0 turns auto-advance
                    // off. Example: at frameDelay 80 and slideSpeed 2000, it advances on the 25th
                    // frame.
                    if (slideSpeed != 0 && pendingAction >= slideSpeed) {
                        advanceState();
                    }
                    flushFrame();
                    break;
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
                    // Waits for the player's state-12 action to reach its last tick before opening
                    // the item menu; that frame draws nothing.
                    if (player.state == 12 && player.stateTick >= player.stateDuration - 1) {
                        showItemMenu();
                        break;
                    } else {
                        handleInput();
                        flushFrame();
                    }
                    break;
                case 51:
                    // Holds state 51 for animMax + 1 frames, then returns to state 11 with the
                    // player set to state 13.
                    if (animStep < animMax) {
                        animStep++;
                    } else {
                        animStep = 0;
                        state = 11;
                        player.endCurrentAction();
                        player.trySetState((byte) 13);
                    }
                    updateSprites();
                    flushFrame();
                    break;
                case 52:
                    // At sequence position 3 the frames slow to 160 ms. Near the end of the
                    // sequence, every other frame hits visible NPCs. The last position restores 80
                    // ms and returns to state 11.
                    if (player.seqPos == 3) {
                        frameDelay = 160;
                    } else if (player.seqPos == player.seqLength - 2 && (frameCounter & 1) == 0) {
                        for (int index = 1; index < candidateCount; index++) {
                            currentSprite = sprites2[activeIndices[index]];
                            // Only NPCs with moveSpeed below 100 that are not in state 12 are
                            // affected. Those with gravity below 10 take 120 damage unless they
                            // are the escort, and survivors go to state 10.
                            if (currentSprite != null && currentSprite.moveSpeed < 100 && currentSprite.state != 12) {
                                currentSprite.endCurrentAction();
                                if (currentSprite.gravity < 10) {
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
                    // The counter jumps from 3 to 26, so battle assets start loading on the next
                    // frame.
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
                        // From frame 6 on, the selected entry picks the hero animation. Once frame
                        // passes that entry's threshold, the action ends and frame resets to 0.
                        // Entry 0 shows state 2 only for frames 21 to 34.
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
            // Sleeps only for what is left of frameDelay. Example: delay 80 ms and 30 ms of work
            // gives a 50 ms sleep; a frame that took 80 ms or more does not sleep.
            if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * When check is set, the goal is met once the player's state equals selectX, and for selectX 4
     * dragDistance must also equal selectY. The message appears once the player is back in state
     * 1, and achieved is cleared so it shows only once per success.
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
     * Edges are inclusive, so rectangles that only touch count as overlapping. Example: A at left
     * 0 width 10 and B at left 10 overlap. Arguments go top, left, height, width.
     */
    public static boolean rectOverlap(int topA, int leftA, int heightA, int widthA, int topB, int leftB, int heightB, int widthB) {
        if (leftB + widthB >= leftA && leftB <= leftA + widthA && topB + heightB >= topA && topB <= topA + heightA) {
            return true;
        }
        return false;
    }

    private void maybeSpawnItem() {
        // Runs on every 600th value of scrollX2, which counts state-11 frames, with a 50 percent
        // chance. 0 is excluded. At 80 ms frames that is a roll about every 48 seconds.
        if (scrollX2 != 0 && scrollX2 % 600 == 0 && Math.abs(GameCanvas.random.nextInt()) % 100 < 50) {
            currentArmy = new Tile(null, 0, fogImage, -scrollX, -scrollY, fogImage.getWidth(), fogImage.getHeight());
            addSprite(currentArmy);
            currentArmy = null;
        }
    }

    /**
     * There are 20 fixed slots. When all are used the tile is not stored and false is returned.
     */
    public static boolean addSprite(Tile tile) {
        for (int index = 0; index < 20; index++) {
            if (sprites[index] == null) {
                sprites[index] = tile;
                return true;
            }
        }
        return false;
    }

    /**
     * A finished tile is freed instead of being updated that frame, and its slot can be reused by
     * addSprite.
     */
    private static void updateSprites() {
        for (int index = 0; index < 20; index++) {
            if (sprites[index] != null) {
                if (sprites[index].finished) {
                    sprites[index] = null;
                } else {
                    sprites[index].update();
                }
            }
        }
    }

    /**
     * Transforms 4 and above are the 90/270-degree rotations, so the drawn area has width and
     * height swapped. The clip is reset to the full screen afterward, so any clip the caller set
     * is lost.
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
     * Tiles are numbered row by row across the image. Example: a 64-pixel-wide image with 16-pixel
     * tiles has 4 across, so tile 6 comes from (32, 16).
     */
    public static void drawTile(Graphics graphics, Image image, int dstX, int dstY, int tileIndex, int tileW, int tileH, int transform) {
        int tilesAcross = image.getWidth() / tileW;
        drawRegion(graphics, image, tileIndex % tilesAcross * tileW, tileIndex / tilesAcross * tileH, tileW, tileH, transform, dstX, dstY);
    }

    public static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform) {
        drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
    }

    /**
     * Draws the text four times at diagonal 1-pixel offsets in the outline color, then once on top
     * in the fill color.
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
     * A newline is added so the last line is always emitted; empty text gives one empty line. A
     * line breaks at a newline or when its width reaches maxWidth. The newline is dropped, and the
     * character that overflowed starts the next line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String padded = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < padded.length(); i++) {
            if ((lineWidth += GameCanvas.font.charWidth(padded.charAt(i))) >= maxWidth || padded.charAt(i) == '\n') {
                lines.addElement(new String(padded.substring(lineStart, i)));
                lineStart = i;
                if (padded.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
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
        // Only fields ended by '|' are stored, and text after the last '|' is ignored. Example
        // with stride 6: field 7 goes to record 1, column 1. It stops once maxRecords records are
        // filled.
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
     * Images, menus and the old sound player are released, and the archive is dropped before gc,
     * so memory is free before the script loads the stage.
     */
    private void loadStage(String name) {
        logoImage = null;
        gameMenuList = null;
        buyMenu2 = null;
        backgroundImage = null;
        iconImage = null;
        hudImageB = null;
        imageR = null;
        imageS = null;
        cursorImage = null;
        backdropPixels = null;
        if (audioManager != null) {
            SoundPlayer.close();
            audioManager = null;
        }
        audioManager = new SoundPlayer("/gbg.mid", "audio/midi", true);
        SoundPlayer.play();
        battleAssetsPak = null;
        initPlayer();
        animStep = 0;
        loadScript();
        archive = null;
        System.gc();
        printFreeMemory();
        scrollY = 0;
        scrollX = 0;
        resetSession("");
        dialogClosed = false;
        parseScript(defaultResources, name);
        flushFrame();
    }

    /**
     * Afterward up to 30 images and 20 cards can be cached.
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
     * Linear lookup by name. A failed load is not cached, so it is tried again on each call, and
     * entries stay until clearCaches.
     */
    public static Image loadImage(PakArchive pak, String name) {
        int index = 0;
        System.out.println(new StringBuffer().append("setImgMax = ").append(imageCount).toString());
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
     * Same caching as loadImage, for sprite data built from the archive's bytes.
     */
    public static SpriteData loadCard(PakArchive pak, String name) {
        int index = 0;
        System.out.println(new StringBuffer().append("setCrdMax = ").append(cardCount).toString());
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
     * Attack power is capped at 150; health is refilled fully.
     */
    private static void restoreEnergy() {
        player.attackPower += 50;
        if (player.attackPower >= 150) {
            player.attackPower = 150;
        }
        player.health = player.maxHealth;
    }

    /**
     * A score is saved only when it beats the stored one.
     */
    private void recordBest(int score) {
        if (score > bestRecords[3]) {
            bestRecords[3] = (byte) score;
            saveRecords();
        }
    }

    /**
     * The old archive is released and collected before the new one is opened, so both are never
     * held at once.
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
     * Tiles here are 16 pixels. Example: scrollX -40 gives offset 2.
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
     * Draws one extra column unless the map's right edge lines up with the screen edge.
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
     * Returns a signed byte; callers mask with 0xff when they need 0..255.
     */
    private byte readByte() {
        byte value = mapData[byteCursor];
        byteCursor++;
        return value;
    }

    private void loadStrings(String name) {
        byte[] data;
        // The first two bytes are a big-endian record count, with the low byte masked to stop sign
        // extension. Example: 0x01, 0x2C gives 300. Each record is 3 bytes, 5 shorts and 12 bytes,
        // so 25 bytes, and the file holds 2 + 25 * count bytes.
        loadedFlag = (data = defaultResources.loadBytes("/" + name + ".str"))[0] << 8 | data[1] & 0xff;
        strTexts = new String[loadedFlag];
        loadedNames = new String[loadedFlag];
        strTypes = new String[loadedFlag];
        hintTexts = new String[loadedFlag];
        strExtra = new String[loadedFlag];
        strTail = new String[loadedFlag];
        String text;
        splitInto(text = defaultResources.getString("/" + name + ".sts"), loadedFlag, 6, strTexts, loadedNames, strTypes, hintTexts, strExtra, strTail);
        unitKind = new byte[loadedFlag];
        saveBuffer = new byte[loadedFlag];
        unitLevel = new byte[loadedFlag];
        unitX = new int[loadedFlag];
        unitY = new int[loadedFlag];
        unitW = new int[loadedFlag];
        unitH = new int[loadedFlag];
        unitRange = new int[loadedFlag];
        unitHp = new byte[loadedFlag];
        cachedRecords = new byte[loadedFlag];
        unitDef = new byte[loadedFlag];
        unitSpeed = new byte[loadedFlag];
        unitCost = new byte[loadedFlag];
        unitFlag1 = new byte[loadedFlag];
        unitFlag2 = new byte[loadedFlag];
        unitFlag3 = new byte[loadedFlag];
        unitFlag4 = new byte[loadedFlag];
        unitFlag5 = new byte[loadedFlag];
        unitFlag6 = new byte[loadedFlag];
        unitFlag7 = new byte[loadedFlag];
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream reader;
            (reader = new DataInputStream(stream)).readShort();
            for (int i = 0; i < loadedFlag; i++) {
                unitKind[i] = reader.readByte();
                saveBuffer[i] = reader.readByte();
                unitLevel[i] = reader.readByte();
                unitX[i] = reader.readShort();
                unitY[i] = reader.readShort();
                unitW[i] = reader.readShort();
                unitH[i] = reader.readShort();
                unitRange[i] = reader.readShort();
                unitHp[i] = reader.readByte();
                cachedRecords[i] = reader.readByte();
                unitDef[i] = reader.readByte();
                unitSpeed[i] = reader.readByte();
                unitCost[i] = reader.readByte();
                unitFlag1[i] = reader.readByte();
                unitFlag2[i] = reader.readByte();
                unitFlag3[i] = reader.readByte();
                unitFlag4[i] = reader.readByte();
                unitFlag5[i] = reader.readByte();
                unitFlag6[i] = reader.readByte();
                unitFlag7[i] = reader.readByte();
            }
            reader.close();
            stream.close();
            return;
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Map format: cols, rows, tile width and tile height as single bytes. Then one pair per cell,
     * row by row, split into terrainA and terrainB as absolute values. Then bank entries, shift
     * entries, strings, and one trailing byte that is skipped. Reading must follow exactly this
     * order, since byteCursor only moves forward.
     */
    private boolean loadMap(String mapName, String backgroundName) {
        mode = 4;
        scrollY = 0;
        scrollX = 0;
        fullRedraw = true;
        dialogTexts = null;
        currentSprite = null;
        sprites2 = null;
        sprites2 = new Sprite[120];
        actorCount = 0;
        clearCaches();
        sprites = null;
        sprites = new Tile[20];
        sprites2[0] = player;
        player.reset();
        byteCursor = 0;
        mapData = archive.loadBytes(mapName);
        mapCols = readByte();
        this.mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        bankIndex = mapCols * tileWidth;
        terrainA = new byte[mapCols][this.mapRows];
        terrainB = new byte[mapCols][this.mapRows];
        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                terrainA[col][row] = (byte) Math.abs(mapData[byteCursor]);
                byteCursor++;
                terrainB[col][row] = (byte) Math.abs(mapData[byteCursor]);
                byteCursor++;
            }
        }
        bankData = new byte[mapCols][this.mapRows];
        int bankCount = readByte() & 0xff;
        byte[] pair = new byte[2];
        for (int n = 0; n < bankCount; n++) {
            pair[0] = readByte();
            pair[1] = readByte();
            int packed;
            // The packed 16-bit value is a row-major cell index, y * mapCols + x. Example: with
            // mapCols 20, packed 45 gives x 5, y 2.
            int bankX = (packed = pair[0] << 8 | pair[1] & 0xff) % mapCols;
            int bankY = packed / mapCols;
            byte value = readByte();
            bankData[bankX][bankY] += value;
        }
        int shiftCount = readByte() & 0xff;
        byte[] pair2 = new byte[2];
        for (int n = 0; n < shiftCount; n++) {
            pair2[0] = readByte();
            pair2[1] = readByte();
            int packed;
            int shiftX = (packed = pair2[0] << 8 | pair2[1] & 0xff) % mapCols;
            int shiftY = packed / mapCols;
            byte value = readByte();
            // Shift values are added as value << 3, so each counts eight times a bank value. A
            // cell may get both a bank and a shift entry, and they add up.
            bankData[shiftX][shiftY] += value << 3;
        }
        byte stringCount = readByte();
        dialogTexts = new String[stringCount];
        cursorOffsets = new int[stringCount];
        int textIndex = 0;
        for (int t = 0; t < stringCount; t++) {
            int offset = readByte() << 8 | readByte() & 0xff;
            byte length = readByte();
            cursorOffsets[textIndex] = offset;
            // Decodes with the platform default encoding.
            String text = new String(mapData, byteCursor, length);
            byteCursor += length;
            dialogTexts[textIndex] = text;
            textIndex++;
        }
        readByte();
        loadBackground(backgroundName);
        // Source tiles in the map image are 16x16, indexed row by row, and their offsets are
        // computed once here.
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
        viewCols = mapTilesX = GameCanvas.screenWidth >> 4;
        viewRows = mapTilesY = GameCanvas.panelHeight >> 4;
        // The back buffer is one tile wider and taller than the view, to hold partial tiles while
        // scrolling. Example: a 240-pixel width gives 15 columns and a 256-pixel buffer.
        backBuffer = Image.createImage(viewCols + 1 << 4, viewRows + 1 << 4);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setColor(0);
        bonusGold = mapImage.getWidth() >> 4;
        mode = 3;
        return true;
    }

    private void clearSprites() {
        sprites = null;
        sprites = new Tile[20];
        mapImage = null;
        System.gc();
    }

    private void loadBackground(String name) {
        clearSprites();
        mapImage = archive.getImage(name);
    }

    /**
     * Returns the first entry whose offset matches and whose text is set, or -1.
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
     * Presses are ignored while dialogClosed is set and for key 11. Otherwise the key is queued
     * for run().
     */
    public final void keyPressed(int key) {
        if (dialogClosed) {
            return;
        }
        if (key == 11) {
            return;
        }
        pendingKey = key;
        flagA = true;
    }
}
