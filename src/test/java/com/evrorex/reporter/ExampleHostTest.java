/*
 * Starts the ExampleHost activity under Robolectric, shows its "purchase_result" dialog and checks
 * the txtMagName text. It then taps Close and expects a logged callback under ExampleHost.TAG and
 * the fragment removed.
 */
package com.evrorex.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's start command: starts the example host, which opens the popup, and taps Close. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

    @Test
    public void exampleHostOpensTheSubscriptionSuccessPopup() {
        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
        // Runs tasks queued on the main looper, such as pending fragment transactions, so the
        // lookup below can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        CustomAlertDialog dialog = (CustomAlertDialog) host.getSupportFragmentManager().findFragmentByTag("purchase_result");
        TextView text = dialog.getDialog().findViewById(R.id.txtMagName);
        System.out.println("The example host opened the popup: \"" + text.getText() + "\"");
        assertEquals("for purchasing the Reporter subscription", text.getText().toString());

        dialog.getDialog().findViewById(R.id.close).performClick();
        // Lets work queued by the click run before the log and fragment state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) throws if nothing was logged under the tag, which fails the test.
        ShadowLog.LogItem callback = ShadowLog.getLogsForTag(ExampleHost.TAG).get(0);
        System.out.println("Close on it reported " + callback.msg);
        assertEquals("onSubSyncCompleted(true)", callback.msg);
        assertFalse(dialog.isAdded());
    }
}
