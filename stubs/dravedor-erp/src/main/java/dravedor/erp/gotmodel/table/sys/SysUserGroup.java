// Stands in for the Dravedor ERP platform's record class of its system table SysUserGroup (GOT table 30000003).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A user group: UserGroupId, UserGroupName. */
public class SysUserGroup extends DravedorRecord {
}
