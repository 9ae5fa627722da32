import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] startMenuItems = {"关卡选择", "游戏教学"};
    static final String[] pauseMenuItems = {"返回游戏", "操作说明", "游戏设置", "退出游戏"};
    static final String[] levelNames = {"破阵退曹军", "纵火焚新野", "长坂救幼主", "赤壁震奸雄"};
    static final String[] onOffOptions = {"关闭", "开启"};
    static final String[] soundLabels = {"音乐音效:"};
    static final String[] buyLevelOptions = {"购买本关", "返回重选"};
    static final String[] extrasMenuItems = {"游戏音乐", "游戏桌面", "游戏攻略"};
    /**
     * This is static, so it is shared by every instance. paint reads it and can also change it
     * (102 to 103).
     */
    static byte state;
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
    static Sprite player;
    static Actor[] sprites;
    static int scrollX;
    static int scrollY;
    String[] dialogTexts;
    int frameCounter;
    int lastCellIndex;
    int tileWidth;
    int tileHeight;
    static String[] dialogLines;
    int cursorIndex;
    private static int fadeStep;
    public int animFrame;
    public static int mode;
    static Archive archive;
    static Image logoImage;
    static Image backgroundImage;
    static Image hudImageB;
    static Image sg0Image;
    static Image sg1Image;
    static Image flashImage;
    static Image iconImage;
    static Image scrollArrowImage;
    static Image panelImage;
    static Image imageR;
    static Image imageS;
    static Image cursorImage;
    static Image doorIcon;
    static Image boxIcon;
    static Image loadBarImage;
    static Image bgImage;
    static Image bgImage2;
    static Image bltImage;
    int[] flashX;
    int[] flashY;
    int[] flashHeight;
    int[] menuHeights;
    /**
     * These are source regions in bltImage, indexed from animStep in the state 51 effects.
     */
    public static byte[] itemSrcX = {122, 41, 86, 0};
    public static byte[] itemSrcY = {16, 0, 3, 0};
    public static byte[] itemWidths = {13, 45, 36, 41};
    public static byte[] itemHeights = {13, 45, 39, 44};
    int animStep;
    public static byte[] bestRecords = new byte[4];
    int cursorRow;
    boolean dialogShown;
    Sprite heroAnim;
    boolean fireLatched;
    int dragDir;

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
                // Any exception during the game frame is printed and the rest of the state's
                // drawing is skipped. The notice strip after the switch still runs.
                try {
                    // 游戏画面
                    if ((this.tileWidth != 0) && (this.tileHeight != 0)) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);

                        // 绘制底层

                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // Scroll is updated before any drawing so the map and all sprites use the
                        // same offset this frame.
                        updateScroll();

                        // 绘制背景

                        drawMap(g);
                        // Non-spawned actors are drawn under drawSprites and spawned ones after
                        // the deferred sprites, so spawned actors end up on top. Both passes
                        // assume 20 slots.
                        for (int i3 = 0; i3 < 20; i3++) {
                            if ((sprites[i3] != null) && !sprites[i3].spawned) {
                                sprites[i3].paint(g, scrollX, scrollY);
                            }
                        }
                        drawSprites(g);
                        // dragDir selects which counter is shown; -1 means no icon or number is
                        // drawn.
                        int i4 = -1;
                        int i5 = 0;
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
                            drawNumber(g, boxIcon, new StringBuffer().append("").append(i5).toString(), 23, 8, 12, 0);
                        }

                        switch (state) {
                            case 51:
                                switch (player.phaseVariant) {
                                    case 1:
                                        // itemSrcX and the other item tables have four entries, so
                                        // animStep / 2 must stay 0..3 here (animStep 0..7). Phase
                                        // 2 needs 11..18 and phase 3 uses 0..7. The item is
                                        // centred in the current frame cell; a 45 px cell and a 13
                                        // px item give an offset of 16.
                                        int i6 = this.animStep / 2;
                                        drawRegion(g, bltImage, itemSrcX[i6], itemSrcY[i6], itemWidths[i6], itemHeights[i6], 0,
                                                player.posX + scrollX +
                                                        player.frameDxB[player.curFrame] +
                                                        (player.cellWidth[player.curFrame] -
                                                                itemWidths[i6]) / 2,
                                                player.posY + scrollY +
                                                        player.baseShiftY[player.curFrame] +
                                                        (player.cellHeight[player.curFrame] -
                                                                itemHeights[i6]) / 2);
                                        break;
                                    case 2:
                                        if (this.animStep > 10) {
                                            int i7 = (this.animStep - 11) / 2;
                                            drawRegion(g, bltImage, itemSrcX[i7],
                                                    itemSrcY[i7], itemWidths[i7], itemHeights[i7], 0,
                                                    player.posX + scrollX +
                                                            player.frameDxB[player.curFrame]
                                                            + (player.cellWidth[player
                                                            .curFrame] - itemWidths[i7]) / 2,
                                                    player.posY
                                                            + scrollY
                                                            + player.baseShiftY[player.curFrame]
                                                            + (player.cellHeight[player.curFrame] - itemHeights[i7]) / 2);
                                        }
                                        break;
                                    case 3:
                                        // This clip is not reset until after the deferred and
                                        // spawned sprites, so in phase 3 they are also limited to
                                        // the panel height.
                                        g.setClip(0, 0, GameCanvas.screenWidth, panelHeight);
                                        if (this.animStep < 8) {
                                            int i8 = this.animStep / 2;
                                            drawRegion(g, bltImage, itemSrcX[i8],
                                                    itemSrcY[i8], itemWidths[i8], itemHeights[i8], 0,
                                                    player.posX + scrollX +
                                                            player.frameDxB[player.curFrame]
                                                            + (player.cellWidth[player
                                                            .curFrame] - itemWidths[i8]) / 2,
                                                    player.posY
                                                            + scrollY
                                                            + player.baseShiftY[player.curFrame]
                                                            + (player.cellHeight[player.curFrame] - itemHeights[i8]) / 2);
                                            // This break leaves the phaseVariant switch, so while
                                            // animStep < 8 only the item is drawn and player.draw
                                            // is skipped.
                                            break;
                                        }
                                        if (this.animStep < 15) {
                                            g.setColor(0);
                                            g.fillRect(0, 0, screenWidth, panelHeight);
                                            if (this.animStep > 10) {
                                                g.setColor(16777215);
                                                // The line grows quadratically: animStep 12, 13 and
                                                // 14 give lengths 20, 80 and 180 across the panel's
                                                // middle row.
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
                        if ((sprites[i10] != null) && sprites[i10].spawned) {
                            sprites[i10].paint(g, scrollX, scrollY);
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
                                // The shift binds after the subtraction, so this centres one font
                                // line in the bottom 32 px band: screenHeight - 32 + (32 -
                                // fontHeight) / 2. A 16 px font gives an offset of 8.
                                int mW = screenHeight - 32 + (32 - fontHeight * 1 >> 1);
                                for (int i2 = 0; i2 < 1 && this.cursorIndex + i2 < dialogLines.length; i2++) {
                                    g.setColor(16777215);
                                    g.drawString(dialogLines[this.cursorIndex + i2], 8,
                                            mW + fontHeight * i2, Graphics.TOP | Graphics.LEFT);
                                }

                                if (this.cursorIndex > 0) {
                                    drawImageAt(g, scrollArrowImage, (screenWidth - scrollArrowImage.getWidth()) >> 1, screenHeight - 32, 1);
                                }

                                if (this.cursorIndex + 1 < dialogLines.length) {
                                    drawImageAt(g, scrollArrowImage, (screenWidth - scrollArrowImage.getWidth()) >> 1, screenHeight - scrollArrowImage.getHeight(), 0);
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
                    igE.printStackTrace();
                }
                break;
            case 17:
                if (bgImage2 != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    int lzh = frameCounter;
                    // Java's % keeps the sign of the dividend, so the offset runs 0 down to -239.
                    // Two copies 240 px apart always cover the view; frameCounter 250 gives copies
                    // at -10 and 230.
                    int yfc = -(lzh * 1) % 240;
                    int yx = yfc;
                    drawRegion(g, bgImage, 0, 131, 240, 123, 0, yx, 0);
                    yx += 240;
                    drawRegion(g, bgImage, 0, 131, 240, 123, 0, yx, 0);

                    lzh = frameCounter;
                    // The ground strip moves 4 px per frame with a 32 px period. Nine 32 px tiles
                    // from an offset of at most -31 reach x = 257.
                    yfc = -(lzh * 4) % 32;
                    yx = yfc;
                    for (int i3 = 0; i3 < 9; i3++) {
                        g.drawImage(bgImage2, yx, 115, 20);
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
                    if (frameCounter <= 8) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(sg0Image, i3, i4, 20);
                        break;
                    }
                    // Phase lengths follow sg0's width: reveal, then 6 static frames, then 12
                    // backdrop frames. After that loadMenuAssets is called on every paint.
                    if (frameCounter < 8 + (i1 >> 3) + 2) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // The shift binds after the subtraction, so this is (frameCounter - 8) *
                        // 8: the reveal widens 8 px per frame and is clamped to sg0's width. With
                        // a 160 px image it is full at frame 28, inside the (160 >> 3) + 2 frames
                        // this phase lasts.
                        int i6 = frameCounter - 8 << 3;
                        if (i6 > i1) {
                            i6 = i1;
                        }
                        // shake offset alternating between -1 and 1
                        int i7 = ((frameCounter & 1) << 1) - 1;
                        g.drawImage(sg0Image, i3 + i7, i4 - i7, 20);
                        drawRegion(g, sg1Image, i1 - i6, 0, i6, sg1Image.getHeight(), 0, i3 + i1 - i6 + i7, i4 + 35 - i7);
                        // The flash follows sg1's height in proportion to the reveal; with i6 =
                        // 80, i1 = 160 and i2 = 40 it sits 20 px down.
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
                    // Integer division truncates: fadeStep 3 of animFrame 12 shows 25%, and an 80
                    // px bar fills 20 px from the bottom. The animFrame check above keeps the
                    // divisor non-zero.
                    int i4 = (100 * fadeStep) / this.animFrame;
                    int i5 = (fadeStep * i2) / this.animFrame;
                    g.setColor(9325056);
                    g.fillRect(78, 85 + i2 - i5, i3, i5);
                    g.drawImage(loadBarImage, 78, 85, 20);
                    g.setColor(16777215);
                    String i6 = new StringBuffer().append("游戏载入中... ").append(i4).append("%").toString();
                    g.drawString(i6, (screenWidth - g.getFont().stringWidth(i6)) >> 1, 260, 20);
                }
                break;
            case 104:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // dialogMenu2 and heroAnim are used without a null check, so both must exist
                // before state 104 is painted.
                this.dialogMenu2.paint(g);
                switch (dialogMenu2.selected) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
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
                        // The index cycles through four entries, each held for two frames, so
                        // menuHeights needs at least four values.
                        drawTile(g, hudImageB, 123, screenHeight - 196, menuHeights[(frameCounter >> 1) & 3], 122, 156, 0);
                    }
                    drawBackdrop(g, screenHeight);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                this.dialogMenu.paint(g);
                if (this.dialogShown) {
                    // Once the visible window passes the last entry, the logo is drawn under the
                    // list inside its row clip and scrolls in with scrollOffset.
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
                    drawTile(g, hudImageB, 123, screenHeight - 196, menuHeights[(frameCounter >> 1) & 3], 122, 156, 0);
                    g.drawImage(iconImage, 24, screenHeight - 135, 20);
                }

                switch (state) {
                    case 34:
                        if (this.buyMenu != null) {
                            this.buyMenu.paint(g);
                            // This is the x offset of the second label, measured with the first
                            // label's width; both labels have the same number of characters.
                            int i1 = buyMenu.width -
                                    font.stringWidth(onOffOptions[0]) - buyMenu.textX;
                            // A value of 1 outlines the second on/off label in green; any other
                            // value outlines the first.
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
                        if (imageR != null) {
                            // The curtain grows 2 px per frame from 22 px, so it reaches 100 px at
                            // frameCounter 39 and the else branch takes over.
                            int i1 = 22 + (frameCounter << 1);
                            int i2 = (imageR.getWidth() - imageS.getWidth()) >> 1;
                            int i3 = (25 - (imageS.getHeight() >> 2)) >> 1;
                            int i4 = 0;
                            if (i1 < 100) {
                                g.setClip(2, 0, 88, i1);
                                for (i4 = 0; i4 < 4; i4++) {
                                    g.clipRect(2, 25 * i4, imageR.getWidth(), 25);
                                    g.drawImage(imageR, 2, 25 * i4, 20);
                                    g.clipRect(2 + i2, 25 * i4 + i3, imageS.getWidth(), imageS.getHeight() >> 2);
                                    // imageS holds four stacked slices of height / 4. Row i4
                                    // shifts the image up by i4 slices so only slice i4 shows
                                    // inside the clip.
                                    g.drawImage(imageS, 2 + i2, 25 * i4 + i3 - (imageS.getHeight() >> 2) * i4, 20);
                                    g.setClip(2, 0, 88, i1);
                                }

                                // The trailing strip shrinks linearly from 22 px at i1 = 22 to 0
                                // at i1 = 100; i1 = 61 gives 11. Alternate frames shift the imageR
                                // copy by 22 px.
                                int i5 = ((100 - i1) * 22) / 78;
                                g.clipRect(2, i1 - i5, 88, i5);
                                g.drawImage(imageR, 2, i1 - i5 - 25 - 22 * (frameCounter & 1), 20);
                            } else {
                                g.setClip(2, 0, 88, 100);
                                for (i4 = 0; i4 < 4; i4++) {
                                    g.clipRect(2, 25 * i4, imageR.getWidth(), 25);
                                    g.drawImage(imageR, 2, 25 * i4, 20);
                                    g.setClip(2, 0, 88, 100);
                                    g.clipRect(2 + i2, 25 * i4 + i3, imageS.getWidth(), imageS.getHeight() >> 2);
                                    g.drawImage(imageS, 2 + i2, 25 * i4 + i3 - (imageS.getHeight() >> 2) * i4, 20);
                                    g.setClip(2, 0, 88, 100);
                                }
                                // The list is created during paint, before the state switches to
                                // 103; state 103 draws nothing until gameMenuList exists.
                                this.gameMenuList = new ListMenu(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
                                state = 103;
                            }
                        }
                        break;
                    case 103:
                        if (this.gameMenuList != null) {
                            int i1 = 0;
                            g.setClip(2, 0, 88, 100);
                            int i2 = (imageR.getWidth() - imageS.getWidth()) >> 1;
                            int i3 = (25 - (imageS.getHeight() >> 2)) >> 1;
                            for (i1 = 0; i1 < 4; i1++) {
                                g.clipRect(2, 25 * i1, imageR.getWidth(), 25);
                                g.drawImage(imageR, 2, 25 * i1, 20);
                                g.setClip(2, 0, 88, 100);
                                g.clipRect(2 + i2, 25 * i1 + i3, imageS.getWidth(), imageS.getHeight() >> 2);
                                g.drawImage(imageS, 2 + i2, 25 * i1 + i3 - (imageS.getHeight() >> 2) * i1, 20);
                                g.setClip(2, 0, 88, 100);
                            }

                            // This centres the cursor in the 25 px row chosen by cursorRow. Frame
                            // 0 is drawn at the left edge and frame 1 is drawn 5 + 7 px inside
                            // imageR's right edge.
                            i2 = (25 - cursorImage.getHeight()) >> 1;
                            drawTile(g, cursorImage, 7, 25 * cursorRow + i2, 0, 7, 18, 0);
                            drawTile(g, cursorImage, 2 + imageR.getWidth() - 5 - 7, 25 * cursorRow + i2, 1, 7, 18, 0);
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
                // While seqPos is above 3, even frames flash white behind the sprite.
                if (player.seqPos > 3 && (frameCounter & 1) == 0) {
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                int i1 = 0;
                if (this.player.seqPos > 3) {
                    // The shake offset cycles -3, 0, 3 with frameCounter % 3.
                    i1 = (this.frameCounter % 3 - 1) * 3;
                }
                this.player.draw(g, scrollX, scrollY + i1);

                int[] lescrollX = {-60, 60, -45, 45, -45, 45};
                int[] lescrollY = {0, 0, -32, -32, 32, 32};

                if (this.player.seqPos == 2) {
                    // The six copies move out linearly and reach the table offsets at frameCounter
                    // 3; frameCounter 1 gives x offsets of -20 and 20.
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

    private void moveHero(int direction) {
        // With moveStep 0 nothing happens, not even a facing change.
        if (player.moveStep == 0) {
            return;
        }

        // Facing changes only in states flagged idle in Sprite.idleStates.
        if (Sprite.idleStates[player.state]) {
            player.setDirection(direction);
        }

        // The cell is taken at the centre of the hero's hitbox.
        int intersectionIndex = tileIndex(player.posX +
                player.drawOffsetX + player.boxWidth / 2, player.posY +
                player.drawOffsetY + player.boxHeight / 2);
        int dialogIndex = findIndex(intersectionIndex);
        // The script runs only when the hero's centre enters a different cell that has an entry
        // and mode is 5. Mode then becomes 3, so no further script starts until mode is 5 again.
        if ((dialogIndex != -1) && lastCellIndex != intersectionIndex) {
            if (mode == 5) {
                appendScript(archive, new StringBuffer().append("/").append(this.dialogTexts[dialogIndex]).toString());
                mode = 3;
            }
        }

        // This is updated even when no script ran. A cell entered while mode is not 5 does not
        // fire until the hero leaves it and comes back.
        lastCellIndex = intersectionIndex;

        // Only directions 0..4 move the hero, and the direction is also stored in slowTimer.
        if (direction <= 4) {
            player.slowTimer = direction;
            if (tryMove(player)) {
                scrollStep(direction);
                return;
            }
            // A blocked move sets state 1 and clears fireLatched; a successful move scrolls and
            // returns first.
            player.trySetState((byte) 1);

            fireLatched = false;
        }
    }
}
