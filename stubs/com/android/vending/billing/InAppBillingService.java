/*
 * Stand-in for the store's billing service, in memory: a catalogue its user fills, and the
 * products owned. It answers unpaid: nothing is owned until a test calls confirmPurchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Map<String, String> payloads = new HashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>(); // product id -> purchase data

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String price) {
        prices.put(productId, price);
    }

    /** The buyer pays on the store's screen: returns the result Intent that the store hands back. */
    public Intent confirmPurchase(String productId) {
        String data = new JSONObject(Map.of("productId", productId, "developerPayload", payloads.get(productId),
                "purchaseToken", token(context.getPackageName(), productId))).toString();
        owned.put(productId, data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Each entry holds only productId and price; the real service's entries also carry
            // fields such as type, title and description.
            if (prices.containsKey(id)) details.add(new JSONObject(Map.of("productId", id, "price", prices.get(id))).toString());
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) return answer(7);
        if (!prices.containsKey(sku)) return answer(4);
        payloads.put(sku, developerPayload);
        Bundle answer = answer(0);
        Intent buy_screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy_screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(0);
        // Every owned product is listed whatever type or continuation token is passed, and no
        // signature list is added, unlike the real service.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String prefix = token(packageName, "");
        if (purchaseToken.startsWith(prefix) && owned.remove(purchaseToken.substring(prefix.length())) != null) return 0;
        return 8;
    }

    private static String token(String packageName, String productId) {
        return "inapp:" + packageName + ":" + productId;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
