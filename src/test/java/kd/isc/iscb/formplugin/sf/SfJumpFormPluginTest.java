package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.acts;
import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class SfJumpFormPluginTest {
	private static FormView open(String act, String... actions) throws Exception {
		String[] args = new String[actions.length + 6];
		System.arraycopy(new String[] { "--parent", "isc_service_flow_editor", "--param", "proc_inst_id=202", "--param",
				"act_list=[{\"id\":\"" + act + "\",\"title\":\"t" + act + "\"}]" }, 0, args, 0, 6);
		System.arraycopy(actions, 0, args, 6, actions.length);
		return play("sf.SfJumpFormPlugin", args);
	}

	@Test
	void offersTheNormalSuccessorsOfTheFailedNode() throws Exception {
		FormView view = open("2");
		assertEquals("2", view.getModel().getValue("src_act"));
		assertEquals("tar_nodes: items=[3=结束, 4=通知]", Journal.last("control"));
		Host.act(view, "set:tar_nodes=3");
		Host.act(view, "set:src_act=");
		assertNull(view.getModel().getValue("tar_nodes"));
	}

	@Test
	void jumpsToTheChosenNodes() throws Exception {
		FormView view = open("2", "op:jump", "confirm:jumpNode=Yes");
		assertEquals("请选择要跳转的节点", Journal.last("tip"));
		Host.act(view, "set:tar_nodes=4");
		Host.act(view, "op:jump");
		Host.act(view, "confirm:jumpNode=Yes");
		assertEquals("跳转成功,请稍后刷新流程图", Journal.last("success"));
		// the notice node needs the real engine: the instance fails there, and it has no normal link to jump along
		assertEquals("{\"1\":{\"state\":\"complete\"},\"2\":{\"state\":\"jumped\"},\"4\":{\"state\":\"Failed\"}}", acts(202));
		SfData.dialog("isc_sf_jump", "sf.SfJumpFormPlugin", "proc_inst_id", 202L, "act_list", java.util.List.of(java.util.Map.of("id", "4")));
		assertEquals("没有找到能进行跳转的后继节点", Journal.last("message"));

		// the jumped node failed no more
		view = SfData.dialog("isc_sf_jump", "sf.SfJumpFormPlugin", "proc_inst_id", 202L, "act_list", java.util.List.of(java.util.Map.of("id", "2")));
		for (String a : new String[] { "set:tar_nodes=3", "op:jump", "confirm:jumpNode=Yes" }) {
			Host.act(view, a);
		}
		assertEquals("message: text=节点(2)不是失败的节点。", Journal.last("control"));
	}
}
