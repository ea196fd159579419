// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.table.DAOHelper.
package dravedor.erp.gotmodel.table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;

/**
 * Queries of the data area in HQL (see HqlQuery for the shapes), with the values as JDBC
 * parameters. The records a query returns are those of the entity after {@code from}, of its
 * record class as the model gives it (else of the class passed). The trailing boolean of some
 * forms (for update) is accepted; rows are read without locks.
 */
public class DAOHelper {

	public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> recordClass, String hql) {
		return first(records(recordClass, hql, null));
	}

	public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> recordClass, String hql, Object[] params) {
		return first(records(recordClass, hql, params));
	}

	public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> recordClass, String hql, boolean forUpdate) {
		return first(records(recordClass, hql, null));
	}

	public static DravedorRecord getUniqueRecord(Class<? extends DravedorRecord> recordClass, String hql, Object[] params,
			boolean forUpdate) {
		return first(records(recordClass, hql, params));
	}

	public static List<DravedorRecord> getRecordList(Class<? extends DravedorRecord> recordClass, String hql) {
		return records(recordClass, hql, null);
	}

	public static List<DravedorRecord> getRecordList(Class<? extends DravedorRecord> recordClass, String hql, boolean forUpdate) {
		return records(recordClass, hql, null);
	}

	public static List<DravedorRecord> getRecordList(Class<? extends DravedorRecord> recordClass, String hql, Object[] params) {
		return records(recordClass, hql, params);
	}

	public static List<DravedorRecord> getRecordList(Class<? extends DravedorRecord> recordClass, String hql, Object[] params,
			boolean forUpdate) {
		return records(recordClass, hql, params);
	}

	/** all records of the class's table when hql is null */
	public static List<DravedorRecord> findList(Class<? extends DravedorRecord> recordClass, String hql) {
		return findList(recordClass, hql, false);
	}

	public static List<DravedorRecord> findList(Class<? extends DravedorRecord> recordClass, String hql, boolean forUpdate) {
		if (hql != null) {
			return records(recordClass, hql, null);
		}
		TableInfo table = TableInfo.ofClass(recordClass);
		return query("select * from `" + table.name + "`", null, rs -> toRecord(rs, table, recordClass, 1, columnCount(rs)));
	}

	public static DravedorRecord findByRecId(Class<? extends DravedorRecord> recordClass, long recId, boolean forUpdate) {
		TableInfo table = TableInfo.ofClass(recordClass);
		return first(query("select * from `" + table.name + "` where RecId = ?", new Object[] { recId },
				rs -> toRecord(rs, table, recordClass, 1, columnCount(rs))));
	}

	/**
	 * The rows of a query: with a select list, the value of its one column (or an Object[] of its
	 * columns); without one, the record of its one entity (or an Object[] of one record per entity).
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getPropertiesList(String hql, Object[] params) {
		HqlQuery query = HqlQuery.parse(hql);
		return (List<T>) query(query.rowSql(), params, rs -> {
			Object[] row = row(rs, query);
			return row.length == 1 ? row[0] : row;
		});
	}

	/** as getPropertiesList, each row as an Object[] */
	public static List<Object[]> getRecordsList(String hql, Object[] params) {
		HqlQuery query = HqlQuery.parse(hql);
		return query(query.rowSql(), params, rs -> row(rs, query));
	}

	/** the first row of getPropertiesList, or null */
	public static Object getFirstResult(String hql, Object[] params) {
		return first(getPropertiesList(hql, params));
	}

	/** an SQL query (not HQL): each row as a map from column label to value; start/size page the rows when given */
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] params, Integer start, Integer size) {
		List<Object> values = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
		String paged = sql;
		if (size != null && size > 0) {
			paged = sql + " limit ?, ?";
			values.add(start == null || start < 0 ? 0 : start);
			values.add(size);
		}
		return query(paged, values.toArray(), rs -> {
			ResultSetMetaData metaData = rs.getMetaData();
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				row.put(metaData.getColumnLabel(i), rs.getObject(i));
			}
			return row;
		});
	}

	private static List<DravedorRecord> records(Class<? extends DravedorRecord> recordClass, String hql, Object[] params) {
		HqlQuery query = HqlQuery.parse(hql);
		TableInfo table = query.entities.get(0);
		return query(query.recordSql(), params, rs -> toRecord(rs, table, recordClass, 1, columnCount(rs)));
	}

	private static Object[] row(ResultSet rs, HqlQuery query) throws java.sql.SQLException {
		if (query.selectList != null) {
			Object[] row = new Object[columnCount(rs)];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}
		Object[] row = new Object[query.entities.size()];
		int column = 1;
		for (int i = 0; i < row.length; i++) {
			TableInfo table = query.entities.get(i);
			int count = query.entities.size() == 1 ? columnCount(rs) : table.columns().size();
			row[i] = toRecord(rs, table, DravedorRecord.class, column, column + count - 1);
			column += count;
		}
		return row;
	}

	private static DravedorRecord toRecord(ResultSet rs, TableInfo table, Class<? extends DravedorRecord> passed, int from,
			int to) throws java.sql.SQLException {
		Class<? extends DravedorRecord> recordClass = table.recordClass != null ? table.recordClass : passed;
		DravedorRecord record;
		try {
			record = recordClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException("记录类无法实例化：" + recordClass.getName(), e);
		}
		record.bindTable(table);
		record.load(rs, from, to);
		return record;
	}

	private static int columnCount(ResultSet rs) throws java.sql.SQLException {
		return rs.getMetaData().getColumnCount();
	}

	private interface RowReader<T> {
		T read(ResultSet rs) throws java.sql.SQLException;
	}

	private static <T> List<T> query(String sql, Object[] params, RowReader<T> reader) {
		return DravedorSession.execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				DravedorRecord.bind(statement, params == null ? Collections.emptyList() : Arrays.asList(params));
				List<T> rows = new ArrayList<>();
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						rows.add(reader.read(rs));
					}
				}
				return rows;
			}
		});
	}

	private static <T> T first(List<T> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}
}
