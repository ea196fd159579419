// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class DravedorRecordBeforeInsertEvent extends DravedorRecordEvent {
	private static final long serialVersionUID = 1L;

	public DravedorRecordBeforeInsertEvent(String tableId, DravedorRecord record) {
		super(tableId, record);
	}
}
