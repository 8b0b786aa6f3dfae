/*
 * Wraps a payment service's HTTP API and browser checkout for an Android app behind one
 * process-wide instance. A pay auth is requested with price, order ID and return URL, kept in
 * mPayAuth, then passed to showWebPayment, which opens the checkout page in a Chrome Custom Tab or
 * any browser. The token comes back in the data URI given to onNewIntent. If that never arrives,
 * onResume starts a fetch keyed by the stored pay auth. Verification then returns amount, invoice,
 * trace number and status. All requests share the headers built in the constructor and one
 * isLoading flag, so only one request runs at a time.
 */
package ir.norrivio.raadconnect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import ir.norrivio.raadconnect.model.PayAuth;
import ir.norrivio.raadconnect.model.WebResponse;
import ir.norrivio.raadconnect.model.WebResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Raad Connect main class</h1>
 *
 * Main class to work with Raad Connect objects and module.
 */
public class RaadConnect {

    private static final String TAG = "RaadConnect";
    private static RaadConnect mInstance;
    /**
     * Read once at class load from the raadconnect.host system property, so setting the property
     * later has no effect on any endpoint below.
     */
    private static final String HOST_URL = System.getProperty("raadconnect.host", "https://rad.pec.ir/");

    /**
     * Shared busy flag for every request, sync and async alike, set before a request starts and
     * cleared when its response or failure arrives. While it is set, sync calls return null and
     * generatePayAuthAsync and verifyPaymentAsync return without calling their listener. The token
     * fetch reports "Another request is loading".
     */
    private boolean isLoading;
    /**
     * Receives token results from both onNewIntent and the onResume fallback; while null, neither
     * path does anything.
     */
    private GetTokenListener getTokenListener;
    /**
     * True only between a successful startActivity of the checkout page and the next onResume or
     * onNewIntent. It gates the onResume fallback so that an ordinary resume does not start a
     * token fetch.
     */
    private boolean webPageOpened;

    /**
     * Last pay auth returned by generatePayAuth or generatePayAuthAsync; onResume uses it to fetch
     * the token.
     */
    private String mPayAuth;
    private String mAPIKey;
    /**
     * Built once in the constructor and sent unchanged with every request; the apikey header
     * repeats mAPIKey.
     */
    private Map<String, String> headers;

    /**
     * Toolbar color sent to the Custom Tab; it stays 0 until setWebPageToolbarColor is called.
     */
    private int webPageColor;

    private static final String WEB_PAYMENT_URL = HOST_URL + "connect";

    /**
     * Endpoints are fixed at class load from HOST_URL. Pay auth and verify requests carry a JSON
     * body, while the token request passes a null body.
     */
    private static final String API_URL = HOST_URL + "radapi/v2/";
    private static final String PAY_AUTH_URL = API_URL + "User/requestPayAuth";
    private static final String VERIFY_PAYMENT_URL = API_URL + "payment/verifyPayment";

    /**
     * The {payAuth} placeholder is filled by literal substitution, so a pay auth "abc" gives
     * API_URL + "User/token/abc".
     */
    private static final String GET_TOKEN_URL = API_URL + "User/token/{payAuth}";

    /**
     * Private so that instances come only from getInstance. The sign header is computed once here
     * from RSAUtils.getSign(null) and reused for every later request.
     */
    private RaadConnect(String apiKey) {
        mAPIKey = apiKey;
        headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("sign", RSAUtils.getSign(null));
        headers.put("apikey", apiKey);
    }

    /**
     * <p>
     * Use this method to get an instance of the main {@link RaadConnect} class.<br>
     * <b>Notice:</b> a <b>Singleton</b> instance of {@link RaadConnect} will be returned.
     * </p>
     *
     * @param apiKey The API key you received from Raad Connect.
     * @return The returned <b>RaadConnect</b> instance.
     */
    public synchronized static RaadConnect getInstance(String apiKey) {
        // Only the first call's apiKey is used; later calls return the same instance even when
        // they pass a different key. Being synchronized stops two first calls from each creating
        // an instance.
        if (mInstance == null) {
            mInstance = new RaadConnect(apiKey);
        }
        return mInstance;
    }

