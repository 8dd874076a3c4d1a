/*
 * Backs the form for a single data-copy task stage record. When opened with a "triggerId" custom
 * parameter, it loads that trigger and fills a new record with a generated number and name,
 * default states, counters and parameter rows. Saving runs checkAndExecute: it validates the
 * parameter rows and may ask for confirmation. doTaskStage then persists the record under a new id
 * inside a trace, submits a background stage thread, marks the stored row "R" and switches the
 * view to edit mode. Refresh reloads progress fields from the stored row, and show_logs opens the
 * execution list for this stage.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskStage;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 要素同步表单插件
 */
public class DataCopyTaskStageFormPlugin extends AbstractFormPlugin {

    /**
     * Entity name used both to save the stage and to reload it by id.
     */
    private static final String ISC_DATA_COPY_TASKSTAGE = "isc_data_copy_taskstage";
    private static final String PARAMS_ENTRYENTITY = "params_entryentity";
    private static final String TOTAL_FAILED = "total_failed";
    private static final String TOTAL_SUCCESS = "total_success";
    private static final String TOTAL_BATCH = "total_batch";
    private static final String TOTAL_COUNT = "total_count";
    private static final String BEGIN_TIME = "begin_time";
    private static final String MODIFYTIME = "modifytime";
    private static final String STATE = "state";
    private static final String SHOW_LOGS = "show_logs";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BAR_SAVE = "bar_save";

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        // Only present when the form is opened for a trigger; without it the bound data is kept as
        // is.
        Object triggerId = params.get("triggerId");
        if (null != triggerId) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
            this.initModel(params, trigger);
        }
        // Cast assumes the form is always shown as a bill.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // 非修改、查看状态时隐藏刷新和日志按钮，否则隐藏保存按钮
        if (!billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)
                && !billShowParameter.getBillStatus().equals(BillOperationStatus.VIEW)) {
            // A new record has no stored row to refresh or executions to list, so only save is
            // offered; once in edit or view mode, save is hidden instead.
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_REFRESH, SHOW_LOGS});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE});
        }
        super.afterBindData(e);
    }

    /**
     * 初始化模型数据
     */
    private void initModel(Map<String, Object> params, DynamicObject trigger) {
        IDataModel model = this.getModel();
        // The trigger's data-copy scheme is copied onto the stage alongside the trigger itself.
        DynamicObject dataCopy = trigger.getDynamicObject("data_copy");
        //编码
        model.setValue("number", DataCopyTask.generateExecutionNumber(trigger));
        // 生成名称
        model.setValue("name", DataCopyTaskStage.generateTaskStageName(trigger));
        //同步方案
        model.setValue("data_trigger", trigger);
        model.setValue("data_copy", dataCopy);
        model.setValue(STATE, "C");
        model.setValue("status", "C");
        // Each timestamp reads the clock separately, so modifytime, begin_time and createtime can
        // differ by a few milliseconds.
        model.setValue("modifytime", new Timestamp(System.currentTimeMillis()));
        model.setValue("begin_time", new Timestamp(System.currentTimeMillis()));
        model.setValue("host", Instance.getInstanceId());
        model.setValue("enable", "1");
        //创建人
        model.setValue("creator", RequestContext.get().getUserId());
        //创建时间信息
        model.setValue("createtime", new Timestamp(System.currentTimeMillis()));
        // Counters start at -1 and are only replaced when refresh copies the stored values.
        model.setValue(TOTAL_COUNT, -1);
        model.setValue(TOTAL_BATCH, -1);
        model.setValue(TOTAL_SUCCESS, -1);
        model.setValue(TOTAL_FAILED, -1);
        // Parameter rows are built from the trigger, the current data entity and the form's custom
        // params; the grid must then be refreshed to show them.
        model.setValue(PARAMS_ENTRYENTITY, DataCopyTask.createParams(trigger, this.getModel().getDataEntity(), params));
        this.getView().updateView(PARAMS_ENTRYENTITY);
        this.getModel().updateCache();
    }

    /**
     * 关闭时不检查数据变更
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing never prompts about unsaved changes.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if (StringUtils.equals(BAR_SAVE, operationKey)) {
            IDataModel model = this.getModel();
            // State and enable are reset before validation, so the record later saved by
            // doTaskStage carries "C" and "1" even if the fields were edited.
            model.setValue(STATE, "C");
            model.setValue("enable", "1");
            this.checkAndExecute();
        } else if (StringUtils.equals(operationKey, SHOW_LOGS)) {
            // Opens executions filtered by their "taskstage" field.
            FormOpener.openBillListByModel(this, "isc_data_copy_execution", "taskstage", evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Refresh is handled here, before the operation, and only for Donothing operations.
        if (!(e.getSource() instanceof Donothing))
            return;
        Donothing donothing = (Donothing) e.getSource();
        if (donothing.getOperateKey().equals(BTN_REFRESH)) {
            IDataModel model = this.getModel();
            Long id = (Long) model.getValue("id");
            // An id of 0 means the record was never saved, so there is nothing to reload.
            if (id != 0L) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TASKSTAGE);
                // Copies progress and log fields from the stored row so the view reflects what the
                // background thread has written.
                model.setValue(MODIFYTIME, obj.get(MODIFYTIME));
                model.setValue(BEGIN_TIME, obj.get(BEGIN_TIME));
                model.setValue("end_time", obj.get("end_time"));
                model.setValue(STATE, obj.get(STATE));
                model.setValue("host", obj.get("host"));
                model.setValue(TOTAL_COUNT, obj.get(TOTAL_COUNT));
                model.setValue(TOTAL_BATCH, obj.get(TOTAL_BATCH));
                model.setValue(TOTAL_SUCCESS, obj.get(TOTAL_SUCCESS));
                model.setValue(TOTAL_FAILED, obj.get(TOTAL_FAILED));
                model.setValue("log", obj.get("log"));
                model.setValue("log_tag", obj.get("log_tag"));
            }
        }
    }

    /**
     * 校验参数，并执行
     */
    public void checkAndExecute() {
        // Mismatch messages from all rows collect here, but an empty value aborts at the first
        // such row without any confirmation.
        StringBuilder mg = new StringBuilder();
        DynamicObjectCollection params_entryentity = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
        for (DynamicObject row : params_entryentity) {
            String name = row.getString("params_name");
            String dataType = row.getString("params_data_type");
            String value = row.getString("params_value");
            if (D.s(value) == null) {
                // 参数值为空时，给出提示，并返回
                this.getView().showTipNotification(String.format(ResManager.loadKDString("字段%s参数为空!", "DataCopyTaskStageFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), name));
                return;
            }
            // "*" is accepted for any type. Example: row A has value "x" with a numeric type and
            // row B has "*"; only A is reported, and the user is asked to confirm.
            if (value.trim().equals("*") || DataTypeEqualsUtil.isMatchType(value, dataType))
                continue;
            mg.append(ResManager.loadKDString("字段", "DataCopyTaskStageFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0])).append(name).append(ResManager.loadKDString("值格式不正确", "DataCopyTaskStageFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        }
        String valid = mg.toString();
        if (D.s(valid) != null) {
            // The callback id BAR_SAVE routes the answer to confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BAR_SAVE, this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("是否继续执行？字段值或类型不匹配：%s", "DataCopyTaskStageFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), valid), MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.doTaskStage();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(BAR_SAVE, messageBoxClosedEvent.getCallBackId())) {
            // Only Yes proceeds; No leaves the form as it was, still unsaved.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.doTaskStage();
            }
        }
    }

    private void doTaskStage() {
        // Runs the save and submit under a front-end caller trace.
        TraceStack.trace(Caller.Front, new TraceTask() {

            @Override
            public void run() {
                innerDoTaskStage();
            }
        });
    }

    private void innerDoTaskStage() {
        final DynamicObject stage = this.getModel().getDataEntity(true);
        // A fresh id is set on every submission, so each run saves a new stage record rather than
        // updating one.
        stage.set("id", IDService.get().genLongId());
        // The save runs inside a NEW_DCB trace bound to the stage.
        OperationResult result = (OperationResult) TraceStack.run(TraceType.NEW_DCB, stage, new TraceTask() {

            @Override
            public Object invoke() {
                return OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_TASKSTAGE, new DynamicObject[]{stage}, OperateOption.create());
            }
        });
        List<Object> successPkIds = result.getSuccessPkIds();
        // If the save fails or returns no key, no thread is submitted and the view stays in its
        // current mode.
        if (result.isSuccess() && successPkIds.size() > 0) {
            Object id = successPkIds.get(0);
            // The thread is submitted before the stored state is set to "R".
            TaskManager.submit(new DataCopyTaskStage.taskStageThread(id));
            this.refreshTaskStageR(id);
            // Mirrors the edit-mode layout from afterBindData: refresh and logs shown, save
            // hidden.
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_REFRESH, SHOW_LOGS});
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE});
        }
    }

    /**
     * 前端提交完方案后，状态变成运行中状态，提后端异步处理真正的操作
     *
     * @param id
     */
    private void refreshTaskStageR(Object id) {
        // Reloads the stored row and changes only the stored copy; the view model keeps "C" until
        // refresh is used.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TASKSTAGE);
        obj.set(STATE, "R");
        obj.set(MODIFYTIME, new Timestamp(System.currentTimeMillis()));
        Util.save(obj);
    }
}
