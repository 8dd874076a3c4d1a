package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.misc.Json;

class ServiceFlowGuideByDCFormPluginTest {
	/** The guide with the schemes named (data copy ids, or "t" and a trigger id) in its first page. */
	static FormView guide(String plugin, String type, Object... schemes) throws Exception {
		FormView view = play(plugin, "set:type=" + type);
		for (Object s : schemes) {
			Host.act(view, "op:newschema");
			Host.act(view, "set:resource_type=" + (s.toString().startsWith("t") ? "isc_data_copy_trigger" : "isc_data_copy"));
			Host.act(view, "set:resource=" + s.toString().replace("t", ""));
		}
		return view;
	}

	/** The last visibility of each control. */
	static String visible(String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			sb.append(Journal.texts("control").stream().filter(t -> t.startsWith(k + ": visible=")).reduce((a, b) -> b).orElse(k + ": -")
					.substring(k.length() + 10)).append(' ');
		}
		return sb.toString().trim();
	}

	/** The diagram of the flow the guide saved: its nodes' types, then its links. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> diagram() {
		DynamicObject flow = Store.rows("isc_service_flow").stream().filter(r -> D(r.getPkValue()) > 1000000).findFirst().get();
		return Json.toObject(flow.getString("define_json_tag"));
	}

	private static long D(Object o) {
		return kd.isc.iscb.util.dt.D.l(o);
	}

	@Test
	void pagesFollowTheStartMode() throws Exception {
		FormView view = guide("sf.ServiceFlowGuideByDCFormPlugin", "MANUAL", 31);
		assertEquals("true false false true", visible("flex_dc", "flex_filter", "btnok", "nextstep"));
		Host.act(view, "click:nextstep");
		assertEquals("false true true false", visible("flex_dc", "flex_filter", "btnok", "nextstep"));
		Host.act(view, "click:laststep");
		Host.act(view, "set:type=");
		assertEquals("启动方式不允许为空。 MANUAL", Journal.last("tip") + " " + value(view, "type"));
		Host.act(view, "set:type=TIMER");
		Host.act(view, "click:nextstep");
		Host.act(view, "click:nextstep");
		assertEquals("true true false false true", visible("tab3_t", "flex_t", "flex_filter", "nextstep", "btnok"));
		Host.act(view, "set:interval=\"5m\"");
		assertTrue(value(view, "cron_expr").toString().matches("\\d+ \\d+/5 \\* \\* \\* \\?"), value(view, "cron_expr").toString());
		view.getModel().setValue("start_time", Timestamp.valueOf("2024-01-01 08:30:00"));
		Host.act(view, "set:interval=\"3h\"");
		assertEquals("0 30 2/3 * * ? cron_expr: enabled=false", value(view, "cron_expr") + " " + Journal.last("control"));
		Host.act(view, "set:interval=\"0\"");
		assertEquals("cron_expr: enabled=true", Journal.last("control"));
	}

	@Test
	void theSchemesMustMakeOnePath() throws Exception {
		Object[][] cases = { {}, { 33 }, { 31, 38 }, { 31, 37 } };
		String[] tips = { "需要选择至少1个集成方案或启动方案！", "方案（自环）的源对象和目标对象是同一个，不能用于数据集成编排向导！",
				"“销售订单［so］”到“CRM订单［crm_order@dbo］”指定了多个集成方案！", "“销售订单［so］”与“CRM发票［crm_invoice］”间没有集成方案关联！" };
		for (int i = 0; i < cases.length; i++) {
			Host.act(guide("sf.ServiceFlowGuideByDCFormPlugin", "MANUAL", cases[i]), "click:nextstep");
			assertEquals(tips[i], Journal.last("tip"));
		}
		FormView view = guide("sf.ServiceFlowGuideByDCFormPlugin", "EVENT", 31, 32);
		Host.act(view, "click:nextstep");
		assertEquals("21 bill_events: items=[audit=审核, save=保存]", value(view, "meta_e") instanceof DynamicObject
				? ((DynamicObject) value(view, "meta_e")).getPkValue() + " " + Journal.texts("control").stream().filter(t -> t.startsWith("bill_events")).findFirst().get() : "");
	}

	@Test
	@SuppressWarnings("unchecked")
	void generatesAFlowRunningTheSchemesForEachSourceRow() throws Exception {
		FormView view = guide("sf.ServiceFlowGuideByDCFormPlugin", "MANUAL", 31, "t34");
		for (String a : new String[] { "click:nextstep", "click:btnok", "op:newfilter", "click:btnok", "dblcell:filter_entries=filter_column,0",
				"close:filter_column={\"$row\":0,\"number\":\"fnumber\",\"name\":\"单号\"}", "click:btnok", "set:filter_value_fixed=SO-1", "click:btnok" }) {
			Host.act(view, a);
		}
		assertEquals("[请配置过滤条件。, 过滤条件存在空行。, 条件字段 fnumber 表达式和常量不能都为空。, 请按要求填写“名称”。]", Journal.texts("tip").toString());
		Host.act(view, "set:name=同步");
		Host.act(view, "click:btnok");
		assertEquals("服务流程已生成，请刷新列表并发布服务流程", Journal.last("message"));
		Map<String, Object> nodes = (Map<String, Object>) diagram().get("nodes");
		StringBuilder sb = new StringBuilder();
		nodes.values().forEach(n -> sb.append(((Map<String, Object>) n).get("type")).append(' '));
		assertEquals("ManualStarter DataRetriever Script End DataCopy DataCopy Script ", sb.toString());
		assertEquals("ID_1 = src[SRC_SEQ] ?.fid", ((Map<String, Object>) nodes.get("4")).get("script"));
		assertEquals("{name=开启, id=34, schema_type=isc_data_copy_trigger, var=res_2}".replace("开启", "开票启动"),
				((Map<String, Object>) nodes.get("9")).get("schema").toString().replace("\"", "").replace(":", "=").replace(",", ", "));
		assertTrue(((Map<String, Object>) nodes.get("3")).get("filter_entries").toString().contains("\"filter_value_fixed\":\"SO-1\""));
		Host.act(view, "confirm:btnok=Yes");
		assertEquals("isc_sf_guide_by_dc", Journal.last("close"));

		// a start scheme only runs last; the source must be a table, view or entity with one key
		Object[][] cases = { { "t35", 32 }, { 44 }, { 45 } };
		String[] tips = { "订单同步启动 是启动方案，只能作为中间环节。", "方案（API同步）的源对象不是“实体”、“数据表”或“视图”。", "集成对象（双主键）有多字段主键！" };
		for (int i = 0; i < cases.length; i++) {
			view = guide("sf.ServiceFlowGuideByDCFormPlugin", "EVENT", cases[i]);
			for (String a : new String[] { "click:nextstep", "set:bill_events=audit", "set:name=n", "click:btnok" }) {
				Host.act(view, a);
			}
			assertEquals(tips[i], Journal.last("tip"));
		}
	}
}
