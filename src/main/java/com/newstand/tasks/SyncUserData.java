package com.newstand.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.newstand.db.DbHelper;
import com.newstand.utils.Utility;

import java.io.IOException;
import java.util.List;

/**
 * Fetches the stored user's subscriptions or single issues of one magazine from the app's server
 * and stores them through DbHelper. The matching success callback then runs on the main thread; a
 * failed sync is logged and calls none.
 */
public class SyncUserData {

    private final Handler mainHandler;
    private final ISyncUserPurchase listener;
    private final ProgressDialog progressDialog;
    private final DbHelper dbHelper;
    private final String magId;

    /**
     * progressDialog may be null, for a caller that shows its own progress; it is dismissed when
     * the sync ends. The method called afterwards, not isSubscriptionCase, picks what is synced.
     */
    public SyncUserData(Context context, ISyncUserPurchase listener, ProgressDialog progressDialog, DbHelper dbHelper, String magId, boolean isSubscriptionCase) {
        // Callbacks and the dismissal are posted to the main looper, since they touch views.
        this.mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
        this.progressDialog = progressDialog;
        this.dbHelper = dbHelper;
        this.magId = magId;
    }

    public void starSyncingSubscriptions() {
        sync("subscription");
    }

    public void starSyncingSingleIssue() {
        sync("issue");
    }

    /**
     * Each call starts its own thread, so two calls in a row run at the same time.
     */
    private void sync(final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean synced = false;
                try {
                    // A guest's empty user ID is sent as an empty user value.
                    String userId = dbHelper.getUserDetails().getUserID();
                    // A GET, because the query sits in the path and the form is null. Each reply
                    // line is stored as one item ID, and an empty reply stores none.
                    List<String> itemIds = Utility.callServer("purchases?" + Utility.form("user", userId, "mag", magId, "type", type), null);
                    // Runs on this background thread, so the DbHelper must already be open.
                    dbHelper.savePurchases(userId, magId, type, itemIds);
                    synced = true;
                } catch (IOException e) {
                    Log.e("SyncUserData", "Sync of " + type + " failed", e);
                }
                final boolean success = synced;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed on failure as well as on success.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Any type other than "subscription" reports as a single issue.
                        if (success && type.equals("subscription")) {
                            listener.onSubscriptionSyncSuccess();
                        } else if (success) {
                            listener.onSingleIssueSyncSuccess();
                        }
                    }
                });
            }
        }).start();
    }

    public interface ISyncUserPurchase {
        void onSubscriptionSyncSuccess();

        void onSingleIssueSyncSuccess();
    }
}
