import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is part 5 of 8 of the class GameScreen. It holds the map scrolling and redraw logic,
// sprite drawing order, and the HUD drawing. Members declared in other parts that this part uses:
//   public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int flags, int x, int y)
//   public static void drawTile(Graphics graphics, Image image, int x, int y, int frame, int w, int h, int flags)
//   private static boolean isOnScreen(Sprite sprite)
public final class GameScreen extends GameCanvas implements Runnable {

    // ---- Menu string arrays ----

    static final String[] levelMenuItems = { "\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66" };
    static final String[] pauseMenuItems = { "\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
    static final String[] soundMenuItems = { "\u97f3\u4e50\u97f3\u6548:" };

    // ---- Game state ----

    static byte state;
    ListMenu dialogMenu2;
    ListMenu gameMenuList;
    static Sprite player;
    static int scrollX, scrollY;
    int frameCounter;
    boolean hasHead;
    int headIndex;
    boolean spriteSelected;

    // ---- Sprite array ----

    static Sprite[] sprites2;

    // ---- Active sprite indices ----

    static int[] activeIndices = new int[50];
    /**
     * Number of used entries in activeIndices; drawSprites needs at least 1.
     */
    static int candidateCount = 1;

    // ---- Rendering members ----

    Sprite currentSprite;
    int attackRange, mapHeight, minSortIdx, spriteTotal, deferredCount;
    int[] sortKeys, sortIdx, deferredIdx;
    Image mapImage;
    int mapCols, mapRows, tileWidth, tileHeight;
    static byte[][] bankData;
    Image backBuffer;
    public boolean fullRedraw;
    int lastOriginX, lastOriginY;
    public int bonusAttack, bonusDefense, bonusSpeed, bonusHp, bonusMp, bonusRage, bonusGold;
    int attackAnim, defendAnim;
    int hitAnim, deathAnim, skillAnim, moveAnim, charge, drawY, fatigue, srcY, dstX, dstY;
    public int viewCols, viewRows;
    public int[] colMap, moveYs;
    /**
     * Buffer slot that holds view offset 0 on each axis. 0 means the buffer is not wrapped and
     * drawMap blits it in one piece.
     */
    int flashCount, dirtyCount;
    Graphics backGraphics;
    byte[][] terrainA, terrainB;
    public int[] tileSrcX, tileSrcY;

    // ---- HUD images ----

    static Image mapIcon, hmImage, dgImage, hudStrip;
    static Image menuFrameImage;

    // ---- UI images ----

    static Image head0Image;
    static Image alertBg;
    static Image alertBar;
    static Image alertBorder;

    static Image bswImage;
    int currentStage;

    // ================================================================
    // Map scroll update
    // ================================================================

    // The back buffer is used as a ring of tiles: colMap/moveYs map buffer slots to view offsets,
    // so only the newly exposed columns and rows are redrawn when the view scrolls.
    private void updateScroll() {
        if (fullRedraw) {
            // Each axis has one more slot than view cells, so a view offset by part of a tile is
            // still fully covered. Both arrays start as identity: slot i holds view offset i.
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
            // Scroll values are the negated view position, and the arithmetic shift floors. So
            // scrollX 20 gives column -2, which is why every map read below is bounds-checked.
            bonusAttack = -scrollX >> 4;
            bonusDefense = -scrollY >> 4;
            redrawMap();
            dirtyCount = 0;
            flashCount = 0;
            fullRedraw = false;
            return;
        } else {
            // Tile columns and rows moved since the buffer was last brought up to date. Zero on
            // both means the buffer already matches.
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
        if (bonusHp > 0) {
            bonusSpeed = viewRows + 1;
            for (rowIter = 0; rowIter < bonusHp; rowIter++) {
                // The slot that held view offset bonusHp-1, a column leaving on the left, is
                // reused for the new right-hand column. After the rotation below, that slot's
                // offset becomes viewCols. The pixel x is the slot index times 16, not the view
                // offset.
                int colX = indexOfColumn(bonusHp - 1 - rowIter) << 4;
                int xPos = bonusAttack + viewCols - bufIter;
                // The reused slot is cleared first, so cells off the map or empty in both layers
                // show the fill colour rather than stale tiles.
                backGraphics.fillRect(colX, 0, tileWidth, backBuffer.getHeight());
                if (xPos >= 0 && xPos < mapCols) {
                    for (int randrow = 0; randrow < bonusSpeed; randrow++) {
                        if (bonusDefense + moveYs[randrow] >= 0
                                && bonusDefense + moveYs[randrow] < mapRows) {
                            // terrainA and terrainB are two layers drawn in that order into the
                            // same cell. 0 is an empty cell, and tile n uses source entry n-1.
                            // bankData keeps layer A's transform in its low 3 bits and layer B's
                            // above them.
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
            // blit at that slot. It steps by one slot per call.
            flashCount = (flashCount + 1) % bonusSpeed;
            for (rowIter = 0; rowIter < bonusSpeed; rowIter++) {
                // Adding the length before subtracting keeps the operand non-negative, because
                // Java's % keeps the sign of the dividend. With length 16 and a shift of 1, offset
                // 0 becomes 15. This holds only while the shift is no larger than the length.
                colMap[rowIter] = (colMap[rowIter] + bonusSpeed - bonusHp) % bonusSpeed;
            }
            lastOriginX = bonusAttack;
        } else if (bonusHp < 0) {
            bonusSpeed = viewRows + 1;
            for (int col = viewCols; col > viewCols + bonusHp; col--) {
                // The slots holding the rightmost offsets are reused for the new left-hand
                // columns. After the rotation below, offset viewCols+bonusHp+1 wraps to 0.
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
            flashCount = (flashCount + bonusSpeed - 1) % bonusSpeed;
            for (int randcol = 0; randcol < bonusSpeed; randcol++) {
                // The shift is negative here, so subtracting it only raises each offset and %
                // wraps it back into range. With length 16 and a shift of -1, offset 15 becomes 0.
                colMap[randcol] = (colMap[randcol] - bonusHp) % bonusSpeed;
            }
            lastOriginX = bonusAttack;
        }
        // The row origin advances only after the new columns are drawn, so those columns were
        // filled with the rows the buffer still holds. The new rows below then span every slot,
        // using the colMap already rotated above.
        bonusDefense = -scrollY >> 4;
        int rowsDrawn = 0;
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
            dirtyCount = (dirtyCount + 1) % bonusSpeed;
            for (int randcol = 0; randcol < bonusSpeed; randcol++) {
                // Same rotation as for columns, applied to rows; dirtyCount tracks the slot
                // holding row offset 0.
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
            dirtyCount = (dirtyCount + bonusSpeed - 1) % bonusSpeed;
            for (int randcol = 0; randcol < bonusSpeed; randcol++) {
                moveYs[randcol] = (moveYs[randcol] - bonusMp) % bonusSpeed;
            }
            lastOriginY = bonusDefense;
        }
    }

    /**
     * Returns the buffer slot holding the given view offset, or -1 if none does. colMap is a
     * permutation, so at most one slot matches.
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
     * Repaints every slot from the current origin with an identity slot mapping, then records that
     * origin as the one the buffer matches.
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
                            // Tile n lies at index n-1 in a sheet bonusGold tiles wide. With
                            // bonusGold 8, tile 11 is read from x 32, y 16. bonusGold must not be
                            // 0.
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
        // Sub-tile pixel offset, in the range -15..0. For scrollX -37, -scrollX>>4<<4 is 32, so
        // charge is -5 and the buffer is drawn 5 px left of the screen edge.
        charge = scrollX + (-scrollX >> 4 << 4);
        drawY = scrollY + (-scrollY >> 4 << 4);
        skillAnim = flashCount;
        moveAnim = dirtyCount;
        if (skillAnim == 0 && moveAnim == 0) {
            // Clips stop at panelHeight so the map never paints over the HUD. Anchor 20 is
            // TOP|LEFT.
            g.setClip(0, 0, screenWidth, panelHeight);
            g.drawImage(backBuffer, charge, drawY, 20);
        } else if (moveAnim == 0) {
            // Buffer slots from skillAnim to the end are drawn first, starting at the left; slots
            // before skillAnim follow them from splitX. For viewCols 15, skillAnim 3 and charge
            // -5, splitX is 13*16-5 = 203.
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
            // With both axes wrapped, the buffer is drawn four times, once per quadrant, using the
            // same column split as above and the matching row split.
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
        // Resets the clip so later drawing is not cut by the last quadrant's clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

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
        int needKeys = 1;
        // Entry 0 is keyed from player, not from its sprites2 entry, so activeIndices[0] is
        // expected to be the player's slot. candidateCount must be at least 1 or this write fails.
        sortKeys[0] = player.posY + player.drawOffsetY + player.boxHeight;
        sortIdx[0] = 0;
        // Selection sort by each sprite's bottom edge, so sprites lower on screen draw later and
        // overlap those above. Each pass moves the smallest remaining key to pos before drawing
        // it.
        for (int pos = 0; pos < spriteTotal; pos++) {
            currentSprite = null;
            currentSprite = sprites2[activeIndices[pos]];
            // Sprites with turnRate 1 are kept for drawDeferredSprites, which draws them above all
            // sorted sprites in list order. Sprites with any turnRate other than 0 or 1 are drawn
            // by neither method.
            if (currentSprite != null && currentSprite.turnRate == 1) {
                deferredIdx[deferredCount] = pos;
                deferredCount++;
            }
            if (pos < spriteTotal - 1) {
                attackRange = sortKeys[pos];
                minSortIdx = sortIdx[pos];
                mapHeight = pos;
                for (int j = pos + 1; j < spriteTotal; j++) {
                    // Keys for later entries are computed only on the first pass, which visits all
                    // of them; later passes reuse those keys.
                    if (needKeys != 0) {
                        currentSprite = null;
                        currentSprite = sprites2[activeIndices[j]];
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
                sortKeys[mapHeight] = sortKeys[pos];
                sortKeys[pos] = attackRange;
                sortIdx[mapHeight] = sortIdx[pos];
                sortIdx[pos] = minSortIdx;
            }
            currentSprite = sprites2[activeIndices[sortIdx[pos]]];
            if (currentSprite != null && currentSprite.turnRate == 0) {
                currentSprite.draw(g, scrollX, scrollY);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Must follow drawSprites in the same frame, since it uses the deferred list that call built.
     */
    private void drawDeferredSprites(Graphics g) {
        if (deferredCount != 0) {
            for (int randcol = 0; randcol < deferredCount; randcol++) {
                currentSprite = sprites2[activeIndices[deferredIdx[randcol]]];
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
        g.setColor(0);
        g.fillRect(0, screenHeight - 32, screenWidth, 32);
        if (state == 12) {
            g.drawImage(hudStrip, 0, screenHeight - 32, 20);
            drawRegion(g, hudStrip, 0, 0, 32, 16, 1, 0, screenHeight - 16);
            // Fills the gap between the 32 px end pieces with 16 px tiles in the top and bottom
            // rows. screenWidth 240 gives 12 tiles from x 32.
            for (int m = 0, n = (screenWidth - 64 >> 4) + 1; m < n; m++) {
                drawRegion(g, hudStrip, 16, 0, 16, 16, 0,
                        32 + (m << 4), screenHeight - 32);
                drawRegion(g, hudStrip, 16, 0, 16, 16, 1,
                        32 + (m << 4), screenHeight - 16);
            }
            g.drawImage(mapIcon, screenWidth - 32, screenHeight - 32, 20);
            if (head0Image != null) {
                g.drawImage(head0Image, screenWidth - 29, screenHeight - 29,
                        20);
            }
            // For frameCounter 0 to 3 the portrait box is covered: white on even frames, black
            // (colour 0 from above) on odd ones.
            if (frameCounter <= 3) {
                if ((frameCounter & 1) == 0) {
                    g.setColor(16777215);
                }
                g.fillRect(screenWidth - 29, screenHeight - 29, 26, 26);
            }
        } else {
            int hpFill = 0;
            // Both bars are 165 px at full value, so health 30 of 120 gives 41 px. maxHealth and
            // attackPower must be nonzero. Below a quarter of maxHealth, the health bar turns red
            // on even frames.
            int mpFill = player.health * 165 / player.maxHealth;
            hpFill = player.hitCount * 165 / player.attackPower;
            g.setColor(16776960);
            if (player.health < player.maxHealth >> 2 && (frameCounter & 1) == 0) {
                g.setColor(16711680);
            }
            g.fillRect(37, screenHeight - 21, mpFill, 3);
            g.setColor(255);
            g.fillRect(37, screenHeight - 14, hpFill, 3);
            // On odd frames, a hitCount of 25 or more redraws the second bar in green, so it
            // blinks.
            if ((frameCounter & 1) != 0) {
                g.setColor(65280);
                if (player.hitCount >= 25) {
                    g.fillRect(37, screenHeight - 14, hpFill, 3);
                }
            }
            g.drawImage(mapIcon, screenWidth - 32, screenHeight - 32, 20);
            g.drawImage(dgImage, 0, screenHeight - 50, 20);
            // Minimap: proportional
            int maxDim = 26;
            int mapW, mapH;
            // The longer map side is scaled to 26 px and the other kept in proportion, then
            // centred in the 26 px box. An 80 by 40 map gives 26 by 13, offset 6 px down.
            if (mapCols >= mapRows) {
                mapW = maxDim;
                mapH = maxDim * mapRows / mapCols;
            } else {
                mapH = maxDim;
                mapW = maxDim * mapCols / mapRows;
            }
            int mapX = screenWidth - 29 + ((maxDim - mapW) >> 1);
            int mapY = screenHeight - 29 + ((maxDim - mapH) >> 1);
            // Player position in tiles, scaled to the minimap. posX 640 on an 80-column map gives
            // tile 40 and dot x 13.
            int dotX = ((player.posX >> 4) * mapW) / mapCols;
            int dotY = ((player.posY >> 4) * mapH) / mapRows;
            g.setColor(0);
            g.fillRect(mapX, mapY, mapW, mapH);
            if ((frameCounter & 1) == 0) {
                g.setColor(16711680);
                g.fillRect(mapX + dotX, mapY + dotY, 2, 2);
            }
            g.drawImage(hmImage, 0, screenHeight - 32, 20);
            drawTile(g, menuFrameImage, 1, screenHeight - 29, currentStage,
                    26, 26, 0);
            // phaseVariant is 1-based here, so frame 0 is phaseVariant 1.
            drawTile(g, bswImage, screenWidth - 80, screenHeight - 55,
                    player.phaseVariant - 1, 69, 20, 0);
        }
        if (hasHead && sprites2[headIndex] != null) {
            int i;
            // The bar shows only once the sprite has been on screen; the flag latches on and is
            // not cleared here. Width is health as a percentage in pixels, so 45 of 90 gives 50
            // px.
            if (spriteSelected) {
                g.drawImage(alertBg, 10, 6, 20);
                g.drawImage(alertBorder, 9, 5, 20);
                g.drawImage(alertBar, 37, 8, 20);
                i = sprites2[headIndex].health * 100
                        / sprites2[headIndex].maxHealth;
                g.setColor(16711680);
                g.fillRect(49, 13, i, 3);
            } else if (isOnScreen(sprites2[headIndex])) {
                spriteSelected = true;
            }
        }
    }

}
