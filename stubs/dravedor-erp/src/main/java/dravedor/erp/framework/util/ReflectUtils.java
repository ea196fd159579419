// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.util.ReflectUtils.
package dravedor.erp.framework.util;

import java.lang.reflect.InvocationTargetException;

import dravedor.erp.framework.exception.ERPException;

public class ReflectUtils {

	/**
	 * Calls the public method methodName(parameterTypes) on target with args; the method is looked up
	 * in targetClass, or in the target's class when targetClass is null (so
	 * invokeMethod(cls, "newInstance", null, null, null) makes a new instance of cls). Null
	 * parameterTypes / args mean none.
	 */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object[] args,
			Class<?> targetClass) {
		Class<?> type = targetClass != null ? targetClass : target.getClass();
		try {
			return type.getMethod(methodName, parameterTypes).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new ERPException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ERPException(type.getName() + "." + methodName, e);
		}
	}
}
