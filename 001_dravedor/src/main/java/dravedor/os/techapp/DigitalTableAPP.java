/*
 * Talks over HTTP to the form application on the master domain, turning its JSON replies into
 * DataSet or Xlg objects and sending field updates back. A static block builds one shared HTTP
 * client and the base URL when the class loads. Each public method appends a path to that URL and
 * goes through httpGet or httpPost, and both add a token made from the current session's user id.
 * Read replies are a JSON envelope whose "content" string is parsed a second time, by deserializer
 * for data sets or by XlgFactory for layouts. Updates are split into a head request and a detail
 * request, sent in that order.
 */
package dravedor.os.techapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.DravedorOSUtils;
import dravedor.os.xlg.Xlg;
import dravedor.os.xlg.XlgFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 综合域表单应用外部接口，包括
 * <p>
 * 查询表单数据、读取表单排版信息、更新表单数据
 */
public final class DigitalTableAPP {
    /**
     * Shared by all requests. It is built once in the static block with 60-second connect and
     * socket timeouts and is never closed here.
     */
    private static CloseableHttpClient httpClient;
    /**
     * Has no trailing slash; each method appends a path that begins with /Bill.
     */
    private static String baseUrl;

    static {
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000).build();
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        DomainInfo masterDomain = DomainUtils.getMasterDomain();
        // The port is derived from the master domain's port: its first two digits followed by 000,
        // so port 12345 gives 12000. The port needs at least two digits or substring throws. Any
        // failure in this block happens during class loading, so the class cannot be used
        // afterwards.
        baseUrl = String.format("http://%s:%s/MIX/web/apps/dravedor.os.form", masterDomain.getIp(), String.valueOf(masterDomain.getPort()).substring(0, 2) + "000");
    }

    /**
     * 根据表单实例编号查询实例数数据，包括单据主体和明细数据
     *
     * @param instanceId 表单实例编号
     * @return 查询结果数据集
     */
    public static DataSet queryFormData(String instanceId) {
        Objects.requireNonNull(instanceId, "表单实例编号为空");
        String url = baseUrl + "/Bill/BillData?formInstanceId=" + instanceId;
        String response = httpGet(url);
        // httpGet already threw on a non-200 status. A blank reply here comes from a 200 response
        // with no entity, and it makes this method return null.
        if (StringUtils.isNotBlank(response)) {
            // The reply is an envelope whose "content" field holds a second JSON string, which
            // deserializer parses again.
            String content = JSON.parseObject(response).getString("content");
            return deserializer(content);
        }
        return null;
    }

    /**
     * 根据表单名称和查询条件查询表单数据
     *
     * @param formName   表单名称
     * @param conditions 查询条件，为空时不带条件
     * @return 查询结果数据集
     */
    public static DataSet queryFormData(String formName, Map<String, Object> conditions) {
        Objects.requireNonNull(formName, "表单名称不允许为空");
        if (conditions == null) {
            // A null map is sent as an empty JSON object, {}, which applies no filter.
            conditions = new HashMap<>();
        }
        // The form name is URL-encoded as UTF-8 so that non-ASCII names survive in the query
        // string.
        String url = baseUrl + String.format("/Bill/getFormBillData?formName=%s", URLEncoder.encode(formName, StandardCharsets.UTF_8));
        JSONObject conditionJSON = new JSONObject(conditions);
        // The conditions travel as the POST body. Unlike httpGet, httpPost returns null on a
        // non-200 status instead of throwing, so such a failure makes this method return null.
        String response = httpPost(url, DravedorOSUtils.generateToken(UserSession.current().getUserId()), conditionJSON.toJSONString());
        if (StringUtils.isNotBlank(response)) {
            String content = JSON.parseObject(response).getString("content");
            return deserializer(content);
        }
        return null;
    }

    /**
     * 根据表单实例编号读取对应的Xlg对象，该对象在表单设计器中可以进行在线编辑
     *
     * @param instanceId 表单实例编号
     * @return 表单对应界面排版信息
     */
    public static Xlg loadFormInstanceXlg(String instanceId) {
        String url = baseUrl + "/Bill/FormInstanceXlg?formInstanceId=" + instanceId;
        String response = httpGet(url);
        if (StringUtils.isNotBlank(response)) {
            String content = JSON.parseObject(response).getString("content");
            // This method only unwraps the envelope; parsing the layout is left to XlgFactory.
            return XlgFactory.parseXlg(content);
        }
        return null;
    }

    /**
     * 更新已经存在的普通表单
     *
     * @param instanceId 表单实例编号
     * @param header     更新主体字段信息
     * @param body       更新明细字段信息
     */
    public static void updateFormData(String instanceId, Map<String, String> header, Map<String, String> body) {
        // Each non-empty map becomes its own POST, head before detail; a null or empty map skips
        // its request, so two empty maps send nothing. If the head request fails, its ERPException
        // stops the method before details are sent. If the detail request fails, the head update
        // has already been applied.
        Objects.requireNonNull(instanceId, "表单实例编号不允许为空");
        // 单据主体
        if (header != null && !header.isEmpty()) {
            Map<String, Map<String, String>> updateHeader = new HashMap<>();
            // Wrapped in a one-entry map keyed by instance id because the helpers accept several
            // bills at once.
            updateHeader.put(instanceId, header);
            updateBillHead(updateHeader);
        }

        // 单据明细
        if (body != null && !body.isEmpty()) {
            Map<String, Map<String, String>> updateBody = new HashMap<>();
            updateBody.put(instanceId, body);
            updateBillDetail(updateBody);
        }
    }

    /**
     * 更新单据主体信息
     *
     * @param updateBills 表单实例编号对应的主体字段集合
     */
    private static void updateBillHead(Map<String, Map<String, String>> updateBills) {
        String url = baseUrl + "/Bill/updateBillHead";
        JSONArray bills = new JSONArray();
        // Builds [{"formInstanceId": id, "head": [{"id": field, "value": value}, ...]}]. For
        // example, instance A1 with {amount=10} gives one bill with one head field whose id is
        // amount and value is 10.
        for (String formInstanceId : updateBills.keySet()) {
            JSONObject bill = new JSONObject();
            Map<String, String> head = updateBills.get(formInstanceId);
            JSONArray headFields = new JSONArray();
            for (String fieldName : head.keySet()) {
                JSONObject headField = new JSONObject();
                headField.put("id", fieldName);
                headField.put("value", head.get(fieldName));
                headFields.add(headField);
            }
            bill.put("formInstanceId", formInstanceId);
            bill.put("head", headFields);
            bills.add(bill);
        }
        // A null reply means a non-200 status or an empty entity; I/O errors have already left
        // httpPost as ERPException.
        if (httpPost(url, DravedorOSUtils.generateToken(UserSession.current().getUserId()), bills.toJSONString()) == null) {
            throw new ERPException(String.format("请求综合域表单应用错误：%s", url));
        }
    }

    /**
     * 更新表单明细信息
     *
     * @param updateBillDetails 表单实例编号对应的明细字段集合
     * @return 更新成功时返回true，失败时抛出异常
     */
    private static boolean updateBillDetail(Map<String, Map<String, String>> updateBillDetails) {
        String url = baseUrl + "/Bill/updateBillDetail";
        JSONArray bills = new JSONArray();
        // Same layout as updateBillHead, except that the field array is stored under "detail".
        for (String formInstanceId : updateBillDetails.keySet()) {
            JSONObject bill = new JSONObject();
            Map<String, String> detail = updateBillDetails.get(formInstanceId);
            JSONArray detailFields = new JSONArray();
            for (String fieldName : detail.keySet()) {
                JSONObject detailField = new JSONObject();
                detailField.put("id", fieldName);
                detailField.put("value", detail.get(fieldName));
                detailFields.add(detailField);
            }
            bill.put("formInstanceId", formInstanceId);
            bill.put("detail", detailFields);
            bills.add(bill);
        }
        if (httpPost(url, DravedorOSUtils.generateToken(UserSession.current().getUserId()), bills.toJSONString()) == null) {
            throw new ERPException(String.format("请求综合域表单应用错误：%s", url));
        }
        // A failure throws rather than returning false, so true is the only possible result.
        return true;
    }

    /**
     * 发送get方式的HTTP请求
     *
     * @param url 请求地址
     * @return 请求响应
     */
    private static String httpGet(String url) {
        HttpGet httpGet = new HttpGet(url);
        // A fresh token is generated for every request from the current session's user id.
        httpGet.setHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // The body is decoded as UTF-8. A 200 reply without an entity falls through
                    // and returns null.
                    return EntityUtils.toString(entity, "utf-8");
                }
            } else {
                // The error message includes the response body, decoded with the entity's own
                // charset or the HttpClient default.
                throw new RuntimeException(String.format("请求综合域表单应用错误：%s %s", url, EntityUtils.toString(response.getEntity())));
            }
        } catch (IOException e) {
            // Here I/O failures are wrapped in RuntimeException, whereas httpPost wraps them in
            // ERPException.
            throw new RuntimeException(String.format("请求综合域表单应用错误：%s", url), e);
        }
        return null;
    }

    /**
     * 提交post方式HTTP请求
     *
     * @param url        请求地址
     * @param token      请求令牌
     * @param dataString 提交数据
     * @return 请求响应，非200状态时返回null
     */
    private static String httpPost(String url, String token, String dataString) {
        HttpPost request = new HttpPost(url);
        // The body is encoded as UTF-8 to match the JSON content-type header.
        StringEntity params = new StringEntity(dataString, "utf-8");
        request.addHeader("content-type", "application/json");
        request.addHeader("token", token);
        request.setEntity(params);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // A non-200 status is not an error here; it returns null, which the update methods
            // turn into an ERPException.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    return EntityUtils.toString(entity, "utf-8");
                }
            }
        } catch (IOException e) {
            // Only the message text of the I/O error is kept; the exception itself is not attached
            // as the cause.
            throw new ERPException("request url=" + url + ", exception, msg=" + e.getMessage());
        }
        return null;
    }

    /**
     * 将Json字符串数据转换为Data数据集对象
     *
     * @param dataString Json字符串数据
     * @return 普通数据集对象
     */
    private static DataSet deserializer(String dataString) {
        try {
            // A null column type or a missing schema, columns or data array throws inside this
            // block. The catch rethrows it as ERPException with the original as cause.
            JSONObject dataJSON = JSONObject.parseObject(dataString);
            JSONArray dataTables = dataJSON.getJSONArray("dataTables");
            // An empty table list yields null, the same result as a blank response; content that
            // cannot be read throws. Only the first table is read; any later tables are ignored.
            if (dataTables.size() <= 0) {
                return null;
            }
            JSONObject dataTable = dataTables.getJSONObject(0);
            JSONObject schema = dataTable.getJSONObject("schema");
            JSONArray columns = schema.getJSONArray("columns");
            String name = schema.getString("name");
            DataSet dataSet = new DataSet();
            // The table takes the schema's name, and the returned DataSet holds only this one
            // table.
            GeneralDataTable simpleDateTable = dataSet.createSimpleDateTable(name);
            for (int i = 0; i < columns.size(); i++) {
                JSONObject column = columns.getJSONObject(i);
                String type = column.getString("type");
                String columnName = column.getString("name");
                String label = column.getString("label");
                // getIntValue returns 0 when the key is absent. stringSize is read for every
                // column but used only for String columns.
                int stringSize = column.getIntValue("stringSize");
                switch (type) {
                    case "String":
                        simpleDateTable.createStringDataColumn(columnName, label, stringSize);
                        break;

                    case "Decimal":
                        // The number of decimal places defaults to 0 when the key is absent.
                        int numOfDecimals = column.getIntValue("numOfDecimals");
                        simpleDateTable.createDecimalDataColumn(columnName, label, numOfDecimals);
                        break;

                    case "Date":
                        simpleDateTable.createDateDataColumn(columnName, label);
                        break;

                    case "Time":
                        simpleDateTable.createTimeDataColumn(columnName, label);
                        break;

                    case "Long":
                        simpleDateTable.createLongDataColumn(columnName, label);
                        break;

                    case "DateTime":
                        simpleDateTable.createDateTimeDataColumn(columnName, label);
                        break;

                    case "Enum":
                        // Enum item names map to integer values; if a name repeats, the last value
                        // wins.
                        Map<String, Integer> enumItems = new HashMap<>();
                        JSONArray enumItemArray = column.getJSONArray("enumItems");
                        for (int j = 0; j < enumItemArray.size(); j++) {
                            JSONObject enumItem = enumItemArray.getJSONObject(j);
                            enumItems.put(enumItem.getString("name"), enumItem.getInteger("value"));
                        }
                        simpleDateTable.createEnumDataColumn(columnName, label, enumItems);
                        break;

                    case "Boolean":
                        simpleDateTable.createBooleanDataColumn(columnName, label);
                        break;

                    // An unknown type creates no column, but any cell values under that name are
                    // still passed to setCellValue below.
                    default:
                        break;
                }
            }
            JSONArray datas = dataTable.getJSONArray("data");
            for (int i = 0; i < datas.size(); i++) {
                JSONObject data = datas.getJSONObject(i);
                GeneralDataRow dataRow = simpleDateTable.createDataRow();
                // Every key in a row object is set as a cell under that column name; keys missing
                // from a row are simply not set by this loop.
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    dataRow.setCellValue(entry.getKey(), entry.getValue());
                }
            }
            return dataSet;
        } catch (Exception e) {
            throw new ERPException("综合域表单数据格式错误：" + e.getMessage(), e);
        }
    }
}
