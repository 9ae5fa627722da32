/**
 * The tests' billing stand-in: it replaces the stub of stubs/ in the tests, and answers unpaid
 * unless a test sets paid.
 */
public final class PurchaseHelper {
    static boolean paid;
    static int asked;

    public static boolean confirm(int messages, String successText) {
        asked++;
        return paid;
    }
}
