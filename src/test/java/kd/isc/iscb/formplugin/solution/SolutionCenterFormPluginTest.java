/*
 * Tests the solution-center bill on the solution data file. Opening a solution clears its new flag
 * and sets up its controls, while anything needing the cloud's application key ends in the same
 * tip. Deploy writes import rows, opens the deploy bill and records history when that bill calls
 * back; a production flag adds guards for solutions that are not preset or have been taken down.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Databases;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

class SolutionCenterFormPluginTest {
	/**
	 * The data file, also used by the resource-compare tests.
	 */
	static final String DATA = "src/test/resources/solution/solution.json";
	/**
	 * The tip given when the cloud's application key is absent.
	 */
	static final String NO_KEY = "当前租户未申请云资源中心的应用密钥，或密钥已失效。";

	@AfterEach
	void prodOff() {
		System.clearProperty("ISC_PROC_ENV");
	}

	static FormView run(String pk, String... actions) throws Exception {
		String[] args = Stream.concat(Stream.of("solution.SolutionCenterFormPlugin", "--data", DATA, "--pk", pk), Stream.of(actions))
				.toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	static List<DataRow> sql(String sql) throws Exception {
		// The connection is closed when the query's rows have been read.
		try (Connection cn = Databases.connect("ISCB")) {
			return DbUtil.executeList(cn, sql, List.of(), List.of());
		}
	}

	@Test
	void theClearedNewFlagIsTheStoredSolutions() throws Exception {
		run("11");
		assertEquals(false, Store.get("isc_solution_center", 11L).getBoolean("isnew"));
	}

	@Test
	void openClearsTheNewFlagAndShowsTheEditor() throws Exception {
		FormView view = run("11");
		// The cleared flag is read back from the table as "0".
		assertEquals("0", sql("select fisnew from t_isc_solution_center where fid = 11").get(0).get("fisnew"));
		assertTrue(((String) view.getModel().getValue("freemark")).endsWith("/kingdee/isc/solution_images/freemark.png"));
		List<String> controls = Journal.texts("control");
		assertTrue(controls.contains("flex_freemark: visible=true"), controls.toString());
		assertTrue(controls.contains("feedback: metadata={title=意见反馈}"));
		assertTrue(controls.contains("richtext_detail: text=<p>订单方案详情</p>"));
		assertTrue(controls.contains("html_detail: visible=false"));
		// the like colour and count need the cloud's application key: refused here
		assertEquals(NO_KEY, Journal.last("tip"));
		// Solution 12 hides the freemark panel.
		run("12");
		assertTrue(Journal.texts("control").contains("flex_freemark: visible=false"));
	}

	@Test
	void deployWritesTheResourceRowsAndOpensTheDeployBill() throws Exception {
		FormView view = run("11", "op:deploy");
		String open = Journal.last("open");
		assertTrue(open.matches("isc_dts_solution_deploy \"部署解决方案\" pk=(\\d+) \\{\"MUTEX_OBJ_ID\":\"11\","
				+ "\"entity\":\"isc_solution_center_m\"} callback=importschema"), open);
		// Takes the deploy bill's pk from the "pk=" part of the open text.
		long bill = Long.parseLong(open.replaceAll(".* pk=(\\d+) .*", "$1"));
		assertEquals("PARSED", Store.get("isc_dts_solution_deploy", bill).get("progress"));
		// Deploy writes one INSERT row for the data copy into the bill's resource table, and its
		// content into the second table.
		List<DataRow> main = sql("select * from t_iscb_dts_imp_mrs2 order by fseq");
		assertEquals(1, main.size());
		assertEquals(bill, main.get(0).get("fid"));
		assertEquals("INSERT", main.get(0).get("foperation"));
		assertEquals("集成方案(isc_data_copy)", main.get(0).get("ftype"));
		assertEquals("2024-03-01 08:00:00.0", String.valueOf(main.get(0).get("flocal_time")));
		assertEquals("{\"id\":801}", sql("select fcontent from t_iscb_dts_imp_rrs2").get(0).get("fcontent"));
		// The deploy callback records a history row for solution 11 with the deploy operation.
		Host.act(view, "close:importschema={\"id\":11,\"progress\":true}");
		assertTrue(Journal.last("saved").startsWith("isc_res_history#"), Journal.last("saved"));
		assertTrue(Journal.last("saved").contains("resid=11, operate_key=deploy"));

		// Solution 13 has no resources, so deploy stops with a tip.
		run("13", "op:deploy");
		assertTrue(Journal.last("tip").startsWith("当前解决方案的资源列表为空"));
	}

	@Test
	void deployIsGuardedInProductionAndForSolutionsOffTheShelf() throws Exception {
		// With the production flag set, solution 11 is refused because it is not preset, and no
		// dialog opens.
		System.setProperty("ISC_PROC_ENV", "true");
		run("11", "op:deploy");
		assertTrue(Journal.last("error").startsWith("该方案不是预置方案，正式环境不可部署"));
		assertNull(Journal.last("open"));
		FormView view = run("12", "op:deploy");
		// Solution 12 has been taken down, so deploy asks first. No opens nothing, and Yes opens
		// the deploy bill for 12.
		assertEquals("[warnDownSolution] 当前方案在云端管理平台已下架，是否继续部署？", Journal.last("confirm"));
		Host.act(view, "confirm:warnDownSolution=No");
		assertNull(Journal.last("open"));
		Host.act(view, "confirm:warnDownSolution=Yes");
		assertTrue(Journal.last("open").contains("{\"MUTEX_OBJ_ID\":\"12\""));
	}

	@Test
	void cloudJobsAreRefusedWithoutTheApplicationKey() throws Exception {
		FormView view = run("11");
		for (String op : new String[] { "update_solution_detail", "enjoy", "feedback" }) {
			// Counting tips before each operation proves that each adds exactly one tip, and that
			// it is NO_KEY.
			int tips = Journal.texts("tip").size();
			Host.act(view, "op:" + op);
			assertEquals(tips + 1, Journal.texts("tip").size());
			assertEquals(NO_KEY, Journal.last("tip"));
		}
		Host.act(view, "op:view_resources");
		assertEquals("isc_resouce_center \"解决方案(订单方案)-资源明细\" {\"solution_number\":\"S-1\"}", Journal.last("open"));
		// A credential message is turned into a KDBizException, while NO_KEY passes without one.
		assertThrows(KDBizException.class, () -> CloudApplyInfoTipsUtil.replaceCloudMessagePrompt("appid: 认证信息不正确"));
		CloudApplyInfoTipsUtil.replaceCloudMessagePrompt(NO_KEY);
	}

	@Test
	void resourceDiffComparesTheLocalRowWithThePackagedContent() throws Exception {
		FormView view = run("11", "op:show_ref_diff");
		// The reference diff is refused when no reference row is selected.
		assertEquals("请选择一行引用资源与其历史版本比较。", Journal.last("tip"));
		Host.act(view, "row:main_resources=0");
		Host.act(view, "op:show_main_diff");
		String open = Journal.last("open");
		// Here A is the local row and B the packaged content, the reverse of the compare bill's
		// diff.
		assertTrue(open.startsWith("isc_diff_comp \"数据差异对比\" {\"A\":{\"number\":\"DC-1\",\"modifytime\":\"2024-03-01 08:00:00\","
				+ "\"name\":\"订单同步\",\"$isref\":false,\"id\":701,\"$version\":\"本地内容\""), open);
		assertTrue(open.endsWith("\"B\":{\"id\":701,\"number\":\"DC-1\",\"name\":\"订单同步V2\",\"$version\":\"资源内容\"}}"), open);
		Host.act(view, "row:ref_resources=0");
		Host.act(view, "op:show_ref_diff");
		assertTrue(Journal.last("open").contains("\"$isref\":true"));
		Host.act(view, "row:main_resources=1");
		Host.act(view, "op:show_main_diff");
		// Main row 1 has no local resource, so the diff is refused.
		assertEquals("本地资源不存在，不支持比较。", Journal.last("tip"));
	}
}
