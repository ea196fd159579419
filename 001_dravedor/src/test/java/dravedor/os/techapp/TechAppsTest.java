/*
 * Starts the platform services with the MIX apps on a port derived from the master's port, then
 * DomainA on that master port. Tests call InTechApps inside the domain and unwrap its exceptions
 * so they can be asserted directly. Form data, updates and workbook sheets are checked as typed
 * values and JSON, and sent notifications are read back from what the services received. Both
 * message tests clear the received list first, since the services live for the whole class.
 */
package dravedor.os.techapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.TestDomain;
import dravedor.stubs.services.MixMsgNotifyApp;
import dravedor.stubs.services.PlatformServices;
import dravedor.stubs.services.ReceivedMessage;

/** DigitalTableAPP and MessageNotifyAPP inside DomainA (master) against the MIX stand-ins. */
class TechAppsTest {
    static final String IN = InTechApps.class.getName();
    static PlatformServices services;
    static TestDomain a;

    @BeforeAll
    static void start() throws Exception {
        // the clients find the MIX apps on the master's first two port digits + "000": take a master port whose MIX port is free
        int port = 20080;
        // Short-circuit: services start only when the master port is free, and a null result means
        // the MIX port was taken. The loop ends with services set.
        while (!free(port) || (services = startServices(PlatformServices.mixPortFor(port))) == null) {
            port += 1000;
        }
        // The server.port pair puts the chosen master port into the settings in place of 0.
        a = new TestDomain("../settings/DomainA", "127.0.0.1:8848", services.nacosServerAddr(),
                "name=\"server.port\" value=\"0\"", "name=\"server.port\" value=\"" + port + "\"");
    }

    @AfterAll
    static void stop() {
        a.close();
        services.close();
    }

    /** the stand-ins with the MIX apps on mixPort; null when that port is taken */
    private static PlatformServices startServices(int mixPort) throws IOException {
        try {
            // The port 0 values pick free ports. Only the MIX port is fixed, so only it can fail
            // to bind.
            return PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--appstore-port=-1", "--mix-port=" + mixPort);
        } catch (BindException taken) {
            return null;
        }
    }

