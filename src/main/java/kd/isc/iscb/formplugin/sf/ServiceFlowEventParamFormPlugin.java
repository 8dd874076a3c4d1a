/*
 * Lets a user pick filter fields for an integration object, query exactly one matching record
 * through that object's connection, and start a service flow with that record. On binding, it
 * stores the "meta" and "flow_id" show parameters in the model and seeds the filters entry with
 * the first identifier-like schema property, falling back to "id". Clicking the field control
 * opens a property picker, whose "get_field" callback fills field, data type and description.
 * After a successful "start_flow" operation it switches the request context to the executing user,
 * builds equality filters and a field list, reads the single record and hands it to
 * ServiceFlowGenerator inside a trace.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceFlowEventParamFormPlugin extends AbstractFormPlugin implements Const {
    private static final String FILTERS = "filters";
    /**
     * Candidate property names, tried in this order; the first one present in the schema becomes
     * the default filter row, so "number" wins over "billno" when both exist.
     */
    private static final String[] NUMBERS = {"number", "billno", "fnumber", "fbillno", "FNumber", "FBillNo", "code", "fcode"};

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Without the "meta" parameter nothing can be loaded, so binding stops after the tip and
        // neither flow nor filters are set.
        Object pk = this.getView().getFormShowParameter().getCustomParam("meta");
        if (pk == null) {
            this.getView().showTipNotification(ResManager.loadKDString("集成对象ID为空", "ServiceFlowEventParamFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        this.getModel().setValue("meta", pk);
        // Unboxing cast: a missing "flow_id" parameter throws NullPointerException here, unlike
        // "meta", which is checked first.
        long flow_id = (Long) this.getView().getFormShowParameter().getCustomParam("flow_id");
        this.getModel().setValue("flow", flow_id);
        addDefaultFilters(pk);
    }

    private void addDefaultFilters(Object pk) {
        DynamicObjectCollection objects = getModel().getDataEntity(true).getDynamicObjectCollection(FILTERS);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(pk, "isc_metadata_schema");
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        Map<String, DynamicObject> map = new HashMap<>(properties.size());
        for (DynamicObject p : properties) {
            // Keyed by prop_name; if two properties share a name, the later one replaces the
            // earlier.
            map.put(p.getString("prop_name"), p);
        }
        // At most one default row is added: the number-like field if found, otherwise "id" when
        // the schema has it, otherwise none.
        boolean hasField = addNumberEntry(objects, map);

        DynamicObject p = map.get("id");
        if (!hasField && p != null) {
            addEntry(objects, p, "id");
        }

        this.getView().updateView(FILTERS);
    }

    private boolean addNumberEntry(DynamicObjectCollection objects, Map<String, DynamicObject> properties) {
        for (String number : NUMBERS) {
            DynamicObject p = properties.get(number);
            if (p != null) {
                addEntry(objects, p, number);
                return true;
            }
        }

        return false;
    }

    /**
     * Field, label and data type come from the schema property; the row's "value" is left for the
     * user to fill in.
     */
    private void addEntry(DynamicObjectCollection entries, DynamicObject p, String field) {
        DynamicObject object = entries.addNew();
        object.set("field", field);
        object.set("description", p.getString("prop_label"));
        object.set("data_type", p.getString("data_type"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(new String[]{"field"});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("field".equals(key)) {
            // The picker receives the meta id and "$type"="field"; the action id "get_field"
            // routes its result to closedCallBack.
            Map<String, Object> param = new HashMap<>(3);
            param.put("id", this.getView().getFormShowParameter().getCustomParam("meta"));
            param.put("$type", "field");
            FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "ServiceFlowEventParamFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param,
                    "get_field");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if ("get_field".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            // Null or non-Map return data is ignored. Otherwise the picker's "number", "data_type"
            // and "name" map to field, data_type and description.
            if (returnData instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) returnData;
                this.getModel().setValue("field", map.get("number"));
                this.getModel().setValue("data_type", map.get("data_type"));
                this.getModel().setValue("description", map.get("name"));
                this.getView().updateView(FILTERS);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Acts only when the operation result exists, succeeded, and the operate key is
        // "start_flow".
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("start_flow")) {
            RequestContext current = RequestContext.get();
            RequestContext new_rc = null;
            try {
                // A user id of 0 means no proxy user, so a null proxy is passed; otherwise the id
                // goes to ContextUtil.restoreAndGetContext as a string.
                long exe_job_user_id = D.l(this.getModel().getValue("exe_job_user_id"));
                String proxyUser = (exe_job_user_id == 0) ? null : D.s(exe_job_user_id);
                new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
                execute();
            } finally {
                // The saved context is restored only when a new one was obtained, so a failure
                // inside restoreAndGetContext leaves the current context untouched.
                if (new_rc != null) {
                    RequestContextCreator.restoreForMQ(current);
                }
            }
        }
    }

    private void execute() {
        try {
            Object flowId = this.getView().getFormShowParameter().getCustomParam("flow_id");
            // The query and generation run inside a front-caller trace. Any exception shows an
            // error and keeps the form open; success returns "success" to the parent and closes
            // the form.
            TraceStack.trace(Caller.Front, new TraceTask() {

                @Override
                public void run() {
                    Map<String, Object> data = queryByFilters();
                    ServiceFlowGenerator.generate(D.l(flowId), data);

                }
            });
            this.getView().returnDataToParent("success");
            this.getView().close();
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private Map<String, Object> queryByFilters() {
        // Filters are built first, so an empty filter entry fails before the license push and
        // before any connection is opened.
        List<Map<String, Object>> filters = prepareFilters();
        Map<String, Object> requires = prepareRequires();
        ConnectionWrapper cn = null;
        ObjectReader<Map<String, Object>> reader = null;
        long flowDefId = D.l(this.getModel().getValue("flow_id"));
        // This push is paired with popResLicense in the finally block below. It uses the model's
        // "flow_id" value, not the show parameter.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));
        try {
            Object metaId = this.getView().getFormShowParameter().getCustomParam("meta");
            // Only full_name and group_id are loaded. full_name is the entity queried, and the
            // whole object picks the connection.
            DynamicObject meta = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(D.l(metaId)), "isc_metadata_schema", "full_name, group_id");
            cn = ConnectionUtil.getConnectionByMeta(meta);
            String entity = meta.getString("full_name");
            reader = ConnectionManager.query(cn, entity, requires, filters, null);
            return getResult(reader, filters, entity);
        } finally {
            // Cleanup pops the license, then closes the reader, then the connection; each also
            // runs when the query throws.
            ConnectionManager.popResLicense();
            DbUtil.close(reader);
            closeConnection(cn);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> prepareRequires() {
        Map<String, Object> node = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("node");
        // Filter rows are appended to the node's selector list itself, so filtered fields are also
        // selected.
        List<Map<String, Object>> selectorEntry = (List<Map<String, Object>>) node.get("selector_entry");
        List<Map<String, Object>> filterEntries = getFilterEntries();
        selectorEntry.addAll(filterEntries);
        Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
        for (Map<String, Object> selector : selectorEntry) {
            String field = D.s(selector.get("field"));
            // Rows without a field, such as an empty filter row, are skipped.
            if (field == null) {
                continue;
            }
            // A plain name like "amount" becomes requires["amount"]=1. A dotted one like
            // "entry.qty" is split into ["entry","qty"] and passed to SQLUtil.addEntryProperty.
            if (field.indexOf('.') < 0) {
                requires.put(field, 1);
                continue;
            }
            String[] path = field.split("\\.");
            SQLUtil.addEntryProperty(requires, path);
        }

        return requires;
    }

    private List<Map<String, Object>> getFilterEntries() {
        DynamicObjectCollection objects = this.getModel().getEntryEntity(FILTERS);
        List<Map<String, Object>> filters = new ArrayList<>(objects.size());
        for (DynamicObject item : objects) {
            // Only field, description and data_type are copied; the filter value is not needed for
            // choosing columns.
            Map<String, Object> data = new HashMap<>(4);
            data.put("field", item.getString("field"));
            data.put("description", item.getString("description"));
            data.put("data_type", item.getString("data_type"));
            filters.add(data);
        }

        return filters;
    }

    private Map<String, Object> getResult(ObjectReader<Map<String, Object>> reader, List<Map<String, Object>> filters, String entity) {
        Map<String, Object> result = new HashMap<>(2);
        // A total count above 1 fails before any row is read.
        if (reader.getTotalCount() > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "ServiceFlowEventParamFormPlugin_2", "isc-iscb-platform-formplugin",
                    new Object[0]), buildErrorInfo(filters).toString(), entity));
        }
        Map<String, Object> data = reader.read();
        // The loop keeps the single row read. If a second row appears, it throws, which also
        // catches duplicates when the reported total count was 1 or less.
        while (data != null) {
            result = data;
            data = reader.read();
            if (data != null) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "ServiceFlowEventParamFormPlugin_2", "isc-iscb-platform-formplugin",
                        new Object[0]), buildErrorInfo(filters).toString(), entity));
            }
        }

        // With no rows, result is still the empty initial map and the "not found" error is raised;
        // a returned row that is itself empty raises it too.
        if (CollectionUtils.isEmpty(result)) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据条件:%1$s在'%2$s'没有找到记录，请修改过滤条件，确保有1条数据。", "ServiceFlowEventParamFormPlugin_3", "isc-iscb-platform-formplugin",
                    new Object[0]), buildErrorInfo(filters).toString(), entity));
        }

        return result;
    }

    /**
     * Joins column=value pairs with ';', e.g. two filters give "number=A001;code=X".
     */
    private StringBuilder buildErrorInfo(List<Map<String, Object>> filters) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filters.size(); i++) {
            if (i > 0) {
                sb.append(';');
            }
            Map<String, Object> filter = filters.get(i);
            sb.append(filter.get("filter_column"));
            sb.append('=');
            sb.append(filter.get("filter_value"));
        }
        return sb;
    }

    private List<Map<String, Object>> prepareFilters() {
        DynamicObjectCollection objects = this.getModel().getEntryEntity(FILTERS);
        if (objects.isEmpty()) {
            throw new IscBizException(ResManager.loadKDString("过滤条件分录至少配置一行。", "ServiceFlowEventParamFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
        }
        List<Map<String, Object>> filters = new ArrayList<>(objects.size());
        for (int i = 0; i < objects.size(); i++) {
            // Each row becomes a bracketed equality on its raw value. Rows after the first get
            // filter_link AND, so two rows give (number = A001) AND (code = X).
            DynamicObject item = (DynamicObject) objects.get(i);
            Map<String, Object> map = new HashMap<>();
            map.put("filter_left_bracket", '(');
            map.put("filter_column", item.getString("field"));
            map.put("filter_compare", "=");
            map.put("filter_value", item.get("value"));
            map.put("filter_right_bracket", ')');
            if (i > 0) {
                map.put("filter_link", "AND");
            }
            filters.add(map);
        }

        return filters;
    }

    private void closeConnection(ConnectionWrapper cn) {
        // cn is still null when loading the meta or getting the connection threw before
        // assignment.
        if (cn != null) {
            cn.close();
        }
    }
}
