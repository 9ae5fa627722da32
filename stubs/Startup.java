/**
 * Stand-in for the handset SDK's start-up hook (not part of this program), called once before the
 * game thread starts. It does nothing here.
 */
public final class Startup {

    private Startup() {
    }

    public static void init() {
    }
}
