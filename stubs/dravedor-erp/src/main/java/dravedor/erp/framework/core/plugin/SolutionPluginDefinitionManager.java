// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager.
package dravedor.erp.framework.core.plugin;

import java.util.List;
import java.util.stream.Collectors;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/** The plugins of the loaded solutions. */
public class SolutionPluginDefinitionManager {

	public List<SolutionPluginDefinition> getSolutionPlugins() {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getSolutionPlugins();
	}

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return getSolutionPlugins().stream().filter(plugin -> plugin.getSolutionName().equals(solutionName)).collect(Collectors.toList());
	}

	/** the plugin of that name, or null */
	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		return getSolutionPlugins().stream().filter(plugin -> plugin.getName().equals(pluginName)).findFirst().orElse(null);
	}
}
