/*
 * Exercises the message-publisher node editor through the Sf helpers edit, play, items, column and
 * returned. These helpers open the plugin, list combo items and entry columns, and read the
 * returned map. The tests cover checks on the publish variable and on its structure, filling the
 * fields by auto fill, batch pick and single-cell pick, and the map returned on OK.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class MQPublisherEditorFormPluginTest {
	@Test
	void theVariableMustMatchTheTopicsStructure() throws Exception {
		// Actions replay in order: add and OK run before a variable is chosen, and meta_data is
		// then set to tar.
		FormView view = edit("MQPublisherEditorFormPlugin", "--param", "pub_topic={\"var\":\"pub1\"}", "--param",
				"entryentity_field=[{\"field_name\":\"number\"}]", "op:add", "op:btnok", "set:meta_data=tar");
		// Adding without a variable and confirming without one each raise their own tip, in that
		// order.
		assertEquals("[请先选择发布变量, 发布变量不能为空]", Journal.texts("tip").subList(0, 2).toString());
		assertTrue(Journal.last("tip").startsWith("节点中【消息发布主题】设置的数据结构不为空时"));
		// The topic combo offers pub1 labelled with its name, and the field table is empty.
		assertEquals("pub1=订单发布(pub1),", items(view, "pub_topic") + "," + column(view, "entryentity_field", "field_name"));
		Host.act(view, "set:meta_data=");
		Host.act(view, "set:meta_data=tar");
		Host.act(view, "set:pub_topic=");
		// Across the whole test the structure tip appears only twice, so only one of these three
		// changes raises it again.
		assertEquals(2, Journal.texts("tip").stream().filter(t -> t.startsWith("节点中【消息发布主题】")).count());
	}

	@Test
	void fieldsAreFilledPickedAndReturned() throws Exception {
		FormView view = edit("MQPublisherEditorFormPlugin", "--param", "pub_topic={\"var\":\"pub1\"}", "set:meta_data=src",
				"op:auto_fill", "confirm:auto_fill=Yes", "op:batch_add", "close:batch_add=[{\"full_number\":\"number\"},{\"full_number\":\"memo\"}]",
				"click:view_topic", "click:view_meta", "op:btnok");
		// Batch-picking number and memo adds no second number row.
		assertEquals("id,number,amount,memo", column(view, "entryentity_field", "field_name"));
		// The property tree is opened with schema id 21; the two view clicks open publisher 71 and
		// schema 21.
		assertEquals("[isc_meta_property_tree \"选择对象属性\" {\"operation\":\"batch_add\",\"id\":21} callback=batch_add, "
				+ "isc_mq_publisher pk=71, isc_metadata_schema pk=21]", Journal.texts("open").toString());
		assertEquals("标题不能为空", Journal.last("tip"));
		Host.act(view, "set:title=发布");
		Host.act(view, "op:btnok");
		// The topic and the metadata each come back as a map of name, var and id, with all four
		// field rows.
		assertEquals("{name=订单发布, var=pub1, id=71},{name=订单, var=src, id=21},4", returned(view).get("pub_topic") + ","
				+ returned(view).get("meta_data") + "," + ((java.util.List<?>) returned(view).get("entryentity_field")).size());
		view = play("MQPublisherEditorFormPlugin", "--param", "meta_data={\"var\":\"src\",\"name\":\"订单\"}");
		// Opened by play with only meta_data, the form lists that variable and hides OK.
		assertEquals("src=订单(src),true", items(view, "meta_data") + "," + Journal.texts("control").contains("btnok: visible=false"));
	}

	@Test
	void aFieldPickedFillsTheRowJustAdded() throws Exception {
		// The pick carries $row 0, so amount goes into the row just added; the later batch add
		// appends memo.
		FormView view = edit("MQPublisherEditorFormPlugin", "set:meta_data=src", "op:newentry:entryentity_field",
				"dblcell:entryentity_field=field_name,0", "close:get_property=[{\"full_number\":\"amount\",\"$row\":0}]",
				"op:batch_add", "close:batch_add=[{\"full_number\":\"memo\"}]");
		assertEquals("amount,memo", column(view, "entryentity_field", "field_name"));
	}
}
