package dravedor.os.xlg;

/**
 * 工作表中的一行
 */
public interface Row {

    /**
     * The size of this row's JSON array. Rows may differ in length.
     */
    int getColumnCount();

    /**
     * @param columnNum 列号，从1开始
     * @return 单元格，列号超出本行时为null
     */
    Cell getCell(int columnNum);
}
