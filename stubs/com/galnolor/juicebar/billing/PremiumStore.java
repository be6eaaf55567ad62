package com.galnolor.juicebar.billing;

/**
 * Stand-in for the app store's billing, which is not rebuilt here. It answers whether the premium
 * upgrade is bought: no, unless a test itself calls setPurchasedForTest.
 */
public final class PremiumStore {
    private static boolean purchased;

    private PremiumStore() {
    }

    public static boolean isPremiumPurchased() {
        return purchased;
    }

    /**
     * For tests only; nothing in the app calls it.
     */
    public static void setPurchasedForTest(boolean bought) {
        purchased = bought;
    }
}
