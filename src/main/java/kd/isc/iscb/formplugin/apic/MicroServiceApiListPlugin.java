/*
 * List plugin for microservice APIs that acts on two successful operations. batch_register opens
 * the isc_apic_mservice_batch form, and import_isc_mservice starts a preset import job or reopens
 * the existing one. Both pass the "refreshMservice" action id, so closedCallBack refreshes the
 * list when that form or job closes.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.MServiceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;

public class MicroServiceApiListPlugin extends AbstractApiListPlugin {

    @Override

    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        super.afterDoOperation(evt);

        String operationKey = evt.getOperateKey();

        // A failed operation gets no follow-up form or job.
        if (!isSuccess(evt)) {
            return;
        }

        try {

            if ("batch_register".equals(operationKey)) {

                FormOpener.showForm(this, "isc_apic_mservice_batch", 
                    ResManager.loadKDString("批量登记微服务", "MicroServiceApiListPlugin_0", "isc-iscb-platform-formplugin"), null, "refreshMservice");
            } else if ("import_isc_mservice".equals(operationKey)) {

                MServiceImportJob job = new MServiceImportJob(ResManager.loadKDString("预置集成云微服务导入", "MicroServiceApiListPlugin_1", "isc-iscb-platform-formplugin"), "isc/iscb/ISCMServive");

                // Jobs are looked up by the new job's owner id. If any exist, the first is
                // reopened instead of starting another import; for example, a second click while
                // an import job exists shows that job.
                List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());

                if (jobs.isEmpty()) {

                    FormOpener.startJob(this, job, "refreshMservice");

                } else {

                    FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "refreshMservice");

                }
            }
        } catch (Exception e) {

            // Errors from opening forms or jobs are shown in the view instead of propagating.
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    @Override

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().equals("refreshMservice")) {
            getView().invokeOperation("refresh");
        }
    }
}
