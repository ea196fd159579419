// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_DataType.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_DataType extends GOT_Entity {

	GOT_DataType(Element element, String createdLayer) {
		super(element, createdLayer);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.DataType;
	}

	public String getLabel() {
		return label();
	}
}
