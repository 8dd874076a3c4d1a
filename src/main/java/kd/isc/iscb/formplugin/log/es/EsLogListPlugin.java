/*
 * Adds restore and preview to the log list. The revert toolbar button follows the bill type of the
 * last clicked row, and clicking a hyperlink opens a preview instead of the default link action.
 * Revert asks for confirmation first, and the callback tagged innerRevert then restores the
 * focused row. Every path looks the log record up again by primary key to get its bill type before
 * it calls Util.
 */
package kd.isc.iscb.formplugin.log.es;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;

public class EsLogListPlugin extends LogBillListPlugin{
    /**
     * 工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if("btn_revert".equals(evt.getItemKey())) {
            // The focused row's primary key is checked here: a value of zero or below counts as no
            // selection, so only a tip is shown and no prompt appears.
            long billId = D.l(this.getFocusRowPkId());
            if(billId > 0) {
                showConfirm(billId);
            }else {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要还原的数据", "EsLogListPlugin_0",
                                "isc-iscb-platform-formplugin", new Object[0]));
            }

        }
    }

    private void showConfirm(long billId) {
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("innerRevert",this);
        // The prompt is chosen from the logged type. Execution logs get a warning that their
        // dependent execution results are restored with them.
        DynamicObject esLog = EsLogUtil.queryIDAndType(billId);
        String billtype = esLog.getString("billtype");
        String tips = ResManager.loadKDString("即将还原选定的历史日志，确定继续吗？", "EsLogListPlugin_1",
                "isc-iscb-platform-formplugin", new Object[0]);
        // 当操作的是执行日志时，提示语添加一句话
        if("isc_data_copy_exec_log".equals(billtype)) {
            tips = ResManager.loadKDString("还原【执行日志】会将依赖的【执行结果】也一并还原，是否还原?", "EsLogListPlugin_2",
                    "isc-iscb-platform-formplugin", new Object[0]);
        }
        this.getView().showConfirm(tips,MessageBoxOptions.YesNo,callBackListener);
    }

    /**
     * Each row click reloads that row's log record and shows or hides the revert button for its
     * bill type, so the button always matches the row clicked last.
     */
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if(currentListSelectedRow != null) {
            Object pk = currentListSelectedRow.getPrimaryKeyValue();
            DynamicObject esLog = EsLogUtil.queryIDAndType(pk);
            boolean canBeReverted = Util.canBeReverted(esLog.getString("billtype"));
            getView().setVisible(canBeReverted, "btn_revert");
        }
    }

    /**
     * For a focused row with a positive id, this opens the preview form for the logged type and
     * cancels the default link handling. Otherwise the default handling runs.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        long billId = D.l(this.getFocusRowPkId());
        if(billId > 0) {
            DynamicObject esLog = EsLogUtil.queryIDAndType(billId);
            String billtype = esLog.getString("billtype");
            Util.showPreView(this.getView(), billtype, billId);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (StringUtils.equals("innerRevert", evt.getCallBackId())
                && evt.getResult() == MessageBoxResult.Yes) {
            // The id is read from the focused row again instead of being carried through the
            // callback, and its bill type is looked up again. Util.revert still refuses if the
            // target record already exists.
            long id = D.l(this.getFocusRowPkId());
            DynamicObject esLog = EsLogUtil.queryIDAndType(id);
            String billtype = esLog.getString("billtype");
            Util.revert(this.getView(), billtype, id);
        }
    }
}
