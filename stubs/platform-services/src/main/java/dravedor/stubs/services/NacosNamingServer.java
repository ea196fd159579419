// Stand-in for the Nacos 1.x naming server (default 127.0.0.1:8848): the HTTP open API under /nacos/v1/ns
// that com.alibaba.nacos:nacos-client 1.4.6 calls for registerInstance (POST /instance), deregisterInstance
// (DELETE /instance), its heartbeats (PUT /instance/beat), selectOneHealthyInstance and subscriptions
// (GET /instance/list) and getServicesOfServer (GET /service/list). Ephemeral instances that stop beating
// turn unhealthy after the heartbeat timeout and are removed after the delete timeout, as on the real server.
package dravedor.stubs.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Registrations exist only in this object's memory and are gone once it stops, whereas the real
 * Nacos 1.x server stores persistent instances in its replicated store and keeps them across
 * restarts.
 */
public final class NacosNamingServer implements AutoCloseable {
    private static final Logger log = Logger.getLogger("platform-services.nacos");
    private static final String BASE = "/nacos/v1/ns";
    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final String DEFAULT_NAMESPACE = "public";
    private static final String DEFAULT_CLUSTER = "DEFAULT";
    /** Nacos response codes read by the client's beat task. */
    private static final int CODE_OK = 10200;
    private static final int CODE_RESOURCE_NOT_FOUND = 20404;

    /** One registered instance. */
    private static final class Inst {
        String ip;
        int port;
        String cluster;
        String groupedService;
        double weight;
        boolean enabled;
        boolean ephemeral;
        boolean healthy;
        Map<String, String> metadata;
        long lastBeat;

        String key() {
            return ip + "#" + port + "#" + cluster;
        }

