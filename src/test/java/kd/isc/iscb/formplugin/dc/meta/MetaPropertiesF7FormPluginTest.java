/*
 * Tests the property picker. It lists the properties of object 501, searches them with
 * highlighting, and returns one chosen row together with the caller's $row and $type. run() plays
 * the picker on the meta data file and discards console output.
 */
package kd.isc.iscb.formplugin.dc.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class MetaPropertiesF7FormPluginTest {
	private static FormView run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.meta.MetaPropertiesF7FormPlugin", "--data", "src/test/resources/dc/meta/meta.json"),
				Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void listsTheObjectsPropertiesAndSearchesThem() throws Exception {
		// The first search highlights row 1. "zz" matches nothing and only gives a tip, so a
		// single control entry is journaled.
		FormView view = run("--param", "id=501", "search:searchap=客", "search:searchap=zz");
		assertEquals("fcustomer", view.getModel().getValue("number", 1));
		assertEquals("REF", view.getModel().getValue("data_type", 1));
		assertEquals(true, view.getModel().getValue("is_primary_key", 0));
		assertEquals(List.of("entryentity: rows [1] back #eff3fd"), Journal.texts("control"));
		assertEquals("未找到符合条件的数据!", Journal.last("tip"));
		// Without an id the picker logs an error.
		run();
		assertEquals("未找到元数据ID!", Journal.last("error"));
	}

	@Test
	void returnsOneChosenPropertyWithTheCallersRowAndType() throws Exception {
		// The first btn_ok has no row selected and gets the tip. After row 1 is selected, its
		// values are returned with $row and $type passed through.
		run("--param", "id=501", "--param", "$row=4", "--param", "$type=src", "click:btn_ok", "row:entryentity=1", "click:btn_ok");
		assertEquals("未选择数据或选择超过1行!", Journal.last("tip"));
		assertEquals("{number=fcustomer, name=客户, data_type=REF, data_schema=t_customer, is_primary_key=null, required=null, "
				+ "remark=null, $row=4, $type=src}", Journal.last("return"));
		// A double-click returns that row and closes the picker. The characters from 8 to 15
		// follow "{number=", which is 8 characters, and hold the 7 letters of famount.
		run("--param", "id=501", "dblcell:entryentity=number,2");
		assertEquals("famount", Journal.last("return").substring(8, 15));
		assertEquals("isc_meta_properties", Journal.last("close"));
	}
}
