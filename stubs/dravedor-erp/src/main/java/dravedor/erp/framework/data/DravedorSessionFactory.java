// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.data.DravedorSessionFactory.
package dravedor.erp.framework.data;

import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;

/**
 * Service giving the database session of the current thread. Bound in the stand-in's
 * platform-objects-data.properties; when the server has started it opens the data area once, which
 * creates the missing system tables.
 */
public class DravedorSessionFactory implements ApplicationListener<ServerStartedEvent> {

	public DravedorSession getCurrentDravedorSession() {
		return DravedorSession.current();
	}

	@Override
	public void onApplicationEvent(ServerStartedEvent event) {
		DataAreaHelper.prepare();
	}
}
