package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class RPARobotFormPluginTest {
	@Test
	void listsTheRobotsOfTheProcessAndReturnsTheOneSelected() throws Exception {
		FormView view = play("sf.rpa.RPARobotFormPlugin", "--param", "rpa_flow_id=\"72\"", "op:select");
		assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
		StringBuilder row = new StringBuilder();
		for (String f : new String[] { "id", "number", "agentname", "alias", "org", "status", "licstatus", "system" }) {
			row.append(view.getModel().getValue(f)).append(' ');
		}
		assertEquals("82 R-02 robot2 二号机器人 分部 offline none Linux ", row.toString());
		assertEquals(null, Journal.last("return"));
		Host.act(view, "row:entryentity=0");
		Host.act(view, "op:select");
		assertEquals("{number=R-02, alias=二号机器人, id=82}", Journal.last("return"));
		assertEquals("isc_rpa_robot", Journal.last("close"));

		// the process id is the text the node editor passes
		play("sf.rpa.RPARobotFormPlugin", "--param", "rpa_flow_id=72");
		assertTrue(Journal.last("tip").startsWith("调用RPA微服务获取机器人列表失败，原因是：class java.lang.Long cannot be cast"));
	}
}
