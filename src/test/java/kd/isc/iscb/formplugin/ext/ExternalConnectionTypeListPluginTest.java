/*
 * Plays the connection-type list plugin over ext.json to check three things: admin-only toolbar
 * buttons, the export and import operations, and that enabling a type refreshes the connection
 * environment. run builds the argument array by hand, with the plugin name, list mode and data
 * file first and the test's actions after them. The user-type property and the DatabaseType
 * environment are global, and both are reset after each test.
 */
package kd.isc.iscb.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;

class ExternalConnectionTypeListPluginTest {
	@AfterEach
	void noAdmin() {
		System.clearProperty("interface_center.user.type");
		DatabaseType.resetEnvironment();
	}

	private static FormView run(String... actions) throws Exception {
		// The 4 extra slots match the four fixed prefix arguments copied in first. The actions
		// therefore start at index 4.
		String[] args = new String[actions.length + 4];
		System.arraycopy(new String[] { "ext.ExternalConnectionTypeListPlugin", "--list", "--data", "src/test/resources/ext/ext.json" }, 0, args, 0, 4);
		System.arraycopy(actions, 0, args, 4, actions.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	@Test
	void toolbarLinkExportAndImport() throws Exception {
		// As a non-admin, the new and export buttons are hidden, and the link on row number 1
		// opens type pk 12.
		run("link:number=1");
		assertTrue(Journal.texts("control").containsAll(List.of("tblnew: visible=false", "exporttype: visible=false")));
		assertEquals("isc_connection_type_x pk=12", Journal.texts("open").get(0));
		System.setProperty("interface_center.user.type", "admin");
		run("select:11", "op:exporttype", "op:exportzip", "op:importtype");
		assertTrue(Journal.texts("control").contains("exporttype: visible=true"));
		// The download entry is a file URI, which is why it is turned back into a path through
		// URI.create before reading. The exported JSON must contain the selected type's number,
		// my_api.
		String file = Journal.last("download");
		assertTrue(file.endsWith("isc_connection_type_x.json"), file);
		assertTrue(new String(Files.readAllBytes(Paths.get(java.net.URI.create(file))), "UTF-8").contains("\"number\":\"my_api\""));
		assertTrue(Journal.texts("open").containsAll(List.of("isc_export_progress \"导出zip包\" {\"data\":\"11\",\"entity\":\"isc_connection_type_x\"}",
				"isc_import_schema \"导入\" {\"entityName\":\"isc_connection_type_x\"} callback=importschema")));
	}

	@Test
	void enableResetsTheConnectionEnvironment() throws Exception {
		// Only row 12 is selected, but the factory changed below belongs to type 11, which is
		// my_api.
		FormView list = run("select:12");
		assertTrue(DatabaseType.get("my_api") instanceof kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory);
		kd.bos.dataentity.entity.DynamicObject type = Store.get("isc_connection_type", 11L);
		type.set("factory_class", JdbcConnectionFactory.class.getName());
		Store.save(type);
		Host.act(list, "op:disable");
		// Disabling leaves the environment as it was, so my_api still resolves to the extensible
		// factory.
		assertTrue(DatabaseType.get("my_api") instanceof kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory);
		// Enabling stores enable "1" and also reloads the whole environment. That is why my_api,
		// which is not the selected row, now resolves to the JDBC factory.
		Host.act(list, "op:enable");
		assertEquals("1", Store.get("isc_connection_type_x", 12L).get("enable"));
		assertTrue(DatabaseType.get("my_api") instanceof JdbcConnectionFactory);
	}
}
