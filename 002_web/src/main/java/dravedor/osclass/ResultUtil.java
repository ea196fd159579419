/*
 * Every reply is built by result, so success and error replies share one shape; the side not used
 * gets an empty string rather than being left out.
 */
package dravedor.osclass;

import com.alibaba.fastjson.JSONObject;

/** The controller's reply envelope: JSON text {errcode, errmsg, content}, errcode 0 = ok, 1 = error. */
public class ResultUtil {

	public static String successResult() {
		return successResult("");
	}

	public static String successResult(String content) {
		return result(0, "", content);
	}

	public static String errorResult(String message) {
		return result(1, message, "");
	}

	private static String result(int errcode, String errmsg, String content) {
		// The ordered JSONObject writes the keys as errcode, errmsg, content.
		JSONObject result = new JSONObject(true);
		result.put("errcode", errcode);
		result.put("errmsg", errmsg);
		result.put("content", content);
		return result.toJSONString();
	}
}
