// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.LayerDefination.
package dravedor.erp.framework.core;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * One model layer. Its entity files are <model dir>/<EntityType>/*.xml for each of its model dirs
 * (a platform layer has one; the app, ext and plg layers have one per loaded solution or plugin).
 */
public class LayerDefination {
	private final String layerName;
	private final String layerVersion;
	private final String layerNamespace;
	private final String upperLayer;
	private final Supplier<List<File>> modelDirs;

	LayerDefination(String layerName, String layerVersion, String layerNamespace, String upperLayer, Supplier<List<File>> modelDirs) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.layerNamespace = layerNamespace;
		this.upperLayer = upperLayer;
		this.modelDirs = modelDirs;
	}

	/** entity files by absolute path, in file name order */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> files = new LinkedHashMap<>();
		for (File modelDir : modelDirs.get()) {
			File[] entityFiles = new File(modelDir, entityType.name()).listFiles((dir, name) -> name.endsWith(".xml"));
			if (entityFiles != null) {
				Arrays.sort(entityFiles);
				for (File file : entityFiles) {
					files.put(file.getAbsolutePath(), file);
				}
			}
		}
		return files;
	}

	/** the next layer up; "Dravedor_ERP_No_More_Layer" above the last */
	public String getUpperLayer() {
		return upperLayer;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public String getLayerNamespace() {
		return layerNamespace;
	}

	public String getLayerName() {
		return layerName;
	}
}
