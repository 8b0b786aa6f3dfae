/*
 * Stand-in for the payment web service, which cannot be reached from here: a small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) for the tests and the README's example. It answers the four
 * addresses that RaadConnect calls, in the shape that its parsers read:
 * {"Result":{"statusCode":N,"message":"..","data":{..}}}, statusCode 0 on success, data null on a refusal.
 */
package ir.norrivio.raadconnect.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentServiceStub {

    /** The system property that RaadConnect reads its HOST_URL from. */
    public static final String HOST_PROPERTY = "raadconnect.host";

    private static PaymentServiceStub instance;

    private final Map<String, Payment> payments = new ConcurrentHashMap<>();
    private final AtomicLong traceNumbers = new AtomicLong(100000);
    private HttpServer server;
    private int port;

    private static class Payment {
        long price;
        long orderId;
        String url;
        long traceNumber;
        String token;
    }

    /**
     * Starts the one stand-in of this run on a free loopback port, and points RaadConnect at it.
     * Call it before RaadConnect is first used.
     */
    public static synchronized PaymentServiceStub start() throws IOException {
        if (instance == null) {
            instance = new PaymentServiceStub();
            instance.listen();
            System.setProperty(HOST_PROPERTY, "http://127.0.0.1:" + instance.port + "/");
        }
        return instance;
    }

    /** Listens again on the same port after {@link #stop()}. */
    public synchronized void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/radapi/v2/User/requestPayAuth", this::requestPayAuth);
        server.createContext("/radapi/v2/User/token/", this::token);
        server.createContext("/radapi/v2/payment/verifyPayment", this::verifyPayment);
        server.createContext("/connect", this::paymentPage);
        server.start();
    }

    /** Stops answering, as a service that cannot be reached. */
    public synchronized void stop() {
        server.stop(0);
    }

    private void requestPayAuth(HttpExchange exchange) throws IOException {
        String apiKey = exchange.getRequestHeaders().getFirst("apikey");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (apiKey == null || apiKey.isEmpty() || sign == null || sign.isEmpty()) {
            answer(exchange, 401, "Missing apikey or sign", null);
            return;
        }
        try {
            JSONObject post = readPost(exchange);
            Payment payment = new Payment();
            payment.price = Long.parseLong(post.getString("PaymentPrice"));
            payment.orderId = Long.parseLong(post.getString("OrderID"));
            payment.url = post.getString("URL");
            if (payment.price <= 0) {
                answer(exchange, 400, "Invalid payment price", null);
                return;
            }
            String payAuth = UUID.randomUUID().toString();
            payments.put(payAuth, payment);
            answer(exchange, 0, "Success", new JSONObject().put("PayAuth", payAuth));
        } catch (JSONException | NumberFormatException e) {
            answer(exchange, 400, "Invalid request: " + e.getMessage(), null);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Payment payment = payments.get(path.substring(path.lastIndexOf('/') + 1));
        if (payment == null) {
            answer(exchange, 404, "Unknown pay auth", null);
        } else if (payment.token == null) {
            answer(exchange, 402, "Not paid", null);
        } else {
            answer(exchange, 0, "Success", new JSONObject(Map.of("Token", payment.token)));
        }
    }

    private void verifyPayment(HttpExchange exchange) throws IOException {
        try {
            String payAuth = readPost(exchange).getString("PayAuth");
            Payment payment = payments.get(payAuth);
            if (payment == null) {
                answer(exchange, 404, "Unknown pay auth", null);
                return;
            }
            JSONObject data = new JSONObject()
                    .put("Amount", payment.price)
                    .put("InvoiceNumber", payment.orderId)
                    .put("PayAuth", payAuth)
                    .put("TraceNumber", payment.traceNumber)
                    .put("status", payment.token != null ? 0 : -1);
            answer(exchange, 0, "Success", data);
        } catch (JSONException e) {
            answer(exchange, 400, "Invalid request: " + e.getMessage(), null);
        }
    }

    /** The payment page: takes the payment and sends the user back to the pay auth's return URL. */
    private void paymentPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Payment payment = query.get("payauth") == null ? null : payments.get(query.get("payauth"));
        if (payment == null) {
            send(exchange, 404, "Unknown pay auth");
            return;
        }
        if (payment.token == null) {
            payment.traceNumber = traceNumbers.incrementAndGet();
            payment.token = query.containsKey("token") ? query.get("token") : UUID.randomUUID().toString();
        }
        String back = payment.url + (payment.url.contains("?") ? "&" : "?")
                + "method=payment&status=0&token=" + payment.token;
        exchange.getResponseHeaders().set("Location", back);
        send(exchange, 302, "Paid");
    }

    private static JSONObject readPost(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("post");
    }

    private static void answer(HttpExchange exchange, int statusCode, String message, JSONObject data)
            throws IOException {
        try {
            JSONObject result = new JSONObject()
                    .put("statusCode", statusCode)
                    .put("message", message)
                    .put("data", data == null ? JSONObject.NULL : data);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, new JSONObject().put("Result", result).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
