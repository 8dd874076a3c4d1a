/*
 * Tests a value conversion rule in a small dialog. The input is prefilled from the "src_value"
 * custom param. Clicking btn_convert runs the rule named by the "id" custom param on that input
 * and writes the result to output. On failure, output holds a hint, output_tag holds the error
 * details, and an error notification is shown.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 值转换规则测试
 **/

public class ValueConverRuleTestFormPlugin extends AbstractFormPlugin {

	private static final String OUTPUT_TAG = "output_tag";
	private static final String OUTPUT = "output";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String src_value = D.s(params.get("src_value"));
		// When src_value gives null, the input field keeps its current value.
		if (src_value != null) {
			this.getModel().setValue("input", src_value);
			this.getView().updateView("input");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_convert");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();

		if ("btn_convert".equals(source.getKey())) {

			FormShowParameter param = this.getView().getFormShowParameter();

			long ruleId = D.l(param.getCustomParam("id"));

			String value = D.s(this.getModel().getValue("input"));
			try {
				Object output = ValueConversionRuleFactory.test(ruleId, value);
				// A null result and an empty-string result are both shown as the literal text
				// #{null}.
				this.getModel().setValue(OUTPUT, (("".equals(output) || output == null) ? "#{null}" : output));
				// Clears error details left from an earlier failed test.
				this.getModel().setValue(OUTPUT_TAG, "");
			} catch (Throwable err) {
				this.getModel().setValue(OUTPUT,
						ResManager.loadKDString("请点击右侧按钮查看详细信息。", "ValueConverRuleTestFormPlugin_0",
								"isc-iscb-platform-formplugin"));
				// The full error message goes into output_tag, which the hint in output points the
				// user to.
				this.getModel().setValue(OUTPUT_TAG, ShowStackTraceUtil.getErrorMsg(err));
				this.getView().showErrorNotification(ResManager.loadKDString("测试失败！", "ValueConverRuleTestFormPlugin_1",
						"isc-iscb-platform-formplugin"));
			}
		}
	}

}
