/*
 * Tests the data loader editor. The chosen object, given as dsName, decides the target actions:
 * obj2 offers save, insert, update and delete, and obj1 offers only audit. The output variables
 * for target ids and results are checked against each other and against batch_size. btnok needs
 * candidate keys and asks before saving keys that are not properties of the object. Stored values
 * written as name(desc)$/id keep parentheses inside the description.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class DataLoaderEditorFormPluginTest {
	/**
	 * Opens the editor with a title, the given object, target variable tar with its description
	 * and id 22, and empty action and key lists, followed by the caller's options and actions.
	 */
	private static FormView loader(String schema, String... args) throws Exception {
		return edit("DataLoaderEditorFormPlugin", with(new String[] { "--param", "title=加载",
				"--param", "data_schema_value={\"dsName\":\"" + schema + "\"}", "--param", "tar_var_value=tar(目标表)$/22",
				"--param", "actions=[]", "--param", "candidateKeys=[]" }, args));
	}

	@Test
	void actionsOfTheObjectAndTheirChoice() throws Exception {
		FormView view = loader("obj2");
		// The regex drops each item's label and keeps only the number-type keys.
		assertEquals("_SAVE-save,_INSERT-insert,_UPDATE-update,_DELETE-delete", items(view, "tar_action_label").replaceAll("=[^,]*", ""));
		assertEquals("obj2,tar", value(view, "data_schema") + "," + value(view, "tar_var"));
		Host.act(view, "set:tar_action_label=_UPDATE-update");
		// Choosing an action splits its key into action number and type in the actions grid.
		assertEquals("_UPDATE,update", column(view, "actions", "tar_action_number") + "," + column(view, "actions", "tar_action_type"));
		Host.act(view, "set:data_schema=obj1");
		// Changing the object to obj1 refills the list and clears the chosen action.
		assertEquals("audit-audit=审核,null", items(view, "tar_action_label") + "," + column(view, "actions", "tar_action_label"));
		Host.act(view, "set:data_schema=");
		// Clearing the object leaves no actions at all.
		assertEquals("", items(view, "tar_action_label"));
	}

	@Test
	void batchSizeAndOutputVariables() throws Exception {
		FormView view = loader("obj2", "--param", "tar_ids_output_var=ids", "set:batch_size=10", "click:tar_results_output_var",
				"close:set_tarResults_property={\"key\":\"tar_results_output_var\",\"full_number\":\"ids\"}");
		// The batch size change raises the first tip, and picking ids again for results raises the
		// second; both fields end empty.
		assertEquals("目标单输出变量发生了变化，请重新设置。", Journal.texts("tip").get(0));
		assertTrue(Journal.last("tip").startsWith("批量目标单输出变量"));
		assertEquals(",", value(view, "tar_ids_output_var") + "," + value(view, "tar_results_output_var"));
		Host.act(view, "close:set_tarResults_property={\"key\":\"tar_results_output_var\",\"full_number\":\"res\"}");
		// Dropping batch size back to 1 clears the results variable that had just been set to res.
		Host.act(view, "set:batch_size=1");
		assertEquals("", value(view, "tar_results_output_var"));
		Host.act(view, "click:proxy_user_var");
		// Only the callback part is compared, after the regex strips everything up to the last
		// space.
		assertEquals("callback=set_proxy_var", Journal.last("open").replaceAll(".* ", ""));
	}

	@Test
	void candidateKeysAreCheckedOnConfirm() throws Exception {
		FormView view = loader("obj2", "set:tar_action_label=_SAVE-save", "op:btnok");
		// The save action with no candidate keys is refused with an error.
		assertEquals("目标集成对象类型为实体或数据表时，候选键不允许为空！", Journal.last("error"));
		Host.act(view, "dblcell:candidate_keys=candidate_key,0");
		// The key picker is given the target id 22.
		assertTrue(Journal.last("open").contains("\"id\":\"22\""));
		Host.act(view, "close:get_property=[{\"$row\":0,\"full_number\":\"fx\",\"data_type\":\"LONG\"}]");
		Host.act(view, "close:get_property=[{\"$row\":0,\"full_number\":\"fx\"}]");
		// Picking fx for row 0 a second time is refused as a duplicate.
		assertEquals("该字段在分录中已存在。", Journal.last("tip"));
		// A list without $row leaves the key grid as fx then fnumber.
		Host.act(view, "close:get_property=[{\"full_number\":\"fx\"},{\"full_number\":\"fnumber\"}]");
		assertEquals("fx,fnumber", column(view, "candidate_keys", "candidate_key"));
		Host.act(view, "op:btnok");
		// fx is not a property of t_order, so confirm asks first. Yes returns data_schema_value
		// with the id and description filled in.
		assertEquals("[checkCandidateKey] 候选键(fx)不是集成对象(t_order)的属性，请确认是否继续保存？", Journal.last("confirm"));
		Host.act(view, "confirm:checkCandidateKey=Yes");
		assertEquals("{dsName=obj2, id=22, desc=订单表}", returned(view).get("data_schema_value").toString());
		// With fid as the key, confirm goes straight through to closing the form.
		view = loader("obj2", "dblcell:candidate_keys=candidate_key,0", "close:get_property=[{\"$row\":0,\"full_number\":\"fid\"}]", "op:btnok");
		assertEquals("[isc_sf_data_loader_editor]", Journal.texts("close").toString());
	}

	@Test
	void viewIconsOpenTheirObjects() throws Exception {
		// Under play with released_id, the two icons open both objects by id and btnok still
		// closes the form.
		play("DataLoaderEditorFormPlugin", "--param", "released_id=9", "--param", "data_schema_value={\"dsName\":\"obj1\",\"id\":\"21\"}",
				"--param", "tar_var_value={\"var\":\"tar\",\"id\":\"22\"}", "click:vectorap", "click:vectorap1", "op:btnok");
		assertEquals("[isc_metadata_schema pk=21, isc_metadata_schema pk=22]", Journal.texts("open").toString());
		assertEquals("[isc_sf_data_loader_editor]", Journal.texts("close").toString());
	}

	@Test
	void storedDescriptionsMayHoldParentheses() throws Exception {
		// The descriptions hold nested parentheses, and each item is still labelled desc(name).
		FormView view = play("DataLoaderEditorFormPlugin", "--param", "data_schema_value=obj2(订单(新))$/21", "--param", "tar_var_value=tar(目标(新))$/22");
		assertEquals("obj2=订单(新)(obj2)", items(view, "data_schema"));
		assertEquals("tar=目标(新)(tar)", items(view, "tar_var"));
	}

	@Test
	void retryConditionsOpenTheScriptEditor() throws Exception {
		// With editable true, the retry fields open the script editor, and its close payload sets
		// the field text.
		FormView view = loader("obj2", "--param", "editable=true", "click:wait_for_on_failed",
				"close:wait_for_on_failed={\"script_text\":\"[1分钟]\"}", "click:wait_for_premise");
		assertEquals("[1分钟]", value(view, "wait_for_on_failed"));
		assertTrue(Journal.last("open").startsWith("isc_sf_script_text"), Journal.last("open"));
	}
}
