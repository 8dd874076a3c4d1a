/*
 * Tests the auto mapping form through MappingHost.play. mapped auto-maps source schema 103 to
 * target 104 with data source 11 and target 12, then runs the given actions. rows prints the
 * mapping entries, and pick builds a double-click plus picker-close pair. The tests cover the tree
 * the auto map builds, write-back of group flags, editing columns, and the rule that a picked
 * property's entry kind must match the other side.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class AutoMappingFormPluginTest {
	/** The auto mapping of src_bill (103) to tar_bill (104), then the actions. */
	private static FormView mapped(String... actions) throws Exception {
		return play(Stream.concat(Stream.of("dc.mapping.AutoMappingFormPlugin", "--param", "source_schema_id=103", "--param",
				"target_schema_id=104", "--param", "data_source_id=11", "--param", "data_target_id=12", "op:auto_map"),
				Stream.of(actions)).toArray(String[]::new));
	}

	/** Each row as "tar_column<-src_column(similar)", children after "  ". */
	private static String rows(IDataModel m) {
		// A row whose pid is above zero is a child and is indented by two spaces; an empty similar
		// prints as "null".
		return m.getEntryEntity("mapping_entries").stream().map(r -> (r.getLong("pid") > 0 ? "  " : "")
				+ r.getString("mapping_tar_column") + "<-" + r.getString("mapping_src_column") + "(" + r.get("similar") + ")")
				.collect(Collectors.joining(", "));
	}

	/** The user double-clicks the column of a row and picks a property. */
	private static String[] pick(int row, String type, String number, String name, String dataType, String schema) {
		// String.format fills %d with the row and each %s in order. pick(1, "tar", "bill_no", ...)
		// gives "dblcell:mapping_entries=tar_column,1" and a close whose JSON has "$row":1 and
		// "$type":"tar".
		return new String[] { "dblcell:mapping_entries=" + type + "_column," + row, String.format("close:set_property="
				+ "{\"$row\":%d,\"$type\":\"%s\",\"full_number\":\"%s\",\"full_name\":\"%s\",\"data_type\":\"%s\","
				+ "\"data_schema\":\"%s\"}", row, type, number, name, dataType, schema) };
	}

	@Test
	void mapsTheObjectsAsATreeWithoutKeysAndAttachments() throws Exception {
		IDataModel m = mapped().getModel();
		assertEquals("103/104/11/12", m.getValue("source_schema_id") + "/" + m.getValue("target_schema_id") + "/"
				+ m.getValue("data_source_id") + "/" + m.getValue("data_target_id"));
		// billno matches bill_no and lines matches items at similarity 1.0, and qty is mapped
		// under items. items.amount and rows2 find no source, and row 2's pid equals row 1's id.
		assertEquals("bill_no<-billno(1.0), items<-lines(1.0),   items.qty<-lines.qty(1.0),   items.amount<-null(null), "
				+ "rows2<-null(null)", rows(m));
		DynamicObject items = m.getEntryRowEntity("mapping_entries", 1);
		assertEquals("106/105/明细 - ENTRIES", items.get("tar_model") + "/" + items.get("src_model") + "/" + items.get("tar_desc"));
		assertEquals(items.getLong("id"), m.getEntryRowEntity("mapping_entries", 2).getLong("pid"));
		// A ratio of 1.1 is above the best similarity of 1.0, so no column matches and no child
		// rows are listed.
		m = mapped("set:ratio=1.1", "op:auto_map").getModel();
		assertEquals("bill_no<-null(null), items<-null(null), rows2<-null(null)", rows(m));
	}

	@Test
	void writesTheMappingBackAndKeepsGroupsTrueToTheirChildren() throws Exception {
		// Deleting one of items' two children keeps it a group node.
		FormView view = mapped("row:mapping_entries=1", "set:isGroupNode=true", "row:mapping_entries=2", "op:deleteentry");
		assertEquals(true, view.getModel().getEntryRowEntity("mapping_entries", 1).get("isGroupNode"));
		Journal.clear();
		// Deleting both children and writing turns the group flag off. The returned value starts
		// with the mapping entries, and the form closes.
		view = mapped("row:mapping_entries=1", "set:isGroupNode=true", "row:mapping_entries=2", "op:deleteentry",
				"row:mapping_entries=2", "op:deleteentry", "op:write_mapping");
		assertEquals(false, view.getModel().getEntryRowEntity("mapping_entries", 1).get("isGroupNode"));
		assertTrue(Journal.last("return").startsWith("[mapping_entries{id="));
		assertEquals("isc_auto_mapping", Journal.last("close"));
	}

	@Test
	void typedColumnsTakeTheirParentsName() throws Exception {
		// Source column amt on child row 3 takes the parent's entry as prefix, giving lines.amt
		// and 明细.amt with UNKNOWN type and no model.
		IDataModel m = mapped("row:mapping_entries=3", "set:src_column=amt").getModel();
		DynamicObject r = m.getEntryRowEntity("mapping_entries", 3);
		assertEquals("lines.amt/明细.amt - UNKNOWN/null", r.get("mapping_src_column") + "/" + r.get("src_desc") + "/"
				+ r.get("src_model"));
		// Clearing the target column empties its description, sets tar_is_entry false and clears
		// similar; clearing both and writing leaves empty strings.
		m = mapped("row:mapping_entries=0", "set:tar_column=").getModel();
		r = m.getEntryRowEntity("mapping_entries", 0);
		assertEquals("/false/null", r.get("tar_desc") + "/" + r.get("tar_is_entry") + "/" + r.get("similar"));
		m = mapped("row:mapping_entries=0", "set:tar_column=", "set:src_column=", "op:write_mapping").getModel();
		r = m.getEntryRowEntity("mapping_entries", 0);
		assertEquals("/", r.get("mapping_tar_column") + "/" + r.get("mapping_src_column"));
	}

	@Test
	void picksPropertiesOfTheObjectOrTheParentsEntry() throws Exception {
		// The target cell of row 0 opens the property tree for object 104 in group 12. The source
		// cell of child row 2 opens object 105, the parent's source model from the auto map, in
		// group 11.
		mapped("dblcell:mapping_entries=tar_column,0", "dblcell:mapping_entries=src_column,2");
		assertEquals("[isc_meta_property_tree \"选择目标对象属性\" {\"$group_id\":12,\"id\":104,\"$row\":0,\"$type\":\"tar\"} "
				+ "callback=set_property, isc_meta_property_tree \"选择源对象属性\" {\"$group_id\":11,\"id\":105,\"$row\":2,"
				+ "\"$type\":\"src\"} callback=set_property]", Journal.texts("open").toString());
	}

	@Test
	void aPickedPropertyMustMatchTheOtherSidesKind() throws Exception {
		// Each pick whose entry kind disagrees with the other side gets a message in the last open
		// entry, one for each direction and side.
		mapped(pick(1, "tar", "bill_no", "单号", "VARCHAR", ""));
		assertTrue(Journal.last("open").contains("因源字段是分录类型，目标字段需选择分录类型。"));
		mapped(pick(0, "tar", "items", "明细", "ENTRIES", "tar_line"));
		assertTrue(Journal.last("open").contains("因源字段不是分录类型，目标字段不能选择分录类型。"));
		mapped(pick(1, "src", "billno", "单号", "VARCHAR", ""));
		assertTrue(Journal.last("open").contains("因目标字段是分录类型，源字段需选择分录类型。"));
		mapped(pick(3, "src", "lines", "明细", "ENTRIES", "src_line"));
		assertTrue(Journal.last("open").contains("因目标字段不是分录类型，源字段不能选择分录类型。"), Journal.last("open"));

		// An entry target on row 1 keeps source lines, resets similar and sets tar_model 107,
		// while qty is mapped again as rows2.qty2 from lines.qty. The former rows2 row stays in
		// place.
		IDataModel m = mapped(pick(1, "tar", "rows2", "明细二", "ENTRIES", "tar_line2")).getModel();
		assertEquals("bill_no<-billno(1.0), rows2<-lines(null), rows2<-null(null),   rows2.qty2<-lines.qty(1.0)", rows(m));
		assertEquals(107L, m.getEntryRowEntity("mapping_entries", 1).get("tar_model"));
		// Source price on child row 2 gets the parent entry prefix, giving lines.price and 明细.单价
		// with DECIMAL type, and its similar is cleared.
		m = mapped(pick(2, "src", "price", "单价", "DECIMAL", "")).getModel();
		DynamicObject r = m.getEntryRowEntity("mapping_entries", 2);
		assertEquals("lines.price/明细.单价 - DECIMAL/null", r.get("mapping_src_column") + "/" + r.get("src_desc") + "/"
				+ r.get("similar"));
	}
}
