/*
 * Drives a progress form that syncs the metadata list of one data source. afterCreateNewData
 * copies the datasourceid custom parameter into the model, or hides the action buttons when it is
 * absent. The sync-all button sets the is_sync_all flag, disables both start buttons and calls the
 * inherited start. doTask then asks for confirmation under callback id "execute". On Yes,
 * confirmCallBack checks the data source's link license and the tenant license expiry, then starts
 * SyncMetaListTask with this page id; resetState clears the flag and re-enables the buttons.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.meta.SyncMetaListTask;
import kd.isc.iscb.util.dt.D;

/**
 * 同步数据模型列表
 *
 */
public class SyncMetaProgressFormPlugin extends AbstractProgressBarFormPlugin {
	private static final String DATA_SOURCE_ID = "datasourceid";
	private static final String KEY_SYNC_ALL = "btnsync_all";
	private static final String IS_SYNC_ALL = "is_sync_all";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		if (formShowParameter.getCustomParam(DATA_SOURCE_ID) == null) {
			getView().showErrorNotification(ResManager.loadKDString("数据源ID为空！", "SyncMetaProgressFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			// With no data source id the buttons that could start or stop a sync are hidden, and
			// the return skips copying the id into the model.
			getView().setVisible(Boolean.FALSE, new String[]{"btnok", "btnstop", "sync_all"});
			return;
		}
		getModel().setValue(DATA_SOURCE_ID, formShowParameter.getCustomParam(DATA_SOURCE_ID));
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar)getView().getControl("progressbarap");
		// Registers this plugin as listener of the progressbarap control so progress events reach
		// it.
		progressBar.addProgressListener(this);
		addClickListeners("btnok", "btnstop", "btnexit", KEY_SYNC_ALL);
	}

	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		if (StringUtils.equals("btnok", source.getKey())) {
			// In this method a btnok click only disables btnok and the sync-all button.
			getView().setEnable(Boolean.FALSE, new String[] {"btnok", KEY_SYNC_ALL});
		} else if (StringUtils.equals("btnstop", source.getKey())) {
			super.stop();
		} else if (StringUtils.equals("btnexit", source.getKey())) {
			getView().invokeOperation("close");
		} else if (StringUtils.equals(KEY_SYNC_ALL, source.getKey())) {
			// The flag is passed to SyncMetaListTask.start in confirmCallBack and set back to
			// false by resetState.
			getModel().setValue(IS_SYNC_ALL, Boolean.TRUE);
			getView().setEnable(Boolean.FALSE, new String[] {"btnok", KEY_SYNC_ALL});
			super.start();
		}
	}

	public void doTask(String pageId) {
		// The callback id "execute" is what confirmCallBack matches; any other id leads to
		// resetState.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("execute", this);
		getView().showConfirm(ResManager.loadKDString("同步元数据列表时间可能较长,是否继续？", "SyncMetaProgressFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo,
				confirmCallBacks);
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		
		try {
			// Both the callback id and a Yes answer are required; a No falls to resetState so the
			// buttons become usable again.
			if ((StringUtils.equals("execute", messageBoxClosedEvent.getCallBackId())) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
				long dataSource = D.l(getModel().getValue(DATA_SOURCE_ID));
				
				if (!hasLicense(dataSource)) {
					getPageCache().put("text", ResManager.loadKDString("连接没有许可", "SyncMetaProgressFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
					// For a data source without a license, the message and the page-cache values
					// startprogress false and progress 100 are written, and the method returns
					// without calling resetState.
					getPageCache().put("startprogress", "false");
					getPageCache().put("progress", "100");
					return;
				}

				//如果许可过期,不可以进行同步
				if (IscLicenseUtil.getTenantLicenseInfo().isExpired()){
					getPageCache().put("text", ResManager.loadKDString("许可失效禁同步", "SyncMetaProgressFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
					getPageCache().put("startprogress", "false");
					getPageCache().put("progress", "100");
					return;
				}

				boolean started = SyncMetaListTask.start(dataSource, D.x(getModel().getValue(IS_SYNC_ALL)), getView().getPageId());
				// A false result leads to a tip that this data source is already syncing, followed
				// by resetState.
				if (!started) {
					getView().showTipNotification(ResManager.loadKDString("当前数据源正在同步，请稍后再进行同步...", "SyncMetaProgressFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
					resetState();
				} else {
					this.getPageCache().put("text", ResManager.loadKDString("同步中，请稍候.", "SyncMetaProgressFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
				}
			} else {
				resetState();
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
	
	private boolean hasLicense(long dataSourceId) {
		// Only the dblink field is loaded; a data source that cannot be found counts as
		// unlicensed.
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source", "dblink");
		if (dataSource != null) {
			long dblinkId = dataSource.getLong("dblink_id");
			return IscLicenseUtil.hasLicense(dblinkId);
		}
		return false;
	}
	
	public void resetState() {
		getModel().setValue(IS_SYNC_ALL, Boolean.FALSE);
		getView().setEnable(Boolean.TRUE, new String[] {"btnok", KEY_SYNC_ALL});
	}
}
