/*
 * Tests the data conversion node editor. The chosen data_copy scheme decides the source and target
 * variables: dc2 swaps them compared with dc1, and clearing the scheme clears both. The vector
 * icons open the scheme and its source object or report what is missing. btn_ok returns resource
 * and variable maps keyed by name.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class DataConversionNodeEditorFormPluginTest {
	/**
	 * Joins the source and target variables as src,tar; an unset value prints as null.
	 */
	private static String vars(FormView view) {
		return value(view, "src_var") + "," + value(view, "tar_var");
	}

	@Test
	void choosingASchemeSetsTheVariablesOfItsObjects() throws Exception {
		FormView view = edit("DataConversionNodeEditorFormPlugin", "--param", "data_copy=dc1", "--param", "src_var=src");
		assertEquals("dc1=订单同步:dc1,dc2=订单回写:dc2", items(view, "data_copy"));
		assertEquals("src,null", vars(view));
		Host.act(view, "set:data_copy=dc2");
		assertEquals("tar,src", vars(view));
		Host.act(view, "set:data_copy=dc1");
		assertEquals("src,tar", vars(view));
		Host.act(view, "set:data_copy=");
		assertEquals("null,null", vars(view));
		// With no scheme or source, the first two icons only record errors.
		edit("DataConversionNodeEditorFormPlugin", "click:vectorap1", "click:vectorap2");
		assertEquals("[请选择集成方案！, 请选择来源数据！]", Journal.texts("error").toString());
	}

	@Test
	void iconsOpenTheLinkedObjectsAndConfirmReturnsTheirInfo() throws Exception {
		FormView view = edit("DataConversionNodeEditorFormPlugin", "--param", "data_copy=dc1", "--param", "src_var=src",
				"click:vectorap3", "click:vectorap1", "click:vectorap2", "op:btn_ok");
		assertEquals("[请选择目标数据！]", Journal.texts("error").toString());
		// vectorap3 has no target, so it only reports an error; the other two icons open the
		// scheme with pk 31 and the source schema with pk 21.
		assertEquals("[isc_data_copy pk=31, isc_metadata_schema pk=21]", Journal.texts("open").toString());
		assertEquals("{dc1={res_ref_id=31, res_ref_name=订单同步}}", returned(view).get("resourceMap").toString());
		assertEquals(21L, ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) returned(view).get("variableMap")).get("src")).get("var_type_id"));
		// The stored descriptions in resourceMap and variableMap label the list items as
		// name(description). Under play, confirm closes the form with no return data.
		view = play("DataConversionNodeEditorFormPlugin", "--param", "data_copy=dc1", "--param", "src_var=src", "--param",
				"variableMap={\"src\":{\"var_desc\":\"源单\"}}", "--param", "resourceMap={\"dc1\":{\"res_ref_name\":\"订单同步\"}}", "op:btn_ok");
		assertEquals("dc1=dc1(订单同步),src=src(源单)", items(view, "data_copy") + "," + items(view, "src_var"));
		assertEquals("[isc_sf_data_conversion_editor]null", Journal.texts("close").toString() + view.getReturnData());
	}
}
