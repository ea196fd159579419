/*
 * Runs one DomainA against stub platform services and checks the web API end to end, mixing HTTP
 * calls with direct JDBC on the domain's database: sql and query write fixtures and read results
 * back without going through the domain. Setup copies the settings to a temporary folder,
 * synchronizes the database, then loads datasets.sql and three LG orders, which later tests depend
 * on. The tests share the database, so each one deletes its own rows or tables before writing
 * them, which keeps reruns from tripping on leftovers.
 */
package dravedor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.InDomain;
import dravedor.os.test.TestDomain;
import dravedor.stubs.services.PlatformServices;

/**
 * Through a running DomainA (with the test solution demo): data sets, query pivot, database tools,
 * message read-back, token sign-in, debug login and logout.
 */
class DataSetsDatabaseLoginTest {
	static final String APP = "/art/application";
	static PlatformServices services;
	static TestDomain a;
	/**
	 * This client has no cookie store, so calls through it carry no session; the sign-in tests
	 * build their own client with a CookieManager.
	 */
	static HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1");
		// The domain works on a temporary copy, so its changes to its settings do not reach the
		// shared settings folder.
		File settings = Files.createTempDirectory("settings").toFile();
		FileUtils.copyDirectory(new File("../settings/DomainA"), settings);
		// The demo solution goes under Solutions/demo of the copy; the tests below query its
		// demo.DemoOrder table.
		FileUtils.copyDirectory(new File("../001_dravedor/src/test/resources/solutions/demo"), new File(settings, "Solutions/demo"));
		a = new TestDomain(settings.getPath(), "127.0.0.1:8848", services.nacosServerAddr(),
				"name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
		// Runs before any fixture SQL, which writes into the domain's tables.
		a.post(APP + "/synchronizeDatabase", "");
		for (String statement : new String(DataSetsDatabaseLoginTest.class.getResourceAsStream("/login/datasets.sql").readAllBytes(),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";\n")) {
			if (!statement.isBlank()) {
				sql(statement);
			}
		}
		// Deleting the LG orders first lets setup run against a database left over from an earlier
		// run.
		sql("DELETE FROM DemoOrder WHERE OrderNo LIKE ?", "LG%");
		// C1 has 10 and 20 and C2 has 5, so the pivot test expects totals of 30 and 5, and 35 once
		// all three share a QA status.
		sql("INSERT INTO DemoOrder (OrderNo, Customer, Amount) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", "LG1", "C1", 10, "LG2", "C1", 20, "LG3", "C2", 5);
	}

	@AfterAll
	static void stop() {
		a.close();
		services.close();
	}

	@Test
	void dataSetSettingsOfTheUserHisGroupsAndAllUsersAreGroupedBySolution() throws Exception {
		JSONObject settings = JSON.parseObject(get(http, "/loadSetting?userId=lgUser").body());
		assertTrue(names(settings, "demo").containsAll(List.of("lg用户", "lg全员")));
		assertFalse(names(settings, "demo").contains("lg组"));
		assertTrue(names(settings, "lgapp").containsAll(List.of("lg组", "lg全员")));
		assertTrue(names(settings, "notApp").contains("lg全员"));
	}

	@Test
	void theStoredDataSetDefinitionIsDecompressed() throws Exception {
		assertTrue(get(http, "/loadSettingNew").body().contains("{\"dataSetId\":\"lg订单\"}"));
		// loadSettingOne answers an envelope whose content holds the stored record; that record's
		// own content field is the definition as JSON text, which is parsed again here.
		String one = JSON.parseObject(get(http, "/loadSettingOne/" + URLEncoder.encode("lg订单", StandardCharsets.UTF_8)).body())
				.getJSONObject("content").getString("content");
		assertEquals(3, JSON.parseObject(one).getJSONObject("dataColumn").getJSONArray("columnsArray").size());
		JSONObject info = JSON.parseObject(JSON.parseObject(get(http, "/dataSetInfo?datasetId=" + URLEncoder.encode("lg订单", StandardCharsets.UTF_8))
				.body()).getString("content"));
		// dataSetInfo lists two column ids, while the stored definition above has three columns.
		assertEquals("[\"OrderNo\",\"Amount\"]", JSON.toJSONString(info.getJSONObject("dataColumn").getJSONArray("columnsArray")
				.stream().map(c -> ((JSONObject) c).getString("id")).toArray()));
		assertEquals("编号为nope的数据集不存在", JSON.parseObject(get(http, "/dataSetInfo?datasetId=nope").body()).getString("errmsg"));
	}

