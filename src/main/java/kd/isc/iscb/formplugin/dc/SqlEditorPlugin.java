/*
 * Drives a dialog for editing one SQL script and its remark. Before binding, the "field" custom
 * parameter picks which sample text fills the demo field. After binding, the script and remark
 * come in from the caller's custom parameters. The OK button sends all caller parameters back to
 * the parent with the edited script and remark, then closes. A "view" parameter of true puts the
 * form in view status and hides the OK button.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FileUtil;
import kd.isc.iscb.util.dt.D;

public class SqlEditorPlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnok";
	private static final String REMARK = "remark";
	private static final String SCRIPT = "script";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Only the view-SQL case gets the view sample, plus a text tip on the flex panel warning
		// that one view's SQL may not reach several databases (routes) of the same system. Any
		// other or absent "field" value falls to the general help sample.
		if ("view_sql".equals(getView().getFormShowParameter().getCustomParam("field"))) {
			getModel().setValue("demo", FileUtil.loadDemoFile("sql_view.txt"));

			Container flexEdit = (Container) getControl("flexpanelap");
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString(
					ResManager.loadKDString("请注意：视图SQL中不能访问同一系统的多个库（路由）",
							"SqlEditorPlugin_0", 
							"isc-iscb-platform-formplugin")));
			flexEdit.addTips(tips);

		} else {
			getModel().setValue("demo", FileUtil.loadDemoFile("sql_help.txt"));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		CodeEdit editor = (CodeEdit) getView().getControl(SCRIPT);
		// The remark is set on the model and its field refreshed so the passed-in value shows once
		// binding is done.
		editor.setText((String) params.get(SCRIPT));
		getModel().setValue(REMARK, params.get(REMARK));
		getView().updateView(REMARK);

		// The null check must come first, because unboxing a missing "view" value would throw; a
		// non-Boolean value would fail the cast.
		if (params.get("view") != null && (Boolean) params.get("view")) {
			getView().setStatus(OperationStatus.VIEW); // 修改表单状态
			getView().setVisible(false, BTN_OK); // 隐藏确定按钮
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK);
	}

	public void click(EventObject evt) {
		super.click(evt);

		Object src = evt.getSource();
		if (src instanceof Button) {
			if (BTN_OK.equals(((Button) src).getKey())) {

				Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

				// Copying the caller's parameters means every other key the parent passed comes
				// back unchanged; only script and remark are overwritten.
				Map<String, Object> returns = new HashMap<>(params);
				String remark = D.s(getModel().getValue(REMARK));
				returns.put(REMARK, remark);
				CodeEdit editor = (CodeEdit) getView().getControl(SCRIPT);
				String script = D.s((String) editor.getText());
				returns.put(SCRIPT, script);
				returns.put(REMARK, remark);
				getView().returnDataToParent(returns);
				getView().close();
			}
		}
	}

}
