/*
 * Exercises the API test form against a local HTTP server bound to a free port. A request to
 * login.do gets a token that depends on the user named in its body; any other request gets back
 * the access_token header and the posted body, so assertions can see which token and parameters
 * were sent. System properties point the form at this server and set the test password. The cached
 * credentials of user 10001 are cleared before each test. A published API is posted over HTTP,
 * while an unpublished one runs in place.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The API test form: a published API is posted over HTTP with an access token, an unpublished one is called in place. */
class APITestFormPluginTest {
	private static HttpServer server;
	private static String base;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ierp/", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Login answers tok-proxy when the body names user proxy and tok-admin otherwise; any
			// other request, e.g. with header tok-admin and body {"age":3}, answers
			// {"token":"tok-admin","got":{"age":3}}.
			String answer = x.getRequestURI().getPath().endsWith("/api/login.do")
					? "{\"access_token\":\"tok-" + (body.contains("\"user\":\"proxy\"") ? "proxy" : "admin") + "\"}"
					: "{\"token\":\"" + x.getRequestHeaders().getFirst("access_token") + "\",\"got\":" + body + "}";
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp";
		System.setProperty("ISC_DOMAIN_URL", base);
		System.setProperty("ISC_TEST_PASSWORD", "pw");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
		System.clearProperty("ISC_DOMAIN_URL");
		System.clearProperty("ISC_TEST_PASSWORD");
	}

	@BeforeEach
	void forgetCredentials() {
		// Removes the credentials kept under key 10001 in cache iscb.apitest, so a password saved
		// by one test does not reach the next.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("iscb.apitest").remove("10001");
	}

	private static FormView open(String url, boolean notPublish, String... actions) throws Exception {
		// Custom params describe published micro-service API ms_user with pk 101, link 11 and
		// default input {"age":3}; the extra actions run in order after the form opens.
		String[] head = { "apic.APITestFormPlugin", "--param", "name=用户服务", "--param", "url=" + url, "--param", "link_id=11",
				"--param", "param={\"age\":3}", "--param", "not_publish=" + notPublish, "--param", "apiNumber=ms_user",
				"--param", "apiPkValue=101", "--param", "apiEntityType=isc_apic_mservice" };
		String[] all = new String[head.length + actions.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(actions, 0, all, head.length, actions.length);
		return run("api.json", all);
	}

	private static String output(FormView view) {
		return ((CodeEdit) view.getControl("output")).getText();
	}

	@Test
	void publishedApiIsPostedWithTheProxyUsersToken() throws Exception {
		FormView view = open(base + "/kapi/app/iscb/mservice/ms_user", false, "op:btnok");
		// The first btnok without a password fails with the password message; once the password is
		// set, the post carries tok-admin and the default input.
		assertTrue(has("exception", "集成云测试密码为空或不正确!"));
		Host.act(view, "set:password=pw");
		Host.act(view, "op:btnok");
		assertTrue(output(view).contains("\"token\":\"tok-admin\""), output(view));
		assertTrue(output(view).contains("\"age\":3"), output(view));
		// A successful test saves an isc_operation_log row whose desc is 测试成功.
		assertTrue(has("saved", "isc_operation_log#"));
		assertTrue(Journal.last("saved").contains("desc=测试成功"));
		Host.act(view, "op:get_access_token");
		assertEquals("access_token | tok-admin", Journal.last("message"));

		// Proxy user 2 with a wrong password makes get_access_token throw; with the right password
		// the post carries tok-proxy.
		Host.act(view, "set:proxy_user_id=2");
		Host.act(view, "set:proxy_user_pwd=bad");
		FormView v = view;
		assertEquals("代理用户密码错误，请重新输入", assertThrows(KDBizException.class, () -> Host.act(v, "op:get_access_token")).getMessage());
		Host.act(view, "set:proxy_user_pwd=secret");
		Host.act(view, "op:btnok");
		assertTrue(output(view).contains("\"token\":\"tok-proxy\""), output(view));

		// the credentials of the last test are kept for the user's next test
		view = open(base + "/kapi/app/iscb/mservice/ms_user", false);
		assertEquals("pw", view.getModel().getValue("password"));
		assertEquals("secret", view.getModel().getValue("proxy_user_pwd"));
	}

	@Test
	void unpublishedApiRunsInPlaceAndLogsFailures() throws Exception {
		FormView view = open(base + "/kapi/v2/iscb/route/script/sc_hello?x=1", true, "set:password=pw", "set:proxy_user_id=10001");
		// With not_publish=true the url field is hidden, and the script answers without reaching
		// the HTTP server.
		assertTrue(has("control", "url: visible=false"));
		Host.act(view, "set:input={\"who\": \"Ann\"}");
		Host.act(view, "op:btnok");
		assertTrue(output(view).contains("\"msg\":\"hello Ann\""), output(view));

		// Malformed input opens the parameter-format error message and saves an operation log row
		// whose desc starts with 测试失败：原因.
		Host.act(view, "set:input={bad");
		Host.act(view, "op:btnok");
		assertTrue(has("open", "\"message\":\"参数格式异常:"), Journal.texts("open").toString());
		assertTrue(Store.rows("isc_operation_log").stream().anyMatch(r -> String.valueOf(r.get("desc")).startsWith("测试失败：原因")));
	}

	@Test
	void aCallerIsPickedForTheTest() throws Exception {
		// f7:caller=41 picks a caller before the run; the output then contains is not defined, yet
		// the log still records a success.
		FormView view = open(base + "/kapi/v2/iscb/route/script/sc_hello", true, "set:password=pw", "set:proxy_user_id=10001",
				"f7:caller=41", "op:btnok");
		assertTrue(output(view).contains("is not defined"), output(view));
		assertTrue(Journal.last("saved").contains("desc=测试成功"));
	}
}
