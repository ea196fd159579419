/*
 * Starts the platform services with bus data naming only DomainA, then two domains in one JVM:
 * DomainA, and DomainB in debug with a solution holding a listener compiled at runtime. Tests
 * reach into either domain with call on InDomain, which runs there, and over HTTP with post. They
 * check the domain registrations, token sign-in, forwarding of messages to the master, and
 * listener execution. Only DomainA records published events, so messages sent from DomainB are
 * read back on DomainA. One test starts its own services with a minimal HTTP bus to check
 * registration when the bus gives no result.
 */
package dravedor.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import dravedor.os.test.InDomain;
import dravedor.os.test.TestDomain;
import dravedor.os.web.GOTEntityListTest;
import dravedor.stubs.services.PlatformServices;

/** The stand-ins, DomainA (master) and DomainB in one JVM; the bus data knows DomainA only. */
class DomainsTest {
    /**
     * Class name passed to call, which runs InDomain's static methods inside the chosen domain.
     */
    static final String IN = InDomain.class.getName();
    static PlatformServices services;
    static TestDomain a, b;

    @BeforeAll
    static void start() throws Exception {
        Path busData = Files.createTempFile("bus", ".json");
        Files.write(busData, "[{\"pathName\":\"DomainA\",\"ownName\":\"总部\"}]".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets each service pick a free port. -1 is given for the services these tests do
        // not use, as the noBus case below also does for the bus.
        services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1",
                "--bus-data=" + busData);
        // The string pair swaps the registry address written in the settings for the one the
        // services actually bound.
        a = new TestDomain("../settings/DomainA", "127.0.0.1:8848", services.nacosServerAddr());
        // DomainB uses the prepared settings so its solution holds the compiled listener. The
        // extra pair switches debug on.
        b = new TestDomain(withListenerInSolution(), "127.0.0.1:8848", services.nacosServerAddr(),
                "name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
        // Only DomainA records events, so DomainB's multicasts are read back here.
        a.call(IN, "recordPublished");
    }

    /** DomainB's settings with the test solution, its classes/ holding a listener compiled there (not on the test class path) */
    static String withListenerInSolution() throws Exception {
        // Settings path with the demo solution. The listener's class files are then written under
        // its Solutions/demo/classes.
        String settings = GOTEntityListTest.withDemoSolution("../settings/DomainB");
        Path source = Files.createTempDirectory("src").resolve("DemoListener.java");
        // The listener hands each message to a new InDomain, so execute's calls show up in seen.
        // NotAListener sits in the same source file so the test can try a class that does not
        // implement MessageListener.
        Files.writeString(source, "package demo; public class DemoListener implements com.calvito.tools.message.MessageListener {"
                + " public void onMessage(String topic, String tag, String body) { new " + IN + "().onMessage(topic, tag, body); } }"
                + " class NotAListener {}");
        // The compiler returns 0 on success. The test class path lets MessageListener and InDomain
        // resolve, and -d places demo/DemoListener.class under the solution's classes folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", settings + "/Solutions/demo/classes", source.toString()));
        return settings;
    }

    @AfterAll
    static void stop() {
        // The domains close before the services they registered with, the reverse of the start
        // order.
        b.close();
        a.close();
        services.close();
    }

    @Test
    void bothDomainsSeeTheRegistrations() throws Exception {
        // Each entry reads name:display name:master flag. Both domains agree on all and master,
        // and only current differs. DomainB shows its path name as its display name because the
        // bus data lists DomainA only.
        String all = "all=DomainA:总部:true,DomainB:DomainB:false master=DomainA:总部:true current=";
        assertEquals(all + "DomainA:总部:true", a.call(IN, "domains"));
        assertEquals(all + "DomainB:DomainB:false", b.call(IN, "domains"));
    }

    @Test
    void aBusAnswerWithoutResultRegistersTheDomainUnderItsName() throws Exception {
        HttpServer bus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This bus answers only code 0, with no result field, for the domain-info path.
        bus.createContext("/manage/doMainInfo", exchange -> {
            byte[] reply = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        bus.start();
        // Registers the hand-made bus in the registry as a persistent instance of the bus service
        // name, so a new domain finds it there instead of a real bus.
        try (PlatformServices noBus = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=-1", "--mix-port=-1", "--appstore-port=-1")) {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + noBus.nacosServerAddr() + "/nacos/v1/ns/instance"
                    + "?serviceName=dravedor-boot-bus-service&ip=127.0.0.1&ephemeral=false&port=" + bus.getAddress().getPort()))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
            try (TestDomain c = new TestDomain("../settings/DomainB", "127.0.0.1:8848", noBus.nacosServerAddr())) {
                // With no result, the domain is listed under its own name as display name and is
                // not master.
                assertTrue(c.call(IN, "domains").toString().endsWith(" current=DomainB:DomainB:false"));
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            bus.stop(0);
        }
    }

    @Test
    void aTokenSignsInOnlyWhenTheTokenServiceIssuedIt() throws Exception {
        // A token issued on DomainA for admin is accepted on DomainB, and whoami answers the user
        // name.
        String token = (String) a.call(IN, "token", "admin");
        assertEquals("admin", b.post("/test/whoami", "", "token", token));
        // Without a token, whoami answers the text null.
        assertEquals("null", b.post("/test/whoami", ""));
        // An altered token is refused with 401 instead of being treated as no sign-in.
        assertEquals(401, JSONObject.parseObject(b.post("/test/whoami", "", "token", token + "x")).getIntValue("errcode"));
    }

    @Test
    void messagesOfDomainBEndOnTheMaster() throws Exception {
        // A multicast on a non-master domain is forwarded to the master, which records it with
        // DomainB as source and admin as user.
        b.call(IN, "multicast", "t3", "g3", "b3");
        assertTrue(a.call(IN, "seen").toString().contains("DomainB|t3|g3|b3|admin"));
        String message = "{\"topic\":\"t\"}";
        // Publishing directly on a non-master is refused with an error message.
        assertEquals("当前域不是主域，不支持此操作", reply(b.post("/os/mq/publish", message, "access_token", (String) b.call(IN, "accessToken"),
                "Content-Type", "application/json"), "errmsg"));
    }

    @Test
    void executeRunsTheSolutionsListenerAsAdmin() throws Exception {
        // Runs the compiled listener. Its call shows in DomainB's seen with execute as source and
        // admin as user.
        assertEquals("200", execute("demo.DemoListener", (String) b.call(IN, "accessToken"), "errcode"));
        assertTrue(b.call(IN, "seen").toString().contains("execute|t4|g4|b4|admin"));
        // A class that is not a listener still answers 200.
        assertEquals("200", execute("demo.NotAListener", (String) b.call(IN, "accessToken"), "errcode"));
        assertTrue(execute("no.such.Listener", (String) b.call(IN, "accessToken"), "errmsg").contains("处理程序【no.such.Listener】类不存在"));
        assertEquals("访问令牌错误", execute(IN, "wrong", "errmsg"));
    }

    /**
     * Posts a form-encoded request with topic t4, tag g4 and body b4 always, and returns one field
     * of the JSON reply.
     */
    private static String execute(String listenerClass, String accessToken, String key) throws Exception {
        return reply(b.post("/os/mq/execute", "listenerClass=" + listenerClass + "&topic=t4&tag=g4&body=b4",
                "access_token", accessToken, "Content-Type", "application/x-www-form-urlencoded"), key);
    }

    private static String reply(String text, String key) {
        return JSONObject.parseObject(text).getString(key);
    }
}
