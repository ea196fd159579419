/*
 * Starts one standalone domain for the whole class, turns on recording of published message
 * events, then drives the message endpoints over HTTP and MessageHelper through reflective calls
 * into the domain. Results are checked against the recorded lines, which the assertions read as
 * source|topic|tag|body|user.
 */
package com.calvito.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.InDomain;
import dravedor.os.test.TestDomain;

/** The message endpoints and MessageHelper on a standalone domain (DefaultDomain, master, token 000000). */
class StandaloneMessagesTest {
    /**
     * Built once in start and closed in stop, so every test sees the same growing record list and
     * must match with contains rather than equality.
     */
    static TestDomain domain;

    @BeforeAll
    static void start() throws Exception {
        domain = new TestDomain("../settings/standalone");
        // Called once before any test publishes, so that events raised later can be read back
        // through seen.
        domain.call(InDomain.class.getName(), "recordPublished");
    }

    @AfterAll
    static void stop() {
        domain.close();
    }

    @Test
    void publishRaisesMQPublishEventWithTheAccessTokenOnly() throws Exception {
        String message = "{\"id\":\"1\",\"topic\":\"t1\",\"tag\":\"g1\",\"body\":\"b1\",\"source\":\"S\",\"timestamp\":1}";
        assertEquals(200, reply("/os/mq/publish", message, "000000").getIntValue("errcode"));
        // The user at the end is admin, taken from the access token and not from the message.
        // Passing seen() as the failure message prints the whole record list.
        assertTrue(seen().contains("S|t1|g1|b1|admin"), seen());
        // A token differing in its last digit is refused, and the error text comes back in errmsg.
        assertEquals("访问令牌错误", reply("/os/mq/publish", message, "000001").getString("errmsg"));
    }

    @Test
    void multicastOnTheMasterEndsInMQPublishEvent() throws Exception {
        domain.call(InDomain.class.getName(), "multicast", "t2", "g2", "b2");
        // Multicast on the master itself arrives with the domain name as source and no user, which
        // shows as null.
        assertTrue(seen().contains("DefaultDomain|t2|g2|b2|null"), seen());
    }

    @Test
    void executeIsRefusedOnTheMaster() throws Exception {
        JSONObject reply = JSONObject.parseObject(domain.post("/os/mq/execute", "listenerClass=" + InDomain.class.getName(),
                "access_token", "000000", "Content-Type", "application/x-www-form-urlencoded"));
        assertEquals("当前域是主域，不支持此操作", reply.getString("errmsg"));
    }

    private static JSONObject reply(String path, String body, String accessToken) throws Exception {
        // Sends the body as JSON, with the token in the access_token header, and parses the reply
        // text.
        return JSONObject.parseObject(domain.post(path, body, "access_token", accessToken, "Content-Type", "application/json"));
    }

    private static String seen() throws Exception {
        // String.valueOf turns whatever seen returns, null included, into text for the contains
        // checks.
        return String.valueOf(domain.call(InDomain.class.getName(), "seen"));
    }
}
