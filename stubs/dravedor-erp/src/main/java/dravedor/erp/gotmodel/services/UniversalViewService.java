// Stands in for the Dravedor ERP platform's service dravedor.erp.gotmodel.services.UniversalViewService.
package dravedor.erp.gotmodel.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;

/**
 * Runs a QueryTable on the database: the table and field names must be the model's (they are
 * checked against the GOT Table, RecId included), the range values are JDBC parameters. Rows come
 * in RecId order, one map per row from field name to value.
 */
public class UniversalViewService {
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "like");

	public List<Map<String, Object>> executeQuery(QueryTable queryTable, int startIndex, int pageSize) {
		GOT_Table table = queryTable == null || queryTable.getTable() == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getTable(queryTable.getTable());
		if (table == null) {
			throw new ERPException("查询的表不存在：" + (queryTable == null ? null : queryTable.getTable()));
		}
		Map<String, String> known = new LinkedHashMap<>();
		known.put("recid", "RecId");
		table.getFields().forEach(field -> known.put(field.getName().toLowerCase(), field.getName()));
		List<String> fields = queryTable.getFields().isEmpty() ? new ArrayList<>(known.values()) : queryTable.getFields();
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < fields.size(); i++) {
			String field = column(known, table, fields.get(i));
			sql.append(i == 0 ? "" : ", ").append('`').append(field).append("` as `").append(field).append('`');
		}
		sql.append(" from `").append(table.getName()).append('`');
		List<Object> params = new ArrayList<>();
		for (QueryTable.Range range : queryTable.getRanges()) {
			String operator = range.getOperator() == null ? "=" : range.getOperator().trim().toLowerCase();
			if (!OPERATORS.contains(operator)) {
				throw new ERPException("查询条件运算符无效：" + range.getOperator());
			}
			sql.append(params.isEmpty() ? " where `" : " and `").append(column(known, table, range.getField())).append("` ")
					.append(operator).append(" ?");
			params.add(range.getValue());
		}
		sql.append(" order by `RecId`");
		return DAOHelper.sqlQueryToListAliasMap(sql.toString(), params.toArray(), startIndex, pageSize);
	}

	private static String column(Map<String, String> known, GOT_Table table, String field) {
		String name = field == null ? null : known.get(field.toLowerCase());
		if (name == null) {
			throw new ERPException("表" + table.getName() + "没有字段：" + field);
		}
		return name;
	}
}
