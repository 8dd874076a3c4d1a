/*
 * Runs a base-data sync for the source given by the "id" custom param and shows its progress in a
 * dialog. Run state lives in an app cache named "ISCB_SYNC_" plus that id: afterCreateNewData
 * clears it, seeds the start flag and a zero progress, then starts the task. onProgress reads the
 * same cache on each poll to set the bar's percent and text, and swaps the buttons once progress
 * reaches 100. The "text" and "log_id" keys are only read here; the view_detail operation uses
 * "log_id" to open the sync log.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.isc.iscb.formplugin.dc.meta.AbstractProgressBarFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.syndata.SynDataUtil;
import kd.isc.iscb.platform.core.syndata.SyncBaseDataTask;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 源集成基础数据属性——同步进度
 **/
@Deprecated
public class SyncBasicDataProgressFormPlugin extends AbstractProgressBarFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
		IAppCache appCache = AppCache.get("ISCB_SYNC_" + id);
		// Clearing first drops values left by an earlier run with the same id, so an old progress
		// of 100 or an old text does not show at once.
		appCache.clear();
		this.getView().setVisible(Boolean.FALSE, "buttonap", "view_detail");

		ProgressBar progressBar = this.getView().getControl("progressbarap");
		progressBar.setPercent(0, ResManager.loadKDString(" 开始执行 ...", "SyncBasicDataProgressFormPlugin_0",
				"isc-iscb-platform-formplugin"));

		// "true" marks the run as started: onProgress treats a blank flag as not started and
		// "false" as cancelled.
		appCache.put("startprogress", "true");
		appCache.put("progress", "0");

		// The sync runs inside this call, after the cache is seeded.
		doTask(getView().getPageId());
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
		IAppCache appCache = AppCache.get("ISCB_SYNC_" + id);

		String startProgress = appCache.get("startprogress", String.class);
		// A blank flag shows 0 and "not started", whatever the other keys hold.
		if (StringUtils.isBlank(startProgress)) {
			progressEvent.setProgress(0);
			progressEvent
					.setText(ResManager.loadKDString(" 未开始 ", "SyncBasicDataProgressFormPlugin_1", "isc-iscb-platform-formplugin"));
			return;
		}

		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...", "SyncBasicDataProgressFormPlugin_2",
				"isc-iscb-platform-formplugin");

		String cacheProgress = appCache.get("progress", String.class);
		if (StringUtils.isNotBlank(cacheProgress)) {
			// The stored value is parsed as a double and truncated for the bar, so "45.7" gives 45
			// while the text shows "45.7%".
			progress = Double.valueOf(cacheProgress).intValue();
			text = cacheProgress + "%";
		}

		// Values above 100 are clamped, so the bar never passes 100, and the text becomes "done".
		if (progress >= 100) {
			progress = 100;
			text = ResManager.loadKDString(" 完成 ", "SyncBasicDataProgressFormPlugin_3", "isc-iscb-platform-formplugin");
		}

		// Cancellation replaces the percent or "done" text but keeps the progress number.
		if ("false".equals(startProgress)) {
			text = ResManager.loadKDString(" 已取消执行 ", "SyncBasicDataProgressFormPlugin_4",
					"isc-iscb-platform-formplugin");
		}

		// A non-empty "text" in the cache overrides every text chosen above.
		if (!StringUtil.isEmpty(appCache.get("text", String.class))) {
			text = appCache.get("text", String.class);
		}

		progressEvent.setProgress(progress);
		progressEvent.setText(text);

		// The detail button appears only when a stored progress exists and has reached 100; the
		// exit button is hidden then.
		if (StringUtils.isNotBlank(cacheProgress) && progress >= 100) {
			this.getView().setVisible(Boolean.FALSE, "btnexit");
			this.getView().setVisible(Boolean.TRUE, "buttonap", "view_detail");
		}
	}

	@Override
	protected void doTask(String pageId) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long id = (Long) formShowParameter.getCustomParam("id");

		try {
			// 有number参数时按编码同步数据，否则执行自动匹配
			if (formShowParameter.getCustomParam("number") != null) {
				String number = (String) formShowParameter.getCustomParam("number");
				SynDataUtil.startSynData(id, number);
			} else {
				SyncBaseDataTask.autoMapData(id);
			}
		} catch (Exception e) {
			// On any failure from either sync path, the message is shown and the dialog closes.
			this.getView().showMessage(e.getMessage());
			this.getView().close();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operate = args.getOperateKey();
		if ("view_detail".equals(operate)) {
			Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
			IAppCache appCache = AppCache.get("ISCB_SYNC_" + id);
			// Opens the isc_sync_data_log form for the log id stored in the run's cache.
			FormOpener.showView(this, "isc_sync_data_log", appCache.get("log_id", String.class));
		}
	}
}
