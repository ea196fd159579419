// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.event.ApplicationEventHelper.
package dravedor.erp.framework.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * The platform event bus: synchronously, in the caller's thread, calls every bean and every added
 * listener whose ApplicationListener<E> type argument E is a supertype of the event's class.
 */
public class ApplicationEventHelper {
	private static final List<ApplicationListener<?>> listeners = new CopyOnWriteArrayList<>();

	public static void addApplicationListener(ApplicationListener<?> listener) {
		listeners.add(listener);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void publishApplicationEvent(ApplicationEvent event) {
		List<ApplicationListener> targets = new ArrayList<>();
		ApplicationContext context = ObjectContainer.getApplicationContext();
		if (context != null) {
			targets.addAll(context.getBeansOfType(ApplicationListener.class).values());
		}
		targets.addAll(listeners);
		for (ApplicationListener listener : targets) {
			Class<?> eventType = ResolvableType.forClass(listener.getClass()).as(ApplicationListener.class).getGeneric(0).resolve(ApplicationEvent.class);
			if (eventType.isInstance(event)) {
				listener.onApplicationEvent(event);
			}
		}
	}
}
