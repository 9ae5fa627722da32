/*
 * MIDlet entry point: the constructor creates the one GameScreen and fetches the Display, and
 * publishes both, plus the host itself, through static fields. startApp shows the canvas and exit
 * shuts the MIDlet down.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppHost extends MIDlet {
    public static AppHost     instance;
    public static GameScreen  canvas;
    public static Display     display;

    public AppHost() {
        instance = this;
        canvas   = new GameScreen();
        display  = Display.getDisplay(this);
    }

    protected void startApp()  { display.setCurrent(canvas); }
    protected void pauseApp()  { canvas.hideNotify();        }
    protected void destroyApp(boolean unconditional) {}

    public final void openLink(String url) {
        try {
            // In MIDP, a true result means the MIDlet must exit before the platform can handle the
            // request.
            boolean ok = platformRequest(url);
            System.out.println(ok);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
