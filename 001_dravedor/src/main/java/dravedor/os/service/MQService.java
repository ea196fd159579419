/*
 * Contract for writing and reading a domain's record event flags, grouped by table then by event
 * name.
 */
package dravedor.os.service;

import java.util.Map;

public interface MQService {
    public void syncRecordEventConfig(String domainName, Map<String, Map<String, Boolean>> recordEventConfig);

    public Map<String, Map<String, Boolean>> getRecordEventConfig(String domainName);
}
