/*
 * Wraps the Play billing service for setup state, purchase results, inventory queries and
 * consuming. Public entry points first check disposed and setupDone; setupDone is set by
 * IabServiceConnection once billing support is confirmed. flagStartAsync and flagEndAsync let only
 * one background operation run at a time. queryInventory pages through getPurchases with
 * continuation tokens, then fetches the details of all wanted skus in one call. Failures are
 * carried as BillingResult codes inside ServiceException: codes 0 to 8 come from the service, and
 * codes -1001 to -1010 come from the helper.
 */
package de.norrelia.ufxloops.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (In-app Billing API 3): owned items and prices, the result of
 * a purchase, and consuming. InAppBillingActivity binds the service, starts the buy intent and
 * disposes of the helper itself. A purchase counts only when its signature verifies against the
 * app's public key.
 */
public final class BillingHelper2 {
    private static final String TAG = "IabHelper";

    /**
     * Public fields are set from outside the class: service, setupDone and subscriptionsSupported
     * by IabServiceConnection, and requestCode, purchaseListener and purchasingItemType before the
     * buy intent starts, for handleActivityResult to read.
     */
    public boolean debugLog;
    public boolean setupDone;
    public boolean disposed;
    public boolean subscriptionsSupported;
    /**
     * flagStartAsync writes this on the calling thread, and flagEndAsync may write it on a worker
     * thread.
     */
    boolean asyncInProgress;
    String asyncOperation = "";
    public Context context;
    public IInAppBillingService service;
    public IabServiceConnection serviceConnection;
    public int requestCode;
    public ReverseResponseCallback purchaseListener;
    public String purchasingItemType;
    private final String publicKey;

