/*
 * Shows a business message passed in through the form's custom parameters. Before binding,
 * "message" fills the "message" label after StringUtil.trim with a limit of 100. Clicking
 * "show_detail" opens a text dialog that holds the "detail" parameter from the same show
 * parameters.
 */
package kd.isc.iscb.formplugin.tpl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class BizMessageFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click would never receive events from the "show_detail"
		// control.
		addClickListeners("show_detail");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String operateKey = ctrl.getKey();
		if ("show_detail".equals(operateKey)) {
			// The detail is read again on each click, not cached, and goes to the dialog under the
			// "content" key.
			String detail = D.s(getView().getFormShowParameter().getCustomParam("detail"));
			Map<String, Object> map = new HashMap<>(2);
			map.put("content", detail);
			FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("详细信息", "BizMessageFormPlugin_0", "isc-iscb-platform-formplugin"), map, null);
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter p = this.getView().getFormShowParameter();
		String message = D.s(p.getCustomParam("message"));
		Label nameLabel = (Label)this.getView().getControl("message");
		// The label gets the message through StringUtil.trim with a limit of 100, while the detail
		// dialog gets the detail parameter as it was passed.
		nameLabel.setText(StringUtil.trim(message, 100));
	}
}
