/*
 * Installs, updates and removes application packages by unpacking zips into the solution directory
 * and recording the result through the registry. Every operation except getApplicationList is
 * synchronized on the instance. Most operations first resolve the registered application through
 * installed(), then change files, then save the Application back, and failures surface as
 * ApplicationException. describe() rebuilds the derived fields (name, dates, icon, plugin list,
 * extension version) from a descriptor and the unpacked directory. Enable, disable and uninstall
 * additionally load or unload the running solution.
 */
package com.calvito.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.exception.ApplicationException;
import com.calvito.tools.util.ZipUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManagerImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 应用包管理。应用包是zip：model/Application.xml 给出 id、name、version、type、state、systemApp、
 * licenseStartDate、licenseExpireDate（yyyy-MM-dd），其余子元素为扩展属性（如 appCategory），
 * 图标为 model/icon.png；插件包 model/ApplicationPlugin.xml（id、solutionName）；扩展包 model/Extension.xml（solutionName、version）。
 * 安装后应用内容位于解决方案目录 &lt;Solutions&gt;/&lt;appId&gt;/，插件为其中的 plugins/&lt;pluginId&gt;.zip，扩展为 extension.zip。
 */
public class ApplicationManagerImpl implements ApplicationManager {

	private static Logger log = Logger.getLogger(ApplicationManagerImpl.class);

	static final String APPLICATION_XML = "model/Application.xml";
	static final String PLUGIN_XML = "model/ApplicationPlugin.xml";
	static final String EXTENSION_XML = "model/Extension.xml";

	/**
	 * Descriptor children with these names feed fixed Application fields. describe() copies every
	 * other leaf child into the extended properties, e.g. <appCategory>sales</appCategory> becomes
	 * property appCategory=sales.
	 */
	private static final List<String> DESCRIPTOR_ELEMENTS = Arrays.asList("id", "name", "version", "type", "state", "systemApp", "licenseStartDate", "licenseExpireDate");

	@Override
	public synchronized String installApplication(File appFile, String code) {
		// Reading the descriptor first means a zip without model/Application.xml is rejected
		// before anything is written.
		Element descriptor = readDescriptor(appFile, APPLICATION_XML);
		String appId = descriptor.elementTextTrim("id");
		// The id becomes both a directory name and a registry file name, so it must pass the
		// registry's file-name pattern. A missing <id> element gives null and fails here.
		if (!ApplicationRegistryImpl.isValidId(appId)) {
			throw new ApplicationException(String.format("应用包编号无效：%s", appFile.getName()));
		}
		// Any non-blank license code stops the installation, because refuseLicenseKey always
		// throws. A null or blank code skips this step.
		if (StringUtils.isNotBlank(code)) {
			refuseLicenseKey(appId);
		}
		if (registry().loadApplication(appId) != null) {
			throw new ApplicationException(String.format("应用【%s】已安装", appId));
		}
		File solutionDir = solutionDir(appId);
		// Either a registry entry, or a leftover directory or zip of the same name, blocks
		// installation, so an existing solution is never overwritten.
		if (solutionDir.exists() || new File(solutionDir.getPath() + ".zip").exists()) {
			throw new ApplicationException(String.format("解决方案目录中已存在应用【%s】", appId));
		}
		// unpack deletes the target directory itself if extraction fails.
		unpack(appFile, solutionDir);
		Application application = new Application();
		application.setId(appId);
		// From here on, a failure in describe, parseState or saveApplication removes the freshly
		// unpacked directory, so a retry does not trip the "already exists" check above.
		try {
			describe(application, descriptor, solutionDir);
			// updateApplication never sets the status, so this is the only place the descriptor's
			// state element is used.
			application.setStatus(parseState(descriptor.elementTextTrim("state")));
			registry().saveApplication(application);
		} catch (RuntimeException e) {
			FileUtils.deleteQuietly(solutionDir);
			throw e;
		}
		log.info(String.format("应用【%s %s】已安装", appId, application.getVersion()));
		return appId;
	}

