// Test helper for the billing stand-in (standin.billing.Store): lets a test make the store answer paid.
package standin.billing;

public final class StorePaid {
    private StorePaid() {
    }

    public static void set(boolean paid) {
        Store.paid = paid;
    }
}
