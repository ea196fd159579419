// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.tools.io.FileIOXML.
package dravedor.erp.framework.tools.io;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import dravedor.erp.framework.exception.ERPException;

public class FileIOXML {

	/** Reads an XML file; external entities and DTDs are not loaded. */
	public static Document loadDocument(String path) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return reader.read(new File(path));
		} catch (DocumentException | SAXException e) {
			throw new ERPException("XML文件读取失败：" + path, e);
		}
	}
}