	@Test
	void aDataSetQueryReadsTheModelTableWithItsRangeAndPage() throws Exception {
		// The query is left without its closing brace so that paging can be added or the brace
		// appended; fields are plain names, and the like value carries the pattern.
		String query = "{\"table\":\"demo.DemoOrder\",\"fields\":[\"OrderNo\"],\"ranges\":[{\"field\":\"OrderNo\",\"operator\":\"like\",\"value\":\"LG%\"}]";
		// Of LG1, LG2 and LG3, startIndex 1 with pageSize 1 is expected to return LG2, the second
		// row.
		assertEquals("[{OrderNo=LG2}]", JSON.parseObject(post(APP + "/excuteDataSet", query + ",\"startIndex\":1,\"pageSize\":1}"))
				.getString("content"));
		// An unknown field makes the request fail with HTTP 500 instead of an error envelope.
		assertEquals(500, send(http, request("/excuteDataSet").POST(body(query.replace("[\"OrderNo\"]", "[\"Nope\"]") + "}"))).statusCode());
	}

	@Test
	void thePivotGivesRowKeysAndTotals() throws Exception {
		String queryTable = "{\"table\":\"demo.DemoOrder\",\"fields\":[{\"name\":\"Amount\"}],"
				+ "\"ranges\":[{\"field\":\"OrderNo\",\"operator\":\"like\",\"value\":\"LG%\"}]}";
		// queryTable is sent as a JSON string inside the body, not as a nested object; the row
		// field id is the table id plus the field name.
		String body = "{\"queryTable\":" + JSON.toJSONString(queryTable) + ",\"stat\":0,\"size\":100,"
				+ "\"opts\":{\"indexs\":[{\"id\":\"demo.DemoOrder.Customer\"}]}}";
		JSONObject pivot = JSON.parseObject(JSON.parseObject(post(APP + "/excuteQueryPivot/DomainA", body)).getString("content"));
		// Row keys come back under the alias, which is the field name with a lower-case first
		// letter.
		assertEquals("[{\"customer\":\"C1\"},{\"customer\":\"C2\"}]", pivot.getJSONArray("rowKeys").toJSONString());
		JSONObject totals = pivot.getJSONObject("rowTotals");
		// Totals are keyed by the row key value; compareTo ignores scale, so 30 and 30.00 both
		// match.
		assertEquals(0, new BigDecimal(30).compareTo(totals.getJSONArray("C1").getJSONObject(0).getBigDecimal("value")));
		assertEquals(0, new BigDecimal(5).compareTo(totals.getJSONArray("C2").getJSONObject(0).getBigDecimal("value")));
		// a field whose alias holds the letters AS
		sql("UPDATE DemoOrder SET QAStatus = ? WHERE OrderNo LIKE ?", "合格", "LG%");
		// Replacing Customer swaps the row field; all three LG rows now share one status, giving
		// one key and a total of 10 + 20 + 5 = 35.
		pivot = JSON.parseObject(JSON.parseObject(post(APP + "/excuteQueryPivot/DomainA", body.replace("Customer", "QAStatus"))).getString("content"));
		assertEquals("[{\"qAStatus\":\"合格\"}]", pivot.getJSONArray("rowKeys").toJSONString());
		assertEquals(0, new BigDecimal(35).compareTo(pivot.getJSONObject("rowTotals").getJSONArray("合格").getJSONObject(0).getBigDecimal("value")));
		// a row without a customer has a row key and a total too
		sql("DELETE FROM DemoOrder WHERE OrderNo = ?", "LN1");
		sql("INSERT INTO DemoOrder (OrderNo, Customer, Amount) VALUES (?, NULL, ?)", "LN1", 7);
		pivot = JSON.parseObject(JSON.parseObject(post(APP + "/excuteQueryPivot/DomainA", body.replace("LG%", "LN%"))).getString("content"));
		// The key for a null customer is read from the answer rather than written out, and is then
		// used to look up its total of 7.
		String key = pivot.getJSONArray("rowKeys").getJSONObject(0).getString("customer");
		assertEquals(0, new BigDecimal(7).compareTo(pivot.getJSONObject("rowTotals").getJSONArray(key).getJSONObject(0).getBigDecimal("value")));
	}

	@Test
	void synchronizeCheckListsADifferenceAndSynchronizeRemovesIt() throws Exception {
		// Dropping the model column by hand creates the difference that the check must report.
		sql("ALTER TABLE DemoCustomer DROP COLUMN CustomerName");
		JSONObject check = JSON.parseObject(JSON.parseObject(post(APP + "/synchronizeDatabaseCheck", "")).getString("content"));
		assertEquals("[\"缺少字段 CustomerName（String(100)）\"]", check.getJSONArray("DemoCustomer").toJSONString());
		assertEquals("同步成功", JSON.parseObject(post(APP + "/synchronizeDatabase", "")).getString("content"));
		// After synchronizing, the table drops out of the check's answer altogether.
		assertFalse(JSON.parseObject(post(APP + "/synchronizeDatabaseCheck", "")).getString("content").contains("DemoCustomer"));
	}

