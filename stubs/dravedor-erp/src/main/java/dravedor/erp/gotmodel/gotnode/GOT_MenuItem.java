// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_MenuItem.
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

/** A screen entry: attribute form names the Form it opens. */
public class GOT_MenuItem extends GOT_Entity {

	GOT_MenuItem(Element element, String createdLayer) {
		super(element, createdLayer);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}

	public String getLabel() {
		return label();
	}

	/** the form this item opens, or null */
	public GOT_Form getRefForm() {
		String formId = attribute("form");
		GOT_Entity form = formId == null ? null : ObjectContainer.getInstance(GOTManager.class).getEntity(formId);
		return form instanceof GOT_Form ? (GOT_Form) form : null;
	}
}
