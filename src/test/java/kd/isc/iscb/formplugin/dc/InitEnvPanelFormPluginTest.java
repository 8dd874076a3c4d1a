/*
 * Checks the environment-initialization panel for three database links: a remote link served by
 * the in-test RemoteSystem connector over an H2 memory database, this system's own link, and a
 * plain h2 link. RemoteSystem turns each requested InitData item into a table named after it, so a
 * check reports whether that table exists, and init creates it when the password is "pw". The
 * tests drive check_env and init_env and read the status texts, the font colors and the opened
 * message forms from the journal.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.dc.s.InitData;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;

class InitEnvPanelFormPluginTest {
	/** The remote system: each item of its environment is a table of its database, set up with the admin password "pw". */
	public static class RemoteSystem extends JdbcConnectionFactory {
		/**
		 * A null password makes items only report state; it never creates a table.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public <R> Map<String, R> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String pwd) {
			return (Map<String, R>) items(cn, data, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <R> Map<String, R> initEnv(ConnectionWrapper cn, Map<String, Object> data, String pwd) {
			return (Map<String, R>) items(cn, data, pwd);
		}

		/**
		 * init_type is a bitmask, and an item is handled only when its value bit is set in it.
		 * Results are keyed by item name in enum order, and each is one of four outcomes: error
		 * for a missing table with a wrong password, complete after creating it with "pw", or
		 * need-not-init and need-init when no password is given.
		 */
		private Map<String, InitResult> items(ConnectionWrapper cn, Map<String, Object> data, String pwd) {
			Map<String, InitResult> out = new LinkedHashMap<>();
			for (InitData item : InitData.values()) {
				if (((Integer) data.get("init_type") & item.getValue()) != 0) {
					try (Statement st = cn.getConnection().createStatement()) {
						// count(*) always yields one row, so next() only moves onto it; the name
						// is upper-cased because H2 stores unquoted table names in upper case.
						boolean there = st.executeQuery("select count(*) from information_schema.tables where table_name = 'T_"
								+ item.name().toUpperCase() + "'").next() && st.getResultSet().getInt(1) > 0;
						// Example: password "bad" and no table gives INIT_ERROR with the detail
						// "bad password for Bindings" for the event item.
						if (pwd != null && !there && !"pw".equals(pwd)) {
							out.put(item.name(), new InitResult(InitStatus.INIT_ERROR, "bad password for " + item));
						} else if (pwd != null && !there) {
							// The unquoted lower-case name is folded to upper case by H2, so the
							// next check finds T_<NAME>.
							st.execute("create table t_" + item.name() + " (fid int)");
							out.put(item.name(), new InitResult(InitStatus.INIT_COMPLETE, null));
						} else {
							out.put(item.name(), new InitResult(there ? InitStatus.NEED_NOT_INIT : InitStatus.NEED_INIT, null));
						}
					} catch (SQLException e) {
						// The SQLException is wrapped so that it surfaces as an unchecked
						// exception.
						throw new IllegalStateException(e);
					}
				}
			}
			return out;
		}
	}

	private static FormView open(long id) {
		// Each call restarts the host. The remote URL carries System.nanoTime, so every open gets
		// a fresh, empty memory database, and DB_CLOSE_DELAY=-1 keeps that database alive between
		// connections. Link 2 uses this system's own type and link 3 a plain h2 type.
		Host.start("{\"entities\": {\"isc_connection_type\": [{\"id\": 9, \"number\": \"remote\", \"factory_class\": \""
				+ RemoteSystem.class.getName() + "\"}], \"isc_database_link\": [{\"id\": 1, \"number\": \"r\", \"database_type\": \"remote\","
				+ " \"user\": \"sa\", \"url\": \"jdbc:h2:mem:i4env" + System.nanoTime() + ";DB_CLOSE_DELAY=-1\"},"
				+ " {\"id\": 2, \"number\": \"me\", \"database_type\": \"self\"}, {\"id\": 3, \"number\": \"h\", \"database_type\": \"h2\","
				+ " \"user\": \"sa\", \"url\": \"jdbc:h2:mem:i4plain\"}]}}");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_init_env_panel");
		// The id param picks which database link the panel works on.
		p.setCustomParam("id", id);
		return Host.open(p, List.of("dc.InitEnvPanelFormPlugin"));
	}

	@Test
	void checksAndSetsUpTheRemoteEnvironment() {
		FormView view = open(1);
		assertEquals("检查状态", view.getModel().getValue("textfield1"));
		assertTrue(Journal.texts("control").contains("password: visible=true"));
		// No tables exist yet, so the first check reports that init is needed and marks the items
		// red.
		Host.act(view, "op:check_env");
		assertEquals("需要初始化", view.getModel().getValue("is_log_inited"));
		assertTrue(Journal.texts("control").contains("is_authority_inited: metadata={fc=red}"));
		// A wrong password makes the event item fail; clicking its log opens a message carrying
		// the connector's detail.
		Host.act(view, "set:password=bad");
		Host.act(view, "op:init_env");
		assertEquals("初始化失败", view.getModel().getValue("event_init_log"));
		Host.act(view, "click:event_init_log");
		assertEquals("isc_biz_message {\"message\":\"事件绑定初始化异常信息\",\"detail\":\"bad password for Bindings\"}", Journal.last("open"));
		// The right password creates the tables, and a success clears the earlier error tag.
		Host.act(view, "set:password=pw");
		Host.act(view, "op:init_env");
		assertEquals("初始化完成", view.getModel().getValue("authority_init_log"));
		assertEquals("", view.getModel().getValue("event_init_error_tag"));
		// A second check finds the tables, reports that no init is needed, turns the items black
		// and enables OK.
		Host.act(view, "op:check_env");
		assertEquals("无需初始化", view.getModel().getValue("is_event_inited"));
		assertTrue(Journal.texts("control").contains("is_event_inited: metadata={fc=black}"));
		assertEquals("btnok: enabled=true", Journal.last("control"));
	}

	@Test
	void setsUpThisSystemsEnvironment() {
		// This system's own link is checked and initialised without any password.
		FormView view = open(2);
		Host.act(view, "op:check_env");
		assertEquals("需要初始化", view.getModel().getValue("is_event_inited"));
		Host.act(view, "op:init_env");
		assertEquals("初始化完成", view.getModel().getValue("log_init_log"));
		Host.act(view, "op:check_env");
		assertEquals("无需初始化", view.getModel().getValue("is_authority_inited"));
	}

	@Test
	void hidesThePasswordOfThisSystemAndReportsConnectorErrors() {
		// The password field is hidden for this system's own link, while the plain h2 connector
		// answers a check with a message that it cannot check a remote environment.
		open(2);
		assertTrue(Journal.texts("control").contains("password: visible=false"));
		FormView view = open(3);
		Host.act(view, "op:check_env");
		assertTrue(Journal.last("open").contains("不支持检查远程环境"));
	}
}
