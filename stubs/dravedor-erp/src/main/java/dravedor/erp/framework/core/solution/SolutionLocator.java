// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.solution.SolutionLocator.
package dravedor.erp.framework.core.solution;

import java.io.File;

import dravedor.erp.framework.core.FrameworkEnvironment;

public class SolutionLocator {

	/** <settings folder>/Solutions, made when missing */
	public File getSolutionsRoot() {
		File root = new File(FrameworkEnvironment.getDravedorDir(), "Solutions");
		root.mkdirs();
		return root;
	}
}
