/*
 * Runs the API list plugins on the api.json data and checks what each operation opens, saves or
 * reports. The base list operations are driven through the micro-service list; the tests then
 * cover batch registration and preset import for micro-services, XDM import for external APIs, and
 * preset-row guards, logging switch and category moves for script APIs. A category move is also
 * checked for the extended-script and service-flow lists.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static kd.isc.iscb.formplugin.apic.Apic.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;

/** The API lists: the base's operations, and those of the micro-service, external and script API lists. */
class ApiListPluginsTest {
	@Test
	void baseOperationsOnTheSelectedApi() throws Exception {
		// One run on selected row 102 (enabled API ms_on) checks test, log, PDF, topology and
		// category; link:number=0 opens row 101, and op:new opens a blank isc_apic_mservice bill,
		// which is the last open entry.
		run("api.json", "apic.MicroServiceApiListPlugin", "--list", "select:102", "op:test", "op:view_log", "op:gen_pdf",
				"op:topology", "op:modify_category", "link:number=0", "op:new");
		assertTrue(has("open", "isc_api_test \"API测试\""));
		assertTrue(has("open", "\"apiPkValue\":102"));
		assertTrue(has("open", "list isc_apic_log filter=[api.id = 102]"));
		assertTrue(Journal.last("download").endsWith("已启用服务_ms_on.pdf"));
		assertTrue(has("open", "isc_topology_view \"微服务API:ms_on\" {\"type\":\"isc_apic_mservice\",\"id\":102}"));
		assertTrue(has("open", "list isc_schema_category \"方案分类\" callback=modify_category"));
		assertTrue(has("open", "isc_apic_mservice pk=101"));
		assertEquals("isc_apic_mservice", Journal.last("open"));
	}

	@Test
	void microServicesRegisterInBatchAndImportThePresetOnes() throws Exception {
		// Closing the batch-register form with refreshMservice refreshes the list to 2 rows; the
		// preset import job reports 1/1 and stores number iscb_ServiceFactory_ping under id
		// 900001.
		run("api.json", "apic.MicroServiceApiListPlugin", "--list", "op:batch_register", "close:refreshMservice", "op:import_isc_mservice");
		assertTrue(has("open", "isc_apic_mservice_batch \"批量登记微服务\" callback=refreshMservice"));
		assertTrue(has("control", "billlistap: rows=2"));
		assertTrue(has("job", "预置集成云微服务导入: S 已导入 1/1"));
		assertEquals("iscb_ServiceFactory_ping", stored("isc_apic_mservice", 900001L, "number"));
	}

	@Test
	void externalApisImportFromXdm() throws Exception {
		run("api.json", "apic.ExternalApiListPlugin", "--list", "op:import_by_xdm_api");
		assertTrue(has("open", "isc_import_api \"导入华为XDM API\" {\"format_type\":\"XDM\",\"api_entity\":\"isc_apic_for_external_api\"}"));
	}

	@Test
	void scriptApisGuardPresetRowsAndSwitchLogging() throws Exception {
		// With rows 201 and 202 selected, delete is refused because the selection holds preset
		// data, so nothing is deleted, and the category change is refused too; turning on logging
		// still sets record_log of 201 to 1.
		run("api.json", "apic.ScriptApiListPlugin", "--list", "select:201,202", "op:delete", "op:modify_category", "op:turn_on_logging");
		assertEquals("预置数据，不允许启用/禁用/删除操作。", Journal.texts("tip").get(0));
		assertEquals("所选数据中包含预置数据，不允许批量修改分类操作。", Journal.last("tip"));
		assertTrue(Journal.texts("deleted").isEmpty());
		assertEquals("1", stored("isc_apic_script", 201L, "record_log"));
		assertEquals("记录API调用日志开关：已打开", Journal.last("success"));

		// With only row 202 selected, turning on logging reports no success; importing by WSDL URL
		// opens a form that calls back with receive_wsdl_data.
		run("api.json", "apic.ScriptApiListPlugin", "--list", "select:202", "op:turn_on_logging", "op:import_by_wsdl_file", "op:import_by_wsdl_url");
		assertTrue(Journal.texts("success").isEmpty());
		assertTrue(has("open", "isc_import_wsdl_url callback=receive_wsdl_data"));
	}

	@Test
	void modifyCategoryMovesScriptExtendedScriptAndFlowApis() throws Exception {
		// The category dialog closes with the chosen group id ([61] or [66]); script,
		// extended-script and service-flow APIs each store that group.
		run("api.json", "apic.ScriptApiListPlugin", "--list", "select:201", "op:modify_category", "close:modify_category=[61]");
		assertEquals("批量修改分类成功。", Journal.last("success"));
		run("api.json", "ext.ExternalScriptApiListPlugin", "--list", "select:951", "op:modify_category", "close:modify_category=[66]");
		assertTrue(Journal.last("saved").contains("group=66"));
		run("api.json", "apic.ServiceFlowApiListPlugin", "--list", "select:431", "op:modify_category", "close:modify_category=[61]");
		assertEquals("供应链类", ((DynamicObject) stored("isc_apic_by_sf", 431L, "group")).get("name"));
	}
}
