// Stands in for the Dravedor ERP platform's class dravedor.erp.framework.tools.ZipUtil.
package dravedor.erp.framework.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dravedor.erp.framework.exception.ERPException;

public class ZipUtil {

	/** Unpacks every entry of the zip file into destDir (created when absent); an entry leading outside destDir is refused. */
	public static void unZipFiles(String zipPath, String destDir) throws IOException {
		Path dest = new File(destDir).getCanonicalFile().toPath();
		Files.createDirectories(dest);
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path target = dest.resolve(entry.getName()).normalize();
				if (!target.startsWith(dest)) {
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The bytes of gzip-compressed data (how the platform stores compressed model content such as data-set definitions). */
	public static byte[] decompress(byte[] data) {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ERPException("解压失败", e);
		}
	}
}
