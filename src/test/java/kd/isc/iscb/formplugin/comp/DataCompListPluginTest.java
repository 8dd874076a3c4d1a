/*
 * Tests the comparison scheme list plugin: running the selected scheme, opening its executions,
 * exporting and importing schemes, and opening a scheme from its hyperlink. Actions go through
 * CompData.play in list mode and are checked in the Journal or the stored entities. One test
 * round-trips an export through the upload plugin to show that parameter and filter entries
 * survive the import.
 */
package kd.isc.iscb.formplugin.comp;

import static kd.isc.iscb.formplugin.comp.CompData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataCompListPluginTest {
	/**
	 * Plays the list plugin with the given actions, which run in order.
	 */
	private static FormView list(String... actions) throws Exception {
		return play("comp.DataCompListPlugin", actions);
	}

	@Test
	void runsTheSelectedComparisonAndShowsItsExecutions() throws Exception {
		FormView view = list("--list", "select:51", "op:exec_comp", "op:comp_result");
		// The first job entry names the newest execution, which finished in state S.
		assertEquals("数据对比(" + CompData.newest("isc_data_comp_exe") + "): S", Journal.texts("job").get(0));
		assertEquals("list isc_data_comp_exe filter=[data_comp = 51]", Journal.last("open"));

		// Stores execution 61 as running (R), so that the next run of its scheme is refused.
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(61, "isc_data_comp_exe");
		exe.set("state", "R");
		SaveServiceHelper.save(new DynamicObject[] { exe });
		Host.act(view, "op:exec_comp");
		assertEquals("该方案正在执行，必须结束后才能再次执行！", Journal.last("tip"));
	}

	@Test
	void exportsAndImportsSchemes() throws Exception {
		// One run with rows 51 and 52 selected: exports JSON, opens the zip export, then opens the
		// import dialog.
		list("--list", "select:51,52", "op:exportschema", "op:exportzip", "op:importschema");
		assertTrue(Journal.last("download").endsWith("isc_data_comp.json"), Journal.last("download"));
		// The zip export gets the selected primary keys as a comma-separated string.
		assertEquals("isc_export_progress \"导出zip包\" {\"data\":\"51,52\",\"entity\":\"isc_data_comp\"}", Journal.texts("open").get(0));
		assertEquals("isc_import_schema \"导入\" {\"entityName\":\"isc_data_comp\"} callback=importschema", Journal.last("open"));
	}

	@Test
	void exportedSchemeKeepsItsParametersAndFiltersThroughImport() throws Exception {
		list("--list", "select:52", "op:exportschema");
		// The download entry is a file URI and is turned into a path for the upload action.
		String file = Paths.get(URI.create(Journal.last("download"))).toString();
		play("dc.UploadFormPlugin", "--param", "entityName=isc_data_comp", "upload:attachmentpanelap=" + file, "op:import");
		// Reads scheme 52 after the import to check that its parameter entry and data_scope entry
		// are still present.
		DynamicObject comp = Store.get("isc_data_comp", 52L);
		assertEquals("dept", comp.getDynamicObjectCollection("params_entryentity").get(0).getString("param_name"));
		assertEquals("fdept", comp.getDynamicObjectCollection("data_scope").get(0).getString("filter_column"));
	}

	@Test
	void hyperlinkOpensTheSchemeInATab() throws Exception {
		list("--list", "link:number=1");
		// Clicking the number on list row 1 opens scheme 52, and that is the only open in the
		// Journal.
		assertEquals("[isc_data_comp pk=52]", Journal.texts("open").toString());
	}
}
