/*
 * Tests the account-group lookup of a connection form against a local HTTP server. The server
 * records every request and answers the token, account-group and service-list paths with fixed
 * JSON. The link helper fills the connection fields to point at that server and then replays
 * further actions. The tests check the request sequence and the list form opened from each reply.
 * They also check the message form shown for an unsupported type, for a rejected secret and for
 * empty required fields.
 */
package kd.isc.iscb.formplugin.dc.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class JdyDevFormPluginTest {
	private static HttpServer server;
	/**
	 * One entry per request, as method, URI and, when present, the body, separated by spaces;
	 * cleared by link.
	 */
	private static final List<String> CALLS = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address, and link reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String sent = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String uri = ex.getRequestMethod() + " " + ex.getRequestURI() + (sent.isEmpty() ? "" : " " + sent);
			CALLS.add(uri);
			// A token is issued only when the body carries client_secret=s&, so the secret "s" set
			// by link succeeds and any other secret gets errcode 40001. The account-group reply
			// holds one enabled group and one disabled group.
			String body = uri.contains("/auth/user/access_token") ? (uri.contains("client_secret=s&")
					? "{\"errcode\":0,\"data\":{\"access_token\":\"TK\"}}" : "{\"errcode\":40001,\"description\":\"bad secret\"}")
					: uri.contains("/jdy/sys/accountGroup") ? "{\"success\":true,\"data\":[{\"accountGroups\":[{\"enable\":true,"
							+ "\"accountId\":\"A1\",\"accountName\":\"账套一\",\"groupId\":\"G1\",\"groupName\":\"组一\"},{\"enable\":false,\"accountId\":\"A2\"}]}]}"
					: uri.contains("/jdyscm/service/list") ? "{\"code\":0,\"items\":[{\"dbId\":\"9\",\"name\":\"进销存\",\"domain\":\"d.example\"}]}" : "{}";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, which exceeds the character count for the
			// Chinese names.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Clearing CALLS makes the indices checked in each test count from this form's first request.
	 */
	private static FormView link(String... actions) throws Exception {
		CALLS.clear();
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("dc.ext.JdyDevFormPlugin",
				"set:http_protocal=http", "set:server_ip=127.0.0.1", "set:server_port=" + server.getAddress().getPort(), "set:appid=a",
				"set:appsecret_new=s", "set:user=u", "set:newpwd=p"), Stream.of(actions)).toArray(String[]::new));
	}

	@Test
	void defaultsOfTheServer() throws Exception {
		// With no fields set, the form starts from its own server, port and protocol defaults.
		FormView view = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "dc.ext.JdyDevFormPlugin");
		assertEquals("api.vendor.example:443 https", view.getModel().getValue("server_ip") + ":" + view.getModel().getValue("server_port")
				+ " " + view.getModel().getValue("http_protocal"));
	}

	@Test
	void accountGroupsOfTheCloudAccountTypes() throws Exception {
		// For YXC_API the form first POSTs the credentials as a form body for a token, then POSTs
		// to the account-group path with that token as a query parameter.
		FormView view = link("set:database_type=YXC_API", "op:get_account_groups");
		assertEquals("POST /auth/user/access_token client_id=a&client_secret=s&username=u&password=p", CALLS.get(0));
		assertEquals("POST /jdy/sys/accountGroup?access_token=TK", CALLS.get(1));
		// Only the enabled group A1 is listed, with its keys renamed to account_id, group_id,
		// group_name and account_name.
		assertEquals("isc_jdy_dc_list {\"accountGroups\":[{\"account_id\":\"A1\",\"group_id\":\"G1\",\"group_name\":\"组一\","
				+ "\"account_name\":\"账套一\"}]} callback=select_account", Journal.last("open"));
		Host.act(view, "set:database_type=JDY_YJXC");
		Host.act(view, "op:get_account_groups");
		// CALLS is not cleared between acts, so this request is the fourth one since link.
		assertEquals("GET /jdyscm/service/list?access_token=TK", CALLS.get(3));
		// For JDY_YJXC, dbId becomes account_id, domain becomes group_name and name becomes
		// account_name.
		assertEquals("isc_jdy_dc_list {\"accountGroups\":[{\"account_id\":\"9\",\"group_name\":\"d.example\",\"account_name\":\"进销存\"}]}"
				+ " callback=select_account", Journal.last("open"));
		// Closing the list copies group_name into attr1 and account_id into attr2.
		Host.act(view, "close:select_account={\"group_name\":\"组一\",\"account_id\":\"A1\"}");
		assertEquals("组一 A1", view.getModel().getValue("attr1") + " " + view.getModel().getValue("attr2"));
	}

	@Test
	void errorsOfTheLinkAndOfTheServer() throws Exception {
		FormView view = link("set:database_type=K3", "op:get_account_groups");
		// Shown forms accumulate across acts, so each later error is read at the next index.
		assertEquals("isc_biz_message", Host.shown(view).get(0).getFormId());
		assertEquals("连接类型【K3】暂不支持获取账套分组功能", Host.shown(view).get(0).getCustomParams().get("message"));
		Host.act(view, "set:appsecret_new=bad");
		Host.act(view, "op:get_account_groups");
		// A rejected token request reports the path and the server's reply verbatim.
		assertTrue(String.valueOf(Host.shown(view).get(1).getCustomParams().get("message")).endsWith(
				"/auth/user/access_token获取access_token返回了失败结果：{\"errcode\":40001,\"description\":\"bad secret\"}"));
		// An empty address is rejected before any request is made.
		Host.act(view, "set:server_ip=");
		Host.act(view, "op:get_account_groups");
		assertEquals("协议，ip，端口不能为空", Host.shown(view).get(2).getCustomParams().get("message"));
		Host.act(view, "set:server_ip=127.0.0.1");
		// An empty user is rejected with the credentials message, again without a request.
		Host.act(view, "set:user=");
		Host.act(view, "op:get_account_groups");
		assertEquals("应用id，应用secret，用户名，用户密码不能为空", Host.shown(view).get(3).getCustomParams().get("message"));
	}
}
