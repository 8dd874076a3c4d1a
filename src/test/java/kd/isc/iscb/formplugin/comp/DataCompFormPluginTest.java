/*
 * Tests the comparison scheme form plugin on the isc_data_comp entity. Each test opens the form
 * through open(), optionally on a stored primary key (51 or 52), and then plays field edits,
 * clicks, callbacks and operations through Host.act. Areas covered: the visibility of the
 * timestamp controls, save validation, parameter-name uniqueness, scheme checks and naming, the
 * timestamp and filter pickers, and running a comparison. Results are read from the Journal (tips,
 * opens, controls, saves, status) and from the model or the stored record.
 */
package kd.isc.iscb.formplugin.comp;

import static kd.isc.iscb.formplugin.comp.CompData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataCompFormPluginTest {
	/**
	 * Plugin id that open() passes to CompData.play.
	 */
	private static final String PLUGIN = "comp.DataCompFormPlugin";

	/**
	 * Builds the play arguments for a new form (pk null) or a stored one. For example, open("51",
	 * "op:save") gives --entity isc_data_comp --pk 51 op:save.
	 */
	private static FormView open(String pk, String... actions) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("--entity", "isc_data_comp"));
		if (pk != null) {
			args.addAll(Arrays.asList("--pk", pk));
		}
		args.addAll(Arrays.asList(actions));
		return play(PLUGIN, args.toArray(new String[0]));
	}

	private static Object value(FormView view, String field) {
		return view.getModel().getValue(field);
	}

	@Test
	void timestampControlsShowOnlyForCheckUpdate() throws Exception {
		FormView view = open(null);
		// Checks the whole control history, not just the last entry, because several controls are
		// set while the form opens.
		assertTrue(Journal.texts("control").contains("ts_expr: visible=false"));
		// vectorap1 is shown for CheckUpdate and hidden again for CheckExist.
		Host.act(view, "set:strategy=CheckUpdate");
		assertEquals("vectorap1: visible=true", Journal.last("control"));
		Host.act(view, "set:strategy=CheckExist");
		assertEquals("vectorap1: visible=false", Journal.last("control"));
	}

	@Test
	void saveNeedsTimestampsAndUniqueParams() throws Exception {
		// Record 51 needs timestamps for saving. Clearing one field at a time shows the order of
		// the checks: source field first, then target field, then expression. The tip names the
		// first empty field in that order.
		FormView view = open("51", "set:ts_expr=", "op:save");
		assertEquals("\"判断表达式\"不能为空！", Journal.last("tip"));
		Host.act(view, "set:tar_ts_field=");
		Host.act(view, "op:save");
		assertEquals("\"目标单时间戳属性\"不能为空！", Journal.last("tip"));
		Host.act(view, "set:src_ts_field=");
		Host.act(view, "op:save");
		assertEquals("\"源单时间戳属性\"不能为空！", Journal.last("tip"));
		// None of the three refused saves wrote anything.
		assertTrue(Journal.texts("saved").isEmpty());
		// Under CheckExist the timestamp fields are no longer required. The save stores status C
		// and the form switches to VIEW.
		Host.act(view, "set:strategy=CheckExist");
		Host.act(view, "op:save");
		assertEquals("C", BusinessDataServiceHelper.loadSingle(51, "isc_data_comp").getString("status"));
		assertEquals("VIEW", Journal.last("status"));

		// Renaming parameter row 1 to dept clashes with another row. The tip appears as soon as
		// the field changes, and saving is refused again.
		view = open("52", "row:params_entryentity=1", "set:param_name=dept");
		assertEquals("参数名dept重复,请重新输入。", Journal.last("tip"));
		Host.act(view, "op:save");
		assertTrue(Journal.last("tip").contains("dept重复"), Journal.last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
		// Once the clash is resolved, the filter_value_var combo lists the current parameter names
		// as its items.
		Host.act(view, "set:param_name=from");
		assertEquals("filter_value_var: items=[dept=dept, from=from]", Journal.last("control"));
	}

	@Test
	void choosingASchemeChecksItAndNamesTheComparison() throws Exception {
		FormView view = open(null);
		// Schemes 32, 33 and 34 are each refused with their own tip in this order, and the refusal
		// clears data_copy.
		String[] tips = { "不支持源集成对象类型为 \"API \" 的集成方案", "不支持没有候选键字段的集成方案", "不支持候选键字段对应的源单字段为空的集成方案" };
		for (int i = 0; i < 3; i++) {
			Host.act(view, "set:data_copy=" + (32 + i));
			assertEquals(tips[i], Journal.last("tip"));
			assertNull(value(view, "data_copy"));
		}
		Host.act(view, "set:data_copy=31");
		// An accepted scheme fills the name and number from the scheme with a (2) suffix.
		assertEquals("用户同步-数据对比(2)", value(view, "name"));
		assertEquals("user_sync-DATACOMP(2)", value(view, "number"));

		view = open(null);
		// A name the user has already typed is not overwritten when a scheme is picked.
		Host.act(view, "set:name=mine");
		Host.act(view, "set:data_copy=31");
		assertEquals("mine", value(view, "name"));
	}

	@Test
	void timestampPickersSetFieldsAndExpression() throws Exception {
		FormView view = open(null);
		// The timestamp picker needs a scheme first.
		Host.act(view, "click:vectorap");
		assertEquals("请先选择集成方案！", Journal.last("tip"));
		Host.act(view, "set:data_copy=31");
		Host.act(view, "click:vectorap");
		// vectorap opens the property picker with $row 1 on schema 21 and vectorap1 with $row 2 on
		// schema 22. The $row value sent back in the callback decides which side is filled.
		assertEquals("isc_meta_properties \"选择元数据属性\" {\"$row\":1,\"id\":21} callback=get_ts_field", Journal.last("open"));
		Host.act(view, "close:get_ts_field={\"$row\":1,\"number\":\"fmodify\",\"data_type\":\"datetime\"}");
		Host.act(view, "click:vectorap1");
		assertTrue(Journal.last("open").contains("{\"$row\":2,\"id\":22}"));
		Host.act(view, "close:get_ts_field={\"$row\":2,\"number\":\"fmodify\",\"data_type\":\"datetime\"}");
		// With both sides picked as datetime, the expression becomes src.fmodify <= tar.fmodify.
		assertEquals("src.fmodify <= tar.fmodify", value(view, "ts_expr"));
		// A target type different from the source type gives a warning, but the field is kept and
		// the operator changes to ==.
		Host.act(view, "close:get_ts_field={\"$row\":2,\"number\":\"fno\",\"data_type\":\"integer\"}");
		assertEquals("源单时间戳属性类型与目标单时间戳属性类型不一样，请检查确认！", Journal.last("tip"));
		assertEquals("src.fmodify == tar.fno", value(view, "ts_expr"));
		// A REF property is refused for $row 1 and src_ts_field is left empty.
		Host.act(view, "close:get_ts_field={\"$row\":1,\"number\":\"fdept\",\"data_type\":\"REF\"}");
		assertEquals("时间戳属性不支持REF、分录、多语言、枚举的类型", Journal.last("tip"));
		assertNull(value(view, "src_ts_field"));
	}

	@Test
	void filterColumnPickerFillsTheDataScope() throws Exception {
		// Double-clicking the filter column before choosing a scheme is refused.
		FormView view = open(null, "dblcell:data_scope=filter_column,0");
		assertEquals("请先选择集成方案!", Journal.last("tip"));
		// On record 52 the filter picker opens with the clicked row index as $row, plus callback
		// get_filter.
		view = open("52", "dblcell:data_scope=filter_label,0");
		assertEquals("isc_meta_properties \"选择元数据属性\" {\"$row\":0,\"id\":21} callback=get_filter", Journal.last("open"));
		// One object carrying $row fills that row. An array answer is then handled as a set of
		// rows, and the entry ends with two rows: fname and then fid.
		Host.act(view, "close:get_filter={\"$row\":0,\"number\":\"fname\",\"name\":\"姓名\"}");
		Host.act(view, "close:get_filter=[{\"number\":\"fname\",\"name\":\"姓名\"},{\"number\":\"fid\",\"name\":\"ID\"}]");
		DynamicObject first = view.getModel().getEntryRowEntity("data_scope", 0);
		assertEquals("fname/姓名", first.getString("filter_column") + "/" + first.getString("filter_label"));
		assertEquals(2, view.getModel().getEntryEntity("data_scope").size());
		assertEquals("fid", view.getModel().getEntryRowEntity("data_scope", 1).getString("filter_column"));
	}

	@Test
	void runComparesTheSidesAndShowsResults() throws Exception {
		// Comparison 51 has no parameters, so exec_comp1 runs at once. The newest execution ends
		// in S with 4 source rows, 2 missing in the target and 1 not synced.
		FormView view = open("51", "op:exec_comp1");
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(CompData.newest("isc_data_comp_exe"), "isc_data_comp_exe");
		assertEquals("S 4 2 1", exe.getString("state") + " " + exe.get("source_count") + " " + exe.get("tar_no_exist_count")
				+ " " + exe.get("tar_no_syn_count"));
		assertTrue(Journal.last("open").endsWith("callback=data_comp"), Journal.last("open"));
		// Closing the result form through its data_comp callback returns the form to VIEW.
		Host.act(view, "close:data_comp");
		assertEquals("VIEW", Journal.last("status"));
		Host.act(view, "op:comp_result1");
		// The second open in the Journal is the execution list filtered to comparison 51.
		assertEquals("list isc_data_comp_exe filter=[data_comp = 51]", Journal.texts("open").get(1));

		// Comparison 52 has parameters, so running it opens the parameter form instead of
		// comparing.
		open("52", "op:exec_comp1");
		assertEquals("isc_data_comp_param \"参数设置\" {\"dataCompId\":52} callback=data_comp_param", Journal.last("open"));
	}
}
