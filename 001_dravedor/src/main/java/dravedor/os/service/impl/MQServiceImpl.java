/*
 * Writes and reads per-table record event switches for a domain. Both methods resolve the target
 * domain first and throw if it is unknown. When it matches the current domain they work on the
 * local RecordEventManager; otherwise they post to the target domain's /mq endpoints through
 * DomainHttpTemplate. The config maps a table id to flags for six events: before and after insert,
 * update and delete.
 */
package dravedor.os.service.impl;

import com.alibaba.fastjson.TypeReference;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.os.domain.DomainInfo;
import dravedor.os.mq.RecordEventManager;
import dravedor.os.service.MQService;
import dravedor.os.utils.DomainUtils;

import java.util.Map;

public class MQServiceImpl implements MQService {

    @Override
    public void syncRecordEventConfig(String domainName, Map<String, Map<String, Boolean>> recordEventConfig) {
        DomainInfo domain = DomainUtils.getDomain(domainName);
        if(domain == null) {
            throw new ERPException(String.format("数字域【%s】不存在或离线", domainName));
        }

        // A null config is rejected before any routing, so neither local nor remote state changes.
        if(recordEventConfig == null) {
            throw new ERPException("数据记录事件配置为空");
        }

        DomainInfo currentDomain = DomainUtils.getCurrentDomain();
        // Apply locally for the current domain, otherwise forward to the target domain
        if(currentDomain.getName().equals(domain.getName())) {
            RecordEventManager recordEventManager = ObjectContainer.getInstance(RecordEventManager.class);
            // Each listed table has all six events set, e.g. {"T1": {"BeforeInsert": true}}
            // enables before-insert on T1 and disables the other five; tables absent from the map
            // are left untouched, and each inner map must be non-null.
            recordEventConfig.entrySet().forEach(item -> {
                String tableId = item.getKey();
                Boolean beforeInsert = item.getValue().get("BeforeInsert");
                // Checking for null before unboxing keeps a missing flag from throwing, so a
                // missing, null or false flag all disable the event.
                if(beforeInsert != null && beforeInsert) {
                    recordEventManager.enableBeforeInsertEvent(tableId);
                }
                else {
                    recordEventManager.disableBeforeInsertEvent(tableId);
                }

                Boolean beforeUpdate = item.getValue().get("BeforeUpdate");
                if(beforeUpdate != null && beforeUpdate) {
                    recordEventManager.enableBeforeUpdateEvent(tableId);
                }
                else {
                    recordEventManager.disableBeforeUpdateEvent(tableId);
                }

                Boolean beforeDelete = item.getValue().get("BeforeDelete");
                if(beforeDelete != null && beforeDelete) {
                    recordEventManager.enableBeforeDeleteEvent(tableId);
                }
                else {
                    recordEventManager.disableBeforeDeleteEvent(tableId);
                }

                Boolean afterInsert = item.getValue().get("AfterInsert");
                if(afterInsert != null && afterInsert) {
                    recordEventManager.enableAfterInsertEvent(tableId);
                }
                else {
                    recordEventManager.disableAfterInsertEvent(tableId);
                }

                Boolean afterUpdate = item.getValue().get("AfterUpdate");
                if(afterUpdate != null && afterUpdate) {
                    recordEventManager.enableAfterUpdateEvent(tableId);
                }
                else {
                    recordEventManager.disableAfterUpdateEvent(tableId);
                }

                Boolean afterDelete = item.getValue().get("AfterDelete");
                if(afterDelete != null && afterDelete) {
                    recordEventManager.enableAfterDeleteEvent(tableId);
                }
                else {
                    recordEventManager.disableAfterDeleteEvent(tableId);
                }
            });
        }
        else {
            // Void.class means any returned data is discarded, but a non-zero response code still
            // throws.
            DomainHttpTemplate.post(domain.getName(), "/mq/SyncRecordEventConfig", recordEventConfig, Void.class);
        }
    }

    @Override
    public Map<String, Map<String, Boolean>> getRecordEventConfig(String domainName) {
        DomainInfo domain = DomainUtils.getDomain(domainName);
        // A missing domain throws, as syncRecordEventConfig does.
        if(domain == null) {
            throw new ERPException(String.format("数字域【%s】不存在或离线", domainName));
        }

        DomainInfo currentDomain = DomainUtils.getCurrentDomain();
        // Read locally for the current domain, otherwise ask the target domain
        if(currentDomain.getName().equals(domain.getName())) {
            RecordEventManager recordEventManager = ObjectContainer.getInstance(RecordEventManager.class);
            // Returns the manager's map as it stands, in the same table-to-flags shape that
            // syncRecordEventConfig accepts.
            return recordEventManager.getRecordEventConfig();
        }
        else {
            // No request body is sent; the reply data is parsed into the nested table-to-flags
            // map.
            return DomainHttpTemplate.post(domain.getName(), "/mq/GetRecordEventConfig", null, new TypeReference<Map<String, Map<String, Boolean>>>() {});
        }
    }
}
