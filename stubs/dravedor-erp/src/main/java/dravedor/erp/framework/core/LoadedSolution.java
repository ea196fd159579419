// Part of the stand-in for the Dravedor ERP platform (not a platform class): what a loaded solution brings.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinition;

class LoadedSolution {
	final SolutionDefinition definition;
	final File modelDir;
	final LayerAppClassLoader classLoader;
	File extensionModelDir;
	LayerAppClassLoader extensionClassLoader;
	final List<Plugin> plugins = new ArrayList<>();

	LoadedSolution(SolutionDefinition definition, File modelDir, LayerAppClassLoader classLoader) {
		this.definition = definition;
		this.modelDir = modelDir;
		this.classLoader = classLoader;
	}

	/** the loaders of the solution's, its extension's and its plugins' classes */
	List<LayerAppClassLoader> classLoaders() {
		List<LayerAppClassLoader> loaders = new ArrayList<>();
		loaders.add(classLoader);
		if (extensionClassLoader != null) {
			loaders.add(extensionClassLoader);
		}
		plugins.forEach(plugin -> loaders.add(plugin.classLoader));
		return loaders;
	}

	void close() {
		for (LayerAppClassLoader loader : classLoaders()) {
			try {
				loader.close();
			} catch (IOException ignore) {
			}
		}
	}

	static class Plugin {
		final SolutionPluginDefinition definition;
		final File modelDir;
		final LayerAppClassLoader classLoader;

		Plugin(SolutionPluginDefinition definition, File modelDir, LayerAppClassLoader classLoader) {
			this.definition = definition;
			this.modelDir = modelDir;
			this.classLoader = classLoader;
		}
	}
}
