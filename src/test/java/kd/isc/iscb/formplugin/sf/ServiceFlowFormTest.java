/*
 * Exercises the service-flow bill plugin, the dialog that starts an event flow by hand, and the
 * two guides that generate a flow from integration schemes. Each test plays a form on the shared
 * service-flow data through SfTest.play, feeds it scripted actions ("op:", "set:", "click:",
 * "confirm:", "close:") in order, and then checks the view's model, rows in Store or the database,
 * or the latest Journal entry of a kind such as tip, open, confirm or control. The private bill
 * and start helpers and the guide helper fix each plugin and its parameters, so a test lists only
 * the actions it drives.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/** The service flow's bill, its manual start, and the guides that build one from data copies (ids) and start schemes ("t" id). */
class ServiceFlowFormTest extends SfTest {
	/**
	 * Opens an isc_service_flow bill and passes --pk only when pk is non-null, so bill(null)
	 * starts with no stored flow. The actions then run in the order given.
	 */
	private static FormView bill(Object pk, String... actions) {
		return play("sf.ServiceFlowFormPlugin", with(pk == null ? new String[] { "--entity", "isc_service_flow" }
				: new String[] { "--entity", "isc_service_flow", "--pk", pk.toString() }, actions));
	}

	/**
	 * Every value is followed by '|', so three rows give "a|b|c|" and an empty entry gives "". A
	 * null field prints as "null", which the assertions rely on.
	 */
	private static String column(FormView view, String entry, String field) {
		StringBuilder sb = new StringBuilder();
		view.getModel().getEntryEntity(entry).forEach(r -> sb.append(r.get(field)).append('|'));
		return sb.toString();
	}


	@Test
	void showsTheSystemsOfEachResource() {
		FormView view = bill(null);
		// Each pair is a resource category and the id of the row it references, and each pair adds
		// one resources row.
		Object[][] rows = { { "isc_data_copy", 31 }, { "isc_data_copy_trigger", 35 }, { "isc_user_defined_event", 40 },
				{ "isc_apic_webapi", 61 }, { "isc_value_conver_rule", 51 }, { "isc_mq_subscriber", 36 }, { "isc_data_comp", 39 } };
		for (Object[] r : rows) {
			// Only id 36 gets the alias "mine". The other rows get a blank alias, so the check
			// below can see a generated alias (a letter and then 15 hex digits) next to one that
			// was kept as typed.
			act(view, "op:newresource", "set:res_category=" + r[0], r[1].equals(36) ? "set:res_alias=mine" : "set:res_alias=", "set:res_ref=" + r[1]);
		}
		assertEquals("ERP；　CRM|ERP；　集成云|集成云|ERP|ERP；　CRM|ERP|ERP；　CRM|", column(view, "resources", "res_source_text"));
		assertTrue(column(view, "resources", "res_alias").matches("[A-Za-z][0-9a-f]{15}\\|.*\\|mine\\|.*"), column(view, "resources", "res_alias"));
		// The last added row is still current, so only its category changes. Its source text
		// becomes null, while the row before it keeps ERP.
		act(view, "set:res_category=isc_mq_publisher");
		assertTrue(column(view, "resources", "res_source_text").endsWith("|ERP|null|"));

		// Changing copy 31's target in Store and then refreshing changes the first two rows' text.
		// The trigger row (35) therefore follows the copy as well.
		DynamicObject copy = Store.get("isc_data_copy", 31L);
		copy.set("data_target", 13L);
		Store.save(copy);
		act(view, "op:refresh_flow");
		assertTrue(column(view, "resources", "res_source_text").startsWith("ERP；　集成云|ERP；　集成云|集成云|ERP|"));
		assertEquals("刷新成功!", last("success"));

		// an object variable: its system, and its object as a resource, once
		act(view, "op:newvariable", "set:var_category=isc_metadata_schema", "set:var_type=22", "op:newvariable",
				"set:var_category=isc_metadata_schema", "set:var_type=22", "set:var_type=24");
		assertEquals("CRM订单|API订单|", column(view, "variables", "var_desc"));
		// The first variable's source is read back as the string "12".
		assertEquals("12", view.getModel().getEntryRowEntity("variables", 0).getString("var_source"));
		assertTrue(column(view, "resources", "res_alias").endsWith("|r_crm_order|r_api_order|"));
	}

