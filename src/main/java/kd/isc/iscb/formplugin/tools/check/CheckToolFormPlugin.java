/*
 * Drives a health-check form whose checkboxes, named in KEYS, choose which check modules to run,
 * with a "select_all" checkbox that sets all of them at once. The "check" operation turns the
 * ticked keys into a JSON map and hands it to a CheckHealthJob, or reopens a job that already
 * exists for the same owner. Before binding, and again on "refresh", the last stored check record
 * from Util.getCheckRecord is copied into the model one field per row. "showreport" opens the
 * report tab only when such a record exists.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Class Name   : CheckToolFormPlugin
 * Description  : 健康中心插件
 */
public class CheckToolFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String ISC_HEALTH_CHECK = "ISC_HEALTH_CHECK";
    /**
     * Each entry is both the model field name of a checkbox and the value passed to the job, so
     * adding a check module means adding its field key here.
     */
    private static final List<String> KEYS;

    static {
        KEYS = Arrays.asList(
                "link_state","link_licensestate","link_message","link_source",
                "datasource","tps_control","dc_params","dc_trigger_params","dc_triggermsg","dc_execution","dc_execlog",
                "serviceflow","licenseinfo","controlparams",
                "mq_license","mq_serverstate","apic_log",
                "meta_schema_api","dc_schema_api","dc_trigger_api","by_vc_api","by_sf_api","apic_script"
        );
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getModel().setValue("textfield1", ResManager.loadKDString("最后检测时间：", "CheckToolFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
        getModel().setValue("textfield3", ResManager.loadKDString("最后操作人：","CheckToolFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
        getModel().setValue("textfield4", ResManager.loadKDString("最新报告：","CheckToolFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
        // The labels are set first, and then the previous check results are loaded into the form
        // fields.
        bindLastRecord();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the click listener is registered here; the toggling of the check boxes happens in
        // propertyChanged when the select_all value changes.
        addClickListeners("select_all");
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("check".equals(args.getOperateKey())) {
            execute();
        } else if ("refresh".equals(args.getOperateKey())) {
            bindLastRecord();
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功","CheckToolFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        } else if ("showreport".equals(args.getOperateKey())){
            // Any stored record row counts as report data; with no rows the user is asked to run a
            // check first.
            if(Util.getCheckRecord().size()!= 0){
                FormOpener.showTabForm(this, "isc_health_report", ResManager.loadKDString("检测报告", "CheckToolFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]),null, null);
            }else {
                getView().showTipNotification(ResManager.loadKDString("暂无报告数据,请先进行检测", "CheckToolFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            }

        }
    }

    private void execute() {
        Map<String, String> map = getCheckItems();
        // An empty selection stops here, so no job is created and no existing job is reopened.
        if (map.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择检测模块","CheckToolFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        CheckHealthJob job = new CheckHealthJob(Json.toString(map), ResManager.loadKDString("健康检测","CheckToolFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        // Jobs are looked up by the new job's owner id; if any match, the first one is reopened
        // instead of starting another job.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, job, ISC_HEALTH_CHECK);
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), ISC_HEALTH_CHECK);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        if ("select_all".equals(prop)) {
            // D.x reads the checkbox value as a boolean, and that single value is then written to
            // every field in KEYS.
            boolean checkboxall = D.x(getModel().getValue("select_all"));
            setValue(KEYS, checkboxall);
        }
    }

    private Map<String, String> getCheckItems() {
        // Each selected key maps to itself; for example, ticking datasource and link_message gives
        // {datasource, link_message, link_message2}.
        Map<String, String> params = new HashMap<>(50);
        for (String key : KEYS) {
            if (D.x(getModel().getValue(key)))
                params.put(key, key);
        }
        // link_message2 and dc_triggermsg2 have no checkbox of their own and are sent only
        // together with their companion key.
        if (params.containsKey("link_message"))
            params.put("link_message2", "link_message2");
        if (params.containsKey("dc_triggermsg"))
            params.put("dc_triggermsg2", "dc_triggermsg2");
        return params;
    }

    private void setValue(List<String> keys, boolean isCheck) {
        for (String key : keys) {
            getModel().setValue(key, isCheck);
        }
    }

    private void bindLastRecord() {
        List<DataRow> listDr = Util.getCheckRecord();
        for (DataRow dr : listDr) {
            // Each row's fkey names the model field and its fvalue, as a string, becomes that
            // field's value.
            getView().getModel().setValue(D.s(dr.getValue("fkey")), D.s(dr.getValue("fvalue")));
        }
    }

}
