/*
 * Covers the designer's editors for links, script, notice, RPA, value-conversion and Web API
 * nodes, and the RPA robot picker. Each test opens an editor with params and actions, then reads
 * the model, the journal entries and the last returned data. The helpers build the custom-control
 * event for returned scripts, match parts of the last return, and render control changes or entry
 * rows as text.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** The editors of the designer's nodes and links. */
class NodeEditorsTest extends SfTest {
	/**
	 * Editable, on flow 100, whose variables and resources the editors list. with places these
	 * before the test's own params.
	 */
	static final String[] FLOW = { "--param", "editable=true", "--param", "flow=100" };

	/**
	 * Encodes the text with the platform's default charset. For example "x > 1" becomes the Base64
	 * payload of a return_script_data event on the editor control.
	 */
	static String script(String text) { // the editor gives its script back
		return "custom:editor=return_script_data:" + Base64.getEncoder().encodeToString(text.getBytes());
	}

	/**
	 * Each part only has to be a substring of the last return entry, so fields can be checked in
	 * any order. The failure message shows the whole entry.
	 */
	static void returned(String... parts) {
		for (String p : parts) {
			assertTrue(last("return").contains(p), last("return"));
		}
	}

	/**
	 * from is inclusive and to is exclusive, as in List.subList.
	 */
	static String controls(int from, int to) { // the control changes shown
		return Journal.texts("control").subList(from, to).toString();
	}

	@Test
	void linkConditionKnowsTheFlowsVariablesAndResources() {
		// Before any title is set, the script coming back is refused with the title tip. The
		// editor shows the condition at 700 by 280, with flow 100's variables and resources as
		// context.
		FormView view = play("sf.NormalLinkEditorFormPlugin", with(FLOW, "--param", "condition=x > 0", script("x > 1")));
		Map<String, Object> editor = ((CustomControl) view.getControl("editor")).getData();
		assertEquals("x > 0 700 280 [x, order, r_sex, api] 请填写标题", editor.get("script") + " " + editor.get("width") + " " + editor.get("height") + " "
				+ view.getFormShowParameter().getCustomParam("context_variables") + " " + last("tip"));
		// Each tip names its item's kind: flow variable or dependent resource.
		assertTrue(editor.get("tips").toString().contains("order // 流程变量 - 订单}, {text=r_sex, title=r_sex // 依赖资源 - 性别转换（sex）}"));
		act(view, "set:title=条件", script("x > 1"));
		returned("title=条件", "condition=x > 1", "script=x > 1,");
		assertEquals("isc_sf_normal_transition_editor", last("close"));
		// Read-only: the title and the editor are disabled.
		play("sf.NormalLinkEditorFormPlugin", "--param", "editable=false");
		assertEquals("[title: enabled=false, editor: enabled=false]", controls(0, 2));
	}

	@Test
	void editorsHintAResourceNotYetPicked() { // flow 102's resource r_none refers to no row
		// Both editors still list r_none although it refers to no row.
		for (String editor : new String[] { "sf.ScriptNodeEditorFormPlugin", "sf.NormalLinkEditorFormPlugin" }) {
			FormView view = play(editor, "--param", "editable=true", "--param", "flow=102");
			assertEquals("[r_none]", "" + view.getFormShowParameter().getCustomParam("context_variables"), editor);
		}
	}

	@Test
	void scriptNodeEditsItsScriptAndRetrySettings() {
		// The retry-delay dialog is opened with the field's current value, 5秒, as its script text.
		// The returned script is refused because there is no title yet.
		FormView view = play("sf.ScriptNodeEditorFormPlugin", with(FLOW, "--param", "wait_for_on_failed=5秒", "click:wait_for_on_failed", script("x = 1")));
		assertTrue(last("open").matches("isc_sf_script_text \"脚本\" \\{\"scriptText\":\"5秒\",\"tips\":\"输入失败时的延时设置.*\"} callback=wait_for_on_failed"));
		assertEquals("请填写标题。 sf_script_node", last("tip") + " " + view.getPageCache().get("env"));
		act(view, "click:wait_for_premise", "close:wait_for_premise={\"script_text\":\"$e\"}", "set:title=计算", script("x = 1"));
		returned("title=计算,", "wait_for_premise=$e,", "script=x = 1");
		assertEquals("isc_sf_script_editor", last("close"));
		// Read-only: the script pane is hidden, the editor is disabled, the status is VIEW, and
		// clicking the premise opens nothing.
		play("sf.ScriptNodeEditorFormPlugin", "--param", "editable=false", "click:wait_for_premise");
		assertEquals("[srcriptpane: right panel hidden=true, editor: enabled=false] VIEW null", controls(1, 3) + " " + last("status") + " " + last("open"));
	}

