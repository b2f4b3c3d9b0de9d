/*
 * Stand-in for the cloud assistant's server (not to be had): its /api/wzs/get-third-user endpoint on
 * loopback. It decrypts the posted body with MysoftAesCrypt's default key and answers the user built
 * from the fields it received, in NewHttpUtil's response shape; a missing access_token or
 * wzs_user_id gets a business error (code other than 1). Tests start it and pass getHost() as the
 * host field of the scheme's param.
 */
package com.zalrevio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.entity.Constant;
import com.zalrevio.util.MysoftAesCrypt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Serves one loopback endpoint on a free port until stop(). Each body is decrypted with
 * MysoftAesCrypt, and the reply echoes its wzs_user_id, tenant_id, app_code and platform as the
 * user. A missing access_token query parameter is checked before decrypting and gives success 1
 * with code 40001. An empty wzs_user_id gives code 40004. A decrypted body that is not a JSON
 * object gives success 0.
 */
public class ThirdUserServer {

    public static final int CODE_NO_TOKEN = 40001;
    public static final int CODE_NO_USER = 40004;

    private final HttpServer server;

    /**
     * 在回环地址的空闲端口上启动
     */
    public ThirdUserServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(Constant.GET_THIRD_USER, this::handle);
        server.start();
    }

    /**
     * @return 形如 http://127.0.0.1:port 的服务地址
     */
    public String getHost() {
        InetAddress address = server.getAddress().getAddress();
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        JSONObject response = new JSONObject();
        try {
            if (queryParameter(exchange.getRequestURI().getRawQuery(), "access_token").isEmpty()) {
                response.put("success", 1).put("data", data(CODE_NO_TOKEN, "缺少 access_token"));
            } else {
                JSONObject received;
                try {
                    received = new JSONObject(MysoftAesCrypt.decrypt(body));
                } catch (JSONException e) {
                    received = null;
                }
                if (received == null) {
                    response.put("success", 0).put("data", "请求内容无法解密");
                } else if (received.optString("wzs_user_id").isEmpty()) {
                    response.put("success", 1).put("data", data(CODE_NO_USER, "缺少 wzs_user_id"));
                } else {
                    JSONObject user = new JSONObject();
                    user.put("wzs_user_id", received.optString("wzs_user_id"));
                    user.put("tenant_id", received.optString("tenant_id"));
                    user.put("app_code", received.optString("app_code"));
                    user.put("platform", received.optInt("platform"));
                    response.put("success", 1).put("data", data(1, "获取成功").put("user", user));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = response.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject data(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String queryParameter(String query, String name) throws UnsupportedEncodingException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(pair.substring(0, eq))) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
