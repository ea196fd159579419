package com.calvito.core;

import dravedor.os.exception.DatabaseSchemaException;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 业务模型更新及数据库结构同步
 */
public interface BusinessModelManager {

	/**
	 * 应用层包、应用包、插件包、扩展包（均可为空），数据库无法跟随时抛出DatabaseSchemaException
	 */
	void updateModel(File lyrs, Collection<File> app, Collection<File> plugin, Collection<File> ext) throws DatabaseSchemaException;

	/**
	 * 使数据库表结构与模型一致
	 */
	void syncDatabaseSchema();

	/**
	 * @return 表名 → 数据库与模型的差异
	 */
	Map<String, List<String>> checkDatabaseSchema();
}
