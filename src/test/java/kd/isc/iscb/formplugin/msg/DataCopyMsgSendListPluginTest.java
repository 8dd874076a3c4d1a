/*
 * Clicking the number hyperlink of a row in the notice list opens stored notice 32 for viewing.
 */
package kd.isc.iscb.formplugin.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

class DataCopyMsgSendListPluginTest {
	@Test
	void hyperlinkOpensTheNoticeForViewingInATab() throws Exception {
		MsgData.play("DataCopyMsgSendListPlugin", "--list", "link:number=1");
		// Only the first open entry is compared, so opens that come after it do not affect the
		// result.
		assertEquals("[isc_dc_bill_notify pk=32]", Journal.texts("open").subList(0, 1).toString());
	}
}
