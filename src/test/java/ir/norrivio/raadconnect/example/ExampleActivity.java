/*
 * Takes a payment in an app activity. onCreate asks for a pay auth asynchronously and opens the
 * payment page when it arrives. The return intent comes in through onNewIntent and later resumes
 * through onResume; both are passed to the client, which reports the token to this activity as its
 * GetTokenListener. On success the activity verifies the pay auth and shows the paid amount. The
 * package-private fields let ExampleActivityTest read each stage.
 */
package ir.norrivio.raadconnect.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ir.norrivio.raadconnect.RaadConnect;
import ir.norrivio.raadconnect.model.PayAuth;

/** An app's activity that takes a payment with RaadConnect: the README's example. */
public class ExampleActivity extends Activity implements RaadConnect.GetTokenListener {

    public static final String API_KEY = "example-api-key";
    public static final long PRICE = 25000;
    public static final long ORDER_ID = 1042;
    public static final String RETURN_URL = "example://payment/back";

    private RaadConnect raadConnect;
    TextView status;
    /**
     * Set when the pay auth arrives. The token callback passes it to verifyPaymentAsync, so
     * verification is by pay auth, not by token.
     */
    String payAuth;
    String token;
    PayAuth payment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        raadConnect = RaadConnect.getInstance(API_KEY);
        // Registered before any request, so a token found in onNewIntent or onResume already has a
        // receiver.
        raadConnect.setOnGetTokenListener(this);
        raadConnect.generatePayAuthAsync(PRICE, ORDER_ID, RETURN_URL, new RaadConnect.PayAuthListener() {
            @Override
            public void onSuccess(String payAuth) {
                ExampleActivity.this.payAuth = payAuth;
                raadConnect.startWebPayment(payAuth, ExampleActivity.this);
            }

            @Override
            public void onFailure(String reason) {
                status.setText(reason);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The client reads the return address from this intent; without this forwarding the token
        // callback is never reached.
        raadConnect.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the client look for the token when the user comes back without a new intent.
        raadConnect.onResume();
    }

    @Override
    public void onStartGetting() {
        status.setText("Getting the token...");
    }

    @Override
    public void onSuccess(String token) {
        // Only stored for reading by the test; the verification below does not use it.
        this.token = token;
        raadConnect.verifyPaymentAsync(payAuth, new RaadConnect.PaymentVerifyListener() {
            @Override
            public void onSuccess(PayAuth payAuth) {
                payment = payAuth;
                status.setText("Paid " + payAuth.amount);
            }

            @Override
            public void onFailure(String reason) {
                status.setText(reason);
            }
        });
    }

    @Override
    public void onFailure(String reason) {
        status.setText(reason);
    }
}
