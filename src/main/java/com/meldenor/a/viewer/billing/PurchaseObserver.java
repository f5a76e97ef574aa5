package com.meldenor.a.viewer.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A {@link PurchaseObserver} receives billing callbacks so that the UI can
 * be updated.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    /**
     * Must match startIntentSender(IntentSender, Intent, int, int, int) exactly, or the lookup
     * finds nothing and purchases use the PendingIntent fallback.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
            IntentSender.class, Intent.class, int.class, int.class, int.class
    };
    private final Activity mActivity;
    private final Handler mHandler;

    private Method mStartIntentSender;
    /**
     * Reused across calls. Each purchase overwrites all five slots before invoking.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    /**
     * Callback invoked with the result of the billing-supported check.
     *
     * @param supported true if in-app billing is supported.
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * Callback invoked with the response to a
     * {@link BillingService.RequestPurchase} request.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /**
     * Callback invoked with the response to a
     * {@link BillingService.RestoreTransactions} request.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * Callback invoked when a purchase state changes.
     *
     * @param purchase the recently updated information about the purchase.
     */
    public abstract void onPurchaseStateChange(Security.MeldenorVerifiedPurchase purchase);

    /**
     * Looks up Activity.startIntentSender() by reflection; leaves it null
     * if the method is not available.
     */
    private void initCompatibilityLayer() {
        try {
            // getMethod searches the runtime class, so inherited public methods are found too.
            // Either exception leaves the field null, which selects the fallback path.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * Starts an in-app billing purchase request.
     *
     * @param pendingIntent the PendingIntent that represents a new purchase.
     * @param purchaseIntent the Intent used to start the purchase intent.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent purchaseIntent) {
        if (mStartIntentSender != null) {
            try {
                // This implements the method call:
                // mActivity.startIntentSender(pendingIntent.getIntentSender(),
                //     purchaseIntent, 0, 0, 0);
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = purchaseIntent;
                // The three zeros are flagsMask, flagsValues and extraFlags, so no intent flags
                // are changed.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // Fall back to sending the pending intent directly.
            try {
                // Without startIntentSender, the buy page is started through the PendingIntent
                // itself. A cancelled intent is only logged.
                pendingIntent.send(mActivity, 0 /* code */, purchaseIntent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    /**
     * Posts the purchase state change on the handler instead of calling
     * onPurchaseStateChange() directly.
     *
     * @param purchase the verified information about the purchase.
     */
    void postPurchaseStateChange(final Security.MeldenorVerifiedPurchase purchase) {
        // Runs the callback on the handler's thread. A handler created on the main looper
        // therefore lets subclasses update the UI.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchase);
            }
        });
    }
}
