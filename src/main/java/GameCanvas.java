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
    /**
     * Zeros select the system face, plain style and medium size.
     */
    public static final Font font = Font.getFont(0, 0, 0);
    public static Random random = new Random();
}
