/*
 * Stand-in for the game's order server on 127.0.0.1. POST /order makes an order for product_id;
 * POST /check accepts a purchase whose developerPayload is an order made for its productId.
 */
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OrderServer {

    private final HttpServer server;
    private final Map<String, String> productIdByOrder = new ConcurrentHashMap<>();

    public OrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            reply = exchange.getRequestURI().getPath().equals("/order") ? order(body) : check(body);
        } catch (Exception e) {
            reply = Map.of("code", 400, "message", "bad request: " + e.getMessage());
        }
        byte[] bytes = new JSONObject(reply).toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Map<String, Object> order(JSONObject body) {
        String productId = body.optString("product_id");
        if (productId.isEmpty()) return Map.of("code", 400, "message", "product_id missing");
        String orderId = UUID.randomUUID().toString();
        productIdByOrder.put(orderId, productId);
        return Map.of("code", 200, "message", "ok", "data", Map.of("order_id", orderId));
    }

    private Map<String, Object> check(JSONObject body) throws Exception {
        JSONObject purchase = new JSONObject(body.getString("data"));
        String productId = purchase.getString("productId");
        boolean issued = productId.equals(productIdByOrder.get(purchase.optString("developerPayload")));
        return Map.of("code", issued ? 200 : 403, "message", issued ? "verified" : "no such order for " + productId);
    }
}
