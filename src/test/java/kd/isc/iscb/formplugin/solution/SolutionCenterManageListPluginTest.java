/*
 * Tests the managing list plugin, opened on form isc_solution_center_manage over entity
 * isc_solution_center with the shared data file. The solution.user.type system property decides
 * whether the managing buttons show: without it they are hidden, and with "admin" they are
 * visible. The export tests walk the confirm-then-check flow, and the batch export test swaps in a
 * generated data set with Host.start and opens the list directly. The property is cleared after
 * each test.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class SolutionCenterManageListPluginTest {
	/**
	 * Used both by the ConsoleHost helper and by Host.open, so both ways of opening run the same
	 * plugin.
	 */
	private static final String PLUGIN = "solution.SolutionCenterManageListPlugin";

	@AfterEach
	void userOff() {
		// Clears the admin flag so a later test starts as an ordinary user.
		System.clearProperty("solution.user.type");
	}

	private static ListView list(String... actions) throws Exception {
		String[] args = Stream.concat(Stream.of(PLUGIN, "--list", "--form", "isc_solution_center_manage", "--entity", "isc_solution_center",
				"--data", SolutionCenterFormPluginTest.DATA), Stream.of(actions)).toArray(String[]::new);
		return (ListView) ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	@Test
	void onlyAnAdministratorSeesTheManagingButtons() throws Exception {
		// First run without the property: the managing controls are set invisible.
		list();
		assertTrue(Journal.texts("control").containsAll(List.of("tblnew: visible=false", "show_keywords: visible=false", "btn_export: visible=false")));
		// The property must be set before the list is opened, because visibility is decided when
		// the list opens.
		System.setProperty("solution.user.type", "admin");
		ListView list = list("op:show_keywords");
		assertTrue(Journal.texts("control").containsAll(List.of("delete: visible=true", "show_history: visible=true", "btn_export: visible=true")));
		assertEquals("list isc_solution_keywords filter=[id > 0]", Journal.last("open"));
		Host.act(list, "op:show_sources");
		assertEquals("list isc_solution_source filter=[id > 0]", Journal.last("open"));
	}

	@Test
	void exportTakesExactlyOneSolution() throws Exception {
		ListView list = list("op:export");
		assertEquals("[export] 确认发布并导出？", Journal.last("confirm"));
		// Answering Yes with no row selected ends in a tip and no download.
		Host.act(list, "confirm:export=Yes");
		assertEquals("请选择要导出的方案。", Journal.last("tip"));
		Host.act(list, "select:11,12");
		Host.act(list, "op:export");
		Host.act(list, "confirm:export=Yes");
		assertEquals("只能选择一个方案导出。", Journal.last("tip"));
		Host.act(list, "select:11");
		Host.act(list, "op:export");
		// After No nothing is downloaded, while the Yes sent next, without a new op:export, still
		// exports the selected row.
		Host.act(list, "confirm:export=No");
		assertNull(Journal.last("download"));
		Host.act(list, "confirm:export=Yes");
		// The downloaded zip is named after the solution number S-1 followed by a suffix.
		assertTrue(Journal.last("download").matches("file:.*/S-1_2024-01\\.zip"), Journal.last("download"));
		assertEquals("导出成功。", Journal.last("success"));
	}

	@Test
	void batchExportTakesUpToTenSolutions() throws Exception {
		// Two selected rows give two downloads in selection order, the second named after S-2.
		ListView list = list("select:11,12", "op:batch_export");
		List<String> files = Journal.texts("download");
		assertEquals(2, files.size());
		assertTrue(files.get(1).endsWith("/S-2_2023-12.zip"), files.toString());
		// Builds 11 rows with ids 1 to 11 and numbers N1 to N11, one more than the batch limit.
		String rows = IntStream.rangeClosed(1, 11).mapToObj(i -> "{\"id\": " + i + ", \"number\": \"N" + i + "\"}").collect(Collectors.joining(","));
		// Host.start replaces the data with this inline set, and the list is then opened with
		// Host.open instead of ConsoleHost.
		Host.start("{\"entities\": {\"isc_solution_center\": [" + rows + "]}}");
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("isc_solution_center");
		p.setFormId("isc_solution_center_manage");
		list = (ListView) Host.open(p, List.of(PLUGIN));
		Host.act(list, "select:1,2,3,4,5,6,7,8,9,10,11");
		Host.act(list, "op:batch_export");
		// Eleven selected rows exceed the limit of 10, so only the tip appears and no file at all
		// is downloaded.
		assertEquals("批量导出限制为10个方案包。", Journal.last("tip"));
		assertTrue(Journal.texts("download").isEmpty());
	}
}
