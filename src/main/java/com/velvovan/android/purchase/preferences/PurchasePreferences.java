package com.velvovan.android.purchase.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores whether the gold features were bought.
 */
public class PurchasePreferences {

    private static final String PURCHASE = "purchase";

    private static final String GOLD_APP = "gold_app";

    private final SharedPreferences sharedPreferences;

    private PurchasePreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static PurchasePreferences newInstance(final Context context) {
        return new PurchasePreferences(context.getSharedPreferences(PURCHASE, Context.MODE_PRIVATE));
    }

    /**
     * False until a purchase is made.
     */
    public boolean getGoldApp() {
        return sharedPreferences.getBoolean(GOLD_APP, false);
    }

    public void setGoldApp(boolean goldApp) {
        sharedPreferences.edit().putBoolean(GOLD_APP, goldApp).apply();
    }
}
