// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOTJSONTranslator.
package dravedor.erp.gotmodel.gotnode;

import java.util.Comparator;

import org.dom4j.Element;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;

/**
 * Gives a solution's main menu as JSON: {"id","name","items":[module...]}, one module per Menu entity of
 * the solution (sorted by id, no qname); below a module "MenuSub" nodes and "MenuItem" nodes (id = the
 * MenuItem entity, idInMenu = the MenuRefMenuItem id). Every node has id, name, createdLayer,
 * Properties.Label.V; MenuItem nodes also Properties.Source.refentityid.
 */
public class GOTJSONTranslator {

	public String translatorSolutionMainMenu(String solutionId) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		JSONObject mainMenu = new JSONObject(true);
		mainMenu.put("id", solutionId);
		mainMenu.put("name", solutionId);
		JSONArray modules = new JSONArray();
		gotManager.getEntitys(GOT_Menu.class).stream().filter(menu -> belongsTo(menu, solutionId))
				.sorted(Comparator.comparing(GOT_Menu::getId)).forEach(menu -> {
					JSONObject module = node(menu.getId(), menu.getName(), menu.getLabel(), menu.getCreatedLayer());
					module.put("items", children(menu.element, menu.getCreatedLayer(), gotManager));
					modules.add(module);
				});
		mainMenu.put("items", modules);
		return mainMenu.toJSONString();
	}

	private static JSONArray children(Element parent, String layer, GOTManager gotManager) {
		JSONArray items = new JSONArray();
		for (Element child : parent.elements()) {
			if ("MenuSub".equals(child.getName())) {
				String name = child.attributeValue("name");
				String label = child.attributeValue("label");
				JSONObject sub = node(child.attributeValue("id"), name, label == null ? name : label, layer);
				sub.put("qname", "MenuSub");
				sub.put("items", children(child, layer, gotManager));
				items.add(sub);
			}
			else if ("MenuRefMenuItem".equals(child.getName())) {
				String menuItemId = child.attributeValue("menuItem");
				GOT_Entity entity = gotManager.getEntity(menuItemId);
				GOT_MenuItem menuItem = entity instanceof GOT_MenuItem ? (GOT_MenuItem) entity : null;
				String label = child.attributeValue("label");
				if (label == null) {
					label = menuItem == null ? menuItemId : menuItem.getLabel();
				}
				String name = child.attributeValue("name");
				JSONObject item = node(menuItemId, name != null ? name : menuItem == null ? menuItemId : menuItem.getName(), label, layer);
				item.put("qname", "MenuItem");
				item.put("idInMenu", child.attributeValue("id"));
				JSONObject source = new JSONObject(true);
				source.put("refentityid", menuItemId);
				item.getJSONObject("Properties").put("Source", source);
				items.add(item);
			}
		}
		return items;
	}

	private static JSONObject node(String id, String name, String label, String layer) {
		JSONObject node = new JSONObject(true);
		node.put("id", id);
		node.put("name", name);
		node.put("createdLayer", layer);
		JSONObject labelObject = new JSONObject(true);
		labelObject.put("V", label);
		JSONObject properties = new JSONObject(true);
		properties.put("Label", labelObject);
		node.put("Properties", properties);
		return node;
	}

	/** app/ext entities belong to the solution named by their id's prefix, plg entities to their plugin's solution */
	static boolean belongsTo(GOT_Entity entity, String solutionId) {
		String id = entity.getId();
		String prefix = id.contains(".") ? id.substring(0, id.lastIndexOf('.')) : "";
		if ("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())) {
			return prefix.equals(solutionId);
		}
		if ("plg".equals(entity.getCreatedLayer())) {
			SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(prefix);
			return plugin != null && plugin.getSolutionName().equals(solutionId);
		}
		return false;
	}
}
