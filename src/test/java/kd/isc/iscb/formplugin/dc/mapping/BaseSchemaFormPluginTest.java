/*
 * Drives the base schema form through MappingHost on the shared mapping data and checks the
 * results in the model and the journal. Picking an integration object fills the model's fields.
 * Saving is refused when that object already has a model. The sync, data and log operations behave
 * differently with and without a saved record. Each test replays its actions in the order given.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.control;
import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Journal;

class BaseSchemaFormPluginTest {
	private static final String FORM = "dc.mapping.BaseSchemaFormPlugin";

	@Test
	void theObjectSetsUpTheFieldsAndMayHaveOneModelOnly() throws Exception {
		// f7:data_schema=109 picks object 109 as if from its lookup, and the name, number, data
		// source and the number and name fields are all filled from it.
		IDataModel m = play(FORM, "--entity", "isc_base_schema", "f7:data_schema=109").getModel();
		assertEquals("HR-部门/t_dept/12/dept_code/dept_name", m.getValue("name") + "/" + m.getValue("number") + "/"
				+ m.getValue("data_source_id") + "/" + m.getValue("number_field") + "/" + m.getValue("name_field"));
		assertEquals("items=[fid=fid, dept_name=dept_name, dept_code=dept_code]", control("cus_field3"));
		// Setting 108 and then 102 hides number_field and then shows it again. Object 102 already
		// has a model, so the save logs an error and nothing is saved.
		m = play(FORM, "--entity", "isc_base_schema", "set:data_schema=108", "set:data_schema=102", "op:save").getModel();
		assertEquals("[number_field: visible=false, number_field: visible=true]", Journal.texts("control").stream()
				.filter(s -> s.startsWith("number_field: visible")).toList().toString());
		assertEquals("fnumber/fname", m.getValue("number_field") + "/" + m.getValue("name_field"));
		assertEquals("该集成对象已存在基础资料模型[t_tar_unit]", Journal.last("error"));
		assertTrue(Journal.texts("saved").isEmpty());
		// Record 202 opened with SCHEMA_NOT_EDITABLE locks the data_schema control, but a name
		// change is still saved.
		play(FORM, "--entity", "isc_base_schema", "--pk", "202", "--param", "SCHEMA_NOT_EDITABLE=true", "set:name=HR单位", "op:save");
		assertEquals("enabled=false", control("data_schema"));
		assertTrue(Journal.last("saved").startsWith("isc_base_schema#202 "));
	}

	@Test
	void syncDataNeedsASavedModel() throws Exception {
		play(FORM, "--entity", "isc_base_schema", "op:sync_data");
		assertEquals("请先保存当前记录再操作同步任务", Journal.last("message"));
		assertTrue(Journal.texts("job").isEmpty());
		play(FORM, "--entity", "isc_base_schema", "--pk", "201", "op:sync_data");
		assertEquals("[同步参照数据：t_src_unit: S 同步3条，删除0条。]", Journal.texts("job").toString());
		assertTrue(Journal.last("open").startsWith("isc_job_progress \"同步参照数据：t_src_unit\""));
	}

	@Test
	void opensTheDataAndLogsOfTheModel() throws Exception {
		play(FORM, "--entity", "isc_base_schema", "--pk", "201", "op:view_data", "op:view_log");
		assertEquals("[list isc_basic_data filter=[baseschema = 201], list isc_sync_data_log filter=[base_schema = 201]]",
				Journal.texts("open").toString());
	}
}
