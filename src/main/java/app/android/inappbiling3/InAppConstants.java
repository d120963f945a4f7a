package app.android.inappbiling3;

/**
 * The in-app product that InAppActivity buys; set by the screen that starts the purchase.
 */
public class InAppConstants {

    public static String INAPP_SKU_ID;
}