	@Test
	void aCopyStartsAsNewAndTheStartModeSetsTheStartNode() {
		// Opens flow 100 as a copy with a classification parameter. The copy must come back with
		// version 0, not released, not enabled, and classification 5 taken from the parameter.
		FormView view = bill(100, "--param", "iscopy=true", "--param", "classification_id=5", "set:init_mode=TIMER");
		assertEquals("0 false 0 5", values(view, "version", "is_released", "enable", "classification"));
		assertTrue(value(view, "define_json_tag").toString().contains("\"type\":\"TimerStarter\""));
		// act returns the same view, so it can be chained into value; switching the mode rewrites
		// the starter node in define_json_tag.
		assertTrue(value(act(view, "set:init_mode=EVENT"), "define_json_tag").toString().contains("\"type\":\"EventStarter\""));
	}

	@Test
	void savesOnlyAConsistentFlow() {
		FormView view = bill(null, "set:number=T", "set:name=T", "op:newresource", "set:res_category=isc_data_copy", "set:res_alias=a",
				"set:res_ref=31", "op:newresource", "set:res_category=isc_data_copy", "set:res_alias=b", "set:res_ref=31", "op:save");
		// The "\\r\\n" in the Java literal is a backslash followed by r and n, so the journal
		// holds the line break in escaped form.
		assertTrue(last("open").contains("【依赖资源】分录中:\\r\\n第1,2行引入了相同的资源"));
		String[] tips = { "依赖资源的别名中有a重复", "流程变量的变量名中有v重复", "依赖资源第2行别名命名不规范", "集成对象类型的资源", "流程终止节点", "一个输入变量",
				"不允许引用子流程资源" };
		// Each group of actions runs on the form left by the groups before it. Each group clears
		// the previous problem and brings in the one whose tip has the same index, so the order of
		// both arrays must stay matched.
		String[][] steps = { { "set:res_ref=32", "set:res_alias=a" }, { "set:res_alias=2b", "op:newvariable", "set:var_name=v", "op:newvariable", "set:var_name=v" },
				{ "set:var_name=w" }, { "set:res_alias=b", "set:init_mode=EVENT", "set:var_category=isc_metadata_schema", "set:var_type=24",
						"row:resources=2", "set:res_category=isc_data_copy", "set:res_ref=33" },
				{ "set:init_mode=SUB_FLOW", "set:define_json_tag={\"nodes\":{\"1\":{\"type\":\"SubFlowStarter\"},\"2\":{\"type\":\"EndTermination\"}}}" },
				{ "set:define_json_tag={\"nodes\":{\"1\":{\"type\":\"SubFlowStarter\"}}}" },
				{ "set:is_input_param=true", "op:newresource", "set:res_category=isc_service_flow", "set:res_alias=c", "set:res_ref=101" } };
		for (int i = 0; i < steps.length; i++) {
			// Clearing the journal before each save means last("tip") reflects only that save.
			Journal.clear();
			act(view, with(steps[i], "op:save"));
			assertTrue(last("tip").contains(tips[i]), last("tip"));
		}
		// Once the sub-flow resource points at 100, the save goes through: the stored row keeps
		// SUB_FLOW, the flow stays unreleased and the init_mode control is disabled.
		act(view, "set:res_ref=100", "op:save");
		assertEquals("SUB_FLOW false init_mode: enabled=false", row("isc_service_flow", (Long) value(view, "id")).getString("init_mode") + " "
				+ value(view, "is_released") + " " + last("control"));
	}

	@Test
	void anEnabledFlowIsDisabledBeforeItIsSaved() throws Exception {
		// Flow 100 is enabled, so saving asks first; answering No must leave no save in the
		// journal.
		FormView view = bill(100, "op:save", "confirm:disable_flow=No");
		assertEquals("[disable_flow] 服务流程已启用，是否禁用？ null", last("confirm") + " " + last("saved"));
		// Yes disables the flow in Store and in the view; the JDBC query then checks the fenable
		// column itself.
		act(view, "confirm:disable_flow=Yes");
		assertEquals("已禁用成功，请再次尝试保存! 0 false", last("success") + " " + row("isc_service_flow", 100).getString("enable") + " " + value(view, "enable"));
		try (Connection cn = TX.getConnection("ISCB", true, new String[1]);
				ResultSet rs = cn.createStatement().executeQuery("select fenable from t_isc_service_flow where fid = 100")) {
			assertTrue(rs.next() && "0".equals(rs.getString(1)));
		}
		// After the Yes, the journal also holds a save of flow 100.
		assertTrue(last("saved").startsWith("isc_service_flow#100"));
	}

