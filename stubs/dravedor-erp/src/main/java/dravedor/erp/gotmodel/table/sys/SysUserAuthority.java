// Stands in for the Dravedor ERP platform's record class of its system table SysUserAuthority (GOT table 30000006).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A right of a user on a module, menu item or form item. */
public class SysUserAuthority extends DravedorRecord {
}
