/*
 * Runs the group, member, menu and screen permission endpoints of a live DomainA over HTTP and
 * checks both their JSON replies and the rows they leave in the MariaDB tables. start() brings up
 * the platform services, copies the domain settings and the demo solution into a temporary
 * directory, starts the domain and writes demo's registry entry. All tests share that one domain
 * and database, so each uses its own "permN" ids and asserts exact row lists. get, post and postAs
 * build URLs under the application path and fail on any status but 200. db returns rows as one
 * sorted string, so results compare as plain strings.
 */
package dravedor.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.os.test.InDomain;
import dravedor.os.test.TestDomain;
import dravedor.stubs.services.PlatformServices;

/**
 * User groups, members, menu and screen permissions, export, menus of the signed-in user, on DomainA
 * (debug, with the test solution "demo": menu demo.SalesMenu, standalone screen demo.OrderReport) over HTTP.
 * Ids of this test start with "perm"; their rows are removed before and after.
 */
class PermissionsTest {
	/**
	 * One client reused for every request of every test.
	 */
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * clean() picks the id column of each table from its name, so a table added here needs a
	 * matching branch there.
	 */
	static final String[] TABLES = { "SysUserGroup", "SysUserGroupRelation", "SysUserGroupAuthority", "SysUserAuthority",
			"SysDataSetSettingUser", "SysDataSetSetting" };
	/**
	 * Set once in start() and closed in stop(); uri() reads a.port, and postAs and start() make
	 * calls inside the domain through a.call.
	 */
	static PlatformServices services;
	static TestDomain a;

