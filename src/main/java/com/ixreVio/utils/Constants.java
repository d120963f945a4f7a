package com.ixreVio.utils;

/**
 * Numeric thresholds shared across the app.
 */
public class Constants {
    /**
     * Minimum credits (coins) required for a favourite call.
     */
    public static final int MINIMUM_COIN_FOR_FAVORIT_CALL = 10;
}
