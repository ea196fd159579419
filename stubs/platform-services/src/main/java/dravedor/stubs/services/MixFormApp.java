// Stand-in for the master domain's MIX form app (/MIX/web/apps/dravedor.os.form on the MIX port):
// GET /Bill/BillData?formInstanceId=, POST /Bill/getFormBillData?formName= (JSON conditions filter the rows),
// GET /Bill/FormInstanceXlg?formInstanceId= (the luckysheet layout workbook), POST /Bill/updateBillHead and
// POST /Bill/updateBillDetail. Forms, bills and workbooks come from a data file (default: the bundled
// platform-services/mix-form.json) and are kept in memory, where the updates change them.
package dravedor.stubs.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

public final class MixFormApp {
    private static final Logger log = Logger.getLogger("platform-services.mix.form");
    static final String BASE = "/MIX/web/apps/dravedor.os.form";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A form: its head and detail columns (data-set column JSON) and its layout workbook. */
    private static final class Form {
        String name;
        JSONArray columns = new JSONArray();
        Map<String, JSONObject> head = new LinkedHashMap<>();
        Map<String, JSONObject> detail = new LinkedHashMap<>();
        JSONArray workbook;
    }

    private final Map<String, Form> forms = new LinkedHashMap<>();
    /** formInstanceId -> {formInstanceId, formName, head:{field:value}, detail:[{field:value}], workbook?}. */
    private final Map<String, JSONObject> bills = new LinkedHashMap<>();

    MixFormApp(JSONObject data) {
        JSONArray formArray = data.getJSONArray("forms");
        for (int i = 0; i < formArray.size(); i++) {
            JSONObject f = formArray.getJSONObject(i);
            Form form = new Form();
            form.name = Objects.requireNonNull(f.getString("name"), "表单缺少name");
            addColumns(form, f.getJSONArray("head"), form.head);
            addColumns(form, f.getJSONArray("detail"), form.detail);
            form.workbook = f.getJSONArray("workbook");
            forms.put(form.name, form);
        }
        JSONArray billArray = data.getJSONArray("bills");
        for (int i = 0; i < billArray.size(); i++) {
            JSONObject b = billArray.getJSONObject(i);
            String id = Objects.requireNonNull(b.getString("formInstanceId"), "单据缺少formInstanceId");
            Form form = forms.get(b.getString("formName"));
            if (form == null) {
                throw new IllegalArgumentException("单据" + id + "的表单不存在：" + b.getString("formName"));
            }
            JSONObject bill = new JSONObject(true);
            bill.put("formInstanceId", id);
            bill.put("formName", form.name);
            bill.put("head", typedRow(form.head, b.getJSONObject("head"), id));
            JSONArray lines = new JSONArray();
            JSONArray detail = b.getJSONArray("detail");
            for (int j = 0; detail != null && j < detail.size(); j++) {
                lines.add(typedRow(form.detail, detail.getJSONObject(j), id));
            }
            bill.put("detail", lines);
            if (b.containsKey("workbook")) {
                bill.put("workbook", b.getJSONArray("workbook"));
            }
            bills.put(id, bill);
        }
    }

    private static void addColumns(Form form, JSONArray columns, Map<String, JSONObject> part) {
        for (int i = 0; columns != null && i < columns.size(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String type = column.getString("type");
            if (!List.of("String", "Decimal", "Date", "Time", "Long", "DateTime", "Enum", "Boolean").contains(type)) {
                throw new IllegalArgumentException("表单" + form.name + "的列类型无效：" + column);
            }
            part.put(column.getString("name"), column);
            form.columns.add(column);
        }
    }

    private static JSONObject typedRow(Map<String, JSONObject> columns, JSONObject values, String billId) {
        JSONObject row = new JSONObject(true);
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                JSONObject column = columns.get(e.getKey());
                if (column == null) {
                    throw new IllegalArgumentException("单据" + billId + "的字段不存在：" + e.getKey());
                }
                row.put(e.getKey(), convert(column, e.getValue()));
            }
        }
        return row;
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = Http.query(exchange);
        Object content;
        switch (path) {
            case "/Bill/BillData":
                Http.requireMethod(exchange, "GET");
                content = billData(query.get("formInstanceId"));
                break;
            case "/Bill/getFormBillData":
                Http.requireMethod(exchange, "POST");
                content = formBillData(query.get("formName"), parseBody(exchange, JSONObject.class));
                break;
            case "/Bill/FormInstanceXlg":
                Http.requireMethod(exchange, "GET");
                content = workbook(query.get("formInstanceId"));
                break;
            case "/Bill/updateBillHead":
                Http.requireMethod(exchange, "POST");
                content = update(parseBody(exchange, JSONArray.class), "head");
                break;
            case "/Bill/updateBillDetail":
                Http.requireMethod(exchange, "POST");
                content = update(parseBody(exchange, JSONArray.class), "detail");
                break;
            default:
                throw new Http.Failure(404, "接口不存在：" + BASE + path);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("success", true);
        reply.put("message", "");
        reply.put("content", content);
        Http.json(exchange, 200, reply);
    }

