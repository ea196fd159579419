// Stands in for the Dravedor ERP platform's class info.dravedor.got.datadictionary.AbstractDatadictionary.
package info.dravedor.got.datadictionary;

import java.io.File;
import java.util.Collection;

import org.dom4j.Element;

/** A data dictionary: the enum, data type and table elements of a model, by name. */
public abstract class AbstractDatadictionary {

	public abstract void addGOTFile(File gotFile);

	public abstract Element getTableElement(String tableName);

	public abstract Collection<Element> getTableElements();

	public abstract Element getDataTypeElement(String dataTypeName);

	public abstract Element getEnumElement(String enumName);

	public abstract Element getDataTypeElementById(String dataTypeId);
}
