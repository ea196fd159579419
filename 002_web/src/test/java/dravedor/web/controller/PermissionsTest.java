package dravedor.web.controller;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dravedor.os.test.InDomain;
import dravedor.os.test.TestDomain;
import dravedor.stubs.services.PlatformServices;

class PermissionsTest {
	static final HttpClient http = HttpClient.newHttpClient();
	static PlatformServices services;
	static TestDomain a;

	@BeforeAll
	static void start() throws Exception {
		services = PlatformServices.start("--nacos-port=0", "--token-port=0", "--bus-port=0", "--mix-port=-1", "--appstore-port=-1");
		File settings = Files.createTempDirectory("settings").toFile();
		FileUtils.copyDirectory(new File("../settings/DomainA"), settings);
		FileUtils.copyDirectory(new File("../001_dravedor/src/test/resources/solutions/demo"), new File(settings, "Solutions/demo"));
		a = new TestDomain(settings.getPath(), "127.0.0.1:8848", services.nacosServerAddr(), "name=\"debug\" value=\"false\"", "name=\"debug\" value=\"true\"");
	}

	@AfterAll
	static void stop() {
		a.close();
		services.close();
	}

	static String get(String path, String... query) throws Exception {
		return send(HttpRequest.newBuilder(uri(path, query)).GET());
	}

	static String post(String path, String body, String... query) throws Exception {
		return send(HttpRequest.newBuilder(uri(path, query)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
	}

	static URI uri(String path, String... query) {
		StringBuilder url = new StringBuilder("http://127.0.0.1:" + a.port + "/DravedorERP/web/art/application" + path);
		for (int i = 0; i < query.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
		}
		return URI.create(url.toString());
	}

	static String send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		return response.statusCode() + " " + response.body();
	}

	@Test
	void explore() throws Exception {
		String[] gets = {
			"/createMemberGroup", "groupId=permG1", "groupName=G1",
		};
		System.out.println("XX menu " + get("/appMenu"));
		System.out.println("XX create " + get("/createMemberGroup", "groupId", "permG1", "groupName", "组一"));
		System.out.println("XX addpermission " + post("/addpermission", "", "appId", "demo", "userGroupId", "permG2", "userGroupName", "组二"));
		System.out.println("XX addpermission empty " + post("/addpermission", "", "appId", "", "userGroupId", "permG3", "userGroupName", "x"));
		System.out.println("XX addrange " + post("/addrange", "", "userGroupId", "permG1", "employeeIds", "permU1", "employeeIds", "permU2"));
		System.out.println("XX memberToGroup " + get("/memberToGroup", "groupId", "permG2", "userId", "permU1"));
		System.out.println("XX rel " + post("/appAuthRelation", ""));
		System.out.println("XX apppermitinfo " + get("/apppermitinfo", "appId", "demo", "groupId", "permG1"));
		System.out.println("XX apppermitinfo u " + get("/apppermitinfo", "appId", "demo", "userId", "permU1"));
		System.out.println("XX appScreen " + get("/appScreenPermitInfo", "menuitemId", "demo.OrderList"));
		System.out.println("XX Hight " + get("/HightPermitInfo", "menuitemId", "demo.OrderList", "groupId", "permG1"));
		System.out.println("XX Hightu " + get("/HightPermitInfou", "menuitemId", "demo.OrderList", "userId", "permU1"));
		System.out.println("XX menuPermitInfo " + get("/menuPermitInfo", "appId", "demo"));
		System.out.println("XX aloneMenu " + get("/aloneMenu", "appId", "demo"));
		System.out.println("XX menuPermitInfos " + post("/menuPermitInfos", "[{\"appId\":\"demo\",\"appName\":\"演示\"},{\"appId\":\"nosuch\",\"appName\":\"无\"}]"));
		String token = (String) a.call(InDomain.class.getName(), "token", "permU1");
		System.out.println("XX token " + token);
	}
}
