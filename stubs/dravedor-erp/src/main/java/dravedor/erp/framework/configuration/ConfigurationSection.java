// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.configuration.ConfigurationSection.
package dravedor.erp.framework.configuration;

import java.util.Map;

/** One <section name="..."> of Config.xml: its <property name="k" value="v"/> lines. */
public class ConfigurationSection {
	private final Map<String, String> properties;

	ConfigurationSection(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}
}
