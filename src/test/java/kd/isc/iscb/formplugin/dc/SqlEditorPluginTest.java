/*
 * Opens the SQL editor for different fields and checks the sample SQL, the tips, the return data
 * and view mode.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class SqlEditorPluginTest {
	@Test
	void showsTheDemoOfItsFieldAndReturnsTheSql() throws Exception {
		// field=view_sql picks the view-SQL sample and its tip about routes; OK returns remark,
		// field and script.
		FormView view = AggrFnSelectorFormPluginTest.run("dc.SqlEditorPlugin", "--param", "field=view_sql", "--param",
				"script=select 1", "set:remark=r", "click:btnok");
		assertTrue(((String) view.getModel().getValue("demo")).contains("视图SQL示例"));
		assertTrue(Journal.texts("control").contains("flexpanelap: tips=请注意：视图SQL中不能访问同一系统的多个库（路由）"));
		assertEquals(Map.of("remark", "r", "field", "view_sql", "script", "select 1"), view.getReturnData());
		// view=true puts the form in VIEW status and hides OK.
		view = AggrFnSelectorFormPluginTest.run("dc.SqlEditorPlugin", "--param", "field=sql", "--param", "view=true");
		assertTrue(((String) view.getModel().getValue("demo")).startsWith("-- SQL示例"));
		assertEquals("VIEW", Journal.last("status"));
		assertEquals("btnok: visible=false", Journal.last("control"));
	}
}
