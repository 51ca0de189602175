// 认证服务(passport)的简易替身，不是真实服务，仅供本地运行使用。
// 用法: java stubs/Passport.java PORT TOKEN=USERNAME ...，应用以 http.proxyHost/http.proxyPort 指向它。
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves on loopback with tokens from TOKEN=USERNAME arguments; /checkUser returns code 1000 with
 * the token's username, else 1004, and operation records are only printed.
 */
public class Passport {

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            users.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        // 校验表单字段token，返回用户信息
        server.createContext("/checkUser", ex -> {
            String username = users.get(body(ex).replaceFirst("^token=", ""));
            reply(ex, username == null ? "{\"responseCode\":1004,\"message\":\"invalid token\"}"
                    : "{\"responseCode\":1000,\"data\":{\"username\":\"" + username + "\"}}");
        });
        // 记录用户操作
        server.createContext("/operation/processOperation", ex -> {
            System.out.println("操作记录: " + body(ex));
            reply(ex, "{\"responseCode\":1000}");
        });
        server.start();
    }

    private static String body(HttpExchange ex) throws IOException {
        return URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
