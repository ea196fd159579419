// Stand-in for the master domain's MIX application server (port = first two digits of the master's port + "000",
// default 18000): hosts the dravedor.os.form and dravedor.os.msgnotify apps under /MIX/web/apps/ and lets a
// request through only when its "token" header holds a token that the token service issued.
package dravedor.stubs.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class MixApps implements AutoCloseable {
    private final TokenService tokens;
    private final MixFormApp form;
    private final MixMsgNotifyApp msgNotify;
    private final Http.Server server;

    MixApps(String host, int port, TokenService tokens, MixFormApp form, MixMsgNotifyApp msgNotify) throws IOException {
        this.tokens = tokens;
        this.form = form;
        this.msgNotify = msgNotify;
        this.server = Http.start("mix", host, port, this::handle);
    }

    public int port() {
        return server.port();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean isForm = path.startsWith(MixFormApp.BASE + "/");
        boolean isMsg = path.startsWith(MixMsgNotifyApp.BASE + "/");
        if (!isForm && !isMsg) {
            throw new Http.Failure(404, "应用不存在：" + path);
        }
        String user = tokens.requireUser(exchange.getRequestHeaders().getFirst("token"));
        if (isForm) {
            form.handle(exchange, path.substring(MixFormApp.BASE.length()));
        } else {
            msgNotify.handle(exchange, path.substring(MixMsgNotifyApp.BASE.length()), user);
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
