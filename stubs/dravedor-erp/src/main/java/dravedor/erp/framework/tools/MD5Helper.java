// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.tools.MD5Helper.
package dravedor.erp.framework.tools;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Helper {

	/** lower-case hex MD5 of data followed by key (UTF-8) */
	public static String md5Hex(String data, String key) {
		return DigestUtils.md5Hex(data + key);
	}
}
