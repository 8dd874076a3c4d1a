/*
 * Exercises the event queue form. It shows a tree of event connections, a paged grid of queued
 * events for the focused connection, and filters set from parameters or a search dialog. Rows can
 * be retried, deleted or opened. run loads events.json. column collects one field from every grid
 * row. sql runs a query on the ISCB database and returns the first column of the first row, or
 * null if there is none. Tests check both the form and the table rows.
 */
package kd.isc.iscb.formplugin.dc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Databases;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class EventQueueTreeListPluginTest {
	static FormView run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.event.EventQueueTreeListPlugin", "--data", "src/test/resources/dc/event/events.json"),
				Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	static List<String> column(FormView view, String field) {
		List<String> out = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
			out.add(row.getString(field));
		}
		return out;
	}

	/**
	 * Try-with-resources closes the result set, statement and connection, and only the first row
	 * is read.
	 */
	static String sql(String query) throws Exception {
		try (Connection cn = Databases.connect("ISCB"); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void showsTheEventConnectionsAndTheQueueOfTheFirst() throws Exception {
		FormView view = run();
		TreeView tree = view.getControl("treeviewap");
		// Two connections appear under the root, and the first is focused. Its queue fills three
		// pages of 50 rows; the paging test finds 17 rows on page 3, so 117 events in all.
		assertEquals("[1:本系统, 2:EAS]", tree.getNodes().get(0).getChildren().toString());
		assertEquals("1", tree.getTreeState().getFocusNodeId());
		assertEquals("共3页", view.getModel().getValue("total_page"));
		assertEquals(50, view.getModel().getEntryEntity("entryentity").size());
		assertEquals(List.of("e8", "e7", "e6", "e5", "e3", "e2", "e1", "b110"), column(view, "id").subList(0, 8));
		// trigger_id shows the trigger's name. An id with no matching scheme, such as 8499, is
		// shown with a not-found suffix instead of breaking the list.
		assertEquals(List.of("数据流", "流程:等待", "流程", "API触发", "8499（方案名称不存在）", "订单发布", "订单同步", "方案同步"),
				column(view, "trigger_id").subList(0, 8));
		// Loading connection 1 leaves fail count 2 in the fail log. Focusing connection 2, which
		// is not a database link, opens a message and sets its count to -1.
		assertEquals("2", sql("select ffail_count from t_iscb_evt_fail_log where fdblink_id = 1"));

		view = Host.act(view, "node:treeviewap=2");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"连接（eas1）不是数据库连接，不能执行SQL。\""));
		assertEquals("-1", sql("select ffail_count from t_iscb_evt_fail_log where fdblink_id = 2"));

		// With no fixture there are no connections, so the form only gives a tip.
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "dc.event.EventQueueTreeListPlugin");
		assertEquals("当前系统不存在事件触发相关连接配置", Journal.last("tip"));
	}

	@Test
	void filtersByTriggerAndBySearch() throws Exception {
		// trigger_id together with a type letter limits the grid to one trigger's events. D, E, A
		// and S each pick out one event here. Focusing node 1 drops the filter and shows a full
		// page of 50.
		FormView view = run("--param", "trigger_id=8401", "--param", "type=D");
		assertEquals(List.of("e1"), column(view, "id"));
		Host.act(view, "node:treeviewap=1");
		assertEquals(50, column(view, "id").size());
		assertEquals(List.of("e2"), column(run("--param", "trigger_id=8451", "--param", "type=E"), "id"));
		assertEquals(List.of("e5"), column(run("--param", "trigger_id=8452", "--param", "type=A"), "id"));
		assertEquals(List.of("e6"), column(run("--param", "trigger_id=8453", "--param", "type=S"), "id"));
		assertEquals("共3页", run("--param", "trigger_id=8404", "--param", "type=D").getModel().getValue("total_page"));
		// Trigger 8402's data source has no bound connection and gives a tip. The unknown type X
		// opens a message form.
		run("--param", "trigger_id=8402", "--param", "type=D");
		assertEquals("数据源无连接未绑定连接。", Journal.last("tip"));
		run("--param", "trigger_id=8401", "--param", "type=X");
		assertEquals("isc_biz_message", Journal.last("open").substring(0, 15));
		assertTrue(Journal.last("open").contains("未找到传入的类型X"));

		// The state and start_time parameters filter the grid, and search_field shows a readable
		// summary of the filter.
		view = run("--param", "state=F", "--param", "start_time=2023-01-01");
		assertEquals(List.of("e1"), column(view, "id"));
		assertEquals("触发起始时间：2023-01-01 00:00:00.0； 状态：失败； 按触发时间逆序", view.getModel().getValue("search_field"));
		Host.act(view, "op:search");
		assertTrue(Journal.last("open").startsWith("isc_event_search_field {"));
		assertTrue(Journal.last("open").endsWith("callback=search"));
		// The search dialog's close callback brings an entity, a business id and a sort by modify
		// time. These replace the earlier filter and leave only e5.
		Host.act(view, "close:search={\"searchentity\":\"po\",\"searchboid\":\"105\",\"is_sorted_modifitime\":true}");
		assertEquals(List.of("e5"), column(view, "id"));
		assertEquals("实体编码：po； 单据id：105； 按更新时间逆序", view.getModel().getValue("search_field"));
		// Reset clears the filter and brings back a full page of 50.
		Host.act(view, "op:reset");
		assertEquals("重置成功。", Journal.last("success"));
		assertEquals(50, column(view, "id").size());
	}

	@Test
	void twoOpenQueuesEachPageThroughTheirOwnEvents() throws Exception {
		FormView mine = run("--param", "trigger_id=8401", "--param", "type=D");
		// A second form opened with the same plugin must not disturb the first. The first form's
		// end still pages over its own single filtered row.
		Host.open(Host.formParameter("isc_con_evt_que"), List.of("dc.event.EventQueueTreeListPlugin"));
		Host.act(mine, "op:end");
		assertEquals("已是最后一页。", Journal.last("tip"));
		assertEquals(List.of("e1"), column(mine, "id"));
	}

	@Test
	void pagesThroughTheQueue() throws Exception {
		// Paging rules: first on page 1 gives a tip; next moves to page 2, where entry numbers
		// continue at 51; end jumps to page 3 with 17 rows; next on the last page gives a tip;
		// last steps back one page, from 3 to 2; refresh returns to page 1.
		FormView view = run("op:first");
		assertEquals("已是第一页。", Journal.last("tip"));
		Host.act(view, "op:next");
		assertEquals(2, view.getModel().getValue("pageno"));
		assertEquals("51", column(view, "entry_no").get(0));
		Host.act(view, "op:end");
		assertEquals(3, view.getModel().getValue("pageno"));
		assertEquals(17, column(view, "id").size());
		Host.act(view, "op:next");
		assertEquals("已是最后一页。", Journal.last("tip"));
		Host.act(view, "op:last");
		assertEquals(2, view.getModel().getValue("pageno"));
		Host.act(view, "op:refresh");
		assertEquals("刷新成功。", Journal.last("success"));
		assertEquals(1, view.getModel().getValue("pageno"));
	}

	@Test
	void retriesDeletesAndShowsEvents() throws Exception {
		// Retry needs a selected row. After row 0 is selected, retry sets the stored fstate to R.
		FormView view = run("--param", "trigger_id=8401", "--param", "type=D", "op:retry");
		assertEquals("请至少选择一行。", Journal.last("tip"));
		Host.act(view, "row:entryentity=0");
		Host.act(view, "op:retry");
		assertEquals("推送成功!", Journal.last("success"));
		assertEquals("R", sql("select fstate from T_ISCB_CON_EVT_QUE where fid = 'e1'"));
		// The entity link opens the detail form with the connection id and the event id.
		Host.act(view, "link:entity=0");
		assertEquals("isc_con_evt_que_detail {\"database_link_id\":\"1\",\"id\":\"e1\"}", Journal.last("open"));
		// Delete asks the delete_record confirm first. No keeps the row (count 1); Yes removes it
		// and empties the grid.
		Host.act(view, "op:delete");
		assertEquals("[delete_record] 确认删除？", Journal.last("confirm"));
		Host.act(view, "confirm:delete_record=No");
		assertEquals("1", sql("select count(*) from T_ISCB_CON_EVT_QUE where fid = 'e1'"));
		Host.act(view, "confirm:delete_record=Yes");
		assertEquals("成功删除1条数据!", Journal.last("success"));
		assertEquals("0", sql("select count(*) from T_ISCB_CON_EVT_QUE where fid = 'e1'"));
		assertTrue(column(view, "id").isEmpty());
	}
}
