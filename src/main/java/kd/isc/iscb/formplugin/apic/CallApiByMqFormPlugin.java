/*
 * Configures an API call that is triggered by messages. The script button opens an editor, and the
 * "get_mq_script" callback writes the returned remark and script into format_script and
 * format_script_tag. Save runs the base checkEnable. Enable and disable require a saved id and
 * then clear the ApiRounter cache, which disableStatus clears as well.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.formplugin.mq.AbstractMqFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.dc.mq.ApiRounter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 消息触发调用API表单
 */
public class CallApiByMqFormPlugin extends AbstractMqFormPlugin {

	private static final String REMARK = "remark";
	private static final String EDIT_SCRIPT_BTN = "edit_script_btn";
	private static final String FORMAT_SCRIPT = "format_script";
	private static final String FORMAT_SCRIPT_TAG = "format_script_tag";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(EDIT_SCRIPT_BTN);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Resets the changed flag so a freshly loaded form starts as unmodified.
		getModel().setDataChanged(false);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("get_mq_script".equals(e.getActionId())) {
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			if (params != null) {
				this.getModel().setValue(FORMAT_SCRIPT, params.get(REMARK));
				this.getModel().setValue(FORMAT_SCRIPT_TAG, params.get("script"));
				// Refreshes the whole view after writing both script fields.
				this.getView().updateView();
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Object src = evt.getSource();
		if (src instanceof Control) {
			Control srcControl = (Control) src;
			if (EDIT_SCRIPT_BTN.equals(srcControl.getKey())) {
				HashMap<String, Object> params = new HashMap<>();
				params.put(REMARK, this.getModel().getValue(FORMAT_SCRIPT));
				params.put("script", this.getModel().getValue(FORMAT_SCRIPT_TAG));
				params.put("field", FORMAT_SCRIPT);
				params.put("plugin_name", getView().getEntityId());
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
						ResManager.loadKDString("脚本编辑", "CallApiByMqFormPlugin_0", "isc-iscb-platform-formplugin"),
						params, "get_mq_script");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		try {
			// The result of checkEnable is not used here.
			if ("save".equalsIgnoreCase(operationKey)) {
				checkEnable("isc_call_api_by_mq", args);
			} else if ("enable".equalsIgnoreCase(operationKey) || "disable".equalsIgnoreCase(operationKey)) {
				long id = D.l(getModel().getValue("id"));
				if (id <= 0) {
					throw new IscBizException(
							ResManager.loadKDString("请先保存数据", "CallApiByMqFormPlugin_1", "isc-iscb-platform-formplugin"));
				}
				// Enable and disable only clear the router cache, with no per-record attach; any
				// exception above cancels the operation and shows the error.
				ApiRounter.clearCache();
			}
		} catch (Exception e) {
			args.setCancel(true);
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	@Override
	protected void disableStatus(DynamicObject entity) {
		// Base-class hook; disabling a record clears the router cache.
		ApiRounter.clearCache();
	}
}
