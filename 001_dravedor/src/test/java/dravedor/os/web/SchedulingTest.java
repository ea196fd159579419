/*
 * Runs scheduled jobs on DomainB, which holds the demo solution, and checks what DomainA, the
 * master, records about them. Jobs are listed over plain HTTP and started with triggerJob posts.
 * The outcome is then looked up in the callback log that DomainA writes to its tmp directory,
 * keyed by trigger id. Code that must run inside a domain goes through TestDomain.call with class
 * and method names. Each trigger id is unique, so tests that share the two domains do not read
 * each other's callbacks.
 */
package dravedor.os.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.TestDomain;
import dravedor.os.testsolution.DemoJobs;
import dravedor.stubs.services.PlatformServices;

/** DomainB (test solution "demo") runs the jobs of its model classes; DomainA, the master, hears the outcomes. */
class SchedulingTest {
    /**
     * call() takes class names, so the helper class and the environment class are passed by name;
     * the environment class is reached only through the domain's loader.
     */
    static final String IN = InScheduling.class.getName(), ENV = "dravedor.erp.framework.core.FrameworkEnvironment";
    static PlatformServices services;
    static TestDomain a, b;

    @BeforeAll
    static void start() throws Exception {
        services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1");
        a = new TestDomain("../settings/DomainA", "127.0.0.1:8848", services.nacosServerAddr());
        b = new TestDomain(GOTEntityListTest.withDemoSolution("../settings/DomainB"), "127.0.0.1:8848", services.nacosServerAddr(),
                "name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
    }

    @AfterAll
    static void stop() {
        b.close();
        a.close();
        services.close();
    }

    @Test
    void theJobsAreTheNoArgumentAndMapMethods() throws Exception {
        // Sends a plain GET rather than using the harness, which only posts.
        JSONObject reply = JSONObject.parseObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + b.port + "/DravedorERP/web/os/domain/scheduling/jobs")).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
        assertEquals(200, reply.getIntValue("errcode"));
        Map<String, String> cronByName = new TreeMap<>();
        reply.getJSONArray("jobs").forEach(job -> cronByName.put(((JSONObject) job).getString("name"), ((JSONObject) job).getString("cron")));
        // The TreeMap sorts by name, so the text is stable. demo.fail has no cron and shows as
        // empty, and demo.ignored is absent because it takes a String.
        assertEquals("{demo.fail=, demo.hello=0 0/5 * * * ?, demo.withParams=0 0 1 * * ?}", cronByName.toString());
    }

    @Test
    void aTriggeredJobRunsAsAdminWithItsParamsAndCallsBackToTheMaster() throws Exception {
        // runUserId is empty, yet the job's record below shows it ran as admin.
        assertEquals(200, trigger("t1", "demo.withParams", "{\"k\":\"v\"}").getIntValue("errcode"));
        JSONObject heard = heardByTheMaster("t1");
        assertEquals(200, heard.getIntValue("errcode"));
        assertNotNull(heard.getLong("duration"));
        // The list comes from DemoJobs as loaded in DomainB, so it is read through call() and
        // compared as text.
        assertTrue(b.call(DemoJobs.class.getName(), "calls").toString().contains("demo.withParams|admin|{k=v}"));
    }

    @Test
    void failuresCallBackWith500() throws Exception {
        // Registers test.fail afresh, replacing any handler a previous run left under that name.
        b.call(IN, "registerFailingJob");
        trigger("t2", "test.fail", "{}");
        JSONObject heard = heardByTheMaster("t2");
        assertEquals(500, heard.getIntValue("errcode"));
        assertTrue(heard.getString("errmsg").contains("IllegalStateException: demo.fail失败\n\tat "), heard.getString("errmsg"));
        // fail() begins a transaction and throws; the session kept by the handler must not still
        // hold one afterwards.
        assertFalse((Boolean) b.call(IN, "failedJobLeftATransaction"));
        // An unknown job still produces a callback, whose message names the job.
        trigger("t3", "no.such", "{}");
        assertTrue(heardByTheMaster("t3").getString("errmsg").contains("调度任务【no.such】未找到"));
    }

    @Test
    void domainServiceCallAsksTheNamedDomain() throws Exception {
        // DomainA reaches DomainB through DomainServiceCall, and the job names come back sorted.
        assertEquals("200 demo.fail,demo.hello,demo.withParams", a.call(IN, "jobsOf", "DomainB"));
        // Method.invoke wraps the thrown exception, so its message is read from the cause.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> a.call(IN, "jobsOf", "NoSuchDomain"));
        assertEquals("数字域【NoSuchDomain】不存在", e.getCause().getMessage());
    }

    static JSONObject trigger(String triggerId, String jobName, String params) throws Exception {
        // params is spliced into the JSON unquoted, so callers must pass a valid JSON value such
        // as "{}".
        return JSONObject.parseObject(b.post("/os/domain/scheduling/triggerJob", "{\"triggerId\":\"" + triggerId + "\",\"jobName\":\""
                + jobName + "\",\"params\":" + params + ",\"runUserId\":\"\"}", "Content-Type", "application/json"));
    }

    /** the callback SchedulingAdmin recorded on DomainA, waiting up to 10 s for it */
    static JSONObject heardByTheMaster(String triggerId) throws Exception {
        // Located through DomainA's own environment, because the callbacks are written there.
        File file = new File((File) a.call(ENV, "getTmpDir"), "scheduling-callbacks.log");
        // 100 passes of 100 ms each give the 10 s limit; the sleep sits in the update part, so it
        // runs only after a pass that found nothing.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (String line : file.exists() ? Files.readAllLines(file.toPath()) : java.util.List.<String>of()) {
                // Only lines ending in "}" are parsed, which skips a line still being written.
                if (line.endsWith("}") && triggerId.equals(JSONObject.parseObject(line).getString("triggerId"))) {
                    return JSONObject.parseObject(line);
                }
            }
        }
        throw new AssertionError("no callback for " + triggerId);
    }
}
