/*
 * Every table, field, group and order name is checked against the model table before it enters the
 * SQL. Aggregators and operators are checked against fixed lists, and condition values go only
 * into the parameter array, in the order of their ? markers. Any failed check throws ERPException
 * and returns no statement.
 */
package dravedor.osclass.queryTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * 由 QueryTable 生成SQL：{@code SELECT t.`col` AS alias, SUM(t.`col`) AS alias FROM `表` t WHERE t.`col` = ? ... GROUP BY ... ORDER BY ...}。
 * 表、字段须为模型中的（GOT Table 及其字段、RecId），条件的值为参数。别名为字段名首字母小写（透视查询按此对应行字段），
 * 语句中的列名写成小写（数据库列名不区分大小写），使调用方按 SELECT/FROM/AS 拆分语句时不受列名影响。
 */
public class SQLQueryBuilder {
	private static final List<String> AGGREGATORS = Arrays.asList("sum", "count", "avg", "min", "max");
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "like");

	/**
	 * @param doMain 查询所在的域；一个服务只有一个数据区，语句与域无关
	 */
	public static SQLQueryObject createSQLQueryObject(QueryTable queryTable, String doMain) {
		GOT_Table table = queryTable == null || queryTable.getTable() == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getTable(queryTable.getTable());
		if (table == null) {
			throw new ERPException("查询的表不存在：" + (queryTable == null ? null : queryTable.getTable()));
		}
		// Maps each lower-cased name to its model spelling, starting with RecId, so names in the
		// request match whatever their case.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("recid", "RecId");
		for (GOT_Table.Field field : table.getFields()) {
			fields.put(field.getName().toLowerCase(), field.getName());
		}
		if (queryTable.getFields().isEmpty()) {
			throw new ERPException("查询字段为空：" + queryTable.getTable());
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		String separator = "";
		for (QueryTable.Field field : queryTable.getFields()) {
			String name = fieldName(fields, table, field.getName());
			// The aggregator is trimmed and lower-cased before the check, so " Sum " passes and is
			// written SUM(t.`amount`).
			String aggregator = field.getAggregator() == null ? "" : field.getAggregator().trim().toLowerCase();
			if (!aggregator.isEmpty() && !AGGREGATORS.contains(aggregator)) {
				throw new ERPException("汇总方式无效：" + field.getAggregator());
			}
			sql.append(separator);
			if (aggregator.isEmpty()) {
				sql.append(column(name));
			} else {
				sql.append(aggregator.toUpperCase()).append('(').append(column(name)).append(')');
			}
			// The alias comes from the model spelling, not the request: asking for qastatus gives
			// AS qAStatus, and an aggregated column keeps the plain name, as in SUM(t.`amount`) AS
			// amount.
			sql.append(" AS ").append(alias(name));
			separator = ", ";
		}
		sql.append(" FROM `").append(table.getName()).append("` t");
		List<Object> params = new ArrayList<Object>();
		for (QueryTable.Range range : queryTable.getRanges()) {
			// A missing operator means =; like is written LIKE with the value as its parameter, so
			// a pattern such as LG% travels in the value.
			String operator = range.getOperator() == null ? "=" : range.getOperator().trim().toLowerCase();
			if (!OPERATORS.contains(operator)) {
				throw new ERPException("查询条件运算符无效：" + range.getOperator());
			}
			// Each range adds exactly one parameter, so an empty list means this is the first
			// condition and it opens WHERE.
			sql.append(params.isEmpty() ? " WHERE " : " AND ").append(column(fieldName(fields, table, range.getField())))
					.append(' ').append(operator.toUpperCase()).append(" ?");
			params.add(range.getValue());
		}
		// Group and order names pass the same field check; an empty list appends nothing, not even
		// the keyword.
		appendColumns(sql, " GROUP BY ", queryTable.getGroupBy(), fields, table);
		appendColumns(sql, " ORDER BY ", queryTable.getOrderBy(), fields, table);
		return new SQLQueryObject(sql.toString(), params.toArray());
	}

	/** 别名：字段名首字母小写 */
	static String alias(String fieldName) {
		// Customer gives customer, QAStatus gives qAStatus.
		return new StringBuilder(fieldName.substring(0, 1).toLowerCase()).append(fieldName.substring(1)).toString();
	}

	private static void appendColumns(StringBuilder sql, String clause, List<String> names, Map<String, String> fields, GOT_Table table) {
		String separator = clause;
		for (String name : names) {
			sql.append(separator).append(column(fieldName(fields, table, name)));
			separator = ", ";
		}
	}

	private static String fieldName(Map<String, String> fields, GOT_Table table, String name) {
		String found = name == null ? null : fields.get(name.toLowerCase());
		if (found == null) {
			throw new ERPException("表" + table.getName() + "没有字段：" + name);
		}
		return found;
	}

	private static String column(String fieldName) {
		// QAStatus is written t.`qastatus`.
		return new StringBuilder("t.`").append(fieldName.toLowerCase()).append('`').toString();
	}
}
