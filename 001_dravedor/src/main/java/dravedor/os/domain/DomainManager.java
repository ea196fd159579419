/*
 * Lookup contract for digital domains: the master, the current one, one by name and all of them;
 * single lookups return Optional.
 */
package dravedor.os.domain;

import java.util.Collection;
import java.util.Optional;

/**
 * 数字域管理：主域、当前域、按名称查找的域和全部数字域
 */
public interface DomainManager {
    Optional<DomainInfo> getMasterDomain();

    Optional<DomainInfo> getCurrentDomain();

    Optional<DomainInfo> getDomain(String domainName);

    Collection<DomainInfo> getAllDomain();
}
