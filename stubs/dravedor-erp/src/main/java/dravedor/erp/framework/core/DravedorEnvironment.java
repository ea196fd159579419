// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.DravedorEnvironment.
package dravedor.erp.framework.core;

import java.io.File;

import dravedor.erp.framework.configuration.Configuration;

/** Service view of the settings folder: Config.xml and the container dir. */
public class DravedorEnvironment {

	public Configuration getConfiguration() {
		return FrameworkEnvironment.getConfiguration();
	}

	public File getContainerDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Container");
	}
}