    private static <T> T parseBody(HttpExchange exchange, Class<T> type) throws IOException {
        String text = new String(Http.body(exchange), StandardCharsets.UTF_8).trim();
        try {
            T value = JSON.parseObject(text.isEmpty() ? "null" : text, type);
            if (value == null) {
                throw new Http.Failure(400, "请求体为空");
            }
            return value;
        } catch (RuntimeException e) {
            if (e instanceof Http.Failure) {
                throw e;
            }
            throw new Http.Failure(400, "请求体不是有效的JSON：" + e.getMessage());
        }
    }

    private JSONObject requireBill(String formInstanceId) {
        JSONObject bill = formInstanceId == null ? null : bills.get(formInstanceId);
        if (bill == null) {
            throw new Http.Failure(404, "表单实例不存在：" + formInstanceId);
        }
        return bill;
    }

    /** The data-set JSON text of one bill: one row per detail line, each with the head fields. */
    private synchronized String billData(String formInstanceId) {
        JSONObject bill = requireBill(formInstanceId);
        return dataSet(forms.get(bill.getString("formName")), List.of(bill), null);
    }

    /** The data-set JSON text of every bill of a form, keeping the rows that match all conditions. */
    private synchronized String formBillData(String formName, JSONObject conditions) {
        Form form = formName == null ? null : forms.get(formName);
        if (form == null) {
            throw new Http.Failure(404, "表单不存在：" + formName);
        }
        List<JSONObject> ofForm = new ArrayList<>();
        for (JSONObject bill : bills.values()) {
            if (form.name.equals(bill.getString("formName"))) {
                ofForm.add(bill);
            }
        }
        return dataSet(form, ofForm, conditions);
    }

    private static String dataSet(Form form, List<JSONObject> bills, JSONObject conditions) {
        JSONArray rows = new JSONArray();
        for (JSONObject bill : bills) {
            JSONArray lines = bill.getJSONArray("detail");
            List<Object> each = lines.isEmpty() ? List.of(new JSONObject()) : lines;
            for (Object line : each) {
                JSONObject row = new JSONObject(true);
                row.putAll(bill.getJSONObject("head"));
                row.putAll((JSONObject) line);
                if (matches(form, row, conditions)) {
                    rows.add(row);
                }
            }
        }
        JSONObject schema = new JSONObject(true);
        schema.put("name", form.name);
        schema.put("columns", form.columns);
        JSONObject table = new JSONObject(true);
        table.put("schema", schema);
        table.put("data", rows);
        JSONArray tables = new JSONArray();
        tables.add(table);
        JSONObject dataSet = new JSONObject(true);
        dataSet.put("dataTables", tables);
        return dataSet.toJSONString();
    }

