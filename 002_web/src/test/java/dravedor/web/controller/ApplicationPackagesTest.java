/*
 * Runs one DomainA against stub platform services, this time with an app store stub, and drives
 * the application endpoints over HTTP with packages assembled in memory. app builds an application
 * zip from a descriptor and ICON, plugin and extension give the XML of the other package kinds,
 * and zip packs any name and content pairs, so nested packages are zips inside a zip. Each test
 * works on its own application id, so the shared domain state one test leaves behind does not meet
 * another test's assertions.
 */
package dravedor.web.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.TestDomain;
import dravedor.stubs.services.PlatformServices;

/**
 * Over HTTP on DomainA (debug, with the development solution demo): platform versions,
 * application packages, plugins, extensions, upgrades, the licence refusals and the app store's categories.
 * Every test installs its own application (ids pkg1..pkg7), built here as zip bytes.
 */
class ApplicationPackagesTest {
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Packed as model/icon.png in each application zip and expected back byte for byte in the
	 * image field of install and installPlugin replies.
	 */
	static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 1, 2 };
	static PlatformServices services;
	static TestDomain a;

	@BeforeAll
	static void start() throws Exception {
		// Unlike DataSetsDatabaseLoginTest, the app store option here is 0, and the stub's URL is
		// handed to the domain, which the categories test reads through.
		services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=0");
		File settings = Files.createTempDirectory("settings").toFile();
		FileUtils.copyDirectory(new File("../settings/DomainA"), settings);
		FileUtils.copyDirectory(new File("../001_dravedor/src/test/resources/solutions/demo"), new File(settings, "Solutions/demo"));
		a = new TestDomain(settings.getPath(), "127.0.0.1:8848", services.nacosServerAddr(), "http://127.0.0.1:9020", services.appStoreUrl(),
				"name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
	}

	@AfterAll
	static void stop() {
		a.close();
		services.close();
	}

	@Test
	void baseVersionsGiveTheClientFrameworkAndBaseLayers() throws Exception {
		JSONObject v = json(send("/baseVersions", null)).getJSONObject("content");
		// The values are joined with | so that one assertion shows every mismatch at once.
		assertEquals("1.0.0|stand-in-1.0.0|6.0.0|dravedor.erp.sys|sys|obj|iny|dravedor.erp.ent", String.join("|", v.getString("clientVersion"),
				v.getString("frameworkVersion"), v.getString("objVersion"), v.getString("sysNamespace"), v.getString("sysName"),
				v.getString("objName"), v.getString("inyName"), v.getString("entNamespace")));
	}

	@Test
	void aPackageInstallsWithItsValuesButNotWithAnActivationCode() throws Exception {
		// A form with no file part is refused with a fixed body, in which content, not errmsg,
		// carries the text.
		assertEquals("{\"errcode\":1,\"content\":\"上传失败\"}", send("/install", form("code", "")).body());
		// A non-empty activation code fails with HTTP 500 and, as the next line checks, leaves
		// nothing installed.
		assertEquals(500, upload("/install", app("pkg2", "1.0.0"), "code", "ABCD-1234").statusCode());
		assertFalse(send("/installedapp", null).body().contains("pkg2"));
		JSONObject r = json(upload("/install", app("pkg2", "1.0.0"), "code", ""));
		// The dates come back as milliseconds and are formatted by day; appState is Disable even
		// though the descriptor says Enable.
		assertEquals("0|pkg2|1.0.0|包应用|true|Disable|Local|办公|false|2024-01-01|2099-12-31", String.join("|", r.getString("errcode"),
				r.getString("appId"), r.getString("version"), r.getString("appName"), r.getString("canUse"), r.getString("appState"),
				r.getString("appType"), r.getString("appCategory"), r.getString("hasExtension"), day(r.getLong("startDate")), day(r.getLong("expirationDate"))));
		assertArrayEquals(ICON, r.getBytes("image"));
	}

	@Test
	void theInstalledApplicationIsListedWithItsStatusAndPlugins() throws Exception {
		// A plugin packed under plugins/<id>/ in the application zip is installed along with it.
		install(zip("model/Application.xml", descriptor("pkg3", "1.0.0"), "plugins/pkg3b/model/ApplicationPlugin.xml", plugin("pkg3b", "pkg3")));
		assertTrue(send("/installedapp", null).body().contains("{\"id\":\"pkg3\",\"version\":\"1.0.0\"}"));
		JSONObject status = json(send("/checkAppVersion", form("appId", "pkg3")));
		assertEquals("0|1.0.0|包应用|true|Disable", String.join("|", status.getString("errcode"), status.getString("version"),
				status.getString("appName"), status.getString("canUse"), status.getString("appState")));
		assertEquals("[\"pkg3b\"]", json(send("/appPlugins", form("appId", "pkg3"))).getString("content"));
		// The error body for an unknown application uses the key errmessage.
		assertEquals("{\"errcode\":1,\"errmessage\":\"当前应用不存在\",\"content\":\"\"}", send("/appPlugins", form("appId", "nope")).body());
		// no licence verifies, so an installed application is never loaded: the developer list holds the development solution only
		JSONObject developer = json(send("/developerAppInfo", null));
		assertEquals("[demo]|demo|[demoplg]", developer.getString("content") + "|" + developer.getJSONArray("appDetail").getJSONObject(0)
				.getString("solutionName") + "|" + developer.getJSONArray("pluginDetail").stream().map(p -> ((JSONObject) p).getString("name")).toList());
	}

	@Test
	void enablingAndActivationStopAtTheLicenceCheck() throws Exception {
		install(app("pkg4", "1.0.0"));
		// Enabling without a valid licence is refused, and the expected message ends in :null.
		assertEquals("应用【pkg4】授权无效或已过期，不允许启用:null", json(send("/enable", form("appId", "pkg4"))).getString("errmsg"));
		// Disabling succeeds, after which canUse is false and enabling still answers errcode 1.
		assertEquals(0, json(send("/disenable", form("appId", "pkg4"))).getIntValue("errcode"));
		assertEquals(false, json(send("/checkAppVersion", form("appId", "pkg4"))).getBoolean("canUse"));
		assertEquals(1, json(send("/enable", form("appId", "pkg4"))).getIntValue("errcode"));
		// With a code, activation fails with HTTP 500; an empty code gets a message asking for a
		// correct one.
		assertEquals(500, send("/activationCode", form("appId", "pkg4", "code", "ABCD-1234")).statusCode());
		assertEquals("请输入正确的激活码", json(send("/activationCode", form("appId", "pkg4", "code", ""))).getString("errmsg"));
	}

	@Test
	void pluginsAreInstalledAndSeveralUninstalledAtOnce() throws Exception {
		install(app("pkg5", "1.0.0"));
		JSONObject r = json(upload("/installPlugin", zip("model/ApplicationPlugin.xml", plugin("pkg5a", "pkg5")), "appId", "pkg5"));
		// Here startDate comes back as date text, while install returns milliseconds.
		assertEquals("0|2024-01-01", r.getString("errcode") + "|" + r.getString("startDate"));
		assertArrayEquals(ICON, r.getBytes("image")); // the icon written to the container by addimg
		upload("/installPlugin", zip("model/ApplicationPlugin.xml", plugin("pkg5b", "pkg5")), "appId", "pkg5");
		assertEquals("[\"pkg5a\",\"pkg5b\"]", json(send("/appPlugins", form("appId", "pkg5"))).getString("content"));
		// pluginId carries both ids, comma-separated, inside literal double quotes, and one call
		// removes them all.
		assertEquals(0, json(send("/uninstallPlugin", form("appId", "pkg5", "pluginId", "\"pkg5a,pkg5b\""))).getIntValue("errcode"));
		assertEquals("[]", json(send("/appPlugins", form("appId", "pkg5"))).getString("content"));
	}

	@Test
	void extensionsAndAnUpgradePackageReplaceTheVersion() throws Exception {
		install(app("pkg6", "1.0.0"));
		assertEquals(0, json(upload("/installExt", extension("pkg6"), "appId", "pkg6")).getIntValue("errcode"));
		assertEquals("true", status("pkg6", "hasExtension"));
		// A plugin package offered as an extension is refused with errcode 1 and nothing else.
		assertEquals("{\"errcode\":1}", upload("/installExt", zip("model/ApplicationPlugin.xml", plugin("pkg6p", "pkg6")), "appId", "pkg6").body());
		send("/uninstallExt", form("appId", "pkg6"));
		assertEquals("false", status("pkg6", "hasExtension"));
		// upgradeExts installs the extension again after uninstallExt removed it.
		assertEquals("{\"errcode\":0,\"content\":\"更新成功\"}", upload("/upgradeExts", extension("pkg6"), "appId", "pkg6").body());
		assertEquals("true", status("pkg6", "hasExtension"));

		// An upgrade whose app entry holds another application is refused, and the installed
		// version stays 1.0.0.
		JSONObject refused = json(upload("/upgradeNew", zip("app/other.zip", app("pkgother", "2.0.0")), "appId", "pkg6"));
		assertEquals("1|应用包【other.zip】不是应用【pkg6】的更新包|1.0.0", refused.getString("errcode") + "|" + refused.getString("errmsg") + "|" + refused.getString("version"));
		// An upgrade zip holds app/, plugin/ and ext/ entries, each itself a zip; after it the
		// version is 2.0.0, with the extension and the pkg6p plugin present.
		byte[] upgrade = zip("app/pkg6.zip", app("pkg6", "2.0.0"), "plugin/pkg6p.zip", zip("model/ApplicationPlugin.xml", plugin("pkg6p", "pkg6")),
				"ext/pkg6e.zip", extension("pkg6"));
		JSONObject upgraded = json(upload("/upgradeNew", upgrade, "appId", "pkg6"));
		assertEquals("0|2.0.0|true", upgraded.getString("errcode") + "|" + upgraded.getString("version") + "|" + upgraded.getString("hasExtension"));
		assertEquals("[\"pkg6p\"]", json(send("/appPlugins", form("appId", "pkg6"))).getString("content"));
	}

	@Test
	void uninstallRemovesTheApplicationAndTheStoreCategoriesPassThrough() throws Exception {
		install(app("pkg7", "1.0.0"));
		assertEquals("卸载成功", json(send("/uninstall", form("appId", "pkg7"))).getString("content"));
		assertFalse(send("/installedapp", null).body().contains("pkg7"));
		// Uninstalling an application that is already gone fails with HTTP 500.
		assertEquals(500, send("/uninstall", form("appId", "pkg7")).statusCode());
		// The store's categories come back inside the usual envelope, and only the start of the
		// body is compared.
		assertTrue(send("/appStoreClass", null).body().startsWith("{\"errcode\":0,\"errmsg\":\"\",\"content\":[{\"id\":\"finance\",\"name\":\"财务管理\"}"));
	}

	static void install(byte[] zip) throws Exception {
		// Sends the zip with no form fields and requires errcode 0.
		assertEquals(0, json(upload("/install", zip)).getIntValue("errcode"));
	}

	static String status(String appId, String key) throws Exception {
		return json(send("/checkAppVersion", form("appId", appId))).getString(key);
	}

	static String descriptor(String id, String version) {
		// Fixed name, category and licence dates; install replies echo these.
		return "<Application><id>" + id + "</id><name>包应用</name><version>" + version + "</version><state>Enable</state>"
				+ "<licenseStartDate>2024-01-01</licenseStartDate><licenseExpireDate>2099-12-31</licenseExpireDate><appCategory>办公</appCategory></Application>";
	}

	static byte[] app(String id, String version) throws Exception {
		// An application zip holds the descriptor at model/Application.xml and the icon at
		// model/icon.png.
		return zip("model/Application.xml", descriptor(id, version), "model/icon.png", ICON);
	}

	static String plugin(String id, String appId) {
		// solutionName is set to the application id passed in.
		return "<ApplicationPlugin><id>" + id + "</id><name>插件</name><version>1.0.0</version><solutionName>" + appId + "</solutionName></ApplicationPlugin>";
	}

	static byte[] extension(String appId) throws Exception {
		return zip("model/Extension.xml", "<Extension><solutionName>" + appId + "</solutionName><version>1.0.0</version></Extension>");
	}

	/** entries: name, content (String or byte[]) pairs */
	static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Entries come in pairs: a String is written as UTF-8 and anything else must be a
			// byte[]; an odd count fails on the missing content.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}

	static String day(long millis) {
		// Formats in the JVM's default time zone, so the compared day is the local one.
		return new SimpleDateFormat("yyyy-MM-dd").format(millis);
	}

	static JSONObject json(HttpResponse<String> response) {
		return JSON.parseObject(response.body());
	}

	/** a form body of name, value pairs */
	static HttpRequest.Builder form(String... pairs) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Values are URL-encoded, while names are written as given.
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return HttpRequest.newBuilder().header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
	}

	/** POST multipart/form-data: the fields (name, value pairs) and the part "file" */
	static HttpResponse<String> upload(String path, byte[] file, String... fields) throws Exception {
		List<byte[]> parts = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 2) {
			// Each field is its own part, with its value written unencoded.
			parts.add(("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part is always named p.zip, whatever the package.
		parts.add("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		parts.add(file);
		parts.add("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		// The boundary b must not appear in any field or file bytes.
		return send(path, HttpRequest.newBuilder().header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArrays(parts)));
	}

	/** GET when request is null */
	static HttpResponse<String> send(String path, HttpRequest.Builder request) throws Exception {
		// A builder made here defaults to GET; the URI is set last, so builders passed in need
		// none.
		return http.send((request == null ? HttpRequest.newBuilder() : request).uri(URI.create("http://127.0.0.1:" + a.port
				+ "/DravedorERP/web/art/application" + path)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}
