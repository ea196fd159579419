// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_Class.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

/** A class entity: attribute className names its Java class (see LayerClassLocator). */
public class GOT_Class extends GOT_Entity {

	GOT_Class(Element element, String createdLayer) {
		super(element, createdLayer);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Class;
	}

	/** stand-in plumbing: the Java class name */
	public String getClassName() {
		return attribute("className");
	}
}
