/*
 * A dialog for an empty node's title: beforeBindData copies the "title" show parameter into the
 * model, and the btnok click writes the edited title back into that same parameter map, returns it
 * to the parent and closes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

public class EmptyNodeEditorFormPlugin extends AbstractFormPlugin implements Const {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button) {
			// The title check runs before the key check, so it applies to every clicked button;
			// only btnok is registered.
			if (D.s(getModel().getValue("title")) == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写标题。", "EmptyNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
				return;
			}
			if ("btnok".equals(((Button) src).getKey())) {
				// The whole custom parameter map is returned, so the parent gets back everything
				// it passed, with only the title replaced.
				Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
				params.put("title", getModel().getValue("title"));
				getView().returnDataToParent(params);
				getView().close();
			}
		}
	}

}
