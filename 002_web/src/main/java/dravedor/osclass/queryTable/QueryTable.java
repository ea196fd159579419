/*
 * Holds one table query as bound from JSON, read by QueryTableHandleDataBase and SQLQueryBuilder.
 * Each list starts empty and every list setter turns null into a new empty list, so callers can
 * iterate or add without null checks. The getters hand out the live lists, which
 * QueryTableHandleDataBase fills in place.
 */
package dravedor.osclass.queryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 对模型中一张表的查询（fastjson对象）：
 * {"table":"表编号或表名","fields":[{"name":"字段","aggregator":"sum"}],"ranges":[{"field":"字段","operator":"=","value":值}],
 * "groupBy":["字段"],"orderBy":["字段"]}。aggregator 为空时取字段本身，可为 sum、count、avg、min、max；
 * operator 可为 = &lt;&gt; &lt; &lt;= &gt; &gt;= like，条件全部成立。
 */
public class QueryTable {
	private String table;
	private List<Field> fields = new ArrayList<Field>();
	private List<Range> ranges = new ArrayList<Range>();
	private List<String> groupBy = new ArrayList<String>();
	private List<String> orderBy = new ArrayList<String>();

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		// Keeps the list passed in, not a copy, so later changes to that list show up here.
		this.fields = fields == null ? new ArrayList<Field>() : fields;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public void setRanges(List<Range> ranges) {
		this.ranges = ranges == null ? new ArrayList<Range>() : ranges;
	}

	public List<String> getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(List<String> groupBy) {
		this.groupBy = groupBy == null ? new ArrayList<String>() : groupBy;
	}

	public List<String> getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(List<String> orderBy) {
		this.orderBy = orderBy == null ? new ArrayList<String>() : orderBy;
	}

	/** 查询的字段，可带汇总方式 */
	public static class Field {
		private String name;
		private String aggregator;

		public Field() {
		}

		/**
		 * A null aggregator selects the plain column; QueryTableHandleDataBase passes null for row
		 * fields.
		 */
		public Field(String name, String aggregator) {
			this.name = name;
			this.aggregator = aggregator;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAggregator() {
			return aggregator;
		}

		public void setAggregator(String aggregator) {
			this.aggregator = aggregator;
		}
	}

	/** 查询条件：字段 运算符 值 */
	public static class Range {
		private String field;
		/**
		 * Stays = when the JSON gives no operator; if it is set to null, SQLQueryBuilder still
		 * reads it as =.
		 */
		private String operator = "=";
		/**
		 * Sent as a statement parameter and never written into the SQL text.
		 */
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
