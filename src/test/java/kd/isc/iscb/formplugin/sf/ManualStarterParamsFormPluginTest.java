/*
 * Checks the manual-start parameter form. Each parameter takes either a constant value or an
 * expression, and setting one clears the other. On OK the expressions are evaluated and the flow
 * id is returned with the values in row order.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class ManualStarterParamsFormPluginTest {
	/**
	 * Three parameters: a has the initial value x, b has none, and c is typed by schema 21.
	 */
	private static final String PARAMS = "params=[{\"name\":\"a\",\"category\":\"isc_type_simple_value\",\"type\":\"String\",\"init_value\":\"x\"},"
			+ "{\"name\":\"b\",\"category\":\"isc_type_simple_value\",\"type\":\"String\"},{\"name\":\"c\",\"category\":\"isc_metadata_schema\",\"type\":\"21\"}]";

	@Test
	void valuesOrExpressionsStartTheFlow() throws Exception {
		// The type column shows 2 for both String params and 21 for the schema param. Returning is
		// refused at b, the second row, which has no value.
		FormView view = play("ManualStarterParamsFormPlugin", "--param", "flow_id=1", "--param", PARAMS, "op:returndata");
		assertEquals("x,null,null;2,2,21", column(view, "entryentity", "value") + ";" + column(view, "entryentity", "type")
				);
		assertEquals("第2行参数值不能为空!", Journal.last("tip"));
		Host.act(view, "row:entryentity=1");
		Host.act(view, "set:express_value=#{1+2}");
		Host.act(view, "row:entryentity=2");
		Host.act(view, "set:value=y");
		Host.act(view, "set:express_value=<%[1,2].length%>");
		assertEquals("null", String.valueOf(value(view, "value")));
		Host.act(view, "row:entryentity=0");
		Host.act(view, "set:express_value='z'");
		Host.act(view, "set:value=w");
		assertEquals("null", String.valueOf(value(view, "express_value")));
		Host.act(view, "op:returndata");
		// Worked result: a keeps its constant w, b's #{1+2} gives 3, and c's <%[1,2].length%>
		// gives 2.
		assertEquals("{flow_id=1, values=[w, 3, 2]}", view.getReturnData().toString());
	}

	@Test
	void aBadExpressionIsShownAndNoFlowIdIsRefused() throws Exception {
		// The unparsable expression on row 0 opens a syntax-error message, and nothing is closed.
		play("ManualStarterParamsFormPlugin", "--param", "flow_id=1", "--param", PARAMS, "set:express_value=<%nope(%>",
				"row:entryentity=1", "set:value=1", "row:entryentity=2", "set:value=1", "op:returndata");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"脚本语法错误"), Journal.last("open"));
		assertEquals("[]", Journal.texts("close").toString());
		// Without a flow id the form only gives a tip.
		play("ManualStarterParamsFormPlugin");
		assertEquals("流程ID为空!", Journal.last("tip"));
	}
}
