/*
 * Integration tests that start one standalone TestDomain for the class and drive install,
 * uninstall, plugins, extension, update, enable/disable and licence changes through InApps inside
 * it, checking the strings it returns. The tests share that domain, and the first test swaps it
 * for a restarted one. Each test installs appx itself, and those that install it uninstall it at
 * the end, so an assertion failing midway can leave appx installed for later tests.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.os.test.TestDomain;

/** Application packages through ApplicationManager and ApplicationRegistry in a running domain. */
class ApplicationManagerTest {
	static final String IN = InApps.class.getName();
	/**
	 * Expected InApps.app answer for appx, with fields in the order app documents: 2 is version, 3
	 * status, 6 validLicense, 7 plugins and 8 hasExtension.
	 */
	static final String REGISTERED = "appx|测试应用|1.0.0|Enable|2024-01-01|2099-12-31|false|[appxbase]|false|办公|Local|3|false";
	static TestDomain d;

	@BeforeAll
	static void start() throws Exception {
		d = new TestDomain("../settings/standalone");
	}

	@AfterAll
	static void stop() {
		d.close();
	}

	static String run(String op, String appId, String arg) throws Exception {
		return (String) d.call(IN, "run", op, appId, arg);
	}

	static String app(int field) throws Exception {
		// Splits on a literal "|", escaped because split takes a regex, and returns one field; a
		// missing app answers null, which makes this throw a NullPointerException.
		return ((String) d.call(IN, "app", "appx")).split("\\|")[field];
	}

	@Test
	void aPackageIsRegisteredWithItsValuesOutlastsARestartAndIsUninstalled() throws Exception {
		// state answers registered ids|Local ids|haveSolutions|loaded solutions, so the domain
		// must start with no applications.
		assertEquals("[]|[]|false|[]", d.call(IN, "state"));
		assertEquals("appx", run("install", InApps.zip("appx"), ""));
		assertEquals(REGISTERED, d.call(IN, "app", "appx"));
		assertEquals("[appx]|[appx]|true|[]", d.call(IN, "state"));

		String settings = (String) d.call(IN, "settingsDir");
		// A properties file holding only an id is written into the registry folder before the
		// restart, to check that a malformed entry does not stop the others from loading.
		Files.writeString(new File(settings, "Applications/broken.properties").toPath(), "id=broken");
		d.close();
		// Restarts on the same settings directory, so the registration must have been persisted
		// rather than kept in memory.
		d = new TestDomain(settings);
		assertEquals(REGISTERED, d.call(IN, "app", "appx"));
		assertEquals("[appx]|[appx]|true|[]", d.call(IN, "state")); // the broken entry is skipped

		assertEquals("ok", run("uninstall", "appx", null));
		assertEquals("[]|[]|false|[]", d.call(IN, "state"));
		// Uninstalling must also delete the app's folder under Solutions.
		assertFalse(new File(d.call(IN, "settingsDir") + "/Solutions/appx").exists());
		assertEquals("!应用【appx】未安装", run("uninstall", "appx", null));
	}

	@Test
	void aFileThatIsNotAPackageAndEveryActivationCodeAreRefused() throws Exception {
		File text = Files.writeString(Files.createTempFile("app", ".zip"), "text").toFile();
		assertEquals("!" + text.getName() + "不是有效的应用包", run("install", text.getPath(), null));
		// The code cannot be verified, so install refuses the package as a whole and appx is not
		// registered afterwards.
		assertEquals("!应用【appx】激活码无效：无法用厂商密钥验证授权", run("install", InApps.zip("appx"), "ABCD-1234"));
		assertNull(d.call(IN, "app", "appx"));
	}

	@Test
	void pluginsExtensionsAndAnUpdate() throws Exception {
		run("install", InApps.zip("appx"), null);
		assertEquals("ok", run("installPlugin", "appx", InApps.zip("appxplg")));
		assertEquals("[appxbase, appxplg]", app(7));
		assertEquals("!应用【appx】未安装插件【nope】", run("uninstallPlugin", "appx", "nope"));
		// Removing appxbase leaves only appxplg, so plugins are removed one by one.
		assertEquals("ok", run("uninstallPlugin", "appx", "appxbase"));
		assertEquals("[appxplg]", app(7));
		// appxext is an extension package, so installing it as a plugin is refused.
		assertTrue(run("installPlugin", "appx", InApps.zip("appxext")).endsWith("不是有效的插件包"));

		assertEquals("ok", run("installExt", "appx", InApps.zip("appxext")));
		assertEquals("true", app(8));
		assertEquals("ok", run("uninstallExt", "appx", null));
		assertEquals("false", app(8));

		// The update zip is appx with "1.0.0" replaced by "2.0.0" in its descriptor; plugins
		// installed before must survive the update.
		assertEquals("ok", run("update", "appx", InApps.zip("appx", "1.0.0", "2.0.0")));
		assertEquals("2.0.0|[appxbase, appxplg]", app(2) + "|" + app(7));
		// Changing the descriptor id to appy makes the package no update of appx.
		assertTrue(run("update", "appx", InApps.zip("appx", "<id>appx", "<id>appy")).endsWith("不是应用【appx】的更新包"));
		run("uninstall", "appx", null);
	}

	@Test
	void enablingAndActivationStopAtTheLicenceCheck() throws Exception {
		run("install", InApps.zip("appx"), null);
		assertEquals("ok", run("disable", "appx", null));
		assertEquals("Disable", app(3));
		// Enabling is refused at the licence check, so the disable above stays in force.
		assertEquals("!应用【appx】授权无效或已过期，不允许启用", run("enable", "appx", null));
		assertEquals("!应用【appx】激活码无效：无法用厂商密钥验证授权", run("license", "appx", "ABCD-1234"));
		// The refused licence change leaves the app disabled and its licence invalid.
		assertEquals("Disable|false", app(3) + "|" + app(6));
		run("uninstall", "appx", null);
	}
}
