// Stand-in for the OS token service (registered in Nacos as dravedor-boot-token-..., default port 9011):
// GET /token/createToken?token=<md5 sign>&userId= issues a token when the sign is MD5Helper.md5Hex(userId, key)
// with the key string that DravedorOSUtils holds; GET /token/getUser (header "token") names the user of a
// token it issued. The other stand-ins check tokens through isValid/userOf.
package dravedor.stubs.services;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class TokenService implements AutoCloseable {
    private static final Logger log = Logger.getLogger("platform-services.token");
    /** The sign key exactly as DravedorOSUtils.generateToken holds it. */
    static final String SIGN_KEY = "<TOKEN_SIGN_KEY>";

    /** token -> user id, for every token issued since start. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final Http.Server server;

    TokenService(String host, int port) throws IOException {
        this.server = Http.start("token", host, port, this::handle);
    }

    public int port() {
        return server.port();
    }

    /** The user a token was issued to, or null when this service did not issue it. */
    public String userOf(String token) {
        return token == null ? null : issued.get(token);
    }

    /** Throws an HTTP 401 failure unless the token was issued here; returns its user. */
    String requireUser(String token) {
        String user = userOf(token);
        if (user == null) {
            throw new Http.Failure(401, "Token无效或已过期：" + token);
        }
        return user;
    }

    /** The sign the caller must send for userId: MD5Helper.md5Hex(userId, key) = lower-case hex MD5 of userId + key (UTF-8). */
    static String sign(String userId) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((userId + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/token/createToken": {
                Http.requireMethod(exchange, "GET");
                Map<String, String> params = Http.query(exchange);
                String userId = params.get("userId");
                String givenSign = params.get("token");
                if (userId == null || userId.isEmpty()) {
                    Http.json(exchange, 200, Http.failure("userId不能为空"));
                } else if (givenSign == null || !givenSign.equals(sign(userId))) {
                    log.info("refused createToken for " + userId + ": bad sign");
                    Http.json(exchange, 200, Http.failure("签名错误"));
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    issued.put(token, userId);
                    log.info("issued token for " + userId);
                    Http.json(exchange, 200, success(token));
                }
                break;
            }
            case "/token/getUser": {
                Http.requireMethod(exchange, "GET");
                String token = exchange.getRequestHeaders().getFirst("token");
                String user = userOf(token);
                if (user == null) {
                    Http.json(exchange, 200, Http.failure("Token无效或已过期"));
                } else {
                    JSONObject result = new JSONObject(true);
                    result.put("UserId", user);
                    Http.json(exchange, 200, success(result));
                }
                break;
            }
            default:
                throw new Http.Failure(404, "接口不存在：" + path);
        }
    }

    private static JSONObject success(Object result) {
        JSONObject reply = new JSONObject(true);
        reply.put("success", true);
        reply.put("message", "");
        reply.put("result", result);
        return reply;
    }

    @Override
    public void close() {
        server.close();
    }
}
