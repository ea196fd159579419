// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.util.ClassUtils.
package dravedor.erp.framework.util;

public class ClassUtils {

	/** loads through the server's own class loader (one per domain when several run in one JVM) */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, ClassUtils.class.getClassLoader());
	}
}