	@Test
	void opensTheDesignerAndTheDigestTemplate() {
		// An unsaved bill refuses to open the designer.
		bill(null, "op:service_flow_editor");
		assertEquals("请保存后再操作！", last("tip"));
		FormView view = bill(100, "op:service_flow_editor", "click:proc_digest", "close:proc_digest={\"script_text\":\"#{x}\"}");
		// The first open of this play is the designer, opened with the flow id and in editable
		// mode.
		assertEquals("isc_service_flow_editor \"流程图\" {\"ENTITY\":\"isc_service_flow\",\"editable\":true,\"flow\":100}", Journal.texts("open").get(0));
		assertTrue(last("open").matches("isc_digest_text \"摘要模板\" \\{\"tips\":\"“流程摘要模板”.*\"} callback=proc_digest"));
		// Closing the digest dialog with a script_text value writes that text into proc_digest.
		assertEquals("#{x}", value(view, "proc_digest"));
	}

	/**
	 * Plays the event-parameter dialog for integration object meta and flow 100, with a node whose
	 * selector entry lists fnumber and lines.fqty.
	 */
	private static FormView start(long meta, String... actions) {
		return play("sf.ServiceFlowEventParamFormPlugin", with(new String[] { "--param", "meta=" + meta, "--param", "flow_id=100", "--param",
				"node={\"selector_entry\":[{\"field\":\"fnumber\"},{\"field\":\"lines.fqty\"}]}" }, actions));
	}

	@Test
	void anEventFlowStartsByHandForTheRowFound() {
		FormView view = start(21);
		assertEquals("fnumber 单号 VARCHAR 100", values(view, "field", "description", "data_type", "flow"));
		// The default filter field depends on the object: 22 gives code, 24 gives id, and 25 gives
		// no filter row at all.
		assertEquals("code|id|0", values(start(22), "field") + "|" + values(start(24), "field") + "|" + start(25).getModel().getEntryRowCount("filters"));
		// Playing the dialog without a meta parameter must give a tip.
		play("sf.ServiceFlowEventParamFormPlugin");
		assertEquals("集成对象ID为空", last("tip"));
		// Host.act with "focus:" returns the opened property picker, so the selection and OK run
		// on the picker; the chosen property then fills field, description and data_type.
		act(Host.act(act(view, "click:field"), "focus:isc_meta_properties"), "select:entryentity=0", "click:btn_ok");
		assertEquals("isc_meta_properties \"选择元数据属性\" {\"id\":21,\"$type\":\"field\"} callback=get_field fid ID BIGINT", last("open") + " "
				+ values(view, "field", "description", "data_type"));

		// Object 25 has no filter row, so starting is refused before anything else is tried.
		start(25, "op:start_flow");
		assertTrue(last("open").startsWith("isc_biz_message {\"message\":\"过滤条件分录至少配置一行。\""));
		// With a value set, the start gets as far as the connection and is refused there, and the
		// dialog returns nothing.
		start(21, "set:value=SO-7", "op:start_flow");
		assertTrue(last("open").startsWith("isc_biz_message {\"message\":\"当前资源未获得许可，不能使用连接（1）。\""));
		assertNull(last("return"));
	}

	/**
	 * BY and FOR are the two guide plugins; the scheme rules below are checked against both.
	 */
	static final String BY = "sf.ServiceFlowGuideByDCFormPlugin", FOR = "sf.ServiceFlowGuideForDCFormPlugin";

	/**
	 * Opens a guide with a start type and adds one scheme row per argument. A value starting with
	 * "t" is a data-copy trigger with the t removed, so "t34" adds trigger 34 and 31 adds data
	 * copy 31.
	 */
	static FormView guide(String plugin, String type, Object... schemes) {
		FormView view = play(plugin, "set:type=" + type);
		for (Object s : schemes) {
			act(view, "op:newschema", "set:resource_type=" + (s.toString().startsWith("t") ? "isc_data_copy_trigger" : "isc_data_copy"),
					"set:resource=" + s.toString().replace("t", ""));
		}
		return view;
	}

