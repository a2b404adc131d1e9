// Stand-in for the OU server's unified order creation and the web cashier page (a billing stand-in: never paid).
package standin.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class OrderEndpoints {
    /** payment_mode answered for new orders: 2 = web cashier, 1 = store. */
    public static volatile int paymentMode = 2;
    /** When set, order creation fails with this message (code 500). */
    public static volatile String failWith;
    /** Created orders: order_id -> the request body. */
    public static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_ORDER = new AtomicLong(1);

    private OrderEndpoints() {
    }

    public static void register() {
        StandInServer.route("/sdk/unified-order-create", OrderEndpoints::create);
        StandInServer.route("/cashier", OrderEndpoints::cashier);
    }

    private static Object create(StandInServer.Request r) {
        String accountId = OuEndpoints.accountIdOfToken(r.header("Token"));
        StandInServer.log("order create (Token " + (accountId == null ? "unknown" : "of " + accountId) + "): " + r.body);
        if (!"POST".equals(r.method) || accountId == null) {
            return StandInServer.fail(401, "please log in first");
        }
        if (failWith != null) {
            return StandInServer.fail(500, failWith);
        }
        JsonObject body = r.json();
        String problem = !accountId.equals(r.param("account_id")) ? "account_id is not the Token's account"
                : empty(r.param("product_id")) ? "product_id is required"
                : !amount(r.param("base_amount")) || !amount(r.param("client_amount")) ? "amounts must be positive numbers"
                : !currency(r.param("base_currency")) || !currency(r.param("client_currency")) ? "currencies must be ISO codes"
                : !(body.has("role_id") && body.get("role_id").getAsLong() > 0) ? "role_id is required (enterGames first)"
                : null;
        if (problem != null) {
            return StandInServer.fail(400, problem);
        }
        String orderId = "OU" + System.currentTimeMillis() + NEXT_ORDER.getAndIncrement();
        ORDERS.put(orderId, body);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_id", orderId);
        data.put("payment_mode", paymentMode);
        Map<String, Object> cashier = new LinkedHashMap<>();
        cashier.put("order_id", orderId);
        cashier.put("transaction_url", "https://localhost:" + StandInServer.PORT + "/cashier?order_id=" + orderId);
        data.put("cashier", cashier);
        Map<String, Object> store = new LinkedHashMap<>();
        store.put("order_id", orderId);
        store.put("product_id", r.param("product_id"));
        data.put("store_direct", store);
        StandInServer.log("order " + orderId + " created for role " + body.get("role_id") + ", payment_mode " + paymentMode);
        return StandInServer.ok(data);
    }

    /** The cashier page of an order: it takes no payment, so the order stays unpaid. */
    private static Object cashier(StandInServer.Request r) {
        JsonObject order = ORDERS.get(String.valueOf(r.param("order_id")));
        if (order == null) {
            return new StandInServer.Reply(404, "text/plain", "no such order");
        }
        return StandInServer.Reply.html("<html><body><h1>Order " + r.param("order_id") + "</h1><p>"
                + order.get("product_name").getAsString() + ": " + order.get("client_amount").getAsString() + " "
                + order.get("client_currency").getAsString() + "</p><p>This cashier takes no payment; the order stays unpaid.</p></body></html>");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean amount(String s) {
        try {
            return new BigDecimal(s).signum() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean currency(String s) {
        return s != null && s.matches("[A-Z]{3}");
    }
}
