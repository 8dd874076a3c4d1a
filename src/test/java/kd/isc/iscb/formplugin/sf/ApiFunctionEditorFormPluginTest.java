/*
 * Exercises the API-and-function editor of a flow node. The func and input parameters fill the
 * function list and the input grid. The variable pickers and the failure-wait script editor write
 * back through close callbacks, and the view button opens the chosen script. Confirm checks that
 * the function fits the chosen type, then returns title, function, type, description and the input
 * and output maps.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class ApiFunctionEditorFormPluginTest {
	@Test
	void initShowsTheFunctionsParamsWithTheSavedValues() throws Exception {
		// The saved input a carries fixed_value 5, which must reappear in the value column beside
		// the parameter's name and title.
		FormView view = edit("ApiFunctionEditorFormPlugin", "--param", "func=fn1", "--param", "input={\"a\":{\"fixed_value\":\"5\"}}");
		assertEquals("isc_apic_script,fn1=求和(fn1)", value(view, "func_type") + "," + items(view, "func"));
		assertEquals("a,加数,5", column(view, "entryentity_input", "param_input_name") + ","
				+ column(view, "entryentity_input", "param_input_title") + "," + column(view, "entryentity_input", "param_input_value"));
		// When the stored input for a holds a var_value, it lands in the variable column instead.
		view = play("ApiFunctionEditorFormPlugin", "--param", "func=fn1", "--param", "description=求和",
				"--param", "input={\"a\":{\"type\":\"int\",\"var_value\":\"ids\"}}", "--param", "output={}", "op:returndata");
		assertEquals("fn1=求和(fn1),ids", items(view, "func") + "," + column(view, "entryentity_input", "param_input_var"));
	}

	@Test
	void variablesScriptsAndTheFunctionsView() throws Exception {
		// The output variable picker and the failure-wait script editor are each clicked and then
		// closed with a payload. The payload's key or script_text decides which field is filled.
		FormView view = edit("ApiFunctionEditorFormPlugin", "--param", "func=fn1", "click:param_output_var",
				"close:get_property={\"key\":\"param_output_var\",\"full_number\":\"res\"}", "click:wait_for_on_failed",
				"close:wait_for_on_failed={\"script_text\":\"[5秒]\"}", "click:view");
		assertEquals("res", column(view, "entryentity_output", "param_output_var"));
		assertEquals("[5秒]", value(view, "wait_for_on_failed"));
		// The open record names the script form, its primary key and the callback; closing through
		// openApiView leaves the output grid as it was.
		assertEquals("isc_apic_script pk=61 {\"disable_view_trace\":false} callback=openApiView", Journal.last("open"));
		Host.act(view, "close:openApiView");
		assertEquals("res", column(view, "entryentity_output", "param_output_var"));
		// Without a chosen function, the view button only raises a tip.
		edit("ApiFunctionEditorFormPlugin", "click:view");
		assertEquals("请选择一个api或函数。", Journal.last("tip"));
	}

	@Test
	void confirmReturnsTheParamsOfAFunctionOfItsType() throws Exception {
		FormView view = edit("ApiFunctionEditorFormPlugin", "--param", "func=fn1", "--param", "title=求和", "set:param_input_var=ids",
				"set:func_type=isc_apic_mservice", "op:returndata");
		assertEquals("请在函数&API选择一个微服务API,如果下拉列表为空，需要在流程属性中引入对应的资源。", Journal.last("tip"));
		Host.act(view, "set:func_type=isc_apic_script");
		Host.act(view, "op:returndata");
		Map<String, Object> data = returned(view);
		assertEquals("求和,fn1,isc_apic_script,求和", data.get("title") + "," + data.get("func") + "," + data.get("func_type") + ","
				+ data.get("description"));
		// Input a keeps the variable ids set earlier and a null fixed_value, and output r has no
		// variable set.
		assertEquals("{a={description=加数, type=int, var_value=ids, fixed_value=null}}", data.get("input").toString());
		assertEquals("{r={type=int, description=和, var_value=null}}", data.get("output").toString());
	}
}
