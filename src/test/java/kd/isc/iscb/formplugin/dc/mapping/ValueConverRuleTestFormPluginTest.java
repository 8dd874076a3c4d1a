/*
 * Checks the rule test form on rule 301. A mapped value converts. An empty input gives the #{null}
 * text without an error. An unmapped value reports failure and puts the exception text in
 * output_tag.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ValueConverRuleTestFormPluginTest {
	@Test
	void convertsTheInputByTheRule() throws Exception {
		FormView view = play("dc.mapping.ValueConverRuleTestFormPlugin", "--param", "id=301", "--param", "src_value=KG",
				"click:btn_convert");
		IDataModel m = view.getModel();
		assertEquals("KG/KG/", m.getValue("input") + "/" + m.getValue("output") + "/" + m.getValue("output_tag"));
		// An empty input converts to a marker text instead of failing.
		Host.act(view, "set:input=");
		Host.act(view, "click:btn_convert");
		assertEquals("#{null}", m.getValue("output"));
		assertNull(Journal.last("error"));
		Host.act(view, "set:input=X");
		Host.act(view, "click:btn_convert");
		assertEquals("测试失败！", Journal.last("error"));
		assertEquals("请点击右侧按钮查看详细信息。", m.getValue("output"));
		// output_tag holds the full exception text, which starts with its class name.
		assertTrue(((String) m.getValue("output_tag")).startsWith("kd.isc.iscb.util.except.IscBizException: 值转换规则(VC_UNIT)中没有源值(X)的映射。"));
	}
}
