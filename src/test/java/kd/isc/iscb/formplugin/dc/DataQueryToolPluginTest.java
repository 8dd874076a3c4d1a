/*
 * Seeds message-data tables by SQL, then runs the query tool with different data types and keyword
 * forms and compares the sorted ids of the result rows. A row is listed only when its tag holds
 * every keyword, and the view operation opens the selected row in its own list.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DataQueryToolPluginTest {
	/**
	 * The ids are sorted, so the order of the result rows does not affect the checks.
	 */
	private static List<Object> ids(FormView view) {
		return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("id")).sorted()
				.collect(Collectors.toList());
	}

	@Test
	void findsDataWhoseTagHoldsEveryKeyword() {
		// Three published rows and one received row; the tag column is what keywords are matched
		// against.
		Host.start("{\"sql\": [\"insert into t_iscb_mq_data_published values (1, 'S', 'order 1001 abc'), (2, 'F', 'order 1002'),"
				+ " (3, 'S', 'invoice 1001 [a b]')\", \"insert into t_iscb_mq_data_received values (4, 'S', 'order 1001')\"]}");
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_data_query_tool");
		FormView view = Host.open(p, List.of("dc.DataQueryToolPlugin"));
		view.getModel().setValue("data_type", "isc_mq_data_published");
		// Space-separated words must all appear: "1001 order" matches row 1 only, since row 2 has
		// no 1001 and row 3 has no "order".
		view.getModel().setValue("keywords", "1001 order");
		Host.act(view, "op:query");
		assertEquals(List.of(1L), ids(view));
		// The content column joins the column names and values, ending with ".." after the tag.
		assertEquals("FID=1, FSTATE=S, FDATA_TAG=order 1001 abc..", view.getModel().getEntryEntity("entryentity").get(0).get("content"));
		// A JSON array gives the keyword list ["1001"], which rows 1 and 3 both hold.
		view.getModel().setValue("keywords", "[\"1001\"]");
		Host.act(view, "op:query");
		assertEquals(List.of(1L, 3L), ids(view));
		// A quoted keyword stays one word, brackets and space included, so only row 3 matches.
		view.getModel().setValue("keywords", "\"[a b]\"");
		Host.act(view, "op:query");
		assertEquals(List.of(3L), ids(view));
		// With no row selected, view reports an error instead of opening anything.
		Host.act(view, "op:view");
		assertEquals("至少选中一行数据", Journal.last("error"));
		Host.act(view, "cell:entryentity=id,0");
		Host.act(view, "op:view");
		assertEquals("list isc_mq_data_published filter=[id in [3]]", Journal.last("open"));
		view.getModel().setValue("data_type", "isc_mq_data_received");
		view.getModel().setValue("keywords", "order");
		Host.act(view, "op:query");
		assertEquals(List.of(4L), ids(view));
		// A table name outside the supported message data types is refused with an error.
		view.getModel().setValue("data_type", "t_user");
		Host.act(view, "op:query");
		assertEquals("t_user: 不支持该数据类别", Journal.last("error"));
	}
}
