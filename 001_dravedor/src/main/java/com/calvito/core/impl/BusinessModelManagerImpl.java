/*
 * Brings the platform model and installed applications up to date, then makes the database tables
 * match the model tables. updateModel copies layer entity files, installs or updates application
 * packages, adds plugins and extensions through the ApplicationManager, and finishes with
 * syncDatabaseSchema. compare() reads every column of the current schema and checks each named
 * model table against it, producing per-table differences, some with a DDL statement.
 * syncDatabaseSchema executes those statements one by one, then compares again and throws if
 * anything remains; checkDatabaseSchema only reports.
 */
package com.calvito.core.impl;

import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.core.BusinessModelManager;
import com.calvito.exception.ApplicationException;
import com.calvito.tools.util.ZipUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.os.exception.DatabaseSchemaException;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 业务模型更新与数据库结构同步。模型的表（GOT Table：name = 表名，Fields = 字段，另有主键RecId）与数据库表比较，
 * 同步时新建缺少的表、增加缺少的字段、修改类型不一致的字段；数据库无法跟随的差异留在结果中。
 */
public class BusinessModelManagerImpl implements BusinessModelManager {

	private static Logger log = Logger.getLogger(BusinessModelManagerImpl.class);

	/**
	 * MySQL query over information_schema for the connection's current database. COLUMN_TYPE is
	 * the full type text shown in messages, DATA_TYPE the bare type that is compared, and
	 * CHARACTER_MAXIMUM_LENGTH the length checked for strings.
	 */
	private static final String COLUMNS_SQL = "select TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH from information_schema.COLUMNS where TABLE_SCHEMA = database()";

	/**
	 * 一处差异及消除它的语句（无法消除时为null）
	 */
	private static class Difference {
		final String text;
		/**
		 * A null ddl marks a difference that sync cannot fix; it stays in the check result.
		 */
		final String ddl;

		Difference(String text, String ddl) {
			this.text = text;
			this.ddl = ddl;
		}
	}

	/**
	 * lyrs：平台模型层包（zip或目录，内含 &lt;layer&gt;/&lt;EntityType&gt;/*.xml）；app、plugin、ext：应用包、插件包、扩展包
	 */
	@Override
	public synchronized void updateModel(File lyrs, Collection<File> app, Collection<File> plugin, Collection<File> ext) throws DatabaseSchemaException {
		// Layer files are copied before any package work; a null lyrs skips this step.
		if (lyrs != null) {
			applyLayers(lyrs);
		}
		ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
		ApplicationRegistry registry = ObjectContainer.getInstance(ApplicationRegistry.class);
		// Each application package is routed by its descriptor id: install when unregistered,
		// otherwise update with no plugins or extension. Install receives a null code, so it skips
		// the license-code step.
		for (File file : app == null ? Collections.<File>emptyList() : app) {
			String appId = ApplicationManagerImpl.readDescriptor(file, ApplicationManagerImpl.APPLICATION_XML).elementTextTrim("id");
			if (registry.loadApplication(appId) == null) {
				manager.installApplication(file, null);
			} else {
				manager.updateApplication(appId, file, null, null);
			}
		}
		for (File file : plugin == null ? Collections.<File>emptyList() : plugin) {
			// Plugins and extensions attach to the application named in their descriptor's
			// solutionName, which must already be installed, for instance by the loop just above.
			manager.installApplicationPlugin(ApplicationManagerImpl.readDescriptor(file, ApplicationManagerImpl.PLUGIN_XML).elementTextTrim("solutionName"), file);
		}
		for (File file : ext == null ? Collections.<File>emptyList() : ext) {
			manager.installApplicationExtension(ApplicationManagerImpl.readDescriptor(file, ApplicationManagerImpl.EXTENSION_XML).elementTextTrim("solutionName"), file);
		}
		// Runs even when every collection is null, so a call with nothing to update still syncs
		// and may throw DatabaseSchemaException.
		syncDatabaseSchema();
	}