    private static boolean free(int port) {
        // Opening and closing a socket on the port shows whether it can be bound right now.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** calls InTechApps inside DomainA; an exception there is thrown here */
    private static Object in(String method, Object... args) throws Throwable {
        try {
            return a.call(IN, method, args);
        } catch (InvocationTargetException e) {
            // The cause is rethrown so assertThrows sees the domain's own exception type and
            // message.
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object dataSet, String table) {
        return ((Map<String, List<Map<String, Object>>>) dataSet).get(table);
    }

    @Test
    void queryFormDataGivesTypedColumnsAndRows() throws Throwable {
        // The instance PO-0001 has two detail rows, and each row repeats the header fields.
        List<Map<String, Object>> rows = rows(in("bill", "PO-0001"), "PurchaseOrder");
        assertEquals(2, rows.size());
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("BillNo", "PO-0001");
        first.put("Supplier", "华东钢材有限公司");
        first.put("OrderDate", LocalDate.of(2024, 1, 15));
        first.put("Status", 1);
        first.put("Approved", true);
        first.put("CreatedTime", LocalDateTime.of(2024, 1, 15, 9, 30));
        first.put("LineNum", 1L);
        first.put("ItemName", "螺纹钢");
        // BigDecimal equality includes scale, so 12.50 must come back with two decimals.
        first.put("Quantity", new BigDecimal("12.50"));
        first.put("Price", new BigDecimal("3980.00"));
        first.put("DeliveryTime", LocalTime.of(8, 30));
        assertEquals(first, rows.get(0));
        // Map equality ignores order, so the key lists are compared to check the column order too.
        assertEquals(new ArrayList<>(first.keySet()), new ArrayList<>(rows.get(0).keySet()));

        rows = rows(in("bills", "PurchaseOrder", Map.of("ItemName", "角钢")), "PurchaseOrder");
        assertEquals(1, rows.size());
        assertEquals(2L, rows.get(0).get("LineNum"));
        assertEquals("PO-0001", rows.get(0).get("BillNo"));
    }

    @Test
    void queryFormDataRefusesOrAnswersNothing() throws Throwable {
        // A null id fails at once with NullPointerException, a missing instance fails with the
        // form error prefix, and an unknown form name answers null.
        assertEquals("表单实例编号为空", assertThrows(NullPointerException.class, () -> in("bill", (Object) null)).getMessage());
        assertTrue(assertThrows(RuntimeException.class, () -> in("bill", "PO-9999")).getMessage().startsWith("请求综合域表单应用错误"));
        assertNull(in("bills", "NoSuchForm", null));
    }

    @Test
    void updateFormDataChangesHeadAndDetail() throws Throwable {
        in("update", "PO-0002", Map.of("Supplier", "北方电子", "Status", "已审核"), Map.of("Quantity", "900"));
        Map<String, Object> row = rows(in("bill", "PO-0002"), "PurchaseOrder").get(0);
        assertEquals("北方电子", row.get("Supplier"));
        // The status given as text is stored as the code 1, and Quantity 900 comes back with scale
        // 2.
        assertEquals(1, row.get("Status"));
        assertEquals(new BigDecimal("900.00"), row.get("Quantity"));
        assertTrue(assertThrows(RuntimeException.class, () -> in("update", "PO-9999", Map.of("Supplier", "北方电子"), null))
                .getMessage().startsWith("请求综合域表单应用错误"));
    }

    @Test
    void formInstanceXlgAnswersAndEditsItsSheets() throws Throwable {
        // Two sheets; the numbers are each sheet's last row number, and B2 is empty on both.
        assertEquals(List.of("采购订单 4 null", "备注 2 null"), in("sheets", "PO-0001"));
        @SuppressWarnings("unchecked")
        List<JSONObject> steps = ((List<String>) in("editFirstSheet", "PO-0001", "A1:B2", "ALL")).stream()
                .map(JSON::parseObject).collect(Collectors.toList());
        // Writing B2 and creating a row bring the row count to 5.
        assertEquals(5, steps.get(0).getIntValue("row"));
        assertEquals(5, steps.get(0).getJSONArray("data").size());
        // data[1][1] is B2: row and column indexes count from 0, and the cell text sits under v.
        assertEquals("2024-01-15", steps.get(0).getJSONArray("data").getJSONArray(1).getJSONObject(1).getString("v"));
        // A border already on rows 2-3 and columns 0-3 stays first. A1:B2 adds the range rows 0-1
        // and columns 0-1.
        String tableBorder = "{\"row\":[2,3],\"column\":[0,3]}";
        assertEquals(JSON.parseArray("[" + tableBorder + ",{\"row\":[0,1],\"column\":[0,1]}]"), border(steps.get(1)));
        // removeBorder drops only the range's entry and keeps the existing border.
        assertEquals(JSON.parseArray("[" + tableBorder + "]"), border(steps.get(2)));
        // Row 2 becomes index 1 at 40, while index 0 keeps 30. A:C gives the column indexes 0, 1
        // and 2.
        assertEquals(JSON.parseObject("{\"0\":30,\"1\":40}"), steps.get(3).getJSONObject("config").getJSONObject("rowlen"));
        assertEquals(JSON.parseObject("{\"0\":100,\"1\":100,\"2\":100}"), steps.get(3).getJSONObject("config").getJSONObject("columnlen"));

        // A range missing its end is refused with IllegalArgumentException.
        assertEquals("无效的单元格范围：A1:", assertThrows(IllegalArgumentException.class, () -> in("editFirstSheet", "PO-0001", "A1:", "ALL")).getMessage());
    }

    private static Object border(JSONObject sheet) {
        // The range of the first border entry in the sheet config.
        return sheet.getJSONObject("config").getJSONArray("borderInfo").getJSONObject(0).getJSONArray("range");
    }

    @Test
    void eachSenderDeliversToMsgNotify() throws Throwable {
        MixMsgNotifyApp.clearReceived();
        in("sendEachKind", (Object) new byte[] {1, 2, 3});
        List<ReceivedMessage> got = services.messages();
        // One received message per send, in send order, each shown as channel/action account.
        assertEquals(List.of("WorkWeChat/sendTextMessage wx", "WorkWeChat/sendImage wx", "WorkWeChat/sendFiles wx",
                "DingTalk/sendModelMessage dd", "DingTalk/sendFilesMessage dd", "DingTalk/sendFiles dd", "Mail/sendFileMessage mail",
                "AliMessage/sendTextMessage sms", "AliVMS/sendTextMessage vms", "SysMessage/sendMessage sys"),
                got.stream().map(m -> m.getChannel() + "/" + m.getAction() + " " + m.getAccount()).collect(Collectors.toList()));
        assertTrue(got.stream().allMatch(m -> m.getSender().equals("admin") && m.getRecipients().equals(List.of("zhangsan", "lisi"))));
        assertEquals("到货通知", got.get(0).getContent());
        assertEquals(List.of("图.png"), got.get(1).getFileNames());
        // File sizes are recorded in bytes: the three-byte array gives 3.
        assertEquals(Map.of("报表-1.csv", 3), got.get(2).getFileSizes());
        // The template id and its parameters, with the map printed by toString.
        assertEquals("T1 {no=PO-0001}", got.get(3).getModelId() + " " + got.get(3).getParams());
        assertEquals(List.of("files/a.pdf"), got.get(4).getFilePaths());
        assertEquals(List.of("报表-2.csv"), got.get(5).getFileNames());
        assertEquals("标题 正文 [wangwu] [报表-3.csv]", String.join(" ", got.get(6).getTitle(), got.get(6).getContent(),
                got.get(6).getCcRecipients().toString(), got.get(6).getFileNames().toString()));
        assertEquals(Map.of("code", "1234"), got.get(7).getTemplateParams());
        assertEquals(Map.of("code", "5678"), got.get(8).getTemplateParams());
        assertEquals("系统 维护通知", got.get(9).getTitle() + " " + got.get(9).getContent());
    }

    @Test
    void sendersRefuseBeforeAnyRequest() throws Throwable {
        MixMsgNotifyApp.clearReceived();
        // A blank account and an empty file map are refused, and the final check shows no request
        // reached the services.
        assertEquals("消息账户不能为空", assertThrows(RuntimeException.class, () -> in("sendTextMsg", " ")).getMessage());
        assertEquals("发送内容不允许为空", assertThrows(RuntimeException.class, () -> in("sendFileMsg", Map.of())).getMessage());
        assertTrue(services.messages().isEmpty());
    }
}