	/** The last visibility of each control. */
	static String visible(String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			// For each key this keeps the last control entry starting with "key: visible=" and
			// cuts off the key plus the 10 characters of ": visible=", so "btnok: visible=true"
			// gives "true". get() throws if the key never appeared.
			sb.append(Journal.texts("control").stream().filter(t -> t.startsWith(k + ": visible=")).reduce((a, b) -> b).get().substring(k.length() + 10)).append(' ');
		}
		return sb.toString().trim();
	}

	/** The nodes of the flow the guide saved, by id. */
	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> nodes() {
		// The generated flow is taken as the first service-flow row whose id is above 1000000; the
		// fixture flows used here, such as 100 and 101, fall below that bound.
		String define = Store.rows("isc_service_flow").stream().filter(r -> D.l(r.getPkValue()) > 1000000).findFirst().get().getString("define_json_tag");
		return (Map<String, Map<String, Object>>) ((Map<String, Object>) Json.toObject(define)).get("nodes");
	}

	@Test
	void pagesFollowTheStartMode() {
		FormView view = guide(BY, "MANUAL", 31);
		assertEquals("true false false true", visible("flex_dc", "flex_filter", "btnok", "nextstep"));
		act(view, "click:nextstep");
		// The next page hides the scheme page, shows the filter page with its OK button, and fills
		// meta with object 21 from scheme 31.
		assertEquals("false true true false 21", visible("flex_dc", "flex_filter", "btnok", "nextstep") + " " + values(view, "meta"));
		act(view, "click:laststep", "set:type=");
		// Clearing the type on the first page gives a tip and puts MANUAL back.
		assertEquals("启动方式不允许为空。 MANUAL", last("tip") + " " + value(view, "type"));
		// TIMER adds a third page. A quoted "5m" interval gives a cron whose minute field steps by
		// 5.
		act(view, "set:type=TIMER", "click:nextstep", "click:nextstep", "set:interval=\"5m\"");
		assertEquals("true true false false true", visible("tab3_t", "flex_t", "flex_filter", "nextstep", "btnok"));
		assertTrue(value(view, "cron_expr").toString().matches("\\d+ \\d+/5 \\* \\* \\* \\?"));
		act(view, "set:start_time=2024-01-01 08:30:00", "set:interval=3h");
		// With a start time and a 3h interval, the hour field is 2/3, a series (2, 5, 8, …) that
		// includes the start hour 8. The derived cron is not editable.
		assertEquals("0 30 2/3 * * ? cron_expr: enabled=false", value(view, "cron_expr") + " " + last("control"));
		// act runs first and returns the same view, so the comparison is always true and reads the
		// last control entry: an interval of "0" makes cron_expr editable again.
		assertEquals("cron_expr: enabled=true", last(act(view, "set:interval=\"0\"") == view ? "control" : ""));

		view = act(guide(BY, "EVENT", 31, 32), "click:nextstep");
		// An event guide with schemes 31 and 32 offers object 21 and its audit and save events.
		assertEquals("21 bill_events: items=[audit=审核, save=保存]", values(view, "meta_e") + " " + Journal.texts("control").stream()
				.filter(t -> t.startsWith("bill_events")).findFirst().get());
	}

	@Test
	void theSchemesMustMakeOnePathFromOneSource() {
		// The cases are matched with tips by index: no scheme, scheme 33 alone, 31 with 38, and 31
		// with 37.
		Object[][] cases = { {}, { 33 }, { 31, 38 }, { 31, 37 } };
		String[] tips = { "需要选择至少1个集成方案", "方案（自环）的源对象和目标对象是同一个", "“销售订单［so］”到“CRM订单［crm_order@dbo］”指定了多个集成方案",
				"“销售订单［so］”与“CRM发票［crm_invoice］”间没有集成方案关联" };
		for (int i = 0; i < cases.length; i++) {
			act(guide(BY, "MANUAL", cases[i]), "click:nextstep");
			assertTrue(last("tip").startsWith(tips[i]), last("tip"));
		}
		// a start scheme only runs last; the source must be a table, view or entity with one key
		Object[][] flows = { { "t35", 32 }, { 44 }, { 45 }, { 31, 38 } };
		String[] errors = { "订单同步启动 是启动方案，只能作为中间环节", "方案（API同步）的源对象不是", "集成对象（双主键）有多字段主键", tips[2] };
		for (int i = 0; i < flows.length; i++) {
			// BY checks on OK after an event is chosen and reports a tip. FOR checks on OK
			// straight away and reports an error, so the same rule is read from different journal
			// kinds.
			act(guide(BY, "EVENT", flows[i]), "click:nextstep", "set:bill_events=audit", "set:name=n", "click:btnok");
			assertTrue(last("tip").startsWith(errors[i]), last("tip"));
			act(guide(FOR, "EVENT", flows[i]), "set:name=n", "click:btnok");
			assertTrue(last("error").startsWith(errors[i]), last("error"));
		}
	}

	@Test
	void byTheSchemesGeneratesAFlowThatRunsThemForEachSourceRow() {
		FormView view = act(guide(BY, "MANUAL", 31, "t34"), "click:nextstep", "click:btnok", "op:newfilter", "click:btnok",
				"dblcell:filter_entries=filter_column,0", "close:filter_column={\"$row\":0,\"number\":\"fnumber\",\"name\":\"单号\"}", "click:btnok",
				"set:filter_value_fixed=SO-1", "click:btnok");
		// Each OK is refused in turn, for no filter, a blank filter row, a field with neither an
		// expression nor a constant, and a missing name, in that order.
		assertEquals("[请配置过滤条件。, 过滤条件存在空行。, 条件字段 fnumber 表达式和常量不能都为空。, 请按要求填写“名称”。]", Journal.texts("tip").toString());
		act(view, "set:name=同步", "click:btnok");
		assertEquals("服务流程已生成，请刷新列表并发布服务流程", last("message"));
		StringBuilder types = new StringBuilder();
		nodes().values().forEach(n -> types.append(n.get("type")).append(' '));
		assertEquals("ManualStarter DataRetriever Script End DataCopy DataCopy Script ", types.toString());
		// Node 4 copies the source row's fid into ID_1, and node 9 runs the second resource.
		assertEquals("ID_1 = src[SRC_SEQ] ?.fid res_2", nodes().get("4").get("script") + " " + ((Map<?, ?>) nodes().get("9").get("schema")).get("var"));
		assertTrue(nodes().get("3").get("filter_entries").toString().contains("\"filter_value_fixed\":\"SO-1\""));
		// Confirming after generation closes the BY guide.
		act(view, "confirm:btnok=Yes");
		assertEquals("isc_sf_guide_by_dc", last("close"));
	}

	@Test
	void forTheSchemesGeneratesAFlowAndTellsWhatIsLeftToSet() {
		FormView view = act(guide(FOR, "MANUAL", 31, "t34"), "click:btnok");
		// Scheme 31's source and target both give data source 12 before the name check fails.
		assertEquals("12 12 请按要求填写“名称”。", values(view, "data_source", "data_target") + " " + last("error"));
		// Clearing the name must raise nothing and leave number unset.
		act(view, "set:name=");
		assertEquals("null null", last("exception") + " " + values(view, "number"));
		act(view, "set:name=编排", "click:btnok");
		// A name yields a generated number: a letter and then 31 hex digits.
		assertTrue(value(view, "number").toString().matches("[A-Za-z][0-9a-f]{31}"));
		assertTrue(last("confirm").endsWith("服务流程已生成，请刷新列表并打开流程图的“销售订单（ERP）查询”节点设置过滤条件！"));
		// each scheme's node names its resource, a start scheme's too
		assertEquals("res_1 res_2", ((Map<?, ?>) nodes().get("8").get("schema")).get("var") + " " + ((Map<?, ?>) nodes().get("9").get("schema")).get("var"));
		// Turns the last confirm "[key] text" into "confirm:key=OK", so "[7] …" becomes
		// "confirm:7=OK". The key must be digits for the pattern to match.
		act(view, last("confirm").replaceAll("\\[(\\d+)\\].*", "confirm:$1=OK"));
		assertEquals("isc_sf_guide_for_dc", last("close"));

		String[][] modes = { { "EVENT", "请刷新列表并打开流程图的“事件触发（销售订单）”节点设置监听事件！" },
				{ "TIMER", "请刷新列表并打开流程图的“开始”和“销售订单（ERP）查询”节点分别设置调度计划和过滤条件！" } };
		// For EVENT and TIMER, the closing confirm names the nodes that still need their event,
		// schedule or filter set.
		for (String[] mode : modes) {
			act(guide(FOR, mode[0], 31), "set:name=n", "click:btnok");
			assertTrue(last("confirm").endsWith(mode[1]), last("confirm"));
		}
	}
}
