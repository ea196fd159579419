/*
 * Registers this process as a domain in Nacos after the server starts, and owns the lazily created
 * NamingService that DomainManagerImpl also reads. On ServerStartedEvent the listener returns
 * early in standalone mode; otherwise it calls registry. registry gathers the name, address, port
 * and master flag from domain-configuration and fetches a display label over HTTP. It then
 * registers one instance under the prefixed name in the shared group. Registration failures are
 * logged, not thrown out of the listener.
 */
package dravedor.os.domain.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.os.domain.DomainRegistry;
import dravedor.os.utils.DravedorOSUtils;
import dravedor.os.utils.InetUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DomainRegistryImpl implements DomainRegistry, ApplicationListener<ServerStartedEvent> {
    private static Logger log = Logger.getLogger(DomainRegistryImpl.class);
    /**
     * Built once by getNamingService on first use, then reused for registration here and for
     * lookups in DomainManagerImpl.
     */
    private NamingService namingService = null;

    /**
     * Throws ERPException when the section, domain.name or naming service is missing, or when
     * Nacos rejects the registration. A non-numeric configured port throws NumberFormatException
     * from parseInt.
     */
    @Override
    public void registry() {
        Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
        ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
        if (domainConfiguration == null) {
            throw new ERPException(ERPExceptionType.ERROR, "Config.xml配置文件缺少数字域配置domain-configuration");
        }
        String domainName = domainConfiguration.getProperty("domain.name");
        if (StringUtils.isBlank(domainName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数字域名称未配置，无法域注册：%s", "domain-configuration/domain.name"));
        }
        // ip获取，如果未配置，且是非调试模式，则使用宿主机ip
        String ip = domainConfiguration.getProperty("registry.networkInterface.ip");
        if (StringUtils.isBlank(ip)) {
            if (FrameworkEnvironment.isDebug()) {
                ip = "127.0.0.1";
            } else {
                InetAddress inetAddress = InetUtils.findFirstNonLoopbackAddress(domainConfiguration.getProperty("registry.networkInterface.ignore"));
                if(inetAddress != null) {
                    ip = inetAddress.getHostAddress();
                } else {
                    ip = "127.0.0.1";
                }
            }
        }
        // 端口未配置时使用Web服务端口
        int port;
        String portStr = domainConfiguration.getProperty("registry.networkInterface.port");
        if (StringUtils.isNotBlank(portStr)) {
            port = Integer.parseInt(portStr);
        } else {
            port = Integer.parseInt(WebServerUtils.getWebServerPort());
        }
        // This may itself throw ERPException when nacos.serverAddr is blank or the service cannot
        // be created.
        NamingService namingService = getNamingService();
        if (namingService == null) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Nacos名称服务错误，无法进行域注册");
        }
        // 名称可能已带注册前缀，先去掉再统一加上
        if(domainName.startsWith(DomainManagerImpl.Register_Domain_Name_Prefix)) {
            domainName = domainName.substring(DomainManagerImpl.Register_Domain_Name_Prefix.length());
        }
        // Uses the same prefix and group as DomainManagerImpl.getDomain, so "sales" registers as
        // "dravedor-boot-namespace-sales" and is found again under that name.
        String registerName = DomainManagerImpl.Register_Domain_Name_Prefix + domainName;

        // 注册我的数字域
        log.info(String.format("注册数字域：name=%s, ip=%s, port=%s", registerName, ip, port));
        try {
            Instance instance = new Instance();
            instance.setIp(ip);
            instance.setPort(port);
            // A missing domain.master, or any value other than a case-insensitive "true",
            // registers the domain as not master.
            boolean isMaster = Boolean.parseBoolean(domainConfiguration.getProperty("domain.master"));
            instance.addMetadata("master", Boolean.toString(isMaster));
            // A new random token is published on every registration; DomainManagerImpl exposes it
            // through DomainInfo.getAccessToken.
            instance.addMetadata("access_token", UUID.randomUUID().toString());
            // 从GongqiOS服务获取数字域的标签
            String domainLabel = queryDomainLabel(domainName);
            instance.addMetadata("label", domainLabel);
            namingService.registerInstance(registerName, DomainManagerImpl.DOMAIN_NACOS_GROUP, instance);
        } catch (NacosException e) {
            throw new ERPException(ERPExceptionType.ERROR, "数字域注册错误", e);
        }
    }

    // 从GongqiOS服务获取数字域的标签，获取不到时返回域名称
    // domainName 数字域唯一名称
    private String queryDomainLabel(String domainName) {
        InetSocketAddress socketAddress = DravedorOSUtils.getOSServiceAddress();
        String url = String.format("http://%s:%s/manage/doMainInfo", socketAddress.getHostName(), socketAddress.getPort());
        Map<String, String> headers = new HashMap<>();
        headers.put("token", DravedorOSUtils.generateToken("admin"));
        String response = null;
        try {
            response = HttpUtils.sendPost(url, headers, Collections.emptyMap());
            JSONObject jsonObject = JSONObject.parseObject(response);
            if(jsonObject.getIntValue("code") != 0) {
                return domainName;
            }
            // Example: a result of [{pathName: sales, ownName: Sales Dept}] with domainName
            // "sales" gives "Sales Dept". A non-zero code, no match, an I/O error or a malformed
            // body gives "sales".
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            for(int i = 0; i < jsonArray.size(); i ++) {
                jsonObject = jsonArray.getJSONObject(i);
                if(domainName.equals(jsonObject.getString("pathName"))) {
                    // An entry lacking ownName returns null, which DomainManagerImpl later
                    // replaces with the bare name.
                    return jsonObject.getString("ownName");
                }
            }
            return domainName;
        } catch (IOException | RuntimeException e) {
            log.info(String.format("获取数字域【%s】标签错误", domainName), e);
            return domainName;
        }
    }

    /**
     * Lazily creates the shared service under a lock on DomainRegistry.class and checks again
     * inside the lock, so callers that waited reuse the instance the first caller built.
     */
    @Override
    public NamingService getNamingService() {
        if (namingService == null) {
            synchronized (DomainRegistry.class) {
                if (namingService == null) {
                    Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
                    ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
                    String serverAddr = domainConfiguration.getProperty("nacos.serverAddr");
                    if (StringUtils.isBlank(serverAddr)) {
                        throw new ERPException(ERPExceptionType.ERROR, "数字域配置domain-configuration未配置Nacos服务地址nacos.serverAddr");
                    }
                    try {
                        Properties properties = new Properties();
                        properties.put("serverAddr", serverAddr);
                        log.info(String.format("创建Nacos名称服务：%s", properties));
                        // Nacos的cache文件缓存目录指向到临时目录，并清空旧的缓存
                        File file = new File(FrameworkEnvironment.getDravedorDir(), "/Temp/nacos/naming/" + DomainManagerImpl.DOMAIN_NACOS_GROUP);
                        if(file.exists()) {
                            try {
                                // This clears cache files left from an earlier run. If deletion
                                // fails, a random directory is used instead and the old one is
                                // left unused.
                                FileUtils.deleteDirectory(file);
                            } catch (IOException e) {
                                // 删除失败时使用随机的文件夹
                                file = new File(FrameworkEnvironment.getDravedorDir(),"/Temp/nacos/naming/" + UUID.randomUUID().toString());
                            }
                        }
                        file.mkdirs();
                        // The system property is set before createNamingService so the new service
                        // sees this directory. It is process-wide, so it also applies to any
                        // naming service created later.
                        System.setProperty("com.alibaba.nacos.naming.cache.dir", file.getAbsolutePath());
                        namingService = NamingFactory.createNamingService(properties);
                    } catch (NacosException e) {
                        throw new ERPException(ERPExceptionType.ERROR, "Nacos名称服务创建失败", e);
                    }
                }
            }
        }
        return namingService;
    }

    @Override
    public void onApplicationEvent(ServerStartedEvent event) {
        // In standalone mode nothing is registered. Any exception from registry is logged as a
        // warning, so none leaves this listener.
        if (DomainManagerImpl.isStandaloneMode()) {
            log.warn("当前数字域环境未接入GongqiOS，域管理自动设置为单机模式");
            return;
        }
        try {
            registry();
        } catch (Exception e) {
            log.warn("数字域注册失败", e);
        }
    }
}