	@Override
	public synchronized void uninstallApplication(String appId) {
		// Fails before any file is touched if the id is not registered.
		installed(appId);
		// The running solution is unloaded before its directory is deleted. The registry entry is
		// removed last, so a failed delete leaves the application registered and the call can be
		// retried.
		unload(appId);
		try {
			FileUtils.deleteDirectory(solutionDir(appId));
		} catch (IOException e) {
			throw new ApplicationException(String.format("删除应用【%s】文件错误", appId), e);
		}
		registry().removeApplication(appId);
		log.info(String.format("应用【%s】已卸载", appId));
	}

	@Override
	public synchronized void enableApplication(String appId) {
		Application application = installed(appId);
		// isValidLicense returns false for every Application, so this check throws and no
		// application reaches Enable through this method.
		if (!application.isValidLicense()) {
			throw new ApplicationException(String.format("应用【%s】授权无效或已过期，不允许启用", appId));
		}
		// The status is saved before the solution loads, so the registry already says Enable if
		// loadSolution then fails.
		application.setStatus(Application.State.Enable);
		registry().saveApplication(application);
		ObjectContainer.getInstance(SolutionLoaderManagerImpl.class).loadSolution(appId);
	}

	@Override
	public synchronized void disableApplication(String appId) {
		Application application = installed(appId);
		// Disable is persisted first; the solution is then unloaded only if it is currently
		// defined.
		application.setStatus(Application.State.Disable);
		registry().saveApplication(application);
		unload(appId);
	}

	@Override
	public synchronized void installApplicationPlugin(String appId, File pluginFile) {
		Application application = installed(appId);
		// addPlugin copies the zip into plugins/ and appends the id to the in-memory list; the
		// save makes the change visible in the registry.
		addPlugin(application, pluginFile);
		registry().saveApplication(application);
	}

	@Override
	public synchronized void uninstallApplicationPlugin(String appId, String pluginId) {
		Application application = installed(appId);
		// The registered list is checked, not the files, so a plugin that is on disk but not
		// registered cannot be removed here.
		if (!application.getPlugins().contains(pluginId)) {
			throw new ApplicationException(String.format("应用【%s】未安装插件【%s】", appId, pluginId));
		}
		File pluginsDir = new File(solutionDir(appId), "plugins");
		// Both the zip and any unpacked directory of that id are removed quietly, so a missing
		// file is not an error.
		FileUtils.deleteQuietly(new File(pluginsDir, pluginId + ".zip"));
		FileUtils.deleteQuietly(new File(pluginsDir, pluginId));
		application.getPlugins().remove(pluginId);
		registry().saveApplication(application);
	}

	@Override
	public synchronized void updateApplication(String appId, File appFile, Collection<File> pluginFiles, File extFile) {
		Application application = installed(appId);
		// A null appFile skips the whole package swap; plugins and the extension are then added to
		// the current directory.
		if (appFile != null) {
			Element descriptor = readDescriptor(appFile, APPLICATION_XML);
			// The descriptor id must equal appId exactly, so a package for another application
			// cannot replace this one. A null id also fails, since equals(null) is false.
			if (!appId.equals(descriptor.elementTextTrim("id"))) {
				throw new ApplicationException(String.format("应用包【%s】不是应用【%s】的更新包", appFile.getName(), appId));
			}
			File solutionDir = solutionDir(appId);
			// The new package is unpacked into a random temp directory first, so the installed
			// directory stays intact if extraction fails.
			File staging = new File(FrameworkEnvironment.getTmpDir(), "applications/" + UUID.randomUUID());
			unpack(appFile, staging);
			try {
				// 已安装的插件与扩展保留，除非新包自带同名的
				File[] plugins = new File(solutionDir, "plugins").listFiles();
				// listFiles returns null when plugins/ is absent, which is treated as no plugins.
				// An installed plugins/abc.zip (name abc) is moved into the new package unless the
				// new package already has abc or abc.zip.
				for (File plugin : plugins == null ? new File[0] : plugins) {
					if (!pluginExists(new File(staging, "plugins"), pluginName(plugin))) {
						FileUtils.moveToDirectory(plugin, new File(staging, "plugins"), true);
					}
				}
				File extension = extension(solutionDir);
				// The old extension, as a directory or a zip, is carried over only when the new
				// package brings none of its own.
				if (extension != null && extension(staging) == null) {
					FileUtils.moveToDirectory(extension, staging, false);
				}
				// The old directory is deleted only after everything worth keeping has moved into
				// staging; staging then takes its place.
				FileUtils.deleteDirectory(solutionDir);
				FileUtils.moveDirectory(staging, solutionDir);
			} catch (IOException e) {
				// On I/O failure only the staging copy is discarded.
				FileUtils.deleteQuietly(staging);
				throw new ApplicationException(String.format("更新应用【%s】文件错误", appId), e);
			}
			// Name, version, dates, extended properties, icon, plugin list and extension version
			// are recomputed from the new descriptor and the swapped-in directory, including
			// carried-over plugins.
			describe(application, descriptor, solutionDir);
		}
		// Extra plugins and the extension are applied after the swap, so they land in the new
		// directory and replace any carried-over ones with the same id.
		if (pluginFiles != null) {
			for (File pluginFile : pluginFiles) {
				addPlugin(application, pluginFile);
			}
		}
		if (extFile != null) {
			addExtension(application, extFile);
		}
		// A single save at the end records every change; nothing is written to the registry if an
		// earlier step throws.
		registry().saveApplication(application);
	}

