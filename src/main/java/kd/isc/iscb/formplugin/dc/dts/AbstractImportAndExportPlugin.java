/*
 * Drives an import/export progress page: after new data is created it checks the "data" and
 * "entity" custom parameters, stores them in the page cache with a progress of "0", and starts
 * doTask with the page id. Each progress tick then reads the cache keys "progress", "url",
 * "errorstack" and "text" to set the bar's value and text. A url is opened once and an error stack
 * is shown once, each removed from the cache under a class-wide lock.
 */
package kd.isc.iscb.formplugin.dc.dts;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.formplugin.dc.meta.AbstractProgressBarFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 导入导出进度条页面
 */
public abstract class AbstractImportAndExportPlugin extends AbstractProgressBarFormPlugin {
	private static final Log logger = LogFactory.getLog(AbstractProgressBarFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String data = D.s(formShowParameter.getCustomParam("data"));
		String entity = D.s(formShowParameter.getCustomParam("entity"));
		// If either parameter is missing, the page shows an error, hides the action buttons and
		// starts no task.
		if (data == null || entity == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("未指定实体或未选择数据行！", "AbstractImportAndExportPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			this.getView().setVisible(Boolean.FALSE, new String[] { "btnok", "btnstop", "sync_all" });
			return;
		}
		getPageCache().put("data", data);
		getPageCache().put("entity", entity);
		getPageCache().put("progress", "0");
		this.doTask(this.getView().getPageId());
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		boolean result = true;
		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...", "AbstractImportAndExportPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
		String cacheProgress = getPageCache().get("progress");
		if (StringUtils.isNotBlank(cacheProgress)) {
			// The cached value may be a decimal string: "42.7" gives a bar value of 42, while the
			// text keeps "42.7%".
			progress = Double.valueOf(cacheProgress).intValue();
			text = cacheProgress + "%";
		}
		if (progress >= 100) {
			progress = 100;
			text = ResManager.loadKDString(" 完成 ", "AbstractImportAndExportPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
		}
		String path = getPageCache().get("url");
		if (!StringUtil.isEmpty(path)) {
			// A pending download forces the bar to 100 even when the cached progress is lower.
			result = download();
			progress = 100;
		}
		String error = getPageCache().get("errorstack");
		if (!StringUtil.isEmpty(error)) {
			handleError();
			text = ResManager.loadKDString("出现异常", "AbstractImportAndExportPlugin_3", "isc-iscb-platform-formplugin", new Object[0]);
			result = false;
			progress = 100;
		}
		// A cached "text" replaces every text chosen above, including the error text.
		if (!StringUtil.isEmpty(getPageCache().get("text")))
			text = getPageCache().get("text");
		progressEvent.setProgress(progress);
		progressEvent.setText(text);
		// Only the import subclass itself hands the result back and closes the page; other
		// subclasses stay open at 100.
		if (progress == 100 && getClass() == ImportProgressFormPlugin.class) {
			getView().returnDataToParent(result);
			getView().invokeOperation("close");
		}
	}

	private boolean download() {
		// The url is checked and removed inside the lock, so overlapping ticks open it only once.
		synchronized (AbstractImportAndExportPlugin.class) {
			String url = getPageCache().get("url");
			if (!StringUtil.isEmpty(url)) {
				logger.info("准备下载文件，当前页面" + getView().getFormShowParameter().getPageId() + ",缓存路径" + url);
				getPageCache().remove("url");
				getView().openUrl(url);
			}
		}
		return true;
	}

	private void handleError() {
		synchronized (AbstractImportAndExportPlugin.class) {
			String error = getPageCache().get("errorstack");
			if (!StringUtil.isEmpty(error)) {
				getPageCache().remove("errorstack");
				// The stack, trimmed with a limit of 100, is the short message, and the full stack
				// is the detail.
				FormOpener.showErrorMessage(getView(), StringUtil.trim(error, 100), error);
			}
		}
	}
}
