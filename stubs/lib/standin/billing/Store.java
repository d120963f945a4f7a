// Stand-in for the in-app billing store (Google Play billing) used by InAppActivity: a purchase fails
// (50004) unless a test has set the store paid; then it is bought and consumed (50007) with a new order id.
package standin.billing;

import java.util.UUID;

public final class Store {
    /** Set only by tests (same package); nothing in the app sets it. */
    static boolean paid;

    private Store() {
    }

    public static Purchase buy(String sku) {
        if (!paid) {
            return new Purchase(50004, null);
        }
        return new Purchase(50007, "order-" + UUID.randomUUID());
    }

    public static final class Purchase {
        public final int responseCode;
        public final String orderId;

        Purchase(int responseCode, String orderId) {
            this.responseCode = responseCode;
            this.orderId = orderId;
        }
    }
}
