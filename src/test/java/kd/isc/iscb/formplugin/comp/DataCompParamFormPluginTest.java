/*
 * Tests the parameter form that opens before a parameterised comparison (52) is run. The form
 * starts as a new execution copied from the comparison. On btnok it checks the parameter values:
 * an empty value is refused outright, and a value in the wrong format asks for confirmation. The
 * stored execution's counts then show how the parameter values narrowed the source rows.
 */
package kd.isc.iscb.formplugin.comp;

import static kd.isc.iscb.formplugin.comp.CompData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataCompParamFormPluginTest {
	/**
	 * Prepends --param dataCompId=52 to the actions. For example, open("op:btnok") gives --param
	 * dataCompId=52 op:btnok.
	 */
	private static FormView open(String... actions) throws Exception {
		String[] args = new String[actions.length + 2];
		args[0] = "--param";
		args[1] = "dataCompId=52";
		System.arraycopy(actions, 0, args, 2, actions.length);
		return play("comp.DataCompParamFormPlugin", args);
	}

	/**
	 * Loads the most recently stored execution, so that each check reads fresh counts after a run.
	 */
	private static DynamicObject execution() {
		return BusinessDataServiceHelper.loadSingle(CompData.newest("isc_data_comp_exe"), "isc_data_comp_exe");
	}

	@Test
	void opensAsANewExecutionOfTheComparison() throws Exception {
		FormView view = open();
		// The number is the comparison's number plus a -0001 sequence. State, strategy, the two
		// parameter rows and the filter value A are copied in.
		assertEquals("user_sync-DATACOMP(1)-0001", view.getModel().getValue("number"));
		assertEquals("C", view.getModel().getValue("state"));
		assertEquals("CheckExist", view.getModel().getValue("strategy"));
		assertEquals(2, view.getModel().getEntryEntity("params_entryentity").size());
		assertEquals("A", view.getModel().getEntryRowEntity("data_scope", 0).getString("filter_value"));
	}

	@Test
	void checksParametersThenRunsTheComparison() throws Exception {
		// An empty parameter value is refused with a tip before any confirmation is asked.
		FormView view = open("row:params_entryentity=0", "set:param_value=", "op:btnok");
		assertEquals("字段dept参数为空!", Journal.last("tip"));
		Host.act(view, "set:param_value=A");
		Host.act(view, "row:params_entryentity=1");
		// A date that does not parse is not refused. It raises a confirm that lets the user
		// continue anyway.
		Host.act(view, "set:param_value=2024-13-45");
		Host.act(view, "op:btnok");
		assertEquals("[execute] 是否继续执行？字段值或类型不匹配：字段since值格式不正确", Journal.last("confirm"));
		Host.act(view, "confirm:execute=No");
		// Answering No stores nothing.
		assertTrue(Journal.texts("saved").isEmpty());
		Host.act(view, "confirm:execute=Yes");
		// With dept A the run reads 3 source rows and finds 1 missing in the target.
		assertEquals("S 3 1", execution().getString("state") + " " + execution().get("source_count") + " "
				+ execution().get("tar_no_exist_count"));
		assertTrue(Journal.last("open").endsWith("callback=close"), Journal.last("open"));
		Host.act(view, "close:close");
		assertEquals("isc_data_comp_param", Journal.last("close"));

		// A dept value of * gives 4 source rows and 2 missing, so * does not narrow the rows the
		// way A does.
		open("row:params_entryentity=0", "set:param_value=*", "op:btnok");
		assertEquals("4 2", execution().get("source_count") + " " + execution().get("tar_no_exist_count"));
	}
}
