// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.LayerDefinationManager.
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

/**
 * The model layers. Platform layers sys -> obj -> iny -> ent ship as resources dravedor/layers/<layer>/
 * (Layer.xml + <EntityType>/*.xml) and are copied to <Temp>/layers at first use; above them the layers
 * app -> ext -> plg hold the files of the loaded solutions.
 */
public class LayerDefinationManager {
	static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";
	private static final String RESOURCES = "dravedor/layers/";
	private static final Logger log = Logger.getLogger(LayerDefinationManager.class);

	private Map<String, LayerDefination> layers;
	private final Map<String, LoadedSolution> solutions = new LinkedHashMap<>();

	private synchronized Map<String, LayerDefination> layers() {
		if (layers == null) {
			Map<String, LayerDefination> all = new LinkedHashMap<>();
			File layersDir = copyPlatformLayers();
			File[] layerDirs = layersDir.listFiles(file -> new File(file, "Layer.xml").isFile());
			for (File layerDir : layerDirs == null ? new File[0] : layerDirs) {
				Element layer = FileUtils.readFileToDocument(new File(layerDir, "Layer.xml")).getRootElement();
				List<File> modelDirs = Collections.singletonList(layerDir);
				all.put(layer.attributeValue("name"), new LayerDefination(layer.attributeValue("name"), layer.attributeValue("version"),
						layer.attributeValue("namespace"), layer.attributeValue("upperLayer"), () -> modelDirs));
			}
			String version = FrameworkVersion.getInstance().getVersion();
			all.put("app", new LayerDefination("app", version, "dravedor.app", "ext", modelDirs(solution -> Collections.singletonList(solution.modelDir))));
			all.put("ext", new LayerDefination("ext", version, "dravedor.ext", "plg", modelDirs(solution -> solution.extensionModelDir == null
					? Collections.<File>emptyList() : Collections.singletonList(solution.extensionModelDir))));
			all.put("plg", new LayerDefination("plg", version, "dravedor.plg", NO_MORE_LAYER, modelDirs(solution -> solution.plugins.stream()
					.map(plugin -> plugin.modelDir).collect(Collectors.toList()))));
			layers = all;
		}
		return layers;
	}

	private Supplier<List<File>> modelDirs(java.util.function.Function<LoadedSolution, List<File>> dirsOfSolution) {
		return () -> {
			List<File> dirs = new ArrayList<>();
			synchronized (this) {
				solutions.values().forEach(solution -> dirs.addAll(dirsOfSolution.apply(solution)));
			}
			return dirs;
		};
	}

	private File copyPlatformLayers() {
		try {
			File tmpDir = FrameworkEnvironment.getDravedorDir() == null ? Files.createTempDirectory("dravedor").toFile() : FrameworkEnvironment.getTmpDir();
			File layersDir = new File(tmpDir, "layers");
			if (layersDir.exists()) {
				FileUtils.deleteDirectory(layersDir);
			}
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(LayerDefinationManager.class.getClassLoader());
			for (Resource resource : resolver.getResources("classpath*:" + RESOURCES + "**/*.xml")) {
				String url = resource.getURL().toString();
				File target = new File(layersDir, url.substring(url.lastIndexOf(RESOURCES) + RESOURCES.length()));
				target.getParentFile().mkdirs();
				try (InputStream in = resource.getInputStream()) {
					Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return layersDir;
		} catch (IOException e) {
			throw new ERPException("平台模型层复制错误", e);
		}
	}

	public LayerDefination getRootLayer() {
		return getLayer("sys");
	}

	/** the layer of that name, or null */
	public LayerDefination getLayer(String layerName) {
		return layers().get(layerName);
	}

	/** stand-in plumbing: the loaded solutions */
	public synchronized List<SolutionDefinition> getSolutions() {
		return solutions.values().stream().map(solution -> solution.definition).collect(Collectors.toList());
	}

	/** stand-in plumbing: the plugins of the loaded solutions */
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins() {
		return solutions.values().stream().flatMap(solution -> solution.plugins.stream()).map(plugin -> plugin.definition).collect(Collectors.toList());
	}

	/** stand-in plumbing: the class loaders of the loaded solutions (application, extension, plugins) */
	public synchronized List<ClassLoader> getSolutionClassLoaders() {
		return solutions.values().stream().flatMap(solution -> solution.classLoaders().stream()).collect(Collectors.toList());
	}

	synchronized void addSolution(LoadedSolution solution) {
		solutions.put(solution.definition.getSolutionName(), solution);
		log.info("solution loaded: " + solution.definition.getSolutionName());
	}

	synchronized LoadedSolution removeSolution(String solutionName) {
		return solutions.remove(solutionName);
	}

	/** the loader of a solution's ("app", "ext") or a plugin's ("plg") classes; the host's for other layers */
	synchronized ClassLoader getClassLoader(String layerName, String appName) {
		for (LoadedSolution solution : solutions.values()) {
			if ("app".equals(layerName) && solution.definition.getSolutionName().equals(appName)) {
				return solution.classLoader;
			}
			if ("ext".equals(layerName) && solution.definition.getSolutionName().equals(appName) && solution.extensionClassLoader != null) {
				return solution.extensionClassLoader;
			}
			for (LoadedSolution.Plugin plugin : solution.plugins) {
				if ("plg".equals(layerName) && plugin.definition.getName().equals(appName)) {
					return plugin.classLoader;
				}
			}
		}
		return LayerDefinationManager.class.getClassLoader();
	}
}
