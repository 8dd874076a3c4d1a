/*
 * Drives the parameter form shown before a data comparison run. When the form is opened with a
 * dataCompId, it fills the model from that scheme. When btnok completes, it validates the
 * parameter rows and then starts the run. Validation stops at the first empty value, collects type
 * mismatches and asks the user to confirm them; a Yes answer routes through confirmCallBack to the
 * same execute method. Execution creates an execution record, then either starts a new
 * DataCompThread or reopens the job already owned by that record. The form closes itself when the
 * job form returns with the "close" action.
 */
package kd.isc.iscb.formplugin.comp;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompParamFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
		// Without a dataCompId the model is not initialised here.
		if (params != null && params.containsKey("dataCompId")) {
			initModel(params);
		}
		super.afterBindData(e);
	}

	/**
	 * 根据数据对比方案初始化执行参数
	 */
	private void initModel(Map<String, Object> params) {
		IDataModel model = this.getModel();
		final DynamicObject dataComp = BusinessDataServiceHelper.loadSingle(params.get("dataCompId"),
				"isc_data_comp");
		final String state = D.s(model.getValue("state"));
		// A non-empty state means an earlier bind already filled the model; returning here keeps
		// the generated number and start time from being replaced.
		if (!StringUtil.isEmpty(state)) {
			// 已经初始化过了，不再重复初始化
			return;
		}
		final String number = DataCompTask.generateExecutionNumber(dataComp);
		final String strategy = dataComp.getString("strategy");
		model.setValue("number", number);
		model.setValue("data_comp", dataComp.getPkValue());
		model.setValue("strategy", strategy);
		model.setValue("state", "C");
		model.setValue("start_time", new Timestamp(System.currentTimeMillis()));
		model.setValue("end_time", "");
		model.setValue("creator", RequestContext.get().getUserId());

		// Parameter rows and the filter scope are derived from the scheme together with the form's
		// custom params; checkAndExecute later reads the rows back from params_entryentity.
		model.setValue("params_entryentity",
				DataCompTask.createParams(dataComp, this.getModel().getDataEntity(), params));
		model.setValue("data_scope",
				DataCompTask.createFilterParams(dataComp, this.getModel().getDataEntity(), params));
		this.getView().updateView();
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		final String operationKey = evt.getOperateKey();
		if (StringUtils.equals("btnok", operationKey)) {
			this.checkAndExecute();
		}
	}

	/**
	 * 校验参数并执行
	 */
	private void checkAndExecute() {
		StringBuilder messages = new StringBuilder();
		final DynamicObjectCollection c = this.getModel().getEntryEntity("params_entryentity");
		for (final DynamicObject o : c) {
			final String name = o.getString("param_name");
			String dataType = o.getString("param_type");
			final String value = o.getString("param_value");
			// An empty value aborts validation at once with a tip naming the field, so nothing
			// runs and later rows are not checked.
			if (StringUtil.isEmpty(value)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("字段%s参数为空!", "DataCompParamFormPlugin_4", "isc-iscb-platform-formplugin"),
						name));
				return;
			} else if ("*".equals(value.trim()) || DataTypeEqualsUtil.isMatchType(value, dataType)) {
				// 通配符或类型匹配，无需提示
			} else {
				messages.append(ResManager.loadKDString("字段", "DataCompParamFormPlugin_0", "isc-iscb-platform-formplugin"))
						.append(name)
						.append(ResManager.loadKDString("值格式不正确", "DataCompParamFormPlugin_2", "isc-iscb-platform-formplugin"));
			}
		}
		// Mismatches are only warnings: e.g. two bad fields produce one message listing both, and
		// the user may still choose to continue.
		String valid = messages.toString();
		if (!StringUtil.isEmpty(valid)) {
			final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("execute", this);
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("是否继续执行？字段值或类型不匹配：%s", "DataCompParamFormPlugin_5",
							"isc-iscb-platform-formplugin"), valid),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			this.execute();
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals("execute", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.execute();
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		super.closedCallBack(e);
		final String actionId = e.getActionId();
		if ("close".equals(actionId)) {
			this.getView().close();
		}
	}

	public void execute() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject execution = DataCompTask.createExecution(dataEntity);
		long id = D.l(execution.getPkValue());
		// A job already owned by this execution id is reopened rather than started twice; only the
		// first listed job is used.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			final Job job = new DataCompThread(id);
			// The "close" action id passed here is what closedCallBack matches to close this form
			// once the job form closes.
			FormOpener.startJob(this, job, "close");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "close");
		}
	}

}
