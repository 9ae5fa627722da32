import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    static final String[] levelMenuItems = {"关卡选择", "游戏教学"};
    static final String[] pauseMenuItems = {"返回游戏", "操作说明", "游戏设置", "退出游戏"};
    static final String[] aboutMenuItems = {"游戏简介", "操作说明", "版本信息", "制作人员", "玩家社区"};
    static final String[] heroNames = {"破阵退曹军", "纵火烧新野", "长坂救幼主", "赤壁震奸雄"};
    static final String[] soundMenuItems = {"音乐音效:"};
    static final String[] buyLevelItems = {"购买本关", "返回重选"};
    static final String[] buyItems = {"免费道具", "购买满血", "购买满怒"};
    static final String[] purchaseLabels = {"购买复活", "退出游戏"};
    static final String[] gameMenuItems = {"游戏音乐", "游戏桌面", "游戏攻略"};
    byte previousState;
    static byte state;
    ListMenu currentMenu;
    ListMenu buyMenu;
    ListMenu bannerPanel;
    ListMenu buyMenu2;
    ListMenu dialogMenu;
    static Sprite player;
    Tile currentArmy;
    static int scrollX;
    static int scrollY;
    String[] dialogTexts;
    boolean aggressive;
    int cursorX;
    int currentTile;
    int frameCounter;
    long lastCheckTime;
    boolean autoPlay;
    boolean battleWon;
    boolean battleLost;
    int escortId;
    boolean holdPosition;
    static Sprite[] sprites2;
    int actorCount;
    static int[] activeIndices = new int[50];
    static int candidateCount = 1;
    Sprite currentSprite;
    byte[] mapData;
    Image mapImage;
    byte difficulty;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    static String[] dialogLines;
    String playerName;
    int cursorIndex;
    int cursorCol;
    int cursorFrame;
    int moveStep;
    int moveFrames;
    boolean isMoving;
    int slideSpeed;
    static String[] messageLines;
    public static int mode;
    boolean inputActive;
    static PakArchive archive;
    static PakArchive defaultResources;
    static Image panelImage;
    static Image head0Image;
    static Image bgImage;
    static Image bgImage2;
    static Image fireImage2;
    static Image fireImage22;
    static Image aplImage;
    Sprite heroAnim;
    public static SoundPlayer audioManager;
    boolean fireLatched;
    int currentStage;
    int dragY;

    // Checks whether the sprite can take one step in its facing direction; the blocking sprite is kept in cursorX.
    private boolean tryMove(Sprite sprite) {
        // jumpHeight 0 never moves; turnRate 1 moves with no wall or sprite checks at all.
        if (sprite.jumpHeight == 0) {
            return false;
        }
        if (sprite.turnRate == 1) {
            return true;
        }
        // Outputs for the caller: aggressive becomes true when a map tile blocks the step,
        // holdPosition when the escort or a kind 2 contact is met, and cursorX holds the blocking
        // slot, or -1 when nothing blocked.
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

        // The top 25 pixels of the map are closed to movement. The right and bottom edges use >=,
        // so with 20 columns of 16 px the box must end by x 319.
        if (x < 0 || y < 25 || x + sprite.boxWidth >= mapCols * tileWidth
                || y + sprite.boxHeight >= mapRows * tileHeight) {
            return false;
        }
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

        // Boxes as wide as a tile or wider can straddle a blocked tile between two corners, so the
        // midpoints of the top and bottom edges are tested too.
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
        for (int idx = 0; idx < candidateCount; idx++) {
            Sprite other = sprites2[activeIndices[idx]];
            if (other == null || other.turnRate == 1) {
                continue;
            }
            // Centre distance in 16-pixel units. Sprites 4 units or more apart on either axis are
            // skipped before the rectangle test; for example, centres 70 px apart give 70 >> 4 =
            // 4.
            int dxTiles = Math.abs((other.posX + other.drawOffsetX + (other.boxWidth >> 1))
                    - (sprite.posX + sprite.drawOffsetX) - (sprite.boxWidth >> 1)) >> 4;
            int dyTiles = Math.abs((other.posY + other.drawOffsetY + (other.boxHeight >> 1))
                    - (sprite.posY + sprite.drawOffsetY) - (sprite.boxHeight >> 1)) >> 4;
            if (other.slot == sprite.slot || dxTiles >= 4 || dyTiles >= 4) {
                continue;
            }
            // overlap holds 1 when the two rectangles do not touch, so the next test skips sprites
            // that are clear of the moved box, and skips everything once the moving sprite's
            // health is 0 or less.
            int overlap = !rectOverlap(other.posX + other.drawOffsetX, other.posY + other.drawOffsetY,
                    other.boxWidth, other.boxHeight, x, y, sprite.boxWidth, sprite.boxHeight) ? 1
                    : 0;
            if (overlap != 0 || sprite.health <= 0) {
                continue;
            }
            if (sprite.kind == 0) {
                if (idx == 0) {
                    // For kind 0 the stored slot is the moving sprite's own slot, not the slot of
                    // entry 0 that it touched.
                    cursorX = sprite.slot;
                    if (sprite.corpseTime == 1 && mode == 5) {
                        if (player.health > 0) {
                            appendScript(archive, sprite.effectImagePath);
                        }
                        mode = 3;
                    }
                } else if (idx == escortId) {
                    holdPosition = true;
                    cursorX = sprite.slot;
                } else if (other.moveSpeed == 101) {
                    continue;
                }
            } else if (sprite.kind == 1) {
                cursorX = activeIndices[idx];
                Sprite target = sprites2[cursorX];
                if (target != null) {
                    if (target.corpseTime == 1 && mode == 5) {
                        if (player.health > 0) {
                            appendScript(archive, target.effectImagePath);
                        }
                        mode = 3;
                    }
                    if (target.moveSpeed == 101) {
                        if (target.health != 0) {
                            healPlayer(target.health);
                        }
                        addMana(target.hitCount);
                        // removeNpc resets cursorX to -1, so after a pickup the slot stored just
                        // above is cleared and the loop looks on.
                        removeNpc(target.slot);
                        continue;
                    }
                }
            } else if (sprite.kind == 2 && idx != 0) {
                // holdPosition is set before the moveSpeed 101 check, so it stays true even when
                // that contact lets the step go ahead.
                holdPosition = true;
                cursorX = activeIndices[idx];
                if (other.moveSpeed == 101) {
                    continue;
                }
            }
            // Any contact not passed over above blocks the step, including every kind other than
            // 0, 1 and 2, and kind 2 meeting entry 0.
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
        // Bounds here use the current frame's image rectangle with a top limit of 0, unlike the
        // body box and the 25-pixel limit in tryMove.
        int ny = sprite.posY + sprite.baseDy[sprite.curFrame];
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
        // Scans every slot from 0 to actorCount, not only the active list, and measures tile
        // distance between top-left corners rather than centres.
        for (int idx = 0; idx <= actorCount; idx++) {
            Sprite other = sprites2[idx];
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
            // A sprite with health 0 or less is never blocked by other sprites here.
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
            // The expression gives a direction from 1 to 4: 1 down, 2 left, 3 up, 4 right.
            sprite.setDirection(Math.abs(GameCanvas.random.nextInt() % 4) + 1);
        }
    }

    // Moves the sprite one step in its facing direction.
    private static void stepForward(Sprite sprite) {
        // Only jumpHeight 1 moves, while tryMove turns away only 0. No collision is checked here,
        // so callers run tryMove first.
        if (sprite.jumpHeight != 1) {
            return;
        }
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

    private boolean isWalkable(int tile) {
        try {
            // Layout: a 4-byte header, then 2 bytes per tile. A first byte of 0 blocks the tile,
            // and each of the first difficulty bytes must not be negative.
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

    private int tileIndex(int x, int y) {
        // Row-major index. With 16x16 tiles and 20 columns, (40,35) gives 2*20+2 = 42. Division
        // truncates toward zero, so x from -15 to -1 still maps to column 0.
        return y / tileHeight * mapCols + x / tileWidth;
    }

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
                // Types 5 and 14 count as visible over a larger area: 18 px more to the left, 8 px
                // to the right and 48 px above, with the bottom edge unchanged.
                adjX = -18;
                adjY = -48;
                adjW = 26;
                adjH = 48;
                break;
        }
        // The view starts at (-scrollX, -scrollY) in map pixels, since scroll values are zero or
        // negative.
        return rectOverlap(-scrollX, -scrollY, GameCanvas.screenWidth, GameCanvas.panelHeight,
                sprite.posX + dx + adjX, sprite.posY + sprite.baseDy[frame] + adjY,
                sprite.frameImageW[frame] + adjW, sprite.frameImageH[frame] + adjH);
    }

    private static boolean isOnSideOf(int side) {
        // Screen coordinates are used. A centre exactly on the middle line counts as being on
        // either side, and an unknown side returns true.
        int centerX = player.screenX + player.drawOffsetX + player.boxWidth / 2;
        int centerY = player.screenY + player.drawOffsetY + (player.boxHeight - player.cellHeight[player.curFrame]) / 2;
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

    private boolean scrollMap(int direction, int amount) {
        int step = amount;
        // slowTimer above 4 halves only the vertical step; horizontal moves always use the full
        // amount.
        if (player.slowTimer > 4) {
            step = amount / 2;
        }
        switch (direction) {
            case 1:
                // Scroll values range from the negative overflow up to 0. For 30 rows of 16 px
                // with a 208 px panel, scrollY stays between -272 and 0. A step that would pass
                // the limit is refused whole rather than shortened.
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
        if (fireLatched) {
            player.trySetState((byte) 2);
        } else {
            player.trySetState((byte) 0);
        }
        // Scrolling takes over only when the player is in the half of the screen it is moving
        // toward and the map can still scroll. Otherwise the player moves on screen, kept inside
        // the screen rectangle.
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
        // slowTimer 1 keeps scrollMap from halving the vertical steps.
        player.slowTimer = 1;
        int savedStep = player.moveStep;
        // One tile per step, so cols calls scroll right and rows calls scroll down. For example,
        // cols 5 with 16 px tiles makes 5 steps of 16 px.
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

    private void setTargetAt(int col, int frame, int distance) {
        this.cursorCol = col;
        this.cursorFrame = frame;
        moveStep = 0;
        Sprite sprite = sprites2[this.cursorCol];
        // With an empty slot the cursor fields are still updated, but isMoving and mode stay
        // unchanged.
        if (sprite == null) {
            return;
        }
        sprite.setDirection((byte) frame);
        // Frames needed to cover distance tiles, less one. For example, 3 tiles of 16 px at step 4
        // gives 48/4-1 = 11.
        moveFrames = distance * tileWidth / sprite.baseMoveStep - 1;
        isMoving = true;
        mode = 4;
    }

    private void showHeadDialog(int headIndex, String text) {
        cursorIndex = 0;
        String[] names = {"赵云: ", "刘备: ", "李典: ", "曹操: ", "诸葛亮: ", "糜夫人: ", "曹仁: ", "张飞: ", "吕布之魂: ", "阿斗: ", "夏侯恩: ", "随从: ", "曹军小卒: ", "部下军士: "};
        // headIndex must be from 0 to 13. Other values throw.
        playerName = names[headIndex];
        head0Image = null;
        head0Image = defaultResources.getImage(new StringBuffer().append("/head").append(headIndex).append(".png").toString());
        if (head0Image == null) {
            // Falls back to the shared portrait when no image exists for this index.
            head0Image = defaultResources.getImage("/head.png");
        }
        dialogLines = wrapText(new StringBuffer().append(playerName).append(text).toString(), GameCanvas.screenWidth - 50);
        frameCounter = 0;
        // Saves the state so the dialog can return to it.
        previousState = state;
        state = 12;
        mode = 4;
    }

    private void showText(String text, int slideSpeed, boolean newLine) {
        layoutText(text, slideSpeed, newLine);
        mode = 4;
        inputActive = true;
    }

    private void layoutText(String text, int slideSpeed, boolean newLine) {
        this.slideSpeed = slideSpeed;
        if (newLine) {
            // The leading newline puts a blank line first; the same flag turns on menu scrolling.
            text = new StringBuffer().append("\n").append(text).toString();
        }
        messageLines = wrapText(text, GameCanvas.screenWidth - 40);
        int length = messageLines.length;
        // At most 4 lines are visible at a time.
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
        // showText sets inputActive back to true after this call.
        inputActive = false;
    }

    private void releaseResources() {
        SoundPlayer.close();
        audioManager = null;
        mapImage = null;
        mapData = null;
        dialogTexts = null;
        sprites2 = null;
        heroAnim = null;
        player = null;
        currentSprite = null;
        clearCaches();
        bgImage = null;
        bgImage2 = null;
        System.gc();
        printFreeMemory();
    }

    private void resetGame() {
        state = 109;
        // Records are saved before any resources are released.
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
        // Only frames marked in loopFrame can hit.
        if (!sprite.loopFrame[frame]) {
            return false;
        }
        byte otherDx = other.frameDxB[otherFrame];
        if (sprite.partCount[frame] > 0) {
            for (int i = 0; i < sprite.partCount[frame]; i++) {
                // Part indices are stored 1-based; a 0 entry means no part and is skipped.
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
        // Without parts, a single box is used: frameDxC for x, hitShiftX for y, crouchShiftY for
        // width and altShiftX for height.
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
        // attackCooldown 6 gives 5+4 = 9; state 13 adds 5 more.
        switch (player.nextState) {
            case 3:
                bonus = 3 + (dragY - player.attackCooldown);
                break;
            case 4:
                bonus = 5 + (dragY - player.attackCooldown);
                break;
            case 5:
                bonus = 12 + (dragY - player.attackCooldown);
                break;
            case 6:
                bonus = 120;
                break;
        }
        if (player.state == 13) {
            bonus += 5;
        }

        // Index 0 of the active list is skipped, and only kind 0 sprites are resolved.
        for (int i = 1; i < candidateCount; i++) {
            currentSprite = sprites2[activeIndices[i]];
            if (currentSprite == null || currentSprite.kind != 0) {
                continue;
            }
            if (player.state != 12 && Sprite.loopStates[currentSprite.state] && overlaps(currentSprite, player)) {
                // Knocks the player away by the attacker's step, then restores its facing and
                // step.
                player.moveStep = currentSprite.baseMoveStep;
                byte savedFacing = player.facing;
                moveHero(directionBetween(player, currentSprite));
                player.setDirection(savedFacing);
                player.moveStep = player.baseMoveStep;
                applyDamageToPlayer(currentSprite.attackCooldown, currentSprite);
                if (player.health <= 0) {
                    currentTile = currentSprite.slot; // remembers the killer's slot
                }
            }

            if (escortId != -1 && sprites2[escortId] != null && sprites2[escortId].state != 12
                    && Sprite.loopStates[currentSprite.state]
                    && overlaps(currentSprite, sprites2[escortId])) {
                damageHostage(currentSprite.attackCooldown, currentSprite);
            }

            if (currentSprite.state == 12) {
                continue;
            }
            if (currentSprite.stompHeight == 1) {
                if (player.state == 5 && player.itemRoll != 0 && currentSprite.moveSpeed < 100
                        && currentSprite.gravity < 10) {
                    // A sprite in state 9 with attackType 3 takes no damage from this attack.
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
                            // itemRoll 2 deals damage equal to the sprite's full health.
                            damageUnit(currentSprite, currentSprite.maxHealth, 0);
                        }
                    }
                } else if (Sprite.loopStates[currentSprite.state]) {
                    if (currentSprite.moveSpeed == 100) {
                        if (overlaps(player, currentSprite)) {
                            // lastValue counts contact frames, but the threshold is tested only
                            // when the sprite enters state 8.
                            currentSprite.lastValue++;
                            if (currentSprite.state != 8) {
                                currentSprite.trySetState((byte) 8);
                                if (currentSprite.type == 5 || currentSprite.type == 14) {
                                    if (currentSprite.type == 5) {
                                        currentArmy = new Tile(currentSprite, 0, fireImage2,
                                                currentSprite.posX + currentSprite.drawOffsetX - 25,
                                                (currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight) - 40,
                                                5, 4);
                                    } else {
                                        currentArmy = new Tile(currentSprite, 0, fireImage22,
                                                currentSprite.posX + currentSprite.drawOffsetX - 25,
                                                (currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight) - 40,
                                                5, 4);
                                    }
                                    addSprite(currentArmy);
                                    currentArmy = null;
                                    // The first burst needs more than 5 contact frames; after
                                    // unusedFlag is set, later ones need more than 30.
                                    int threshold = 30;
                                    if (!currentSprite.unusedFlag) {
                                        threshold = 5;
                                    }
                                    if (currentSprite.lastValue > threshold) {
                                        currentSprite.unusedFlag = true;
                                        currentSprite.lastValue = 0;
                                        currentArmy = new Tile(currentSprite, 1, aplImage,
                                                currentSprite.posX + currentSprite.drawOffsetX - 25,
                                                (currentSprite.posY + currentSprite.drawOffsetY + currentSprite.boxHeight) - 40,
                                                8, 7);
                                        addSprite(currentArmy);
                                        currentArmy = null;
                                    }
                                }
                            }
                        }
                    } else {
                        if (overlaps(player, currentSprite)) {
                            // Pushes the sprite one step, 2 px farther than the player's step, in
                            // the player's facing, then restores its facing and step.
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
                        if (escortId != -1 && sprites2[escortId] != null
                                && overlaps(sprites2[escortId], currentSprite)) {
                            damageUnit(currentSprite, sprites2[escortId].attackCooldown, 1);
                        }
                    }
                }
            } else if (currentSprite.type == 37 && overlaps(player, currentSprite) && currentStage == 2) {
                // Replaces the touched type 37 sprite with a type 38 at the same 16-px tile.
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
            // Stops at 119 actors. mode is set back to 3 on every exit.
            if (actorCount >= 119) {
                mode = 3;
                return;
            }
            int newSlot = allocNpcSlot();
            Sprite sprite = new Sprite(type, newSlot, controlled, 0);
            sprite.setDirection(Math.abs(GameCanvas.random.nextInt() % 4) + 1);
            // Keeps drawing random tiles until one is free, with no attempt limit.
            while (placed == 0) {
                int col = Math.abs(GameCanvas.random.nextInt() % mapCols);
                int row = Math.abs(GameCanvas.random.nextInt() % mapRows);
                // Places the body box's top-left corner on the tile corner.
                sprite.posX = col * tileWidth - sprite.drawOffsetX;
                sprite.posY = row * tileHeight - sprite.drawOffsetY;
                if (isFree(sprite)) {
                    placed = 1;
                }
            }
            sprites2[newSlot] = sprite;
            placed = 0;
        }
        mode = 3;
    }

    // Spawns one sprite at the given tile.
    private Sprite spawnNpc(int type, int dir, int tileX, int tileY, boolean controlled) {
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
        sprites2[slot] = sprite;
        mode = 3;
        return sprite;
    }

    // Spawns the escorted sprite at the given tile.
    private Sprite spawnEscort(int type, int dir, int tileX, int tileY, int alert) {
        if (actorCount >= 119) {
            return null;
        }
        mode = 4;
        int slot = allocNpcSlot();
        Sprite sprite = new Sprite(type, slot, false, 2);
        sprite.setDirection(dir);
        sprite.posX = tileX * tileWidth - sprite.drawOffsetX;
        sprite.posY = tileY * tileHeight - sprite.drawOffsetY;
        sprites2[slot] = sprite;
        sprite.showAlert = alert;
        escortId = sprite.slot;
        // Only alert 0 or 1 sets a flag, and neither flag is cleared here.
        if (alert == 0) {
            battleWon = true;
        } else if (alert == 1) {
            battleLost = true;
        }
        mode = 3;
        return sprite;
    }

    private int allocNpcSlot() {
        // Slot 0 is never handed out. The lowest empty slot is reused before actorCount grows.
        int slot = 1;
        int found = 0;
        for (int i = 1; i <= actorCount; i++) {
            if (sprites2[i] == null) {
                slot = i;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            actorCount++;
            slot = actorCount;
        }
        System.out.println(new StringBuffer("npcMax = ").append(actorCount).toString());
        return slot;
    }

    // Removes the sprite in the given slot; it may drop items or be placed again off the visible area.
    public final void removeNpc(int slot) {
        // cursorX is reset even when the slot is already empty.
        cursorX = -1;
        Sprite sprite = sprites2[slot];
        if (sprite == null) {
            return;
        }
        if (sprite.kind == 0 && sprite.lastStateCode != 13 && sprite.moveSpeed < 100
                && sprite.gravity < 10) {
            // 5% chance of a type 11 drop. Otherwise, when variable s is 42, a 50% chance of type
            // 17. The drop goes at the box's centre x and top y in 16-px tiles.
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
        // A path of "/" means no script to run.
        if (sprite.weaponImagePath.compareTo("/") != 0) {
            appendScript(archive, sprite.weaponImagePath);
        }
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
                // Respawns the same type in the same slot, on a free tile outside the rendered
                // window. The window bounds are inclusive, so a one-tile border around it is
                // excluded too.
                if (col >= offsetX && row >= offsetY && col <= offsetX + cols && row <= offsetY + rows) {
                    continue;
                }
                currentSprite.posX = col * tileWidth;
                currentSprite.posY = row * tileHeight;
                if (isFree(currentSprite)) {
                    placed = 1;
                }
            }
            sprites2[slot] = currentSprite;
            return;
        }
        sprites2[slot] = null;
    }
}
