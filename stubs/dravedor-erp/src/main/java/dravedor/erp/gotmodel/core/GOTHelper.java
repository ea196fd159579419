// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.core.GOTHelper.
package dravedor.erp.gotmodel.core;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

/** Static access to the model of the running server. */
public class GOTHelper {

	public static Collection<GOT_Entity> getEntitys(EntityType entityType) {
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
	}

	/** the entity with that id, or null */
	public static GOT_Entity getEntity(String id) {
		return ObjectContainer.getInstance(GOTManager.class).getEntity(id);
	}

	/** names of the loaded solutions */
	public static List<String> getSolutionList() {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getSolutions().stream()
				.map(solution -> solution.getSolutionName()).collect(Collectors.toList());
	}
}
