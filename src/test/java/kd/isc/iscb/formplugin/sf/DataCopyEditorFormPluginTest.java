/*
 * Tests the data copy editor. Its scheme list depends on schema_type: a stored trigger scheme trg1
 * selects the trigger type, and the copy type lists copy schemes. Picking a scheme refills the
 * parameter grid, or warns when the scheme has none. The filter test opens a column picker on the
 * scheme's object. It also checks that returndata needs a scheme and a filter, then returns
 * filters, the execution variable and the scheme's name, id, type and variable.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class DataCopyEditorFormPluginTest {
	@Test
	void initAndTypeOrSchemeChangeFillTheSchemesParams() throws Exception {
		FormView view = edit("DataCopyEditorFormPlugin", "--param", "schema={\"var\":\"trg1\"}", "--param",
				"param_entries=[{\"params_name\":\"org\",\"params_var\":\"ids\"}]");
		assertEquals("isc_data_copy_trigger,trg1=订单启动(trg1),params", value(view, "schema_type") + "," + items(view, "schema") + ","
				+ value(view, "filter_type"));
		assertEquals("org,组织,ids", column(view, "entryentity", "params_name") + "," + column(view, "entryentity", "params_label")
				+ "," + column(view, "entryentity", "params_var"));
		// Switching type empties the chosen scheme, so its value is null.
		Host.act(view, "set:schema_type=isc_data_copy");
		assertEquals("dc1=订单同步(dc1),dc2=订单回写(dc2),null", items(view, "schema") + "," + value(view, "schema"));
		Host.act(view, "set:schema=dc2");
		// dc2 has no parameters, so the tip is raised and the grid stays empty.
		assertEquals("该方案没有参数，请重新配置!", Journal.last("tip") + column(view, "entryentity", "params_name"));
		Host.act(view, "set:schema=dc1");
		Host.act(view, "click:vectorap");
		// Choosing dc1 fills the org row, and the icon opens that copy scheme with pk 31.
		assertEquals("org,isc_data_copy pk=31", column(view, "entryentity", "params_name") + "," + Journal.last("open"));
		view = play("DataCopyEditorFormPlugin", "--param", "released_id=9", "--param", "schema_type=isc_data_copy",
				"--param", "schema={\"var\":\"dc1\",\"id\":31}", "--param", "param_entries=[{\"params_name\":\"org\"}]", "op:returndata");
		assertEquals("dc1=订单同步(dc1),dc1,org", items(view, "schema") + "," + value(view, "schema") + ","
				+ column(view, "entryentity", "params_name"));
	}

	@Test
	void filterColumnsVariablesAndConfirm() throws Exception {
		// Without a scheme, the filter cell and confirm each raise their own tip.
		FormView view = edit("DataCopyEditorFormPlugin", "--param", "filter_type=filters", "dblcell:filter_entries=filter_column,0",
				"op:returndata");
		assertEquals("[请先选择方案类型或者方案!, 请配置过滤条件!]", Journal.texts("tip").toString());
		view = edit("DataCopyEditorFormPlugin", "--param", "title=执行", "--param", "schema={\"var\":\"trg1\"}",
				"--param", "filter_entries=[{\"filter_value_var\":\"ids\"}]", "dblcell:filter_entries=filter_column,0",
				"close:get_filter_column={\"number\":\"number\",\"name\":\"编号\"}", "click:execution_var",
				"close:get_property={\"key\":\"execution_var\",\"full_number\":\"res\"}", "op:returndata");
		// The picker gets the scheme's object id 21 and answers through get_filter_column. That
		// fills the column and label of row 0 while keeping its value variable.
		assertTrue(Journal.texts("open").get(0).endsWith("{\"id\":21} callback=get_filter_column"));
		assertEquals("[{filter_value_var=ids, filter_column=number, filter_label=编号}]", returned(view).get("filter_entries").toString());
		assertEquals("filters,res,{name=订单启动, id=41, schema_type=isc_data_copy_trigger, var=trg1}", returned(view).get("filter_type")
				+ "," + returned(view).get("execution_var") + "," + returned(view).get("schema"));
	}
}
