/*
 * Turns pivot options into QueryTable objects, not SQL. Both queries keep the source table and
 * conditions, and both group and order by the row fields. The totals query lists those row fields
 * first, then each value field with an aggregator filled in. Each map entry holds a one-element
 * list.
 */
package dravedor.osclass.queryTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;

/** 透视查询：把一个 QueryTable 拆成取行键的查询与按行键汇总的查询 */
public class QueryTableHandleDataBase {

	/**
	 * @param queryTable 数据来源：表、条件，fields 为汇总的值字段（无 aggregator 时按 sum；无字段时按 count(RecId)）
	 * @param opts 透视选项，indexs：行字段 [{id:"表编号.字段"}]
	 * @return rowKeys：行字段去重后的查询（无行字段时没有此项）；rowTotals：行字段及各值字段汇总的查询
	 */
	public Map<String, List<QueryTable>> pivotQueryTable(QueryTable queryTable, JSONObject opts) {
		if (queryTable == null) {
			throw new ERPException("透视查询为空");
		}
		List<String> indexs = new ArrayList<String>();
		JSONArray indexArray = opts == null ? null : opts.getJSONArray("indexs");
		if (indexArray != null) {
			for (int i = 0; i < indexArray.size(); i++) {
				String id = indexArray.getJSONObject(i).getString("id");
				// Only the part after the last dot is kept, so demo.DemoOrder.Customer gives
				// Customer; an id without a dot is kept whole.
				indexs.add(id.substring(id.lastIndexOf(".") + 1));
			}
		}
		Map<String, List<QueryTable>> result = new LinkedHashMap<String, List<QueryTable>>();
		if (!indexs.isEmpty()) {
			QueryTable rowKeys = copy(queryTable, indexs);
			result.put("rowKeys", list(rowKeys));
		}
		QueryTable rowTotals = copy(queryTable, indexs);
		if (queryTable.getFields().isEmpty()) {
			// With no value fields the totals query counts rows, for example Customer,
			// COUNT(RecId).
			rowTotals.getFields().add(new QueryTable.Field("RecId", "count"));
		}
		for (QueryTable.Field field : queryTable.getFields()) {
			// A null or blank aggregator becomes sum, so Amount alone gives Customer, SUM(Amount),
			// grouped by Customer.
			String aggregator = field.getAggregator() == null || field.getAggregator().trim().isEmpty() ? "sum" : field.getAggregator();
			rowTotals.getFields().add(new QueryTable.Field(field.getName(), aggregator));
		}
		result.put("rowTotals", list(rowTotals));
		return result;
	}

	/** 同一表和条件，取行字段并按其分组、排序 */
	private static QueryTable copy(QueryTable queryTable, List<String> indexs) {
		QueryTable copy = new QueryTable();
		copy.setTable(queryTable.getTable());
		copy.setRanges(new ArrayList<QueryTable.Range>(queryTable.getRanges()));
		for (String index : indexs) {
			copy.getFields().add(new QueryTable.Field(index, null));
		}
		// The source query's own groupBy and orderBy are dropped; with no row fields the totals
		// query has no grouping and yields one total row.
		copy.setGroupBy(new ArrayList<String>(indexs));
		copy.setOrderBy(new ArrayList<String>(indexs));
		return copy;
	}

	private static List<QueryTable> list(QueryTable queryTable) {
		List<QueryTable> list = new ArrayList<QueryTable>();
		list.add(queryTable);
		return list;
	}
}
