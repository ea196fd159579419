/*
 * Reports that solutions exist when the inherited check finds any or, failing that, when
 * ApplicationRegistry lists at least one Local application, so registered local applications count
 * on their own.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;

import java.util.List;

public class ApplicationDefinitionManagerImpl extends SolutionDefinitionManagerImpl {

	@Override
	public boolean haveSolutions() {
		if (super.haveSolutions()) {
			return true;
		}
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		List<Application> localApplications = registryManager.loadApplication(Application.Type.Local);
		if (localApplications.size() > 0) {
			return true;
		}
		return false;
	}
}
