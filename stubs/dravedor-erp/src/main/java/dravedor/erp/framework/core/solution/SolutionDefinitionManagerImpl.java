// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl.
package dravedor.erp.framework.core.solution;

import java.util.List;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/** The solutions that the loader has brought into the model. */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {

	/** true when at least one solution is loaded */
	public boolean haveSolutions() {
		return !getSolutions().isEmpty();
	}

	@Override
	public SolutionDefinition getSolution(String solutionName) {
		return getSolutions().stream().filter(solution -> solution.getSolutionName().equals(solutionName)).findFirst().orElse(null);
	}

	@Override
	public List<SolutionDefinition> getSolutions() {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getSolutions();
	}
}
