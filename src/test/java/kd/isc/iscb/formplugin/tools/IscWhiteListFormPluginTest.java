/*
 * Tests the white list record form on rows of a licence data file chosen by pk. sync_state on row
 * 1 sets the state from the licence to EXPIRED and saves the row; view_bill opens the listed
 * resource when it exists and reports an error without opening anything when it does not.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class IscWhiteListFormPluginTest {
	/**
	 * Seven fixed arguments select the plugin, the data file, the entity and the pk, and the
	 * actions follow.
	 */
	private static FormView run(String pk, String... actions) throws Exception {
		String[] all = new String[actions.length + 7];
		String[] head = { "tools.IscWhiteListFormPlugin", "--data", "src/test/resources/tools/licence.json", "--entity", "isc_white_list", "--pk", pk };
		System.arraycopy(head, 0, all, 0, 7);
		System.arraycopy(actions, 0, all, 7, actions.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void syncStateRefreshesTheRowFromTheLicence() throws Exception {
		FormView view = run("1", "op:sync_state");
		assertEquals("EXPIRED", view.getModel().getValue("state"));
		// The saved entry shows the whole row after the refresh, with state EXPIRED.
		assertEquals("isc_white_list#1 {id=1, state=EXPIRED, type=isc_data_copy, spk=11}", Journal.last("saved"));
	}

	@Test
	void viewBillOpensTheResourceIfItExists() throws Exception {
		// Row 1 points at isc_data_copy 11, which exists, so its form opens.
		run("1", "op:view_bill");
		assertEquals("isc_data_copy pk=11", Journal.last("open"));
		// Row 2's resource is missing: an error is shown and no form is opened.
		run("2", "op:view_bill");
		assertEquals("资源不存在。", Journal.last("error"));
		assertEquals(null, Journal.last("open"));
	}
}
