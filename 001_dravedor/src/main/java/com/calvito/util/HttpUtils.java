/*
 * Static HTTP helpers built on Apache HttpClient. GET and form POST requests both go through
 * execute, which adds the optional headers, sends the request on a new default client and returns
 * the body decoded as UTF-8. The client and the response are closed at the end of every call, so
 * no connection is reused between calls.
 */
package com.calvito.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP调用：返回响应正文；连接或读取失败时抛出IOException
 */
public class HttpUtils {

    public static String sendGet(String url) throws IOException {
        return sendGet(url, null);
    }

    public static String sendGet(String url, Map<String, String> headers) throws IOException {
        return execute(new HttpGet(url), headers);
    }

    /**
     * 参数以表单（application/x-www-form-urlencoded, UTF-8）提交
     */
    public static String sendPost(String url, Map<String, String> headers, Map<?, ?> params) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            // Keys and non-null values become text through String.valueOf, so 5 is sent as "5"; a
            // null value stays null instead of becoming the text "null".
            params.forEach((k, v) -> pairs.add(new BasicNameValuePair(String.valueOf(k), v == null ? null : String.valueOf(v))));
        }
        // A null params map still yields an empty form entity, so the POST always carries a form
        // body.
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(httpPost, headers);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (headers != null) {
            // addHeader appends rather than replaces, so each map entry becomes one more header on
            // the request.
            headers.forEach(request::addHeader);
        }
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            // A response without an entity gives null rather than an empty string; the HTTP status
            // is not checked, so an error page's body is returned like any other.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
