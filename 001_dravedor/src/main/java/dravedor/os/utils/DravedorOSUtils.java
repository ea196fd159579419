/*
 * Obtains user tokens from a token service found through the Nacos naming service, and finds the
 * bus service the same way. generateToken signs the user id with MD5, locates the token service
 * via getTokenServiceAddress, sends a GET and returns the JSON result field. Both lookups cache
 * the first healthy instance in a static field for later calls. The token lookup throws when
 * nothing is found, while the bus lookup returns null.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.common.Constants;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.os.domain.DomainRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;

public class DravedorOSUtils {

    /**
     * 生成Token
     * @return token
     */
    public static String generateToken(String userId) {

        //获取sign
        //私钥
        String securityKey = "<TOKEN_SIGN_KEY>";
        // The MD5 of the user id with the key is what is sent as the token query parameter below.
        String md5Sign = MD5Helper.md5Hex(userId, securityKey);

        //调用接口获取token
        String http = "http://%s:%s/token/createToken?token=%s&userId=%s";
        InetSocketAddress tokenServiceAddress = getTokenServiceAddress();
        String url = String.format(http, tokenServiceAddress.getHostName(), tokenServiceAddress.getPort(), md5Sign, userId);
        String result;
        try {
            result = HttpUtils.sendGet(url);
        } catch (IOException e) {
            throw new RuntimeException("获取Token错误", e);
        }
        JSONObject jsonObject = JSONObject.parseObject(result);

        // Returns null when the reply has no result key, and a reply that is not JSON fails in
        // parseObject.
        return jsonObject.getString("result");
    }

    private static InetSocketAddress tokenServiceAddress = null;
    public static InetSocketAddress getTokenServiceAddress() {

        // Once set, the cached address is returned without contacting the registry again. A failed
        // lookup leaves it null, so the next call retries.
        if(tokenServiceAddress!=null){
            return tokenServiceAddress;
        }

        //从注册服务获取
        DomainRegistry domainRegistry = ObjectContainer.getInstance(DomainRegistry.class);
        NamingService namingService = domainRegistry.getNamingService();
        if(namingService==null){
            throw new ERPException(ERPExceptionType.ERROR, "获取Token服务注册地址错误，,名称服务对象为空");
        }

        try {
            // Page 1 with page size Integer.MAX_VALUE lists every service name in the default
            // group in one request. The first name with the token prefix, in the registry's order,
            // is then chosen.
            Optional<String> optional = namingService.getServicesOfServer(1, Integer.MAX_VALUE, Constants.DEFAULT_GROUP)
                    .getData().stream()
                    .filter(n -> n.startsWith("dravedor-boot-token-"))
                    .findFirst();

            if(optional.isPresent()){
                Instance healthyInstance = namingService.selectOneHealthyInstance(optional.get(), Constants.DEFAULT_GROUP);
                // A null instance leaves the cache empty and falls through to the not-found error
                // below.
                if(healthyInstance != null) {
                    tokenServiceAddress = new InetSocketAddress(healthyInstance.getIp(), healthyInstance.getPort());
                }
            }
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Token服务注册地址错误", e);
        }
        if(tokenServiceAddress == null){
            throw new ERPException(ERPExceptionType.ERROR, "获取Token服务注册地址错误，未找到可用的Token服务");
        }
        return tokenServiceAddress;
    }

    public static InetSocketAddress getOSServiceAddress() {
        // Mirrors getTokenServiceAddress with the bus prefix and its own cache, but when no
        // service or instance is found it returns null instead of throwing.
        if(busServiceAddress!=null){
            return busServiceAddress;
        }

        //从注册服务获取
        DomainRegistry domainRegistry = ObjectContainer.getInstance(DomainRegistry.class);
        NamingService namingService = domainRegistry.getNamingService();
        if(namingService==null){
            throw new ERPException(ERPExceptionType.ERROR, "获取Bus服务注册地址错误，,名称服务对象为空");
        }

        try {
            Optional<String> optional = namingService.getServicesOfServer(1, Integer.MAX_VALUE, Constants.DEFAULT_GROUP)
                    .getData().stream()
                    .filter(n -> n.startsWith("dravedor-boot-bus-"))
                    .findFirst();

            if(optional.isPresent()){
                Instance healthyInstance = namingService.selectOneHealthyInstance(optional.get(), Constants.DEFAULT_GROUP);
                if(healthyInstance != null) {
                    busServiceAddress = new InetSocketAddress(healthyInstance.getIp(), healthyInstance.getPort());
                }
            }
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Bus服务注册地址错误", e);
        }
        return busServiceAddress;
    }
    private static InetSocketAddress busServiceAddress = null;
}
