/*
 * Drives the solution center list plugin through ConsoleHost with scripted actions, then checks
 * the list rows and the Journal entries the run leaves behind. Each test opens a fresh list
 * through the list helper and sends further actions to it with Host.act. Journal.last and
 * Journal.texts read the newest or all entries of one kind ("open", "confirm", "tip", "control",
 * "job"), so every assertion depends on the order in which the actions were sent. The ISC_PROC_ENV
 * system property switches on the production-environment rule for deploying, and the after-each
 * hook clears it so it cannot reach the next test.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SolutionCenterListPluginTest {
	@AfterEach
	void prodOff() {
		// Runs after every test, including failed ones, so a test that sets the production flag
		// cannot change how deploy behaves in another test.
		System.clearProperty("ISC_PROC_ENV");
	}

	/**
	 * Builds the argument list as the plugin name, list mode, the shared data file from
	 * SolutionCenterFormPluginTest, and then the given actions in order. Console output goes to a
	 * null stream, and the result is cast to ListView because of "--list".
	 */
	private static ListView list(String... actions) throws Exception {
		String[] args = Stream.concat(Stream.of("solution.SolutionCenterListPlugin", "--list", "--data", SolutionCenterFormPluginTest.DATA),
				Stream.of(actions)).toArray(String[]::new);
		return (ListView) ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	@Test
	void openAsksForTheApplicationKeyAndDecoratesTheRows() throws Exception {
		// With no actions only the open runs, so the hidden buttons, the confirm and the row
		// images all come from opening the list.
		ListView list = list();
		assertTrue(Journal.texts("control").containsAll(List.of("btnnew: visible=false", "btnedit: visible=false", "btndel: visible=false")));
		assertTrue(Journal.last("confirm").startsWith("[jumpApplyApp] 当前租户未进行云资源中心密钥申请或密钥申请失效"));
		// Decoration depends on the row: row 0 gets the free-mark image path, while row 1 gets an
		// empty string and the off-shelf image instead.
		assertTrue(list.getBillList().getRows().get(0).getString("freemark").endsWith("/solution_images/freemark.png"));
		assertEquals("", list.getBillList().getRows().get(1).getString("freemark"));
		assertTrue(list.getBillList().getRows().get(1).getString("off_shelf_img").endsWith("/solution_images/off_shelf.png"));
		// Answering Yes to the jumpApplyApp confirm is what opens the key-application form.
		Host.act(list, "confirm:jumpApplyApp=Yes");
		assertEquals("iscr_app_apply", Journal.last("open"));
	}

	@Test
	void aLinkOpensTheSolutionForViewingOnce() throws Exception {
		ListView list = list("link:name=0");
		assertEquals("isc_solution_center pk=11", Journal.last("open"));
		List<String> controls = Journal.texts("control");
		assertTrue(controls.containsAll(List.of("label_name: text=订单方案", "label_new: text=新", "label_new: visible=true",
				"label_key_words: text=关键字：免费、订单", "html_detail: content=<p>订单方案详情</p>", "richtext_detail: visible=false")), controls.toString());
		// The number of "open" entries is recorded so the second click on the same link can be
		// shown to open nothing more.
		int opened = Journal.texts("open").size();
		Host.act(list, "link:name=0");
		assertEquals(opened, Journal.texts("open").size());
		// Two selected rows make the modify operation stop with a one-row-only tip instead of
		// opening a form.
		Host.act(list, "select:11,12");
		Host.act(list, "op:modify");
		assertEquals("只能选择一行", Journal.last("tip"));
	}

	@Test
	void deployFromTheListAsksForSolutionsOffTheShelf() throws Exception {
		// Row 12 is an off-shelf solution, so deploying it first raises the warnDownSolution
		// confirm rather than opening the deploy form.
		ListView list = list("select:12", "op:deploy");
		assertTrue(Journal.last("confirm").startsWith("[warnDownSolution] 当前方案在云端管理平台已下架，且不再更新维护"));
		Host.act(list, "confirm:warnDownSolution=Yes");
		// The pk is only matched as digits, while the custom parameter must carry MUTEX_OBJ_ID
		// "12", the selected row.
		assertTrue(Journal.last("open").matches("isc_dts_solution_deploy \"部署解决方案\" pk=\\d+ \\{\"MUTEX_OBJ_ID\":\"12\".*"));
		Host.act(list, "select:13");
		// Deploying row 13 throws KDBizException out of Host.act itself rather than writing a tip.
		assertThrows(KDBizException.class, () -> Host.act(list, "op:deploy"));
		// The flag is set only after the earlier deploys, so only the row 11 attempt runs in
		// production mode.
		System.setProperty("ISC_PROC_ENV", "true");
		Host.act(list, "select:11");
		Host.act(list, "op:deploy");
		assertTrue(Journal.last("error").startsWith("该方案不是预置方案，正式环境不可部署"));
	}

	@Test
	void logsHistoryAndTheDiffOfTheLastDeploy() throws Exception {
		// Three operations run in one start-up, so the "open" entries are checked with contains
		// and their order among themselves is not asserted.
		ListView list = list("select:11", "op:show_deploy_log", "op:show_history", "op:diffcompare");
		List<String> opens = Journal.texts("open");
		assertTrue(opens.contains("list isc_dts_solution_deploy filter=[resid = 11]"), opens.toString());
		assertTrue(opens.contains("list isc_res_history filter=[resid = 11]"));
		// With nothing imported yet, diffcompare only gives a tip.
		assertTrue(Journal.last("tip").startsWith("当前方案包不存在于本地或查询不到历史记录"));
		Host.act(list, "op:import");
		assertEquals("isc_import_solution \"导入 - 解决方案\" {\"entity\":\"isc_solution_center\"} callback=importschema", Journal.last("open"));
		// An import callback with progress false still leaves no local package, so the comparison
		// is refused again.
		Host.act(list, "close:importschema={\"id\":11,\"progress\":false}");
		Host.act(list, "op:diffcompare");
		assertTrue(Journal.last("tip").startsWith("当前方案包不存在于本地"));
		// Only after a callback with progress true does diffcompare open the comparison form.
		Host.act(list, "close:importschema={\"id\":11,\"progress\":true}");
		Host.act(list, "op:diffcompare");
		String open = Journal.last("open");
		assertTrue(open.startsWith("isc_diff_comp \"数据差异对比\" {\"A\":{\"number\":\"S-1\""), open);
		// The deployed side lists main resources keyed by entity and id, here isc_data_copy(702).
		assertTrue(open.contains("\"$version\":\"本地已部署资源\",\"main_resources\":{\"isc_data_copy(702)\":{\"number\":\"DC-2\",\"id\":702}"), open);
		assertTrue(open.contains("\"$version\":\"本地方案包资源\""), open);
	}

	@Test
	void rebuildAndCloudUpdatesRunAsJobs() throws Exception {
		// Rebuild runs as a job: a progress form opens and the "job" entry reports 1 of 1
		// imported.
		ListView list = list("op:rebuild");
		assertTrue(Journal.last("open").startsWith("isc_job_progress \"标准方案更新\" {\"job_id\":"));
		assertEquals("标准方案更新: S 已导入 1/1", Journal.last("job"));
		// The rebuild writes record 900201 of isc_solution_center_m, whose first main resource
		// must carry this number.
		assertEquals("DC-DB-SYNC", Store.get("isc_solution_center_m", 900201L).getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
		Host.act(list, "select:12");
		Host.act(list, "op:update");
		assertTrue(Journal.last("confirm").startsWith("[confirmUpdate] 确定后将会获取云端最新的方案更新"));
		Host.act(list, "confirm:confirmUpdate=Yes");
		// The download job's progress form is opened with callback update_solution_list.
		assertTrue(Journal.last("open").matches("isc_job_progress \"下载云端方案\" \\{\"job_id\":\\d+} callback=update_solution_list"));
		// The job's message ends with SolutionCenterFormPluginTest.NO_KEY, the missing-key result.
		assertEquals("下载云端方案: F " + SolutionCenterFormPluginTest.NO_KEY, Journal.last("job"));
		int opened = Journal.texts("open").size();
		// Running the callback operation directly opens no form; it raises the jumpApplyApp
		// confirm again.
		Host.act(list, "op:update_solution_list");
		assertEquals(opened, Journal.texts("open").size());
		assertTrue(Journal.last("confirm").startsWith("[jumpApplyApp]"));
	}
}
