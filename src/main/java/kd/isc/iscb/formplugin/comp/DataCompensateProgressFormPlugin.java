/*
 * Runs a data compensation for a comparison execution in the background and shows its progress. On
 * create, a missing data_comp_id hides the start button and shows an error. Otherwise start seeds
 * the page cache and submits a LightTask that calls CompensateUtil.execute with a refresher bound
 * to this page id. The progress bar, registered with this class as its listener, calls onProgress,
 * which turns page cache values into the bar's percent and text and into an HTML summary of total,
 * failed and succeeded rows. The cancel operation checks the execution's counts, asks for
 * confirmation and then sends a cancel signal keyed by executionId.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.datacomp.util.CompensateProgressRefresher;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompensateProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String KEY_BTNSTART = "btnok";
	private static final String CANCEL = "cancel";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String VIEW_LOG = "view_log";

	@Override
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = (ProgressBar) getControl(KEY_PROGRESSBAR);
		progressBar.start();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter.getCustomParam("data_comp_id") == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("数据对比方案为空。", "DataCompensateProgressFormPlugin_0", "isc-iscb-platform-formplugin"));
			// Hiding btnok leaves the form open with no way to start, since no task is submitted
			// without a scheme id.
			this.getView().setVisible(Boolean.FALSE, new String[] { KEY_BTNSTART });
		} else {
			this.start();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if (VIEW_LOG.equals(operateKey)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Long id = (Long) formShowParameter.getCustomParam("executionId");
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("showType", ShowType.Modal);
			// The detail list opens modally, with the execution id passed as a string together
			// with the field name data_comp_exe.
			FormOpener.showList(this, "isc_data_comp_exe_det", "data_comp_exe", D.s(id), param);
		} else if (CANCEL.equals(operateKey)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Long id = (Long) formShowParameter.getCustomParam("executionId");
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, "isc_data_comp_exe");
			long sameCount = D.l(execution.get("tar_no_same_count"));
			long existCount = D.l(execution.get("tar_no_exist_count"));
			long synCount = D.l(execution.get("tar_no_syn_count"));
			long executeCount = D.l(execution.get("execute_count"));
			// A zero total means there is nothing to compensate, and no confirmation is offered;
			// the tip points the user to check whether the comparison log was cleared.
			if (executeCount == 0L) {
				this.getView().showTipNotification(ResManager.loadKDString("补偿的总行数为0，请查看对比日志是否已经被清理",
						"DataCompensateProgressFormPlugin_1", "isc-iscb-platform-formplugin"));
				return;
			} else if (executeCount == sameCount + existCount + synCount) {
				this.getView().showTipNotification(ResManager.loadKDString("数据补偿已完成",
						"DataCompensateProgressFormPlugin_2", "isc-iscb-platform-formplugin"));
				return;
			}
			final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
			this.getView()
					.showConfirm(
							ResManager.loadKDString("撤销操作会退出当前数据补偿，确认执行？", "DataCompensateProgressFormPlugin_3",
									"isc-iscb-platform-formplugin"),
							MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		if (result == MessageBoxResult.Yes && CANCEL.equals(event.getCallBackId())) {
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Long id = (Long) formShowParameter.getCustomParam("executionId");
			// The cancel signal is keyed by the execution id, not by the LightTask id, which is
			// the scheme id.
			SignalManager.sendCancelSignal(D.s(id));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("撤销任务已提交", "DataCompensateProgressFormPlugin_4", "isc-iscb-platform-formplugin"),
					Integer.valueOf(2500));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
		progressBar.addProgressListener(this);
		addClickListeners(KEY_BTNSTART);
	}

	protected void start() {
		ProgressBar progressBar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
		progressBar
				.setPercent(
						0,
						ResManager.loadKDString(" 开始执行 ...", "DataCompensateProgressFormPlugin_5",
								"isc-iscb-platform-formplugin"));
		// startprogress and progress are the only page cache keys this class writes; onProgress
		// also reads text, cancel, totalCount, errCount, sucCount and state, which this class
		// never sets.
		getPageCache().put("startprogress", "true");
		getPageCache().put("progress", "0");

		doTask(getView().getPageId());
	}

	private void doTask(String pageId) {
		// Without a page id no refresher can be bound, so no task is submitted.
		if (pageId == null) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		final Long id = (Long) formShowParameter.getCustomParam("data_comp_id");
		Object executionId = formShowParameter.getCustomParam("executionId");
		final IProgressRefresher refresher = new CompensateProgressRefresher(pageId);
		try {
			LightTask task = new LightTask() {

				@Override
				public String getId() {
					// The task id is the scheme id as a string, so it identifies the scheme rather
					// than this execution.
					return String.valueOf(id);
				}

				@Override
				public void run() {
					CompensateUtil.execute(id, executionId, refresher);
				}

			};
			LightTaskManager.submit(task);
		} catch (Exception e) {
			this.getView().showMessage(e.getMessage());
			this.getView().close();
		}
	}

	public void onProgress(ProgressEvent progressEvent) {
		String startProgress = getPageCache().get("startprogress");
		String progress = null;
		String text = null;
		// Until start has written startprogress, the bar shows 0 and the not-started text.
		if (StringUtils.isBlank(startProgress)) {
			progressEvent.setProgress(0);
			progressEvent.setText(ResManager.loadKDString(" 未开始 ", "DataCompensateProgressFormPlugin_6",
					"isc-iscb-platform-formplugin"));
			return;
		}
		int i = 0;

		text = ResManager.loadKDString(" 进行中 ...", "DataCompensateProgressFormPlugin_7", "isc-iscb-platform-formplugin");
		progress = getPageCache().get("progress");
		if (StringUtils.isNotBlank(progress)) {
			// Progress may hold a fraction: "42.5" gives percent 42 and text "42.5%"; a blank
			// value keeps 0 and the in-progress text.
			i = Double.valueOf(progress).intValue();
			text = progress + "%";
		}

		// Anything at or above 100 is clamped to 100, labelled complete, and btnstop is disabled.
		if (i >= 100) {
			i = 100;
			text = ResManager.loadKDString(" 完成 ", "DataCompensateProgressFormPlugin_8", "isc-iscb-platform-formplugin");
			this.getView().setEnable(Boolean.FALSE, new String[] { "btnstop" });
		}
		// A startprogress of "false" replaces the text with cancelled and stops the bar; btnstop
		// is disabled only when the cache's cancel key holds "1".
		if (startProgress.equals("false")) {
			text = ResManager.loadKDString(" 已取消执行 ", "DataCompensateProgressFormPlugin_9",
					"isc-iscb-platform-formplugin");
			if ("1".equals(getPageCache().get("cancel"))) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "btnstop" });
			}
			ProgressBar progressBar = (ProgressBar) getControl(KEY_PROGRESSBAR);
			progressBar.stop();
		}

		// 缓存中有提示文本时优先显示
		if (!StringUtil.isEmpty(getPageCache().get("text"))) {
			text = getPageCache().get("text");
		}

		int totalCount = D.i(getPageCache().get("totalCount"));
		int errCount = D.i(getPageCache().get("errCount"));
		int sucCount = D.i(getPageCache().get("sucCount"));
		String str = "";
		// The total line is added whenever totalCount is zero or more, while the failed and
		// succeeded lines appear only when their counts are non-zero.
		if (totalCount >= 0) {
			str = str
					+ String.format(
							"<p>%1$s<font color = black>%2$s</font></p>",
							ResManager.loadKDString("待补偿总行数 : ", "DataCompensateProgressFormPlugin_13",
									"isc-iscb-platform-formplugin"), Integer.valueOf(totalCount));
		}
		if (errCount != 0) {
			str = str
					+ String.format(
							"<p>%1$s<font color = red>%2$s</font></p>",
							ResManager.loadKDString("补偿失败行数 : ", "DataCompensateProgressFormPlugin_14",
									"isc-iscb-platform-formplugin"), Integer.valueOf(errCount));
		}
		if (sucCount != 0) {
			// The success count shown is capped so that success plus failure never exceeds the
			// total: total 10, failed 3 and succeeded 9 shows 7.
			if (sucCount > totalCount - errCount) {
				sucCount = totalCount - errCount;
			}
			str = str
					+ String.format(
							"<p>%1$s<font color = green>%2$s</font></p>",
							ResManager.loadKDString("补偿成功行数 : ", "DataCompensateProgressFormPlugin_15",
									"isc-iscb-platform-formplugin"), Integer.valueOf(sucCount));
		}
		Html html = (Html) getControl("recorder");
		html.setConent(str);
		String state = getPageCache().get("state");
		// State F stops the bar and sets its fc metadata to red; the percent and text below are
		// still applied.
		if ("F".equals(state)) {
			ProgressBar progressBar = (ProgressBar) getControl(KEY_PROGRESSBAR);
			progressBar.stop();
			Map<String, Object> map = new HashMap<String, Object>(1);
			map.put("fc", "red");
			this.getView().updateControlMetadata(KEY_PROGRESSBAR, map);
		}
		progressEvent.setProgress(i);
		progressEvent.setText(text);
	}
}
