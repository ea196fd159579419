package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;

/**
 * One row of the sheet's "data" array (row r at JSON index r-1), read from the sheet on each access.
 */
class DefaultRow implements Row {
    private DefaultSheet sheet;
    private int rowNum;

    DefaultRow(DefaultSheet sheet, int rowNum) {
        this.sheet = sheet;
        this.rowNum = rowNum;
    }

    @Override
    public int getColumnCount() {
        return getRowJSON().size();
    }

    @Override
    public Cell getCell(int columnNum) {
        // Range is 1 to the row's JSON size. Example: in a 5-column row, getCell(6) and getCell(0)
        // give null.
        if (columnNum <= 0 || columnNum > getColumnCount()) {
            return null;
        }
        return new Cell(this, columnNum);
    }

    JSONArray getRowJSON() {
        // Read from the sheet on every call, so a row replaced in the JSON is never stale.
        return sheet.getDataJSON().getJSONArray(rowNum - 1);
    }
}
