/*
 * Tests the data copy node editor. data_copy names a copy scheme whose parameters fill the grid,
 * and stored variables are matched by parameter name. The icon opens the scheme and a property
 * pick sets the source variable. returndata refuses a scheme without parameters; otherwise it
 * returns the scheme's name, variable and id, with each parameter's label and type.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class DataCopyNodeEditorFormPluginTest {
	@Test
	void schemeParamsVariablesAndConfirm() throws Exception {
		FormView view = edit("DataCopyNodeEditorFormPlugin", "--param", "title=同步", "--param", "data_copy={\"var\":\"dc1\"}",
				"--param", "params_entry=[{\"params_name\":\"org\",\"params_var\":\"ids\"}]", "click:vectorap", "click:src_var",
				"close:get_property={\"key\":\"src_var\",\"full_number\":\"src\"}");
		assertEquals("dc1=dc1-订单同步,dc2=dc2-订单回写", items(view, "data_copy"));
		assertEquals("org,组织,ids,src", column(view, "entryentity", "params_name") + "," + column(view, "entryentity", "params_label")
				+ "," + column(view, "entryentity", "params_var") + "," + value(view, "src_var"));
		assertTrue(Journal.texts("open").contains("isc_data_copy pk=31"));
		Host.act(view, "set:data_copy=dc2");
		Host.act(view, "op:returndata");
		// Both the switch to dc2 and the confirm raise the same tip.
		assertEquals("[该集成方案没有参数，请重新配置!, 该集成方案没有参数，请重新配置!]", Journal.texts("tip").toString());
		Host.act(view, "set:data_copy=dc1");
		Host.act(view, "op:returndata");
		// Switching schemes rebuilt the grid, so params_var is now null.
		assertEquals("{name=订单同步, var=dc1, id=31},[{params_name=org, params_label=组织, params_data_type=string, params_var=null}]",
				returned(view).get("data_copy") + "," + returned(view).get("params_entry"));
		view = play("DataCopyNodeEditorFormPlugin", "--param", "data_copy={\"var\":\"dc1\",\"name\":\"订单同步\"}", "--param",
				"params_entry=[{\"params_name\":\"org\"}]", "op:returndata");
		// Under play, the stored name labels the item and confirm returns nothing.
		assertEquals("dc1=dc1 - 订单同步,org,null", items(view, "data_copy") + "," + column(view, "entryentity", "params_name") + ","
				+ view.getReturnData());
	}
}
