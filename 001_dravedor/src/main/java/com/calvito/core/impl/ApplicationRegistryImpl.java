/*
 * Persists each installed application as a UTF-8 properties file, plus an optional PNG icon, in
 * the registry directory, and rebuilds Application objects from them. loadApplication reads one
 * file. loadApplications scans the directory in name order and skips entries that fail to parse.
 * The package-private saveApplication and removeApplication are the write side the manager uses.
 * Dates are stored as epoch milliseconds, plugins as a comma-joined list and extended properties
 * under an "ext." prefix. The running flag is not stored but computed on each load.
 */
package com.calvito.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import com.calvito.exception.ApplicationException;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 应用注册表：每个已安装应用一个属性文件 &lt;DravedorDir&gt;/Applications/&lt;appId&gt;.properties，图标存为 &lt;appId&gt;.png
 */
public class ApplicationRegistryImpl implements ApplicationRegistry {

	private static Logger log = Logger.getLogger(ApplicationRegistryImpl.class);

	/**
	 * Allows letters, digits, underscore, dot and hyphen, but not a leading dot or hyphen, so an
	 * id cannot hold a path separator or be "." or "..". For example, "crm-2.0" passes, while
	 * "../x" and ".hidden" fail.
	 */
	private static final Pattern APP_ID = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");

	private static final String EXTEND_PREFIX = "ext.";

	/**
	 * 应用编号可作文件名时成立
	 */
	static boolean isValidId(String appId) {
		// Null and the empty string both fail, since the pattern needs at least one character.
		return appId != null && APP_ID.matcher(appId).matches();
	}

	static File getRegistryDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Applications");
	}

	@Override
	public Application loadApplication(String appId) {
		// An invalid id is reported as not installed rather than raising an error, and it never
		// reaches a file path.
		if (!isValidId(appId)) {
			return null;
		}
		File file = new File(getRegistryDir(), appId + ".properties");
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		// Reading through a UTF-8 Reader matches the Writer used in saveApplication, so non-ASCII
		// names survive the round trip.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			props.load(reader);
			Application application = new Application();
			// The id is taken from the file contents, not from the file name.
			application.setId(props.getProperty("id"));
			application.setName(props.getProperty("name"));
			application.setVersion(props.getProperty("version"));
			// A missing or malformed required key, such as an absent status or a non-numeric date,
			// throws a RuntimeException here that is wrapped below.
			application.setType(Application.Type.valueOf(props.getProperty("type")));
			application.setStatus(Application.State.valueOf(props.getProperty("status")));
			application.setSystemApp(Boolean.parseBoolean(props.getProperty("systemApp")));
			application.setLicenseStartDate(new Date(Long.parseLong(props.getProperty("licenseStartDate"))));
			application.setLicenseExpireDate(new Date(Long.parseLong(props.getProperty("licenseExpireDate"))));
			// An absent key gives null, meaning no extension.
			application.setExtensionVersion(props.getProperty("extensionVersion"));
			String plugins = props.getProperty("plugins", "");
			// StringUtils.split drops empty tokens, so an empty value yields an empty list.
			// Copying into an ArrayList keeps the list modifiable for the manager.
			application.setPlugins(new ArrayList<>(Arrays.asList(StringUtils.split(plugins, ','))));
			for (String key : props.stringPropertyNames()) {
				// For example, the key ext.appCategory becomes extended property appCategory.
				if (key.startsWith(EXTEND_PREFIX)) {
					application.getExtendProperties().put(key.substring(EXTEND_PREFIX.length()), props.getProperty(key));
				}
			}
			File icon = new File(getRegistryDir(), appId + ".png");
			if (icon.isFile()) {
				application.setIconImage(FileUtils.readFileToByteArray(icon));
			}
			SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			// A null definition manager counts as not running.
			application.setRuning(solutionManager != null && solutionManager.getSolution(appId) != null);
			return application;
		} catch (IOException | RuntimeException e) {
			throw new ApplicationException(String.format("读取应用注册信息错误：%s", appId), e);
		}
	}

	@Override
	public List<Application> loadApplication(Application.Type type) {
		// Filters the full list, so every registry file is read; types are compared by enum
		// identity.
		return loadApplications().stream().filter(application -> application.getType() == type).collect(Collectors.toList());
	}

	@Override
	public List<Application> loadApplications() {
		// A null from listFiles, when the directory is absent or unreadable, leads to an empty
		// list.
		File[] files = getRegistryDir().listFiles((dir, name) -> name.endsWith(".properties"));
		List<Application> applications = new ArrayList<>();
		if (files != null) {
			// Sorting by path makes the order stable and alphabetical by file name.
			Arrays.sort(files);
			for (File file : files) {
				try {
					// Strips the suffix, so crm.properties gives crm. A stem that fails the id
					// pattern loads as null and is left out.
					Application application = loadApplication(file.getName().substring(0, file.getName().length() - ".properties".length()));
					if (application != null) {
						applications.add(application);
					}
				} catch (ApplicationException e) {
					log.warn(String.format("跳过无法读取的应用注册信息：%s", file.getName()), e);
				}
			}
		}
		return applications;
	}

	/**
	 * 写入（或覆盖）应用的注册信息
	 */
	void saveApplication(Application application) {
		Properties props = new Properties();
		// Properties rejects null values with NullPointerException, so id, name, version, type,
		// status and both dates must be set before saving.
		props.setProperty("id", application.getId());
		props.setProperty("name", application.getName());
		props.setProperty("version", application.getVersion());
		props.setProperty("type", application.getType().name());
		props.setProperty("status", application.getStatus().name());
		props.setProperty("systemApp", String.valueOf(application.isSystemApp()));
		// Stored as epoch milliseconds and restored with new Date(long).
		props.setProperty("licenseStartDate", String.valueOf(application.getLicenseStartDate().getTime()));
		props.setProperty("licenseExpireDate", String.valueOf(application.getLicenseExpireDate().getTime()));
		// Comma-joined; loadApplication splits on commas to read it back.
		props.setProperty("plugins", String.join(",", application.getPlugins()));
		// Written only when present, so a missing key loads back as null.
		if (application.hasExtension()) {
			props.setProperty("extensionVersion", application.getExtensionVersion());
		}
		for (Map.Entry<String, String> entry : application.getExtendProperties().entrySet()) {
			props.setProperty(EXTEND_PREFIX + entry.getKey(), entry.getValue());
		}
		File dir = getRegistryDir();
		try {
			// Creates the registry directory on the first save.
			FileUtils.forceMkdir(dir);
			File icon = new File(dir, application.getId() + ".png");
			// The icon file mirrors the icon bytes: written when present, deleted when null.
			if (application.getIconImage() != null) {
				FileUtils.writeByteArrayToFile(icon, application.getIconImage());
			} else {
				FileUtils.deleteQuietly(icon);
			}
			// newBufferedWriter truncates an existing file, so each save replaces every key,
			// including extended properties that were removed.
			try (Writer writer = Files.newBufferedWriter(new File(dir, application.getId() + ".properties").toPath(), StandardCharsets.UTF_8)) {
				props.store(writer, "application registry");
			}
		} catch (IOException e) {
			throw new ApplicationException(String.format("写入应用注册信息错误：%s", application.getId()), e);
		}
	}

	/**
	 * 删除应用的注册信息
	 */
	void removeApplication(String appId) {
		// Missing files are ignored, so removing an unknown id does nothing.
		FileUtils.deleteQuietly(new File(getRegistryDir(), appId + ".properties"));
		FileUtils.deleteQuietly(new File(getRegistryDir(), appId + ".png"));
	}
}
