/*
 * Checks the view operation of the operation log list: each selected log opens the object it
 * refers to, using a form, key and parameters chosen by the object's kind. It also checks how the
 * form is shown, and that logs whose object is deleted open nothing.
 */
package kd.isc.iscb.formplugin.log.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The operation log: viewing the object an operation was done on, by the kind of object. */
class IscOperationLogListPluginTest {
	/**
	 * Each id adds a select and a view action, so one run views the logs in the given order and
	 * the open texts follow that order.
	 */
	private static FormView view(String... ids) throws Exception {
		List<String> args = new ArrayList<>(List.of("log.op.IscOperationLogListPlugin", "--list", "--data", "src/test/resources/log/log.json"));
		for (String id : ids) {
			args.add("select:" + id);
			args.add("op:view");
		}
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args.toArray(new String[0]));
	}

	@Test
	void viewOpensTheObjectByItsKind() throws Exception {
		FormView list = view("201", "203", "204", "205", "206", "207", "208", "209", "210", "211");
		List<String> open = Journal.texts("open");
		// A data source opens by its key and also passes the same id as `MUTEX_OBJ_ID`.
		assertEquals("isc_data_source pk=11 {\"MUTEX_OBJ_ID\":\"11\"}", open.get(0));
		assertEquals("isc_service_flow_editor pk=961", open.get(1));
		// Log 204 opens the flow editor by a quoted name with a diagram parameter, not by key.
		assertTrue(open.get(2).startsWith("isc_service_flow_editor \"flow1_963\" {\"diagram\":"), open.get(2));
		// Open texts 3 to 9 come from logs 205 through 211, one form per kind.
		assertEquals("[isc_database_link pk=21, isc_app_params, isc_data_copy pk=41 {\"MUTEX_OBJ_ID\":\"41\"}, isc_connection_type pk=801,"
				+ " isc_data_copy_trigger pk=51, isc_white_list pk=81, isc_service_flow pk=961]", open.subList(3, 10).toString());
		List<FormShowParameter> shown = Host.shown(list);
		// The first view is shown modal, while the sixth opens in a main tab.
		assertEquals(ShowType.Modal, shown.get(0).getOpenStyle().getShowType());
		assertEquals(ShowType.MainNewTabPage, shown.get(5).getOpenStyle().getShowType());
	}

	@Test
	void aDeletedObjectIsNotOpened() throws Exception {
		// Logs 202 and 212 point to deleted objects: each gives a tip and nothing is opened.
		view("202", "212");
		assertEquals("[关联单据[数据源]已经不存在，无法查看。, 关联单据[连接类型]已经不存在，无法查看。]", Journal.texts("tip").toString());
		assertTrue(Journal.texts("open").isEmpty());
	}
}
