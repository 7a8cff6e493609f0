/*
 * Robolectric tests of CustomAlertDialog hosted in ExampleHost, checked only through the views the
 * dialog shows and the callbacks ExampleHost logs. Each test gets a freshly set-up host. Tests
 * that need the app's server start an AppServer on port 8089, where Utility.SERVER_URL points,
 * seed it with purchase rows, and stop it afterwards. Network and sync work runs on background
 * threads that post their results to the main looper, so waitFor polls a condition while draining
 * that looper. The ISyncPurchase callbacks are read back from the log under ExampleHost.TAG.
 */
package com.evrorex.reporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.newstand.db.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    /**
     * Kept so that tests can pause, stop or recreate the host.
     */
    private ActivityController<ExampleHost> controller;
    private ExampleHost host;
    /**
     * Stays null in tests that never start a server, and stopServer then skips it.
     */
    private AppServer server;

    @Before
    public void startHost() {
        // setup() takes the host through create, start and resume, so the host's own
        // purchase_result dialog is already shown when a test begins.
        controller = Robolectric.buildActivity(ExampleHost.class).setup();
        host = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each line is one purchase row of user, magazine, type and item separated by tabs; with no
     * lines the server stores nothing but still answers requests.
     */
    private void startServer(String... dataLines) throws Exception {
        server = new AppServer(8089, Arrays.asList(dataLines));
    }

    private static void idle() {
        // Runs every task already queued on the main looper, which Robolectric leaves paused until
        // told to run it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, draining the main looper on each pass, because
        // background threads finish their work by posting to it.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // A condition that never comes true fails the test with "timed out" instead of hanging
            // it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private View show(CustomAlertDialog dialog) {
        dialog.show(host.getSupportFragmentManager(), "under_test");
        idle();
        // The content view of the dialog's window is the root that later lookups by id search
        // from.
        return dialog.getDialog().findViewById(android.R.id.content);
    }

    private List<String> callbacks() {
        List<String> messages = new ArrayList<>();
        // ExampleHost logs each callback as its name followed by its arguments, so this list holds
        // the calls in the order they were made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleHost.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void storeUser() {
        // open() creates the tables on first use; the inserted row becomes the user that
        // getUserDetails returns in place of the guest with empty fields.
        new DbHelper(host).open().getWritableDatabase().execSQL("INSERT INTO user_details VALUES (?, ?, ?)",
                new Object[]{"u1001", "reader@example.com", "google"});
    }

    private static Purchase purchase(int state) throws Exception {
        // A Purchase built from JSON that holds only an order ID and the purchaseState passed in;
        // every test uses the same order ID.
        return new Purchase("{\"orderId\":\"GPA.3344-5566\",\"purchaseState\":" + state + "}", "signature");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private void click(View view, int id) {
        // performClick runs the click listener at once, and idle then runs any work it posted,
        // such as a dismiss.
        view.findViewById(id).performClick();
        idle();
    }

    @Test
    public void closeOnTheIssueSuccessViewReportsTheIssue() {
        CustomAlertDialog dialog = new CustomAlertDialog("Reporter", "November 2026", true, host);
        View view = show(dialog);
        // The issue constructor's second argument is worked into the thank-you text.
        assertEquals("for purchasing the November 2026 issue", ((TextView) view.findViewById(R.id.txtMagName)).getText().toString());
        click(view, R.id.close);
        // Close reports true, so the host can skip a sync, while Start reading reports false only
        // after it has synced.
        assertEquals(Arrays.asList("onIssueSyncCompleted(true)"), callbacks());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void startReadingSyncsSubscriptionsOrIssuesThenCloses() throws Exception {
        // Two rows belong to user u1001 for magazine 20061, one of each type; the third row
        // belongs to another user, so only two rows may end up stored.
        startServer("u1001\t20061\tsubscription\tsub-annual", "u1001\t20061\tissue\tissue-11", "u2002\t20061\tissue\tissue-12");
        storeUser();
        // The two-argument constructor builds the subscription success view, and its Start reading
        // syncs subscriptions.
        CustomAlertDialog subscription = new CustomAlertDialog(true, host);
        click(show(subscription), R.id.btnStartReading);
        waitFor(() -> callbacks().contains("onSubSyncCompleted(false)"));
        CustomAlertDialog issue = new CustomAlertDialog("Reporter", "November 2026", true, host);
        click(show(issue), R.id.btnStartReading);
        waitFor(() -> callbacks().contains("onIssueSyncCompleted(false)"));
        // Runs the work posted after the callback before the test checks that both dialogs are
        // gone.
        idle();
        assertFalse(subscription.isAdded());
        assertFalse(issue.isAdded());
        // ORDER BY type puts issue before subscription, which the next assertions rely on.
        Cursor stored = new DbHelper(host).open().getReadableDatabase().rawQuery("SELECT type, item_id FROM purchases ORDER BY type", null);
        assertEquals(2, stored.getCount());
        stored.moveToFirst();
        assertEquals("issue issue-11", stored.getString(0) + " " + stored.getString(1));
        stored.moveToNext();
        assertEquals("subscription sub-annual", stored.getString(0) + " " + stored.getString(1));
    }

    @Test
    public void failedSyncReportsNothingAndKeepsTheDialog() throws Exception {
        // No server is started, so the sync request fails and SyncUserData logs the failure under
        // its own tag.
        CustomAlertDialog dialog = new CustomAlertDialog(true, host);
        click(show(dialog), R.id.btnStartReading);
        // A failed sync calls no listener, so the test waits for that log line instead.
        waitFor(() -> !ShadowLog.getLogsForTag("SyncUserData").isEmpty());
        idle();
        assertTrue(callbacks().isEmpty());
        assertTrue(dialog.isAdded());
    }

    private View cancelView(CustomAlertDialog dialog) {
        View view = show(dialog);
        RecyclerView reasons = view.findViewById(R.id.recyclerview_reasons);
        // The RecyclerView gets no size in the test, so it is measured and laid out by hand to
        // create the view holders that reason() looks up.
        reasons.measure(0, 0);
        reasons.layout(0, 0, 1000, 1000);
        return view;
    }

    private static CheckBox reason(View view, int position) {
        RecyclerView reasons = view.findViewById(R.id.recyclerview_reasons);
        // Each reason row's item view is the CheckBox itself; findViewHolderForAdapterPosition
        // returns null for a position that has not been laid out.
        return (CheckBox) reasons.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean offerFlag(boolean missing) {
        // missing is what comes back when the flag was never written, so passing the opposite of
        // the expected value proves that the dialog really wrote it.
        return host.getSharedPreferences("newstand_prefs", 0).getBoolean("show_offer_popup", missing);
    }

    @Test
    public void cancelSurveySendsTheChosenReasonThenCloses() throws Exception {
        startServer();
        storeUser();
        // The dialog sends this ANDROID_ID as device_id.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // A USER_CANCELED billing result opens the cancel survey; the sku and purchase type given
        // here are sent along with the reason.
        CustomAlertDialog dialog = new CustomAlertDialog(result(BillingClient.BillingResponseCode.USER_CANCELED), "sub_annual", "subs", false, host);
        View view = cancelView(dialog);
        click(view, R.id.btn_continue);
        // Continuing before a reason is picked shows the select_reason toast and sends nothing.
        assertEquals(host.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());

        reason(view, 0).performClick();
        reason(view, 2).performClick();
        // Checking position 2 unchecks position 0, so only one reason can be chosen at a time.
        assertFalse(reason(view, 0).isChecked());
        click(view, R.id.btn_continue);
        waitFor(() -> server.reasons.size() == 1);
        Map<String, String> sent = server.reasons.get(0);
        // The label of the chosen row is sent as feedback, and row 2 is "Too expensive".
        assertEquals("Too expensive", sent.get("feedback"));
        assertEquals("subs sub_annual u1001 reader@example.com", sent.get("purchase_type") + " " + sent.get("sku") + " " + sent.get("user_id") + " " + sent.get("email"));
        assertEquals("device-42", sent.get("device_id"));
        // A reason other than the first writes show_offer_popup as false, while the next test
        // shows the first reason writing true.
        assertFalse(offerFlag(true));

        // The feedback_submitted toast and the dismiss come one second after sending, so the
        // looper's clock is moved on by a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(host.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void firstCancelReasonAsksForTheOffer() throws Exception {
        startServer();
        View view = cancelView(new CustomAlertDialog(result(BillingClient.BillingResponseCode.USER_CANCELED), "sub_annual", "subs", false, host));
        reason(view, 0).performClick();
        click(view, R.id.btn_continue);
        // Choosing the first reason sets the flag that asks for the offer popup.
        assertTrue(offerFlag(false));
        waitFor(() -> server.reasons.size() == 1);
        // Close before the 1 s toast: the delayed close must not reach the detached dialog.
        click(view, R.id.txt_close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void otherReasonNeedsTypedTextAndSendsIt() throws Exception {
        startServer();
        View view = cancelView(new CustomAlertDialog(result(BillingClient.BillingResponseCode.USER_CANCELED), "sub_annual", "subs", false, host));
        // Position 4 is the free-text reason, and choosing it shows the EditText.
        reason(view, 4).performClick();
        EditText text = view.findViewById(R.id.edit_text_reason);
        assertEquals(View.VISIBLE, text.getVisibility());
        click(view, R.id.btn_continue);
        // With the free-text reason chosen, empty text shows the enter_feedback toast instead of
        // sending.
        assertEquals(host.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());

        text.setText("Too many ads");
        click(view, R.id.btn_continue);
        waitFor(() -> server.reasons.size() == 1);
        assertEquals("Too many ads", server.reasons.get(0).get("feedback"));
        // No user is stored in this test, so the guest's empty user ID goes out as user_id.
        assertEquals("Guest sends an empty user", "", server.reasons.get(0).get("user_id"));
    }

    @Test
    public void noInternetRetryStaysOpenUntilTheServerAnswers() throws Exception {
        // With no server running, the network check fails, so Retry keeps the dialog open and
        // clickable and reports no callback.
        CustomAlertDialog dialog = new CustomAlertDialog(purchase(1), false, true, host);
        View view = show(dialog);
        click(view, R.id.btnRetry);
        assertTrue(dialog.isAdded());
        assertTrue(view.findViewById(R.id.btnRetry).isClickable());
        assertTrue(callbacks().isEmpty());

        // Once the server answers, the same Retry reports onInternetConnected with the order ID
        // and closes the dialog.
        startServer();
        click(view, R.id.btnRetry);
        assertEquals(Arrays.asList("onInternetConnected(GPA.3344-5566)"), callbacks());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void paymentAcknowledgementReportsTheNetworkAndCloses() throws Exception {
        // With no server, close on the acknowledgement view reports not connected; with the server
        // up, Retry reports connected, and both dialogs close.
        CustomAlertDialog offline = new CustomAlertDialog(false, host, true, purchase(1));
        click(show(offline), R.id.close);
        startServer();
        CustomAlertDialog online = new CustomAlertDialog(false, host, true, purchase(1));
        click(show(online), R.id.btnRetry);
        assertEquals(Arrays.asList("onInternetNotConnected(GPA.3344-5566)", "onInternetConnected(GPA.3344-5566)"), callbacks());
        assertFalse(offline.isAdded());
        assertFalse(online.isAdded());
    }

    private Intent tapMailAfterCountdown(CustomAlertDialog dialog) throws Exception {
        View view = show(dialog);
        // Showing takes a few ms of the 30 s, and the seconds left are cut down, as on a device.
        assertTrue(((TextView) view.findViewById(R.id.countdownText)).getText().toString().matches("0:(30|29)"));
        // Moving 31 s on passes the 30 s countdown, after which the pending text shows with the
        // order ID.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TextView pending = view.findViewById(R.id.txtPendingDesc);
        assertEquals(View.VISIBLE, pending.getVisibility());
        assertTrue(pending.getText().toString().contains("Order ID-GPA.3344-5566 is pending."));
        TextView mail = view.findViewById(R.id.txtPendingMail);
        long now = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at the same point near the text's top-left form one tap on
        // the mail text.
        mail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        mail.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();
        // The tap closes the dialog and starts a chooser, which wraps the mail intent returned
        // below.
        assertFalse(dialog.isAdded());
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void pendingPurchaseCountsDownThenMailsTheOrder() throws Exception {
        Intent mail = tapMailAfterCountdown(new CustomAlertDialog(null, Arrays.asList(purchase(4)), false, host));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: URI with the address in EXTRA_EMAIL leaves the choice of app to the
        // chooser.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // With no stored user, the mail body names Guest after the order ID.
        assertTrue(body, body.contains("OrderId:GPA.3344-5566\nEmail: Guest\n"));
    }

    @Test
    public void pendingMailNamesTheStoredUser() throws Exception {
        storeUser();
        String body = tapMailAfterCountdown(new CustomAlertDialog(null, Arrays.asList(purchase(4)), false, host)).getStringExtra(Intent.EXTRA_TEXT);
        // A stored user is named by email and user ID, followed by the store.
        assertTrue(body, body.contains("Email: reader@example.com - u1001\nStore:google\n"));
    }

    @Test
    public void pendingCountdownStopsWhenTheHostIsRecreated() throws Exception {
        View view = show(new CustomAlertDialog(null, Arrays.asList(purchase(4)), false, host));
        // recreate destroys the host the dialog was shown in; after that the countdown must not
        // run on, so the old view keeps its pending text hidden.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, view.findViewById(R.id.txtPendingDesc).getVisibility());
    }

    @Test
    public void offerViewShowsTheOfferAndClearsItsFlag() {
        // commit() writes the flag at once, so it is true before the dialog opens and clears it.
        host.getSharedPreferences("newstand_prefs", 0).edit().putBoolean("show_offer_popup", true).commit();
        // The third argument is a reason position that governs txtPayVia, which is shown for 0 and
        // hidden for 2.
        CustomAlertDialog dialog = new CustomAlertDialog("Reporter", true, 0, host);
        View view = show(dialog);
        assertFalse(offerFlag(true));
        assertEquals("Get a 1-year Reporter Subscription", ((TextView) view.findViewById(R.id.txtOffer)).getText().toString());
        // The old and new prices are joined with a space to check both in one assertion.
        assertEquals("₹3900 ₹3000", ((TextView) view.findViewById(R.id.txtOldPrice)).getText() + " " + ((TextView) view.findViewById(R.id.txtNewPrice)).getText());
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtPayVia).getVisibility());
        Drawable logo = ((ImageView) view.findViewById(R.id.imgMagzLogo)).getDrawable();
        assertEquals(R.drawable.thumb_image, shadowOf(logo).getCreatedFromResId());
        click(view, R.id.txtClose);
        assertFalse(dialog.isAdded());

        View otherReason = show(new CustomAlertDialog("Reporter", true, 2, host));
        assertEquals(View.GONE, otherReason.findViewById(R.id.txtPayVia).getVisibility());
    }

    @Test
    public void failureViewOffersRetryOnlyWithABillingResult() {
        // An ERROR billing result shows payment_failure with a Retry that reports retryPayment and
        // closes.
        CustomAlertDialog withResult = new CustomAlertDialog(result(BillingClient.BillingResponseCode.ERROR), "sub_annual", "subs", false, host);
        View view = show(withResult);
        assertEquals(host.getString(R.string.payment_failure), ((TextView) view.findViewById(R.id.failureText)).getText().toString());
        click(view, R.id.btnRetry);
        assertEquals(Arrays.asList("retryPayment()"), callbacks());
        assertFalse(withResult.isAdded());

        // Without a billing result, the view shows payment_tryagain and hides Retry, leaving only
        // close.
        CustomAlertDialog withoutResult = new CustomAlertDialog(false, host);
        view = show(withoutResult);
        assertEquals(host.getString(R.string.payment_tryagain), ((TextView) view.findViewById(R.id.failureText)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.btnRetry).getVisibility());
        click(view, R.id.close);
        assertFalse(withoutResult.isAdded());
    }

    @Test
    public void showSpansTheWidthAndSurvivesASavedState() {
        CustomAlertDialog shown = new CustomAlertDialog(false, host);
        show(shown);
        // The dialog spans the window's width and ignores touches outside it.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shown.getDialog().getWindow().getAttributes().width);
        assertFalse(shadowOf(shown.getDialog()).isCancelableOnTouchOutside());

        // Once the host is stopped, its state is saved and a DialogFragment's usual show commit
        // would throw; the test expects this dialog to be added anyway.
        controller.pause().stop();
        assertTrue(host.getSupportFragmentManager().isStateSaved());
        CustomAlertDialog late = new CustomAlertDialog(false, host);
        late.show(host.getSupportFragmentManager(), "late");
        idle();
        assertTrue(late.isAdded());
    }
}
