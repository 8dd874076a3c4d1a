/*
 * Backs the edit form of a base-data model that is tied to one integration object through the
 * data_schema field. On Save it rejects the record if another isc_base_schema row already uses the
 * same data schema. After each data bind and each data_schema change, it loads the
 * isc_metadata_schema record. For an ENUM schema it hides the five field-selection combos; for any
 * other schema it shows them and fills them from the schema's properties. Toolbar operations start
 * or reopen a sync job owned by the record id, or open the base-data and sync-log lists filtered
 * by that id.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.CssSetter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.syndata.SynDataUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 基础资料模型 form
 */
public class BaseSchemaFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Control keys of the five combo fields. initNumberNameField shows or hides all five together,
     * and initComboValue gives all five the same property-name items.
     */
    private static final String NAME_FIELD = "name_field";
    private static final String NUMBER_FIELD = "number_field";
    private static final String CUS_FIELD3 = "cus_field3";
    private static final String CUS_FIELD2 = "cus_field2";
    private static final String CUS_FIELD1 = "cus_field1";
    private static final String NUMBER = "number";
    private static final String DATA_SCHEMA = "data_schema";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation is checked. It loads an isc_base_schema row whose data_schema
        // equals this form's data_schema_id, if one exists.
        if (args.getSource() instanceof Save) {
            long data_schema_id = (long) getModel().getValue("data_schema_id");
            QFilter qFilter = new QFilter(DATA_SCHEMA, "=", data_schema_id);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id,number,name", new QFilter[]{qFilter});
            // A match whose id equals this record's own id is allowed, so re-saving an existing
            // model passes. A match with a different id cancels the save and reports that row's
            // number.
            if (obj != null && !obj.get("id").equals(getModel().getValue("id"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("该集成对象已存在基础资料模型[%s]", "BaseSchemaFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), obj.getString(NUMBER)));
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long dataSchemaId = (long) getModel().getValue("data_schema_id");
        // An id of 0 means no schema is chosen yet, so the combos are left as they are. Otherwise
        // they are rebuilt from the schema, because their items are set at runtime and are not
        // stored in the record.
        if (dataSchemaId > 0) {
            DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
            initNumberNameField(dataSchema);
        }
        // Locks the data_schema field when D.x of the SCHEMA_NOT_EDITABLE custom parameter holds.
        if (D.x(getView().getFormShowParameter().getCustomParam("SCHEMA_NOT_EDITABLE"))) {
            getView().setEnable(false, new String[]{DATA_SCHEMA});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if ("sync_data".equals(args.getOperateKey())) {
            this.syncdata();
        } else if ("view_data".equals(args.getOperateKey())) {
            // view_data and view_log open list forms filtered by this record's id, on the fields
            // baseschema and base_schema respectively.
            FormOpener.showList(this, "isc_basic_data", "baseschema", getModel().getValue("id"));
        } else if ("view_log".equals(args.getOperateKey())) {
            FormOpener.showList(this, "isc_sync_data_log", "base_schema", getModel().getValue("id"));
        }
    }

    /**
     * The existing-job lookup runs first, so a job already owned by this id is reopened instead of
     * starting a second one. Only when no job exists does an unsaved record (id 0) stop with a
     * message. Otherwise a new sync job is built from the id and number and started.
     */
    private void syncdata() {
        long baseSchemaId = (long) getModel().getValue("id");
        String number = (String) getModel().getValue(NUMBER);
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(baseSchemaId);
        if (!jobs.isEmpty()) {
            FormOpener.reopenJob(this, jobs.get(0).getId(), String.format(ResManager.loadKDString("参照数据方案：%s", "BaseSchemaFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), number), null);
            return;
        }
        if (baseSchemaId == 0L) {
            getView().showMessage(ResManager.loadKDString("请先保存当前记录再操作同步任务", "BaseSchemaFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        Job job = SynDataUtil.createSynJob(baseSchemaId, number);
        FormOpener.startJob(this, job, null);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (DATA_SCHEMA.equals(property.getName())) {
            doWhenSchemaFieldChange(e);
        }
        // The view is refreshed after every property change, not only data_schema changes. This is
        // what puts the values written directly on the data entity by doWhenSchemaFieldChange on
        // screen.
        getView().updateView();
    }

    /**
     * Only the first change row is read. The chosen schema fills data_source with its group,
     * number with its own number, and name with group name and schema name joined by a hyphen. For
     * example, group G1 and schema S1 give "G1-S1".
     */
    private void doWhenSchemaFieldChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            // 集成对象被清空时无需处理
            if (newValue == null) {
                return;
            }
            long schema_id = (long) newValue.get("id");
            DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schema_id, entityType);
            DynamicObject group = schema.getDynamicObject("group");
            getModel().getDataEntity().set("data_source", group);
            String title = group.getString("name") + "-" + schema.getString("name");
            getModel().getDataEntity().set("name", title);
            getModel().getDataEntity().set(NUMBER, schema.get(NUMBER));
            this.initNumberNameField(schema);
        }
    }

    private void initNumberNameField(DynamicObject schema) {
        String type = schema.getString("type");
        // An ENUM schema hides the selection fields and leaves their items untouched. Any other
        // type, null included, shows them and reloads the items.
        if ("ENUM".equals(type)) {
            getView().setVisible(Boolean.FALSE, new String[]{NUMBER_FIELD, NAME_FIELD, CUS_FIELD1, CUS_FIELD2, CUS_FIELD3});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{NUMBER_FIELD, NAME_FIELD, CUS_FIELD1, CUS_FIELD2, CUS_FIELD3});
            initComboValue(schema);
        }
    }

    /**
     * Each combo gets the same item list, and a null control is skipped. Defaults are then picked
     * only for a new record whose number and name fields are both still empty.
     */
    private void initComboValue(DynamicObject schema) {
        ComboEdit number_field = (ComboEdit) getView().getControl(NUMBER_FIELD);
        ComboEdit name_field = (ComboEdit) getView().getControl(NAME_FIELD);
        ComboEdit cus_field1 = (ComboEdit) getView().getControl(CUS_FIELD1);
        ComboEdit cus_field2 = (ComboEdit) getView().getControl(CUS_FIELD2);
        ComboEdit cus_field3 = (ComboEdit) getView().getControl(CUS_FIELD3);
        List<ComboItem> comboItems = getComboItems(schema);
        if (number_field != null) {
            number_field.setComboItems(comboItems);
        }
        if (name_field != null) {
            name_field.setComboItems(comboItems);
        }
        if (cus_field1 != null) {
            cus_field1.setComboItems(comboItems);
        }
        if (cus_field2 != null) {
            cus_field2.setComboItems(comboItems);
        }
        if (cus_field3 != null) {
            cus_field3.setComboItems(comboItems);
        }

        // 编码和名称字段如果为空，采用默认值
        if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            Object numberField = getModel().getValue(NUMBER_FIELD);
            Object nameField = getModel().getValue(NAME_FIELD);
            if (ObjectUtils.isEmpty(numberField) && ObjectUtils.isEmpty(nameField)) {
                int count = 0;
                // Properties are walked in schema order. existNumber is tested before existName,
                // so a value accepted by both goes only to number_field. The counter counts
                // assignments, not fields. With p1 and p2 both accepted by existNumber,
                // number_field takes p1, then p2, and the loop stops at count 2.
                for (ComboItem comboItem : comboItems) {
                    if (MapDataUtil.existNumber(comboItem.getValue())) {
                        if (number_field != null) {
                            getModel().setValue(NUMBER_FIELD, comboItem.getValue());
                            count++;
                        }
                    } else if (MapDataUtil.existName(comboItem.getValue()) && name_field != null) {
                        getModel().setValue(NAME_FIELD, comboItem.getValue());
                        count++;
                    }
                    if (count == 2) {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Builds one item per prop_entryentity row, in row order, using prop_name as both value and
     * caption. Duplicate names are kept as separate items.
     */
    private List<ComboItem> getComboItems(DynamicObject schema) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObjectCollection prop_entryentity = (DynamicObjectCollection) schema.get("prop_entryentity");
        for (DynamicObject propRow : prop_entryentity) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(propRow.getString("prop_name"));
            comboItem.setCaption(new LocaleString(propRow.getString("prop_name")));
            items.add(comboItem);
        }
        return items;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        // Only the data_schema picker window is resized. The field name is compared ignoring case.
        if (field.equalsIgnoreCase(DATA_SCHEMA)) {
            CssSetter.setF7WindowSize(evt);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached here so it is in place before the user can open the data_schema
        // picker. The cast requires that control to be a basedata edit.
        BasedataEdit dataSchema = (BasedataEdit) this.getView().getControl(DATA_SCHEMA);
        dataSchema.addBeforeF7SelectListener(this);
    }
}
