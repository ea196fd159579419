// Stands in for the Dravedor ERP platform's record class of its system table SysDataSetSettingUser (GOT table 30000008).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** Who a data-set setting is for: a user, a user group, or all users. */
public class SysDataSetSettingUser extends DravedorRecord {
}
