// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.dataset.DataSet.
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of data tables, in the order they were created.
 */
public class DataSet {
	private final List<GeneralDataTable> tables = new ArrayList<>();

	public GeneralDataTable createSimpleDateTable(String name) {
		GeneralDataTable table = new GeneralDataTable(name);
		tables.add(table);
		return table;
	}

	public List<GeneralDataTable> getTables() {
		return Collections.unmodifiableList(tables);
	}
}
