/*
 * Checks how the payment page is opened and how the return address is read, without a network
 * round trip. The expected page URL is built from the host property that newClient set, plus the
 * pay auth and the API key, and is compared with the data of the started intent. Also covers
 * falling back to any browser, the toast shown when no browser resolves, and reading the token in
 * onNewIntent and getTokenFromIntent.
 */
package ir.norrivio.raadconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;

import ir.norrivio.raadconnect.stub.PaymentServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The payment page, and the token that the return address brings back. */
@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {

    private RaadConnect raadConnect;
    private Activity activity;
    private String page;

    @Before
    public void setUp() throws Exception {
        raadConnect = TestSupport.newClient();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = System.getProperty(PaymentServiceStub.HOST_PROPERTY) + "connect?payauth=PA1&apikey=" + TestSupport.API_KEY;
    }

    @Test
    public void opensThePaymentPageInChromeWithTheToolbarColour() throws Exception {
        raadConnect.setWebPageToolbarColor(Color.RED);
        raadConnect.startWebPayment("PA1", activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // inapp=1 is expected last; when a token is given, token=TK1 comes between apikey and
        // inapp.
        assertEquals(page + "&inapp=1", intent.getDataString());
        assertEquals("com.android.chrome", intent.getPackage());
        // The 0 default means a missing extra fails the assertion, since Color.RED is not 0.
        assertEquals(Color.RED, intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        raadConnect.startWebPayment("PA1", "TK1", activity);
        assertEquals(page + "&token=TK1&inapp=1", shadowOf(activity).getNextStartedActivity().getDataString());

        // newClient(null) resets the singleton with a null key. With a null pay auth, only the
        // token parameter of the URL is checked.
        TestSupport.newClient(null).startWebPayment(null, "TK1", activity);
        assertEquals("TK1", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("token"));
    }

    @Test
    public void fallsBackToAnyBrowserThenToastsWhenThereIsNone() {
        // With checkActivities(true), starting an intent that no activity resolves throws, so at
        // first neither the preferred-package intent nor a plain one can start, and only the toast
        // is expected.
        shadowOf(activity.getApplication()).checkActivities(true);
        raadConnect.startWebPayment("PA1", activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page + "&inapp=1"));
        // The resolve info is registered for a view intent with no package. The intent that then
        // starts is expected to have no package, which shows the fallback path was taken.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        raadConnect.startWebPayment("PA1", activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(page + "&inapp=1", intent.getDataString());
        assertNull(intent.getPackage());
    }

    @Test
    public void onNewIntentGivesTheReturnAddressToken() {
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        raadConnect.setOnGetTokenListener(recorder);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.RETURN_URL + "?method=payment&status=0&token=TK1"));
        // status=0 with a token gives onStartGetting, then success with TK1.
        raadConnect.onNewIntent(back);
        assertTrue(recorder.started);
        assertEquals("success:TK1", recorder.outcome);
        assertEquals("TK1", RaadConnect.getTokenFromIntent(back));

        Intent noToken = new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.RETURN_URL + "?status=1"));
        // With status=1 and no token parameter, failure "Failed" is expected, and
        // getTokenFromIntent gives null.
        raadConnect.onNewIntent(noToken);
        assertEquals("failure:Failed", recorder.outcome);
        assertNull(RaadConnect.getTokenFromIntent(noToken));
    }
}
