/*
 * Process-wide wrapper around BillingProcessor that reads subscription IDs from the raw sids
 * resource, starts billing, caches results and passes them to registered listeners. The first
 * initialization outcome, success or error, is stored and replayed to listeners added later. On
 * success it queries subscriptions, stores one boolean per ID in default SharedPreferences under a
 * salted MD5 key, and then signals initialization end with whether any ID is subscribed. SKU
 * details and the last purchased ID are cached and replayed to new listeners, and restored in-app
 * purchases that match an ID are stored under the same hashed keys.
 */
package com.dordabex.simpleovpncon.sbp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.sbp.sidsp.SIDParser;
import com.dordabex.simpleovpncon.utils.CryptUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class BPManager {
    private static final String TAG = "BPManager";

    public interface InitializationListener {
        void onBillingInitialized(boolean isInitialized, int errorCode, Throwable error);
    }

    public interface InitializationEndListener {
        void onBillingInitializedEnd(boolean isPurchased);
    }

    public interface PurchaseListener {
        void onProductPurchased(String productId);
    }

    public interface PurchaseListener2 {
        void onProductPurchased(Purchase purchase);
    }

    public interface SKUDetailsListener {
        void onInitSKUPrices(BillingProcessor.MBSKUDetails mbskuDetails);
    }

    private BillingProcessor mBP;

    /**
     * Set by whichever of onBillingInitialized or onBillingError comes first; an error is only
     * recorded while this is still false.
     */
    private final AtomicBoolean isInitComplete = new AtomicBoolean();
    /**
     * Becomes true after the subscription query has finished, so later end listeners get the
     * result at once.
     */
    private final AtomicBoolean isInitEndComplete = new AtomicBoolean();
    /**
     * Becomes true when any listed ID is subscribed and is never set back to false in this class.
     */
    private boolean isPurchased = false;
    /**
     * An empty value means there is no purchase to replay to new purchase listeners.
     */
    private String lastPurchasedID = "";
    /**
     * These three fields hold the stored initialization outcome that is replayed by
     * addInitializationListener.
     */
    private boolean lastIsInitialized = false;
    private int lastErrorCode = 0;
    private Throwable lastError = null;

    /**
     * Each lock guards one listener vector together with the state that is replayed to it.
     */
    private final Object ilLock = new Object();
    private final Object ielLock = new Object();
    private final Object plLock = new Object();
    private final Object pl2Lock = new Object();
    private final Object sdlLock = new Object();

    private final Vector<InitializationListener> initializationListeners = new Vector<>();
    private final Vector<InitializationEndListener> initializationEndListeners = new Vector<>();
    private final Vector<PurchaseListener> purchaseListeners = new Vector<>();
    private final Vector<PurchaseListener2> purchaseListeners2 = new Vector<>();
    private final Vector<SKUDetailsListener> skuDetailsListeners = new Vector<>();
    private final Object skuLock = new Object();
    /**
     * Every SKU detail received, in arrival order, guarded by skuLock; a detail that arrives twice
     * is stored twice.
     */
    private final ArrayList<BillingProcessor.MBSKUDetails> mbskuDetailsArrayList = new ArrayList<>();

    private static volatile BPManager INSTANCE;

    /**
     * Double-checked locking on the volatile INSTANCE field, so only the first caller's context is
     * used to build the manager.
     */
    public static BPManager getInstance(Context context) {
        BPManager bpManager = INSTANCE;
        if (bpManager == null) {
            synchronized (BPManager.class) {
                bpManager = INSTANCE;
                if (bpManager == null) {
                    INSTANCE = bpManager = new BPManager(context);
                }
            }
        }
        return bpManager;
    }

    /**
     * Clears both flags and starts billing at once; a direct call creates a second
     * BillingProcessor apart from the singleton.
     */
    public BPManager(Context context) {
        isInitComplete.set(false);
        isInitEndComplete.set(false);
        initBP(context);
    }

    /**
     * The ID is stored under the same lock that addPurchaseListener uses, so a new listener either
     * gets the replay or is notified here, not both.
     */
    protected void doPurchaseDone(String productId) {
        synchronized (plLock) {
            lastPurchasedID = productId;
            for (PurchaseListener listener : purchaseListeners) {
                listener.onProductPurchased(productId);
            }
        }
    }

    /**
     * The IDs are parsed before the processor is created because the handler callbacks below
     * capture currentSIDs.
     */
    protected void initBP(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SIDParser sidParser = new SIDParser();
        String sidJson = sidParser.getConfigJSON(context, R.raw.sids);
        List<SIDParser.SIDItem> currentSIDs = sidParser.parse(sidJson).getSids();

        mBP = new BillingProcessor(context, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId) {
                doPurchaseDone(productId);
            }

            @Override
            public void onProductPurchased(Purchase purchase) {
                for (PurchaseListener2 listener : purchaseListeners2) {
                    listener.onProductPurchased(purchase);
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Log.d(TAG, "onBillingError");
                // Only an error before any initialization outcome is reported; for example, an
                // error after a successful start leaves the stored success untouched.
                if (!isInitComplete.get()) {
                    synchronized (ilLock) {
                        isInitComplete.set(true);
                        lastIsInitialized = false;
                        lastErrorCode = errorCode;
                        lastError = error;
                        for (InitializationListener listener : initializationListeners) {
                            listener.onBillingInitialized(lastIsInitialized, lastErrorCode, lastError);
                        }
                    }
                }
            }

            @Override
            public void onBillingInitialized() {
                Log.d(TAG, "onBillingInitialized");
                final SharedPreferences.Editor editor = sp.edit();

                // The initialization listeners below are notified in this method, whenever this
                // subscription result arrives.
                mBP.getSubscribes(new BillingProcessor.BillingSubsListener() {
                    @Override
                    public void onResult(List<Purchase> subsList_purchases) {
                        Log.d(TAG, "BillingSubsListener.onResult");

                        for (SIDParser.SIDItem sidItem : currentSIDs) {
                            String sid = sidItem.getSid();
                            mBP.getPurchaseListingDetails(sid);
                            // For each ID the preference key is the salted MD5 of that ID rather
                            // than the ID itself.
                            String s_md5cost = CryptUtils.salt_md5(sid, CryptUtils.DEFAULT_SALT);

                            boolean subscribed = mBP.isSubscribed(subsList_purchases, sid);
                            editor.putBoolean(s_md5cost, subscribed);
                            // All IDs share one editor, so each apply also commits the entries
                            // written for earlier IDs.
                            editor.apply();
                            if (subscribed) {
                                isPurchased = true;
                            }
                        }

                        // Runs after the loop so isPurchased already reflects every ID checked in
                        // this pass.
                        synchronized (ielLock) {
                            isInitEndComplete.set(true);
                            for (InitializationEndListener listener : initializationEndListeners) {
                                listener.onBillingInitializedEnd(isPurchased);
                            }
                        }
                    }
                });

                synchronized (ilLock) {
                    isInitComplete.set(true);
                    lastIsInitialized = true;
                    lastErrorCode = 0;
                    lastError = null;
                    for (InitializationListener listener : initializationListeners) {
                        listener.onBillingInitialized(lastIsInitialized, lastErrorCode, lastError);
                    }
                }
            }

            @Override
            public void onInitSKUPrices(String s, String s1) {
            }

            @Override
            public void onInitSKUPrices(BillingProcessor.MBSKUDetails mbskuDetails) {
                Log.d(TAG, "onInitSKUPrices");

                String product = mbskuDetails.getSku();
                String product_title = mbskuDetails.getTitle();
                String product_price = mbskuDetails.getPrice();
                String product_period = mbskuDetails.getSubscriptionPeriod();
                String product_trial_period = mbskuDetails.getFreeTrialPeriod();

                SharedPreferences.Editor editor = sp.edit();
                // For a product "monthly" the keys are "monthly_title", "monthly_cost",
                // "monthly_period" and "monthly_trialperiod".
                editor.putString(product + "_title", product_title);
                editor.putString(product + "_cost", product_price);
                editor.putString(product + "_period", product_period);
                editor.putString(product + "_trialperiod", product_trial_period);
                editor.apply();

                // Cached before listeners are notified, so a listener added later still receives
                // this detail through the replay.
                synchronized (skuLock) {
                    mbskuDetailsArrayList.add(mbskuDetails);
                }

                synchronized (sdlLock) {
                    for (SKUDetailsListener listener : skuDetailsListeners) {
                        listener.onInitSKUPrices(mbskuDetails);
                    }
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.d(TAG, "onPurchaseHistoryRestored Start");
                final SharedPreferences.Editor editor = sp.edit();

                // Only matching owned products are written, and only as true; IDs that are not
                // owned keep their stored value.
                mBP.listOwnedProducts(new BillingProcessor.BillingOwnedProdListener() {
                    @Override
                    public void onResult(List<String> inAppList) {
                        Log.d(TAG, "BillingOwnedProdListener.onResult");

                        for (String purchase : inAppList) {
                            Log.d(TAG, "onPurchaseHistoryRestored Owned Managed Product: " + purchase);
                            for (SIDParser.SIDItem sidItem : currentSIDs) {
                                String sid = sidItem.getSid();
                                // TextUtils.equals also returns true when both values are null.
                                if (TextUtils.equals(purchase, sid)) {
                                    String s_md5cost = CryptUtils.salt_md5(sid, CryptUtils.DEFAULT_SALT);
                                    editor.putBoolean(s_md5cost, true);
                                    editor.apply();
                                }
                            }
                        }
                    }
                });
            }
        });
        // Called last, after the handler is attached, so no billing callback can arrive before it
        // is in place.
        mBP.initialize();
    }

    /**
     * Does nothing when mBP is null; purchase below follows the same rule.
     */
    public void subscribe(Activity activity, String product) {
        if (mBP != null) {
            mBP.subscribe(activity, product);
        }
    }

    public void purchase(Activity activity, String product) {
        if (mBP != null) {
            mBP.purchase(activity, product);
        }
    }

    /**
     * Null and duplicate listeners are ignored. If initialization is already done, the new
     * listener is called at once on the caller's thread while ilLock is held.
     */
    public void addInitializationListener(InitializationListener listener) {
        synchronized (ilLock) {
            if (listener != null && !initializationListeners.contains(listener)) {
                initializationListeners.add(listener);
                if (isInitComplete.get()) {
                    listener.onBillingInitialized(lastIsInitialized, lastErrorCode, lastError);
                }
            }
        }
    }

    public void removeInitializationListener(InitializationListener listener) {
        synchronized (ilLock) {
            initializationListeners.remove(listener);
        }
    }

    /**
     * Replays the stored isPurchased value if the subscription pass has already finished.
     */
    public void addInitializationEndListener(InitializationEndListener listener) {
        synchronized (ielLock) {
            if (listener != null && !initializationEndListeners.contains(listener)) {
                initializationEndListeners.add(listener);
                if (isInitEndComplete.get()) {
                    listener.onBillingInitializedEnd(isPurchased);
                }
            }
        }
    }

    public void removeInitializationEndListener(InitializationEndListener listener) {
        synchronized (ielLock) {
            initializationEndListeners.remove(listener);
        }
    }

    /**
     * Replays the last purchased ID to the new listener when one has been recorded.
     */
    public void addPurchaseListener(PurchaseListener listener) {
        synchronized (plLock) {
            if (listener != null && !purchaseListeners.contains(listener)) {
                purchaseListeners.add(listener);
                if (!TextUtils.isEmpty(lastPurchasedID)) {
                    listener.onProductPurchased(lastPurchasedID);
                }
            }
        }
    }

    /**
     * Unlike addPurchaseListener, this one replays nothing, so only purchases reported after
     * registration arrive.
     */
    public void addPurchaseListener2(PurchaseListener2 listener) {
        synchronized (pl2Lock) {
            if (listener != null && !purchaseListeners2.contains(listener)) {
                purchaseListeners2.add(listener);
            }
        }
    }

    public void removePurchaseListener(PurchaseListener listener) {
        synchronized (plLock) {
            purchaseListeners.remove(listener);
        }
    }

    public void removePurchaseListener2(PurchaseListener2 listener) {
        synchronized (plLock) {
            purchaseListeners2.remove(listener);
        }
    }

    /**
     * Replays every cached detail in arrival order. The locks are taken as sdlLock then skuLock,
     * while onInitSKUPrices releases skuLock before taking sdlLock, so the two never wait on each
     * other in reverse order.
     */
    public void addSKUDetailsListener(SKUDetailsListener listener) {
        synchronized (sdlLock) {
            if (listener != null && !skuDetailsListeners.contains(listener)) {
                skuDetailsListeners.add(listener);

                synchronized (skuLock) {
                    for (BillingProcessor.MBSKUDetails mbskuDetails : mbskuDetailsArrayList) {
                        listener.onInitSKUPrices(mbskuDetails);
                    }
                }
            }
        }
    }

    public void removeSKUDetailsListener(SKUDetailsListener listener) {
        synchronized (sdlLock) {
            skuDetailsListeners.remove(listener);
        }
    }
}