        long metaMillis(String key, long fallback) {
            try {
                return metadata.containsKey(key) ? Long.parseLong(metadata.get(key)) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final long beatTimeoutMillis;
    private final long deleteTimeoutMillis;
    private final long cacheMillis;
    /** namespace -> grouped service name (group@@name) -> instance key -> instance. */
    private final Map<String, Map<String, Map<String, Inst>>> registry = new HashMap<>();
    private final Http.Server server;
    private final ScheduledExecutorService checker;

    NacosNamingServer(String host, int port, long beatTimeoutMillis, long deleteTimeoutMillis, long cacheMillis) throws IOException {
        this.beatTimeoutMillis = beatTimeoutMillis;
        this.deleteTimeoutMillis = deleteTimeoutMillis;
        this.cacheMillis = cacheMillis;
        if (beatTimeoutMillis < 6000) {
            log.warning("beat timeout " + beatTimeoutMillis + " ms: nacos-client sends its first beat 5 s after registering, so instances will flap");
        }
        this.server = Http.start("nacos", host, port, this::handle);
        this.checker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nacos-beat-check");
            t.setDaemon(true);
            return t;
        });
        long period = Math.max(100, Math.min(1000, beatTimeoutMillis / 5));
        checker.scheduleWithFixedDelay(this::checkBeats, period, period, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return server.port();
    }

    /** Registers an instance that is not checked by heartbeats (a Nacos "persistent" instance). */
    public synchronized void registerPersistent(String serviceName, String ip, int port, Map<String, String> metadata) {
        Inst inst = new Inst();
        inst.ip = ip;
        inst.port = port;
        inst.cluster = DEFAULT_CLUSTER;
        inst.groupedService = grouped(serviceName, DEFAULT_GROUP);
        inst.weight = 1;
        inst.enabled = true;
        inst.ephemeral = false;
        inst.healthy = true;
        inst.metadata = new HashMap<>(metadata);
        put(DEFAULT_NAMESPACE, inst);
    }

    public synchronized void deregister(String serviceName, String ip, int port) {
        remove(DEFAULT_NAMESPACE, grouped(serviceName, DEFAULT_GROUP), ip + "#" + port + "#" + DEFAULT_CLUSTER);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod().toUpperCase();
        Map<String, String> params = Http.params(exchange);
        String namespace = params.getOrDefault("namespaceId", DEFAULT_NAMESPACE);
        if (namespace.isEmpty()) {
            namespace = DEFAULT_NAMESPACE;
        }
        switch (method + " " + path) {
            case "POST " + BASE + "/instance":
                register(namespace, params);
                Http.text(exchange, 200, "text/plain;charset=UTF-8", "ok");
                break;
            case "DELETE " + BASE + "/instance":
                synchronized (this) {
                    remove(namespace, grouped(required(params, "serviceName"), params.get("groupName")),
                            required(params, "ip") + "#" + Integer.parseInt(required(params, "port")) + "#"
                                    + params.getOrDefault("clusterName", DEFAULT_CLUSTER));
                }
                Http.text(exchange, 200, "text/plain;charset=UTF-8", "ok");
                break;
            case "PUT " + BASE + "/instance/beat":
                Http.json(exchange, 200, beat(namespace, params));
                break;
            case "GET " + BASE + "/instance/list":
                Http.json(exchange, 200, list(namespace, params));
                break;
            case "GET " + BASE + "/service/list":
                Http.json(exchange, 200, serviceList(namespace, params));
                break;
            default:
                throw new Http.Failure(404, "no such api: " + method + " " + path);
        }
    }

    private synchronized void register(String namespace, Map<String, String> params) {
        Inst inst = new Inst();
        inst.ip = required(params, "ip");
        inst.port = parsePort(required(params, "port"));
        inst.cluster = nonEmpty(params.get("clusterName"), DEFAULT_CLUSTER);
        inst.groupedService = grouped(required(params, "serviceName"), params.get("groupName"));
        inst.weight = Double.parseDouble(nonEmpty(params.get("weight"), "1"));
        inst.enabled = Boolean.parseBoolean(nonEmpty(params.get("enable"), "true"));
        inst.ephemeral = Boolean.parseBoolean(nonEmpty(params.get("ephemeral"), "true"));
        inst.healthy = Boolean.parseBoolean(nonEmpty(params.get("healthy"), "true"));
        inst.metadata = new HashMap<>();
        String metadata = params.get("metadata");
        if (metadata != null && !metadata.isEmpty()) {
            JSON.parseObject(metadata).forEach((k, v) -> inst.metadata.put(k, v == null ? null : v.toString()));
        }
        put(namespace, inst);
    }

    private void put(String namespace, Inst inst) {
        inst.lastBeat = System.currentTimeMillis();
        services(namespace).computeIfAbsent(inst.groupedService, k -> new LinkedHashMap<>()).put(inst.key(), inst);
        log.info(String.format("registered %s %s:%d metadata=%s", inst.groupedService, inst.ip, inst.port, inst.metadata));
    }

    private void remove(String namespace, String groupedService, String key) {
        Map<String, Inst> instances = services(namespace).get(groupedService);
        if (instances != null && instances.remove(key) != null) {
            log.info("deregistered " + groupedService + " " + key);
            if (instances.isEmpty()) {
                services(namespace).remove(groupedService);
            }
        }
    }

    private synchronized JSONObject beat(String namespace, Map<String, String> params) {
        JSONObject beat = params.containsKey("beat") && !params.get("beat").isEmpty() ? JSON.parseObject(params.get("beat")) : null;
        String groupedService = grouped(required(params, "serviceName"), params.get("groupName"));
        String ip = beat != null ? beat.getString("ip") : required(params, "ip");
        int port = beat != null ? beat.getIntValue("port") : parsePort(required(params, "port"));
        String cluster = beat != null ? nonEmpty(beat.getString("cluster"), DEFAULT_CLUSTER) : nonEmpty(params.get("clusterName"), DEFAULT_CLUSTER);
        Inst inst = services(namespace).getOrDefault(groupedService, Map.of()).get(ip + "#" + port + "#" + cluster);
        long defaultInterval = Math.min(5000, Math.max(100, beatTimeoutMillis / 3));
        JSONObject reply = new JSONObject(true);
        // The client reads clientBeatInterval from every reply, the not-found one included.
        reply.put("clientBeatInterval", inst == null ? defaultInterval : inst.metaMillis("preserved.heart.beat.interval", defaultInterval));
        if (inst == null) {
            if (beat == null) {
                // The client registers the instance again when it gets this code.
                reply.put("code", CODE_RESOURCE_NOT_FOUND);
                return reply;
            }
            // A full beat carries the whole instance: register it from the beat, as the real server does.
            inst = new Inst();
            inst.ip = ip;
            inst.port = port;
            inst.cluster = cluster;
            inst.groupedService = groupedService;
            inst.weight = beat.containsKey("weight") ? beat.getDoubleValue("weight") : 1;
            inst.enabled = true;
            inst.ephemeral = true;
            inst.healthy = true;
            inst.metadata = new HashMap<>();
            JSONObject metadata = beat.getJSONObject("metadata");
            if (metadata != null) {
                Inst target = inst;
                metadata.forEach((k, v) -> target.metadata.put(k, v == null ? null : v.toString()));
            }
            put(namespace, inst);
        }
        inst.lastBeat = System.currentTimeMillis();
        if (!inst.healthy) {
            inst.healthy = true;
            log.info(String.format("%s %s:%d is healthy again (beat received)", inst.groupedService, inst.ip, inst.port));
        }
        reply.put("clientBeatInterval", inst.metaMillis("preserved.heart.beat.interval", defaultInterval));
        reply.put("code", CODE_OK);
        reply.put("lightBeatEnabled", true);
        return reply;
    }

    /**
     * The udpPort parameter that nacos-client sends with this query is ignored, so subscribers get
     * no UDP push when instances change, as they do from the real server. A subscribed client sees
     * a change only when it polls again, after the cacheMillis given in the reply.
     */
    private synchronized JSONObject list(String namespace, Map<String, String> params) {
        checkBeats();
        String groupedService = grouped(required(params, "serviceName"), params.get("groupName"));
        String clusters = params.getOrDefault("clusters", "");
        List<String> wanted = clusters.isEmpty() ? List.of() : Arrays.asList(clusters.split(","));
        boolean healthyOnly = Boolean.parseBoolean(params.getOrDefault("healthyOnly", "false"));
        JSONArray hosts = new JSONArray();
        for (Inst inst : services(namespace).getOrDefault(groupedService, Map.of()).values()) {
            if (!inst.enabled || (healthyOnly && !inst.healthy) || (!wanted.isEmpty() && !wanted.contains(inst.cluster))) {
                continue;
            }
            JSONObject host = new JSONObject(true);
            host.put("instanceId", inst.ip + "#" + inst.port + "#" + inst.cluster + "#" + inst.groupedService);
            host.put("ip", inst.ip);
            host.put("port", inst.port);
            host.put("weight", inst.weight);
            host.put("healthy", inst.healthy);
            host.put("enabled", inst.enabled);
            host.put("ephemeral", inst.ephemeral);
            host.put("clusterName", inst.cluster);
            host.put("serviceName", inst.groupedService);
            host.put("metadata", new TreeMap<>(inst.metadata));
            hosts.add(host);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("name", groupedService);
        reply.put("groupName", groupedService.substring(0, groupedService.indexOf("@@")));
        reply.put("clusters", clusters);
        reply.put("cacheMillis", cacheMillis);
        reply.put("hosts", hosts);
        reply.put("lastRefTime", System.currentTimeMillis());
        reply.put("checksum", Integer.toHexString(hosts.toJSONString().hashCode()));
        reply.put("allIPs", false);
        reply.put("reachProtectionThreshold", false);
        reply.put("valid", true);
        return reply;
    }

    private synchronized JSONObject serviceList(String namespace, Map<String, String> params) {
        checkBeats();
        String prefix = nonEmpty(params.get("groupName"), DEFAULT_GROUP) + "@@";
        int pageNo = Math.max(1, Integer.parseInt(nonEmpty(params.get("pageNo"), "1")));
        int pageSize = Math.max(1, Integer.parseInt(nonEmpty(params.get("pageSize"), "10")));
        List<String> names = new ArrayList<>();
        for (String grouped : services(namespace).keySet()) {
            if (grouped.startsWith(prefix)) {
                names.add(grouped.substring(prefix.length()));
            }
        }
        names.sort(null);
        long from = (long) (pageNo - 1) * pageSize;
        List<String> page = from >= names.size() ? List.of() : names.subList((int) from, (int) Math.min(names.size(), from + pageSize));
        JSONObject reply = new JSONObject(true);
        reply.put("count", names.size());
        reply.put("doms", page);
        return reply;
    }

    /** Marks ephemeral instances without a recent beat unhealthy, and removes the long-silent ones. */
    private synchronized void checkBeats() {
        long now = System.currentTimeMillis();
        for (Map<String, Map<String, Inst>> services : registry.values()) {
            services.values().removeIf(instances -> {
                instances.values().removeIf(inst -> {
                    // Persistent instances are skipped and stay healthy until they are
                    // deregistered, unlike the real server, which health-checks persistent
                    // instances itself (by TCP by default) and marks them unhealthy when the check
                    // fails.
                    if (!inst.ephemeral) {
                        return false;
                    }
                    long silent = now - inst.lastBeat;
                    if (silent > inst.metaMillis("preserved.ip.delete.timeout", deleteTimeoutMillis)) {
                        log.info(String.format("removed %s %s:%d (no beat for %d ms)", inst.groupedService, inst.ip, inst.port, silent));
                        return true;
                    }
                    if (inst.healthy && silent > inst.metaMillis("preserved.heart.beat.timeout", beatTimeoutMillis)) {
                        inst.healthy = false;
                        log.info(String.format("%s %s:%d is unhealthy (no beat for %d ms)", inst.groupedService, inst.ip, inst.port, silent));
                    }
                    return false;
                });
                return instances.isEmpty();
            });
        }
    }

    private Map<String, Map<String, Inst>> services(String namespace) {
        return registry.computeIfAbsent(namespace, k -> new TreeMap<>());
    }

    private static String grouped(String serviceName, String groupName) {
        return serviceName.contains("@@") ? serviceName : nonEmpty(groupName, DEFAULT_GROUP) + "@@" + serviceName;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Http.Failure(400, "Param '" + name + "' is required.");
        }
        return value;
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new Http.Failure(400, "invalid port: " + port);
        }
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Override
    public void close() {
        checker.shutdownNow();
        server.close();
    }
}
