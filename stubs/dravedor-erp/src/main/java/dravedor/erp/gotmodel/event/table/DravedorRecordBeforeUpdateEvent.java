// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class DravedorRecordBeforeUpdateEvent extends DravedorRecordEvent {
	private static final long serialVersionUID = 1L;

	public DravedorRecordBeforeUpdateEvent(String tableId, DravedorRecord record) {
		super(tableId, record);
	}
}
