// Stand-in for the invoice platform (in the product another web app that asks the tax platform): issues invoices and answers their state.
package invoice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class InvoiceServer {

    private static final String TENANT = "sale";

    private final Map<String, JSONObject> invoices = new ConcurrentHashMap<>();

    private final AtomicLong counter = new AtomicLong();

    private final int port;

    public InvoiceServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        new InvoiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091).start();
    }

    public HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/invoice/rs/logic/YYGetInvoice", exchange -> answer(exchange, issue(read(exchange))));
        server.createContext("/invoice/rs/logic/YYGetInvoiceStatus", exchange -> answer(exchange, status(read(exchange))));
        server.start();
        return server;
    }

    private JSONObject issue(JSONObject request) {
        invoices.computeIfAbsent(request.optString("eticket_id"), id -> new JSONObject()
                .put("fpDm", "061002400111")
                .put("fpHm", String.format("%08d", counter.incrementAndGet()))
                .put("fpqqlsh", UUID.randomUUID().toString().replace("-", ""))
                .put("authCode", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                .put("sharecode", String.format("%04d", (int) (Math.random() * 10000))));
        return new JSONObject().put("code", "0000");
    }

    private JSONObject status(JSONObject request) {
        JSONObject invoice = invoices.get(request.optString("eticket_id"));
        if (invoice == null) {
            return new JSONObject().put("code", "9999").put("status", "未开票").put("msg", "未找到该发票");
        }
        return new JSONObject().put("code", "0000").put("status", "开票成功")
                .put("fpDm", invoice.get("fpDm")).put("fpHm", invoice.get("fpHm")).put("fpqqlsh", invoice.get("fpqqlsh"))
                .put("shareurl", "http://localhost:" + port + "/s/" + invoice.get("authCode") + "?tenantId=" + TENANT)
                .put("sharecode", invoice.get("sharecode"));
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
