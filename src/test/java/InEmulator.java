import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the emulator: the program is started first, and the class is loaded
 * by the MIDlet's class loader.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {
    public InEmulator(Class<?> testClass) throws Exception {
        super(Emulator.start().loadClass(testClass.getName()));
    }
}
