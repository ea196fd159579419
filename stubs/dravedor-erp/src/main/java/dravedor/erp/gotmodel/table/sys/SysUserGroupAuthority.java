// Stands in for the Dravedor ERP platform's record class of its system table SysUserGroupAuthority (GOT table 30000005).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A right of a user group on a module, menu item or form item. */
public class SysUserGroupAuthority extends DravedorRecord {
}
