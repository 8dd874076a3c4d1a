/*
 * Checks that the base schema list runs sync, view-data and view-log on the selected row 202, and
 * that the sync saves four basic data rows.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

class BaseSchemaListPluginTest {
	@Test
	void syncsTheSelectedModelAndOpensItsDataAndLogs() throws Exception {
		play("dc.mapping.BaseSchemaListPlugin", "--list", "select:202", "op:sync_data", "op:view_data", "op:view_log");
		assertEquals("[同步参照数据：t_tar_unit: S 同步4条，删除0条。]", Journal.texts("job").toString());
		assertEquals(4, Journal.texts("saved").stream().filter(s -> s.startsWith("isc_basic_data#")).count());
		// Only the second and third opens are compared, since the sync operation comes first in
		// the script.
		assertEquals("[list isc_basic_data filter=[baseschema = 202], list isc_sync_data_log filter=[base_schema = 202]]",
				Journal.texts("open").subList(1, 3).toString());
	}
}
