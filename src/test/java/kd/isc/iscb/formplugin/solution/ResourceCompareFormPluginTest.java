/*
 * Tests the resource-compare bill of package 21 on the solution data file. Compare runs as a job
 * behind a progress dialog, and closing that dialog marks each main and reference resource with an
 * import operation and a colour. The ignore and unignore operations then switch those marks,
 * update writes the package and returns the bill to READY, and the diff operations open old and
 * local content side by side.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.db.DataRow;

class ResourceCompareFormPluginTest {
	private static FormView run(String... actions) throws Exception {
		// Runs the compare plugin on the shared solution data with pk 21, followed by the given
		// actions.
		String[] args = Stream.concat(Stream.of("solution.ResourceCompareFormPlugin", "--data", SolutionCenterFormPluginTest.DATA,
				"--pk", "21"), Stream.of(actions)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	private static Object op(FormView view, String entry, int row) {
		// Turns an entry prefix into its operation field, so "main_" reads
		// main_importing_operation at that row. A prefix without '_' makes substring throw.
		return view.getModel().getValue(entry.substring(0, entry.indexOf('_')) + "_importing_operation", row);
	}

	@Test
	void compareMarksAndColoursEachResource() throws Exception {
		FormView view = run("op:update_res");
		// Update is refused before a compare has finished.
		assertEquals("只有对比完成状态下才支持更新", Journal.last("tip"));
		Host.act(view, "op:compare");
		assertTrue(Journal.last("open").matches("isc_job_progress \"资源对比\" \\{\"job_id\":\\d+} callback=solution_compare"));
		assertEquals("资源对比: S 对比完成，有差异的资源 3 项。", Journal.last("job"));
		Host.act(view, "close:solution_compare");
		assertEquals("资源对比完成。", Journal.last("success"));
		assertEquals("COMPARED", view.getModel().getValue("progress"));
		// After the compare, the three main rows are UPDATE, INSERT and DELETE, and the reference
		// row is IGNORE.
		assertEquals(List.of("UPDATE", "INSERT", "DELETE"), List.of(op(view, "main_", 0), op(view, "main_", 1), op(view, "main_", 2)));
		assertEquals("IGNORE", op(view, "ref_", 0));
		assertTrue(Journal.texts("control").contains("main_resources: cell styles [main_importing_operation[0] color blue, "
				+ "main_importing_operation[1] color green, main_importing_operation[2] color red]"));
		Host.act(view, "op:compare");
		// A second compare is refused once the bill is compared.
		assertEquals("只有暂存状态下才支持对比", Journal.last("tip"));
	}

	@Test
	void ignoreFlagsChangeOnlyUpdatedResources() throws Exception {
		FormView view = run("op:compare", "close:solution_compare", "op:set_main_ignore");
		assertEquals("请至少选择一行。", Journal.last("tip"));
		Host.act(view, "row:main_resources=0");
		// Selecting an UPDATE row shows the ignore button and hides its opposite.
		assertTrue(Journal.texts("control").containsAll(List.of("set_main_ignore: visible=true", "unset_main_ignore: visible=false")));
		Host.act(view, "op:set_main_ignore");
		assertEquals("成功设置1行为忽略模式", Journal.last("success"));
		assertEquals("IGNORE", op(view, "main_", 0));
		assertTrue(Journal.texts("control").contains("main_resources: cell styles [main_importing_operation[0] color black]"));
		Host.act(view, "row:main_resources=1");
		Host.act(view, "op:set_main_ignore");
		// An INSERT row cannot be ignored and stays INSERT.
		assertEquals("暂无数据行设置为忽略模式", Journal.last("tip"));
		assertEquals("INSERT", op(view, "main_", 1));
		Host.act(view, "row:ref_resources=0");
		assertTrue(Journal.texts("control").containsAll(List.of("unset_ref_ignore: visible=true", "show_ref_diff: visible=true")));
		// Unignoring the reference row makes it UPDATE again, in a colour of its own.
		Host.act(view, "op:unset_ref_ignore");
		assertEquals("成功设置1行为更新模式", Journal.last("success"));
		assertEquals("UPDATE", op(view, "ref_", 0));
		assertTrue(Journal.texts("control").contains("ref_resources: cell styles [ref_importing_operation[0] color #5582f3]"));
	}

	@Test
	void updateWritesThePackageAndBringsTheBillBack() throws Exception {
		FormView view = run("op:compare", "close:solution_compare", "row:main_resources=0", "op:set_main_ignore", "op:save", "op:update_res");
		assertTrue(Journal.last("open").matches("isc_job_progress \"资源更新\" \\{\"job_id\":\\d+} callback=solution_update"));
		Host.act(view, "close:solution_update");
		assertEquals("READY", view.getModel().getValue("progress"));
		// Only 701 and 703 remain in the package. The ignored 701 keeps its old content, and 702
		// is no longer there.
		List<DataRow> main = SolutionCenterFormPluginTest.sql("select fres_pk, fcontent_tag from t_isc_solution_mr where fid = 11 order by fres_pk");
		assertEquals(2, main.size());
		assertEquals("{\"id\":701,\"number\":\"DC-1\",\"name\":\"旧名\"}", main.get(0).get("fcontent_tag"));
		assertEquals("703", main.get(1).get("fres_pk"));
		assertEquals(2, Store.get("isc_solution_center_m", 11L).getDynamicObjectCollection("main_resources").size());
		Host.act(view, "op:close");
		// Closing the bill returns its READY progress.
		assertEquals("READY", Journal.last("return"));
	}

	@Test
	void diffShowsThePackagedAndTheLocalContent() throws Exception {
		FormView view = run("op:show_main_diff");
		// Before any compare, the diff is refused with a tip.
		assertEquals("请选择一行依赖资源与其历史版本比较。", Journal.last("tip"));
		Host.act(view, "op:compare");
		Host.act(view, "close:solution_compare");
		Host.act(view, "row:main_resources=0");
		Host.act(view, "op:show_main_diff");
		String open = Journal.last("open");
		// A is the packaged content and B is the local row.
		assertTrue(open.startsWith("isc_diff_comp \"数据差异对比\" {\"A\":{\"id\":701,\"number\":\"DC-1\",\"name\":\"旧名\",\"$version\":\"资源内容（旧）\"},"
				+ "\"entity\":\"isc_data_copy\",\"B\":{\"number\":\"DC-1\",\"modifytime\""), open);
		Host.act(view, "row:main_resources=2");
		Host.act(view, "op:show_main_diff");
		// Row 2 (702) has no local content, so B holds only its version label.
		assertTrue(Journal.last("open").contains("{\"A\":{\"id\":702,\"$version\":\"资源内容（旧）\"},\"entity\":\"isc_data_copy\",\"B\":{\"$version\":\"本地内容（新）\"}}"));
		Host.act(view, "row:ref_resources=0");
		Host.act(view, "op:show_ref_diff");
		// The reference diff compares a data-source row.
		assertTrue(Journal.last("open").contains("\"entity\":\"isc_data_source\""));
	}
}
