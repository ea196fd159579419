// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.gotnode.GOT_Table.
package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

/** A table: name = database table name, className = its record class, Fields/Field = its columns (RecId implicit). */
public class GOT_Table extends GOT_Entity {
	private final List<Field> fields = new ArrayList<>();

	GOT_Table(Element element, String createdLayer) {
		super(element, createdLayer);
		Element fieldsElement = element.element("Fields");
		if (fieldsElement != null) {
			for (Element field : fieldsElement.elements("Field")) {
				String size = field.attributeValue("size");
				fields.add(new Field(field.attributeValue("name"), field.attributeValue("type"),
						size == null ? 0 : Integer.parseInt(size), field.attributeValue("label")));
			}
		}
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Table;
	}

	public String getLabel() {
		return label();
	}

	/** stand-in plumbing: the DravedorRecord subclass of this table */
	public String getClassName() {
		return attribute("className");
	}

	/** stand-in plumbing: the declared fields, in file order */
	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/** one column: type String, Integer, Long, Boolean, Decimal, Date, DateTime or Text */
	public static class Field {
		private final String name;
		private final String type;
		private final int size;
		private final String label;

		Field(String name, String type, int size, String label) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.label = label == null ? name : label;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public int getSize() {
			return size;
		}

		public String getLabel() {
			return label;
		}
	}
}
