// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class DravedorRecordAfterInsertEvent extends DravedorRecordEvent {
	private static final long serialVersionUID = 1L;

	public DravedorRecordAfterInsertEvent(String tableId, DravedorRecord record) {
		super(tableId, record);
	}
}
