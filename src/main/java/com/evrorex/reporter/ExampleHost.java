/*
 * Hosts a CustomAlertDialog and logs each ISyncPurchase callback it gets under TAG, with the
 * callback's argument, so the calls can be read back from the log in order. On a fresh start it
 * shows one dialog built from the app name, an empty second text and true.
 */
package com.evrorex.reporter;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

/**
 * The example host: it shows the success popup of a subscription and logs each callback it gets.
 */
public class ExampleHost extends FragmentActivity implements CustomAlertDialog.ISyncPurchase {

    /**
     * Package-visible so that tests in this package can read the log lines written under this tag.
     */
    static final String TAG = "ExampleHost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate, the fragment manager brings back the dialog already shown, so adding
        // another one here would stack a second copy.
        if (savedInstanceState == null) {
            new CustomAlertDialog(getString(R.string.app_name), "", true, this).show(getSupportFragmentManager(), "purchase_result");
        }
    }

    @Override
    public void onSubSyncCompleted(boolean isAlreadyDone) {
        Log.i(TAG, "onSubSyncCompleted(" + isAlreadyDone + ")");
    }

    @Override
    public void onIssueSyncCompleted(boolean isAlreadyDone) {
        Log.i(TAG, "onIssueSyncCompleted(" + isAlreadyDone + ")");
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        // getOrderId makes the log line name the order the callback was about.
        Log.i(TAG, "onInternetConnected(" + purchase.getOrderId() + ")");
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        Log.i(TAG, "onInternetNotConnected(" + purchase.getOrderId() + ")");
    }

    @Override
    public void retryPayment() {
        Log.i(TAG, "retryPayment()");
    }

    @Override
    public void showOfferPopup(int selPosition) {
        Log.i(TAG, "showOfferPopup(" + selPosition + ")");
    }
}
