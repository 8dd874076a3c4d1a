/*
 * Imports uploaded attachment files as schemas for the entity named by the form's custom parameter
 * "entityName". The attachment panel's upload listener shows the OK button, which stays hidden
 * until a file is uploaded. On the "import" operation, up to ten files are imported one by one on
 * this form. More files are handed to a progress form as comma-joined URLs, and its close callback
 * finishes the job. Either path ends in setSuccess, which returns true to the parent view.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.dt.D;

public class UploadFormPlugin extends AbstractFormPlugin implements UploadListener {
	private static final String KEY_ATTACHMENTPANEL1 = "attachmentpanelap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener must be attached here, at registration, so that afterUpload fires and
		// reveals the OK button.
		AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(KEY_ATTACHMENTPANEL1);
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		String operationKey = evt.getOperateKey();
		if ("import".equals(operationKey)) {
			AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(KEY_ATTACHMENTPANEL1);
			List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
			if (list == null || list.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("请先选择文件。", "UploadFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			// Ten files, for example, are imported inline, while eleven go to the asynchronous
			// progress form.
			if (list.size() <= 10) {
				importSchema(attachmentPanel, list);
			} else {
				// 如果文件超过10个则按异步方式导入。
				asyncImport(list);
			}
		}
	}

	private void importSchema(AttachmentPanel attachmentPanel, List<Map<String, Object>> list) {
		try {
			for (Map<String, Object> map : list) {
				ImportDynamicObject.importSchema(map, (String) this.getView().getFormShowParameter().getCustomParam("entityName"));
				// Each file is removed right after its own import succeeds. If a later file
				// throws, only the files not yet imported stay in the panel for a retry.
				attachmentPanel.remove(map);
			}
			// This is reached only when every file has imported, because any exception skips it
			// and shows the error instead.
			setSuccess();
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void asyncImport(List<Map<String, Object>> attachmentList) {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> map : attachmentList) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// The URLs are joined without a trailing comma, for example "u1,u2,u3", which is the
			// "data" parameter the progress form receives.
			sb.append(map.get("url"));
		}
		params.put("data", sb.toString());
		params.put("entity", this.getView().getFormShowParameter().getCustomParam("entityName"));
		// The action id "import_schema" must match the check in closedCallBack, or the async
		// result is never handled.
		FormOpener.showForm(this, "isc_import_progress", ResManager.loadKDString("正在导入，请稍候...", "UploadFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), params, "import_schema");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String action = evt.getActionId();
		// Success is reported only for the progress form's callback, and only when D.x of its
		// return data holds. Otherwise the attachments are kept.
		if ("import_schema".equals(action) && D.x(evt.getReturnData())) {
			setSuccess();
			AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(KEY_ATTACHMENTPANEL1);
			List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
			for (Map<String, Object> map : list) {
				attachmentPanel.remove(map);
			}
		}
	}

	private void setSuccess() {
		// The true value tells the opening view that an import finished, so it can react when this
		// form closes.
		getView().returnDataToParent(Boolean.valueOf(true));
		getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "UploadFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		getView().updateView();
	}

	@SuppressWarnings("unused")
	private void checkExceptionMessage(Exception e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		this.getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		this.getView().setVisible(Boolean.TRUE, new String[] { "btnok" });
	}
}
