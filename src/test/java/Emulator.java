import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: runs the program (AppHost) in MicroEmulator with no window, as
 * org.microemu.app.Headless does, on a 240x320 canvas with record stores in memory. The MIDlet
 * class loader also holds the test classes, so a test sees the same GameScreen as the running
 * MIDlet. This class itself is shared by both class loaders.
 */
public final class Emulator {
    static Common common;
    public static String lastUrl;

    private Emulator() {
    }

    /** Starts the MIDlet (again, after the first time) and returns its class loader. */
    public static synchronized ClassLoader start() throws Exception {
        if (common == null) {
            common = new Common(context());
            List params = new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("jdk.")
                        || name.startsWith("Emulator")
                        || super.classLoadByParent(name);
            }
        };
        loader.configure(new MIDletClassLoaderConfig(), false);
        // The test classes come first, so the tests' PurchaseHelper stands in for the stub.
        loader.addURL(Emulator.class.getProtectionDomain().getCodeSource().getLocation());
        loader.addClassURL("AppHost");
        Class[] shared = {Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class};
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        MIDletResourceLoader.classLoader = loader;
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(common, loader.loadClass("AppHost"), MIDletBridge.getMIDletAccess());
        return loader;
    }

    /** Key codes as MicroEmulator sends them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A key press and release, as the keypad sends them, then time for the game to take it. */
    public static void press(int key) throws InterruptedException {
        hold(key, 100);
    }

    /** A key held down for ms milliseconds. */
    public static void hold(int key, long ms) throws InterruptedException {
        down(key);
        Thread.sleep(ms);
        up(key);
        Thread.sleep(250);
    }

    public static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Quick presses, each held a game frame (80 ms), gap milliseconds apart. */
    public static void taps(int key, int count, long gap) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            down(key);
            Thread.sleep(90);
            up(key);
            Thread.sleep(gap);
        }
    }

    /** The phone pauses the MIDlet, as for a call. */
    public static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    public static boolean waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }


    private static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                lastUrl = url;
                return false;
            }
        };
    }
}
