// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_Form.
package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

/**
 * A form: FormDataSources/FormDataSource[@id,@name,@table]/{Properties, FormDataSourceFields/FormDataSourceField}
 * and FormDesign[@id,@name]/FormItem (nested), properties as Properties/Property/{Name,Value}.
 */
public class GOT_Form extends GOT_Entity {

	GOT_Form(Element element, String createdLayer) {
		super(element, createdLayer);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Form;
	}

	public String getFormTitle() {
		String title = attribute("title");
		return title == null ? getName() : title;
	}

	public FormDesign getFormDesign() {
		Element design = element.element("FormDesign");
		return design == null ? null : new FormDesign(design);
	}

	public List<FormDataSource> getFormDataSources() {
		List<FormDataSource> dataSources = new ArrayList<>();
		Element container = element.element("FormDataSources");
		if (container != null) {
			for (Element dataSource : container.elements("FormDataSource")) {
				dataSources.add(new FormDataSource(dataSource));
			}
		}
		return dataSources;
	}

	static Map<String, Object> properties(Element owner) {
		Map<String, Object> map = new LinkedHashMap<>();
		Element properties = owner.element("Properties");
		if (properties != null) {
			for (Element property : properties.elements("Property")) {
				map.put(property.elementTextTrim("Name"), property.elementTextTrim("Value"));
			}
		}
		return map;
	}

	public static class FormDesign {
		private final Element element;

		FormDesign(Element element) {
			this.element = element;
		}

		public String getId() {
			return element.attributeValue("id");
		}

		public String getName() {
			return element.attributeValue("name");
		}

		/** every form item of the design, depth first */
		public List<FormItem> getFormItems() {
			List<FormItem> items = new ArrayList<>();
			addAll(new FormItem(element, null).getChildFormItems(), items);
			return items;
		}

		private static void addAll(List<FormItem> level, List<FormItem> items) {
			for (FormItem item : level) {
				items.add(item);
				addAll(item.getChildFormItems(), items);
			}
		}

		public static class FormItem {
			private final Element element;
			private final FormItem parent;

			FormItem(Element element, FormItem parent) {
				this.element = element;
				this.parent = parent;
			}

			public String getId() {
				return element.attributeValue("id");
			}

			public String getName() {
				return element.attributeValue("name");
			}

			/** Properties/Property Name -> Value text (e.g. Label, AllowEdit, Visible) */
			public Map<String, Object> getPropertyMap() {
				return properties(element);
			}

			/** the enclosing form item, or null at the top of the design */
			public FormItem getParentFormItem() {
				return parent;
			}

			public List<FormItem> getChildFormItems() {
				List<FormItem> children = new ArrayList<>();
				for (Element child : element.elements("FormItem")) {
					children.add(new FormItem(child, "FormItem".equals(element.getName()) ? this : null));
				}
				return children;
			}
		}
	}

	public static class FormDataSource {
		private final Element element;

		FormDataSource(Element element) {
			this.element = element;
		}

		public String getId() {
			return element.attributeValue("id");
		}

		public String getName() {
			return element.attributeValue("name");
		}

		/** the table named by attribute table (id or name), or null */
		public GOT_Table getRefTable() {
			String table = element.attributeValue("table");
			return table == null ? null : ObjectContainer.getInstance(GOTManager.class).getTable(table);
		}

		public List<FormDataSourceField> getDataSourceFields() {
			Element container = element.element("FormDataSourceFields");
			if (container == null) {
				return Collections.emptyList();
			}
			List<FormDataSourceField> fields = new ArrayList<>();
			for (Element field : container.elements("FormDataSourceField")) {
				fields.add(new FormDataSourceField(field));
			}
			return fields;
		}

		public static class FormDataSourceField {
			private final Element element;

			FormDataSourceField(Element element) {
				this.element = element;
			}

			public String getId() {
				return element.attributeValue("id");
			}

			public String getName() {
				return element.attributeValue("name");
			}

			/** attribute label, else property Label, else the name */
			public String getLabel() {
				String label = element.attributeValue("label");
				if (label == null) {
					Object property = properties(element).get("Label");
					label = property == null ? getName() : property.toString();
				}
				return label;
			}
		}
	}
}