	@Test
	void noticeNodePicksItsWaysAndRecipients() {
		// Starting from COSMIC, the notice way combo has three items. Target system X empties
		// them, although the value stays email.
		FormView view = play("sf.NoticeSenderNodeEditorFormPlugin", "--param", "flow=100", "--param", "target_system=COSMIC", "--param",
				"notice_method=email", "--param", "recipient=张三(1001)", "set:target_system=X", "click:recipient");
		assertEquals("[notice_method: items=[system_message=系统消息, email=邮件, sms=短信], notice_method: items=[]] email", controls(1, 3) + " "
				+ values(view, "notice_method"));
		ListShowParameter users = (ListShowParameter) Host.shown(view).get(0);
		// The user list is multi-select, with 1001 taken from 张三(1001) already selected.
		assertEquals("bos_user true 1001", users.getBillFormId() + " " + users.isMultiSelect() + " " + users.getSelectedRows()[0]);
		// Picked users are shown as name(id) joined by commas. Non-ERP recipients name(phone); are
		// sent to the phone dialog as name,phone;.
		act(view, "close:recipient_select=[1001,1002]", "set:recipient_noterp=王五(138);赵六(139);", "click:recipient_noterp");
		assertEquals("isc_msg_phonenumber {\"value\":\"王五,138;赵六,139;\"} callback=personphone_select", last("open"));
		act(view, "close:personphone_select={\"person_phone\":\"王五,136;\"}", "click:recipientvar_noterp",
				"close:set_notice_var_noterp={\"key\":\"recipientvar_noterp\",\"full_number\":\"$p\"}", "click:recipientvar_erp",
				"close:set_notice_var_erp=[{\"key\":\"recipientvar_erp\",\"full_number\":\"$a\"},{\"key\":\"recipientvar_erp\",\"full_number\":\"$b\"}]");
		// The phone reply 王五,136; becomes 王五(136);. A single picked variable is stored bare as $p,
		// and several are stored as $a;$b;.
		assertEquals("张三(1001),李四(1002) 王五(136); $p $a;$b;", values(view, "recipient", "recipient_noterp", "recipientvar_noterp", "recipientvar_erp"));
		act(view, "op:btnok");
		returned("recipient=张三(1001),李四(1002), ", "recipientvar_erp=$a;$b;");
		// Read-only OK still checks recipients: it gives a tip, stays in VIEW and returns nothing.
		play("sf.NoticeSenderNodeEditorFormPlugin", "--param", "editable=false", "op:btnok");
		assertEquals("消息接收人不能为空。 VIEW null", last("tip") + " " + last("status") + " " + last("return"));
	}

	@Test
	void noticeNodeWithoutRecipientsOpensTheUserPicker() {
		// With no recipients set, a plain user list opens instead of the preselected one.
		play("sf.NoticeSenderNodeEditorFormPlugin", "--param", "flow=100", "click:recipient");
		assertEquals("list bos_user callback=recipient_select", last("open"));
	}

