/*
 * Shared test helpers. newClient starts the local PaymentServiceStub, which sets the host system
 * property, then clears RaadConnect's private static mInstance by reflection so that getInstance
 * builds a new client. await polls a value while running tasks posted to the Robolectric main
 * looper, so main-thread callbacks are delivered. openPage does the browser's part of a payment,
 * and Recorder captures what listeners are told.
 */
package ir.norrivio.raadconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import ir.norrivio.raadconnect.example.ExampleActivity;
import ir.norrivio.raadconnect.model.PayAuth;
import ir.norrivio.raadconnect.stub.PaymentServiceStub;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

/** What the tests share: the stand-in of the run, a fresh client, and a browser's visit to the payment page. */
public class TestSupport {

    public static final String API_KEY = ExampleActivity.API_KEY;
    public static final String RETURN_URL = "app://payment/back";

    /** Starts the stand-in, then gives a client as a newly started app gets it. */
    public static RaadConnect newClient() throws Exception {
        return newClient(API_KEY);
    }

    /** The same, with the given API key. */
    public static RaadConnect newClient(String apiKey) throws Exception {
        PaymentServiceStub.start();
        // Without this reset, getInstance would return the object from an earlier test, with its
        // key and state, as the assertSame test shows.
        Field instance = RaadConnect.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return RaadConnect.getInstance(apiKey);
    }

    /** Runs the main looper until the value is there, as the app's main thread would. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // Ten-second deadline. Each pass runs queued main-looper tasks before reading the value,
        // then sleeps 10 ms so that background requests can progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.get();
            if (t != null) return t;
            Thread.sleep(10);
        }
        fail("Timed out");
        // fail always throws; Java still requires this return.
        return null;
    }

    /** Opens the payment page as a browser would, and gives the address it sends the user back to. */
    public static Uri openPage(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Not following the 302 keeps its Location header, the return address with the token,
        // readable here instead of fetching that address.
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Records what a listener is told. */
    public static class Recorder implements RaadConnect.PayAuthListener, RaadConnect.PaymentVerifyListener,
            RaadConnect.GetTokenListener {
        public boolean started;
        public String outcome;
        public PayAuth payment;

        @Override
        public void onStartGetting() {
            started = true;
        }

        @Override
        public void onSuccess(String value) {
            outcome = where() + "success:" + value;
        }

        @Override
        public void onSuccess(PayAuth payAuth) {
            payment = payAuth;
            outcome = where() + "success:" + payAuth.guid;
        }

        @Override
        public void onFailure(String reason) {
            outcome = where() + "failure:" + reason;
        }

        /** The app's listeners update its screen, so they are to be told on the main thread. */
        private static String where() {
            // An outcome recorded off the main thread gets a prefix, so any exact-match assertion
            // fails when a listener is called on the wrong thread.
            return Looper.getMainLooper().isCurrentThread() ? "" : "off the main thread: ";
        }
    }
}
