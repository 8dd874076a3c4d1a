/*
 * Backs the edit form for calling an API on a timer. On click it opens a script editor, a user
 * list or a cron editor, and closedCallBack writes each returned value back into the model by the
 * action id given when that form was opened. Changing the interval rebuilds the cron expression
 * from the interval and start time. Saving checks the time range and then calls checkEnable.
 * Enable and disable add or remove the trigger through ApiTimerTriggerUtil, keyed by the record id
 * as a string, and any exception in these steps cancels the operation.
 */
package kd.isc.iscb.formplugin.apic;

import java.sql.Timestamp;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.formplugin.mq.AbstractMqFormPlugin;
import kd.isc.iscb.formplugin.util.ArtificialF7Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.platform.core.api.TimerParam;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * 定时调用API表单插件
 */
public class CallApiByTimerFormPlugin extends AbstractMqFormPlugin {

    private static final String END_TIME = "end_time";
    private static final String START_TIME = "start_time";
    private static final String CRON_EXPR = "cron_expr";
    private static final String REMARK = "remark";
    private static final String EDIT_SCRIPT_BTN = "edit_script_btn";
    private static final String FORMAT_SCRIPT = "format_script";
    /**
     * FORMAT_SCRIPT holds the remark text and FORMAT_SCRIPT_TAG holds the script itself; click and
     * closedCallBack map them to the editor's "remark" and "script" keys in the same way.
     */
    private static final String FORMAT_SCRIPT_TAG = "format_script_tag";
    private static final String INTERVAL = "interval";
    private static final String EXE_JOB_USER = "exe_job_user";
    private static final String BOS_USER = "bos_user";
    private static final String USER_SELECT = "user_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click() dispatches on these three control keys, so a new clickable control must be added
        // both here and there.
        addClickListeners(EDIT_SCRIPT_BTN, EXE_JOB_USER, CRON_EXPR);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Marks the freshly loaded model as unchanged before binding.
        getModel().setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action ids checked here must match the ones passed when opening the forms:
        // "get_timer_script" and CRON_EXPR in click, and USER_SELECT in showPersonForm.
        if ("get_timer_script".equals(e.getActionId())) {
            Map<String, Object> params = (Map<String, Object>) e.getReturnData();
            // A null return leaves both script fields as they were.
            if (params != null) {
                getModel().setValue(FORMAT_SCRIPT, params.get(REMARK));
                getModel().setValue(FORMAT_SCRIPT_TAG, params.get("script"));
                getView().updateView();
            }
        } else if (USER_SELECT.equals(e.getActionId())) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) e.getReturnData();
            // 设置排程执行任务用户
            ArtificialF7Util.setValue(getView(), lsrc, EXE_JOB_USER);
        } else if (CRON_EXPR.equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            // A null return from the cron editor keeps the current expression.
            if (returnData == null) {
                return;
            }
            getModel().setValue(CRON_EXPR, ((Map<String, Object>) returnData).get(CRON_EXPR));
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
                params.put(REMARK, getModel().getValue(FORMAT_SCRIPT));
                params.put("script", getModel().getValue(FORMAT_SCRIPT_TAG));
                // The editor is told which field it edits; the literal equals FORMAT_SCRIPT.
                params.put("field", "format_script");
                params.put("plugin_name", getView().getEntityId());
                FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "CallApiByTimerFormPlugin_0", "isc-iscb-platform-formplugin"), params, "get_timer_script");
            } else if (EXE_JOB_USER.equals(srcControl.getKey())) {
                showPersonForm();
            } else if (CRON_EXPR.equals(srcControl.getKey())) {
                Map<String, Object> params = new HashMap<>(1);
                params.put(CRON_EXPR, getModel().getValue(CRON_EXPR));
                // Both times go through D.t, so the cron editor receives them as Timestamp values.
                params.put(END_TIME, D.t(getModel().getValue(END_TIME)));
                params.put(START_TIME, D.t(getModel().getValue(START_TIME)));
                FormOpener.showForm(this, "isc_cron_expression", "", params, CRON_EXPR);
            }
        }
    }

    private void showPersonForm() {
        // 单选用户列表
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, false, 0);
        parameter.setCloseCallBack(new CloseCallBack(this, USER_SELECT));
        // 已选择过该用户，默认定位到该行
        String user = (String) getModel().getValue(EXE_JOB_USER);
        // The field stores a user number, which is turned into an id so that the list opens with
        // that user's row selected.
        parameter.setSelectedRow(TimerJobUtil.getUserIdByNumber(user));
        getView().showForm(parameter);
    }

    /**
     * 监听属性修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // 执行周期（排程时间）
        if (INTERVAL.equals(property.getName())) {
            // Only the first change in the change set is read.
            String interval = (String) e.getChangeSet()[0].getNewValue();
            // Interval "0" leaves the cron expression alone and enables the field for manual
            // editing. Any other value, such as "1", rebuilds the expression and disables the
            // field.
            if (!"0".equals(interval)) {
                TimeSpan timeSpan = getTimeSpan();
                getModel().setValue(CRON_EXPR, DataCopyTaskUtil.buildCron(interval, timeSpan));
            }
            getView().setEnable("0".equals(interval), CRON_EXPR);
        }
    }

    private TimeSpan getTimeSpan() {
        Date start = (Date) getModel().getValue(START_TIME);
        if (start == null) {
            // With no start time yet, the time span is based on the current time minus 86,400,000
            // ms, which is 24 hours earlier.
            start = new Timestamp(System.currentTimeMillis() - 86400000L);
        }
        return DataCopyTaskUtil.getTimeSpan(start.getTime());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        try {
            // Operation keys are compared case-insensitively, so "Save" and "save" take the same
            // path.
            if ("save".equalsIgnoreCase(operationKey)) {
                // 校验时间
                checkTimeField();
                checkEnable("isc_call_api_by_timer", args);
            } else if ("enable".equalsIgnoreCase(operationKey) || "disable".equalsIgnoreCase(operationKey)) {
                // 处理排程启用/停用
                handleSchedule(operationKey);
            }
        } catch (Exception e) {
            // Any exception, including the IscBizException from the checks below, cancels the
            // operation and is shown to the user rather than rethrown.
            args.setCancel(true);
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void checkTimeField() {
        Timestamp startTime = D.t(getModel().getValue(START_TIME));
        Timestamp endTime = D.t(getModel().getValue(END_TIME));
        // Equal start and end times pass; only an end strictly before the start is rejected.
        if (endTime.before(startTime)) {
            throw new IscBizException(ResManager.loadKDString("结束时间要大于开始时间", "CallApiByTimerFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    private void handleSchedule(String operationKey) {
        long id = D.l(getModel().getValue("id"));
        // A record with an id of 0 or less is rejected before any trigger is touched, because the
        // trigger is keyed by that id.
        if (id <= 0) {
            throw new IscBizException(ResManager.loadKDString("请先保存数据", "CallApiByTimerFormPlugin_2", "isc-iscb-platform-formplugin"));
        }

        if ("enable".equalsIgnoreCase(operationKey)) {
            // 启用排程
            innerHandleEnable(id);
        } else {
            // 停用排程
            ApiTimerTriggerUtil.disableTrigger(D.s(id));
        }
    }

    private void innerHandleEnable(long id) {
        Timestamp startTime = D.t(getModel().getValue(START_TIME));
        Timestamp endTime = D.t(getModel().getValue(END_TIME));
        String interval = D.s(getModel().getValue(INTERVAL));
        String cronExpr = D.s(getModel().getValue(CRON_EXPR));

        // The trigger uses the cron expression, time range and interval exactly as they stand in
        // the model when enable runs.
        TimerParam timerParam = new TimerParam(cronExpr, startTime, endTime, interval);
        // The record's name and the execution user's number are handed over with the timer
        // settings.
        ApiTimerTriggerUtil.enableTrigger(D.s(id), D.s(getModel().getValue("name")),D.s(getModel().getValue(EXE_JOB_USER)), timerParam);
    }

    @Override
    protected void disableStatus(DynamicObject entity) {
        // Removes the trigger by the entity's primary key as a string, the same key handleSchedule
        // uses for disabling.
        ApiTimerTriggerUtil.disableTrigger(D.s(entity.getPkValue()));
    }
}
