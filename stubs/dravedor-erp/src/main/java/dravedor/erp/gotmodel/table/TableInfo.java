// Stand-in for the Dravedor ERP platform: what its data layer knows of one table (GOT id and name from
// the model, record class, columns from the database).
package dravedor.erp.gotmodel.table;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * A table of the data area. The model (GOT Table entity: name = table name, className = record
 * class) gives its id, name and record class; the database gives its columns. A table the model
 * does not know is taken by name (record class: simple name = table name), with id "".
 */
final class TableInfo {
	static final String REC_ID = "RecId";

	private static final Map<String, TableInfo> byName = new ConcurrentHashMap<>();
	private static final Map<Class<?>, TableInfo> byClass = new ConcurrentHashMap<>();

	final String id;
	final String name;
	final Class<? extends DravedorRecord> recordClass;
	private volatile Map<String, Column> columns;

	private TableInfo(String id, String name, Class<? extends DravedorRecord> recordClass) {
		this.id = id == null ? "" : id;
		this.name = name;
		this.recordClass = recordClass;
	}

	/** the table named in a query (the record class may be null when the model does not know the table) */
	static TableInfo ofName(String tableName) {
		TableInfo known = byName.get(tableName);
		if (known != null) {
			return known;
		}
		GOT_Table table = findTable(entity -> tableName.equalsIgnoreCase(entity.getName()));
		if (table == null) {
			return new TableInfo(null, tableName, null);
		}
		TableInfo info = new TableInfo(table.getId(), table.getName(), recordClassOf(table));
		if (info.isPlatformTable()) {
			byName.put(tableName, info);
		}
		return info;
	}

	/** the table of a record class */
	static TableInfo ofClass(Class<?> recordClass) {
		TableInfo known = byClass.get(recordClass);
		if (known != null) {
			return known;
		}
		GOT_Table table = findTable(entity -> recordClass.getName().equals(entity.getClassName()));
		if (table == null) {
			@SuppressWarnings("unchecked")
			Class<? extends DravedorRecord> own = (Class<? extends DravedorRecord>) recordClass;
			return new TableInfo(null, recordClass.getSimpleName(), own);
		}
		@SuppressWarnings("unchecked")
		TableInfo info = new TableInfo(table.getId(), table.getName(), (Class<? extends DravedorRecord>) recordClass);
		if (info.isPlatformTable()) {
			byClass.put(recordClass, info);
		}
		return info;
	}

	/**
	 * Only the tables whose record class is the platform's are kept: a solution's table may be
	 * reloaded with new classes or changed in the database, so it is looked up on each use.
	 */
	private boolean isPlatformTable() {
		return recordClass != null && recordClass.getClassLoader() == TableInfo.class.getClassLoader();
	}

	private static GOT_Table findTable(java.util.function.Predicate<GOT_Table> test) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		if (gotManager == null) {
			return null;
		}
		for (GOT_Table table : gotManager.getEntitys(GOT_Table.class)) {
			if (test.test(table)) {
				return table;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends DravedorRecord> recordClassOf(GOT_Table table) {
		LayerClassLocator locator = ObjectContainer.getInstance(LayerClassLocator.class);
		Class<?> found = null;
		try {
			found = locator == null ? null : locator.getLayerClassById(table.getId());
		} catch (RuntimeException e) {
			// a table whose class cannot be loaded reads as the class the caller passes
		}
		return found != null && DravedorRecord.class.isAssignableFrom(found) ? (Class<? extends DravedorRecord>) found : null;
	}

	/** the column of that field (any letter case), or null */
	Column column(String field) {
		return columns().get(field.toLowerCase());
	}

	Map<String, Column> columns() {
		Map<String, Column> loaded = columns;
		if (loaded == null) {
			loaded = DravedorSession.execute(this::readColumns);
			if (!loaded.isEmpty()) {
				// a table not created yet is read again next time
				columns = loaded;
			}
		}
		return loaded;
	}

	private Map<String, Column> readColumns(Connection connection) throws java.sql.SQLException {
		Map<String, Column> found = new LinkedHashMap<>();
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet rs = metaData.getColumns(connection.getCatalog(), null, name, "%")) {
			while (rs.next()) {
				Column column = new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
						rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
				found.put(column.name.toLowerCase(), column);
			}
		}
		return Collections.unmodifiableMap(found);
	}

	/** names of the columns, in table order */
	List<String> columnNames() {
		List<String> names = new ArrayList<>();
		columns().values().forEach(column -> names.add(column.name));
		return names;
	}

	/** one column and the Java type its values have in records */
	static final class Column {
		final String name;
		final Class<?> type;
		final boolean nullable;

		Column(String name, int sqlType, int size, boolean nullable) {
			this.name = name;
			this.nullable = nullable;
			switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				type = Boolean.class;
				break;
			case Types.TINYINT:
				type = size == 1 ? Boolean.class : Integer.class;
				break;
			case Types.SMALLINT:
			case Types.INTEGER:
				type = Integer.class;
				break;
			case Types.BIGINT:
				type = Long.class;
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				type = BigDecimal.class;
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
				type = String.class;
				break;
			default:
				type = Object.class;
			}
		}

		/** the value a new record holds after init() */
		Object initialValue() {
			if (type == String.class) {
				return "";
			}
			if (type == Boolean.class) {
				return Boolean.FALSE;
			}
			if (type == Integer.class) {
				return 0;
			}
			if (type == Long.class) {
				return 0L;
			}
			if (type == BigDecimal.class) {
				return BigDecimal.ZERO;
			}
			return null;
		}

		/** the value as this column's type (a null in a column without nulls becomes its initial value) */
		Object convert(Object value) {
			if (value == null) {
				return nullable ? null : initialValue();
			}
			if (type == Object.class || type.isInstance(value)) {
				return value;
			}
			if (type == String.class) {
				return String.valueOf(value);
			}
			if (type == Boolean.class) {
				if (value instanceof Number) {
					return ((Number) value).intValue() != 0;
				}
				String text = value.toString().trim();
				return "1".equals(text) || Boolean.parseBoolean(text);
			}
			if (value instanceof Boolean) {
				value = ((Boolean) value) ? 1 : 0;
			}
			Number number = value instanceof Number ? (Number) value
					: value.toString().trim().isEmpty() ? 0 : new BigDecimal(value.toString().trim());
			if (type == Integer.class) {
				return number.intValue();
			}
			if (type == Long.class) {
				return number.longValue();
			}
			return new BigDecimal(number.toString());
		}
	}
}
