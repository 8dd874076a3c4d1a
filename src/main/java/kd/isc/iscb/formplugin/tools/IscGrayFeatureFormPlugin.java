/*
 * Handles the sync_state operation on a gray-feature form by refreshing the license state of the
 * feature whose number is in the number field.
 */
package kd.isc.iscb.formplugin.tools;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.dt.D;

public class IscGrayFeatureFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		if ("sync_state".equals(e.getOperateKey())) {
			String feature_number = D.s(this.getModel().getValue("number"));
			GrayFeatureUtil.refreshLicenseState(feature_number);
			String text = ResManager.loadKDString("许可状态已刷新，请重新打开查看。", 
					"IscGrayFeatureFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
			// The form is not reloaded, so the notification asks the user to reopen it to see the
			// new state.
			this.getView().showSuccessNotification(text);
		}
	}

}
