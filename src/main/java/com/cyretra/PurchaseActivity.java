/*
 * Wraps the in-app billing service behind an activity that does not block the host's window.
 * onCreate binds the service once, and a worker thread queries details for the fixed product id
 * list, fires the init callback and finishes the activity. Afterwards makePurchase,
 * restorePurchases and consumePurchase call the service, and results return through static
 * callbacks that the host registers with the setters. A purchase is confirmed by matching a hashed
 * payload that makePurchase records against the one onActivityResult receives, so the host must
 * forward the buy intent's result to executeResultHandler. The service, callbacks and pending
 * payload lists are static, so every instance shares them.
 */
package com.cyretra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {
    /**
     * Each constant's ordinal indexes all_products_id_list, so the order here and the order of
     * that list must stay in step.
     */
    public enum Purchase    { TEST_PURCHASE_SUCCESS, TEST_PURCHASE_CANCELLED, TEST_PURCHASE_REFUNDED, TEST_PURCHASE_UNAVAILABLE, UNLOCK_FULL_VERSION }
    /**
     * Last created instance; worker threads and callbacks reach instance state and the context
     * through it.
     */
    private static PurchaseActivity me;
    /**
     * Set in onServiceConnected and cleared on disconnect, so it stays null until the bind
     * completes.
     */
    private static IInAppBillingService purchase_service;
    private ServiceConnection purchase_service_conn;
    private static Handler d_handler;
    private static Bundle query_skus;
    /**
     * Parallel with sent_purchase_ids_list: entry i is the payload sent with the product id at
     * entry i there, and onActivityResult removes both together once matched.
     */
    private static List<String> sent_payloads_list = new ArrayList<String>();
    private static List<String> sent_purchase_ids_list = new ArrayList<String>();
    /**
     * Request code handed out with each buy intent; onActivityResult only checks purchase data
     * when this code comes back.
     */
    private static int purchase_on_activity_result = 853;
    private static int restore_on_activity_result  = 854;
    /**
     * Random start from 100 to 10099, since Math.random()*10000 truncates to 0..9999; makePurchase
     * hashes its decimal text and then adds one, so successive payloads differ.
     */
    private static int payload_seed = (int)(Math.random()*10000) + 100;
    /**
     * Static, so a later instance skips rebinding once a query has succeeded; only RESPONSE_CODE 0
     * sets it true.
     */
    private static boolean is_store_initialized = false;
    private int store_initialization_code;

    private static InitializeFunction<PurchaseActivity> on_init_callback = null;
    private static PurchaseFunction<Boolean, Purchase> on_purchase_callback = null;
    private static PurchaseRepeatFunction<Purchase> on_purchase_repeat_callback = null;
    private static RestorePurchaseFunction<Boolean, Purchase> on_restore_callback = null;

    private Activity callback_activity =null;

    public interface PurchaseCallbackFunction<T, T1> {
        void Func(T pending_intent, T1 request_code);
    }
    private static PurchaseCallbackFunction<PendingIntent, Integer> purchase_function = null;

    private static PurchaseFunction<Boolean, Purchase> on_consume_callback = null;
    public interface PurchaseFunction<T, T1> {
        void Func(T success, T1 purchase);
    }

    public interface RestorePurchaseFunction<T, T1> {
        void Func(T success, T1 purchase);
    }

    public interface PurchaseRepeatFunction<T> {
        void Func(T purchase);
    }

    public interface InitializeFunction<T> {
        void Func(T activity);
    }

    /**
     * Product ids in enum order, e.g. UNLOCK_FULL_VERSION has ordinal 4 and maps to
     * "full_version".
     */
    static private ArrayList<String> all_products_id_list = new ArrayList(Arrays.asList("android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable", "full_version"));

    /**
     * Filled by the product details query with one id per returned detail, at the same index as
     * its price in purchase_prices_list.
     */
    private List<String> purchase_ids_list = new ArrayList<String>();
    private List<String> purchase_prices_list = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        store_initialization_code = 0;

        Window window = getWindow();
        // Not focusable plus not touch modal lets keys and touches outside this window reach the
        // windows behind it, so this activity does not capture input meant for the host.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Binds only when no earlier query has succeeded.
        if (!is_store_initialized) initializePurchaseService();
    }

    public void initializePurchaseService() {
        // Clearing the pending payloads means a purchase started before a rebind can no longer be
        // matched in onActivityResult.
        sent_payloads_list.clear();
        sent_purchase_ids_list.clear();

        purchase_service_conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                purchase_service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {

                purchase_service = IInAppBillingService.Stub.asInterface(service);
                query_skus = new Bundle();
                query_skus.putStringArrayList("ITEM_ID_LIST", all_products_id_list);
                d_handler = new Handler();

                // getSkuDetails is a blocking remote call, so it runs on a new thread instead of
                // inside this callback, which arrives on the main thread.
                new Thread( new Runnable() {
                    public void run() {
                        try {
                            Bundle skuDetails = purchase_service.getSkuDetails(3, getPackageName(), "inapp", query_skus);
                            // Stored even when nonzero so the host can read the service's failure
                            // code through getInitializationCode.
                            me.store_initialization_code = skuDetails.getInt("RESPONSE_CODE");
                            if (me.store_initialization_code == 0) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                is_store_initialized = true;
                                for (String thisResponse:responseList) {
                                    try {
                                        JSONObject object = new JSONObject(thisResponse);
                                        final String sku = object.getString("productId");
                                        final String price = object.getString("price");
                                         // These add to the lists of the instance that created
                                         // this connection; a detail that fails to parse adds
                                         // neither id nor price, so both lists stay aligned.
                                         purchase_ids_list.add(sku);
                                        purchase_prices_list.add(price);
                                    } catch(Exception e) {me.showAlert("Purchase JSON parce error", ""+e.getMessage());}
                                }
                            }
                            else {
                                is_store_initialized = false;
                            }
                        }
                        catch(RemoteException e) {
                            e.printStackTrace();
                        }
                        // Runs on the worker thread whether the query succeeded, failed or threw;
                        // finishing then leads to onDestroy, which unbinds this connection.
                        if (on_init_callback != null) on_init_callback.Func(me);
                        me.finish();
                    }
                }).start();
            }
        };

        Intent service_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the bind intent explicit, naming the store package that hosts the
        // billing service.
        service_intent.setPackage("com.android.vending");
        bindService(service_intent, purchase_service_conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // purchase_service is non-null only after onServiceConnected, so this unbinds only a
        // connection that actually connected.
        if (purchase_service != null) {
            unbindService(purchase_service_conn);
        }
    }

    /**
     * Sends a buy request for the product at the enum's ordinal, tagging it with a fresh payload.
     * It reports failure through the purchase callback, reports an already owned product through
     * the repeat callback, and otherwise hands the pending intent to purchase_function.
     */
    public void makePurchase(Purchase purchase) {
        try {
            String algorithm = "SHA-256";
            String payload_string = "";
            try {
                // The seed's decimal text, e.g. "150", is hashed with SHA-256 to 32 bytes, which
                // become 64 hex characters.
                String seed_string = ""+payload_seed;
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                byte[] byte_array = seed_string.getBytes();
                byte[] digest_bytes_array = digest.digest(byte_array);
                payload_string = convertByteArrayToHexString(digest_bytes_array);
                payload_seed++;
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Payload and id are recorded before the request at the same index, so
            // onActivityResult can pair them later.
            sent_payloads_list.add(payload_string);
            sent_purchase_ids_list.add(all_products_id_list.get(purchase.ordinal()));

            String p_id = all_products_id_list.get(purchase.ordinal());

            Bundle buyIntentBundle = purchase_service.getBuyIntent(3, getPackageName(), p_id, "inapp", payload_string);
            // A default of 1 makes a bundle without RESPONSE_CODE count as a failure.
            if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE", 1) == 0) {
                PendingIntent pending_intent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pending_intent == null) {
                    if (on_purchase_callback != null) on_purchase_callback.Func(false, purchase);
                }
                else {
                    try {
                        // The host's function must start this intent for a result with this
                        // request code and pass the outcome to executeResultHandler; if it throws,
                        // the purchase is reported as failed.
                        if (purchase_function != null) purchase_function.Func(pending_intent, purchase_on_activity_result);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        if (on_purchase_callback != null) on_purchase_callback.Func(false, purchase);

                    }
                }
            }
            else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
                // ITEM_ALREADY_OWNED
                if (on_purchase_repeat_callback != null) on_purchase_repeat_callback.Func(purchase);
            }
        }
        catch(RemoteException e) {
            e.printStackTrace();
            if (on_purchase_callback != null) on_purchase_callback.Func(false, purchase);
        }
    }

    /**
     * Asks the service for owned products and calls the restore callback once per owned product
     * found in all_products_id_list, then once more with null. If the response code is nonzero, it
     * sends a single failure call instead.
     */
    public void restorePurchases() {
        Bundle restore_intent_bundle = null;
        try {
            restore_intent_bundle = purchase_service.getPurchases(3, getPackageName(), "inapp", null);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        int responseCode = restore_intent_bundle.getInt("RESPONSE_CODE");

        if (responseCode == 0) {
            // The two lists are read together: entry i of the id list belongs to entry i of the
            // data list.
            ArrayList<String> ownedSkus = restore_intent_bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = restore_intent_bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            String continuationToken = restore_intent_bundle.getString("INAPP_CONTINUATION_TOKEN");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String purchased_id = ownedSkus.get(i);

                // Linear search whose index j is also the enum ordinal; owned ids not in the list
                // produce no call.
                for (int j=0; j<all_products_id_list.size(); j++) {
                    if (all_products_id_list.get(j).equals(purchased_id)) {
                        if (on_restore_callback != null) on_restore_callback.Func(true, Purchase.values()[j]);
                        break;
                    }
                }
            }
            // This trailing call with a null purchase tells the host that all owned products have
            // been reported.
            if (on_restore_callback != null) on_restore_callback.Func(true, null);
        }
        else {
            if (on_restore_callback != null) on_restore_callback.Func(false, null);
        }
    }

    public void consumeTestPurchase() {
        consumePurchase(Purchase.TEST_PURCHASE_SUCCESS);
    }

    /**
     * On a worker thread, looks up owned purchases, finds every entry whose productId matches the
     * given product, and consumes it with that entry's token. Each consume result goes to the
     * consume callback from the worker thread.
     */
    public void consumePurchase(final Purchase my_purchase) {
         Thread t = new Thread(new Runnable() {
           public void run() {
               Bundle purchased_items = null;
               ArrayList<String> purchase_data_list = null;

               try {
                   purchased_items = purchase_service.getPurchases(3, getPackageName(), "inapp", null);
               } catch (RemoteException e) {
                   Log.d("PURCHASE", "exception consumePurchases");
                   e.printStackTrace();
               }
               int responseCode = purchased_items.getInt("RESPONSE_CODE");
               if (responseCode != 0) {
                   Log.d("PURCHASE", "Error while receiving purchases list");
               } else { // Successfully returned response code
                   purchase_data_list = purchased_items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
               }

               String purchased_id = all_products_id_list.get(my_purchase.ordinal());
               // Built only for logging; the consume call uses the token read from the purchase
               // data.
               String myToken = "inapp:" + getPackageName() + ":" + purchased_id;
               Log.d("PURCHASE", "my token is " + myToken);
               Log.d("PURCHASE", "purchase data length: " + purchase_data_list.size());
               for (String purchase_data_string : purchase_data_list) {
                   JSONObject purchaseData = null;
                   try {
                       purchaseData = new JSONObject(purchase_data_string);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
                   // Reads "token" and falls back to "purchaseToken" when that key is absent.
                   String token = purchaseData.optString("token", purchaseData.optString("purchaseToken"));
                   Log.d("PURCHASE", "received token is: " + token);

                   String sku = purchaseData.optString("productId");
                   Log.d("PURCHASE", "received SKU is: " + sku);
                   // Every matching entry is consumed, so duplicates of one product each cause
                   // their own callback.
                   if (purchased_id.equals(sku)) {
                       Log.d("PURCHASE", "received SKU is: " + sku);

                       //Calls to consumPurchase asynchronously
                       try {
                           int result = purchase_service.consumePurchase(3, getPackageName(), token);
                           if (result == 0) {
                               Log.d("Consumed", "Consumed");
                               if (on_consume_callback != null) on_consume_callback.Func(true, my_purchase);
                           } else {
                               Log.d("", "Not consumed: " + result);
                               if (on_consume_callback != null) on_consume_callback.Func(false, my_purchase);
                           }
                       } catch (RemoteException e) {
                           Log.d("Error", "" + e);
                       }
                   }
               }
           }
         });

        t.start();
    }

    /**
     * Public entry point so the host activity that launched the buy intent can forward its result
     * here.
     */
    public void executeResultHandler(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);

        Log.d("Purchase onActivityResult", "event request:" + request_code + " result:" + result_code);

        // Defaults used when nothing matches: failure reported with UNLOCK_FULL_VERSION.
        Boolean is_purchase_success = false;
        Purchase purchase = Purchase.UNLOCK_FULL_VERSION;

        if (request_code == purchase_on_activity_result) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchase_data = data.getStringExtra("INAPP_PURCHASE_DATA");
            String datasignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (result_code == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchase_data);
                    String sku = jo.getString("productId");
                    String payload_data = jo.getString("developerPayload");

                    // Scans only up to the shorter of the two lists, so indexes stay valid in
                    // both.
                    int samples_length = sent_purchase_ids_list.size();
                    if (sent_payloads_list.size() < samples_length) samples_length = sent_payloads_list.size();
                    for (int s = 0; s < samples_length; s++) {
                        // Both values must match at the same index, e.g. a payload recorded with
                        // "full_version" is accepted only if the returned productId is also
                        // "full_version".
                        if (sent_payloads_list.get(s).equals(payload_data) && sent_purchase_ids_list.get(s).equals(sku)) {
                            is_purchase_success = true;
                            // indexOf of the matched id is its enum ordinal, which maps it back to
                            // the Purchase constant.
                            purchase = Purchase.values()[all_products_id_list.indexOf(sku)];

                            // Removing the matched pair at the same index keeps the two lists
                            // aligned and stops one payload from confirming a second result.
                            sent_payloads_list.remove(s);
                            sent_purchase_ids_list.remove(s);
                            break;
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    if (on_purchase_callback != null) on_purchase_callback.Func(false, purchase);
                }
            }
            else {
                // Cancellation and every other non-OK result are reported as failure with the
                // default purchase.
                if (result_code == Activity.RESULT_CANCELED) {
                    is_purchase_success = false;
                }
                else {
                    is_purchase_success = false;
                }
            }

            if (on_purchase_callback != null) on_purchase_callback.Func(is_purchase_success, purchase);
        }
        else {
            // A result with the restore request code is only logged.
            if (request_code == restore_on_activity_result) {
                Log.d("on activity result", "restore result");
            }
        }
    }


    /**
     * Each byte is masked to 0..255 and offset by 0x100 to force three hex digits, and the first
     * digit is dropped, e.g. byte -1 gives 0x1ff, "1ff", "ff", and byte 5 gives "105", "05".
     */
    private static String convertByteArrayToHexString(byte[] bytes_array) {
        StringBuffer string_buffer = new StringBuffer();
        for (int i = 0; i < bytes_array.length; i++) {
            string_buffer.append(Integer.toString((bytes_array[i] & 0xff) + 0x100, 16).substring(1));
        }

        return string_buffer.toString();
    }

    private void showAlert(String title, String text) {
        // The dialog is built on the last created instance.
        AlertDialog.Builder dialogue = new AlertDialog.Builder(me);
        dialogue.setTitle(title);
        dialogue.setMessage(text);
        dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        dialogue.show();
    }

    /**
     * Each setter replaces one static callback, so the latest registration applies to every
     * instance.
     */
    public static void setOnPurchaseInitializedCallback(InitializeFunction<PurchaseActivity> callback_func) {
        on_init_callback = callback_func;
    }

    public static void setOnPurchaseCompletedCallback(PurchaseFunction<Boolean, Purchase> callback_func) {
        on_purchase_callback = callback_func;
    }

    public static void setOnPurchaseRepeatedCallback(PurchaseRepeatFunction<Purchase> callback_func) {
        on_purchase_repeat_callback = callback_func;
    }

    public static void setOnPurchaseRestoredCallback(RestorePurchaseFunction<Boolean, Purchase> callback_func) {
        on_restore_callback = callback_func;
    }

    public static void setPurchaseFunction(PurchaseCallbackFunction<PendingIntent, Integer> callback_func) {
        purchase_function = callback_func;
    }

    public static void setOnConsumeCompletedCallback(PurchaseFunction<Boolean, Purchase> callback_func) {
        on_consume_callback = callback_func;
    }

    /**
     * Reads the static flag, so it reflects the latest successful query by any instance.
     */
    public Boolean getInitializationStatus() {
        return is_store_initialized;
    }

    /**
     * Holds 0 from onCreate until the query returns, so a value of 0 does not on its own mean the
     * query has finished.
     */
    public int getInitializationCode() {
        return store_initialization_code;
    }

    /**
     * Zero until a product details query succeeds; indexes from 0 below this count are valid for
     * both getters below.
     */
    public int getProductsCount() { return this.purchase_ids_list.size(); }

    public String getProductIdByIndex(int idx) {
        return purchase_ids_list.get(idx);
    }

    public String getProductPriceByIndex(int idx) {
        return purchase_prices_list.get(idx);
    }

    public void setCallbackActivity(Activity act) {
        callback_activity = act;
    }

}
