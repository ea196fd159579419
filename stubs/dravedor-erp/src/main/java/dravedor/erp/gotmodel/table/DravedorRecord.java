// Stands in for the Dravedor ERP platform's class dravedor.erp.gotmodel.table.DravedorRecord.
package dravedor.erp.gotmodel.table;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.serializer.JSONSerializable;
import com.alibaba.fastjson.serializer.JSONSerializer;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;

/**
 * One row of a GOT table: its fields by name, RecId its key. A subclass stands for one table (the
 * GOT table whose className names it). Field values have the type of their column: String,
 * Integer, Long, Boolean, BigDecimal. fastjson writes a record as its fields. insert/update/delete
 * publish the before and after record events around the statement.
 */
public class DravedorRecord implements JSONSerializable {
	private static final Logger log = LoggerFactory.getLogger(DravedorRecord.class);

	private final Map<String, Object> fields = new LinkedHashMap<>();
	private TableInfo table;

	public DravedorRecord() {
	}

	TableInfo table() {
		if (table == null) {
			table = TableInfo.ofClass(getClass());
		}
		return table;
	}

	/** a record read by a query belongs to the query's table */
	void bindTable(TableInfo tableInfo) {
		this.table = tableInfo;
	}

	/** sets every field to its initial value (empty text, 0, false; RecId 0 until the record is inserted) */
	public void init() {
		fields.clear();
		for (TableInfo.Column column : table().columns().values()) {
			fields.put(column.name, column.initialValue());
		}
	}

	public Object getFieldValue(String fieldName) {
		TableInfo.Column column = table().column(fieldName);
		return fields.get(column == null ? fieldName : column.name);
	}

	/** a field the table does not have is kept in the record but not written to the database */
	public void setFieldValue(String fieldName, Object value) {
		TableInfo.Column column = table().column(fieldName);
		if (column == null) {
			fields.put(fieldName, value);
		} else {
			fields.put(column.name, column.convert(value));
		}
	}

	/** the record's key, 0 before it is inserted */
	public long getRecId() {
		Object recId = fields.get(TableInfo.REC_ID);
		return recId instanceof Number ? ((Number) recId).longValue() : 0L;
	}

	public Map<String, Object> castToMap() {
		return new LinkedHashMap<>(fields);
	}

	public void insert() {
		TableInfo info = table();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeInsertEvent(info.id, this));
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		columnValues(info, names, values);
		StringBuilder sql = new StringBuilder("insert into `").append(info.name).append("` (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			sql.append(i == 0 ? "`" : ", `").append(names.get(i)).append('`');
			marks.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") values (").append(marks).append(')');
		long recId = DravedorSession.execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
				bind(statement, values);
				statement.executeUpdate();
				try (ResultSet keys = statement.getGeneratedKeys()) {
					return keys.next() ? keys.getLong(1) : 0L;
				}
			}
		});
		fields.put(TableInfo.REC_ID, recId);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterInsertEvent(info.id, this));
	}

	public void update() {
		TableInfo info = table();
		long recId = requireRecId(info);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeUpdateEvent(info.id, this));
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		columnValues(info, names, values);
		if (!names.isEmpty()) {
			StringBuilder sql = new StringBuilder("update `").append(info.name).append("` set ");
			for (int i = 0; i < names.size(); i++) {
				sql.append(i == 0 ? "`" : ", `").append(names.get(i)).append("` = ?");
			}
			sql.append(" where RecId = ?");
			values.add(recId);
			DravedorSession.execute(connection -> {
				try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
					bind(statement, values);
					return statement.executeUpdate();
				}
			});
		}
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterUpdateEvent(info.id, this));
	}

	public void delete() {
		TableInfo info = table();
		long recId = requireRecId(info);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeDeleteEvent(info.id, this));
		DravedorSession.execute(connection -> {
			try (PreparedStatement statement = connection.prepareStatement("delete from `" + info.name + "` where RecId = ?")) {
				statement.setLong(1, recId);
				return statement.executeUpdate();
			}
		});
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterDeleteEvent(info.id, this));
	}

	private long requireRecId(TableInfo info) {
		long recId = getRecId();
		if (recId == 0L) {
			throw new ERPException(String.format("表【%s】记录尚未保存", info.name));
		}
		return recId;
	}

	/** the fields that are columns of the table, RecId left out */
	private void columnValues(TableInfo info, List<String> names, List<Object> values) {
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			if (TableInfo.REC_ID.equalsIgnoreCase(field.getKey())) {
				continue;
			}
			if (info.column(field.getKey()) == null) {
				log.warn("table {} has no field {}: value not stored", info.name, field.getKey());
				continue;
			}
			names.add(field.getKey());
			values.add(field.getValue());
		}
	}

	static void bind(PreparedStatement statement, List<Object> values) throws java.sql.SQLException {
		for (int i = 0; i < values.size(); i++) {
			statement.setObject(i + 1, values.get(i));
		}
	}

	/** a row read from the database: the values by column label */
	void load(ResultSet rs, int fromColumn, int toColumn) throws java.sql.SQLException {
		fields.clear();
		for (int i = fromColumn; i <= toColumn; i++) {
			String label = rs.getMetaData().getColumnLabel(i);
			TableInfo.Column column = table().column(label);
			Object value = rs.getObject(i);
			if (column == null) {
				fields.put(label, value);
			} else {
				fields.put(column.name, column.convert(value));
			}
		}
	}

	/** fastjson: a record is written as the map of its fields */
	@Override
	public void write(JSONSerializer serializer, Object fieldName, Type fieldType, int features) throws IOException {
		serializer.write(castToMap());
	}

	/** two records read from one table row are equal */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof DravedorRecord) || getRecId() == 0L) {
			return false;
		}
		DravedorRecord record = (DravedorRecord) other;
		return getRecId() == record.getRecId() && table().name.equalsIgnoreCase(record.table().name);
	}

	@Override
	public int hashCode() {
		return getRecId() == 0L ? System.identityHashCode(this) : Long.hashCode(getRecId());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + castToMap();
	}
}
