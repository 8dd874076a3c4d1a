/*
 * Calls ApiTreeUtil directly with the plugin and views of an opened API tree list. The tests check
 * that a new API form receives the focused category, that a bill opened with a category id fills
 * its category field, and that a closed category dialog moves the selected APIs. An unknown form
 * id such as isc_x throws KDBizException with the id in the message.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ApiTreeUtilTest {
	@Test
	void newApiFormTakesTheFocusedCategory() throws Exception {
		FormView view = ApiTreeListPluginTest.open();
		AbstractFormPlugin plugin = view.getPlugins().get(0);
		// Before any node is focused, the category id passed is 0.
		ApiTreeUtil.createApiForm(plugin, "isc_apic_by_sf");
		Host.act(view, "node:treeviewap=12");
		ApiTreeUtil.createApiForm(plugin, "isc_apic_for_external_api");
		assertEquals(List.of("isc_apic_by_sf {\"schema_category_id\":0}", "isc_apic_for_external_api {\"schema_category_id\":12}"),
				Journal.texts("open"));
		assertEquals("不支持的参数：isc_x", assertThrows(KDBizException.class, () -> ApiTreeUtil.createApiForm(plugin, "isc_x")).getMessage());

		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_apic_for_external_api");
		p.setCustomParam("schema_category_id", 23L);
		FormView bill = Host.open(p, List.of());
		// setCategory takes schema_category_id from the bill's custom params, so the category
		// field's primary key becomes 23.
		ApiTreeUtil.setCategory(bill);
		assertEquals(23L, ((kd.bos.dataentity.entity.DynamicObject) bill.getModel().getValue("schema_category")).getPkValue());
	}

	@Test
	void modifyCategoryMovesTheSelectedApis() throws Exception {
		FormView view = ApiTreeListPluginTest.open("select:61,62");
		ListSelectedRowCollection chosen = new ListSelectedRowCollection();
		chosen.add(new ListSelectedRow(21L));
		// The event carries the dialog's selected row 21 as the new category, and the list's
		// selected rows 61 and 62 are the APIs moved; the store also shows the modifier set.
		ApiTreeUtil.modifyCategory(new ClosedCallBackEvent(view, "modify_category", chosen), view, "isc_apic_for_external_api");
		assertEquals("批量修改分类成功。", Journal.last("success"));
		assertTrue(Store.get("isc_apic_for_external_api", 61L).toString().contains("schema_category=21, group=11, modifier=10001"));
		assertTrue(Store.get("isc_apic_for_external_api", 62L).toString().contains("schema_category=21"));

		// The same selection against an entity without row 61 or a group property yields a message
		// naming the entity, the id and the property.
		ApiTreeUtil.modifyCategory(new ClosedCallBackEvent(view, "modify_category", chosen), view, "isc_apic_by_sf");
		assertTrue(Journal.last("open").contains("请检查实体对象(isc_apic_by_sf)是否存在id为：61的数据，或者检查该对象是否存在属性：group"));
	}
}
