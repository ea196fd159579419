// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.util.FileUtils.
package dravedor.erp.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;

public class FileUtils {

	/** parses an XML file (no external entities or DTDs); an unreadable file gives ERPException */
	public static Document readFileToDocument(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return reader.read(file);
		} catch (DocumentException | SAXException e) {
			throw new ERPException(String.format("读取XML文件错误：%s", file), e);
		}
	}

	/** a new empty folder under the server's Temp folder */
	public static File mkTempDir() {
		File tmpDir = FrameworkEnvironment.getDravedorDir() == null ? new File(System.getProperty("java.io.tmpdir")) : FrameworkEnvironment.getTmpDir();
		File dir = new File(tmpDir, UUID.randomUUID().toString());
		try {
			Files.createDirectories(dir.toPath());
		} catch (IOException e) {
			throw new ERPException(String.format("创建临时目录错误：%s", dir), e);
		}
		return dir;
	}

	/** files of dir with one of the extensions (all when null); none when dir is not a folder */
	public static Collection<File> listFiles(File dir, String[] extensions, boolean recursive) {
		if (!dir.isDirectory()) {
			return Collections.emptyList();
		}
		return org.apache.commons.io.FileUtils.listFiles(dir, extensions, recursive);
	}

	public static void deleteDirectory(File dir) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}
}
