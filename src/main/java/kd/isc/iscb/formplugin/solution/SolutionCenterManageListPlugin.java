/*
 * A list plugin for the solution center that shows or hides its toolbar items based on a JVM
 * system property and reacts to operations after they run. The keyword and source operations open
 * other lists. A single export is a two-step flow: afterDoOperation asks for confirmation under
 * callback id "export", and confirmCallBack does the export when the user answers Yes. A batch
 * export runs at once for up to ten selected rows, and every returned zip is sent to download.
 */
package kd.isc.iscb.formplugin.solution;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

/**
 * 方案中心管理主页插件
 */
public class SolutionCenterManageListPlugin extends AbstractListPlugin {


    /**
     * Only the exact value "admin" shows the items; an unset property or any other value hides
     * them, since "admin".equals(null) is false.
     */
    @Override
    public void initialize() {
        // 管理员显示操作，其他用户不显示操作
        if ("admin".equals(System.getProperty("solution.user.type"))) {
            //管理员
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblnew", "delete", "modify"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnnew", "btnedit", "btndel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tblnew", "delete", "show_keywords", "show_sources", "show_history", "btn_export"});
        } else {
            //用户 ,不显示操作
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "delete", "modify"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "delete", "show_keywords", "show_sources", "show_history", "btn_export"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
            // Exceptions thrown by any branch below are caught and shown as an error message
            // instead of propagating.
            String operationKey = evt.getOperateKey();
            if ("show_keywords".equals(operationKey)) {//展示关键字管理
                // The filter id > 0 passes only rows with a positive id.
                FormOpener.showList(this, "isc_solution_keywords", new QFilter("id", ">", 0));
            } else if ("show_sources".equals(operationKey)) {//展示方案来源
                FormOpener.showList(this, "isc_solution_source", new QFilter("id", ">", 0));
            } else if ("export".equals(operationKey)) {//导出
                // This callback id must match the string checked in confirmCallBack, or the
                // confirmed export never runs.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("export", this);
                this.getView().showConfirm(ResManager.loadKDString("确认发布并导出？", "SolutionCenterManageListPlugin_0", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            } else if ("batch_export".equals(operationKey)) {//批量导出
                batchExportSolution();
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // A No answer, or a callback with any other id, falls through and does nothing.
        if (MessageBoxResult.Yes == evt.getResult() && "export".equals(evt.getCallBackId())) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] pk = selectedRows.getPrimaryKeyValues();
            // The selection is checked only after confirmation, so picking no rows and answering
            // Yes shows this tip and exports nothing.
            if (pk == null || pk.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的方案。", "SolutionCenterManageListPlugin_1", "isc-iscb-platform-formplugin"));
                return;
            }
            // Exactly one row must be selected; with two selected, this tip is shown and nothing
            // is exported.
            if (pk.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一个方案导出。", "SolutionCenterManageListPlugin_2", "isc-iscb-platform-formplugin"));
                return;
            }
            File zipFile = SolutionUtil.export2(pk[0]);
            // The zip is handed to the download by its absolute path.
            ExportAndImportFormUtil.download(this.getView(), zipFile.getAbsolutePath());
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "SolutionCenterManageListPlugin_3", "isc-iscb-platform-formplugin"));
            // Reloads the list once the export has finished.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 批量导出方案包
     */
    private void batchExportSolution() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // The limit is inclusive, so 10 rows pass and 11 are refused with no export.
        if (pks.length > 10) {
            this.getView().showTipNotification(ResManager.loadKDString("批量导出限制为10个方案包。", "SolutionCenterManageListPlugin_4", "isc-iscb-platform-formplugin"));
            return;
        }
        List<File> zipFiles = SolutionUtil.batchExport(pks);
        // Each file gets its own download call, so three solutions give three downloads.
        for (File zipFile : zipFiles) {
            ExportAndImportFormUtil.download(this.getView(), zipFile.getAbsolutePath());

        }
        this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "SolutionCenterManageListPlugin_3", "isc-iscb-platform-formplugin"));

    }
}