	@Override
	public synchronized void changeLicenseKey(String appId, String code) {
		// Checking registration first makes an unknown id report "not installed". Any code is then
		// refused, and the code value itself is never read.
		installed(appId);
		refuseLicenseKey(appId);
	}

	@Override
	public synchronized void installApplicationExtension(String appId, File extFile) {
		Application application = installed(appId);
		addExtension(application, extFile);
		registry().saveApplication(application);
	}

	@Override
	public synchronized void uninstallApplicationExtension(String appId) {
		Application application = installed(appId);
		// Removes both forms an extension can take, zip or unpacked directory, and ignores either
		// being absent.
		FileUtils.deleteQuietly(new File(solutionDir(appId), "extension.zip"));
		FileUtils.deleteQuietly(new File(solutionDir(appId), "extension"));
		application.setExtensionVersion(null);
		registry().saveApplication(application);
	}

	@Override
	public List<Application> getApplicationList() {
		// Not synchronized; returns whatever registry files can be read at the moment.
		return registry().loadApplications();
	}

	/**
	 * 授权码只有能用厂商密钥验证时才有效；本项目不持有厂商密钥，任何授权码都无法验证，一律拒绝
	 */
	private static void refuseLicenseKey(String appId) {
		throw new ApplicationException(String.format("应用【%s】激活码无效：无法用厂商密钥验证授权", appId));
	}

	/**
	 * The cast exposes saveApplication and removeApplication, which are package-private on the
	 * implementation. It throws ClassCastException if the container holds a different
	 * ApplicationRegistry.
	 */
	private static ApplicationRegistryImpl registry() {
		return (ApplicationRegistryImpl) ObjectContainer.getInstance(ApplicationRegistry.class);
	}

	private static Application installed(String appId) {
		Application application = registry().loadApplication(appId);
		if (application == null) {
			throw new ApplicationException(String.format("应用【%s】未安装", appId));
		}
		return application;
	}

