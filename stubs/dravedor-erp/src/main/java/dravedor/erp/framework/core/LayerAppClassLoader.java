// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.LayerAppClassLoader.
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/** Loads a solution's (or plugin's) classes from its classes/ folder and lib/*.jar; parent = the host's loader. */
public class LayerAppClassLoader extends URLClassLoader {
	private final String layerName;
	private final String appName;

	LayerAppClassLoader(URL[] urls, ClassLoader parent, String layerName, String appName) {
		super(urls, parent);
		this.layerName = layerName;
		this.appName = appName;
	}

	/** "app", "ext" or "plg" */
	public String getLayerName() {
		return layerName;
	}

	/** the solution name ("app", "ext") or the plugin name ("plg") */
	public String getAppName() {
		return appName;
	}
}
