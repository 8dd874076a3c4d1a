/*
 * Replays the check-detail form from a JSON data file for one risk number, with a fixed suggestion
 * and description, then checks the form model and the journal of tips, opened forms and control
 * changes. Each run starts the form again from the same data, and later actions go to the returned
 * view through Host.act. The tests cover how the risk list loads, how row selection governs
 * opening a notice, and what a click on a resource cell opens.
 */
package kd.isc.iscb.formplugin.tools.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class CheckDetailFormPluginTest {
	private static FormView run(String risk, String... actions) throws Exception {
		// The nine slots hold the fixed head, and the actions follow from index 9; for example,
		// two actions give an 11-element array.
		String[] all = new String[actions.length + 9];
		String[] head = { "tools.check.CheckDetailFormPlugin", "--data", "src/test/resources/tools/check/check-detail.json", "--param",
				"risknumber=" + risk, "--param", "sug=Add a notice", "--param", "resultdesc=No notice" };
		System.arraycopy(head, 0, all, 0, 9);
		System.arraycopy(actions, 0, all, 9, actions.length);
		// Console output goes to a stream that discards it, so only the journal and the returned
		// view carry results.
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void loadShowsTheResourcesAtRisk() throws Exception {
		FormView view = run("LinkNoMessageCheck");
		// For this risk the last control change shows the newmessage button.
		assertEquals("newmessage: visible=true", Journal.last("control"));
		assertEquals("Add a notice No notice", view.getModel().getValue("suggestions") + " " + view.getModel().getValue("riskdec"));
		assertEquals(3, view.getModel().getEntryRowCount("risklist"));
		assertEquals("L2 link 2 2", view.getModel().getValue("number", 1) + " " + view.getModel().getValue("name", 1) + " "
				+ view.getModel().getValue("fid", 1));
		view = run("LicenseExpiredCheck");
		// A license risk sets the grid's checkbox column off in its metadata.
		assertEquals("risklist: metadata={selchexkbox=false}", Journal.last("control"));
		assertEquals("A1", view.getModel().getValue("number", 0));
	}

	@Test
	void newNotificationOpensTheNoticeOfTheRowsSelected() throws Exception {
		FormView view = run("LinkNoMessageCheck", "op:newmessage");
		// With no row selected, the link risk answers with a tip to select a row first.
		assertEquals("请先选择一行", Journal.last("tip"));
		((EntryGrid) view.getControl("risklist")).selectRows(new int[] { 0, 1 }, 0);
		Host.act(view, "op:newmessage");
		// Two selected rows are refused, because a link notice opens for a single row.
		assertEquals("只能选择一行", Journal.last("tip"));
		Host.act(view, "row:risklist=1");
		Host.act(view, "op:newmessage");
		assertEquals("isc_link_notification {\"link\":2}", Journal.last("open"));

		// The trigger risk needs at least one row, gives a different tip, and opens nothing until
		// a row is chosen.
		view = run("DataCopyTriggerNoMsgCheck", "op:newmessage");
		assertEquals("至少选择一行", Journal.last("tip"));
		assertNull(Journal.last("open"));
		Host.act(view, "row:risklist=0");
		Host.act(view, "op:newmessage");
		assertEquals("isc_message_notification {\"triggers\":[31]}", Journal.last("open"));
	}

	@Test
	void aResourceOpensTheWayItsRiskShowsIt() throws Exception {
		run("LinkNoMessageCheck", "link:number=1");
		assertEquals("isc_database_link pk=2", Journal.last("open"));
		// The assertions expect the deleted-data tip and no opened form after these clicks.
		run("LinkNoMessageCheck", "link:number=2", "link:name=0");
		assertEquals("该数据已被删除，请重新生成报告。", Journal.last("tip"));
		assertNull(Journal.last("open"));
		run("LinkMessageDisabledCheck", "link:number=0");
		assertEquals("isc_link_notification pk=5", Journal.last("open"));
	}
}
