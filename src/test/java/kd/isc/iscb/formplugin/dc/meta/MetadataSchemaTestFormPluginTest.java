/*
 * Drives the metadata-schema test form through the console host, replaying scripted actions
 * against the JSON fixture and checking the tips and the result field it leaves. The run helper
 * puts the plugin name and data file ahead of every script and discards console output, so each
 * test reads only the journal and the view's model. The test password is a system property, which
 * is process-wide state, so it is cleared after each test to keep one test's password out of the
 * next.
 */
package kd.isc.iscb.formplugin.dc.meta;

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

class MetadataSchemaTestFormPluginTest {
	@AfterEach
	void clearPassword() {
		System.clearProperty("ISC_TEST_PASSWORD");
	}

	private static FormView run(String... args) throws Exception {
		// The fixed prefix goes first and the caller's actions are appended, so run("op:run")
		// plays the plugin, the data option and then op:run.
		String[] all = Stream.concat(Stream.of("dc.meta.MetadataSchemaTestFormPlugin", "--data", "src/test/resources/dc/meta/meta.json"),
				Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void runChecksTheInputsInOrder() throws Exception {
		run("op:run");
		assertEquals("请选择集成对象!", Journal.last("tip"));
		run("--param", "id=501", "op:run");
		assertEquals("密码为空或不正确!", Journal.last("tip"));
		System.setProperty("ISC_TEST_PASSWORD", "pw");
		run("--param", "id=501", "set:password=bad", "op:run");
		assertEquals("密码为空或不正确!", Journal.last("tip"));
		// The first op:run fails because no method is chosen; the second, after set:method, fails
		// because no params were given, so exactly two tips are journaled and the method tip comes
		// first.
		run("--param", "id=501", "set:password=pw", "op:run", "set:method=QUERY", "op:run");
		assertEquals("必须输入参数!", Journal.last("tip"));
		assertEquals(2, Journal.texts("tip").size());
		assertEquals("必须选择执行方法!", Journal.texts("tip").get(0));
	}

	@Test
	void runCallsTheObjectWithTheParamsAndShowsTheResult() throws Exception {
		System.setProperty("ISC_TEST_PASSWORD", "pw");
		FormView view = run("--param", "id=501", "--param", "inputs={\"fcustomer\":\"c1\"}", "set:password=pw",
				"set:method=QUERY", "op:run");
		// The QUERY output is formatted as tab-indented JSON, and the amount keeps two decimals.
		assertEquals("[\n\t{\n\t\t\"fid\":1,\n\t\t\"fcustomer\":\"c1\",\n\t\t\"famount\":10.50\n\t}\n]", view.getModel().getValue("result"));
		Host.act(view, "set:method=COUNT");
		Host.act(view, "set:param={}");
		Host.act(view, "op:run");
		assertEquals("2", view.getModel().getValue("result"));
		Host.act(view, "set:method=RENAME");
		Host.act(view, "op:run");
		// An unknown method name fails the enum lookup, and the exception text ends up in the
		// result field rather than escaping the action.
		assertTrue(((String) view.getModel().getValue("result")).startsWith("java.lang.IllegalArgumentException: No enum constant"));
	}
}
