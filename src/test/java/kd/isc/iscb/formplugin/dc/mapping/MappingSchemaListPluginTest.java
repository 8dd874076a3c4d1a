/*
 * Tests the value conversion rule list. Auto match and base data sync run only for manual-mapping
 * rules, and only while neither side has a running sync log. Other operations open the rule's
 * data, logs, test, export and import forms, open each side's base schema, and find where a rule
 * is used. Data matching opens, with base schemas created where missing, and the toolbar follows
 * the clicked row. In the data, rule 302 is refused as not manual-mapping, and rule 301 links base
 * schemas 201 and 202.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.control;
import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.playWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

class MappingSchemaListPluginTest {
	private static final String LIST = "dc.mapping.MappingSchemaListPlugin";

	@Test
	void autoMatchRunsForManualMappingRulesWhoseDataAreSynced() throws Exception {
		play(LIST, "--list", "select:302", "op:auto_map");
		assertEquals("只有人工映射类型的值转换规则才能触发自动匹配", Journal.last("message"));
		play(LIST, "--list", "select:301", "op:auto_map");
		assertTrue(Journal.last("message").startsWith("已触发自动匹配"));
		// The match saves a new mapping from source 3 to target 9 with enable=0.
		assertTrue(Journal.texts("saved").stream().anyMatch(s -> s.startsWith("isc_mapping_data#")
				&& s.contains("source_id=3, target_id=9") && s.contains("enable=0")), Journal.texts("saved").toString());

		// %s is the base schema whose sync log is marked running (state R).
		String running = "{\"entities\": {\"isc_sync_data_log\": [{\"base_schema\": %s, \"state\": \"R\"}]}}";
		// A running target log blocks the match with a message naming t_tar_unit and saves
		// nothing. The 201 case below gives the source message instead.
		playWith(String.format(running, 202), LIST, "--list", "select:301", "op:auto_map");
		assertTrue(Journal.last("open").matches("isc_biz_message .*目标集成基础数据尚未同步完成.*目标集成基础数据编码：t_tar_unit.*"));
		assertTrue(Journal.texts("saved").isEmpty());
		playWith(String.format(running, 201), LIST, "--list", "select:301", "op:auto_map");
		assertTrue(Journal.last("open").contains("源集成基础数据编码：t_src_unit"));
	}

	@Test
	void syncBaseDataSyncsBothSidesOfManualMappingRules() throws Exception {
		// Both sides sync as two jobs, source first, and the target sync saves the new BOX row.
		play(LIST, "--list", "select:301", "op:sync_base_data");
		assertEquals("[同步参照数据：t_src_unit: S 同步3条，删除0条。, 同步参照数据：t_tar_unit: S 同步4条，删除0条。]",
				Journal.texts("job").toString());
		assertTrue(Journal.texts("saved").stream().anyMatch(s -> s.contains("oid=10, number=BOX")));
		assertTrue(Journal.last("message").startsWith("基础数据目前正在同步中"));
		play(LIST, "--list", "select:302", "op:sync_base_data");
		assertEquals("只有人工映射类型的值转换规则才能触发同步数据", Journal.last("message"));
		assertTrue(Journal.texts("job").isEmpty());
	}

	@Test
	void opensTheRuleDataLogsTestAndImport() throws Exception {
		play(LIST, "--list", "select:301", "op:view_data", "op:view_log", "op:test", "op:exportzip", "op:import_rule",
				"close:importschema");
		assertEquals("[list isc_mapping_data filter=[mapping_rule = 301], list isc_sync_data_log filter=[mapping_rule = 301], "
				+ "isc_val_conver_rule_test \"测试\" {\"id\":301} callback=donothing, "
				+ "isc_export_progress \"导出zip包\" {\"data\":\"301\",\"entity\":\"isc_value_conver_rule\"}, "
				+ "isc_import_schema \"导入\" {\"entityName\":\"isc_value_conver_rule\"} callback=importschema]",
				Journal.texts("open").toString());
		// the list is read again when the import closes
		assertEquals(2, Journal.texts("control").stream().filter(s -> s.startsWith("billlistap: rows=4")).count());
		// Exporting rules 301 and 304 together downloads a single JSON file named after the
		// entity.
		play(LIST, "--list", "select:301,304", "op:export_rule");
		assertTrue(Journal.last("download").endsWith("isc_value_conver_rule.json"));
	}

	@Test
	void viewsTheBaseSchemaOfEachSide() throws Exception {
		// Rule 303 has no target base schema, so viewing it only gives the not-found tip.
		play(LIST, "--list", "select:301", "op:view_src_model", "op:view_tar_model", "select:303", "op:view_tar_model");
		assertEquals("[isc_base_schema pk=201, isc_base_schema pk=202]", Journal.texts("open").toString());
		assertEquals("查看的模型不存在!", Journal.last("tip"));
	}

	@Test
	void findsWhereTheRuleIsUsed() throws Exception {
		// Each find operation opens a list filtered by the ids of the records that use the rule.
		// Rule 304 is used by no composite rule, so its id list is empty.
		play(LIST, "--list", "select:301", "op:find_dc_schema", "op:find_composite_rule", "op:find_service_flow", "select:304",
				"op:find_composite_rule");
		assertEquals("[list isc_data_copy filter=[id in [601]], list isc_value_conver_rule filter=[id in [304]], "
				+ "list isc_service_flow filter=[id in [701]], list isc_value_conver_rule filter=[id in []]]",
				Journal.texts("open").toString());
	}

	@Test
	void dataMatchingOpensWithBaseSchemasMadeWhereMissing() throws Exception {
		play(LIST, "--list", "select:302", "op:data_map");
		assertEquals("数据匹配只支持人工映射类型的值转换规则！", Journal.last("tip"));
		play(LIST, "--list", "select:301", "op:data_map");
		assertEquals("isc_data_mapping \"数据匹配\" {\"rule_id\":301,\"src_id\":201,\"tar_id\":202}", Journal.last("open"));
		// Rule 303 lacks both base schemas, so two are saved with new ids before the form opens
		// with them.
		play(LIST, "--list", "select:303", "op:data_map");
		assertEquals(2, Journal.texts("saved").stream().filter(s -> s.startsWith("isc_base_schema#")).count());
		assertTrue(Journal.last("open").matches("isc_data_mapping .*\\{\"rule_id\":303,\"src_id\":100000\\d,\"tar_id\":100000\\d}"));
	}

	@Test
	void toolbarFollowsTheClickedRule() throws Exception {
		// With no row clicked, the data matching button is hidden.
		play(LIST, "--list");
		assertEquals("visible=false", control("data_map_btn"));
		// Row 0 enables both view buttons and shows data matching, while row 1 disables and hides
		// them.
		play(LIST, "--list", "listrow:0");
		assertEquals("[enabled=true, enabled=true, visible=true]", "[" + control("btn_view_src") + ", "
				+ control("btn_view_tar") + ", " + control("data_map_btn") + "]");
		play(LIST, "--list", "listrow:1");
		assertEquals("[enabled=false, enabled=false, visible=false]", "[" + control("btn_view_src") + ", "
				+ control("btn_view_tar") + ", " + control("data_map_btn") + "]");
	}

	@Test
	void hyperlinkOpensTheRuleForViewing() throws Exception {
		// link:number=1 clicks the number link in row 1, which holds rule 302.
		play(LIST, "--list", "link:number=1");
		assertEquals("[isc_value_conver_rule pk=302]", Journal.texts("open").toString());
	}
}
