// Stand-in for the order server (OMS) that the buy-now screens talk to: a small HTTP server on
// this machine (127.0.0.1, a free port), with its product, shipping zones, first order number and
// country list in oms.json next to this file. GET productinfo, GET orderid (new sequential order
// numbers), GET countrylist, and POST order, which checks the order's fields, that its orderId was
// issued here and not used before, and that payPalConfirmation is an approved payment of price +
// shipping in the order's currency; it answers {"paymentVerification":"OK"} or {"error":"..."}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OmsServer {
    private static final String BASE = "/oms/";
    private static final String[] REQUIRED = {"name", "address1", "city", "postalCode", "country", "countryCode",
            "phone", "email", "orderId", "shippingMethod", "shippingPrice", "price", "currency"};

    private final HttpServer mServer;
    private final JSONObject mData;
    private String mStoreStatus;
    private int mNextOrderNumber;
    private final Set<String> mIssued = new HashSet<>();
    private final Set<String> mUsed = new HashSet<>();

    private OmsServer(JSONObject data) throws IOException, JSONException {
        mData = data;
        mStoreStatus = data.getJSONObject("product").getString("storeStatus");
        mNextOrderNumber = data.getInt("firstOrderNumber");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(BASE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static OmsServer start() throws IOException, JSONException {
        InputStream in = OmsServer.class.getResourceAsStream("oms.json");
        try {
            OmsServer server = new OmsServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            server.mServer.start();
            return server;
        } finally {
            in.close();
        }
    }

    public String url() {
        return "http://localhost:" + mServer.getAddress().getPort() + BASE;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * "open" sells; any other value is a closed store.
     */
    public synchronized void setStoreStatus(String status) {
        mStoreStatus = status;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String method = exchange.getRequestMethod();
        int code = 200;
        JSONObject reply;
        try {
            if (method.equals("GET") && path.equals("productinfo")) {
                reply = new JSONObject(mData.getJSONObject("product").toString())
                        .put("storeStatus", mStoreStatus)
                        .put("countryListVersion", mData.getJSONObject("countryList").getInt("version"));
            } else if (method.equals("GET") && path.equals("orderid")) {
                String number = String.valueOf(mNextOrderNumber++);
                mIssued.add(number);
                reply = new JSONObject().put("number", number);
            } else if (method.equals("GET") && path.equals("countrylist")) {
                reply = mData.getJSONObject("countryList");
            } else if (method.equals("POST") && path.equals("order")) {
                JSONObject order = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String error = checkOrder(order);
                if (error == null) {
                    mUsed.add(order.getString("orderId"));
                    reply = new JSONObject().put("paymentVerification", "OK");
                } else {
                    reply = new JSONObject().put("error", error);
                }
            } else {
                code = 404;
                reply = new JSONObject().put("error", "not found");
            }
        } catch (JSONException | NumberFormatException e) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("error", "bad request: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * null when the order is accepted, else what is wrong with it.
     */
    private String checkOrder(JSONObject order) throws JSONException {
        for (String key : REQUIRED) {
            if (order.optString(key).isEmpty()) {
                return "missing " + key;
            }
        }
        if (order.getString("countryCode").equalsIgnoreCase("US") && order.optString("state").isEmpty()) {
            return "missing state";
        }
        String orderId = order.getString("orderId");
        if (!mIssued.contains(orderId)) {
            return "unknown order number " + orderId;
        }
        if (mUsed.contains(orderId)) {
            return "order number " + orderId + " already used";
        }
        JSONObject confirmation = order.optJSONObject("payPalConfirmation");
        JSONObject response = confirmation == null ? null : confirmation.optJSONObject("response");
        JSONObject payment = confirmation == null ? null : confirmation.optJSONObject("payment");
        if (response == null || payment == null || response.optString("id").isEmpty()
                || !response.optString("state").equals("approved")) {
            return "payment not approved";
        }
        if (cents(payment.getString("amount")) != cents(order.getString("price")) + cents(order.getString("shippingPrice"))) {
            return "paid amount does not match price and shipping";
        }
        if (!payment.optString("currency_code").equals(order.getString("currency"))) {
            return "paid currency does not match";
        }
        return null;
    }

    private static long cents(String amount) {
        return Math.round(Double.parseDouble(amount) * 100);
    }

    public static void main(String[] args) throws Exception {
        OmsServer server = start();
        System.out.println("OMS stand-in at " + server.url());
        Thread.currentThread().join();
    }
}
