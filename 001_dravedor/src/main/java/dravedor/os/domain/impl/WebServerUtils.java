package dravedor.os.domain.impl;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Keeps the port the embedded web server really listens on (Config.xml may ask for port 0).
 */
@Component
public class WebServerUtils implements ApplicationListener<WebServerInitializedEvent> {
    /**
     * -1 means no WebServerInitializedEvent yet. volatile lets request threads see the port set by
     * the startup thread.
     */
    private static volatile int webServerPort = -1;

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // When Config.xml asks for port 0, this is the port actually assigned.
        webServerPort = event.getWebServer().getPort();
    }

    /**
     * @return Web服务端口；Web服务未启动时抛出异常
     */
    public static String getWebServerPort() {
        if (webServerPort < 0) {
            throw new IllegalStateException("Web服务尚未启动，无法获取端口");
        }
        return String.valueOf(webServerPort);
    }
}
