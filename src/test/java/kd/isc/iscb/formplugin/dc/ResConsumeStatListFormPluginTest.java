/*
 * Clicks the resource-number links of a resource-consumption list and checks which forms open. A
 * resource is found by its type and number; a data copy opens in a new main tab, a value
 * conversion rule opens as a modal, and a number with no matching record gives a tip. The number
 * link opens the stat record itself.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class ResConsumeStatListFormPluginTest {
	@Test
	void opensTheResourceOfARow() {
		// Row 3 names a data copy number that no data copy record has.
		Host.start("{\"entities\": {\"isc_res_consume_stat\": [{\"id\": 1, \"res_type\": \"isc_data_copy\", \"res_number\": \"dc1\"},"
				+ "{\"id\": 2, \"res_type\": \"isc_value_conver_rule\", \"res_number\": \"vc1\"},"
				+ "{\"id\": 3, \"res_type\": \"isc_data_copy\", \"res_number\": \"gone\"}],"
				+ "\"isc_data_copy\": [{\"id\": 31, \"number\": \"dc1\"}], \"isc_value_conver_rule\": [{\"id\": 71, \"number\": \"vc1\"}]}}");
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("isc_res_consume_stat");
		FormView list = Host.open(p, List.of("dc.ResConsumeStatListFormPlugin"));
		Host.act(list, "link:res_number=0");
		Host.act(list, "link:res_number=1");
		// Host.shown lists the opened forms in the order the links were clicked.
		List<FormShowParameter> shown = Host.shown(list);
		assertEquals(List.of("isc_data_copy", "isc_value_conver_rule"), List.of(shown.get(0).getFormId(), shown.get(1).getFormId()));
		assertEquals(ShowType.MainNewTabPage, shown.get(0).getOpenStyle().getShowType());
		assertEquals(ShowType.Modal, shown.get(1).getOpenStyle().getShowType());
		Host.act(list, "link:res_number=2");
		assertEquals("编码为【gone】的数据不存在。", Journal.last("tip"));
		// The number link opens the stat bill, the third form shown.
		Host.act(list, "link:number=0");
		assertEquals("isc_res_consume_stat", Host.shown(list).get(2).getFormId());
	}
}
