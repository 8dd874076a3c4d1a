/*
 * Tests the import file schema form, replayed through ConsoleHost with its console output
 * discarded. schema puts the plugin, entity and data file before the given arguments, so "--pk"
 * loads a stored schema and the remaining strings are actions. row reads one entry row from the
 * model. The tests cover how the chosen object sets layout and target actions, the save checks,
 * fields taken from a metadata picker, and editing the import script.
 */
package kd.isc.iscb.formplugin.dc.file.i;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ImportFileSchemaPluginTest {
	private static FormView schema(String... args) throws Exception {
		// nullOutputStream discards everything printed, so only the journal and the model are
		// checked.
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of(
				"dc.file.i.ImportFileSchemaPlugin", "--entity", "isc_import_file_schema", "--data", "src/test/resources/dc/file/files.json"),
				Stream.of(args)).toArray(String[]::new));
	}

	private static DynamicObject row(FormView view, String entry, int i) {
		return view.getModel().getEntryRowEntity(entry, i);
	}

	@Test
	void theObjectDecidesTheLayoutAndTheActions() throws Exception {
		// Schema 42 shows the script panel and one audit action. Object 32 is refused with a tip
		// and clears obj, leaving no field rows. Object 31 offers save and update and hides the
		// script panel.
		FormView view = schema("--pk", "42");
		assertEquals("[script_panel: visible=true, tar_action_label: items=[audit/audit=审核]]", Journal.texts("control").toString());
		Host.act(view, "set:obj=32");
		assertEquals("暂不支持视图类型的集成对象导出。", Journal.last("tip"));
		assertNull(view.getModel().getValue("obj"));
		assertEquals(0, view.getModel().getEntryRowCount("fields"));
		Host.act(view, "set:obj=31");
		assertEquals("tar_action_label: items=[save/save=保存, update/update=修改]", Journal.last("control"));
		assertTrue(Journal.texts("control").contains("script_panel: visible=false"));
		// The label "update/update" fills both the action number and the type with update; an
		// empty label leaves the label empty.
		Host.act(view, "set:tar_action_label=update/update");
		assertEquals("update", row(view, "target_actions", 0).getString("tar_action_number"));
		assertEquals("update", row(view, "target_actions", 0).getString("tar_action_type"));
		Host.act(view, "set:tar_action_label=");
		assertEquals("", row(view, "target_actions", 0).getString("tar_action_label"));
	}

	@Test
	void saveNeedsAKeyAndSubFieldsOfReferencesOnlyById() throws Exception {
		// Saving schema 42 first gets a tip about the reference field org and its sub-field
		// org.id. After filetype is set to json, the save goes through under key 42.
		FormView view = schema("--pk", "42", "op:save");
		assertEquals("请调整基础资料字段【org】,选择下级字段【org.id】", Journal.last("tip"));
		Host.act(view, "set:filetype=json");
		Host.act(view, "op:save");
		assertTrue(Journal.last("saved").startsWith("isc_import_file_schema#42"));
		// The target action list takes at most one row, so adding another only gives a tip.
		Host.act(view, "op:add_target_action");
		assertEquals("操作列表至多只能添加一条。", Journal.last("tip"));
		// A new schema on object 31 without a candidate key gets a tip and is never saved.
		view = schema("set:obj=31", "op:save");
		assertEquals("导入字段缺少候选键！若导入字段有分录字段，分录也必须设置候选键。", Journal.last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void fieldsComeFromThePickedProperties() throws Exception {
		// Picking fields before an object only gives a tip. With object 31 set, the metadata
		// picker opens with id 31 and the callback select_fields.
		FormView view = schema("click:select_fields");
		assertEquals("请先选择集成对象。", Journal.last("tip"));
		Host.act(view, "set:obj=31");
		Host.act(view, "click:select_fields");
		assertEquals("isc_meta_properties \"选择元数据属性\" {\"id\":31} callback=select_fields", Journal.last("open"));
		// Closing with an array of two properties adds two field rows. The second close returns a
		// single object rather than an array, and the count stays at 2.
		Host.act(view, "close:select_fields=[{\"number\":\"fid\",\"name\":\"ID\",\"data_type\":\"INT\",\"is_primary_key\":true,\"required\":true},"
				+ "{\"number\":\"fname\",\"name\":\"名称\",\"data_type\":\"STRING\"}]");
		Host.act(view, "close:select_fields={\"number\":\"fid\",\"name\":\"ID\"}");
		assertEquals(2, view.getModel().getEntryRowCount("fields"));
		DynamicObject fid = row(view, "fields", 0);
		assertEquals("fid ID INT true true", fid.getString("field") + " " + fid.getString("field_name") + " " + fid.getString("data_type")
				+ " " + fid.getString("is_pk") + " " + fid.getString("is_required"));
		// Row 0 is marked as judge key, which lets the save pass the candidate-key check.
		Host.act(view, "row:fields=0");
		Host.act(view, "set:is_judge_key=true");
		Host.act(view, "op:save");
		assertTrue(Journal.last("saved").contains("is_judge_key=true"), Journal.last("saved"));
	}

	@Test
	void importScriptIsEditedInTheScriptEditor() throws Exception {
		// The editor opens in EDIT state with field tar_script and env data_file_script. On close
		// the remark goes to tar_script and the script text goes to tar_script_tag.
		FormView view = schema("--pk", "41", "click:edit_tar_script");
		assertEquals("isc_script_editor_new \"导入数据处理脚本\" {\"billStatus\":\"EDIT\",\"field\":\"tar_script\",\"env\":\"data_file_script\"}"
				+ " callback=get_script", Journal.last("open"));
		Host.act(view, "close:get_script={\"field\":\"tar_script\",\"remark\":\"去空格\",\"script\":\"fname = fname.trim();\"}");
		assertEquals("去空格", view.getModel().getValue("tar_script"));
		assertEquals("fname = fname.trim();", view.getModel().getValue("tar_script_tag"));
	}
}
