/*
 * Offers the base-data model form's sync_data, view_data and view_log operations on the list. Each
 * one acts on the row id from FormOpener.getSelectedId and does nothing when no id is returned.
 * Syncing reopens a job already owned by that id, or else creates and starts a new one. Failures
 * while creating or starting the job are shown on the view.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.syndata.SynDataUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 基础资料模型 list
 */
public class BaseSchemaListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("sync_data".equals(args.getOperateKey())) {
            Object selectedId = this.getObject(args);
            if (selectedId == null) {
                return;
            }
            this.sync_data(selectedId);
        } else if ("view_data".equals(args.getOperateKey())) {
            Object selectedId = this.getObject(args);
            if (selectedId == null) {
                return;
            }
            FormOpener.showList(this, "isc_basic_data", "baseschema", selectedId);
        } else if ("view_log".equals(args.getOperateKey())) {
            Object selectedId = this.getObject(args);
            if (selectedId == null) {
                return;
            }
            FormOpener.showList(this, "isc_sync_data_log", "base_schema", selectedId);
        }
    }

    /**
     * Returns exactly what FormOpener.getSelectedId returns, null included.
     */
    private Object getObject(AfterDoOperationEventArgs args) {
        Object selectedId = FormOpener.getSelectedId(this, args);
        if (selectedId == null) {
            return null;
        }
        return selectedId;
    }


    private void sync_data(Object id) {
        // The id is converted with D.l for the job lookup and job creation. The record is loaded
        // only to get its number for the job title.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(id));
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, "isc_base_schema", "id,number");
        String number = baseSchema.getString("number");
        if (!jobs.isEmpty()) {
            // 该任务在进行中，跳到该任务
            FormOpener.reopenJob(this, jobs.get(0).getId(), String.format(ResManager.loadKDString("参照数据方案：%s", "BaseSchemaListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), number), null);
            return;
        }
        // Throwable is caught so that any failure in building or starting the job is reported as
        // an error message on the list. The earlier record load is outside this try.
        try {
            Job job = SynDataUtil.createSynJob(D.l(id), number);
            FormOpener.startJob(this, job, null);
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }

    }

}
