/*
 * Tests the data comparison node editor. The schema parameter fills the scheme list and one
 * parameter row per input of that scheme. A property pick fills a variable cell. btnok checks the
 * title, then the scheme, then each parameter, before returning title, scheme, description, state
 * variable and inputs.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class DataCompEditorFormPluginTest {
	@Test
	void initAndSchemeChangeFillTheParams() throws Exception {
		FormView view = edit("DataCompEditorFormPlugin", "--param", "schema=cmp1", "--param", "input={\"org\":{\"param_var\":\"ids\"}}");
		assertEquals("cmp1=订单对比(cmp1)", items(view, "schema"));
		assertEquals("org,组织,ids", column(view, "entryentity", "param_name") + "," + column(view, "entryentity", "param_title")
				+ "," + column(view, "entryentity", "param_var"));
		// The dblcell action on row 0 of param_var opens the property picker. Its close payload,
		// keyed param_var, sets that cell to the full_number.
		view = edit("DataCompEditorFormPlugin", "set:schema=cmp1", "click:view", "close:view", "dblcell:entryentity=param_var,0",
				"close:get_property={\"key\":\"param_var\",\"full_number\":\"src.number\"}");
		assertEquals("src.number", column(view, "entryentity", "param_var"));
		// The view click opens the comparison scheme with pk 51 and callback view.
		assertEquals("isc_data_comp pk=51 {\"disable_view_trace\":false} callback=view", Journal.texts("open").get(0));
		// With released_id given, the stored fixed value 100 is shown in the fixed column.
		view = play("DataCompEditorFormPlugin", "--param", "released_id=9", "--param", "schema=cmp1", "--param", "description=订单对比",
				"--param", "input={\"org\":{\"param_var_fixed\":\"100\"}}");
		assertEquals("cmp1=订单对比(cmp1),100", items(view, "schema") + "," + column(view, "entryentity", "param_var_fixed"));
	}

	@Test
	void confirmChecksTitleAndParams() throws Exception {
		// Confirm stops at the first gap, in this order: no title, then no scheme, then org with
		// neither a variable nor a fixed value.
		FormView view = edit("DataCompEditorFormPlugin", "op:btnok");
		assertEquals("请填写标题。", Journal.last("tip"));
		Host.act(view, "set:title=对比");
		Host.act(view, "op:btnok");
		assertEquals("参数不能为空。", Journal.last("tip"));
		Host.act(view, "set:schema=cmp1");
		Host.act(view, "op:btnok");
		assertEquals("输入变量 org的参数赋值不能为空。", Journal.last("tip"));
		Host.act(view, "set:param_var_fixed=100");
		Host.act(view, "click:state_var");
		Host.act(view, "close:get_property={\"key\":\"state_var\",\"full_number\":\"res\"}");
		Host.act(view, "op:btnok");
		assertEquals("对比,cmp1,订单对比,res", returned(view).get("title") + "," + returned(view).get("schema") + ","
				+ returned(view).get("description") + "," + returned(view).get("state_var"));
		assertEquals("100", ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) returned(view).get("input")).get("org")).get("param_var_fixed"));
	}
}
