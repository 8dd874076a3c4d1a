/*
 * Opens the business trace tree from the trace list, or through TraceUtil, and checks the rendered
 * tree, its state filter, the node detail panel and the view-details targets. The tree helper
 * opens the list with a link click on row 0's task number, focuses the tree form it opened, and
 * replays actions on it. lastTree reads the latest tree text from the control journal. The last
 * test also covers when a bill shows its view-trace button, which depends on the form status, a
 * custom parameter and the ISC_TRACE_ENABLE system property.
 */
package kd.isc.iscb.formplugin.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class IscBizTraceTest {
	/**
	 * Also used as the data file of ResourceHistoryListPluginTest.
	 */
	static final String DATA = "src/test/resources/trace/trace.json";
	/**
	 * Expected text of the unfiltered tree: each node is "id:label", children sit in brackets
	 * after their parent, and 101 and 201 are the two roots.
	 */
	private static final String ALL = "tree [101:数据集成分批任务：TS-1[102:服务流程：SF-1[102.n1:d148310e36c6c909c94dbf97e2ec83c4"
			+ "[103:数据集成分批任务：TS-2]]], 201:数据集成分批任务：TS-1]";

	/**
	 * The last test sets ISC_TRACE_ENABLE to false, so the property is cleared after each test to
	 * keep it from reaching later tests in the same JVM.
	 */
	@AfterEach
	void traceOn() {
		System.clearProperty("ISC_TRACE_ENABLE");
	}

	/** The list's link opens the tree of the traces that share the task's row; gives back the tree. */
	private static FormView tree(String... actions) throws Exception {
		FormView list = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "trace.IscBizTraceListPlugin", "--list",
				"--data", DATA, "link:task_number=0");
		FormView tree = Host.act(list, "focus:isc_biz_trace_tree");
		for (String a : actions) {
			Host.act(tree, a);
		}
		return tree;
	}

	/**
	 * Walks the control journal from its newest entry and returns the first tree rendering with
	 * the "topic_tree: " prefix cut off, or null if the tree was never drawn.
	 */
	private static String lastTree() {
		List<String> c = Journal.texts("control");
		for (int i = c.size() - 1; i >= 0; i--) {
			if (c.get(i).startsWith("topic_tree: tree ")) {
				return c.get(i).substring("topic_tree: ".length());
			}
		}
		return null;
	}

	@Test
	void theListOpensTheTreeOfAllTracesOfTheTask() throws Exception {
		tree();
		assertTrue(Journal.texts("open").contains("isc_biz_trace_tree \"业务调用关系树状图\" {\"fid\":101} callback=OK"));
		assertEquals(ALL, lastTree());
		// Until a node is chosen the details button is off, and the filter offers only the state
		// column.
		assertTrue(Journal.texts("control").containsAll(List.of("filtercontainerap: columns=[state]", "btn_view_details: enabled=false")));
	}

	@Test
	void aStateFilterKeepsTheMatchingNodesWithTheirAncestors() throws Exception {
		// State F keeps node 102.n1 and its ancestors and drops 103; 102.n1 then shows the flow's
		// label.
		tree("filter:filtercontainerap={\"state\":\"F\"}");
		assertEquals("tree [101:数据集成分批任务：TS-1[102:服务流程：SF-1[102.n1:服务流程：SF-1]], 201:数据集成分批任务：TS-1]", lastTree());
		FormView tree = tree("filter:filtercontainerap={\"state\":\"R\"}");
		// When no node matches, the tree shows one placeholder node with id 0.
		assertEquals("tree [0:追溯信息未找到]", lastTree());
		// An empty filter brings back the full tree, including 103.
		Host.act(tree, "filter:filtercontainerap={}");
		assertTrue(lastTree().contains("[103:数据集成分批任务：TS-2]"), lastTree());
	}

	@Test
	void aNodeShowsItsTaskAndOpensItsDetails() throws Exception {
		// Choosing node 101 enables the details button and renders HTML with the type, a duration
		// of 1.500 seconds, a green success state and a name field.
		FormView tree = tree("node:topic_tree=101");
		assertEquals("btn_view_details: enabled=true", Journal.last("control"));
		assertTrue(Journal.texts("control").stream().anyMatch(c -> c.startsWith("content: content=") && c.contains("<b>类型</b>：数据集成分批任务")
				&& c.contains("<b>耗时</b>：1.500秒") && c.contains("<font color='green'>成功</font>") && c.contains("<b>name</b>：订单分批")));
		Host.act(tree, "op:view_details");
		assertTrue(Journal.texts("open").contains("isc_data_copy_taskstage pk=501"), Journal.texts("open").toString());
		// A flow node opens the service flow editor read-only on the released flow 601, tagged
		// with the node id n1.
		Host.act(tree, "node:topic_tree=102.n1");
		Host.act(tree, "op:view_details");
		assertTrue(Journal.last("open").startsWith("isc_service_flow_editor \"SF-1\" {\"diagram\":{\"nodes\":[{\"id\":\"n1\""), Journal.last("open"));
		assertTrue(Journal.last("open").contains("\"released_id\":601,\"editable\":false,\"tag\":\"n1\""));
		// Node 103's data no longer exists, so view details gives a tip instead of opening a form.
		Host.act(tree, "node:topic_tree=103");
		Host.act(tree, "op:view_details");
		assertEquals("关联数据已删除，无法查看。", Journal.last("tip"));
	}

	@Test
	void traceUtilOpensTheTreeOfATaskAndShowsItsButton() throws Exception {
		FormView list = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "trace.IscBizTraceListPlugin", "--list", "--data", DATA);
		// A task definition id of 501 opens the same tree as the list's link.
		TraceUtil.showTrace(list.getPlugins().get(0), 501);
		assertEquals("isc_biz_trace_tree \"业务调用关系树状图\" {\"ftask_def_id\":501} callback=OK", Journal.last("open"));
		assertEquals(ALL, lastTree());
		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_biz_trace");
		p.setPkId(101L);
		p.setStatus(OperationStatus.VIEW);
		// The parameter p is changed after the bill opens, and each call's result follows the
		// change.
		FormView bill = Host.open(p, List.of());
		TraceUtil.setViewTraceState(bill);
		assertEquals("btn_view_trace: visible=true", Journal.last("control"));
		p.setStatus(OperationStatus.ADDNEW);
		TraceUtil.setViewTraceState(bill);
		assertEquals("btn_view_trace: visible=false", Journal.last("control"));
		p.setStatus(OperationStatus.EDIT);
		p.setCustomParam("disable_view_trace", true);
		TraceUtil.setViewTraceState(bill);
		assertEquals("btn_view_trace: visible=false", Journal.last("control"));
		p.setCustomParam("disable_view_trace", false);
		// Even in EDIT with the custom flag false, the property set to false hides the button.
		System.setProperty("ISC_TRACE_ENABLE", "false");
		TraceUtil.setViewTraceState(bill);
		assertEquals("btn_view_trace: visible=false", Journal.last("control"));
	}
}
