// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.plugin.SolutionPluginDefinition.
package dravedor.erp.framework.core.plugin;

/** A plugin of a loaded solution, as its model/ApplicationPlugin.xml describes it. */
public class SolutionPluginDefinition {
	private final String name;
	private final String solutionName;
	private final String version;

	public SolutionPluginDefinition(String name, String solutionName, String version) {
		this.name = name;
		this.solutionName = solutionName;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getVersion() {
		return version;
	}
}
