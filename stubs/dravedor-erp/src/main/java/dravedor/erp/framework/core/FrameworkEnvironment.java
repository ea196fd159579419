// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.FrameworkEnvironment.
package dravedor.erp.framework.core;

import java.io.File;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;

/** The settings folder the server was started with, and what Config.xml says about the server. */
public class FrameworkEnvironment {
	private static File dravedorDir;
	private static Configuration configuration;

	static void init(File dir) {
		dravedorDir = dir.getAbsoluteFile();
		configuration = Configuration.load(new File(dravedorDir, "Config.xml"));
		getTmpDir().mkdirs();
	}

	static Configuration getConfiguration() {
		return configuration;
	}

	public static File getDravedorDir() {
		return dravedorDir;
	}

	public static File getTmpDir() {
		return new File(dravedorDir, "Temp");
	}

	/** name under which the platform's own layers (sys, obj, iny, ent) count as a solution */
	public static String getObjectsSolutionName() {
		return "Objects";
	}

	public static boolean isDebug() {
		ConfigurationSection server = configuration == null ? null : configuration.getSection("server");
		return server != null && Boolean.parseBoolean(server.getProperty("debug"));
	}
}
