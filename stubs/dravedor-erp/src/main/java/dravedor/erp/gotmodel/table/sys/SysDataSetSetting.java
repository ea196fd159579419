// Stands in for the Dravedor ERP platform's record class of its system table SysDataSetSetting (GOT table 30000007).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A data-set setting: SysDataSetSettingId, SolutionId, DataSetName. */
public class SysDataSetSetting extends DravedorRecord {
}
