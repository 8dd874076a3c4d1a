/*
 * Opens the related-objects list from schema 502 through the schema form's run helper. The
 * donothing actions in the loop journal one tip when nothing is selected and another when two rows
 * are selected; only the single-row selection opens a further list, filtered by group and data
 * schema.
 */
package kd.isc.iscb.formplugin.dc.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class RelatedMetaFormPluginTest {
	@Test
	void appliesThePassedFilterAndDrillsFurther() throws Exception {
		FormView list = Host.act(MetadataSchemaFormPluginTest.run("--pk", "502", "op:relation_query"), "focus:isc_metadata_schema");
		assertEquals(true, Journal.texts("control").contains("filtercontainerap: title=关联集成对象"));
		for (String a : new String[] { "op:donothing", "select:501,503", "op:donothing", "select:503", "op:donothing" }) {
			Host.act(list, a);
		}
		assertEquals(List.of("请至少选择一行!", "只能选择一行!"), Journal.texts("tip"));
		assertEquals("list isc_metadata_schema \"关联集成对象\" {\"filter\":\"(group = 11 and (prop_entryentity.data_schema = v_order))\"}",
				Journal.last("open"));
		assertEquals("billlistap: rows=0", Journal.last("control"));
	}
}
