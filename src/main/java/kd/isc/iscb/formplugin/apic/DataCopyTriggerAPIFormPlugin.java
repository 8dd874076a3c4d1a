/*
 * Backs the form that defines an API over a data copy trigger. Choosing a trigger or an execution
 * type sets the data copy, the group and a type-suffixed number and name. It then rebuilds the
 * parameter rows, one result row and a JSON example. EXECUTE takes its parameters from the
 * trigger's own entries. Other types reach the schema through the trigger's data copy and use
 * DataCopySchemaAPIFormPlugin.setParams. Test input and the XML and PDF exports follow the same
 * split by type.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForDataCopyTriggerAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.DataTypeUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerAPIFormPlugin extends AbstractApiFormPlugin {

    private static final String GEN_PDF = "gen_pdf";
    private static final String EXECUTION_TYPE = "execution_type";
    private static final String API_TEST = "api_test";
    private static final String PARAM_VIEW = "param_example";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(API_TEST);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Both fields run the same derivation, so changing either one keeps the number, name and
        // tables in step.
        if ("trigger".equals(property) || EXECUTION_TYPE.equals(property)) {
            long triggerId = D.l(this.getModel().getValue("trigger_id"));
            Object type = this.getModel().getValue(EXECUTION_TYPE);
            if (type != null) {
                // The separator is added here, so type PUSH becomes the suffix "_PUSH".
                type = "_" + type;
            }
            // With no trigger selected, nothing is derived.
            if (triggerId > 0) {
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger", "data_copy");
                this.getModel().setValue("data_copy", trigger.get("data_copy_id"));
                DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(trigger.get("data_copy_id"), "isc_data_copy", "data_source");
                this.getModel().setValue("group", dataCopy.get("data_source_id"));
                // Data copy and group are set whenever a trigger is chosen; number and name change
                // only once an execution type is set.
                if (type != null) {
                    // Trigger number "T 1" with type PULL gives "T_1_PULL", because disallowed
                    // characters become underscores.
                    this.getModel().setValue("number", trigger.getString("number").replaceAll("[^0-9a-zA-Z_-]", "_") + type);
                    this.getModel().setValue("name", trigger.getString("name") + type);
                }
                viewParamAndResult(D.l(trigger.getPkValue()));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (e.getSource() instanceof BillView) {
            BillView source = (BillView) e.getSource();
            BillShowParameter formShowParameter = (BillShowParameter) source.getFormShowParameter();
            BillOperationStatus billStatus = formShowParameter.getBillStatus();
            // As in the schema plugin, only VIEW status refreshes on bind; edits refresh through
            // propertyChanged.
            if (billStatus == BillOperationStatus.VIEW) {
                viewParams();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            viewParams();
        }
    }

    /**
     * Reads the trigger reference from the model; with none selected, nothing is refreshed.
     */
    private void viewParams() {
        DynamicObject trigger;
        trigger = (DynamicObject) this.getModel().getValue("trigger");
        if (trigger != null) {
            long id = D.l(trigger.getPkValue());
            viewParamAndResult(id);
        }
    }

    /**
     * The id passed in is a trigger id. The schema is reached through the trigger's data_copy
     * reference.
     */
    private void viewParamAndResult(long schema_id) {
        if (schema_id > 0) {
            String type = D.s(this.getModel().getValue(EXECUTION_TYPE));
            DynamicObject dynamicObject = DataCopyTrigger.get(schema_id);
            DynamicObject schema = DataCopySchema.get(D.l(dynamicObject.getDynamicObject("data_copy").getPkValue()));
            DynamicObject srcMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");

            DynamicObjectCollection param_entity = this.getModel().getDataEntity().getDynamicObjectCollection("param_entryentity");

            // EXECUTE bypasses setParams, so an unrecognised type is the only case that returns
            // before the result rows and JSON are rebuilt.
            if ("EXECUTE".equals(type)) {
                setExecuteParams(dynamicObject, param_entity);
            } else if (DataCopySchemaAPIFormPlugin.setParams(type, schema, srcMeta, param_entity)) {
                return;
            }

            this.getModel().getDataEntity(true).set("param_entryentity", param_entity);
            this.getView().updateView("param_entryentity");

            DynamicObjectCollection result_entity = this.getModel().getDataEntity().getDynamicObjectCollection("result_entryentity");
            result_entity.clear();
            // Every type gets exactly one result row, "data".
            fullResult(result_entity, "data", ResManager.loadKDString("任务ID", "DataCopyTriggerAPIFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            this.getModel().getDataEntity(true).set("result_entryentity", result_entity);
            this.getView().updateView("result_entryentity");

            DynamicObject api = this.getModel().getDataEntity();
            String res = Util.getJson(api, type, schema, 1L);
            Markdown mk = (Markdown) this.getView().getControl("json_expr");
            mk.setText("```json \n" + res + " \n");
        }
    }

    /**
     * Clears the rows, then copies the name, translated type and remark of each trigger parameter
     * entry.
     */
    private void setExecuteParams(DynamicObject dynamicObject, DynamicObjectCollection param_entity) {
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("params_entryentity");
        param_entity.clear();
        if (collection.size() > 0) {
            for (DynamicObject object : collection) {
                DynamicObject aNew = param_entity.addNew();
                aNew.set("param_field", object.get("params_name"));
                aNew.set("param_type", ApiToXmlUtil.translateType(D.s(object.get("params_data_type"))));
                aNew.set("param_remark", object.get("params_remark"));
            }
        }
    }

    /**
     * Unlike the schema plugin's version, this leaves res_type unset.
     */
    private void fullResult(DynamicObjectCollection result_entity, String field, String content) {
        DynamicObject aNew = result_entity.addNew();
        aNew.set("res_field", field);
        aNew.set("res_remark", content);
    }

    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        // For EXECUTE, each trigger parameter maps to the default value for its data type; a
        // repeated parameter name keeps the last entry's value.
        String type = api.getString(EXECUTION_TYPE);
        if ("EXECUTE".equals(type)) {
            DynamicObject dynamicObject = DataCopyTrigger.get(D.l(api.get("trigger_id")));
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("params_entryentity");
            Map<String, Object> map = new HashMap<>(collection.size());
            for (DynamicObject object : collection) {
                map.put(object.getString("params_name"), DataTypeUtil.getDefaultValue(object.getString("params_data_type")));
            }
            return map;
        } else {
            // Other types build input from the data copy referenced by data_copy_id.
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(api.get("data_copy_id"), "isc_data_copy");
            return Util.getDataCopyInputParams(type, dataCopy);
        }
    }

    @Override
    protected void generateXml(List<Object> successPkIds, IFormView view) {
        DynamicObject[] triggerApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("isc_apic_by_dc_trigger"));
        for (DynamicObject api : triggerApis) {
            try {
                new ExportTriggerApiToXml(api).export(view);
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    @Override
    protected void generatePdf(List<Object> successPkIds, IFormView view) {
        // All records are loaded in one call. Each one's PDF is generated and downloaded
        // separately, and an error on one does not stop the rest.
        DynamicObject[] triggerApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("isc_apic_by_dc_trigger"));
        for (DynamicObject triggerApi : triggerApis) {
            try {
                String filePath = ExportDocForDataCopyTriggerAPI.generateDoc(triggerApi);
                ExportAndImportFormUtil.download(view, filePath, ExportAndImportFormUtil.getDownloadFileName(triggerApi) + ".pdf");
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }
}
