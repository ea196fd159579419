package dravedor.osclass;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;

/** Settings of this module, from the settings folder's Config.xml. */
public class ProjectConstants {

	/** section and property of Config.xml that hold the app store's base URL (http://host:port) */
	public static final String APP_STORE_SECTION = "appstore";
	public static final String APP_STORE_URL = "appstore.url";

	/** base URL of the app store, without a trailing "/" */
	public static String getAppStore() {
		// A missing section and a blank property are both treated as unconfigured. The caller gets
		// an ERPException naming section/property and never a null or empty URL.
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection(APP_STORE_SECTION);
		String url = section == null ? null : section.getProperty(APP_STORE_URL);
		if (StringHelper.isBlank(url)) {
			throw new ERPException("未配置应用商店地址（Config.xml：" + APP_STORE_SECTION + "/" + APP_STORE_URL + "）");
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
