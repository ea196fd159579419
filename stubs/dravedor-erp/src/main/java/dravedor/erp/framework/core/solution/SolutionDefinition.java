// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.solution.SolutionDefinition.
package dravedor.erp.framework.core.solution;

/** A loaded solution as its model/Application.xml describes it. */
public class SolutionDefinition {
	private final String solutionName;
	private final String label;
	private final String version;

	public SolutionDefinition(String solutionName, String label, String version) {
		this.solutionName = solutionName;
		this.label = label;
		this.version = version;
	}

	public String getSolutionName() {
		return solutionName;
	}

	/** Application.xml name */
	public String getLabel() {
		return label;
	}

	public String getVersion() {
		return version;
	}
}
