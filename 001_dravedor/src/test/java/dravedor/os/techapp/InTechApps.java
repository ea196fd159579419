/*
 * Static helpers that TechAppsTest runs inside DomainA. Each wraps DigitalTableAPP or
 * MessageNotifyAPP calls to run as admin and turns the results into plain maps, lists and strings
 * for assertions. Form data goes through rows, workbook data through sheets and editFirstSheet,
 * and the message senders are called in a fixed order.
 */
package dravedor.os.techapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.os.xlg.BorderType;
import dravedor.os.xlg.DefaultXlg;
import dravedor.os.xlg.Sheet;
import dravedor.os.xlg.Xlg;

/** Runs inside DomainA (through TestDomain.call) as the signed-in user admin: the form and message clients. */
public class InTechApps {

    /**
     * Runs body through ServiceDispatcher.runService as user admin and hands back its value. The
     * list carries the value out of the lambda, and get(0) throws if the body never ran.
     */
    private static <T> T asAdmin(Supplier<T> body) {
        List<T> result = new ArrayList<>();
        ServiceDispatcher.runService("admin", () -> result.add(body.get()));
        return result.get(0);
    }

    /** queryFormData(instanceId): "table name" -> the rows, each column -> typed cell */
    public static Map<String, List<Map<String, Object>>> bill(String instanceId) {
        return asAdmin(() -> rows(DigitalTableAPP.queryFormData(instanceId)));
    }

    public static Map<String, List<Map<String, Object>>> bills(String formName, Map<String, Object> conditions) {
        return asAdmin(() -> rows(DigitalTableAPP.queryFormData(formName, conditions)));
    }

    /**
     * Header and detail values are passed as strings.
     */
    public static void update(String instanceId, Map<String, String> header, Map<String, String> body) {
        asAdmin(() -> {
            DigitalTableAPP.updateFormData(instanceId, header, body);
            return null;
        });
    }

    /** each sheet of loadFormInstanceXlg(instanceId) as "name last-row-number value-of-B2" */
    public static List<String> sheets(String instanceId) {
        List<String> sheets = new ArrayList<>();
        // Only loading the workbook runs as admin. The sheets are read after it returns.
        for (Sheet sheet : asAdmin(() -> DigitalTableAPP.loadFormInstanceXlg(instanceId)).getSheets()) {
            // A B2 with no value prints as null.
            sheets.add(sheet.getSheetName() + " " + sheet.getLastRowNum() + " " + sheet.getCell("B2").getValue());
        }
        return sheets;
    }

    /**
     * On the first sheet of the bill's workbook: B2 written, a row created, borderType on the range set then
     * removed, row 2 40 high, columns A:C 100 wide. Answers the sheet JSON after each step.
     */
    public static List<String> editFirstSheet(String instanceId, String range, String borderType) {
        // Edits go to the returned workbook object outside the admin call.
        Xlg xlg = asAdmin(() -> DigitalTableAPP.loadFormInstanceXlg(instanceId));
        Sheet sheet = xlg.getSheets().get(0);
        List<String> steps = new ArrayList<>();
        // The snapshot casts to DefaultXlg to reach getSheetData, and adds the current sheet JSON
        // to steps. Four snapshots are taken in all.
        Runnable snapshot = () -> steps.add(((DefaultXlg) xlg).getSheetData(sheet.getSheetIndex()).toJSONString());
        sheet.getCell("B2").setValue("2024-01-15");
        sheet.createRow();
        snapshot.run();
        sheet.setBorder(range, BorderType.valueOf(borderType));
        snapshot.run();
        sheet.removeBorder(range);
        snapshot.run();
        // The row number is passed as 2 here. TechAppsTest finds it under index 1 of rowlen.
        sheet.setRowHeight(2, 40);
        sheet.setColumnWidth("A:C", 100);
        snapshot.run();
        return steps;
    }

    public static void sendEachKind(byte[] file) {
        // Every sender gets the same two recipients.
        List<String> users = List.of("zhangsan", "lisi");
        asAdmin(() -> {
            // The send order fixes the order that TechAppsTest expects the received messages in.
            MessageNotifyAPP.Wechart.sendTextMsg("wx", "到货通知", users);
            MessageNotifyAPP.Wechart.sendImageMsg("wx", "图.png", file, users);
            MessageNotifyAPP.Wechart.sendFileMsg("wx", Map.of("报表-1.csv", file), users);
            MessageNotifyAPP.DingTalk.sendTemplateMsg("dd", "T1", Map.of("no", "PO-0001"), users);
            MessageNotifyAPP.DingTalk.sendOSFileMsg("dd", List.of("files/a.pdf"), users);
            MessageNotifyAPP.DingTalk.sendFileMsg("dd", "报表-2.csv", file, users);
            // The email also takes a copy list, here wangwu.
            MessageNotifyAPP.Email.sendEmail("mail", "标题", "正文", Map.of("报表-3.csv", file), users, List.of("wangwu"));
            MessageNotifyAPP.ShortMsg.sendAliyunShortMsg("sms", Map.of("code", "1234"), users);
            MessageNotifyAPP.VoiceMsg.sendAliyunVoiceMsg("vms", Map.of("code", "5678"), users);
            MessageNotifyAPP.ChatTools.sendMsg("sys", "系统", "维护通知", users);
            return null;
        });
    }

    public static void sendTextMsg(String account) {
        asAdmin(() -> {
            MessageNotifyAPP.Wechart.sendTextMsg(account, "x", List.of("zhangsan"));
            return null;
        });
    }

    public static void sendFileMsg(Map<String, byte[]> files) {
        asAdmin(() -> {
            MessageNotifyAPP.Wechart.sendFileMsg("wx", files, List.of("zhangsan"));
            return null;
        });
    }

    /**
     * A null DataSet gives null rather than an empty map. Only the first table is converted, and
     * LinkedHashMap keeps the column order of getColumnNames.
     */
    private static Map<String, List<Map<String, Object>>> rows(DataSet dataSet) {
        if (dataSet == null) {
            return null;
        }
        GeneralDataTable table = dataSet.getTables().get(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (GeneralDataRow row : table.getRows()) {
            Map<String, Object> cells = new LinkedHashMap<>();
            table.getColumnNames().forEach(column -> cells.put(column, row.getCellValue(column)));
            rows.add(cells);
        }
        // An immutable map with the table name as its single key.
        return Map.of(table.getName(), rows);
    }
}
