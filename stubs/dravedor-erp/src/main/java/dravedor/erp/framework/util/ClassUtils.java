// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.util.ClassUtils.
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

public class ClassUtils {

	/**
	 * loads through the server's own class loader (one per domain when several run in one JVM), else through
	 * the class loaders of the loaded solutions
	 */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className, true, ClassUtils.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			LayerDefinationManager layers = ObjectContainer.getInstance(LayerDefinationManager.class);
			for (ClassLoader loader : layers.getSolutionClassLoaders()) {
				try {
					return Class.forName(className, true, loader);
				} catch (ClassNotFoundException ignore) {
				}
			}
			throw e;
		}
	}
}
