// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.core.solution.SolutionResolver.
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/** A solution is a folder or a zip package holding model/Application.xml. */
public class SolutionResolver {

	public boolean isSolutionFile(File file) {
		if (!file.isFile()) {
			return false;
		}
		try (ZipFile zip = new ZipFile(file)) {
			return zip.getEntry("model/Application.xml") != null;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isSolutionDir(File dir) {
		return new File(dir, "model/Application.xml").isFile();
	}
}
