// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.ObjectContainer.
package dravedor.erp.framework.core;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/** Answers from the running server's Spring context: the bean named by the type's FQN, else the unique bean of that type, else null. */
public class ObjectContainer {
	private static volatile ApplicationContext context;

	static void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	public static <T> T getInstance(Class<T> type) {
		ApplicationContext ctx = context;
		if (ctx == null) {
			return null;
		}
		try {
			if (ctx.containsBean(type.getName())) {
				return ctx.getBean(type.getName(), type);
			}
			return ctx.getBean(type);
		} catch (BeansException e) {
			return null;
		}
	}
}