    /** Each condition names a column; the row matches when its value equals the condition (or one of a list). */
    private static boolean matches(Form form, JSONObject row, JSONObject conditions) {
        if (conditions == null) {
            return true;
        }
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            JSONObject column = form.head.containsKey(condition.getKey()) ? form.head.get(condition.getKey()) : form.detail.get(condition.getKey());
            if (column == null) {
                return false;
            }
            List<?> wanted = condition.getValue() instanceof List ? (List<?>) condition.getValue() : Collections.singletonList(condition.getValue());
            boolean any = false;
            for (Object value : wanted) {
                try {
                    any |= same(convert(column, value), row.get(condition.getKey()));
                } catch (Http.Failure notOfThisType) {
                    // a value that is not of the column's type matches nothing
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The layout workbook JSON text (an array of luckysheet sheet objects) of a bill. */
    private synchronized String workbook(String formInstanceId) {
        JSONObject bill = requireBill(formInstanceId);
        JSONArray workbook = bill.containsKey("workbook") ? bill.getJSONArray("workbook") : forms.get(bill.getString("formName")).workbook;
        if (workbook == null) {
            throw new Http.Failure(404, "表单没有排版信息：" + bill.getString("formName"));
        }
        return workbook.toJSONString();
    }

    /** Applies [{formInstanceId, head|detail:[{id, value}]}] after checking all of it; detail values go to every line. */
    private synchronized int update(JSONArray updates, String part) {
        List<Runnable> changes = new ArrayList<>();
        for (int i = 0; i < updates.size(); i++) {
            JSONObject update = updates.getJSONObject(i);
            JSONObject bill = requireBill(update.getString("formInstanceId"));
            Form form = forms.get(bill.getString("formName"));
            Map<String, JSONObject> columns = part.equals("head") ? form.head : form.detail;
            JSONArray fields = update.getJSONArray(part);
            if (fields == null) {
                throw new Http.Failure(400, "缺少" + part + "字段列表");
            }
            JSONArray lines = bill.getJSONArray("detail");
            if (part.equals("detail") && lines.isEmpty()) {
                throw new Http.Failure(400, "表单实例没有明细行：" + bill.getString("formInstanceId"));
            }
            for (int j = 0; j < fields.size(); j++) {
                String id = fields.getJSONObject(j).getString("id");
                JSONObject column = id == null ? null : columns.get(id);
                if (column == null) {
                    throw new Http.Failure(400, "表单" + form.name + "没有" + (part.equals("head") ? "主体" : "明细") + "字段：" + id);
                }
                Object value = convert(column, fields.getJSONObject(j).get("value"));
                if (part.equals("head")) {
                    changes.add(() -> bill.getJSONObject("head").put(id, value));
                } else {
                    changes.add(() -> lines.forEach(line -> ((JSONObject) line).put(id, value)));
                }
            }
            log.info("update " + part + " of " + bill.getString("formInstanceId") + ": " + fields.toJSONString());
        }
        changes.forEach(Runnable::run);
        return updates.size();
    }

    /** A value as the column's type keeps it in the data-set JSON; a value that does not fit answers 400. */
    static Object convert(JSONObject column, Object raw) {
        String type = column.getString("type");
        String name = column.getString("name");
        if (raw == null) {
            return null;
        }
        String text = raw.toString();
        if (!type.equals("String") && text.trim().isEmpty()) {
            return null;
        }
        text = type.equals("String") ? text : text.trim();
        try {
            switch (type) {
                case "String": {
                    int size = column.getIntValue("stringSize");
                    if (size > 0 && text.length() > size) {
                        throw new Http.Failure(400, String.format("字段%s超过长度%d：%s", name, size, text));
                    }
                    return text;
                }
                case "Decimal":
                    return column.containsKey("numOfDecimals") ? new BigDecimal(text).setScale(column.getIntValue("numOfDecimals"), RoundingMode.HALF_UP) : new BigDecimal(text);
                case "Long":
                    return Long.parseLong(text);
                case "Boolean":
                    if (text.equalsIgnoreCase("true") || text.equals("1")) {
                        return true;
                    }
                    if (text.equalsIgnoreCase("false") || text.equals("0")) {
                        return false;
                    }
                    throw new IllegalArgumentException(text);
                case "Date":
                    return LocalDate.parse(text).toString();
                case "Time":
                    return LocalTime.parse(text).format(TIME);
                case "DateTime":
                    return LocalDateTime.parse(text.replace('T', ' '), DATE_TIME).format(DATE_TIME);
                case "Enum": {
                    JSONArray items = column.getJSONArray("enumItems");
                    for (int i = 0; items != null && i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (text.equals(item.getString("name")) || text.equals(item.getString("value"))) {
                            return item.getInteger("value");
                        }
                    }
                    throw new IllegalArgumentException(text);
                }
                default:
                    throw new IllegalArgumentException("unknown type " + type);
            }
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new Http.Failure(400, String.format("字段%s的值不是%s：%s", name, type, text));
        }
    }
}
