package com.newstand.tasks;

import android.util.Log;

import com.newstand.model.UserDetails;
import com.newstand.utils.Utility;

import java.io.IOException;

/**
 * Sends the reason that a purchase was cancelled to the app's server. Constructing the task sends
 * it, on a thread of its own; a failure is only logged.
 */
public class PurchaseFailureSendReasonTask {

    public PurchaseFailureSendReasonTask(String feedback, String purchaseType, String sku, String deviceId, UserDetails userDetails) {
        // Nothing keeps a reference to the thread, so the send cannot be cancelled and the caller
        // never learns the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent as a POST form. userDetails must not be null, and its null fields go
                    // out as empty values.
                    Utility.callServer("purchase_failure", Utility.form("feedback", feedback, "purchase_type", purchaseType,
                            "sku", sku, "device_id", deviceId, "user_id", userDetails.getUserID(), "email", userDetails.getUsrEmail()));
                } catch (IOException e) {
                    Log.e("PurchaseFailureReason", "Sending the reason failed", e);
                }
            }
        }).start();
    }
}
