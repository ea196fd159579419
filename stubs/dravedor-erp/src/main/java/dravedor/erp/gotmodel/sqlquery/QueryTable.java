// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.sqlquery.QueryTable.
package dravedor.erp.gotmodel.sqlquery;

import java.util.ArrayList;
import java.util.List;

/**
 * A query over one table of the model, read from JSON:
 * {@code {"table":"<GOT Table id or name>","fields":["Field",...],"ranges":[{"field":"F","operator":"=","value":v},...]}}.
 * No fields: RecId and every field of the model table. All ranges must hold (operators = <> < <= > >= like).
 */
public class QueryTable {
	private String table;
	private List<String> fields = new ArrayList<>();
	private List<Range> ranges = new ArrayList<>();

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields == null ? new ArrayList<>() : fields;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public void setRanges(List<Range> ranges) {
		this.ranges = ranges == null ? new ArrayList<>() : ranges;
	}

	/** one condition: field operator value */
	public static class Range {
		private String field;
		private String operator = "=";
		private Object value;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getOperator() {
			return operator;
		}

		public void setOperator(String operator) {
			this.operator = operator;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