	@Test
	void rpaNodeChoosesAProcessOfTheProxyUserAndARobot() {
		// Clicking the robot first gives the must-pick-a-process tip. OK without a title, and then
		// without a process, gives the other two tips. Clicking the process opens the proxy user's
		// processes.
		FormView view = play("sf.RPANodeEditorFormPlugin", with(FLOW, "--param", "proxy_user=zhang", "click:rpa_robot", "op:btnok", "set:title=开票",
				"op:btnok", "click:rpa_flow"));
		assertEquals("[必须选择一个RPA流程, 请填写标题。, RPA流程不能为空。]", Journal.texts("tip").toString());
		List<?> processes = (List<?>) Host.shown(view).get(0).getCustomParam("rpa_flow_list");
		// Listing the proxy user's processes leaves the current user as 10001.
		assertEquals("1 P_INVOICE 10001", processes.size() + " " + ((Map<?, ?>) processes.get(0)).get("number") + " " + RequestContext.get().getUserId());
		// Choosing process 71, version 3, loads its parameters into two rows, and the first row is
		// the required invoice_no.
		act(view, "close:rpa_flow_list={\"id\":\"71\",\"number\":\"P_INVOICE\",\"version\":\"3\"}", "op:btnok");
		assertEquals("RPA机器人不能为空。 71 3 2 invoice_no 发票号 true", last("tip") + " " + values(view, "rpa_flow_id", "version") + " "
				+ view.getModel().getEntryRowCount("entryentity") + " " + values(view, "param_name", "param_desc", "param_is_need"));
		// the robot picker lists the robots of the process; the one double-clicked comes back
		FormView robots = Host.view(Host.shown(act(view, "click:rpa_robot")).get(1).getPageId());
		assertEquals("R-01 一号机器人", values(robots, "number", "alias"));
		act(robots, "dblcell:entryentity=alias,0");
		act(view, "op:btnok");
		// With the robot set, the required parameter with neither constant nor expression stops
		// OK.
		assertEquals("一号机器人 81 必填参数invoice_no的常量与表达式不能同时为空。", values(view, "rpa_robot", "rpa_robot_id") + " " + last("tip"));
		// Binding the parameter to $o lets OK return the process, robot, ids, version and input.
		act(view, "dblcell:entryentity=param_var,0", "close:get_property={\"key\":\"param_var\",\"full_number\":\"$o\"}", "op:btnok");
		returned("rpa_flow=P_INVOICE, rpa_robot=一号机器人, rpa_flow_id=71, rpa_robot_id=81, version=3", "input={invoice_no={", "param_var=$o");
		// Version 9 of the process is not found, so the choice is refused with its reason.
		act(view, "close:rpa_flow_list={\"id\":\"71\",\"number\":\"P_INVOICE\",\"version\":\"9\"}");
		assertTrue(last("tip").endsWith("原因是：RPA流程（P_INVOICE，版本9）不存在。"));
		// Without editable the editor is in VIEW: the row comes from input, and clicking the
		// process opens nothing.
		view = play("sf.RPANodeEditorFormPlugin", "--param", "input={\"amount\":{\"param_type\":\"decimal\"}}", "click:rpa_flow");
		assertEquals("amount decimal VIEW null", values(view, "param_name", "param_type") + " " + last("status") + " " + last("open"));

		// Robots of process 72: select with no row returns nothing. With row 0 it returns number,
		// alias and id and closes.
		robots = play("sf.rpa.RPARobotFormPlugin", "--param", "rpa_flow_id=\"72\"", "op:select");
		assertEquals("82 R-02 robot2 二号机器人 分部 Linux null", values(robots, "id", "number", "agentname", "alias", "org", "system") + " " + last("return"));
		act(robots, "row:entryentity=0", "op:select");
		assertEquals("{number=R-02, alias=二号机器人, id=82} isc_rpa_robot", last("return") + " " + last("close"));
	}

	/**
	 * Row 0 maps $s to $x with r_sex. Row 1 has only the source $a.
	 */
	static final String ROWS = "entryentity=[{\"src_var\":\"$s\",\"tar_var\":\"$x\",\"value_conver_rule\":\"r_sex\"},{\"src_var\":\"$a\"}]";

	@Test
	void valueConversionMapsWithTheFlowsRules() {
		// viewrule with no row tips, row 1 without a rule tips, and row 0 opens rule 51.
		FormView view = play("sf.ValueConversionEditorFormPlugin", with(FLOW, "--param", ROWS, "op:viewrule", "row:entryentity=1", "op:viewrule",
				"row:entryentity=0", "op:viewrule"));
		assertEquals("[value_conver_rule: items=[r_sex=性别转换(r_sex)]] [请选择需要查看值转换规则的所在行！, 请选择值转换规则！] isc_value_conver_rule pk=51",
				controls(0, 1) + " " + Journal.texts("tip") + " " + last("open"));
		// OK returns the rows together with the resource names and the flow's variable categories.
		act(view, "row:entryentity=1", "click:tar_var", "close:get_simple_value={\"key\":\"tar_var\",\"full_number\":\"$b\"}", "set:value_conver_rule=r_sex",
				"op:btnok");
		returned("entryentity=[{src_var=$s, tar_var=$x, value_conver_rule=r_sex}, {src_var=$a, tar_var=$b, value_conver_rule=r_sex}]",
				"resourceInfo={r_sex={res_ref_name=性别转换}}", "variableInfo={x={var_category=isc_type_simple_value}, order={var_category=isc_metadata_schema}}");
		// Read-only: the toolbar is hidden, the rule shows as key(name) from resourceInfo, and OK
		// returns nothing but closes.
		view = play("sf.ValueConversionEditorFormPlugin", "--param", "editable=false", "--param", ROWS, "--param",
				"resourceInfo={\"r_sex\":{\"res_ref_name\":\"性别转换\"}}", "op:btnok");
		assertEquals("[new: visible=false, delete: visible=false, viewrule: visible=false] r_sex(性别转换) null isc_sf_value_conversion_editor",
				controls(0, 3) + " " + values(view, "value_conver_rule") + " " + last("return") + " " + last("close"));
		// With no mapping rows, viewing a rule is refused.
		play("sf.ValueConversionEditorFormPlugin", with(FLOW, "op:viewrule"));
		assertEquals("请配置【源值/目标值映射】关系列表！", last("tip"));
	}

