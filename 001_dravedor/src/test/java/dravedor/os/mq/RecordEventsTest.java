/*
 * Starts the platform services with DomainA, the master, and DomainB, and turns on event recording
 * on DomainA. Tests switch record events for system tables by id, either on DomainB or remotely
 * from DomainA, and make record changes on DomainB. They then read the resulting messages from
 * DomainA's recorded list, or read the configuration back. Each test restores the tables it
 * switched, so other tests start from an empty configuration.
 */
package dravedor.os.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.InDomain;
import dravedor.os.test.TestDomain;
import dravedor.stubs.services.PlatformServices;

/**
 * Record events of DomainB (SysUserGroup 30000003 and other system tables) switched on
 * DomainB or from DomainA (master), their messages arriving at DomainA, and the configuration read from DomainA.
 */
class RecordEventsTest {
    static final String IN = InRecordEvents.class.getName();
    static PlatformServices services;
    static TestDomain a, b;

    @BeforeAll
    static void start() throws Exception {
        // No bus data is given here.
        services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1");
        a = new TestDomain("../settings/DomainA", "127.0.0.1:8848", services.nacosServerAddr());
        b = new TestDomain("../settings/DomainB", "127.0.0.1:8848", services.nacosServerAddr());
        a.call(InDomain.class.getName(), "recordPublished");
    }

    @AfterAll
    static void stop() {
        b.close();
        a.close();
        services.close();
    }

    @Test
    void insertAndUpdateOfAnEnabledTableReachTheMasterAsMessages() throws Exception {
        // DomainB's HTTP endpoint enables AfterInsert and AfterUpdate for table 30000003. Code 0
        // means it was accepted.
        assertEquals(0, JSONObject.parseObject(b.post("/os/domain/mq/SyncRecordEventConfig",
                "{\"30000003\":{\"AfterInsert\":true,\"AfterUpdate\":true}}", "Content-Type", "application/json")).getIntValue("code"));
        // nanoTime makes the group id unique per run, so only this run's lines match the filter
        // below.
        String id = "evt" + System.nanoTime();
        long recId = (Long) b.call(IN, "insert", id);
        b.call(IN, "update", recId, "n1");
        // AfterUpdate is turned off here, so the later update to n2 and the delete must produce no
        // message.
        b.call(IN, "sync", "DomainB", "{\"30000003\":{\"AfterInsert\":true,\"AfterUpdate\":false}}");
        b.call(IN, "update", recId, "n2");
        b.call(IN, "delete", recId);
        // Messages arrive asynchronously. The test waits for this marker's insert message and
        // treats the earlier changes as delivered by then.
        long marker = (Long) b.call(IN, "insert", id + "m");
        List<String> seen = await(id + "m");
        b.call(IN, "delete", marker);
        // An empty map switches all events of the table off again.
        b.call(IN, "sync", "DomainB", "{\"30000003\":{}}");

        String body = "{\"RecId\":" + recId + ",\"UserGroupId\":\"" + id + "\",\"UserGroupName\":\"";
        // Only two lines carry the id: the insert and the first update to n1. Each body holds
        // RecId, UserGroupId and UserGroupName in that order.
        assertEquals(List.of("DomainB|SysUserGroup|AfterInsert|" + body + "\"}|admin", "DomainB|SysUserGroup|AfterUpdate|" + body + "n1\"}|admin"),
                seen.stream().filter(line -> line.contains("\"" + id + "\"")).collect(Collectors.toList()));
        // A null configuration is refused with an error message instead of clearing the settings.
        assertEquals("数据记录事件配置为空", failure(b, "sync", "DomainB", null));
    }

    @Test
    void theMasterSwitchesTheEventsOfAnotherDomain() throws Exception {
        // The master changes DomainB's configuration, and the change is read back on DomainB
        // itself.
        a.call(IN, "sync", "DomainB", "{\"30000004\":{\"BeforeDelete\":true}}");
        assertEquals(true, JSON.parseObject((String) b.call(IN, "config", "DomainB")).getJSONObject("30000004").get("BeforeDelete"));
        a.call(IN, "sync", "DomainB", "{\"30000004\":{\"BeforeDelete\":false}}");
        // Setting the table's only event to false removes the table entry entirely.
        assertEquals(null, JSON.parseObject((String) b.call(IN, "config", "DomainB")).get("30000004"));
        // An unknown or offline domain gives an error naming it.
        assertEquals("数字域【DomainX】不存在或离线", failure(a, "sync", "DomainX", "{}"));
    }

    @Test
    void theMasterReadsTheEventsOfAnotherDomain() throws Exception {
        b.call(IN, "sync", "DomainB", "{\"30000005\":{\"AfterInsert\":true,\"AfterUpdate\":true}}");
        // Read through the master, a table lists all six events, with false for those not switched
        // on.
        assertEquals(JSON.parseObject("{\"BeforeInsert\":false,\"AfterInsert\":true,\"BeforeUpdate\":false,\"AfterUpdate\":true,"
                + "\"BeforeDelete\":false,\"AfterDelete\":false}"), JSON.parseObject((String) a.call(IN, "config", "DomainB")).get("30000005"));
        // DomainA has no events switched on, so it answers an empty object.
        assertEquals("{}", a.call(IN, "config", "DomainA"));
        b.call(IN, "sync", "DomainB", "{\"30000005\":{}}");
        assertEquals("数字域【DomainX】不存在或离线", failure(a, "config", "DomainX"));
    }

    /** the messages DomainA has seen, once one carries the marker text (at most 10 s) */
    @SuppressWarnings("unchecked")
    static List<String> await(String marker) throws Exception {
        // 100 tries of 100 ms each give the 10 s limit.
        for (int i = 0; i < 100; i++) {
            List<String> seen = (List<String>) a.call(InDomain.class.getName(), "seen");
            if (seen.stream().anyMatch(line -> line.contains("\"" + marker + "\""))) {
                return seen;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message with " + marker);
    }

    static String failure(TestDomain domain, String method, Object... args) {
        // call wraps the domain's exception in InvocationTargetException, so the message is taken
        // from its cause.
        return assertThrows(InvocationTargetException.class, () -> domain.call(IN, method, args)).getCause().getMessage();
    }
}
