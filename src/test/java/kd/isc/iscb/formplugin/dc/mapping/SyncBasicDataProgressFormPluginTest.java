/*
 * Checks the sync progress form. An id with a number syncs that base schema, a rule id auto
 * matches, and an unknown id ends with a not-found text. The bar then shows 100% with the outcome.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.control;
import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

class SyncBasicDataProgressFormPluginTest {
	private static final String FORM = "dc.mapping.SyncBasicDataProgressFormPlugin";

	@Test
	void syncsByNumberOrAutoMatchesAndShowsTheOutcome() throws Exception {
		play(FORM, "--param", "id=202", "--param", "number=t_tar_unit", "progress:progressbarap", "op:view_detail");
		assertEquals("100% 同步4条，删除0条。", control("progressbarap"));
		assertEquals("visible=false/visible=true", control("btnexit") + "/" + control("view_detail"));
		// The first saved entry reads "isc_sync_data_log#<pk> ...". Its pk lies between '#' and
		// the first space, and must equal the pk of the opened detail.
		String log = Journal.texts("saved").get(0);
		assertEquals("isc_sync_data_log pk=" + log.substring(log.indexOf('#') + 1, log.indexOf(' ')), Journal.last("open"));

		play(FORM, "--param", "id=301", "progress:progressbarap");
		assertEquals("100% 匹配3条源数据，新增1条映射。", control("progressbarap"));
		play(FORM, "--param", "id=999", "progress:progressbarap");
		assertEquals("100% 人工映射值转换规则(999)不存在。", control("progressbarap"));
		assertTrue(Journal.texts("saved").isEmpty());
	}
}
