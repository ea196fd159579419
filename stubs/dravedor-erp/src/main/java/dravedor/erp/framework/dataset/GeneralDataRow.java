// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.dataset.GeneralDataRow.
package dravedor.erp.framework.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a GeneralDataTable: cells by column name, each held in its column's type.
 */
public class GeneralDataRow {
	private final GeneralDataTable table;
	private final Map<String, Object> cells = new HashMap<>();

	GeneralDataRow(GeneralDataTable table) {
		this.table = table;
	}

	/** Throws IllegalArgumentException for a column the table does not have or a value its type refuses. */
	public void setCellValue(String column, Object value) {
		cells.put(column, table.convert(column, value));
	}

	public Object getCellValue(String column) {
		return cells.get(column);
	}
}
