/*
 * Test helper whose static methods run inside a TestDomain's process. They reach the application
 * manager, solution loader, model manager, registry and database through ObjectContainer and
 * answer every result as a String. run maps an op name to one manager call, answering "ok" or the
 * call's own return on success, and "!" plus the message, or for schema errors the difference map
 * as JSON, on failure. app, state and modelHas flatten state into "|"-joined text that the tests
 * split and compare. zip runs on the test side and builds the package files that run then installs
 * by path.
 */
package com.calvito.core.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.calvito.Application;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.core.BusinessModelManager;
import com.calvito.tools.util.ZipUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManagerImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.os.core.impl.ApplicationDefinitionManagerImpl;
import dravedor.os.exception.DatabaseSchemaException;
import dravedor.os.scheduling.SchedulingJobExecutor;

/**
 * Runs inside a TestDomain (through TestDomain.call): the application classes as their callers use them.
 * Every call answers a String; a failure answers "!" + its message.
 */
public class InApps {

	/** op on the application manager, the loader or the model manager; files are paths, plugin files a comma list */
	public static String run(String op, String appId, String arg) {
		ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
		SolutionLoaderManagerImpl loader = ObjectContainer.getInstance(SolutionLoaderManagerImpl.class);
		BusinessModelManager model = ObjectContainer.getInstance(BusinessModelManager.class);
		try {
			// install and check return their own result; every other op falls through to the "ok"
			// after the switch.
			switch (op) {
			case "install": return manager.installApplication(new File(appId), arg);
			case "uninstall": manager.uninstallApplication(appId); break;
			case "enable": manager.enableApplication(appId); break;
			case "disable": manager.disableApplication(appId); break;
			case "license": manager.changeLicenseKey(appId, arg); break;
			case "installPlugin": manager.installApplicationPlugin(appId, new File(arg)); break;
			case "uninstallPlugin": manager.uninstallApplicationPlugin(appId, arg); break;
			case "installExt": manager.installApplicationExtension(appId, new File(arg)); break;
			case "uninstallExt": manager.uninstallApplicationExtension(appId); break;
			case "update": manager.updateApplication(appId, new File(arg), null, null); break;
			case "load": loader.loadSolution(appId); break;
			case "loadAll": loader.loadSolutions(); break;
			case "unload": loader.unloadSolution(appId); break;
			// A null appId updates the model without a package file, as the test's second
			// updateModel call does.
			case "updateModel": model.updateModel(appId == null ? null : new File(appId), null, null, null); break;
			case "sync": model.syncDatabaseSchema(); break;
			case "check": return JSON.toJSONString(model.checkDatabaseSchema());
			default: throw new IllegalArgumentException(op);
			}
			return "ok";
		} catch (DatabaseSchemaException e) {
			return "!" + JSON.toJSONString(e.getSchemaError());
		} catch (RuntimeException e) {
			// Any other unchecked failure, including an unknown op, becomes "!" plus its message.
			return "!" + e.getMessage();
		}
	}

	/** "id|name|version|status|start|expire|validLicense|plugins|hasExtension|appCategory|type|icon bytes|runing", or null */
	public static String app(String appId) {
		Application a = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(appId);
		if (a == null) {
			return null;
		}
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The icon field is the image's byte length, or 0 when there is none; "runing" is spelled
		// as the method is named.
		return String.join("|", a.getId(), a.getName(), a.getVersion(), a.getStatus().name(), day.format(a.getLicenseStartDate()),
				day.format(a.getLicenseExpireDate()), String.valueOf(a.isValidLicense()), a.getPlugins().toString(), String.valueOf(a.hasExtension()),
				String.valueOf(a.getExtendProperty("appCategory")), a.getType().name(), String.valueOf(a.getIconImage() == null ? 0 : a.getIconImage().length),
				String.valueOf(a.isRuning()));
	}

	/** "registered ids|Local ids|haveSolutions|loaded solutions" */
	public static String state() {
		ApplicationRegistry registry = ObjectContainer.getInstance(ApplicationRegistry.class);
		// A List's toString gives the "[a, b]" form the tests expect; registered ids keep the
		// registry's order, while solution names are sorted.
		return registry.loadApplications().stream().map(Application::getId).collect(Collectors.toList()) + "|"
				+ registry.loadApplication(Application.Type.Local).stream().map(Application::getId).collect(Collectors.toList()) + "|"
				+ ((ApplicationDefinitionManagerImpl) ObjectContainer.getInstance(SolutionDefinitionManager.class)).haveSolutions() + "|"
				+ ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream().map(s -> s.getSolutionName()).sorted().collect(Collectors.toList());
	}

	/** "<entity id present>|<job handler present>" */
	public static String modelHas(String entityId, String jobName) {
		// Two booleans joined by "|", for example "true|false" when the entity exists but no job
		// handler is loaded.
		return (ObjectContainer.getInstance(GOTManager.class).getEntity(entityId) != null) + "|" + (SchedulingJobExecutor.loadJobHandler(jobName) != null);
	}

	public static String settingsDir() {
		return FrameworkEnvironment.getDravedorDir().getPath();
	}

	/** runs one statement with an optional parameter; answers the update count or "!" + message */
	public static String sql(String statement, String param) {
		try {
			Integer count = DravedorSession.execute(connection -> {
				try (java.sql.PreparedStatement ps = connection.prepareStatement(statement)) {
					if (param != null) {
						// Only the first placeholder is bound, so a statement without "?" must be
						// given a null param.
						ps.setString(1, param);
					}
					return ps.executeUpdate();
				}
			});
			// executeUpdate returns 0 for DDL such as drop or alter, so those answer "0".
			return String.valueOf(count);
		} catch (RuntimeException e) {
			return "!" + e.getMessage();
		}
	}

	/** (test side) a zip of the test resource folder apps/<name>, its model/Application.xml text replaced by the pairs given */
	public static String zip(String name, String... replacements) throws Exception {
		Path dir = Files.createTempDirectory(name);
		FileUtils.copyDirectory(new File("src/test/resources/apps/" + name), dir.toFile());
		Path descriptor = dir.resolve("model/Application.xml");
		// Replacements are taken in pairs, old then new, and each pair rewrites the whole
		// descriptor file in order. For example, zip("appx", "1.0.0", "2.0.0") replaces every
		// "1.0.0"; an odd count throws ArrayIndexOutOfBoundsException on the last element.
		for (int i = 0; i < replacements.length; i += 2) {
			Files.write(descriptor, new String(Files.readAllBytes(descriptor), StandardCharsets.UTF_8).replace(replacements[i], replacements[i + 1]).getBytes(StandardCharsets.UTF_8));
		}
		// The zip lies beside the temp directory as its path plus ".zip", and the directory's
		// top-level entries are passed rather than the directory itself.
		File zip = new File(dir + ".zip");
		ZipUtils.zipFiles(zip, Arrays.asList(dir.toFile().listFiles()));
		return zip.getPath();
	}
}
