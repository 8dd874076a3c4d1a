/*
 * Shows one data comparison execution as a read-only form and builds a conclusion text from its
 * counts. On bind, and on the "fresh_bill" operation, it loads the execution record and copies its
 * counts, state and times into the model. It then adds per-status counts of compensation detail
 * rows, which it reads straight from the database. "datasyn" opens a modal compensation progress
 * form only when missing or unsynced target rows exist, and closing that form with action id
 * "data_comp_syn" invokes "refresh". "show_log" opens a modal detail list for the selected
 * execution.
 */
package kd.isc.iscb.formplugin.comp;

import java.sql.Connection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompExecutionFormPlugin extends AbstractFormPlugin {

	private static final String END_TIME = "end_time";

	private static final String START_TIME = "start_time";

	private static final String STATE = "state";

	private static final String EXECUTE_COUNT = "execute_count";

	private static final String SOURCE_COUNT = "source_count";

	private static final String DATA_COMP_SYN = "data_comp_syn";

	private static final String DATA_COMP = "data_comp";

	private static final String NUMBER = "number";

	private static final String TAR_NO_SYN_COUNT = "tar_no_syn_count";

	private static final String TAR_NO_EXIST_COUNT = "tar_no_exist_count";

	private static final String ISC_DATA_COMP_EXE = "isc_data_comp_exe";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.getView().setStatus(OperationStatus.VIEW);
		Object object = e.getSource();
		if (object instanceof BillView) {
			BillView view = (BillView) object;
			FormShowParameter showParameter = view.getFormShowParameter();
			if (showParameter == null)
				return;
			Object pkId = ((BillShowParameter) showParameter).getPkId();
			if (pkId != null) {
				DynamicObject execution = BusinessDataServiceHelper.loadSingle(pkId, ISC_DATA_COMP_EXE);
				showTips(execution);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// showTips writes values into the model programmatically, so the data-change check is
		// turned off and closing the form does not treat those writes as user edits.
		e.setCheckDataChange(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		if (StringUtils.equals("show_log", operationKey)) {
			Map<String, Object> param = new HashMap<>();
			param.put("showType", ShowType.Modal);
			FormOpener.showList(this, "isc_data_comp_exe_det", "data_comp_exe", D.s(FormOpener.getSelectedId(this, evt)), param);
		} else if (StringUtils.equals("fresh_bill", operationKey)) {
			// Reloads the execution by its number, fetching only the listed fields; showTips
			// ignores a null result, so the form stays unchanged when nothing is loaded.
			String number = D.s(this.getModel().getValue(NUMBER));
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(ISC_DATA_COMP_EXE,
					"strategy,source_count,tar_no_exist_count,tar_no_syn_count,tar_no_same_count,state,start_time,end_time,execute_count",
					new QFilter[] { new QFilter(NUMBER, "=", number) });
			showTips(execution);
		} else if (StringUtils.equals("datasyn", operationKey)) {
			// Compensation is offered only when at least one of the missing or unsynced target
			// counts is non-zero; D.l converts the stored values to long.
			long no_exist_count = D.l(this.getModel().getDataEntity(true).get(TAR_NO_EXIST_COUNT));
			long no_syn_count = D.l(this.getModel().getDataEntity(true).get(TAR_NO_SYN_COUNT));
			if (no_exist_count != 0L || no_syn_count != 0L) {
				DynamicObject data_comp = (DynamicObject) this.getModel().getDataEntity(true).get(DATA_COMP);
				Object number = this.getModel().getDataEntity().getString(NUMBER);
				openForm(data_comp, number);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("数据正常不需要数据补偿！", "DataCompExecutionFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Opens the progress form as a modal ADDNEW form and passes the comparison key, the execution
	 * number and the execution key as custom parameters. The caption uses the comparison name
	 * trimmed by StringUtil.trim with a limit of 20.
	 */
	public void openForm(DynamicObject data_comp, Object number) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setFormId("isc_data_compst_progress");
		showParameter.setCustomParam("data_comp_id", data_comp.getPkValue());
		showParameter.setCustomParam("number", number);
		showParameter.setCustomParam("executionId", this.getModel().getDataEntity(true).getPkValue());
		showParameter.setCaption(String.format(ResManager.loadKDString("数据补偿：%s", "DataCompExecutionFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]),
				StringUtil.trim(data_comp.getString("name"), 20)));
		// This callback id must match the one checked in closedCallBack, or the refresh after
		// closing will not run.
		showParameter.setCloseCallBack(new CloseCallBack(this, "data_comp_syn"));
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (StringUtils.equals(evt.getActionId(), "data_comp_syn")) {
			this.getView().invokeOperation("refresh");
		}
	}

	private void showTips(DynamicObject execution) {
		if (execution != null) {
			String source_count = execution.getString("source_count");
			this.getModel().setValue(SOURCE_COUNT, source_count);
			String tar_no_exist_count = execution.getString("tar_no_exist_count");
			this.getModel().setValue(TAR_NO_EXIST_COUNT, tar_no_exist_count);
			String tar_no_syn_count = execution.getString("tar_no_syn_count");
			this.getModel().setValue(TAR_NO_SYN_COUNT, tar_no_syn_count);
			this.getModel().setValue(EXECUTE_COUNT, execution.get(EXECUTE_COUNT));
			String state = execution.getString("state");
			this.getModel().setValue(STATE, state);
			this.getModel().setValue(START_TIME, execution.getString("start_time"));
			this.getModel().setValue(END_TIME, execution.getString("end_time"));
			String content = "";
			Object executionId = execution.getPkValue();
			Object compensate_su = getCount(executionId, "S");
			Object compensate_fa = getCount(executionId, "F");
			Object compensate_no = getCount(executionId, "N");
			// Shows "datasyn" first so that a hide from an earlier call does not persist; only the
			// consistent-data branch below hides it again.
			getView().setVisible(Boolean.TRUE, new String[] { "datasyn" });
			// Only states F, X, S, P and N produce a comparison message; any other state leaves
			// content empty, and only the compensation summary can fill it.
			if ("F".equalsIgnoreCase(state)) {
				content = ResManager.loadKDString("对比失败！", "DataCompExecutionFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
			} else if ("X".equalsIgnoreCase(state)) {
				content = ResManager.loadKDString("对比撤销！", "DataCompExecutionFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]);
			} else if ("S".equalsIgnoreCase(state) || "P".equalsIgnoreCase(state) || "N".equalsIgnoreCase(state)) {
				if (D.l(source_count) == 0L) {
					content = ResManager.loadKDString("源系统没有数据！", "DataCompExecutionFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
				}
				// This uses assignment, not append. For example, with source 0 and 3 missing rows,
				// the "no source data" text is replaced and content holds only the missing-rows
				// message.
				if (D.l(tar_no_exist_count) > 0L) {
					content = String.format(ResManager.loadKDString("目标单中缺失行数：%s行，", "DataCompExecutionFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), tar_no_exist_count);
				}
				if (D.l(tar_no_syn_count) > 0L) {
					content += String.format(ResManager.loadKDString("目标单中未更新行数：%s行，", "DataCompExecutionFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]), tar_no_syn_count);
				}
				// When both target counts are zero, this text overwrites everything before it,
				// including the "no source data" message when the source count is also 0.
				if (D.l(tar_no_exist_count) == 0L && D.l(tar_no_syn_count) == 0L) {
					content = ResManager.loadKDString("该对比策略下，源和目标数据一致！", "DataCompExecutionFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]);
					getView().setVisible(Boolean.FALSE, new String[] { "datasyn" });
				}
			}
			// The compensation summary is built for every state and appended after the comparison
			// message.
			String str = "";
			if (D.l(compensate_su) > 0L) {
				str = String.format(ResManager.loadKDString("补偿成功：%s 行，", "DataCompExecutionFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]), compensate_su);
			}
			if (D.l(compensate_fa) > 0L) {
				str += String.format(ResManager.loadKDString("补偿失败：%s 行，", "DataCompExecutionFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]), compensate_fa);
			}
			if (D.l(compensate_no) > 0L) {
				str += String.format(ResManager.loadKDString("未执行补偿：%s 行，请及时同步。", "DataCompExecutionFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]), compensate_no);
			}
			content += str;
			if (StringUtil.isEmpty(content)) {
				this.getModel().setValue("conclusion", " ");
			} else {
				// Drops the last character of content, whatever it is, and appends a full stop.
				// For example, "补偿成功：2 行，" becomes "补偿成功：2 行。". When content is empty, a single
				// space is stored instead.
				this.getModel().setValue("conclusion", content.substring(0, content.length() - 1) + "。");
			}
			this.getView().setStatus(OperationStatus.VIEW);
			// Writes the updated model values to the page cache so they outlast this request.
			this.getModel().updateCache();
		}
	}

	/**
	 * Counts detail rows of the given execution whose compensate state equals status. The
	 * execution id is bound as a parameter, while status is spliced into the SQL text, and the
	 * callers pass only "S", "F" and "N". The connection is always closed in finally, and any
	 * query error is rethrown as IscBizException carrying the original message. The value is
	 * returned exactly as executeScalar gives it.
	 */
	private Object getCount(Object executionId, String status) {
		List<Object> values = Collections.<Object>singletonList(executionId);
		List<Integer> types = Collections.<Integer>singletonList(Integer.valueOf(12));
		String sql = "select count(1) from t_isc_data_comp_exe_det where fdata_comp_exe = ? and fcompensate_state = '" + status + "'";
		Connection cn = TX.getConnection("ISCB", true, new String[0]);
		Object totalCount = Integer.valueOf(0);
		try {
			totalCount = DbUtil.executeScalar(cn, sql, values, types);
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("查询数据发生异常:%s", "DataCompExecutionFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]), new Object[] { e.getMessage() }), e);
		} finally {
			DbUtil.close(cn);
		}
		return totalCount;
	}
}
