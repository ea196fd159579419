/*
 * Static shortcuts over the DomainManager held in ObjectContainer. Each call fetches the manager
 * afresh and turns its Optional results into a nullable DomainInfo, which callers such as
 * DomainServiceCall and the controllers test against null.
 */
package dravedor.os.utils;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;

import java.util.Collection;
import java.util.Optional;

public class DomainUtils {

    /**
     * 获取主数字域
     * @return 不存在返回Null
     */
    public static DomainInfo getMasterDomain() {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> masterDomain = domainManager.getMasterDomain();
        return masterDomain.isPresent()?masterDomain.get():null;
    }

    /**
     * 获取当前域
     *
     * @return 不存在返回Null
     */
    public static DomainInfo getCurrentDomain() {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> currentDomain = domainManager.getCurrentDomain();
        return currentDomain.isPresent()?currentDomain.get():null;
    }

    /**
     * 根据域名称获取域信息
     *
     * @return 不存在返回Null
     */
    public static DomainInfo getDomain(String domainName) {
        DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
        Optional<DomainInfo> domainOptional = domainManager.getDomain(domainName);
        // An unknown domainName yields null rather than an exception, which leaves the error
        // message to the caller.
        return domainOptional.isPresent()?domainOptional.get():null;
    }

    /**
     * 获取所有的数字域
     */
    public static Collection<DomainInfo> getAllDomain() {
        // Returns the manager's collection as given, without converting or copying it here.
        return ObjectContainer.getInstance(DomainManager.class).getAllDomain();
    }
}
