// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.configuration.Configuration.
package dravedor.erp.framework.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** Config.xml of the settings folder: <configuration><section name><property name value/>...</section></configuration>. */
public class Configuration {
	private final Map<String, ConfigurationSection> sections = new HashMap<>();

	public static Configuration load(File configXml) {
		Configuration configuration = new Configuration();
		if (!configXml.isFile()) {
			return configuration;
		}
		try {
			Document document = new SAXReader().read(configXml);
			for (Element section : document.getRootElement().elements("section")) {
				Map<String, String> properties = new LinkedHashMap<>();
				for (Element property : section.elements("property")) {
					properties.put(property.attributeValue("name"), property.attributeValue("value"));
				}
				configuration.sections.put(section.attributeValue("name"), new ConfigurationSection(properties));
			}
		} catch (DocumentException e) {
			throw new IllegalStateException("Config.xml unreadable: " + configXml, e);
		}
		return configuration;
	}

	/** null when the section is absent */
	public ConfigurationSection getSection(String name) {
		return sections.get(name);
	}
}
