// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class DravedorRecordAfterUpdateEvent extends DravedorRecordEvent {
	private static final long serialVersionUID = 1L;

	public DravedorRecordAfterUpdateEvent(String tableId, DravedorRecord record) {
		super(tableId, record);
	}
}
