/*
 * Calls other domains' web endpoints by HTTP POST and unwraps their JSON replies. Both post
 * overloads go through doPost, which looks up the domain's ip, port and access token, sends the
 * body as JSON and returns the raw text. The overload then parses that text as a DomainResponse
 * envelope and returns its data. All calls share one static HTTP client built when the class
 * loads. An unknown domain, a non-200 status, an I/O error or a non-zero response code each ends
 * in an ERPException.
 */
package dravedor.os.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.web.JSONUtils;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.web.model.DomainResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

class DomainHttpTemplate {
    /**
     * Built once in the static block and reused by every call; 3000 ms caps both connecting and
     * waiting for a pooled connection.
     */
    private static CloseableHttpClient httpClient;

    static {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(3000)
                .setConnectionRequestTimeout(3000)
                .build();
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    public static <T> T post(String domainName, String uri, Object requestBody, TypeReference<T> responseType) {
        String responseText = doPost(domainName, uri, requestBody);

        // The type passed to the TypeReference constructor fills in T, so a caller asking for
        // List<Map<String, String>> gets DomainResponse<List<Map<String, String>>>; without it T
        // could not be known after erasure.
        DomainResponse<T> domainResponse = JSONObject.parseObject(responseText, new TypeReference<DomainResponse<T>>(responseType.getType()) {});
        // Code 0 is the only success; any other code throws with the message from the response.
        if(domainResponse.getCode() == 0) {
            return domainResponse.getData();
        }
        else {
            throw new ERPException(ERPExceptionType.ERROR, String.format("请求【%s】域接口【%s】错误：%s", domainName, uri, domainResponse.getMessage()));
        }
    }

    /**
     * Same as the TypeReference overload, for a response data type without type arguments.
     */
    public static <T> T post(String domainName, String uri, Object requestBody, Class<T> responseType) {
        String responseText = doPost(domainName, uri, requestBody);

        DomainResponse<T> domainResponse = JSONObject.parseObject(responseText, new TypeReference<DomainResponse<T>>(responseType) {});
        if(domainResponse.getCode() == 0) {
            return domainResponse.getData();
        }
        else {
            throw new ERPException(ERPExceptionType.ERROR, String.format("请求【%s】域接口【%s】错误：%s", domainName, uri, domainResponse.getMessage()));
        }
    }

    // Posts the request body as JSON to the domain's endpoint and returns the raw response text
    private static String doPost(String domainName, String uri, Object requestBody) {
        DomainInfo domain = DomainUtils.getDomain(domainName);
        if(domain == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域【%s】不存在或离线", domainName));
        }

        // A relative uri such as "got/getEntityList" becomes "/got/getEntityList", so it joins the
        // base path with exactly one slash.
        if(uri.startsWith("/") == false) {
            uri = "/" + uri;
        }
        String url = String.format("http://%s:%s/DravedorERP/web/os/domain%s", domain.getIp(), domain.getPort(), uri);

        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("access_token", domain.getAccessToken());
        // A null body sends a POST with no entity, as getRecordEventConfig in MQServiceImpl does.
        if(requestBody != null) {
            httpPost.setEntity(new StringEntity(JSONUtils.toJSONString(requestBody), ContentType.APPLICATION_JSON));
        }

        try(CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            // ERPException is thrown here without a throws clause, so it is unchecked and passes
            // through the IOException catch below.
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("域【%s】服务【%s】调用错误：httpStatusCode=%s", domainName, uri, httpResponse.getStatusLine().getStatusCode()));
            }

            return EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("请求【%s】域接口【%s】错误", domainName, uri));
        }
    }

    public static void main(String[] args) {
        TypeReference<DomainResponse<List<String>>> typeReference = new TypeReference<DomainResponse<List<String>>>() {};
        Type type = typeReference.getType();

        System.out.println(type);
    }
}
