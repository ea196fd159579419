/*
 * Builds zip archives from files and folders, and extracts archives into a directory either fully
 * or limited to one entry path prefix. Zipping feeds a map of archive folder prefixes to files
 * into one ZipOutputStream, recursing into directories so each gets a name/ entry followed by its
 * contents. Unzipping walks every entry, filters by the optional prefix and computes a target path
 * under the destination. It then creates parent folders and copies the bytes, skipping directory
 * entries and paths that would resolve outside the destination.
 */
package com.calvito.tools.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public abstract class ZipUtils {
	/**
	 * Puts all files at the archive root by using the empty prefix.
	 */
	public static void zipFiles(File zip, Collection<File> srcFiles) throws IOException {
		Map<String, Collection<File>> files = new HashMap<>();
		files.put("", srcFiles);
		zipFiles(zip, files);
	}
	
	/**
	 * Each map key is a folder prefix inside the archive for its files.
	 */
	public static void zipFiles(File zip, Map<String, Collection<File>> srcFiles) throws IOException {
		// The archive file is created fresh, replacing any existing file, and closing the stream
		// writes the central directory.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			Iterator<Map.Entry<String, Collection<File>>> iterator = srcFiles.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, Collection<File>> entry = iterator.next();
				String path = entry.getKey();
				Collection<File> files = entry.getValue();
				
				zipFiles(out, path, files.toArray(new File[files.size()]));
			}
		}
	}
	
	private static void zipFiles(ZipOutputStream out, String path, File... srcFiles) throws IOException {
		if(path == null) {
			path = "";
		}
		// The prefix is normalized to forward slashes with a trailing slash. For example, docs\img
		// becomes docs/img/, so a file a.png is stored as docs/img/a.png.
		if(!"".equals(path)) {
			path = path.replace('\\', '/');
			if(!path.endsWith("/")) {
				path += "/";
			}
		}
		byte[] buf = new byte[1024];
		for (int i = 0; i < srcFiles.length; i++) {
			if (srcFiles[i].isDirectory()) {
				// listFiles gives null for an unreadable directory
				File[] files = srcFiles[i].listFiles();
				if (files == null) {
					throw new IOException("无法读取目录：" + srcFiles[i].getAbsolutePath());
				}
				String srcPath = srcFiles[i].getName();
				srcPath = srcPath.replace('\\','/');
				if(!srcPath.endsWith("/")) {
					srcPath += "/";
				}
				// Directory entries carry no data; the next putNextEntry closes this one, and the
				// recursion uses dir/ as the new prefix.
				out.putNextEntry(new ZipEntry(path + srcPath));
				zipFiles(out, path + srcPath, files);
			}else {
				try (FileInputStream in = new FileInputStream(srcFiles[i])) {
					out.putNextEntry(new ZipEntry(path + srcFiles[i].getName()));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				}
			}
		}
	}
	
	/**
	 * 解压全部文件
	 * @param zipPath
	 * @param descDir
	 * @throws IOException
	 */
	public static void unZipFiles(File zipPath, File descDir) throws IOException{
		unZipFiles(zipPath, null, descDir);
	}
	
	
	/**
	 * 解压指定相对路径文件
	 * @param zipPath
	 * @param relativePath
	 * @param descDir
	 * @throws IOException
	 */
	public static void unZipFiles(File zipPath, String relativePath, File descDir) throws IOException{
		unZipFiles(zipPath, relativePath, descDir.getAbsolutePath());
	}
	
	/**
	 * 解压zip到指定的路径
	 * @param zipFile	要解压的目标zip文件
	 * @param entryName  要解压的条目相对路径
	 * @param descDir	指定解压到的文件夹
	 * @throws IOException
	 */
	private static void unZipFiles(File zipFile, String entryName, String descDir) throws IOException{
		File pathFile = new File(descDir);
		if(!pathFile.exists()){
			pathFile.mkdirs();
		}
		try (ZipFile zip = new ZipFile(zipFile)) {
			for(Enumeration<? extends ZipEntry> enumeration = zip.entries(); enumeration.hasMoreElements();){
				ZipEntry entry = enumeration.nextElement();
				String zipEntryName = entry.getName();
				// An entry is processed only when no prefix is given or its name starts with the
				// prefix.
				if(!(StringUtils.isNotBlank(entryName) && !zipEntryName.startsWith(entryName))) {
					InputStream in = zip.getInputStream(entry);
					descDir = descDir.replace('\\', '/');
					if(!descDir.endsWith("/")) {
						descDir += "/";
					}
				
					String outPath = (descDir+zipEntryName).replace('\\', '/');
					if(StringUtils.isNotBlank(entryName) && zipEntryName.startsWith(entryName)) {
						outPath = (descDir+(zipEntryName.substring(entryName.length()))).replace('\\', '/');
					}
				
					// Naming an exact file entry extracts it flat, so entry a/b.txt goes to
					// dest/b.txt. Naming an exact directory entry is rejected.
					if(StringUtils.isNotBlank(entryName) && entryName.equals(zipEntryName)) {
						if(entry.isDirectory()) {
							throw new IllegalArgumentException("Zip解压指定的相对路径不允许为目录");
						}
						outPath = (descDir+zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1)).replace('\\', '/');
					}
				
					// 跳过解压后位于目标目录之外的条目
					if(!new File(outPath).getCanonicalPath().startsWith(new File(descDir).getCanonicalPath() + File.separator)) {
						// Canonical paths are compared against the destination plus a separator.
						// This skips entries that use .. or otherwise resolve outside the
						// destination, including an entry that resolves to the destination itself.
						in.close();
						continue;
					}
				
					//判断路径是否存在,不存在则创建文件路径
					File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));
					// The parent folder is cut at the last slash, which always exists because
					// outPath starts with descDir ending in one.
					if(!file.exists()){
						file.mkdirs();
					}
					//判断文件全路径是否为文件夹,如果是则上面已经创建,不需要解压
					if(new File(outPath).isDirectory()){
						// Directory entries stop here, since the folder was already created by the
						// step above.
						in.close();
						continue;
					}
				
					// An existing file at the target path is overwritten.
					try (OutputStream out = new FileOutputStream(outPath)) {
						byte[] buf1 = new byte[1024];
						int len;
						while((len=in.read(buf1))>0){
							out.write(buf1,0,len);
						}
					}
					in.close();
				}
			}
		}
	}
}
