// Stands in for the Dravedor ERP platform's record class of its system table SysMessageRead (GOT table 30000009).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A message that has been read (LoadClass.SysMessage()). */
public class SysMessageRead extends DravedorRecord {
}
