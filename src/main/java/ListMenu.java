/*
 * Scrollable menu of rows drawn in one of three styles chosen by the style field: 0 draws
 * single-line items with an animated pen highlight, 1 draws icon tiles with the selected item's
 * wrapped text beside them, and 2 draws plain text lines paged a screenful at a time. The
 * constructors set style 0 or 1; style 2 is reached only by setting the public field. handleKey
 * moves the selection and topIndex, the first shown row, and paint reads both. paint also advances
 * frame, which drives the pen reveal and the bobbing scroll arrows, and key presses reset it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {

    /**
     * Null items return before any layout is set. textX centres the first item in the row and is
     * then used for every item: width 200 with a first item 80 pixels wide gives textX 60.
     */
    public ListMenu(String[] items, Image icon, int x, int y, int rows, int width, int rowHeight) {
        if(items == null) {
            return;
        }
        this.style = 0;
        this.items = items;
        this.count = this.items.length;
        setLayout(icon, x, y, rows, width, rowHeight);
        this.textX = (width - GameCanvas.font.stringWidth(this.items[0])) >> 1;
        this.textY = (rowHeight - GameCanvas.font.getHeight()) >> 1;
        show();
    }

    public ListMenu(String[] items, Image imIcon, Image icon, int x, int y, int rows, int width, int rowHeight, int iconWidth, int iconCols) {
        if(items == null) {
            return;
        }
        this.style = 1;
        this.iconOffset = iconWidth;
        // setLayout runs before the wrapping loop because the wrap width below reads this.width,
        // which setLayout sets.
        setLayout(icon, x, y, rows, width, rowHeight);
        this.rowImage = imIcon;
        this.wrappedLines = new String[items.length][];
        this.count = this.wrappedLines.length;
        // Each item is split into lines no wider than width minus the icon column minus 20 pixels;
        // only the selected item's lines are drawn later.
        for(int i = 0; i < this.wrappedLines.length; i++) {
            this.wrappedLines[i] = GameScreen.wrapText(items[i], this.width - this.iconOffset - 20);
        }
        // With the posX + iconOffset that paint adds, the text starts 2*iconOffset + 10 pixels
        // right of posX.
        this.textX = this.iconOffset + 10;
        this.textY = (this.rowHeight - GameCanvas.font.getHeight()) >> 1;
        show();
    }

    /**
     * Resets frame, topIndex and selected, so a new menu starts on the first item. With a panel
     * image, the panel reaches a third of the image size beyond the rows on each side: a 30 by 30
     * image and 200-wide rows give imageX -10 and imageW 220.
     */
    private void setLayout(Image icon, int x, int y, int rows, int width, int rowHeight) {
        frame = 0;
        this.image = icon;
        posX = x;
        posY = y;
        this.rows = rows;
        this.width = width;
        this.rowHeight = rowHeight;
        if(this.image != null) {
            this.imageX = -this.image.getWidth() / 3;
            this.imageY = -this.image.getHeight() / 3;
            this.imageW = this.width + ((this.image.getWidth() / 3) << 1);
            this.imageH = this.rowHeight * this.rows + ((this.image.getHeight() / 3) << 1);
        }
        this.topIndex = 0;
        selected = 0;
    }

    /**
     * Overrides the offsets computed by the constructors; paint adds them to posX and posY.
     */
    public final void setTextOffset(int offsetX, int offsetY) {
        this.textX = offsetX;
        this.textY = offsetY;
    }

    /**
     * Sets posY so the block of rows is centred on the screen height: 320 high with 5 rows of 24
     * gives posY 100.
     */
    public final void centerHorizontally() {
        posY = (GameCanvas.screenHeight - getRowsHeight()) / 2;
    }

    /**
     * Sets posX so the menu width is centred on the screen: 240 wide with width 200 gives posX 20.
     */
    public final void centerVertically() {
        posX = (GameCanvas.screenWidth - width) / 2;
    }

    public final int getRowsHeight() {
        return this.rowHeight * this.rows;
    }

    public final void show() {
        setVisible(true);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Draws nothing when hidden; otherwise draws the optional panel, the rows for the current
     * style, then the scroll arrows and close image, and advances frame once per call.
     */
    public final void paint(Graphics g2d) {
        if(!visible) {
            return;
        }
        if(image != null) {
            GameScreen.drawPanel(g2d, image, posX + imageX, posY + imageY, imageW, imageH, true);
        }
        if(scrolling) {
            g2d.setClip(posX, posY, width + 20, getRowsHeight());
        }
        if(style == 1) {
            g2d.setColor(16776960);
            g2d.drawRect(posX - 1, posY - 1, width + 1, getRowsHeight() + 1);
            for(int i = topIndex; i < topIndex + rows; i++) {
                if(i < count) {
                    // icoImage holds two tiles side by side; tile 1 marks the selected row and
                    // tile 0 every other row.
                    if(this.selected == i) {
                        GameScreen.drawTile(g2d, GameScreen.icoImage, posX, posY + (i - topIndex) * rowHeight, 1, GameScreen.icoImage.getWidth() >> 1, GameScreen.icoImage.getHeight(), 0);
                    } else {
                        GameScreen.drawTile(g2d, GameScreen.icoImage, posX, posY + (i - topIndex) * rowHeight, 0, GameScreen.icoImage.getWidth() >> 1, GameScreen.icoImage.getHeight(), 0);
                    }
                    // rowImage is a strip of square tiles whose side equals its height; row i
                    // shows tile i, centred in the icon column and in the row.
                    if(rowImage != null) {
                        int sideWidth = rowImage.getHeight();
                        int iconCols = sideWidth;
                        GameScreen.drawTile(g2d, rowImage, posX + (iconOffset - sideWidth >> 1), posY + (i - this.topIndex) * rowHeight + (rowHeight - iconCols >> 1), i, sideWidth, iconCols, 0);
                    }
                }
            }
            g2d.setColor(textColor);
            // Only the selected item's wrapped lines are drawn, one font height apart, so the text
            // changes as the selection moves.
            for(int i = 0; i < wrappedLines[selected].length; i++) {
                g2d.drawString(wrappedLines[selected][i], posX + iconOffset + textX, posY + textY + i * GameCanvas.font.getHeight(), 20);
            }
        } else {
            for(int i = topIndex; i < topIndex + rows; i++) {
                int py = posY + rowHeight * (i - topIndex) + textY;
                int drawIndex = i;
                if(items != null && drawIndex < count) {
                    if(style == 0) {
                        g2d.setColor(textColor);
                        g2d.setClip(posX + textX, py - scrollOffset, GameCanvas.font.stringWidth(items[drawIndex]), GameCanvas.font.getHeight());
                        g2d.drawString(items[drawIndex], posX + textX, py - scrollOffset, 20);
                        if(selected == drawIndex) {
                            int px = posX + textX + ((GameCanvas.font.stringWidth(items[drawIndex]) - GameScreen.penImage.getWidth()) / 2);
                            int penY = py - scrollOffset + ((GameCanvas.font.getHeight() - GameScreen.penImage.getHeight()) / 2);
                            // The pen is revealed left to right by one fifth of its width per
                            // painted frame, capped at its full width, so it is fully shown after
                            // five frames; a key press resets frame and restarts the reveal.
                            int x = (GameScreen.penImage.getWidth() / 5) * frame;
                            if(x > GameScreen.penImage.getWidth()) {
                                x = GameScreen.penImage.getWidth();
                            }
                            // setClip replaces the item clip with the revealed pen area, so the
                            // white redraw below shows only where the pen is already uncovered.
                            g2d.setClip(px, penY, x, GameScreen.penImage.getHeight());
                            g2d.drawImage(GameScreen.penImage, px, penY, 20);
                            g2d.setColor(16777215);
                            g2d.drawString(items[drawIndex], posX + textX, py - scrollOffset, 20);
                        }
                    } else if(style == 2) {
                        g2d.setColor(textColor);
                        int x = posX + textX;
                        // When centered is set, the line is centred on the whole screen width
                        // instead of being offset from posX.
                        if(centered) {
                            x = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(items[drawIndex])) >> 1;
                        }
                        g2d.drawString(items[drawIndex], x, py - scrollOffset, 20);
                    }
                }
            }
        }
        // The clip is reset so the arrows and the close image are not cut off by the row clips set
        // above.
        g2d.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // frame & 1 alternates between 0 and 1, so the arrows bob one pixel on each paint; a
        // disabled menu holds them still.
        int imageOffset = frame & 1;
        if(!enabled) {
            imageOffset = 0;
        }
        // The upper arrow shows that rows are hidden above topIndex; the lower one shows that
        // items remain past the last shown row.
        if(topIndex > 0) {
            GameScreen.drawImageAt(g2d, GameScreen.adImage, posX + ((width - GameScreen.adImage.getWidth()) >> 1), (posY - GameScreen.adImage.getHeight()) - imageOffset, 1);
        }
        if(topIndex + rows < count) {
            g2d.drawImage(GameScreen.adImage, posX + ((width - GameScreen.adImage.getWidth()) >> 1), posY + getRowsHeight() + imageOffset, 20);
        }
        if(showArrow) {
            g2d.drawImage(GameScreen.clsImage, (posX + width) - 5, posY + getRowsHeight() + 3, 20);
        }
        frame++;
    }

    /**
     * Returns -1 when the list is empty or the selection lies past the last item.
     */
    public final int getSelected() {
        if(count > 0 && selected < count) {
            return selected;
        } else {
            return -1;
        }
    }

    /**
     * Keys 1 and KEY_NUM2 move up, keys 2 and KEY_NUM8 move down; other keys are ignored, and so
     * is every key while the menu is disabled.
     */
    public final void handleKey(int key) {
        if(!enabled) {
            return;
        }
        // Style 2 has no selection and pages topIndex by whole screens: 12 items with 5 rows go 0,
        // 5, 10 downward and stop there because only 2 remain, then 5, 0 upward.
        if(style == 2) {
            switch(key) {
                case 1:
                case Canvas.KEY_NUM2: {
                    if(count > 1 && topIndex > 0) {
                        topIndex -= rows;
                    }
                    if(topIndex < 0) {
                        topIndex = 0;
                    }

                    break;
                }
                case 2:
                case Canvas.KEY_NUM8: {
                    if(count > 1) {
                        if(count - topIndex > rows) {
                            topIndex += rows;
                        }
                        if(topIndex >= count) {
                            topIndex = count - 1;
                        }
                    }
                    break;
                }
            }
        } else {
            switch(key) {
                case 1:
                case Canvas.KEY_NUM2: {
                    // Resetting frame restarts the pen reveal on the newly selected item.
                    frame = 0;
                    if(count > 1) {
                        // The window scrolls up one row only while the selection is in its upper
                        // half, which keeps the selection near the middle.
                        if(topIndex > 0 && selected - topIndex <= rows / 2) {
                            topIndex--;
                        }
                        if(selected > 0) {
                            selected--;
                        } else if(!wrapAround) {
                            selected = count - 1;
                            if(rows > count) {
                                topIndex = 0;
                            } else {
                                topIndex = count - rows;
                            }
                        }
                    }
                    break;
                }
                case 2:
                case Canvas.KEY_NUM8: {
                    frame = 0;
                    if(count > 1) {
                        // The window scrolls down one row while rows remain below it and the
                        // selection is at or past its middle.
                        if(count - topIndex > rows && selected - topIndex >= rows / 2) {
                            topIndex++;
                        }
                        if(selected < count - 1) {
                            selected++;
                        } else if(!wrapAround) {
                            selected = 0;
                            topIndex = 0;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called repeatedly while scrolling is on, it shifts the rows up 2 pixels per call and, after
     * a full rowHeight, clears the offset and advances topIndex, so a 24-pixel row takes 12 calls.
     * It stops once the last row is in view.
     */
    public final void updateScroll() {
        if(!scrolling || topIndex >= count - rows) {
            return;
        }
        scrollOffset += 2;
        if(scrollOffset >= rowHeight) {
            scrollOffset = 0;
            topIndex++;
        }
    }

    public String[] items;
    public String[][] wrappedLines;
    public int posX, posY, rows, width, rowHeight;
    /**
     * selected starts at -1, but setLayout sets it to 0; count is the number of items.
     */
    int selected = -1, topIndex, count;
    public boolean enabled = true, scrolling;
    /**
     * scrollOffset is the pixel shift applied by updateScroll and is reset once it reaches
     * rowHeight.
     */
    int scrollOffset;
    public byte style;
    boolean centered;
    int iconOffset;
    int textColor = 16567206;
    boolean visible = true;
    /**
     * wrapAround true stops the selection at either end; false wraps it to the other end.
     */
    boolean wrapAround;
    int textX, textY;
    Image image;
    int imageX, imageY, imageW, imageH;
    Image rowImage;
    /**
     * frame counts paints since the last layout or key press.
     */
    int frame;
    boolean showArrow = true;
}
