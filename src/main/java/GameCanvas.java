/*
 * Full-screen canvas whose paint draws nothing; its static fields hold the screen and panel sizes,
 * a medium system font and a Random that other classes share.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    public static int screenWidth = 240, panelHeight = 288, screenHeight = 320;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Random random = new Random();
}
