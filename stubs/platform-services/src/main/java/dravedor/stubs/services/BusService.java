// Stand-in for the OS bus/management service (registered in Nacos as dravedor-boot-bus-..., default port 9010):
// POST /manage/doMainInfo, with a "token" header issued by the token service, answers
// {"code":0,"result":[{"pathName","ownName"}]} with the domain labels of a data file
// (default: the bundled platform-services/bus-domains.json; a JSON array of {pathName, ownName}).
package dravedor.stubs.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.logging.Logger;

public final class BusService implements AutoCloseable {
    private static final Logger log = Logger.getLogger("platform-services.bus");

    private final JSONArray domains;
    private final TokenService tokens;
    private final Http.Server server;

    BusService(String host, int port, TokenService tokens, JSONArray domains) throws IOException {
        for (int i = 0; i < domains.size(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            if (domain.getString("pathName") == null || domain.getString("ownName") == null) {
                throw new IllegalArgumentException("域标签数据缺少pathName或ownName：" + domain);
            }
        }
        this.domains = domains;
        this.tokens = tokens;
        this.server = Http.start("bus", host, port, this::handle);
    }

    public int port() {
        return server.port();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/manage/doMainInfo")) {
            throw new Http.Failure(404, "接口不存在：" + path);
        }
        Http.requireMethod(exchange, "POST");
        JSONObject reply = new JSONObject(true);
        String user = tokens.userOf(exchange.getRequestHeaders().getFirst("token"));
        if (user == null) {
            reply.put("code", 401);
            reply.put("message", "Token无效或已过期");
        } else {
            log.info("doMainInfo for " + user);
            reply.put("code", 0);
            reply.put("message", "");
            reply.put("result", domains.clone());
        }
        Http.json(exchange, 200, reply);
    }

    @Override
    public void close() {
        server.close();
    }
}
