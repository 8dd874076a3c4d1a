/*
 * Drives an integration overview card: it counts successful, failed and running records for data
 * copy, event trigger, API, message and process integration within a recent time window, and opens
 * a filtered list when a tile is clicked. Two page-cache keys are shared between handlers: "type"
 * holds which of suc_log, err_log or running_task was last counted, and "datetype" holds the
 * chosen period code in days. setCountByHour writes "type" and changeCount writes "datetype";
 * click, tabSelected and the date_list change read them, and a missing value falls back to 36
 * hours and the failed state. Counting goes through setCountByHour into showErrorLog,
 * showSuccessLog or showRunningTask, which bind one parameter list (start, end, state code) to
 * several count queries on a single connection. A click rebuilds the same window and state as
 * QFilter conditions for the opened list.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.log.EventFailTotalUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成异常概况
 *
 */
public class FocusViewCardFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    //起始时间
    private static final String START_TIME = "start_time";
    //结束时间
    private static final String END_TIME = "end_time";
    //日志tab
    private static final String TABAP = "tabap";
    //执行日志-成功
    private static final String SUC_LOG = "suc_log";
    //执行日志-失败
    private static final String ERR_LOG = "err_log";
    //执行日志-执行中
    private static final String RUNNING_TASK = "running_task";
    //时间选择
    private static final String EXEC_SELECT = "exec_select";
    //执行日志
    private static final String DC_LOG = "dc_log";
    //事件触发
    private static final String EVENT_LOG = "event_log";
    //集成API
    private static final String API_LOG = "api_log";
    //消息中心
    private static final String MSG_LOG = "msg_log";
    //流程实例
    private static final String FLOW_LOG = "flow_inst";
    //数据集成成功日志
    private static final String DC_SU = "dc_su";
    //api集成成功日志
    private static final String API_SU = "api_su";
    //消息集成成功日志
    private static final String MSG_SU = "msg_su";
    //流程集成成功日志
    private static final String FLOW_SU = "flow_su";
    //数据集成执行日志
    private static final String DC_RUN = "dc_run";
    //API集成执行日志
    private static final String API_RUNLOG = "api_runlog";
    //流程集成执行日志
    private static final String FLOW_INSTRUN = "flow_instrun";
    //时间范围选择
    private static final String DATE_LIST = "date_list";
    //统计分析
    private static final String VECTORAP = "vectorap11";

    /**
     * Registers this plugin as the tab's select listener and as click listener on twelve log
     * containers plus four other controls. The click handler later tells containers apart only by
     * key prefix, so a new container key must start with dc, event, api, msg or flow to open
     * anything.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //日志统计
        Tab tab = (Tab) this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        //数据集成执行日志
        Container dcLogContainer = this.getView().getControl(DC_LOG);
        dcLogContainer.addClickListener(this);
        //事件触发日志
        Container eventLogContainer = this.getView().getControl(EVENT_LOG);
        eventLogContainer.addClickListener(this);
        //api集成
        Container apiLogContainer = this.getView().getControl(API_LOG);
        apiLogContainer.addClickListener(this);
        //消息集成
        Container msgLogContainer = this.getView().getControl(MSG_LOG);
        msgLogContainer.addClickListener(this);
        //流程集成
        Container flowLogContainer = this.getView().getControl(FLOW_LOG);
        flowLogContainer.addClickListener(this);
        //数据集成成功日志
        Container dcSuContainer = this.getView().getControl(DC_SU);
        dcSuContainer.addClickListener(this);
        //api集成成功日志
        Container apiSuContainer = this.getView().getControl(API_SU);
        apiSuContainer.addClickListener(this);
        //消息集成成功日志
        Container msgSuContainer = this.getView().getControl(MSG_SU);
        msgSuContainer.addClickListener(this);
        //流程集成成功日志
        Container flowSuContainer = this.getView().getControl(FLOW_SU);
        flowSuContainer.addClickListener(this);
        //数据集成执行日志
        Container dcRunContainer = this.getView().getControl(DC_RUN);
        dcRunContainer.addClickListener(this);
        //API集成执行日志
        Container apiRunContainer = this.getView().getControl(API_RUNLOG);
        apiRunContainer.addClickListener(this);
        //流程集成执行日志
        Container flowRunContainer = this.getView().getControl(FLOW_INSTRUN);
        flowRunContainer.addClickListener(this);
        //添加点击监听事件
        addClickListeners(new String[]{START_TIME, END_TIME, EXEC_SELECT, VECTORAP});
    }

    /**
     * Fills only the failed counters, whatever tab is shown, using the start and end times held in
     * the model rather than the cached period.
     */
    @Override
    public void beforeBindData(EventObject e) {
        Date start_time = (Date) this.getModel().getValue(START_TIME);
        Date end_time = (Date) this.getModel().getValue(END_TIME);
        //统计时间范围内的失败日志
        summaryView(start_time, end_time);
    }

    /**
     * Sets the model's default window to the 36 hours ending now; beforeBindData reads these two
     * fields when it counts failures.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setValue(START_TIME, getStartTime(36));
        this.getModel().setValue(END_TIME, getEndTime());
    }

    /**
     * Turns the cached log type and period into a state code and time window, then opens the list
     * that matches the clicked key's prefix, or recounts for vectorap11.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //表示由哪个日志跳转
        String type = getPageCache().get("type");
        String datetype = getPageCache().get("datetype");
        //状态参数
        String state = "F";
        // The window ends at the current time; a cached datetype of "7", for example, becomes 168
        // hours back through convertTypeToHour.
        Date start_time = getStartTime(datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
        Date end_time = getEndTime();
        // suc_log gives "S", err_log "F", running_task "R"; a null or other cached type keeps the
        // default "F".
        state = getState(type, state, SUC_LOG, "S", ERR_LOG, "F", RUNNING_TASK, "R");
        // dc_log, dc_su and dc_run all land here, so the cached state alone decides which list and
        // which time field are used.
        if (key.startsWith("dc")) {//数据集成
            QFilter filter = new QFilter("state", "=", state);
            // Running records go to the execution list filtered by modifytime, while finished ones
            // go to the execution log filtered by created_time; both ranges include the start and
            // exclude the end.
            if ("R".equals(state)) {
                filter.and(new QFilter("modifytime", ">=", start_time));
                filter.and(new QFilter("modifytime", "<", end_time));
            } else {
                filter.and(new QFilter("created_time", ">=", start_time));
                filter.and(new QFilter("created_time", "<", end_time));
            }
            FormOpener.openBillListAddAppId(this, "R".equals(state) ? "isc_data_copy_execution" : "isc_data_copy_exec_log", "R".equals(state) ?
                            getCaption(state, ResManager.loadKDString("执行结果", FocusViewCardFormPlugin.class.getSimpleName() + "_0", "isc-iscb-platform-formplugin")) :
                            getCaption(state, ResManager.loadKDString("执行日志", FocusViewCardFormPlugin.class.getSimpleName() + "_1", "isc-iscb-platform-formplugin")),
                    Collections.singletonList(filter));
        } else if (key.startsWith("event")) {//事件触发日志
            // getDateType reduces the period to "1" or "7" for this lookup; the map's "dblink" and
            // "dbname" entries are passed on as the "dblink" and "name" form parameters.
            Map<String, String> maxFailedMap = EventFailTotalUtil.getMaxFailedDblink(getDateType(datetype));
            Map<String, Object> params = new HashMap<>(3);
            params.put("state", state);
            params.put("start_time", start_time);
            params.put("end_time", end_time);
            params.put("dblink", maxFailedMap.get("dblink"));
            params.put("name", maxFailedMap.get("dbname"));
            FormOpener.showAppIdTabForm(this, "isc_con_evt_que", ResManager.loadKDString("失败的事件触发日志", FocusViewCardFormPlugin.class.getSimpleName() + "_2", "isc-iscb-platform-formplugin"), params);
        } else if (key.startsWith("api")) {//集成API
            // API logs are filtered on their start_time field instead of a creation time.
            QFilter filter = getqFilter(state, start_time, end_time, "start_time");
            FormOpener.openBillListAddAppId(this, "isc_apic_log", getCaption(state, ResManager.loadKDString("集成API日志", FocusViewCardFormPlugin.class.getSimpleName() + "_3", "isc-iscb-platform-formplugin")), Collections.singletonList(filter));
        } else if (key.startsWith("msg")) {//消息集成
            QFilter filter = getqFilter(state, start_time, end_time, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_mq_bill_data_task", getCaption(state, ResManager.loadKDString("单据消息任务监控", FocusViewCardFormPlugin.class.getSimpleName() + "_4", "isc-iscb-platform-formplugin")), Collections.singletonList(filter));
        } else if (key.startsWith("flow")) {//流程集成
            // Process instances store word states, so the short code is translated first: "S" to
            // Complete, "F" to Failed, and anything else, including "R", to Running.
            if ("S".equals(state)) {
                state = "Complete";
            } else {
                state = "F".equalsIgnoreCase(state) ? "Failed" : "Running";
            }
            QFilter filter = getqFilter(state, start_time, end_time, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_sf_proc_inst", getCaption(state, ResManager.loadKDString("流程实例", FocusViewCardFormPlugin.class.getSimpleName() + "_5", "isc-iscb-platform-formplugin")), Collections.singletonList(filter));
        } else if (VECTORAP.equals(key)) {
            // Recounts for the cached tab type, or err_log if no tab has been counted yet, over
            // the cached period.
            setCountByHour((type == null ? ERR_LOG : type), datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
        }
    }

    /**
     * Describes the cached period for list captions. Only codes 1, 7 and 30 have a description;
     * any other code, such as 90, returns the empty string.
     */
    private String getDateDesc() {
        if (getPageCache().get("datetype") == null) {
            return ResManager.loadKDString("近36小时", FocusViewCardFormPlugin.class.getSimpleName() + "_6", "isc-iscb-platform-formplugin");
        }
        switch (D.i(getPageCache().get("datetype"))) {
            case 1:
                return ResManager.loadKDString("近36小时", FocusViewCardFormPlugin.class.getSimpleName() + "_6", "isc-iscb-platform-formplugin");
            case 7:
                return ResManager.loadKDString("近7天", FocusViewCardFormPlugin.class.getSimpleName() + "_7", "isc-iscb-platform-formplugin");
            case 30:
                return ResManager.loadKDString("近30天", FocusViewCardFormPlugin.class.getSimpleName() + "_8", "isc-iscb-platform-formplugin");
        }
        return "";
    }

    /**
     * Joins period description, state label and entity name through a localized pattern; with
     * datetype "7", state "F" and the execution log name, the caption reads as the last 7 days'
     * failed execution logs.
     */
    private String getCaption(String state, String entityName) {
        state = getState(state);
        return String.format(ResManager.loadKDString("%1$s%2$s的%3$s", FocusViewCardFormPlugin.class.getSimpleName() + "_20", "isc-iscb-platform-formplugin"), getDateDesc(), state, entityName);
    }

    /**
     * Maps both the short codes (R, S, F) and the process states (Complete, Failed, Running) to
     * display labels; any other value gives an empty label.
     */
    private String getState(String state) {
        if ("Complete".equals(state)) {
            return ResManager.loadKDString("已结束", FocusViewCardFormPlugin.class.getSimpleName() + "_10", "isc-iscb-platform-formplugin");
        } else if ("Failed".equals(state)) {
            return ResManager.loadKDString("已失败", FocusViewCardFormPlugin.class.getSimpleName() + "_11", "isc-iscb-platform-formplugin");
        } else if ("Running".equals(state) || "R".equals(state)) {
            return ResManager.loadKDString("执行中", FocusViewCardFormPlugin.class.getSimpleName() + "_12", "isc-iscb-platform-formplugin");
        } else if ("S".equals(state)) {
            return ResManager.loadKDString("成功", FocusViewCardFormPlugin.class.getSimpleName() + "_13", "isc-iscb-platform-formplugin");
        } else if ("F".equals(state)) {
            return ResManager.loadKDString("失败", FocusViewCardFormPlugin.class.getSimpleName() + "_14", "isc-iscb-platform-formplugin");
        }
        return "";
    }

    /**
     * Generic three-way lookup: if type equals one of the three keys, the paired value is
     * returned, otherwise state comes back unchanged. click uses it to turn log types into codes
     * and getFlowInstLog uses it to turn codes into process states.
     */
    private String getState(String type, String state, String sucLog, String sucState, String errLog, String errState, String runningTask, String runState) {
        if (sucLog.equals(type)) {
            state = sucState;
        } else if (errLog.equals(type)) {
            state = errState;
        } else if (runningTask.equals(type)) {
            state = runState;
        }
        return state;
    }

    /**
     * The field name passed as created_time is the one the range applies to; the range is
     * half-open, start included and end excluded.
     */
    private QFilter getqFilter(String state, Date start_time, Date end_time, String created_time) {
        QFilter filter = new QFilter("state", "=", state);
        filter.and(new QFilter(created_time, ">=", start_time));
        filter.and(new QFilter(created_time, "<", end_time));
        return filter;
    }

    private Date getEndTime() {
        return new Date();
    }

    private Date getStartTime(int hour) {
        // Drops the current milliseconds to whole seconds before subtracting, so the start has no
        // millisecond part. hour * 3600 is int arithmetic; the largest value passed, 438000 hours,
        // gives 1,576,800,000 seconds, which still fits in an int.
        long mills = System.currentTimeMillis() / 1000 - hour * 60 * 60;
        return new Date(mills * 1000);
    }

    /**
     * Sets hour, minute and second to 23:59:59 of the current day but leaves the millisecond field
     * at its current value.
     */
    public static Date getTodayEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    /**
     * Only a change to date_list triggers a recount; other property changes are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (DATE_LIST.equals(name)) {
            changeCount(e);
        }
    }


    //变更日期触发事件
    private void changeCount(PropertyChangedArgs e) {
        //事件类型,用于区分是点击了什么日志
        ChangeData[] change = e.getChangeSet();
        if (change != null) {
            // Only the first entry of the change set is read, and its new value picks the period.
            String newValue = D.s(change[0].getNewValue());
            String dateType = getPageCache().get("type");
            String type = dateType == null ? ERR_LOG : dateType;
            // Each option stores a period code in days and recounts with the matching hours.
            // "today" is the exception: it stores code 1 but counts 36 hours, and
            // convertTypeToHour keeps that same pairing.
            switch (newValue) {
                case "today":
                    getPageCache().put("datetype", "1");
                    setCountByHour(type, 36);
                    break;
                case "seven":
                    getPageCache().put("datetype", "7");
                    setCountByHour(type, 168);
                    break;
                case "thirty":
                    getPageCache().put("datetype", "30");
                    setCountByHour(type, 720);
                    break;
                case "ninety":
                    getPageCache().put("datetype", "90");
                    setCountByHour(type, 2160);
                    break;
                case "year":
                    getPageCache().put("datetype", "365");
                    setCountByHour(type, 8760);
                    break;
                case "all":
                    // "all" is treated as 18250 days, which gives 438000 hours.
                    getPageCache().put("datetype", "18250");
                    setCountByHour(type, 18250 * 24);
                    break;
                default:
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持的日期date_list:%s，请选择today,seven,thirty,ninety,year,all这些类型", FocusViewCardFormPlugin.class.getSimpleName() + "_21", "isc-iscb-platform-formplugin"), newValue));
            }
        }
    }

    /**
     * Builds the same parameter layout as setCountByHour with the state fixed to "F", then fills
     * the failed counters.
     */
    private void summaryView(Date start_time, Date end_time) {
        List<Object> valuesDay = new ArrayList<>(3);
        List<Integer> typesDay = new ArrayList<>(3);
        // Types and values are appended in matching pairs; their order has to follow the
        // placeholders in every count query: start, end, then state.
        typesDay.add(Types.TIMESTAMP);
        typesDay.add(Types.TIMESTAMP);
        Timestamp tod = D.t(start_time);
        Timestamp next = D.t(end_time);
        valuesDay.add(tod);
        valuesDay.add(next);
        typesDay.add(Types.VARCHAR);
        valuesDay.add("F");
        showErrorLog(valuesDay, typesDay);
    }


    /**
     * The selected tab's key is used directly as the log type, so tab keys must equal suc_log,
     * err_log or running_task to be counted.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        String datetype = getPageCache().get("datetype");
        setCountByHour(subTabKey, datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
    }

    /**
     * 设置tab对应的显示数量
     *
     * @param subTabKey 日志类型
     * @param hour      统计的小时数
     */
    private void setCountByHour(String subTabKey, int hour) {
        Date start_time = getStartTime(hour);
        Date end_time = getEndTime();
        List<Object> valuesDay = new ArrayList<>(3);
        List<Integer> typesDay = new ArrayList<>(3);
        typesDay.add(Types.TIMESTAMP);
        typesDay.add(Types.TIMESTAMP);
        Timestamp tod = D.t(start_time);
        Timestamp next = D.t(end_time);
        valuesDay.add(tod);
        valuesDay.add(next);
        // The third parameter is the state code that each count query binds to its last
        // placeholder.
        switch (subTabKey) {
            case SUC_LOG:
                // Caching the type here is what lets a later tile click or date change reuse the
                // last counted tab.
                getPageCache().put("type", SUC_LOG);
                typesDay.add(Types.VARCHAR);
                valuesDay.add("S");
                showSuccessLog(valuesDay, typesDay);
                break;
            case ERR_LOG:
                getPageCache().put("type", ERR_LOG);
                typesDay.add(Types.VARCHAR);
                valuesDay.add("F");
                showErrorLog(valuesDay, typesDay);
                break;
            case RUNNING_TASK:
                getPageCache().put("type", RUNNING_TASK);
                typesDay.add(Types.VARCHAR);
                valuesDay.add("R");
                showRunningTask(valuesDay, typesDay);
                break;
            default:
                // Unknown keys only show a tip; the cache and the counters stay unchanged.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在的日志类型:%s", FocusViewCardFormPlugin.class.getSimpleName() + "_22", "isc-iscb-platform-formplugin"), subTabKey));
                break;
        }
    }

    /**
     * Runs all five failure counts on one connection and writes them to the model; the connection
     * is closed in the finally block even if a query throws.
     */
    private void showErrorLog(List<Object> valuesDay, List<Integer> typesDay) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long exec_count = getExecutionLog(cn, valuesDay, typesDay);
            long event_count = getEventLog(cn, valuesDay);
            long api_count = getApiLog(cn, valuesDay, typesDay);
            long mq_count = getMqLog(cn, valuesDay, typesDay);
            // getFlowInstLog replaces the state code in valuesDay, so it has to stay the last
            // query; if it ran earlier, the queries after it would bind "Failed" instead of "F".
            long flow_count = getFlowInstLog(cn, valuesDay, typesDay);
            this.getModel().setValue("exec_failed", exec_count);
            this.getModel().setValue("event_failed", event_count);
            this.getModel().setValue("api_failed", api_count);
            this.getModel().setValue("mq_failed", mq_count);
            this.getModel().setValue("flow_failed", flow_count);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Success counterpart without an event count; the process query again runs last because it
     * changes the shared state value.
     */
    private void showSuccessLog(List<Object> valuesDay, List<Integer> typesDay) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long exec_count = getExecutionLog(cn, valuesDay, typesDay);
            long api_count = getApiLog(cn, valuesDay, typesDay);
            long mq_count = getMqLog(cn, valuesDay, typesDay);
            long flow_count = getFlowInstLog(cn, valuesDay, typesDay);
            this.getModel().setValue("exec_suc", exec_count);
            this.getModel().setValue("api_suc", api_count);
            this.getModel().setValue("mq_suc", mq_count);
            this.getModel().setValue("flow_suc", flow_count);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Running counts read the data copy execution table instead of the execution log; only three
     * counters are filled for this tab.
     */
    private void showRunningTask(List<Object> valuesDay, List<Integer> typesDay) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long exec_count = getExecutionTask(cn, valuesDay, typesDay);
            long api_count = getApiLog(cn, valuesDay, typesDay);
            long flow_count = getFlowInstLog(cn, valuesDay, typesDay);
            this.getModel().setValue("exec_run", exec_count);
            this.getModel().setValue("api_run", api_count);
            this.getModel().setValue("flow_run", flow_count);
        } finally {
            DbUtil.close(cn);
        }
    }

    //流程实例，状态参数转换为流程实例的状态
    private long getFlowInstLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        // Removes the third value and appends its translated process state, which mutates the
        // caller's list in place; F becomes Failed, S Complete, R Running, and any other value
        // stays as it was.
        String type = D.s(valuesDay.remove(2));
        type = getState(type, type, "F", "Failed", "S", "Complete", "R", "Running");
        valuesDay.add(type);
        String sql = "select  count(*) from t_isc_sf_proc_inst  where  fcreated_time >= ? and fcreated_time < ? and fstate = ? ;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    //执行日志-正在执行
    private long getExecutionTask(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        // Running data copy tasks are counted by their start time, not their creation time.
        String sql = "select count(*) count from t_isc_data_copy_execution where fstart_time >= ? and fstart_time < ? and FSTATE=?;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    //执行日志-消息集成(获取单据消息日志)
    private long getMqLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        // Message integration counts come from the business execution table, using creation time
        // and state.
        String sql = "select count(*) count from t_iscb_biz_execution where fcreated_time >= ? and fcreated_time < ? and FSTATE = ? ;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    /**
     * API logs are counted by FSTART_TIME, which matches the start_time field the click filter
     * uses.
     */
    private long getApiLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*)  from t_iscb_apic_log where  FSTART_TIME >= ? and FSTART_TIME < ? and FSTATE = ? ;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    /**
     * Unlike the other counts, the end bound here is inclusive (<=).
     */
    private long getExecutionLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*) from t_isc_data_copy_exec_log where fcreated_time >= ? and fcreated_time <= ? and FSTATE = ?";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }


    /**
     * Only the two timestamps are used, through getDateRange; the state value in the list plays no
     * part in the event count.
     */
    private long getEventLog(Connection cn, List<Object> valuesDay) {
        return EventFailTotalUtil.getAllEventFailLogTotal(cn, getDateRange(valuesDay));
    }

    /**
     * Takes the gap in whole days with integer division: 36 hours gives 1 day and returns 1, 168
     * hours gives 7 and returns 7, and any gap under 96 hours still counts as 3 days or less.
     */
    private Integer getDateRange(List<Object> valuesDay) {
        Calendar beginDate = Calendar.getInstance();
        beginDate.setTime(D.t(valuesDay.get(0)));
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(D.t(valuesDay.get(1)));
        //相差不超过3天返回1，否则返回7
        return Math.abs(endDate.getTimeInMillis() - beginDate.getTimeInMillis()) / (24L * 60 * 60 * 1000) <= 3 ? 1 : 7;
    }

    /**
     * Periods of 7 days or more collapse to "7", shorter ones to "1"; for example, "30" gives "7".
     */
    private String getDateType(String dateType) {
        if (D.i(dateType) >= 7) {
            return "7";
        } else {
            return "1";
        }
    }

    /**
     * Converts a cached period code in days to hours, which is days times 24 except code 1, which
     * maps to 36 hours. Any other code throws IscBizException.
     */
    private int convertTypeToHour(int type) {
        switch (type) {
            case 1:
                return 36;
            case 7:
                return 168;
            case 30:
                return 720;
            case 90:
                return 2160;
            case 365:
                return 8760;
            case 18250:
                return 18250 * 24;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的type:%s转换，请传入1,7,30,18250进行转换", FocusViewCardFormPlugin.class.getSimpleName() + "_23", "isc-iscb-platform-formplugin"), type));
        }
    }
}
