// Stand-in for the Play Billing Library (a billing service, not served in a version with this API).
// The connection succeeds; the catalogue comes from catalogue.tsv beside this file; there are no
// purchases and a billing flow ends cancelled, unless a test's own call to addPurchaseForTest has
// put a purchase in the store. Results arrive on the main thread, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is enabled in this stub; the call only returns the builder, unlike the library,
         * where it turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final String STORE = "billing_stand_in_store";
    private final SharedPreferences store;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the store then holds a paid, unacknowledged subscription to this sku. */
    public static void addPurchaseForTest(Context context, String sku) {
        context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(sku, UUID.randomUUID() + "|false").commit();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    private List<Purchase> purchases() {
        List<Purchase> list = new ArrayList<>();
        for (String sku : store.getAll().keySet()) {
            String[] value = store.getString(sku, "").split("\\|");
            list.add(new Purchase(sku, value[0], Boolean.parseBoolean(value[1])));
        }
        return list;
    }

    /**
     * skuType is ignored in this stub, unlike the library, which returns only purchases of the
     * given type; every stored sku comes back.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(purchases());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length == 7 && params.getSkusList().contains(f[0]))
                    found.add(new SkuDetails(f[0], f[1], f[2], f[3], Long.parseLong(f[4]), f[5], f[6]));
            }
        } catch (IOException | RuntimeException e) {
            code = BillingResponseCode.ERROR;
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> responseListener.onSkuDetailsResponse(result, found));
    }

    /** Completes at once: with the store's purchase of that sku, else cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : purchases())
            if (purchase.getSku().equals(params.getSkuDetails().getSku())) bought.add(purchase);
        BillingResult result = new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        main.post(() -> listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Acknowledging here only rewrites the stored flag to true, whereas the library sends the
     * acknowledgement to Google Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ERROR;
        for (Purchase purchase : purchases()) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                store.edit().putString(purchase.getSku(), purchase.getPurchaseToken() + "|true").commit();
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