	@Override
	public synchronized void syncDatabaseSchema() {
		// Only differences carrying DDL are executed, each in its own DravedorSession call. An
		// ERPException is logged and the loop continues with the next statement.
		compare().forEach((table, differences) -> differences.stream().filter(difference -> difference.ddl != null).forEach(difference -> {
			try {
				DravedorSession.execute(connection -> {
					try (Statement statement = connection.createStatement()) {
						return statement.executeUpdate(difference.ddl);
					}
				});
				log.info(String.format("数据库结构已同步：%s", difference.ddl));
			} catch (ERPException e) {
				log.warn(String.format("数据库无法跟随模型：%s，%s（%s）", table, difference.text, e.getMessage()));
			}
		}));
		// Comparing again after all statements makes the exception list exactly what still
		// differs, including differences that never had DDL.
		Map<String, List<String>> remaining = checkDatabaseSchema();
		if (!remaining.isEmpty()) {
			throw new DatabaseSchemaException("数据库结构无法与模型保持一致", remaining);
		}
	}

	@Override
	public Map<String, List<String>> checkDatabaseSchema() {
		Map<String, List<String>> result = new TreeMap<>();
		// The TreeMap keeps tables sorted by model name; only tables with differences appear.
		compare().forEach((table, differences) -> result.put(table, differences.stream().map(difference -> difference.text).collect(Collectors.toList())));
		return result;
	}