    /**
     * <p>
     * Generates a pay auth with the Raad web service.<br>
     * The preparation of the payment form over the Raad site is done with the help of the <b>PayAuth</b> you sent.<br>
     * You can get the payment status from the Raad site after a successful payment through the <i>verifyPayment()</i> method.<br>
     * <b>Notice:</b> Do <b>NOT</b> call this method from the UI thread.
     * </p>
     *
     * @param paymentPrice The price of payment.
     * @param orderId      The order ID of payment.
     * @param url          The URL that Raad server sends the user to go to your app after transaction.
     * @return A pay auth if succeeded, otherwise <b>null</b>.
     * @see PayAuth
     * @see #verifyPayment(String)
     */
    public String generatePayAuth(long paymentPrice, long orderId, String url) {
        // Blocking variant: execute runs on the caller's thread, so the caller waits for the whole
        // round trip.
        if (isLoading) return null;
        isLoading = true;
        String response = new RequestBuilder(PAY_AUTH_URL, getPayAuthRequestJson(paymentPrice, orderId, url), headers).execute();
        WebResponse<PayAuth> res = parsePayAuthResponseJson(response);
        // Cleared before the result is checked; the parser catches its own JSONException, so the
        // flag is never left set by a bad response.
        isLoading = false;
        // Success needs statusCode 0 and a data object. Being busy, a parse failure and a service
        // error all collapse to null, with no reason given.
        if (res != null && res.result != null &&
                res.result.statusCode == 0 && res.result.data != null) {
                // Stored so that onResume can later fetch the token for this payment.
                mPayAuth = res.result.data.guid;
                return res.result.data.guid;
            }
        return null;
    }

    /**
     * <p>
     * Generates a pay auth asynchronously with the Raad web service.<br>
     * The preparation of the payment form over the Raad site is done with the help of the <b>PayAuth</b> you sent.<br>
     * You can get the payment status from the Raad site after a successful payment through the <i>verifyPayment()</i> method.<br>
     * <b>Notice:</b> This method has no return value.
     * </p>
     *
     * @param paymentPrice The price of payment.
     * @param orderId      The order ID of payment.
     * @param url          The URL that Raad server sends the user to go to your app after transaction.
     * @param l            The {@link PayAuthListener} to handle results.
     * @see PayAuth
     * @see #verifyPaymentAsync(String, PaymentVerifyListener)
     */
    public void generatePayAuthAsync(long paymentPrice, long orderId, String url, final PayAuthListener l) {
        // A null listener is rejected before the busy flag is touched, so this check never leaves
        // the instance marked busy.
        if (l == null) {
            throw new NullPointerException("Listener must not be null");
        }
        // When busy, the method returns silently and the listener is never called.
        if (isLoading) return;
        isLoading = true;
        new RequestBuilder(PAY_AUTH_URL, getPayAuthRequestJson(paymentPrice, orderId, url), headers, new RequestBuilder.Callback() {
            @Override
            public void onResponse(String response) {
                // Cleared first in both callbacks, so a listener may start the next request, such
                // as verification, from inside its own callback.
                isLoading = false;
                WebResponse<PayAuth> res = parsePayAuthResponseJson(response);
                if (res != null && res.result != null) {
                    // Unlike the sync variant, this also requires a non-null guid. A success
                    // status without one is reported as a failure carrying the service's message.
                    if (res.result.statusCode == 0 && res.result.data != null &&
                            res.result.data.guid != null) {
                        mPayAuth = res.result.data.guid;
                        l.onSuccess(res.result.data.guid);
                    } else {
                        l.onFailure(res.result.message);
                    }
                } else {
                    // Reached when the body failed to parse, so the parser returned null, or when
                    // it had no Result key.
                    l.onFailure("Unknown error");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                isLoading = false;
                // The transport's own errorMessage is dropped; the listener always receives
                // "Network error".
                l.onFailure("Network error");
            }
        }).executeAsync();
    }

    /**
     * For price 1000 and order 7 this builds
     * {"post":{"PaymentPrice":"1000","OrderID":"7","URL":url}}, with both numbers sent as strings.
     * A JSONException yields a null body.
     */
    private String getPayAuthRequestJson(long paymentPrice, long orderId, String url) {

        try {
            JSONObject jObj = new JSONObject();
            JSONObject jPostObj = new JSONObject();

            jPostObj.put("PaymentPrice", String.valueOf(paymentPrice));
            jPostObj.put("OrderID", String.valueOf(orderId));
            jPostObj.put("URL", url);

            jObj.put("post", jPostObj);
            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSON Parser", "Error parsing request data " + e.toString());
        }

        return null;
    }

    /**
     * result stays null if the top level has no Result key. statusCode and message are required,
     * and a missing one throws, so the whole parse returns null. A missing or JSON-null data
     * leaves data null, while a data object without PayAuth also makes the parse return null.
     */
    private WebResponse<PayAuth> parsePayAuthResponseJson(String json) {
        try {
            WebResponse<PayAuth> res = new WebResponse<>();
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("Result")) {
                JSONObject jResultObj = jObj.getJSONObject("Result");
                if (jResultObj != null) {
                    res.result = new WebResult<>();
                    res.result.statusCode = jResultObj.getInt("statusCode");
                    res.result.message = jResultObj.getString("message");
                    if (!jResultObj.isNull("data")) {
                        JSONObject jDataObj = jResultObj.getJSONObject("data");
                        if (jDataObj != null) {
                            res.result.data = new PayAuth();
                            res.result.data.guid = jDataObj.getString("PayAuth");
                        }
                    }
                }
            }
            return res;
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing response data " + e.toString());
        }

        return null;
    }

