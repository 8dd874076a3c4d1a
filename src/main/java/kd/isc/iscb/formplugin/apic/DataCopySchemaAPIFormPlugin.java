/*
 * Backs the form that defines an API over a data copy schema. Changing the schema or the type
 * fills in the group, number and name. The same refresh also runs when a saved record opens in
 * view mode and before a save. The refresh rebuilds the parameter table, the result table and a
 * JSON example from the schema's entries and the source and target metadata. The static setParams
 * is shared with the trigger API form. The overrides at the end supply test input, XML export and
 * PDF export for each record.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;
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
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForDataCopySchemaAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportSchemaApiToXml;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopySchemaAPIFormPlugin extends AbstractApiFormPlugin {
    private static final String FIELD_DATA_SOURCE = "data_source";
    private static final String ISC_DATA_COPY = "isc_data_copy";
    private static final String ISC_APIC_BY_DC_SCHEMA = "isc_apic_by_dc_schema";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String BTN_API_TEST = "api_test";
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String PARAM_VIEW = "param_example";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These clicks are registered on top of whatever the parent class registers.
        this.addClickListeners(BTN_API_TEST, FLEXPANELAP, PARAM_VIEW);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // The id is read before the property is checked, so a zero id stops all work for every
        // property, including a type change.
        long id = D.l(this.getModel().getValue("schema_id"));
        String type = D.s(this.getModel().getValue("type"));
        if (id == 0) {
            return;
        }
        // Only a schema change moves the group to the data copy's data source; a type change only
        // renames the record and refreshes it.
        if ("schema".equals(prop)) {
            DynamicObject dc = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY, FIELD_DATA_SOURCE);
            this.getModel().setValue("group", dc.get("data_source_id"));
            this.generateNumberAndName(type, dc);
            // The data copy's primary key is the same id read from schema_id, so the refresh works
            // on the selected schema.
            viewParamAndResult(D.l(dc.getPkValue()));
        } else if ("type".equals(prop)) {
            DynamicObject dc = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY, FIELD_DATA_SOURCE);
            this.generateNumberAndName(type, dc);
            viewParamAndResult(D.l(dc.getPkValue()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long id = D.l(this.getModel().getValue("schema_id"));
        // Only a bill opened in VIEW status refreshes here; while editing, the refresh is driven
        // by propertyChanged and by Save.
        if (e.getSource() instanceof BillView) {
            BillView source = (BillView) e.getSource();
            BillShowParameter formShowParameter = (BillShowParameter) source.getFormShowParameter();
            BillOperationStatus billStatus = formShowParameter.getBillStatus();
            if (billStatus == BillOperationStatus.VIEW) {
                viewParamAndResult(id);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long id = D.l(this.getModel().getValue("schema_id"));
        // Refreshing before a save keeps the stored parameter and result rows in step with the
        // current schema and type.
        if (args.getSource() instanceof Save) {
            viewParamAndResult(id);
        }
    }

    /**
     * Ids of zero or below do nothing. Parameters are built first because setParams returns true
     * for an unrecognised type, and then the result rows and the JSON example are left unchanged
     * too.
     */
    private void viewParamAndResult(long schema_id) {
        if (schema_id > 0) {
            String type = D.s(this.getModel().getValue("type"));
            DynamicObject schema = DataCopySchema.get(schema_id);
            // Source metadata describes the parameter columns; target metadata describes the
            // result columns.
            DynamicObject srcMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
            DynamicObject tarMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
            DynamicObjectCollection param_entity = this.getModel().getDataEntity().getDynamicObjectCollection("param_entryentity");
            if (setParams(type, schema, srcMeta, param_entity)) return;

            // The collection is set back on the entity and the grid is updated so the new rows
            // show on screen.
            this.getModel().getDataEntity(true).set("param_entryentity", param_entity);
            this.getView().updateView("param_entryentity");

            DynamicObjectCollection result_entity = this.getModel().getDataEntity().getDynamicObjectCollection("result_entryentity");
            // Result rows are cleared here, while setParams clears the parameter rows itself.
            result_entity.clear();

            setResult(type, schema, tarMeta, result_entity);

            this.getModel().getDataEntity(true).set("result_entryentity", result_entity);
            this.getView().updateView("result_entryentity");

            DynamicObject api = this.getModel().getDataEntity();
            // The JSON is built after both tables are filled, from the same data entity.
            String res = Util.getJson(api, type, schema, 0L);
            Markdown mk = (Markdown) this.getView().getControl("json_expr");
            mk.setText("```json \n" + res + " \n");
        }
    }

    /**
     * TRANSFER and PULL list each mapped target column. Every other type gets a fixed set of five
     * string rows.
     */
    private void setResult(String type, DynamicObject schema, DynamicObject tarMeta, DynamicObjectCollection result_entity) {
        if ("TRANSFER".equals(type) || "PULL".equals(type)) {
            DynamicObjectCollection collection = schema.getDynamicObjectCollection("mapping_entries");
            for (DynamicObject entry : collection) {
                String mappingTarColumn = entry.getString("mapping_tar_column");
                // Entries without a target column are skipped, so they produce no result row.
                if (mappingTarColumn.isEmpty()) {
                    continue;
                }
                List<String> alias = ApiToXmlUtil.getAlias(schema);
                int i = mappingTarColumn.indexOf('.');
                String dataType;
                String tarDesc;
                // A column such as "h.qty" whose prefix "h" is a known alias is looked up as
                // property "qty" in that alias's metadata. Without a dot, with a leading dot, or
                // with an unknown prefix, the whole name is looked up in the target metadata.
                if (!alias.isEmpty() && i > 0 && alias.contains(mappingTarColumn.substring(0, i))) {
                    DynamicObject smeta = ApiToXmlUtil.getMetaByAlias(schema, mappingTarColumn.substring(0, i));
                    dataType = ApiToXmlUtil.getProperty(smeta, mappingTarColumn.substring(i + 1), "data_type");
                    tarDesc = ApiToXmlUtil.getProperty(smeta, mappingTarColumn.substring(i + 1), "prop_label");
                } else {
                    dataType = ApiToXmlUtil.getProperty(tarMeta, mappingTarColumn, "data_type");
                    tarDesc = ApiToXmlUtil.getProperty(tarMeta, mappingTarColumn, "prop_label");
                }
                DynamicObject aNew = result_entity.addNew();
                aNew.set("res_field", mappingTarColumn);
                // If the property has no data type, res_type stays unset but the row is still
                // added.
                if (dataType != null) {
                    aNew.set("res_type", ApiToXmlUtil.translateType(dataType));
                }
                aNew.set("res_remark", tarDesc);
            }
        } else {
            fullResult(result_entity, "id", ResManager.loadKDString("主键", "DataCopySchemaAPIFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            fullResult(result_entity, "type", ResManager.loadKDString("操作类型", "DataCopySchemaAPIFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            fullResult(result_entity, "srcId", ResManager.loadKDString("源单id", "DataCopySchemaAPIFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            fullResult(result_entity, "tarId", ResManager.loadKDString("目标单id", "DataCopySchemaAPIFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            fullResult(result_entity, "errorMessage", ResManager.loadKDString("错误信息", "DataCopySchemaAPIFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true, leaving param_entity untouched, unless the type is EXECUTE, PULL, PUSH or
     * TRANSFER. Those four types clear the collection and refill it, and the method returns false.
     */
    public static boolean setParams(String type, DynamicObject schema, DynamicObject srcMeta, DynamicObjectCollection param_entity) {
        // EXECUTE and PULL take the schema's declared param_entries; PUSH and TRANSFER take the
        // mapped source columns.
        if ("EXECUTE".equals(type) || "PULL".equals(type)) {
            DynamicObjectCollection collection = schema.getDynamicObjectCollection("param_entries");
            param_entity.clear();
            if (collection.size() > 0) {
                for (DynamicObject object : collection) {
                    DynamicObject aNew = param_entity.addNew();
                    aNew.set("param_field", object.get("params_name"));
                    aNew.set("param_remark", object.get("params_remark"));
                    aNew.set("param_type", ApiToXmlUtil.translateType(D.s(object.get("params_data_type"))));
                }
            }
        } else if ("PUSH".equals(type) || "TRANSFER".equals(type)) {
            DynamicObjectCollection collection = schema.getDynamicObjectCollection("mapping_entries");
            param_entity.clear();
            for (DynamicObject entry : collection) {
                String mappingSrcColumn = entry.getString("mapping_src_column");
                // Mappings without a source column add no parameter.
                if (mappingSrcColumn.isEmpty()) {
                    continue;
                }
                int i = mappingSrcColumn.indexOf('.');
                List<String> alias = ApiToXmlUtil.getAlias(schema);
                String srcDesc;
                String dataType;
                // Uses the same alias rule as setResult, but the fallback is the source metadata.
                if (!alias.isEmpty() && i > 0 && alias.contains(mappingSrcColumn.substring(0, i))) {
                    DynamicObject smeta = ApiToXmlUtil.getMetaByAlias(schema, mappingSrcColumn.substring(0, i));
                    srcDesc = ApiToXmlUtil.getProperty(smeta, mappingSrcColumn.substring(i + 1), "prop_label");
                    dataType = ApiToXmlUtil.getProperty(smeta, mappingSrcColumn.substring(i + 1), "data_type");
                } else {
                    dataType = ApiToXmlUtil.getProperty(srcMeta, mappingSrcColumn, "data_type");
                    srcDesc = ApiToXmlUtil.getProperty(srcMeta, mappingSrcColumn, "prop_label");
                }
                DynamicObject aNew = param_entity.addNew();
                aNew.set("param_field", mappingSrcColumn);
                if (dataType != null) {
                    aNew.set("param_type", ApiToXmlUtil.translateType(dataType));
                }
                aNew.set("param_remark", srcDesc);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Every fixed result row is typed as a localized string.
     */
    private void fullResult(DynamicObjectCollection result_entity, String field, String content) {
        DynamicObject aNew = result_entity.addNew();
        aNew.set("res_field", field);
        aNew.set("res_type", ResManager.loadKDString("字符串", "DataCopySchemaAPIFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
        aNew.set("res_remark", content);
    }

    /**
     * A null type changes nothing. TRANSFER and PUSH also reset max_count to 1000 and ignore_error
     * to false.
     */
    private void generateNumberAndName(String type, DynamicObject dc) {
        if (type != null) {
            if ("TRANSFER".equals(type) || "PUSH".equals(type)) {
                this.getModel().setValue("max_count", 1000);
                this.getModel().setValue("ignore_error", Boolean.FALSE);
            }
            // Characters other than letters, digits, underscore and hyphen become underscores:
            // number "DC.01" with type PUSH gives "DC_01_PUSH".
            this.getModel().setValue(NUMBER, dc.getString(NUMBER).replaceAll("[^0-9a-zA-Z_-]", "_") + "_" + type);
            this.getModel().setValue(NAME, dc.getString(NAME) + "_" + type);
        }
    }

    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        // The test input comes from the data copy the API's schema_id points to, combined with the
        // API's type.
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(api.get("schema_id"), ISC_DATA_COPY);
        return Util.getDataCopyInputParams(api.getString("type"), dataCopy);
    }

    @Override
    protected void generateXml(List<Object> successPkIds, IFormView view) {
        // All records are loaded in one call. A failed export shows its error and the loop goes on
        // to the next record.
        DynamicObject[] datacopyApis = BusinessDataServiceHelper.load(successPkIds.toArray(), EntityMetadataCache.getDataEntityType(ISC_APIC_BY_DC_SCHEMA));
        for (DynamicObject api : datacopyApis) {
            try {
                new ExportSchemaApiToXml(api).export(view);
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    @Override
    protected void generatePdf(List<Object> successPkIds, IFormView view) {
        // Each id is loaded on its own. A failure shows its error and the remaining ids are still
        // processed.
        for (Object id : successPkIds) {
            DynamicObject schemaApi = BusinessDataServiceHelper.loadSingle(id, ISC_APIC_BY_DC_SCHEMA);
            try {
                String filePath = ExportDocForDataCopySchemaAPI.generateDoc(schemaApi);
                String fileName = ExportAndImportFormUtil.getDownloadFileName(schemaApi);
                ExportAndImportFormUtil.download(view, filePath, fileName + ".pdf");
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }
}
