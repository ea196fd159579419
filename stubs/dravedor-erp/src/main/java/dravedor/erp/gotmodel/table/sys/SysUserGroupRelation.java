// Stands in for the Dravedor ERP platform's record class of its system table SysUserGroupRelation (GOT table 30000004).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A member of a user group: UserGroupId, UserId. */
public class SysUserGroupRelation extends DravedorRecord {
}
