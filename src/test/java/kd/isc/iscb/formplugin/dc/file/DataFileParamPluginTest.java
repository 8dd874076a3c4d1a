/*
 * Tests the data-file execute form that opens from an import or export trigger list. It drives the
 * form with scripted host actions, then checks journal entries, stored job rows and the in-memory
 * H2 table. param starts the host from the shared JSON data and opens the trigger list for the
 * action. It then shows the param form with the action, trigger id and file type as custom params,
 * and replays each action string on it. controls and job read back the layout changes and the last
 * job row. Because DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, a
 * test can query the rows an import wrote.
 */
package kd.isc.iscb.formplugin.dc.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class DataFileParamPluginTest {
	static final String DATA = "src/test/resources/dc/file/files.json";
	/**
	 * Action string that uploads users.json into the import_json_pane control; several tests reuse
	 * it to give an import its file.
	 */
	private static final String USERS = "upload:import_json_pane=src/test/resources/dc/file/users.json";
	/**
	 * INIT runs on every connection and creates t_i5_user only if it is missing, so the export
	 * test can seed rows and the import test can read them whichever connects first.
	 */
	private static final String DB = "jdbc:h2:mem:i5file;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS t_i5_user (fid INT PRIMARY KEY, fname VARCHAR(20))";

	/** The execute form of a trigger, opened from its list. */
	private static FormView param(String action, Object trigger, String type, String... actions) throws Exception {
		Host.startWithFile(Paths.get(DATA));
		ListShowParameter lp = new ListShowParameter();
		// The list form id is built from the action in lower case, so "EXPORT" gives
		// isc_export_file_trigger and "IMPORT" gives isc_import_file_trigger.
		lp.setBillFormId("isc_" + action.toLowerCase() + "_file_trigger");
		FormView list = Host.open(lp, Collections.emptyList());
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_data_file_param");
		p.setCustomParam("dataFileAction", action);
		p.setCustomParam("triggerId", trigger);
		p.setCustomParam("type", type);
		// The param form is shown from the list view, and its view is then looked up by the page
		// id that the show parameter carries.
		list.showForm(p);
		FormView view = Host.view(p.getPageId());
		for (String a : actions) {
			Host.act(view, a);
		}
		return view;
	}

	private static String controls() {
		// Drops entries that start with billlistap so that only the param form's own control
		// changes are compared, rendered as a list string such as "[params_pane: visible=true,
		// ...]".
		return Journal.texts("control").stream().filter(c -> !c.startsWith("billlistap")).collect(Collectors.toList()).toString();
	}

	private static DynamicObject job(String action) {
		// Takes the last stored row as the job under test; an empty job table makes get(-1) throw
		// IndexOutOfBoundsException.
		List<DynamicObject> jobs = Store.rows("isc_" + action + "_file_job");
		return jobs.get(jobs.size() - 1);
	}

	@Test
	void layoutShowsTheParamsOrTheUploadOfTheType() throws Exception {
		// For an xlsx import every listed pane is hidden, while a csv export shows the params pane
		// with its first value defaulting to "*".
		param("IMPORT", 51, "xlsx");
		assertEquals("[params_pane: visible=false, import_json_pane: visible=false, import_csv_pane: visible=false, "
				+ "import_xls_pane: visible=false]", controls());
		FormView view = param("EXPORT", 53, "csv");
		assertEquals("*", view.getModel().getEntryRowEntity("params_entryentity", 0).getString("params_value"));
		assertEquals("[params_pane: visible=true, filecontainer: visible=false, template_pane: visible=false]",
				controls());
	}

	@Test
	void importNeedsFilesStillUploaded() throws Exception {
		// Executing before any upload gives the upload error. Uploading users.json and then
		// removing it brings the same error back a second time, and the job table still holds only
		// its one row.
		FormView view = param("IMPORT", 51, "json", "op:execute");
		assertEquals("请上传文件或者等待文件上传完成。", Journal.last("error"));
		Host.act(view, USERS);
		Host.act(view, "removefile:import_json_pane=src/test/resources/dc/file/users.json");
		Host.act(view, "op:execute");
		assertEquals(2, Journal.texts("error").size());
		assertEquals(1, Store.rows("isc_import_file_job").size());
	}

	@Test
	void importRunsAJobOfTheUploadedFiles() throws Exception {
		// A successful import ends in state S with two rows written. The job's files JSON names
		// users.json, the job form opens, the param form closes, and row fid 2 holds Ben.
		param("IMPORT", 51, "json", USERS, "op:execute");
		DynamicObject job = job("import");
		assertEquals("S", job.getString("state"));
		assertEquals(2L, job.getLong("success_count"));
		assertTrue(job.getString("files").contains("\"file_name\":\"users.json\""), job.getString("files"));
		assertEquals("isc_import_file_job pk=" + job.getPkValue() + " {\"disable_view_trace\":false}", Journal.last("open"));
		assertEquals("isc_data_file_param", Journal.last("close"));
		try (Connection cn = DriverManager.getConnection(DB, "sa", ""); ResultSet rs = cn.createStatement()
				.executeQuery("select fname from t_i5_user where fid = 2")) {
			assertTrue(rs.next());
			assertEquals("Ben", rs.getString(1));
		}
		// Trigger 52 is refused with a tip that its import is still running.
		param("IMPORT", 52, "json", USERS, "op:execute");
		assertEquals("本导入任务正在执行，必须结束后才能再次执行。", Journal.last("tip"));
		// other.json gets a confirm about a type mismatch instead of a job. The job count stays at
		// 1 until the confirm is answered Yes, after which the newest job reports one success.
		FormView view = param("IMPORT", 51, "json", "upload:import_json_pane=src/test/resources/dc/file/other.json", "op:execute");
		assertTrue(Journal.last("confirm").endsWith("other.json ： 文件的系统类型(MySQL)与数据源的连接类型(H2)不一致。\r\n"), Journal.last("confirm"));
		assertEquals(1, Store.rows("isc_import_file_job").size());
		Host.act(view, "confirm:execute_callback=Yes");
		assertEquals(1L, job("import").getLong("success_count"));
	}

	@Test
	void exportChecksTheParamsThenWritesTheFile() throws Exception {
		// merge keyed on fid lets the seed run again without a primary-key clash.
		try (Connection cn = DriverManager.getConnection(DB, "sa", "")) {
			cn.createStatement().execute("merge into t_i5_user key(fid) values (1, 'Ann'), (2, 'Ben')");
		}
		// An empty param gives a tip and the non-number "one" gives a continue-or-not confirm.
		// With fid 1 the job stores params {"fid":1} and the file holds the header plus only Ann's
		// row, with CRLF line ends.
		FormView view = param("EXPORT", 53, "csv", "set:params_value=", "op:execute");
		assertEquals("字段fid参数为空!", Journal.last("tip"));
		Host.act(view, "set:params_value=one");
		Host.act(view, "op:execute");
		assertEquals("[execute_callback] 是否继续执行？字段值或类型不匹配：字段fid值格式不正确", Journal.last("confirm"));
		Host.act(view, "set:params_value=1");
		Host.act(view, "op:execute");
		DynamicObject job = job("export");
		assertEquals("{\"fid\":1}", job.getString("params"));
		String file = new String(Files.readAllBytes(Paths.get(URI.create(job.getString("file_url")))), "UTF-8");
		assertEquals("fid,fname\r\n1,Ann\r\n", file);
	}

	@Test
	void templateOfTheFileSchema() throws Exception {
		// The template holds one data object with an empty string for each schema field.
		param("IMPORT", 51, "json", "click:download_template");
		String file = new String(Files.readAllBytes(Paths.get(URI.create(Journal.last("download")))), "UTF-8");
		assertEquals("{\"data\":[{\"fid\":\"\",\"fname\":\"\"}]}", file);
	}
}
