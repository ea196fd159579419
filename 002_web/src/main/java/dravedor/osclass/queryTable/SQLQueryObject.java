/*
 * Pairs a statement from SQLQueryBuilder with its values in ? order; the array is stored as
 * passed, not copied.
 */
package dravedor.osclass.queryTable;

/** 一条SQL查询：语句（值以 ? 占位）及其参数 */
public class SQLQueryObject {
	private final String queryStatement;
	private final Object[] queryParams;

	public SQLQueryObject(String queryStatement, Object[] queryParams) {
		this.queryStatement = queryStatement;
		this.queryParams = queryParams;
	}

	public String getQueryStatement() {
		return queryStatement;
	}

	public Object[] getQueryParams() {
		return queryParams;
	}
}
