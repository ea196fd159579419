// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class DravedorRecordBeforeDeleteEvent extends DravedorRecordEvent {
	private static final long serialVersionUID = 1L;

	public DravedorRecordBeforeDeleteEvent(String tableId, DravedorRecord record) {
		super(tableId, record);
	}
}
