/*
 * Checks that the waiting-signal list deletes one signal at a time and settles the process each
 * signal belongs to.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;

class EventWaitingSignalListPluginTest {
	@Test
	void deletingASignalEndsItsProcess() throws Exception {
		// Two selected rows are refused. Deleting 601 and then 602 leaves process 501 Terminated
		// and 502 Complete.
		play("EventWaitingSignalListPlugin", "--list", "select:601,602", "op:delete");
		assertEquals("只能删除一条。", Journal.last("tip"));
		play("EventWaitingSignalListPlugin", "--list", "select:601", "op:delete", "select:602", "op:delete");
		assertEquals("Terminated,Complete", Store.get("isc_sf_proc_inst", 501).getString("state") + ","
				+ Store.get("isc_sf_proc_inst", 502).getString("state"));
		assertEquals("[isc_sf_waiting_signal#601, isc_sf_waiting_signal#602]", Journal.texts("deleted").toString());
	}
}
