/*
 * Contract for registering the current domain with Nacos naming and for exposing that naming
 * service.
 */
package dravedor.os.domain;

import com.alibaba.nacos.api.naming.NamingService;

/**
 * 数字域注册：把当前域注册到Nacos名称服务
 */
public interface DomainRegistry {
    void registry();

    /**
     * @return Nacos名称服务，可能为Null
     */
    NamingService getNamingService();
}