	@BeforeAll
	static void start() throws Exception {
		// Cleaning first removes rows left by a run that stopped early, which would otherwise
		// break the exact-equality assertions, for example members("perm2G") expecting exactly two
		// pairs.
		clean();
		// The nacos address the services end up with is read back through nacosServerAddr() rather
		// than assumed.
		services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1");
		// The domain works on a temporary copy, so nothing it writes reaches ../settings/DomainA.
		File settings = Files.createTempDirectory("settings").toFile();
		FileUtils.copyDirectory(new File("../settings/DomainA"), settings);
		FileUtils.copyDirectory(new File("../001_dravedor/src/test/resources/solutions/demo"), new File(settings, "Solutions/demo"));
		a = new TestDomain(settings.getPath(), "127.0.0.1:8848", services.nacosServerAddr(),
				"name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
		// demo is loaded as a development solution; registered afterwards (no licence lets a registered one load),
		// the application registry lists it for /appMenuQuery and the user branch of /saveApppermitinfo
		File dravedorDir = (File) a.call("dravedor.erp.framework.core.FrameworkEnvironment", "getDravedorDir");
		// The plugins entry links demoplg to demo; menuRightsOfGroupsAndUsersAreStoredAndShown
		// expects a demoplg.Menu row to be replaced when demo's menu rights are saved.
		FileUtils.writeStringToFile(new File(dravedorDir, "Applications/demo.properties"), "id=demo\nname=demo\nversion=1.0.0\n"
				+ "type=Local\nstatus=Enable\nsystemApp=false\nlicenseStartDate=0\nlicenseExpireDate=0\nplugins=demoplg\n", "UTF-8");
	}

	@AfterAll
	static void stop() throws Exception {
		// The domain is closed before the services it was given the address of; clean() runs last
		// so rows written during the tests are removed.
		a.close();
		services.close();
		clean();
	}

	@Test
	void groupsAreCreatedRenamedAndDeletedWithTheirMembersAndRights() throws Exception {
		// The group endpoints are plain GETs with query parameters; errcode 0 marks success.
		assertEquals(0, json(get("/createMemberGroup", "groupId", "perm1A", "groupName", "甲")).getIntValue("errcode"));
		// addpermission and updatepermission take their parameters in the query and get an empty
		// JSON body; perm1B is created and then renamed.
		post("/addpermission", "", "appId", "demo", "userGroupId", "perm1B", "userGroupName", "乙");
		post("/updatepermission", "", "appId", "demo", "userGroupId", "perm1B", "userGroupName", "乙二");
		get("/updateMemberGroup", "groupId", "perm1A", "name", "甲二");
		// Both rename routes are checked in one string; db sorts rows, so perm1A comes before
		// perm1B.
		assertEquals("perm1A|甲二,perm1B|乙二", db("select UserGroupId, UserGroupName from SysUserGroup where UserGroupId like ?", "perm1%"));
		get("/memberToGroup", "groupId", "perm1A", "userId", "perm1U");
		// perm1A gets a member and a screen right first, so the delete below can be seen to remove
		// both.
		saveScreen("groupId", "perm1A", "demo.OrderList", "{\"id\":\"FormDataSources\",\"visible\":true}");
		get("/deleteMemberGroup", "groupId", "perm1A");
		assertEquals("perm1B", db("select UserGroupId from SysUserGroup where UserGroupId like ?", "perm1%"));
		// The two strings are joined, so the result is "" only when neither the relation rows nor
		// the rights rows are left.
		assertEquals("", db("select UserId from SysUserGroupRelation where UserGroupId = ?", "perm1A")
				+ groupRights("perm1A"));
	}

	@Test
	void membersAreAddedReplacedAndRemoved() throws Exception {
		// The repeated employeeIds name sends two values, since uri() appends every pair as given.
		post("/addrange", "", "userGroupId", "perm2G", "employeeIds", "perm2a", "employeeIds", "perm2b");
		assertEquals("perm2G:perm2a,perm2G:perm2b", members("perm2G"));
		get("/groupAddMember", "groupId", "perm2G", "userIds", "perm2c,perm2d");
		assertEquals("perm2G:perm2c,perm2G:perm2d", members("perm2G"));
		// deleterange and groupDeleteMember each remove one named member; each memberToGroup call
		// adds one.
		post("/deleterange", "", "userGroupId", "perm2G", "employeeIds", "perm2c");
		get("/groupDeleteMember", "groupId", "perm2G", "userIds", "perm2d");
		get("/memberToGroup", "groupId", "perm2G", "userId", "perm2e");
		get("/memberToGroup", "groupId", "perm2G", "userId", "perm2f");
		assertEquals("perm2G:perm2e,perm2G:perm2f", members("perm2G"));
		// Changing membership writes no rights rows for the group.
		assertEquals("", groupRights("perm2G"));
		get("/MemberDeleteGroup", "groupId", "perm2G", "userId", "perm2e");
		assertEquals("perm2G:perm2f", members("perm2G"));
	}

	@Test
	void menuRightsOfGroupsAndUsersAreStoredAndShown() throws Exception {
		// Saved twice: the exact group rows checked below hold each pair once, which shows the
		// second save replaced the first.
		saveMenu("groupId", "perm3G");
		saveMenu("groupId", "perm3G");
		// a menu right of the application's plugin is replaced as well
		db("insert into SysUserAuthority (UserId, AuthorityNodeType, AuthorityModuleId) values (?, 0, ?)", "perm3U", "demoplg.Menu");
		saveMenu("userId", "perm3U");
		// The same reply checks are run for the group and for the user.
		for (String who : new String[] { "groupId", "userId" }) {
			JSONArray app = json(get("/apppermitinfo", "appId", "demo", who, who.equals("groupId") ? "perm3G" : "perm3U"))
					.getJSONObject("content").getJSONArray("app");
			// The ticked list screen carries a "0" row and a FormDataSources row, sorted by
			// special().
			assertEquals("0,FormDataSources", special(node(app, "demo.OrderList")));
			assertEquals("true,true", node(app, "demo.OrderList").getJSONArray("special").stream()
					.map(row -> ((JSONObject) row).getString("visible")).collect(Collectors.joining(",")));
			// CustomerList was not ticked, so it has no special rows.
			assertEquals("", special(node(app, "demo.CustomerList")));
			assertEquals(true, node(app, "demo.OrderReport").getBoolean("query"));
		}
		// Type 0 rows name modules, type 1 rows menu items and type 2 rows screen entries; the
		// demoplg.Menu row inserted above is absent, so it was replaced.
		assertEquals("0|60000000|,0|demo.SalesMenu|,1|60000000|demo.OrderReport,1|demo.SalesMenu|0,1|demo.SalesMenu|demo.SalesMenu.Orders.OrderList,"
				+ "2|0|demo.OrderList,2|0|demo.OrderList,2|0|demo.OrderReport,2|0|demo.OrderReport",
				db("select AuthorityNodeType, AuthorityModuleId, AuthorityMenuItemId from SysUserAuthority where UserId = ?", "perm3U"));
		// Each of the two ticked screens gets a "0" row and a FormDataSources row.
		assertEquals("demo.OrderList|0,demo.OrderList|FormDataSources,demo.OrderReport|0,demo.OrderReport|FormDataSources",
				db("select AuthorityMenuItemId, AuthorityFormItemId from SysUserGroupAuthority where UserGroupId = ? and AuthorityNodeType = 2", "perm3G"));
		// /appAuth lists group rights with the group name, which saveMenu sets to the id plus a
		// suffix.
		assertTrue(json(post("/appAuth", "")).getJSONArray("content").stream().map(JSONObject.class::cast)
				.anyMatch(row -> "perm3G".equals(row.getString("userGroupId")) && "perm3G组".equals(row.getString("userGroupName"))
						&& "demo.OrderReport".equals(row.getString("authorityMenuItemId"))));

		// Only visible is true in the users entry, and only perm3V is named.
		post("/savePersonalPermit", "{\"AuthorityNodeType\":1,\"AuthorityModuleId\":\"demo.SalesMenu\",\"AuthorityMenuItemId\":"
				+ "\"demo.SalesMenu.CustomerList\",\"id\":\"demo.CustomerList\",\"appId\":\"demo\",\"users\":[{\"userId\":\"perm3V\","
				+ "\"auth_visible\":true,\"auth_export\":false,\"auth_delete\":false,\"auth_new\":false,\"auth_edit\":false}]}");
		JSONArray app = json(get("/apppermitinfo", "appId", "demo", "userId", "perm3V")).getJSONObject("content").getJSONArray("app");
		// The personal save alone gives CustomerList a FormDataSources row for perm3V.
		assertEquals("FormDataSources", special(node(app, "demo.CustomerList")));
		// The visible flag is stored as 1.
		assertEquals("1", db("select AuthorityType_Visible from SysUserAuthority where UserId = ? and AuthorityNodeType = 1", "perm3V"));

		// Compared as parsed JSON, so key order and spacing of the reply don't matter.
		assertEquals(JSON.parseArray("[{\"AuthorityFormItemId\":\"\",\"AuthorityMenuItemId\":\"demo.OrderReport\",\"AuthorityMenuItemIdScreen\":"
				+ "\"demo.OrderReport\",\"AuthorityModuleId\":\"60000000\",\"AuthorityNodeType\":\"1\",\"name\":\"订单报表\"}]"),
				JSON.parseArray(get("/aloneMenu", "appId", "demo")));
		// content is itself a JSON string, so it is parsed a second time.
		JSONArray one = json(json(get("/menuPermitInfo", "appId", "demo")).getString("content")).getJSONArray("items");
		// The main menu comes first, then the module 60000000 that holds the standalone screen.
		assertEquals("demo.SalesMenu,60000000", one.stream().map(item -> ((JSONObject) item).getString("AuthorityModuleId"))
				.collect(Collectors.joining(",")));
		// an application without standalone screens stays in the list
		JSONArray all = JSON.parseArray(json(post("/menuPermitInfos", "[{\"appId\":\"demo\",\"appName\":\"演示\"},"
				+ "{\"appId\":\"none\",\"appName\":\"无\"}]")).getString("content"));
		// The demo entry of the batch reply must equal the single-application reply.
		assertEquals(one, all.getJSONObject(0).getJSONArray("items"));
		assertEquals(json("{\"appId\":\"none\",\"appName\":\"无\",\"items\":[]}"), all.getJSONObject(1));
	}

	@Test
	void screenRightsAreStoredAndUsersWithoutOwnRowsGetTheirGroupsRights() throws Exception {
		// Root items carry an empty pId; the fields and confirm item hang under the header or the
		// root.
		JSONArray design = json(get("/appScreenPermitInfo", "menuitemId", "demo.OrderList")).getJSONArray("design");
		assertEquals("demo.OrderForm.Header:,demo.OrderForm.OrderNo:demo.OrderForm.Header,demo.OrderForm.Amount:demo.OrderForm.Header,"
				+ "demo.OrderForm.Confirm:", design.stream().map(item -> ((JSONObject) item).getString("id") + ":"
						+ ((JSONObject) item).getString("pId")).collect(Collectors.joining(",")));
		// demo.OrderForm.Order is sent twice with different flags.
		saveScreen("groupId", "perm4G", "demo.OrderList", "{\"id\":\"FormDataSources\",\"visible\":true,\"save\":false}",
				"{\"id\":\"demo.OrderForm.Order\",\"edit\":true}", "{\"id\":\"demo.OrderForm.Order\",\"allowAttachment\":true,\"new\":true}",
				"{\"id\":\"demo.OrderForm.OrderNo\",\"visible\":true}", "{\"id\":\"demo.OrderForm.Confirm\",\"visible\":true}");
		JSONObject group = json(get("/HightPermitInfo", "menuitemId", "demo.OrderList", "groupId", "perm4G"));
		// rights() keeps only rows that have a visible key; Order shows up as type 2 and type 3
		// rows with visible false although none was sent.
		assertEquals("[2:FormDataSources:true, 2:demo.OrderForm.Order:false, 3:demo.OrderForm.Order:false, 2:demo.OrderForm.OrderNo:true, "
				+ "2:demo.OrderForm.Confirm:true]", rights(group, "visible"));
		// Amount has no GOT_AllowEdit, so getString gives null and concatenation prints "null".
		String fields = "demo.OrderForm.Order.OrderNo:false:true,demo.OrderForm.Order.Amount:null:true";
		assertEquals(fields, fields(group));

		get("/memberToGroup", "groupId", "perm4G", "userId", "perm4U");
		// perm4U has no rows of its own yet, so the reply is built from perm4G's rights.
		JSONObject merged = json(get("/HightPermitInfou", "menuitemId", "demo.OrderList", "userId", "perm4U"));
		// Only the start is checked, as the merged list may hold more rows; the full JSON is the
		// failure message.
		assertTrue(rights(merged, "visible").startsWith("[2:FormDataSources:true, "), merged.toJSONString());
		// save false comes from the group's FormDataSources row.
		assertEquals(false, merged.getJSONArray("data").getJSONObject(0).getBoolean("save"));
		assertEquals(fields, fields(merged));

		post("/saveAppHightScreenPermitInfo", "[{\"authorityNodeType\":2,\"id\":\"FormDataSources\",\"menuItemId\":\"demo.OrderList\","
				+ "\"userId\":\"perm4U\",\"auth_visible\":true,\"auth_edit\":true}]");
		JSONObject own = json(get("/HightPermitInfou", "menuitemId", "demo.OrderList", "userId", "perm4U"));
		// Once the user has an own row, only that row is returned and the group's rows are no
		// longer merged in.
		assertEquals("[2:FormDataSources:true]", rights(own, "visible"));
		// getIntValue also gives 0 when the key is absent.
		assertEquals(0, own.getJSONArray("data").getJSONObject(0).getIntValue("attachment"));
		// an entry of a group that has the row already and of a user stores the user's right too
		post("/saveAppHightScreenPermitInfo", "[{\"authorityNodeType\":2,\"id\":\"FormDataSources\",\"menuItemId\":\"demo.OrderList\","
				+ "\"groupId\":\"perm4G\",\"userId\":\"perm4W\",\"auth_visible\":true}]");
		assertEquals("demo.OrderList|FormDataSources", userRights("perm4W"));
	}

	@Test
	void rightsAreCopiedAndClearedExactly() throws Exception {
		get("/memberToGroup", "groupId", "perm5G", "userId", "perm5U");
		// The group and the user get identical rights, including a screen outside demo, so copying
		// can be checked to take everything while deleting by app takes only demo.
		for (String who : new String[] { "groupId", "userId" }) {
			String id = who.equals("groupId") ? "perm5G" : "perm5U";
			saveScreen(who, id, "demo.OrderList", "{\"id\":\"FormDataSources\",\"visible\":true}", "{\"id\":\"demo.OrderForm.Order\",\"edit\":true}");
			saveScreen(who, id, "other.Item", "{\"id\":\"FormDataSources\",\"visible\":true}");
		}
		get("/copyGroupAuth", "fromGroupId", "perm5G", "toGroupId", "perm5H", "toGroupName", "复制组");
		get("/copyUserAuth", "fromUserId", "perm5U", "toUserId", "perm5V");
		// db sorts the rows, so this order holds whatever order they were written in.
		String rights = "demo.OrderList|FormDataSources,demo.OrderList|demo.OrderForm.Order,other.Item|FormDataSources";
		assertEquals(rights, groupRights("perm5H"));
		assertEquals(rights, userRights("perm5V"));
		// copyGroupAuth creates the target group under the given name.
		assertEquals("perm5H|复制组", db("select UserGroupId, UserGroupName from SysUserGroup where UserGroupId = ?", "perm5H"));
		// copyUserAuth copies memberships too: perm5V is now in perm5G.
		assertEquals("perm5G", db("select UserGroupId from SysUserGroupRelation where UserId = ?", "perm5V"));

		get("/emptyGroupAuth", "groupId", "perm5H");
		get("/emptyUserAuth", "userId", "perm5V");
		assertEquals("", groupRights("perm5H") + userRights("perm5V"));
		// Only rows of demo's screens go; other.Item is not in demo and stays for both.
		post("/deletepermissioninfo", "{\"groupId\":\"perm5G\",\"userId\":\"perm5U\",\"appIds\":[\"demo\"]}");
		assertEquals("other.Item|FormDataSources", groupRights("perm5G"));
		assertEquals("other.Item|FormDataSources", userRights("perm5U"));
		get("/deletePermission", "groupId", "perm5G");
		get("/deleteuserauth", "userId", "perm5U");
		// deletePermission and deleteuserauth remove every right but leave memberships, as the
		// member check shows.
		assertEquals("", groupRights("perm5G") + userRights("perm5U"));
		assertEquals("perm5G:perm5U,perm5G:perm5V", members("perm5G"));
	}

	@Test
	void groupRightsAreExportedAsConfigurationAndTheConfigurationIsPlaced() throws Exception {
		// another group's rights on the same data source and field stay out of perm6G's export
		saveScreen("groupId", "perm6H", "demo.OrderList", "{\"id\":\"demo.OrderForm.Order\",\"edit\":false}",
				"{\"id\":\"demo.OrderForm.Order.Amount\",\"visible\":false}");
		saveMenu("groupId", "perm6G");
		saveScreen("groupId", "perm6G", "demo.OrderList", "{\"id\":\"demo.OrderForm.Order\",\"edit\":true}",
				"{\"id\":\"demo.OrderForm.Order.Amount\",\"visible\":true}", "{\"id\":\"demo.OrderForm.OrderNo\",\"edit\":true}");
		// The export is returned as XML text.
		String xml = get("/outputPermit", "groupId", "perm6G", "backupsql", "false", "busmap", "false");
		// Flags that were never saved are exported as false; AllowEdit true is perm6G's, not
		// perm6H's false.
		assertTrue(xml.contains("<Form id=\"demo.OrderForm\"><FormDataSources><FormDataSource id=\"demo.OrderForm.Order\"><Properties>"
				+ "<Property><Name>AllowChangeQuery</Name><Value>false</Value></Property><Property><Name>AllowExport</Name><Value>false</Value>"
				+ "</Property><Property><Name>AllowEdit</Name><Value>true</Value></Property>"), xml);
		assertTrue(xml.contains("<FormDataSourceField id=\"demo.OrderForm.Order.Amount\"><Properties><Property><Name>Visible</Name>"
				+ "<Value>true</Value></Property></Properties></FormDataSourceField>"), xml);
		// The design item gets AllowEdit true and Visible false, as only edit was saved.
		assertTrue(xml.contains("<FormDesign><FormItem id=\"demo.OrderForm.OrderNo\"><Properties><Property><Name>AllowEdit</Name>"
				+ "<Value>true</Value></Property><Property><Name>Visible</Name><Value>false</Value></Property></Properties></FormItem></FormDesign>"), xml);
		// The menu part comes from saveMenu's three ticked nodes.
		assertTrue(xml.contains("<Menus><Menu id=\"demo.SalesMenu\"><Properties><Property><Name>Visible</Name><Value>true</Value></Property>"
				+ "</Properties><MenuRefMenuItem id=\"demo.SalesMenu.Orders.OrderList\"><Properties><Property><Name>Visible</Name>"
				+ "<Value>true</Value></Property></Properties></MenuRefMenuItem></Menu></Menus>"), xml);

		// The XML goes as a query parameter; uri() URL-encodes it.
		assertEquals(0, json(post("/addConfigFile", "", "content", xml)).getIntValue("errcode"));
		File dravedorDir = (File) a.call("dravedor.erp.framework.core.FrameworkEnvironment", "getDravedorDir");
		String placed = FileUtils.readFileToString(new File(dravedorDir, "Container/WEB-INF/GOTConfiguration.xml"), "UTF-8");
		assertTrue(placed.trim().startsWith("<GOT-Configuration>") && placed.contains("<Menu id=\"demo.SalesMenu\">"), placed);
	}

	@Test
	void signedInUsersGetTheMenusTheirRightsAllow() throws Exception {
		// perm7U gets rights through a group; perm7A is put in admin and removed again in finally
		// even when an assertion fails.
		saveMenu("groupId", "perm7G");
		get("/memberToGroup", "groupId", "perm7G", "userId", "perm7U");
		get("/memberToGroup", "groupId", "admin", "userId", "perm7A");
		try {
			// Only the ticked main menu and list item are returned for perm7U.
			assertEquals("销售,订单列表", menu("/appMenuQuery", "perm7U"));
			// perm7N has no membership and no rights, so it gets no menus.
			assertEquals("", menu("/appMenuQuery", "perm7N"));
			// The admin member sees the whole sales subtree, CustomerList included.
			assertTrue(menu("/appMenuQuery", "perm7A").contains("订单,订单列表,客户列表"));
			// Unlike /appMenuQuery for the same user, the tree lists CustomerList too; nodes
			// without items print no brackets.
			assertEquals("销售:0:null:demo.SalesMenu:demo.SalesMenu[订单:1:menuSub:demo.SalesMenu:demo.SalesMenu.Orders[订单列表:1:qname:"
					+ "demo.SalesMenu:demo.SalesMenu.Orders.OrderList],客户列表:1:qname:demo.SalesMenu:demo.SalesMenu.CustomerList]",
					tree(json(postAs("perm7U", "/appMenuQueryTree")).getJSONArray("content")));
			// result is a JSON string and is parsed again.
			JSONObject main = json(json(post("/appMenu", "", "appId", "demo")).getString("result"));
			assertEquals("demo.SalesMenu", main.getJSONArray("items").getJSONObject(0).getString("id"));
		} finally {
			get("/MemberDeleteGroup", "groupId", "admin", "userId", "perm7A");
		}
	}

	@Test
	void rules() throws Exception {
		// An empty appId is refused with this errmsg on both endpoints.
		assertEquals("应用编号不能为空", json(post("/addpermission", "", "appId", "", "userGroupId", "perm8G")).getString("errmsg"));
		assertEquals("应用编号不能为空", json(post("/updatepermission", "", "appId", "", "userGroupId", "perm8G")).getString("errmsg"));
		// A menu item with no screen gives an empty object.
		assertEquals("{}", get("/HightPermitInfo", "menuitemId", "demo.NoSuchItem", "groupId", "perm8G"));
		// data-set settings of one solution reach the user directly, through a group and as all-user settings
		get("/memberToGroup", "groupId", "perm8G", "userId", "perm8U");
		// Three settings of one solution: one reaches perm8U directly, one through perm8G and one
		// as an all-user setting.
		for (String id : new String[] { "perm8S1", "perm8S2", "perm8S3" }) {
			db("insert into SysDataSetSetting (SysDataSetSettingId, SolutionId, DataSetName) values (?, ?, ?)", id, "perm8App", id);
		}
		db("insert into SysDataSetSettingUser (SysDataSetSettingId, UserId, UserGroupId, IsAllUser) values (?, ?, '', 0), (?, '', ?, 0), "
				+ "(?, '', '', 1)", "perm8S1", "perm8U", "perm8S2", "perm8G", "perm8S3");
		// loadSetting groups the settings under their SolutionId.
		JSONArray settings = json(get("/loadSetting", "userId", "perm8U")).getJSONArray("perm8App");
		// Only perm ids are kept, as the database may hold other settings.
		assertEquals("perm8S1,perm8S2,perm8S3", settings.stream().map(s -> ((JSONObject) s).getString("SysDataSetSettingId"))
				.filter(id -> id.startsWith("perm")).collect(Collectors.joining(",")));
	}

	/** stores rights on demo's main menu and standalone screen as the page sends them: visible ticked on 3 nodes */
	static void saveMenu(String who, String id) throws Exception {
		// The tree is fetched for the id "perm", which no test gives rights, and is used as a
		// template; only the three nodes below are ticked.
		JSONArray nodes = json(get("/apppermitinfo", "appId", "demo", "groupId", "perm")).getJSONObject("content").getJSONArray("app");
		for (String ticked : new String[] { "demo.SalesMenu", "demo.OrderList", "demo.OrderReport" }) {
			// node() throws NoSuchElementException if an id is not in the tree.
			node(nodes, ticked).put("visible", true);
		}
		JSONObject body = new JSONObject();
		body.put(who, id);
		// The group name is the id plus a suffix; the /appAuth check depends on it.
		body.put("groupName", id + "组");
		body.put("appIds", List.of("demo"));
		body.put("menu", nodes);
		body.put("special", new JSONArray());
		assertEquals(0, json(post("/saveApppermitinfo", body.toJSONString())).getIntValue("errcode"));
	}

	/**
	 * The body is built by concatenation, so ids must not contain quotes; each content entry is a
	 * ready JSON object.
	 */
	static void saveScreen(String who, String id, String menuItemId, String... content) throws Exception {
		post("/saveHightScreenPermitInfo", "{\"" + who + "\":\"" + id + "\",\"menuItemId\":\"" + menuItemId + "\",\"content\":["
				+ String.join(",", content) + "]}");
	}

	/** the node of a module, or of a menu item (by its screen id), in an /apppermitinfo tree */
	static JSONObject node(JSONArray nodes, String id) {
		// Menu items are matched by screen id; modules match by AuthorityModuleId only when their
		// node type is 0, so a menu item of a module is not taken for the module.
		return nodes.stream().map(JSONObject.class::cast).filter(n -> id.equals(n.getString("AuthorityMenuItemIdScreen"))
				|| "0".equals(n.getString("AuthorityNodeType")) && id.equals(n.getString("AuthorityModuleId"))).findFirst().get();
	}

	static String special(JSONObject node) {
		// The form item ids are sorted, so "0" comes before "FormDataSources".
		return node.getJSONArray("special").stream().map(row -> ((JSONObject) row).getString("AuthorityFormItemId")).sorted()
				.collect(Collectors.joining(","));
	}

	static String rights(JSONObject screen, String flag) {
		// Rows keep the reply order and are printed with List.toString, as
		// "[2:FormDataSources:true, ...]".
		return screen.getJSONArray("data").stream().map(JSONObject.class::cast).filter(row -> row.containsKey(flag))
				.map(row -> row.get("authorityNodeType") + ":" + row.get("authorityFormItemId") + ":" + row.get(flag)).collect(Collectors.toList()).toString();
	}

	/** the fields of data source demo.OrderForm.Order with their form flags: "id:GOT_AllowEdit:GOT_Visible,..." */
	static String fields(JSONObject screen) {
		return screen.getJSONArray("datasources").stream().map(JSONObject.class::cast)
				.filter(n -> "Field".equals(n.getString("type")) && "demo.OrderForm.Order".equals(n.getString("pId")))
				.map(n -> n.getString("id") + ":" + n.getString("GOT_AllowEdit") + ":" + n.getString("GOT_Visible")).collect(Collectors.joining(","));
	}

	/** an /appMenuQueryTree tree as "name:AuthorityNodeType:type:AuthorityModuleId:AuthorityMenuItemId[items],..." */
	static String tree(JSONArray nodes) {
		// Recurses into items; a missing key prints as "null", as in the root's type.
		return nodes.stream().map(JSONObject.class::cast).map(n -> String.join(":", n.getString("name"), n.getString("AuthorityNodeType"),
				n.getString("type"), n.getString("AuthorityModuleId"), n.getString("AuthorityMenuItemId"))
				+ (n.containsKey("items") ? "[" + tree(n.getJSONArray("items")) + "]" : "")).collect(Collectors.joining(","));
	}

	static String members(String groupId) throws Exception {
		// Reads all group and user pairs from /appAuthRelation and keeps this group's, sorted, as
		// "group:user".
		return json(post("/appAuthRelation", "")).getJSONArray("content").stream().map(JSONObject.class::cast)
				.filter(pair -> groupId.equals(pair.getString("userGroupId"))).map(pair -> groupId + ":" + pair.getString("userId"))
				.sorted().collect(Collectors.joining(","));
	}

	static String groupRights(String groupId) throws Exception {
		return db("select AuthorityMenuItemId, AuthorityFormItemId from SysUserGroupAuthority where UserGroupId = ?", groupId);
	}

	static String userRights(String userId) throws Exception {
		return db("select AuthorityMenuItemId, AuthorityFormItemId from SysUserAuthority where UserId = ?", userId);
	}

	static String menu(String path, String userId) throws Exception {
		// Posts as the signed-in user with doMain set to DomainA and joins the top-level names.
		return json(postAs(userId, path, "doMain", "DomainA")).getJSONArray("content").stream()
				.map(node -> ((JSONObject) node).getString("name")).collect(Collectors.joining(","));
	}

	static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	static String get(String path, String... query) throws Exception {
		return send(HttpRequest.newBuilder(uri(path, query)).GET());
	}

	static String post(String path, String body, String... query) throws Exception {
		// An empty body is still sent with the JSON content type.
		return send(HttpRequest.newBuilder(uri(path, query)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
	}

	/** POST with the token of the user (sign-in through the token service) */
	static String postAs(String userId, String path, String... query) throws Exception {
		// The token is obtained inside the domain by calling InDomain.token for the user.
		String token = (String) a.call(InDomain.class.getName(), "token", userId);
		return send(HttpRequest.newBuilder(uri(path, query)).header("token", token).POST(HttpRequest.BodyPublishers.noBody()));
	}

	static URI uri(String path, String... query) {
		// Names are appended as given and only values are encoded;
		// ("appId","demo","groupId","perm") gives ?appId=demo&groupId=perm.
		StringBuilder url = new StringBuilder("http://127.0.0.1:" + a.port + "/DravedorERP/web/art/application" + path);
		// query is read in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
		// name.
		for (int i = 0; i < query.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
		}
		return URI.create(url.toString());
	}

	static String send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any status but 200 fails the test with the body as message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** runs SQL on the test database: rows of a query as "a|b,c|d" (sorted), "" for an update */
	static String db(String sql, Object... params) throws Exception {
		// A new connection is opened and closed on each call.
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/gongqi", "root", "DB_PASSWORD");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			// execute() returns false for an update or insert, so those give "".
			if (!statement.execute()) {
				return "";
			}
			List<String> rows = new ArrayList<>();
			try (ResultSet result = statement.getResultSet()) {
				while (result.next()) {
					List<String> row = new ArrayList<>();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						// A SQL NULL comes back as null and String.join prints it as "null"; an
						// empty value stays empty, as in "0|60000000|".
						row.add(result.getString(i));
					}
					rows.add(String.join("|", row));
				}
			}
			// Sorting makes the result independent of row order; "perm1A|x" comes before
			// "perm1B|y".
			return rows.stream().sorted().collect(Collectors.joining(","));
		}
	}

	static void clean() throws Exception {
		for (String table : TABLES) {
			// Relation rows match on UserId followed by UserGroupId, so a perm user's membership
			// in admin is removed too; the other group tables match on UserGroupId.
			String columns = table.startsWith("SysDataSet") ? "SysDataSetSettingId" : table.equals("SysUserAuthority") ? "UserId"
					: table.equals("SysUserGroupRelation") ? "concat(UserId, UserGroupId)" : "UserGroupId";
			db("delete from " + table + " where " + columns + " like ?", "perm%");
		}
	}
}