	@Test
	void aDomainUpdateAppliesItsLayersOrAnswersTheSchemaErrors() throws Exception {
		// The table is removed so that its presence after the update can only come from the
		// applied layer.
		sql("DROP TABLE IF EXISTS LgNote");
		// Bytes that are not a zip give errcode 1.
		assertEquals(1, JSON.parseObject(upload("/updDoMain", "upd.zip", "damaged".getBytes(StandardCharsets.UTF_8))).getIntValue("errcode"));
		// %s takes the model type: Bogus must be refused and String applied.
		String table = "<Table id=\"lg.LgNote\" name=\"LgNote\" label=\"备注\"><Fields><Field name=\"Note\" type=\"%s\" size=\"30\"/></Fields></Table>";
		JSONObject refused = JSON.parseObject(upload("/updDoMain", "upd.zip", zip("lyrs/model/ent/Table/lg.LgNote.xml", String.format(table, "Bogus"))));
		assertEquals(1, refused.getIntValue("errcode"));
		// errmsg is an object here; its cause holds the schema errors per table as JSON text.
		assertEquals("{\"LgNote\":[\"字段 Note 的模型类型 Bogus 无效\"]}", refused.getJSONObject("errmsg").getString("cause"));
		JSONObject applied = JSON.parseObject(upload("/updDoMain", "upd.zip", zip("lyrs/model/ent/Table/lg.LgNote.xml", String.format(table, "String"))));
		assertEquals("更新成功", applied.getString("content"));
		// The new column is checked in the database's own catalogue, not through the domain.
		assertEquals("Note", query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?",
				"gongqi", "LgNote", "Note"));
	}

	@Test
	void anUploadedSqlFileRunsOnTheDatabase() throws Exception {
		// Removed first so the uploaded INSERT does not meet an existing row.
		sql("DELETE FROM SysUserGroup WHERE UserGroupId = ?", "lgSqlGroup");
		byte[] file = "INSERT INTO SysUserGroup (UserGroupId, UserGroupName) VALUES ('lgSqlGroup', 'by sql');\n".getBytes(StandardCharsets.UTF_8);
		assertEquals(0, JSON.parseObject(upload("/excutesql", "lg group.sql", file)).getIntValue("errcode"));
		assertEquals("by sql", query("SELECT UserGroupName FROM SysUserGroup WHERE UserGroupId = ?", "lgSqlGroup"));
		byte[] failing = "INSERT INTO LgNoSuchTable VALUES (1);\n".getBytes(StandardCharsets.UTF_8);
		// A statement on a missing table makes the upload answer errcode 1.
		assertEquals(1, JSON.parseObject(upload("/excutesql", "lg failing.sql", failing)).getIntValue("errcode"));
	}

	@Test
	void theConnectionSettingsAreThoseOfTheDataArea() throws Exception {
		// Compared as parsed objects, so key order does not matter; the password comes back
		// masked.
		assertEquals(JSON.parseObject("{\"jdbcurl\":\"jdbc:mysql://127.0.0.1:3306/gongqi\",\"username\":\"root\",\"password\":\"******\","
				+ "\"driver_class\":\"org.mariadb.jdbc.Driver\"}"), JSON.parseObject(get(http, "/getJDBCcontent").body()));
	}

	@Test
	void thePermissionExportCanBackUpTheDatabase() throws Exception {
		assertTrue(get(http, "/outputPermit?groupId=lgGroup&backupsql=true").body().startsWith("<?xml"));
		// The dump lands in UpdateProject under the directory returned by
		// FrameworkEnvironment.getDravedorDir, which is called inside the running domain.
		File dump = new File((File) a.call("dravedor.erp.framework.core.FrameworkEnvironment", "getDravedorDir"), "UpdateProject/doMainInfo.sql");
		assertTrue(Files.readString(dump.toPath()).contains("INSERT IGNORE INTO `SysUserGroupRelation`"));
	}

	@Test
	void readBackMarksTheMessageRead() throws Exception {
		// Two unread messages have ids that differ only by a backslash; %5C in the request is that
		// backslash, and only that message must turn read while lgMsg stays 0.
		sql("DELETE FROM SysMessageRead WHERE SysMessageId IN (?, ?)", "lgMsg", "lg\\Msg");
		sql("INSERT INTO SysMessageRead (SysMessageId, UserId, Readed) VALUES (?, ?, ?), (?, ?, ?)", "lgMsg", "lgUser", 0, "lg\\Msg", "lgUser", 0);
		get(http, "/readBack?messageId=lg%5CMsg");
		assertEquals("1 0", query("SELECT Readed FROM SysMessageRead WHERE SysMessageId = ?", "lg\\Msg") + " "
				+ query("SELECT Readed FROM SysMessageRead WHERE SysMessageId = ?", "lgMsg"));
		// A second read-back then marks lgMsg as read and answers errcode 0.
		assertEquals(0, JSON.parseObject(get(http, "/readBack?messageId=lgMsg").body()).getIntValue("errcode"));
		assertEquals("1", query("SELECT Readed FROM SysMessageRead WHERE SysMessageId = ?", "lgMsg"));
	}

	@Test
	void aTokenOfTheTokenServiceSignsTheSessionInUntilAnotherUsersTokenReplacesIt() throws Exception {
		// The CookieManager keeps the session cookie, so calls without a token reuse the signed-in
		// session.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// InDomain.token runs inside the domain and obtains a token for the given user.
		assertEquals("lgUser", whoami(browser, "?token=" + a.call(InDomain.class.getName(), "token", "lgUser")));
		assertEquals("lgUser", whoami(browser, ""));
		assertEquals("lgOther", whoami(browser, "?token=" + a.call(InDomain.class.getName(), "token", "lgOther")));
		assertEquals("lgOther", whoami(browser, ""));
	}

	@Test
	void aForgedOrEmptyTokenIsRefused() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// A forged token gets the filter's 401 envelope.
		JSONObject forged = JSON.parseObject(whoami(browser, "?token=forged"));
		assertEquals(401, forged.getIntValue("errcode"));
		assertEquals("Token验证失败：Token无效或已过期", forged.getString("errmsg"));
		// An empty token is refused too, with its own message, and after both refusals the session
		// has no user.
		assertEquals("token丢失", JSON.parseObject(whoami(browser, "?token=")).getString("errmsg"));
		assertEquals("null", whoami(browser, ""));
	}

	@Test
	void dbgLoginSignsInAndLogOutEndsTheSession() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Debug sign-in takes a form body, and the answer is the session's text form.
		HttpRequest.Builder right = request("/dbgLogin").POST(body("userId=admin&password=admin")).header("Content-Type", "application/x-www-form-urlencoded");
		assertEquals("UserSession [userId=admin]", send(browser, right).body());
		assertEquals("admin", whoami(browser, ""));
		// logOut answers errcode as the string 0, not as a number.
		assertEquals("{\"errcode\":\"0\"}", get(browser, "/logOut").body());
		assertEquals("null", whoami(browser, ""));
	}

	/**
	 * Collects the DataSetName of each setting listed under the solution's key.
	 */
	static List<String> names(JSONObject settings, String solution) {
		return settings.getJSONArray(solution).stream().map(s -> ((JSONObject) s).getString("DataSetName")).collect(java.util.stream.Collectors.toList());
	}

	static String whoami(HttpClient browser, String query) throws Exception {
		// whoami lives under /web/test, outside APP, and answers the session's user id, or null as
		// text.
		return send(browser, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + a.port + "/DravedorERP/web/test/whoami" + query))).body();
	}

	static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + a.port + "/DravedorERP/web" + APP + path));
	}

	static HttpRequest.BodyPublisher body(String text) {
		return HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8);
	}

	static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	static HttpResponse<String> get(HttpClient client, String path) throws Exception {
		return send(client, request(path).GET());
	}

	static String post(String path, String json) throws Exception {
		// Goes through TestDomain.post with a JSON content type rather than through the shared
		// client.
		return a.post(path, json, "Content-Type", "application/json");
	}

	/** POST multipart/form-data with one part "file" */
	static String upload(String path, String fileName, byte[] content) throws Exception {
		// The fixed boundary must not occur in the file bytes.
		String boundary = "lgBoundary";
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		return send(http, request(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, tail)))).body();
	}

	static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * Each sql and query call opens its own connection to the domain's database and closes it
	 * afterwards.
	 */
	static Connection database() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/gongqi", "root", "DB_PASSWORD");
	}

	static PreparedStatement statement(Connection connection, String sql, Object... params) throws Exception {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC numbers parameters from 1.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	static void sql(String sql, Object... params) throws Exception {
		try (Connection connection = database(); PreparedStatement statement = statement(connection, sql, params)) {
			statement.execute();
		}
	}

	static String query(String sql, Object... params) throws Exception {
		try (Connection connection = database(); PreparedStatement statement = statement(connection, sql, params);
				ResultSet rs = statement.executeQuery()) {
			// Returns the first column of the first row, or null when nothing matches.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
