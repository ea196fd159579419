/*
 * Starts the platform service stubs and two domains, then asks DomainA's getEntityList endpoint
 * for one entity type of a named domain. entities() posts the JSON request, requires code 0 and
 * indexes the returned list by id. describe() reduces each entity to
 * "label|createdLayer|solutionName". DomainA answers for itself from its own model, and for
 * DomainB from a domain that holds the demo solution. The tests then compare layers and solution
 * names per entity type.
 */
package dravedor.os.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.TestDomain;
import dravedor.stubs.services.PlatformServices;

/**
 * /os/domain/got/getEntityList asked on DomainA (master) for itself, for DomainB (which holds the
 * test solution "demo" with its extension and plugin demoplg, answered over HTTP) and for an unknown domain.
 */
public class GOTEntityListTest {
    static PlatformServices services;
    static TestDomain a, b;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets each stub service pick a free port, so parallel runs do not collide.
        services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1");
        // Points the domain's Config.xml at the stub registry instead of the fixed local address.
        a = new TestDomain("../settings/DomainA", "127.0.0.1:8848", services.nacosServerAddr());
        // DomainB gets a settings copy with the demo solution, and its debug flag is switched from
        // false to true.
        b = new TestDomain(withDemoSolution("../settings/DomainB"), "127.0.0.1:8848", services.nacosServerAddr(),
                "name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
    }

    @AfterAll
    static void stop() {
        // Closes in reverse order of start, so the domains stop before the services they
        // registered with.
        b.close();
        a.close();
        services.close();
    }

    /** a copy of the settings folder with the test solution in Solutions/ */
    public static String withDemoSolution(String settings) throws Exception {
        // Works on a temporary copy so the shared settings folder is never changed.
        File dir = Files.createTempDirectory("settings").toFile();
        FileUtils.copyDirectory(new File(settings), dir);
        FileUtils.copyDirectory(new File("src/test/resources/solutions/demo"), new File(dir, "Solutions/demo"));
        return dir.getPath();
    }

    @Test
    void theCurrentDomainAnswersFromItsOwnModel() throws Exception {
        Map<String, JSONObject> tables = entities("DomainA", "Table");
        // System tables belong to no solution, so the third part prints as "null".
        assertEquals("用户组|sys|null", describe(tables.get("30000003")));
        // DomainA has no demo solution, so its own model lacks the demo table.
        assertFalse(tables.containsKey("demo.DemoOrder"));
    }

    @Test
    void anotherDomainAnswersWithLabelsAndTheSolutionOrPluginOfEachLayer() throws Exception {
        Map<String, JSONObject> tables = entities("DomainB", "Table");
        assertEquals("用户组|sys|null", describe(tables.get("30000003")));
        assertEquals("销售订单|app|demo", describe(tables.get("demo.DemoOrder")));
        assertEquals("备注|plg|demo", describe(tables.get("demoplg.PlgNote")));
        // A plugin entity names its plugin separately, while solutionName still reports the owning
        // solution "demo".
        assertEquals("demoplg", tables.get("demoplg.PlgNote").getString("pluginName"));
        assertEquals("订单级别|ext|demo", describe(entities("DomainB", "Enum").get("demo.OrderLevel")));
        assertEquals("订单号|app|demo", describe(entities("DomainB", "DataType").get("demo.OrderNo")));
        assertEquals("销售订单|app|demo", describe(entities("DomainB", "Form").get("demo.OrderForm")));
        assertEquals("订单报表|app|demo", describe(entities("DomainB", "MenuItem").get("demo.OrderReport")));
        assertEquals("销售|app|demo", describe(entities("DomainB", "Menu").get("demo.SalesMenu")));
        assertEquals("DemoJobs|app|demo", describe(entities("DomainB", "Class").get("demo.DemoJobs")));
    }

    @Test
    void anUnknownDomainGivesAnEmptyList() throws Exception {
        // entities() has already required code 0, so an unknown domain must answer with success
        // and an empty list.
        assertTrue(entities("NoSuchDomain", "Table").isEmpty());
    }

    static Map<String, JSONObject> entities(String domainName, String entityType) throws Exception {
        JSONObject reply = JSONObject.parseObject(a.post("/os/domain/got/getEntityList",
                "{\"domainName\":\"" + domainName + "\",\"entityType\":\"" + entityType + "\"}", "Content-Type", "application/json"));
        // On failure the whole reply is shown, to see the domain's error.
        assertEquals(0, reply.getIntValue("code"), reply.toJSONString());
        Map<String, JSONObject> byId = new HashMap<>();
        JSONArray list = reply.getJSONArray("data");
        // A repeated id keeps only the last entity seen.
        list.forEach(entity -> byId.put(((JSONObject) entity).getString("id"), (JSONObject) entity));
        return byId;
    }

    static String describe(JSONObject entity) {
        // A missing key reads as null and prints as "null".
        return entity.getString("label") + "|" + entity.getString("createdLayer") + "|" + entity.getString("solutionName");
    }
}
