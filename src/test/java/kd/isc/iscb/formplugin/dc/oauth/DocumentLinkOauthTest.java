/*
 * Checks the OAuth link forms of two document services against a local HTTP server that stands in
 * for their token endpoints. The server records every request URI in CALLS and chooses its reply
 * by the URI: a code of C1 succeeds, any other code fails, and C9 also gets status 500, while
 * paths under /oauth/v2/token get one reply shape and all other paths another. authorise fills the
 * link form, reads the state the form generated and feeds a redirect back through the iframe. The
 * tests can then compare the authorize URL, the token request and the stored user and token.
 */
package kd.isc.iscb.formplugin.dc.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DocumentLinkOauthTest {
	/**
	 * Started once for the class on a port the system picks; URLs in the tests read the actual
	 * port from it.
	 */
	private static HttpServer server;
	/**
	 * Request URIs in arrival order, written by the server handler and read by the tests.
	 */
	private static final List<String> CALLS = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 asks the system for a free port; a backlog of 0 leaves the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			CALLS.add(uri);
			boolean ok = uri.endsWith("code=C1");
			// For example, "/oauth/v2/token?...code=C1" gets the user_id and refresh_token JSON,
			// while "/oauthapi/v2/token?...code=C2" gets the result-1 error body.
			String body = uri.startsWith("/oauth/v2/token") ? (ok ? "{\"user_id\":\"u1\",\"refresh_token\":\"R1\"}" : "\"Unauthorized\"")
					: ok ? "{\"result\":0,\"token\":{\"refresh_token\":\"W1\"}}" : "{\"result\":1,\"msg\":\"invalid code\"}";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the byte count of the UTF-8 body, which can differ from the
			// string's character count.
			ex.sendResponseHeaders(uri.endsWith("code=C9") ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/** The link form, filled; the user scans the code of the iframe, which comes back with the code and the state. */
	private static FormView authorise(String plugin, String code, boolean sameState) throws Exception {
		// The first op:oauth runs with empty fields and yields the tip the tests assert; the
		// second runs after the fields are set and shows the oauth page.
		FormView link = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), plugin, "op:oauth", "set:http_protocal=http",
				"set:server_ip=127.0.0.1:" + server.getAddress().getPort(), "set:tenant=T", "set:appsecret_new=S", "op:oauth");
		// Clearing here leaves only requests made after the redirect in CALLS.
		CALLS.clear();
		Object state = Host.shown(link, "oauth").getCustomParams().get("state");
		// With sameState false the state is replaced by X, which the form rejects without calling
		// the server, as txdocRefusalsAndErrors checks.
		String back = "http://localhost:8080/ierp?code=" + code + "&state=" + (sameState ? state : "X");
		// The whole redirect URL is URL-encoded as one value after "code:" in the iframe's custom
		// event.
		Host.act(Host.act(link, "focus:isc_connection_oauth"), "custom:oauthiframe=code:" + URLEncoder.encode(back, StandardCharsets.UTF_8));
		return link;
	}

	@Test
	void txdocAuthorisationStoresTheUserAndToken() throws Exception {
		FormView link = authorise("dc.oauth.TxDocDatabaseLinkFormPlugin", "C1", true);
		assertEquals("请先填写腾讯文档域名、应用密钥、应用ID。", Journal.texts("tip").get(0));
		Map<String, Object> params = Host.shown(link, "oauth").getCustomParams();
		// The generated state is 32 uppercase hexadecimal characters.
		assertTrue(String.valueOf(params.get("state")).matches("[0-9A-F]{32}"));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/v2/authorize?client_id=T&redirect_uri="
				+ "http%3A%2F%2Flocalhost%3A8080%2Fierp&response_type=code&scope=all&state=" + params.get("state");
		assertEquals(url, params.get("oauth_url"));
		assertEquals("oauthiframe: data={url=" + url + "}", Journal.texts("control").get(0));
		assertEquals("/oauth/v2/token?client_id=T&client_secret=S&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fierp"
				+ "&grant_type=authorization_code&code=C1", CALLS.get(0));
		assertEquals("腾讯文档认证成功，请保存。", Journal.last("success"));
		// newpwd receives the user id and attr9 the refresh token from the token reply.
		assertEquals("u1 R1", link.getModel().getValue("newpwd") + " " + link.getModel().getValue("attr9"));
	}

	@Test
	void txdocRefusalsAndErrors() throws Exception {
		authorise("dc.oauth.TxDocDatabaseLinkFormPlugin", "C2", true);
		assertEquals("认证失败,请检查信息是否填写正确，错误信息:Unauthorized", Journal.last("error"));
		authorise("dc.oauth.TxDocDatabaseLinkFormPlugin", "C1", false);
		assertTrue(CALLS.isEmpty());
		assertTrue(Journal.last("message").startsWith("域名未授权，报错地址信息：http://localhost:8080/ierp?code=C1&state=X"));
		authorise("dc.oauth.TxDocDatabaseLinkFormPlugin", "C9", true);
		// With C9 the server answers 500, and the form reports the failure as an exception
		// message.
		assertTrue(Journal.last("message").startsWith("kd.isc.iscb.util.except.IscBizException: 腾讯文档获取Token信息失败"));
	}

	@Test
	void wpsAuthorisationStoresTheToken() throws Exception {
		FormView link = authorise("dc.oauth.WpsLinkDatabaseLinkFormPlugin", "C1", true);
		assertEquals("请先填写金山文档域名、APPID、APPKEY。", Journal.texts("tip").get(0));
		Object state = Host.shown(link, "oauth").getCustomParams().get("state");
		// The WPS authorize URL points at the public service host whatever server_ip holds, while
		// the token request below still reaches the local server.
		assertEquals("https://openapi.wps.cn/oauthapi/v2/authorize?appid=T&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fierp"
				+ "&response_type=code&scope=user_info,vas,cloud_file,file_selector&state=" + state + "&autologin=false",
				Host.shown(link, "oauth").getCustomParams().get("oauth_url"));
		assertEquals("/oauthapi/v2/token?appid=T&appkey=S&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fierp"
				+ "&grant_type=authorization_code&code=C1", CALLS.get(0));
		assertEquals("W1", link.getModel().getValue("attr9"));
		assertEquals("金山文档认证成功，请保存。", Journal.last("success"));
		authorise("dc.oauth.WpsLinkDatabaseLinkFormPlugin", "C2", true);
		assertEquals("认证失败,请检查信息是否填写正确，错误信息:{\"result\":1,\"msg\":\"invalid code\"}", Journal.last("error"));
	}
}
