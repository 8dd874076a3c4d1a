/*
 * Checks the quick parameter editor of microservice API 101: the root node cannot be deleted, and
 * a node must be complete and unique before the selection can leave it.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

/** The quick editor of an API's parameters: checks of the node being left, and the root that stays. */
class BodyImportEditorFormPluginTest {
	@Test
	void nodesAreCheckedBeforeLeavingAndTheRootStays() throws Exception {
		// Deleting with the root selected gives the root message. The age node is then selected
		// and add_node tries to leave it without a name, type or description.
		run("api.json", "apic.MicroServiceApiFormPlugin", "--entity", "isc_apic_mservice", "--pk", "101", "op:inputs_edit",
				"focus:isc_body_import_editor", "op:delete_node", "node:treeviewap=$ISC.age", "op:add_node");
		assertEquals("树根节点不允许删除", Journal.last("message"));
		assertEquals("请填写节点字段名、数据类型及字段描述。", Journal.last("tip"));
		// A fresh run renames age to name and then moves the selection. The name clashes with a
		// sibling, so the tip about duplicates is expected.
		run("api.json", "apic.MicroServiceApiFormPlugin", "--entity", "isc_apic_mservice", "--pk", "101", "op:inputs_edit",
				"focus:isc_body_import_editor", "node:treeviewap=$ISC.age", "set:field_name=name", "set:field_desc=d", "node:treeviewap=$ISC.name");
		assertEquals("当前节点“字段名”在同级节点中已存在，请修改当前节点字段名。", Journal.last("tip"));
	}
}
