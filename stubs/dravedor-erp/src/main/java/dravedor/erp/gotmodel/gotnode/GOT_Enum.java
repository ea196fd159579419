// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_Enum.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_Enum extends GOT_Entity {

	GOT_Enum(Element element, String createdLayer) {
		super(element, createdLayer);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Enum;
	}

	public String getLabel() {
		return label();
	}
}
