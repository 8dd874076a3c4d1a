/*
 * Builds a grid of source key fields for a data copy trigger, lets the user fill in a value for
 * each field, and on the "execute" operation starts a data copy task filtered by those values.
 * beforeBindData reads the triggerId custom parameter, loads the trigger and its data copy schema,
 * and fills the grid with candidate key fields. propertyChanged on filter_button rebuilds the same
 * grid from either candidate keys or the source primary key. afterDoOperation switches request
 * context and calls execute, which turns the grid rows into filter item maps and creates and
 * starts the task. The execution id is then handed back to the parent view.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 事件触发参数表单插件
 */
public class EventTriggerParamFormPlugin extends AbstractFormPlugin {

    /**
     * 过滤条件的相关field定义
     */
    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_VALUE = "filter_value";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_COMPARE = "filter_compare";
    /**
     * Used both as the boolean field name on mapping rows and as the mode token passed to
     * constructFilterEntry.
     */
    private static final String CANDIDATE_KEY = "candidate_key";

    /**
     * 执行参数及过滤分录中使用的约定常量
     */
    private static final String FILTER_TAG = "$is_filter";
    private static final String FILTER_ITEMS = "$filter_items";
    private static final String VALUE = "value";
    private static final String FILTER_ENTRY = "filter_entry";

