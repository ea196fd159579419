// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.event.ServerStartedEvent.
package dravedor.erp.framework.event;

public class ServerStartedEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	public ServerStartedEvent(Object source) {
		super(source);
	}
}
