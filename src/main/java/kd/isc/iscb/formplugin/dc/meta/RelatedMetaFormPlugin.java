/*
 * A list plugin over isc_metadata_schema records that finds the integration objects related to a
 * selected one. When the list is opened with a "filter" custom parameter, that text becomes a
 * QFilter added to the list's queries. The "donothing" operation needs exactly one selected row.
 * showRelatedMeta then uses that row's number and group to open a second list,
 * "isc_related_metadata". That list holds records in the same group whose
 * prop_entryentity.data_schema equals the number.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

/**
 * 根据数据模型引用的表名，关联查询出同步时引入的集成对象
 */
public class RelatedMetaFormPlugin extends AbstractListPlugin {
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    @Override
    public void initialize() {
        super.initialize();
        // Points the filter panel at the schema entity and gives it the same title as the
        // related-object list.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId(ISC_METADATA_SCHEMA);
        fc.setTitle(new LocaleString(ResManager.loadKDString("关联集成对象","RelatedMetaFormPlugin_0","isc-iscb-platform-formplugin", new Object[0])));

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object filter = parameter.getCustomParam("filter");
        if (filter != null){
            // The parsed filter is built once and captured by the listener below, so every query
            // gets the same condition.
            QFilter qFilter = QFilter.of(filter.toString());
            BillList billList = this.getControl("billlistap");
            FilterParameter fp = new FilterParameter();
            // A fresh FilterParameter replaces whatever filter the list carried before the custom
            // one is added.
            billList.setFilterParameter(fp);
            // The condition is appended each time the list raises its set-filter event, starting
            // with the refresh below.
            billList.addSetFilterListener(event -> {
                event.getQFilters().add(qFilter);
            });
            billList.refresh();
            // Clearing the selection after the refresh means the "donothing" check only sees rows
            // picked in the filtered list.
            billList.clearSelection();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("donothing".equals(evt.getOperateKey())){
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Zero and several selected rows are rejected separately, so showRelatedMeta always
            // receives exactly one row.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行!", "RelatedMetaFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            } else if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一行!", "RelatedMetaFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                this.showRelatedMeta(selectedRows);
            }
        }
    }

    private void showRelatedMeta(ListSelectedRowCollection selectedRows) {
        //获取编码
        String number = selectedRows.get(0).getNumber();
        //判断能否执行关联
        if (D.s(number) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该集成对象编码为空，无法关联查询!", "RelatedMetaFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            //查询数据源id
            Object pk = selectedRows.get(0).getPrimaryKeyValue();
            // Only the group field is loaded from cache, because group_id is all that is needed to
            // scope the search.
            DynamicObject current = BusinessDataServiceHelper.loadSingleFromCache(pk, ISC_METADATA_SCHEMA, "group");
            Object dataSourceId = current.get("group_id");
            //关联过滤条件下,同时在数据源下查询
            QFilter qFilter = new QFilter("group", "=", dataSourceId).and(new QFilter("prop_entryentity.data_schema", "=", number));
            // Opens the related list with the same localized title used for the filter panel and
            // the single combined filter.
            FormOpener.openBillList(this, ISC_METADATA_SCHEMA, "isc_related_metadata", ResManager.loadKDString("关联集成对象", "RelatedMetaFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), Collections.singletonList(qFilter));
        }
    }


}
