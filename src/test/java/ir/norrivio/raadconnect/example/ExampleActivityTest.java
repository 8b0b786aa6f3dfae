/*
 * Drives ExampleActivity from start to end. setup() runs onCreate, which starts the async pay auth
 * request, and await waits for the page intent that follows. The test then fetches that page
 * without following the redirect and delivers the return address as a new intent. This takes the
 * activity through the token and verification callbacks until its payment field is set. The
 * printed lines show each stage.
 */
package ir.norrivio.raadconnect.example;

import static ir.norrivio.raadconnect.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import ir.norrivio.raadconnect.TestSupport;
import ir.norrivio.raadconnect.model.PayAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the README's example: plays the host's part around ExampleActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void takesAPaymentFromStartToEnd() throws Exception {
        // Starts the server and clears the singleton before onCreate calls getInstance, so the
        // activity's client points at the local server.
        TestSupport.newClient();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();

        Intent page = await(() -> shadowOf(activity).getNextStartedActivity());
        Uri back = TestSupport.openPage(page.getDataString());
        // The Location of the 302 carries method=payment&status=0&token=...; onNewIntent hands it
        // to the client.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        PayAuth payment = await(() -> activity.payment);

        System.out.println("pay auth: " + activity.payAuth);
        System.out.println("token: " + activity.token);
        System.out.println("verified payment: amount " + payment.amount + ", invoice number " + payment.invoiceNumber
                + ", trace number " + payment.traceNumber + ", status " + payment.status);
        System.out.println("the activity shows: " + activity.status.getText());
        assertEquals(ExampleActivity.PRICE, payment.amount);
        assertEquals(ExampleActivity.ORDER_ID, payment.invoiceNumber);
        assertEquals(0, payment.status);
    }
}
