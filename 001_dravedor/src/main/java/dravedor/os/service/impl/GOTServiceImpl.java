/*
 * Lists the entities of one type in a domain as flat string maps. When the target is the domain
 * this process runs in, entities come from the local GOTManager. Each becomes a map of id, name,
 * label and createdLayer, and for some layers solution and plugin names as well. Any other domain
 * gets the request by HTTP POST, and its reply is parsed as a list of string maps. An unknown
 * target domain yields an empty list, while an unknown current domain throws.
 */
package dravedor.os.service.impl;

import com.alibaba.fastjson.TypeReference;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.os.domain.DomainInfo;
import dravedor.os.service.GOTService;
import dravedor.os.utils.DomainUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GOTServiceImpl implements GOTService {

    @Override
    public Collection<Map<String, String>> getEntityList(String domainName, EntityType entityType) {
        DomainInfo domain = DomainUtils.getDomain(domainName);
        // A domain that getDomain cannot find gives an empty list rather than an error, unlike
        // MQServiceImpl, which throws.
        if(domain == null) {
            return Collections.emptyList();
        }

        DomainInfo currentDomain = DomainUtils.getCurrentDomain();
        if(currentDomain == null) {
            throw new ERPException("获取环境域信息为空");
        }
        // Entities of the current domain are read locally; other domains are queried over HTTP
        if(currentDomain.getName().equals(domain.getName())) {
            GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
            // Each entity gets a fresh HashMap, so solutionName and pluginName appear only for the
            // layers that set them below.
            return gotManager.getEntitys(entityType).stream().map(entity -> {
                Map<String, String> entityMap = new HashMap<>();
                entityMap.put("id", entity.getId());
                entityMap.put("name", entity.getName());
                // Forms take their label from the form title; types not listed here fall back to
                // the entity name.
                if(entity.getEntityType() == EntityType.Enum) {
                    entityMap.put("label", ((GOT_Enum)entity).getLabel());
                }
                else if(entity.getEntityType() == EntityType.DataType) {
                    entityMap.put("label", ((GOT_DataType)entity).getLabel());
                }
                else if(entity.getEntityType() == EntityType.Table) {
                    entityMap.put("label", ((GOT_Table)entity).getLabel());
                }
                else if(entity.getEntityType() == EntityType.Form) {
                    entityMap.put("label", ((GOT_Form)entity).getFormTitle());
                }
                else if(entity.getEntityType() == EntityType.MenuItem) {
                    entityMap.put("label", ((GOT_MenuItem)entity).getLabel());
                }
                else if(entity.getEntityType() == EntityType.Menu) {
                    entityMap.put("label", ((GOT_Menu)entity).getLabel());
                }
                else {
                    entityMap.put("label", entity.getName());
                }

                entityMap.put("createdLayer", entity.getCreatedLayer());
                if("app".equals(entity.getCreatedLayer())) {
                    // The solution name is the id up to its last dot, e.g. "Sales.Customer" gives
                    // "Sales"; an id with no dot makes substring(0, -1) throw.
                    entityMap.put("solutionName", entity.getId().substring(0, entity.getId().lastIndexOf(".")));
                }
                else if("plg".equals(entity.getCreatedLayer())) {
                    // For plugin entities the part before the last dot is a plugin name, e.g.
                    // "Sales.Discount.Rule" gives "Sales.Discount", and the plugin definition then
                    // supplies both the solution and plugin names.
                    String pluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                    SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                    SolutionPluginDefinition pluginDefinition = pluginDefinitionManager.getSolutionPlugin(pluginName);

                    entityMap.put("solutionName", pluginDefinition.getSolutionName());
                    entityMap.put("pluginName", pluginDefinition.getName());
                }
                else if("ext".equals(entity.getCreatedLayer())) {
                    entityMap.put("solutionName", entity.getId().substring(0, entity.getId().lastIndexOf(".")));
                }

                return entityMap;
            }).collect(Collectors.toList());
        }
        else {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("domainName", domainName);
            // The entity type is sent by its enum name, e.g. "Table".
            requestBody.put("entityType", entityType.name());

            // The anonymous TypeReference keeps List<Map<String, String>> at runtime, so the reply
            // data is parsed into string maps.
            return DomainHttpTemplate.post(domainName, "/got/getEntityList", requestBody, new TypeReference<List<Map<String, String>>>() {});
        }
    }
}
