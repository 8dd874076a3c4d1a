/*
 * Starts a data comparison for a comparison plan. When the plan has no parameter rows, it creates
 * an execution and either starts a comparison job for it or reopens the job already tied to it.
 * Otherwise it opens a parameter form, passing along the plan id, so that parameters can be set
 * first.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

public class CompareUtil {

    public static void comp(AbstractFormPlugin formPlugin, final DynamicObject dataComp) {
        if (dataComp.getDynamicObjectCollection("params_entryentity").isEmpty()) {
            DynamicObject execution = DataCompTask.create(dataComp, null, DataCompTask.InitType.MANUAL);
            // A null execution means the plan is still running, so only a tip is shown.
            if (execution == null) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("该方案正在执行，必须结束后才能再次执行！","CompareUtil_0","isc-iscb-platform-formplugin"));
            } else {
                long id = D.l(execution.getPkValue());
                List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
                // The execution id is used as the job owner, so an existing job is reopened rather
                // than a second one started.
                if (jobs.isEmpty()) {
                    Job job = new DataCompThread(id);
                    FormOpener.startJob(formPlugin, job, "data_comp");
                } else {
                    JobInfo jobInfo = jobs.get(0);
                    FormOpener.reopenJob(formPlugin, jobInfo.getId(), jobInfo.getTitle(), "data_comp");
                }
            }
        } else {
            // The parameter form receives the plan's primary key under "dataCompId".
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("dataCompId", dataComp.getPkValue());
            FormOpener.showForm(formPlugin, "isc_data_comp_param", ResManager.loadKDString("参数设置","CompareUtil_1","isc-iscb-platform-formplugin"), params, "data_comp_param");
        }
    }
}
