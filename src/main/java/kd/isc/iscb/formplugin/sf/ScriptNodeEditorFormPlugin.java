/*
 * Script-node editor dialog for a service flow. Before binding, an editable session loads the flow
 * named by the "flow" parameter and turns its variables and resources entries into context
 * variable names and completion tips, stored in the form's custom parameters. Clicks on the two
 * retry fields open a retry script form, and closedCallBack writes its result back into the model.
 * On submit, handleScript requires a title, copies the model fields and script into the same
 * parameter map, returns it to the parent and closes the view.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class ScriptNodeEditorFormPlugin extends AbstractScriptEditorFormPlugin implements Const {
	private static final String EDITOR = "editor";

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("env", "sf_script_node");

		// Only editable sessions load the flow, so read-only views get no context variables or
		// dynamic tips.
		if (D.x(params.get("editable"))) {
			Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars(D.l(params.get("flow")));
			params.put("context_variables", innervarPair.getA());
			params.put("dynamic_tips", innervarPair.getB());
		}

		super.beforeBindData(e); // 须在写入上下文变量和提示之后调用

		boolean editable = D.x(params.get("editable"));
		if (!editable) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
		
		// The model is seeded from the caller's parameters, so the dialog opens with the node's
		// current title and retry settings.
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

		this.getView().setEnable(editable, new String[] {"editor"});
	}

	/**
	 * Variables come before resources in both lists, e.g. variables a and b plus resource r give
	 * names [a, b, r] with tips in the same order; an unknown flow id gives two empty lists.
	 */
	private Pair<List<String>, List<Map<String, Object>>> getInnerVars(long flowid) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowid, "isc_service_flow");
		if (flow == null)
			return new Pair<>(Collections.emptyList(), Collections.emptyList());

		Pair<List<String>, List<Map<String, Object>>> inputs = getEntryOfInnerVar(flow, "variables", "var_name", "var_desc");
		List<String> innerVars = new ArrayList<>(inputs.getA());
		List<Map<String, Object>> tips = new ArrayList<>(inputs.getB());

		Pair<List<String>, List<Map<String, Object>>> resources = getEntryOfInnerVar(flow, "resources", "res_alias", "res_ref");
		innerVars.addAll(resources.getA());
		tips.addAll(resources.getB());

		return new Pair<>(innerVars, tips);
	}

	private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(DynamicObject flow, String entryName, String field, String fieldDesc) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection(entryName);
		List<String> innerVars = new ArrayList<>(entries.size());
		List<Map<String, Object>> tips = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			String field_temp = entry.getString(field);
			String desc = entry.getString(fieldDesc);
			innerVars.add(field_temp);
			// When the description property is a base-data reference, desc becomes name plus
			// number in full-width brackets, e.g. Order（SO01）; a null reference keeps the plain
			// string value.
			if (entry.getDataEntityType().getProperties().get(fieldDesc) instanceof BasedataProp) {
				DynamicObject basedata = entry.getDynamicObject(fieldDesc);
				if (basedata != null) {
					desc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
				}
			}
			Map<String, Object> tip = new HashMap<>();
			String descMark = "";
			// Any entry name other than "variables" gets the resource label.
			if ("variables".equals(entryName)) {
				descMark = ResManager.loadKDString("流程变量 - ", "ScriptNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
			} else {
				descMark = ResManager.loadKDString("依赖资源 - ", "ScriptNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
			}
			// The tip title shows the name with its label and description, while text holds only
			// the name to insert.
			tip.put("title", field_temp + " // " + descMark + desc);
			tip.put("text", field_temp);
			tips.add(tip);
		}
		return new Pair<>(innerVars, tips);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Registering these keys is what lets click() receive events from the two retry fields.
		addClickListeners(new String[] {"wait_for_premise", "wait_for_on_failed"});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String action = evt.getActionId();
		// The action ids match the keys passed to openRetryScriptForm in click(), so each result
		// lands in the field that opened it.
		if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));

		// Read-only dialogs ignore clicks on the retry fields.
		if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
			ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
		}
	}

	@Override
	protected int getHeight() {
		return 400;
	}

	@Override
	protected int getWidth() {
		return 1050;
	}

	@Override
	protected void handleScript(String script) {
		// A missing title stops the submit without closing, so the user's edits stay in the
		// dialog.
		if (D.s(this.getModel().getValue("title")) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写标题。", "ScriptNodeEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		// The opening parameter map is reused, so keys such as flow, editable, env and the context
		// variables also travel back to the parent.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("title", this.getModel().getValue("title"));
		params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));
		params.put("script", script);

		// Data is handed to the parent before the view closes.
		this.getView().returnDataToParent(params);
		this.getView().close();
	}
}
