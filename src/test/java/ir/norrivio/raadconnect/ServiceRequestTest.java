/*
 * Runs the client's blocking and asynchronous calls against the local PaymentServiceStub server
 * under Robolectric, starting each test from a fresh RaadConnect singleton. Blocking calls are
 * checked by their return value. Async calls are checked through TestSupport.Recorder, whose
 * outcome string await polls while it drains the main looper. Tests cover unpaid and paid
 * payments, fetching the token after the page visit, service refusals, an unreachable server, and
 * the rule that one request runs at a time.
 */
package ir.norrivio.raadconnect;

import static ir.norrivio.raadconnect.TestSupport.RETURN_URL;
import static ir.norrivio.raadconnect.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import ir.norrivio.raadconnect.model.PayAuth;
import ir.norrivio.raadconnect.stub.PaymentServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The client's requests to the payment service: pay auth, token and verification, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {

    /**
     * The status the server reports from verifyPayment while the pay auth's page has not been
     * visited; a visited one reports 0.
     */
    private static final int UNPAID = -1;

    private RaadConnect raadConnect;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        raadConnect = TestSupport.newClient();
        recorder = new TestSupport.Recorder();
    }

    /** Pays through the page that the client opens for the pay auth, and gives the token it brings back. */
    private String pay(String payAuth, Activity activity) throws Exception {
        // The next started intent carries the page URL. openPage fetches it without following the
        // redirect, and the Location it returns holds the token. The same visit is what marks the
        // payment paid on the server.
        raadConnect.startWebPayment(payAuth, activity);
        return TestSupport.openPage(shadowOf(activity).getNextStartedActivity().getDataString())
                .getQueryParameter("token");
    }

    @Test
    public void getInstanceGivesOneClientWhoseHeadersTheServiceAccepts() {
        // A different key still gives the already-created object. The next line shows that the
        // apikey and sign headers the client sends pass the server's check.
        assertSame(raadConnect, RaadConnect.getInstance("another-key"));
        assertNotNull(raadConnect.generatePayAuth(1000, 1, RETURN_URL));
    }

    @Test
    public void generatePayAuthPostsThePaymentToTheService() {
        String payAuth = raadConnect.generatePayAuth(1000, 7, RETURN_URL);
        PayAuth unpaid = raadConnect.verifyPayment(payAuth);
        assertEquals(1000, unpaid.amount);
        assertEquals(7, unpaid.invoiceNumber);
        assertEquals(UNPAID, unpaid.status);
    }

    @Test
    public void generatePayAuthAsyncHandsThePayAuthToTheListener() throws Exception {
        raadConnect.generatePayAuthAsync(1000, 2, RETURN_URL, recorder);
        String outcome = await(() -> recorder.outcome);
        // The server's pay auth is a random UUID: 36 hex digits and hyphens. Recorder adds a
        // prefix off the main thread, so this exact match also proves the listener ran on the main
        // thread.
        assertTrue(outcome, outcome.matches("success:[0-9a-f-]{36}"));
    }

    @Test
    public void verifyPaymentGivesThePaidPayment() throws Exception {
        String payAuth = raadConnect.generatePayAuth(1500, 8, RETURN_URL);
        pay(payAuth, Robolectric.buildActivity(Activity.class).setup().get());
        PayAuth paid = raadConnect.verifyPayment(payAuth);
        assertEquals(payAuth, paid.guid);
        assertEquals(1500, paid.amount);
        assertEquals(8, paid.invoiceNumber);
        assertEquals(0, paid.status);
        // Trace numbers come from a counter that starts at 100000 and are assigned on the first
        // page visit, so a paid payment always has a positive one.
        assertTrue(paid.traceNumber > 0);
    }

    @Test
    public void verifyPaymentAsyncHandsThePaymentToTheListener() throws Exception {
        String payAuth = raadConnect.generatePayAuth(2000, 9, RETURN_URL);
        raadConnect.verifyPaymentAsync(payAuth, recorder);
        assertEquals("success:" + payAuth, await(() -> recorder.outcome));
        assertEquals(2000, recorder.payment.amount);
        assertEquals(9, recorder.payment.invoiceNumber);
    }

    @Test
    public void onResumeGetsTheTokenOnceThePageHasTakenThePayment() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String payAuth = raadConnect.generatePayAuth(1000, 4, RETURN_URL);
        raadConnect.setOnGetTokenListener(recorder);
        TestSupport.Recorder verifying = new TestSupport.Recorder();
        raadConnect.verifyPaymentAsync(payAuth, verifying);
        // First phase: verifyPaymentAsync is still in flight, so onResume is expected to call
        // onStartGetting and then fail with "Another request is loading".
        raadConnect.startWebPayment(payAuth, activity);
        raadConnect.onResume();
        assertTrue(recorder.started);
        assertEquals("failure:Another request is loading", recorder.outcome);

        // Waiting for the verification to finish frees the client, so the next token request
        // reaches the server. The page has not been visited yet, so the server answers "Not paid".
        await(() -> verifying.outcome);
        // await returns on the first non-null value, so outcome is reset before each new wait.
        recorder.outcome = null;
        raadConnect.startWebPayment(payAuth, activity);
        raadConnect.onResume();
        assertEquals("failure:Not paid", await(() -> recorder.outcome));

        // The page visit sets the token, so the third onResume is expected to give the same token
        // the return address carried.
        String token = pay(payAuth, activity);
        recorder.outcome = null;
        raadConnect.onResume();
        assertEquals("success:" + token, await(() -> recorder.outcome));
    }

    @Test
    public void refusalsReachTheListenerAsTheServiceMessageAndTheBlockingCallAsNull() throws Exception {
        // The server refuses a price of zero or less with a message. The blocking call gives null,
        // while the listener receives the message as it is.
        assertNull(raadConnect.generatePayAuth(0, 1, RETURN_URL));
        raadConnect.generatePayAuthAsync(-5, 1, RETURN_URL, recorder);
        assertEquals("failure:Invalid payment price", await(() -> recorder.outcome));

        assertNull(raadConnect.verifyPayment("unknown"));
        recorder.outcome = null;
        raadConnect.verifyPaymentAsync("unknown", recorder);
        assertEquals("failure:Unknown pay auth", await(() -> recorder.outcome));
    }

    @Test
    public void anUnreachableServiceGivesNetworkErrorAndTheNextCallWorks() throws Exception {
        // start() returns the server already running for this run, so stopping it takes down the
        // host the client points at. listen() in finally reopens the same port, so later tests
        // still reach it.
        PaymentServiceStub stub = PaymentServiceStub.start();
        stub.stop();
        try {
            assertNull(raadConnect.generatePayAuth(1000, 1, RETURN_URL));
            assertNull(raadConnect.verifyPayment("unknown"));
            raadConnect.generatePayAuthAsync(1000, 1, RETURN_URL, recorder);
            assertEquals("failure:Network error", await(() -> recorder.outcome));
            recorder.outcome = null;
            raadConnect.verifyPaymentAsync("unknown", recorder);
            assertEquals("failure:Network error", await(() -> recorder.outcome));
        } finally {
            stub.listen();
        }
        // Shows that network failures leave the client free for the next call.
        assertNotNull(raadConnect.generatePayAuth(1000, 1, RETURN_URL));
    }

    @Test
    public void aCallWhileAnotherIsLoadingGivesNull() throws Exception {
        raadConnect.generatePayAuthAsync(1000, 1, RETURN_URL, recorder);
        // The async request is still loading, so the blocking call is expected to give null at
        // once rather than wait.
        assertNull(raadConnect.generatePayAuth(1000, 1, RETURN_URL));
        await(() -> recorder.outcome);
        assertNotNull(raadConnect.generatePayAuth(1000, 1, RETURN_URL));
    }

    @Test(expected = NullPointerException.class)
    public void aNullListenerThrows() {
        // The exception must be thrown on the calling thread, because one thrown on a background
        // thread would not satisfy expected.
        raadConnect.generatePayAuthAsync(1000, 1, RETURN_URL, null);
    }
}
