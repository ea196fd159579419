// Stand-in for the application store whose base URL ProjectConstants.getAppStore() gives (default port 9020):
// GET /web/app/class answers {"errcode":0,"errmsg":"","content":[categories]} with the application categories
// of a data file (default: the bundled platform-services/app-class.json; a JSON array of {id, name}).
package dravedor.stubs.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class AppStore implements AutoCloseable {
    private final JSONArray categories;
    private final Http.Server server;

    AppStore(String host, int port, JSONArray categories) throws IOException {
        this.categories = categories;
        this.server = Http.start("appstore", host, port, this::handle);
    }

    public int port() {
        return server.port();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/web/app/class")) {
            throw new Http.Failure(404, "接口不存在：" + path);
        }
        Http.requireMethod(exchange, "GET");
        JSONObject reply = new JSONObject(true);
        reply.put("errcode", 0);
        reply.put("errmsg", "");
        reply.put("content", categories);
        Http.json(exchange, 200, reply);
    }

    @Override
    public void close() {
        server.close();
    }
}
