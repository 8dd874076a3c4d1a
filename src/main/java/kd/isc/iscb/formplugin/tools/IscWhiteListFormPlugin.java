/*
 * Handles two operations on a white-list record. sync_state refreshes the state of the current
 * record through IscWhiteListUtil, and when that reports true it clears the object cache and runs
 * refresh. view_bill opens the referenced resource from its type and spk.
 */
package kd.isc.iscb.formplugin.tools;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.util.dt.D;

public class IscWhiteListFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("sync_state".equals(e.getOperateKey())) {
            if (IscWhiteListUtil.refreshState(new Object[]{this.getModel().getValue("id")})) {
                CacheableObjectManager.clearCache();
                getView().invokeOperation("refresh");
            }
        } else if ("view_bill".equals(e.getOperateKey())) {
            String entity = D.s(this.getModel().getValue("type"));
            long id = D.l(this.getModel().getValue("spk"));
            // The resource's existence is checked first, so a removed resource produces an error
            // notification instead of a form being opened.
            if (QueryServiceHelper.exists(entity, Long.valueOf(id))) {
                FormOpener.showView(this, entity, Long.valueOf(id));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("资源不存在。",
                        "IscWhiteListFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }
}
