// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class DravedorRecordAfterDeleteEvent extends DravedorRecordEvent {
	private static final long serialVersionUID = 1L;

	public DravedorRecordAfterDeleteEvent(String tableId, DravedorRecord record) {
		super(tableId, record);
	}
}
