/*
 * Checks the field-mapping editor: init, batch picks of target fields, source picks per row, auto
 * mapping, and choosing or viewing value-conversion rules. A chosen rule is also kept as a
 * resource of flow 1 and returned in vc_rule.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class FieldMappingFormPluginTest {
	private static FormView mapping(String... args) throws Exception {
		// Two preset rows. The second names a rule, gone, that is not among the rule items, and
		// init leaves that row's rule null.
		return edit("FieldMappingFormPlugin", with(new String[] { "--param", "title=映射",
				"--param", "source_schema={\"var\":\"src\"}", "--param", "target_schema={\"var\":\"tar\"}", "--param",
				"mapping_entries=[{\"mapping_tar_column\":\"fnumber\",\"mapping_src_column\":\"number\",\"value_conver_rule\":\"vc1\"},"
						+ "{\"mapping_tar_column\":\"fid\",\"mapping_src_column\":\"id\",\"value_conver_rule\":\"gone\"}]" }, args));
	}

	@Test
	void initPicksAndAutoMappingFillTheRows() throws Exception {
		// Batch add returns fid, which is already a target, and fx, so only fx is appended and
		// there are three rows.
		FormView view = mapping("item:batch_add", "close:get_property=[{\"full_number\":\"fid\"},{\"full_number\":\"fx\",\"name\":\"新\"}]");
		assertEquals("src,tar,vc1=状态转换(vc1)", value(view, "source_schema") + "," + value(view, "target_schema") + ","
				+ items(view, "value_conver_rule"));
		assertEquals("fnumber,fid,fx;vc1,null,null", column(view, "mapping_entries", "mapping_tar_column") + ";"
				+ column(view, "mapping_entries", "value_conver_rule"));
		// The source pick for row 2 sets both the column, amount, and its description from the
		// picked name.
		Host.act(view, "dblcell:mapping_entries=mapping_src_column,2");
		Host.act(view, "close:get_property={\"$row\":2,\"$type\":\"src\",\"full_number\":\"amount\",\"name\":\"金额\"}");
		// Clearing row 0's source also clears its description and its rule vc1.
		Host.act(view, "row:mapping_entries=0");
		Host.act(view, "set:mapping_src_column=");
		assertEquals(",id,amount;,null,金额;null,null,null", column(view, "mapping_entries", "mapping_src_column") + ";"
				+ column(view, "mapping_entries", "src_desc") + ";" + column(view, "mapping_entries", "value_conver_rule"));
		// Auto mapping, once confirmed, rebuilds the target column as fid,fnumber, and the picked
		// fx row is not kept.
		Host.act(view, "item:createmapping");
		Host.act(view, "confirm:createMapping=Yes");
		assertEquals("fid,fnumber", column(view, "mapping_entries", "mapping_tar_column"));
		// Without a target schema, batch add gives a message and picking a source gives a tip.
		edit("FieldMappingFormPlugin", "item:batch_add", "dblcell:mapping_entries=mapping_src_column,0");
		assertEquals("请选择目标对象。,源或目标对象为空!", Journal.last("message") + "," + Journal.last("tip"));
	}

	@Test
	void conversionRulesAreChosenAndKeptAsResources() throws Exception {
		// With no row selected, choosing a rule gives the one-record message. For row 1, rule 92
		// is stored under a generated dynamic_rule_ key, and viewing row 0 opens rule 91, which is
		// vc1.
		FormView view = mapping("op:choose_value_conver", "row:mapping_entries=1", "op:choose_value_conver",
				"close:get_conver_value=[92]", "op:view_conver_rule", "row:mapping_entries=0", "op:view_conver_rule");
		assertEquals("请选择 1 条记录!", Journal.texts("message").get(0));
		assertTrue(column(view, "mapping_entries", "value_conver_rule").matches("vc1,dynamic_rule_\\d+"));
		assertTrue(Store.get("isc_service_flow", 1).getDynamicObjectCollection("resources").stream()
				.anyMatch(r -> r.getLong("res_ref") == 92 && "ERP系统;ERP系统".equals(r.getString("res_source_text"))));
		assertEquals("isc_value_conver_rule pk=91", Journal.last("open"));
		Host.act(view, "op:btnok");
		// The map's key order is not fixed, so the pattern accepts either order.
		assertTrue(returned(view).get("vc_rule").toString().matches("\\{vc1=91, dynamic_rule_\\d+=92}|\\{dynamic_rule_\\d+=92, vc1=91}"));
		// Released view: the rule and the source schema still open, and OK reports that the target
		// variable is missing.
		view = play("FieldMappingFormPlugin", "--param", "released_id=9", "--param", "source_schema={\"var\":\"src\",\"name\":\"订单\",\"id\":21}",
				"--param", "mapping_entries=[{\"mapping_tar_column\":\"fid\",\"value_conver_rule\":\"vc1\"}]", "row:mapping_entries=0",
				"op:view_conver_rule", "click:vectorap1", "click:vectorap2", "op:btnok");
		assertEquals("[isc_value_conver_rule pk=91, isc_metadata_schema pk=21]", Journal.texts("open").toString());
		assertEquals("[目标对象变量为空！]", Journal.texts("error").toString());
	}
}
