// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordEvent.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.table.DravedorRecord;

/** A record of a GOT table is being (or has been) inserted, updated or deleted; the source is the record. */
public abstract class DravedorRecordEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;
	private final String tableId;

	protected DravedorRecordEvent(String tableId, DravedorRecord record) {
		super(record);
		this.tableId = tableId;
	}

	/** the GOT id of the record's table */
	public String getTableId() {
		return tableId;
	}

	public DravedorRecord getDravedorRecord() {
		return (DravedorRecord) getSource();
	}
}
