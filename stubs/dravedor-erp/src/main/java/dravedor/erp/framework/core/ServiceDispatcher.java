// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.ServiceDispatcher.
package dravedor.erp.framework.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ClassUtils;

/** Runs a body as a given user: the user is bound to the running thread while the body runs. */
public class ServiceDispatcher {
	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "dravedor-service");
		thread.setDaemon(true);
		return thread;
	});

	/** runs the body now, in the caller's thread, then restores the caller's user */
	public static void runService(String userId, Runnable body) {
		UserSession previous = UserSession.bind(new UserSession(userId));
		try {
			body.run();
		} finally {
			UserSession.bind(previous);
		}
	}

	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> body) {
		return CompletableFuture.supplyAsync(() -> {
			UserSession.bind(new UserSession(userId));
			try {
				return body.get();
			} finally {
				UserSession.bind(null);
			}
		}, executor);
	}

	public static CompletableFuture<Void> runAsyncService(String userId, Runnable body) {
		return supplyAsyncService(userId, () -> {
			body.run();
			return null;
		});
	}

	/**
	 * Carries out a command under the service bound to command.className: the command's method runs on
	 * its target (the object it was made for), then the same method of that service, when the service
	 * is another object that has it.
	 */
	public static Object callWithCommand(Command command) {
		try {
			Class<?>[] parameterTypes = new Class<?>[command.getArgTypes().size()];
			for (int i = 0; i < parameterTypes.length; i++) {
				parameterTypes[i] = ClassUtils.loadClass(command.getArgTypes().get(i));
			}
			Object[] args = command.getArgs().toArray();
			Object target = command.getTarget();
			Object result = null;
			if (target != null) {
				result = target.getClass().getMethod(command.getMethodName(), parameterTypes).invoke(target, args);
			}
			Class<?> type = ClassUtils.loadClass(command.className);
			Object service = ObjectContainer.getInstance(type);
			if (service != null && service != target) {
				result = type.getMethod(command.getMethodName(), parameterTypes).invoke(service, args);
			}
			return result;
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new ERPException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ERPException(e);
		}
	}
}
