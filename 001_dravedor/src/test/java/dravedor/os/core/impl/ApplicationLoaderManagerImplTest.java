/*
 * Builds a temporary settings folder from the standalone settings, copies the demo solution folder
 * into its Solutions, moves a freshly zipped appx package there, and starts one debug domain on
 * it. Tests drive loading through InApps.run and read the results through state and modelHas. Both
 * tests therefore share one domain's loaded state.
 */
package dravedor.os.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvito.core.impl.InApps;

import dravedor.os.test.TestDomain;

/**
 * Solutions loaded through ApplicationLoaderManagerImpl in a debug domain whose solutions root holds
 * the test solution demo (a folder) and appx.zip (a package), neither registered.
 */
class ApplicationLoaderManagerImplTest {
	static final String IN = InApps.class.getName();
	static TestDomain d;

	@BeforeAll
	static void start() throws Exception {
		File settings = Files.createTempDirectory("settings").toFile();
		FileUtils.copyDirectory(new File("../settings/standalone"), settings);
		FileUtils.copyDirectory(new File("src/test/resources/solutions/demo"), new File(settings, "Solutions/demo"));
		// moveFile places the package made by InApps.zip under Solutions without leaving a copy
		// where it was built.
		FileUtils.moveFile(new File(InApps.zip("appx")), new File(settings, "Solutions/appx.zip"));
		// Debug is switched on in the copied settings, which the first test relies on to load
		// solutions that are not registered.
		d = new TestDomain(settings.getPath(), "name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
	}

	@AfterAll
	static void stop() {
		d.close();
	}

	static String run(String op, String appId) throws Exception {
		// The trailing null is run's last argument. The tests expect ok on success and text
		// starting with ! for a refusal.
		return (String) d.call(IN, "run", op, appId, null);
	}

	@Test
	void unregisteredSolutionsLoadInDebugWithTheirJobsUntilUnloaded() throws Exception {
		// Four fields split by |: the first two lists are empty before any install, and both
		// solutions sit in the last.
		assertEquals("[]|[]|true|[appx, demo]", d.call(IN, "state"));
		// Both names are found after startup; unload removes both and load brings them back.
		assertEquals("true|true", d.call(IN, "modelHas", "demo.DemoOrder", "demo.hello"));
		assertEquals("ok", run("unload", "demo"));
		assertEquals("false|false", d.call(IN, "modelHas", "demo.DemoOrder", "demo.hello"));
		assertEquals("ok", run("load", "demo"));
		assertEquals("true|true", d.call(IN, "modelHas", "demo.DemoOrder", "demo.hello"));
	}

	@Test
	void aRegisteredApplicationLoadsOnlyWhenEnabledAndLicensed() throws Exception {
		// Installs a package whose id text is changed from appx to appy, registering a second
		// application.
		d.call(IN, "run", "install", InApps.zip("appx", "<id>appx", "<id>appy"), null);
		assertEquals("ok", run("loadAll", null));
		assertEquals("[appy]|[appy]|true|[appx, demo]", d.call(IN, "state"));
		// appy is registered but not licensed, so loading it is refused with a message naming it.
		assertEquals("!应用【appy】授权无效或已过期，不允许进行加载", run("load", "appy"));
		run("disable", "appy");
		assertEquals("!应用【appy】已停用，不允许进行加载", run("load", "appy"));
		// Uninstalled at the end so that later tests again find no registered application.
		run("uninstall", "appy");
	}
}
