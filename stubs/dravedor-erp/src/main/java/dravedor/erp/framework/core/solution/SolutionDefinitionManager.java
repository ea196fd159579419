// Stands in for the Dravedor ERP platform's interface dravedor.erp.framework.core.solution.SolutionDefinitionManager.
package dravedor.erp.framework.core.solution;

import java.util.List;

public interface SolutionDefinitionManager {

	/** the loaded solution of that name, or null */
	SolutionDefinition getSolution(String solutionName);

	List<SolutionDefinition> getSolutions();
}
