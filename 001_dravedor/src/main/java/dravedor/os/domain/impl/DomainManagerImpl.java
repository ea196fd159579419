package dravedor.os.domain.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;
import dravedor.os.domain.DomainRegistry;
import dravedor.os.utils.DravedorOSUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DomainManagerImpl implements DomainManager {
    private Logger log = Logger.getLogger(DomainManagerImpl.class);
    /**
     * Static, so it is shared by every instance and by DomainRegistryImpl through
     * isStandaloneMode; code only ever sets it to true.
     */
    private static boolean standaloneMode = false; // 是否是单机模式，在单机模式下，没有数字域服务注册管理
    private static final String standaloneDomainName = "DefaultDomain";

    /**
     * Package-private so DomainRegistryImpl registers under exactly the group and prefix that
     * getDomain and getAllDomain look up; changing one side alone hides every domain.
     */
    static final String DOMAIN_NACOS_GROUP = "DEFAULT_GROUP";
    static final String Register_Domain_Name_Prefix = "dravedor-boot-namespace-"; // 数字域注册时加的前缀

    /**
     * Takes the first master in the order getAllDomain returns, and is empty when none is master.
     * In standalone mode the default domain is master, so it is always returned.
     */
    @Override
    public Optional<DomainInfo> getMasterDomain() {
        return getAllDomain().stream().filter(domainInfo -> domainInfo.isMaster()).findFirst();
    }

    /**
     * Looks the configured domain up by name, so the result is also empty when that domain has no
     * healthy registered instance.
     */
    @Override
    public Optional<DomainInfo> getCurrentDomain() {
        if (isStandaloneMode()) {
            return getDomain(standaloneDomainName);
        }

        Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
        ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
        if (osConfiguration == null) {
            return Optional.empty();
        }
        // A missing domain.name property means no current domain.
        String domainName = osConfiguration.getProperty("domain.name");
        if (domainName == null) {
            return Optional.empty();
        }
        return getDomain(domainName);
    }

    /**
     * In standalone mode the port comes from Integer.parseInt on the web server port string, so a
     * non-numeric value throws NumberFormatException. Otherwise any lookup error is logged at
     * debug level only and gives empty.
     */
    @Override
    public Optional<DomainInfo> getDomain(String domainName) {
        if (isStandaloneMode()) {
            DomainInfo domainInfo = new DomainInfo(standaloneDomainName, standaloneDomainName, "127.0.0.1"
                    , Integer.parseInt(WebServerUtils.getWebServerPort()), true, "000000");
            return Optional.of(domainInfo);
        }

        DomainRegistry domainRegistry = ObjectContainer.getInstance(DomainRegistry.class);
        NamingService namingService = domainRegistry.getNamingService();
        if (namingService == null)
            return Optional.empty();
        // 名称可能已带注册前缀，先去掉再统一加上
        if(domainName.startsWith(Register_Domain_Name_Prefix)) {
            domainName = domainName.substring(Register_Domain_Name_Prefix.length());
        }
        // Example: both "sales" and "dravedor-boot-namespace-sales" give the register name
        // "dravedor-boot-namespace-sales", and the DomainInfo keeps the bare name "sales".
        String registerName = Register_Domain_Name_Prefix + domainName;
        try {
            // 获取一个可用健康的实例
            Instance instance = namingService.selectOneHealthyInstance(registerName, DOMAIN_NACOS_GROUP);
            // An instance without "master" metadata is not treated as a domain.
            // Boolean.parseBoolean makes anything but a case-insensitive "true" mean not master.
            if (instance == null || !instance.getMetadata().containsKey("master"))
                return Optional.empty();
            String domainLabel = instance.getMetadata().get("label");
            // DomainRegistryImpl may publish a null or blank label when the OS service gives no
            // ownName, so the bare name is used then.
            if(StringUtils.isBlank(domainLabel)) {
                domainLabel = domainName;
            }
            DomainInfo domainInfo = new DomainInfo(domainName, domainLabel, instance.getIp(), instance.getPort(),
                    Boolean.parseBoolean(instance.getMetadata().get("master")),
                    instance.getMetadata().get("access_token"));
            return Optional.of(domainInfo);
        }
        catch(Exception e) {
            log.debug(String.format("获取数字域注册信息错误：%s", domainName),e);
            return Optional.empty();
        }
    }

    private String queryDomainLabel(String domainName) {
        InetSocketAddress socketAddress = DravedorOSUtils.getOSServiceAddress();
        String url = String.format("http://%s:%s/manage/doMainDetail?doMain=%s", socketAddress.getHostName(), socketAddress.getPort(), domainName);
        Map<String, String> headers = new HashMap<>();
        headers.put("token", DravedorOSUtils.generateToken("admin"));
        String response = null;
        try {
            response = HttpUtils.sendPost(url, headers, Collections.emptyMap());
            JSONObject jsonObject = JSONObject.parseObject(response);
            // A non-zero code, an IOException, a malformed body or a missing "result" falls back to
            // the domain name itself.
            if (jsonObject.getIntValue("code") != 0) {
                return domainName;
            }
            jsonObject = jsonObject.getJSONObject("result");
            return jsonObject.getString("ownName");
        } catch (IOException | RuntimeException e) {
            log.info(String.format("获取数字域【%s】标签错误", domainName), e);
            return domainName;
        }
    }

    /**
     * Services that are not domains, are unhealthy or fail lookup are silently dropped by
     * getDomain. A NacosException while listing returns an empty list.
     */
    @Override
    public Collection<DomainInfo> getAllDomain() {
        if (isStandaloneMode()) { // 在单机服务模式下，只返回默认数字域
            // getDomain always returns a value in standalone mode, so get() cannot throw here.
            return Arrays.asList(getDomain(standaloneDomainName).get());
        }
        DomainRegistry domainRegistry = ObjectContainer.getInstance(DomainRegistry.class);
        NamingService namingService = domainRegistry.getNamingService();
        if (namingService == null)
            return Collections.EMPTY_LIST;
        try {
            List<DomainInfo> domainInfoList = new ArrayList<>();
            // 按group筛选数字域各实例
            // 以最大页大小获取第一页，即全部服务
            List<String> serviceNames = namingService.getServicesOfServer(1, Integer.MAX_VALUE, DOMAIN_NACOS_GROUP).getData();
            for (String serviceName : serviceNames) {
                Optional<DomainInfo> domainInfoOptional = getDomain(serviceName);
                if (domainInfoOptional.isPresent()) {
                    domainInfoList.add(domainInfoOptional.get());
                }
            }
            return domainInfoList;
        } catch (NacosException e) {
            log.warn("获取数字域列表错误", e);
            return Collections.EMPTY_LIST;
        }
    }

    // 本服务是否运行在单机服务模式下
    static boolean isStandaloneMode() {
        // Once true, the flag stays true for the life of the process. While it is false, the
        // configuration is read again on every call.
        if (!standaloneMode) {
            Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
            ConfigurationSection domainConfiguration = configuration.getSection("domain-configuration");
            if (domainConfiguration == null) { // 没有数字域配置，则为单机模式
                standaloneMode = true;
            }

        }
        return standaloneMode;
    }
}
