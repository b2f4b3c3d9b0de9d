/*
 * Stand-in for the business-card OCR web API (the cloud service can't be had here): a small HTTP
 * server on loopback. POST {"image": "<base64>"} with "Authorization: APPCODE <code>". It reads no
 * text from the picture: it answers in the API's JSON shape with empty card fields, request_id the
 * SHA-256 of the decoded image and image_size its length in bytes. No APPCODE gives 401, a body
 * without a decodable image 400, each with the gateway's X-Ca-Error-Message header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class OcrCardApiServer {
    public static final String PATH = "/ocr_business_card";
    private static final String[] CARD_FIELDS = {"company", "department", "title", "tel_cell", "tel_work", "addr", "email"};

    private final HttpServer server;

    private OcrCardApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at a free port. */
    public static OcrCardApiServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, OcrCardApiServer::handle);
        server.start();
        return new OcrCardApiServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                refuse(exchange, 405, "Method Not Allowed");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("APPCODE ") || auth.substring(8).trim().isEmpty()) {
                refuse(exchange, 401, "Invalid AppCode");
                return;
            }
            byte[] image;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                image = Base64.getDecoder().decode(body.getString("image"));
            } catch (Exception e) {
                image = new byte[0];
            }
            if (image.length == 0) {
                refuse(exchange, 400, "Invalid Input - image");
                return;
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("request_id", sha256(image));
            result.put("image_size", image.length);
            result.put("name", "");
            for (String field : CARD_FIELDS) {
                result.put(field, new JSONArray());
            }
            byte[] out = result.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static void refuse(HttpExchange exchange, int code, String message) throws IOException {
        byte[] out = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("X-Ca-Error-Message", message);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
