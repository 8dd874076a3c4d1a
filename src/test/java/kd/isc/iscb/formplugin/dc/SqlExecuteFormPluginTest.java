/*
 * Plays the SQL execute form through ConsoleHost on the sql-execute.json fixture, discarding
 * console output. Execute checks, in this order, for a data source, for SQL, for the
 * ISC_TEST_PASSWORD system property, for an entered password and for a matching password, and
 * stops at the first tip without saving a log. Once past them, a select yields a JSON array, desc
 * yields column and index definitions, and update fails with its exception text; each of the three
 * runs saves a log row.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class SqlExecuteFormPluginTest {
	/**
	 * ISC_TEST_PASSWORD is a JVM-wide property, so it is cleared after each test so the next one
	 * starts with it unset.
	 */
	@AfterEach
	void clearPassword() {
		System.clearProperty("ISC_TEST_PASSWORD");
	}

	private static FormView run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.SqlExecuteFormPlugin", "--data", "src/test/resources/dc/sql-execute.json"),
				Stream.of(args)).toArray(String[]::new);
		// Console output goes to a null stream, which keeps the transcript out of the test output.
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	private static String result(FormView view) {
		return (String) view.getModel().getValue("result");
	}

	@Test
	void prefillsDataSourceAndSqlFromParams() throws Exception {
		// The datasource param arrives in datasource_id as the Long 11.
		FormView view = run("--param", "datasource=11", "--param", "sql=select 1");
		assertEquals(11L, view.getModel().getValue("datasource_id"));
		assertEquals("select 1", view.getModel().getValue("sql"));
	}

	@Test
	void executeGivesTipsBeforeRunning() throws Exception {
		// Each run starts a fresh form, so every call stops at the next missing check.
		run("op:execute");
		assertEquals("未选择数据库连接!", Journal.last("tip"));
		run("set:datasource=11", "op:execute");
		assertEquals("sql为空!", Journal.last("tip"));
		run("set:datasource=11", "set:sql=select * from t_user", "op:execute");
		assertEquals("集成测试密码未设置!", Journal.last("tip"));
		System.setProperty("ISC_TEST_PASSWORD", "pw");
		run("set:datasource=11", "set:sql=select * from t_user", "op:execute");
		assertEquals("密码为空!", Journal.last("tip"));
		run("set:datasource=11", "set:sql=select * from t_user", "set:password=bad", "op:execute");
		assertEquals("密码不正确!", Journal.last("tip"));
		// Refused runs save no log row.
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void executeRunsSelectDescAndFailingStatements() throws Exception {
		System.setProperty("ISC_TEST_PASSWORD", "pw");
		FormView view = run("set:datasource=11", "set:password=pw", "set:sql=select * from t_user order by fid", "op:execute");
		assertEquals("执行成功！", Journal.last("success"));
		// (?s) lets .* cross line breaks; a null column is written as null.
		assertTrue(result(view).matches("(?s)\\[\\n.*\"FNAME\":\"Ann\".*\"FNOTE\":null.*\"FNAME\":\"Ben\".*\\]"), result(view));

		Host.act(view, "set:sql=desc t_user");
		Host.act(view, "op:execute");
		assertTrue(result(view).contains("FID BIGINT NOT NULL PRIMARY KEY;"), result(view));
		assertTrue(result(view).contains("FNAME VARCHAR(20) NOT NULL;"), result(view));
		assertTrue(result(view).contains("IDX_USER_NAME (FNAME DESC)"), result(view));

		// An update is not run as a query; it ends in a failure tip and the result holds the
		// exception.
		Host.act(view, "set:sql=update t_user set fname = 'x'");
		Host.act(view, "op:execute");
		assertEquals("执行失败！", Journal.last("tip"));
		assertTrue(result(view).startsWith("java.lang.UnsupportedOperationException: update t_user"), result(view));
		// Select, desc and update each save one log row that names the data source.
		assertEquals(3, Journal.texts("saved").stream().filter(s -> s.startsWith("isc_sql_exe_log#")
				&& s.contains("data_source=test source")).count());
	}

	@Test
	void viewlogOpensTheLogList() throws Exception {
		run("op:viewlog");
		assertEquals("list isc_sql_exe_log", Journal.last("open"));
	}
}
