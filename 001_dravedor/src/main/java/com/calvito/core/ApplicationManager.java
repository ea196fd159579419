/*
 * Declares the lifecycle of application packages: install with an optional license code, enable
 * and disable, uninstall, add or remove plugins and an extension, update any mix of parts, change
 * the license code, and list what is installed. Applications are addressed by the id that
 * installApplication returns.
 */
package com.calvito.core;

import com.calvito.Application;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * 应用包的安装、更新、启停与授权
 */
public interface ApplicationManager {

	/**
	 * @return 应用编号
	 */
	String installApplication(File appFile, String code);

	void uninstallApplication(String appId);

	void enableApplication(String appId);

	void disableApplication(String appId);

	void installApplicationPlugin(String appId, File pluginFile);

	void uninstallApplicationPlugin(String appId, String pluginId);

	/**
	 * 更新应用包、插件包、扩展包，为null的部分不变
	 */
	void updateApplication(String appId, File appFile, Collection<File> pluginFiles, File extFile);

	void changeLicenseKey(String appId, String code);

	void installApplicationExtension(String appId, File extFile);

	void uninstallApplicationExtension(String appId);

	List<Application> getApplicationList();
}
