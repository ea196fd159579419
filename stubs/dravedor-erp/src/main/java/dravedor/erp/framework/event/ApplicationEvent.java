// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.event.ApplicationEvent.
package dravedor.erp.framework.event;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ApplicationEvent(Object source) {
		super(source);
	}
}
