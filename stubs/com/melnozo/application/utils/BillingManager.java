/*
 * Billing stand-in for the in-app billing client, which no registry serves: setup succeeds, the
 * inventory holds no purchase, and every purchase flow ends unpaid. Only a test's own call to
 * setPurchasedForTest puts an item in the inventory.
 */
package com.melnozo.application.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every call answers its listener at once, on the calling thread. init and queryInventoryAsync
 * report success, launchPurchaseFlow always reports billing unavailable with a null purchase, and
 * handleActivityResult returns false. The inventory holds exactly the SKUs last given to
 * setPurchasedForTest, a static set shared by all instances.
 */
public class BillingManager {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnInitializeFinishedListener {
        void onInitializeFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingResult {
        private final int response;
        private final String message;

        public BillingResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public boolean isSuccess() {
            return response == RESULT_OK;
        }

        public boolean isFailure() {
            return !isSuccess();
        }

        @Override
        public String toString() {
            return "BillingResult: " + message + " (response " + response + ")";
        }
    }

    public static class Inventory {
        private final Map<String, Purchase> purchases = new HashMap<>();

        public Purchase getPurchase(String sku) {
            return purchases.get(sku);
        }
    }

    public static class Purchase {
        private final String sku;

        public Purchase(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }
    }

    private static final Set<String> purchasedForTest = new HashSet<>();

    /** For tests alone: the items the inventory holds from now on; none clears it. */
    public static void setPurchasedForTest(String... skus) {
        purchasedForTest.clear();
        purchasedForTest.addAll(java.util.Arrays.asList(skus));
    }

    public BillingManager(Context context) {
    }

    public void init(OnInitializeFinishedListener listener) {
        listener.onInitializeFinished(new BillingResult(RESULT_OK, "Setup successful"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : purchasedForTest) {
            inventory.purchases.put(sku, new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refreshed"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing is not available"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
