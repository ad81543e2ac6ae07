/*
 * Checks PurchaseActivity against an in-memory billing service for listing, buying, cancelling,
 * restoring and consuming. The store and activity are static and built by the first @Before only,
 * so ownership set up in one test carries into later ones. Every test still gets a cleared event
 * list and fresh callbacks that append to it, and most tests assert on the exact sequence of
 * events.
 */
package com.cyretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.cyretra.PurchaseActivity.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PurchaseActivity bound to the billing stand-in as the example binds it; all tests share one initialized store. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    // the store lists four of the five products that the activity asks for: android.test.canceled is left out
    private static final String[][] CATALOGUE = {
        {"android.test.purchased", "$0.99"}, {"android.test.refunded", "$0.49"},
        {"android.test.item_unavailable", "$1.49"}, {"full_version", "$2.99"}};
    private static InAppBillingService store;
    private static PurchaseActivity purchases;
    /**
     * Synchronized because callbacks may append from another thread; the consume test waits on a
     * latch for its event.
     */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Per instance, and JUnit makes a new instance for each test, so each test's consume callback
     * counts down its own latch.
     */
    private final CountDownLatch consumed = new CountDownLatch(1);

    @Before
    public void start() throws InterruptedException {
        events.clear();
        PurchaseActivity.setPurchaseFunction((pending_intent, request_code) -> events.add("buy intent " + (pending_intent != null) + " " + request_code));
        PurchaseActivity.setOnPurchaseCompletedCallback((success, purchase) -> events.add("completed " + success + " " + purchase));
        PurchaseActivity.setOnPurchaseRepeatedCallback(purchase -> events.add("repeated " + purchase));
        PurchaseActivity.setOnPurchaseRestoredCallback((success, purchase) -> events.add("restored " + success + " " + purchase));
        PurchaseActivity.setOnConsumeCompletedCallback((success, purchase) -> { events.add("consumed " + success + " " + purchase); consumed.countDown(); });
        // Later tests reuse the activity and store; the hooks above are set again each time
        // because they capture this instance's latch.
        if (purchases != null) return;

        store = new InAppBillingService(RuntimeEnvironment.getApplication());
        for (String[] product : CATALOGUE) store.addProduct(product[0], product[1]);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        CountDownLatch initialized = new CountDownLatch(1);
        PurchaseActivity.setOnPurchaseInitializedCallback(activity -> { purchases = activity; initialized.countDown(); });
        Robolectric.buildActivity(PurchaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(initialized.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void startListsEachIdWithItsOwnPrice() {
        assertTrue(purchases.getInitializationStatus());
        assertEquals(0, purchases.getInitializationCode());
        // Four, not five, because getSkuDetails drops ids missing from the catalogue. Index order
        // follows the id list the activity sends, since getSkuDetails walks that list and not the
        // catalogue's insertion order.
        assertEquals(CATALOGUE.length, purchases.getProductsCount());
        for (int i = 0; i < CATALOGUE.length; i++) {
            assertEquals(CATALOGUE[i][0], purchases.getProductIdByIndex(i));
            assertEquals(CATALOGUE[i][1], purchases.getProductPriceByIndex(i));
        }
    }

    @Test
    public void buyHandsTheBuyIntentOnThenCompletesThenRepeats() {
        purchases.makePurchase(Purchase.UNLOCK_FULL_VERSION);
        // confirmPurchase marks full_version owned and returns data carrying the payload the
        // activity sent with getBuyIntent.
        purchases.executeResultHandler(853, Activity.RESULT_OK, store.confirmPurchase("full_version"));
        // full_version is now owned, so getBuyIntent answers with a nonzero code and no buy
        // intent; the test expects the repeated callback instead.
        purchases.makePurchase(Purchase.UNLOCK_FULL_VERSION);
        assertEquals(List.of("buy intent true 853", "completed true UNLOCK_FULL_VERSION", "repeated UNLOCK_FULL_VERSION"), events);
    }

    @Test
    public void purchaseCancelledOrWithAPayloadNeverSentCompletesWithFalse() {
        purchases.makePurchase(Purchase.TEST_PURCHASE_UNAVAILABLE);
        purchases.executeResultHandler(853, Activity.RESULT_CANCELED, new Intent());
        // The product is right but the developer payload is one the store never received from the
        // activity; the test expects it rejected like the cancel.
        purchases.executeResultHandler(853, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"android.test.item_unavailable\",\"developerPayload\":\"never sent\"}"));
        assertEquals(List.of("buy intent true 853", "completed false UNLOCK_FULL_VERSION", "completed false UNLOCK_FULL_VERSION"), events);
    }

    @Test
    public void restoreReportsTheOwnedProductThenTheEnd() {
        purchases.makePurchase(Purchase.TEST_PURCHASE_REFUNDED);
        // The returned intent is dropped, so the activity learns of this purchase only through
        // getPurchases during restore.
        store.confirmPurchase("android.test.refunded");
        events.clear();
        purchases.restorePurchases();
        assertTrue(events.contains("restored true TEST_PURCHASE_REFUNDED"));
        // A last callback with a null purchase marks the end of the restore.
        assertEquals("restored true null", events.get(events.size() - 1));
    }

    @Test
    public void consumeReportsTheProductAndRestoreNoLongerDoes() throws InterruptedException {
        purchases.makePurchase(Purchase.TEST_PURCHASE_SUCCESS);
        store.confirmPurchase("android.test.purchased");
        // The store finds the product by stripping the inapp:<package>: prefix from the token, so
        // the package the activity passes must equal the application package name that
        // confirmPurchase used.
        purchases.consumeTestPurchase();
        assertTrue(consumed.await(10, TimeUnit.SECONDS));
        purchases.restorePurchases();
        assertTrue(events.contains("consumed true TEST_PURCHASE_SUCCESS"));
        // Consuming removed the product from owned, so getPurchases no longer lists it.
        assertFalse(events.contains("restored true TEST_PURCHASE_SUCCESS"));
    }
}
