/*
 * Handles one stored log record on its form: it shows the revert button only for bill types that
 * can be restored, opens a preview, and runs a restore after the user confirms. Both operations
 * read the target bill type and id from the model fields billtype and billId. The restore path
 * goes from afterDoOperation to an existence check, then showConfirm, then confirmCallBack, and
 * ends in Util.revert.
 */
package kd.isc.iscb.formplugin.log.es;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;

public class EsLogFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		String billtype = D.s(this.getModel().getValue("billtype"));
		// The revert button is visible only when the logged bill type is in Util's restorable set,
		// so a null or unknown type hides it.
		this.getView().setVisible(Util.canBeReverted(billtype), "btn_revert");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String billType = D.s(this.getModel().getValue("billtype"));
			long billId = D.l(this.getModel().getValue("billId"));
			// Any exception thrown here, including one from the existence query, is shown as an
			// error message and is not passed on to the caller.
			if ("preview".equals(args.getOperateKey())) {

				Util.showPreView(this.getView(), billType, billId);

			} else if ("revert".equals(args.getOperateKey())) {

				// If the target entity already has a record with this id, the data counts as
				// already restored and no confirmation is shown.
				if (QueryServiceHelper.exists(billType, billId)) {
					this.getView().showErrorNotification(
					        ResManager.loadKDString("数据已还原，请不要重复操作。", "EsLogFormPlugin_0",
					                "isc-iscb-platform-formplugin", new Object[0]));
				} else {
					showConfirm(billId);
				}
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

    private void showConfirm(long billId) {
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("innerRevert",this);
        // The prompt wording comes from the type stored in the log record for this id. For
        // execution logs, a message saying dependent execution results will also be restored
        // replaces the default text.
        DynamicObject esLog = EsLogUtil.queryIDAndType(billId);
        String billtype = esLog.getString("billtype");
        String tips = ResManager.loadKDString("即将还原选定的历史日志，确定继续吗？", "EsLogFormPlugin_1",
                "isc-iscb-platform-formplugin", new Object[0]);
        // 当操作的是执行日志时，提示语添加一句话
        if("isc_data_copy_exec_log".equals(billtype)) {
            tips = ResManager.loadKDString("还原【执行日志】会将依赖的【执行结果】也一并还原，是否还原?", "EsLogFormPlugin_2",
                    "isc-iscb-platform-formplugin", new Object[0]);
        }
        this.getView().showConfirm(tips,MessageBoxOptions.YesNo,callBackListener);
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer to the prompt tagged innerRevert starts the restore. Util.revert
		// checks for the existing record again, so a restore made while the prompt was open is
		// still caught.
		if (StringUtils.equals("innerRevert", evt.getCallBackId())
				&& evt.getResult() == MessageBoxResult.Yes) {
			String billtype = D.s(this.getModel().getValue("billtype"));
			long id = D.l(this.getModel().getValue("billId"));
			Util.revert(this.getView(), billtype, id);
		}
	}
}
