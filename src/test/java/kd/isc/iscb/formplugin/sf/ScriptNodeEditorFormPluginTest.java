package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ScriptNodeEditorFormPluginTest {
	static final String RETURN = "custom:editor=return_script_data:" + Base64.getEncoder().encodeToString("x = 1".getBytes());

	@Test
	void editsTheRetrySettingsInTheScriptTextForm() throws Exception {
		FormView view = play("sf.ScriptNodeEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param",
				"wait_for_on_failed=5秒", "click:wait_for_on_failed");
		assertEquals("sf_script_node", view.getPageCache().get("env"));
		assertTrue(Journal.last("open").matches("isc_sf_script_text \"脚本\" \\{\"scriptText\":\"5秒\",\"tips\":\"输入失败时的延时设置，.*\"\\} callback=wait_for_on_failed"));
		Host.act(view, "click:wait_for_premise");
		Host.act(view, "close:wait_for_premise={\"script_text\":\"$error.code == 1\"}");
		assertEquals("$error.code == 1", value(view, "wait_for_premise"));

		view = play("sf.ScriptNodeEditorFormPlugin", "--param", "editable=false", "click:wait_for_premise");
		assertEquals("[srcriptpane: right panel hidden=true, editor: enabled=false]", Journal.texts("control").subList(1, 3).toString());
		assertEquals("VIEW", Journal.last("status"));
		assertEquals(null, Journal.last("open"));
	}

	@Test
	void returnsTheScriptWithTheNodesSettings() throws Exception {
		play("sf.ScriptNodeEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", RETURN);
		assertEquals("请填写标题。", Journal.last("tip"));
		play("sf.ScriptNodeEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param", "title=计算",
				"set:save_state_on_success=true", RETURN);
		assertTrue(Journal.last("return").matches("\\{.*title=计算, .*save_state_on_success=true, .*script=x = 1\\}"), Journal.last("return"));
		assertEquals("isc_sf_script_editor", Journal.last("close"));
	}
}
