/*
 * Sends the token as a request header in a GET to the given validation URL and returns the answer
 * body unparsed.
 */
package dravedor.web.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.calvito.util.HttpUtils;

import dravedor.erp.framework.exception.ERPException;

/** 认证中心的调用 */
public class HttpBootUtil {

	/**
	 * 向认证中心校验token（请求头token）
	 * @return 认证中心的应答：{success, message, result:{UserId}}
	 */
	public static String checkToken(String validateUrl, String token) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("token", token);
		try {
			return HttpUtils.sendGet(validateUrl, headers);
		} catch (IOException e) {
			// A network failure surfaces as an unchecked ERPException that names the URL.
			throw new ERPException("认证中心无法访问：" + validateUrl, e);
		}
	}
}
