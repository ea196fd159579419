// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.FrameworkVersion.
package dravedor.erp.framework.core;

public class FrameworkVersion {
	private static final FrameworkVersion INSTANCE = new FrameworkVersion();

	public static FrameworkVersion getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		return "stand-in-1.0.0";
	}
}
