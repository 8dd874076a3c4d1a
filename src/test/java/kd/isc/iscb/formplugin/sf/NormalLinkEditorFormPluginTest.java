package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class NormalLinkEditorFormPluginTest {
	static final String X_GT_1 = "custom:editor=return_script_data:" + Base64.getEncoder().encodeToString("x > 1".getBytes());

	@Test
	void offersTheFlowsVariablesAndResourcesToTheCondition() throws Exception {
		FormView view = play("sf.NormalLinkEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param", "title=条件",
				"--param", "condition=x > 0");
		Map<String, Object> editor = ((CustomControl) view.getControl("editor")).getData();
		assertEquals("x > 0 700 280", editor.get("script") + " " + editor.get("width") + " " + editor.get("height"));
		assertEquals("[x, order, r_sex, api]", view.getFormShowParameter().getCustomParam("context_variables").toString());
		assertTrue(editor.get("tips").toString().contains("{text=r_sex, title=r_sex // 依赖资源 - 性别转换（sex）}"));
		assertTrue(editor.get("tips").toString().contains("{text=x, title=x // 流程变量 - 数量}"));

		view = play("sf.NormalLinkEditorFormPlugin", "--param", "editable=false", "--param", "flow=100");
		assertEquals("[title: enabled=false, editor: enabled=false]", Journal.texts("control").subList(0, 2).toString());
		assertNull(view.getFormShowParameter().getCustomParam("context_variables"));
	}

	@Test
	void returnsTheConditionWithItsTitle() throws Exception {
		play("sf.NormalLinkEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param", "title=条件", X_GT_1);
		String back = Journal.last("return");
		assertTrue(back.contains("title=条件,") && back.contains("condition=x > 1") && back.contains("script=x > 1,"), back);
		assertEquals("isc_sf_normal_transition_editor", Journal.last("close"));
		play("sf.NormalLinkEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", X_GT_1);
		assertEquals("请填写标题", Journal.last("tip"));
		assertEquals(null, Journal.last("close"));
	}
}
