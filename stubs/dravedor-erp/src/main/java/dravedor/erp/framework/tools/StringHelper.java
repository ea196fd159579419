// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.tools.StringHelper.
package dravedor.erp.framework.tools;

import org.apache.commons.lang3.StringUtils;

public class StringHelper {

	public static boolean isBlank(String text) {
		return StringUtils.isBlank(text);
	}

	public static boolean isNotBlank(String text) {
		return StringUtils.isNotBlank(text);
	}
}
