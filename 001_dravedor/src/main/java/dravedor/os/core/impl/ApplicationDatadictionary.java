/*
 * Holds three maps of dom4j root elements, for enums, data types and tables, each keyed by the
 * element's "name" attribute. The constructor fills them by walking upward from the root layer
 * through each layer's entity files. The walk stops after reading a layer whose upper layer is
 * "app" or "Dravedor_ERP_No_More_Layer". addGOTFile then adds entries from a got package, given
 * either as a zip file or as an unpacked directory. A later put with the same name replaces the
 * earlier one, so upper layers and later packages take precedence.
 */
package dravedor.os.core.impl;

import com.calvito.exception.ApplicationException;
import com.calvito.tools.util.ZipUtils;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.datadictionary.AbstractDatadictionary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.dom4j.Element;

/**
 * 基于应用got包的数据字典类实现
 */
@Deprecated
class ApplicationDatadictionary extends AbstractDatadictionary {

	private Map<String, Element> enumElementsMap;
	private Map<String, Element> dataTypeElementsMap;
	private Map<String, Element> tableElementsMap;

	public ApplicationDatadictionary() {
		this.enumElementsMap = new HashMap<>();
		this.dataTypeElementsMap = new HashMap<>();
		this.tableElementsMap = new HashMap<>();

		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		// The stopping layer is read before the break. With root -> L1, where L1's upper layer is
		// "app", both root and L1 are loaded.
		while (true) {
			layerDefination.getEntityFiles(EntityType.Enum).values().forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					enumElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			layerDefination.getEntityFiles(EntityType.DataType).values().forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					dataTypeElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			layerDefination.getEntityFiles(EntityType.Table).values().forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					tableElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			String upperLayer = layerDefination.getUpperLayer();
			if ("app".equals(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}
	}

	public void addGOTFile(File gotFile) {

		// A temp dir is created even for directory input, and the finally block always deletes it.
		// Failures while deleting it are ignored.
		File tempDir = FileUtils.mkTempDir();
		try {

			File datadictionaryDir;
			// A file input is unzipped and must hold got/datadictionary. A directory input must
			// hold datadictionary directly.
			if (gotFile.isFile()) {
				ZipUtils.unZipFiles(gotFile, tempDir);
				datadictionaryDir = new File(tempDir, "/got/datadictionary");
			} else {
				datadictionaryDir = new File(gotFile, "/datadictionary");
			}
			// Only files with the xml extension in the enums, datatypes and tables folders are
			// read. Each file is keyed by its root element's name, just as in the constructor.
			FileUtils.listFiles(new File(datadictionaryDir, "enums"), new String[] { "xml" }, false).forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					enumElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			FileUtils.listFiles(new File(datadictionaryDir, "datatypes"), new String[] { "xml" }, false).forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					dataTypeElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			FileUtils.listFiles(new File(datadictionaryDir, "tables"), new String[] { "xml" }, false).forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					tableElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
		} catch (IOException e) {
			// An IOException from unzipping or reading is wrapped with the package file name, and
			// the temp dir is still removed in finally.
			throw new ApplicationException(String.format("解析应用got包错误：%s", gotFile.getName()), e);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public Element getTableElement(String tableName) {
		return tableElementsMap.get(tableName);
	}

	/**
	 * Builds a new list on every call and keeps only tables whose name contains a dot, so
	 * "sys.User" is returned and "User" is not. The order follows HashMap iteration.
	 */
	public Collection<Element> getTableElements() {
		final List<Element> tableElements = new ArrayList<>();
		tableElementsMap.entrySet().forEach(new Consumer<Map.Entry<String, Element>>() {
			@Override
			public void accept(Map.Entry<String, Element> entry) {
				if (entry.getKey().contains(".")) {
					tableElements.add(entry.getValue());
				}
			}
		});
		return tableElements;
	}

	public Element getDataTypeElement(String dataTypeName) {
		return dataTypeElementsMap.get(dataTypeName);
	}

	public Element getEnumElement(String enumName) {
		return enumElementsMap.get(enumName);
	}

	public Element getDataTypeElementById(String dataTypeId) {
		// Scans every data type for a matching "id" attribute and returns the first hit in HashMap
		// order, or null when none matches.
		Optional<Element> optional = dataTypeElementsMap.values().stream().filter(e -> e.attributeValue("id").equals(dataTypeId)).findFirst();
		if (optional.isPresent())
			return optional.get();
		else
			return null;
	}
}
