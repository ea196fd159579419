// Stands in for the Dravedor ERP platform's record class of its system table dravedor_tool_datasetDesign_DataSetView (GOT table 30000010).
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A data-set view: DataSetName and its compressed definition (Content) (LoadClass.DataSetView()). */
public class DataSetView extends DravedorRecord {
}
