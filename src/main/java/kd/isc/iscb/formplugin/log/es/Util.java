/*
 * Shared helpers for the log plugins: a fixed set of bill types that may be restored, a modal
 * read-only preview of a log entry, and a restore that runs only when the target record is
 * missing. Both log plugins call these with the bill type and id they read.
 */
package kd.isc.iscb.formplugin.log.es;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;

public class Util {

	/**
	 * This set is the only input to canBeReverted, which decides whether the revert button is
	 * visible.
	 */
	private static final Set<String> canBeRevertedTypes = new HashSet<String>(Arrays.asList(
			"isc_data_copy_execution",
			"isc_data_copy_exec_log",
			"isc_mq_data_published",
			"isc_mq_data_received",
			"isc_sf_proc_inst"));

	public static boolean canBeReverted(String billtype) {
		return canBeRevertedTypes.contains(billtype);
	}

	/*
	 * 打开日志预览
	 */
	public static void showPreView(IFormView view, String billType, long billId){
	    // The opened form receives the log id as custom parameter preview_id. It opens modally, in
	    // view status, with the logged bill type as its form id.
	    final Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("preview_id", billId);
        FormShowParameter p;
        // For example, isc_data_copy_execution gets a base-data show parameter, while
        // isc_sf_proc_inst gets a plain form parameter.
        if (Util.isBaseDataType(billType)) {
            p = new BaseShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(billType);
        p.setCustomParams(params);
        p.setStatus(OperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
	}

	/*
	 * 还原日志
	 */
	public static void revert(IFormView view, String billType, long billId) {

		try {
			// The restore runs only when the target entity has no record with this id. Failures
			// are shown through FormOpener and are not thrown to callers.
			if (QueryServiceHelper.exists(billType, billId)) {
				view.showErrorNotification(
						ResManager.loadKDString("数据已还原，请不要重复操作。", "Util_14",
								"isc-iscb-platform-formplugin", new Object[0]));
			} else {
				EsLogUtil.revertObjAndSave(billType, billId);
				view.showSuccessNotification(
						ResManager.loadKDString("还原成功。", "Util_15", "isc-iscb-platform-formplugin", new Object[0]));
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(view, e);
		}
	}
	
	//数据拷贝执行、数据拷贝任务  以基础资料方式打开
    private static boolean isBaseDataType(String billtype) {
        // isc_data_copy_taskstage is matched here, but it is not in the restorable set, so it can
        // only be previewed.
        return "isc_data_copy_execution".equals(billtype) || "isc_data_copy_taskstage".equals(billtype);
    }
}
