package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ValueConversionEditorFormPluginTest {
	static final String ROWS = "entryentity=[{\"src_var\":\"$order.sex\",\"tar_var\":\"$x\",\"value_conver_rule\":\"r_sex\"},{\"src_var\":\"$a\"}]";

	private static FormView open(boolean editable, String... actions) throws Exception {
		String[] args = new String[actions.length + 8];
		System.arraycopy(new String[] { "--param", "editable=" + editable, "--param", "flow=100", "--param", ROWS, "--param",
				"resourceInfo={\"r_sex\":{\"res_ref_name\":\"性别转换\"}}" }, 0, args, 0, 8);
		System.arraycopy(actions, 0, args, 8, actions.length);
		return play("sf.ValueConversionEditorFormPlugin", args);
	}

	@Test
	void showsTheRulesOfTheFlowAndTheMappings() throws Exception {
		FormView view = open(true);
		assertEquals("value_conver_rule: items=[r_sex=性别转换(r_sex)]", Journal.last("control"));
		assertEquals("$order.sex $x r_sex", value(view, "src_var") + " " + value(view, "tar_var") + " " + value(view, "value_conver_rule"));
		view = open(false, "op:btnok");
		assertEquals(List.of("new: visible=false", "delete: visible=false", "viewrule: visible=false"), Journal.texts("control"));
		assertEquals("r_sex(性别转换)", value(view, "value_conver_rule"));
		assertEquals("null isc_sf_value_conversion_editor", Journal.last("return") + " " + Journal.last("close"));
	}

	@Test
	void viewsTheRuleOfTheSelectedRow() throws Exception {
		FormView view = open(true, "op:viewrule");
		assertEquals("请选择需要查看值转换规则的所在行！", Journal.last("tip"));
		Host.act(view, "row:entryentity=1");
		Host.act(view, "op:viewrule");
		assertEquals("请选择值转换规则！", Journal.last("tip"));
		Host.act(view, "row:entryentity=0");
		Host.act(view, "op:viewrule");
		assertEquals("isc_value_conver_rule pk=51", Journal.last("open"));
		play("sf.ValueConversionEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "op:viewrule");
		assertEquals("请配置【源值/目标值映射】关系列表！", Journal.last("tip"));
	}

	@Test
	void returnsTheMappingsWithTheirRulesAndVariables() throws Exception {
		FormView view = open(true, "row:entryentity=1", "click:tar_var");
		assertEquals("isc_sf_var_selector \"选择变量\" {\"flow_id\":100,\"key\":\"tar_var\"} callback=get_simple_value", Journal.last("open"));
		Host.act(view, "close:get_simple_value={\"key\":\"tar_var\",\"full_number\":\"$b\"}");
		Host.act(view, "set:value_conver_rule=r_sex");
		Host.act(view, "op:btnok");
		String back = Journal.last("return");
		assertTrue(back.contains("entryentity=[{src_var=$order.sex, tar_var=$x, value_conver_rule=r_sex}, {src_var=$a, tar_var=$b, value_conver_rule=r_sex}]"), back);
		assertTrue(back.contains("resourceInfo={r_sex={res_ref_name=性别转换}}") && back.contains("variableInfo={x={var_category="
				+ "isc_type_simple_value}, order={var_category=isc_metadata_schema}}"), back);
	}
}
