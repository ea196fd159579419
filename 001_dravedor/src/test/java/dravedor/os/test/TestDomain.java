package dravedor.os.test;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Test harness: one domain server started from a copy of a settings folder, on a free port (server.port 0),
 * in its own class loader, so its statics are its own (several domains run in one test JVM).
 * Code runs inside the domain through call(), by class and method name, with JDK types only.
 */
public final class TestDomain implements Closeable {
    /**
     * Shared by every TestDomain, because it only sends requests and holds no domain state.
     */
    private static final HttpClient http = HttpClient.newHttpClient();
    private final URLClassLoader loader;
    private final Closeable context;
    public final int port;

    /** replacements: pairs of text to replace in the copy's Config.xml (e.g. the Nacos address) */
    public TestDomain(String settingsFolder, String... replacements) throws Exception {
        File dir = Files.createTempDirectory("domain").toFile();
        FileUtils.copyDirectory(new File(settingsFolder), dir);
        Path config = dir.toPath().resolve("Config.xml");
        // "$10" is group 1 followed by a literal 0, since the pattern has one group. value="8080"
        // becomes value="0", so the server takes a free port. Only the first server.port is
        // changed.
        String text = Files.readString(config).replaceFirst("(name=\"server.port\" value=\")\\d+", "$10");
        // Pairs of from and to text, replacing every occurrence. An odd count fails on the last
        // entry.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(config, text);
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // Parent is the platform loader, not the test's own, so all framework classes and their
        // statics load afresh for this domain.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // the JVM takes one URL stream handler factory: Tomcat of each domain's loader must not claim it
        call("org.apache.catalina.webresources.TomcatURLStreamHandlerFactory", "disable");
        // Started only after Config.xml is rewritten, since start reads the copy in dir.
        context = (Closeable) call("dravedor.erp.framework.core.DravedorServer", "start", dir);
        // Read only after start, when the bound port is known.
        port = Integer.parseInt((String) call("dravedor.os.domain.impl.WebServerUtils", "getWebServerPort"));
    }

    /** calls a public static method of a class loaded in the domain */
    public Object call(String className, String methodName, Object... args) throws Exception {
        Thread thread = Thread.currentThread();
        // Frameworks inside the domain look classes up through the context loader. It is restored
        // in finally, even when the call throws.
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // Takes the first public method with this name and argument count. Overloads of equal
            // arity are not told apart. Exceptions thrown by the method arrive wrapped in
            // InvocationTargetException.
            for (Method method : loader.loadClass(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** POST to http://127.0.0.1:port/DravedorERP/web + path; headers are name, value pairs */
    public String post(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/DravedorERP/web" + path))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // Returns the body whatever the HTTP status.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }

    @Override
    public void close() {
        try {
            // The context closes before the loader, so shutdown can still load classes from it.
            context.close();
            loader.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
