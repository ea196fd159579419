/*
 * Posts a JSON request to a named domain's web service and returns the typed response body. One
 * RestTemplate is built at class load with fixed timeouts and a Fastjson converter set up for SQL
 * date types, decimals and the helpers' null-date markers. callService resolves the domain through
 * DomainUtils, builds the URL, attaches the domain's access token and rejects any status other
 * than 200.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;
import dravedor.os.domain.DomainInfo;
import dravedor.os.web.model.Request;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 域服务调用
 */
public class DomainServiceCall {

    /**
     * Shared by every call and assigned only in the static block, so all requests use the same
     * client and converter setup.
     */
    private static RestTemplate restTemplate;
    static {
        // Connecting and waiting for a pooled connection each give up after 5000 ms.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000)
                .setConnectionRequestTimeout(5000)
                .build();
        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        restTemplate = new RestTemplate(httpRequestFactory);
        FastJsonConfig fastJsonConfig = new FastJsonConfig();
        SerializeConfig serializeConfig = new SerializeConfig();

        // The java.sql types get fixed text formats; for example, a Time of 8:05 is written as
        // 08:05:00.
        serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
        serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
        serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
        serializeConfig.put(BigDecimal.class, new DecimalSerializer());
        // Keyed by the runtime class of each helper's null sentinel, so those placeholder values
        // go through DateTimeNullSerializer instead of the formatters above.
        serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
        serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());

        fastJsonConfig.setSerializeConfig(serializeConfig);
        // Without reference detection, a shared object is written in full at each place instead of
        // as a $ref, and WriteMapNullValue keeps null fields in the output.
        fastJsonConfig.setSerializerFeatures(
                SerializerFeature.DisableCircularReferenceDetect,  //禁用循环引用
                SerializerFeature.WriteMapNullValue   //输出空字段
        );
        FastJsonHttpMessageConverter fastJsonHttpMessageConverter = new FastJsonHttpMessageConverter();
        fastJsonHttpMessageConverter.setFastJsonConfig(fastJsonConfig);
        // Appended after the template's default converters, which RestTemplate consults in list
        // order.
        restTemplate.getMessageConverters().add(fastJsonHttpMessageConverter);
    }
    /**
     * 调用域指定的服务
     */
    public static <T> T callService(String domainName, String uri, Request request, Class<T> responseType) {
        DomainInfo domain = DomainUtils.getDomain(domainName);
        if(domain==null){
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域【%s】不存在", domainName));
        }
        String url = String.format("http://%s:%s/DravedorERP/web%s", domain.getIp(), domain.getPort(), uri);
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.add("access_token", domain.getAccessToken());
        requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);//设置请求的格式

        HttpEntity<?> httpEntity = new HttpEntity<>(request, requestHeaders);
        ResponseEntity<T> responseEntity = restTemplate.postForEntity(
                url,
                httpEntity,
                responseType);
        // Only exactly 200 passes. Error statuses are already raised by RestTemplate's default
        // error handler, so this mainly rejects other success codes such as 204.
        if (responseEntity.getStatusCodeValue() != 200) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("域【%s】服务【%s】调用错误：httpStatusCode=%s",
                    domainName, uri, responseEntity.getStatusCodeValue()));
        }
        return responseEntity.getBody();
    }
}
