/*
 * Tests ListMenu paging with no game running, except the paint test, which first waits for the
 * main menu. Five items in three rows are used. Keys 2 and 56 move down, and 1 and 50 move up.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ListMenuTest {
    static final String[] FIVE = {"a", "b", "c", "d", "e"};

    static void keys(ListMenu menu, int key, int times) {
        for (int i = 0; i < times; i++) {
            menu.handleKey(key);
        }
    }

    @Test
    public void downScrollsFromTheMiddleRowAndWrapsToTheTop() {
        // Trace: two downs give selection 2 with top 1, since the cursor scrolls from the middle
        // row. Two more give 4 with top 2, the last page. One more wraps to 0 with top 0.
        ListMenu menu = new ListMenu(FIVE, null, 0, 0, 3, 100, 20);
        keys(menu, 2, 2);
        assertEquals(2, menu.getSelected());
        assertEquals(1, menu.topIndex);
        keys(menu, 56, 2);
        assertEquals(4, menu.getSelected());
        assertEquals(2, menu.topIndex);
        menu.handleKey(2);
        assertEquals(0, menu.getSelected());
        assertEquals(0, menu.topIndex);
    }

    @Test
    public void upFromTheTopGoesToTheLastPage() {
        ListMenu menu = new ListMenu(FIVE, null, 0, 0, 3, 100, 20);
        // Up from item 0 jumps to item 4 with top 2; three ups then reach item 1, scrolling the
        // top back to 0.
        menu.handleKey(50);
        assertEquals(4, menu.getSelected());
        assertEquals(2, menu.topIndex);
        keys(menu, 1, 3);
        assertEquals(1, menu.getSelected());
        assertEquals(0, menu.topIndex);
    }

    @Test
    public void textPagesByWholePagesAndIgnoresKeysWhenDisabled() {
        // In style 2, ten items in four rows page whole pages: tops 0, 4, 8, stopping at 8. The
        // selection stays 0, and once enabled is false, keys leave the page where it was.
        ListMenu text = new ListMenu("abcdefghij".split(""), null, 0, 0, 4, 100, 20);
        text.style = 2;
        keys(text, 2, 3);
        assertEquals(8, text.topIndex);
        assertEquals(0, text.getSelected());
        text.handleKey(1);
        assertEquals(4, text.topIndex);
        text.enabled = false;
        text.handleKey(2);
        assertEquals(4, text.topIndex);
    }

    @Test
    public void scrollingTextMovesARowPerRowHeightUntilTheLastPage() {
        // Row height 10: five updates move the top one row, and 25 updates stop at 2, the last
        // page of five items in three rows.
        ListMenu text = new ListMenu(FIVE, null, 0, 0, 3, 100, 10);
        text.scrolling = true;
        for (int i = 0; i < 5; i++) {
            text.updateScroll();
        }
        assertEquals(1, text.topIndex);
        for (int i = 0; i < 20; i++) {
            text.updateScroll();
        }
        assertEquals(2, text.topIndex);
    }

    @Test
    public void aMenuWithoutItemsSelectsNothing() {
        // With a null item array getSelected gives -1.
        assertEquals(-1, new ListMenu(null, null, 0, 0, 3, 100, 20).getSelected());
    }

    @Test
    public void anArrowShowsBelowAListWithMoreItemsThanRows() throws Exception {
        Game.mainMenu();
        Image image = Image.createImage(120, 90);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 90);
        new ListMenu(FIVE, null, 0, 0, 3, 100, 20).paint(g);
        // the middle of the 16x8 white arrow, centred under the three 20 px rows
        int[] pixel = new int[1];
        // Three 20 px rows end at y 60, so (50, 64) is inside the arrow centred on the 100 px
        // width.
        image.getRGB(pixel, 0, 1, 50, 64, 1, 1);
        assertEquals(0xffffffff, pixel[0]);
    }
}
