/*
 * Shows the activities of a process instance in an entry grid and ignores the ones the user
 * selects. `afterBindData` builds one row per map in the `act_list` custom parameter, taken from
 * its `id` and `title`. The `select` operation requires at least one selected row and then asks
 * for OK/Cancel confirmation under callback id `ignoreActs`. Only when the user answers Yes does
 * `ignoreActs` read the selected rows again. It passes their activity ids with `proc_inst_id` to
 * `ProcessTraceUtil.ignore`, notifies the parent view and closes this dialog.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class SfIgnoreFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ACT_ID = "actid";
    private static final String ACT_TITLE = "act_title";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        List<Map<String, Object>> actList = (List<Map<String, Object>>) params.get("act_list");
        // Existing rows are cleared first, so binding again does not duplicate the list.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        for(Map<String, Object> act : actList) {
            DynamicObject obj = entries.addNew();
            obj.set(ACT_ID, act.get("id"));
            obj.set(ACT_TITLE, act.get("title"));
        }
        // The rows were added straight to the data entity, so the grid has to be refreshed to
        // display them.
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("select".equals(operateKey)) {
            int[] rowNum = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
            // With no selection the user only gets a tip, and no confirmation is shown.
            if(rowNum.length >= 1) {
                showConfirm(ResManager.loadKDString("若所选失败节点中存在变量赋值操作，在忽略前请先给变量赋上正确的值供后续节点使用，以免产生不良影响。", "SfIgnoreFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要忽略的节点", "SfIgnoreFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Cancel, or any result other than Yes, does nothing.
        if(evt.getResult()==MessageBoxResult.Yes) {
            try {
                String callback = evt.getCallBackId();
                // The id checked here must match the one given to the `ConfirmCallBackListener` in
                // `showConfirm`.
                if("ignoreActs".equals(callback)) {
                    ignoreActs();
                }
            } catch(Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    private void ignoreActs() {
        // The selection is read at confirmation time rather than carried over from the `select`
        // operation.
        int[] rowNum = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
        List<String> actList = new ArrayList<>(rowNum.length);
        for(int row : rowNum) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
            actList.add(D.s(rowEntity.get(ACT_ID)));
        }

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        long procInstId = D.l(params.get("proc_inst_id"));

        ProcessTraceUtil.ignore(procInstId, actList);
        // The success message goes to the parent view because this dialog is closed on the next
        // line.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("忽略成功,请稍后刷新流程图", "SfIgnoreFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        this.getView().close();
    }

    private void showConfirm(String tips) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("ignoreActs", this);
        this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, confirmCallBacks);
    }
}