    public BillingHelper2(Context context, String base64PublicKey) {
        // Keeping the application context means the helper does not hold a reference to the
        // activity that created it.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        // setupDone turns true only after the service is bound and in-app billing is reported
        // supported.
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Only one async operation may run at a time. */
    public void flagStartAsync(String operation) {
        // A second operation is rejected rather than queued; the first must reach flagEndAsync
        // before another can start.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        // Calling this with nothing running leaves both flags cleared.
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Callers build their message but log only the step; debugLog turns it on. */
    public void logDebug() {
        if (debugLog) {
            Log.d(TAG, "In-app billing step" + (asyncInProgress ? " during " + asyncOperation : ""));
        }
    }

    public void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    /** A bundle without a response code means OK. */
    public int getResponseCodeFromBundle(Bundle bundle) {
        // Bundle.get returns null for a missing key, which is read as OK.
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // A Long code is narrowed to int; any other type is treated as a hard error.
            return (int) ((Long) code).longValue();
        }
        logError("Unexpected type for bundle response code: " + code.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Codes 0 to 8 are the service's own, -1001 to -1010 the helper's. Example: 7 gives
     * "7:Item Already Owned".
     */
    public static String getResponseDesc(int code) {
        String[] serviceMessages = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMessages = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        // Example: -1003 gives index 3, so "-1003:Purchase signature verification failed"; -1011
        // gives index 11, past the 11 entries, so "-1011:Unknown IAB Helper Error".
        if (code <= -1000) {
            int index = -1000 - code;
            if (index < helperMessages.length) {
                return helperMessages[index];
            }
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= serviceMessages.length) {
            return code + ":Unknown";
        }
        return serviceMessages[code];
    }

    /**
     * Handles the result of the buy intent started with requestCode. Returns false for any other
     * request. The purchase listener hears the outcome; a purchase whose signature does not verify
     * fails with -1003.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            // Returning false lets the caller pass the result on to other handlers.
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Once the checks pass, the purchase operation ends here whatever the outcome, so the
        // listener may start the next async operation.
        flagEndAsync();
        if (data == null) {
            logError("Null data in IAB activity result.");
            notifyPurchase(new BillingResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        // An intent without extras counts as response 0.
        int responseCode = data.getExtras() == null ? 0 : getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // RESULT_OK with code 0 goes on to parse and verify; RESULT_OK with another code reports
        // that code; RESULT_CANCELED gives -1005; any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            if (purchaseData == null || dataSignature == null) {
                logError("IAB returned null purchaseData or dataSignature");
                notifyPurchase(new BillingResult(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The item type comes from purchasingItemType, not from the returned data.
                purchase = new Purchase(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                notifyPurchase(new BillingResult(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            // Verification comes after parsing, so the failure can name the sku, and the listener
            // still receives the parsed purchase along with -1003.
            if (!SignatureVerifier.verify(publicKey, purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.sku);
                notifyPurchase(new BillingResult(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                return true;
            }
            notifyPurchase(new BillingResult(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            notifyPurchase(new BillingResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            notifyPurchase(new BillingResult(-1005, "User canceled."), null);
        } else {
            logError("Purchase failed. Result code: " + resultCode);
            notifyPurchase(new BillingResult(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    private void notifyPurchase(BillingResult result, Purchase purchase) {
        // Without a listener, the outcome is dropped.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
    }

    /**
     * The owned in-app items and, if asked, the details of those and of moreSkus. Only purchases
     * whose signature verifies are listed; any that fails makes the query fail with -1003.
     */
    public SampleRegistry queryInventory(boolean querySkuDetails, List moreSkus) throws ServiceException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try {
            SampleRegistry inventory = new SampleRegistry();
            // Only "inapp" purchases are queried, not subscriptions.
            int response = queryPurchases(inventory, "inapp");
            if (response != 0) {
                throw new ServiceException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                // Details are fetched only after the owned items loaded without error.
                response = querySkuDetails("inapp", inventory, moreSkus);
                if (response != 0) {
                    throw new ServiceException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // RemoteException maps to -1001 and JSONException to -1002, both wrapped in
            // ServiceException.
            throw new ServiceException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new ServiceException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    private int queryPurchases(SampleRegistry inventory, String itemType) throws JSONException, RemoteException {
        // This flag collects failures across all pages. Verified purchases are still added, but
        // queryInventory throws on -1003, so that inventory is never returned.
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // API version 3; a null token asks for the first page.
            Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != 0) {
                return response;
            }
            // Both lists are required; if either is missing, the whole query ends with -1002.
            if (!owned.containsKey("INAPP_PURCHASE_DATA_LIST") || !owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return -1002;
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are read in step: signature i belongs to purchase i.
            for (int i = 0; i < purchases.size(); i++) {
                if (SignatureVerifier.verify(publicKey, purchases.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(itemType, purchases.get(i));
                    inventory.entriesByName.put(purchase.sku, purchase);
                } else {
                    logError("Purchase signature verification FAILED.");
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? -1003 : 0;
    }

    private int querySkuDetails(String itemType, SampleRegistry inventory, List moreSkus) throws JSONException, RemoteException {
        // Owned skus of this type come first, then moreSkus entries not already present. For
        // example, owned [a] and moreSkus [a, b] give [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.collectByKey(itemType));
        if (moreSkus != null) {
            for (Object sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add((String) sku);
                }
            }
        }
        // With no skus to ask about, the service is not called.
        if (skus.isEmpty()) {
            return 0;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
        if (!details.containsKey("DETAILS_LIST")) {
            int response = getResponseCodeFromBundle(details);
            // A missing DETAILS_LIST is an error even when the bundle reports OK; it then becomes
            // -1002.
            return response != 0 ? response : -1002;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(itemType, json);
            // Details are keyed by productId, beside the owned purchases in entriesByName.
            inventory.samplesByName.put(skuDetails.productId, skuDetails);
        }
        return 0;
    }

    /**
     * Blocks on the service call; consumeAsync runs it on its own worker thread.
     */
    void consume(Purchase purchase) throws ServiceException {
        checkNotDisposed();
        checkSetupDone("consume");
        // Only "inapp" purchases can be consumed, giving -1010 otherwise; a purchase without a
        // token gives -1007.
        if (!"inapp".equals(purchase.itemType)) {
            throw new ServiceException(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.token)) {
            throw new ServiceException(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku + " " + purchase);
        }
        try {
            int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
            if (response != 0) {
                throw new ServiceException(response, "Error consuming sku " + purchase.sku);
            }
        } catch (RemoteException e) {
            throw new ServiceException(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /**
     * Consumes the purchase in the background; the listener hears the result on the calling
     * thread's Looper.
     */
    public void consumeAsync(Purchase purchase, final ResponseCallback listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        // A one-item list, because ResultRunnable takes lists of purchases and results.
        final List purchases = new ArrayList();
        purchases.add(purchase);
        // Created on the calling thread to capture its Looper; Handler() throws if that thread has
        // none.
        final Handler handler = new Handler();
        // The flag is set only after the checks pass, and this throws if another operation is
        // running.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List results = new ArrayList();
                for (Object item : purchases) {
                    Purchase toConsume = (Purchase) item;
                    try {
                        consume(toConsume);
                        results.add(new BillingResult(0, "Successful consume of sku " + toConsume.sku));
                    } catch (ServiceException e) {
                        // A failure is recorded as its BillingResult, and the loop goes on to the
                        // next purchase.
                        results.add(e.getError());
                    }
                }
                // The flag ends before the post, so the listener may start another operation.
                flagEndAsync();
                // After dispose, or with no listener, the results are dropped.
                if (!disposed && listener != null) {
                    handler.post(new ResultRunnable(BillingHelper2.this, listener, purchases, results));
                }
            }
        }).start();
    }
}
