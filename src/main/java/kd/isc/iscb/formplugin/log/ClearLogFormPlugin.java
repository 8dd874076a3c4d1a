/*
 * Drives a form that counts or deletes log records. The user picks log types with checkboxes, a
 * date range with a radio group and a state option. beforeDoOperation validates these choices,
 * then the query or delete operation builds a JSON parameter map and starts a background
 * QueryLogJob or DeleteLogJob, or reopens a job already registered under the same owner id. Each
 * job is given the page cache, which getCheckField seeds with "0" per chosen master table, and
 * when the job dialog closes refreshLable copies the cached values into one label per table.
 */
package kd.isc.iscb.formplugin.log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.UserPermissionUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.log.ClearLogUtil;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.platform.core.log.job.DeleteLogJob;
import kd.isc.iscb.platform.core.log.job.QueryLogJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ClearLogFormPlugin extends AbstractFormPlugin {
	private final static String RADIO_GROUP_FIELD = "radiogroupfield";
	private final static String LOG_QUERY = "log_query";
	private final static String LOG_DEL = "log_del";
	private final static String LOG_RECORD = "log_record";
	private final static String RESET = "reset";
	private final static String DATE_RANGE = "daterange";
	private final static long ONEDAY = 24 * 60 * 60 * 1000L;
	private final static String RADIO_GROUP_STATE = "radiogroupstate";
	private final static String JOB_QUERY_LOG = "QUERY_LOG";
	private final static String JOB_DELETE_LOG = "DELETE_LOG";
	private final static String REFRESH = "refresh";
	/**
	 * KEYS and LOGENUMS are parallel lists matched by index: the checkbox key at position i
	 * selects the LogEnum at position i, so both must keep the same length (17) and order, since
	 * reset and getCheckField index LOGENUMS with KEYS.size().
	 */
	private final static List<String> KEYS = Arrays.asList(new String[] { "copy_execution", "exec_log",
			"copy_taskstage", "evt_que", "log_relation", "apic_log", "ts_log", "attach_log", "attachment",
			"data_received", "data_published", "job_inst", "biz_execution", "biz_trace", "sf_proc_inst", "sf_proc_log",
			"dbc_table_copy_log" });

	private final static List<LogEnum> LOGENUMS = Arrays.asList(new LogEnum[] { LogEnum.COPYEXECUTION,
			LogEnum.COPYEXECLOG, LogEnum.COPYTASKSTAGE, LogEnum.CONEVTQUE, LogEnum.BILLLOGRELATION, LogEnum.APICLOG,
			LogEnum.DATATSLOG, LogEnum.ATTACHLOG, LogEnum.ATTACHMENT, LogEnum.MQRECEIVED, LogEnum.MQPUBLISHED,
			LogEnum.JOBINST, LogEnum.BIZEXECUTION, LogEnum.BIZTRACE, LogEnum.SFPROCINST, LogEnum.SFPROCLOG,
			LogEnum.TABLECOPYLOG });

	/**
	 * Result of the last owner lookup, refilled by deleteLog, queryLog and deleteLogJobIsExist;
	 * callers read jobs.get(0) only right after one of those has filled it with a non-empty list.
	 */
	private List<JobInfo> jobs = null;

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		bindLastRecord();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "checkboxall", "definerange", "sevenbefore", "threebefore", "todaybefore",
				DATE_RANGE, "success", "all_state" });
	}

	@SuppressWarnings("deprecation")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (LOG_RECORD.equals(args.getOperateKey())) {
			FormOpener.openExistedBillList(this, "isc_clear_record", null);

		} else if (RESET.equals(args.getOperateKey())) {
			// Reset drops each chosen type's cached value and blanks its label, so a later
			// refreshLable shows nothing for it until a new query or delete seeds the cache again.
			for (int i = 0; i < KEYS.size(); i++) {
				getPageCache().remove(LOGENUMS.get(i).getMasterTable());
				Label logtypeLabel = (Label) getView().getControl(LOGENUMS.get(i).getMasterTable());
				logtypeLabel.setText(null);
			}
			getView().setVisible(Boolean.FALSE, new String[] { DATE_RANGE });
		} else if (LOG_DEL.equals(args.getOperateKey())) {
			// 验证清理日志用户的权限
			UserPermissionUtil.checkUserPermission();
			// 可选的回调代码
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LOG_DEL, this);
			// Nothing is deleted here; deletion starts only in confirmCallBack, and only when the
			// user answers Yes to this dialog, whose callback id is LOG_DEL.
			this.getView().showConfirm(
					ResManager.loadKDString("清理后的日志将不可恢复，确定要清理日志吗？", "ClearLogFormPlugin_0", "isc-iscb-platform-formplugin"),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (LOG_QUERY.equals(args.getOperateKey())) {
			queryLog();
		} else if (REFRESH.equals(args.getOperateKey())) {
			if (deleteLogJobIsExist()) {
				// deleteLogJobIsExist has just refilled jobs in the condition, so index 0 is a
				// delete job that is still registered.
				FormOpener.reopenJob(this, jobs.get(0).getId(), jobs.get(0).getTitle(), JOB_DELETE_LOG);
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("当前后台无清理日志任务。",
						"ClearLogFormPlugin_1", "isc-iscb-platform-formplugin"));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Both the Yes result and the LOG_DEL callback id are required, so other confirm dialogs
		// on this form never trigger deletion.
		if (event.getResult() == MessageBoxResult.Yes && LOG_DEL.equals(event.getCallBackId())) {
			deleteLog();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The action id given to startJob or reopenJob tells which job dialog closed: a query job
		// gives the "日志数" prefix, a delete job the "已清理" prefix.
		if (JOB_QUERY_LOG.equals(event.getActionId())) {
			refreshLable(true);
		} else if (JOB_DELETE_LOG.equals(event.getActionId())) {
			refreshLable(false);
		}
	}

	@SuppressWarnings("deprecation")
	private void refreshLable(boolean log_query) {
		Label logtypeLabel = null;
		// Loops over every LogEnum value rather than the 17 in LOGENUMS, looking up each label by
		// its master table name.
		for (LogEnum e : LogEnum.values()) {
			logtypeLabel = (Label) getView().getControl(e.getMasterTable());
			String text = log_query ? ResManager.loadKDString("日志数 ", "ClearLogFormPlugin_2", "isc-iscb-platform-formplugin")
					: ResManager.loadKDString("已清理 ", "ClearLogFormPlugin_3", "isc-iscb-platform-formplugin");
			// A table with a cached value shows the prefix plus that value, e.g. a freshly seeded
			// "0" shows the prefix followed by 0; a table without an entry, unchecked or reset,
			// gets an empty label.
			if (getPageCache().get(e.getMasterTable()) != null) {
				logtypeLabel.setText(text + D.s(getPageCache().get(e.getMasterTable())));
			} else {
				logtypeLabel.setText(null);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void deleteLog() {
		// The running total lives in the page cache that the delete job receives, so it is zeroed
		// before each new delete job.
		getPageCache().put("totalNum", "0");
		// The job is built first to get its owner id; if any job is registered under that id, none
		// is started and the first one is reopened instead.
		DeleteLogJob job = (DeleteLogJob) createJob(true);
		jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, job, JOB_DELETE_LOG);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("清理日志任务正在进行，如需发起新任务请先撤销正在运行的任务。", "ClearLogFormPlugin_4", "isc-iscb-platform-formplugin"),
					1000);
			FormOpener.reopenJob(this, jobs.get(0).getId(), jobs.get(0).getTitle(), JOB_DELETE_LOG);
		}
	}

	private void queryLog() {
		QueryLogJob job = (QueryLogJob) createJob(false);
		jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, job, JOB_QUERY_LOG);
		} else {
			// Unlike the delete path, the reopened job is shown with the new job's title rather
			// than the running job's title.
			FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), JOB_QUERY_LOG);
		}
	}

	private String getCurrentUserName() {
		// Returns null when the user has no localized name; String.format then writes "null" into
		// the job title.
		DynamicObject user = UserServiceHelper.getCurrentUser("name");
		if (user.getLocaleString("name") != null) {
			return user.getLocaleString("name").getLocaleValue();
		}
		return null;
	}

	private Job createJob(boolean isDelete) {
		Map<String, Object> map = getClearLogMap();
		if (isDelete) {
			// The title joins the user name and the current milliseconds, e.g. user "admin" at
			// 1700000000000 gives "清理日志_admin_1700000000000".
			return new DeleteLogJob(Json.toString(map), String.format(
					ResManager.loadKDString("清理日志_%1$s_%2$s", "ClearLogFormPlugin_11", "isc-iscb-platform-formplugin"),
					getCurrentUserName(), System.currentTimeMillis()), getPageCache());
		}

		return new QueryLogJob(Json.toString(map), String.format(
				ResManager.loadKDString("检测日志_%1$s_%2$s", "ClearLogFormPlugin_12", "isc-iscb-platform-formplugin"),
				getCurrentUserName(), System.currentTimeMillis()), getPageCache());
	}

	private boolean deleteLogJobIsExist() {
		// Building the job calls getClearLogMap, so even this existence check rewrites the
		// page-cache entries for checked and unchecked types.
		DeleteLogJob job = (DeleteLogJob) createJob(true);
		jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
		return !jobs.isEmpty();
	}

	private Map<String, Object> getClearLogMap() {
		List<Object> range = checkChoose();
		Map<String, LogEnum> fieldParams = getCheckField();
		// "range" is checkChoose's list (null when no range option is set), "params" maps checkbox
		// key to LogEnum, and "isAllState" is true when the state radio is 2.
		Map<String, Object> map = new HashMap<>(3);
		map.put("range", range);
		map.put("params", fieldParams);
		map.put("isAllState", checkState());
		return map;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		// Among other operations only reset is checked, and it is cancelled while a delete job is
		// registered.
		if (!LOG_QUERY.equals(operationKey) && !LOG_DEL.equals(operationKey)) {
			if (RESET.equals(operationKey) && deleteLogJobIsExist()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("清理日志任务正在进行，请先撤销正在运行的任务再进行刷新。",
								"ClearLogFormPlugin_10", "isc-iscb-platform-formplugin"),
						1000);
				args.setCancel(true);
			}
		} else {
			// Radio value 0 means no range chosen and 4 means a custom range needing both dates;
			// values 1 to 3 need no further check.
			int select = D.i(this.getModel().getValue(RADIO_GROUP_FIELD));
			switch (select) {
			case 0:
				this.getView().showTipNotification(
						ResManager.loadKDString("日志日期范围没有选择！", "ClearLogFormPlugin_7", "isc-iscb-platform-formplugin"),
						1000);
				args.setCancel(true);
				break;
			case 4:
				Date startdate = D.t(this.getModel().getValue(DATE_RANGE + "_startdate"));
				Date enddate = D.t(this.getModel().getValue(DATE_RANGE + "_enddate"));
				if (startdate == null || enddate == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("自定义的开始日期、结束日期没有选择！", "ClearLogFormPlugin_8", "isc-iscb-platform-formplugin"),
							1000);
					args.setCancel(true);
				}
				break;
			default:
			}
			// isChooseLogType returns true when no log-type checkbox is set, so this cancels the
			// operation when nothing is selected; its tip may appear together with a range tip.
			if (isChooseLogType()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("日志类型没有选择！", "ClearLogFormPlugin_9", "isc-iscb-platform-formplugin"), 1000);
				args.setCancel(true);
			}
		}
	}

	private boolean isChooseLogType() {
		for (String key : KEYS) {
			if (D.x(this.getModel().getValue(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Ticking checkboxall sets all 17 type checkboxes to its value, and radio value 4 shows
		// the date-range field; every property change enables btn_del.
		String prop = e.getProperty().getName();
		if ("checkboxall".equals(prop)) {
			boolean checkboxall = D.x(this.getModel().getValue("checkboxall"));
			setValue(checkboxall);
		}
		if (RADIO_GROUP_FIELD.equals(prop)) {
			int s = D.i(this.getModel().getValue(RADIO_GROUP_FIELD));
			getView().setVisible(s == 4, new String[] { DATE_RANGE });
		}

		getView().setEnable(Boolean.TRUE, new String[] { "btn_del" });
	}

	private void setValue(boolean isCheck) {
		for (String key : KEYS) {
			this.getModel().setValue(key, isCheck);
		}
	}

	private boolean checkState() {
		return D.i(this.getModel().getValue(RADIO_GROUP_STATE)) == 2;
	}

	private List<Object> checkChoose() {
		List<Object> daterange = null;
		// Options 1, 2 and 3 give one lower bound, today's midnight minus 6, 2 or 0 days; option 4
		// gives [start, end]; any other value leaves the result null.
		int rgroup = D.i(this.getModel().getValue(RADIO_GROUP_FIELD));
		switch (rgroup) {
		case 1:
			daterange = new ArrayList<>(1);
			daterange.add(getBeforeDay(6));
			break;
		case 2:
			daterange = new ArrayList<>(1);
			daterange.add(getBeforeDay(2));
			break;
		case 3:
			daterange = new ArrayList<>(1);
			daterange.add(getBeforeDay(0));
			break;
		case 4:
			daterange = new ArrayList<>(2);
			Date fromDate = D.t(this.getModel().getValue(DATE_RANGE + "_startdate"));
			Date toDate = D.t(this.getModel().getValue(DATE_RANGE + "_enddate"));
			daterange.add(fromDate);
			daterange.add(toDate);
			break;
		default:
		}

		return daterange;
	}

	private Map<String, LogEnum> getCheckField() {
		Map<String, LogEnum> params = new HashMap<>(14);
		Map<String, String> caches = new HashMap<>(14);
		for (int i = 0; i < KEYS.size(); i++) {
			// A checked type is added to the parameters and seeded with "0" in the cache under its
			// master table; an unchecked type loses its entry so refreshLable blanks its label.
			if (D.x(this.getModel().getValue(KEYS.get(i)))) {
				params.put(KEYS.get(i), LOGENUMS.get(i));
				caches.put(LOGENUMS.get(i).getMasterTable(), "0");
			} else {
				getPageCache().remove(LOGENUMS.get(i).getMasterTable());
			}
		}
		getPageCache().put(caches);
		return params;
	}

	private Timestamp getBeforeDay(int before) {
		// Starts from the current time in the default time zone with hour, minute and second set
		// to zero, then subtracts before × 86,400,000 ms; e.g. before = 2 moves back 172,800,000
		// ms.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date curDate = calendar.getTime();
		Timestamp beforeTime = D.t(D.l(curDate) - (before * ONEDAY));
		return beforeTime;
	}

	private void bindLastRecord() {
		// Shows the last clearing record's start time and operator; it stops if there is no record
		// or either label is missing, and uses the current user when the record has no operator
		// id.
		DataRow dr = ClearLogUtil.getRecord();
		long userId = UserServiceHelper.getCurrentUserId();
		Label startTime = (Label) this.getView().getControl("start_time");
		Label operator = (Label) this.getView().getControl("operator");
		if (dr == null || startTime == null || operator == null) {
			return;
		}
		startTime.setText(D.s(dr.get("fstart_time")));
		if (dr.get("foperator_id") != null) {
			userId = D.l(dr.get("foperator_id"));
		}

		DynamicObject dObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		String operName = D.s(dObject.get("name"));
		operator.setText(operName);
	}
}