    /**
     * Row titles longer than this are cut, so a 60-character description keeps only its first 50
     * characters.
     */
    private static final int MAX_SIZE = 50;


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only filter_button changes rebuild the grid; every other property change is ignored.
        if ("filter_button".equals(name)) {
            // "candidate" selects candidate key mode, and any other value, including null, falls
            // through to primary key mode.
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> params = parameter.getCustomParams();
            if (params != null) {
                Object triggerId = params.get("triggerId");
                if (triggerId != null) {
                    IDataModel model = this.getModel();
                    // The schema is reached through the trigger's data_copy_id, so both records
                    // are reloaded on every toggle.
                    DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
                    DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
                    if ("candidate".equals(newValue)) {
                        newValue = CANDIDATE_KEY;
                    } else {
                        newValue = "id";
                    }
                    DynamicObjectCollection filterEntry = constructFilterEntry(schema, newValue);
                    // Writing the collection back and refreshing the view makes the rebuilt rows
                    // visible; the view refresh is what shows the cleared and refilled rows.
                    model.getDataEntity(true).set(FILTER_ENTRY, filterEntry);
                    this.getView().updateView("filter_entry");

                }
            }
        }

    }

    /**
     * 底稿页面初始化的时候需要做的初始化工作
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Without a triggerId custom parameter the grid stays empty, and execute will later reject
        // it with the missing key field error.
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        if (params != null) {
            Object triggerId = params.get("triggerId");
            if (triggerId != null) {
                IDataModel model = this.getModel();
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
                // Stores the primary keys of the loaded trigger and schema in the model's
                // "trigger" and "schema" fields.
                model.setValue("trigger", trigger.getPkValue());
                model.setValue("schema", schema.getPkValue());
                // The form always opens in candidate key mode.
                DynamicObjectCollection filterEntry = constructFilterEntry(schema, CANDIDATE_KEY);
                model.setValue(FILTER_ENTRY, filterEntry);
                this.getModel().updateCache();
            }
        }
    }

    /**
     * 清空并重建过滤条件分录：按候选键时取映射中的源字段，否则取源元数据的主键字段
     *
     * @param schema 集成方案模型
     * @param type   获取类型
     * @return 过滤条件的DynamicObject集合
     */
    private DynamicObjectCollection constructFilterEntry(DynamicObject schema, String type) {
        // The model's own collection is cleared and refilled, so the returned collection is the
        // same instance the data entity already holds.
        DynamicObjectCollection filterEntry = this.getModel().getDataEntity().getDynamicObjectCollection(FILTER_ENTRY);
        filterEntry.clear();
        if (CANDIDATE_KEY.equals(type)) {
            handleProp(filterEntry, schema);
        } else {
            handlePropNew(filterEntry, schema);
        }
        return filterEntry;
    }


    /**
     * Adds one row per mapping entry flagged as a candidate key. Null source columns, columns
     * containing a dot and repeated columns are skipped. For example, mapping sources a, a and b.c
     * yield a single row "a".
     */
    private void handleProp(DynamicObjectCollection filterEntry, DynamicObject schema) {
        DynamicObjectCollection mapping_collection = (DynamicObjectCollection) schema.get("mapping_entries");
        HashSet<String> set = new HashSet<>();
        for (DynamicObject obj : mapping_collection) {
            if (obj.getBoolean(CANDIDATE_KEY)) {
                String srcColumn = D.s(obj.get("mapping_src_column"));
                if (srcColumn != null && srcColumn.indexOf('.') < 0 && set.add(srcColumn)) {
                    DynamicObject rowObj = filterEntry.addNew();
                    rowObj.set("name", srcColumn);
                    String src_desc = obj.getString("src_desc");
                    rowObj.set("title", src_desc.length() > MAX_SIZE ? src_desc.substring(0, MAX_SIZE) : src_desc);
                    rowObj.set("type", "string");
                    // The value starts empty so the user must fill it in; an empty value makes
                    // execute fail.
                    rowObj.set(VALUE, null);
                }
            }
        }
    }

    /**
     * Primary key mode adds at most one row: the first primary key property whose name contains no
     * dot. The loop then stops at the break.
     */
    private void handlePropNew(DynamicObjectCollection filterEntry, DynamicObject schema) {
        DynamicObject source_schema = (DynamicObject) schema.get("source_schema");
        Object schemaId = source_schema.get("id");

        // The source schema is reloaded by id from isc_metadata_schema so its prop_entryentity
        // rows are available.
        source_schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");

        DynamicObjectCollection prop_entryentity = source_schema.getDynamicObjectCollection("prop_entryentity");

        for (DynamicObject obj : prop_entryentity) {
            if (!obj.getBoolean("is_primary_key")) {
                continue;
            }
            String srcColumn = D.s(obj.get("prop_name"));
            if (srcColumn != null && srcColumn.indexOf('.') < 0) {
                DynamicObject rowObj = filterEntry.addNew();
                rowObj.set("name", srcColumn);
                String src_desc = obj.getString("prop_label");
                rowObj.set("title", src_desc.length() > MAX_SIZE ? src_desc.substring(0, MAX_SIZE) : src_desc);
                rowObj.set("type", "string");
                rowObj.set(VALUE, null);
                break;
            }
        }
    }

    /**
     * 在执行的时候，需要构造执行参数并执行作业
     *
     * @param eventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operationKey = eventArgs.getOperateKey();
        // Only the "execute" operation starts a task; other operations just run the base
        // behaviour.
        if ("execute".equals(operationKey)) {
            // 创建独立的上下文
            RequestContext current = RequestContext.get();
            RequestContext new_rc = null;
            try {
                //先确定执行作业的代理用户
                long exe_job_user_id = D.l(getModel().getValue("exe_job_user_id"));
                // A stored user id of 0 means no proxy user, so null is passed instead.
                String proxyUser = (exe_job_user_id == 0) ? null : D.s(exe_job_user_id);
                //创建单独的RequestContext，防止本次请求过程中的改变影响到其他操作
                new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);

                execute();
            } finally {
                // The original context is restored only if the new one was obtained; if
                // restoreAndGetContext throws, new_rc is still null and nothing is restored.
                if (new_rc != null)
                    RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * 事件处理实际执行主体
     */
    private void execute() {
        // Any Throwable, including the missing-value errors from the filter builders, is caught
        // and shown as an error message on this view instead of being propagated.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(FILTER_TAG, Boolean.TRUE);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<Map<String, Object>> filterItems = constructFilterItems(dataEntity);
            params.put(FILTER_ITEMS, filterItems);
            // The trigger id is read from the entity's trigger_id field, not from the triggerId
            // custom parameter.
            long tid = dataEntity.getLong("trigger_id");
            // The task is created, started and handed back to the parent inside a trace scope
            // marked with Caller.Front.
            TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public void run() {
                    DynamicObject execution = DataCopyTask.create(tid, params);
                    DataCopyTask.start(execution);
                    openExecFormAndCloseCurrent(execution);
                }
            });
        } catch (Throwable e) {
            //显示出错信息
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 构造过滤条件
     *
     * @param dataEntity 源实体
     * @return fileItems数据
     */
    private List<Map<String, Object>> constructFilterItems(DynamicObject dataEntity) {
        DynamicObjectCollection filtersEntry = dataEntity.getDynamicObjectCollection(FILTER_ENTRY);
        List<Map<String, Object>> filterItems = new ArrayList<>(filtersEntry.size());
        // One row allows an "in" comparison, several rows are joined with AND, and zero rows means
        // the schema has no usable key field.
        if (filtersEntry.size() == 1) {
            handleOneJudgeKey(filtersEntry, filterItems);
        } else if (filtersEntry.size() > 1) {
            handleMultiJudgeKey(filtersEntry, filterItems);
        } else {
            throw new IscBizException(ResManager.loadKDString("该集成方案找不到源单候选键字段", "EventTriggerParamFormPlugin_0", "isc-iscb-platform-formplugin"));
        }
        return filterItems;
    }


    /**
     * Each row becomes "(column = value)", and every row after the first is linked with AND. For
     * example, rows id=1 and code=A give (id = 1) AND (code = A).
     */
    private void handleMultiJudgeKey(DynamicObjectCollection filtersEntry, List<Map<String, Object>> filterItems) {
        for (int i = 0; i < filtersEntry.size(); i++) {
            DynamicObject o = (DynamicObject) filtersEntry.get(i);
            Map<String, Object> item = new HashMap<>();
            item.put(FILTER_LEFT_BRACKET, '(');
            item.put(FILTER_COLUMN, o.getString("name"));
            item.put(FILTER_COMPARE, "=");
            String propVal = D.s(o.get(VALUE));
            // A single empty value aborts the whole build, so a partial filter is never produced.
            if (propVal == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("候选键[%s]的值未填写", "EventTriggerParamFormPlugin_3", "isc-iscb-platform-formplugin"), o.getString("name")));
            }
            item.put(FILTER_VALUE, propVal);
            item.put(FILTER_RIGHT_BRACKET, ')');
            if (i > 0) {
                item.put(FILTER_LINK, "AND");
            }
            filterItems.add(item);
        }

    }

    /**
     * Produces a single item with no link. A value wrapped in square brackets, such as "[1,2]",
     * switches the comparison to "in", while "5" uses "=". In both cases the raw string is passed
     * through unchanged.
     */
    private void handleOneJudgeKey(DynamicObjectCollection filtersEntry, List<Map<String, Object>> filterItems) {
        DynamicObject o = (DynamicObject) filtersEntry.get(0);
        Map<String, Object> item = new HashMap<>();
        item.put(FILTER_LEFT_BRACKET, '(');
        item.put(FILTER_COLUMN, o.getString("name"));
        String idStr = D.s(o.get(VALUE));
        if (idStr == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("候选键[%s]的值未填写", "EventTriggerParamFormPlugin_3", "isc-iscb-platform-formplugin"), o.getString("name")));
        }
        if (idStr.startsWith("[") && idStr.endsWith("]")) {
            item.put(FILTER_COMPARE, "in");
        } else {
            item.put(FILTER_COMPARE, "=");
        }
        item.put(FILTER_VALUE, idStr);
        item.put(FILTER_RIGHT_BRACKET, ')');
        filterItems.add(item);
    }


    private void openExecFormAndCloseCurrent(DynamicObject execution) {
        // The parent receives a one-entry map holding the execution's primary key under "id"; the
        // current view is then closed.
        Map<String, Object> returnData = new HashMap<>(1);
        returnData.put("id", execution.getPkValue());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
