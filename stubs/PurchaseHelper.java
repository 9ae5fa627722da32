/**
 * Stand-in for the handset's premium-SMS billing service (not part of this program). No message is
 * sent and nothing is charged: every purchase is refused, so nothing behind a purchase is granted.
 */
public final class PurchaseHelper {

    private PurchaseHelper() {
    }

    /**
     * Asks for the purchase priced at the given number of messages; successText is what the real
     * service shows once it is paid. Always false here.
     */
    public static boolean confirm(int messages, String successText) {
        return false;
    }
}
