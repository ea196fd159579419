package dravedor.os.xlg;

import com.alibaba.fastjson.JSON;

/**
 * Xlg工厂
 */
public final class XlgFactory {

    private XlgFactory() {
    }

    /**
     * 解析表单排版工作簿
     *
     * @param content 工作簿JSON：luckysheet工作表对象数组，每个工作表带index及二维data
     * @return 工作簿
     */
    public static Xlg parseXlg(String content) {
        // fastjson parse errors propagate. The parsed array becomes the workbook's backing data.
        return new DefaultXlg(JSON.parseArray(content));
    }
}
