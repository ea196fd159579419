package dravedor.os.xlg;

import java.util.List;

/**
 * 表单排版工作簿（luckysheet格式），由若干工作表组成
 */
public interface Xlg {

    /**
     * @return 工作表，按工作簿中的顺序
     */
    List<Sheet> getSheets();
}
