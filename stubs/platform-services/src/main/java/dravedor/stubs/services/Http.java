// Stand-in plumbing (no product counterpart): the small HTTP helpers that the outside-server stand-ins
// share on top of the JDK's com.sun.net.httpserver: one loopback server per port, query/form decoding,
// a multipart/form-data reader and JSON replies.
package dravedor.stubs.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private Http() {
    }

    /** A request handler that may throw; failures become HTTP errors. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** An error answered with the given status and a {success:false, message} body. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A started server and the threads serving it. */
    static final class Server implements AutoCloseable {
        final HttpServer server;
        private final ExecutorService executor;

        private Server(HttpServer server, ExecutorService executor) {
            this.server = server;
            this.executor = executor;
        }

        int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    /** Starts one server on host:port (0 = any free port) that sends every request to the handler. */
    static Server start(String name, String host, int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        Logger log = Logger.getLogger("platform-services." + name);
        server.createContext("/", exchange -> serve(log, handler, exchange));
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return new Server(server, executor);
    }

    private static void serve(Logger log, Handler handler, HttpExchange exchange) throws IOException {
        try {
            handler.handle(exchange);
        } catch (Failure f) {
            log.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + f.status + " " + f.getMessage());
            json(exchange, f.status, failure(f.getMessage()));
        } catch (Exception e) {
            log.log(Level.WARNING, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed", e);
            json(exchange, 500, failure(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    static JSONObject failure(String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("success", false);
        reply.put("message", message);
        return reply;
    }

    static void requireMethod(HttpExchange exchange, String method) {
        if (!method.equalsIgnoreCase(exchange.getRequestMethod())) {
            throw new Failure(405, "请求方法不支持：" + exchange.getRequestMethod());
        }
    }

    static void text(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void json(HttpExchange exchange, int status, Object body) throws IOException {
        text(exchange, status, "application/json;charset=UTF-8", JSON.toJSONString(body));
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    /** The decoded query string parameters (first value of each name). */
    static Map<String, String> query(HttpExchange exchange) {
        return decodeForm(exchange.getRequestURI().getRawQuery());
    }

    /** Query parameters plus, for a url-encoded form body, the body's parameters. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body(exchange), StandardCharsets.UTF_8)).forEach(params::putIfAbsent);
        }
        return params;
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(key, value);
        }
        return map;
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            Charset charset = StandardCharsets.UTF_8;
            Matcher m = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
            if (m.find()) {
                charset = Charset.forName(m.group(1).trim());
            }
            return new String(data, charset);
        }
    }

    private static final Pattern DISPOSITION_PARAM = Pattern.compile("([\\w*]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]*))");

    /** Reads a multipart/form-data request body into its parts, in order. */
    static List<Part> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find()) {
            throw new Failure(400, "需要multipart/form-data请求：" + type);
        }
        byte[] body = body(exchange);
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            int headerStart = pos + 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, crlf2, headerStart);
            if (headerEnd < 0) {
                break;
            }
            int next = indexOf(body, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter), headerEnd + 4);
            if (next < 0) {
                break;
            }
            String name = null;
            String fileName = null;
            String contentType = null;
            for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (header.equals("content-type")) {
                    contentType = value;
                } else if (header.equals("content-disposition")) {
                    Matcher pm = DISPOSITION_PARAM.matcher(value);
                    while (pm.find()) {
                        String key = pm.group(1).toLowerCase(Locale.ROOT);
                        String v = pm.group(2) != null ? pm.group(2).replaceAll("\\\\(.)", "$1") : pm.group(3).trim();
                        if (key.equals("name")) {
                            name = v;
                        } else if (key.equals("filename") && fileName == null) {
                            fileName = v;
                        } else if (key.equals("filename*")) {
                            // RFC 5987: charset'lang'percent-encoded
                            int q = v.indexOf('\'', v.indexOf('\'') + 1);
                            fileName = URLDecoder.decode(v.substring(q + 1).replace("+", "%2B"), Charset.forName(v.substring(0, v.indexOf('\''))));
                        }
                    }
                }
            }
            parts.add(new Part(name, fileName, contentType, Arrays.copyOfRange(body, headerEnd + 4, next)));
            pos = next + 2;
        }
        throw new Failure(400, "multipart请求体格式错误");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
