/*
 * Stand-in for the app store's billing service, which can't be had here: every purchase is
 * answered unpaid.
 */
package com.velvovan.android.purchase.store;

import android.app.Activity;

public final class AppStore {

    /**
     * Asks the store to buy the product; answers whether it was paid, which here is never.
     */
    public static boolean purchase(Activity activity, String productId) {
        return false;
    }
}
