// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_Menu.
package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * A menu (a module of its solution's main menu): children MenuSub (nested, with id) and
 * MenuRefMenuItem (id in the menu, attribute menuItem = the MenuItem entity id).
 */
public class GOT_Menu extends GOT_Entity {

	GOT_Menu(Element element, String createdLayer) {
		super(element, createdLayer);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}

	public String getLabel() {
		return label();
	}

	/** the MenuRefMenuItem elements, at any depth, that reference the menu item */
	public Collection<Element> getMenuRefMenuItems(String menuItemId) {
		List<Element> refs = new ArrayList<>();
		collect(element, menuItemId, refs);
		return refs;
	}

	private static void collect(Element parent, String menuItemId, List<Element> refs) {
		for (Element child : parent.elements()) {
			if ("MenuRefMenuItem".equals(child.getName()) && menuItemId != null && menuItemId.equals(child.attributeValue("menuItem"))) {
				refs.add(child);
			}
			collect(child, menuItemId, refs);
		}
	}
}
