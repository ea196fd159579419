/*
 * Looks up installed applications by id, by type, or all at once, without modifying them.
 */
package com.calvito.core;

import com.calvito.Application;

import java.util.List;

/**
 * 应用注册表：已安装应用及其状态
 */
public interface ApplicationRegistry {

	/**
	 * @return 应用注册信息，未安装时为null
	 */
	Application loadApplication(String appId);

	List<Application> loadApplication(Application.Type type);

	List<Application> loadApplications();
}
