/*
 * Dialog plugin that returns the text of one uploaded file to the view that opened it. afterUpload
 * shows the btnok button. Clicking btnok reads the attachment panel's entries. No entries gives an
 * error and more than one gives a tip; with exactly one, its url is fetched through getContent,
 * the text is returned and the dialog closes.
 */
package kd.isc.iscb.formplugin.help;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.api.DownLoadUtil;
import kd.isc.iscb.util.dt.D;

public class IscImportHelpDocFormPlugin extends AbstractFormPlugin implements
		UploadListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click() is never called for btnok.
		addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			AttachmentPanel attachmentPanel = (AttachmentPanel) getView()
					.getControl("attachmentpanelap");
			List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
			if ((list == null) || (list.isEmpty())) {
				getView().showErrorNotification(ResManager.loadKDString("请先选择文件。", "IscImportHelpDocFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			} else if (list.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("一次只能导入一个MD文件。", "IscImportHelpDocFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				String url = D.s(list.get(0).get("url"));
				String content = getContent(url);
				// The data is returned before close so that the parent's closed callback receives
				// the file text.
				getView().returnDataToParent(content);
				getView().close();
			}
		}
	}

	private String getContent(String cacheUrl) {
		try {
			return DownLoadUtil.getData(cacheUrl);
		} catch (Exception e) {
			// Any download failure is rethrown, so nothing is returned and the dialog stays open.
			throw D.e(e);
		}
	}

	public void afterUpload(UploadEvent evt) {
		getView().setVisible(Boolean.valueOf(true), new String[] { "btnok" });
	}
}
