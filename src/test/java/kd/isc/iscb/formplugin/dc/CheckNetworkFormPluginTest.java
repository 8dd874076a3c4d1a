/*
 * Tests the network check form for a database link. open() seeds one isc_database_link row and
 * opens the form for id 51. check() runs a check operation and drives the progress bar to 100,
 * which is when the result text is read. The checks are run against a local HTTP server and
 * against a port known to be closed.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class CheckNetworkFormPluginTest {
	/**
	 * Restarts the host with only the given link row, so each open starts from clean data.
	 */
	private static FormView open(String link) {
		Host.start("{\"entities\": {\"isc_database_link\": [" + link + "]}}");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_check_network");
		p.setCustomParam("id", 51);
		return Host.open(p, List.of("dc.CheckNetworkFormPlugin"));
	}

	/**
	 * The result is read only after progress reaches 100. The percent assertion confirms the bar
	 * actually got there.
	 */
	private static String check(FormView view, String op) {
		Host.act(view, "op:" + op);
		Host.act(view, "progress:progressbarap=100");
		assertEquals(100, ((ProgressBar) view.getControl("progressbarap")).getPercent());
		return (String) view.getModel().getValue("check_result");
	}

	@Test
	void checksTheLinksServerFromThisMachine() throws Exception {
		// Binding to port 0 picks a free port. The handler replies 204 with no body (length -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(204, -1);
			x.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			FormView view = open("{\"id\": 51, \"database_type\": \"eas\", \"server_ip\": \"127.0.0.1\", \"server_port\": \"" + port
					+ "\", \"http_protocal\": \"http\", \"web_app\": \"easweb\"}");
			// The URL is built from the link's protocol, IP, port and web_app.
			assertEquals("http://127.0.0.1:" + port + "/easweb", view.getModel().getValue("url"));
			assertTrue(Journal.texts("control").contains("btn_speed_test: visible=true"));
			assertTrue(check(view, "check_curl").startsWith("curl http://127.0.0.1:" + port + "/easweb：HTTP 204"));
			assertTrue(check(view, "check_telnet").contains("连接成功"));
			assertTrue(check(view, "speed_test").endsWith("ms。"));
			// The second-to-last control entry shows the speed test button enabled again after the
			// run.
			assertEquals("btn_speed_test: enabled=true", Journal.texts("control").get(Journal.texts("control").size() - 2));
		} finally {
			server.stop(0);
		}
		// Opening a ServerSocket on port 0 reserves a free port. Closing it after the port is set
		// makes the telnet check fail to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			FormView view = open("{\"id\": 51, \"database_type\": \"eas\", \"server_ip\": \"127.0.0.1\"}");
			Host.act(view, "set:port=" + closed.getLocalPort());
			closed.close();
			assertTrue(check(view, "check_telnet").contains("连接失败"));
		}
	}

	@Test
	void refusesChecksWithoutTheirAddress() {
		// An h2 link has no address fields, and the speed test button is hidden.
		FormView view = open("{\"id\": 51, \"database_type\": \"h2\"}");
		assertTrue(Journal.texts("control").contains("btn_speed_test: visible=false"));
		Host.act(view, "op:check_ping");
		// Each check's error appears in an opened dialog rather than as a tip.
		assertTrue(Journal.last("open").contains("ip或域名为空"));
		Host.act(view, "set:ip=127.0.0.1");
		Host.act(view, "op:check_telnet");
		assertTrue(Journal.last("open").contains("网络端口不合法"));
		Host.act(view, "op:check_curl");
		assertTrue(Journal.last("open").contains("curl检查时url不能为空"));
		// Pulls the dialog's message field out of the open entry with a regex.
		assertEquals("网络检查出错", Journal.last("open").replaceAll(".*\"message\":\"([^\"]*)\".*", "$1"));
	}
}
