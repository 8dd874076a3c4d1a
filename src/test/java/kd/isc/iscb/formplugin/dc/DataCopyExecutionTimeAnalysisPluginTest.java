/*
 * Tests the time analysis form for one data copy execution (41 of scheme 31). open() splices JSON
 * fragments into the seeded scheme and execution, so each case changes only the target actions or
 * handler and the three stage times. The assertions check which stage is named longest, the pie
 * chart total, the read and load descriptions, and the label chosen for the load action.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DataCopyExecutionTimeAnalysisPluginTest {
	/**
	 * Each non-empty fragment begins with a comma and is appended inside the record's JSON object,
	 * so an empty string adds no fields.
	 */
	private static FormView open(String copy, String times) {
		Host.start("{\"entities\": {\"isc_data_source\": [{\"id\": 11, \"name\": \"源系统数据源名称很长\"}, {\"id\": 12, \"name\": \"CRM\"}],"
				+ "\"isc_metadata_schema\": [{\"id\": 21, \"name\": \"物料\", \"type\": \"ENTITY\", \"group\": 11},"
				+ "{\"id\": 22, \"name\": \"商品表\", \"type\": \"TABLE\", \"group\": 12}],"
				+ "\"isc_data_copy\": [{\"id\": 31, \"source_schema\": 21, \"target_schema\": 22" + copy + "}],"
				+ "\"isc_data_copy_execution\": [{\"id\": 41, \"data_copy_schama\": 31, \"real_target_system\": 11" + times + "}]}}");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_dc_time_analysis");
		p.setCustomParam("id", 41);
		return Host.open(p, List.of("dc.DataCopyExecutionTimeAnalysisPlugin"));
	}

	private static String label(FormView view, String key) {
		return ((Label) view.getControl(key)).getText();
	}

	@Test
	void showsTheLongestStageTipsAndBothSides() {
		FormView view = open(", \"target_actions\": [{\"tar_action_number\": \"save\"}, {\"tar_action_number\": \"audit\"}]",
				", \"read_time\": 120, \"convert_time\": 30, \"load_time\": 450");
		// Load at 450 beats read at 120 and convert at 30, so it is named longest and highlighted.
		// The total is 120+30+450=600.
		assertEquals("加载", label(view, "maxtimedesc"));
		assertTrue(Journal.texts("control").contains("loadtime: metadata={fc=#ff991c}"));
		assertTrue(Journal.texts("control").contains("piechartap: name=总计\n600\n毫秒"));
		assertEquals("120", label(view, "readtime"));
		// Both descriptions use the name of real_target_system 11, even for target schema 22,
		// whose own group is 12. The schema type is shown as 实体 or 数据表.
		assertEquals("源系统数据源名称很长【物料】实体", view.getModel().getValue("readdesc"));
		assertEquals("源系统数据源名称很长【商品表】数据表", view.getModel().getValue("loaddesc"));
		assertEquals("源系统数据源名称很长", label(view, "tarsystem"));
		// Target action numbers are joined with + in entry order.
		assertEquals("目标操作save+audit", label(view, "loaddescaction"));
		// The trigger entry has 3 rows and the load entry 4, independent of the times given.
		assertEquals(3, view.getModel().getEntryRowCount("triggerentity"));
		assertEquals(4, view.getModel().getEntryRowCount("loadentity"));
		// With no load_time, read at 90 beats convert at 10.
		view = open(", \"target_handler\": \"x.Handler\"", ", \"read_time\": 90, \"convert_time\": 10");
		assertEquals("读取", label(view, "maxtimedesc"));
		assertEquals("目标处理类", label(view, "loaddescaction"));
		// Load action label: a script tag gives 目标处理脚本 even when a handler is also set, a handler
		// alone gives 目标处理类, and neither gives 保存操作接口.
		assertEquals("保存操作接口", label(open("", ""), "loaddescaction"));
		assertEquals("目标处理脚本", label(open(", \"target_script_tag\": \"s\", \"target_handler\": \"h\"", ""), "loaddescaction"));
	}
}
