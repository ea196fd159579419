// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.dataset.GeneralDataTable.
package dravedor.erp.framework.dataset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A table of typed columns and the rows created in it. Each column turns a cell value into its type:
 * String, Decimal (BigDecimal with its decimals), Date (yyyy-MM-dd), Time (HH:mm:ss), DateTime
 * (yyyy-MM-dd HH:mm:ss), Long, Enum (the item value, given by name or value) and Boolean.
 */
public class GeneralDataTable {
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String name;
	private final Map<String, Function<Object, Object>> columns = new LinkedHashMap<>();
	private final List<GeneralDataRow> rows = new ArrayList<>();

	GeneralDataTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Column names in the order they were created. */
	public List<String> getColumnNames() {
		return new ArrayList<>(columns.keySet());
	}

	public List<GeneralDataRow> getRows() {
		return Collections.unmodifiableList(rows);
	}

	public void createStringDataColumn(String name, String label, int size) {
		columns.put(name, Object::toString);
	}

	public void createDecimalDataColumn(String name, String label, int numOfDecimals) {
		columns.put(name, v -> new BigDecimal(v.toString()).setScale(numOfDecimals, RoundingMode.HALF_UP));
	}

	public void createDateDataColumn(String name, String label) {
		columns.put(name, v -> LocalDate.parse(v.toString()));
	}

	public void createTimeDataColumn(String name, String label) {
		columns.put(name, v -> LocalTime.parse(v.toString()));
	}

	public void createLongDataColumn(String name, String label) {
		columns.put(name, v -> Long.valueOf(v.toString()));
	}

	public void createDateTimeDataColumn(String name, String label) {
		columns.put(name, v -> LocalDateTime.parse(v.toString(), DATE_TIME));
	}

	public void createEnumDataColumn(String name, String label, Map<String, Integer> enumItems) {
		columns.put(name, v -> {
			if (enumItems.containsKey(v.toString())) {
				return enumItems.get(v.toString());
			}
			Integer value = Integer.valueOf(v.toString());
			if (!enumItems.containsValue(value)) {
				throw new IllegalArgumentException(String.format("列【%s】没有枚举值：%s", name, v));
			}
			return value;
		});
	}

	public void createBooleanDataColumn(String name, String label) {
		columns.put(name, v -> v instanceof Boolean ? v : Boolean.valueOf(v.toString()));
	}

	public GeneralDataRow createDataRow() {
		GeneralDataRow row = new GeneralDataRow(this);
		rows.add(row);
		return row;
	}

	Object convert(String column, Object value) {
		Function<Object, Object> converter = columns.get(column);
		if (converter == null) {
			throw new IllegalArgumentException(String.format("数据表【%s】不存在列：%s", name, column));
		}
		return value == null ? null : converter.apply(value);
	}
}
