/*
 * Billing stand-in for the in-app billing client, which no registry serves: setup succeeds, the
 * inventory holds no purchase, and every purchase flow ends unpaid.
 */
package com.melnozo.application.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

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

    public BillingManager(Context context) {
    }

    public void init(OnInitializeFinishedListener listener) {
        listener.onInitializeFinished(new BillingResult(RESULT_OK, "Setup successful"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refreshed"), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing is not available"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
