// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.event.table.DravedorRecordEventListener.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationListener;

/** Receives every record event of the platform and hands it to the hook of its kind; the hooks do nothing unless overridden. */
public abstract class DravedorRecordEventListener implements ApplicationListener<DravedorRecordEvent> {

	@Override
	public void onApplicationEvent(DravedorRecordEvent event) {
		if (event instanceof DravedorRecordBeforeInsertEvent) {
			onBeforeInsert((DravedorRecordBeforeInsertEvent) event);
		} else if (event instanceof DravedorRecordAfterInsertEvent) {
			onAfterInsert((DravedorRecordAfterInsertEvent) event);
		} else if (event instanceof DravedorRecordBeforeUpdateEvent) {
			onBeforeUpdate((DravedorRecordBeforeUpdateEvent) event);
		} else if (event instanceof DravedorRecordAfterUpdateEvent) {
			onAfterUpdate((DravedorRecordAfterUpdateEvent) event);
		} else if (event instanceof DravedorRecordBeforeDeleteEvent) {
			onBeforeDelete((DravedorRecordBeforeDeleteEvent) event);
		} else if (event instanceof DravedorRecordAfterDeleteEvent) {
			onAfterDelete((DravedorRecordAfterDeleteEvent) event);
		}
	}

	protected void onBeforeInsert(DravedorRecordBeforeInsertEvent event) {
	}

	protected void onAfterInsert(DravedorRecordAfterInsertEvent event) {
	}

	protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent event) {
	}

	protected void onAfterUpdate(DravedorRecordAfterUpdateEvent event) {
	}

	protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent event) {
	}

	protected void onAfterDelete(DravedorRecordAfterDeleteEvent event) {
	}
}
