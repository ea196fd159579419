package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A workbook over a luckysheet sheet array. Its sheets read and write the sheet objects of that array
 * in place, found by their "index".
 */
public class DefaultXlg implements Xlg {
    private JSONArray sheetsJSON;
    private List<Sheet> sheets = new ArrayList<>();

    DefaultXlg(JSONArray sheetsJSON) {
        this.sheetsJSON = sheetsJSON;
        // One DefaultSheet per sheet object, keyed by its "index". Sheets added to the JSON
        // afterwards are not listed.
        for (int i = 0; i < sheetsJSON.size(); i++) {
            sheets.add(new DefaultSheet(this, sheetsJSON.getJSONObject(i).getString("index")));
        }
    }

    @Override
    public List<Sheet> getSheets() {
        return Collections.unmodifiableList(sheets);
    }

    /**
     * @param index 工作表的index
     * @return 工作表JSON本身（非副本），修改即修改工作簿
     */
    public JSONObject getSheetData(String index) {
        for (int i = 0; i < sheetsJSON.size(); i++) {
            JSONObject sheetJSON = sheetsJSON.getJSONObject(i);
            // Linear search on every call, and the first match wins. getString turns a numeric
            // index 1 into "1", so it matches.
            if (index.equals(sheetJSON.getString("index"))) {
                return sheetJSON;
            }
        }
        // A null index throws NullPointerException above instead.
        throw new IllegalArgumentException(String.format("工作表不存在：%s", index));
    }
}
