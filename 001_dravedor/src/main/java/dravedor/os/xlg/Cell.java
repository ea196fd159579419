/*
 * A view on one column of a DefaultRow that holds no value of its own. Each read or write fetches
 * the row's JSON array afresh and indexes it at columnNum - 1, so column 1 is array element 0.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 单元格：读写工作表data中对应的luckysheet单元格对象{v, m, ...}，空单元格为null
 */
public class Cell {
    private DefaultRow row;
    private int columnNum;

    Cell(DefaultRow row, int columnNum) {
        this.row = row;
        this.columnNum = columnNum;
    }

    /**
     * @return 单元格的值"v"，空单元格为null
     */
    public Object getValue() {
        JSONObject cell = row.getRowJSON().getJSONObject(columnNum - 1);
        return cell == null ? null : cell.get("v");
    }

    /**
     * 写入单元格的值"v"及其显示文本"m"，空单元格时新建单元格对象
     */
    public void setValue(Object value) {
        JSONArray rowJSON = row.getRowJSON();
        JSONObject cell = rowJSON.getJSONObject(columnNum - 1);
        if (cell == null) {
            cell = new JSONObject();
            rowJSON.set(columnNum - 1, cell);
        }
        cell.put("v", value);
        // "m" gets String.valueOf of the value, so 3.5 shows as "3.5"; a null value sets both "v"
        // and "m" to null.
        cell.put("m", value == null ? null : String.valueOf(value));
    }
}
