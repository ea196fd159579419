package dravedor.os.scheduling;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.scheduling.ScheduleJobHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * 调度任务处理程序：调用Class实体对应Java类上的@ScheduleJob方法。
 * The class is looked up through LayerClassLocator on every run, so a reloaded solution's class is
 * used. A static method is called as is, any other on a new instance; params are passed only when the
 * method takes one (Map) parameter.
 */
public class ClassMethodJobHandler implements ScheduleJobHandler {

	private final String classEntityId;
	private final String methodName;
	private final Class<?>[] parameterTypes;

	public ClassMethodJobHandler(String classEntityId, String methodName, Class<?>[] parameterTypes) {
		this.classEntityId = classEntityId;
		this.methodName = methodName;
		// null becomes an empty array, so getMethod looks up the no-argument method and the length
		// check below still works.
		this.parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes;
	}

	public String getClassEntityId() {
		return classEntityId;
	}

	@Override
	public void execute(Map<String, String> params) throws Exception {
		// The class is looked up again on every run, so a reloaded solution's class replaces the
		// old one.
		Class<?> entityClass = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClassById(classEntityId);
		if(entityClass == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("Class实体【%s】对应Java类未找到", classEntityId));
		}

		// getMethod finds only public methods, inherited ones included. NoSuchMethodException
		// reaches the caller unchanged.
		Method method = entityClass.getMethod(methodName, parameterTypes);
		// Needs an accessible no-argument constructor. A fresh instance per run means no field
		// state carries over between runs.
		Object target = Modifier.isStatic(method.getModifiers()) ? null : entityClass.getDeclaredConstructor().newInstance();
		try {
			// A one-parameter method gets params, which may be null. Otherwise the method is
			// called with no arguments.
			if(parameterTypes.length == 1) {
				method.invoke(target, params);
			}
			else {
				method.invoke(target);
			}
		}
		catch(InvocationTargetException e) {
			// The job's own exception is what the scheduling centre should see.
			Throwable cause = e.getCause();
			if(cause instanceof Exception) {
				throw (Exception)cause;
			}
			if(cause instanceof Error) {
				throw (Error)cause;
			}
			// Reached when the cause is null or is a Throwable that is neither Exception nor
			// Error.
			throw e;
		}
	}

	@Override
	public String toString() {
		return String.format("%s[%s.%s]", getClass().getSimpleName(), classEntityId, methodName);
	}
}
