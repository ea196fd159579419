/*
 * Contract for listing the entities of one type in a named domain, each as a string map.
 */
package dravedor.os.service;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.Map;

public interface GOTService {
    public Collection<Map<String, String>> getEntityList(String domainName, EntityType entityType);
}
