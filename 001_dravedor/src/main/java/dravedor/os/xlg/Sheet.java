/*
 * Contract for one worksheet. It gives access to rows and cells by 1-based numbers or by
 * "B3"-style positions, creates rows, and formats borders, row heights and column widths by a
 * single index, an index range or a range string.
 */
package dravedor.os.xlg;

/**
 * 工作表。行号、列号均从1开始；单元格坐标形如"B3"，列范围形如"B"、"A:C"，单元格范围形如"B1:C4"
 */
public interface Sheet {

    String getSheetName();

    String getSheetIndex();

    int getSheetOrder();

    int getLastRowNum();

    int getLastColumnNum();

    Row getRow(int rowNum);

    Cell getCell(int rowNum, int columnNum);

    Cell getCell(String cellPosition);

    void createRows(int rowCount);

    Row createRow();

    void setBorder(String cellRange, BorderType borderType);

    void setBorder(int startRowNum, int startColumnNum, int endRowNum, int endColumnNum, BorderType borderType);

    void removeBorder(String cellRange);

    void removeBorder(int startRowNum, int startColumnNum, int endRowNum, int endColumnNum);

    void setRowHeight(int rowNum, int height);

    void setRowHeight(int startRowNum, int endRowNum, int height);

    void setColumnWidth(int columnNum, int width);

    void setColumnWidth(int startColumnNum, int endColumnNum, int width);

    void setColumnWidth(String columnRange, int width);
}