    /**
     * payauth, apikey and token are each added only when non-null, and inapp=1 always ends the
     * URL; needAmp puts ? before the first parameter and & before the rest. Example: pay auth
     * "p1", key "k" and no token give connect?payauth=p1&apikey=k&inapp=1.
     */
    private void showWebPayment(String payAuth, final String token, final Activity activity) {

        StringBuilder sb = new StringBuilder();
        sb.append(WEB_PAYMENT_URL);
        boolean needAmp = false;
        if (payAuth != null) {
            sb.append("?payauth=").append(payAuth);
            needAmp = true;
        }
        if (mAPIKey != null) {
            sb.append(needAmp ? "&" : "?").append("apikey=").append(mAPIKey);
            needAmp = true;
        }
        if (token != null) {
            sb.append(needAmp ? "&" : "?").append("token=").append(token);
            needAmp = true;
        }
        sb.append(needAmp ? "&" : "?").append("inapp=1");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));

        // Bundle.putBinder exists only from API 18, hence the version check; older devices go
        // straight to a plain view intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Under the Custom Tabs protocol, the session extra being present, even with a null
            // binder, is what makes the browser open the URL as a Custom Tab.
            final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);

            final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
            intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, webPageColor);

            intent.putExtras(extras);

            // Limits the intent to the Chrome package; if that app is absent, startActivity throws
            // ActivityNotFoundException and the catch below takes over.
            intent.setPackage("com.android.chrome");
            try {
                activity.startActivity(intent);
                webPageOpened = true;
                return;
            } catch (ActivityNotFoundException e) {
                // A fresh intent drops the package restriction and the tab extras, so any browser
                // can handle the URL.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            }

        }

        try {
            activity.startActivity(intent);
            webPageOpened = true;
        } catch (Exception e) {
            // Any failure to start, not just a missing browser, shows this toast and leaves
            // webPageOpened false, so onResume will not fetch a token.
            Toast.makeText(activity.getBaseContext(), "No browser found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * <p>
     * Use this method to set a {@link GetTokenListener} for getting token.<br>
     * </p>
     *
     * @param getTokenListener The {@link GetTokenListener} to handle results.
     * @see #startWebPayment(String, Activity)
     */
    public void setOnGetTokenListener(GetTokenListener getTokenListener) {
        this.getTokenListener = getTokenListener;
    }

    /**
     * <p>
     * Use this method to trigger {@link RaadConnect} when the previous activity is resumed.<br>
     * After the payment web page has been opened, you should call this method in your <b>onResume</b> method<br>.
     * <b>Notice:</b> this method calls the {@link RaadConnect#getTokenFromPayAuthAsync(String, GetTokenListener)} (as a fallback approach) method, so please use this method if you could not get its token in the <b>onNewIntent</b> method.
     * </p>
     *
     * @see #startWebPayment(String, Activity)
     */
    public void onResume() {
        // Fetches only if a checkout page was opened since the last resume, a listener is set and
        // a pay auth was generated. The flag is reset afterwards so that later resumes do not
        // repeat the fetch.
        if (webPageOpened && getTokenListener != null && !TextUtils.isEmpty(mPayAuth)) {
            getTokenListener.onStartGetting();
            getTokenFromPayAuthAsync(mPayAuth, getTokenListener);
        }
        webPageOpened = false;
    }

    /**
     * <p>
     * Use this method to trigger {@link RaadConnect} when the previous activity is resumed via {@link Intent}.<br>
     * After the payment web page has been opened, you should call this method in your <b>onNewIntent</b> method<br>.
     * </p>
     *
     * @param intent The {@link Intent} that is passed by <b>onNewIntent</b> method in your activity.
     * @see #startWebPayment(String, Activity)
     */
    public void onNewIntent(Intent intent) {
        // Android delivers onNewIntent before onResume, so clearing webPageOpened here stops
        // onResume from fetching the token again for the same return. On this path, onStartGetting
        // is always followed by exactly one onSuccess or onFailure.
        if (getTokenListener != null) {
            getTokenListener.onStartGetting();
            String token = getTokenFromNewIntent(intent);
            if (!TextUtils.isEmpty(token)) {
                getTokenListener.onSuccess(token);
            } else {
                // A null intent, no data URI or no token query parameter all end up here as
                // "Failed".
                getTokenListener.onFailure("Failed");
            }
        }
        webPageOpened = false;
    }

    private String getTokenFromPayAuth(String payAuth) {
        if (isLoading) return null;
        isLoading = true;
        String url = GET_TOKEN_URL.replace("{payAuth}", payAuth);
        String response = new RequestBuilder(url, null, headers).execute();
        WebResponse<String> res = parseGetTokenFromPayAuthResponseJson(response);
        isLoading = false;
        if (res != null && res.result != null &&
                res.result.statusCode == 0 && res.result.data != null) {
                return res.result.data;
            }
        return null;
    }

    /**
     * Unlike the other async methods, a busy instance reports a failure to the listener instead of
     * returning silently. A caller that already received onStartGetting from onResume therefore
     * still hears an outcome.
     */
    private void getTokenFromPayAuthAsync(String payAuth, final GetTokenListener l) {
        if (l == null) {
            throw new NullPointerException("Listener must not be null");
        }
        if (isLoading) {
            l.onFailure("Another request is loading");
            return;
        }
        isLoading = true;
        String url = GET_TOKEN_URL.replace("{payAuth}", payAuth);
        new RequestBuilder(url, null, headers, new RequestBuilder.Callback() {
            @Override
            public void onResponse(String response) {
                isLoading = false;
                WebResponse<String> res = parseGetTokenFromPayAuthResponseJson(response);
                if (res != null && res.result != null) {
                    if (res.result.statusCode == 0 && res.result.data != null) {
                        l.onSuccess(res.result.data);
                    } else {
                        l.onFailure(res.result.message);
                    }
                } else {
                    l.onFailure("Unknown error");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                isLoading = false;
                l.onFailure("Network error");
            }
        }).executeAsync();
    }

    /**
     * Same shape as the pay auth parser, except that the Token string inside data becomes the
     * result's data directly.
     */
    private WebResponse<String> parseGetTokenFromPayAuthResponseJson(String json) {
        try {
            WebResponse<String> res = new WebResponse<>();
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("Result")) {
                JSONObject jResultObj = jObj.getJSONObject("Result");
                if (jResultObj != null) {
                    res.result = new WebResult<>();
                    res.result.statusCode = jResultObj.getInt("statusCode");
                    res.result.message = jResultObj.getString("message");
                    if (!jResultObj.isNull("data")) {
                        JSONObject jDataObj = jResultObj.getJSONObject("data");
                        if (jDataObj != null) {
                            res.result.data = jDataObj.getString("Token");
                        }
                    }
                }
            }
            return res;
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing response data " + e.toString());
        }

        return null;
    }

    /**
     * <p>
     * Use this method to set color of Chrome Custom Tab's toolbar to show the web page.<br>
     * Use <i>Color.rgb(R, G, B)</i> to set custom color for toolbar.
     * </p>
     *
     * @param color The color that user wants to set for Chrome Custom Tab's toolbar.
     */
    public void setWebPageToolbarColor(int color) {
        webPageColor = color;
    }

    /**
     * <p>
     * Starts checkout web page to payment.<br>
     * When started, the payment page opens. When the user successfully pays, callback url will be called to return the user to a specific page in you app, use <b>getTokenListener</b> to get private <b>token</b>.
     * </p>
     *
     * @param payAuth The pay auth that you received from the Raad web service.
     * @param activity The current running Activity.
     * @see #setWebPageToolbarColor(int)
     * @see #setOnGetTokenListener(GetTokenListener)
     * @see #onResume()
     * @see #onNewIntent(Intent)
     */
    public void startWebPayment(String payAuth, Activity activity) {
        // Opens checkout without a token. The pay auth passed here is not stored, so the onResume
        // fallback still uses the one from the last generatePayAuth call.
        showWebPayment(payAuth, null, activity);
    }

    /**
     * <p>
     * Starts checkout web page to payment with given token.<br>
     * When started, the payment page opens. When the user successfully pays, callback url will be called to return the user to a specific page in you app, use <b>getTokenListener</b> to get private <b>token</b>.
     * </p>
     *
     * @param payAuth The pay auth that you received from the Raad web service.
     * @param token The token to pass to the payment page.
     * @param activity The current running activity.
     * @see #setWebPageToolbarColor(int)
     * @see #setOnGetTokenListener(GetTokenListener)
     * @see #onResume()
     * @see #onNewIntent(Intent)
     */
    public void startWebPayment(String payAuth, String token, Activity activity) {
        showWebPayment(payAuth, token, activity);
    }

    /**
     * <p>
     * Verifies a payment with the Raad web service.<br>
     * Returns a {@link PayAuth} that holds the verification details of the payment, compare the {@link PayAuth#amount} with the price that you sent to generate this PayAuth.<br>
     * <b>Notice:</b> Do <b>NOT</b> call this method from the UI thread.
     * </p>
     *
     * @param payAuth The pay auth that you received from the Raad server.
     * @return A model class that holds payment verification details.
     * @see PayAuth
     * @see #verifyPaymentAsync(String, PaymentVerifyListener)
     */
    public PayAuth verifyPayment(String payAuth) {
        // Returns null alike for a busy instance, a parse failure and a non-zero status, so a
        // caller cannot tell these cases apart.
        if (isLoading) return null;
        isLoading = true;
        String response = new RequestBuilder(VERIFY_PAYMENT_URL, getVerifyPaymentRequestJson(payAuth), headers).execute();
        WebResponse<PayAuth> res = parseVerifyPaymentResponseJson(response);
        isLoading = false;
        if (res != null && res.result != null &&
                res.result.statusCode == 0 && res.result.data != null) {
                return res.result.data;
            }
        return null;
    }

    /**
     * <p>
     * Verifies a payment asynchronously with the Raad web service.<br>
     * Returns a {@link PayAuth} that holds the verification details of the payment, compare the {@link PayAuth#amount} with the price that you sent to generate this PayAuth through the {@link PaymentVerifyListener} methods.
     * </p>
     *
     * @param payAuth The pay auth that you received from the Raad server.
     * @param l The {@link PaymentVerifyListener} to handle results.
     * @see PayAuth
     * @see #generatePayAuthAsync(long, long, String, PayAuthListener)
     */
    public void verifyPaymentAsync(String payAuth, final PaymentVerifyListener l) {
        if (l == null) {
            throw new NullPointerException("Listener must not be null");
        }
        if (isLoading) return;
        isLoading = true;
        new RequestBuilder(VERIFY_PAYMENT_URL, getVerifyPaymentRequestJson(payAuth), headers, new RequestBuilder.Callback() {
            @Override
            public void onResponse(String response) {
                isLoading = false;
                WebResponse<PayAuth> res = parseVerifyPaymentResponseJson(response);
                if (res != null && res.result != null) {
                    if (res.result.statusCode == 0 && res.result.data != null) {
                        l.onSuccess(res.result.data);
                    } else {
                        l.onFailure(res.result.message);
                    }
                } else {
                    l.onFailure("Unknown error");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                isLoading = false;
                l.onFailure("Network error");
            }
        }).executeAsync();
    }

    /**
     * Builds {"post":{"PayAuth":payAuth}}. JSONObject.put with a null value removes the key, so a
     * null pay auth sends an empty post object.
     */
    private String getVerifyPaymentRequestJson(String payAuth) {

        try {
            JSONObject jObj = new JSONObject();
            JSONObject jPostObj = new JSONObject();

            jPostObj.put("PayAuth", payAuth);

            jObj.put("post", jPostObj);
            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSON Parser", "Error parsing request data " + e.toString());
        }

        return null;
    }

    /**
     * All five data fields are required. If any is missing, the JSONException discards the whole
     * response and null is returned, which the async caller reports as "Unknown error".
     */
    private WebResponse<PayAuth> parseVerifyPaymentResponseJson(String json) {
        try {
            WebResponse<PayAuth> res = new WebResponse<>();
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("Result")) {
                JSONObject jResultObj = jObj.getJSONObject("Result");
                if (jResultObj != null) {
                    res.result = new WebResult<>();
                    res.result.statusCode = jResultObj.getInt("statusCode");
                    res.result.message = jResultObj.getString("message");
                    if (!jResultObj.isNull("data")) {
                        JSONObject jDataObj = jResultObj.getJSONObject("data");
                        if (jDataObj != null) {
                            res.result.data = new PayAuth();
                            res.result.data.amount = jDataObj.getLong("Amount");
                            res.result.data.invoiceNumber = jDataObj.getLong("InvoiceNumber");
                            res.result.data.guid = jDataObj.getString("PayAuth");
                            res.result.data.traceNumber = jDataObj.getLong("TraceNumber");
                            res.result.data.status = jDataObj.getInt("status");
                        }
                    }
                }
            }
            return res;
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing response data " + e.toString());
        }

        return null;
    }

    /**
     * Reads method, status and token from the return URI's query, but returns only token; the
     * other two are just logged. The token's value is never logged, only whether it was present.
     */
    private String getTokenFromNewIntent(Intent intent) {
        if (intent == null) return null;
        Uri uri = intent.getData();
        if (uri == null) return null;
        String method = uri.getQueryParameter("method");
        String status = uri.getQueryParameter("status");
        String token = uri.getQueryParameter("token");
        Log.i(TAG, "onCallback method: " + method);
        Log.i(TAG, "onCallback status: " + status);
        Log.i(TAG, "onCallback token: " + (token != null ? "<redacted>" : null));
        return token;
    }

    /**
     * Static copy of getTokenFromNewIntent that needs no instance; it neither resets webPageOpened
     * nor calls any listener.
     */
    @Deprecated
    public static String getTokenFromIntent(Intent intent) {
        if (intent == null) return null;
        Uri uri = intent.getData();
        if (uri == null) return null;
        String method = uri.getQueryParameter("method");
        String status = uri.getQueryParameter("status");
        String token = uri.getQueryParameter("token");
        Log.i(TAG, "onCallback method: " + method);
        Log.i(TAG, "onCallback status: " + status);
        Log.i(TAG, "onCallback token: " + (token != null ? "<redacted>" : null));
        return token;
    }

    /**
     * Callbacks for generatePayAuthAsync; onSuccess receives the pay auth string that was also
     * stored in mPayAuth.
     */
    public interface PayAuthListener {
        void onSuccess(String payAuth);

        void onFailure(String reason);
    }

    /**
     * Callbacks for verifyPaymentAsync; onSuccess receives the parsed amount, invoice number, pay
     * auth, trace number and status.
     */
    public interface PaymentVerifyListener {
        void onSuccess(PayAuth payAuth);

        void onFailure(String reason);
    }

    /**
     * Callbacks for token delivery through onNewIntent or the onResume fallback; onStartGetting
     * fires before either outcome.
     */
    public interface GetTokenListener {
        void onStartGetting();

        void onSuccess(String token);

        void onFailure(String reason);
    }
}
