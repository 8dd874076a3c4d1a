/*
 * Tests the trigger editor. dc_trigger fills the trigger list and its parameter grid, keeping
 * stored variables matched by name. The icon opens the trigger scheme with pk 41, and a property
 * pick sets state_var. Confirm with the trigger cleared is refused with a tip. After the trigger
 * is chosen again, the rebuilt grid has a null variables_value, and confirm returns the trigger,
 * state variable and parameters and closes the form.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class DataCopyTriggerEditorFormPluginTest {
	@Test
	void triggerParamsVariablesAndConfirm() throws Exception {
		FormView view = edit("DataCopyTriggerEditorFormPlugin", "--param", "dc_trigger={\"var\":\"trg1\"}", "--param",
				"param_entries=[{\"params_name\":\"org\",\"variables_value\":\"ids\"}]", "click:vectorap", "click:state_var",
				"close:get_property={\"key\":\"state_var\",\"full_number\":\"res\"}");
		assertEquals("trg1=trg1-订单启动,org,ids,res", items(view, "dc_trigger") + "," + column(view, "param_entry", "params_name") + ","
				+ column(view, "param_entry", "variables_value") + "," + value(view, "state_var"));
		assertEquals("isc_data_copy_trigger pk=41", Journal.texts("open").get(0));
		Host.act(view, "set:dc_trigger=");
		Host.act(view, "op:returndata");
		assertEquals("[该启动方案没有参数，请重新配置!]", Journal.texts("tip").toString());
		Host.act(view, "set:dc_trigger=trg1");
		Host.act(view, "op:returndata");
		assertEquals("{name=订单启动, var=trg1, id=41},res,[{params_name=org, params_label=组织, params_data_type=string, variables_value=null}]",
				returned(view).get("dc_trigger") + "," + returned(view).get("state_var") + "," + returned(view).get("param_entries"));
		assertEquals("[isc_sf_data_copy_trigger_editor]", Journal.texts("close").toString());
	}
}