	/**
	 * The node's saved settings: id bound to $i, lang fixed to en, and data in the response bound
	 * to $r.
	 */
	static final String CONFIG = "webapi_config={\"title\":\"查\",\"webapi\":\"api\",\"urlParams\":{\"id\":{\"param_var\":\"$i\"},"
			+ "\"lang\":{\"param_fixed_value\":\"en\"}},\"reqHeader\":{},\"reqBody\":{},\"respBody\":{\"data\":{\"resp_body_var\":\"$r\"}}}";

	/**
	 * Joins the row's fields with spaces and trims the end; a null field prints as null.
	 */
	static String row(FormView view, String entry, int row, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			sb.append(view.getModel().getEntryRowEntity(entry, row).get(f)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void webApiNodeFillsTheApisParamsWithItsPresetsAndTheNodesValues() {
		FormView view = play("sf.WebApiEditorFormPlugin", with(FLOW, "--param", CONFIG));
		String[] url = { "param_name", "param_need", "param_var", "param_fixed_value" };
		// The API's presets fill the rows: id is required and takes $i, and lang shows zh rather
		// than the node's en. The token header takes $token, the second header has no variable,
		// and the body has one row.
		assertEquals("查 api|id true $i null|lang false null zh|token $token|null|1|data object $r", values(view, "title", "webapi") + "|"
				+ row(view, "url_params", 0, url) + "|" + row(view, "url_params", 1, url) + "|" + row(view, "req_header", 0, "header_name", "header_var") + "|"
				+ row(view, "req_header", 1, "header_var") + "|" + view.getModel().getEntryRowCount("req_body") + "|"
				+ row(view, "resp_body", 0, "resp_body_name", "resp_body_data_type", "resp_body_var"));
		// Row 1, lang, is drawn grey.
		assertTrue(Journal.texts("control").contains("url_params: setRowStyle[[1], #F5F5F5]"));
		act(view, "set:webapi=", "click:view");
		// The two counts are added as ints before the string join, so 0 means both tables are
		// empty.
		assertEquals("0 请选择一个webapi", view.getModel().getEntryRowCount("url_params") + view.getModel().getEntryRowCount("resp_body") + " " + last("tip"));
		// Without the node's config, and with result formatting off, reselecting the API gives a
		// single $result string row holding the raw result. Viewing it opens API 61.
		view.getFormShowParameter().getCustomParams().remove("webapi_config");
		kd.bos.dataentity.entity.DynamicObject api = Store.get("isc_apic_webapi", 61L);
		api.set("need_format_result", false);
		Store.save(api);
		act(view, "set:webapi=api", "click:view");
		assertEquals("null $result string api接口返回的原始结果 isc_apic_webapi pk=61 {\"disable_view_trace\":false}", row(view, "url_params", 0, "param_var") + " "
				+ row(view, "resp_body", 0, "resp_body_name", "resp_body_data_type", "resp_body_desc") + " " + last("open"));

		// The header picked for row 1 and the premise both come back in the returned data.
		play("sf.WebApiEditorFormPlugin", with(FLOW, "--param", CONFIG, "row:req_header=1", "click:header_var",
				"close:get_property={\"key\":\"header_var\",\"full_number\":\"$t\"}", "click:wait_for_premise",
				"close:wait_for_premise={\"script_text\":\"true\"}", "op:returndata"));
		returned("header_desc=追踪, header_fixed_value=null, header_var=$t}", "webapiId=61", "description=查询订单", "wait_for_premise=true");
		// read only: the rows the node keeps, and any operation closes
		view = play("sf.WebApiEditorFormPlugin", "--param", "editable=false", "--param", "released_id=110", "--param", CONFIG, "op:x");
		// Read-only keeps the node's own row: lang shows en, and the operation closes the editor.
		assertEquals("lang en VIEW isc_sf_web_api_editor", row(view, "url_params", 1, "param_name", "param_fixed_value") + " " + last("status") + " " + last("close"));
		view = play("sf.WebApiEditorFormPlugin", "--param", "editable=false", "--param", "released_id=110"); // a node never configured
		assertEquals("0 0 VIEW", view.getModel().getEntryRowCount("url_params") + " " + view.getModel().getEntryRowCount("resp_body") + " " + last("status"));
	}
}