	private static File solutionDir(String appId) {
		// Callers pass ids already checked by isValidId, either directly or through installed(),
		// whose registry lookup returns null for invalid ids. The id therefore stays a single path
		// segment.
		return new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot(), appId);
	}

	private static void unload(String appId) {
		SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// Unloading is requested only when the definition manager currently knows the solution.
		if (solutionManager.getSolution(appId) != null) {
			ObjectContainer.getInstance(SolutionLoaderManagerImpl.class).unloadSolution(appId);
		}
	}

	private static void addPlugin(Application application, File pluginFile) {
		Element descriptor = readDescriptor(pluginFile, PLUGIN_XML);
		String pluginId = descriptor.elementTextTrim("id");
		// The plugin descriptor names its owner in solutionName, which must equal the
		// application's id exactly.
		if (!application.getId().equals(descriptor.elementTextTrim("solutionName"))) {
			throw new ApplicationException(String.format("插件包【%s】不属于应用【%s】", pluginFile.getName(), application.getId()));
		}
		// pluginId becomes a file name under plugins/, hence the same pattern check as application
		// ids.
		if (!ApplicationRegistryImpl.isValidId(pluginId)) {
			throw new ApplicationException(String.format("插件包编号无效：%s", pluginFile.getName()));
		}
		File pluginsDir = new File(solutionDir(application.getId()), "plugins");
		try {
			// A previously unpacked directory with the same id is removed first, so the fresh zip
			// is the only copy. copyFile overwrites an existing zip and creates plugins/ if it is
			// missing.
			FileUtils.deleteDirectory(new File(pluginsDir, pluginId));
			FileUtils.copyFile(pluginFile, new File(pluginsDir, pluginId + ".zip"));
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装插件【%s】错误", pluginId), e);
		}
		// Reinstalling an existing plugin id replaces its files but does not add a duplicate list
		// entry.
		if (!application.getPlugins().contains(pluginId)) {
			application.getPlugins().add(pluginId);
		}
	}

	private static void addExtension(Application application, File extFile) {
		Element descriptor = readDescriptor(extFile, EXTENSION_XML);
		if (!application.getId().equals(descriptor.elementTextTrim("solutionName"))) {
			throw new ApplicationException(String.format("扩展包【%s】不属于应用【%s】", extFile.getName(), application.getId()));
		}
		File solutionDir = solutionDir(application.getId());
		try {
			// As with plugins, an unpacked extension directory is removed so the new extension.zip
			// becomes the only copy.
			FileUtils.deleteDirectory(new File(solutionDir, "extension"));
			FileUtils.copyFile(extFile, new File(solutionDir, "extension.zip"));
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用【%s】扩展错误", application.getId()), e);
		}
		// A missing <version> is stored as the empty string, so hasExtension still reports the
		// extension as present.
		application.setExtensionVersion(StringUtils.defaultString(descriptor.elementTextTrim("version")));
	}

	/**
	 * 按描述文件及已安装内容设置应用信息（状态除外）
	 */
	private static void describe(Application application, Element descriptor, File solutionDir) {
		application.setName(descriptor.elementTextTrim("name"));
		application.setVersion(descriptor.elementTextTrim("version"));
		String type = descriptor.elementTextTrim("type");
		try {
			// A blank type defaults to Local. Any other text must match a Type constant exactly
			// and case-sensitively, so "local" fails.
			application.setType(StringUtils.isBlank(type) ? Application.Type.Local : Application.Type.valueOf(type));
		} catch (IllegalArgumentException e) {
			throw new ApplicationException(String.format("应用类型无效：%s", type));
		}
		// parseBoolean is true only for "true" in any letter case; a missing element or any other
		// text gives false.
		application.setSystemApp(Boolean.parseBoolean(descriptor.elementTextTrim("systemApp")));
		// 应用包未给出授权期限时，开始与到期日均为安装时间
		Date now = new Date();
		// When called from updateApplication, undated packages take the update time, not the
		// original install time.
		application.setLicenseStartDate(parseDate(descriptor.elementTextTrim("licenseStartDate"), now));
		application.setLicenseExpireDate(parseDate(descriptor.elementTextTrim("licenseExpireDate"), now));
		// Cleared first so that properties dropped from a newer package do not linger after an
		// update.
		application.getExtendProperties().clear();
		for (Element element : descriptor.elements()) {
			// Only leaf elements are kept; an element with children is ignored. If two elements
			// share a name, the later one's text wins.
			if (!DESCRIPTOR_ELEMENTS.contains(element.getName()) && element.elements().isEmpty()) {
				application.getExtendProperties().put(element.getName(), element.getTextTrim());
			}
		}
		// Without model/icon.png the icon becomes null, and the registry then deletes its stored
		// copy on save.
		File icon = new File(solutionDir, "model/icon.png");
		try {
			application.setIconImage(icon.isFile() ? FileUtils.readFileToByteArray(icon) : null);
		} catch (IOException e) {
			throw new ApplicationException(String.format("读取应用图标错误：%s", application.getId()), e);
		}
		List<String> plugins = new ArrayList<>();
		File[] pluginFiles = new File(solutionDir, "plugins").listFiles();
		// Names come from the directory contents, so plugins/abc.zip and plugins/abc/ together
		// yield one entry, abc.
		for (File plugin : pluginFiles == null ? new File[0] : pluginFiles) {
			if (!plugins.contains(pluginName(plugin))) {
				plugins.add(pluginName(plugin));
			}
		}
		// A null comparator sorts in natural string order; the result replaces the previous list
		// entirely.
		plugins.sort(null);
		application.setPlugins(plugins);
		File extension = extension(solutionDir);
		// readDescriptor accepts either the extension directory or extension.zip. A blank or
		// missing version becomes the empty string.
		application.setExtensionVersion(extension == null ? null : StringUtils.defaultString(readDescriptor(extension, EXTENSION_XML).elementTextTrim("version")));
	}

	private static String pluginName(File plugin) {
		// Directory names are used as they are; file names lose their last extension, e.g. a.b.zip
		// gives a.b.
		return plugin.isDirectory() ? plugin.getName() : FilenameUtils.getBaseName(plugin.getName());
	}

	private static boolean pluginExists(File pluginsDir, String pluginName) {
		// True if the plugin exists in either form, as a directory or as a zip.
		return new File(pluginsDir, pluginName).exists() || new File(pluginsDir, pluginName + ".zip").exists();
	}

	/**
	 * @return 解决方案目录中的扩展（extension/ 或 extension.zip），没有时为null
	 */
	private static File extension(File solutionDir) {
		File dir = new File(solutionDir, "extension");
		// The unpacked directory takes precedence over the zip when both exist.
		if (dir.isDirectory()) {
			return dir;
		}
		File zip = new File(solutionDir, "extension.zip");
		return zip.isFile() ? zip : null;
	}

	private static Application.State parseState(String state) {
		// A blank state means Disable; any other text must match a State constant exactly.
		if (StringUtils.isBlank(state)) {
			return Application.State.Disable;
		}
		try {
			return Application.State.valueOf(state);
		} catch (IllegalArgumentException e) {
			throw new ApplicationException(String.format("应用状态无效：%s", state));
		}
	}

	private static Date parseDate(String text, Date defaultDate) {
		if (StringUtils.isBlank(text)) {
			return defaultDate;
		}
		try {
			// A new formatter is created per call because SimpleDateFormat is not thread-safe.
			// Non-lenient parsing rejects out-of-range values, such as a thirteenth month, instead
			// of rolling them over. The result is midnight in the JVM's default time zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			return format.parse(text);
		} catch (ParseException e) {
			throw new ApplicationException(String.format("应用授权日期格式错误：%s", text));
		}
	}

	/**
	 * 读取包（zip文件或目录）中的描述文件，不是该类包时拒绝
	 */
	static Element readDescriptor(File file, String descriptorPath) {
		// The message names the kind of package from the descriptor path requested; any path other
		// than the plugin and extension ones is called an application package.
		String notPackage = String.format("%s不是有效的%s", file.getName(), PLUGIN_XML.equals(descriptorPath) ? "插件包" : EXTENSION_XML.equals(descriptorPath) ? "扩展包" : "应用包");
		SAXReader reader = SAXReader.createDefault();
		try {
			// A directory is treated as an already unpacked package, and the descriptor is read
			// from the same relative path.
			if (file.isDirectory()) {
				File descriptor = new File(file, descriptorPath);
				if (!descriptor.isFile()) {
					throw new ApplicationException(notPackage);
				}
				return reader.read(descriptor).getRootElement();
			}
			// Otherwise the file is opened as a zip. A file that is not a zip throws ZipException,
			// an IOException, which becomes the same "not a valid package" error.
			try (ZipFile zip = new ZipFile(file)) {
				ZipEntry entry = zip.getEntry(descriptorPath);
				if (entry == null) {
					throw new ApplicationException(notPackage);
				}
				try (InputStream in = zip.getInputStream(entry)) {
					return reader.read(in).getRootElement();
				}
			}
		} catch (IOException | DocumentException e) {
			throw new ApplicationException(notPackage, e);
		}
	}

	private static void unpack(File zip, File targetDir) {
		try {
			ZipUtils.unZipFiles(zip, targetDir);
		} catch (IOException e) {
			// A partial extraction is removed so the target path is free again; during install
			// this keeps the "already exists" check from blocking a retry.
			FileUtils.deleteQuietly(targetDir);
			throw new ApplicationException(String.format("解压应用包错误：%s", zip.getName()), e);
		}
	}
}
