// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_Entity.
package dravedor.erp.gotmodel.gotnode;

import java.io.File;

import org.dom4j.Element;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

/** A model entity read from its own XML file; the root element names the type, attributes id and name. */
public abstract class GOT_Entity {
	private final String id;
	private final String name;
	private final String createdLayer;
	private final String entityXml;
	final Element element;

	GOT_Entity(Element element, String createdLayer) {
		this.element = element;
		this.id = element.attributeValue("id");
		this.name = element.attributeValue("name");
		this.createdLayer = createdLayer;
		this.entityXml = element.asXML();
	}

	static GOT_Entity read(File file, String layer) {
		Element root = FileUtils.readFileToDocument(file).getRootElement();
		switch (EntityType.valueOf(root.getName())) {
		case Table: return new GOT_Table(root, layer);
		case Enum: return new GOT_Enum(root, layer);
		case DataType: return new GOT_DataType(root, layer);
		case Form: return new GOT_Form(root, layer);
		case Menu: return new GOT_Menu(root, layer);
		case MenuItem: return new GOT_MenuItem(root, layer);
		case Class: return new GOT_Class(root, layer);
		default: throw new ERPException("未知实体类型：" + file);
		}
	}

	public abstract EntityType getEntityType();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getEntityXml() {
		return entityXml;
	}

	String attribute(String attributeName) {
		return element.attributeValue(attributeName);
	}

	/** the label attribute, else the name */
	String label() {
		String label = element.attributeValue("label");
		return label == null ? name : label;
	}
}
