// Stands in for the Dravedor ERP platform's interface dravedor.erp.framework.event.ApplicationListener.
package dravedor.erp.framework.event;

public interface ApplicationListener<E extends ApplicationEvent> {
	void onApplicationEvent(E event);
}
