package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

class ServiceFlowLogListPluginTest {
	@Test
	void opensTheDiagramAndTheInstanceOfTheLog() throws Exception {
		play("sf.ServiceFlowLogListPlugin", "--list", "select:301", "op:view_diagram", "op:view_flow_inst");
		assertTrue(Journal.texts("open").get(0).matches("isc_service_flow_editor \"SF_ORDER_202\" \\{.*\"proc_inst_id\":202.*"));
		assertEquals("list isc_sf_proc_inst filter=[id = 202]", Journal.last("open"));
	}

	@Test
	void theCreationTimeFilterTakesTheTimesGiven() throws Exception {
		play("sf.ServiceFlowLogListPlugin", "--list", "--param", "sf_proc_inst_time_filter=[\"2024-01-01\",\"2024-01-31\"]");
		assertEquals("filtercontainerap: columns=[created_time=[\"2024-01-01\",\"2024-01-31\"], level]", Journal.texts("control").get(0));
		play("sf.ServiceFlowLogListPlugin", "--list", "--param", "sf_proc_inst_time_filter=today");
		assertEquals("filtercontainerap: columns=[created_time, level]", Journal.texts("control").get(0));
	}
}
