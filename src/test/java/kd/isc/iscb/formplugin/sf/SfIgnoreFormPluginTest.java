package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.acts;
import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class SfIgnoreFormPluginTest {
	private static FormView open(String acts, String... actions) throws Exception {
		String[] args = new String[actions.length + 6];
		System.arraycopy(new String[] { "--parent", "isc_service_flow_editor", "--param", "proc_inst_id=202", "--param",
				"act_list=" + acts }, 0, args, 0, 6);
		System.arraycopy(actions, 0, args, 6, actions.length);
		return play("sf.SfIgnoreFormPlugin", args);
	}

	@Test
	void ignoresTheChosenFailedNodes() throws Exception {
		FormView view = open("[{\"id\":\"2\",\"title\":\"处理订单\"}]", "op:select");
		assertEquals("2 处理订单", view.getModel().getValue("actid") + " " + view.getModel().getValue("act_title"));
		assertEquals("请选择需要忽略的节点", Journal.last("tip"));
		Host.act(view, "row:entryentity=0");
		Host.act(view, "op:select");
		assertTrue(Journal.last("confirm").startsWith("[ignoreActs] 若所选失败节点中存在变量赋值操作"));
		Host.act(view, "confirm:ignoreActs=No");
		assertEquals("Failed", row("isc_sf_proc_inst", 202).getString("state"));
		Host.act(view, "confirm:ignoreActs=Yes");
		assertEquals("Complete", row("isc_sf_proc_inst", 202).getString("state"));
		assertEquals("{\"1\":{\"state\":\"complete\"},\"2\":{\"state\":\"ignored\"},\"3\":{\"state\":\"complete\"}}", acts(202));
		assertEquals("忽略成功,请稍后刷新流程图", Journal.last("success"));
		assertEquals("isc_sf_ignore", Journal.last("close"));

		// a node that did not fail cannot be ignored: the error is shown, the dialog stays
		view = open("[{\"id\":\"1\",\"title\":\"开始\"}]", "row:entryentity=0", "op:select", "confirm:ignoreActs=Yes");
		assertEquals("message: text=节点(1)不是失败的节点。", Journal.last("control"));
		assertTrue(Journal.texts("close").isEmpty());
	}
}
