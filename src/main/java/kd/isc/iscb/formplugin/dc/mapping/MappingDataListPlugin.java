/*
 * Drives the isc_mapping_data list of value-conversion rows, usually opened with a mapping_rule
 * filter. That filter's value is passed to new bills and gates Excel export and import. It also
 * selects the rows whose blank names and numbers are refilled from isc_basic_data on refresh.
 * Import is two-step: the importexcel operation opens isc_excel_tmp with action id startJob.
 * closedCallBack then turns the returned parameters into a MappingResultImportJob, reusing any job
 * with the same owner id.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.export.MappingResultXlsDownload;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class MappingDataListPlugin extends AbstractListPlugin {
    /**
     * Filter property read by beforeShowBill, getMappingFilterId and getMappingRuleId.
     */
    private static final String MAPPING_RULE = "mapping_rule";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // For a new bill, the first mapping_rule filter value is handed to the bill form as a
        // custom parameter of the same name. Without such a filter nothing is passed.
        if (e.getParameter().getBillStatus() == BillOperationStatus.ADDNEW) {
            ListShowParameter source = ((ListShowParameter) this.getView().getFormShowParameter());
            ListFilterParameter listFilterParameter = source.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if (MAPPING_RULE.equals(property)) {
                    e.getParameter().setCustomParam(MAPPING_RULE, qFilter.getValue());
                    break;
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the startJob callback opened by importExcelData is handled. A form closed without
        // data, or without excel_tmp_id, ends here.
        if ("startJob".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (params == null || params.get("excel_tmp_id") == null) {
                return;
            }
            // The whole returned map is serialized to JSON as the job input. The owner id derived
            // from it decides whether a running job is reopened instead of starting a new one.
            MappingResultImportJob job = new MappingResultImportJob(Json.toString(params),
                    ResManager.loadKDString("值转换数据导入", "MappingDataListPlugin_0", "isc-iscb-platform-formplugin",     new Object[0]));
            List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
            if (jobs.isEmpty()) {
                FormOpener.startJob(this, job, "MappingResultImportJob");
            } else {
                FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "MappingResultImportJob");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String op = e.getOperateKey();

        // Without an operation result nothing is done. The success ids become the export set, and
        // any exception from export or import is shown as an error message.
        if (e.getOperationResult() == null) {
            return;
        }
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        try {
            if ("downloadxls".equals(op)) {
                this.downLoadExcelData(successPkIds);
            } else if ("importexcel".equals(op)) {
                this.importExcelData();
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    /**
     * Export needs a Long mapping_rule filter. The download object builds the file from the
     * success ids and that rule id, and its result is opened as a URL.
     */
    private void downLoadExcelData(List<Object> successPkIds) throws IOException {
        Object id = getMappingFilterId();
        if (id == null) {
            this.getView().showTipNotification(ResManager.loadKDString("只支持指定值转换规则的值转换数据列表中的数据导出", "MappingDataListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            this.getView().openUrl(new MappingResultXlsDownload(successPkIds, id).download());
        }
    }

    private void importExcelData() {
        Object id = getMappingFilterId();
        if (id == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("只支持指定值转换规则的值转换数据列表中的数据导入", "MappingDataListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            // Parameters for isc_excel_tmp: ID carries the rule id and sourceType names the rule
            // entity. The map comes back in closedCallBack under the startJob action.
            Map<String, Object> map = new HashMap<String, Object>(1);
            map.put("ID", id);
            map.put("sourceType", "isc_value_conver_rule");
            FormOpener.showForm(this, "isc_excel_tmp",
                    ResManager.loadKDString("人工映射值转换数据导入", "MappingDataListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), map, "startJob");

        }
    }

    /**
     * Only a Long filter value counts. An absent filter or any other value type yields null, which
     * turns export and import into a tip notification.
     */
    private Object getMappingFilterId() {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        List<QFilter> qFilter = listShowParameter.getListFilterParameter().getQFilters();
        for (QFilter filter : qFilter) {
            if (MAPPING_RULE.equals(filter.getProperty())) {
                Object id = filter.getValue();
                if (id instanceof Long) {
                    return id;
                }
            }
        }
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks reach itemClick through this registration.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Refresh reads the rule id as a string and converts it with D.l. It then loads rows of
        // that rule whose source and target ids differ from a space character but whose source and
        // target names equal one. The view is refreshed on every click, even when no rows are
        // found.
        if ("tblrefresh".equals(key)) {
            String ruleId = getMappingRuleId(this);
            // 过滤条件
            QFilter q1 = new QFilter("mapping_rule", "=", D.l(ruleId));
            QFilter q2 = new QFilter("source_id", "<>", ' ');
            QFilter q3 = new QFilter("target_id", "<>", ' ');
            QFilter q4 = new QFilter("source_name", "=", ' ');
            QFilter q5 = new QFilter("target_name", "=", ' ');

            // 查询来源和目标名称为空的记录
            DynamicObject[] mappingData = BusinessDataServiceHelper.load("isc_mapping_data",
                    "source_id,source_name,source_number,target_id,target_name,target_number",
                    new QFilter[]{q1, q2, q3, q4, q5});
            if (mappingData.length == 0) {
                return;
            }
            try {
                // 更新映射表
                updateMappingData(mappingData);
            } catch (Exception e) {
                throw e;
            }
        }
        this.getView().updateView();
    }

    /**
     * Each row is saved on its own as soon as it is filled. A row whose source or target id has no
     * isc_basic_data match is skipped, left unchanged and not saved.
     */
    private void updateMappingData(DynamicObject[] mappingData) {
        for (DynamicObject md : mappingData) {
            // 每循环一遍就需要保存
            String source_id = md.getString("source_id");
            String target_id = md.getString("target_id");

            // 源
            DynamicObject sourceData = getBasicData(source_id);
            // 目标
            DynamicObject targetData = getBasicData(target_id);

            // 没有找到该id的基础数据
            if (null == sourceData || null == targetData) {
                continue;
            }
            md.set("source_name", sourceData.getString("name"));
            md.set("source_number", sourceData.getString("number"));
            md.set("target_name", targetData.getString("name"));
            md.set("target_number", targetData.getString("number"));
            // 保存
            SaveServiceHelper.save(new DynamicObject[]{md});
        }
    }


    private DynamicObject getBasicData(String id) {
        // Matches by oid and reads only name and number. It returns null when no row has that oid.
        QFilter qFilter = new QFilter("oid", "=", id);
        DynamicObject basicData = BusinessDataServiceHelper.loadSingle("isc_basic_data", "name,number", new QFilter[]{qFilter});
        return basicData;
    }

    /**
     * Unlike getMappingFilterId, it accepts any filter value type by converting it with D.s. It
     * returns null when no mapping_rule filter exists.
     */
    private static String getMappingRuleId(MappingDataListPlugin mappingDataListPlugin) {
        // 过滤条件
        ListShowParameter source = ((ListShowParameter) mappingDataListPlugin.getView().getFormShowParameter());
        ListFilterParameter listFilterParameter = source.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        String value = null;
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            if (MAPPING_RULE.equals(property)) {
                value = D.s(qFilter.getValue());
                break;
            }
        }
        return value;
    }
}