	/**
	 * 模型每张表与数据库的差异
	 */
	private Map<String, List<Difference>> compare() {
		Map<String, Map<String, String[]>> databaseTables = DravedorSession.execute(connection -> {
			Map<String, Map<String, String[]>> tables = new HashMap<>();
			try (PreparedStatement statement = connection.prepareStatement(COLUMNS_SQL); ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					// Keyed by lower-cased table name, then lower-cased column name. Each value
					// holds COLUMN_TYPE, lower-cased DATA_TYPE, and the maximum length as text,
					// which is null for non-character types.
					tables.computeIfAbsent(rs.getString(1).toLowerCase(), name -> new HashMap<>())
							.put(rs.getString(2).toLowerCase(), new String[] { rs.getString(3), rs.getString(4).toLowerCase(), rs.getString(5) });
				}
			}
			return tables;
		});
		Map<String, List<Difference>> result = new TreeMap<>();
		for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			// Model tables without a name are skipped.
			if (StringUtils.isBlank(table.getName())) {
				continue;
			}
			List<Difference> differences = new ArrayList<>();
			Map<String, String[]> columns = databaseTables.get(table.getName().toLowerCase());
			List<String> definitions = new ArrayList<>();
			// Every created table gets the RecId primary key first, ahead of the model fields.
			definitions.add("`RecId` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY");
			for (GOT_Table.Field field : table.getFields()) {
				String definition = definition(field);
				// Columns are looked up case-insensitively through the lower-cased maps.
				String[] column = columns == null ? null : columns.get(field.getName().toLowerCase());
				// Branch order matters. An unknown model type is reported without DDL even when
				// the table is missing. For a missing table, the field only joins the CREATE
				// definition. Otherwise a missing column gets ADD COLUMN and a mismatched one gets
				// MODIFY COLUMN.
				if (definition == null) {
					differences.add(new Difference(String.format("字段 %s 的模型类型 %s 无效", field.getName(), field.getType()), null));
				} else if (columns == null) {
					definitions.add(quote(field.getName()) + " " + definition);
				} else if (column == null) {
					differences.add(new Difference(String.format("缺少字段 %s（%s）", field.getName(), typeLabel(field)),
							String.format("ALTER TABLE %s ADD COLUMN %s %s", quote(table.getName()), quote(field.getName()), definition)));
				} else if (!matches(field, column[1], column[2])) {
					differences.add(new Difference(String.format("字段 %s 类型不一致：数据库 %s，模型 %s", field.getName(), column[0], typeLabel(field)),
							String.format("ALTER TABLE %s MODIFY COLUMN %s %s", quote(table.getName()), quote(field.getName()), definition)));
				}
			}
			// Table-level fixes go to index 0, so CREATE TABLE or adding RecId runs before that
			// table's field statements.
			if (columns == null) {
				differences.add(0, new Difference("数据库中缺少该表",
						String.format("CREATE TABLE %s (%s) DEFAULT CHARSET=utf8mb4", quote(table.getName()), String.join(", ", definitions))));
			} else if (!columns.containsKey("recid")) {
				differences.add(0, new Difference("缺少字段 RecId",
						String.format("ALTER TABLE %s ADD COLUMN `RecId` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY", quote(table.getName()))));
			}
			if (!differences.isEmpty()) {
				result.put(table.getName(), differences);
			}
		}
		return result;
	}

	/**
	 * 字段类型对应的列定义，未知类型为null
	 */
	private static String definition(GOT_Table.Field field) {
		// defaultString turns a null type into "", which falls to default as unknown instead of
		// throwing inside the switch.
		switch (StringUtils.defaultString(field.getType())) {
		case "String":
			// For example, a String field of size 40 gives VARCHAR(40) DEFAULT ''; a size of 0 or
			// less falls back to 255.
			return String.format("VARCHAR(%d) DEFAULT ''", size(field));
		case "Integer":
			return "INT NOT NULL DEFAULT 0";
		case "Long":
			return "BIGINT NOT NULL DEFAULT 0";
		case "Boolean":
			return "BOOLEAN NOT NULL DEFAULT 0";
		case "Decimal":
			return "DECIMAL(32,8) NOT NULL DEFAULT 0";
		case "Date":
			return "DATE NULL";
		case "DateTime":
			return "DATETIME NULL";
		case "Text":
			return "LONGTEXT";
		default:
			return null;
		}
	}

	private static boolean matches(GOT_Table.Field field, String dataType, String length) {
		// Called only after definition() returned non-null, so the type is one of the known names.
		// The default branch covers Text and accepts any column whose type ends in "text".
		switch (field.getType()) {
		case "String":
			// Strings must match both type and length, so a model size of 40 against varchar(255)
			// is a mismatch that yields MODIFY COLUMN.
			return "varchar".equals(dataType) && String.valueOf(size(field)).equals(length);
		case "Integer":
			return "int".equals(dataType);
		case "Long":
			return "bigint".equals(dataType);
		case "Boolean":
			// MySQL stores BOOLEAN as tinyint, so a column created from this model compares equal.
			return "tinyint".equals(dataType);
		case "Decimal":
			// Any decimal precision and scale counts as a match.
			return "decimal".equals(dataType);
		case "Date":
			return "date".equals(dataType);
		case "DateTime":
			return "datetime".equals(dataType) || "timestamp".equals(dataType);
		default:
			return dataType.endsWith("text");
		}
	}

	private static int size(GOT_Table.Field field) {
		return field.getSize() > 0 ? field.getSize() : 255;
	}

	private static String typeLabel(GOT_Table.Field field) {
		return "String".equals(field.getType()) ? String.format("String(%d)", size(field)) : field.getType();
	}

	private static String quote(String identifier) {
		// Wraps the name in backticks and doubles any embedded ones, so a`b becomes `a``b`.
		return "`" + identifier.replace("`", "``") + "`";
	}

	/**
	 * 把模型层包中的实体文件放入运行中的平台模型层（&lt;Temp&gt;/layers/&lt;layer&gt;/）
	 */
	private static void applyLayers(File lyrs) {
		// Entity files go into the platform's existing layers under the temp directory.
		File layersDir = new File(FrameworkEnvironment.getTmpDir(), "layers");
		File source = lyrs;
		File staging = null;
		try {
			// A zip is unpacked into a random staging directory that finally deletes; a directory
			// is read in place and left untouched.
			if (lyrs.isFile()) {
				staging = new File(FrameworkEnvironment.getTmpDir(), "applications/" + UUID.randomUUID());
				ZipUtils.unZipFiles(lyrs, staging);
				source = staging;
			}
			File[] layers = source.listFiles(File::isDirectory);
			for (File layer : layers == null ? new File[0] : layers) {
				File target = new File(layersDir, layer.getName());
				// Only layers that already exist, marked by Layer.xml, are accepted. An unknown
				// layer name aborts, possibly after earlier layers were already copied.
				if (!new File(target, "Layer.xml").isFile()) {
					throw new ApplicationException(String.format("模型层包【%s】含有未知的平台模型层：%s", lyrs.getName(), layer.getName()));
				}
				// Only subdirectories named after an EntityType constant are copied. The filter
				// also rejects subdirectories, so only .xml files directly inside are taken.
				// Same-named files in the target are overwritten; other files already there
				// remain.
				for (EntityType entityType : EntityType.values()) {
					File entityDir = new File(layer, entityType.name());
					if (entityDir.isDirectory()) {
						FileUtils.copyDirectory(entityDir, new File(target, entityType.name()), file -> file.getName().endsWith(".xml"));
					}
				}
			}
		} catch (IOException e) {
			throw new ApplicationException(String.format("模型层包【%s】应用错误", lyrs.getName()), e);
		} finally {
			FileUtils.deleteQuietly(staging);
		}
	}
}
