/*
 * Holds one installed application's registration data as a mutable bean: identity, status, license
 * dates, icon bytes, plugin ids, an optional extension version and free-form extended properties.
 * Status starts as Disable and type as Local. The plugin list and property map start empty, and
 * the getters return the live collections, so callers such as the manager add to them or clear
 * them in place.
 */
package com.calvito;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用注册信息：一个已安装的应用
 */
public class Application {

	/**
	 * 应用状态
	 */
	public enum State {
		Enable, Disable
	}

	/**
	 * 应用类型
	 */
	public enum Type {
		Local
	}

	private String id;
	private String name;
	private String version;
	private Type type = Type.Local;
	private State status = State.Disable;
	private boolean systemApp;
	/**
	 * Set by the registry on each load from whether a solution with this id is currently defined;
	 * saveApplication never writes it.
	 */
	private boolean runing;
	private Date licenseStartDate;
	private Date licenseExpireDate;
	private byte[] iconImage;
	private String extensionVersion;
	private List<String> plugins = new ArrayList<>();
	private Map<String, String> extendProperties = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public State getStatus() {
		return status;
	}

	public void setStatus(State status) {
		this.status = status;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	/**
	 * 应用的解决方案是否已加载运行
	 */
	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	/**
	 * 授权是否有效。授权码只有能用厂商密钥验证时才成立；本项目不持有也不生成厂商密钥，
	 * 因此任何授权码都无法通过验证。
	 */
	public boolean isValidLicense() {
		return false;
	}

	public Date getLicenseStartDate() {
		return licenseStartDate;
	}

	public void setLicenseStartDate(Date licenseStartDate) {
		this.licenseStartDate = licenseStartDate;
	}

	public Date getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public void setLicenseExpireDate(Date licenseExpireDate) {
		this.licenseExpireDate = licenseExpireDate;
	}

	public byte[] getIconImage() {
		return iconImage;
	}

	public void setIconImage(byte[] iconImage) {
		this.iconImage = iconImage;
	}

	/**
	 * @return 已安装扩展的版本，未安装扩展时为null
	 */
	public String getExtensionVersion() {
		return extensionVersion;
	}

	public void setExtensionVersion(String extensionVersion) {
		this.extensionVersion = extensionVersion;
	}

	public boolean hasExtension() {
		// Null is the only marker for "no extension". An empty string, which the manager stores
		// when an extension descriptor has no version, still counts as an installed extension.
		return extensionVersion != null;
	}

	/**
	 * @return 已安装插件的编号
	 */
	public List<String> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<String> plugins) {
		this.plugins = plugins;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public Object getExtendProperty(String key) {
		return extendProperties.get(key);
	}

	public Map<String, String> getExtendProperties() {
		return extendProperties;
	}
}
