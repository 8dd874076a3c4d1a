/*
 * Tests the connection type list plugin on two seeded types: a preset mysql type with a logo and
 * domain, and a non-preset my_api type with neither. It covers logo and domain display, refusals
 * for deleting presets and for toggling published API types, export and import, the confirmed
 * rebuild of preset types, and the cloud update that fails once the ISC_PROC_ENV property is set.
 * The @AfterEach hook clears that property so the other tests are not affected.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Databases;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class ConnectionTypeListPluginTest {
	/**
	 * Row 2 has no logo or domain and enable is 0, which the default-value and enable assertions
	 * depend on.
	 */
	private static final String DATA = "{\"entities\": {\"isc_connection_type\": ["
			+ "{\"id\": 1, \"number\": \"mysql\", \"logo\": \"mysql_logo.png\", \"domain\": \"D\", \"preset\": true, \"config_form\": \"isc_database_link\"},"
			+ "{\"id\": 2, \"number\": \"my_api\", \"preset\": false, \"config_form\": \"isc_cn_my_api\", \"enable\": \"0\"}]}}";

	/**
	 * Clears the system property set in exportsImportsAndOpensRelatedForms.
	 */
	@AfterEach
	void prodOff() {
		System.clearProperty("ISC_PROC_ENV");
	}

	private static ListView open() {
		Host.start(DATA);
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("isc_connection_type");
		return (ListView) Host.open(p, List.of("dc.ConnectionTypeListPlugin"));
	}

	@Test
	void showsLogosAndProtectsPresetAndPublishedTypes() throws Exception {
		ListView list = open();
		List<DynamicObject> rows = list.getBillList().getRows();
		// Logos resolve to a connection_type_logo path, and a missing logo falls back to
		// default_logo.png.
		assertTrue(rows.get(0).getString("logo").endsWith("/kingdee/isc/connection_type_logo/mysql_logo.png"));
		assertTrue(rows.get(1).getString("logo").endsWith("/default_logo.png"));
		assertEquals("D", rows.get(0).get("domain"));
		// A missing domain shows as Domain.L.
		assertEquals(ConnectionTypeChooseFormPlugin.Domain.L, rows.get(1).get("domain"));
		// With a preset in the selection the whole delete is refused, so both rows remain.
		Host.act(list, "select:1,2");
		Host.act(list, "op:delete");
		assertEquals("预置连接类型不允许删除。", Journal.last("error"));
		assertEquals(2, Store.rows("isc_connection_type").size());
		// Makes isc_cn_my_api a child form of isc_cn_config, which is what makes type 2 count as a
		// third-party API published to integration. Enabling it is then refused and enable stays
		// 0.
		try (Connection cn = Databases.connect("sys.meta"); Statement st = cn.createStatement()) {
			st.execute("insert into t_meta_formdesign values ('p', 'isc_cn_config', null), ('c', 'isc_cn_my_api', 'p')");
		}
		Host.act(list, "select:2");
		Host.act(list, "op:enable");
		assertEquals("第三方接口发布到集成管理的连接类型，不允许启用/禁用。", Journal.last("error"));
		assertEquals("0", Store.get("isc_connection_type", 2L).get("enable"));
		// A preset type can still be disabled.
		Host.act(list, "select:1");
		Host.act(list, "op:disable");
		assertEquals("0", Store.get("isc_connection_type", 1L).get("enable"));
	}

	@Test
	void exportsImportsAndOpensRelatedForms() throws Exception {
		ListView list = open();
		Host.act(list, "select:1");
		Host.act(list, "op:exporttype");
		assertTrue(Journal.last("download").endsWith("isc_connection_type.json"));
		Host.act(list, "op:exportzip");
		assertEquals("isc_export_progress \"导出zip包\" {\"data\":\"1\",\"entity\":\"isc_connection_type\"}", Journal.last("open"));
		Host.act(list, "op:show_history");
		// History opens the operation log filtered on the type's number.
		assertEquals("list isc_operation_log \"操作日志\" filter=[number = mysql]", Journal.last("open"));
		// The link on row 1 opens type 2.
		Host.act(list, "link:number=1");
		assertEquals("isc_connection_type pk=2", Journal.last("open"));
		Host.act(list, "op:importtype");
		assertTrue(Journal.last("open").startsWith("isc_import_schema \"导入\" {\"entityName\":\"isc_connection_type\"}"));
		// Rebuild starts no job until the updateLinkType confirm is answered Yes.
		Host.act(list, "op:rebuild");
		assertNull(Journal.last("job"));
		Host.act(list, "confirm:updateLinkType=Yes");
		assertEquals("更新预置连接类型: S 已导入 1/1", Journal.last("job"));
		// The rebuild imports the preset type 900101 with the JDBC factory class.
		assertEquals("kd.isc.iscb.platform.core.connector.JdbcConnectionFactory", Store.get("isc_connection_type", 900101L).get("factory_class"));
		Host.act(list, "op:update_cloud_res");
		assertTrue(Journal.last("open").matches("isc_job_progress \"更新云端资源\" \\{\"job_id\":\\d+\\} callback=update_cloud_cn_type"));
		// With ISC_PROC_ENV set to true, the cloud update throws.
		System.setProperty("ISC_PROC_ENV", "true");
		assertThrows(RuntimeException.class, () -> Host.act(list, "op:update_cloud_res"));
	}

	@Test
	void exportsTheSelectedRowsAsOneZip() throws Exception {
		ListView list = open();
		Host.act(list, "op:exportzip");
		// A zip export with nothing selected is refused.
		assertEquals("未指定实体或未选择数据行！", Journal.last("error"));
		Host.act(list, "select:1,2");
		// Each Host.act returns a view. This chain starts the export, moves to the progress form
		// and advances it, and the download entry appears afterwards.
		Host.act(Host.act(Host.act(list, "op:exportzip"), "focus:isc_export_progress"), "progress:progressbarap=50");
		// The download entry starts with the file URI, which is followed by other text after a
		// space.
		try (ZipFile zip = new ZipFile(Paths.get(URI.create(Journal.last("download").split(" ")[0])).toFile())) {
			// The zip holds one entry per selected type, named by its number, in selection order.
			assertEquals("[mysql.json, my_api.json]", zip.stream().map(ZipEntry::getName).toList().toString());
		}
	}
}
