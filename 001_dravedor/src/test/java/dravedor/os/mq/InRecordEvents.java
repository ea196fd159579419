/*
 * Static helpers that RecordEventsTest runs inside a domain by class name. They insert, update and
 * delete SysUserGroup records so that record events fire, and pass the event configuration to
 * MQService and back as JSON.
 */
package dravedor.os.mq;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.sys.SysUserGroup;
import dravedor.os.service.MQService;

/** Runs inside a TestDomain (through TestDomain.call): SysUserGroup records and MQService's record event configuration. */
public class InRecordEvents {

    public static long insert(String userGroupId) {
        DravedorRecord group = new SysUserGroup();
        // init runs before any field is set. The record id is read only after insert.
        group.init();
        group.setFieldValue("UserGroupId", userGroupId);
        group.insert();
        // Returned so the test can update and delete the same record later.
        return group.getRecId();
    }

    public static void update(long recId, String userGroupName) {
        // Reloads the record by id on each call, so the update starts from the stored row.
        DravedorRecord group = DAOHelper.findByRecId(SysUserGroup.class, recId, true);
        group.setFieldValue("UserGroupName", userGroupName);
        group.update();
    }

    public static void delete(long recId) {
        DAOHelper.findByRecId(SysUserGroup.class, recId, true).delete();
    }

    /** MQService.syncRecordEventConfig with the config as JSON (null stays null) */
    public static void sync(String domainName, String config) {
        ObjectContainer.getInstance(MQService.class).syncRecordEventConfig(domainName,
                JSON.parseObject(config, new TypeReference<Map<String, Map<String, Boolean>>>() {}));
    }

    /** MQService.getRecordEventConfig as JSON */
    public static String config(String domainName) {
        // Serialized to text so the result crosses the call boundary as a plain string.
        return JSON.toJSONString(ObjectContainer.getInstance(MQService.class).getRecordEventConfig(domainName));
    }
}
