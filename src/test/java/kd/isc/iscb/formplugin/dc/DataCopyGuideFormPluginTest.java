/*
 * Tests the data copy guide wizard seeded from guide.json. The first test walks every step in
 * order: source and target objects, base info, target actions, then trigger and finish. Each
 * step's next is refused by a KDBizException until its fields are valid, and the test checks what
 * was stored after each step. The second test checks the menu items that open sources, links and
 * metadata, how the trigger type is protected, and confirmed exit.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

class DataCopyGuideFormPluginTest {
	/**
	 * Plays the wizard with its seed data read from the test resources.
	 */
	private static FormView open() throws Exception {
		return AggrFnSelectorFormPluginTest.run("dc.DataCopyGuideFormPlugin", "--data", "src/test/resources/dc/guide.json");
	}

	/**
	 * Primary keys of the rows in the named BillList control, in display order.
	 */
	private static List<Object> rows(FormView view, String list) {
		return ((BillList) view.getControl(list)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	/**
	 * Asserts that the action throws a KDBizException and returns it, so its message can be
	 * checked.
	 */
	private static KDBizException refused(FormView view, String action) {
		return assertThrows(KDBizException.class, () -> Host.act(view, action));
	}

	@Test
	void stepsThroughObjectsBaseInfoActionsAndTrigger() throws Exception {
		FormView view = open();
		// entryentity holds the trigger-type choices. Later assertions map row 1 to auto and row 2
		// to event.
		assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("请选择源对象。", refused(view, "click:btnnext").getMessage());
		// Choosing data source row 0 lists its objects 21 and 22, and searching cust narrows the
		// list to 22.
		Host.act(view, "listrow:billlistap=0");
		assertEquals(List.of(21L, 22L), rows(view, "billlistap1"));
		Host.act(view, "search:searchsrcmeta=cust");
		assertEquals(List.of(22L), rows(view, "billlistap1"));
		Host.act(view, "listrow:billlistap1=0");
		Host.act(view, "click:btnnext");
		// Target source row 1 lists object 23.
		Host.act(view, "listrow:billlistap3=1");
		assertEquals(List.of(23L), rows(view, "billlistap11"));
		Host.act(view, "listrow:billlistap11=0");
		Host.act(view, "click:btnnext");
		// Focusing base_info returns that step's child view, already filled with the chosen target
		// schema.
		FormView base = Host.act(view, "focus:base_info");
		assertEquals(23L, ((DynamicObject) base.getModel().getValue("target_schema")).getPkValue());
		// Base info is checked in this order: the number is required, then it must be unused, then
		// the isv needs a full cloud name after the dot.
		assertEquals("请填写编码。", refused(view, "click:btnnext").getMessage());
		base.getModel().setValue("number", "dc_old");
		assertEquals("已存在编码为[dc_old]的集成方案，请更换编码。", refused(view, "click:btnnext").getMessage());
		base.getModel().setValue("number", "dc_new");
		base.getModel().setValue("name", "新方案");
		base.getModel().setValue("isv", "kingdee.");
		assertTrue(refused(view, "click:btnnext").getMessage().startsWith("请在【开发商】字段中补充完整业务云名称"));
		base.getModel().setValue("isv", "kingdee.demo");
		// After these two steps the new scheme is stored as the second isc_data_copy row, after
		// the existing dc_old.
		Host.act(view, "click:btnnext");
		Host.act(view, "click:btnnext");
		DynamicObject copy = Store.rows("isc_data_copy").get(1);
		assertEquals("dc_new", copy.get("number"));
		assertEquals(22L, copy.getDynamicObject("source_schema").getPkValue());
		FormView action = Host.act(view, "focus:action");
		// The base info step now holds the stored scheme's primary key, so later steps update that
		// record.
		assertEquals(copy.getPkValue(), base.getModel().getValue("id"));
		action.getModel().createNewEntryRow("target_actions");
		action.getModel().setValue("tar_action_number", "audit", 0);
		action.getModel().setValue("proxy_user", "admin");
		// Next from the action step stores the target actions and proxy user on the scheme.
		Host.act(view, "click:btnnext");
		copy = Store.get("isc_data_copy", copy.getPkValue());
		assertEquals("audit", copy.getDynamicObjectCollection("target_actions").get(0).get("tar_action_number"));
		assertEquals("admin", copy.get("proxy_user"));
		// Trigger-type row 1 gives an auto trigger when btnover saves it. A confirm then offers to
		// end the design, and Yes closes the wizard.
		Host.act(view, "row:entryentity=1");
		Host.act(view, "focus:trigger").getModel().setValue("data_copy", copy.getPkValue());
		Host.act(view, "click:btnover");
		assertEquals("auto", Store.rows("isc_data_copy_trigger").get(0).get("trigger_type"));
		assertEquals("[createCompleted] [新方案]集成方案保存成功，是否结束方案设计？", Journal.last("confirm"));
		Host.act(view, "confirm:createCompleted=Yes");
		assertTrue(view.isClosed());
	}

	@Test
	void opensLinksSourcesObjectsAndGuardsTheTrigger() throws Exception {
		FormView view = open();
		Host.act(view, "item:viewsrcsource");
		// Viewing the source is refused while no data source is selected.
		assertEquals("请选择一个数据源。", Journal.last("tip"));
		Host.act(view, "listrow:billlistap=0");
		Host.act(view, "listrow:billlistap3=1");
		for (String item : new String[] { "viewsrcsource", "viewsrclink", "viewtarlink", "newsrcmeta", "newtarlink" }) {
			Host.act(view, "item:" + item);
		}
		// Five items give four opens (Journal entries 4 to 7). viewtarlink opens nothing and gives
		// a tip, because target source tar has no link configured.
		assertEquals(List.of("isc_data_source pk=11", "isc_database_link pk=2", "isc_metadata_schema {\"guide_datasource\":11}",
				"isc_database_link_chose"), Journal.texts("open").subList(4, 8));
		assertEquals("编码【tar】的数据源没有关联连接配置。", Journal.last("tip"));
		Host.act(view, "item:syncsrcmeta");
		assertTrue(Journal.last("job").startsWith("同步元数据"));
		// Message notification needs a stored trigger first.
		Host.act(view, "op:msg_notify");
		assertEquals("请先保存启动方案。", Journal.last("tip"));
		Host.act(view, "row:entryentity=2");
		// Trigger-type row 2 stored through barsave gives an event trigger.
		Host.act(view, "op:barsave");
		assertEquals("event", Store.rows("isc_data_copy_trigger").get(0).get("trigger_type"));
		// Once a trigger is stored, picking another type is refused.
		Host.act(view, "row:entryentity=0");
		assertEquals("已经创建的启动方案不可修改启动类型。", Journal.last("tip"));
		Host.act(view, "op:msg_notify");
		assertTrue(Journal.last("open").startsWith("isc_message_notification {\"guide_trigger\":"));
		// Jumping straight to a wizard step is not supported.
		assertThrows(UnsupportedOperationException.class, () -> Host.act(view, "step:wizardap=2"));
		// Leaving asks close_view, and Yes closes the wizard.
		Host.act(view, "op:btnout");
		Host.act(view, "confirm:close_view=Yes");
		assertTrue(view.isClosed());
	}
}
