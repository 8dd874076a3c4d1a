/*
 * Edits an error link's title and condition script on top of the script editor base form.
 * beforeBindData maps the link's "condition" parameter to "script", sets env to
 * sf_error_condition, and offers $error as a context variable only when editable, all before the
 * super call. Choosing an error type pushes that type's predefined script into the editor control.
 * handleScript stores the edited script as both script and condition and derives error_type by
 * matching it against the ErrorType scripts.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ErrorLinkEditorFormPlugin extends AbstractScriptEditorFormPlugin implements Const {
	private static final String EDITOR = "editor";

	public void beforeBindData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		getModel().setValue("error_type", params.get("error_type"));
		Boolean editable = D.x(params.get("editable"));
		getView().setEnable(editable, new String[] { "title", EDITOR });
		params.put("script", params.get("condition"));
		params.put("env", "sf_error_condition");
		if (D.x(params.get("editable")))
			params.put("context_variables", Collections.singletonList("$error"));
		super.beforeBindData(e);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("error_type".equals(e.getProperty().getName())) {
			String type = D.s(getModel().getValue("error_type"));
			if (type != null) {
				// valueOf throws IllegalArgumentException if the stored value is not the name of
				// an ErrorType constant.
				String script = ErrorType.valueOf(type).getScript();
				Map<String, Object> data = new HashMap<>();
				data.put("cmd", "set_script_data");
				data.put("id", UUID.randomUUID().toString());
				data.put("script", script);
				data.put("breakpoints", Collections.emptyList());
				CustomControl editor = getControl(EDITOR);
				editor.setData(data);
			}
		}
	}

	protected int getWidth() {
		return 700;
	}

	protected int getHeight() {
		return 280;
	}

	protected void handleScript(String script) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put("script", script);
		params.put("condition", script);
		// A title is required only when a script exists: an empty script with an empty title still
		// returns and closes.
		if ((!StringUtil.isEmpty(script)) && (StringUtil.isEmpty(D.s(params.get("title"))))) {
			getView().showTipNotification(
					ResManager.loadKDString("请填写标题", "ErrorLinkEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
		} else {
			// error_type is cleared first, then set to each constant whose script equals the
			// edited text exactly. If several constants match, the last in declaration order wins,
			// and any edited script yields null.
			params.put("error_type", null);
			for (ErrorType error : ErrorType.values()) {
				if (error.getScript().equals(script))
					params.put("error_type", error.name());
			}
			getView().returnDataToParent(params);
			getView().close();
		}
	}
}
