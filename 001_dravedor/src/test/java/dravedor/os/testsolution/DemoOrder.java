package dravedor.os.testsolution;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** Record class of the test solution's table demo.DemoOrder (solutions/demo/model/Table/demo.DemoOrder.xml). */
public class DemoOrder extends DravedorRecord {
}
