// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.web.JSONUtils.
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

	public static String toJSONString(Object object) {
		return JSON.toJSONString(object);
	}

	public static <T> T parseObject(String text, Class<T> type) {
		return JSON.parseObject(text, type);
	}
}
