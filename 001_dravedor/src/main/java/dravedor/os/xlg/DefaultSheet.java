/*
 * Reads and edits one worksheet stored as a JSON object, which is fetched again from DefaultXlg by
 * index on every access and never cached here. Rows are tracked in a sorted map keyed from 1 by
 * position in the "data" array. The constructor fills that map, and createRow extends it while
 * also appending a null-filled row to the JSON and updating its "row" count. Border, row-height
 * and column-width calls accept 1-based numbers or letter coordinates such as "B3" or "A:C", which
 * extractRowNum and extractColumnNum turn into numbers. Ranges are clamped to the sheet size and
 * written as 0-based entries into a "config" object that is created when first needed.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DefaultSheet implements Sheet {
    private DefaultXlg xlg;
    /**
     * Key passed to xlg.getSheetData on every JSON access; it is also returned as the sheet index.
     */
    private String index;
    /**
     * Rows are added only by the constructor and createRow, each under the next number, so the
     * keys stay 1..n with no gaps.
     */
    private SortedMap<Integer, DefaultRow> rows = new TreeMap<>();

    /**
     * A sheet JSON without "data" leaves the map empty, after which getLastColumnNum, and so
     * createRow and every border and column-width call, throw IllegalStateException.
     */
    DefaultSheet(DefaultXlg xlg, String index) {
        this.xlg = xlg;
        this.index = index;
        JSONArray dataJson = getSheetJSON().getJSONArray("data");
        if (dataJson != null) {
            // 行号从1开始
            for (int i = 1; i <= dataJson.size(); i++) {
                rows.put(i, new DefaultRow(this, i));
            }
        }
    }

    @Override
    public String getSheetName() {
        return getSheetJSON().getString("name");
    }

    @Override
    public String getSheetIndex() {
        return this.index;
    }

    @Override
    public int getSheetOrder() {
        // fastjson's getIntValue yields 0 when "order" is absent, so a sheet without it reports
        // order 0.
        return getSheetJSON().getIntValue("order");
    }

    @Override
    public int getLastRowNum() {
        // Because the keys run 1..n without gaps, the map size is also the highest row number.
        return rows.size();
    }

    @Override
    public int getLastColumnNum() {
        // The column count comes from row 1 alone; other rows may differ in length, and they do
        // not affect this value.
        Row row = getRow(1);
        if (row == null) {
            throw new IllegalStateException(String.format("工作簿【%s】不存在数据行", getSheetName()));
        }
        return row.getColumnCount();
    }

    @Override
    public Row getRow(int rowNum) {
        // Returns null for any number outside 1..getLastRowNum, including 0 and negatives.
        return rows.get(rowNum);
    }

    @Override
    public Cell getCell(int rowNum, int columnNum) {
        Row row = getRow(rowNum);
        if (row == null) {
            return null;
        }
        return row.getCell(columnNum);
    }

    @Override
    public Cell getCell(String cellPosition) {
        // For "C5" this gives row 5 and column 3. A malformed coordinate throws
        // IllegalArgumentException before any lookup, while a well-formed one past the last row
        // returns null.
        int rowNum = extractRowNum(cellPosition);
        int columnNum = extractColumnNum(cellPosition);
        return getCell(rowNum, columnNum);
    }

    @Override
    public void createRows(int rowCount) {
        if (rowCount <= 0) {
            throw new IllegalArgumentException(String.format("新增行数必须大于0：%s", rowCount));
        }
        // Each pass re-reads the column count from row 1, so all added rows get the same width.
        for (int i = 0; i < rowCount; i++) {
            createRow();
        }
    }

    @Override
    public Row createRow() {
        // Example: with 3 data rows and 4 columns, this appends [null,null,null,null], sets "row"
        // to 4 and maps key 4 to the new DefaultRow.
        JSONArray rowJSON = new JSONArray();
        int columnCount = getLastColumnNum();
        for (int i = 0; i < columnCount; i++) {
            rowJSON.add(null);
        }
        getDataJSON().add(rowJSON);
        // Keeps the sheet's "row" field equal to the length of the data array after the append.
        getSheetJSON().put("row", getDataJSON().size());

        // The new row's number is the data size after the append, so it matches both its JSON
        // position (1-based) and its map key.
        DefaultRow row = new DefaultRow(this, getDataJSON().size());
        rows.put(getDataJSON().size(), row);
        return row;
    }

    @Override
    public void setBorder(String cellRange, BorderType borderType) {
        // 表达式情况：1. A5 A | A:B | B1:C4
        Objects.requireNonNull(borderType, "边框类型为空");
        Objects.requireNonNull(cellRange, "单元格范围为空");
        int startRowNum;
        int startColumnNum;
        int endRowNum;
        int endColumnNum;
        // Four forms are accepted: one cell "A5", one column "A", a column span "A:B" and a cell
        // block "B1:C4". Column forms cover rows 1 to the last row.
        if (cellRange.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            // 指定单元格
            startRowNum = extractRowNum(cellRange);
            startColumnNum = extractColumnNum(cellRange);
            endRowNum = startRowNum;
            endColumnNum = startColumnNum;
        } else if (cellRange.matches("^[a-zA-Z]+$")) {
            // 指定列
            startRowNum = 1;
            // "1" is appended only because extractColumnNum requires a full cell coordinate; the
            // row part is ignored.
            startColumnNum = extractColumnNum(cellRange + "1");
            endRowNum = getLastRowNum();
            endColumnNum = startColumnNum;
        } else if (cellRange.matches("^[a-zA-Z]+:[a-zA-Z]+$")) {
            // 指定多列
            String[] cellPositions = cellRange.split(":");
            startRowNum = extractRowNum(cellPositions[0] + "1");
            startColumnNum = extractColumnNum(cellPositions[0] + "1");
            endRowNum = getLastRowNum();
            endColumnNum = extractColumnNum(cellPositions[1] + "1");
        } else if (cellRange.matches("^[a-zA-Z]+[1-9][0-9]*:[a-zA-Z]+[1-9][0-9]*$")) {
            // 指定单元格区域
            String[] cellPositions = cellRange.split(":");
            // A reversed block such as "C4:B1" parses, but the numeric overload then rejects it
            // because the end is below the start.
            startRowNum = extractRowNum(cellPositions[0]);
            startColumnNum = extractColumnNum(cellPositions[0]);
            endRowNum = extractRowNum(cellPositions[1]);
            endColumnNum = extractColumnNum(cellPositions[1]);
        } else {
            throw new IllegalArgumentException(String.format("无效的单元格范围：%s", cellRange));
        }
        setBorder(startRowNum, startColumnNum, endRowNum, endColumnNum, borderType);
    }

    @Override
    public void setBorder(int startRowNum, int startColumnNum, int endRowNum, int endColumnNum, BorderType borderType) {
        if (startRowNum <= 0) {
            throw new IllegalArgumentException(String.format("开始行号必须大于0：%s", startRowNum));
        }
        if (endRowNum < startRowNum) {
            throw new IllegalArgumentException("结束行号必须大于等于开始行号");
        }
        if (startColumnNum <= 0) {
            throw new IllegalArgumentException(String.format("开始列号必须大于0：%s", startColumnNum));
        }
        if (endColumnNum < startColumnNum) {
            throw new IllegalArgumentException("结束列号必须大于等于开始列号");
        }
        // Numbers past the sheet are pulled back to the last row or column rather than rejected.
        // For example, rows 2..50 on a 10-row sheet become 2..10.
        if (startRowNum > getLastRowNum()) {
            startRowNum = getLastRowNum();
        }
        if (endRowNum > getLastRowNum()) {
            endRowNum = getLastRowNum();
        }
        if (startColumnNum > getLastColumnNum()) {
            startColumnNum = getLastColumnNum();
        }
        if (endColumnNum > getLastColumnNum()) {
            endColumnNum = getLastColumnNum();
        }
        // 先移除范围内的对应的边框设置
        removeBorder(startRowNum, startColumnNum, endRowNum, endColumnNum);

        JSONArray borderInfoJSONArray = getBorderInfoJSON();
        // 查找相同 边框设置的JSON
        String borderStyle = "1"; // 单线！
        String color = "#000";
        // Only the first matching entry is taken, and "cell" entries never match.
        Optional<JSONObject> borderInfoOptional = borderInfoJSONArray.stream()
                .map(borderInfo -> (JSONObject) borderInfo)
                .filter(borderInfo -> {
                    if ("range".equals(borderInfo.getString("rangeType"))) {
                        if (!borderType.getValue().equals(borderInfo.getString("borderType"))) {
                            return false;
                        }
                        if (!borderStyle.equals(borderInfo.getString("style"))) {
                            return false;
                        }
                        if (!color.equals(borderInfo.getString("color"))) {
                            return false;
                        }
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst();
        // With no match, a new entry is created whose range holds 0-based bounds. For example,
        // "B2:C4" is stored as row [1,3] and column [1,2].
        if (!borderInfoOptional.isPresent()) {
            JSONObject borderInfoJSON = new JSONObject();
            borderInfoJSON.put("rangeType", "range");
            borderInfoJSON.put("borderType", borderType.getValue());
            borderInfoJSON.put("style", borderStyle);
            borderInfoJSON.put("color", color);
            JSONObject range = new JSONObject(true);
            JSONArray rowArray = new JSONArray(); // [开始,结束]
            rowArray.add(startRowNum - 1);
            rowArray.add(endRowNum - 1);
            range.put("row", rowArray);
            JSONArray columnArray = new JSONArray(); // [开始,结束]
            columnArray.add(startColumnNum - 1);
            columnArray.add(endColumnNum - 1);
            range.put("column", columnArray);
            JSONArray rangeArray = new JSONArray();
            rangeArray.add(range);
            borderInfoJSON.put("range", rangeArray);

            borderInfoJSONArray.add(borderInfoJSON);
        } else {
            // With a match, the range is appended to that entry's "range" list instead of adding a
            // second entry with the same settings.
            JSONObject borderInfoJSON = borderInfoOptional.get();
            // 添加单元格范围
            JSONObject range = new JSONObject(true);
            range.put("row", new JSONArray(Arrays.asList(startRowNum - 1, endRowNum - 1)));
            range.put("column", new JSONArray(Arrays.asList(startColumnNum - 1, endColumnNum - 1)));
            borderInfoJSON.getJSONArray("range").add(range);
        }
    }

    @Override
    public void removeBorder(String cellRange) {
        // Parses the same four forms as setBorder(String) and then clears with the same clamping
        // rules.
        Objects.requireNonNull(cellRange, "单元格范围为空");
        int startRowNum;
        int startColumnNum;
        int endRowNum;
        int endColumnNum;
        if (cellRange.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            // 指定单元格
            startRowNum = extractRowNum(cellRange);
            startColumnNum = extractColumnNum(cellRange);
            endRowNum = startRowNum;
            endColumnNum = startColumnNum;
        } else if (cellRange.matches("^[a-zA-Z]+$")) {
            // 指定列
            startRowNum = 1;
            startColumnNum = extractColumnNum(cellRange + "1");
            endRowNum = getLastRowNum();
            endColumnNum = startColumnNum;
        } else if (cellRange.matches("^[a-zA-Z]+:[a-zA-Z]+$")) {
            // 指定多列
            String[] cellPositions = cellRange.split(":");
            startRowNum = extractRowNum(cellPositions[0] + "1");
            startColumnNum = extractColumnNum(cellPositions[0] + "1");
            endRowNum = getLastRowNum();
            endColumnNum = extractColumnNum(cellPositions[1] + "1");
        } else if (cellRange.matches("^[a-zA-Z]+[1-9][0-9]*:[a-zA-Z]+[1-9][0-9]*$")) {
            // 指定单元格区域
            String[] cellPositions = cellRange.split(":");
            startRowNum = extractRowNum(cellPositions[0]);
            startColumnNum = extractColumnNum(cellPositions[0]);
            endRowNum = extractRowNum(cellPositions[1]);
            endColumnNum = extractColumnNum(cellPositions[1]);
        } else {
            throw new IllegalArgumentException(String.format("无效的单元格范围：%s", cellRange));
        }
        removeBorder(startRowNum, startColumnNum, endRowNum, endColumnNum);
    }

    @Override
    public void removeBorder(int startRowNum, int startColumnNum, int endRowNum, int endColumnNum) {
        if (startRowNum <= 0) {
            throw new IllegalArgumentException(String.format("开始行号必须大于0：%s", startRowNum));
        }
        if (endRowNum < startRowNum) {
            throw new IllegalArgumentException("结束行号必须大于等于开始行号");
        }
        if (startColumnNum <= 0) {
            throw new IllegalArgumentException(String.format("开始列号必须大于0：%s", startColumnNum));
        }
        if (endColumnNum < startColumnNum) {
            throw new IllegalArgumentException("结束列号必须大于等于开始列号");
        }
        if (startRowNum > getLastRowNum()) {
            startRowNum = getLastRowNum();
        }
        if (endRowNum > getLastRowNum()) {
            endRowNum = getLastRowNum();
        }
        if (startColumnNum > getLastColumnNum()) {
            startColumnNum = getLastColumnNum();
        }
        if (endColumnNum > getLastColumnNum()) {
            endColumnNum = getLastColumnNum();
        }

        JSONArray borderInfoJSONArray = getBorderInfoJSON();
        // List iterators are used so entries and ranges can be removed while walking the arrays
        // without skipping elements.
        ListIterator<Object> iterator = borderInfoJSONArray.listIterator();
        while (iterator.hasNext()) {
            JSONObject borderInfoJSON = (JSONObject) iterator.next();
            if ("range".equals(borderInfoJSON.getString("rangeType"))) {
                // 单元格范围
                JSONArray rangeArray = borderInfoJSON.getJSONArray("range");
                ListIterator<Object> rangeIterator = rangeArray.listIterator();
                while (rangeIterator.hasNext()) {
                    JSONObject rangeJSON = (JSONObject) rangeIterator.next();
                    // This local rows is the range's JSON pair and shadows the field map of the
                    // same name.
                    JSONArray rows = rangeJSON.getJSONArray("row");
                    JSONArray columns = rangeJSON.getJSONArray("column");
                    // A stored range is dropped when its start row lies within the requested rows
                    // and both of its column ends lie within the requested columns. Ranges that
                    // only partly overlap are kept unchanged.
                    if (rows.getIntValue(0) >= startRowNum - 1 && rows.getIntValue(0) <= endRowNum - 1
                            && columns.getIntValue(0) >= startColumnNum - 1 && columns.getIntValue(1) <= endColumnNum - 1) {
                        // 在区域内
                        rangeIterator.remove();
                    }
                }
                // An entry whose last range was removed is deleted too, so no empty border entries
                // remain.
                if (rangeArray.isEmpty()) {
                    iterator.remove();
                }
            } else if ("cell".equals(borderInfoJSON.getString("rangeType"))) {
                // 单元格
                JSONObject value = borderInfoJSON.getJSONObject("value");
                // A "cell" entry is removed only when the range is a single cell whose numbers
                // less 1 equal its 0-based row_index and col_index.
                if (value.getIntValue("row_index") == startRowNum - 1 && value.getIntValue("row_index") == endRowNum - 1
                        && value.getIntValue("col_index") == startColumnNum - 1 && value.getIntValue("col_index") == endColumnNum - 1) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void setRowHeight(int rowNum, int height) {
        setRowHeight(rowNum, rowNum, height);
    }

    @Override
    public void setRowHeight(int startRowNum, int endRowNum, int height) {
        if (startRowNum <= 0) {
            throw new IllegalArgumentException("行号必须大于0");
        }
        if (endRowNum < startRowNum) {
            throw new IllegalArgumentException("结束行号必须大于开始行号");
        }
        // Only when the start lies past the last row are both ends pulled back to it, which
        // reduces the call to the last row.
        if (startRowNum > getLastRowNum()) {
            startRowNum = getLastRowNum();
            endRowNum = getLastRowNum();
        }
        if (height <= 0) {
            throw new IllegalArgumentException("行高必须大于0");
        }
        // rowlen maps 0-based row index strings to heights. For example, rows 2..3 at height 30
        // store {"1":30,"2":30} and overwrite earlier values.
        JSONObject rowlenJSON = getRowlenJSON();
        for (int i = startRowNum; i <= endRowNum; i++) {
            rowlenJSON.put(String.valueOf(i - 1), height);
        }
    }

    @Override
    public void setColumnWidth(int columnNum, int width) {
        setColumnWidth(columnNum, columnNum, width);
    }

    @Override
    public void setColumnWidth(int startColumnNum, int endColumnNum, int width) {
        if (startColumnNum <= 0) {
            throw new IllegalArgumentException("列号必须大于0");
        }
        if (endColumnNum < startColumnNum) {
            throw new IllegalArgumentException("结束列号必须大于开始列号");
        }
        // As with rows, both ends are pulled back to the last column only when the start lies
        // beyond it. The column count comes from row 1, so this throws on a sheet without rows.
        if (startColumnNum > getLastColumnNum()) {
            startColumnNum = getLastColumnNum();
            endColumnNum = getLastColumnNum();
        }
        if (width <= 0) {
            throw new IllegalArgumentException("列宽必须大于0");
        }
        // columnlen maps 0-based column index strings to widths. For example, "B:C" at width 80
        // stores {"1":80,"2":80}.
        JSONObject columnlenJSON = getColumnlenJSON();
        for (int i = startColumnNum; i <= endColumnNum; i++) {
            columnlenJSON.put(String.valueOf(i - 1), width);
        }
    }

    @Override
    public void setColumnWidth(String columnRange, int width) {
        Objects.requireNonNull(columnRange, "列范围不允许为空");
        int startColumnNum;
        int endColumnNum;
        // Accepts a single column "C" or a span "A:C". Letter case does not matter because
        // extractColumnNum upper-cases each letter.
        if (columnRange.matches("^[a-zA-Z]+$")) {
            startColumnNum = extractColumnNum(columnRange + "1");
            endColumnNum = startColumnNum;
        } else if (columnRange.matches("^[a-zA-Z]+:[a-zA-Z]+$")) {
            String[] cellPositions = columnRange.split(":");
            startColumnNum = extractColumnNum(cellPositions[0] + "1");
            endColumnNum = extractColumnNum(cellPositions[1] + "1");
        } else {
            throw new IllegalArgumentException(String.format("无效的列范围：%s", columnRange));
        }
        setColumnWidth(startColumnNum, endColumnNum, width);
    }

    /**
     * The position of a letter in this list, plus 1, is its digit value in column letters.
     */
    private static final List<String> charSet = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H"
            , "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

    /**
     * 从单元格位置坐标中提取列号
     *
     * @param cellPosition 单元格位置坐标
     * @return 列号，从1开始
     */
    private int extractColumnNum(String cellPosition) {
        Objects.requireNonNull(cellPosition, "单元格坐标为空");
        if (!cellPosition.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            throw new IllegalArgumentException(String.format("无效的单元格坐标：%s", cellPosition));
        }
        int columnNum = 0;
        // The regex check above guarantees that the letters come first, so the first letter run is
        // the whole column part.
        Matcher matcher = Pattern.compile("[a-zA-Z]+").matcher(cellPosition);
        if (matcher.find()) {
            String columnNumSequence = matcher.group();
            // 按26进制累加字母序号，A=1 ... Z=26, AA=27
            for (int i = 0; i < columnNumSequence.length(); i++) {
                // Each character is upper-cased, so "ab3" and "AB3" give the same column.
                int index = charSet.indexOf(String.valueOf(columnNumSequence.charAt(i)).toUpperCase());
                // Example: for "AB", A gives 0*26+0+1=1, then B gives 1*26+1+1=28, so AB is column
                // 28.
                columnNum = columnNum * charSet.size() + index + 1;
            }
            return columnNum;
        } else {
            throw new IllegalArgumentException(String.format("无效的单元格坐标，获取行号错误：%s", cellPosition));
        }
    }

    /**
     * 从单元格位置坐标中提取行号
     *
     * @param cellPosition 单元格位置坐标
     * @return 行号，从1开始
     */
    private int extractRowNum(String cellPosition) {
        Objects.requireNonNull(cellPosition, "单元格坐标为空");
        if (!cellPosition.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            throw new IllegalArgumentException(String.format("无效的单元格坐标：%s", cellPosition));
        }
        // After the letter run the first digit run is the row. It cannot start with 0, which the
        // earlier regex has already required.
        Matcher matcher = Pattern.compile("[1-9][0-9]*").matcher(cellPosition);
        if (matcher.find()) {
            // A digit run longer than int range makes Integer.parseInt throw NumberFormatException
            // rather than IllegalArgumentException with the message used here.
            return Integer.parseInt(matcher.group());
        } else {
            throw new IllegalArgumentException(String.format("无效的单元格坐标，获取列号错误：%s", cellPosition));
        }
    }

    /**
     * Every call goes back to DefaultXlg, so changes made through its returned object are what
     * later reads here see.
     */
    JSONObject getSheetJSON() {
        return xlg.getSheetData(this.index);
    }

    JSONArray getDataJSON() {
        return getSheetJSON().getJSONArray("data");
    }

    /**
     * A missing "config" is created and attached on first use, so writes through the border,
     * rowlen and columnlen helpers stay in the sheet JSON.
     */
    private JSONObject getConfigJSON() {
        JSONObject configJSON = getSheetJSON().getJSONObject("config");
        if (configJSON == null) {
            configJSON = new JSONObject();
            getSheetJSON().put("config", configJSON);
        }
        return configJSON;
    }

    /**
     * The border list is created empty and stored under "borderInfo" when absent, so callers can
     * add to it directly.
     */
    private JSONArray getBorderInfoJSON() {
        JSONObject configJSON = getConfigJSON();
        JSONArray borderInfoJSON = configJSON.getJSONArray("borderInfo");
        if (borderInfoJSON == null) {
            borderInfoJSON = new JSONArray();
            configJSON.put("borderInfo", borderInfoJSON);
        }
        return borderInfoJSON;
    }

    /**
     * Holds row heights keyed by 0-based row index strings, created under "rowlen" when absent.
     */
    private JSONObject getRowlenJSON() {
        JSONObject configJSON = getConfigJSON();
        JSONObject rowlenJSON = configJSON.getJSONObject("rowlen");
        if (rowlenJSON == null) {
            rowlenJSON = new JSONObject();
            configJSON.put("rowlen", rowlenJSON);
        }
        return rowlenJSON;
    }

    /**
     * Holds column widths keyed by 0-based column index strings, created under "columnlen" when
     * absent.
     */
    private JSONObject getColumnlenJSON() {
        JSONObject configJSON = getConfigJSON();
        JSONObject columnlenJSON = configJSON.getJSONObject("columnlen");
        if (columnlenJSON == null) {
            columnlenJSON = new JSONObject();
            configJSON.put("columnlen", columnlenJSON);
        }
        return columnlenJSON;
    }
}
