/*
 * Runs one pass through PurchaseActivity under Robolectric, printing each callback instead of
 * asserting. An in-memory billing service with five products is registered behind the store's bind
 * intent, and the static hooks are set. The activity is then built and awaited through its
 * initialized hook, after which it lists its products, starts a full-version purchase, takes back
 * a cancelled result and restores.
 */
package com.cyretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller's part: starts the store with the billing stand-in, backs out of a purchase and restores. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityExample {
    @Test
    public void run() throws InterruptedException {
        InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
        store.addProduct("android.test.purchased", "$0.99");
        store.addProduct("android.test.canceled", "$0.99");
        store.addProduct("android.test.refunded", "$0.99");
        store.addProduct("android.test.item_unavailable", "$0.99");
        store.addProduct("full_version", "$2.99");
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric hands store back from bindService only for an intent matching this one, so
        // the action and package have to be the ones PurchaseActivity binds with.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);

        // A one-slot array, because a lambda can only capture effectively final locals; the
        // initialized hook writes the activity into it.
        final PurchaseActivity[] started = new PurchaseActivity[1];
        final CountDownLatch initialized = new CountDownLatch(1);
        PurchaseActivity.setOnPurchaseInitializedCallback(activity -> { started[0] = activity; initialized.countDown(); });
        PurchaseActivity.setPurchaseFunction((pending_intent, request_code) -> System.out.println("purchase function: request code " + request_code));
        PurchaseActivity.setOnPurchaseCompletedCallback((success, purchase) -> System.out.println("completed: " + success + " " + purchase));
        PurchaseActivity.setOnPurchaseRepeatedCallback(purchase -> System.out.println("repeated: " + purchase));
        PurchaseActivity.setOnPurchaseRestoredCallback((success, purchase) -> System.out.println("restored: " + success + " " + purchase));
        PurchaseActivity.setOnConsumeCompletedCallback((success, purchase) -> System.out.println("consumed: " + success + " " + purchase));

        Robolectric.buildActivity(PurchaseActivity.class).setup();
        // Runs work queued on the main looper, where Robolectric delivers the service connection,
        // so initialization can finish before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        initialized.await(10, TimeUnit.SECONDS);
        PurchaseActivity purchases = started[0];

        System.out.println("initialized: " + purchases.getInitializationStatus() + " code " + purchases.getInitializationCode());
        for (int i = 0; i < purchases.getProductsCount(); i++) {
            System.out.println(purchases.getProductIdByIndex(i) + " " + purchases.getProductPriceByIndex(i));
        }
        purchases.makePurchase(PurchaseActivity.Purchase.UNLOCK_FULL_VERSION);
        // 853 is the request code the activity gives its purchase function, as the test class
        // shows; RESULT_CANCELED with an empty intent plays the buyer backing out.
        purchases.executeResultHandler(853, Activity.RESULT_CANCELED, new Intent());
        // Nothing was confirmed on store, so getPurchases lists no owned products here.
        purchases.restorePurchases();
    }
}
