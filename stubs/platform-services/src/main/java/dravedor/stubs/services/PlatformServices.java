// Stand-in launcher (no product counterpart): starts, on loopback, the stand-ins for the outside servers that
// the domains talk to — Nacos naming (8848), token service (9011), bus service (9010), the master's MIX apps
// (18000) and the app store (9020) — and registers the token and bus services in the Nacos stand-in.
// Command line: java -jar platform-services-1.0.0.jar [--option=value ...] (see Settings);
// tests: try (PlatformServices s = PlatformServices.start("--nacos-port=0", ...)) { ... }.
package dravedor.stubs.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public final class PlatformServices implements AutoCloseable {
    private static final Logger log = Logger.getLogger("platform-services");

    /**
     * Options, each settable as --name=value (name = field name in kebab case, e.g. --nacos-port=8848).
     * A port of 0 takes any free port; a port below 0 leaves that stand-in out.
     */
    public static final class Settings {
        public String host = "127.0.0.1";
        public int nacosPort = 8848;
        public int tokenPort = 9011;
        public int busPort = 9010;
        public int mixPort = 18000;
        public int appstorePort = 9020;
        /** Domain labels for the bus service; null = bundled platform-services/bus-domains.json. */
        public String busData;
        /** Forms, bills and workbooks for the MIX form app; null = bundled platform-services/mix-form.json. */
        public String formData;
        /** Application categories for the app store; null = bundled platform-services/app-class.json. */
        public String appstoreData;
        /** JSON lines file that each received message is appended to; null = memory and log only. */
        public String messagesFile;
        /** An ephemeral instance without a beat for this long turns unhealthy (Nacos default 15 s). */
        public long beatTimeout = 15000;
        /** ... and is removed after this long (Nacos default 30 s). */
        public long deleteTimeout = 30000;
        /** How often clients refresh a subscribed service (the list reply's cacheMillis). */
        public long cacheMillis = 1000;
        public String tokenServiceName = "dravedor-boot-token-service";
        public String busServiceName = "dravedor-boot-bus-service";

        public static Settings parse(String... args) {
            Settings settings = new Settings();
            for (String arg : args) {
                int eq = arg.indexOf('=');
                if (!arg.startsWith("--") || eq < 0) {
                    throw new IllegalArgumentException("选项格式为--name=value：" + arg);
                }
                settings.set(arg.substring(2, eq), arg.substring(eq + 1));
            }
            return settings;
        }

        private void set(String option, String value) {
            StringBuilder fieldName = new StringBuilder();
            for (String word : option.split("-")) {
                fieldName.append(fieldName.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
            }
            try {
                Field field = Settings.class.getField(fieldName.toString());
                if (field.getType() == int.class) {
                    field.setInt(this, Integer.parseInt(value));
                } else if (field.getType() == long.class) {
                    field.setLong(this, Long.parseLong(value));
                } else {
                    field.set(this, value.isEmpty() ? null : value);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new IllegalArgumentException("未知选项：--" + option);
            }
        }
    }

    private final Settings settings;
    private final List<AutoCloseable> started = new ArrayList<>();
    private NacosNamingServer nacos;
    private TokenService tokens;
    private BusService bus;
    private MixApps mix;
    private AppStore appStore;

    private PlatformServices(Settings settings) {
        this.settings = settings;
    }

    /** Starts the stand-ins with command-line style options; close() stops them. */
    public static PlatformServices start(String... args) throws IOException {
        return start(Settings.parse(args));
    }

    public static PlatformServices start(Settings settings) throws IOException {
        PlatformServices services = new PlatformServices(settings);
        try {
            services.startAll();
        } catch (IOException | RuntimeException e) {
            services.close();
            throw e;
        }
        return services;
    }

    private void startAll() throws IOException {
        String host = settings.host;
        if (settings.nacosPort >= 0) {
            nacos = keep(new NacosNamingServer(host, settings.nacosPort, settings.beatTimeout, settings.deleteTimeout, settings.cacheMillis));
        }
        if (settings.tokenPort >= 0) {
            tokens = keep(new TokenService(host, settings.tokenPort));
            register(settings.tokenServiceName, tokens.port());
        }
        if ((settings.busPort >= 0 || settings.mixPort >= 0) && tokens == null) {
            throw new IllegalArgumentException("总线服务和MIX应用需要Token服务");
        }
        if (settings.busPort >= 0) {
            bus = keep(new BusService(host, settings.busPort, tokens, (JSONArray) parse(read(settings.busData, "bus-domains.json"))));
            register(settings.busServiceName, bus.port());
        }
        if (settings.mixPort >= 0) {
            MixFormApp form = new MixFormApp((JSONObject) parse(read(settings.formData, "mix-form.json")));
            MixMsgNotifyApp msgNotify = new MixMsgNotifyApp(settings.messagesFile == null ? null : Paths.get(settings.messagesFile));
            mix = keep(new MixApps(host, settings.mixPort, tokens, form, msgNotify));
        }
        if (settings.appstorePort >= 0) {
            appStore = keep(new AppStore(host, settings.appstorePort, (JSONArray) parse(read(settings.appstoreData, "app-class.json"))));
        }
    }

    private <T extends AutoCloseable> T keep(T service) {
        started.add(service);
        return service;
    }

    /** Registers a stand-in in the Nacos stand-in of this JVM as a persistent instance; removed again on close. */
    private void register(String serviceName, int port) {
        if (nacos == null) {
            return;
        }
        nacos.registerPersistent(serviceName, settings.host, port, Collections.emptyMap());
        started.add(() -> nacos.deregister(serviceName, settings.host, port));
    }

    /** Data files are JSON (comments allowed); the order of their keys is kept. */
    private static Object parse(String json) {
        return JSON.parse(json, Feature.OrderedField);
    }

    private static String read(String file, String bundled) throws IOException {
        if (file != null) {
            return new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8);
        }
        try (InputStream in = PlatformServices.class.getResourceAsStream("/platform-services/" + bundled)) {
            if (in == null) {
                throw new IOException("缺少内置数据文件：platform-services/" + bundled);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The value for the domains' nacos.serverAddr setting, e.g. 127.0.0.1:8848. */
    public String nacosServerAddr() {
        return settings.host + ":" + nacos.port();
    }

    public int tokenPort() {
        return tokens.port();
    }

    public int busPort() {
        return bus.port();
    }

    public int mixPort() {
        return mix.port();
    }

    /** The app store base URL, e.g. http://127.0.0.1:9020 (what ProjectConstants.getAppStore() should give). */
    public String appStoreUrl() {
        return "http://" + settings.host + ":" + appStore.port();
    }

    /** The messages the MIX msgnotify stand-ins of this JVM received, oldest first. */
    public List<ReceivedMessage> messages() {
        return MixMsgNotifyApp.received();
    }

    /** The MIX port for a master domain port: its first two digits followed by "000", as the clients compute it. */
    public static int mixPortFor(int masterPort) {
        return Integer.parseInt(String.valueOf(masterPort).substring(0, 2) + "000");
    }

    @Override
    public void close() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).close();
            } catch (Exception e) {
                log.warning("stopping " + started.get(i) + " failed: " + e);
            }
        }
        started.clear();
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s [%3$s] %5$s%6$s%n");
        }
        PlatformServices services = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(services::close));
        Settings s = services.settings;
        StringBuilder summary = new StringBuilder("platform-services stand-ins started:");
        if (services.nacos != null) {
            summary.append("\n  Nacos naming server      ").append(services.nacosServerAddr());
        }
        if (services.tokens != null) {
            summary.append("\n  token service            http://").append(s.host).append(':').append(services.tokenPort())
                    .append(" (Nacos ").append(s.tokenServiceName).append(')');
        }
        if (services.bus != null) {
            summary.append("\n  bus service              http://").append(s.host).append(':').append(services.busPort())
                    .append(" (Nacos ").append(s.busServiceName).append(')');
        }
        if (services.mix != null) {
            summary.append("\n  MIX form/msgnotify apps  http://").append(s.host).append(':').append(services.mixPort()).append("/MIX/web/apps/");
            summary.append(s.messagesFile == null ? "" : " (messages also in " + Paths.get(s.messagesFile).toAbsolutePath() + ")");
        }
        if (services.appStore != null) {
            summary.append("\n  app store                ").append(services.appStoreUrl());
        }
        log.info(summary.toString());
    }
}
